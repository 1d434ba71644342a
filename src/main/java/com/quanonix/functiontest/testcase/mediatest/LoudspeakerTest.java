/*
 * Plays a looping tone through the loudspeaker at full music volume and asks the user whether it
 * was heard. onTestStart saves the music volume and raises it to maximum. startAudioPlayer then
 * either calls play or, if a wired headset is in, shows a warning and waits for HeadsetReceiver to
 * see the headset unplugged. play runs PrepareTask, which loads R.raw.audiotest into the
 * MediaPlayer from MediaItemSingleton on a worker thread and starts it. On success it shows the
 * yes/no prompt; on failure it shows a toast and records a fail. state steers onPause and
 * onResume, and onDestroy resets the player and restores the saved volume.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.io.IOException;

public class LoudspeakerTest extends BaseTestCase {

	private static final String TAG = LoudspeakerTest.class.getSimpleName();

	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;
	private int originalVolume;
	private HeadsetReceiver headsetIntentReceiver;

	private enum PlayState {
		STATE_INIT, STATE_PLAY, STATE_PAUSE
	}

	private PlayState state = PlayState.STATE_INIT;

	/**
	 * prepare and onPrepared are called from doInBackground and onPostExecute. So loading and
	 * starting the player run on a worker thread, and the prompt or failure handling runs on the
	 * UI thread.
	 */
	private class PrepareTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean prepare(Void... unused) {
			boolean result = false;
			if (prepareMediaPlayer()) {
				resumeMediaPlayer();
				result = true;
			}

			return result;
		}

		protected void onPrepared(Boolean result) {
			if (result) {
				setConfirmLayout();
			} else {
				showErrorToast();
				setTestResult(false);
			}
		}

		@Override
		protected void onCancelled() {
			releaseMediaPlayer();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return prepare(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onPrepared(result);
		}
	}

	private class HeadsetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// A missing extra gives -1, which matches no case. Only an unplug (0) reaches
				// startAudioPlayer, and that method does nothing once state has left STATE_INIT.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
				// Headset plugged out
				case STATUS_PLUGOUT:
					startAudioPlayer();
					break;
				// Headset plugged in
				case 1:
					break;
				}

			}
		}
	}

	private static final int STATUS_PLUGOUT = 0;

	private static final int TEST_TIMEOUT = 30;
	private PrepareTask playerTask;

	public LoudspeakerTest(Context context) {
		super(context);
	}

	@SuppressLint("NewApi")
	private void initAudioPlayer() {
		// Saved before raising the volume so that stopAudioPlayer can put it back. Flags 0 shows
		// no volume UI.
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
	}

	private void pauseMediaPlayer() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			state = PlayState.STATE_PAUSE;
		}
	}

	private void play() {
		FuncLog.debug(TAG, "play");

		// Shows the prompt at once; onPrepared shows it again after a successful load.
		setConfirmLayout();

		if (playerTask != null) {
			playerTask.cancel(true);
		}

		playerTask = new PrepareTask();
		playerTask.execute(null, null, null);
	}

	private boolean prepareMediaPlayer() {
		boolean result = false;
		mediaPlayer = MediaItemSingleton.getInstance().getMediaPlayer();
		AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(
				R.raw.audiotest);
		try {
			// The player comes from a singleton and may be in any state, so reset returns it to
			// idle, the only state in which setDataSource is allowed. The raw resource sits inside
			// the package, so the offset and declared length select its bytes.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getDeclaredLength());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();

			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private void registerHeadSetReceiver() {
		// The null check prevents a second registration. onTestStop unregisters the receiver and
		// clears the field so that it can be registered again.
		if (headsetIntentReceiver == null) {
			headsetIntentReceiver = new HeadsetReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			mActivity.registerReceiver(headsetIntentReceiver, filter);
		}
	}

	private void releaseMediaPlayer() {
		FuncLog.debug(TAG, "releaseMediaPlayer");
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		
		if (playerTask != null) {
			playerTask.cancel(true);
		}
	}

	private void resumeMediaPlayer() {
		// STATE_PLAY is set before starting so that onPause knows to pause. Looping keeps the tone
		// going until the user answers.
		state = PlayState.STATE_PLAY;
		mediaPlayer.start();
		mediaPlayer.setLooping(true);
	}

	private void setConfirmLayout() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons share this listener, so the clicked view's id decides pass or fail.
				if (v.getId() == R.id.btn_confirm_yes) {
					setTestResult(true);
				} else {
					setTestResult(false);
				}
			}
		};

		setConfirmLayout(mContext.getString(R.string.loudspeaker_confirm),
				listener, listener);
	}

	private void showErrorToast() {
		Toast.makeText(mContext, R.string.media_player_fail, Toast.LENGTH_SHORT)
				.show();
	}

	private void startAudioPlayer() {
		FuncLog.debug(TAG, "startAudioPlayer");
		// Acts only from STATE_INIT, so headset events after playback starts change nothing. The
		// timeout starts only once playback is requested.
		if (state == PlayState.STATE_INIT) {
			@SuppressWarnings("deprecation")
			boolean bHeadsetOn = audioManager.isWiredHeadsetOn();

			if (!bHeadsetOn) {
				play();
				setTimeout(TEST_TIMEOUT);
			} else {
				Toast.makeText(mContext, R.string.headset_warning1,
						Toast.LENGTH_SHORT).show();
				registerHeadSetReceiver();
			}
		}
	}

	private void stopAudioPlayer() {
		releaseMediaPlayer();
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume,
				0);
	}

	@Override
	public boolean checkSupported() {
		// Before LOLLIPOP the test is always offered; from LOLLIPOP on it needs the audio-output
		// feature.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return true;
		}
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
	}

	@Override
	public String getDescription() {
		return getString(R.string.loudspeaker_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.LOUDSPEAKER;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_speaker;
	}

	@Override
	public int getNameId() {
		return R.string.loudspeaker;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_mediatest_loudspeaker;
	}

	@Override
	public void onCreate() {
		FuncLog.debug(TAG, "onCreate");
		audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		state = PlayState.STATE_INIT;
	}

	@Override
	protected void onDestroy() {
		FuncLog.debug(TAG, "onDestroy");
		super.onDestroy();
		stopAudioPlayer();
	}

	@Override
	protected void onPause() {
		FuncLog.debug(TAG, "onPause");
		if (state == PlayState.STATE_PLAY) {
			pauseMediaPlayer();
		}

	}

	@Override
	protected void onResume() {
		FuncLog.debug(TAG, "onResume");
		// STATE_PAUSE restarts the paused player. STATE_PLAY here means the player was not playing
		// at pause time, so play prepares it again from the start.
		if (state == PlayState.STATE_PLAY) {
			play();
		} else if (state == PlayState.STATE_PAUSE) {
			resumeMediaPlayer();
		}
	}

	@Override
	protected void onTestStart() {
		FuncLog.debug(TAG, "onTestStart");

		initAudioPlayer();
		startAudioPlayer();
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();

		if (headsetIntentReceiver != null) {
			mActivity.unregisterReceiver(headsetIntentReceiver);
			headsetIntentReceiver = null;
		}
	}

	@Override
	protected void onTestTimeout() {
		setTestResult(false);
	}

}
