/*
 * Drives a test camera through the camera2 API for live preview, still JPEG capture, short video
 * recording and a torch mode, and through the older Camera API for the initCamera path. For
 * preview, startCapture registers this object as the surface's holder callback, and surfaceCreated
 * opens the camera matching the test case. The first onOpened works out the largest JPEG size and
 * sets bSizeReady, and once both flags are set surfaceChanged builds the capture session. The
 * device, session, request builder and output file (mFile) are shared fields that the open,
 * capture, record and release paths all read and replace. A one-permit semaphore keeps closeCamera
 * from running while an open is still pending.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.functiontest.testcase.camtest.adv.BaseCameraAdvTest;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraHandler2 extends BaseCameraHandler
{
    private static String TAG = "CameraHandler2";

    /**
     * Set by onOpened (or by turnonLight's own callback) and cleared by closeCamera, turnoffLight,
     * onDisconnected and onError; every method that uses it assumes an open has completed.
     */
    private CameraDevice mCamera2 = null;

    /**
     * Shared by the torch path and the preview path: turnoffLight reuses whatever builder and
     * session were last stored to send FLASH_MODE_OFF.
     */
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mBuilder;
    private SurfaceHolder mHolder;

    private CameraManager mCameraManage = null;
    /**
     * Static because the static CapturedImageSaver writes to it; it points at temp.jpg or
     * temp.mp4, whichever createCameraPreviewSession or setUpMediaRecorder set last.
     */
    static File mFile;

    private HandlerThread mBackgroundThread;
    /**
     * Null whenever no background thread is running; openCamera passes it to the camera, and the
     * image listener posts savers to it.
     */
    private Handler mBackgroundHandler;
    /**
     * The only message code BackgroundHandler recognises, and it only logs it.
     */
    private static final int MSG_CAPTURE_IMG_DONE = 0;

    private AutoFitSurfaceView mSurfaceV;

    private TEST_CASE testCase;
    private Surface mSurface;

    /**
     * Written by openCamera before the open request so that calculatePreviewSize can query that
     * camera's characteristics.
     */
    String mCameraId;
    private ImageReader mImageReader;
    private MediaRecorder mMediaRecorder;
    /**
     * Largest JPEG output by area; it sizes the ImageReader and the view's aspect ratio.
     */
    Size largest;
    /**
     * Set to true only by onPauseRecording; while true, setUpMediaRecorder starts recording as
     * soon as the recorder is prepared.
     */
    private boolean isRecording = false;

    Rect zoomCropPreview;

    private RecordingCallback mRCb;
    /**
     * Captured by each CapturedImageSaver when its image arrives, so a later takePicture call does
     * not redirect a save already posted.
     */
    TakePicCallback imgCb;

    /**
     * One permit: held from the open request until a state callback fires, and taken by
     * closeCamera during teardown.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    public CameraHandler2(Context context)
    {
        this.mContext = context;
        mCameraManage = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Turns on the torch by opening the first listed camera and streaming a repeating preview
     * request with FLASH_MODE_TORCH into an offscreen surface; turnoffLight undoes it.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void turnonLight(AutoFitSurfaceView sv)
    {
        try {
            String[] camList = mCameraManage.getCameraIdList();

            mCameraManage.openCamera(camList[0], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {

                    mCamera2 = camera;

                    try
                    {
                        // A capture session needs at least one output, so an offscreen surface
                        // stands in for a display; onRelease releases it.
                        mSurface = new Surface(new SurfaceTexture(1));
                        mBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                        mBuilder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_TORCH);
                        mBuilder.addTarget(mSurface);

                        camera.createCaptureSession(Arrays.asList(mSurface), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                mSession = session;
                                try
                                {
                                    mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                    mSession.setRepeatingRequest(mBuilder.build(), null, null);
                                }
                                catch (CameraAccessException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {

                            }
                        }, null);

                    } catch (CameraAccessException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {

                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {

                }
            }, null);
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last SurfaceTexture output size in whatever order the map lists them, and throws
     * IllegalStateException when the camera reports none.
     */
    private Size getSize(@NonNull String id) throws CameraAccessException
    {
        StreamConfigurationMap info =
                mCameraManage.getCameraCharacteristics(id).get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = info.getOutputSizes(SurfaceTexture.class);
        if(sizes == null || sizes.length == 0)
        {
            throw new IllegalStateException(
                    "Camera " + id + "doesn't support any outputSize.");
        }
        return sizes[sizes.length - 1];
    }

    /**
     * If a torch session exists, it first sends a repeating request with FLASH_MODE_OFF and then
     * closes the device; with no session it only closes the device.
     */
    public void turnoffLight()
    {
        if(mCamera2 == null)
            return;
        if(mBuilder != null && mSession != null)
        {
            try
            {
                mBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_OFF);
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
        }
        mCamera2.close();
        mCamera2 = null;
    }

    /**
     * Only stores the test case and registers this object as the holder callback; opening waits
     * for surfaceCreated.
     */
    @Override
    public void startCapture(final TEST_CASE test_case, AutoFitSurfaceView sv)
    {
        testCase = test_case;

        mSurfaceV = sv;
        mHolder = sv.getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Opens the first camera whose lens faces the side the test case needs; the open completes
     * asynchronously in mStateCallback.
     */
    @SuppressLint("MissingPermission")
    private void openCamera()
    {
        Logger.d(TAG, "# openCamera");
        try
        {

            String[] camList = mCameraManage.getCameraIdList();
            String camId = null;
            for(String id: camList)
            {
                CameraCharacteristics characteristics =
                        mCameraManage.getCameraCharacteristics(id);

                // Front-facing lenses match the four FRONT_CAMERA tests and back-facing lenses the
                // four BACK_CAMERA tests; for any other test case, or when no lens matches, camId
                // stays null.
                if((characteristics.get(CameraCharacteristics.LENS_FACING) ==  CameraCharacteristics.LENS_FACING_FRONT &&
                        (testCase == TEST_CASE.FRONT_CAMERA_BLACK_TEST || testCase == TEST_CASE.FRONT_CAMERA_WHITE_TEST ||
                                testCase == TEST_CASE.FRONT_CAMERA_PATTERN_TEST || testCase == TEST_CASE.FRONT_CAMERA_VIDEO_TEST) )
                || (characteristics.get(CameraCharacteristics.LENS_FACING) ==  CameraCharacteristics.LENS_FACING_BACK &&
                (testCase == TEST_CASE.BACK_CAMERA_BLACK_TEST || testCase == TEST_CASE.BACK_CAMERA_WHITE_TEST ||
                        testCase == TEST_CASE.BACK_CAMERA_PATTERN_TEST || testCase == TEST_CASE.BACK_CAMERA_VIDEO_TEST)) )
                {
                    camId = id;
                    break;
                }
            }
            // The permit is held from here until mStateCallback's onOpened, onDisconnected or
            // onError releases it, or until openCamera throws, so closeCamera cannot tear down a
            // device that is still opening.
            // A timeout throws a RuntimeException, which the catch-all below only logs; an
            // interrupt is rethrown and escapes.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            mCameraId = camId;
            try {
                mCameraManage.openCamera(camId, mStateCallback, mBackgroundHandler);
            } catch (CameraAccessException | RuntimeException e) {
                // A failed openCamera call produces no state callback, so the permit is returned
                // here; otherwise every later open and close would wait out the full timeout.
                mCameraOpenCloseLock.release();
                throw e;
            }
        } catch (CameraAccessException e1) {
            e1.printStackTrace();
        }
        catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }catch (Exception e)
        {
            Logger.e(TAG, "Fail to connect to camera service: " + e );
        }
    }

    /**
     * Picks the JPEG size with the greatest area, for example 4000x3000 (12,000,000 pixels) over
     * 4032x2268 (9,144,576), and passes height before width to the view, so that size gives a
     * 3000:4000 ratio.
     */
    private void calculatePreviewSize() {
        Logger.d(TAG, "# calculatePreviewSize");
        try {
            CameraCharacteristics info = mCameraManage
                    .getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = info
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            largest = Collections.max(
                    Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                    new CompareSizesByArea());
            Logger.d(TAG, "createCameraPreviewSession, large size= " + largest.getWidth() + ", " + largest.getHeight());
            mSurfaceV.setAspectRatio(
                    largest.getHeight(), largest.getWidth());
            // Set only on success; if either exception is caught, the flag stays false and
            // surfaceChanged never builds a session.
            bSizeReady = true;
        } catch (final CameraAccessException e) {
            e.printStackTrace();
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the capture session: video tests get the recorder's surface plus the display, and
     * other tests get the JPEG reader's surface plus the display.
     */
    private void createCameraPreviewSession() {
        Logger.d(TAG, "# createCameraPreviewSession");
        try {
            // We set up a CaptureRequest.Builder with the output Surface.

            List<Surface> surfaces = new ArrayList<Surface>();
            if(testCase == TEST_CASE.FRONT_CAMERA_VIDEO_TEST
                    || testCase == TEST_CASE.BACK_CAMERA_VIDEO_TEST)
            {
                try
                {
                    // If the recorder cannot be prepared, no session is created and the preview
                    // stays blank.
                    setUpMediaRecorder();
                } catch (RuntimeException e)
                {
                    e.printStackTrace();
                    return;
                } catch (IOException e)
                {
                    e.printStackTrace();
                    return;
                }

                Surface recordingSurface = mMediaRecorder.getSurface();
                // An invalid recording surface is only logged, and the session is requested
                // without it.
                if (recordingSurface.isValid()) {
                    surfaces.add(recordingSurface);
                }
                else
                    Logger.e(TAG, "Recording surface error");
            }
            else
            {
                // Still pictures go to a JPEG reader of the largest size, which takePicture
                // targets; the saver writes each one to mFile.
                if (mImageReader == null) {
                    mFile = new File(mContext.getExternalFilesDir(null), "temp.jpg");
                    // Room for two images at a time; each saver closes its image in its finally
                    // block, which frees the slot for the next capture.
                    mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                            ImageFormat.JPEG, 2);
                    mImageReader.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler);
                }
                surfaces.add(mImageReader.getSurface());
            }

            // The display surface is added in both modes, so the preview always shows.
            surfaces.add(mHolder.getSurface());

            mCamera2.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {

                    mSession = session;
                    try {

                        // Video uses the record template with continuous-video autofocus and also
                        // targets the recorder. Stills use the preview template with
                        // continuous-picture autofocus and do not target the reader, so the reader
                        // only receives frames from captureStillPicture.
                        if(testCase == TEST_CASE.FRONT_CAMERA_VIDEO_TEST
                                || testCase == TEST_CASE.BACK_CAMERA_VIDEO_TEST)
                        {
                            mBuilder = mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                            Surface surface = mMediaRecorder.getSurface();
                            mBuilder.addTarget(surface);
                            mBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        }
                        else
                        {
                            mBuilder = mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            mBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }

                        mBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_ON);

                        mBuilder.addTarget(mHolder.getSurface());
                        // A failure here is only printed, and the session then exists without a
                        // running request.
                        mSession.setRepeatingRequest(mBuilder.build(), null, null);

                    } catch (CameraAccessException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {

                }
            }, null);
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each callback returns the open permit first. The first onOpened computes the size and leaves
     * session creation to surfaceChanged. A later onOpened, after bSizeReady has already been set,
     * builds the session at once.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Logger.d(TAG, "# Camera has opened");
            mCameraOpenCloseLock.release();
            mCamera2 = camera;
            bCameraOpened = true;
            if(bSizeReady)
                createCameraPreviewSession();
            else
                calculatePreviewSize();

        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            mCameraOpenCloseLock.release();
            camera.close();
            // Clears the device but not bCameraOpened or mSession; only closeCamera resets those.
            mCamera2 = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            mCameraOpenCloseLock.release();
            camera.close();
            mCamera2 = null;
        }
    };

    /**
     * Both flags gate surfaceChanged. bSizeReady is never cleared in this class, so it stays true
     * across reopens; closeCamera clears bCameraOpened.
     */
    private boolean bSizeReady = false;
    private boolean bCameraOpened = false;
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Logger.d(TAG, "# surfaceCreated");
        openCamera();
        startBackgroundThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Logger.d(TAG, "# surfaceChanged width= " + width + ", height= " + height +
                "  bSizeReady= " + bSizeReady + ", bCameraOpened= " + bCameraOpened);
        // Until both the size is known and the camera is open, a surface change does nothing; the
        // first onOpened only sets the size, so the session is built on a surface change that
        // arrives after it.
        if(bSizeReady && bCameraOpened)
        {
            createCameraPreviewSession();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        onRelease();
    }

    @Override
    public void onResume()
    {
        // onResume and onPause only start and stop the background thread; opening and closing
        // follow the surface callbacks.
        startBackgroundThread();
    }

    @Override
    public void onPause()
    {
        stopBackgroundThread();
    }

    /**
     * Set by initCamera and called from mInitHolderCb on every surface creation and destruction.
     */
    private initCameraCallback mInitCb;

    /**
     * Once the surface exists, opens the first camera facing the test's side (front for the
     * FRONT_ checks, back for the others), starts its preview there and hands it to the callback
     * of the last initCamera; when the surface goes, the callback is told, the camera is released
     * and onRelease runs. One instance, so a holder keeps it once however often initCamera runs.
     */
    private final SurfaceHolder.Callback mInitHolderCb = new SurfaceHolder.Callback() {
        private Camera camera;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The side comes from the test case name: a name starting with "FRONT_" means a front
            // camera, and every other name means a back camera.
            int facing = testCase.name().startsWith("FRONT_") ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop stops at the first matching id; if camera is still set from an earlier
            // surface, no new camera is opened.
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing)
                    camera = Camera.open(id);
            }
            // When no camera faces the required side, there is no preview and mInitCb is not
            // called.
            if (camera == null)
                return;
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
            mInitCb.onSurfaceCreated(camera);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mInitCb.onSurfaceDestroyed();
            if (camera != null) {
                camera.release();
                camera = null;
            }
            onRelease();
        }
    };

    /**
     * Registers the shared mInitHolderCb rather than this object, so the camera2 path in
     * surfaceCreated does not run for this view.
     */
    @Override
    public void initCamera(TEST_CASE test_case, AutoFitSurfaceView sv, initCameraCallback cb) {
        testCase = test_case;
        mInitCb = cb;
        sv.getHolder().addCallback(mInitHolderCb);
    }

    /**
     * For FLASH_TEST only the torch is switched off; every other test closes the camera and stops
     * the background thread. In both cases the offscreen surface is then released.
     */
    public void onRelease() {
        Logger.d(TAG, "onRelease");
        if(testCase == TEST_CASE.FLASH_TEST)
            turnoffLight();
        else {
            closeCamera();
            stopBackgroundThread();
        }
        if(mSurface != null)
        {
            mSurface.release();
            mSurface = null;
        }
    }

    @Override
    public void startAdvTest(TEST_CASE testCase, BaseCameraAdvTest.eAdvCamItems type, AutoFitSurfaceView sv) {

    }

    /**
     * Reports no flash, focus or zoom support; the matching control methods below have empty
     * bodies.
     */
    @Override
    public boolean supportFlash() {
        return false;
    }

    @Override
    public boolean supportFocus() {
        return false;
    }

    @Override
    public boolean supportZoom() {
        return false;
    }

    @Override
    public void touchFocus(MotionEvent event) {

    }

    @Override
    public void zoomIn() {

    }

    @Override
    public void zoomOut() {

    }

    @Override
    public void flashOn() {

    }

    @Override
    public void flashOff() {

    }

    /**
     * Waits up to 2500 ms, as openCamera does, for a pending open callback to release the permit:
     * a callback queued on this same looper can't arrive while it waits. The session is closed
     * before the device, then the reader and the recorder.
     */
    private void closeCamera()
    {
        Logger.d(TAG, "closeCamera");

        boolean locked = false;
        try {
            // If the wait times out, locked stays false: teardown still goes ahead, and the
            // finally block releases only a permit this call actually took.
            locked = mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS);

            if(mSession != null){
                mSession.close();
                mSession = null;
            }
            if(mCamera2 != null){
                mCamera2.close();
                mCamera2 = null;
            }

            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }

            if (null != mMediaRecorder) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }

            // Resetting this makes surfaceChanged wait for the next onOpened before it builds a
            // session again.
            bCameraOpened = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (locked)
                mCameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        // A thread is started only when none is running; onResume and surfaceCreated each call this.
        if (mBackgroundThread != null)
            return;
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new BackgroundHandler();
    }

    /**
     * A static class holds no reference to the enclosing handler; it handles only
     * MSG_CAPTURE_IMG_DONE, by logging it.
     */
    private static final class BackgroundHandler extends Handler {
        @Override
        public void handleMessage(Message msg){
            switch(msg.what)
            {
                case MSG_CAPTURE_IMG_DONE:
                    Logger.d(TAG, "MSG_CAPTURE_IMG");

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * quitSafely lets messages already due run before the looper stops, and join waits for the
     * thread to end. The fields are cleared only after join returns, so after an interrupt they
     * stay set and a later call tries again.
     */
    private void stopBackgroundThread() {
        if(mBackgroundThread != null)
        {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the first plane of a captured image to mFile, then passes the same bytes to the
     * callback with 0 as the second argument. The image is closed in finally, even when the write
     * fails.
     */
    static class CapturedImageSaver implements Runnable {
        private Image mCapture;
        private TakePicCallback imgCb;

        public CapturedImageSaver(Image capture, TakePicCallback cb) {
            mCapture = capture;
            imgCb = cb;
        }

        @Override
        public void run() {
            try (FileOutputStream output = new FileOutputStream(mFile)) {
                ByteBuffer buffer = mCapture.getPlanes()[0].getBuffer();
                // The array is sized to the bytes left in the plane, so the whole buffer is copied
                // in one get.
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                output.write(bytes);
                if(imgCb != null)
                    imgCb.onTakePic(bytes, 0);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Unable to open output file for writing", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to write the image to the output file", e);
            } finally {
                mCapture.close();
            }
        }
    }

    /**
     * Takes the next image from the reader and saves it on the background handler, keeping disk
     * writes off the camera callback.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(final ImageReader reader) {
            mBackgroundHandler.post(new CapturedImageSaver(reader.acquireNextImage(), imgCb));
        }
    };

    @Override
    public void takePicture(TakePicCallback cb)
    {
        Logger.d(TAG,"takePicture");
        imgCb = cb;
        captureStillPicture();
    }

    /**
     * Stops the repeating preview and issues a single still capture aimed at the JPEG reader; this
     * method does not restart the preview afterwards.
     */
    private void captureStillPicture() {
        Logger.d(TAG,"captureStillPicture");
        try {
            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder =
                    mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Requires the still-picture session: in video tests mImageReader is never created.
            captureBuilder.addTarget(mImageReader.getSurface());

            mSession.stopRepeating();

            mSession.capture(captureBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Orders sizes by pixel count. The products are computed as long so large dimensions cannot
     * overflow int before the subtraction; for example, 4000x3000 against 3840x2160 gives
     * 12,000,000 - 8,294,400, and signum returns 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * When the 5000 ms limit is reached, the recorder is reset, released and cleared, and then
     * mRCb receives the finished mp4 file.
     */
    MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
            ) {
                Logger.d(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
                mRCb.onVideoRecorded(mFile);
            }
        }
    };

    /**
     * Builds a fresh recorder. MediaRecorder requires this order: sources first, then output
     * format, then encoders and output file, and prepare last. Any previous recorder is released
     * first.
     */
    private void setUpMediaRecorder() throws IllegalStateException, IOException {
        Logger.d(TAG,"setUpMediaRecorder");
        if (mMediaRecorder != null)
            mMediaRecorder.release();
        mMediaRecorder = new MediaRecorder();

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        // Each clip stops after 5000 ms, and the info listener then reports it; 10,000,000 bits
        // per second of H.264 video at 30 frames per second.
        mMediaRecorder.setMaxDuration(5000);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        mFile = new File(mContext.getExternalFilesDir(null), "temp.mp4");
        mMediaRecorder.setOutputFile(mFile.getAbsolutePath());
        // Stores a rotation hint in the mp4, 270 degrees for the front camera and 90 for the back
        // camera; any other test case gets no hint.
        if(testCase == TEST_CASE.FRONT_CAMERA_VIDEO_TEST)
            mMediaRecorder.setOrientationHint(270);
        else if(testCase == TEST_CASE.BACK_CAMERA_VIDEO_TEST)
            mMediaRecorder.setOrientationHint(90);
        mMediaRecorder.prepare();

        // Recording starts here only after onPauseRecording has set the flag; otherwise it waits
        // for startRecord.
        if(isRecording)
        {
            try
            {
                Logger.d(TAG,"Start recording again");
                mMediaRecorder.start();
                mMediaRecorder.setOnInfoListener(infoListener);
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResumeRecording()
    {

    }

    /**
     * Starts the recorder that createCameraPreviewSession prepared, then attaches the listener
     * that reports the clip at its duration limit; a start in the wrong state is only printed.
     */
    @Override
    public void startRecord(RecordingCallback cb)
    {
        mRCb = cb;
        Logger.d(TAG,"startRecord");
        try
        {
            mMediaRecorder.start();
            mMediaRecorder.setOnInfoListener(infoListener);
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks recording as in progress, so the next recorder setup starts recording at once.
     */
    @Override
    public void onPauseRecording()
    {
        isRecording = true;
    }
}
