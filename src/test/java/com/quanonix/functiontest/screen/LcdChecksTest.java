/*
 * Covers screen checks that ask the tester about what the display shows. The backlight test seeds
 * automatic mode at full brightness and polls until the check writes its first level. It then
 * checks that the window brightness starts low, that manual mode is forced during the sweep, and
 * that both are restored after the answer. The fill tests use confirmAll, which waits 1.5 s per
 * colour for the confirm bar and answers yes. A retry test shows the middle button repeating a
 * colour before a no fails the check.
 */
package com.quanonix.functiontest.screen;

import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.screentest.LcdBacklightTest;
import com.quanonix.functiontest.testcase.screentest.LcdFillTest;
import com.quanonix.functiontest.testcase.screentest.LcdFillTest2;
import com.quanonix.functiontest.testcase.screentest.LcdFillTest3;
import com.quanonix.functiontest.testcase.screentest.LcdState;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LcdChecksTest {
    @Test
    public void backlightSweepsWindowBrightnessAndRestoresAutoMode() throws Exception {
        // The brightness settings live in the app's content resolver, and the test reads them back
        // here after the check has changed them.
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 255);
        CheckRun run = CheckRun.open(LcdBacklightTest.class).start();
        TextView level = (TextView) run.view(R.id.tv_brightness);
        // Waits up to 100 rounds of a 10 ms sleep plus an idle for the first level text; if the
        // text never comes, the assertion below fails on empty text.
        for (int i = 0; i < 100 && level.getText().length() == 0; i++) {
            Thread.sleep(10);
            run.idle();
        }
        assertEquals("Brightness: 0%", level.getText().toString());
        // At 0% the window brightness is 0.01, not 0.
        assertEquals(0.01f, run.activity.getWindow().getAttributes().screenBrightness, 1e-6);
        // Manual mode is forced while the sweep runs.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));

        run.answer(true);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.LCD_BACKLIGHT_TEST));
        // After the answer, the window is back at full brightness (1) and automatic mode is
        // restored.
        assertEquals(1f, run.activity.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));

        // A no answer fails the check.
        assertEquals(BaseTestCase.RESULT_FAIL, (int) CheckRun.open(LcdBacklightTest.class).start()
                .answer(false).result(TEST_CASE.LCD_BACKLIGHT_TEST));
    }

    /** Confirms every colour after its 1.5 s delay; returns the run. */
    private static CheckRun confirmAll(Class<? extends BaseTestCase> check, int colours) {
        CheckRun run = CheckRun.open(check).start();
        for (int i = 0; i < colours; i++) {
            // The confirm layout stays hidden before the delay, shows after 1.5 s, and a yes then
            // moves the check on to the next colour.
            assertEquals(View.GONE, run.view(R.id.lo_confirm).getVisibility());
            run.advance(1500);
            assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
            run.answer(true);
        }
        return run;
    }

    @Test
    public void lcdFillPassesAfterFiveColours() {
        // Five colours, each confirmed with a yes, give RESULT_OK.
        assertEquals(BaseTestCase.RESULT_OK, (int) confirmAll(LcdFillTest.class, 5).result(TEST_CASE.LCD_FILL_TEST));
    }

    @Test
    public void lcdFill2PassesAfterWhiteAndBlack() {
        // These three variants each show only two colours before passing.
        assertEquals(BaseTestCase.RESULT_OK, (int) confirmAll(LcdFillTest2.class, 2).result(TEST_CASE.LCD_FILL_TEST2));
    }

    @Test
    public void lcdFill3PassesAfterWhiteAndBlack() {
        assertEquals(BaseTestCase.RESULT_OK, (int) confirmAll(LcdFillTest3.class, 2).result(TEST_CASE.LCD_FILL_TEST3));
    }

    @Test
    public void lcdStatePassesAfterWhiteAndBlack() {
        assertEquals(BaseTestCase.RESULT_OK, (int) confirmAll(LcdState.class, 2).result(TEST_CASE.LCD_STATE));
    }

    @Test
    public void fillRetryRepeatsTheColourAndNoFails() {
        CheckRun run = CheckRun.open(LcdFillTest.class).start().advance(1500);
        TextView prompt = (TextView) run.view(R.id.tv_confirm_txt);
        assertEquals("Is the whole screen evenly white?", prompt.getText().toString());
        // The middle button is the retry, and it hides the answer buttons until the colour has
        // been shown again.
        run.click(R.id.btn_confirm_middle);
        assertEquals(View.GONE, run.view(R.id.layout_btn).getVisibility());
        // After 1.5 s the repeated white is confirmed, and the next 1.5 s brings the red prompt.
        run.advance(1500).answer(true).advance(1500);
        assertEquals("Is the whole screen evenly red?", prompt.getText().toString());
        // A no on red fails the check at once.
        run.answer(false);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.LCD_FILL_TEST));
    }
}
