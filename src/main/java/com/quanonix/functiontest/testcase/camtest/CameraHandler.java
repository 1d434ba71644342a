/*
 * Creates one CameraHandler1 per instance from the given Context and exposes it as the
 * BaseCameraHandler that camera tests use.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;

public class CameraHandler {
    private static final String TAG = CameraHandler.class.getSimpleName();
    private BaseCameraHandler mHandler = null;
    public CameraHandler(Context context) {
        mHandler = new CameraHandler1(context);
    }
    public BaseCameraHandler getHandler(){
        return mHandler;
    }
}
