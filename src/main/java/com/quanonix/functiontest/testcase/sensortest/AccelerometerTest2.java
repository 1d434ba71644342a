/*
 * Checks that the device can be shaken hard enough along each axis in turn, using linear
 * acceleration with gravity filtered out. onTestStart binds the views, registers the listener and
 * starts a countdown driven by MSG_UPDATE_TIMER messages through doUpdateUI; when the countdown
 * runs out, startTest sets the timeout and the X step. Each onSensorChanged updates the gravity
 * estimate, widens the recorded max and min for the current axis in the shared acc array, and
 * calls updateStatus. updateStatus moves to the next axis once that axis's max minus min exceeds
 * 10.0. The test passes on an event handled in FINISH and fails on timeout; onTestStop cancels the
 * countdown and unregisters.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class AccelerometerTest2 extends BaseTestCase implements SensorEventListener {
    private static final String TAG = AccelerometerTest2.class.getSimpleName();

    /**
     * Passed to setTimeout only from startTest, so the countdown does not use up any of it.
     */
    private final long ACC_TEST_TIMEOUT = 60;
    /**
     * Compared with max minus min of linear acceleration, so +6.2 and -4.1 (range 10.3) pass,
     * while +5 and -5 (exactly 10.0) do not, because the check is strict.
     */
    private final float ACC_THRESHOLD = 10.0f;
    /**
     * Starting count; with the tick logic in doUpdateUI the display shows 3, 2, 1, 0 and the test
     * begins on the tick after 0.
     */
    private final int INIT_SENSOR_TIME = 3;

    /**
     * Keys into acc, one max slot and one min slot per axis.
     */
    private static final int ACC_MAX_X = 0;
    private static final int ACC_MIN_X = 1;
    private static final int ACC_MAX_Y = 2;
    private static final int ACC_MIN_Y = 3;
    private static final int ACC_MAX_Z = 4;
    private static final int ACC_MIN_Z = 5;

    private static final int MSG_UPDATE_TIMER = 1;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private LinearLayout mLayout;
    private View viewXStatus, viewYStatus, viewZStatus;
    private TextView mAction, tvXAxis, tvYAxis, tvZAxis,
            tvCountdown;
    private ImageView imgAcceDevice;

    private AccelerometerStep2 mStep;
    /**
     * Holds the six extremes under the keys above; all start at 0.0 in onCreate, so a max can only
     * grow from 0 and a min can only fall below 0.
     */
    private SparseArray<Float> acc;

    private int mCountDown;
    private View layoutCountdown;

    private enum AccelerometerStep2 {
        INIT, X_AXIS, Y_AXIS, Z_AXIS, FINISH
    }

    /**
     * Running gravity estimate and the reading minus that estimate. Both start at zero, so early
     * readings count mostly as linear acceleration: a first z reading of 9.8 gives gravity 1.96
     * and linear 7.84.
     */
    private float[] gravity = new float[3];
    private float[] linear_acceleration = new float[3];

    public AccelerometerTest2(Context context){
        super(context);
    }

    private AccelerometerStep2 getTestStep() {
        return mStep;
    }

    /**
     * Must run before the listener is registered, since updateStatus writes the axis labels on
     * every event.
     */
    private void initInstance(){
        mLayout = (LinearLayout) findViewById(R.id.layout_acc_test);
        mAction = (TextView) findViewById(R.id.tv_action);
        viewXStatus = findViewById(R.id.view_x_status);
        viewYStatus = findViewById(R.id.view_y_status);
        viewZStatus = findViewById(R.id.view_z_status);
        viewXStatus.setEnabled(false);
        viewYStatus.setEnabled(false);
        viewZStatus.setEnabled(false);
        tvXAxis = (TextView) findViewById(R.id.tv_xaxis);
        tvYAxis = (TextView) findViewById(R.id.tv_yaxis);
        tvZAxis = (TextView) findViewById(R.id.tv_zaxis);

        layoutCountdown = findViewById(R.id.layout_countdown);
        tvCountdown = (TextView) findViewById(R.id.tv_countdown);
        imgAcceDevice = (ImageView) findViewById(R.id.img_acce);
    }

    /**
     * INIT shows the device-axes image and the init prompt; FINISH matches no branch, so the Z
     * image and prompt stay in place.
     */
    private void setTestStep(AccelerometerStep2 step) {
        mStep = step;

        if(mStep == AccelerometerStep2.INIT) {
            imgAcceDevice.setImageResource(R.drawable.device_axes);
            mAction.setText(mContext.getString(R.string.init_sensor));
        }else if (mStep == AccelerometerStep2.X_AXIS) {
            imgAcceDevice.setImageResource(R.drawable.acce_axis_x);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.x_axis)));
        } else if (mStep == AccelerometerStep2.Y_AXIS) {
            imgAcceDevice.setImageResource(R.drawable.acce_axis_y);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.y_axis)));
        } else if (mStep == AccelerometerStep2.Z_AXIS) {
            imgAcceDevice.setImageResource(R.drawable.acce_axis_z);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.z_axis)));
        }
    }

    /**
     * Shows the starting count, queues the first tick and sets INIT, a step for which
     * onSensorChanged records no extremes while the gravity filter keeps running.
     */
    private void startInitTimer(){
        mCountDown = INIT_SENSOR_TIME;
        updateCounter();

        Message msg = new Message();
        msg.what = MSG_UPDATE_TIMER;
        notifyUpdateUI(msg,1000);

        setTestStep(AccelerometerStep2.INIT);
    }

    /**
     * Extremes start being recorded only from here, once X_AXIS is set and the countdown is
     * hidden.
     */
    private void startTest(){
        setTimeout(ACC_TEST_TIMEOUT);
        layoutCountdown.setVisibility(View.GONE);
        setTestStep(AccelerometerStep2.X_AXIS);
    }

    private void updateCounter(){
        tvCountdown.setText(String.valueOf(mCountDown));
    }

    /**
     * At most one axis advances per event, and only the current axis's range is checked. With
     * timeout true, the layout is hidden and the test fails.
     */
    private void updateStatus(boolean timeout) {
        if (!timeout) {
            if (getTestStep() == AccelerometerStep2.X_AXIS) {
                if (acc.get(ACC_MAX_X)-acc.get(ACC_MIN_X) > ACC_THRESHOLD) {
                    viewXStatus.setEnabled(true);
                    setTestStep(AccelerometerStep2.Y_AXIS);
                }
            } else if (getTestStep() == AccelerometerStep2.Y_AXIS) {
                if (acc.get(ACC_MAX_Y)-acc.get(ACC_MIN_Y) > ACC_THRESHOLD) {
                    viewYStatus.setEnabled(true);
                    setTestStep(AccelerometerStep2.Z_AXIS);
                }
            } else if (getTestStep() == AccelerometerStep2.Z_AXIS) {
                if (acc.get(ACC_MAX_Z)-acc.get(ACC_MIN_Z) > ACC_THRESHOLD) {
                    viewZStatus.setEnabled(true);
                    setTestStep(AccelerometerStep2.FINISH);
                }
            } else if (getTestStep() == AccelerometerStep2.FINISH) {
                mLayout.setVisibility(View.GONE);
                setTestResult(true);
            }
            // Runs for every step, including INIT and FINISH, so all three labels always show the
            // current ranges.
            tvXAxis.setText(String.valueOf(acc.get(ACC_MAX_X)-acc.get(ACC_MIN_X)));
            tvYAxis.setText(String.valueOf(acc.get(ACC_MAX_Y)-acc.get(ACC_MIN_Y)));
            tvZAxis.setText(String.valueOf(acc.get(ACC_MAX_Z)-acc.get(ACC_MIN_Z)));
        } else {
            mLayout.setVisibility(View.GONE);
            setTestResult(false);
        }
    }

    @Override
    public boolean checkSupported() {
        return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
    }

    @Override
    protected void doUpdateUI(Message msg){
        super.doUpdateUI(msg);

        switch (msg.what){
            case MSG_UPDATE_TIMER:
                // Decrements first, then reschedules while the count is 0 or more; from 3 that
                // gives four ticks, the last taking it from 0 to -1 and calling startTest instead
                // of rescheduling.
                mCountDown--;
                if(mCountDown >= 0){
                    updateCounter();
                    notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER),1000);
                }else{
                    startTest();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String getDescription() {
        return getString(R.string.accelerometer2_test_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.ACCELEROMETER_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_acelerometros_c;
    }

    @Override
    public int getNameId() {
        return R.string.accelerometer;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_acc2;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCreate() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        acc = new SparseArray<Float>();
        acc.put(ACC_MAX_X, 0.0f);
        acc.put(ACC_MIN_X, 0.0f);
        acc.put(ACC_MAX_Y, 0.0f);
        acc.put(ACC_MIN_Y, 0.0f);
        acc.put(ACC_MAX_Z, 0.0f);
        acc.put(ACC_MIN_Z, 0.0f);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // low-pass filter isolates gravity; the remainder is linear acceleration
        final float alpha = 0.8f;

        // Low-pass filter with alpha 0.8: each event keeps 80% of the old estimate and adds 20% of
        // the new reading, so a steady 9.8 moves the estimate 0, 1.96, 3.53 and on toward 9.8.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        linear_acceleration[0] = event.values[0] - gravity[0];
        linear_acceleration[1] = event.values[1] - gravity[1];
        linear_acceleration[2] = event.values[2] - gravity[2];

        // The filter runs on every event, but extremes are kept only for the current step's axis,
        // so shaking during INIT or another axis's step does not count.
        if (getTestStep() == AccelerometerStep2.X_AXIS) {
            // A reading at or above the max raises it, otherwise one below the min lowers it;
            // since max is at least 0 and min at most 0, one reading moves at most one of them.
            if (linear_acceleration[0] >= acc.get(ACC_MAX_X)) {
                acc.put(ACC_MAX_X, linear_acceleration[0]);
            } else if (linear_acceleration[0] < acc.get(ACC_MIN_X)) {
                acc.put(ACC_MIN_X, linear_acceleration[0]);
            }
        } else if (getTestStep() == AccelerometerStep2.Y_AXIS) {
            if (linear_acceleration[1] >= acc.get(ACC_MAX_Y)) {
                acc.put(ACC_MAX_Y, linear_acceleration[1]);
            } else if (linear_acceleration[1] < acc.get(ACC_MIN_Y)) {
                acc.put(ACC_MIN_Y, linear_acceleration[1]);
            }
        } else if (getTestStep() == AccelerometerStep2.Z_AXIS) {
            if (linear_acceleration[2] >= acc.get(ACC_MAX_Z)) {
                acc.put(ACC_MAX_Z, linear_acceleration[2]);
            } else if (linear_acceleration[2] < acc.get(ACC_MIN_Z)) {
                acc.put(ACC_MIN_Z, linear_acceleration[2]);
            }
        }

        // Called on every event so the labels refresh and a FINISH step reports its pass.
        updateStatus(false);
    }

    @Override
    protected void onTestStart() {
        initInstance();
        // Registered before INIT is set, so the gravity filter is already settling during the
        // countdown.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        startInitTimer();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Drops any pending countdown tick so startTest cannot run after the test has stopped.
        removeMessage(MSG_UPDATE_TIMER);
        if (mSensorManager != null) {
            try {
                mSensorManager.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                FuncLog.error(TAG, "onTestStop error, " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // Delegates to updateStatus with timeout true, which hides the layout and fails the test.
        updateStatus(true);
    }

}
