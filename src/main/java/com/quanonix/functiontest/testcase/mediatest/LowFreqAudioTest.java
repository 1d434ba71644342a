/*
 * Plays a bundled low-frequency clip on a loop at full music-stream volume and lets the tester
 * confirm whether it was heard. onTestStart plays at once if no wired headset is plugged in.
 * Otherwise it shows a warning and waits for a headset-unplug broadcast before trying again. The
 * state field links the lifecycle hooks: onPause pauses a playing clip, onResume restarts or
 * replays it, and onDestroy releases the player and puts back the saved music volume. A failure to
 * prepare or start the player fails the test.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

public class LowFreqAudioTest extends BaseTestCase {
	private static final String TAG = LowFreqAudioTest.class.getSimpleName();

	/**
	 * Default passed to setTimeout(int) when getCustomTimeout returns -1.
	 */
	private static final int TEST_TIMEOUT = 30;

	/**
	 * Value of the headset-plug intent's "state" extra that marks an unplugged headset.
	 */
	private static final int STATUS_PLUGOUT = 0;

	private AudioManager audioManager;
	// -1 until the volume has been saved before playback
	private int originalVolume = -1;
	private MediaPlayer mediaPlayer;

	private STATE state = STATE.STATE_INIT;
	private HeadsetIntentReceiver headsetIntentReceiver;

	private enum STATE {
		STATE_INIT, STATE_PLAY, STATE_PAUSE
	}

	public LowFreqAudioTest(Context context) {
		super(context);
	}

	/**
	 * Below Lollipop the test is always offered; from Lollipop on it needs the audio-output system
	 * feature.
	 */
	@Override public boolean checkSupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
	}



	@Override public int getNameId() {
		return R.string.low_freq_audio;
	}

	@Override public int getIcon() {
		return R.drawable.icono_low_freq_audio;
	}

	@Override public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.LOW_FREQ_AUDIO;
	}

	@Override public String getDescription() {
		return getString(R.string.low_freq_audio_step1);
	}

	@Override public int getTestingLayout() {
		return R.layout.layout_mediatest_low_freq_audio;
	}

	@Override public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "onCreate");
		audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		state = STATE.STATE_INIT;
	}

	@Override protected void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		// STATE_PAUSE restarts the paused player, STATE_PLAY prepares and plays the clip again
		// through play(), and STATE_INIT does nothing because playback has not begun.
		if (state == STATE.STATE_PLAY) {
			play();
		} else if (state == STATE.STATE_PAUSE) {
			startMediaPlayer();
		}
	}

	@Override protected void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause");
		// pauseMediaPlayer moves the state to STATE_PAUSE so onResume knows to restart the same
		// player.
		if (state == STATE.STATE_PLAY) {
			pauseMediaPlayer();
		}
	}

	@Override protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		super.onDestroy();
		stopAudioPlayer();
	}

	@Override protected void onTestStart() {
		Logger.d(TAG, "onTestStart");
		start();
	}

	@Override protected void onTestStop() {
		super.onTestStop();
		// The receiver registered while waiting for an unplug is removed here, not when the unplug
		// event arrives.
		unRegisterHeadSetReceiver();
	}

	@Override
	protected void onTestTimeout() {
		setTestResult(false);
	}

	private void start() {
		startAudioPlayer();
	}

	private void startAudioPlayer() {
		Logger.d(TAG, "startAudioPlayer");
		// Only a start from STATE_INIT acts, so unplug broadcasts arriving after playback began
		// are ignored.
		if (state == STATE.STATE_INIT) {
			if (!audioManager.isWiredHeadsetOn()) {
				play();
				// The timeout is armed only once playback begins; no timeout is set while waiting
				// for the headset to be removed.
				setTimeout();
			} else {
				Toast.makeText(mContext, R.string.headset_warning1, Toast.LENGTH_SHORT).show();
				registerHeadSetReceiver();
			}
		}
	}

	/**
	 * A false return from prepareMediaPlayer and a RuntimeException from starting the player both
	 * end in a failed result.
	 */
	private void play() {
		Logger.d(TAG, "play");
		if (prepareMediaPlayer()) {
			try {
				startMediaPlayer();
				setConfirmLayout();
			} catch (RuntimeException e) {
				e.printStackTrace();
				showErrorToast();
				setTestResult(false);
			}
		} else {
			showErrorToast();
			setTestResult(false);
		}

	}

	private void setTimeout() {
		int timeout = getCustomTimeout();
		Logger.d(TAG, "setTimeout, " + timeout);
		// A value of -1 gives the default of 30 and 0 runs with no timeout; any other value is
		// used as is, for example 45 calls setTimeout(45).
		switch (timeout) {
			case -1:
				setTimeout(TEST_TIMEOUT);
				break;
			case 0:
				break;
			default:
				setTimeout(timeout);
		}
	}

	private void stopAudioPlayer() {
		Logger.d(TAG, "stopAudioPlayer");
		releaseMediaPlayer();
		if (originalVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	private void registerHeadSetReceiver() {
		if (headsetIntentReceiver == null) {
			headsetIntentReceiver = new HeadsetIntentReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			mActivity.registerReceiver(headsetIntentReceiver, intentFilter);
		}
	}

	private void unRegisterHeadSetReceiver() {
		if (headsetIntentReceiver != null) {
			mActivity.unregisterReceiver(headsetIntentReceiver);
			headsetIntentReceiver = null;
		}
	}

	private boolean prepareMediaPlayer() {
		Logger.d(TAG, "prepareMediaPlayer");
		// The current music volume is stored before the stream is raised to its maximum, so
		// stopAudioPlayer can restore it.
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		try {
			mediaPlayer = MediaItemSingleton.getInstance().getMediaPlayer();
			mediaPlayer.reset();
			// MediaPlayer.create returns a prepared player, or null if creation fails; a null
			// makes the next call throw NullPointerException, which is caught below and reported
			// as false.
			mediaPlayer = MediaPlayer.create(mContext, R.raw.low_freq_audio);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			return true;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void startMediaPlayer() throws RuntimeException {
		// The state becomes STATE_PLAY even when mediaPlayer is null.
		state = STATE.STATE_PLAY;
		if (mediaPlayer != null) {
			mediaPlayer.start();
			mediaPlayer.setLooping(true);
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override public boolean onError(MediaPlayer mp, int what, int extra) {
					Logger.e(TAG, "Media player error, what= " + what + ", extra= " + extra);
					Toast.makeText(mContext, R.string.media_player_fail, Toast.LENGTH_SHORT).show();
					// Returning true marks the error as handled; only a toast is shown and the
					// test result is left unchanged.
					return true;
				}
			});
		}
	}

	private void pauseMediaPlayer() {
		state = STATE.STATE_PAUSE;
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	private void releaseMediaPlayer() {
		Logger.d(TAG, "releaseMediaPlayer");
		if (mediaPlayer != null) {
			mediaPlayer.setOnErrorListener(null);
			// The player that MediaPlayer.create made is released; the next run creates a new one.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setConfirmLayout() {
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Both confirm buttons share this listener; any view other than the yes button
				// fails the test.
				if (v.getId() == R.id.btn_confirm_yes) {
					setTestResult(true);
				} else {
					setTestResult(false);
				}
			}
		};

		setConfirmLayout(mContext.getString(R.string.low_freq_audio_confirm), buttonListener, buttonListener);
	}

	private void showErrorToast() {
		Toast.makeText(mContext, R.string.media_player_fail, Toast.LENGTH_SHORT).show();
	}

	private class HeadsetIntentReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1);
				if (state == STATUS_PLUGOUT) {
					LowFreqAudioTest.this.start();
				}
			}
		}
	}
}
