/*
 * Walks the tester through tilting the device so that each accelerometer axis in turn, X then Y
 * then Z, reads at least +9.0 and at most -9.0. onTestStart binds the views, clears the six
 * direction flags, registers this listener and sets a timeout. Each onSensorChanged shows the raw
 * values, sets flags only for the current axis and calls updateStatus. updateStatus lights the
 * indicator for each direction reached and advances the step once both directions of the axis are
 * reached. The test passes on an event handled in FINISH and fails if onTestTimeout fires first;
 * onTestStop unregisters the listener.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class AccelerometerTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = AccelerometerTest.class.getSimpleName();

    /**
     * Compared against raw readings, which include gravity, so a direction passes when that axis
     * points roughly straight up or down and gravity alone gives about 9.8; the negative bound is
     * this value negated.
     */
    private final float ACC_THRESHOLD = 9.0f;
    /**
     * Passed to setTimeout when the test starts; if it expires before FINISH is handled,
     * onTestTimeout fails the test.
     */
    private final long ACC_TEST_TIMEOUT = 30;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private LinearLayout mLayout;
    private View viewXStatus_n, viewXStatus_p,
            viewYStatus_n, viewYStatus_p,
            viewZStatus_n, viewZStatus_p;
    private TextView mAction, tvXAxis, tvYAxis, tvZAxis;
    private AccelerometerStep mStep;
    /**
     * One flag per axis direction, set only by onSensorChanged for the axis of the current step
     * and cleared together in onTestStart.
     */
    private boolean xNegativeReached, zPositiveReached,
            yPositiveReached, zNegativeReached,
            yNegativeReached, xPositiveReached;

    public AccelerometerTest(Context context){
        super(context);
    }

    /**
     * Steps advance strictly in declared order; FINISH has no prompt of its own and only triggers
     * the pass in updateStatus.
     */
    private enum AccelerometerStep {
        X_AXIS, Y_AXIS, Z_AXIS, FINISH;
    }

    private AccelerometerStep getTestStep() {
        return mStep;
    }

    /**
     * Besides storing the step, refreshes the prompt; FINISH matches no branch, so the Z prompt
     * stays until the layout is hidden.
     */
    private void setTestStep(AccelerometerStep step) {
        mStep = step;
        if (mStep == AccelerometerStep.X_AXIS) {
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.x_axis)));
        } else if (mStep == AccelerometerStep.Y_AXIS) {
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.y_axis)));
        } else if (mStep == AccelerometerStep.Z_AXIS) {
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.z_axis)));
        }
    }

    /**
     * With timeout false, only the current step's flags are checked, and a step moves on once both
     * its directions are set, e.g. X passes after one reading of 9.4 and a later one of -9.2.
     * Entering FINISH does not pass the test at once: setTestResult(true) runs on the next sensor
     * event, which sees the FINISH step. With timeout true the test fails whatever step was
     * reached.
     */
    private void updateStatus(boolean timeout) {
        if (!timeout) {
            if (getTestStep() == AccelerometerStep.X_AXIS) {
                if (xPositiveReached) {
                    viewXStatus_p.setEnabled(true);
                }
                if (xNegativeReached) {
                    viewXStatus_n.setEnabled(true);
                }
                if (xPositiveReached && xNegativeReached) {
                    setTestStep(AccelerometerStep.Y_AXIS);
                }
            } else if (getTestStep() == AccelerometerStep.Y_AXIS) {
                if (yPositiveReached) {
                    viewYStatus_p.setEnabled(true);
                }
                if (yNegativeReached) {
                    viewYStatus_n.setEnabled(true);
                }
                if (yPositiveReached && yNegativeReached) {
                    setTestStep(AccelerometerStep.Z_AXIS);
                }
            } else if (getTestStep() == AccelerometerStep.Z_AXIS) {
                if (zPositiveReached) {
                    viewZStatus_p.setEnabled(true);
                }
                if (zNegativeReached) {
                    viewZStatus_n.setEnabled(true);
                }
                if (zPositiveReached && zNegativeReached) {
                    setTestStep(AccelerometerStep.FINISH);
                }
            } else if (getTestStep() == AccelerometerStep.FINISH) {
                mLayout.setVisibility(View.GONE);
                setTestResult(true);
            }
        } else {
            mLayout.setVisibility(View.GONE);
            setTestResult(false);
        }
    }

    @Override
    public boolean checkSupported() {
        // Support depends only on the platform feature flag, not on getDefaultSensor finding a
        // sensor.
        return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
    }

    @Override
    public String getDescription() {
        return getString(R.string.accelerometer_test_step1);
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
        return R.layout.layout_sensortest_acc;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCreate() {
        // Looked up once here and reused by the registration in onTestStart and the unregistration
        // in onTestStop.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The labels show raw values on every event, whatever the step.
        tvXAxis.setText(String.valueOf(event.values[SensorManager.DATA_X]));
        tvYAxis.setText(String.valueOf(event.values[SensorManager.DATA_Y]));
        tvZAxis.setText(String.valueOf(event.values[SensorManager.DATA_Z]));

        if (getTestStep() == AccelerometerStep.X_AXIS) {
            // Positive is tested first and negative only in the else branch, so one event sets at
            // most one flag; exactly 9.0 counts as reached.
            if (event.values[SensorManager.DATA_X] >= ACC_THRESHOLD) {
                xPositiveReached = true;
            } else if (event.values[SensorManager.DATA_X] <= -ACC_THRESHOLD) {
                xNegativeReached = true;
            }
        } else if (getTestStep() == AccelerometerStep.Y_AXIS) {
            if (event.values[SensorManager.DATA_Y] >= ACC_THRESHOLD) {
                yPositiveReached = true;
            } else if (event.values[SensorManager.DATA_Y] <= -ACC_THRESHOLD) {
                yNegativeReached = true;
            }
        } else if (getTestStep() == AccelerometerStep.Z_AXIS) {
            if (event.values[SensorManager.DATA_Z] >= ACC_THRESHOLD) {
                zPositiveReached = true;
            } else if (event.values[SensorManager.DATA_Z] <= -ACC_THRESHOLD) {
                zNegativeReached = true;
            }
        }
        // Runs on every event, including ones that set no flag, which is how a FINISH step gets
        // reported.
        updateStatus(false);
    }

    @Override
    protected void onTestStart() {
        // Clearing all flags first keeps directions from an earlier run from counting in this one.
        xPositiveReached = yPositiveReached = zPositiveReached = xNegativeReached = yNegativeReached = zNegativeReached = false;
        mLayout = (LinearLayout) findViewById(R.id.layout_acc_test);
        mAction = (TextView) findViewById(R.id.tv_action);
        viewXStatus_p = findViewById(R.id.view_x_status_p);
        viewYStatus_p = findViewById(R.id.view_y_status_p);
        viewZStatus_p = findViewById(R.id.view_z_status_p);
        viewXStatus_n = findViewById(R.id.view_x_status_n);
        viewYStatus_n = findViewById(R.id.view_y_status_n);
        viewZStatus_n = findViewById(R.id.view_z_status_n);
        // All six indicators start disabled; updateStatus enables each as its direction is
        // reached.
        viewXStatus_p.setEnabled(false);
        viewYStatus_p.setEnabled(false);
        viewZStatus_p.setEnabled(false);
        viewXStatus_n.setEnabled(false);
        viewYStatus_n.setEnabled(false);
        viewZStatus_n.setEnabled(false);
        tvXAxis = (TextView) findViewById(R.id.tv_xaxis);
        tvYAxis = (TextView) findViewById(R.id.tv_yaxis);
        tvZAxis = (TextView) findViewById(R.id.tv_zaxis);
        // Registration follows the view lookups because onSensorChanged writes to the labels and
        // indicators.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        setTimeout(ACC_TEST_TIMEOUT);
        setTestStep(AccelerometerStep.X_AXIS);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mSensorManager != null) {
            try {
                // An IllegalArgumentException from unregistering is only logged, so stopping does
                // not throw.
                mSensorManager.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                FuncLog.error(TAG, "onTestStop error: "+e.toString());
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
