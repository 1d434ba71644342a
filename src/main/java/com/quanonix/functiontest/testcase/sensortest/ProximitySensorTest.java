/*
 * Checks the proximity sensor by counting approach-and-withdraw cycles. onTestStart resets the
 * counters, arms the timeout and registers the listener. onSensorChanged tracks the last and
 * highest distance seen, and counts a cycle each time the reading rises back to that highest
 * value. The test passes as soon as the count reaches PROXIMITY_TEST_TIME, while onTestTimeout
 * always fails it, so a pass must come before the timeout. onCreate supplies the SensorManager and
 * sensor, and onTestStop unregisters the listener.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class ProximitySensorTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = ProximitySensorTest.class.getSimpleName();
    private SensorManager mSensorM;
    private Sensor mSensor;
    private final long TEST_TIMEOUT = 30;
    /**
     * Number of rises back to the maximum needed to pass.
     */
    private final int PROXIMITY_TEST_TIME = 2;
    private int testTime = 0;
    private TextView tvProx, tvAction;

    /**
     * Negative until the first nonzero reading arrives; a negative value marks that no baseline
     * exists yet.
     */
    private float mLastValue = -1;
    private float mMaxValue = 0;
    private boolean bUP = false;

    public ProximitySensorTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        PackageManager pm = mContext.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_proximity_sensor;
    }

    @Override
    public int getNameId() {
        return R.string.proximity_sensor;
    }

    @Override
    public String getDescription() {
        return getString(R.string.proximity_sensor_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PROXIMITY_SENSOR_TEST;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_proximity_sensor;
    }

    @Override
    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        // The counter and the readings are reset here, so nothing an earlier run of this instance
        // left counts.
        testTime = 0;
        mLastValue = -1;
        mMaxValue = 0;
        bUP = false;
        setTimeout(TEST_TIMEOUT);

        tvProx = (TextView) findViewById(R.id.tv_proximity_dist);
        tvAction = (TextView) findViewById(R.id.tv_action);
        tvProx.setText(mContext.getResources().getString(R.string.cm, 0f));
        tvAction.setText(mContext.getResources().getString(R.string.proximity_sensor_action, testTime));

        mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (null != mSensorM) {
            try {
                mSensorM.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                FuncLog.error(TAG, "onTestStop error: " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        FuncLog.debug(TAG, "onSensorChanged, value= " + event.values[0]);
        tvProx.setText(mContext.getResources().getString(R.string.cm, event.values[0]));
        // Before a baseline exists, zero readings are skipped, so a sensor that starts covered
        // does not set the maximum to 0; the first nonzero reading becomes both baseline and
        // maximum without counting.
        if (mLastValue < 0 && event.values[0] == 0) {
            return;
        } else if (mLastValue < 0) {
            mMaxValue = event.values[0];
            mLastValue = event.values[0];
            return;
        }

        if (event.values[0] > mMaxValue) {
            mMaxValue = event.values[0];
        }

        if (mLastValue < event.values[0]) {
            bUP = true;
            mLastValue = event.values[0];
        } else {
            bUP = false;
            mLastValue = event.values[0];
        }

        // A cycle counts only on a rise that lands on the highest value seen: with readings 5, 0,
        // 5, 0, 5 the first 5 is the baseline, each 0 is a fall, and each later 5 is a rise equal
        // to the maximum, so testTime reaches 2 and the test passes.
        if (bUP && mLastValue == mMaxValue) {
            ++testTime;
            tvAction.setText(mContext.getResources().getString(R.string.proximity_sensor_action, testTime));
        }

        // Checked after every event; the counter grows by at most one per event, so it cannot skip
        // past the target.
        if (testTime == PROXIMITY_TEST_TIME) {
            setTestResult(true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
