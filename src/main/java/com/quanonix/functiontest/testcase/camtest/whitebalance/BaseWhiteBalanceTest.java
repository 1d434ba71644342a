/*
 * Runs a camera white-balance check: a live preview with one button per white-balance mode the
 * camera reports, a capture, then a review screen where the tester passes, fails or retakes.
 * showCameraUI starts at showPreviewView, which resets the mode buttons and asks initCamera for a
 * camera; the surface callback stores the camera and fills the buttons. A capture goes from
 * takePicture through imgCB to decodeImage, whose ImageDecodeTask downsamples and rotates the JPEG
 * off the UI thread before showImageView. Subclasses set the two string ids in onCreate and choose
 * front or back behaviour only through getEnum.
 */
package com.quanonix.functiontest.testcase.camtest.whitebalance;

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
import android.widget.ImageButton;
import android.widget.ImageView;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import java.lang.ref.WeakReference;
import java.util.List;

abstract class BaseWhiteBalanceTest extends BaseCameraTest {
    private static final String TAG = BaseWhiteBalanceTest.class.getSimpleName();
    
    /**
     * String resource ids for the review prompt and the preview instruction; they are -1 until a
     * subclass's onCreate assigns them, and showImageView and showPreviewView read them.
     */
    protected int mConfirmID = -1;
    protected int mInstructionID = -1;
    /**
     * Created only once decoding reports progress, so it can still be null when stopProgress runs.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Filled by initWhiteBalanceLayout on every preview; every click listener reads all six
     * fields, so they must be set before initWhiteBalanceBtn runs.
     */
    protected ImageButton awb,
            cloud,
            fluorescentLight,
            shade,
            sunlight,
            tungstenLight;
    
    
    BaseWhiteBalanceTest(Context context) {
        super(context);
    }
    
    
    /**
     * Picks a power-of-two sample factor from the bounds-only decode; only pictures taller than
     * 768 or wider than 1024 are reduced. For 4000 wide by 3000 high the halves are 2000 and 1500;
     * the loop doubles once (1500 > 768 and 2000 > 1024) and stops at 2 because 1500 / 2 = 750, so
     * the picture decodes at 2000 by 1500. A 1280 by 720 picture enters the branch, but its half
     * height of 360 fails the test, so the factor stays 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > 768 || width > 1024) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > 768
                    && (halfWidth / inSampleSize) > 1024) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    
    /**
     * Runs from the picture callback with the JPEG bytes. The old picture is cleared and the
     * preview stopped before decoding starts. The display orientation is computed here because it
     * needs the activity's window manager, then passed to the task as its single parameter.
     */
    private void decodeImage(byte[] data) {
        imageView.setImageResource(android.R.color.transparent);
        camera.stopPreview();
        new ImageDecodeTask(data, imageView).execute(getCameraDisplayOrientation());
    }
    
    /**
     * Converts the display rotation to degrees and combines it with the sensor mounting angle from
     * Camera.CameraInfo. Back camera: a sensor at 90 with the display at 0 gives (90 - 0 + 360) %
     * 360 = 90. Front camera: a sensor at 270 with the display at 0 gives 270, then (360 - 270) %
     * 360 = 90 to undo the mirror.
     */
    private int getCameraDisplayOrientation() {
        int result = 0;
        int cameraId = getCameraId();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        
        // A rotation value other than the four Surface constants leaves degrees at 0.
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
        
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            FuncLog.debug(TAG, "getDisplayOrientation= FRONT");
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            FuncLog.debug(TAG, "getDisplayOrientation= BACK");
            result = (info.orientation - degrees + 360) % 360;
        }
        FuncLog.debug(TAG, "getDisplayOrientation= " + result);
        return result;
    }
    
    /**
     * Gives index 1 for the front test and 0 otherwise. With one camera or fewer it returns the
     * count minus one, so a single-camera device uses index 0 for both tests.
     */
    private int getCameraId() {
        int cameraIndex = 0;
        if (getEnum() == TEST_CASE.FRONT_CAMERA_WHITE_BALANCE_TEST) {
            cameraIndex = 1;
        }
        if (Camera.getNumberOfCameras() <= 1) {
            return Camera.getNumberOfCameras() - 1;
        }
        return cameraIndex;
    }
    
    /**
     * Image rotation compensation.
     * The front camera image is mirrored in rotate(), so some rotation angles are reversed here.
     */
    private int getRotation(int rotation) {
        // For the front test, 0 maps to 180 while 90 and 270 swap, matching the vertical flip in
        // rotate; an angle not listed yields 0. The back test passes the angle through unchanged.
        int result = 0;
        if (getEnum() == TEST_CASE.FRONT_CAMERA_WHITE_BALANCE_TEST) {
            switch (rotation) {
                case 0:
                    result = 180;
                    break;
                case 90:
                    result = 270;
                    break;
                case 270:
                    result = 90;
                    break;
            }
        } else {
            result = rotation;
        }
        return result;
    }
    
    /**
     * Decodes twice. The first pass with inJustDecodeBounds only fills outWidth and outHeight,
     * which calculateInSampleSize needs; the second decodes the pixels at the chosen sample size.
     * inJustDecodeBounds must be reset in between, or the second call would also return no bitmap.
     */
    private Bitmap getSuitSizeImage(byte[] data) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
    
    /**
     * Clears every selection. For each mode the camera lists, it shows the matching button and
     * gives it a listener that selects only that button and writes the mode into the camera
     * parameters. Auto starts selected, and listed modes outside these six are ignored. When
     * camera is null, only the clearing happens.
     */
    private void initWhiteBalanceBtn() {
        awb.setSelected(false);
        cloud.setSelected(false);
        fluorescentLight.setSelected(false);
        shade.setSelected(false);
        sunlight.setSelected(false);
        tungstenLight.setSelected(false);
        if (camera != null) {
            List<String> camSupportedWB = camera.getParameters().getSupportedWhiteBalance();
            // A camera that lists no white-balance modes (null) cannot run this test.
            if (camSupportedWB == null) {
                setTestNotSupport();
                return;
            }
            // A String switch compares by value, so a list entry matches only if it equals the
            // Camera.Parameters constant exactly.
            for (String wb : camSupportedWB) {
                switch (wb) {
                    case Camera.Parameters.WHITE_BALANCE_AUTO:
                        awb.setVisibility(View.VISIBLE);
                        awb.setSelected(true);
                        awb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                awb.setSelected(true);
                                cloud.setSelected(false);
                                fluorescentLight.setSelected(false);
                                shade.setSelected(false);
                                sunlight.setSelected(false);
                                tungstenLight.setSelected(false);
                                // Parameters are read fresh, changed and written back, so the
                                // camera's other settings keep their current values.
                                Camera.Parameters params = camera.getParameters();
                                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                                camera.setParameters(params);
                            }
                        });
                        break;
                    case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                        cloud.setVisibility(View.VISIBLE);
                        cloud.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                awb.setSelected(false);
                                cloud.setSelected(true);
                                fluorescentLight.setSelected(false);
                                shade.setSelected(false);
                                sunlight.setSelected(false);
                                tungstenLight.setSelected(false);
                                Camera.Parameters params = camera.getParameters();
                                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                                camera.setParameters(params);
                            }
                        });
                        break;
                    case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                        fluorescentLight.setVisibility(View.VISIBLE);
                        fluorescentLight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                awb.setSelected(false);
                                cloud.setSelected(false);
                                fluorescentLight.setSelected(true);
                                shade.setSelected(false);
                                sunlight.setSelected(false);
                                tungstenLight.setSelected(false);
                                Camera.Parameters params = camera.getParameters();
                                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                                camera.setParameters(params);
                            }
                        });
                        break;
                    case Camera.Parameters.WHITE_BALANCE_SHADE:
                        shade.setVisibility(View.VISIBLE);
                        shade.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                awb.setSelected(false);
                                cloud.setSelected(false);
                                fluorescentLight.setSelected(false);
                                shade.setSelected(true);
                                sunlight.setSelected(false);
                                tungstenLight.setSelected(false);
                                Camera.Parameters params = camera.getParameters();
                                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
                                camera.setParameters(params);
                            }
                        });
                        break;
                    case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                        sunlight.setVisibility(View.VISIBLE);
                        sunlight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                awb.setSelected(false);
                                cloud.setSelected(false);
                                fluorescentLight.setSelected(false);
                                shade.setSelected(false);
                                sunlight.setSelected(true);
                                tungstenLight.setSelected(false);
                                Camera.Parameters params = camera.getParameters();
                                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                                camera.setParameters(params);
                            }
                        });
                        break;
                    case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                        tungstenLight.setVisibility(View.VISIBLE);
                        tungstenLight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                awb.setSelected(false);
                                cloud.setSelected(false);
                                fluorescentLight.setSelected(false);
                                shade.setSelected(false);
                                sunlight.setSelected(false);
                                tungstenLight.setSelected(true);
                                Camera.Parameters params = camera.getParameters();
                                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                                camera.setParameters(params);
                            }
                        });
                        break;
                }
            }
        }
    }
    
    /**
     * Hides all six buttons before the camera is requested, so only modes that initWhiteBalanceBtn
     * later finds supported become visible again; the buttons are looked up again on each call.
     */
    private void initWhiteBalanceLayout() {
        layoutWBBtn.setVisibility(View.VISIBLE);
        awb = (ImageButton) findViewById(R.id.btn_awb);
        cloud = (ImageButton) findViewById(R.id.btn_cloud);
        fluorescentLight = (ImageButton) findViewById(R.id.btn_fluorescent_light);
        shade = (ImageButton) findViewById(R.id.btn_shade);
        sunlight = (ImageButton) findViewById(R.id.btn_sunlight);
        tungstenLight = (ImageButton) findViewById(R.id.btn_tungsten_light);
        awb.setVisibility(View.GONE);
        cloud.setVisibility(View.GONE);
        fluorescentLight.setVisibility(View.GONE);
        shade.setVisibility(View.GONE);
        sunlight.setVisibility(View.GONE);
        tungstenLight.setVisibility(View.GONE);
    }
    
    /**
     * Front pictures are flipped vertically before rotating. The input bitmap is recycled unless it
     * comes back unchanged, so callers must use only the returned one.
     */
    private Bitmap rotate(Bitmap bm, int rot) {
        Bitmap bitmap;
        Matrix matrix = new Matrix();
        if (getEnum() == TEST_CASE.FRONT_CAMERA_WHITE_BALANCE_TEST) {
            // setScale followed by postRotate applies the vertical flip before the rotation.
            matrix.setScale(1, -1);
            matrix.postRotate(rot);
        } else {
            matrix.postRotate(rot);
        }
        
        // createBitmap can return the same object when the matrix changes nothing, so bm is
        // recycled only when a new bitmap comes back.
        bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        if (bitmap != bm) {
            bm.recycle();
        }
        return bitmap;
    }
    
    /**
     * Switches to the review screen: the preview, mode buttons and instruction are hidden, and the
     * picture and the pass/fail/retake layout are shown. The three listeners record a pass, record
     * a fail, or return to the preview for another shot.
     */
    private void showImageView() {
        FuncLog.debug(TAG, "showImageView");
        layoutWBBtn.setVisibility(View.GONE);
        mSurfaceV.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        instructionView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.VISIBLE);
        takePicButton.setVisibility(View.GONE);
        // Text is white unless getEnum is one of the capture-test values, so
        // BackCameraWhiteBalanceTest and FrontCameraWhiteBalanceTest get Color.WHITE.
        int text_color =
                getEnum() == TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST || getEnum() == TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST ? Color.BLACK : Color.WHITE;
        setConfirmLayout(getString(mConfirmID),
                text_color,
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
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPreviewView();
                    }
                });
    }
    
    /**
     * Entry point for the first preview and for every retake. The layout reset must come before
     * initCamera, because the camera callback runs initWhiteBalanceBtn, which shows the supported
     * buttons. The capture button that takePicture disabled is enabled again here.
     */
    private void showPreviewView() {
        FuncLog.debug(TAG, "showPreviewView");
        initWhiteBalanceLayout();
        initCamera();
        mSurfaceV.setVisibility(View.VISIBLE);
        mCameraLayout.setVisibility(View.VISIBLE);
        instructionView.setVisibility(View.VISIBLE);
        takePicButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.GONE);
        instructionView.setText(mInstructionID);
        takePicButton.setEnabled(true);
        takePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }
    
    /**
     * Blocks the screen with a dialog the user cannot cancel while decoding runs; stopProgress
     * dismisses it after a successful decode or in onDestroy.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(mActivity, mContext.getString(R.string.decoding), mContext.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
    }
    
    private void stopProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * The button is disabled first so a second tap cannot start another capture before this one
     * returns. No raw callback is given; only the JPEG arrives, through imgCB.
     */
    private void takePicture() {
        FuncLog.debug(TAG, "takePicture");
        takePicButton.setEnabled(false);
        camera.takePicture(shutterCallback, null, imgCB);
    }
    
    @Override
    protected void initCamera() {
        FuncLog.debug(TAG, "initCamera");
        // Asks mHandler for a camera only when none is held. onSurfaceCreated stores the camera
        // and fills the white-balance buttons; onSurfaceDestroyed drops it, so the next call asks
        // again.
        if (camera == null) {
            mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
                @Override
                public void onSurfaceCreated(Camera camera) {
                    // The parameter shadows the field, so the assignment must name the outer
                    // instance.
                    BaseWhiteBalanceTest.this.camera = camera;
                    initWhiteBalanceBtn();
                }
                
                @Override
                public void onSurfaceDestroyed() {
                    FuncLog.debug(TAG, "onSurfaceDestroyed");
                    camera = null;
                }
            });
        }
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a decode dialog that is still showing when the test ends mid-decode.
        stopProgress();
    }
    
    @Override
    protected void showCameraUI() {
        showPreviewView();
    }
    
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // Plays a system sound effect at the shutter moment as capture feedback.
            AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
        }
    };
    
    private Camera.PictureCallback imgCB = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            FuncLog.debug(TAG, "onPictureTaken");
            // An empty picture is only logged; nothing is decoded or shown.
            if (data.length > 0) {
                decodeImage(data);
            } else {
                FuncLog.error(TAG, "onPictureTaken fail.");
            }
            
        }
    };
    
    // Decodes, scales and rotates the captured picture off the UI thread, then shows it.
    private class ImageDecodeTask extends AsyncTask<Integer, Void, Bitmap> {
        
        private final byte[] imageData;
        /**
         * A weak reference keeps the pending task from holding the ImageView reachable after the
         * screen goes away; onPostExecute checks it for null.
         */
        private final WeakReference<ImageView> imageViewRef;
        
        ImageDecodeTask(byte[] data, ImageView view) {
            imageData = data;
            imageViewRef = new WeakReference<>(view);
        }
        
        private boolean hasBitmap(final Bitmap bitmap) {
            return bitmap != null;
        }
        
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // publishProgress hands off to the UI thread, where onProgressUpdate shows the dialog.
            // params[0] is the display orientation from decodeImage, corrected by getRotation
            // before rotate.
            publishProgress();
            return rotate(getSuitSizeImage(imageData), getRotation(params[0]));
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result skips the review screen. On success the review layout is shown first,
            // then the dialog is dismissed and the picture is set.
            if (hasBitmap(bitmap)) {
                showImageView();
                ImageView view = imageViewRef.get();
                stopProgress();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                    // Tapping the picture hides or shows the pass/fail/retake layout, so the whole
                    // image can be seen.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (threeButtonLayout.getVisibility() == View.VISIBLE) {
                                threeButtonLayout.setVisibility(View.GONE);
                            } else {
                                threeButtonLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
            FuncLog.debug(TAG, "onProgressUpdate");
            showProgress();
        }
    }
    
}
