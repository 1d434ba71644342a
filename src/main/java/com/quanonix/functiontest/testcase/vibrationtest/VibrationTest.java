/*
 * Tests the vibration motor, using the accelerometer to confirm it automatically when the device
 * lies flat and asking the user otherwise. The run moves through PREPARE, INIT_SENSOR and TESTING,
 * tracked in eState. A per-second countdown driven by doUpdateUI advances the phases.
 * onSensorChanged collects g-force magnitudes into a baseline list while the device is still and
 * into a testing list while it vibrates. detectVibration compares the variance and mean of the two
 * windows. Pause resets to PREPARE and resume replays that phase; stop and pause release the
 * sensor and vibrator.
 */
package com.quanonix.functiontest.testcase.vibrationtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VibrationTest extends BaseTestCase implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private final String TAG = getClass().getSimpleName();
    private Vibrator vibrator;
    private RelativeLayout layoutPrepare;
    private TextView tvAction;
    private TextView tvTesting;
    private TextView tvCountdown;
    /**
     * Set by the inclination check in PREPARE; together with an accelerometer, it picks automatic
     * detection over the confirm buttons.
     */
    private boolean bOnTable;

    /**
     * Countdown length in PREPARE before testing starts regardless; INIT_SENSOR_TIME is the
     * countdown length for baseline sampling.
     */
    private final int WAITING_DEVICE_ON_TABLE = 5;
    private final int INIT_SENSOR_TIME = 3;
    /**
     * A pass needs the testing variance to exceed the baseline variance by more than this factor.
     */
    private final float VARIANCE_THRESHOLD = 3.0f; // variance change 
    /**
     * Alternatively, a mean g-force shift larger than this, in units of g, also passes.
     */
    private final float AVERAGE_THRESHOLD = 0.02f; // average change
    private int samplePoint = 0; // 取樣點

    private int countDownSec;
    private int timeout;
    private final int MSG_UPDATE_TIMER = 1;
    private final int MSG_PUT_TABLE_TIME = 2;
    /**
     * With Vibrator.vibrate, this pattern waits 200 ms and then vibrates 1000 ms. The repeat index
     * 0 in startVibrate loops it until cancel.
     */
    private long[] pattern = { 200, 1000 };
    private TestPhase eState = TestPhase.PREPARE;

    /**
     * Lets setResult report only once per run; cleanData and onTestStart reset it.
     */
    private boolean bDone = false;

    private enum TestPhase {
	PREPARE, INIT_SENSOR, TESTING,
    }

    /**
     * Baseline magnitudes from INIT_SENSOR and magnitudes from TESTING, in units of g.
     */
    private List<Float> gDataArraySample = new ArrayList<Float>();
    private List<Float> gDataArrayTesting = new ArrayList<Float>();
    private float mAvg0 = 0.0f;
    private float mVar0 = 0.0f;

    public VibrationTest(Context context) {
	super(context);
    }

    private void cleanData() {
	FuncLog.debug(TAG, "cleanData");

	gDataArrayTesting.clear();
	gDataArraySample.clear();

	bDone = false;
    }

    private void detectVibration() {
	FuncLog.debug(TAG, "detectVibration");
	if (eState == TestPhase.TESTING) {
	    List<Float> subList = getSubList(gDataArrayTesting);
	    float variance = getVariance(subList);
	    float average = getAverage(subList);

	    // Worked example: baseline variance 0.0001 and testing variance 0.0005 give vdiff 5 > 3,
	    // so the test passes. A baseline mean of 1.000 and a testing mean of 1.025 give adiff
	    // 0.025 > 0.02, which also passes.
	    float vdiff = variance / mVar0;
	    float adiff = Math.abs(average - mAvg0);
	    FuncLog.debug(TAG, "detectVibration: vdiff= " + vdiff + ", adiff= " + adiff);

	    if (vdiff > VARIANCE_THRESHOLD || adiff > AVERAGE_THRESHOLD) {
		setResult(true);
	    } else {
		// No vibration found: clears the testing samples, keeping the baseline for the next
		// window, then falls back to manual confirmation.
		gDataArrayTesting.clear();
		showConfirmBtn();
	    }
	}
    }

    private void getAccelerometerData() {
	FuncLog.debug(TAG, "getAccelerometerData, sample data length= " + gDataArraySample.size());
	// getSubList reverses gDataArraySample in place. The stored variance and mean become the
	// baseline for detectVibration.
	List<Float> subList = getSubList(gDataArraySample);
	float variance = getVariance(subList);
	float average = getAverage(subList);

	mVar0 = variance;
	mAvg0 = average;
    }

    private float getAverage(List<Float> data) {
	float sum = 0;
	for (float i : data) {
	    sum += i;
	}
	// An empty list gives 0/0 in float, which yields NaN.
	return (sum / data.size());
    }

    private int getSamplePointLength() {
	// 80% of the baseline sample count, truncated: 100 samples give 80, and 37 give 29.
	return ((int) (gDataArraySample.size() * 0.8));
    }

    /**
     * Reverses data in place, then returns a centred window of getSamplePointLength items that is
     * backed by data. Example: 100 items with a length of 80 give start 50-40=10 and end 90. With
     * an odd length such as 29, each half truncates to 14, so the window has 28 items. Shorter
     * lists instead drop 5 items from each end.
     */
    private List<Float> getSubList(List<Float> data) {
	FuncLog.debug(TAG, "getSubList");

	Collections.reverse(data);

	if (data.size() >= getSamplePointLength()) {
	    int start = data.size() / 2 - getSamplePointLength() / 2;
	    int end = data.size() / 2 + getSamplePointLength() / 2;
	    return data.subList(start, end);
	} else {
	    return data.subList(5, data.size() - 5);
	}
    }

    /**
     * Population variance: the sum of squared deviations is divided by n, not n-1.
     */
    private float getVariance(List<Float> data) {
	float sum = 0;
	for (float i : data) {
	    sum += i;
	}
	float average = sum / data.size();

	float tmp = 0;
	for (float i : data) {
	    tmp += Math.pow(i - average, 2);
	}
	return (tmp / data.size());
    }

    private boolean hasAccelerometer() {
	PackageManager pManager = mContext.getPackageManager();
	return pManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    private void initLayout() {
	FuncLog.debug(TAG, "initLayout");

	layoutPrepare = (RelativeLayout) findViewById(R.id.layout_prepare);
	tvAction = (TextView) findViewById(R.id.tv_action);
	tvTesting = (TextView) findViewById(R.id.tv_testing);
	tvCountdown = (TextView) findViewById(R.id.tv_countdown);
    }

    private void initSensor() {
	FuncLog.debug(TAG, "initSensor");

	if (hasAccelerometer()) {
	    sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
	    accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    // Registers only when the feature exists. Without it, isAutoDetection stays false and the
	    // flow uses the confirm buttons.
	    sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
    }

    private void initVibrator() {
	FuncLog.debug(TAG, "initVibrator");

	if (vibrator == null) {
	    vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}
    }

    private boolean isAutoDetection() {
	FuncLog.debug(TAG, "isAutoDetection, Accelerometer: " + hasAccelerometer() + ", is on table: " + bOnTable);
	return (hasAccelerometer() && bOnTable);
    }

    private void setResult(boolean passed) {
	// Only the first call reports; later button presses or detections are ignored until bDone is
	// reset.
	if (bDone == false) {
	    bDone = true;
	    setTestResult(passed);
	}
    }

    private void showConfirmBtn() {
	FuncLog.debug(TAG, "showConfirmBtn");

	// Looked up in the activity. When that layout is absent, the test reports pass directly
	// without asking.
	RelativeLayout layoutBtn = (RelativeLayout) mActivity.findViewById(R.id.layout_btn);
	if (layoutBtn != null) {
	    layoutBtn.setVisibility(View.VISIBLE);

	    setConfirmLayout(getString(R.string.vibration_test_result1), new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    setResult(true);
		}

	    }, new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    setResult(false);
		}

	    });
	} else {
	    setTestResult(true);
	}
    }

    private void showCountDownLayout() {
	layoutPrepare.setVisibility(View.VISIBLE);
	tvAction.setText(R.string.init_sensor);
	tvCountdown.setVisibility(View.VISIBLE);
	tvTesting.setVisibility(View.GONE);
    }

    private void showPrepareLayout() {
	layoutPrepare.setVisibility(View.VISIBLE);
	tvAction.setText(R.string.vibration_action1);
	tvCountdown.setVisibility(View.VISIBLE);
	tvTesting.setVisibility(View.GONE);
	findViewById(R.id.layout_btn).setVisibility(View.GONE);
    }

    private void showTestingLayout() {
	layoutPrepare.setVisibility(View.GONE);
	tvTesting.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the start value, then posts a tick every second that doUpdateUI counts down. Example:
     * a start of 5 displays 5, 4, 3, 2, 1, 0, and the sixth tick enters TESTING, about six seconds
     * in.
     */
    private void startTimer(int timer) {
	countDownSec = timer;

	updateCountDownCounter(timer);

	Message msg = new Message();
	msg.what = MSG_UPDATE_TIMER;
	notifyUpdateUI(msg, 1000);
    }

    private void startVibrate() {
	FuncLog.debug(TAG, "start Vibrate");
	showTestingLayout();

	// The baseline comes from the samples gathered in INIT_SENSOR. Without automatic detection,
	// the buttons appear while the motor runs.
	if (isAutoDetection()) {
	    getAccelerometerData();
	} else {
	    showConfirmBtn();
	}
	vibrator.vibrate(pattern, 0);
	setTimeout(timeout);
    }

    private void stopVibrate() {
	if (vibrator != null) {
	    FuncLog.debug(TAG, "stopVibrate");
	    vibrator.cancel();
	    // Set to null so that initVibrator in onResume fetches the service again.
	    vibrator = null;
	}
    }

    private void test(TestPhase state) {
	FuncLog.debug(TAG, "test, state= " + state.toString());

	switch (state) {
	case PREPARE:
	    eState = TestPhase.PREPARE;
	    showPrepareLayout();
	    startTimer(WAITING_DEVICE_ON_TABLE);
	    break;
	case INIT_SENSOR:
	    eState = TestPhase.INIT_SENSOR;
	    cleanData();
	    showCountDownLayout();
	    startTimer(INIT_SENSOR_TIME);
	    break;
	case TESTING:
	    eState = TestPhase.TESTING;
	    startVibrate();
	    break;
	}
    }

    private void unregisterSensor() {
	FuncLog.debug(TAG, "unregisterSensor");

	if (sensorManager != null) {
	    try {
		sensorManager.unregisterListener(this, accelerometerSensor);
	    } catch (IllegalArgumentException e) {
		// The exception is swallowed, so a listener that is not registered does not stop pause or
		// stop handling.
		e.getStackTrace();
	    }
	}
    }

    private void updateCountDownCounter(int sec) {
	tvCountdown.setText(String.valueOf(sec));
    }

    @SuppressLint("NewApi")
    @Override
    public boolean checkSupported() {
	// hasVibrator exists from Honeycomb on; older versions are assumed to have a motor.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    Vibrator testVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	    return testVibrator.hasVibrator();
	}
	return true;
    }

    @Override
    protected void doUpdateUI(Message msg) {
	super.doUpdateUI(msg);

	switch (msg.what) {
	case MSG_UPDATE_TIMER:
	    // Every tick is handled the same way in any phase. Going below zero always enters TESTING,
	    // so if the device is never laid flat, PREPARE skips the baseline and goes to manual
	    // confirmation.
	    countDownSec--;
	    if (countDownSec >= 0) {
		updateCountDownCounter(countDownSec);
		notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
	    } else {
		test(TestPhase.TESTING);
	    }
	    break;
	}
    }

    @Override
    public String getDescription() {
	return getString(R.string.vibration_test_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
	return TestCaseManager.TEST_CASE.VIBRATION;
    }

    @Override
    public int getIcon() {
	return R.drawable.boton_vibrador;
    }

    @Override
    public int getNameId() {
	return R.string.vibration;
    }

    @Override
    public int getTestingLayout() {
	return R.layout.layout_vibrationtest;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onPause() {
	super.onPause();
	FuncLog.debug(TAG, "onPause");

	// Resetting to PREPARE makes onResume restart from the flat-device countdown, not mid-test.
	eState = TestPhase.PREPARE;

	removeMessage(MSG_UPDATE_TIMER);
	unregisterSensor();
	stopVibrate();
    }

    @Override
    protected void onResume() {
	super.onResume();
	FuncLog.debug(TAG, "onResume");

	// Replays the saved phase only while a test is running; the sensor is registered again because
	// onPause removed it.
	if (getTestState() == TEST_STATE.TESTING) {

	    initSensor();
	    test(eState);
	}

	initVibrator();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
	int inclination;

	float[] data = event.values.clone();
	// gValue is the raw magnitude in m/s². gForce is the same magnitude in g, about 1.0 at rest.
	double gValue = Math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2]);
	float gx = data[0] / SensorManager.GRAVITY_EARTH;
	float gy = data[1] / SensorManager.GRAVITY_EARTH;
	float gz = data[2] / SensorManager.GRAVITY_EARTH;
	float gForce = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);

	switch (eState) {
	case PREPARE:
	    // The angle between the z axis and gravity is 0° face up and 180° face down. Example: z
	    // 9.7 with magnitude 9.8 gives acos(0.99), about 8°, which counts as flat.
	    inclination = (int) Math.round(Math.toDegrees(Math.acos(data[2] / (float)gValue)));
	    FuncLog.debug(TAG, "onSensorChanged, state= PREPARE, inclination= " + inclination);

	    if (inclination < 10 || 170 < inclination) {
		FuncLog.debug(TAG, "device is flat");
		bOnTable = true;

		// Cancels the PREPARE countdown so that only the INIT_SENSOR timer drives the next step.
		removeMessage(MSG_UPDATE_TIMER);
		test(TestPhase.INIT_SENSOR);
	    } else {
		FuncLog.debug(TAG, "device is not flat");
		bOnTable = false;
	    }
        break;
	case INIT_SENSOR:
	    gDataArraySample.add(gForce);
	    break;
	case TESTING:
	    FuncLog.debug(TAG, "TESTING, data size= " + gDataArrayTesting.size() + ", gForce= " + gForce);
	    gDataArrayTesting.add(gForce);

	    if (isAutoDetection()) {
            // Detection waits until the testing list reaches the window length. After a miss,
            // detectVibration clears the list, and it refills before the next check.
            if (gDataArrayTesting.size() > 0 && gDataArrayTesting.size() >= getSamplePointLength()) {
                detectVibration();
            }
	    } else {
		// Without automatic detection, the buttons are shown again on every sensor event.
		showConfirmBtn();
	    }
	    break;        
	}
    }

    @Override
    protected void onTestStart() {
	FuncLog.debug(TAG, "onTestStart");

	bDone = false;

	initLayout();
	initSensor();
	initVibrator();
	
	// bProfileTest chooses 30 or 15 as the value later passed to setTimeout in startVibrate.
	if (bProfileTest){
	    timeout = 30;
	} else {
	    timeout = 15;
	}

	test(TestPhase.PREPARE);

    }

    @Override
    protected void onTestStop() {
	super.onTestStop();

	removeMessage(MSG_UPDATE_TIMER);
	unregisterSensor();
	stopVibrate();
    }

    @Override
    protected void onTestTimeout() {
	FuncLog.debug(TAG, "onTestTimeout");
	// Does not call the base timeout handling; the buttons let the user decide the result.
	showConfirmBtn();
    }

}
