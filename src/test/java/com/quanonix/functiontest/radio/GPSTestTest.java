/*
 * Exercises the GPS check with a LocationManager shadow that keeps the legacy GpsStatus listener
 * API working, so satellite reports can be pushed to the check. satellites() rebuilds the shared
 * GnssStatus and calls every registered listener, and each listener's getGpsStatus call then reads
 * that status back. The first test shows that zero satellites leave the result open, three pass,
 * and a run with no report fails at 60 s. The second covers GPS switched off: a notice with an
 * image leads to the location settings, and the search starts only once the activity resumes with
 * the provider on.
 */
package com.quanonix.functiontest.radio;

import android.app.AlertDialog;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.radiotest.GPSTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.GPS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPSTestTest.LegacyGpsStatus.class)
public class GPSTestTest {
    /**
     * The app targets SDK 23, for which Android 15 keeps the GpsStatus API (compat change 144027538
     * is off); Robolectric's LocationManager refuses it on every API above 30.
     */
    @Implements(LocationManager.class)
    public static class LegacyGpsStatus extends ShadowLocationManager {
        /**
         * Holds the listeners the check has registered; because it is a set, adding the same
         * listener twice keeps a single entry.
         */
        private final Set<GpsStatus.Listener> listeners = new HashSet<>();
        /**
         * Starts with no satellites, so a status read before satellites() is first called sees an
         * empty sky.
         */
        private GnssStatus status = new GnssStatus.Builder().build();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Reports success even when the listener was already present, because the or with true
            // makes the result true in every case.
            return listeners.add(listener) || true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus unused) {
            // Ignores the passed-in object and wraps the latest GnssStatus in a new GpsStatus,
            // with 0 as the time to first fix.
            return GpsStatus.create(status, 0);
        }

        /** The GPS engine reports the satellites it sees. */
        void satellites(int count) {
            GnssStatus.Builder builder = new GnssStatus.Builder();
            for (int i = 1; i <= count; i++) {
                // Each satellite gets an svid from 1 to count and the same signal and position
                // values, and is marked as used in the fix; a count of 0 builds an empty status.
                builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
            }
            status = builder.build();
            // Iterates over a copy, so a listener that unregisters during its callback does not
            // change the set being walked.
            for (GpsStatus.Listener listener : new HashSet<>(listeners)) {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        }
    }

    private final LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void satelliteInViewPassesAndNoneTimesOut() {
        // Shadow.extract returns the LegacyGpsStatus registered through @Config, which gives the
        // test access to satellites().
        LegacyGpsStatus gps = Shadow.extract(location);
        CheckRun run = CheckRun.open(GPSTest.class).start();
        gps.satellites(0);
        // With no satellites in view the check keeps waiting, so no result is stored.
        assertNull(run.idle().result(GPS));
        gps.satellites(3);
        assertEquals(RESULT_OK, (int) run.idle().result(GPS));

        // A fresh run that never hears of a satellite fails once 60,000 ms have passed.
        assertEquals(RESULT_FAIL, (int) CheckRun.open(GPSTest.class).start().advance(60_000).result(GPS));
    }

    @Test
    public void gpsOffShowsNoticeAndWaitsForSettings() {
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CheckRun run = CheckRun.open(GPSTest.class).start();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = ((TextView) shadowOf(notice).getView()).getText();
        // The notice's message carries exactly one ImageSpan.
        assertEquals(1, ((Spanned) message).getSpans(0, message.length(), ImageSpan.class).length);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(run.idle().activity).getNextStartedActivity().getAction());
        // The search has not started while the check waits on the settings screen, so no progress
        // bar exists.
        assertNull(run.view(R.id.progressbar));
        // back from the settings with GPS on, the search starts
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming imitates the return from the settings, and the resume is what lets
        // the check see the provider switched on.
        run.controller.pause().resume();
        assertNotNull(run.view(R.id.progressbar));
    }
}
