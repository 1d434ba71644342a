/*
 * Turns a compass needle using the accelerometer and magnetometer and asks the tester to confirm
 * by eye whether it points correctly. Both sensors feed onSensorChanged, which keeps the latest
 * reading from each. Once each sensor has reported, every event computes the azimuth, animates the
 * pointer to it and shows the confirm buttons; showing them cancels the timeout, and the tester's
 * choice sets the result. Listeners are registered on test start and on resume while testing, and
 * removed on pause and on stop.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class CompassTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = CompassTest.class.getSimpleName();

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private ImageView mPointer;
    /**
     * Latest reading from each sensor; each Set flag stays false until its sensor has reported
     * once and is not cleared afterwards.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    /**
     * A 3x3 rotation matrix filled by getRotationMatrix, and azimuth, pitch and roll in radians
     * filled by getOrientation.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    /**
     * Pointer angle at the end of the last animation, used as the start of the next so the needle
     * turns from where it stopped.
     */
    private float mCurrentDegree = 0f;

    public CompassTest(Context context){
        super(context);
    }

    private void registerSensor() {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * After this, the result comes only from the tester pressing the pass or fail button, because
     * the timeout is cancelled first.
     */
    private void showConfirmBtn(){
        cancelTimeout();
        setConfirmLayout(
                mContext.getResources().getString(R.string.compass_confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                }
        );
    }

    @Override
    public boolean checkSupported() {
        return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
    }

    @Override
    protected void doUpdateUI(Message msg){
        super.doUpdateUI(msg);
    }

    @Override
    public String getDescription() {
        return getString(R.string.compass_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.COMPASS;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_compass;
    }

    @Override
    public int getNameId() {
        return R.string.compass;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_compass;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCreate() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this, mMagnetometer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registers only while the test is running, so resuming before the start or after a
        // result leaves the sensors off.
        if(getTestState() == BaseTestCase.TEST_STATE.TESTING) {
            registerSensor();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == mAccelerometer) {
            // Copied into the fields so each reading is kept until the other sensor reports.
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == mMagnetometer) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        // Both readings are needed because the rotation matrix is built from gravity and the
        // magnetic field together.
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            showConfirmBtn();

            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);
            // getOrientation gives the azimuth in radians from -π to π; converting to degrees and
            // adding 360 before the modulo maps it to 0..360, e.g. -90 becomes 270.
            float azimuthInDegrees = (float)(Math.toDegrees(mOrientation[0]) + 360.0)%360;
            // The target is the negated azimuth, so the image turns against the device heading,
            // pivoting on the view's centre.
            RotateAnimation ra = new RotateAnimation(mCurrentDegree, -azimuthInDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // how long the animation will take place
            ra.setDuration(250);
            // keep the final rotation once the animation ends
            ra.setFillAfter(true);
            // Start the animation
            mPointer.startAnimation(ra);
            mCurrentDegree = -azimuthInDegrees;
        }
    }

    @Override
    protected void onTestStart() {
        registerSensor();
        mPointer = (ImageView) findViewById(R.id.pointer);
        // showConfirmBtn cancels this timeout as soon as both sensors have reported.
        setTimeout(15);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this, mMagnetometer);
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // No paired reading arrived in time, so the compass fails.
        setTestResult(false);
    }

}
