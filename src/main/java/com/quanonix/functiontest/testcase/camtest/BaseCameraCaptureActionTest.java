/*
 * Abstract camera test step that takes one still picture, decodes it off the main thread and shows
 * it for the tester to judge. takePicture disables the shutter button, shows a non-cancelable
 * progress dialog and triggers the capture. The JPEG callback passes the bytes to a
 * BitmapDecoderTask along with the test case and the computed display orientation, and the task's
 * callback either shows the bitmap or marks the test failed. Subclasses supply startPreview and
 * enableImageLayout, while camera, imageView, takePicButton and threeButtonLayout are inherited
 * fields.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * Used to control taking picture action.
 */
public abstract class BaseCameraCaptureActionTest extends BaseCameraTest {
	private static final String TAG = BaseCameraCaptureActionTest.class.getSimpleName();
    private long lastClickTime;
    private ProgressDialog progressDialog;

    public BaseCameraCaptureActionTest(Context context) {
        super(context);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Stopping the test dismisses any open decoding dialog and clears the camera field.
        stopProgress();
        releaseCamera();
    }

    protected abstract void startPreview();

    protected abstract void enableImageLayout();

    /**
     * Passed as the shutter callback, so a system sound effect plays at the moment of capture.
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            //Simulate camera shutter sound
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
            }
        }
    };

    protected void takePicture() {
        takePicButton.setEnabled(false);
        showProgressDialog();

        //Prevent the double-taken
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L)
            return;

        // The timestamp is recorded only when a capture actually starts, so calls within 1000 ms
        // of the last capture are ignored.
        lastClickTime = SystemClock.elapsedRealtime();

        // No raw callback is passed, so only the JPEG bytes arrive, in imgCB.
        camera.takePicture(shutterCallback, null, imgCB);
    }

    private final Camera.PictureCallback imgCB = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
        	Logger.d(TAG, "onPictureTaken");

            // An empty byte array counts as a failed capture and fails the test at once.
            if (data.length > 0) {
                decodeImage(data);
            } else {
                Toast.makeText(mContext, "Take picture failed", Toast.LENGTH_SHORT).show();
                setTestResult(false);
                Logger.e(TAG, "onPictureTaken fail.");
            }
        }
    };

    private void decodeImage(byte[] data) {
        //Prevent black flash during capturing
        imageView.setImageResource(android.R.color.transparent);

        // The test case lets the decoder mirror and re-rotate front-camera images, and the display
        // orientation is its single execute argument.
        new BitmapDecoderTask(data, getEnum(), new BitmapDecoderTask.DecodeCallback() {
            @Override
            public void finish(Bitmap bitmap) {
                // The progress dialog is dismissed only on this success path; on error it stays
                // until onTestStop.
                stopProgress();
                showImage(bitmap);
            }

            @Override
            public void error() {
                Toast.makeText(mContext, "Decode image error", Toast.LENGTH_SHORT).show();
                setTestResult(false);
            }
        }).execute(getCameraDisplayOrientation());
    }

    private void showImage(Bitmap b) {
        if (b != null) {
            enableImageLayout();

            if (imageView != null) {
                imageView.setImageBitmap(b);
                // Tapping the shown picture toggles the three-button layout between visible and
                // gone.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (threeButtonLayout.getVisibility() == View.VISIBLE)
                            threeButtonLayout.setVisibility(View.GONE);
                        else
                            threeButtonLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            Logger.e(TAG, "Image bitmap is null, set test result as Fail!");
            setTestResult(false);
        }
    }

    /**
     * Combines the camera sensor's mounting angle with the current screen rotation to get the
     * angle the picture must be turned to appear upright.
     */
    private int getCameraDisplayOrientation() {
        int cameraId = getCameraId();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            Logger.d(TAG,"getDisplayOrientation= FRONT");
            // Front cameras are mirrored, so the summed angle is negated: sensor 270 with the
            // screen at 0 gives (360 - 270) % 360 = 90.
            result = (360 - ((info.orientation + degrees) % 360)) % 360;

        } else {  // back-facing
            Logger.d(TAG,"getDisplayOrientation= BACK");
            // Back cameras subtract the screen rotation, and adding 360 keeps it non-negative:
            // sensor 90 with the screen at 270 gives (90 - 270 + 360) % 360 = 180.
            result = ((info.orientation - degrees) + 360) % 360;
        }
        Logger.d(TAG,"getDisplayOrientation= " + result);
        return result;
    }

    /**
     * The three front capture tests use id 1 and all others id 0; with one camera the id becomes
     * 0, and with none it becomes -1.
     */
    private int getCameraId() {
        int cameraId = 0;

        if (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST
                || getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST
                || getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST)
            cameraId = 1;

        if (Camera.getNumberOfCameras() <= 1)
            cameraId = Camera.getNumberOfCameras() - 1;

        return cameraId;
    }

    private void showProgressDialog() {
        // Being non-cancelable, the dialog stays up until stopProgress runs after a successful
        // decode or when the test stops.
        progressDialog = ProgressDialog.show(mActivity, mContext.getString(R.string.decoding), mContext.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
    }

    private void stopProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera = null;
        }
    }
}
