/*
 * Runs a main-microphone loopback check: when no wired headset is on, a 3-second countdown leads
 * into a 4-second microphone recording to a temporary 3GP file. The recording is then played back
 * in a loop on the voice-call stream at maximum volume, and the user is asked whether they heard
 * it. The TestState field drives the flow: the countdown repeats itself as delayed
 * MSG_UPDATE_TIMER messages handled in doUpdateUI, and recording and playback are set up inside
 * AsyncTasks. The recorder's max-duration info event hands over to playback, and lifecycle
 * callbacks read the state to stop, pause or resume the current step.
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
import android.media.MediaRecorder.OnInfoListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MainMicLoopbackTest2 extends BaseTestCase {
	private static final String TAG = MainMicLoopbackTest2.class.getSimpleName();

	/**
	 * Compared with the "state" extra of the ACTION_HEADSET_PLUG broadcast, where 0 means the
	 * headset was unplugged.
	 */
	private static final int STATUS_PLUGOUT = 0;

	private static final int MSG_UPDATE_STATUS = 16;
	private static final int MSG_UPDATE_TIMER = 17;
	private static final int MSG_ERROR = 18;

	/**
	 * Countdown start value; the timer shows every value from N down to 0 one second apart, so 3
	 * gives four ticks (3, 2, 1, 0) and recording starts about 3 seconds after the first.
	 */
	private static final int PREPARE_TIME_SEC = 3;
	/**
	 * Used both as the recording countdown and, times 1000, as the recorder's 4000 ms maximum
	 * duration.
	 */
	private static final int RECORD_TIME_SEC = 4;

	private AudioManager audioManager;
	/**
	 * -1 means no volume has been saved yet; onTestStop restores the stream only when a real value
	 * was stored.
	 */
	private int originalVolume = -1;

	private MediaRecorder recorder;
	private MediaPlayer player;
	private PlaybackTask playerTask;
	private RecordTask mediaRecorderPrepareTask;
	private HeadsetPlugReceiver headsetIntentReceiver;

	private TextView tvAction;
	private View viewRecord, viewPlayRecord, timerView;
	private TextView tvTimer;
	private int mCountDown;

	/**
	 * Lifecycle callbacks switch on this value to decide what to stop, pause or restart.
	 */
	private enum TestState {
		STATE_INIT, STATE_READY, STATE_RECORDING, STATE_RECORDER_STOPPED, STATE_PLAYING, STATE_PLAYER_PAUSED, STATE_FINISH
	}

	private TestState state = TestState.STATE_INIT;
	private File mRecAudioFile = null;
	
	public MainMicLoopbackTest2(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		PackageManager pm = mContext.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);

		switch (msg.what) {
		case MSG_UPDATE_STATUS:
			Bundle data = (Bundle) msg.obj;
			boolean pass = data.getBoolean("pass", false);
			setTestResult(pass);
			break;
		case MSG_ERROR:
			showErrorToast((Integer) msg.obj);
			setTestResult(false);
			break;
		case MSG_UPDATE_TIMER:
			int stringId;
			// During the preparation countdown the first label is shown; in any other state, which
			// in practice is recording, the second one is.
			if (state == TestState.STATE_READY) {
				stringId = R.string.mic_test_state1;
			} else {
				stringId = R.string.mic_test_state2;
			}
			tvTimer.setText(getString(stringId) + " " + String.valueOf(mCountDown));
			if (timerView.getVisibility() == View.GONE) {
				timerView.setVisibility(View.VISIBLE);
			}
			// Example: with mCountDown 3 the text shows 3, the value drops to 2 and the tick
			// reposts after 1000 ms; after showing 0 it drops to -1 and the timer ends.
			mCountDown--;
			if (mCountDown >= 0) {
				notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
			} else {
				timerView.setVisibility(View.GONE);
				// Only the preparation countdown starts recording at zero; the recording countdown
				// just hides, because the recorder's max-duration event moves the test on to
				// playback.
				if (state == TestState.STATE_READY) {
					doRecord();
				}
			}
			break;
		}
	}

	@Override
	public String getDescription() {
		return getString(R.string.mic_loopback_test_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.MAIN_MIC_LOOPBACK_TEST;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_record;
	}

	@Override
	public int getNameId() {
		return R.string.main_microphone_loopback;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_mediatest_mainmicloopback;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FuncLog.debug(TAG, "onCreate");
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FuncLog.debug(TAG, "onDestroy");
		unregisterHeadsetReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		FuncLog.debug(TAG, "onPause");

		// A countdown stopped here leaves the state at STATE_READY, so onResume rechecks the
		// headset and restarts the countdown from the beginning.
		if (state == TestState.STATE_READY) {
			stopCountDownTimer();
		} else if (state == TestState.STATE_RECORDING) {
			// stopMediaRecorder moves STATE_RECORDING to STATE_RECORDER_STOPPED, which makes
			// onResume record again into a fresh temp file.
			stopMediaRecorder();
		} else if (state == TestState.STATE_PLAYING) {
			pauseMediaPlayer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FuncLog.debug(TAG, "onResume");
		if (state == TestState.STATE_READY) {
			checkHeadSetAndStartTest();
		} else if (state == TestState.STATE_RECORDER_STOPPED) {
        	doRecord();
        } else if (state == TestState.STATE_PLAYER_PAUSED) {
        	resumeMediaPlayer();
        }
	}

	@Override
	protected void onTestStart() {
		FuncLog.debug(TAG, "onTestStart");
		// Views must be bound before the headset check, because the countdown it may start writes
		// to tvTimer and timerView.
		state = TestState.STATE_INIT;
		initInstance();
		checkHeadSetAndStartTest();
	}

	@Override
	protected void onTestStop() {
		FuncLog.debug(TAG, "onTestStop");
		super.onTestStop();

		// Dropping the pending tick keeps a late countdown from calling doRecord after the test
		// has stopped.
		removeMessage(MSG_UPDATE_TIMER);
		if (originalVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume, 0);
		}
		stopMediaRecorder();
        releaseMediaPlayer();
		unregisterHeadsetReceiver();
	}

	private void checkHeadSetAndStartTest() {
		// With a wired headset on, the test does not start; it shows a warning and waits for the
		// unplug broadcast, whose receiver calls this method again.
		if (!audioManager.isWiredHeadsetOn()) {
			state = TestState.STATE_READY;
			startCountDownTimer(PREPARE_TIME_SEC);
		} else {
			Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
			registerHeadsetReceiver();
		}
	}

	private void initInstance() {
		FuncLog.debug(TAG, "initInstance");
		tvAction = (TextView) findViewById(R.id.tv_action);
		timerView = findViewById(R.id.layout_timer);
		tvTimer = (TextView) findViewById(R.id.tv_timer);
		viewRecord = findViewById(R.id.view_record_status);
		viewPlayRecord = findViewById(R.id.view_play_status);
		// viewRecord is enabled once playback begins, and viewPlayRecord is enabled only when the
		// user answers yes.
		viewRecord.setEnabled(false);
		viewPlayRecord.setEnabled(false);
	}

	private void doRecord() {
		FuncLog.debug(TAG, "record");
		tvAction.setText(mContext.getString(R.string.mic_loopback_action1));
		// use AsyncTask to record by MediaRecorder
		mediaRecorderPrepareTask = new RecordTask();
		// The state is not changed here; startMediaRecorder sets STATE_RECORDING from the task's
		// background thread once prepare succeeds.
		mediaRecorderPrepareTask.execute(null, null, null);
	}

	private void doPlay() {
		FuncLog.debug(TAG, "play");
		state = TestState.STATE_PLAYING;
		viewRecord.setEnabled(true);
		tvAction.setText(mContext.getString(R.string.mic_loopback_action2));
		// use AsyncTask to play record by MediaPlayer
		playerTask = new PlaybackTask();
		playerTask.execute(null, null, null);
	}
	
	private void resumeMediaPlayer() {
		FuncLog.debug(TAG, "resumeMediaPlayer");
		if (player != null) {
			state = TestState.STATE_PLAYING;
			player.start();
		}
	}

	private boolean prepareMediaPlayer() {
		boolean result = false;
		// The current voice-call volume is saved before it is raised to the maximum so that
		// onTestStop can put it back.
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

		player = MediaItemSingleton.getInstance().getMediaPlayer();
		try {
			player.reset();
			FileInputStream fis = null;
			// On API 15 and lower the source is given as the file descriptor of a stream; newer
			// versions take the file path directly.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				fis = new FileInputStream(mRecAudioFile.getAbsolutePath());
				player.setDataSource(fis.getFD());
				fis.close();
			} else {
				player.setDataSource(mRecAudioFile.getAbsolutePath());
			}
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			player.prepare();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// Any of the four caught exceptions leaves the result false, and PlaybackTask then posts
		// MSG_ERROR.
		return result;
	}

	private boolean prepareMediaRecorder() {
		boolean result = true;
        try
        {  
        	// Each recording gets a new temp file, and prepareMediaPlayer later reads this same
        	// field, so playback follows only a successful prepare.
        	mRecAudioFile = Assistant.getTempFile(mContext, ".3gp");
            recorder = MediaItemSingleton.getInstance().getMediaRecorder();
            recorder.reset();
            recorder.setPreviewDisplay(null);

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            // When this limit is reached the recorder reports
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which the listener set in RecordTask uses
            // to start playback.
            recorder.setMaxDuration(RECORD_TIME_SEC * 1000);
            recorder.prepare();
        } catch(IOException e){  
        	e.getStackTrace();
        	result = false;  
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        	result = false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			result = false;
		} 
        return result;
	}

	private void registerHeadsetReceiver() {
		// The null check keeps repeated headset warnings from registering a second receiver;
		// unregisterHeadsetReceiver clears the field so it can be registered again.
		if (headsetIntentReceiver == null) {
			headsetIntentReceiver = new HeadsetPlugReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			mActivity.registerReceiver(headsetIntentReceiver, filter);
		}
	}

	private void startCountDownTimer(int seconds) {
		// Any pending tick is removed first so that two countdown chains never run at once.
		removeMessage(MSG_UPDATE_TIMER);
		Message msg = new Message();
		mCountDown = seconds;
		msg.what = MSG_UPDATE_TIMER;
		notifyUpdateUI(msg);
	}

	private void stopCountDownTimer() {
		if (timerView != null) {
			timerView.setVisibility(View.GONE);
		}
		removeMessage(MSG_UPDATE_TIMER);
	}
	
	private void showErrorToast(int msgId) {
		Toast.makeText(mContext, msgId, Toast.LENGTH_SHORT).show();
	}

	private void setConfirmLayout() {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either button ends the test; the pass flag reaches doUpdateUI as
				// MSG_UPDATE_STATUS 500 ms later.
				state = TestState.STATE_FINISH;
				Message msg = new Message();
				msg.what = MSG_UPDATE_STATUS;
				Bundle data = new Bundle();
				if (v.getId() == R.id.btn_confirm_yes) {
					viewPlayRecord.setEnabled(true);
					data.putBoolean("pass", true);
				} else {
					data.putBoolean("pass", false);
				}
				msg.obj = data;
				notifyUpdateUI(msg, 500);
			}
		};
		setConfirmLayout(mContext.getString(R.string.mic_loopback_question), listener, listener);
	}

	private void unregisterHeadsetReceiver() {
		if (headsetIntentReceiver != null) {
			mActivity.unregisterReceiver(headsetIntentReceiver);
			headsetIntentReceiver = null;
		}
	}

	private void startMediaRecorder() {
		FuncLog.debug(TAG, "startMediaRecorder");
		// The state is set before start so that an onPause during recording stops the recorder.
		state = TestState.STATE_RECORDING;
		recorder.start();
		startCountDownTimer(RECORD_TIME_SEC);
	}

	private void stopMediaRecorder() {
		FuncLog.debug(TAG, "stopMediaRecorder");
		// The state changes only from STATE_RECORDING, so a call from onTestStop in another state
		// keeps that state.
		if (state == TestState.STATE_RECORDING) {
			state = TestState.STATE_RECORDER_STOPPED;
		}
		stopCountDownTimer();
		releaseMediaRecorder();
	}
	
	private void pauseMediaPlayer() {
		FuncLog.debug(TAG, "pauseMediaPlayer");
		// Pausing only a player that is playing means STATE_PLAYER_PAUSED always has a player for
		// resumeMediaPlayer.
		if (player != null && player.isPlaying()) {
			state = TestState.STATE_PLAYER_PAUSED;
			player.pause();
		}
	}
	
	private void releaseMediaRecorder() {
		if (recorder != null) {
			recorder.reset();
		}
		if (mediaRecorderPrepareTask != null) {
			// Cancelling a task that is still running triggers its onCancelled, which calls this
			// method again.
			mediaRecorderPrepareTask.cancel(true);
		}
	}

	private void releaseMediaPlayer() {
		if (player != null) {
			player.reset();
		}
        if (playerTask != null) {
        	playerTask.cancel(true);
        }
	}

	private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// This local shadows the test's state field; -1 is the default when the extra is
				// absent, and a plug-in event is ignored.
				int state = intent.getIntExtra("state", -1);
				if (state == STATUS_PLUGOUT) {
					checkHeadSetAndStartTest();
				}
			}
		}
	}
	
	private class RecordTask extends AsyncTask<Void,Void,Boolean>
	{
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	Boolean result;
	    	if (prepareMediaRecorder()) {
	    		startMediaRecorder();
	    		result = true;
	    	} else {
	    		result = false;
	    	}
			return result;
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	        FuncLog.debug(TAG, "onPostExecute, result");
	        if (result) {
			    // The listener is attached on the UI thread after recording has started; the
			    // max-duration event resets the recorder and starts playback.
			    recorder.setOnInfoListener(new OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							releaseMediaRecorder();
							doPlay();
						}
					}
			    });
	        } else {
	        	Message msg = new Message();
				msg.what = MSG_ERROR;
				// The string resource id travels in msg.obj; doUpdateUI shows it as a toast and
				// fails the test.
				msg.obj = R.string.media_recorder_fail;
				notifyUpdateUI(msg);
	        }
	    }

	    @Override
	    protected void onCancelled() {
	    	releaseMediaRecorder();
	    }
	}
	
	private class PlaybackTask extends AsyncTask<Void,Void,Boolean>
	{
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	Boolean result;
	    	if (prepareMediaPlayer()) {
		    	player.start();
		    	// Looping keeps the recording repeating until the user answers and onTestStop
		    	// resets the player.
		    	player.setLooping(true);
		    	result = true;
	    	} else {
	    		result = false;
	    	}
			return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        if (result) {
	        	// The yes/no question appears only after playback has started successfully.
	        	setConfirmLayout();
	        } else {
	        	Message msg = new Message();
				msg.what = MSG_ERROR;
				msg.obj = R.string.media_player_fail;
				notifyUpdateUI(msg);
	        }
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	// Resets the player when the playback task is cancelled before it finishes.
	    	releaseMediaPlayer();
	    }
	}
}
