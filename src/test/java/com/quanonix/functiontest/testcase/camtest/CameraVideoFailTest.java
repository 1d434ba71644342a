package com.quanonix.functiontest.testcase.camtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanonix.functiontest.testcase.camtest.video.BackCameraVideoTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A video case whose camera has no recording profile fails by itself after the countdown. */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoFailTest {
    @Test
    public void failsByItselfWhenTheCameraCannotRecord() {
        Cams.setUp();
        CaseRunner run = Cams.started(new BackCameraVideoTest(CaseRunner.context()));
        Cams.preview(run, true);
        run.advance(4100);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TestCaseManager.TEST_CASE.BACK_CAMERA_VIDEO_TEST));
    }
}
