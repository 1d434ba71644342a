/*
 * Records two seconds from the main microphone, plays the recording back on a loop through the
 * voice-call stream, and asks the tester whether it was heard. onTestStart binds the views and,
 * once no wired headset is plugged in, counts down a preparation time before recording. If a
 * headset is plugged in, it shows a warning and waits for an unplug broadcast. Countdown ticks,
 * errors and the final result all travel as messages through notifyUpdateUI into doUpdateUI. The
 * state field tells onPause and onResume which stage to stop and restart, and onTestStop releases
 * the recorder and player, restores the call volume and audio mode, and removes the receiver.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MainMicLoopbackTest extends BaseTestCase {
	private static final String TAG = MainMicLoopbackTest.class.getSimpleName();
	private static final int PREPARE_TIME_SEC = 3;
	/**
	 * Recording length in seconds; it sets both the recorder's maximum duration (2000 ms) and the
	 * recording countdown shown on screen.
	 */
	private static final int RECORD_TIME_SEC = 2;
	/**
	 * Message codes handled by doUpdateUI: the status message carries a Bundle with a "pass" flag,
	 * the timer message has no payload, and the error message carries a string resource id in
	 * msg.obj.
	 */
	private static final int MSG_UPDATE_STATUS = 16;
	private static final int MSG_UPDATE_TIMER = 17;
	private static final int MSG_ERROR = 18;
	private static final int STATUS_PLUGOUT = 0;

	/**
	 * Stages run INIT, READY while counting down, RECORDING, PLAYING, then FINISH after a confirm
	 * tap; RECORDER_STOPPED and PLAYER_PAUSED mark a stage interrupted by onPause.
	 */
	private enum STATE {
		STATE_INIT, STATE_READY, STATE_RECORDING, STATE_RECORDER_STOPPED, STATE_PLAYING, STATE_PLAYER_PAUSED, STATE_FINISH
	}

	private int originalVolume = -1;
	private STATE state = STATE.STATE_INIT;
	private AudioManager audioManager;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private View timerView;
	private TextView tvTimer;
	private TextView tvAction;
	private View viewRecord;
	private View viewPlayRecord;
	/**
	 * Remaining count shown by the timer; each MSG_UPDATE_TIMER tick decrements it.
	 */
	private int mCountDown;
	private HeadsetIntentReceiver headsetIntentReceiver;
	/**
	 * Temporary .3gp file that the recorder writes and the player reads back.
	 */
	private File mRecAudioFile = null;

	public MainMicLoopbackTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	@Override
	public int getNameId() {
		return R.string.main_microphone_loopback;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_record;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.MAIN_MIC_LOOPBACK_TEST;
	}

	@Override
	public String getDescription() {
		return getString(R.string.mic_loopback_test_step1);
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_mediatest_mainmicloopback;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "onCreate");
		audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause");
		// Pausing during the countdown drops the countdown, pausing during recording discards the
		// recorder, and pausing during playback pauses the player.
		if (state == STATE.STATE_READY) {
			stopCountDownTimer();
		} else if (state == STATE.STATE_RECORDING) {
			releaseMediaRecorder();
		} else if (state == STATE.STATE_PLAYING) {
			pauseMediaPlayer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		// READY restarts the whole preparation countdown, RECORDER_STOPPED records again into a
		// new temp file, and PLAYER_PAUSED resumes the same player.
		if (state == STATE.STATE_READY) {
			checkHeadSetAndStartTest();
		} else if (state == STATE.STATE_RECORDER_STOPPED) {
			record();
		} else if (state == STATE.STATE_PLAYER_PAUSED) {
			resumeMediaPlayer();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "onDestroy");
	}

	@Override
	protected void onTestStart() {
		Logger.d(TAG, "onTestStart");
		state = STATE.STATE_INIT;
		initInstance();
		checkHeadSetAndStartTest();
	}

	@Override
	protected void onTestStop() {
		Logger.d(TAG, "onTestStop");
		super.onTestStop();
		removeMessage(MSG_UPDATE_TIMER);
		resetAudioManager();
		releaseMediaRecorder();
		releaseMediaPlayer();
		unregisterHeadsetReceiver();
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);
		switch (msg.what) {
			case MSG_UPDATE_TIMER: {
				int strId;
				// One tick handler drives both countdowns; only the text differs between
				// preparation and recording.
				if (state == STATE.STATE_READY) {
					strId = R.string.mic_test_state1;
				} else {
					strId = R.string.mic_test_state2;
				}
				tvTimer.setText(getString(strId, mCountDown));
				if (timerView.getVisibility() == View.GONE) {
					timerView.setVisibility(View.VISIBLE);
				}
				// Trace for a count of 3: the display shows 3, 2, 1 and 0, one tick every 1000,
				// and after 0 is shown mCountDown drops to -1, which hides the timer.
				mCountDown--;
				if (mCountDown >= 0) {
					notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
				} else {
					// During recording the countdown only hides itself; the recording ends through
					// the recorder's max-duration callback instead.
					timerView.setVisibility(View.GONE);
					// Preparation countdown finished: start recording
					if (state == STATE.STATE_READY) {
						record();
					}
				}
				break;
			}
			case MSG_UPDATE_STATUS: {
				// The Bundle is built by the confirm-button listener in setConfirmLayout.
				Bundle data = (Bundle)msg.obj;
				boolean result = data.getBoolean("pass", false);
				setTestResult(result);
				break;
			}
			case MSG_ERROR: {
				showErrorToast((Integer)msg.obj);
				setTestResult(false);
				break;
			}
		}
	}

	private void initInstance() {
		Logger.d(TAG, "initInstance");
		tvAction = (TextView)findViewById(R.id.tv_action);
		timerView = findViewById(R.id.layout_timer);
		tvTimer = (TextView)findViewById(R.id.tv_timer);
		viewRecord = findViewById(R.id.view_record_status);
		viewPlayRecord = findViewById(R.id.view_play_status);
		// Both status views start disabled; playback of the finished recording enables viewRecord,
		// and a yes answer enables viewPlayRecord.
		viewRecord.setEnabled(false);
		viewPlayRecord.setEnabled(false);
	}

	private void checkHeadSetAndStartTest() {
		if (!audioManager.isWiredHeadsetOn()) {
			state = STATE.STATE_READY;
			// getWaitingTime decides the preparation length from the 3-second default; 0 or less
			// skips the countdown and records at once.
			int prepareTime = getWaitingTime(PREPARE_TIME_SEC);
			if (prepareTime > 0) {
				startCountDownTimer(prepareTime);
			} else {
				try {
					record();
				} catch (RuntimeException e) {
					e.printStackTrace();
					startMediaRecorderError();
				}
			}
		} else {
			Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
			registerHeadsetReceiver();
		}
	}

	private void startCountDownTimer(int countDown) {
		// Any pending tick is removed first so only one countdown runs, and the first tick is sent
		// without delay.
		removeMessage(MSG_UPDATE_TIMER);
		Message msg = new Message();
		mCountDown = countDown;
		msg.what = MSG_UPDATE_TIMER;
		notifyUpdateUI(msg);
	}

	private void registerHeadsetReceiver() {
		if (headsetIntentReceiver == null) {
			headsetIntentReceiver = new HeadsetIntentReceiver();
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

	private class HeadsetIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is null-checked before equals, and a missing "state" extra becomes -1,
			// which does not count as an unplug.
			if ((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1);
				if (state == STATUS_PLUGOUT) {
					// Each unplug reruns the headset check, which restarts the countdown from the
					// beginning; the receiver stays registered until onTestStop.
					checkHeadSetAndStartTest();
				}
			}
		}
	}

	private void record() {
		Logger.d(TAG, "record");
		tvAction.setText(mContext.getString(R.string.mic_loopback_action1));
		if (prepareMediaRecorder()) {
			try {
				startMediaRecorder();
			} catch (RuntimeException e) {
				e.printStackTrace();
				startMediaRecorderError();
			}
		} else {
			startMediaRecorderError();
		}
	}

	private boolean prepareMediaRecorder() {
		boolean prepareResult = false;
		try {
			// Each attempt writes to a fresh temp file, so a recording interrupted by onPause is
			// replaced on resume.
			mRecAudioFile = Assistant.getTempFile(mContext, ".3gp");
			recorder = new MediaRecorder();
			recorder.reset();
			recorder.setPreviewDisplay(null);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.setOutputFile(mRecAudioFile.getAbsolutePath());
			// After 2000 ms the recorder reports MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, and the
			// listener set in startMediaRecorder then starts playback.
			recorder.setMaxDuration(RECORD_TIME_SEC * 1000);
			recorder.prepare();
			// Only reaching this line returns true; any of the three caught failures leaves the
			// result false.
			prepareResult = true;
		} catch (IOException e) {
			e.getStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return prepareResult;
	}

	private void startMediaRecorder() throws RuntimeException {
		Logger.d(TAG, "startMediaRecorder");
		state = STATE.STATE_RECORDING;
		// The 2-second countdown starts before recorder.start; if start throws, record() posts the
		// recorder error.
		startCountDownTimer(RECORD_TIME_SEC);
		if (recorder != null) {
			recorder.start();
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						// The recorder is released before play() opens mRecAudioFile for reading.
						releaseMediaRecorder();
						try {
							play();
						} catch (RuntimeException e) {
							e.printStackTrace();
							Toast.makeText(mContext, R.string.media_player_fail, Toast.LENGTH_SHORT).show();
							setTestResult(false);
						}
					}
				}
			});
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					Logger.e(TAG, "Media recorder error, what= " + what + ", extra= " + extra);
					Toast.makeText(mContext, R.string.media_player_fail, Toast.LENGTH_SHORT).show();
					setTestResult(false);
				}
			});
		}
	}

	private void releaseMediaRecorder() {
		Logger.d(TAG, "releaseMediaRecorder");
		// Only an active recording becomes RECORDER_STOPPED; when called from the max-duration
		// callback, play() then moves the state on to PLAYING.
		if (state == STATE.STATE_RECORDING) {
			state = STATE.STATE_RECORDER_STOPPED;
		}
		stopCountDownTimer();
		if (recorder != null) {
			recorder.setOnInfoListener(null);
			recorder.setOnErrorListener(null);
			recorder.release();
			recorder = null;
		}
	}

	private void startMediaRecorderError() {
		Message msg = new Message();
		msg.what = MSG_ERROR;
		msg.obj = R.string.media_recorder_fail;
		notifyUpdateUI(msg);
	}

	private boolean prepareMediaPlayer() {
		initAudioManager();
		try {
			player = MediaItemSingleton.getInstance().getMediaPlayer();
			player.reset();
			// At or below Ice Cream Sandwich MR1 the file is handed to the player as a file
			// descriptor; later versions pass the path.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				FileInputStream fis = new FileInputStream(mRecAudioFile.getAbsolutePath());
				player.setDataSource(fis.getFD());
			} else {
				player.setDataSource(mRecAudioFile.getAbsolutePath());
			}
			// The voice-call stream matches the in-call mode and call volume set by
			// initAudioManager.
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			player.prepare();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void initAudioManager() {
		int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		// The mode is switched before the call volume is read, and the saved value is what
		// resetAudioManager later restores.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		Logger.d(TAG, "initAudioManager, ori=  " + originalVolume + ", max= " + volume);
	}

	private void resetAudioManager() {
		// The volume and mode are restored only if initAudioManager saved a volume.
		if (originalVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	private void play() {
		Logger.d(TAG, "play");
		// viewRecord is enabled here to show the recording stage is done before playback starts.
		state = STATE.STATE_PLAYING;
		viewRecord.setEnabled(true);
		tvAction.setText(mContext.getString(R.string.mic_loopback_action2));
		startMediaPlayer();
	}

	private void startMediaPlayer() throws RuntimeException {
		// A failed prepare posts MSG_ERROR with media_player_fail, which fails the test; a throw
		// from start reaches the max-duration callback, which fails the test directly.
		if (prepareMediaPlayer()) {
			player.start();
			player.setLooping(true);
			setConfirmLayout();
		} else {
			startMediaPlayerError();
		}
	}

	private void pauseMediaPlayer() {
		Logger.d(TAG, "pauseMediaPlayer");
		if (player != null && player.isPlaying()) {
			// The state changes only if the player was actually playing, so onResume only restarts
			// a player that was paused here.
			state = STATE.STATE_PLAYER_PAUSED;
			player.pause();
		}
	}

	private void resumeMediaPlayer() {
		Logger.d(TAG, "resumeMediaPlayer");
		if (player != null) {
			state = STATE.STATE_PLAYING;
			player.start();
		}
	}

	private void releaseMediaPlayer() {
		if (player != null) {
			 // The player comes from MediaItemSingleton, so it is reset to the idle state rather
			 // than released.
			 player.reset();
		}
	}

	private void startMediaPlayerError() {
		Message msg = new Message();
		msg.what = MSG_ERROR;
		msg.obj = R.string.media_player_fail;
		notifyUpdateUI(msg);
	}

	private void stopCountDownTimer() {
		if (timerView != null) {
			timerView.setVisibility(View.GONE);
		}
		removeMessage(MSG_UPDATE_TIMER);
	}

	private void setConfirmLayout() {
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either button ends the test: STATE_FINISH is ignored by onPause and onResume,
				// and the result is posted with a delay of 500.
				state = STATE.STATE_FINISH;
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

		setConfirmLayout(mContext.getString(R.string.mic_loopback_question), buttonListener, buttonListener);
	}

	private void showErrorToast(int error) {
		Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
	}
}
