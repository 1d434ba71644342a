/*
 * Tests the flash case under Robolectric. setUp gives the back camera a list of flash modes that
 * includes torch, starts the case, checks that its two-button confirm layout is showing, and then
 * fires the preview surface's creation. Each test then answers the case's question and reads the
 * result it recorded for FLASH_TEST.
 */
package com.quanonix.functiontest.testcase.camtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.flash.FlashTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** FlashTest: the back camera's flash burns as a torch while the case asks. */
@RunWith(RobolectricTestRunner.class)
public class FlashTestTest {
    private FlashTest testCase;
    private CaseRunner run;

    @Before
    public void setUp() {
        Cams.setUp();
        // Cams.params returns the parameter set that the camera shadow keeps for the back id, so
        // the torch mode listed here is what the case finds when it opens that camera.
        Cams.params(Cams.BACK).set("flash-mode-values", "off,on,torch");
        testCase = new FlashTest(CaseRunner.context());
        run = Cams.started(testCase);
        assertEquals(View.VISIBLE, run.view(R.id.layout_2btn).getVisibility());
        // The tests check the opened camera id and the torch mode only after this surface-created
        // callback has run and the looper is idle.
        Cams.preview(run, true);
    }

    @Test
    public void torchIsOnWhileItAsksThenPasses() {
        assertEquals(Cams.BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Cams.params(Cams.BACK).getFlashMode());
        // A yes answer finishes the case with RESULT_OK; the fails test shows that a no answer
        // records RESULT_FAIL.
        run.answer(true);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TestCaseManager.TEST_CASE.FLASH_TEST));
    }

    @Test
    public void fails() {
        run.answer(false);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TestCaseManager.TEST_CASE.FLASH_TEST));
    }
}
