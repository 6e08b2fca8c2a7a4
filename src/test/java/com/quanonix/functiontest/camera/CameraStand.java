/*
 * Simulated phone cameras for Robolectric camera checks. install resets the shared static fields
 * and registers two legacy cameras (id 0 back at 90 degrees, id 1 front at 270). It also registers
 * a back-facing camera2 device "0" with flash and turns on the flash feature. The shadow classes
 * read and write those same fields: Lens records the opened camera and builds parameters from zoom
 * and whiteBalanceModes, and Torch records the flash mode of each repeating request. Because the
 * state is static, install must run before each test, and a test can change zoom or
 * whiteBalanceModes before opening a check to alter what the camera reports.
 */
package com.quanonix.functiontest.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.Surface;
import android.view.SurfaceView;

import com.quanonix.functiontest.CheckRun;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's cameras for the camera checks: a back camera (id 0, with flash) and a front one
 * (id 1) on both camera APIs. Tests declare the shadows below in their @Config.
 */
public final class CameraStand {
    /** White balance modes the camera reports; zoom on or off. */
    static String whiteBalanceModes = "auto,daylight";
    /**
     * Read on every getParameters call, so a change takes effect from the next call onward.
     */
    static boolean zoom = true;
    /** The flash mode of the last repeating camera2 request: the torch LED. */
    static Integer flashMode;
    /** The camera the check opened last. */
    static Camera opened;

    /**
     * Only static members; no instances are made.
     */
    private CameraStand() {
    }

    /**
     * Must run before each test, since the static fields keep values across tests; it restores
     * every knob to its default.
     */
    static void install() {
        whiteBalanceModes = "auto,daylight";
        zoom = true;
        flashMode = null;
        opened = null;
        // Back and front cameras mounted at 90 and 270 degrees; a test can replace an entry, for
        // example with orientation 0.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(back);
        // The camera2 side has only camera "0", back-facing with a flash unit; that is the device
        // the torch-based flash check uses.
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // Background work (decoding, recorder set-up) runs at once, its results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Registers legacy camera info for one id with the given facing and mounting orientation.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The system creates (true) or destroys (false) the surface of the view with this id. */
    static void surface(CheckRun run, int id, boolean created) {
        // The fake holder keeps the callbacks that the check registered on its SurfaceView.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) run.view(id)).getFakeSurfaceHolder();
        // Iterating over a copy lets a callback add or remove callbacks during the loop without a
        // ConcurrentModificationException.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                cb.surfaceCreated(holder);
            } else {
                cb.surfaceDestroyed(holder);
            }
        }
        // Runs whatever the callbacks posted to the main looper, so the check's reaction is
        // visible when this returns.
        run.idle();
    }

    /** A small grey JPEG, as the sensor would deliver it. */
    static byte[] jpeg() {
        // A 64x48 bitmap filled with grey and compressed to JPEG at quality 90.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * The Camera instance this shadow backs; it is passed to the picture callback as the
         * source camera.
         */
        @RealObject
        private Camera real;

        @Implementation
        protected static Camera open(int id) {
            // Records the opened camera in the static field and returns it, so tests can inspect
            // the same instance the check uses.
            return opened = ShadowCamera.open(id);
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // These three are overwritten on each call from the current static values, with
            // max-zoom fixed at 30.
            p.set("zoom-supported", String.valueOf(zoom));
            p.set("max-zoom", 30);
            p.set("whitebalance-values", whiteBalanceModes);
            // A missing zoom means no parameters are stored yet, so defaults (zoom 0, white
            // balance auto, flash off) are filled only then. Values the check sets later, such as
            // zoom 10 or flash "on", are kept.
            if (p.get("zoom") == null) {
                p.set("zoom", 0);
                p.set("whitebalance", "auto");
                p.set("flash-mode", "off");
            }
            return p;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Only the shutter goes through the base shadow; the JPEG callback then receives the
            // grey picture synchronously, so a null jpeg callback would throw.
            super.takePicture(shutter, null, null);
            jpeg.onPictureTaken(jpeg(), real);
        }
    }

    /** A session created without a handler reports on the calling thread's looper, as on a phone. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback cb,
                                            Handler handler) throws CameraAccessException {
            // A null handler is replaced by one on the calling thread's looper, so session
            // callbacks run when that looper is idled; the calling thread must have a looper.
            super.createCaptureSession(outputs, cb, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Torch extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback cb,
                                          Handler handler) throws CameraAccessException {
            // Recorded before delegating; this is null if the request leaves FLASH_MODE unset.
            flashMode = request.get(CaptureRequest.FLASH_MODE);
            return super.setRepeatingRequest(request, cb, handler);
        }
    }
}
