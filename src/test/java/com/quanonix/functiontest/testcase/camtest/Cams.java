package com.quanonix.functiontest.testcase.camtest;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/** Test helper: the camera hardware of the camtest cases, built from Robolectric shadows. */
final class Cams {
    static final int BACK = 0;
    static final int FRONT = 1;

    private Cams() {
    }

    /** A back and a front camera, the camera features declared; AsyncTasks run inline. */
    static void setUp() {
        ShadowPackageManager pm = shadowOf(CaseRunner.context().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(BACK, info(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(FRONT, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Camera.CameraInfo info(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        return info;
    }

    /** Camera id's sensor sits as the display does (orientation 0): a back picture needs no turn. */
    static void uprightSensor(int id) {
        Camera.CameraInfo info = info(id == BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        info.orientation = 0;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The picture the case shows. */
    static Bitmap picture(CaseRunner run) {
        return ((BitmapDrawable) ((ImageView) run.view(R.id.cam_pic)).getDrawable()).getBitmap();
    }

    /** The parameters camera id opens with (the shadow keeps one set per id). */
    static Camera.Parameters params(int id) {
        return Camera.open(id).getParameters();
    }

    /** Runs the case and presses Start: its camera screen is up, the surface not yet made. */
    static CaseRunner started(BaseCameraTest testCase) {
        return CaseRunner.single(testCase).start();
    }

    /** The SurfaceView tells its holder callbacks that its surface was made (or destroyed). */
    static void surface(CaseRunner run, int viewId, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(run.view(viewId))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                cb.surfaceCreated(holder);
            } else {
                cb.surfaceDestroyed(holder);
            }
        }
        run.idle();
    }

    static void preview(CaseRunner run, boolean created) {
        surface(run, R.id.cam_preview, created);
    }

    static ShadowCamera shadow(BaseCameraTest testCase) {
        return Shadow.extract(testCase.camera);
    }

    /** A camera whose takePicture hands the JPEG callback a (non-empty) picture. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera real;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            shutter.onShutter();
            jpeg.onPictureTaken("picture".getBytes(), real);
        }
    }
}
