/*
 * Relays fingerprint authentication events from FingerprintManager to a
 * FingerprintTest.FingerprintCallback, and owns the CancellationSignal that startAuth creates and
 * stopAuth cancels. A recognised finger calls onFingerprintDetected, an unrecognised one calls
 * onFingerprintDetectedFail, and help messages go to onFingerprintError. Errors are only logged.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import androidx.core.app.ActivityCompat;

import com.quanonix.functiontest.utility.assistant.Logger;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private static final String TAG = FingerprintHandler.class.getSimpleName();

    private Context context;
    private FingerprintTest.FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    FingerprintHandler(Context context, FingerprintTest.FingerprintCallback cb) {
        this.context = context;
        this.callback = cb;
    }

    void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject ) {
        // Created before the permission check, so after any startAuth call stopAuth has a signal
        // to cancel, even when authentication never began.
        cancellationSignal = new CancellationSignal();
        // Without USE_FINGERPRINT granted, this returns silently and no callback ever fires.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * Stops listening, so no callback fires once the test has stopped.
     */
    void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // The callback is not told about errors.
        Logger.d(TAG, "AuthenticationError");
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
        Logger.d(TAG, "onAuthenticationHelp, " + helpString);
        callback.onFingerprintError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        Logger.d(TAG, "onAuthenticationFailed");
        callback.onFingerprintDetectedFail();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Logger.d(TAG, "onAuthenticationSucceeded");
        callback.onFingerprintDetected();
    }
}
