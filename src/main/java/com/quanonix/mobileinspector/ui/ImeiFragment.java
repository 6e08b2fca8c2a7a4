/*
 * Collects a 15-digit IMEI for the app, either typed by the user or read from the newest
 * screenshot. On first start a dialog offers to open the device-info settings; if the user agrees,
 * the next onResume scans the screenshot folders, decodes the newest image and runs Tesseract OCR
 * on a worker thread. When that yields nothing, the Google Play services text recognizer is tried
 * with a Luhn check. Any result is posted to the main looper, stored as OCR_DEVICE_ID and filled
 * into the field. The Next button saves the field as ESN_NUMBER only if it is exactly 15 digits.
 */
package com.quanonix.mobileinspector.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.app.AppPreferences;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.mobileinspector.ui.tess.ImeiParser;
import com.quanonix.mobileinspector.ui.tess.TesseractCallback;
import com.quanonix.mobileinspector.ui.tess.TesseractThread;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImeiFragment extends Fragment{
    private static final String TAG = "ImeiFragment";
    private Button mNext;
    private EditText mImei;
    private ParentCallback mParentCallback;
    /**
     * Starts true so the first onStart shows the settings dialog; cleared there, and set true
     * again once a screenshot is found so a later onStart offers the dialog again.
     */
    private boolean mScreenShotFlag = true;
    /**
     * Set only by the Yes button and cleared when OCR finishes or no screenshot is found, so
     * onResume scans screenshots only after the user agreed.
     */
    private boolean mConfirmFlag = false;
    private AlertDialog mDialog;
    private ProgressDialog mProgressDialog;

    public void setParentCallback(ParentCallback callback) {
        mParentCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_imei, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImei = view.findViewById(R.id.imei);
        mNext = (Button) view.findViewById(R.id.next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String imei = mImei.getText().toString();
                Logger.d(TAG, "IMEI result: " + imei);
                // An invalid entry only shows a toast; nothing is saved and the parent callback is
                // not told.
                if (checkImeiFormat(imei)) {
                    saveImei(imei);
                    mParentCallback.nextAction(null);
                } else {
                    Toast.makeText(getContext().getApplicationContext(),
                            R.string.incorrect_imei,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean checkImeiFormat(String imei) {
         // matches() must cover the whole string, so "35..." with 14 or 16 digits, spaces or
         // dashes is rejected.
         return imei.matches("\\d{15}");
    }

    private void saveImei(String result) {
        AppPreferences.set(getActivity(),
                AppPreferences.PREF.ESN_NUMBER, result);
        Logger.d(TAG, "after Q, esnNumber IMEI " + result);
    }

    private void showLoading() {
        // The null check keeps repeated resumes from stacking several progress dialogs.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(
                    getActivity(),
                    getActivity().getString(R.string.loading),
                    getActivity().getString(R.string.please_wait));
        }
    }

    private void stopLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Cleared only when the dialog was showing, so showLoading can create a fresh one next
            // time.
            mProgressDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mScreenShotFlag) {
            mScreenShotFlag = false;
            showSettingDialog();
        }
    }

    protected void showSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(R.string.find_device_imei);
        builder.setMessage(R.string.imei_action);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mConfirmFlag = true;
                        settingIntent();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setCancelable(false);
        // Builds and shows a new dialog only when none is on screen, so a repeated onStart does
        // not stack two.
        if(mDialog == null || !mDialog.isShowing()) {
            mDialog = builder.create();
            mDialog.show();
        }
    }

    /**
     * setting about page
     */
    private void settingIntent(){
        // Some devices have no device-info screen, so the general settings screen is the fallback.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from settings runs onStart with the flag already false and then this check, so
        // the scan happens once per Yes answer.
        if (mConfirmFlag && !mScreenShotFlag) {
            showLoading();
            readFiles();
        }
    }

    private void readFiles() {
        String AbsolutePath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Screenshots";
        String pictureAbsolutePath = Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots";
        // The third candidate sits under the download cache directory, not external storage.
        String DownloadAbsolutePath = Environment.getDownloadCacheDirectory().toString() + "/Screenshots";
        File pDir = new File(AbsolutePath);
        File picDir = new File(pictureAbsolutePath);
        File dDir = new File(DownloadAbsolutePath);
        List<File> files = new ArrayList<>();
        files.add(pDir);
        files.add(picDir);
        files.add(dDir);
        File latestFile = lastModified(files);
        // With no file found the spinner is closed and the confirmation cleared; otherwise
        // doCapture's callbacks do that.
        if(latestFile != null) {
            mScreenShotFlag = true;
            doCapture(latestFile.getAbsolutePath());
        } else {
            stopLoading();
            mConfirmFlag = false;
        }
    }

    /**
     * Returns the newest file in the most recently modified folder.
     */
    private File lastModified(List<File> files) {
        File latestFile = null;
        File folder = null;
        // The first non-null entry becomes the baseline to compare against.
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) != null) {
                folder = files.get(i);
                break;
            }
        }
        //select the latest folder
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) != null) {
                File f = files.get(i);
                // A folder that does not exist reports 0, so it loses to any real one; with >= a
                // tie goes to the later entry. Example: DCIM at 100 and Pictures at 200 picks
                // Pictures.
                if (f.lastModified() >= folder.lastModified()) {
                    folder = f;
                }
            }
        }
        //select the latest picture in the folder
        if (folder.listFiles() != null) {
            File[] subFiles = folder.listFiles();
            for (File subFile : subFiles) {
                // Only the chosen folder is searched, so a newer file in another folder is not
                // considered.
                if (latestFile == null || subFile.lastModified() > latestFile.lastModified())
                    latestFile = subFile;
            }
        }
        return latestFile;
    }

    public void doCapture(String contents) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null for an unreadable file; the Vision fallback checks for that.
        final Bitmap bmp = BitmapFactory.decodeFile(contents, options);
        TesseractThread mTesseractThread = new TesseractThread(bmp, new TesseractCallback() {
            @Override
            public void succeed(String resultData) {
                ImeiParser parser = new ImeiParser();
                final String imei = parser.parse(resultData);
                // A null or empty parse counts as failure and falls through to the Vision
                // recognizer with the same bitmap.
                if (imei != null && (!imei.equals(""))) {
                    // UI and dialog work is posted to the main looper because this callback may
                    // arrive off the UI thread.
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, "succeed data: " + imei);
                            AppPreferences.set(getActivity(), AppPreferences.PREF.OCR_DEVICE_ID, imei);
                            stopLoading();
                            mImei.setText(imei);
                            mConfirmFlag = false;
                        }
                    });
                } else {
                    startTextRecognition(bmp);
                }
            }

            @Override
            public void fail() {
                startTextRecognition(bmp);
            }
        }, getContext());
        // OCR runs on a plain new thread; the results reach the view only through the posted
        // runnables.
        new Thread(mTesseractThread).start();
    }

    /**
     * Call Google Play service Vision API when can't get correct imei
     */
    private void startTextRecognition(Bitmap bitmap) {
        // Clears the spinner and confirmation even when there is no image, so the screen never
        // stays stuck loading.
        if (bitmap == null) {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stopLoading();
                    mConfirmFlag = false;
                }
            });
            return;
        }
        TextRecognizer textRecognizer = new TextRecognizer.Builder(getContext()).build();
        // The recognizer can be unavailable, for example before its Play services data is ready;
        // it is then treated like no result.
        if (!textRecognizer.isOperational()) {
            Logger.d(TAG, "Text recognizer could not be set up on your device :(");
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stopLoading();
                    mConfirmFlag = false;
                }
            });
        } else {
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            SparseArray<TextBlock> items = textRecognizer.detect(frame);
            boolean fail = true;
            for (int i = 0; i < items.size(); i++) {
                TextBlock item = items.valueAt(i);
                if (item != null && item.getValue() != null) {
                    // Each text block is split into lines and every line is checked on its own,
                    // since an IMEI usually sits on a line of its own.
                    String[] str = item.getValue().split("\n");
                    for (String temp : str) {
                        if (ValidateIMEI(temp)) {
                            fail = false;
                            // Every valid line posts its own runnable, so with several matches the
                            // last one posted ends up in the field and preference.
                            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    stopLoading();
                                    // Spaces are removed because ValidateIMEI accepts spaced
                                    // groups such as "35 209900 176148 1".
                                    String result = temp.replaceAll(" ", "");
                                    mImei.setText(result);
                                    AppPreferences.set(getActivity(), AppPreferences.PREF.OCR_DEVICE_ID, result);
                                    Logger.d(TAG, "succeed data, remove space: " + result);
                                    mConfirmFlag = false;
                                }
                            });
                        }
                    }
                }
            }
            if (fail) {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                        mConfirmFlag = false;
                    }
                });
            }
        }
        // Released on every path except the null-bitmap return, which never built a recognizer.
        textRecognizer.release();
    }

    /**
     * Luhn validation algorithm
     */
    private Boolean ValidateIMEI(String sImei) {
        boolean bRtn = false;
        int iSum = 0;
        int iX = 0;
        int iLen = 0;
        boolean bHasError = false;
        if (TextUtils.isEmpty(sImei))
            return bRtn;
        // Spaces are stripped before the length test, so grouped digits still count as 15.
        sImei = sImei.replaceAll(" ", "");
        Logger.d(TAG, "sImei="+sImei);
        iLen = sImei.length();
        if (iLen != 15)
            return bRtn;
        // Every character is checked; the first non-digit stops the loop and makes the result
        // false.
        for (int i = 0; i <= 14; i++) {
            char c = sImei.charAt(i);
            if ((c<'0') || (c>'9')) {
                bHasError = true;
                break;
            }
            switch(c)
            {
                case '0':
                    iX = 0;
                    break;
                case '1':
                    iX = 1;
                    break;
                case '2':
                    iX = 2;
                    break;
                case '3':
                    iX = 3;
                    break;
                case '4':
                    iX = 4;
                    break;
                case '5':
                    iX = 5;
                    break;
                case '6':
                    iX = 6;
                    break;
                case '7':
                    iX = 7;
                    break;
                case '8':
                    iX = 8;
                    break;
                case '9':
                    iX = 9;
                    break;
                default:
                    iX = c;
            }
            // Digits at positions 2, 4, … 14 are doubled and their two digits added: 7 becomes 14,
            // then 1+4 = 5. The 15th check digit is not doubled.
            if ((i + 1) % 2 == 0) { //double every second digit
                iX = iX * 2;
                iX = iX / 10 + iX % 10;
            }
            iSum = iSum + iX;
        }
        // The sum of all 15 adjusted digits must be a multiple of 10, for example 60 passes and 61
        // fails.
        if ((!bHasError) && (iSum % 10 == 0))
            bRtn = true;
        return bRtn;
    }
}
