package com.quanonix.mobileinspector.ui.tess;

/**
 * Tesseract Callback
 */
public interface TesseractCallback {
    /**
     * Call when the tesseract execution is successful.
     * @param detectText The text detected by Tesseract.
     */
    void succeed(String detectText);

    /**
     * Call when the tesseract execution failed.
     */
    void fail();
}
