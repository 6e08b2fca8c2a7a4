/*
 * Passes this manual test only when the device ends up with no account. On start it checks with
 * Assistant.hasAccount. If no account is present, the test passes at once. If one is present, a UI
 * message opens the system sync settings screen for a result, so the tester can remove the account
 * there. When that screen returns, the check runs again, and the test fails if an account is still
 * there.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;

public class ActivationRemovedTest extends BaseTestCase {
    private static final String TAG = ActivationRemovedTest.class.getSimpleName();
    /**
     * Request code for the sync settings screen, matched in handleOnActivityResult to trigger the
     * second check.
     */
    private static final int ACT_RESULT_ACCOUNT_MANAGER = 0x100;
    /**
     * Posted through notifyUpdateUI so the settings screen is launched from doUpdateUI rather than
     * directly from the check.
     */
    private static final int MSG_REMOVE_ACCOUNT = 1;

    public ActivationRemovedTest(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.activation_removed;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_oem_activation_removed;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.ACTI_REMOVED;
    }

    @Override
    public String getDescription() {
        return getString(R.string.activation_removed_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_swtest_activation_removed;
    }

    @Override
    protected void onTestStart() {
        // Passing false marks this as the first check, so a present account leads to the settings
        // screen instead of a failure.
        checkGoogleAccountExist(false);
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);
        switch (obj.what) {
            case MSG_REMOVE_ACCOUNT:
                launchAccountManager();
                break;
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // Only the request code is checked; resultCode is ignored, so leaving the settings screen
        // by any means still triggers the recheck.
        if (requestCode == ACT_RESULT_ACCOUNT_MANAGER) {
            checkGoogleAccountExist(true);
        }
    }

    /**
     * Decision table: no account gives a pass whatever the flag; an account with the flag false
     * sends the tester to settings; an account with the flag true fails the test.
     */
    private void checkGoogleAccountExist(boolean alreadyTryToRemove) {
        if (Assistant.hasAccount(mContext)) {
            if (alreadyTryToRemove) {
                setTestResult(false);
            } else {
                notifyUpdateUI(MSG_REMOVE_ACCOUNT);
            }
        } else {
            setTestResult(true);
        }
    }

    private void launchAccountManager() {
        Intent syncIntent = new Intent(Settings.ACTION_SYNC_SETTINGS);
        // The outcome arrives later with this request code, which handleOnActivityResult uses to
        // recheck the accounts.
        mActivity.startActivityForResult(syncIntent, ACT_RESULT_ACCOUNT_MANAGER);
    }
}
