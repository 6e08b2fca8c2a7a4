/*
 * Runs a queue of advanced camera checks (zoom, touch focus, flash) one at a time over a live
 * preview. Once the preview surface exists, each queued item's support flag is set from the
 * handler, and testNextItem takes items from the head. A supported item shows its control and a
 * capture button. The picture is decoded, downsampled and rotated off the main thread, then shown
 * with a yes/no question whose answer goes into a JSON object. An unsupported item offers only a
 * skip, and when the queue is empty the overall verdict and the JSON are reported.
 */
package com.quanonix.mobileinspector.camtest.adv;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.camtest.BaseCameraTest;
import com.quanonix.mobileinspector.camtest.FocusSquareView;
import com.quanonix.mobileinspector.camtest.TakePicCallback;
import com.quanonix.mobileinspector.camtest.initCameraCallback;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCameraAdvTest extends BaseCameraTest {
    private static final String TAG = BaseCameraAdvTest.class.getSimpleName();
    /**
     * Maps each answered item's enum name to "SUCCESS" or "FAIL". Skipped items never get an
     * entry.
     */
    private JSONObject results;
    /**
     * Starts true and only ever turns false, so a single "no" answer fails the whole test.
     */
    private boolean bPass = true;
    private eAdvCamItems currentItem;
    /**
     * Filled by subclasses in onCreate and drained by testNextItem. It must be non-null before the
     * surface callback fires.
     */
    protected LinkedList<eAdvCamItems> items;
    private ProgressDialog progressDialog;
    private BitmapWorkerTask task;
    private Bitmap bitmap;
    private RelativeLayout layoutConfirm;
    private Button btnYes;
    private Button btnNo;
    /**
     * The capture button's original label and pixel size are kept so they can be restored after an
     * item replaced them with a skip label.
     */
    private CharSequence takePicText;
    private float takePicTextSize;

    public BaseCameraAdvTest(Context context) {
        super(context);
    }

    @Override
    protected final void showCameraUI() {
        initPreviewView();
    }

    @Override
    protected void onTestStart() {
        super.onTestStart();
        // A fresh object per run, so answers from an earlier run are not reported again.
        results = new JSONObject();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    protected void initCamera() {
        // All item-specific work waits for this callback: support flags and the first item depend
        // on a ready camera.
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
            @Override
            public void onSurfaceCreated() {
                takePicButton.setEnabled(true);
                for (eAdvCamItems items : items) {
                    if (items == eAdvCamItems.BACK_CAMERA_FLASH_TEST) {
                        // The support flag lives on the enum constant itself, so every test that
                        // uses that constant sees the same value.
                        items.setSupport(mHandler.supportFlash());
                    } else if (items == eAdvCamItems.BACK_CAMERA_TOUCH_TEST || items == eAdvCamItems.FRONT_CAMERA_TOUCH_TEST) {
                        items.setSupport(mHandler.supportFocus());
                    } else if (items == eAdvCamItems.BACK_CAMERA_ZOOM_TEST || items == eAdvCamItems.FRONT_CAMERA_ZOOM_TEST) {
                        items.setSupport(mHandler.supportZoom());
                    }
                }
                // Starts the first item. If the queue is empty, this goes straight to reporting
                // the result.
                testNextItem();
            }
        });
    }

    private void setResult(boolean pass) {
        if (!pass)
            bPass = false;
        try {
            // The key is the enum name, for example "BACK_CAMERA_FLASH_TEST": "FAIL". Answering
            // the same item twice would overwrite its entry.
            results.put(currentItem.toString(), pass ? "SUCCESS" : "FAIL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void testNextItem() {
        // pollFirst removes the head, so each queued item is tested at most once, and null means
        // the queue is exhausted.
        currentItem = items.pollFirst();
        if (currentItem != null) {
            mHandler.startAdvTest(getEnum(), currentItem, mSurfaceV);
            showPreviewView();
        } else {
            endTest();
        }
    }

    private void endTest() {
        // If every item was skipped, this reports a pass with "{}".
        setTestResult(bPass, results.toString());
    }

    private void showImage() {
        Logger.d(TAG, "showImage");
        hidePreviewView();
        // Both answer buttons disable themselves on click to block double answers, so they are
        // re-enabled for each new picture. They are cached from the first click's view, which is
        // why they can be null here.
        if (btnYes != null) {
            btnYes.setEnabled(true);
        }
        if (btnNo != null) {
            btnNo.setEnabled(true);
        }
        setConfirmLayout(getString(currentItem.getQuestion()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnYes == null) btnYes = (Button) v;
                btnYes.setEnabled(false);
                setResult(true);
                testNextItem();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnNo == null) btnNo = (Button) v;
                btnNo.setEnabled(false);
                setResult(false);
                testNextItem();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviewView();
            }
        });
    }

    /**
     * Resets the screen to its preview state: the picture and answer buttons are hidden, the
     * instruction and capture button are shown, and every item control is hidden until
     * showPreviewView picks one.
     */
    private void initPreviewView() {
        if (imageView.getVisibility() == View.VISIBLE) {
            imageView.setVisibility(View.GONE);
        }
        if (instructionView.getVisibility() == View.GONE) {
            instructionView.setVisibility(View.VISIBLE);
        }
        if (takePicButton.getVisibility() == View.GONE) {
            takePicButton.setVisibility(View.VISIBLE);
        }
        if (threeButtonLayout.getVisibility() == View.VISIBLE) {
            threeButtonLayout.setVisibility(View.GONE);
        }
        viewFocusSquare.setVisibility(View.GONE);
        btnZoom.setVisibility(View.GONE);
        btnFlash.setVisibility(View.GONE);

        actionLayout.setVisibility(View.GONE);

    }

    protected void showPreviewView() {
        initPreviewView();

        instructionView.setText(currentItem.getAction());
        takePicButton.setEnabled(true);

        // Saved only once, before any item changes the label. getTextSize returns pixels, which is
        // why the restore below uses COMPLEX_UNIT_PX.
        if (takePicText == null) {
            takePicText = takePicButton.getText();
            takePicTextSize = takePicButton.getTextSize();
        }
        if (!currentItem.isSupport()) {
            mSurfaceV.setVisibility(View.GONE);
            showUnsupported();
            takePicButton.setText(R.string.skip);
            takePicButton.setTextSize(60);
            // Skipping moves on without calling setResult, so an unsupported item leaves no entry
            // in the results.
            takePicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHandler != null) {
                        testNextItem();
                    }
                }
            });
        } else {
            if (mSurfaceV.getVisibility() == View.GONE) {
                mSurfaceV.setVisibility(View.VISIBLE);
            }
            takePicButton.setText(takePicText);
            takePicButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, takePicTextSize);

            if (currentItem == eAdvCamItems.BACK_CAMERA_FLASH_TEST) {
                btnFlash.setVisibility(View.VISIBLE);
                btnFlash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The handler call depends on the selection state before the toggle:
                        // selected calls flashOn, unselected calls flashOff. The state is flipped
                        // afterwards.
                        if (btnFlash.isSelected()) {
                            mHandler.flashOn();
                        } else {
                            mHandler.flashOff();
                        }
                        btnFlash.setSelected(!btnFlash.isSelected());
                    }
                });
            } else if (currentItem == eAdvCamItems.BACK_CAMERA_ZOOM_TEST || currentItem == eAdvCamItems.FRONT_CAMERA_ZOOM_TEST) {
                btnZoom.setVisibility(View.VISIBLE);
                btnZoom.setIsZoomInEnabled(true);
                btnZoom.setIsZoomOutEnabled(true);
                btnZoom.setOnZoomInClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHandler.zoomIn();
                    }
                });
                btnZoom.setOnZoomOutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHandler.zoomOut();
                    }
                });
            } else {
                // Any remaining item is a touch-focus item. Touches on the square are passed to
                // the handler, and picCB.onFocus clears the square once focusing reports back.
                viewFocusSquare.setVisibility(View.VISIBLE);
                viewFocusSquare.initCB(new FocusSquareView.FocusViewCB() {
                    @Override
                    public void touch(MotionEvent event) {
                        mHandler.touchFocus(event);
                    }
                });
            }
            takePicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mHandler != null) {
                        // Disabled until the capture either succeeds, which switches to the image
                        // view, or fails, in which case onTakePicFail re-enables it.
                        takePicButton.setEnabled(false);
                        mHandler.takePicture(picCB);
                    }
                }
            });
        }

    }

    /**
     * Mirrors initPreviewView: the live surface and capture controls are hidden and the picture
     * with its answer buttons is shown.
     */
    private void hidePreviewView() {
        if (mSurfaceV.getVisibility() == View.VISIBLE) {
            mSurfaceV.setVisibility(View.GONE);
        }
        if (imageView.getVisibility() == View.GONE) {
            imageView.setVisibility(View.VISIBLE);
        }
        if (instructionView.getVisibility() == View.VISIBLE) {
            instructionView.setVisibility(View.GONE);
        }
        if (takePicButton.getVisibility() == View.VISIBLE) {
            takePicButton.setVisibility(View.GONE);
        }
        if (threeButtonLayout.getVisibility() == View.GONE) {
            threeButtonLayout.setVisibility(View.VISIBLE);
        }

        viewFocusSquare.setVisibility(View.GONE);
        btnZoom.setVisibility(View.GONE);
        btnFlash.setVisibility(View.GONE);
    }

    private void showUnsupported() {
        actionLayout.setVisibility(View.VISIBLE);
        tvCountdown.setVisibility(View.GONE);
        tvAction.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.not_support);
    }

    TakePicCallback picCB = new TakePicCallback() {
        @Override
        public void onTakePic(final byte[] img, final int degree) {
            // The decode runs asynchronously, so the image view is switched in right away and the
            // picture appears in it when the task finishes.
            doDecode(img, degree);
            showImage();
        }

        @Override
        public void onFocus() {
            if (viewFocusSquare.getVisibility() == View.VISIBLE)
                viewFocusSquare.clearSquare();
        }

        @Override
        public void onTakePicFail() {
            takePicButton.setEnabled(true);
        }

    };

    private void doDecode(final byte[] img, final int degree) {
        // Clears any earlier picture so it is not shown while the new one decodes.
        imageView.setImageResource(android.R.color.transparent);
        task = new BitmapWorkerTask(img, imageView);
        task.execute(degree);
    }

    /**
     * Back items keep the reported angle. Front items map 0 to 180, 90 to 270 and 270 to 90, and
     * 180 or any other value to 0. For example, 90 on the front zoom item gives 270.
     */
    private int getRotation(final int degree) {
        // Front camera pictures need their own rotation mapping
        int adjusteDegree = degree;
        if (currentItem == eAdvCamItems.FRONT_CAMERA_TOUCH_TEST || currentItem == eAdvCamItems.FRONT_CAMERA_ZOOM_TEST) {
            switch (degree) {
                case 0:
                    adjusteDegree = 180;
                    break;
                case 90:
                    adjusteDegree = 270;
                    break;
                case 270:
                    adjusteDegree = 90;
                    break;
                case 180:
                default:
                    adjusteDegree = 0;
                    break;
            }
        }

        return adjusteDegree;
    }

    public Bitmap rotate(final Bitmap in, final int angle) {
        final Matrix matrix = new Matrix();
        // For the front test the picture is flipped vertically first, and the rotation is applied
        // after the flip.
        if (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_ADV_TEST) {
            matrix.setScale(1.0f, -1.0f);
            matrix.postRotate(angle);
        } else {
            matrix.postRotate(angle);
        }
        // The matrix is built first, but a null input (a failed decode) returns null, which
        // onPostExecute then ignores.
        if (in == null) return null;
        final Bitmap out = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, true);
        // createBitmap may hand back the source itself when no transform is needed
        if (out != in) {
            // The source is recycled only when a new bitmap was made, so the returned bitmap is
            // never recycled here.
            in.recycle();
        }
        return out;
    }


    /**
     * Decodes twice: the first pass reads only the dimensions, and the second decodes pixels at
     * the sample size computed from them.
     */
    private Bitmap getSuitSizeImage(final byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Returns a power of two, starting at 1. For 4000x3000, the halved sizes are 2000x1500: 2000 >
     * 1024 and 1500 > 768, so the size becomes 2, then 1000 is not above 1024, so it returns 2.
     * For 1200x700, the halved 600x350 never enters the loop, so it returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        final int reqWidth = 1024;
        final int reqHeight = 768;
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {

            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Double the sample size while both halved dimensions still exceed the limits
            while (widthRatio / inSampleSize > reqWidth && heightRatio / inSampleSize > reqHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Each item carries string ids for its instruction and its question. Front and back variants
     * share the same texts.
     */
    public enum eAdvCamItems {
        BACK_CAMERA_ZOOM_TEST(R.string.zoom_action, R.string.zoom_q),
        BACK_CAMERA_TOUCH_TEST(R.string.touch_action, R.string.touch_q),
        BACK_CAMERA_FLASH_TEST(R.string.flash_action, R.string.flash_q),
        FRONT_CAMERA_ZOOM_TEST(R.string.zoom_action, R.string.zoom_q),
        FRONT_CAMERA_TOUCH_TEST(R.string.touch_action, R.string.touch_q);

        private int action, question;
        /**
         * False until onSurfaceCreated sets it from the handler.
         */
        private boolean bSupported;

        private eAdvCamItems(int act, int question) {
            this.action = act;
            this.question = question;
        }

        public int getAction() {
            return this.action;
        }

        public int getQuestion() {
            return this.question;
        }

        public void setSupport(boolean supported) {
            bSupported = supported;
        }

        public boolean isSupport() {
            return bSupported;
        }
    }

    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private byte[] imageData;
        /**
         * Held weakly so a pending decode does not keep the view alive. onPostExecute skips the
         * update if the view has been collected.
         */
        private final WeakReference<ImageView> imageView;

        public BitmapWorkerTask(final byte[] imageData, final ImageView imageView) {
            this.imageData = imageData;
            this.imageView = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(final Integer... params) {
            // Publishing with no values only triggers onProgressUpdate on the UI thread, where the
            // dialog can be shown.
            publishProgress();
            // params[0] is the rotation passed to execute in doDecode.
            return rotate(getSuitSizeImage(imageData), getRotation(params[0]));
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            showProgress();
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // The view is held weakly so a pending decode does not keep it alive.
            stopProgress();
            if (imageView != null && bitmap != null) {
                final ImageView imgView = imageView.get();
                if (imgView != null) {
                    imgView.setImageBitmap(bitmap);
                    // Tapping the picture toggles the answer buttons so the user can see the whole
                    // image before answering.
                    imgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (threeButtonLayout.getVisibility() == View.VISIBLE) {
                                threeButtonLayout.setVisibility(View.GONE);
                            } else {
                                threeButtonLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
    }

    private void showProgress() {
        // Each decode creates a new dialog and replaces the field. stopProgress dismisses
        // whichever dialog was created last.
        progressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.decoding), mContext.getString(R.string.please_wait));
        // The dialog cannot be cancelled, so it stays until the decode ends.
        progressDialog.setCancelable(false);
    }

    private void stopProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
