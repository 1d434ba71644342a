/*
 * Camera events for a handler's user: surface creation and destruction must be handled; updates
 * and errors default to no-ops.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.hardware.Camera;

public abstract class initCameraCallback {
    public abstract void onSurfaceCreated(Camera camera);
    public abstract void onSurfaceDestroyed();
    public void onSurfaceUpdated(Camera.Parameters parameters) {
    }
    public void onCameraError() {
    }
}
