/*
 * Runs a photo-capture test. It shows a camera preview and a shutter button, takes one picture
 * through mHandler, and decodes it on an AsyncTask. It then shows the picture with pass, fail and
 * retake buttons. Control flows from showCameraUI to showPreviewView, which wires the shutter
 * button to mHandler.takePicture(picCB). From there, picCB.onTakePic starts BitmapWorkerTask and
 * switches to the result view with showImage, and the task later fills the ImageView. Subclasses
 * fix the enum and set mConfirmID and mInstructionID in onCreate. The enum picks the confirm
 * colour and whether the photo is mirrored. A single progressDialog field is shared by the task
 * callbacks and onDestroy.
 */
package com.quanonix.mobileinspector.camtest.capture;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.camtest.BaseCameraTest;
import com.quanonix.mobileinspector.camtest.TakePicCallback;
import com.quanonix.mobileinspector.camtest.initCameraCallback;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.lang.ref.WeakReference;

public abstract class BaseCameraCaptureTest extends BaseCameraTest {

    private final static String TAG = "BaseCameraCaptureTest";
    /**
     * The -1 values mean "not set". A subclass's onCreate must replace both before showPreviewView
     * or showImage reads them.
     */
    protected int mConfirmID = -1;
    protected int mInstructionID = -1;
    /**
     * This holds the decode dialog so that stopProgress and onDestroy can dismiss it. It stays
     * null until the first decode starts.
     */
    private ProgressDialog progressDialog;
    /**
     * This callback is passed to mHandler.takePicture on each shutter press. On success it starts
     * the background decode and switches views at once, so the image stays transparent until the
     * task finishes. On failure it re-enables the shutter button that the click disabled.
     */
    TakePicCallback picCB = new TakePicCallback() {

        @Override
        public void onTakePic(byte[] pictureData, int orientation) {
            decodeImage(pictureData, orientation);
            showImage();
        }

        @Override
        public void onTakePicFail() {
            takePicButton.setEnabled(true);
        }

        @Override
        public void onFocus() {
        }
    };

    public BaseCameraCaptureTest(Context c) {
        super(c);
    }

    @Override
    protected void showCameraUI() {
        showPreviewView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is reopened on resume only while the test is still in the TESTING state.
        if (getTestState() == BaseTestCase.TEST_STATE.TESTING) {
            initCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This closes a decode dialog that is still showing when the test is destroyed.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void initCamera() {
        // The surface callback is empty because nothing here waits for the surface.
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
            @Override
            public void onSurfaceCreated() {
            }
        });
    }

    /**
     * This switches from preview to result: the surface, instructions and shutter are hidden, and
     * the image and the three-button bar are shown.
     */
    private void showImage() {
        mSurfaceV.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        instructionView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.VISIBLE);
        takePicButton.setVisibility(View.GONE);

        int confirmButtonColor;
        // White tests get a black confirm button and every other test gets white. For example,
        // BACK_CAMERA_WHITE_CAPTURE_TEST gets Color.BLACK and FRONT_CAMERA_PATTERN_CAPTURE_TEST
        // gets Color.WHITE.
        if (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST
                || getEnum() == TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST)
            confirmButtonColor = Color.BLACK;
        else
            confirmButtonColor = Color.WHITE;

        // The three listeners pass the test, fail it, or return to the preview for a retake.
        setConfirmLayout(getString(mConfirmID),
                confirmButtonColor,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        setTestResult(true);
                    }

                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        setTestResult(false);
                    }

                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showPreviewView();
                    }

                });
    }

    /**
     * This runs for the first preview and for every retake. Each check flips a view only when it
     * is in the opposite state. The end result is that the surface, camera layout, instructions
     * and shutter are visible, while the image and the three-button bar are gone.
     */
    private void showPreviewView() {
        if (mSurfaceV.getVisibility() == View.GONE)
            mSurfaceV.setVisibility(View.VISIBLE);

        if (mCameraLayout.getVisibility() == View.GONE)
            mCameraLayout.setVisibility(View.VISIBLE);

        if (imageView.getVisibility() == View.VISIBLE)
            imageView.setVisibility(View.GONE);

        if (instructionView.getVisibility() == View.GONE)
            instructionView.setVisibility(View.VISIBLE);

        if (takePicButton.getVisibility() == View.GONE)
            takePicButton.setVisibility(View.VISIBLE);

        if (threeButtonLayout.getVisibility() == View.VISIBLE)
            threeButtonLayout.setVisibility(View.GONE);

        instructionView.setText(mInstructionID);
        // The shutter must be re-enabled here because a retake follows a click that disabled it.
        takePicButton.setEnabled(true);

        // The listener is replaced on every call, so only one is ever attached.
        takePicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mHandler == null)
                    return;
                // The button is disabled until picCB reports back, so a second takePicture cannot
                // start while one is in progress.
                takePicButton.setEnabled(false);
                mHandler.takePicture(picCB);
            }

        });
    }

    private void decodeImage(byte[] pictureData, int orientation) {
        // The old photo is cleared first so that a retake never shows the previous image while the
        // new one decodes.
        imageView.setImageResource(android.R.color.transparent);
        BitmapWorkerTask task = new BitmapWorkerTask(pictureData, imageView);
        task.execute(orientation);
    }

    /**
     * For front tests this adds 180 degrees modulo 360, so 0 becomes 180, 90 becomes 270, 180
     * becomes 0 and 270 becomes 90. Any other value becomes 0. For back tests the orientation is
     * returned unchanged, so 90 stays 90.
     */
    private int getRotation(int orientation) {
        int temp = orientation;
        if ((getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST)
                || (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST)
                || (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST)) {
            switch (orientation) {
                case 0:
                    temp = 180;
                    break;
                case 90:
                    temp = 270;
                    break;
                case 180:
                    temp = 0;
                    break;
                case 270:
                    temp = 90;
                    break;
                default:
                    temp = 0;
                    break;
            }
        }
        return temp;
    }

    /**
     * Front tests are flipped vertically (scale y by -1) and then rotated. Back tests are only
     * rotated. For example, a front shot reported at 90 is flipped and then turned 270 degrees,
     * because getRotation has already added 180.
     */
    public Bitmap rotate(Bitmap in, int angle) {
        Matrix mat = new Matrix();

        if ((getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST)
                || (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST)
                || (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST)) {
            mat.setScale(1, -1);
            mat.postRotate(angle);
        } else {
            mat.postRotate(angle);
        }

        // A null bitmap from a failed decode is passed straight through, and onPostExecute then
        // skips it.
        if (in == null) return null;
        // The input bitmap is recycled after this unless it is the one returned, so callers must
        // use only the returned one.
        Bitmap out = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), mat, true);
        // Image has now been rotated
        if (out != in)
            in.recycle();
        return out;
    }

    /**
     * The image is decoded in two passes. The first pass reads only outWidth and outHeight and
     * returns no bitmap. The second pass decodes the pixels at the computed sample size.
     */
    private Bitmap getSuitSizeImage(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options);

        options.inJustDecodeBounds = false;
        Bitmap loadedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        return loadedBitmap;
    }

    /**
     * The sample size starts at 1 and is doubled while half of each dimension, divided by it, is
     * still above 1024x768. For a 4000x3000 image the halves are 2000x1500: the size becomes 2,
     * then stops because 1000 is not above 1024. For a 3000x700 image it stays 1, because half the
     * height (350) is already below 768.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (width > 1024 || height > 768) {

            final int halfWidth = width / 2;
            final int halfHeight = height / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfWidth / inSampleSize) > 1024
                    && (halfHeight / inSampleSize) > 768) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void showProgress() {
        progressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.decoding), mContext.getString(R.string.please_wait));
        // The dialog cannot be cancelled, so it stays up until stopProgress or onDestroy dismisses
        // it.
        progressDialog.setCancelable(false);
    }

    private void stopProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * This inner class uses the outer rotate, getRotation, the progress methods and
     * threeButtonLayout. Its own imageView field hides the outer one.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageView;
        private byte[] imageData;

        public BitmapWorkerTask(byte[] data, ImageView view) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            this.imageData = data;
            imageView = new WeakReference<ImageView>(view);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // publishProgress makes showProgress run on the UI thread through onProgressUpdate, so
            // the dialog is never built on the worker thread.
            publishProgress();
            // params[0] is the orientation given to execute in decodeImage.
            return rotate(getSuitSizeImage(imageData), getRotation(params[0]));
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showProgress();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The dialog is dismissed before the checks, so it also closes when decoding returned
            // null.
            stopProgress();
            // canShowImg tests the WeakReference object, not its target, so the cleared-reference
            // case is handled by the get() check below.
            if (canShowImg(bitmap)) {
                final ImageView imageView = this.imageView.get();

                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Tapping the photo toggles the pass, fail and retake bar on and off.
                            if (threeButtonLayout.getVisibility() == View.VISIBLE)
                                threeButtonLayout.setVisibility(View.GONE);
                            else
                                threeButtonLayout.setVisibility(View.VISIBLE);
                        }

                    });
                }
            }
        }

        private boolean canShowImg(Bitmap bitmap) {
            return (imageView != null &&
                    bitmap != null);
        }
    }
}
