/*
 * Runs a guided wired-headset check: the user plugs in a headset with a microphone, the microphone
 * records three seconds, the recording and then a bundled clip play back for a yes/no answer, and
 * the headset is unplugged. Plug broadcasts, the recorder's info listener, two AsyncTasks and the
 * confirm buttons all become messages that doUpdateUI sends to updateStatus. updateStatus records
 * a pass flag and calls doNextAction to start the next step. mStatus tracks the current step, and
 * finish passes the test only when the flags for plug-in, record, play record, play audio and
 * plug-out are all set.
 */
package com.quanonix.functiontest.testcase.headsettest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;

public class HeadsetTest extends BaseTestCase {
    private final String TAG = this.getClass().getSimpleName();

    // UI resource
    private LinearLayout mLayout;
    private TextView tvAction;
    private View viewPlugin;
    private View viewPlugout;
    private View viewRecord;
    private View viewPlayRecord;
    private View viewPlayAudio;
    private View mTimerView;
    private TextView tvTimer;

    // test item status
    private int mStatus;
    /**
     * Step codes kept in mStatus and carried in msg.arg1 of MSG_UPDATE_STATUS messages, whose arg2
     * holds RESULT_PASS or RESULT_FAIL.
     */
    private final static int STATUS_INIT = 0;
    private final static int STATUS_PLUGIN = 1;
    private final static int STATUS_WAIT = 2;
    private final static int STATUS_RECORD= 3;
    private final static int STATUS_PLAY_RECORD = 4;
    private final static int STATUS_PLAY_AUDIO = 5;
    /**
     * Shares the value 0 with STATUS_INIT, so after a passed plug-out mStatus reads as STATUS_INIT
     * again, and the case labelled STATUS_PLUGOUT in doNextAction is the case for 0.
     */
    private final static int STATUS_PLUGOUT = 0;

    // Headset
    private final static int RESULT_FAIL = 0;
    private final static int RESULT_PASS = 1;
    /**
     * Created in onCreate, registered in onTestStart and unregistered in onTestStop.
     */
    private HeadsetReceiver headsetIntentReceiver;

    // Change the HEADSET_TEST_TIMEOUT time if need
    private final int HEADSET_TEST_TIMEOUT = 30;
    /**
     * Length of the waiting countdown shown before recording starts, set by setupWaitingTime.
     */
    private int countDownSeconds;

    /**
     * False when the test started with a headset already plugged in; the receiver then ignores
     * plug-ins until it has seen one unplug.
     */
    private boolean ready; // Check Headset status by receiver
    /**
     * Fallback for countDownSeconds, and the start value of the recording countdown.
     */
    private final int HEADSET_TEST_INIT = 3;
    /**
     * Shared by the waiting and recording countdowns; each MSG_WAIT or MSG_UPDATE_TIMER message
     * decrements it once.
     */
    private int mCountDown;
    /**
     * Microphone extra from the latest plug-in broadcast, where 1 means the headset has a
     * microphone; reset to 0 in onTestStop.
     */
    private int mMic;

    // record
    private MediaRecorder mRecorder = null;
    /**
     * Temporary .3gp file that the recorder writes and the recording playback reads.
     */
    private File mRecAudioFile = null;
    /**
     * setMaxDuration receives 3 * 1000 = 3000 ms; reaching it ends the recording step.
     */
    private static final int RECORD_MAX_DURATION = 3; // second
    private RecorderTask recorderTask;

    // play
    private MediaPlayer mPlayer = null;
    private PlayerTask playerTask;
    private AudioManager mAudioManager = null;
    private boolean bPlay = false;
    /**
     * -1 means no volume is saved; otherwise it holds the music volume from before the first
     * playback until onTestStop restores it.
     */
    private int currentVolume = -1;

    private static final int MSG_ERROR = 16;

    /**
     * Pass flags for the five steps; finish needs every one of them true.
     */
    private boolean bPlugin;
    private boolean bRecord;
    private boolean bPlayRecord;
    private boolean bPlugout;

    private static final int MSG_UPDATE_STATUS = 17;
    private static final int MSG_UPDATE_TIMER = 18;

    private static final int MSG_WAIT = 19;
    private static final int MSG_START_RECORD = 20;
    private static final int MSG_START_PLAY = 21;
    private static final int MSG_FINISH = 22;

    public HeadsetTest(Context context) {
        super(context);
    }

    /**
     * Looks up the views of the testing layout; each status view starts disabled, and updateStatus
     * enables it when its step passes.
     */
    private void initInstance() {
        mLayout = (LinearLayout)findViewById(R.id.layout_test);
        tvAction = (TextView)findViewById(R.id.tv_action);
        viewPlugin = findViewById(R.id.view_plugin_status);
        viewPlugout = findViewById(R.id.view_plugout_status);
        viewRecord = findViewById(R.id.view_record_status);
        viewPlayRecord = findViewById(R.id.view_play_record_status);
        viewPlayAudio = findViewById(R.id.view_play_audio_status);

        mTimerView = findViewById(R.id.layout_timer);
        tvTimer = (TextView)findViewById(R.id.tv_timer);

        viewPlugin.setEnabled(false);
        viewPlugout.setEnabled(false);
        viewRecord.setEnabled(false);
        viewPlayRecord.setEnabled(false);
        viewPlayAudio.setEnabled(false);
    }

    /**
     * Reads the optional "waitingTime" value. With no extraJSON, or on a JSON error, 3 is used. If
     * extraJSON exists without the key, countDownSeconds keeps its default of 0, so the waiting
     * countdown shows 0 once and recording starts at once.
     */
    private void setupWaitingTime() {
        FuncLog.debug(TAG, "setupWaitingTime");
        if (extraJSON != null) {
            try {
                if (extraJSON.has("waitingTime")) {
                    countDownSeconds = extraJSON.getInt("waitingTime");
                    FuncLog.debug(TAG, "setupWaitingTime= " + countDownSeconds);
                }
            } catch (JSONException e) {
                FuncLog.error(TAG, "setupWaitingTime error " + e);
                countDownSeconds = HEADSET_TEST_INIT;
            }
        } else {
            countDownSeconds = HEADSET_TEST_INIT;
        }
    }

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver also gets the current plug state
     * soon after it is registered.
     */
    private void registerHeadSetReceiver() {
        FuncLog.debug(TAG, "registerHeadSetReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        mActivity.registerReceiver(headsetIntentReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered; it
     * is only logged here.
     */
    private void unregisterHeadSetReceiver() {
        try {
            mActivity.unregisterReceiver(headsetIntentReceiver);
        } catch (IllegalArgumentException e) {
            FuncLog.error(TAG, "unregisterHeadSetReceiver, error= " + e);
        }
    }

    /**
     * A new task is created per call because an AsyncTask can execute only once; record true plays
     * the recording, false plays the bundled clip.
     */
    private void play(boolean record) {
        playerTask = new PlayerTask();
        playerTask.execute(record, null, null);
    }

    /**
     * Runs on the PlayerTask background thread. On any caught exception it sends a RESULT_FAIL
     * status for STATUS_PLAY_RECORD when record is true, or for STATUS_PLAY_AUDIO otherwise, and
     * returns false.
     */
    private boolean prepareMediaPlayer(boolean record) {
        boolean result = true;

        try {
            // The volume saved by the first playback is what onTestStop restores. The music stream
            // is then set to half its maximum by integer division, e.g. a maximum of 15 gives 7.
            if (currentVolume < 0)
                currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);

            // The recording reuses the shared player from MediaItemSingleton, which is reset so it
            // accepts a new data source. The clip gets a new player from MediaPlayer.create, which
            // returns it already prepared.
            if (record) {
                mPlayer = MediaItemSingleton.getInstance().getMediaPlayer();
                mPlayer.reset();
                // On API 15 and below the file is passed as a descriptor from a FileInputStream;
                // newer versions take the path.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    mPlayer.setDataSource(new FileInputStream(mRecAudioFile.getAbsolutePath()).getFD());
                } else {
                    mPlayer.setDataSource(mRecAudioFile.getAbsolutePath());
                }
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.prepare();
            } else {
                mPlayer = MediaPlayer.create(mContext, R.raw.audiotest);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (record) {
                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                msg.arg1 = STATUS_PLAY_RECORD;
                msg.arg2 = RESULT_FAIL;
                notifyUpdateUI(msg);
            } else {
                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                msg.arg1 = STATUS_PLAY_AUDIO;
                msg.arg2 = RESULT_FAIL;
                notifyUpdateUI(msg);
            }
            result = false;
        } catch (SecurityException e) {
            e.printStackTrace();
            if (record) {
                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                msg.arg1 = STATUS_PLAY_RECORD;
                msg.arg2 = RESULT_FAIL;
                notifyUpdateUI(msg);
            } else {
                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                msg.arg1 = STATUS_PLAY_AUDIO;
                msg.arg2 = RESULT_FAIL;
                notifyUpdateUI(msg);
            }
            result = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (record) {
                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                msg.arg1 = STATUS_PLAY_RECORD;
                msg.arg2 = RESULT_FAIL;
                notifyUpdateUI(msg);
            } else {
                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                msg.arg1 = STATUS_PLAY_AUDIO;
                msg.arg2 = RESULT_FAIL;
                notifyUpdateUI(msg);
            }
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            if (record) {
                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                msg.arg1 = STATUS_PLAY_RECORD;
                msg.arg2 = RESULT_FAIL;
                notifyUpdateUI(msg);
                result = false;
            } else {
                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                msg.arg1 = STATUS_PLAY_AUDIO;
                msg.arg2 = RESULT_FAIL;
                notifyUpdateUI(msg);
                result = false;
            }
        }

        return result;
    }
    /**
     * Like play, it creates a fresh task per call and does the recorder setup off the UI thread.
     */
    private void record() {
        recorderTask = new RecorderTask();
        recorderTask.execute(null, null, null);
    }

    /**
     * Sets mStatus to STATUS_RECORD first, so the MSG_UPDATE_TIMER loop that starts after prepare
     * keeps running. The shared recorder is reset, then set up in the order MediaRecorder
     * requires: source, format, encoder and output file, then prepare. Every caught exception
     * sends a STATUS_RECORD failure and returns false.
     */
    private boolean prepareMediaRecorder() {
        boolean result = true;
        mStatus = STATUS_RECORD;
        try {
            mRecAudioFile = Assistant.getTempFile(mContext, ".3gp");

            mRecorder = MediaItemSingleton.getInstance().getMediaRecorder();
            mRecorder.reset();
            mRecorder.setPreviewDisplay(null);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

            mRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            // When 3000 ms are reached the recorder reports
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which the listener set in RecorderTask
            // handles.
            mRecorder.setMaxDuration(RECORD_MAX_DURATION * 1000);

            mRecorder.prepare();
            // Starts the recording countdown from mCountDown, which MSG_WAIT reset to 3 just
            // before recording was requested.
            notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER));
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = prepareMessage(MSG_UPDATE_STATUS);
            msg.arg1 = STATUS_RECORD;
            msg.arg2 = RESULT_FAIL;
            notifyUpdateUI(msg);
            result = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Message msg = prepareMessage(MSG_UPDATE_STATUS);
            msg.arg1 = STATUS_RECORD;
            msg.arg2 = RESULT_FAIL;
            notifyUpdateUI(msg);
            result = false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Message msg = prepareMessage(MSG_UPDATE_STATUS);
            msg.arg1 = STATUS_RECORD;
            msg.arg2 = RESULT_FAIL;
            notifyUpdateUI(msg);
            result = false;
        }

        return result;
    }

    /**
     * Called by updateStatus after every status update, pass or fail, and it acts only while
     * testing. Plug-out schedules finish 500 ms later. A plug-in with a microphone starts the
     * waiting countdown. Recording playback, whatever its result, is followed by the clip. After
     * the clip only the instruction text changes, and the next step waits for the unplug
     * broadcast.
     */
    private void doNextAction(int status) {
        FuncLog.debug(TAG, "doNextAction, " + status);
        if (getTestState() == TEST_STATE.TESTING) {
            switch (status) {
                case STATUS_PLUGOUT:
                    // set test result directly
                    notifyUpdateUI(MSG_FINISH, 500);
                    break;
                case STATUS_PLUGIN:
                    // Without a microphone the recording steps are skipped and the clip plays at
                    // once; bRecord and bPlayRecord then stay false, so finish reports failure.
                    if(mMic==1) {
                        tvAction.setText(R.string.headset_action2);
                        mStatus = STATUS_WAIT;
                        // MSG_WAIT counts down from this copy, leaving countDownSeconds unchanged
                        // for a later run.
                        mCountDown = countDownSeconds;
                        notifyUpdateUI(MSG_WAIT);
                    }else {
                        tvAction.setText(R.string.headset_action4);
                        // play audio file after setting
                        Message msg = new Message();
                        msg.what = MSG_START_PLAY;
                        Bundle b = new Bundle();
                        b.putBoolean("record", false);
                        msg.obj = b;
                        notifyUpdateUI(msg);
                        mStatus = STATUS_PLAY_AUDIO;
                    }
                    break;
                // Arrives from the recorder listener once the maximum duration is reached; that
                // listener starts the recording playback itself, so only the text changes here.
                case STATUS_RECORD:
                    tvAction.setText(R.string.headset_action3);
                    break;
                case STATUS_PLAY_RECORD:
                    tvAction.setText(R.string.headset_action4);
                    // play audio file after setting
                    Message msg = new Message();
                    msg.what = MSG_START_PLAY;
                    Bundle b = new Bundle();
                    b.putBoolean("record", false);
                    msg.obj = b;
                    notifyUpdateUI(msg);
                    mStatus = STATUS_PLAY_AUDIO;
                    break;
                case STATUS_PLAY_AUDIO:
                    tvAction.setText(R.string.headset_action5);
                    break;
                default:
                    FuncLog.error(TAG, "doNextAction, status error= " + status);
                    break;
            }
        }
    }

    /**
     * Sets a flag and enables a view only for RESULT_PASS. STATUS_RECORD has no case here; its
     * flag is set together with bPlayRecord when the user confirms the recording playback.
     * doNextAction runs for every status, so failures still move the test on.
     */
    private void updateStatus(int status, int result) {
        FuncLog.debug(TAG, "updateStatus, status= " + status + ", success= " + result);
        if(getTestState().equals(TEST_STATE.TESTING)) {
            switch (status) {
                case STATUS_PLUGOUT:
                    if (result == RESULT_PASS) {
                        bPlugout = true;
                        viewPlugout.setEnabled(true);
                        // mStatus becomes 0, the same value as STATUS_INIT.
                        mStatus = STATUS_PLUGOUT;
                    }
                    break;
                case STATUS_PLUGIN:
                    if(result == RESULT_PASS) {
                        bPlugin = true;
                        viewPlugin.setEnabled(true);
                        // This step is brief, because doNextAction at once moves mStatus on to
                        // STATUS_WAIT or STATUS_PLAY_AUDIO.
                        mStatus = STATUS_PLUGIN;
                    }
                    break;
                case STATUS_PLAY_RECORD:
                    if (result == RESULT_PASS) {
                        viewRecord.setEnabled(true);
                        viewPlayRecord.setEnabled(true);
                        bRecord = true;
                        bPlayRecord = true;
                    }
                    break;
                case STATUS_PLAY_AUDIO:
                    if (result == RESULT_PASS) {
                        viewPlayAudio.setEnabled(true);
                        bPlay = true;
                    }
                    break;
                default:
                    break;
            }
            doNextAction(status);
        }
    }

    /**
     * Reached from MSG_FINISH, MSG_ERROR, onTestTimeout and an unexpected plug state; it hides the
     * test layout and passes only when all five flags are set.
     */
    private void finish() {
        mLayout.setVisibility(View.GONE);
        if (bPlugin && bRecord && bPlayRecord && bPlay && bPlugout)
            setTestResult(true);
        else
            setTestResult(false);
    }

    /**
     * Takes one Boolean, the record choice. Preparation and start run on a background thread, and
     * onPostExecute then shows the confirm question on the UI thread or fails the test.
     */
    private class PlayerTask extends AsyncTask<Boolean, Void, Boolean> {

        protected Boolean doInBackground(Boolean... params) {
            return prepareAndPlay(params);
        }

        // set media player, play audio file
        protected Boolean prepareAndPlay(Boolean... params) {
            Boolean result = false;
            if (prepareMediaPlayer(params[0])) {
                mPlayer.start();
                // The sound repeats until a confirm button resets the player.
                mPlayer.setLooping(true);
                result = true;
            } else
                result = false;
            return result;
        }

        @Override
        protected void onCancelled() {
            // Cancellation comes from onTestStop; the player is reset there.
            releaseMediaPlayer();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handlePlayResult(result);
        }

        protected void handlePlayResult(Boolean result) {
            // On failure prepareMediaPlayer has already sent a RESULT_FAIL status; the test result
            // is also set to false here.
            if (result)
                setConfirmLayout();
            else
                setTestResult(false);
        }
    }

    /**
     * Prepares and starts the recorder in the background; onPostExecute installs the duration
     * listener on success, or moves on to the clip on failure.
     */
    private class RecorderTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            return prepareAndStartRecording(params);
        }

        protected Boolean prepareAndStartRecording(Void... params) {
            Boolean result = false;
            if (prepareMediaRecorder()) {
                mRecorder.start();
                result = true;
            } else
                result = false;

            return result;
        }

        @Override
        protected void onCancelled() {
            FuncLog.debug(TAG, "recorderPrepareTask cancelled");
            releaseMediaRecorder();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleRecordResult(result);
        }

        protected void handleRecordResult(Boolean result) {
            FuncLog.debug(TAG, "onPostExecute");
            if (result) {
                // set listener, when the record duration reach RECORD_MAX_DURATION, stop recording
                mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            // Resetting stops the recorder before the same file is played back.
                            // The STATUS_RECORD update sets no flag, because updateStatus has no
                            // case for it, and through doNextAction it only changes the
                            // instruction text.
                            releaseMediaRecorder();
                            updateStatus(STATUS_RECORD, RESULT_PASS);
                            // play voice file
                            Message msg = new Message();
                            msg.what = MSG_START_PLAY;
                            Bundle b = new Bundle();
                            b.putString("path", mRecAudioFile.getAbsolutePath());
                            b.putBoolean("record", true);
                            msg.obj = b;
                            notifyUpdateUI(msg);
                            // With mStatus at STATUS_PLAY_RECORD, the confirm answer is counted
                            // for the recording playback.
                            mStatus = STATUS_PLAY_RECORD;
                        }
                    }
                });
            } else {
                // recording failed, go on with the audio playback test
                mTimerView.setVisibility(View.GONE);
                // bRecord stays false, so the test can no longer pass, but the clip is still
                // played and judged.
                updateStatus(STATUS_RECORD, RESULT_FAIL);
                Message msg = new Message();
                msg.what = MSG_START_PLAY;
                Bundle b = new Bundle();
                b.putBoolean("record", false);
                msg.obj = b;
                notifyUpdateUI(msg);
                mStatus = STATUS_PLAY_AUDIO;
            }
        }
    }

    /**
     * One listener serves both buttons, and any button other than btn_confirm_yes counts as a
     * failure. Resetting the player stops the looping sound. mStatus decides which step is
     * answered. After the recording answer, doNextAction starts the clip and sets mStatus to
     * STATUS_PLAY_AUDIO, so the next answer applies to the clip.
     */
    private void setConfirmLayout() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.reset();
                if (mStatus == STATUS_PLAY_RECORD) {
                    if (v.getId() == R.id.btn_confirm_yes) {
                        updateStatus(STATUS_PLAY_RECORD, RESULT_PASS);
                    } else {
                        updateStatus(STATUS_PLAY_RECORD, RESULT_FAIL);
                    }
                } else if (mStatus == STATUS_PLAY_AUDIO) {
                    if (v.getId() == R.id.btn_confirm_yes) {
                        updateStatus(STATUS_PLAY_AUDIO, RESULT_PASS);
                    } else {
                        updateStatus(STATUS_PLAY_AUDIO, RESULT_FAIL);
                    }
                }
            }
        };
        setConfirmLayout(mContext.getString(R.string.headset_question), listener, listener);
    }

    /**
     * Resets the shared recorder from MediaItemSingleton rather than releasing it, so later runs
     * can reuse the object.
     */
    private void releaseMediaRecorder() {
        FuncLog.debug(TAG, "releaseMediaRecorder");
        if (mRecorder != null) {
            mRecorder.reset();
        }
    }

    private void releaseMediaPlayer() {
        FuncLog.debug(TAG, "releaseMediaPlayer");
        if (mPlayer != null) {
            mPlayer.reset();
        }
    }

    /**
     * Reads the "state" extra: 0 is unplugged and 1 is plugged in. Any other value, including the
     * -1 used when the extra is missing, ends the test through finish.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        /* init: HEADSET PLUG OUT, later check the next action (0->1->0)
                         * 0: HEADSET PLUG OUT
                         */
                        if (!ready) {
                            ready = true;
                            setTimeout(HEADSET_TEST_TIMEOUT);
                        } else{
                            if(mMic==1 && getTestState() == TEST_STATE.TESTING){
                                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                                msg.arg1 = STATUS_PLUGOUT;
                                msg.arg2 = RESULT_PASS;
                                notifyUpdateUI(msg);
                            }
                        }
                        break;
                    case 1:
                        /* 1: HEADSET PLUG IN
                         * 0: headset without MIC
                         * 1: headset with MIC
                         */
                        mMic = intent.getIntExtra("microphone", 0);
                        if (ready) {
                            // Only the first plug-in of a headset with a microphone, while mStatus
                            // is STATUS_INIT, counts, and it cancels the timeout. A headset
                            // without a microphone, or a plug-in at a later step, only shows the
                            // warning toast.
                            if (mMic==1 && mStatus==STATUS_INIT)  {
                                cancelTimeout();
                                Message msg = prepareMessage(MSG_UPDATE_STATUS);
                                msg.arg1 = STATUS_PLUGIN;
                                msg.arg2 = RESULT_PASS;
                                notifyUpdateUI(msg);
                            } else {
                                Toast.makeText(mContext, mContext.getText(R.string.headset_warning2), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    default:
                        /* default error set the result fail */
                        finish();
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FuncLog.debug(TAG, "onCreate");
        headsetIntentReceiver = new HeadsetReceiver();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        setupWaitingTime();
    }

    @Override
    protected void onTestStart() {
        FuncLog.debug(TAG, "onTestStart");
        mStatus = STATUS_INIT;
        /*init your view,register and or instance some variate*/
        initInstance();
        registerHeadSetReceiver();
        if(!mAudioManager.isWiredHeadsetOn()){
            setTimeout(HEADSET_TEST_TIMEOUT);
            ready = true;
        }else
        {
            Toast.makeText(mContext, R.string.headset_warning2, Toast.LENGTH_SHORT).show();
            ready = false;
        }
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        FuncLog.debug(TAG, "onTestStop");
        // Stopped before onTestStart (skip or exit on the start page), the receiver is not
        // registered; the IllegalArgumentException is only logged.
        unregisterHeadSetReceiver();
        cancelTimeout();

        // Drops a pending recording countdown message.
        removeMessage(MSG_UPDATE_TIMER);
        // restore the previous volume
        if (mAudioManager != null && currentVolume >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            currentVolume = -1;
        }

        // A task that has already finished calls no onCancelled, so its recorder or player is
        // reset here.
        if (recorderTask != null && !recorderTask.cancel(true))
            releaseMediaRecorder();
        if (playerTask != null && !playerTask.cancel(true))
            releaseMediaPlayer();

        // Cleared so that a restarted test begins with the same receiver state as a fresh one.
        ready = false;
        mMic = 0;
        super.onTestStop();
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.HEADSET_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.headset_plug;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_headset;
    }

    @Override
    public String getDescription() {
        return getString(R.string.headset_plug_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_headsettest;
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        FuncLog.debug(TAG, "onTestTimeout");
        finish();
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_ERROR:
                finish();
                break;
            case MSG_UPDATE_STATUS:
                updateStatus(msg.arg1, msg.arg2);
                break;
            case MSG_UPDATE_TIMER:
                mTimerView.setVisibility(View.VISIBLE);
                // Shows the value, then decrements it, and posts again every 1000 ms while mStatus
                // is STATUS_RECORD and the count is at least 0. Starting from 3, the values 3, 2
                // and 1 stay visible. The fourth tick sets 0, which drops to -1, and the view is
                // hidden in the same call.
                tvTimer.setText(getString(R.string.mic_test_state2) + " " + String.valueOf(mCountDown));
                mCountDown--;
                if (mStatus == STATUS_RECORD && mCountDown >= 0){
                        notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
                }else
                {
                    mTimerView.setVisibility(View.GONE);
                }
                break;
            case MSG_WAIT:
                mTimerView.setVisibility(View.VISIBLE);
                // With countDownSeconds 3, ticks at 0, 1, 2 and 3 s show 3, 2, 1 and 0. The last
                // tick leaves -1, so mCountDown is reset to 3 for the recording countdown and
                // recording is requested.
                tvTimer.setText(getString(R.string.mic_test_state1) + " " + String.valueOf(mCountDown));
                mCountDown--;
                if (mStatus == STATUS_WAIT && mCountDown >= 0) {
                    notifyUpdateUI(prepareMessage(MSG_WAIT), 1000);
                } else {
                    mCountDown = HEADSET_TEST_INIT;
                    notifyUpdateUI(MSG_START_RECORD);
                }
                break;
            case MSG_START_RECORD:
                record();
                break;
            case MSG_START_PLAY:
                // msg.obj must be a Bundle; its "record" value chooses the recording or the
                // bundled clip, and false is used when it is absent.
                play(((Bundle) msg.obj).getBoolean("record", false));
                break;
            case MSG_FINISH:
                finish();
                break;
            default:
                break;
        }
    }
}
