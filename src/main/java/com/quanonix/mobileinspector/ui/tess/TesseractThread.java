/*
 * Runs text detection on a stored bitmap as a Runnable: with no bitmap and a callback it calls
 * fail and returns, otherwise it passes the text from TessEngine.Generate().detectText(bitmap,
 * context) to succeed.
 */
package com.quanonix.mobileinspector.ui.tess;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * TesseractThread
 */
public class TesseractThread implements Runnable {
    private Bitmap mBitmap;
    private TesseractCallback mCallback;
    private Context mContext;

    public TesseractThread(Bitmap bitmap,TesseractCallback tesseractCallback,Context context) {
        super();
        mBitmap = bitmap;
        mCallback = tesseractCallback;
        mContext = context;
    }

    public void run() {
        if (mBitmap == null) {
            if (mCallback != null) {
                mCallback.fail();
                return;
            }
        }
        mCallback.succeed(TessEngine.Generate().detectText(mBitmap,mContext));
    }

}
