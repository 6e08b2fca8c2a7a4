/*
 * Checks that ImeiActivity, once the user agrees and returns from the device-info settings, fills
 * the IMEI field and OCR_DEVICE_ID from text read off a saved screenshot. The field stays empty
 * when the image holds no IMEI or no image exists. A direct ImeiParser case covers hOCR with the
 * letter O in a digit position.
 */
package com.quanonix.mobileinspector.ocr;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.app.AppPreferences;
import com.quanonix.mobileinspector.ui.ImeiActivity;
import com.quanonix.mobileinspector.ui.tess.ImeiParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The IMEI read by OCR from the newest screenshot, as ImeiFragment does it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeiOcrTest {

    @Test
    public void imeiIsReadFromTheNewestScreenshot() throws Exception {
        // The number is drawn on its own line below the IMEI label, yet it still reaches both the
        // field and the preference.
        ImeiActivity activity = agreeAndComeBack("Device info", "IMEI", "490154203237518");
        assertEquals("490154203237518", ((EditText) activity.findViewById(R.id.imei)).getText().toString());
        assertEquals("490154203237518", AppPreferences.get(activity, AppPreferences.PREF.OCR_DEVICE_ID, ""));
    }

    @Test
    public void screenshotWithoutImeiLeavesTheFieldForTyping() throws Exception {
        ImeiActivity activity = agreeAndComeBack("Device info", "Model", "Pixel");
        assertEquals("", ((EditText) activity.findViewById(R.id.imei)).getText().toString());
    }

    @Test
    public void noScreenshotLeavesTheFieldForTyping() throws Exception {
        ImeiActivity activity = agreeAndComeBack();
        assertEquals("", ((EditText) activity.findViewById(R.id.imei)).getText().toString());
    }

    @Test
    public void letterOReadInTheImeiAfterTheLabelCountsAsZero() {
        String hocr = "<div class='ocr_page'>\n <span class='ocr_line'>\n"
                + "  <span class='ocrx_word'>IMEI</span>\n"
                + "  <span class='ocrx_word'>49O154203237518</span>\n </span>\n</div>";
        // The O inside the number becomes 0, turning 49O154203237518 into the expected 15 digits.
        assertEquals("490154203237518", new ImeiParser().parse(hocr));
    }

    /**
     * Draws a device-info screenshot (saves none when given no lines), answers Yes, leaves for the
     * settings and comes back.
     */
    private static ImeiActivity agreeAndComeBack(String... lines) throws Exception {
        // Line i is drawn at x 20 and y 60 + 70 × i, so three lines sit at 60, 130 and 200, inside
        // the 300-pixel height. NATIVE graphics mode makes these real pixels that tesseract can
        // read.
        Bitmap shot = Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(28);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 20, 60 + 70 * i, paint);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        dir.mkdirs();
        if (lines.length > 0) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "Screenshot_1.png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        ActivityController<ImeiActivity> controller = Robolectric.buildActivity(ImeiActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.DEVICE_INFO_SETTINGS",
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Pausing through to resume again stands for coming back from settings. The latest dialog
        // after that return is the loading dialog watched below.
        controller.pause().stop().restart().start().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Polls up to 300 times, 100 ms apart (about 30 seconds), idling the main looper so posted
        // work can close the loading dialog.
        for (int i = 0; i < 300 && loading.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(loading.isShowing());
        return controller.get();
    }
}
