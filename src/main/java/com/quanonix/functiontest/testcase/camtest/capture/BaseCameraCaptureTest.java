/*
 * Runs a photo check that the user judges by eye. showCameraUI opens the live preview with a
 * take-picture button, takePicture hands the JPEG to imgCB, and a background AsyncTask decodes and
 * rotates it before showImageView offers pass, fail and retake. Retake returns to the preview, and
 * pass or fail go to setTestResult. Subclasses differ only through getEnum, which selects camera
 * id, rotation, mirroring and confirm color, and through the string ids they set in onCreate. The
 * camera field is shared state that the initCamera surface callbacks set and clear.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.lang.ref.WeakReference;

abstract class BaseCameraCaptureTest extends BaseCameraTest {
    private static final String TAG = BaseCameraCaptureTest.class.getSimpleName();

    /**
     * String ids for the preview instruction and the confirm prompt. They start at -1, and
     * subclasses replace them in onCreate because showPreviewView and showImageView pass them
     * straight to setText and getString.
     */
    protected int mConfirmID = -1;
    protected int mInstructionID = -1;

    /**
     * Created by onProgressUpdate and dismissed by onPostExecute and onDestroy.
     */
    private ProgressDialog progressDialog;

    BaseCameraCaptureTest(Context context) {
        super(context);
    }

    @Override
    protected void showCameraUI() {
        showPreviewView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopProgress();
    }

    @Override
    protected void initCamera() {
        Logger.d(TAG, "initCamera");
        // A camera is requested only when none is held. The callback stores it once the surface
        // exists and clears it when the surface goes away, so a later showPreviewView asks for a
        // new one.
        if(this.camera == null) {
            mHandler.initCamera(this.getEnum(), this.mSurfaceV, new initCameraCallback(){
                @Override
                public void onSurfaceCreated(Camera c) {
                    BaseCameraCaptureTest.this.camera = c;
                }
                @Override
                public void onSurfaceDestroyed() {
                    Logger.d(TAG, "onSurfaceDestroyed");
                    BaseCameraCaptureTest.this.camera = null;
                }});
        }
    }

    /**
     * Plays the key-click sound effect when the shutter fires.
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            AudioManager mAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mAudioMgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    };

    private Camera.PictureCallback imgCB = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Logger.d(TAG, "onPictureTaken");
            // An empty JPEG is only logged, and no decode task starts.
            if(data.length > 0)
                decodeImage(data);
            else {
                Logger.e(TAG, "onPictureTaken fail.");
            }
        }
    };

    /**
     * Resets the screen to the live preview and re-enables the take-picture button that
     * takePicture disabled. It is used both at start and by the retake button.
     */
    private void showPreviewView() {
        Logger.d(TAG, "showPreviewView");

        initCamera();
        mSurfaceV.setVisibility(View.VISIBLE);
        mCameraLayout.setVisibility(View.VISIBLE);

        instructionView.setVisibility(View.VISIBLE);
        takePicButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.GONE);

        instructionView.setText(mInstructionID);
        takePicButton.setEnabled(true);
        takePicButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
    }

    private void showImageView() {
        Logger.d(TAG, "showImageView");
        mSurfaceV.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

        instructionView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.VISIBLE);
        takePicButton.setVisibility(View.GONE);

        // The color for setConfirmLayout is black for the front and back white-capture cases and
        // white for all others.
        int color = Color.WHITE;
        if(getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST ||
                getEnum() == TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST){
            color = Color.BLACK;
        }

        // The three listeners are, in order, pass, fail and retake. Retake goes back to the
        // preview instead of ending the test.
        setConfirmLayout(getString(mConfirmID), color,
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        setTestResult(true);
                    }
                },
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                },
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        showPreviewView();
                    }
                });
    }

    private void takePicture() {
        Logger.d(TAG, "takePicture");
        // Disabling the button stops a second tap from starting another capture before this one
        // returns. showPreviewView enables it again.
        takePicButton.setEnabled(false);
        camera.takePicture(shutterCallback, null, imgCB);
    }

    /**
     * Decodes and rotates the JPEG off the UI thread. It holds the JPEG bytes strongly and the view
     * weakly, and if the view is gone the bitmap is not displayed.
     */
    private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageView;
        private final byte[] imageBytes;

        BitmapWorkerTask(byte[] imageData, ImageView imageView) {
            this.imageBytes = imageData;
            this.imageView = new WeakReference<ImageView>(imageView);
        }

        /** background */
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Runs onProgressUpdate on the UI thread, so the dialog is up while the decode runs
            // here.
            publishProgress();// progress bar

            // params[0] is the value from getCameraDisplayOrientation. getRotation remaps it for
            // front cameras before rotate applies it to the subsampled bitmap.
            return rotate(getSuitSizeImage(imageBytes),
                    getRotation(params[0]));
        }

        /** UI thread */
        @Override
        protected void onProgressUpdate(Void... progress) {
            Logger.d(TAG, "onProgressUpdate");
            showProgress();
        }

        /** UI thread */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            stopProgress();// dismiss progress
            // After a failed decode returns null, the dialog closes and nothing else on screen
            // changes.
            if(canShowImg(bitmap)){
                showImageView();
                ImageView imageView = this.imageView.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    // Tapping the shown photo toggles the pass, fail and retake buttons on and
                    // off.
                    imageView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            if(threeButtonLayout.getVisibility() == View.VISIBLE)
                                threeButtonLayout.setVisibility(View.GONE);
                            else
                                threeButtonLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }

        private boolean canShowImg(Bitmap bitmap) {
            return bitmap != null;
        }
    }

    private void decodeImage(byte[] img) {

        // Clearing the view first keeps the previous capture from showing while the new one
        // decodes.
        imageView.setImageResource(android.R.color.transparent);// clear imageView
        camera.stopPreview();

        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(img, imageView);
        bitmapWorkerTask.execute(getCameraDisplayOrientation());
    }

    /**
     * Combines the sensor mounting angle with the display rotation. Front example: sensor 270 and
     * ROTATION_90 give (270+90)%360 = 0, and the mirror step gives (360-0)%360 = 0. Back example:
     * sensor 90 and ROTATION_0 give (90-0+360)%360 = 90; the +360 keeps the value non-negative.
     */
    private int getCameraDisplayOrientation() {
        int cameraId = getCameraId();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Logger.d(TAG, "getDisplayOrientation= FRONT");
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            Logger.d(TAG, "getDisplayOrientation= BACK");
            result = (info.orientation - degrees + 360) % 360;
        }
        Logger.d(TAG, "getDisplayOrientation= " + result);
        return result;
    }

    /**
     * For the three front-camera cases the angle shifts by 180: 0 becomes 180, 90 becomes 270, 180
     * becomes 0 and 270 becomes 90. Any other input gives 0. Back-camera angles pass through
     * unchanged.
     */
    private int getRotation(int degree) {
        int rotation;

        if( this.getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST ||
                this.getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST ||
                this.getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST) {
            switch (degree) {
                case 0: {rotation = 180;} break;
                case 90: {rotation = 270;} break;
                case 180: {rotation = 0;} break;
                case 270: {rotation = 90;} break;
                default: rotation = 0;
            }
        }
        else {
            rotation = degree;
        }
        return rotation;
    }

    /**
     * Front-camera cases use id 1 and others id 0. With at most one camera the id becomes the
     * count minus one, which is 0 for one camera and -1 for none.
     */
    private int getCameraId() {
        int camId = 0;
        TestCaseManager.TEST_CASE testCase = this.getEnum();
        if(testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST ||
                testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST ||
                testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST) {
            camId = 1;
        }
        if(Camera.getNumberOfCameras() <=1)
            camId = (Camera.getNumberOfCameras() - 1);
        return camId;
    }

    /**
     * Front-camera images are first flipped vertically by setScale(1, -1) and then turned by
     * angle; back-camera images are only turned. A null input from a failed decode returns null
     * before createBitmap.
     */
    private Bitmap rotate(Bitmap in, int angle) {
        Matrix mat = new Matrix();
        if(this.getEnum()== TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST ||
                this.getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST ||
                this.getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST) {
            mat.setScale(1, -1);
            mat.postRotate(angle);
        }
        else {
            mat.postRotate(angle);
        }
        if (in == null) return null;
        Logger.d(TAG, "rotate, size= " + in.getWidth() + " x " + in.getHeight());
        Bitmap rtn = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), mat, true);
        // createBitmap hands back the input itself when no turn is needed.
        if (rtn != in)
            in.recycle();
        return rtn;
    }

    /**
     * The first decode sets inJustDecodeBounds, so it only fills outWidth and outHeight.
     * calculateInSampleSize uses those to choose the subsampling factor for the real decode.
     */
    private Bitmap getSuitSizeImage(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length ,options);

        options.inSampleSize = calculateInSampleSize(options);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Checks outWidth against 1024 and outHeight against 768, then doubles the factor while both
     * halved sides divided by it stay above those limits. Example: 4000 x 3000 gives halves 2000
     * and 1500. At factor 1 both exceed the limits, so the factor becomes 2; then 2000/2 = 1000 is
     * not above 1024, so 2 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        int reqWidth = 768;
        int reqHeight = 1024;
        // Raw height and width of image
        final int height = options.outWidth;
        final int width = options.outHeight;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of
            // 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Not cancelable, so the back key cannot close it during decoding; only stopProgress does.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(mActivity, mContext.getString(R.string.decoding),
                mContext.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
    }

    private void stopProgress() {
        if(progressDialog != null) progressDialog.dismiss();
    }
}
