/*
 * Resolves the package's launch intent from the manifest and checks that it targets LoginActivity.
 * It then builds that activity through its lifecycle and expects the username field, the password
 * field and the login button to be visible, with the login string on the button.
 */
package com.quanonix.mobileinspector;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quanonix.mobileinspector.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The app starts where its manifest's launcher points: the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        // getLaunchIntentForPackage returns null when no activity is marked as launcher, and the
        // next line would then throw NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quanonix.mobileinspector");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the visibility
        // checks see the shown screen.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        for (int id : new int[] {R.id.edt_username, R.id.edt_password, R.id.btn_login}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        assertEquals(login.getString(R.string.login), ((TextView) login.findViewById(R.id.btn_login)).getText().toString());
    }
}
