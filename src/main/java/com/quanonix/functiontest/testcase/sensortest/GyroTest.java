/*
 * Runs a guided gyroscope check that asks the user to rotate the device about X, then Y, then Z,
 * one axis at a time. onTestStart resets the per-axis flags, registers for gyroscope events, binds
 * the views and arms the timeout. Each sensor event shows the three raw rates, marks the current
 * axis done once its rate reaches the threshold, and lets updateStatus advance the step. The step
 * field and the three flags are the state shared between the event callback and updateStatus.
 * Reaching FINISH passes the test, while the timeout fails it however many axes were done.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class GyroTest extends BaseTestCase implements SensorEventListener {
	private TextView mAction;
	private LinearLayout mLayout;
	private SensorManager mSensorManager;
	private Sensor mSensor;

	private View viewXStatus;
	private View viewYStatus;
	private View viewZStatus;
	private TextView tvXStatus;
	private TextView tvYStatus;
	private TextView tvZStatus;
	private ImageView imgGyroGuide;
	
	/**
	 * Set by onSensorChanged only while the matching step is current; once true they stay true
	 * until onTestStart clears them.
	 */
	private boolean bX = false;
	private boolean bY = false;
	private boolean bZ = false;

	/**
	 * Passed to setTimeout in onTestStart; when it expires onTestTimeout fails the test.
	 */
	private final long GYRO_TEST_TIMEOUT = 60;
	/**
	 * Compared against the absolute angular rate, so turning in either direction counts: a reading
	 * of -5.2 on the current axis passes, while 4.9 does not.
	 */
	private final float GYRO_THRESHOLD = (float) 5.0;
	private static final String TAG = GyroTest.class.getSimpleName();
	private GyroStep mStep;

	public GyroTest(Context context) {
		super(context);
	}

	private enum GyroStep {
		X_AXIS, Y_AXIS, Z_AXIS, FINISH
	}

	private GyroStep getTestStep() {
		return mStep;
	}

	/**
	 * Updates the prompt text and guide image for the three axis steps; FINISH only changes the
	 * field and leaves the last prompt visible.
	 */
	private void setTestStep(GyroStep step) {
		mStep = step;
		if (mStep == GyroStep.X_AXIS) {
			mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.x_axis)));
			imgGyroGuide.setImageResource(R.drawable.gyro_axis_x);
		} else if (mStep == GyroStep.Y_AXIS) {
			mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.y_axis)));
			imgGyroGuide.setImageResource(R.drawable.gyro_axis_y);
		} else if (mStep == GyroStep.Z_AXIS) {
			mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.z_axis)));
			imgGyroGuide.setImageResource(R.drawable.gyro_axis_z);
		}
	}

	private void showResultPage(boolean isResult) {
		imgGyroGuide.setVisibility(View.GONE);
		mLayout.setVisibility(View.GONE);
		setTestResult(isResult);
	}

	/**
	 * Moves at most one step per call. When Z completes, the step becomes FINISH, but the pass
	 * page is shown only on the next call, which is the next sensor event. A timeout skips the
	 * step logic and fails.
	 */
	private void updateStatus(boolean isTimeout) {
		if (!isTimeout) {
			// Update view by step
			if (getTestStep() == GyroStep.X_AXIS) {
				if (bX) {
					viewXStatus.setEnabled(true);
					setTestStep(GyroStep.Y_AXIS);
				}
			} else if (getTestStep() == GyroStep.Y_AXIS) {
				if (bY) {
					viewYStatus.setEnabled(true);
					setTestStep(GyroStep.Z_AXIS);
				}
			} else if (getTestStep() == GyroStep.Z_AXIS) {
				if (bZ) {
					viewZStatus.setEnabled(true);
					setTestStep(GyroStep.FINISH);
				}
			} else if (getTestStep() == GyroStep.FINISH) {
				showResultPage(true);
			}
		} else {
			showResultPage(false);
		}
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
	}

	@Override
	public void onCreate() {
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}

	@Override
	protected void onTestStart() {
		bX = false;
		bY = false;
		bZ = false;
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		

		mLayout = (LinearLayout) findViewById(R.id.layout_gyro_test);
		mAction = (TextView) findViewById(R.id.tv_action);
		viewXStatus = findViewById(R.id.view_x_status);
		viewYStatus = findViewById(R.id.view_y_status);
		viewZStatus = findViewById(R.id.view_z_status);
		tvXStatus = (TextView) findViewById(R.id.tv_xaxis);
		tvYStatus = (TextView) findViewById(R.id.tv_yaxis);
		tvZStatus = (TextView) findViewById(R.id.tv_zaxis);
		imgGyroGuide = (ImageView) findViewById(R.id.img_gyro_guide);
		viewXStatus.setEnabled(false);
		viewYStatus.setEnabled(false);
		viewZStatus.setEnabled(false);
		// Starting at X makes onSensorChanged test only values[0] until updateStatus advances the
		// step.
		setTestStep(GyroStep.X_AXIS);

		setTimeout(GYRO_TEST_TIMEOUT);
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		if (mSensorManager != null) {
			try {
				// The call is wrapped so that an IllegalArgumentException from the sensor service
				// is logged instead of propagating out of the stop path.
				mSensorManager.unregisterListener(this, mSensor);
			} catch (IllegalArgumentException e) {
				FuncLog.error(TAG, "onTestStop error, " + e.toString());
			}
		}
	}

	@Override
	protected void onTestTimeout() {
		super.onTestTimeout();
		// Passing true forces the failure page even if some axes already passed.
		updateStatus(true);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		tvXStatus.setText(String.valueOf(event.values[0]));
		tvYStatus.setText(String.valueOf(event.values[1]));
		tvZStatus.setText(String.valueOf(event.values[2]));
		// Only the axis of the current step is checked; rotation on the other axes is displayed
		// but ignored.
		if (getTestStep() == GyroStep.X_AXIS) {
			if (Math.abs(event.values[0]) >= GYRO_THRESHOLD) {
				bX = true;
			}
		} else if (getTestStep() == GyroStep.Y_AXIS) {
			if (Math.abs(event.values[1]) >= GYRO_THRESHOLD) {
				bY = true;
			}
		} else if (getTestStep() == GyroStep.Z_AXIS) {
			if (Math.abs(event.values[2]) >= GYRO_THRESHOLD) {
				bZ = true;
			}
		}
		// Called on every event, even when no flag changed, so a FINISH step reached on the
		// previous event gets its pass page here.
		updateStatus(false);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public int getNameId() {
		return R.string.gyroscope;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.GYRO_TEST;
	}

	@Override
	public String getDescription() {
		return getString(R.string.gyro_test_step1);
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_gyro;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_sensortest_gyro;
	}
}
