package com.quanonix.functiontest.testcase.screentest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

/**
 * Sweeps the activity window's brightness up and down between 0 and 100 percent while showing the
 * current level, and the tester answers pass or fail with the confirm buttons. onTestStart goes
 * full screen, switches the system brightness mode from automatic to manual, records the current
 * system brightness as a percentage, and starts a background thread. That thread posts
 * MSG_SET_BACKLIGHT messages, which doUpdateUI applies on the UI side. onTestStop restores the
 * screen chrome and, if the state is STOPPED, restores the saved level and brightness mode.
 */
public class LcdBacklightTest extends BaseTestCase {
	private final String TAG = getClass().getSimpleName();

	private TextView mTvResult = null;
	/**
	 * Saved brightness percentage; it stays -1 when it could not be read, and recoverySetting then
	 * skips restoring it.
	 */
	private float mBackupLevel = -1;
	private final int MSG_SET_BACKLIGHT = 1;
	/**
	 * System brightness mode read at start; if it was automatic, recoverySetting switches it back.
	 */
	private int brightMode = -1;

	public LcdBacklightTest(Context context) {
		super(context);
	}

	/**
	 * Converts the system 0-255 value to a percentage, so 128 gives about 50.2. It returns -1 when
	 * the setting is missing.
	 */
	private float getBrightness() {
		float level = -1;
		try {
			int brightness = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			level = (brightness / 255f) * 100;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return level;
	}

	private void recoverySetting() {
		if (mBackupLevel > 0)
			setBrightness(mBackupLevel);

		if (brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

	}

	/**
	 * Reads and remembers the current mode, and switches it to manual only when it was automatic,
	 * so the window-level changes are not overridden by the automatic mode.
	 */
	private void setAutoBrightness() {
		try {
			brightMode = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets a per-window override on a 0-1 scale, so 30 percent becomes 0.3. A level of 0 is raised
	 * to 0.01 instead of being applied as 0.
	 */
	private void setBrightness(float level) {
		Window window = mActivity.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.screenBrightness = level / 100.0f;
		if (layoutParams.screenBrightness < 0.01f) {
			layoutParams.screenBrightness = 0.01f;
		}
		window.setAttributes(layoutParams);

	}

	@Override
	public boolean checkSupported() {
		return true;
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);

		switch (msg.what) {
		case MSG_SET_BACKLIGHT:
			// Messages that arrive after the state has left TESTING are ignored, so a late post
			// does not change the brightness after the test ends.
			if (getTestState() == TEST_STATE.TESTING) {
				int progress = (Integer) msg.obj;
				mTvResult.setText(String.format(getString(R.string.lcd_backlight_test_result), progress));
				setBrightness(progress);
			}
			break;
		}
	}

	@Override
	public String getDescription() {
		return getString(R.string.lcd_backlight_test_step1);
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_luz_c;
	}

	@Override
	public int getNameId() {
		return R.string.lcd_backlight;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.LCD_BACKLIGHT_TEST;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_screentest_lcdbacklight;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onTestStart() {
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mActivity.getSupportActionBar().hide();
		}

		mTvResult = (TextView) findViewById(R.id.tv_brightness);
		setConfirmLayout(getString(R.string.lcd_backlight_test_confirm), Color.WHITE, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LcdBacklightTest.this.setTestResult(true);
			}

		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LcdBacklightTest.this.setTestResult(false);
			}
		});

		setAutoBrightness();
		mBackupLevel = getBrightness();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Steps by 10 from 0 up to 100 and back down. Reaching either bound flips the sign
				// of offset, giving 0, 10 … 100, 90 … 0, 10 and so on, and the extremes are held
				// for 2 seconds against 100 ms for the other steps. The loop ends once the state
				// leaves TESTING.
				int progress = 0;
				int offset = 10;

				while (getTestState() == TEST_STATE.TESTING) {
					Message msg = prepareMessage(MSG_SET_BACKLIGHT);
					msg.obj = progress;
					notifyUpdateUI(msg);
					try {
						if (progress == 0 || progress == 100)
							Thread.sleep(2000);
						else
							Thread.sleep(100);
					} catch (InterruptedException e) {
						FuncLog.error(TAG, "onTestStart error: " + e.toString());
					}

					progress += offset;
					if (progress >= 100 || progress <= 0) {
						offset *= -1;
					}
				}
			}
		}).start();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onTestStop() {
		super.onTestStop();
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mActivity.getSupportActionBar().show();
		}

		// Restores the saved settings only when the state is STOPPED at this point.
		if (getTestState() == TEST_STATE.STOPPED)
			recoverySetting();
	}
}
