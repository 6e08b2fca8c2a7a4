/*
 * Checks that the platform reports an API level and shows the release string. A reported level of
 * 0 fails at once. Any other level displays the version and passes once a delayed end message
 * reaches doUpdateUI.
 */
package com.quanonix.mobileinspector.swtest;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class SWVersionTest extends BaseTestCase
{

    /**
     * Message code posted by onTestStart and handled in doUpdateUI to record the pass.
     */
    private final int MSG_END_TEST = 1;
    private static final String TAG = SWVersionTest.class.getSimpleName();

    public SWVersionTest(Context context)
    {
        super(context);
    }

    @Override
    protected void onTestStart()
    {
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);

        // An SDK_INT of 0 means the build reports no API level; the test fails immediately and no
        // end message is posted.
        if (Build.VERSION.SDK_INT == 0)
        {
            setTestResult(false);
        }
        else
        {
            // Fills the sw_version format string with Build.VERSION.RELEASE, then waits 3000
            // before passing so the text can be seen.
            tvVersion.setText(mContext.getString(R.string.sw_version, Build.VERSION.RELEASE));
            notifyUpdateUI(MSG_END_TEST, 3000);
        }
    }

    @Override
    protected void doUpdateUI(Message msg)
    {
        super.doUpdateUI(msg);
        switch (msg.what)
        {
            case MSG_END_TEST:
                // Reaching this case means the version was shown, so the result is always a pass
                // here.
                setTestResult(true);
                break;

            default:
                break;
        }
    }

    // Interface
    @Override
    public int getIcon()
    {
        return R.drawable.icono_sw_check;
    }

    @Override
    public int getNameId()
    {
        return R.string.sw_version_check;
    }

    @Override
    public int getPhaseNumber()
    {
        return 3;
    }

    @Override
    public boolean isAutoTestCase()
    {
        return true;
    }

    @Override
    public boolean checkSupported()
    {
        return true;
    }

    @Override
    public int getTestingLayout()
    {
        return R.layout.layout_swtest_swversion;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.SW;
    }

    @Override
    public String getDescription()
    {
        return getString(R.string.sw_version_check_step1);
    }
}
