/*
 * Reads the ambient temperature sensor, or the older temperature sensor below API 14, and shows
 * the value in Celsius or Fahrenheit. onTestStart arms the timeout, draws the current value, wires
 * both unit buttons to one listener that sets the shared bC flag, and registers for sensor events.
 * Both onSensorChanged and the button clicks redraw through updateTemperature. When the timeout
 * fires, the test passes only if the last reading is above zero. onCreate must run first because
 * it picks the sensor that registration uses, and onTestStop unregisters it.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.math.BigDecimal;

public class TemperatureSensorTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = TemperatureSensorTest.class.getSimpleName();
    private SensorManager mSensorM;
    private Sensor mSensor;
    private final long TEST_TIMEOUT = 10;

    /**
     * Last reading in degrees Celsius; it is 0 until an event arrives, which fails the test at
     * timeout.
     */
    private float mTemp = 0;
    private TextView tvTemperature;
    private Button btnC;
    private Button btnF;

    /**
     * True shows Celsius, false shows Fahrenheit; read by updateTemperature.
     */
    private boolean bC;

    public TemperatureSensorTest(Context context) {
        super(context);
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    public boolean checkSupported() {
        SensorManager sensormanager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor;
        // Picks the same sensor type as onCreate, so support is judged on the sensor the test will
        // use.
        if (supportAmbientTemp()) {
            sensor = sensormanager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        } else {
            sensor = sensormanager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        }
        boolean supported = (sensor != null);
        try {
            sensormanager.unregisterListener(null, sensor);
        } catch (IllegalArgumentException e) {
            FuncLog.error(TAG, "checkSupported error: " + e.toString());
        }
        return supported;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_temperature;
    }

    @Override
    public int getNameId() {
        return R.string.temperature_sensor;
    }

    @Override
    public String getDescription() {
        return getString(R.string.temperature_sensor_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.TEMPERATURE_SENSOR_TEST;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_temperature_sensor;
    }

    @Override
    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (supportAmbientTemp()) {
            mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        } else {
            mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        setTimeout(TEST_TIMEOUT);
        // Set before the first updateTemperature call, and tvTemperature is found before that call
        // too, because updateTemperature reads both; each start begins in Celsius.
        bC = true;
        tvTemperature = (TextView) findViewById(R.id.tv_temperature);
        updateTemperature();
        btnC = (Button) findViewById(R.id.btn_celsius);
        btnF = (Button) findViewById(R.id.btn_fahrenheit);
        clickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Any click that is not on the Celsius button selects Fahrenheit.
                bC = (v.getId() == R.id.btn_celsius);
                updateTemperature();
            }
        };
        btnC.setOnClickListener(clickListener);
        btnF.setOnClickListener(clickListener);
        mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (null != mSensorM) {
            try {
                mSensorM.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                FuncLog.error(TAG, "onTestStop, error= " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // Zero or lower counts as failure, the same as no reading at all.
        if (mTemp > 0) {
            setTestResult(true);
        }
        else {
            setTestResult(false);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mTemp = event.values[0];
        updateTemperature();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void updateTemperature () {
        float temp = mTemp;
        int strId = R.string.temperature_celsius;
        if (!bC) {
            // Converts Celsius to Fahrenheit: 25 becomes 25*1.8+32 = 77.0, which the three-place
            // scaling below shows as 77.000.
            temp = mTemp*1.8f + 32;
            strId = R.string.temperature_fahrenheit;
        }
        BigDecimal bd = new BigDecimal(Float.toString(temp));
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
        tvTemperature.setText(mContext.getResources().getString(strId, bd.toString()));
    }

    private static boolean supportAmbientTemp() {
        // TYPE_AMBIENT_TEMPERATURE exists from API 14 (Ice Cream Sandwich) on; older devices fall
        // back to TYPE_TEMPERATURE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Created anew on each onTestStart and shared by both unit buttons.
     */
    private View.OnClickListener clickListener;

}
