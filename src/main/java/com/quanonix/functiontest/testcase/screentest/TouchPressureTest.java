/*
 * Collects touch pressure readings reported by a DrawPressureView, shows them in a list, and
 * decides pass or fail once exactly MAX_PRESSURE readings have arrived. onCreate gets the vibrator
 * only if the device has one. onTestStart switches the activity to fullscreen, hides the action
 * bar and builds the list and drawing view. Each reading goes through the callback, which appends
 * the string, refreshes the adapter, scrolls the list and calls checkResult. onTestStop restores
 * the status and action bars and cancels any vibration.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;

/**
 * Touch Pressure Test
 * 紀錄每次觸控的壓力值並顯示在列表中，收集滿 MAX_PRESSURE 筆後判定結果
 */
public class TouchPressureTest extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();

    private ListView listView;
    /**
     * The adapter's backing list, so the callback must call notifyDataSetChanged after each add.
     */
    private ArrayList<String> arrayListPressure;
    private ArrayAdapter adapter;
    private TextView actionView;


    private Vibrator vibrator;
    /**
     * The check tests for equality with this count, so readings past the tenth do not re-run the
     * verdict.
     */
    private final int MAX_PRESSURE = 10;

    public TouchPressureTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    @Override
    public int getNameId() {
        return R.string.touch_pressure;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_touch_pressure;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.TOUCH_PRESSURE;
    }

    @Override
    public String getDescription() {
        return getString(R.string.touch_pressure_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_touchpressure;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // vibrator stays null when the device has none, and onTestStop checks for that.
        if (hasVibrate() == true) {
            vibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
        }
    }

    @Override
    protected void onTestStart() {
        //隱藏狀態列
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //隱藏標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().hide();

        // Must run after the testing layout is shown, since it looks up views by id.
        initDrawView();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        //顯示狀態列
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //顯示標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().show();

        if (vibrator != null)
            vibrator.cancel();
    }

    /**
     * Below Honeycomb this returns false, because Vibrator.hasVibrator exists only from that API
     * level.
     */
    private boolean hasVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
            return vibrator.hasVibrator();
        } else {
            return false;
        }
    }

    private void initDrawView() {
        Logger.d(TAG, "initDrawView");
        listView = (ListView) findViewById(R.id.id_data_view);
        arrayListPressure = new ArrayList<>();

        // Each pressure string is rendered with the list_item_pressure row layout.
        adapter = new ArrayAdapter<>(mContext, R.layout.list_item_pressure, arrayListPressure);
        listView.setAdapter(adapter);

        // The drawing view calls this once for each pressure it reports, passing the value as
        // text.
        DrawPressureView drawView = new DrawPressureView(mContext, new TouchPressureCB() {
            @Override
            public void onTouchPressure(String pressure) {
                Logger.d(TAG, "onTouchPressure" + pressure);
                arrayListPressure.add(pressure);
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    listView.smoothScrollByOffset(arrayListPressure.size());
                // Runs after every reading, but acts only when the count reaches MAX_PRESSURE.
                checkResult();
            }
        });
        drawView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        DrawViewGroup viewGroup = (DrawViewGroup) findViewById(R.id.id_view_group);
        viewGroup.addView(drawView);
    }

    /**
     * Sums the readings parsed as floats and passes when the sum is positive. For example, ten
     * readings of "0.0" fail, while one "0.25" among nine zeros passes. A reading that does not
     * parse calls setTestResult(true) at once and is left out of the sum, and the final call below
     * still follows.
     */
    private void checkResult() {
        boolean bFinish = false;
        float value = 0.0f;

        if (arrayListPressure.size() == MAX_PRESSURE) {
            bFinish = true;

            for (String data : arrayListPressure) {
                try {

                    float fv = Float.valueOf(data);
                    value += fv;

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    setTestResult(true);
                }
            }
        }

        if (bFinish) {
            setTestResult(value > 0);
        }
    }

    /**
     * Implemented by the caller and invoked by DrawPressureView with each reading as a string.
     */
    interface TouchPressureCB {
        void onTouchPressure(String pressure);
    }

}
