/*
 * Checks the ambient light sensor by counting dark-to-bright transitions: covering the sensor
 * drops the reading to or below a threshold, uncovering raises it above, and two such cycles pass
 * the test. onTestStart binds the views, registers the listener and posts a delayed timeout
 * message. onSensorChanged drives the counting, and doUpdateUI handles the timeout by switching to
 * a manual screen where the user sees live readings and presses pass or fail. Once manual mode is
 * on, sensor events only refresh the shown value.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class LightSensorTest extends BaseTestCase implements SensorEventListener {
	private static final String TAG = LightSensorTest.class.getSimpleName();

	/**
	 * Multiplied by 1000 in onTestStart to give the message delay in milliseconds.
	 */
	private final long TEST_TIMEOUT = 30; // Sec
	/**
	 * Readings in lux at or below this value count as dark.
	 */
	private final int LIGHT_SENSOR_OFF_THRESHOLD = 50;

	private LinearLayout layoutValue;
	private TextView tvValue;
	private TextView tvAction;
	private ImageView imgLight;
	
	private SensorManager mSensorM;
	private Sensor mSensor;
	private final int PASS_TIMES = 2;
	private int testTime = 0;
	/**
	 * Records that a dark reading was seen since the last bright one; a cycle is counted only on a
	 * bright reading that follows it.
	 */
	boolean lighton = false;
	boolean bManualVerify = false;
	private float mLastValue = (float) -1.0;
	private float mMaxValue = (float) 0.0;
	private boolean bUP = false;
	
	/**
	 * Number of completed dark-to-bright cycles. It is zeroed in onCreate, not in onTestStart, and
	 * bManualVerify is likewise not cleared by onTestStart.
	 */
	private int mCurrentTime;
	private static final int MSG_TIMEOUT = 0x10;

	public LightSensorTest(Context context) {
		super(context);

	}

	private void initInstance() {
		tvAction = (TextView) findViewById(R.id.tv_action);
		imgLight = (ImageView) findViewById(R.id.img_light);
		layoutValue = (LinearLayout) findViewById(R.id.layout_light_sensor_value);
		tvValue = (TextView) findViewById(R.id.tv_light_sensor_value);
		testTime = 0;
	}

	/**
	 * false refreshes the progress text with the current count; true switches to the manual screen
	 * and installs pass and fail buttons that set the result directly.
	 */
	private void onSetActionTitle(boolean isManual) {
		if (!isManual) {
			tvAction.setText(mContext.getString(R.string.light_sensor_action, mCurrentTime, PASS_TIMES));
		} else {
			imgLight.setVisibility(View.GONE);
			layoutValue.setVisibility(View.VISIBLE);
			tvAction.setText(R.string.light_sensor_fail_info);

			bManualVerify = true;
			setConfirmLayout(mContext.getString(R.string.light_sensor_confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTestResult(true);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTestResult(false);
				}
			});
		}
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
	}

	@Override
	public void onCreate() {
		FuncLog.debug(TAG, "onCreate");
		mCurrentTime = 0;
		mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_LIGHT);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onTestStart() {
		FuncLog.debug(TAG, "onTestStart");
		initInstance();
		tvAction.setText(mContext.getString(R.string.light_sensor_action, mCurrentTime, PASS_TIMES));
		imgLight.setImageResource(R.drawable.light_off);
		mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		float max = mSensor.getMaximumRange();

		FuncLog.debug(TAG, "onTestStart, max range is " + max);
		// Timeout message
		Message msg = new Message();
		msg.what = MSG_TIMEOUT;
		notifyUpdateUI(msg, TEST_TIMEOUT * 1000);
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		removeMessage(MSG_TIMEOUT);
		try {
			mSensorM.unregisterListener(this, mSensor);
		} catch (IllegalArgumentException e) {
			FuncLog.error(TAG, "onTestStop, error= " + e.toString());
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		FuncLog.debug(TAG, "onSensorChanged, value= " + event.values[0]);
		tvValue.setText(mContext.getString(R.string.light_sensor_value, event.values[0]));
		
		if (bManualVerify) {
			// Do nothing
		} else {
			// Example: readings 300, 20, 300, 10, 400 set lighton at 20, count 1 at the next 300,
			// set lighton again at 10, and count 2 at 400, which passes.
			if (event.values[0] <= LIGHT_SENSOR_OFF_THRESHOLD) {
				imgLight.setImageResource(R.drawable.light_on);
				lighton = true;
			} else {
				imgLight.setImageResource(R.drawable.light_off);
				// The count is capped at PASS_TIMES, and a bright reading with no dark one before
				// it adds nothing.
				if (mCurrentTime < PASS_TIMES && lighton) {
					mCurrentTime++;
					onSetActionTitle(false);
				}
				if (mCurrentTime == PASS_TIMES) {
					setTestResult(true);
				}
				// Cleared on every bright reading, so the next cycle needs a fresh dark reading.
				lighton = false;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);
		// Only MSG_TIMEOUT is handled here; other messages reach the base class alone.
		switch (msg.what) {
		case MSG_TIMEOUT:
			bManualVerify = true;
			onSetActionTitle(bManualVerify);
			break;
		}
	}

	@Override
	public int getNameId() {
		return R.string.light_sensor;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.LIGHT_SENSOR_TEST;
	}

	@Override
	public String getDescription() {
		return getString(R.string.light_sensor_step1);
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_light_sensor;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_sensortest_light_sensor;
	}

}
