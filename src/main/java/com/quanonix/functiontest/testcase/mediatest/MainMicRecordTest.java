/*
 * Runs a main-microphone check: it waits until no wired headset is plugged in, counts down,
 * records up to four seconds from the microphone into a temporary 3GP file, then loops the
 * recording at full music volume and asks the user whether it was heard. The answer becomes the
 * test result. Progress is tracked in TestState, and timer, status and error UI changes go through
 * messages handled in doUpdateUI. Recorder and player setup run in AsyncTasks on the shared
 * objects from MediaItemSingleton. Playback starts from the recorder's max-duration callback.
 * onPause and onResume use the state to stop, pause or restart the current step.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;

public class MainMicRecordTest extends BaseTestCase {
    private static final String TAG = MainMicRecordTest.class.getSimpleName();
    /**
     * Default pre-recording countdown, used when there is no extra JSON or its "waitingTime"
     * cannot be read.
     */
    private static final int COUNTDOWN_TIME = 3;// second

    /**
     * Serves both as the recorder's limit (times 1000 gives 4000 ms) and as the on-screen
     * countdown shown while recording.
     */
    private static final int RECORD_MAX_DURATION = 4;// second
    // message id
    private static final int MSG_UPDATE_STATUS = 16;
    private static final int MSG_UPDATE_TIMER = 17;
    private static final int MSG_ERROR = 18;

    /**
     * Compared with the "state" extra of ACTION_HEADSET_PLUG, where 0 means the headset was
     * unplugged.
     */
    private static final int STATUS_PLUGOUT = 0;

    private View viewRecord;
    private View viewPlayRecord;
    private TextView tvAction;
    private View timerView;
    private TextView tvTimer;

    /**
     * Set by setupWaitingTime. If the extra JSON exists but has no "waitingTime", it keeps its
     * previous value (0 at first), and checkHeadSetAndStartTest then records without a countdown.
     */
    private int countDownSeconds;// countdown seconds
    private AudioManager audioManager;
    private HeadsetReceiver headsetIntentReceiver;
    private RecordTask recordTask;
    private PlayerTask playerTask;

    private TestState state = TestState.STATE_PREPARE;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private File mRecAudioFile = null;
    /**
     * -1 means the volume was never saved; onTestStop restores it only when it is 0 or more.
     */
    private int originalVolume = -1;
    /**
     * Value shown on each MSG_UPDATE_TIMER tick, then decremented.
     */
    private int mCountDown;

    /**
     * Normal flow is INIT, READY (countdown), RECORDING, PLAYING, FINISH. onPause sets
     * RECORDER_STOPPED and PLAYER_PAUSED so onResume knows which step to restart.
     */
    private enum TestState {
        STATE_PREPARE, STATE_INIT, STATE_READY, STATE_RECORDING, STATE_RECORDER_STOPPED, STATE_PLAYING, STATE_PLAYER_PAUSED, STATE_FINISH
    }

    public MainMicRecordTest(Context ctx) {
        super(ctx);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MAIN_MIC_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.main_microphone_record;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_record;
    }

    @Override
    public boolean checkSupported() {
        // The test is offered only when the device reports the microphone feature.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public void onCreate() {
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterHeadsetReceiver();
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_mediatest_mainmicrecord;
    }

    @Override
    public String getDescription() {
        return getString(R.string.mic_test_step1);
    }

    @Override
    protected void onTestStart() {
        FuncLog.debug(TAG, "onTestStart");
        initInstance();
        checkHeadSetAndStartTest();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Undoes the full-volume change made by prepareMediaPlayer.
        if (originalVolume >= 0)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

        // Removing pending ticks first keeps a countdown that is still running from reaching
        // doRecord after the test has stopped.
        removeMessage(MSG_UPDATE_TIMER);
        releaseMediaRecorder();
        releaseMediaPlayer();
        unregisterHeadsetReceiver();
    }

    @Override
    protected void doUpdateUI(Message message) {
        super.doUpdateUI(message);
        switch (message.what) {
            case MSG_UPDATE_STATUS:
                Bundle b = (Bundle) message.obj;
                boolean pass = b.getBoolean("pass", false);
                updateStatus(pass);
                break;
            case MSG_UPDATE_TIMER:
                timerView.setVisibility(View.VISIBLE);
                // The READY state shows the "before recording" label; any other state shows the
                // recording label.
                int resId = (state == TestState.STATE_READY) ? R.string.mic_test_state1 : R.string.mic_test_state2;
                tvTimer.setText(getString(resId) + " " + String.valueOf(mCountDown));
                // Example with 3: the ticks show 3, 2, 1 and 0, one second apart. After 0 is
                // shown, mCountDown becomes -1 and the timer hides. During recording nothing
                // further happens here; the recorder's max-duration callback moves on to playback.
                if (--mCountDown >= 0) {
                    notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
                } else {
                    timerView.setVisibility(View.GONE);
                    if (state == TestState.STATE_READY) {
                        doRecord();
                    }
                }
                break;
            case MSG_ERROR:
                // The message object is a string resource id; the toast shows it and the test is
                // failed.
                showErrorToast((Integer) message.obj);
                updateStatus(false);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FuncLog.debug(TAG, "onPause");
        removeMessage(MSG_UPDATE_TIMER);
        // Going back to INIT makes onResume run the headset check and the full countdown again.
        if (state == TestState.STATE_READY) {
            state = TestState.STATE_INIT;
            stopCountDownTimer();
        } else if (state == TestState.STATE_RECORDING) {
            // stopMediaRecord sets RECORDER_STOPPED, and onResume then records again from the
            // start into a new temporary file.
            stopMediaRecord();
        } else if (state == TestState.STATE_PLAYING) {
            pauseMediaPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FuncLog.debug(TAG, "onResume");
        if (state == TestState.STATE_INIT) {
            checkHeadSetAndStartTest();
        } else if (state == TestState.STATE_RECORDER_STOPPED) {
            doRecord();
        } else if (state == TestState.STATE_PLAYER_PAUSED) {
            startMediaPlayer();
        }
    }

    /**
     * Both status views stay disabled until the user confirms a pass.
     */
    private void initInstance() {
        tvAction = (TextView) findViewById(R.id.tv_action);
        viewRecord = findViewById(R.id.view_record_status);
        viewPlayRecord = findViewById(R.id.view_play_record_status);
        timerView = findViewById(R.id.layout_timer);
        tvTimer = (TextView) findViewById(R.id.tv_timer);
        viewRecord.setEnabled(false);
        viewPlayRecord.setEnabled(false);
        state = TestState.STATE_INIT;
    }

    private void checkHeadSetAndStartTest() {

        FuncLog.debug(TAG, "checkHeadSetAndStartTest");
        // Only INIT can start the test, so repeated unplug broadcasts or resumes after the start
        // do nothing.
        if (state != TestState.STATE_INIT)
            return;

        // With a wired headset plugged in, the test waits. HeadsetReceiver calls this method again
        // once the headset is unplugged.
        if (!audioManager.isWiredHeadsetOn()) {
            state = TestState.STATE_READY;
            setupWaitingTime();
            if (countDownSeconds > 0) {
                setupCountDownTimer(countDownSeconds);
            } else {
                doRecord();
            }
        } else {
            // wait until the headset is unplugged
            Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
            registerHeadsetReceiver();
        }
    }

    private void stopCountDownTimer() {
        timerView.setVisibility(View.GONE);
        removeMessage(MSG_UPDATE_TIMER);
    }

    private void setupCountDownTimer(int seconds) {
        // Clearing old ticks first keeps only one countdown chain running.
        removeMessage(MSG_UPDATE_TIMER);
        mCountDown = seconds;
        notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER));
    }

    private void setupWaitingTime() {
        FuncLog.debug(TAG, "setupWaitingTime");
        // A JSONException falls back to the default countdown; without any extra JSON the default
        // is used too.
        if (extraJSON != null) {
            try {
                if (extraJSON.has("waitingTime")) {
                    countDownSeconds = extraJSON.getInt("waitingTime");
                    FuncLog.debug(TAG, "setupWaitingTime= " + countDownSeconds);
                }
            } catch (JSONException e) {
                FuncLog.error(TAG, "setupWaitingTime error " + e);
                countDownSeconds = COUNTDOWN_TIME;
            }
        } else {
            countDownSeconds = COUNTDOWN_TIME;
        }
    }

    private void doRecord() {
        FuncLog.debug(TAG, "doRecord");
        tvAction.setText(mContext.getString(R.string.mic_action1));
        // Preparing and starting the recorder happen in RecordTask's background work; the result
        // comes back in onPostExecute.
        recordTask = new RecordTask();
        recordTask.execute(new Void[]{null, null, null});
    }

    /**
     * Runs on the AsyncTask worker thread. The countdown is driven through messages rather than by
     * touching views directly.
     */
    private void startMediaRecord() {
        FuncLog.debug(TAG, "startMediaRecord");
        state = TestState.STATE_RECORDING;
        recorder.start();
        setupCountDownTimer(RECORD_MAX_DURATION);
    }

    /**
     * Called from the recorder's max-duration callback after recording has been reset. Enabling
     * viewRecord marks recording as done.
     */
    private void doPlay() {
        viewRecord.setEnabled(true);
        tvAction.setText(mContext.getString(R.string.mic_action2));
        playerTask = new PlayerTask();
        playerTask.execute(new Void[]{null, null, null});
    }

    private boolean prepareMediaPlayer() {
        boolean result = false;
        FuncLog.debug(TAG, "prepareMediaPlayer");
        // Save current volume and set to max volume
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        player = MediaItemSingleton.getInstance().getMediaPlayer();
        try {
            this.player.reset();
            // On API 15 and lower the source is given as a file descriptor from a FileInputStream;
            // newer versions use the path.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                player.setDataSource(new FileInputStream(mRecAudioFile.getAbsolutePath()).getFD());
            } else {
                player.setDataSource(mRecAudioFile.getAbsolutePath());
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Synchronous prepare. Any of the caught exceptions leaves the result false, which
            // PlayerTask reports as media_player_fail.
            player.prepare();
            result = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void startMediaPlayer() {
        if (player != null) {
            state = TestState.STATE_PLAYING;
            player.start();
            // Looping keeps the sound playing until the user answers the question.
            player.setLooping(true);
        }
    }

    private void stopMediaRecord() {
        FuncLog.debug(TAG, "stopMediaRecord");
        if (recorder != null) {
            // Only an active recording becomes RECORDER_STOPPED, which is what onResume checks
            // before recording again.
            if (state == TestState.STATE_RECORDING) {
                state = TestState.STATE_RECORDER_STOPPED;
            }

            stopCountDownTimer();
            recorder.reset();
            // Cancelling makes the task run onCancelled, which resets the recorder, instead of
            // onPostExecute.
            recordTask.cancel(true);
        }
    }

    private void pauseMediaPlayer() {
        if (player != null && player.isPlaying()) {
            state = TestState.STATE_PLAYER_PAUSED;
            player.pause();
        }
    }

    /**
     * Registered only while waiting for a headset unplug. A missing "state" extra gives -1, which
     * never matches STATUS_PLUGOUT.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                if (state == STATUS_PLUGOUT) {
                    checkHeadSetAndStartTest();
                }
            }
        }
    }

    private class RecordTask extends AsyncTask {
        /**
         * Runs on the worker thread; true only when prepare succeeded and recording started.
         */
        protected Boolean prepareAndRecord(Void... v) {
            Boolean result = false;
            if (prepareMediaRecorder()) {
                startMediaRecord();
                result = true;
            }
            return result;
        }

        protected void onRecorderResult(Boolean result) {
            FuncLog.debug(TAG, "onPostExecute");
            if (result) {
                // The listener is attached on the UI thread after recording has already begun. The
                // TESTING check keeps a stopped test from starting playback.
                recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                                && getTestState() == TEST_STATE.TESTING) {
                            releaseMediaRecorder();
                            doPlay();
                        }
                    }
                });
            } else {
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = R.string.media_recorder_fail;
                notifyUpdateUI(msg);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // doRecord passes a Void[] to execute, which is what this cast expects.
            return prepareAndRecord((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            FuncLog.debug(TAG, "task cancelled");
            releaseMediaRecorder();
        }

        @Override
        protected void onPostExecute(Object result) {
            onRecorderResult((Boolean) result);
        }
    }

    private class PlayerTask extends AsyncTask {

        protected Boolean prepareAndPlay(Void... v) {
            Boolean result = false;
            if (prepareMediaPlayer()) {
                startMediaPlayer();
                result = true;
            }
            return result;
        }

        protected void onPlayerResult(Boolean result) {
            if (result) {
                // Playback is already looping when the yes/no question appears.
                setConfirmLayout();
            } else {
                Message msg = new Message();
                msg.what = MSG_ERROR;
                msg.obj = R.string.media_player_fail;
                notifyUpdateUI(msg);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return prepareAndPlay((Void[])params);
        }

        @Override
        protected void onCancelled() {
            // We must release resource even though task is cancelled
            releaseMediaPlayer();
        }

        @Override
        protected void onPostExecute(Object result) {
            onPlayerResult((Boolean) result);
        }
    }

    private boolean prepareMediaRecorder() {
        FuncLog.debug(TAG, "prepareMediaRecorder");
        try {
            // Each attempt writes to a newly obtained temporary file, so a restart does not reuse
            // the previous recording.
            mRecAudioFile = Assistant.getTempFile(mContext, ".3gp");
            recorder = MediaItemSingleton.getInstance().getMediaRecorder();
            // The shared recorder may still hold an earlier setup, so it is reset before being
            // configured.
            recorder.reset();
            recorder.setPreviewDisplay(null);
            // MediaRecorder needs the audio source before the output format, and the encoder and
            // output file after it; prepare comes last.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            // When this 4000 ms limit is reached, the recorder sends
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to the listener set in onRecorderResult.
            recorder.setMaxDuration(RECORD_MAX_DURATION * 1000);
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void releaseMediaRecorder() {
        // reset is used rather than release because the same recorder object from
        // MediaItemSingleton is used again later.
        if (recorder != null) {
            recorder.reset();
        }
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            player.reset();
        }
        // Also cancels a play task that may still be preparing, so its onCancelled resets the
        // player too.
        if (playerTask != null) {
            playerTask.cancel(true);
        }
    }

    private void setConfirmLayout() {
        // Both buttons share this listener. The yes button passes and any other button fails, and
        // the result is posted after 500 ms.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = TestState.STATE_FINISH;
                Message msg = new Message();
                msg.what = MSG_UPDATE_STATUS;
                Bundle b = new Bundle();
                if (v.getId() == R.id.btn_confirm_yes) {
                    viewPlayRecord.setEnabled(true);
                    b.putBoolean("pass", true);
                } else {
                    b.putBoolean("pass", false);
                }
                msg.obj = b;
                notifyUpdateUI(msg, 500);
            }
        };
        setConfirmLayout(mContext.getString(R.string.mic_question), listener, listener);
    }

    private void showErrorToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    private void updateStatus(boolean result) {
        FuncLog.debug(TAG, "updateStatus, status= " + result);
        // Both status views are enabled only on a pass; a failure leaves them as they are.
        if (result) {
            viewRecord.setEnabled(true);
            viewPlayRecord.setEnabled(true);
        }
        setTestResult(result);
    }

    private void registerHeadsetReceiver() {

        // The null check prevents registering twice. Unregistering resets the field, so a later
        // wait can register again.
        if (headsetIntentReceiver == null) {
            // Create receiver for headset plug broadcasts
            headsetIntentReceiver = new HeadsetReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            mActivity.registerReceiver(headsetIntentReceiver, intentFilter);
        }
    }

    private void unregisterHeadsetReceiver() {
        if (headsetIntentReceiver != null) {
            mActivity.unregisterReceiver(headsetIntentReceiver);
            headsetIntentReceiver = null;
        }
    }
}
