/*
 * Drives a legacy android.hardware.Camera preview for one camera test case on an
 * AutoFitSurfaceView. initCamera records the case and callback and registers for surface events.
 * The camera then opens either at once, when the surface already exists, or from surfaceCreated,
 * and surfaceDestroyed releases it, so each new surface gets a freshly opened camera. openCamera
 * picks the camera from the case name, turns the preview to match the display, and applies the
 * flash, zoom and focus settings chosen by the case and by any ADV item stored earlier through
 * startAdvTest. It then reports success or failure through the callback. initCamera must run
 * before any surface event, since those events call the callback it stores.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.quanonix.functiontest.testcase.camtest.adv.BaseCameraAdvTest;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.io.IOException;
import java.util.List;

class CameraHandler1 extends BaseCameraHandler {
    private static final String TAG = CameraHandler1.class.getSimpleName();
    private final Context mContext;
    /**
     * Null whenever no camera is open; the open and release paths check it and reset it.
     */
    private Camera mCamera = null;
    /**
     * Chooses the camera facing and whether the flash runs as a torch.
     */
    private TestCaseManager.TEST_CASE mCase = null;
    /**
     * Chooses the flash, zoom and focus setup in initParameters; it stays null for cases that are
     * not ADV.
     */
    private BaseCameraAdvTest.eAdvCamItems mAdvItem = null;
    private initCameraCallback mCB = null;

    CameraHandler1(Context context) {
        mContext = context;
    }

    @Override
    public void startAdvTest(TestCaseManager.TEST_CASE testCase, BaseCameraAdvTest.eAdvCamItems advCamItems, AutoFitSurfaceView surfaceView) {
        FuncLog.debug(TAG, "startAdvTest, item= " + advCamItems);
        // Applied when the camera opens on the next surface creation.
        mAdvItem = advCamItems;
    }

    @Override
    public void initCamera(TestCaseManager.TEST_CASE cam_case, AutoFitSurfaceView surfaceView, initCameraCallback cb) {
        FuncLog.debug(TAG, "initCamera, case= " + cam_case);
        mCase = cam_case;
        mCB = cb;
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // A callback added after the surface already exists gets no surfaceCreated call for that
        // surface, so a valid surface is opened here; the null check stops a second open.
        if (mCamera == null && holder.getSurface() != null && holder.getSurface().isValid()) {
            openCamera(holder);
        }
    }

    private int getCameraId() {
        // A case whose enum name starts with FRONT_ asks for the front camera; every other case
        // asks for the back one.
        int id = mCase.name().startsWith("FRONT_") ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (Camera.getNumberOfCameras() > 1) {
            return id;
        } else {
            // With a single camera the id is 0 whatever facing was asked for; with no camera it is
            // -1.
            return Camera.getNumberOfCameras() - 1;
        }
    }

    private int getDisplayOrientation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // getRotation returns a quarter-turn index from 0 to 3, so degrees is 0, 90, 180 or 270.
        int degrees = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front sensor at 270 on an unrotated display gives (360 - 270 % 360) % 360
            // = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;  // compensate the mirror
        } else {
            // Example: a back sensor at 90 with the display turned to 90 gives (90 - 90 + 360) %
            // 360 = 0; adding 360 keeps the result non-negative before the modulo.
            return (info.orientation - degrees + 360) % 360;
        }
    }

    private void initParameters(Camera.Parameters params) {
        // The ADV flash item starts with the flash on, as its unselected button shows.
        String flashMode = mCase == TestCaseManager.TEST_CASE.FLASH_TEST ? Camera.Parameters.FLASH_MODE_TORCH
                : mAdvItem == BaseCameraAdvTest.eAdvCamItems.BACK_CAMERA_FLASH_TEST
                ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        List<String> flashModes = params.getSupportedFlashModes();
        // A null list means the camera reports no flash modes, so the mode is left unset; a mode
        // missing from the list is also skipped rather than passed to the camera.
        if (flashModes != null && flashModes.contains(flashMode)) {
            params.setFlashMode(flashMode);
        }
        if (mAdvItem == BaseCameraAdvTest.eAdvCamItems.BACK_CAMERA_ZOOM_TEST
                || mAdvItem == BaseCameraAdvTest.eAdvCamItems.FRONT_CAMERA_ZOOM_TEST) {
            if (params.isZoomSupported()) {
                // Zoom items start from no zoom, so the tester's zoom-in is seen from the widest
                // view.
                params.setZoom(0);
            }
        } else if (mAdvItem == BaseCameraAdvTest.eAdvCamItems.BACK_CAMERA_TOUCH_TEST
                || mAdvItem == BaseCameraAdvTest.eAdvCamItems.FRONT_CAMERA_TOUCH_TEST) {
            List<String> focusModes = params.getSupportedFocusModes();
            // Auto focus is preferred and macro is the fallback; when neither is listed, the
            // camera's own focus mode stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            }
        }
    }

    private void openCamera(SurfaceHolder holder) {
        int id = getCameraId();
        FuncLog.debug(TAG, "openCamera, id= " + id);
        try {
            mCamera = Camera.open(id);
            // Orientation, preview surface and parameters are all set before startPreview.
            mCamera.setDisplayOrientation(getDisplayOrientation(id));
            mCamera.setPreviewDisplay(holder);
            Camera.Parameters params = mCamera.getParameters();
            initParameters(params);
            mCamera.setParameters(params);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            FuncLog.error(TAG, "openCamera error " + e);
            // The failure can come after open succeeded, so a half-set-up camera is released here
            // before the error is reported.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            mCB.onCameraError();
            return;
        }
        // Reached only when every step succeeded, so the callback always gets an open, previewing
        // camera.
        mCB.onSurfaceCreated(mCamera);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        FuncLog.debug(TAG, "surfaceCreated");
        // Skips the open when initCamera already opened the camera for this surface.
        if (mCamera == null) {
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        FuncLog.debug(TAG, "surfaceDestroyed");
        if (mCamera != null) {
            // Releasing here lets the next surfaceCreated reopen the camera with the current case
            // and item.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Called whether or not a camera was open.
        mCB.onSurfaceDestroyed();
    }
}
