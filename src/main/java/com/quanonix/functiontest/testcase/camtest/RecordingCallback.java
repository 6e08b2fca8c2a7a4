/*
 * Receives the file holding a finished video recording.
 */
package com.quanonix.functiontest.testcase.camtest;

import java.io.File;

public interface RecordingCallback {
    public void onVideoRecorded(final File videoFile);
}
