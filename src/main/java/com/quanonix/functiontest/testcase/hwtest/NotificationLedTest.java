/*
 * Checks the notification light by posting a notification that asks for a blinking light, then
 * letting the tester confirm by hand whether it lit. onCreate fetches the NotificationManager.
 * onTestStart shows the yes/no prompt and then posts the notification under id 0, and onTestStop
 * cancels that same id. The prompt's first button passes the test and the second fails it.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import androidx.core.app.NotificationCompat;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * 通知氣泡測試
 */

public class NotificationLedTest extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set in onCreate; onTestStart and onTestStop use it without a null check, so they rely on
     * onCreate having run first.
     */
    private NotificationManager notificationManager;

    public NotificationLedTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.notification_led_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_led;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.NOTIFICATION_LED_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.notification_led_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_ledtest;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onTestStart() {
        showConfirmLayout();
        setupNotificationLED();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Id 0 must match the id given to notify in setupNotificationLED, or the notification and
        // its light stay after the test ends.
        notificationManager.cancel(0);
    }

    private void setupNotificationLED() {
        Intent intent = new Intent(mContext, TestActivity.class);
        // Action 是應用程式的進入點
        intent.setAction(Intent.ACTION_MAIN);
        // Category 決定應用程式是否會出現在 Launcher 上
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens TestActivity as a launcher entry; FLAG_ONE_SHOT lets this
        // PendingIntent be sent only once.
        PendingIntent mResultIntent = PendingIntent.getActivity(mContext,1,intent,PendingIntent.FLAG_ONE_SHOT);

        // setLights takes a colour followed by on and off durations in milliseconds, so the light
        // is asked to blink 400 ms on and 400 ms off; the colour value is passed through
        // unchanged.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.icono_led)
                        .setContentTitle(mContext.getString(R.string.notification_led_test))
                        .setContentText(mContext.getString(R.string.notification_led_test_statusbar))
                        .setContentIntent(mResultIntent)
                        .setLights(0xff,400,400);
        notificationManager.notify(0, mBuilder.build());
    }

    private void showConfirmLayout() {
        setConfirmLayout(getString(R.string.notification_led_test_confirm),
                Color.WHITE,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                });
    }
}
