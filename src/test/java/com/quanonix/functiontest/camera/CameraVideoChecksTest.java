/*
 * Robolectric tests for the video recording checks on the back and front cameras. setUp installs
 * CameraStand, adds a low-quality camcorder profile for cameras 0 and 1, and makes every media
 * source report a 5000 ms duration. record walks one run through the countdown and recording,
 * fires the recorder's max-duration event, and starts playback by creating the video surface. The
 * tests cover answers, the retry offered only by the second video checks, and failure when no
 * recording profile exists.
 */
package com.quanonix.functiontest.camera;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.video.BackCameraVideoTest;
import com.quanonix.functiontest.testcase.camtest.video.BackCameraVideoTest2;
import com.quanonix.functiontest.testcase.camtest.video.FrontCameraVideoTest;
import com.quanonix.functiontest.testcase.camtest.video.FrontCameraVideoTest2;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStand.Lens.class, CameraStand.Device.class, CameraStand.Torch.class})
public class CameraVideoChecksTest {
    // The same singleton recorder the checks use, so its shadow can be inspected and its info
    // listener called from the test.
    private final MediaRecorder recorder = MediaItemSingleton.getInstance().getMediaRecorder();

    @Before
    public void setUp() {
        CameraStand.install();
        for (int id = 0; id < 2; id++) {
            // One QUALITY_LOW profile for each of camera ids 0 and 1.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
                    5, CamcorderProfile.QUALITY_LOW, 1, 2, 192000, 15, 176, 144, 3, 12200, 8000, 1));
        }
        // Every data source reports a 5000 ms duration and 0 ms preparation delay, so playback can
        // start without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Counts down 3, 2, 1, 0 a second apart, records until the recorder reports its limit, then
     * plays the video back.
     */
    private CheckRun record(CheckRun run, int cameraId, int seconds) {
        assertEquals("3", ((TextView) run.view(R.id.tv_countdown)).getText().toString());
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
        // At 3900 ms the countdown (3, 2, 1, 0 a second apart) shows "0"; 200 ms more, at 4100 ms,
        // recording must have begun.
        run.advance(3900);
        assertEquals("0", ((TextView) run.view(R.id.tv_countdown)).getText().toString());
        run.advance(200);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The check caps the recording at seconds × 1000 ms: 5000 for the first video checks and
        // 4000 for the second.
        assertEquals(seconds * 1000, shadowOf(recorder).getMaxDuration());
        assertEquals("Recording", ((TextView) run.view(R.id.tv_action)).getText().toString());
        run.advance(seconds * 1000);
        // The shadow recorder does not stop by itself, so the limit event is sent by hand and the
        // looper is idled to let the check react.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        run.idle();
        // Creating the playback surface must start the shared video player.
        CameraStand.surface(run, R.id.cam_video, true);
        assertTrue(MediaItemSingleton.getInstance().getVideoPlayer().isPlaying());
        return run;
    }

    private CheckRun start(Class<? extends BaseTestCase> check) {
        CheckRun run = CheckRun.open(check).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        return run;
    }

    @Test
    public void videoChecksRecordPlayBackAndTakeTheAnswer() {
        // Each row records for its check's length, then its answer decides the result.
        assertEquals(BaseTestCase.RESULT_OK, (int) record(start(BackCameraVideoTest.class), 0, 5)
                .answer(true).result(TEST_CASE.BACK_CAMERA_VIDEO_TEST));
        assertEquals(BaseTestCase.RESULT_FAIL, (int) record(start(FrontCameraVideoTest.class), 1, 5)
                .answer(false).result(TEST_CASE.FRONT_CAMERA_VIDEO_TEST));
        assertEquals(BaseTestCase.RESULT_OK, (int) record(start(BackCameraVideoTest2.class), 0, 4)
                .answer(true).result(TEST_CASE.BACK_CAMERA_VIDEO_TEST2));
        assertEquals(BaseTestCase.RESULT_OK, (int) record(start(FrontCameraVideoTest2.class), 1, 4)
                .answer(true).result(TEST_CASE.FRONT_CAMERA_VIDEO_TEST2));
    }

    @Test
    public void onlyTheSecondVideoChecksOfferARetry() {
        CheckRun run = record(start(BackCameraVideoTest.class), 0, 5);
        // The first video checks hide the middle (retry) button.
        assertEquals(View.GONE, run.view(R.id.btn_confirm_middle).getVisibility());

        // The user watches the playback a moment before tapping Retry.
        run = record(start(FrontCameraVideoTest2.class), 1, 4).advance(2000).click(R.id.btn_confirm_middle);
        assertEquals(View.VISIBLE, run.view(R.id.cam_preview).getVisibility());
        record(run, 1, 4).answer(true);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.FRONT_CAMERA_VIDEO_TEST2));
    }

    @Test
    public void aCameraWithoutARecordingProfileFails() {
        // With no profiles registered, the check fails by itself once the 4100 ms countdown has
        // passed.
        ShadowCamcorderProfile.reset();
        CheckRun run = start(BackCameraVideoTest.class).advance(4100);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.BACK_CAMERA_VIDEO_TEST));
    }
}
