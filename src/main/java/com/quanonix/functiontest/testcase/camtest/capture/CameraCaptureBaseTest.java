/*
 * Runs a take-a-photo-and-judge-it test shared by the front and back capture tests. The take
 * button calls takePicture, and the JPEG callback hands the bytes to decodeImage. decodeImage
 * stops the preview and starts a background task that downsamples, flips and rotates the picture.
 * The picture then replaces the preview, and a confirm layout offers pass, fail, or back to the
 * preview. The subclass enum alone decides front handling and text color, and onCreate must set
 * both resource ids before the UI is shown.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.lang.ref.WeakReference;

abstract class CameraCaptureBaseTest extends BaseCameraTest {

    private static final String TAG = CameraCaptureBaseTest.class.getSimpleName();

    //Subclasses set these resource ids in onCreate()
    protected int mConfirmID = -1;
    protected int mInstructionID = -1;

    /**
     * Holds the latest decoding dialog so that stopProgress, and through it onDestroy, can dismiss
     * it. It stays null until the first decode begins.
     */
    private ProgressDialog progressDialog;

    CameraCaptureBaseTest(Context context ) {
        super(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopProgress();
    }
    
    @Override
    protected void showCameraUI() {
        showPreviewView();
    }

    @Override
    protected void initCamera() {
        FuncLog.debug(TAG, "initCamera");
        if(camera == null) {
            // Opens the camera only when none is held. The callback stores the camera once the
            // surface exists and clears it when the surface is destroyed, so going back to the
            // preview keeps an already open camera.
            mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
                @Override
                public void onSurfaceCreated(Camera cam) {
                    camera = cam;
                }

                @Override
                public void onSurfaceDestroyed() {
                    FuncLog.debug(TAG, "onSurfaceDestroyed");
                    camera = null;
                }
            });
        }
    }

    private void showProgress(){
        progressDialog = ProgressDialog.show(mActivity
                , mContext.getString(R.string.decoding)
                , mContext.getString(R.string.please_wait));
        // Not cancelable, so the dialog stays up until the decoded image arrives and stopProgress
        // removes it.
        progressDialog.setCancelable(false);
    }

    private void stopProgress(){
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    private void takePicture(){
        FuncLog.debug(TAG, "takePicture");
        // Stays disabled until showPreviewView runs again, which blocks a second capture while one
        // is in progress.
        takePicButton.setEnabled( false );
        camera.takePicture(shutterCallback, null, imgCB );
    }

    /**
     * The display orientation is computed here on the calling thread, before the task starts, and
     * passed in as the task's single parameter.
     */
    private void decodeImage(byte[] rawByte){
        //clear the image view
        imageView.setImageResource(android.R.color.transparent);

        //stop the preview while decoding
        camera.stopPreview();

        //decode image by other thread
        new DecodeImageTask(rawByte, imageView).execute(getCameraDisplayOrientation());
    }

    /**
     * Converts screen rotation into the angle between sensor and display. For a front sensor at
     * 270 with the screen at 90: (270+90)%360 = 0, then (360-0)%360 = 0. For a back sensor at 90
     * with the screen at 0: (90-0+360)%360 = 90.
     */
    private int getCameraDisplayOrientation() {

        int degrees = 0;
        int cameraId = getCameraId();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            FuncLog.debug(TAG, "getDisplayOrientation= FRONT");
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            FuncLog.debug(TAG, "getDisplayOrientation= BACK");
            // Adding 360 keeps the result non-negative, e.g. a sensor at 0 and a screen at 90
            // gives 270.
            result = (info.orientation - degrees + 360) % 360;
        }
        FuncLog.debug(TAG, "getDisplayOrientation= "+ result);
        return result;
    }

    /**
     * Picks the camera id for this test, falling back to the last
     * camera when the device has at most one.
     *
     * @return Camera id
     */
    private int getCameraId() {
        TestCaseManager.TEST_CASE testCase = getEnum();
        boolean frontTest =  testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST
                || testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST
                || testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST;
        int cameraId = frontTest ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The facing constants (back 0, front 1) are used directly as camera ids. With exactly one
        // camera this yields id 0 whatever the test, and with none it yields -1.
        return Camera.getNumberOfCameras() <= 1 ? Camera.getNumberOfCameras() - 1 : cameraId;
    }

    /**
     * Only front tests are remapped: 90 and 270 swap, 0 becomes 180, and any other value,
     * including 180, becomes 0. Back tests return the input unchanged.
     */
    private int getRotation(int origin){
        int rotation = origin;
        if(getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST
                || getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST
                || getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST ){
            switch (origin) {
                case 90:
                    rotation = 270;
                    break;
                case 270:
                    rotation = 90;
                    break;
                case 0:
                    rotation = 180;
                    break;
                default:
                    rotation = 0;
                    break;
            }
        }
        return rotation;
    }

    /**
     * Decodes off the UI thread. publishProgress makes onProgressUpdate show the dialog on the UI
     * thread, and onPostExecute displays the result. The view is held through a weak reference, so
     * a pending task does not keep it alive.
     */
    private class DecodeImageTask extends AsyncTask<Integer, Void, Bitmap> {

        private final byte[] data;
        private final WeakReference<ImageView> viewRef;

        DecodeImageTask(byte[] data, ImageView view){
            this.data = data;
            viewRef = new WeakReference<>(view);
        }

        private boolean isBitmapValid(Bitmap result){
            return result != null;
        }

        protected Bitmap decodeAndRotate(Integer... degree){
            publishProgress();
            return rotate(getSuitSizeImage(data), getRotation(degree[0]));
        }

        protected void displayResult(Bitmap result){
            if(isBitmapValid(result)) {
                showImageView();
                ImageView view = viewRef.get();
                stopProgress();
                // If the view was collected during decoding, the confirm layout is still shown but
                // no image is set.
                if (view != null) {
                    view.setImageBitmap(result);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(threeButtonLayout.getVisibility() == View.VISIBLE){
                                threeButtonLayout.setVisibility(View.GONE);
                            }
                            else{
                                threeButtonLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showProgressUpdate(values);
        }

        protected void showProgressUpdate(Void... values) {
            FuncLog.debug(TAG, "onProgressUpdate");
            showProgress();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return decodeAndRotate(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            displayResult(bitmap);
        }
    }

    /**
     * Returns a power of two for BitmapFactory. For 4000 x 3000 the halves are 2000 x 1500: both
     * exceed 1024 x 768, so the size becomes 2, then 1000 fails and the result is 2. For 1280 x
     * 720 the halves 640 x 360 fail at once, so the result stays 1.
     */
    @SuppressWarnings("deprecation")
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (width > 1024 || height > 768) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;

            // Double the sample size while both halves still exceed 1024 x 768
            while (halfWidth / inSampleSize > 1024 && halfHeight / inSampleSize > 768) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Front tests get setScale(1, -1), a vertical flip, before postRotate, so the flip is applied
     * first. Back tests are only rotated.
     */
    private Bitmap rotate(Bitmap bitmap, int degree){
        Matrix matrix = new Matrix();
        if(getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST
                || getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST
                || getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST ) {
            // Flip front camera images before rotating
            matrix.setScale(1, -1);
            matrix.postRotate(degree);
        }
        else{
            matrix.postRotate(degree);
        }
        FuncLog.debug(TAG, "rotate, size= "+ bitmap.getWidth()+" x "+ bitmap.getHeight());
        Bitmap rotateImg = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix,true);
        // createBitmap can return the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (rotateImg != bitmap)
            bitmap.recycle();
        return rotateImg;
    }

    private Bitmap getSuitSizeImage(byte[] rawByte){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions without allocating pixels, so the sample size
        // is known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(rawByte, 0, rawByte.length ,options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(rawByte, 0, rawByte.length ,options);
    }

    /**
     * Swaps the preview for the decoded picture and installs the confirm layout. Pass and fail
     * report through setTestResult, while back reopens the preview for another shot.
     */
    private void showImageView(){
        FuncLog.debug(TAG, "showImageView");
        mSurfaceV.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        instructionView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.VISIBLE);
        takePicButton.setVisibility(View.GONE);

        // White tests use black, the others white.
        int color = getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST ||
                getEnum() == TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST  ? Color.BLACK : Color.WHITE;

        setConfirmLayout(getString(mConfirmID), color, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // PASS
                        setTestResult(true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //FAIL
                        setTestResult(false);
                    }
                }
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Back
                        showPreviewView();
                    }
                }
        );
    }

    /**
     * Entry point from showCameraUI and target of the back button. It re-enables the take button
     * that takePicture disabled and shows the instruction text from mInstructionID.
     */
    private void showPreviewView() {
        FuncLog.debug(TAG, "showPreviewView");
        initCamera();
        mSurfaceV.setVisibility( View.VISIBLE );
        mCameraLayout.setVisibility( View.VISIBLE );
        instructionView.setVisibility(View.VISIBLE);
        takePicButton.setVisibility( View.VISIBLE );
        imageView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility( View.GONE );
        instructionView.setText(mInstructionID);

        takePicButton.setEnabled(true);
        takePicButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    /**
     * Plays a system sound effect when the shutter fires, as audible capture feedback.
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
        }
    };

    private Camera.PictureCallback imgCB = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] raw, Camera camera) {
            FuncLog.debug(TAG, "onPictureTaken");
            // An empty buffer is only logged. No decoding starts and the take button stays
            // disabled.
            if (raw.length > 0) {
                decodeImage(raw);
            } else { //raw.length == 0
                FuncLog.error(TAG, "onPictureTaken fail.");
            }
        }
    };

}
