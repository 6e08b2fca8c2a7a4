/*
 * Robolectric tests that open each audio check through CheckRun. They drive the check with headset
 * plug broadcasts, hand-fired recorder info events and main-looper time, then read the result
 * TestActivity returned. The player and recorder in MediaItemSingleton are process-wide, so state
 * can carry from one test to the next. Helpers answer the back-key dialogs (skip, exit), bring the
 * headset check to its first confirm, and poll for conditions that background threads set.
 */
package com.quanonix.functiontest.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.headsettest.HeadsetTest;
import com.quanonix.functiontest.testcase.mediatest.LoudspeakerTest;
import com.quanonix.functiontest.testcase.mediatest.MainMicLoopbackTest2;
import com.quanonix.functiontest.testcase.mediatest.MainMicRecordTest;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loudspeaker, microphone and headset checks: the tone plays, the microphone records and plays back. */
@RunWith(RobolectricTestRunner.class)
public class AudioChecksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is Robolectric's shadowed AudioManager, so the tests can set the wired-headset flag and
     * stream volumes without a device.
     */
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void mediaPlays() {
        // Every clip the device is given plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The recorder is shared for the whole process: forget an earlier test's listener.
        MediaItemSingleton.getInstance().getMediaRecorder().setOnInfoListener(null);
    }

    @Test
    public void loudspeakerPlaysTheToneAtFullVolume() {
        CheckRun run = CheckRun.open(LoudspeakerTest.class).start();
        // The player starts on a background thread, so the test polls rather than idling once.
        waitFor(run, () -> MediaItemSingleton.getInstance().getMediaPlayer().isPlaying());
        // Checks that the check raised music volume to the stream maximum before the tone.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(BaseTestCase.RESULT_OK, (int) run.answer(true).result(TEST_CASE.LOUDSPEAKER));
    }

    @Test
    public void loudspeakerWaitsForTheHeadsetAndFailsOnTimeout() {
        // With a headset reported as plugged in, the check holds off playing until it is
        // unplugged.
        audio.setWiredHeadsetOn(true);
        CheckRun run = CheckRun.open(LoudspeakerTest.class).start();
        assertTrue(!MediaItemSingleton.getInstance().getMediaPlayer().isPlaying());
        audio.setWiredHeadsetOn(false);
        // A "state" of 0 marks an unplug. The flag is cleared before the broadcast so the check
        // sees no headset either way.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(run, () -> MediaItemSingleton.getInstance().getMediaPlayer().isPlaying());
        // 31000 ms with no answer ends the check; the assertion expects RESULT_FAIL.
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.advance(31000).result(TEST_CASE.LOUDSPEAKER));
    }

    @Test
    public void mainMicrophoneRecordsThenPlaysBack() {
        CheckRun run = CheckRun.open(MainMicRecordTest.class).start();
        // 4000 ms lets the countdown pass before recording begins.
        run.advance(4000);
        MediaRecorder recorder = MediaItemSingleton.getInstance().getMediaRecorder();
        waitFor(run, () -> shadowOf(recorder).getInfoListener() != null);
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        // Firing MAX_DURATION_REACHED through the listener ends the recording without waiting for
        // real time.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        waitFor(run, () -> run.view(R.id.lo_confirm).getVisibility() == View.VISIBLE);
        // After No, 600 ms lets the delayed step run before the result is read.
        run.answer(false).advance(600);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.MAIN_MIC_TEST));
    }

    @Test
    public void loopbackPlaysTheMicrophoneBack() {
        CheckRun run = CheckRun.open(MainMicLoopbackTest2.class).start();
        run.advance(4000);
        MediaRecorder recorder = MediaItemSingleton.getInstance().getMediaRecorder();
        waitFor(run, () -> shadowOf(recorder).getInfoListener() != null);
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        waitFor(run, () -> run.view(R.id.lo_confirm).getVisibility() == View.VISIBLE);
        // This is the same flow as the microphone test, but a Yes here records RESULT_OK.
        run.answer(true).advance(600);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.MAIN_MIC_LOOPBACK_TEST));
    }

    @Test
    public void headsetPlugRecordPlayAndUnplug() {
        CheckRun run = recordOnHeadset();
        run.answer(true);
        // The first Yes enables the record status view; the check then plays the recording back
        // and shows its confirm again.
        assertTrue(run.view(R.id.view_play_record_status).isEnabled());
        waitFor(run, () -> run.view(R.id.lo_confirm).getVisibility() == View.VISIBLE);
        run.answer(true);
        assertTrue(run.view(R.id.view_play_audio_status).isEnabled());
        // Unplugging after the second Yes completes the check; 600 ms lets the result be recorded.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        run.advance(600);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.HEADSET_TEST));
    }

    @Test
    public void exitingLeavesVolumeAndPlayerAsTheyWere() {
        // Leaving the loudspeaker check from its start page keeps the tester's volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        exit(CheckRun.open(LoudspeakerTest.class));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Leaving the headset check while it plays the recording back stops the clip.
        CheckRun run = recordOnHeadset();
        exit(run);
        assertFalse(MediaItemSingleton.getInstance().getMediaPlayer().isPlaying());
    }

    @Test
    public void microphoneCheckWaitingForTheHeadsetClosesOnExit() {
        audio.setWiredHeadsetOn(true);
        CheckRun run = CheckRun.open(MainMicRecordTest.class).start();
        exit(run);
        // The lifecycle is run to destroy, as Android would do after a finish; finished() then
        // shows that exit had finished the activity.
        run.controller.pause().stop().destroy();
        assertTrue(run.finished());
    }

    @Test
    public void microphoneChecksSkippedBeforeRecordingStayStopped() {
        // Both microphone checks go through the same waiting and countdown stages, and each is
        // judged by its own recording prompt.
        skippedBeforeRecordingStaysStopped(MainMicRecordTest.class, R.string.mic_action1);
        skippedBeforeRecordingStaysStopped(MainMicLoopbackTest2.class, R.string.mic_loopback_action1);
    }

    /**
     * recording is the id of the text tv_action shows while recording; the asserts require that it
     * never shows.
     */
    private void skippedBeforeRecordingStaysStopped(Class<? extends BaseTestCase> check, int recording) {
        // Skipped while it waits for the headset to come out: unplugging it records nothing.
        audio.setWiredHeadsetOn(true);
        CheckRun run = CheckRun.open(check).start();
        skip(run);
        audio.setWiredHeadsetOn(false);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // In the unskipped tests, recording has begun within this same 4000 ms.
        assertNotEquals(context.getString(recording), action(run.advance(4000)));

        // Skipped during the countdown: leaving the app and coming back records nothing.
        run = CheckRun.open(check).start();
        skip(run);
        // Pause then resume acts as leaving the app and coming back during the countdown.
        run.controller.pause().resume();
        assertNotEquals(context.getString(recording), action(run.advance(4000)));
    }

    private static String action(CheckRun run) {
        return ((TextView) run.view(R.id.tv_action)).getText().toString();
    }

    /** Back, then Skip and Yes in the dialogs that ask. */
    private static void skip(CheckRun run) {
        run.activity.onBackPressed();
        run.idle();
        // After the first click, getLatestAlertDialog returns the second dialog, so the same call
        // answers both.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
    }

    /** Back, then Exit in the dialog that asks. */
    /** Starts the headset check, plugs a headset in and lets the recording run to its end. */
    private CheckRun recordOnHeadset() {
        // A "microphone" of 1 reports a headset that has a mic.
        CheckRun run = CheckRun.open(HeadsetTest.class).start();
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        run.advance(4000);
        MediaRecorder recorder = MediaItemSingleton.getInstance().getMediaRecorder();
        waitFor(run, () -> shadowOf(recorder).getInfoListener() != null);
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        waitFor(run, () -> run.view(R.id.lo_confirm).getVisibility() == View.VISIBLE);
        return run;
    }

    private static void exit(CheckRun run) {
        // Back is sent as a key down and up pair through dispatchKeyEvent, as a real key press
        // would be.
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run.idle();
        // Exit is the dialog's negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.idle();
    }

    /** Background tasks (the player's and recorder's preparation) run on their own threads. */
    private static void waitFor(CheckRun run, java.util.function.BooleanSupplier condition) {
        // Up to 100 polls 50 ms apart, about five seconds, before giving up.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling after each sleep runs whatever the background thread has posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the last poll fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
