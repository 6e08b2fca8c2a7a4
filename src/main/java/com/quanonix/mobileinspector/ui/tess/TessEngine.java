/*
 * Shares one engine through Generate(). Each detectText call builds a new TessBaseAPI with the
 * "eng" data in the app's files directory, reads the bitmap and returns the hOCR of page 0. It
 * ends the API before returning.
 */
package com.quanonix.mobileinspector.ui.tess;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

/**
 * Runs Tesseract over a bitmap and gives back its hOCR, which ImeiParser reads.
 */
public class TessEngine {
    private static final String LANGUAGE = "eng";
    private static TessEngine sEngine;

    public static synchronized TessEngine Generate() {
        if (sEngine == null) {
            sEngine = new TessEngine();
        }
        return sEngine;
    }

    public String detectText(Bitmap bitmap, Context context) {
        TessBaseAPI tessBaseAPI = new TessBaseAPI();
        tessBaseAPI.init(context.getFilesDir().getAbsolutePath(), LANGUAGE);
        tessBaseAPI.setImage(bitmap);
        String hocr = tessBaseAPI.getHOCRText(0);
        tessBaseAPI.end();
        return hocr;
    }
}
