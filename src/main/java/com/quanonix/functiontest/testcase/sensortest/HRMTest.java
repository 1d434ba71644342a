/*
 * Tests the heart-rate sensor by collecting its readings until a timeout and then judging them.
 * onCreate gets the SensorManager and the default heart-rate sensor. onTestStart resets the
 * reading list, finds the views, starts the timeout and registers this object as the listener.
 * Each reading is appended to dataList, and update blinks the heart icon and shows the latest
 * value rounded to one decimal. On timeout, end sums all readings and passes only if the sum is
 * positive. onTestStop unregisters the listener.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public class HRMTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = HRMTest.class.getSimpleName();

    /**
     * Passed to setTimeout in onTestStart. When the timeout fires, onTestTimeout decides the
     * result from whatever readings have arrived.
     */
    private static final int TIMEOUT_SEC = 10;
    private SensorManager mSensorM;
    private Sensor mSensor;
    private List<Float> dataList;
    private ImageView heart;
    private TextView heartRate;

    public HRMTest(Context context) {
        super(context);

    }

    @Override
    public boolean checkSupported() {
        // The test is offered only on devices that declare the heart-rate sensor feature.
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_HEART_RATE);
    }

    @Override
    public int getNameId() {
        return R.string.hrm;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_hrm;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.HRM_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.hrm_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_hrm;
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        mSensorM = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no such sensor.
        mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_HEART_RATE);
    }

    @Override
    protected void onTestStart() {
        // start
        Logger.d(TAG, "onTestStart");
        // Must run before registerListener, because onSensorChanged appends to dataList and update
        // uses the views.
        initInstance();
        setTimeout(TIMEOUT_SEC);
        mSensorM.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        try {
            // An IllegalArgumentException here is printed and swallowed, so stopping still
            // completes.
            mSensorM.unregisterListener(this, mSensor);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onTestTimeout() {
        end();
    }

    // //////////////////////////////////////////
    // Sensor callback
    // //////////////////////////////////////////
    @Override
    public void onSensorChanged(SensorEvent event) {
        Logger.d(TAG,"onSensorChanged, value= "+event.values[0]);
        // Only values[0] is kept, and the list grows by one entry per event for the whole run.
        dataList.add(event.values[0]);
        update();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    // //////////////////////////////////////////
    // private method
    // //////////////////////////////////////////
    private void initInstance() {
        dataList = new ArrayList<Float>();
        heart = (ImageView) findViewById(R.id.img_heart);
        heartRate = (TextView) findViewById(R.id.tv_hr);
        // The first call runs with an empty list, so it shows 0.0 and toggles the icon once.
        update();
    }

    private void update() {
        Logger.d(TAG, "update");

        // ///////////////////////////////
        // UI : Update heart icon
        // ///////////////////////////////
        if (heart.getVisibility() == View.VISIBLE)
            heart.setVisibility(View.INVISIBLE);
        else
            heart.setVisibility(View.VISIBLE);

        // ///////////////////////////////
        // UI : Update HR
        // ///////////////////////////////
        if (dataList.size() <= 0) {
            heartRate.setText(getString(R.string.hrm_value, 0.0));
        } else {
            // Only the most recent reading is displayed, and earlier ones are kept for the final
            // sum.
            float hr = dataList.get(dataList.size() - 1);
            heartRate.setText(getString(R.string.hrm_value, roundValue(hr)));
        }

    }

    private String roundValue(float hr) {
        // US symbols keep a dot as the decimal separator. The pattern "#.#" gives at most one
        // decimal, so 72.46 becomes "72.5" and 72.0 becomes "72".
        DecimalFormat df = new DecimalFormat("#.#",
                new DecimalFormatSymbols(Locale.US));
        return df.format(hr);
    }

    private void end() {
        float sum = 0;
        for (Float data : dataList) {
            sum += data;
        }
        // Example: no readings, or only zeros, give a sum of 0 and the test fails. A single
        // reading of 70 passes.
        setTestResult(sum > 0);
    }

}
