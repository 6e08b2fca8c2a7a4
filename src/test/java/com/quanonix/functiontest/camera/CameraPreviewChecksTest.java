/*
 * Robolectric tests for the camera checks that show a live preview and wait for the user's
 * verdict, using the CameraStand cameras. run drives one preview check through the full surface
 * lifecycle: created, then answered, then destroyed. It asserts which camera was opened, that it
 * previewed, and that it was released. Separate tests step the white balance modes on the legacy
 * API and watch the camera2 torch flash mode during the flash check.
 */
package com.quanonix.functiontest.camera;

import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.flash.FlashTest;
import com.quanonix.functiontest.testcase.camtest.preview.BackCameraBlackTest;
import com.quanonix.functiontest.testcase.camtest.preview.BackCameraPatternTest;
import com.quanonix.functiontest.testcase.camtest.preview.BackCameraWhiteTest;
import com.quanonix.functiontest.testcase.camtest.preview.FrontCameraBlackTest;
import com.quanonix.functiontest.testcase.camtest.preview.FrontCameraPatternTest;
import com.quanonix.functiontest.testcase.camtest.preview.FrontCameraWhiteTest;
import com.quanonix.functiontest.testcase.camtest.whitebalance.BackCameraWhiteBalanceTest;
import com.quanonix.functiontest.testcase.camtest.whitebalance.FrontCameraWhiteBalanceTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The same three CameraStand shadows as the picture tests: legacy Camera, camera2 device and
 * capture session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStand.Lens.class, CameraStand.Device.class, CameraStand.Torch.class})
public class CameraPreviewChecksTest {
    @Before
    public void setUp() {
        // Puts back two white balance modes, zoom on and no recorded flash mode before each test.
        CameraStand.install();
    }

    private static int run(Class<? extends BaseTestCase> check, TEST_CASE tc, int cameraId, boolean yes) {
        CheckRun run = CheckRun.open(check).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        // tc.name() labels a failing row; id 0 is the back camera and 1 the front one.
        assertEquals(tc.name(), cameraId, ShadowCamera.getLastOpenedCameraId());
        // CameraStand.opened is set inside Lens.open, so it is the camera this check opened.
        assertTrue(shadowOf(CameraStand.opened).isPreviewing());
        assertEquals(View.VISIBLE, run.view(R.id.btn_confirm_yes).getVisibility());
        // The answer is given while the surface is alive; destroying the surface afterwards must
        // release the camera.
        run.answer(yes);
        CameraStand.surface(run, R.id.cam_preview, false);
        assertTrue(shadowOf(CameraStand.opened).isReleased());
        return run.result(tc);
    }

    @Test
    public void previewChecksShowTheirCameraAndTakeTheAnswer() {
        // Each row's answer alone decides its result: true gives RESULT_OK, false gives
        // RESULT_FAIL.
        assertEquals(BaseTestCase.RESULT_OK, run(BackCameraBlackTest.class, TEST_CASE.BACK_CAMERA_BLACK_TEST, 0, true));
        assertEquals(BaseTestCase.RESULT_FAIL, run(BackCameraWhiteTest.class, TEST_CASE.BACK_CAMERA_WHITE_TEST, 0, false));
        assertEquals(BaseTestCase.RESULT_OK, run(BackCameraPatternTest.class, TEST_CASE.BACK_CAMERA_PATTERN_TEST, 0, true));
        assertEquals(BaseTestCase.RESULT_OK, run(FrontCameraBlackTest.class, TEST_CASE.FRONT_CAMERA_BLACK_TEST, 1, true));
        assertEquals(BaseTestCase.RESULT_OK, run(FrontCameraWhiteTest.class, TEST_CASE.FRONT_CAMERA_WHITE_TEST, 1, true));
        assertEquals(BaseTestCase.RESULT_FAIL, run(FrontCameraPatternTest.class, TEST_CASE.FRONT_CAMERA_PATTERN_TEST, 1, false));
    }

    @Test
    public void whiteBalanceStepsThroughTheModes() {
        CheckRun run = CheckRun.open(BackCameraWhiteBalanceTest.class).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        // With the default modes "auto,daylight", the first tap switches to daylight and the
        // second tap goes back to auto.
        run.click(R.id.btn_take_pic);
        assertEquals("White balance: daylight", ((TextView) run.view(R.id.tv_instruction)).getText().toString());
        assertEquals("daylight", CameraStand.opened.getParameters().getWhiteBalance());
        run.click(R.id.btn_take_pic);
        assertEquals("auto", CameraStand.opened.getParameters().getWhiteBalance());
        // The user's yes after stepping through the modes passes the check.
        run.answer(true);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.BACK_CAMERA_WHITE_BALANCE_TEST));

        run = CheckRun.open(FrontCameraWhiteBalanceTest.class).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        // The front variant opens camera 1 and still takes the user's answer.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        run.answer(false);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.FRONT_CAMERA_WHITE_BALANCE_TEST));

        // A camera with a single mode can't show a change: the check ends as not supported.
        CameraStand.whiteBalanceModes = "auto";
        // The single mode is set before the check opens, so the first parameters it reads list
        // only "auto".
        run = CheckRun.open(BackCameraWhiteBalanceTest.class).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        run.click(R.id.btn_take_pic);
        // One tap is enough for the check to end as RESULT_NOT_SUPPORT.
        assertEquals(BaseTestCase.RESULT_NOT_SUPPORT, (int) run.result(TEST_CASE.BACK_CAMERA_WHITE_BALANCE_TEST));
    }

    @Test
    public void flashLightsWhileTheCheckRuns() {
        CheckRun run = CheckRun.open(FlashTest.class).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        // The flash check drives the torch through camera2: Torch records the FLASH_MODE of each
        // repeating request, which must be TORCH while previewing.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) CameraStand.flashMode);
        run.answer(true);
        CameraStand.surface(run, R.id.cam_preview, false);
        // After the surface is destroyed, the last repeating request must have set the flash mode
        // to OFF.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) CameraStand.flashMode);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.FLASH_TEST));

        // Here no surface is ever created, and a "no" still fails the check.
        assertEquals(BaseTestCase.RESULT_FAIL,
                (int) CheckRun.open(FlashTest.class).start().answer(false).result(TEST_CASE.FLASH_TEST));
    }
}
