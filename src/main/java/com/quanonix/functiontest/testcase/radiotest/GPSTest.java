/*
 * Tests GPS by waiting for a satellite status report that lists at least one satellite, failing if
 * none arrives within 60 seconds. onCreate obtains the LocationManager, which onPrepare,
 * onTestStart, onResume and onTestStop all rely on. If the GPS provider is off, onPrepare shows a
 * dialog that can open location settings and holds the test. When the activity resumes with GPS
 * on, onResume completes preparation. onTestStart registers this object for both GPS status and
 * location updates, and onTestStop removes both. onGpsStatusChanged fills the satellite list and
 * reports the result on the UI thread.
 */
package com.quanonix.functiontest.testcase.radiotest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanonix.functiontest.dialog.CustomTextViewDialog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GPSTest extends BaseTestCase implements LocationListener,GpsStatus.Listener {
    private final String TAG = getClass().getSimpleName();
    private LocationManager mLocMgr = null;

    // UI
    private ProgressBar mProgressBar = null;
    private TextView tvAction = null;

    // data
    private List<GpsSatellite> mData = new ArrayList<GpsSatellite>();

    public GPSTest(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @Override
    public int getNameId() {
        return R.string.gps_signal_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.satellite;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.GPS;
    }

    @Override
    public String getDescription() {
        return getString(R.string.gps_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_radiotest_gps;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    protected void onCreate() {
        // main
        mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected boolean onPrepare() {
        boolean bReadyToGo = true;

        // When GPS is off, OK opens the location settings and Cancel does nothing; in both cases
        // preparation stops here and is resumed only through onResume.
        if(!mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // Show gps off message
            new CustomTextViewDialog(mActivity, "/img", R.drawable.backkey)
                    .setTitle(R.string.gps_off_title)
                    .setMessage(R.string.gps_off_notice)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();
            bReadyToGo = false;
        }

        return bReadyToGo;
    }

    @Override
    protected void onTestStart() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        tvAction = (TextView) findViewById(R.id.tv_action);

        // start location listener
        mLocMgr.addGpsStatusListener(this);
        // Updates every 1000 ms with a 0 m minimum distance. The location callbacks are empty; the
        // request keeps the GPS provider running so satellite status events are produced.
        mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                       1000,
                                       0,
                                       this);

        // auto testing
        setTimeout(60);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // for gps on
        if (getTestState() == TEST_STATE.STARTING && mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            onPrepareReady();
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        mProgressBar.setVisibility(View.GONE);
        tvAction.setVisibility(View.GONE);
        // Hides the waiting views before recording the failure.
        setTestResult(false);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        if (mLocMgr != null) {
            // Undoes both registrations made in onTestStart so no callbacks reach a stopped test.
            mLocMgr.removeUpdates(this);
            mLocMgr.removeGpsStatusListener(GPSTest.this);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
        // Only satellite status events are handled; other GPS events fall to default and are
        // ignored.
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            // Passing null asks the manager for a new GpsStatus object holding the current
            // satellite snapshot.
            GpsStatus status = mLocMgr.getGpsStatus(null);
            Iterator<GpsSatellite> iter = status.getSatellites().iterator();

            synchronized (mData) {
                mData.clear();
                int maxSatellites = status.getMaxSatellites();

                // The list is cleared first so it holds only this report. The loop ends when the
                // iterator runs out or once the size exceeds getMaxSatellites.
                while (iter.hasNext() && mData.size() <= maxSatellites) {
                    GpsSatellite s = iter.next();
                    mData.add(s);
                }
            }

            // for auto test
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mData.size() > 0) {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        setTestResult(true);
                    }
                }
            });

            break;
        default:
            break;
        }
    }

    @Override
    public void onLocationChanged(Location location) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
}
