/*
 * Exercises the key checks by faking what the system delivers. That means key codes the device
 * reports, key events sent to the activity, and ACTION_CLOSE_SYSTEM_DIALOGS broadcasts whose
 * reason stands for Home, Recents or the power menu. pressHome adds the leave-and-return lifecycle
 * the Home-related checks wait for, including the ResumeActivity started to bring the app back.
 * Key codes are registered with deviceHasKeys before a check opens. Each test then sends inputs
 * through CheckRun and advances time so the verdict or the timeout lands.
 */
package com.quanonix.functiontest.keys;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.keytest.HomeKeyTest;
import com.quanonix.functiontest.testcase.keytest.MediaKeysTest;
import com.quanonix.functiontest.testcase.keytest.PhysicalKeysIntactTest;
import com.quanonix.functiontest.testcase.keytest.PhysicalKeysTest;
import com.quanonix.functiontest.testcase.keytest.PhysicalKeysTest2;
import com.quanonix.functiontest.testcase.keytest.PowerKeyTest;
import com.quanonix.functiontest.testcase.keytest.ResumeActivity;
import com.quanonix.functiontest.testcase.keytest.TouchKeyBacklightTest;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyChecksTest {

    /** The keys the device's input devices report (KeyCharacterMap.deviceHasKey). */
    private static void deviceHasKeys(int... keyCodes) {
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Reaches the shadow's addDeviceKeys by reflection, registering the codes under device id
        // -1 so the check counts them as keys the device has.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(im), "addDeviceKeys",
                ClassParameter.from(int.class, -1), ClassParameter.from(int[].class, keyCodes));
    }

    private static void press(CheckRun run, int keyCode) {
        // A full press is a down event followed by an up event through the activity. idle() then
        // runs whatever the check posted in response.
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run.idle();
    }

    /** What the system broadcasts for Home ("homekey"), Recents ("recentapps"), a held Power key ("globalactions"). */
    private static void systemDialogsClosed(CheckRun run, String reason) {
        // Sent as an ordinary broadcast carrying the reason extra, which is how the checks tell
        // Home, Recents and the power menu apart.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        run.idle();
    }

    /** Home: the broadcast, the app leaves the screen, and ResumeActivity (started through the resume broadcast) brings it back. */
    private static void pressHome(CheckRun run) {
        systemDialogsClosed(run, "homekey");
        // pause().stop() takes the check off screen as a real Home press would. The next started
        // activity must be ResumeActivity, which finishes itself at once, and restart().resume()
        // then brings the check back.
        run.controller.pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ResumeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(ResumeActivity.class, started).setup().get().isFinishing());
        run.controller.restart().resume();
        run.idle();
    }

    @Test
    public void physicalKeysPassOnceEveryListedKeyIsPressed() {
        deviceHasKeys(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        CheckRun run = CheckRun.open(PhysicalKeysTest.class).start();
        // volume up, volume down, back (no navigation bar)
        assertEquals(3, ((ListView) run.view(R.id.lv_keys_result)).getAdapter().getCount());
        // Volume up pressed twice and Camera, which is not in the list, do not complete it. Only
        // after volume down and Back are all three rows done.
        press(run, KeyEvent.KEYCODE_VOLUME_UP);
        press(run, KeyEvent.KEYCODE_VOLUME_UP);
        press(run, KeyEvent.KEYCODE_CAMERA);
        press(run, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(run.finished());
        press(run, KeyEvent.KEYCODE_BACK);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.PHYSICAL_KEYS_TEST));
    }

    @Test
    public void physicalKeys2AddHomePowerAndBacklight() {
        deviceHasKeys(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        CheckRun run = CheckRun.open(PhysicalKeysTest2.class).start();
        // Six rows: the three from the first check plus Home, Power and the backlight. These are
        // marked by pressHome, the globalactions broadcast and the Yes answer.
        assertEquals(6, ((ListView) run.view(R.id.lv_keys_result)).getAdapter().getCount());
        press(run, KeyEvent.KEYCODE_VOLUME_UP);
        press(run, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(run, KeyEvent.KEYCODE_BACK);
        run.answer(true);
        systemDialogsClosed(run, "globalactions");
        pressHome(run);
        assertFalse(run.finished());
        // Even with every row marked, the result only lands after advance(1000).
        run.advance(1000);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.PHYSICAL_KEYS_TEST2));
    }

    @Test
    public void homeKeyPassesAfterTheAppComesBack() {
        CheckRun run = CheckRun.open(HomeKeyTest.class).start();
        // recentapps starts no ResumeActivity, so Recents is not taken for Home.
        systemDialogsClosed(run, "recentapps");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pressHome(run);
        run.advance(1000);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.HOME_KEY_TEST));
    }

    @Test
    public void powerKeyPassesOnThePowerMenu() {
        deviceHasKeys(KeyEvent.KEYCODE_POWER);
        CheckRun run = CheckRun.open(PowerKeyTest.class).start();
        // homekey does not count for the power check, which is still open a second later.
        // globalactions, with KEYCODE_POWER reported, passes it.
        systemDialogsClosed(run, "homekey");
        run.advance(1000);
        assertFalse(run.finished());
        systemDialogsClosed(run, "globalactions");
        run.advance(1000);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.POWER_KEY_TEST));
    }

    @Test
    public void mediaKeysNeedAHeadsetAndItsButton() {
        deviceHasKeys(KeyEvent.KEYCODE_HEADSETHOOK);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        CheckRun run = CheckRun.open(MediaKeysTest.class).start();
        // Without a wired headset the check shows the warning toast and stays on its Start button.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.headset_warning2),
                ShadowToast.getTextOfLatestToast());
        assertTrue(run.view(R.id.btn_start).isShown());

        audio.setWiredHeadsetOn(true);
        run.start();
        // Volume up is not the awaited key. The headset hook is, and it passes 200 ms after the
        // press.
        press(run, KeyEvent.KEYCODE_VOLUME_UP);
        run.advance(200);
        assertFalse(run.finished());
        press(run, KeyEvent.KEYCODE_HEADSETHOOK);
        run.advance(200);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.MEDIA_KEYS_TEST));
    }

    @Test
    public void physicalKeysIntactIsTheTestersAnswer() {
        assertEquals(RESULT_OK, (int) CheckRun.open(PhysicalKeysIntactTest.class).start().answer(true)
                .result(TEST_CASE.PHYSICAL_KEYS_INTACT_TEST));
        assertEquals(RESULT_FAIL, (int) CheckRun.open(PhysicalKeysIntactTest.class).start().answer(false)
                .result(TEST_CASE.PHYSICAL_KEYS_INTACT_TEST));
    }

    @Test
    public void touchKeyBacklightIsTheTestersAnswerAndKeepsBack() {
        CheckRun run = CheckRun.open(TouchKeyBacklightTest.class).start();
        // Back brings up no dialog, and the check still takes the tester's answer afterwards.
        press(run, KeyEvent.KEYCODE_BACK);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RESULT_OK, (int) run.answer(true).result(TEST_CASE.TOUCH_KEY_BACKLIGHT_TEST));
        assertEquals(RESULT_FAIL, (int) CheckRun.open(TouchKeyBacklightTest.class).start().answer(false)
                .result(TEST_CASE.TOUCH_KEY_BACKLIGHT_TEST));
    }

    @Test
    public void unfinishedKeyChecksFailOnTimeout() {
        deviceHasKeys(KeyEvent.KEYCODE_VOLUME_UP);
        CheckRun physical = CheckRun.open(PhysicalKeysTest.class).start();
        press(physical, KeyEvent.KEYCODE_VOLUME_UP);
        // The physical, Home and power checks time out at 30 s, and media keys at 60 s. At 29 s,
        // with one of the two volume keys pressed, this check is still open.
        physical.advance(29_000);
        assertFalse(physical.finished());
        physical.advance(1_000);
        assertEquals(RESULT_FAIL, (int) physical.result(TEST_CASE.PHYSICAL_KEYS_TEST));

        // Backlight answered No: that item stays open, the rest are done.
        CheckRun physical2 = CheckRun.open(PhysicalKeysTest2.class).start();
        // Home here gets only the homekey broadcast, without the pause and resume that pressHome
        // adds.
        press(physical2, KeyEvent.KEYCODE_VOLUME_UP);
        press(physical2, KeyEvent.KEYCODE_BACK);
        physical2.answer(false);
        systemDialogsClosed(physical2, "globalactions");
        systemDialogsClosed(physical2, "homekey");
        physical2.advance(30_000);
        assertEquals(RESULT_FAIL, (int) physical2.result(TEST_CASE.PHYSICAL_KEYS_TEST2));

        // A Home check that receives nothing fails at 30 s.
        assertEquals(RESULT_FAIL, (int) CheckRun.open(HomeKeyTest.class).start().advance(30_000)
                .result(TEST_CASE.HOME_KEY_TEST));

        // No power key reported: the power menu marks nothing.
        CheckRun power = CheckRun.open(PowerKeyTest.class).start();
        systemDialogsClosed(power, "globalactions");
        assertEquals(RESULT_FAIL, (int) power.advance(30_000).result(TEST_CASE.POWER_KEY_TEST));

        // The headset is plugged in so the media check starts and waits. At 59 s it is still open;
        // at 60 s it fails.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        CheckRun media = CheckRun.open(MediaKeysTest.class).start().advance(59_000);
        assertFalse(media.finished());
        assertEquals(RESULT_FAIL, (int) media.advance(1_000).result(TEST_CASE.MEDIA_KEYS_TEST));
    }
}
