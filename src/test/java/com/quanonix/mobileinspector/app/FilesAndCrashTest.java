/*
 * Checks the two ways the app empties its four working files, and that an uncaught exception leads
 * to the error screen with a written report. fill writes one character into each file first, so a
 * zero length afterwards shows that something emptied it. File.length also gives 0 for a missing
 * file, so assertEmptied accepts deleted files as well.
 */
package com.quanonix.mobileinspector.app;

import android.content.Context;
import android.content.Intent;

import com.quanonix.mobileinspector.filesystem.FileAccess;
import com.quanonix.mobileinspector.filesystem.FileReceiver;
import com.quanonix.mobileinspector.ui.HandleErrorActivity;
import com.quanonix.mobileinspector.ui.InitFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesAndCrashTest {
    private static final String[] FILES = {FileAccess.RESULT_FILE, FileAccess.CONFIGURE_FILE,
            FileAccess.TEMP_FILE, FileAccess.EXCEPTION_FILE};
    private final Context context = RuntimeEnvironment.getApplication();

    private void fill() throws Exception {
        for (String name : FILES) {
            FileAccess.writeFile(context, name, "x");
        }
    }

    private void assertEmptied() {
        for (String name : FILES) {
            assertEquals(name, 0, new File(context.getFilesDir(), name).length());
        }
    }

    @Test
    public void initFileActivityAndFileReceiverEmptyTheFiles() throws Exception {
        fill();
        // Only create() is run, and by then the files must be emptied and the activity must
        // already be finishing.
        assertTrue(Robolectric.buildActivity(InitFileActivity.class).create().get().isFinishing());
        assertEmptied();

        fill();
        // The broadcast is delivered through the main looper, so Flow.idle has to run before the
        // files are checked.
        context.sendBroadcast(new Intent(FileReceiver.ACTION_INIT_FILE));
        Flow.idle();
        assertEmptied();
    }

    @Test
    public void crashOpensTheErrorReport() throws Exception {
        // The exception is thrown on another thread so that it reaches the default
        // uncaught-exception handler instead of failing the test. join waits until that handler
        // has run.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HandleErrorActivity.class.getName(), started.getComponent().getClassName());

        // Setting up the error activity with the started intent writes the report file and shows a
        // dialog.
        Robolectric.buildActivity(HandleErrorActivity.class, started).setup();
        String report = new String(Files.readAllBytes(new File(context.getFilesDir(), FileAccess.EXCEPTION_FILE).toPath()));
        // The report must begin with the platform level, followed by the device line, and must
        // carry the app version line.
        assertTrue(report, report.startsWith("Android version: 35\nDevice: ") && report.contains("App version: 1\n"));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
