/*
 * Runs an interactive microphone and speaker check: it loops microphone audio straight back out,
 * or plays a looping clip, and asks the user after each step whether the sound was heard. nextTest
 * walks a state machine from loopback with speakerphone off to loopback with speakerphone on.
 * After a "no" to a loopback step it inserts a clip-only step, so the speaker is checked without
 * the microphone. updateStatus stores each answer as a view's enabled flag and in AudioTestResult,
 * then schedules nextTest 300 ms later. onTestStart must set up the views, the audio objects and
 * the handler before the first step runs. Stopping or destroying the test restores the saved
 * volume, speakerphone setting and audio mode, and releases the recorder and track.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioTest extends BaseTestCase {
    private static final String TAG = "AudioTest";

    /**
     * Answer codes passed to updateStatus: the yes button maps to RESULT_PASS and any other button
     * to RESULT_FAIL.
     */
    private static final int RESULT_PASS = 1;

    private static final int RESULT_FAIL = 0;

    /**
     * Steps of the nextTest state machine. STATE_PRIMARY and STATE_LOUD play the bundled clip.
     * STATE_PLAY_FIRST and STATE_PLAY_SEC run the microphone loopback, with speakerphone off and
     * on respectively.
     */
    private static final int STATE_INIT = 0;

    private static final int STATE_PLAY_FIRST = 1;

    private static final int STATE_PRIMARY = 2;

    private static final int STATE_PLAY_SEC = 3;

    private static final int STATE_LOUD = 4;

    private static final int STATE_STOP = 5;

    /**
     * Values of the "state" extra in ACTION_HEADSET_PLUG broadcasts: 1 for plugged in, 0 for
     * unplugged.
     */
    private static final int HEADSET_ACTION_PLUGIN = 1;

    private static final int HEADSET_ACTION_PLUGOUT = 0;

    private AudioManager audioManager;

    private AudioRecord audioRecord = null;

    private AudioTrack audioTrack = null;

    /**
     * Shared buffer of minBufferSize bytes. recordRunnable fills it and trackRunnable plays it
     * back, alternating on the same handler, so the two never use it at the same time.
     */
    private byte[] audioData;

    private MediaPlayer mPlayer = null;

    private int minBufferSize = 0;

    /**
     * While true, trackRunnable keeps reposting recordRunnable; clearing it stops the loopback
     * after the write in progress.
     */
    private boolean recordflag = false;

    /**
     * Current nextTest step, also read by the confirm listener to decide which step an answer
     * belongs to.
     */
    private int state = STATE_INIT;

    private LinearLayout mLayout;

    private View viewFirstMic;

    private View viewSecMic;

    private View viewPrimary;

    private View viewLoud;

    private AudioTestResult mAudioTestResult;

    /**
     * Speakerphone setting captured before the test changes routing and put back by recoverStatus.
     */
    private boolean speakerStatus = false;

    /**
     * Saved music volumes restored by recoverStatus.
     */
    private int currentVolumeForRing = 0;

    private int currentVolumeForCall = 0;

    private ProgressDialog warningDialog;

    private Handler handler;

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public int getNameId() {
        return R.string.audio_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_audio_test;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.AUDIO_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.audio_test_action1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_mediatest_audiotest;
    }

    /**
     * Sub-tests reported in the result JSON, each tied to the view whose status it reports; the
     * declaration order sets the order of the JSON array.
     */
    private enum AudioTestItem {
        AUDIO_TEST_MAIN_MIC(R.id.view_mic_first),
        AUDIO_TEST_PRIMARY_SPEAKER(R.id.view_primary_speaker),
        AUDIO_TEST_2ND_MIC(R.id.view_mic_second),
        AUDIO_TEST_LOUD_SPEAKER(R.id.view_loud_Speaker);

        private int viewId;

        AudioTestItem(int id) {
            this.viewId = id;
        }

        public int getViewId() {
            return viewId;
        }
    }

    public AudioTest(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        state = STATE_INIT;
    }

    /**
     * Before onTestStart has built the recorder and track, startAudio's state and null checks make
     * this call do nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startAudio();
    }

    /**
     * Restores the audio settings saved at start, then releases the recorder and track.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");

        recoverStatus();
        releaseAudio();
    }

    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            nextTest();
        }
    };

    /**
     * One loopback cycle: a blocking read of up to minBufferSize bytes from the microphone, then
     * trackRunnable is posted to play them.
     */
    private Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            audioRecord.read(audioData, 0, minBufferSize);
            handler.post(trackRunnable);
        }
    };

    /**
     * Writes the whole buffer to the track and posts the next read only while recordflag is set,
     * so one cycle still completes after the flag is cleared.
     */
    private Runnable trackRunnable = new Runnable() {
        @Override
        public void run() {
            audioTrack.write(audioData, 0, audioData.length);

            if (recordflag) {
                handler.post(recordRunnable);
            }
        }
    };

    /**
     * Builds a 44100 Hz mono 16-bit recorder and a matching streaming track that share one buffer
     * size, the platform minimum for recording; if that minimum were 3584 bytes, each read and
     * write would move 1792 samples, about 40 ms of audio.
     */
    private void initAudio() {
        minBufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioData = new byte[minBufferSize];

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);

        // A Handler created with no arguments binds to the calling thread's looper, so all record,
        // track and step runnables run on that thread.
        handler = new Handler();
    }

    @Override
    protected void onTestStart() {
        audioManager = (AudioManager) mActivity
                .getSystemService(Context.AUDIO_SERVICE);
        // Views must exist before the first step, because setConfirmLayout, updateStatus and
        // finish use them.
        initInstance();
        initAudio();

        if (audioManager != null) {
            // Runs after initAudio so the recorder and track exist; getTestState must already be
            // TESTING for them to start.
            startAudio();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Read before changeSpeaker touches routing, so recoverStatus puts back the pre-test
            // setting.
            speakerStatus = audioManager.isSpeakerphoneOn();
            saveCurrentStatus();

            // The receiver is registered only on this branch; unregisterHeadsetReceiver handles
            // the unregistered case.
            registerHeadsetReceiver();
            handler.postDelayed(nextRunnable, 300);
        } else {
            // Without an AudioManager the test fails at once and no step is scheduled.
            setTestResult(false);
        }
    }

    /**
     * Finds the layout and the four result views, registers each as NOT_TEST and disables all
     * four. A view becomes enabled only when a step passes it, and finish checks exactly those
     * flags.
     */
    private void initInstance() {
        mLayout = (LinearLayout) findViewById(R.id.layout_test);
        viewFirstMic = findViewById(R.id.view_mic_first);
        viewSecMic = findViewById(R.id.view_mic_second);
        viewPrimary = findViewById(R.id.view_primary_speaker);
        viewLoud = findViewById(R.id.view_loud_Speaker);

        mAudioTestResult = new AudioTestResult();
        mAudioTestResult.add(findViewById(R.id.view_mic_first));
        mAudioTestResult.add(findViewById(R.id.view_mic_second));
        mAudioTestResult.add(findViewById(R.id.view_primary_speaker));
        mAudioTestResult.add(findViewById(R.id.view_loud_Speaker));

        viewFirstMic.setEnabled(false);
        viewSecMic.setEnabled(false);
        viewPrimary.setEnabled(false);
        viewLoud.setEnabled(false);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        // Clearing recordflag first ends the read/write loop before the recorder and track are
        // released.
        recordflag = false;
        unregisterHeadsetReceiver();
        recoverStatus();
        releaseAudio();
        releaseMediaPlayer();
    }

    private void startAudio() {
        Logger.d(TAG, "startAudio");
        if (this.getTestState() == TEST_STATE.TESTING && audioRecord != null
                && audioTrack != null) {
            audioRecord.startRecording();
            audioTrack.play();
        }
    }

    /**
     * stop() is called only on initialized objects; release() is called on every non-null one.
     */
    private void releaseAudio() {
        Logger.d(TAG, "releaseAudio");
        if (audioRecord != null) {
            if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
        }

        if (audioTrack != null) {
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.stop();
            }
            audioTrack.release();
        }
    }

    /**
     * Advances one step per call, and only while the test is TESTING. After a loopback step, the
     * branch taken depends on whether updateStatus enabled that step's microphone view. Example: a
     * "no" at STATE_PLAY_FIRST leaves viewFirstMic disabled, so the next call moves to
     * STATE_PRIMARY and plays the clip instead of going to STATE_PLAY_SEC.
     */
    private void nextTest() {
        if (getTestState().equals(TEST_STATE.TESTING)) {
            switch (getState()) {
                case STATE_INIT:
                    setState(STATE_PLAY_FIRST);
                    changeSpeaker(state);
                    setConfirmLayout();
                    recordflag = true;
                    // Starts the record/play ping-pong.
                    handler.post(recordRunnable);
                    break;
                case STATE_PLAY_FIRST:
                    if (viewFirstMic.isEnabled()) {
                        setState(STATE_PLAY_SEC);
                        changeSpeaker(state);
                        recordflag = true;
                    } else {
                        setState(STATE_PRIMARY);
                        // With recordflag false, the recordRunnable posted below does a single
                        // read and write and then stops, so only the clip keeps playing.
                        recordflag = false;
                        prepareMediaPlayer();
                        startMediaPlayer();
                    }
                    setConfirmLayout();
                    handler.post(recordRunnable);
                    break;
                case STATE_PRIMARY:
                    setState(STATE_PLAY_SEC);
                    changeSpeaker(state);
                    setConfirmLayout();
                    recordflag = true;
                    handler.post(recordRunnable);
                    break;
                case STATE_PLAY_SEC:
                    // A pass at STATE_PLAY_SEC ends the test; a fail leads to the loud-speaker
                    // clip step.
                    if (viewSecMic.isEnabled()) {
                        setState(STATE_STOP);
                        recordflag = false;
                        finish();
                    } else {
                        setState(STATE_LOUD);
                        prepareMediaPlayer();
                        startMediaPlayer();
                        setConfirmLayout();
                        recordflag = false;
                        handler.post(recordRunnable);
                    }
                    break;
                case STATE_LOUD:
                    setState(STATE_STOP);
                    recordflag = false;
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records the answer for the given step, clears recordflag for each known step and, while
     * TESTING, schedules nextTest after 300 ms. A loopback pass marks both its microphone view and
     * its speaker view passed; a loopback fail changes nothing. At a clip step, a pass marks the
     * speaker passed and the microphone UNKNOWN, and a fail marks both FAIL.
     */
    private void updateStatus(int status, int result) {
        Logger.d(TAG, "updateStatus, status= " + status + ", success= " + result);
        if (getTestState().equals(TEST_STATE.TESTING)) {
            switch (status) {
                case STATE_PLAY_FIRST:
                    recordflag = false;
                    if (result == RESULT_PASS) {
                        viewFirstMic.setEnabled(true);
                        mAudioTestResult.setResult(viewFirstMic,
                                AudioTestStatus.TEST_PASS);
                        viewPrimary.setEnabled(true);
                        mAudioTestResult.setResult(viewPrimary,
                                AudioTestStatus.TEST_PASS);
                    }
                    break;
                case STATE_PRIMARY:
                    recordflag = false;
                    if (result == RESULT_PASS) {
                        viewPrimary.setEnabled(true);
                        mAudioTestResult.setResult(viewPrimary,
                                AudioTestStatus.TEST_PASS);
                        // The microphone view stays disabled, so finish reports an overall failure
                        // even though the speaker passed.
                        mAudioTestResult.setResult(viewFirstMic,
                                AudioTestStatus.TEST_UNKNOWN);
                    } else {
                        mAudioTestResult.setResult(viewPrimary,
                                AudioTestStatus.TEST_FAIL);
                        mAudioTestResult.setResult(viewFirstMic,
                                AudioTestStatus.TEST_FAIL);
                    }
                    break;
                case STATE_PLAY_SEC:
                    recordflag = false;
                    if (result == RESULT_PASS) {
                        viewSecMic.setEnabled(true);
                        mAudioTestResult.setResult(viewSecMic,
                                AudioTestStatus.TEST_PASS);
                        viewLoud.setEnabled(true);
                        mAudioTestResult.setResult(viewLoud,
                                AudioTestStatus.TEST_PASS);
                    }
                    break;
                case STATE_LOUD:
                    recordflag = false;
                    if (result == RESULT_PASS) {
                        viewLoud.setEnabled(true);
                        mAudioTestResult.setResult(viewLoud,
                                AudioTestStatus.TEST_PASS);
                        mAudioTestResult.setResult(viewSecMic,
                                AudioTestStatus.TEST_UNKNOWN);
                    } else {
                        mAudioTestResult.setResult(viewLoud,
                                AudioTestStatus.TEST_FAIL);
                        mAudioTestResult.setResult(viewSecMic,
                                AudioTestStatus.TEST_FAIL);
                    }
                    break;
                default:
                    break;
            }
            handler.postDelayed(nextRunnable, 300);
        }
    }

    private void prepareMediaPlayer() {
        // MediaPlayer.create returns null if the clip cannot be prepared, and startMediaPlayer's
        // null check then skips playback.
        mPlayer = MediaPlayer.create(mContext, R.raw.audiotest);
    }

    private void startMediaPlayer() {
        if (mPlayer != null) {
            mPlayer.start();
            mPlayer.setLooping(true);
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Logger.e(TAG, "Media player error, what= " + what
                            + ", extra= " + extra);
                    // Returning true marks the error as handled, so the player does not also
                    // report completion.
                    return true;
                }
            });
        }
    }

    /**
     * release() frees the clip's player. The next clip step builds a fresh player in
     * prepareMediaPlayer().
     */
    private void releaseMediaPlayer() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.setOnErrorListener(null);
            mPlayer.release();
            // With mPlayer set to null, further start or release calls do nothing until
            // prepareMediaPlayer runs again.
            mPlayer = null;
        }
    }

    /**
     * Routes output to the speakerphone for every state except STATE_PLAY_FIRST, then sets the
     * music stream, which the track plays on, to its maximum volume.
     */
    private void changeSpeaker(int speakerstate) {
        if (speakerstate == STATE_PLAY_FIRST) {
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setSpeakerphoneOn(true);
        }

        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * One listener serves both buttons. It checks the current step and, on clip steps, releases
     * the player so playback stops before the next step. The yes button counts as a pass and any
     * other view as a fail.
     */
    private void setConfirmLayout() {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                if (getState() == STATE_PLAY_FIRST) {
                    if (view.getId() == R.id.btn_confirm_yes) {
                        updateStatus(STATE_PLAY_FIRST, RESULT_PASS);
                    } else {
                        updateStatus(STATE_PLAY_FIRST, RESULT_FAIL);
                    }
                }

                if (getState() == STATE_PLAY_SEC) {
                    if (view.getId() == R.id.btn_confirm_yes) {
                        updateStatus(STATE_PLAY_SEC, RESULT_PASS);
                    } else {
                        updateStatus(STATE_PLAY_SEC, RESULT_FAIL);
                    }
                }

                if (getState() == STATE_PRIMARY) {
                    releaseMediaPlayer();
                    if (view.getId() == R.id.btn_confirm_yes) {
                        updateStatus(STATE_PRIMARY, RESULT_PASS);
                    } else {
                        updateStatus(STATE_PRIMARY, RESULT_FAIL);
                    }
                }

                if (getState() == STATE_LOUD) {
                    releaseMediaPlayer();
                    if (view.getId() == R.id.btn_confirm_yes) {
                        updateStatus(STATE_LOUD, RESULT_PASS);
                    } else {
                        updateStatus(STATE_LOUD, RESULT_FAIL);
                    }
                }
            }
        };

        setConfirmLayout(mContext.getString(R.string.audio_test_action2),
                listener, listener);
    }

    /**
     * Shows the dialog only while a wired headset is reported. Cancelling it calls this method
     * again, so it reappears until the headset is unplugged and the receiver dismisses it.
     */
    private void showWarringDialog() {
        if (audioManager.isWiredHeadsetOn()) {
            warningDialog = ProgressDialog
                    .show(mActivity, mActivity.getResources().getString(
                            R.string.audio_test),
                            mActivity.getResources().getString(
                                    R.string.headset_loopback_question4));
            warningDialog.setCancelable(true);
            warningDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showWarringDialog();
                        }
                    });
        }
    }

    private void dismissWarringDialog() {
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
    }

    /**
     * On a headset plug broadcast, plugging in shows the warning and unplugging dismisses it; a
     * missing state extra reads as -1 and is ignored.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get Message type and status

            String strAction = intent.getAction();

            // Broadcasts without an action are ignored.
            if (strAction == null) {
                return;
            }

            if (strAction.equals(Intent.ACTION_HEADSET_PLUG)) {
                switch (intent.getIntExtra("state", -1)) {
                    case HEADSET_ACTION_PLUGIN:
                        showWarringDialog();
                        break;
                    case HEADSET_ACTION_PLUGOUT:
                        dismissWarringDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void registerHeadsetReceiver() {
        Logger.d(TAG, "registerHeadsetReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        mActivity.registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetReceiver() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, as
        // happens when onTestStart found no AudioManager; the exception is caught and printed.
        try {
            mActivity.unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    private int getState() {
        return state;
    }

    /**
     * Hides the test layout and reports a pass only if passing steps enabled all four views; the
     * per-item JSON is attached in both cases.
     */
    private void finish() {
        mLayout.setVisibility(View.GONE);
        JSONArray jsonArray = handleSubTestResult();

        if (viewFirstMic.isEnabled() && viewSecMic.isEnabled()
                && viewPrimary.isEnabled() && viewLoud.isEnabled()) {
            setTestResult(true, jsonArray);
        } else {
            setTestResult(false, jsonArray);
        }
    }

    /**
     * Builds one single-key object per AudioTestItem, e.g. [{"AUDIO_TEST_MAIN_MIC":"SUCCESS"},
     * ...]; a view never answered keeps its NOT_TEST string. On a JSONException the array holds
     * the objects added before it.
     */
    private JSONArray handleSubTestResult() {
        JSONArray array = new JSONArray();
        try {
            for (AudioTestItem item : AudioTestItem.values()) {
                JSONObject object = new JSONObject();
                object.put(item.name(),
                        mAudioTestResult.getResult(findViewById(item
                                .getViewId())));

                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "handleSubTestResult, " + array.toString());
        return array;
    }

    /**
     * Captures the music stream volume before changeSpeaker raises it; both fields take the same
     * value.
     */
    private void saveCurrentStatus() {
        if (audioManager != null) {
            currentVolumeForCall = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolumeForRing = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Puts back the saved music volume and speakerphone state and returns the audio mode to
     * normal; does nothing if no AudioManager was obtained.
     */
    private void recoverStatus() {
        Logger.d(TAG, "recoverStatus");
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    currentVolumeForRing, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    currentVolumeForCall, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            audioManager.setSpeakerphoneOn(speakerStatus);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
