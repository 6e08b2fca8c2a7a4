package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;

public class CameraHandler {
    private static final String TAG = "CameraHandler";
    private BaseCameraHandler mHandler = null;
    /**
     * Every instance builds a new CameraHandler2; no other type is chosen.
     */
    public CameraHandler(Context mContext) {
        mHandler = new CameraHandler2(mContext);
    }

    public BaseCameraHandler getHandler() {
        return mHandler;
    }

}
