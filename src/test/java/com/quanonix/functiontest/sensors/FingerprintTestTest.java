/*
 * Tests the fingerprint check against Robolectric's fingerprint manager shadow. An unknown finger
 * is answered with a toast and no result, then an enrolled finger gives OK. A 30,000 ms wait gives
 * a fail that a later finger can't change. With no fingerprint set up, the check opens security
 * settings and fails when they are cancelled. The first test puts AndroidKeyStore, a small JCA
 * provider registered under the name "AndroidKeyStore", at the head of the provider list, so key
 * store and AES key generator requests during the run are served by its nested classes; it removes
 * the provider in finally.
 */
package com.quanonix.functiontest.sensors;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.sensortest.FingerprintTest;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test sets enrolment and decides each authentication outcome through this shadow.
     */
    private final ShadowFingerprintManager fingerprints = Shadow.extract(
            app.getSystemService(Context.FINGERPRINT_SERVICE));

    @Test
    public void enrolledFingerPassesAndAnUnknownOneIsToldToTryAgain() {
        // Position 1 puts the provider ahead of all others, so an AES KeyGenerator request that
        // names no provider also resolves to Generator.
        Security.insertProviderAt(new AndroidKeyStore(), 1);
        try {
            // Permission and enrolment are both set before start; the last test sets neither and
            // sees security settings open instead.
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
            fingerprints.setHasEnrolledFingerprints(true);
            CheckRun run = CheckRun.open(FingerprintTest.class).start();
            fingerprints.authenticationFails();
            run.idle();
            assertEquals("Fingerprint not recognised, try again", ShadowToast.getTextOfLatestToast());
            assertNull(run.result(TEST_CASE.FINGERPRINT));
            fingerprints.authenticationSucceeds();
            assertEquals(RESULT_OK, (int) run.result(TEST_CASE.FINGERPRINT));

            // The second run keeps the permission and enrolment set above, since both live on the
            // application and the shadow.
            run = CheckRun.open(FingerprintTest.class).start();
            assertEquals(RESULT_FAIL, (int) run.advance(30_000).result(TEST_CASE.FINGERPRINT));
            // After the timeout the sensor no longer listens, so a later finger can't turn it to a pass.
            assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
            assertEquals(RESULT_FAIL, (int) run.result(TEST_CASE.FINGERPRINT));
        } finally {
            // The provider is removed by name even when an assertion fails; KEYS is not cleared,
            // so keys made here stay in the static map.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void withoutAFingerprintItOpensSecuritySettingsThenFails() {
        CheckRun run = CheckRun.open(FingerprintTest.class).start();
        // The check starts the settings screen for a result; the test reads that request and
        // answers it with RESULT_CANCELED.
        ShadowActivity.IntentForResult settings = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, settings.intent.getAction());
        shadowOf(run.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(RESULT_FAIL, (int) run.idle().result(TEST_CASE.FINGERPRINT));
    }

    /** The phone's key store: keeps the AES keys generated for an alias. */
    public static final class AndroidKeyStore extends Provider {
        /**
         * Static, so every provider instance, Generator and Store share one map: Store reads and
         * deletes what Generator put.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        AndroidKeyStore() {
            // put maps each algorithm name to a class name; the JCA creates those classes by
            // reflection through a public no-argument constructor, which is why the nested classes
            // are public and static.
            super("AndroidKeyStore", 1.0, "test key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) { }
            /**
             * Only this init form records an alias, and the spec must be a KeyGenParameterSpec or
             * the cast throws ClassCastException; the other two forms leave alias unchanged, null
             * on a fresh instance.
             */
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected void engineInit(int keySize, SecureRandom random) { }
            @Override protected SecretKey engineGenerateKey() {
                try {
                    // The key material comes from the JDK's SunJCE provider, named explicitly so
                    // the request doesn't resolve back to this Generator at the head of the list.
                    // It is stored under the alias, replacing any earlier key for it; a null alias
                    // is a valid HashMap key.
                    SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
                    KEYS.put(alias, key);
                    return key;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        public static final class Store extends KeyStoreSpi {
            /**
             * The password is ignored, and an unknown alias gives null.
             */
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            /**
             * Only entries given as Key objects are kept; byte-form and certificate entries are
             * dropped, and no certificate is ever returned.
             */
            @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, k); }
            @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { }
            @Override public void engineSetCertificateEntry(String a, Certificate c) { }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream out, char[] password) { }
            /**
             * Load and store do nothing, so the static map is the store's whole content and
             * outlives each KeyStore instance.
             */
            @Override public void engineLoad(InputStream in, char[] password) { }
        }
    }
}
