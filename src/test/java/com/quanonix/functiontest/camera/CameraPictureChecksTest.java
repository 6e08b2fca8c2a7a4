/*
 * Robolectric tests for the camera checks that take a picture, run against the CameraStand cameras
 * that setUp resets before each test. shoot opens a check, reports its preview surface as created
 * and taps Take picture. capture then asserts which camera was opened and that the picture is on
 * screen before it answers. The tests cover the six capture checks, retaking a picture, the
 * multi-item advanced checks on both cameras, and a back camera mounted at 0 degrees.
 */
package com.quanonix.functiontest.camera;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.adv.BackCameraAdvTest;
import com.quanonix.functiontest.testcase.camtest.adv.FrontCameraAdvTest;
import com.quanonix.functiontest.testcase.camtest.capture.BackCameraBlackCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.BackCameraPatternCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.BackCameraWhiteCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.FrontCameraBlackCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.FrontCameraPatternCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.FrontCameraWhiteCaptureTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * These shadows replace the legacy Camera, the camera2 device and the capture session with
 * CameraStand's versions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStand.Lens.class, CameraStand.Device.class, CameraStand.Torch.class})
public class CameraPictureChecksTest {
    @Before
    public void setUp() {
        // Resets CameraStand's static knobs and registers camera 0 (back) and camera 1 (front)
        // before every test, since that state outlives a test.
        CameraStand.install();
    }

    /** Opens the check, lets its surface come up and takes a picture. */
    private static CheckRun shoot(Class<? extends BaseTestCase> check) {
        // surface runs the preview holder's callbacks and idles the looper, so the camera is open
        // and previewing before the shutter tap.
        CheckRun run = CheckRun.open(check).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        return run.click(R.id.btn_take_pic);
    }

    private static int capture(Class<? extends BaseTestCase> check, TEST_CASE tc, int cameraId, boolean yes) {
        CheckRun run = shoot(check);
        // tc.name() is the assertion message, so a failing row names its case; 0 is the back
        // camera and 1 the front one, as CameraStand registers them.
        assertEquals(tc.name(), cameraId, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, run.view(R.id.cam_pic).getVisibility());
        // Lens.takePicture hands the JPEG to the callback at once, so the picture view must
        // already be visible when the answer is tapped.
        return run.click(yes ? R.id.btn_confirm3_yes : R.id.btn_confirm3_no).result(tc);
    }

    @Test
    public void captureChecksShowThePictureAndTakeTheAnswer() {
        // Each row's answer decides its result: yes gives RESULT_OK and no gives RESULT_FAIL,
        // whatever the camera.
        assertEquals(BaseTestCase.RESULT_OK, capture(BackCameraBlackCaptureTest.class, TEST_CASE.BACK_CAMERA_BLACK_CAPTURE_TEST, 0, true));
        assertEquals(BaseTestCase.RESULT_FAIL, capture(BackCameraWhiteCaptureTest.class, TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST, 0, false));
        assertEquals(BaseTestCase.RESULT_OK, capture(BackCameraPatternCaptureTest.class, TEST_CASE.BACK_CAMERA_PATTERN_CAPTURE_TEST, 0, true));
        assertEquals(BaseTestCase.RESULT_OK, capture(FrontCameraBlackCaptureTest.class, TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST, 1, true));
        assertEquals(BaseTestCase.RESULT_FAIL, capture(FrontCameraWhiteCaptureTest.class, TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST, 1, false));
        assertEquals(BaseTestCase.RESULT_OK, capture(FrontCameraPatternCaptureTest.class, TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST, 1, true));
    }

    @Test
    public void retakeGoesBackToThePreview() {
        // The middle button is the retake: it hides the picture, enables Take picture again and
        // leaves the check open.
        CheckRun run = shoot(BackCameraBlackCaptureTest.class).click(R.id.btn_confirm3_middle);
        assertEquals(View.GONE, run.view(R.id.cam_pic).getVisibility());
        assertTrue(run.view(R.id.btn_take_pic).isEnabled());
        assertFalse(run.finished());
        // A second shot followed by yes must still yield a pass.
        run.click(R.id.btn_take_pic).click(R.id.btn_confirm3_yes);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.BACK_CAMERA_BLACK_CAPTURE_TEST));
    }

    // One advanced check walks through its items in order: zoom, touch focus, flash. Each item
    // needs its own shot and answer, and one "no" fails the whole check.
    @Test
    public void advancedChecksRunEveryItemAndFailOnAnyNo() {
        // Back: zoom, touch focus, flash; the zoom buttons zoom the camera, a touch focuses it.
        CheckRun run = CheckRun.open(BackCameraAdvTest.class).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        assertEquals("Zoom in or out with the zoom buttons, then tap Take picture.",
                ((TextView) run.view(R.id.tv_instruction)).getText().toString());
        ((ViewGroup) run.view(R.id.id_zoom_ctl)).getChildAt(1).performClick();
        assertEquals(10, CameraStand.opened.getParameters().getZoom());
        // Yes on the zoom item moves on to touch focus, whose overlay must then be visible.
        run.click(R.id.btn_take_pic).click(R.id.btn_confirm3_yes);
        View focus = run.view(R.id.focusView);
        assertEquals(View.VISIBLE, focus.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A down event at (50, 50) on the focus overlay must make the check request autofocus on
        // the opened camera.
        focus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        assertTrue(shadowOf(CameraStand.opened).hasRequestedAutoFocus());
        run.click(R.id.btn_take_pic).click(R.id.btn_confirm3_yes);
        // The third item shows a flash button, and one tap must set the camera's flash mode to
        // "on".
        assertEquals(View.VISIBLE, run.view(R.id.btn_flash).getVisibility());
        run.click(R.id.btn_flash);
        assertEquals("on", CameraStand.opened.getParameters().getFlashMode());
        // The first two items passed, but "no" on the last one fails the whole check.
        run.click(R.id.btn_take_pic).click(R.id.btn_confirm3_no);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.BACK_CAMERA_ADV_TEST));

        // Front without zoom: the zoom item is skipped, touch focus passes.
        CameraStand.zoom = false;
        run = CheckRun.open(TestActivity.TEST_TYPE_PROFILE, FrontCameraAdvTest.class).start();
        CameraStand.surface(run, R.id.cam_preview, true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The zoom item shows "Not supported", and the first tap on the shutter button skips it,
        // relabelling the button "Take picture".
        assertEquals("Not supported", ((TextView) run.view(R.id.tv_action)).getText().toString());
        run.click(R.id.btn_take_pic);
        assertEquals("Take picture", ((TextView) run.view(R.id.btn_take_pic)).getText().toString());
        run.click(R.id.btn_take_pic).click(R.id.btn_confirm3_yes);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.FRONT_CAMERA_ADV_TEST));
        // detail_result maps each case to a JSON string of its item results; here it holds only
        // the touch-focus item, so the skipped zoom item is not recorded.
        assertEquals("{\"FRONT_CAMERA_TOUCH_TEST\":\"SUCCESS\"}", ((Map<?, ?>) shadowOf(run.activity).getResultIntent()
                .getSerializableExtra("detail_result")).get(TEST_CASE.FRONT_CAMERA_ADV_TEST));
    }

    @Test
    public void aPictureThatNeedsNoTurnIsShown() {
        // A back camera mounted at 0 degrees, as on many tablets.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the facing is set, so orientation keeps its default of 0; this replaces the info
        // CameraStand gave camera 0.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Both a capture check and an advanced check must show a usable, unrecycled bitmap when no
        // rotation is needed.
        assertFalse(shown(shoot(BackCameraBlackCaptureTest.class)).isRecycled());
        assertFalse(shown(shoot(BackCameraAdvTest.class)).isRecycled());
    }

    private static Bitmap shown(CheckRun run) {
        // Reads the bitmap behind the picture view; the cast assumes the check set a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) run.view(R.id.cam_pic)).getDrawable()).getBitmap();
    }
}
