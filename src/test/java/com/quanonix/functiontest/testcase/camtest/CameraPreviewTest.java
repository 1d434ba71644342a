/*
 * Parameterized Robolectric tests for the six preview cases, each loaded by class name from the
 * preview subpackage with the camera id it must open. setUp starts the case and creates its
 * preview surface. One test checks that the expected camera previews on the case's own surface
 * with the flash off and that a yes passes. The other destroys the surface, checks that the camera
 * is released and that a no fails. No JPEG camera shadow is configured here, since no picture is
 * taken.
 */
package com.quanonix.functiontest.testcase.camtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Collection;

/** The six preview cases: the right camera previews on the case's surface while it asks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CameraPreviewTest {
    private final String name;
    private final int cameraId;

    public CameraPreviewTest(String name, int cameraId) {
        this.name = name;
        this.cameraId = cameraId;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> cases() {
        return Arrays.asList(new Object[][]{
                {"FrontCameraBlackTest", Cams.FRONT}, {"FrontCameraPatternTest", Cams.FRONT},
                {"FrontCameraWhiteTest", Cams.FRONT}, {"BackCameraBlackTest", Cams.BACK},
                {"BackCameraPatternTest", Cams.BACK}, {"BackCameraWhiteTest", Cams.BACK}});
    }

    private BaseCameraTest testCase;
    private CaseRunner run;

    @Before
    public void setUp() throws Exception {
        Cams.setUp();
        testCase = (BaseCameraTest) Class.forName(getClass().getPackage().getName() + ".preview." + name)
                .getConstructor(Context.class).newInstance(CaseRunner.context());
        run = Cams.started(testCase);
        Cams.preview(run, true);
    }

    @Test
    public void previewsTheCaseCameraThenPasses() {
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Cams.shadow(testCase).isPreviewing());
        // The preview must go to the cam_preview surface itself, compared by identity.
        assertSame(((SurfaceView) run.view(R.id.cam_preview)).getHolder(), Cams.shadow(testCase).getPreviewDisplay());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, testCase.camera.getParameters().getFlashMode());
        // Preview cases are judged with the two-button layout.
        assertEquals(View.VISIBLE, run.view(R.id.layout_2btn).getVisibility());
        run.answer(true);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(testCase.getEnum()));
    }

    @Test
    public void releasesTheCameraWithTheSurfaceAndFails() {
        // Taken before the surface goes, because the case's camera field is null afterwards.
        ShadowCamera camera = Cams.shadow(testCase);
        Cams.preview(run, false);
        assertTrue(camera.isReleased());
        // The case drops its camera along with the surface, and answering still works without it.
        assertNull(testCase.camera);
        run.answer(false);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(testCase.getEnum()));
    }
}
