/*
 * Checks GPS reception by listening for satellite status and passing once at least one satellite
 * is listed. onPrepare requires the GPS provider to be enabled and otherwise shows a dialog that
 * can open location settings. onResume then calls onPrepareReady when the user comes back with GPS
 * on. onTestStart registers this object as status and location listener and sets a timeout of 60,
 * after which the test fails. Each satellite status event rebuilds the shared satellite list and
 * posts the pass check to the UI thread, and onTestStop cancels the timeout and removes both
 * listeners.
 */
package com.quanonix.mobileinspector.radiotest;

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

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;
import com.quanonix.mobileinspector.ui.CustomTextViewDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GPSTest extends BaseTestCase implements LocationListener, GpsStatus.Listener {

    private final String TAG = getClass().getSimpleName();
    private LocationManager mLocMgr = null;
    /**
     * Created in the constructor, so it is never null; it is refilled on every satellite status
     * event and is also the lock for that refill.
     */
    private List<GpsSatellite> mData= null;

    private ProgressBar mProgressBar    = null;
    private TextView    tvAction        = null;

    public GPSTest (Context context) {
        super(context);
        mData           = new ArrayList<GpsSatellite>();
    }

    @Override
    public boolean isAutoTestCase () {
        return true;
    }

    @Override
    public boolean checkSupported () {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum () {
        return TestCaseManager.TEST_CASE.GPS;
    }

    @Override
    public String getDescription () {
        return this.getString(R.string.gps_test_step1);
    }

    @Override
    protected void onCreate () {
        mLocMgr = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected boolean onPrepare () {

        //check GPS setting
        if(!mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // The negative button does nothing, so the test stays in preparation until GPS is
            // enabled and the user returns.
            CustomTextViewDialog dialog = new CustomTextViewDialog(mActivity, "/img", R.drawable.backkey);
            dialog.setTitle(R.string.gps_off_title)
                    .setMessage(R.string.gps_off_notice)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();

            // Returning false keeps the test waiting; onResume is what continues it.
            return false;

        }
        return true;
    }

    @Override
    protected void onTestStart () {

        mProgressBar    = (ProgressBar) findViewById(R.id.progressbar);
        tvAction        = (TextView)    findViewById(R.id.tv_action);

        mLocMgr.addGpsStatusListener(this);
        // Location updates at 1000 with a zero distance filter keep the GPS provider running so
        // satellite status events arrive; the location callbacks below are empty.
        mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        setTimeout(60);

    }

    @Override
    protected void onResume () {
        super.onResume();

        // Also runs on return from the location settings screen; if GPS is still off, the test
        // keeps waiting in STARTING.
        if (getTestState() == TEST_STATE.STARTING){
            if(!mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                return;
            }
            else{
                onPrepareReady();
            }
        }
    }

    @Override
    protected void onTestTimeout () {
        super.onTestTimeout();
        mProgressBar.setVisibility(View.GONE);
        tvAction.setVisibility(View.GONE);
        setTestResult(false);
    }

    @Override
    protected void onTestStop () {
        // Does not call super.onTestStop; the timeout is cancelled here directly before the
        // listeners are removed.
        cancelTimeout();
        Logger.d(TAG, "GPS test completed");

        if (mLocMgr != null){
            mLocMgr.removeUpdates(this);
            mLocMgr.removeGpsStatusListener(this);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch(event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                // Passing null makes LocationManager return a new GpsStatus instead of refilling
                // an existing one.
                GpsStatus gs                         = mLocMgr.getGpsStatus(null);
                Iterator<GpsSatellite> satelliteIter = gs.getSatellites().iterator();

                synchronized (mData){
                    mData.clear();
                    int maxSat = gs.getMaxSatellites();

                    while (satelliteIter.hasNext() && mData.size() <= maxSat) {
                        GpsSatellite satellite = satelliteIter.next();
                        mData.add(satellite);
                    }
                }

                Logger.d(TAG, " GPS status update "+ mData.size());

                // Views must be changed on the UI thread, so the visibility change and the result
                // are posted there.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Any non-empty satellite list passes; signal quality is not checked.
                        if (mData.size() > 0){
                            if (mProgressBar != null)
                                mProgressBar.setVisibility(View.GONE);
                            setTestResult(true);
                        }
                    }
                });

                break;
        }
    }

    @Override
    public void onLocationChanged (Location location) {
    }

    @Override
    public void onStatusChanged (String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled (String provider) {
    }

    @Override
    public void onProviderDisabled (String provider) {
    }

    @Override
    public int getIcon () {
        return com.quanonix.mobileinspector.R.drawable.satellite;
    }

    @Override
    public int getNameId () {
        return com.quanonix.mobileinspector.R.string.gps_signal_test;
    }

    @Override
    public int getPhaseNumber () {
        return 1;
    }

    @Override
    public int getTestingLayout () {
        return R.layout.layout_radiotest_gps;
    }
}
