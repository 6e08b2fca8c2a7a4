/*
 * Stand-in for tess-two's TessBaseAPI (its native libraries are Android builds that don't load on
 * this JVM): only the members TessEngine calls, handing the work to Debian's tesseract command.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    private String mDataPath;
    private String mLanguage;
    private File mImage;

    /** Uses datapath/tessdata when it holds trained data, else the system's own. */
    public boolean init(String datapath, String language) {
        mDataPath = new File(datapath, "tessdata").isDirectory() ? datapath + "/tessdata" : null;
        mLanguage = language;
        return true;
    }

    public void setImage(Bitmap bitmap) {
        try {
            mImage = File.createTempFile("tess", ".png");
            try (FileOutputStream out = new FileOutputStream(mImage)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page's hOCR, or null when tesseract can't run. */
    public String getHOCRText(int page) {
        ProcessBuilder pb = mDataPath == null
                ? new ProcessBuilder("tesseract", mImage.getPath(), "stdout", "-l", mLanguage, "hocr")
                : new ProcessBuilder("tesseract", mImage.getPath(), "stdout", "--tessdata-dir", mDataPath, "-l", mLanguage, "hocr");
        try {
            Process process = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String hocr;
            try (InputStream in = process.getInputStream()) {
                hocr = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return process.waitFor() == 0 ? hocr : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    public void end() {
        if (mImage != null) {
            mImage.delete();
        }
    }
}
