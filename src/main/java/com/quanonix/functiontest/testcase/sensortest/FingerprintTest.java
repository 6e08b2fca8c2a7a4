package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * The fingerprint and keystore APIs used here exist from API 23. checkSupported applies the same
 * level at runtime and also requires the fingerprint hardware feature.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintTest extends BaseTestCase {
    private static final String TAG = FingerprintTest.class.getSimpleName();

    private final long TEST_TIMEOUT = 30;

    private final int ACT_RESULT_SECURITY_SETTING = 0;

    /**
     * These codes are handled in doUpdateUI after the base class has seen the message. MSG_ERROR
     * is 0x101.
     */
    private final int MSG_DETECTED_FAIL = 0x100;
    private final int MSG_ERROR = MSG_DETECTED_FAIL+1;

    private FingerprintManager fingerprintManager;
    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private KeyGenerator keyGenerator;
    private FingerprintHandler helper;

    public interface FingerprintCallback {

        public void onFingerprintDetected();
        public void onFingerprintDetectedFail();
        public void onFingerprintError(CharSequence s);
    }

    /** Alias for our key in the Android Key Store */
    final static String DEFAULT_KEY_NAME = "default_key";

    public FingerprintTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    @Override
    public int getNameId() {
        return R.string.fingerprint_sensor;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_fingerprint;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FINGERPRINT;
    }

    @Override
    public String getDescription() {
        return getString(R.string.fingerprint_sensor_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_fingerprint;
    }

    @Override
    public void onCreate() {
        // Readiness is checked here so the warnings show as soon as the case is created. It is
        // checked again when the test starts.
        fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);

        checkFingerPrintReady();
    }

    @Override
    protected void onTestStart() {
        startTest(true);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (helper != null) {
            helper.stopAuth();
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "handleOnActivityResult");
        // On return from security settings, readiness is re-checked without reopening settings. A
        // still-missing fingerprint then fails the test instead of looping back. Other result
        // codes are ignored.
        if(resultCode == Activity.RESULT_CANCELED) {
            startTest(false);
        }
    }


    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);

        switch (msg.what) {

            // Failure and error callbacks arrive as messages, so their toasts are shown from the
            // UI update path. A successful read sets the result directly.
            case MSG_DETECTED_FAIL: {
                detectedFail();
            }break;

            case MSG_ERROR: {

                CharSequence s = (CharSequence) msg.obj;
                detectedError(s);
            }break;
        }
    }

    /**
     * Start the fingerprint test with
     * @param launchSetting
     *          launch setting page ui if not fingerprint exists
     */
    private void startTest(boolean launchSetting) {
        // The timeout starts only after readiness passes, so time spent in settings does not count
        // against it.
        if(checkFingerPrintReady()) {
            setTimeout(TEST_TIMEOUT);
            initFingerPrinterSensor();
        } else {
            if(launchSetting) {
                launchSecuritySetting();
            } else {
                setTestResult(false);
            }
        }
    }

    /**
     * At least one fingerprint must be enrolled before reading fingerprint;
     * a missing secure lock screen only shows a warning.
     */
    private boolean checkFingerPrintReady() {
        // checkLockScreenSetup always returns true. Both checks therefore always run, and
        // readiness depends only on enrolled fingerprints.
        return (checkLockScreenSetup() && checkFingerprintExists());
    }

    private boolean checkFingerprintExists() {
        boolean fingerprintExists = true;

        if(!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(mContext, R.string.fingerprint_sensor_warning, Toast.LENGTH_LONG).show();
            fingerprintExists = false;
        }

        return fingerprintExists;
    }

    private boolean checkLockScreenSetup() {
        boolean setup = true;

        KeyguardManager keyguardManager = mContext.getSystemService(KeyguardManager.class);

        if(!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(mContext, R.string.fingerprint_sensor_warning2, Toast.LENGTH_LONG).show();
        }

        return setup;
    }

    private void initFingerPrinterSensor() {

        try {
            helper = new FingerprintHandler(mContext,
                    new FingerprintCallback() {
                        @Override
                        public void onFingerprintDetected() {
                            setTestResult(true);
                        }

                        @Override
                        public void onFingerprintDetectedFail() {

                            Message msg = new Message();
                            msg.what = MSG_DETECTED_FAIL;
                            notifyUpdateUI(msg);
                        }

                        @Override
                        public void onFingerprintError(CharSequence s) {

                            Message msg = new Message();
                            msg.what = MSG_ERROR;
                            msg.obj = s;
                            notifyUpdateUI(msg);

                        }
                    });

            // The key and cipher are rebuilt on every start. Any failure in init or startAuth
            // surfaces as a RuntimeException and fails the test.
            init();
            helper.startAuth(fingerprintManager, new FingerprintManager.CryptoObject(cipher));

        } catch (RuntimeException ex) {
            setTestResult(false);
        }
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the
     * {@link #createKey(String, boolean)} method.
     *
     * @throws RuntimeException if failed to init Cipher
     */
    private void init() throws RuntimeException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        // Generating under the same alias replaces any earlier key, so each run gets a fresh key
        // tied to the current enrollments.
        createKey(DEFAULT_KEY_NAME, true);
        initCipher(cipher, DEFAULT_KEY_NAME);
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the
     * {@link #createKey(String, boolean)} method.
     *
     * @param cipher the Cipher instance to initialize again
     * @param keyName the key name to init the cipher
     * @return {@code true} if initialization is successful, {@code false} if the key has been
     * permanently invalidated.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            // An AndroidKeyStore instance must be loaded before any entry can be read. A null
            // parameter is all it needs.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            // The key requires user authentication, so this only prepares the cipher. The cipher
            // becomes usable after a fingerprint match through the CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // Raised when the key has been invalidated, for instance by a newly enrolled
            // fingerprint or a removed secure lock screen. It is reported as false rather than
            // thrown.
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param keyName the name of the key to be created
     * @param invalidatedByBiometricEnrollment if {@code false} is passed, the created key will not
     *    be invalidated even if a new fingerprint is enrolled. Only applied on API level 24
     *    and above.
     *
     */
    private void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // available on API level 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // init passes true, so a later enrollment invalidates this key. Below API 24 the
                // platform default applies.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // With no validity duration set, every use of the key needs its own fingerprint
            // authentication.
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    private void launchSecuritySetting() {
        // Opened for a result so handleOnActivityResult can re-run the readiness check on return.
        mActivity.startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS),
                ACT_RESULT_SECURITY_SETTING);
    }


    private void detectedFail() {
        Toast.makeText(mContext, R.string.fingerprint_sensor_error, Toast.LENGTH_SHORT).show();
    }

    private void detectedError(CharSequence chars) {
        Toast.makeText(mContext, chars, Toast.LENGTH_SHORT).show();
    }

}
