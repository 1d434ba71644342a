/*
 * Checks the accelerometer, gyroscope and magnetometer together: the user must shake the device
 * hard on all three axes, spin it about all three axes, and turn it through every 20-degree
 * compass sector. Each event is routed by its source sensor to a handler that updates its own
 * state and, once its goal is met, enables that sensor's status view and calls checkFinish. The
 * test passes, with a vibration and a notification sound, only when all three status views are
 * enabled, so the handlers may complete in any order. The compass handler uses the gravity
 * estimate kept by the accelerometer handler. On timeout a confirm layout appears with a skip
 * button that fails the test.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class MotionSensorsTest extends BaseTestCase implements SensorEventListener {

	private static final String TAG = MotionSensorsTest.class.getSimpleName();
	private Sensor magnSensor;
	private Sensor aSensor;
	private Sensor gSensor;
	
	private View accStatus;
	private View gyroStatus;
	private View magnStatus;
	
	private LinearLayout layoutConfirm;

	private SensorManager mSensorManager;
	private final long TEST_TIMEOUT = 30;
	/**
	 * Compared with the spread between the largest and smallest gravity-removed acceleration seen
	 * on an axis, not with any single reading.
	 */
	private final float ACC_THRESHOLD = 20; // m/s2
	private final float GYRO_THRESHOLD = 10; // rad/sec
	private static final int MSG_UPDATE_TIMER = 1;
	
	private static final int ACC_MAX_X = 0;
	private static final int ACC_MIN_X = 1;
	private static final int ACC_MAX_Y = 2;
	private static final int ACC_MIN_Y = 3;
	private static final int ACC_MAX_Z = 4;
	private static final int ACC_MIN_Z = 5;
	
	/**
	 * Running extremes per axis, keyed by the ACC_ constants and seeded with 0 in initSensor, so
	 * each max stays at least 0 and each min at most 0.
	 */
	private SparseArray<Float> acc;
	/**
	 * Each becomes true once its axis alone reaches the gyro threshold; the three need not happen
	 * in the same event.
	 */
	private boolean gX, gY, gZ;
	
	/**
	 * Low-pass estimate of gravity, shared with handleMagnSensor, which passes it to
	 * getRotationMatrix as the accelerometer input.
	 */
	private float[] gravity = new float[3];
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    /**
     * One flag per 20-degree azimuth sector: 18 × 20 = 360.
     */
    private boolean[] mRotateArea = new boolean[18];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
	
	public MotionSensorsTest(Context context) {
		super(context);
	}
	
	/**
	 * Called after any handler completes; it passes only if the other two status views are already
	 * enabled.
	 */
	private void checkFinish(){
		if(accStatus.isEnabled() && gyroStatus.isEnabled() && magnStatus.isEnabled()) {
			vibrate();
			playSound();
			setTestResult(true);
		}
	}

	@Override
	public void onCreate() {
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		gSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	protected void onTestStart() {
		// init layer for testing
		initSensor();
		
		layoutConfirm = (LinearLayout) findViewById(R.id.id_figure8_confirm);
		setTimeout(TEST_TIMEOUT);
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		// Stop update timer
		removeMessage(MSG_UPDATE_TIMER);
		if (mSensorManager != null) {
			try {
				mSensorManager.unregisterListener(this, aSensor);
				mSensorManager.unregisterListener(this, gSensor);
				mSensorManager.unregisterListener(this, magnSensor);
			} catch (IllegalArgumentException e) {
				FuncLog.error(TAG, "onTestStop error, " + e.toString());
			}
		}
	}

	@Override
	protected void onTestTimeout() {
		// This override does not call super.onTestTimeout and leaves the listeners registered, so
		// the sensor handlers can still pass the test while the confirm layout is shown.
		layoutConfirm.setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.btn_skip)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTestResult(false);
			}
		});
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == aSensor) {
			// handleAccelerometerSensor replaces this raw copy with the gravity-removed values;
			// getRotationMatrix later receives its gravity estimate instead.
			System.arraycopy(event.values, 0, mLastAccelerometer, 0,
					event.values.length);
			mLastAccelerometerSet = true;
			handleAccelerometerSensor(event);
		} else if (event.sensor == gSensor) {
			handleGyroSensor(event);
		} else if (event.sensor == magnSensor){
			System.arraycopy(event.values, 0, mLastMagnetometer, 0,
					event.values.length);
            mLastMagnetometerSet = true;
            handleMagnSensor();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public int getNameId() {
		return R.string.motion_sensor_test;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.MOTION_SENSOR_TEST;
	}

	@Override
	public String getDescription() {
		return getString(R.string.motion_sensor_test_step1);
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_motiontest;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_sensortest_motion;
	}
	
	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
				&& mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
				&& mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
	}

	private void handleAccelerometerSensor(final SensorEvent event) {
		// With alpha 0.8 each sample moves the gravity estimate 20% of the way toward it. For a
		// steady 9.8 on one axis, the estimate starts at 0 and is 1.96 after the first sample.
		final float alpha = 0.8f;
		
		gravity[0] = alpha * gravity[0] + (1 - alpha)
                * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha)
                * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha)
                * event.values[2];
        
		// Subtracting the estimate leaves only the short-term motion, which is what the extremes
		// track.
		mLastAccelerometer[0] = event.values[0] - gravity[0];
		mLastAccelerometer[1] = event.values[1] - gravity[1];
		mLastAccelerometer[2] = event.values[2] - gravity[2];
		
		// Because the max stays at least 0 and the min at most 0, one sample can move only one of
		// them, so the else-if loses nothing.
		if (mLastAccelerometer[0] >= acc.get(ACC_MAX_X))
			acc.put(ACC_MAX_X, mLastAccelerometer[0]);
		else if (mLastAccelerometer[0] < acc.get(ACC_MIN_X))
			acc.put(ACC_MIN_X, mLastAccelerometer[0]);

		if (mLastAccelerometer[1] >= acc.get(ACC_MAX_Y))
			acc.put(ACC_MAX_Y, mLastAccelerometer[1]);
		else if (mLastAccelerometer[1] < acc.get(ACC_MIN_Y))
			acc.put(ACC_MIN_Y, mLastAccelerometer[1]);

		if (mLastAccelerometer[2] >= acc.get(ACC_MAX_Z))
			acc.put(ACC_MAX_Z, mLastAccelerometer[2]);
		else if (mLastAccelerometer[2] < acc.get(ACC_MIN_Z))
			acc.put(ACC_MIN_Z, mLastAccelerometer[2]);

		// Example: if X has swung between +12 and -9, its range is 21 > 20. All three axes must
		// exceed 20 before the accelerometer counts as done.
		if (acc.get(ACC_MAX_X) - acc.get(ACC_MIN_X) > ACC_THRESHOLD && acc.get(ACC_MAX_Y) - acc.get(ACC_MIN_Y) > ACC_THRESHOLD
				&& acc.get(ACC_MAX_Z) - acc.get(ACC_MIN_Z) > ACC_THRESHOLD) {
			accStatus.setEnabled(true);
			checkFinish();
		}
	}
	
	private void handleGyroSensor(final SensorEvent event) {
		// Absolute values are used, so rotation in either direction counts.
		if (Math.abs(event.values[0]) >= GYRO_THRESHOLD) {
			gX = true;
		}
		if (Math.abs(event.values[1]) >= GYRO_THRESHOLD) {
			gY = true;
		}
		if (Math.abs(event.values[2]) >= GYRO_THRESHOLD) {
			gZ = true;
		}
		if (gX && gY && gZ) {
			gyroStatus.setEnabled(true);
			checkFinish();
		}
	}
	
	private void handleMagnSensor() {
		// Both flags are needed because the rotation matrix needs a magnetometer reading and a
		// gravity estimate that has had at least one sample.
		if (mLastAccelerometerSet && mLastMagnetometerSet) {
			SensorManager.getRotationMatrix(mR, null, gravity,
					mLastMagnetometer);
			SensorManager.getOrientation(mR, mOrientation);
			
			// Azimuth in degrees, split into 18 sectors of 20 degrees
			int rotatePosition = (int) ((float) (Math.toDegrees(mOrientation[0]) + 360) % 360) / 20;
			// getOrientation gives the azimuth in radians from -π to π. For example, -45 degrees
			// becomes (-45 + 360) % 360 = 315, and 315 / 20 = 15, so sector 15 is marked.
			mRotateArea[rotatePosition] = true;
		}

		// Returns at the first unvisited sector, so the status is set only after all 18 sectors
		// have been seen.
		boolean allVisited = true;
		for (boolean rotate : mRotateArea) {
			allVisited = allVisited && rotate;
			if (!allVisited)
				return;
		}
		if (mRotateArea.length == 18) {
			magnStatus.setEnabled(true);
			checkFinish();
		}
	}
	
	/**
	 * Registers all three sensors at the UI rate and resets the status views and acceleration
	 * extremes for a new run. Gravity, the gyro flags and the visited sectors are not reset here.
	 */
	private void initSensor() {
		mSensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, magnSensor, SensorManager.SENSOR_DELAY_UI);
		
		accStatus = findViewById(R.id.view_a_status);
		gyroStatus = findViewById(R.id.view_g_status);
		magnStatus = findViewById(R.id.view_m_status);
		
		accStatus.setEnabled(false);
		gyroStatus.setEnabled(false);
		magnStatus.setEnabled(false);
		
		acc = new SparseArray<Float>();
		acc.put(ACC_MAX_X, (float) 0);
		acc.put(ACC_MIN_X, (float) 0);
		acc.put(ACC_MAX_Y, (float) 0);
		acc.put(ACC_MIN_Y, (float) 0);
		acc.put(ACC_MAX_Z, (float) 0);
		acc.put(ACC_MIN_Z, (float) 0);
	}
	
	/**
	 * Any exception from getting or playing the default notification sound is printed and ignored,
	 * so the pass result that follows still gets set.
	 */
	private void playSound() {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void vibrate() {
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 1000 ms.
		v.vibrate(1000);
	}
}
