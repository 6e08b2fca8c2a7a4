/*
 * Lights the notification LED through a posted notification and asks the user to confirm that it
 * lit. onCreate fetches the NotificationManager. onTestStart shows the confirm prompt and posts
 * the notification, and onTestStop cancels it. The two buttons record a pass or a fail through
 * setTestResult.
 */
package com.quanonix.mobileinspector.screentest;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class NotificationLedTest extends BaseTestCase {
    private final String TAG = this.getClass().getSimpleName();
    private NotificationManager mNm;
    private Notification mNotification;

    public NotificationLedTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.NOTIFICATION_LED_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_led;
    }

    @Override
    public int getNameId() {
        return R.string.notification_led_test;
    }

    @Override
    public String getDescription() {
        return getString(R.string.notification_led_test_step1);
    }

    @Override
    public int getPhaseNumber() {
        return 2;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // Fetched here rather than in onTestStart because onTestStop also needs it to cancel.
        // onTestStart relies on onCreate having run first.
        mNm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onTestStart() {
        // The first listener passes the test and the second fails it, so the user's answer alone
        // decides the result.
        setConfirmLayout(getString(R.string.notification_led_test_confirm), -1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTestResult(false);
            }
        });

        mNotification = new Notification.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.notification_led_test))
                .setContentText(mContext.getString(R.string.notification_led_test_statusbar))
                .setSmallIcon(R.drawable.icono_led)
                .setLights(0xFF, 400, 400)
                .build();

        // Id 0 must match the cancel in onTestStop, or the notification and its light stay after
        // the test ends.
        mNm.notify(0, mNotification);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        mNm.cancel(0);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_ledtest;
    }

    @Override
    public boolean checkSupported() {
        return true;
    }
}
