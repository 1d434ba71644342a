/*
 * Contract for camera back ends, which get preview surface callbacks, set up a camera for a test
 * case while reporting through a callback, and run advanced camera test items.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.view.SurfaceHolder;

import com.quanonix.functiontest.testcase.camtest.adv.BaseCameraAdvTest;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public abstract class BaseCameraHandler implements SurfaceHolder.Callback {
    public abstract void startAdvTest(TestCaseManager.TEST_CASE testCase, BaseCameraAdvTest.eAdvCamItems advCamItems, AutoFitSurfaceView surfaceView);
    public abstract void initCamera(TestCaseManager.TEST_CASE cam_case, AutoFitSurfaceView surfaceView, initCameraCallback cb);
}
