/*
 * Offers a manual check whose result is set only by the user's answer to a prompt. The getters map
 * the case to the manu_housing name and step strings, its icon, the MANU_HOUSING enum key and its
 * layout. checkSupported returns true without any test. onTestStart builds the confirm prompt
 * whose two listeners end the case with a pass or a fail.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * ManufacturerHousingTest test class.
 */
public class ManufacturerHousingTest extends BaseTestCase {

    private static final String TAG = ManufacturerHousingTest.class.getSimpleName();

    /**
     * Constructor.
     */
    public ManufacturerHousingTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Always return true.
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.manu_housing;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_mfr_housing_check;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MANU_HOUSING;
    }

    @Override
    public String getDescription() {
        return getString(R.string.manu_housing_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_manu_housing;
    }

    @Override
    protected void onTestStart() {

        // Listener order decides the meaning: the first passes true to setTestResult and the
        // second passes false.
        setConfirmLayout(getString(R.string.manu_housing_confirm), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }

}
