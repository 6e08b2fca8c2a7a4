/*
 * Runs a sequence of camera feature checks (zoom, touch focus, flash) in which the operator works
 * the live preview, takes a picture and then judges the result with yes, no or retake. The camera
 * comes from the handler through the surface callback in initCamera; its Parameters object is
 * cached once and reused by every control. The first surface creation after showCameraUI checks
 * which queued items the hardware supports and starts the first item. testNextItem then takes
 * items from the queue one by one, showing the preview for each. Per-item verdicts are collected
 * as JSON and reported with an overall pass flag once the queue is empty.
 */
package com.quanonix.functiontest.testcase.camtest.adv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.FocusSquareView.FocusViewCB;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCameraAdvTest extends BaseCameraTest {

    private static final String TAG = BaseCameraAdvTest.class.getSimpleName();
    /**
     * Starts true and is only ever cleared, so a single FAIL answer makes the whole run fail.
     */
    private boolean bPass = true;
    /**
     * INIT means the next surface creation should start the item sequence. TESTING stops a
     * recreated surface from restarting it.
     */
    private TEST_STATUS testStatus = TEST_STATUS.INIT;
    private eAdvCamItems currentItem;
    /**
     * Filled by the subclass in onCreate and drained by pollFirst in testNextItem, so it is empty
     * once the run ends.
     */
    LinkedList<eAdvCamItems> items;
    /**
     * Created in onTestStart, so onTestStart must run before any verdict is recorded or endTest is
     * reached.
     */
    private JSONObject results;
    /**
     * Read once per surface creation. Every zoom, flash and focus change edits this copy and then
     * pushes it back with setParameters.
     */
    private Parameters cameraParameters;
    /**
     * Set while a capture is in progress so touch focus is ignored. Cleared again when the preview
     * is shown.
     */
    private boolean takePic = false;
    private ProgressDialog progressDialog;
    private Button btnYes, btnNo;
    /**
     * The button's original label and pixel size, saved once so they can be restored after an
     * unsupported item relabels the button as skip.
     */
    private CharSequence takePicText;
    private float takePicTextSize;


    /**
     * Each constant pairs an instruction string resource with a question string resource. The
     * support flag is stored on the shared constant itself and is rewritten by
     * checkTestItemSupportability on each run.
     */
    public enum eAdvCamItems {
        BACK_CAMERA_ZOOM_TEST(R.string.zoom_action, R.string.zoom_q),
        BACK_CAMERA_TOUCH_TEST(R.string.touch_action, R.string.touch_q),
        BACK_CAMERA_FLASH_TEST(R.string.flash_action,R.string.flash_q),
        FRONT_CAMERA_ZOOM_TEST(R.string.zoom_action, R.string.zoom_q),
        FRONT_CAMERA_TOUCH_TEST(R.string.touch_action, R.string.touch_q);

        private int action;
        private int question;
        private boolean bSupported;

        private eAdvCamItems(int act, int q) {
            this.action = act;
            this.question = q;
        }

        public int getAction() {
            return action;
        }

        public int getQuestion() {
            return question;
        }

        public void setSupport(boolean support) {
            bSupported = support;
        }

        public boolean isSupport() {
            return bSupported;
        }

    }

    private enum TEST_STATUS {
        INIT, TESTING
    };

    BaseCameraAdvTest(Context context) {
        super(context);
    }

    @Override
    protected final void showCameraUI() {
        Logger.d(TAG, "showCameraUI");
        initPreviewView();
        testStatus = TEST_STATUS.INIT;
    }

    @Override
    protected void initCamera() {
        if (camera == null) {
            Logger.d(TAG, "initCamera");
            mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {

                @Override
                public void onSurfaceCreated(Camera c) {
                    Logger.d(TAG, "onSurfaceCreated");
                    camera = c;
                    cameraParameters = camera.getParameters();
                    // Only the first surface creation after showCameraUI starts the sequence. Once
                    // testNextItem moves the state to TESTING, later surface creations just
                    // refresh the camera and its parameters.
                    if (testStatus == TEST_STATUS.INIT) {
                        checkTestItemSupportability();
                        testNextItem();
                    }
                }

                @Override
                public void onSurfaceDestroyed() {
                    Logger.d(TAG, "onSurfaceDestroyed");
                    camera = null;
                }

            });

        }
    }

    @Override
    protected void onTestStart() {
        super.onTestStart();
        results = new JSONObject();
    }

    /**
     * Needs cameraParameters, so it is only called from onSurfaceCreated. Items that match none of
     * the branches keep whatever support flag they already had.
     */
    private void checkTestItemSupportability() {
        Logger.d(TAG, "checkTestItemSupportability");
        for (eAdvCamItems item : items) {
            if (item == eAdvCamItems.BACK_CAMERA_FLASH_TEST) {
                item.setSupport(supportFlash());
            } else if (item == eAdvCamItems.BACK_CAMERA_TOUCH_TEST
                    || item == eAdvCamItems.FRONT_CAMERA_TOUCH_TEST) {
                item.setSupport(supportFocus());
            } else if (item == eAdvCamItems.BACK_CAMERA_ZOOM_TEST
                    || item == eAdvCamItems.FRONT_CAMERA_ZOOM_TEST) {
                item.setSupport(supportZoom());
            }
        }
    }

    private boolean supportZoom() {
        return cameraParameters.isZoomSupported() ? true : false;
    }

    /**
     * Supported when the camera offers either macro or auto focus mode, because touch focus relies
     * on autoFocus.
     */
    private boolean supportFocus() {
        return (cameraParameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_MACRO) || cameraParameters
                .getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO)) ? true
                : false;
    }

    /**
     * Requires both the system flash feature and FLASH_MODE_ON in the supported list, because
     * setFlash switches between on and off.
     */
    private boolean supportFlash() {
        return (mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH) && cameraParameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_ON)) ? true
                : false;
    }

    /**
     * Resets the layout, shows the controls for the current item, and wires the shutter button to
     * take a picture. Also used for retake, where it clears takePic and re-enables the button.
     */
    private void showPreviewView() {
        Logger.d(TAG,
                "showPreviewView, current item= " + currentItem.name());
        initPreviewView();
        instructionView.setText(currentItem.getAction());
        takePicButton.setEnabled(true);
        takePic = false;
        // The original label is captured only on the first call, before any unsupported item can
        // overwrite it.
        if (takePicText == null) {
            takePicText = takePicButton.getText();
            takePicTextSize = takePicButton.getTextSize();
        }
        // Supported items get their specific controls. Zoom and flash also switch off any
        // touch-focus listener left over from an earlier item.
        if (currentItem.isSupport()) {
            mSurfaceV.setVisibility(View.VISIBLE);
            takePicButton.setText(takePicText);
            takePicButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, takePicTextSize);
            switch (currentItem) {
            case BACK_CAMERA_FLASH_TEST:
                btnFlash.setVisibility(View.VISIBLE);
                btnFlash.setSelected(false);
                btnFlash.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.d(TAG,
                                "flash button is clicked, btn is "
                                        + btnFlash.isEnabled());
                        setFlash(v);
                    }
                });
                disableTouchFocus();
                break;
            case BACK_CAMERA_ZOOM_TEST:
            case FRONT_CAMERA_ZOOM_TEST:
                btnZoom.setVisibility(View.VISIBLE);
                btnZoom.setIsZoomInEnabled(true);
                btnZoom.setIsZoomOutEnabled(true);
                btnZoom.setOnZoomInClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        zoomIn();
                    }
                });
                btnZoom.setOnZoomOutClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        zoomOut();
                    }
                });
                disableTouchFocus();
                break;
            case FRONT_CAMERA_TOUCH_TEST:
            case BACK_CAMERA_TOUCH_TEST:
                viewFocusSquare.setVisibility(View.VISIBLE);
                viewFocusSquare.initCB(new FocusViewCB() {

                    @Override
                    public void touch(Rect rect, MotionEvent event) {
                        touchFocus(rect, event);
                    }
                });
                break;
            default:
                break;

            }
            takePicButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    takePicture();
                }
            });

        } else {
            mSurfaceV.setVisibility(View.GONE);
            showUnsupported();
            takePicButton.setText(R.string.skip);
            takePicButton.setTextSize(60);
            takePicButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    testNextItem();
                }
            });
        }

    }

    /**
     * Resets the layout to its base state: instruction and shutter button visible, every
     * item-specific control and the result image hidden.
     */
    private void initPreviewView() {
        Logger.d(TAG, "initPreviewView");
        instructionView.setVisibility(View.VISIBLE);
        takePicButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.GONE);
        viewFocusSquare.setVisibility(View.GONE);
        btnZoom.setVisibility(View.GONE);
        btnFlash.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
    }

    private void showUnsupported() {
        actionLayout.setVisibility(View.VISIBLE);
        actionLayoutLine1.setVisibility(View.VISIBLE);
        recordingPoint.setVisibility(View.GONE);
        tvCountdown.setVisibility(View.GONE);
        tvAction.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.not_support);
    }

    /**
     * Disabling the button stops a second takePicture call while the first capture is still
     * running.
     */
    private void takePicture() {
        Logger.d(TAG, "takePicture");
        takePicButton.setEnabled(false);
        takePic = true;
        camera.takePicture(shutterCallback, null, imgCB);
    }

    /**
     * Plays a key-click sound effect as shutter feedback when the shot is taken.
     */
    private final ShutterCallback shutterCallback = new ShutterCallback() {

        @Override
        public void onShutter() {
            AudioManager mgr = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    };

    /**
     * An empty byte array is only logged. The preview then stays stopped and the button stays
     * disabled until another action occurs.
     */
    private final PictureCallback imgCB = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Logger.d(TAG, "onPictureTaken");
            if (data.length > 0) {
                decodeImage(data);
            } else {
                Logger.e(TAG, "onPictureTaken fail.");
            }
        }
    };

    /**
     * Stops the preview so the frame stays still, clears the previous image, and decodes the JPEG
     * off the UI thread. The display orientation is read here on the UI thread and passed to the
     * task as its parameter.
     */
    private void decodeImage(byte[] img) {
        Logger.d(TAG, "decodeImage");
        camera.stopPreview();
        imageView.setImageResource(android.R.color.transparent);
        BitmapWorkerTask task = new BitmapWorkerTask(img, imageView);
        task.execute(getCameraDisplayOrientation());
    }

    /**
     * Decodes and rotates the captured JPEG in the background. It holds the ImageView only weakly,
     * so a view that has been discarded is simply not updated.
     */
    private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final byte[] heldData;
        private final WeakReference<ImageView> imageView;

        BitmapWorkerTask(byte[] in, ImageView iv) {
            heldData = in;
            imageView = new WeakReference<ImageView>(iv);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Logger.d(TAG, "doInBackground");
            // Triggers onProgressUpdate on the UI thread so the progress dialog appears while
            // decoding runs.
            publishProgress();
            return heldData != null ? rotate(
                    getSuitSizeImage(heldData), getRotation(params[0]))
                    : null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Logger.d(TAG, "onProgressUpdate");
            showProgress();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            stopProgress();
            if (bitmap != null) {
                showImageView();
                final ImageView iv = imageView.get();
                if (iv != null) {
                    iv.setImageBitmap(bitmap);
                    // Tapping the captured image shows or hides the yes/no/retake bar.
                    iv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (threeButtonLayout.getVisibility() == View.VISIBLE) {
                                threeButtonLayout.setVisibility(View.GONE);
                            } else {
                                threeButtonLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } else {
                Logger.e(TAG, "Image bitmap is null, set test result as Fail!");
                setTestResult(false);
            }
        }
    }

    /**
     * For the two front-camera items the display orientation is turned by 180 degrees; for example
     * 90 becomes 270 and 180 becomes 0. A front value other than 0, 90, 180 or 270 gives 0. Other
     * items use the degree unchanged.
     */
    private int getRotation(int degree) {
        int rotation = 0;

        if (currentItem == eAdvCamItems.FRONT_CAMERA_TOUCH_TEST
                || currentItem == eAdvCamItems.FRONT_CAMERA_ZOOM_TEST) {
            switch (degree) {
            case 0:
                rotation = 180;
                break;
            case 90:
                rotation = 270;
                break;
            case 180:
                rotation = 0;
                break;
            case 270:
                rotation = 90;
                break;
            }
        } else {
            rotation = degree;
        }
        return rotation;
    }

    /**
     * For the front advanced test the bitmap is first flipped vertically and then rotated. Every
     * other case is rotated only. A null input returns null after the matrix is built.
     */
    private Bitmap rotate(Bitmap in, int angle) {
        Matrix mat = new Matrix();
        if (getEnum() == TEST_CASE.FRONT_CAMERA_ADV_TEST) {
            mat.setScale(1, -1);
            mat.postRotate(angle);
        } else {
            mat.postRotate(angle);
        }
        if (in == null) return null;
        Logger.d(TAG, "rotate, size= " + in.getWidth() + " x " + in.getHeight());
        Bitmap rtn = Bitmap.createBitmap(in, 0, 0, in.getWidth(),
                in.getHeight(), mat, true);
        // The decoded input is recycled when a separate rotated copy exists, so callers must not
        // reuse it.
        if (rtn != in) {
            in.recycle();
        }
        return rtn;
    }

    /**
     * Two passes: the first reads only the bounds, the second decodes with a power-of-two
     * subsample aimed at roughly 768 by 1024.
     */
    private Bitmap getSuitSizeImage(byte[] data) {
        int reqWidth = 768, reqHeight = 1024;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length,
                options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw width and height of image, swapped
        final int height = options.outWidth;
        final int width = options.outHeight;
        int inSampleSize = 1;

        // Example: outWidth 4000 and outHeight 3000 give height 4000 and width 3000, so the halves
        // are 2000 and 1500. With a factor of 1 both halves exceed 1024 and 768, so the factor
        // doubles to 2. Then 1000 is not above 1024, so the result is 2.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Switches only between OFF and ON; the button is selected while the flash is off. Any other
     * mode is left as it is but still applied. A null mode changes nothing.
     */
    private void setFlash(View v) {
        if (cameraParameters.getFlashMode() != null) {
            if (cameraParameters.getFlashMode().equals(Parameters.FLASH_MODE_OFF)) {
                Logger.d(TAG, "setFlash on");
                v.setSelected(false);
                cameraParameters.setFlashMode(Parameters.FLASH_MODE_ON);
            } else if (cameraParameters.getFlashMode().equals(
                    Parameters.FLASH_MODE_ON)) {
                Logger.d(TAG, "setFlash off");
                v.setSelected(true);
                cameraParameters.setFlashMode(Parameters.FLASH_MODE_OFF);

            }
            // Picks the preview and picture size again before each setParameters call; zoom and
            // touch focus do the same.
            getPreviewSize(cameraParameters);
            camera.setParameters(cameraParameters);
        }

    }

    /**
     * Steps up by 10 and stops at the maximum; for example, with a maximum of 30, 25 becomes 30.
     * The parameters are applied even when zoom is unsupported or nothing changed.
     */
    private void zoomIn() {
        if (cameraParameters.isZoomSupported()) {
            int MAX_ZOOM = cameraParameters.getMaxZoom();
            int currnetZoom = cameraParameters.getZoom();
            if (currnetZoom <= MAX_ZOOM && currnetZoom >= 0) {
                currnetZoom = currnetZoom + 10;
                if (currnetZoom > MAX_ZOOM) {
                    currnetZoom = MAX_ZOOM;
                }
                cameraParameters.setZoom(currnetZoom);
            }
        }
        getPreviewSize(cameraParameters);
        camera.setParameters(cameraParameters);

    }

    /**
     * Steps down by 10 and stops at 0. A zoom already at 0 is left unchanged.
     */
    private void zoomOut() {
        if (cameraParameters.isZoomSupported()) {
            int MAX_ZOOM = cameraParameters.getMaxZoom();
            int currnetZoom = cameraParameters.getZoom();
            if (currnetZoom <= MAX_ZOOM && currnetZoom > 0) {
                currnetZoom = currnetZoom - 10;
                if (currnetZoom < 0) {
                    currnetZoom = 0;
                }
                cameraParameters.setZoom(currnetZoom);
            }
        }
        getPreviewSize(cameraParameters);
        camera.setParameters(cameraParameters);
    }

    /**
     * Called by the focus square view with the area it touched. It installs a touch listener on
     * the preview surface and then sends the same event to that surface, so the listener runs at
     * once for this touch.
     */
    private void touchFocus(final Rect rect, MotionEvent event) {
        Logger.d(TAG, "touchFocus");

        mSurfaceV.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!takePic) {
                    // Focus and metering areas are set only on API 14 and later, and only if the
                    // device supports at least one area. Weight 1000 is the largest value
                    // Camera.Area accepts. autoFocus runs in every case.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        List<Area> focusList = new ArrayList<Camera.Area>();
                        @SuppressWarnings("deprecation")
                        Camera.Area focusArea = new Camera.Area(rect, 1000);
                        focusList.add(focusArea);
                        if (cameraParameters.getMaxNumFocusAreas() > 0) {
                            cameraParameters.setFocusAreas(focusList);
                        }
                        if (cameraParameters.getMaxNumMeteringAreas() > 0) {
                            cameraParameters.setMeteringAreas(focusList);
                        }
                        getPreviewSize(cameraParameters);
                        camera.setParameters(cameraParameters);
                    }

                    camera.autoFocus(new AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            Logger.d(TAG, "onAutoFocus, success= " + success);
                            // On success autofocus is cancelled and the drawn square is removed.
                            // On failure the square stays on screen.
                            if (success) {
                                camera.cancelAutoFocus();
                                if (viewFocusSquare.getVisibility() == View.VISIBLE) {
                                    viewFocusSquare.clearSquare();
                                }
                            }
                        }
                    });
                }

                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
        mSurfaceV.dispatchTouchEvent(event);
    }

    /**
     * Removes the square's callback and the surface listener so touches no longer start autofocus.
     */
    private void disableTouchFocus() {
        Logger.d(TAG, "disableTouchFocus");
        viewFocusSquare.setVisibility(View.GONE);
        viewFocusSquare.initCB(null);
        mSurfaceV.setOnTouchListener(null);
    }

    private void showImageView() {
        Logger.d(TAG, "showImage");
        imageView.setVisibility(View.VISIBLE);
        hidePreviewView();
        showConfirmBtn();
    }

    private void hidePreviewView() {
        Logger.d(TAG, "hidePreviewView");
        mSurfaceV.setVisibility(View.GONE);
        instructionView.setVisibility(View.GONE);
        takePicButton.setVisibility(View.GONE);
        viewFocusSquare.setVisibility(View.GONE);
        btnZoom.setVisibility(View.GONE);
        btnFlash.setVisibility(View.GONE);
    }

    /**
     * Turns the display rotation into degrees and combines it with the sensor orientation.
     * Example: a front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0, then (360
     * - 0) % 360 = 0. A back sensor at 90 with the display at 0 gives 90.
     */
    private int getCameraDisplayOrientation() {
        int camId = getCameraId();
        int degrees = 0;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(camId, info);
        int rotation = mActivity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Logger.d(TAG, "getDisplayOrientation= FRONT");
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            Logger.d(TAG, "getDisplayOrientation= BACK");
            result = (info.orientation - degrees + 360) % 360;
        }

        Logger.d(TAG, "getDisplayOrientation= " + result);
        return result;
    }

    /**
     * The front test cases use camera id 1 and all others use 0. With at most one camera the id
     * becomes the camera count minus one.
     */
    private int getCameraId() {
        int camId = 0;
        TEST_CASE testCase = getEnum();

        if (testCase == TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST
                || testCase == TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST
                || testCase == TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST
                || testCase == TEST_CASE.FRONT_CAMERA_ADV_TEST) {
            camId = 1;
        }
        if (Camera.getNumberOfCameras() <= 1) {
            camId = Camera.getNumberOfCameras() - 1;
        }

        return camId;
    }

    /**
     * The yes and no buttons are unknown until their first click. Keeping the clicked view lets
     * later rounds re-enable them here and disable them in setResultAndTestNext.
     */
    private void showConfirmBtn() {
        threeButtonLayout.setVisibility(View.VISIBLE);
        if (btnYes != null) {
            btnYes.setEnabled(true);
        }
        if (btnNo != null) {
            btnNo.setEnabled(true);
        }

        setConfirmLayout(getString(currentItem.getQuestion()),
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (btnYes == null) {
                            btnYes = (Button) v;
                        }
                        setResultAndTestNext(true);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (btnNo == null) {
                            btnNo = (Button) v;
                        }
                        setResultAndTestNext(false);
                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.d(TAG, "retake");
                        // Retake returns to the preview for the same item without taking a new one
                        // from the queue.
                        showPreviewView();
                    }
                });
    }

    /**
     * Disabling both buttons first stops a second tap from recording a result twice and skipping
     * an item. The verdict is stored under the item's constant name.
     */
    private void setResultAndTestNext(boolean pass) {
        if (btnYes != null) {
            btnYes.setEnabled(false);
        }
        if (btnNo != null) {
            btnNo.setEnabled(false);
        }

        if (pass == false) {
            bPass = false;
        }
        try {
            results.put(currentItem.toString(), pass ? "SUCCESS" : "FAIL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        testNextItem();
    }

    /**
     * Each call removes one item from the queue. Once the queue is empty, the test ends with the
     * overall flag and the JSON of recorded verdicts.
     */
    private void testNextItem() {
        testStatus = TEST_STATUS.TESTING;
        takePicButton.setEnabled(true);
        currentItem = items.pollFirst();
        if (currentItem != null) {
            mHandler.startAdvTest(getEnum(), currentItem, mSurfaceV);
            showPreviewView();
        } else {
            endTest();
        }
    }

    private void endTest() {
        setTestResult(bPass, results.toString());
    }

    private void showProgress() {
        Logger.d(TAG, "showProgress");
        progressDialog = ProgressDialog.show(mActivity,
                mContext.getString(R.string.decoding),
                mContext.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
    }

    private void stopProgress() {
        Logger.d(TAG, "stopProgress");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sorts the supported picture sizes from largest to smallest area and uses the first one that
     * is also a supported preview size for both preview and picture. If none match, the parameters
     * are left unchanged and null is returned.
     */
    private Size getPreviewSize(Parameters p) {
        List<Size> listCapture = p.getSupportedPictureSizes();
        List<Size> listPreview = p.getSupportedPreviewSizes();
        sortList(listCapture);
        for (Iterator<Size> itSize = listCapture.iterator(); itSize.hasNext();) {
            Size size = itSize.next();
            if (listPreview.contains(size)) {
                Logger.d(TAG, "Choose size, w= " + size.width + ", h= "
                        + size.height);
                p.setPreviewSize(size.width, size.height);
                p.setPictureSize(size.width, size.height);
                return size;
            }
        }
        return null;
    }

    /**
     * Sorts by area in ascending order and then reverses the list, so the largest size comes
     * first.
     */
    private void sortList(List<Size> list) {
        Collections.sort(list, new Comparator<Size>() {

            @Override
            public int compare(Size a, Size b) {
                return a.width * a.height - b.width * b.height;
            }
        });
        Collections.reverse(list);
    }

}
