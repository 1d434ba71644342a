/*
 * Runs an automatic check of the barometric pressure sensor. onTestStart shows 0.000 hPa, arms the
 * timeout and registers this object as listener, and onSensorChanged stores and displays each
 * reading. When the timeout fires, the test passes only if the last stored reading is above zero.
 * onCreate must run before onTestStart because it fetches the SensorManager and sensor that
 * registration uses, and onTestStop unregisters the listener.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.math.BigDecimal;

public class PressureSensorTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = PressureSensorTest.class.getSimpleName();
    private SensorManager mSensorM;
    private Sensor mSensor;
    /**
     * Value handed to setTimeout; the verdict is taken only when that timeout fires, not on the
     * first reading.
     */
    private final long TEST_TIMEOUT = 5;

    /**
     * Last reading seen; it stays 0 if no event arrives, which makes onTestTimeout fail.
     */
    private float mPressureValue = 0;
    private TextView tvPressure;

    public PressureSensorTest(Context context) {
        super(context);
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    public boolean checkSupported() {
        SensorManager sensormanager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensormanager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        boolean supported = (sensor != null);
        sensormanager.unregisterListener(null, sensor);
        return supported;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_pressure_sensor;
    }

    @Override
    public int getNameId() {
        return R.string.pressure_sensor;
    }

    @Override
    public String getDescription() {
        return getString(R.string.pressure_sensor_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PRESSURE_SENSOR_TEST;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_pressure_sensor;
    }

    @Override
    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        setTimeout(TEST_TIMEOUT);

        // The view is looked up before registerListener, so it is already set when onSensorChanged
        // writes to it.
        tvPressure = (TextView) findViewById(R.id.tv_pressure_value);
        tvPressure.setText(mContext.getResources().getString(R.string.hpa, round(0)));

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
        // A reading of exactly zero or below counts as failure, the same as no reading at all.
        if (mPressureValue > 0) {
            setTestResult(true);
        } else {
            setTestResult(false);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mPressureValue = event.values[0];
        tvPressure.setText(mContext.getResources().getString(R.string.hpa, round(event.values[0])));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static String round(float d) {
        // Going through Float.toString uses the float's short decimal form, so 1013.25f becomes
        // 1013.25 and setScale(3) gives 1013.250; half-up rounding turns 0.0005 into 0.001.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        return bd.toString();
    }

}
