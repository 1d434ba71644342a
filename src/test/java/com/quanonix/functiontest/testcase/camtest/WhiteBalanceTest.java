/*
 * Runs the front and back white-balance cases as one parameterized test. Each case is loaded by
 * class name and opens a camera whose takePicture, through the JpegCamera shadow, hands back
 * non-empty JPEG bytes. setUp lists auto and daylight as the camera's modes, starts the case and
 * creates the preview surface. The tests pick a mode, take a picture and answer the three-button
 * confirm, retake through the middle button, or restart the case with no modes listed.
 */
package com.quanonix.functiontest.testcase.camtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.Arrays;
import java.util.Collection;

/** The two white-balance cases: a button per mode the camera lists, then a picture to judge. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Cams.JpegCamera.class)
public class WhiteBalanceTest {
    private final String name;
    private final int cameraId;

    public WhiteBalanceTest(String name, int cameraId) {
        this.name = name;
        this.cameraId = cameraId;
    }

    /**
     * The {0} pattern names each run after its case class, for example BackCameraWhiteBalanceTest.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> cases() {
        return Arrays.asList(new Object[][]{
                {"FrontCameraWhiteBalanceTest", Cams.FRONT}, {"BackCameraWhiteBalanceTest", Cams.BACK}});
    }

    private BaseCameraTest testCase;
    private CaseRunner run;

    @Before
    public void setUp() throws Exception {
        Cams.setUp();
        Cams.params(cameraId).set("whitebalance-values", "auto,daylight");
        // The class name is this test's package plus ".whitebalance." plus name, for example
        // camtest.whitebalance.FrontCameraWhiteBalanceTest, so each name must match a class that
        // has a public Context constructor.
        testCase = (BaseCameraTest) Class.forName(getClass().getPackage().getName() + ".whitebalance." + name)
                .getConstructor(Context.class).newInstance(CaseRunner.context());
        run = Cams.started(testCase);
        Cams.preview(run, true);
    }

    /**
     * A button shows only for a mode the camera lists: auto and daylight come from setUp, and
     * shade, which is not listed, stays gone.
     */
    private void assertModeButtons() {
        assertEquals(View.VISIBLE, run.view(R.id.btn_awb).getVisibility());
        assertEquals(View.VISIBLE, run.view(R.id.btn_sunlight).getVisibility());
        assertEquals(View.GONE, run.view(R.id.btn_shade).getVisibility());
    }

    @Test
    public void setsTheChosenModeThenPasses() {
        assertModeButtons();
        run.click(R.id.btn_sunlight);
        assertTrue(run.view(R.id.btn_sunlight).isSelected());
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, Cams.params(cameraId).getWhiteBalance());
        // The JPEG bytes that JpegCamera hands back make the three-button confirm layout appear.
        run.click(R.id.btn_take_pic);
        assertEquals(View.VISIBLE, run.view(R.id.layout_3btn).getVisibility());
        run.click(R.id.btn_confirm3_yes);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(testCase.getEnum()));
    }

    @Test
    public void retakeShowsTheModesAgainThenFails() {
        run.click(R.id.btn_take_pic);
        assertEquals(View.GONE, run.view(R.id.layout_wb_btn).getVisibility());
        // The middle confirm button retakes. The preview surface is destroyed before it and
        // created again after it, and the mode buttons are then expected back.
        Cams.preview(run, false);
        run.click(R.id.btn_confirm3_middle);
        Cams.preview(run, true);
        assertModeButtons();
        run.click(R.id.btn_take_pic).click(R.id.btn_confirm3_no);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(testCase.getEnum()));
    }

    @Test
    public void pictureOfAnUprightSensorStaysDrawable() {
        // The upright sensor info is added after setUp's info for the same id; the shown bitmap
        // must still be usable, not recycled.
        Cams.uprightSensor(cameraId);
        run.click(R.id.btn_take_pic);
        assertFalse(Cams.picture(run).isRecycled());
    }

    @Test
    public void cameraListingNoModesIsNotSupported() throws Exception {
        // The key is removed before a fresh instance is built, because the setUp instance has
        // already started; once its surface is created the case records RESULT_NOT_SUPPORT.
        Cams.params(cameraId).remove("whitebalance-values");
        testCase = testCase.getClass().getConstructor(Context.class).newInstance(CaseRunner.context());
        run = Cams.started(testCase);
        Cams.preview(run, true);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_NOT_SUPPORT), run.result(testCase.getEnum()));
    }
}
