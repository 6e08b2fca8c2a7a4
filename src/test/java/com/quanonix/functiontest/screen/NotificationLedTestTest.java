/*
 * Checks that starting the notification LED check posts notification 0 with LED colour 0xff,
 * blinking 400 ms on and 400 ms off; that a yes answer records OK and leaves no notification
 * posted; and that a no answer records a fail.
 */
package com.quanonix.functiontest.screen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.hwtest.NotificationLedTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationLedTestTest {
    @Test
    public void blinksTheLedUntilAnswered() {
        // The shadow keeps the notifications the check posts, so the test can read one back by id
        // and count what remains.
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        CheckRun run = CheckRun.open(NotificationLedTest.class).start();
        Notification led = nm.getNotification(0);
        assertEquals(0xff, led.ledARGB);
        assertEquals(400, led.ledOnMS);
        assertEquals(400, led.ledOffMS);
        run.answer(true);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.NOTIFICATION_LED_TEST));
        // Answering also removes the notification: none remain.
        assertEquals(0, nm.size());

        assertEquals(BaseTestCase.RESULT_FAIL, (int) CheckRun.open(NotificationLedTest.class).start()
                .answer(false).result(TEST_CASE.NOTIFICATION_LED_TEST));
    }
}
