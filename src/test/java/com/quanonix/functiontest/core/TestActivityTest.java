/*
 * Robolectric tests of TestActivity's own behaviour rather than any single check. The helpers tap
 * views or dialog buttons and then drain the main looper, send back as a key down and up, and read
 * the "index/total" counter. open starts a profile run of only the housing check with extra intent
 * values, and results reads the map the activity returns. The tests cover the start page and auto
 * checks, the back dialog, the profile's retry-on-failure option, kept results when a retest is
 * skipped (also after recreation), and the error report after a crash.
 */
package com.quanonix.functiontest.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.hwtest.ManufacturerHousingTest;
import com.quanonix.functiontest.testcase.swtest.CarrierUnlockTest;
import com.quanonix.functiontest.testcase.swtest.SWVersionTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;
import com.quanonix.mobileinspector.ui.HandleErrorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TestActivity's own rules: start page, auto start, back dialog, fail dialog, retest results. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Every UI action is followed by this, so posted work such as dialogs and page changes has
        // run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapDialog(int button) {
        // Acts on the most recently shown dialog; the call fails if no dialog has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void tap(TestActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void pressBack(TestActivity activity) {
        // Both the down and the up event are sent, as for a real key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static String counter(TestActivity activity) {
        // Counter text in the form "index/total", for example "1/2".
        return ((TextView) activity.findViewById(R.id.tv_counter)).getText().toString();
    }

    /** A profile run of the housing check with the given extras, as the app or a profile starts it. */
    private TestActivity open(Intent extras) {
        // The case list goes in the intent as a parcelable array list under "test_case".
        ArrayList<BaseTestCase> cases = new ArrayList<>();
        cases.add(new ManufacturerHousingTest(context));
        Intent intent = new Intent(context, TestActivity.class).putExtras(extras)
                .putParcelableArrayListExtra("test_case", cases)
                .putExtra("test_type", TestActivity.TEST_TYPE_PROFILE);
        // setup() runs the activity through create, start and resume, so its first page is already
        // showing.
        return Robolectric.buildActivity(TestActivity.class, intent).setup().get();
    }

    private static Map<?, ?> results(TestActivity activity) {
        // The result map is stored under "results" in the activity's result intent.
        return (Map<?, ?>) shadowOf(activity).getResultIntent().getSerializableExtra("results");
    }

    @Test
    public void runsTheListStartPageFirstAutoChecksAtOnce() {
        // Before start, the page shows the counter, the housing check's title and first-step
        // prompt, and its icon.
        CheckRun run = CheckRun.open(TestActivity.TEST_TYPE_PROFILE, ManufacturerHousingTest.class, SWVersionTest.class);
        assertEquals("1/2", counter(run.activity));
        assertEquals(context.getString(R.string.manu_housing), ((TextView) run.view(R.id.tv_title)).getText().toString());
        assertEquals(context.getString(R.string.manu_housing_step1), ((TextView) run.view(R.id.tv_prompt)).getText().toString());
        assertTrue(run.view(R.id.img_ico).isShown());

        // After the housing answer the counter view is gone; the software version check then needs
        // no input and finishes within 3000 ms.
        run.start().answer(true);
        assertNull(run.view(R.id.tv_counter));
        run.advance(3000);
        assertTrue(run.finished());
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.MANU_HOUSING));
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.SW));
    }

    @Test
    public void backDialogSkipsGoesBackOrExits() {
        TestActivity activity = CheckRun.open(TestActivity.TEST_TYPE_PROFILE,
                ManufacturerHousingTest.class, CarrierUnlockTest.class).activity;
        pressBack(activity);
        // On the first case, the neutral button (go back) is disabled because there is no earlier
        // case.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Two positive taps in a row skip the housing check and move from 1/2 to 2/2.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2/2", counter(activity));

        pressBack(activity);
        // Neutral goes back one case, from 2/2 to 1/2.
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("1/2", counter(activity));

        pressBack(activity);
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        // Negative alone does not finish the activity; the positive button of the dialog shown
        // next does, and no result intent is set.
        assertFalse(activity.isFinishing());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void failedCheckOffersRetryWhenTheProfileAsks() {
        // Profile entry for MANU_HOUSING with showInstruction and showTestFailedScreen both true.
        TestActivity activity = open(new Intent().putExtra("extra_data", "{\"profile\":[{\"profile_key\":\"MANU_HOUSING\","
                + "\"extra\":{\"showInstruction\":true,\"showTestFailedScreen\":true}}]}"));
        tap(activity, R.id.btn_start);
        tap(activity, R.id.btn_confirm_no);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        // A "no" brings up a dialog titled with the test_fail string, and its positive button
        // restarts the same check at 1/1.
        assertEquals(context.getString(R.string.test_fail), shadowOf(failed).getTitle().toString());

        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1/1", counter(activity));
        tap(activity, R.id.btn_start);
        tap(activity, R.id.btn_confirm_yes);
        assertEquals(BaseTestCase.RESULT_OK, results(activity).get(TEST_CASE.MANU_HOUSING));
    }

    @Test
    public void skipOnRetestKeepsTheLastResult() {
        // Runs once with a last status of OK and once with FAIL, on a retest of the housing check.
        for (int last : new int[]{BaseTestCase.RESULT_OK, BaseTestCase.RESULT_FAIL}) {
            TestActivity activity = open(new Intent().putExtra("retest", true).putExtra("lastStatus", last));
            pressBack(activity);
            tapDialog(DialogInterface.BUTTON_POSITIVE);
            tapDialog(DialogInterface.BUTTON_POSITIVE);
            // Skipping a retest returns the case under HASH_KEY_TEST_CASE and the previous status,
            // not a new one, under HASH_KEY_RESULT.
            assertEquals(TEST_CASE.MANU_HOUSING, results(activity).get(BaseTestCase.HASH_KEY_TEST_CASE));
            assertEquals(last, results(activity).get(BaseTestCase.HASH_KEY_RESULT));
        }
    }

    @Test
    public void skipOnRetestKeepsTheLastResultAfterRecreation() {
        TestActivity first = open(new Intent().putExtra("retest", true).putExtra("lastStatus", BaseTestCase.RESULT_OK));
        Bundle state = new Bundle();
        // The saved state is captured directly and given to a new activity built from the same
        // intent, as on recreation.
        first.onSaveInstanceState(state);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, first.getIntent()).setup(state).get();
        pressBack(activity);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The restored activity must still know the last status and return it on skip.
        assertEquals(BaseTestCase.RESULT_OK, results(activity).get(BaseTestCase.HASH_KEY_RESULT));
    }

    @Test
    public void crashAfterTheChecksOpensTheErrorReport() throws Exception {
        // The activity has gone through pause, stop and destroy before the crash.
        CheckRun.open(SWVersionTest.class).controller.pause().stop().destroy();
        // An uncaught exception on a background thread; join waits until the thread has died, so
        // the default uncaught handler has already run.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The next activity started must be HandleErrorActivity.
        assertEquals(HandleErrorActivity.class.getName(), started.getComponent().getClassName());
    }
}
