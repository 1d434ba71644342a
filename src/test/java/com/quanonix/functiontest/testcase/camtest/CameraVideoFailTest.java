/*
 * Robolectric tests that a back-camera video case fails without any answer when recording cannot
 * happen. The first test registers no camcorder profile; the second registers one but uses a
 * recorder whose start throws. Each test moves the clock on 4.1 s, past the countdown, and expects
 * the case to be finished with RESULT_FAIL.
 */
package com.quanonix.functiontest.testcase.camtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.quanonix.functiontest.testcase.camtest.video.BackCameraVideoTest;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/** A video case whose camera cannot record fails by itself after the countdown. */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoFailTest {
    @Test
    public void failsByItselfWhenTheCameraCannotRecord() {
        Cams.setUp();
        CaseRunner run = Cams.started(new BackCameraVideoTest(CaseRunner.context()));
        Cams.preview(run, true);
        // No profile was added for this camera, so recording cannot begin once the countdown ends.
        run.advance(4100);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TestCaseManager.TEST_CASE.BACK_CAMERA_VIDEO_TEST));
    }

    /** A recorder that will not start, with the profile's setup or with the fallback one. */
    @Implements(MediaRecorder.class)
    public static class RefusingRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Thrown on every start call, which the case has to turn into a failure.
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = RefusingRecorder.class)
    public void failsByItselfWhenTheRecorderWillNotStart() {
        Cams.setUp();
        // Clears the shared media singleton so this case builds its recorder under the refusing
        // shadow rather than reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(MediaItemSingleton.class, "instance", null);
        // Registers a low-quality profile for the back camera so the case gets as far as calling
        // start.
        ShadowCamcorderProfile.addProfile(Cams.BACK, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(5, CamcorderProfile.QUALITY_LOW, 1, 2, 1000, 15, 320, 240, 3, 1000, 8000, 1));
        CaseRunner run = Cams.started(new BackCameraVideoTest(CaseRunner.context()));
        Cams.preview(run, true);
        run.advance(4100);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TestCaseManager.TEST_CASE.BACK_CAMERA_VIDEO_TEST));
    }
}
