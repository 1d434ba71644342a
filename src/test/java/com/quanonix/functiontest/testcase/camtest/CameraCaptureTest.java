/*
 * Parameterized Robolectric tests for the six capture cases, each loaded by class name from the
 * capture subpackage and paired with the camera id it must open. setUp starts the case, creates
 * the preview surface, checks which camera opened and takes a picture, so every test begins at the
 * judging step with the picture shown. The tests then accept the picture, retake it with a
 * reopened camera and reject it, or retake it with an upright sensor.
 */
package com.quanonix.functiontest.testcase.camtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Collection;

/** The six capture cases: take a picture with the case's camera, then judge it (or retake). */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Cams.JpegCamera.class)
public class CameraCaptureTest {
    /**
     * Simple class name of the case, also used as the test's display name.
     */
    private final String name;
    /**
     * Camera id the case must open, either Cams.FRONT or Cams.BACK.
     */
    private final int cameraId;

    public CameraCaptureTest(String name, int cameraId) {
        this.name = name;
        this.cameraId = cameraId;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> cases() {
        return Arrays.asList(new Object[][]{
                {"FrontCameraBlackCaptureTest", Cams.FRONT}, {"FrontCameraPatternCaptureTest", Cams.FRONT},
                {"FrontCameraWhiteCaptureTest", Cams.FRONT}, {"BackCameraBlackCaptureTest", Cams.BACK},
                {"BackCameraPatternCaptureTest", Cams.BACK}, {"BackCameraWhiteCaptureTest", Cams.BACK}});
    }

    private BaseCameraTest testCase;
    private CaseRunner run;

    @Before
    public void setUp() throws Exception {
        Cams.setUp();
        // Each case class needs a public constructor that takes a Context.
        testCase = (BaseCameraTest) Class.forName(getClass().getPackage().getName() + ".capture." + name)
                .getConstructor(Context.class).newInstance(CaseRunner.context());
        run = Cams.started(testCase);
        Cams.preview(run, true);
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
        run.click(R.id.btn_take_pic);
    }

    @Test
    public void showsThePictureThenPasses() {
        // Taking the picture has stopped the preview.
        assertFalse(Cams.shadow(testCase).isPreviewing());
        assertEquals(View.VISIBLE, run.view(R.id.cam_pic).getVisibility());
        assertEquals(View.VISIBLE, run.view(R.id.layout_3btn).getVisibility());
        run.click(R.id.btn_confirm3_yes);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(testCase.getEnum()));
    }

    @Test
    public void retakesWithAReopenedCameraThenFails() {
        // Kept to prove that a retake opens a new Camera instead of reusing this one.
        Camera first = testCase.camera;
        Cams.preview(run, false);  // the picture hides the preview surface
        // The middle button asks for a retake and brings the preview view back.
        run.click(R.id.btn_confirm3_middle);
        assertEquals(View.VISIBLE, run.view(R.id.cam_preview).getVisibility());
        Cams.preview(run, true);
        assertNotSame(first, testCase.camera);
        assertTrue(Cams.shadow(testCase).isPreviewing());
        assertTrue(run.view(R.id.btn_take_pic).isEnabled());
        // The retake leads to the same three-button judgement, and a no fails the case.
        run.click(R.id.btn_take_pic).click(R.id.btn_confirm3_no);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(testCase.getEnum()));
    }

    @Test
    public void retakenPictureOfAnUprightSensorStaysDrawable() {
        Cams.preview(run, false);
        run.click(R.id.btn_confirm3_middle);
        Cams.preview(run, true);
        // Set after the retake's surface is up, so only the second picture comes from the upright
        // sensor.
        Cams.uprightSensor(cameraId);
        run.click(R.id.btn_take_pic);
        assertFalse(Cams.picture(run).isRecycled());
    }
}
