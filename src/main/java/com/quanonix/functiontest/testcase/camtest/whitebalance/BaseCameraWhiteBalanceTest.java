/*
 * Drives a camera white-balance capture test. It asks mHandler to initialize the camera, shows one
 * button per white-balance mode the camera reports, applies the chosen mode, takes a picture and
 * then offers pass, fail or retake. startPreview and enableImageLayout switch between the live
 * preview and the captured image with its confirm buttons. When the camera errors or lists no
 * white-balance modes, a flag is set and the preview surface hidden; once the surface is
 * destroyed, a MSG_NOT_SUPPORT message leads doUpdateUI to mark the test not supported. Subclasses
 * supply the instruction and confirm string ids.
 */
package com.quanonix.functiontest.testcase.camtest.whitebalance;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraCaptureActionTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.List;

abstract class BaseCameraWhiteBalanceTest extends BaseCameraCaptureActionTest {
    private static final String TAG = BaseCameraWhiteBalanceTest.class.getSimpleName();
    /**
     * String resource ids: mConfirmID labels the confirm layout and mInstructionID is shown by
     * startPreview; both stay -1 unless a subclass assigns them.
     */
    protected int mConfirmID = -1;
    protected int mInstructionID = -1;
    private ImageButton awb, cloud, fluorescentLight, shade, sunlight, tungstenLight;
    /**
     * Set once the test is found unsupported and never cleared; onSurfaceDestroyed reads it to
     * decide whether to post MSG_NOT_SUPPORT.
     */
    private boolean notSupport = false;
    private final static int MSG_NOT_SUPPORT = 1;

    BaseCameraWhiteBalanceTest(Context context) {
        super(context);
    }

    @Override
    protected void showCameraUI() {
        Logger.d(TAG, "showCameraUI");
        startPreview();
    }

    @Override
    protected void initCamera() {
        // Skips setup while a Camera is held; onSurfaceDestroyed clears the field so a later call
        // sets it up again.
        if (camera == null) {
            Logger.d(TAG, "initCamera");
            mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
                @Override
                public void onSurfaceCreated(Camera c) {
                    camera = c;
                    // Buttons are built from this camera's parameters as soon as the surface
                    // exists.
                    initWhiteBalanceBtn(camera);
                }

                @Override
                public void onSurfaceUpdated(Camera.Parameters parameters) {
                }

                @Override
                public void onSurfaceDestroyed() {
                    Logger.d(TAG, "onSurfaceDestroyed");
                    if (camera != null) {
                        camera.release();
                    }
                    // Nulled after release so initCamera requests a new camera next time.
                    camera = null;
                    // Reporting waits for the surface to be torn down: setWBTestNotSupport hides
                    // mSurfaceV, which destroys its surface and leads here.
                    if (getNotSupportFlag()) {
                        doSetTestNotSupport();
                    }
                }

                @Override
                public void onCameraError() {
                    Logger.d(TAG, "onCameraError");
                    Toast.makeText(mContext, "Start Camera error", Toast.LENGTH_SHORT).show();
                    // Only flags the test and hides the preview; the test is marked not supported
                    // later, through onSurfaceDestroyed.
                    setWBTestNotSupport();
                }
            });
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            // Posted by doSetTestNotSupport; other message codes are handled only by the
            // superclass.
            case MSG_NOT_SUPPORT:
                setTestNotSupport();
                break;
        }
    }

    @Override
    protected void startPreview() {
        Logger.d(TAG, "showPreviewView");
        setPreviewLayoutVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.GONE);
        instructionView.setText(mInstructionID);

        takePicButton.setEnabled(true);
        // Replaces any earlier listener, so repeated retakes do not stack handlers.
        takePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
    }

    private void initWhiteBalanceBtn(Camera camera) {
        awb = (ImageButton) findViewById(R.id.btn_awb);
        cloud = (ImageButton) findViewById(R.id.btn_cloud);
        fluorescentLight = (ImageButton) findViewById(R.id.btn_fluorescent_light);
        shade = (ImageButton) findViewById(R.id.btn_shade);
        sunlight = (ImageButton) findViewById(R.id.btn_sunlight);
        tungstenLight = (ImageButton) findViewById(R.id.btn_tungsten_light);

        Camera.Parameters params = camera.getParameters();
        List<String> supportSet = params.getSupportedWhiteBalance();
        // A null list means the camera offers no white-balance control, so the test is flagged
        // unsupported instead of showing buttons.
        if (supportSet != null) {
            for (String item : supportSet) {
                int buttonIndex = -1;
                // Each reported mode maps to a button index 0 to 5, and modes with no button keep
                // -1 and show nothing; e.g. a list of WHITE_BALANCE_AUTO and
                // WHITE_BALANCE_DAYLIGHT makes only awb and sunlight visible.
                switch (item) {
                    case Camera.Parameters.WHITE_BALANCE_AUTO:
                        buttonIndex = 0;
                        break;
                    case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                        buttonIndex = 1;
                        break;
                    case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                        buttonIndex = 2;
                        break;
                    case Camera.Parameters.WHITE_BALANCE_SHADE:
                        buttonIndex = 3;
                        break;
                    case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                        buttonIndex = 4;
                        break;
                    case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                        buttonIndex = 5;
                        break;
                }

                switch (buttonIndex) {
                    case 0:
                        awb.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        cloud.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        fluorescentLight.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        shade.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        sunlight.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        tungstenLight.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // Auto is marked selected as the starting state whether or not it was reported; camera
            // parameters are not changed here.
            awb.setSelected(true);
            cloud.setSelected(false);
            fluorescentLight.setSelected(false);
            shade.setSelected(false);
            sunlight.setSelected(false);
            tungstenLight.setSelected(false);
            setWhiteBalanceOnClickListener();
        } else {
            setWBTestNotSupport();
        }
    }

    private void setWhiteBalanceOnClickListener() {
        OnWbBtnClickListener onWbBtnClickListener = new OnWbBtnClickListener();
        awb.setOnClickListener(onWbBtnClickListener);
        cloud.setOnClickListener(onWbBtnClickListener);
        fluorescentLight.setOnClickListener(onWbBtnClickListener);
        shade.setOnClickListener(onWbBtnClickListener);
        sunlight.setOnClickListener(onWbBtnClickListener);
        tungstenLight.setOnClickListener(onWbBtnClickListener);
    }

    private class OnWbBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            selectWhiteBalanceBtn(view.getId());
        }
    }

    private void selectWhiteBalanceBtn(int id) {
        // The empty string marks an id that matched no button, in which case the camera parameters
        // are left untouched.
        String selectWB = "";
        // Clearing every button first keeps exactly one selected after a match.
        awb.setSelected(false);
        cloud.setSelected(false);
        fluorescentLight.setSelected(false);
        shade.setSelected(false);
        sunlight.setSelected(false);
        tungstenLight.setSelected(false);
        if (id == awb.getId()) {
            awb.setSelected(true);
            selectWB = Camera.Parameters.WHITE_BALANCE_AUTO;
        } else if (id == cloud.getId()) {
            cloud.setSelected(true);
            selectWB = Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
        } else if (id == fluorescentLight.getId()) {
            fluorescentLight.setSelected(true);
            selectWB = Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
        } else if (id == shade.getId()) {
            shade.setSelected(true);
            selectWB = Camera.Parameters.WHITE_BALANCE_SHADE;
        } else if (id == sunlight.getId()) {
            sunlight.setSelected(true);
            selectWB = Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
        } else if (id == tungstenLight.getId()) {
            tungstenLight.setSelected(true);
            selectWB = Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
        }
        if(!selectWB.equals("")){
            // The camera applies changes only through setParameters, so the current parameters are
            // read, modified and written back.
            Camera.Parameters params = camera.getParameters();
            params.setWhiteBalance(selectWB);
            camera.setParameters(params);
        }
    }

    private void setWBTestNotSupport() {
        Logger.d(TAG, "setWBTestNotSupport");
        Toast.makeText(mContext, R.string.not_support, Toast.LENGTH_SHORT).show();
        // Disables capture so no picture can be taken once the test is flagged.
        takePicButton.setEnabled(false);
        setNotSupportFlag();
        mSurfaceV.setVisibility(View.GONE);
    }

    private void doSetTestNotSupport() {
        // notifyUpdateUI carries MSG_NOT_SUPPORT, with 500L, to doUpdateUI, which calls
        // setTestNotSupport.
        notifyUpdateUI(MSG_NOT_SUPPORT, 500L);
    }

    private void setNotSupportFlag() {
        notSupport = true;
    }

    private boolean getNotSupportFlag() {
        return notSupport;
    }

    /**
     * Shows the captured image in place of the preview, together with the pass, fail and retake
     * buttons.
     */
    @Override
    protected void enableImageLayout() {
        Logger.d(TAG, "enableImageLayout");
        imageView.setVisibility(View.VISIBLE);
        setPreviewLayoutVisibility(View.GONE);
        showConfirmBtn();
    }

    /**
     * Button row, surface, instruction and capture button are always shown or hidden together.
     */
    private void setPreviewLayoutVisibility(int visibility) {
        layoutWBBtn.setVisibility(visibility);
        mSurfaceV.setVisibility(visibility);
        instructionView.setVisibility(visibility);
        takePicButton.setVisibility(visibility);
    }

    private void showConfirmBtn() {
        threeButtonLayout.setVisibility(View.VISIBLE);
        // The two white capture test cases get black confirm text, and all other cases get
        // white.
        int textColor = (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST || getEnum() == TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST)? Color.BLACK : Color.WHITE;
        // The three listeners, in order, record true, record false, and return to startPreview for
        // another capture.
        setConfirmLayout(getString(mConfirmID), textColor, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTestResult(false);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPreview();
            }
        });
    }
}
