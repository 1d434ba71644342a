/*
 * Parameterized Robolectric tests for the four video cases, each loaded by class name from the
 * video subpackage with its camera id and the profile duration in seconds. startWithProfile
 * registers a camcorder profile with that duration, starts the case and creates its preview
 * surface. recordAndPlay then checks the countdown, the recording on the case's camera, the stop
 * at the duration limit and playback on the video surface. Only cases whose names end in 2 offer a
 * retry, which runs the whole record-and-play cycle again.
 */
package com.quanonix.functiontest.testcase.camtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;

/** The four video cases: a countdown, a recording with the case's camera, then its playback. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CameraVideoTest {
    private final String name;
    private final int cameraId;
    /**
     * Profile duration; the recorder's maximum duration must be this times 1000 ms, so 5 gives
     * 5000.
     */
    private final int seconds;

    public CameraVideoTest(String name, int cameraId, int seconds) {
        this.name = name;
        this.cameraId = cameraId;
        this.seconds = seconds;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> cases() {
        return Arrays.asList(new Object[][]{
                {"FrontCameraVideoTest", Cams.FRONT, 5}, {"FrontCameraVideoTest2", Cams.FRONT, 4},
                {"BackCameraVideoTest", Cams.BACK, 5}, {"BackCameraVideoTest2", Cams.BACK, 4}});
    }

    private BaseCameraTest testCase;
    private CaseRunner run;

    @Before
    public void setUp() throws Exception {
        Cams.setUp();
        // Every data source reports a 1000 ms duration, so the shadow player can prepare and play
        // the recording.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Resets the shared media singleton so each test gets its own recorder and player.
        ReflectionHelpers.setStaticField(MediaItemSingleton.class, "instance", null);
        testCase = (BaseCameraTest) Class.forName(getClass().getPackage().getName() + ".video." + name)
                .getConstructor(Context.class).newInstance(CaseRunner.context());
    }

    private void startWithProfile() {
        // The first argument of createProfile is the duration, taken from the seconds parameter.
        ShadowCamcorderProfile.addProfile(cameraId, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(seconds, CamcorderProfile.QUALITY_LOW, 1, 2, 1000, 15, 320, 240, 3, 1000, 8000, 1));
        run = Cams.started(testCase);
        Cams.preview(run, true);
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
    }

    /** After the 3 s countdown the case's camera records; at its limit the video plays back. */
    private void recordAndPlay() {
        assertEquals("3", ((TextView) run.view(R.id.tv_countdown)).getText().toString());
        // Moves 4.1 s on, past the countdown that starts at 3, so recording has begun.
        run.advance(4100);
        MediaRecorder recorder = MediaItemSingleton.getInstance().getMediaRecorder();
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertSame(testCase.camera, shadow.getCamera());
        assertEquals(seconds * 1000, shadow.getMaxDuration());
        // Simulates the recorder reaching its duration limit, which ends the recording.
        shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // Runs the work posted by the info listener before the result buttons are checked.
        run.idle();
        assertEquals(View.VISIBLE, run.view(R.id.layout_2btn).getVisibility());
        ShadowCamera camera = Cams.shadow(testCase);
        // Destroying the preview surface must release the camera before playback.
        Cams.preview(run, false);
        assertTrue(camera.isReleased());
        // Playback starts once the cam_video surface exists.
        Cams.surface(run, R.id.cam_video, true);
        assertTrue(MediaItemSingleton.getInstance().getVideoPlayer().isPlaying());
    }

    @Test
    public void recordsAndPlaysBackThenPasses() {
        startWithProfile();
        recordAndPlay();
        run.answer(true);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(testCase.getEnum()));
    }

    @Test
    public void retryRecordsAgainWhereOfferedThenFails() {
        startWithProfile();
        recordAndPlay();
        // Only the cases whose names end in 2 show btn_retry.
        boolean offered = name.endsWith("2");
        assertEquals(offered ? View.VISIBLE : View.GONE, run.view(R.id.btn_retry).getVisibility());
        if (offered) {
            run.click(R.id.btn_retry);
            // Retry stops playback before recording again.
            assertFalse(MediaItemSingleton.getInstance().getVideoPlayer().isPlaying());
            // The retry needs the preview surface back so the camera can reopen.
            Cams.preview(run, true);
            recordAndPlay();
        }
        run.answer(false);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(testCase.getEnum()));
    }
}
