/*
 * Covers the SD card, software version, root, account-removal and storage-size checks. Each is set
 * up through the Android state its check reads: the external storage directory, Build tags, a
 * private file, accounts and StatFs. Timed checks are moved on with advance(). The account check
 * is answered by feeding a result back to the settings screen it opens. The storage-size test
 * calls Assistant directly instead of going through CheckRun.
 */
package com.quanonix.functiontest.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.hwtest.SDCardTest;
import com.quanonix.functiontest.testcase.swtest.ActivationRemovedTest;
import com.quanonix.functiontest.testcase.swtest.RootedTest;
import com.quanonix.functiontest.testcase.swtest.SWVersionTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;
import com.quanonix.functiontest.utility.assistant.Assistant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageSoftwareChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sdCardPassesWhenExternalStorageIsReadable() {
        File dir = Environment.getExternalStorageDirectory();
        // Creating the directory makes the check pass; deleting it afterwards makes the same check
        // fail.
        dir.mkdirs();
        assertEquals(BaseTestCase.RESULT_OK, (int) CheckRun.open(SDCardTest.class).start().result(TEST_CASE.SD_CARD));
        dir.delete();
        assertEquals(BaseTestCase.RESULT_FAIL, (int) CheckRun.open(SDCardTest.class).start().result(TEST_CASE.SD_CARD));
    }

    @Test
    public void swVersionShowsTheReleaseThenPassesAfter3s() {
        CheckRun run = CheckRun.open(SWVersionTest.class).start();
        assertEquals(app.getString(R.string.sw_version, Build.VERSION.RELEASE),
                ((TextView) run.view(R.id.tv_version)).getText().toString());
        // The version check passes on a timer: at 2,900 ms there is no result yet, and 100 ms more
        // reaches 3,000 and records OK.
        assertNull(run.advance(2_900).result(TEST_CASE.SW));
        assertEquals(BaseTestCase.RESULT_OK, (int) run.advance(100).result(TEST_CASE.SW));
    }

    @Test
    public void rootFailsOnTestKeysUnlessTheProfileLetsRootedPass() throws Exception {
        ShadowBuild.setTags("release-keys");
        CheckRun run = CheckRun.open(RootedTest.class).start();
        assertEquals(app.getString(R.string.root_test_is_not_root), ((TextView) run.view(R.id.tv_root)).getText().toString());
        assertEquals(BaseTestCase.RESULT_OK, (int) run.advance(3_000).result(TEST_CASE.ROOT));

        // The Build tags decide the verdict. release-keys shows the not-root text and passes,
        // test-keys shows the root text and fails, each read after 3,000 ms.
        ShadowBuild.setTags("test-keys");
        run = CheckRun.open(RootedTest.class).start();
        assertEquals(app.getString(R.string.root_test_is_root), ((TextView) run.view(R.id.tv_root)).getText().toString());
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.advance(3_000).result(TEST_CASE.ROOT));

        // The tags are still test-keys here; writing ROOT_DEVICE_IS_PASS true into the private
        // file functiontest_temp.txt is what turns the result to OK.
        try (FileOutputStream out = app.openFileOutput("functiontest_temp.txt", 0)) {
            out.write("{\"ROOT_DEVICE_IS_PASS\":\"true\"}".getBytes());
        }
        assertEquals(BaseTestCase.RESULT_OK,
                (int) CheckRun.open(RootedTest.class).start().advance(3_000).result(TEST_CASE.ROOT));
    }

    @Test
    public void activationPassesWithoutAccountAndFailsIfOneStaysAfterSettings() {
        // With no account on the device, the check passes straight after start.
        assertEquals(BaseTestCase.RESULT_OK,
                (int) CheckRun.open(ActivationRemovedTest.class).start().result(TEST_CASE.ACTI_REMOVED));

        Account google = new Account("tech@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(google);
        CheckRun run = CheckRun.open(ActivationRemovedTest.class).start();
        // With a com.google account present, the check opens sync settings for a result. Returning
        // while the account is still there fails it.
        ShadowActivity.IntentForResult settings = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals("android.settings.SYNC_SETTINGS", settings.intent.getAction());
        shadowOf(run.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        run.idle();
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.ACTI_REMOVED));

        run = CheckRun.open(ActivationRemovedTest.class).start();
        settings = shadowOf(run.activity).getNextStartedActivityForResult();
        // The accounts are removed before the result comes back, as a tester would do in settings,
        // and the check then passes.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        shadowOf(run.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        run.idle();
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.ACTI_REMOVED));
    }

    @Test
    public void storageSizeIsRoundedUpInACommaLocale() {
        Locale locale = Locale.getDefault();
        // German uses a comma as its decimal separator. The previous locale is restored in finally
        // so that a failed assertion cannot leak German formatting into later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 7,634,944 blocks of 4 KiB are 29.125 GB.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 7_634_944, 0, 0);
            // Only a total is registered, with zero free and zero available blocks. The expected
            // text is the whole-number 32GB, not a comma-formatted 29.125.
            assertEquals("32GB", Assistant.getTotalInternalMemorySize());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
