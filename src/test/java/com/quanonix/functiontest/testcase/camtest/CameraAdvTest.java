/*
 * Robolectric tests for the back and front ADV camera cases, run on a shadow camera that returns
 * JPEG pictures. Each test starts a case through Cams and a CaseRunner and brings up the preview
 * surface. It then walks the items in order (zoom, touch focus and, on the back camera only,
 * flash), taking one picture per item and answering yes or no. Because the items share one case
 * and each picture hides the preview surface, the next item needs Cams.preview(run, true) again.
 * The tests check the settings each item applies, the overall result and the per-item JSON detail,
 * where an unsupported item gets no entry.
 */
package com.quanonix.functiontest.testcase.camtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.adv.BackCameraAdvTest;
import com.quanonix.functiontest.testcase.camtest.adv.FrontCameraAdvTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/** The ADV cases: zoom, touch focus and (back only) flash, one picture and answer per item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cams.JpegCamera.class)
public class CameraAdvTest {
    /**
     * Set by start; drives clicks, views and results for the running case.
     */
    private CaseRunner run;
    /**
     * Kept to reach the case's camera and its result detail.
     */
    private BaseCameraTest testCase;

    @Before
    public void setUp() {
        Cams.setUp();
        for (int id : new int[]{Cams.BACK, Cams.FRONT}) {
            Camera.Parameters params = Cams.params(id);
            // Both cameras report zoom support up to 30 so the zoom item is offered;
            // unsupportedItemIsSkippedWithoutAnEntry turns it off again for the back camera.
            params.set("zoom-supported", "true");
            params.set("max-zoom", "30");
        }
    }

    private void start(BaseCameraTest adv) {
        testCase = adv;
        run = Cams.started(adv);
        // The preview surface is created before any item is checked.
        Cams.preview(run, true);
    }

    /** Takes the item's picture (which hides the preview surface) and answers it. */
    private void answer(boolean yes) {
        run.click(R.id.btn_take_pic);
        // The three answer buttons appear only after the picture is taken.
        assertEquals(View.VISIBLE, run.view(R.id.layout_3btn).getVisibility());
        Cams.preview(run, false);
        run.click(yes ? R.id.btn_confirm3_yes : R.id.btn_confirm3_no);
    }

    private String instruction() {
        return ((TextView) run.view(R.id.tv_instruction)).getText().toString();
    }

    private void touchFocus() {
        long now = SystemClock.uptimeMillis();
        // A tap at (10, 10), near the top-left corner of the focus view.
        run.view(R.id.focusView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowCamera camera = Cams.shadow(testCase);
        // The tap must start an auto focus with exactly one focus area set on the camera.
        assertTrue(camera.hasRequestedAutoFocus());
        assertEquals(1, testCase.camera.getParameters().getFocusAreas().size());
        // Reports a successful focus so the item can go on to its picture.
        camera.invokeAutoFocusCallback(true, testCase.camera);
    }

    @Test
    public void backZoomTouchAndFlashPass() throws Exception {
        start(new BackCameraAdvTest(CaseRunner.context()));
        assertEquals(Cams.BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(run.activity.getString(R.string.zoom_action), instruction());
        ((ZoomControls) run.view(R.id.id_zoom_ctl)).findViewById(com.android.internal.R.id.zoomIn).performClick();
        assertEquals(10, Cams.params(Cams.BACK).getZoom());
        answer(true);

        Cams.preview(run, true);
        assertEquals(run.activity.getString(R.string.touch_action), instruction());
        // The touch item has set auto focus before any tap.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, Cams.params(Cams.BACK).getFocusMode());
        touchFocus();
        answer(true);

        Cams.preview(run, true);
        // The flash item starts with the flash on; one click on btn_flash turns it off and leaves
        // the button selected.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Cams.params(Cams.BACK).getFlashMode());
        run.click(R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Cams.params(Cams.BACK).getFlashMode());
        assertTrue(run.view(R.id.btn_flash).isSelected());
        answer(true);

        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TestCaseManager.TEST_CASE.BACK_CAMERA_ADV_TEST));
        JSONObject detail = new JSONObject(testCase.getTestResultDetail());
        // One entry per item, so three on the back camera.
        assertEquals(3, detail.length());
        assertEquals("SUCCESS", detail.getString("BACK_CAMERA_FLASH_TEST"));
    }

    @Test
    public void frontFailsOnOneItemAndReportsEach() throws Exception {
        // The front case has only the zoom and touch items, with no flash item.
        start(new FrontCameraAdvTest(CaseRunner.context()));
        assertEquals(Cams.FRONT, ShadowCamera.getLastOpenedCameraId());
        // A no on the zoom item makes the whole case fail, while the touch item is still run and
        // reported.
        answer(false);
        Cams.preview(run, true);
        touchFocus();
        answer(true);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TestCaseManager.TEST_CASE.FRONT_CAMERA_ADV_TEST));
        JSONObject detail = new JSONObject(testCase.getTestResultDetail());
        assertEquals("FAIL", detail.getString("FRONT_CAMERA_ZOOM_TEST"));
        assertEquals("SUCCESS", detail.getString("FRONT_CAMERA_TOUCH_TEST"));
    }

    @Test
    public void unsupportedItemIsSkippedWithoutAnEntry() throws Exception {
        Cams.params(Cams.BACK).set("zoom-supported", "false");
        start(new BackCameraAdvTest(CaseRunner.context()));
        // With zoom unsupported, the zoom item only shows not_support, and a take-picture click
        // moves past it without answer buttons.
        assertEquals(run.activity.getString(R.string.not_support),
                ((TextView) run.view(R.id.tv_action)).getText().toString());
        Cams.preview(run, false);
        run.click(R.id.btn_take_pic);
        Cams.preview(run, true);
        touchFocus();
        answer(true);
        Cams.preview(run, true);
        answer(true);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TestCaseManager.TEST_CASE.BACK_CAMERA_ADV_TEST));
        // Two entries, touch and flash, and none for the skipped zoom item.
        assertEquals(2, new JSONObject(testCase.getTestResultDetail()).length());
    }

    @Test
    public void frontPictureIsTurnedByTheFrontCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(Cams.BACK, back);  // back sensor at 0, front at 90
        start(new FrontCameraAdvTest(CaseRunner.context()));
        run.click(R.id.btn_take_pic);
        // The front camera shows at 270 (the shadow stores that as its orientation), so its
        // mirrored picture turns by 270; the back camera's orientation would turn it by 180.
        Matrix expected = new Matrix();
        // The picture is flipped first and then turned by 270, since postRotate applies after the
        // scale; Matrix equality compares all nine values.
        expected.setScale(1, -1);
        expected.postRotate(270);
        ImageView picture = (ImageView) run.view(R.id.cam_pic);
        assertEquals(expected, shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getCreatedFromMatrix());
    }

    @Test
    public void backPictureOfAnUprightSensorStaysDrawable() {
        Cams.uprightSensor(Cams.BACK);
        start(new BackCameraAdvTest(CaseRunner.context()));
        run.click(R.id.btn_take_pic);
        // The back picture taken with the sensor that Cams.uprightSensor sets up must still be
        // drawable, meaning not recycled.
        assertFalse(Cams.picture(run).isRecycled());
    }
}
