/*
 * Reports whether the device looks rooted and turns that into a pass or fail result. onTestStart
 * runs isDeviceRooted, which combines three independent checks: build tags, known su file paths,
 * and the output of "which su". It shows the outcome on screen and posts a delayed end message.
 * When that message arrives, doUpdateUI runs the checks again and maps the outcome to a result.
 * The mapping depends on a flag that isRootDevicePass reads from a JSON temp file.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.FileUtils;
import com.quanonix.mobileinspector.filesystem.FileAccess;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class RootedTest extends BaseTestCase
{

    private TextView tvRoot;

    /**
     * JSON key looked up in the temp file; a true value for it flips which root state counts as a
     * pass.
     */
    private static final String ROOT_DEVICE_IS_PASS = "ROOT_DEVICE_IS_PASS";
    private static final String TAG = RootedTest.class.getSimpleName();

    /**
     * Message code posted by onTestStart and matched in doUpdateUI to end the test.
     */
    private final int MSG_END_TEST = 1;

    public RootedTest(Context context)
    {
        super(context);
    }

    @Override
    protected void onTestStart()
    {
        tvRoot = (TextView) findViewById(R.id.tv_root);

        if (isDeviceRooted())
        {
            tvRoot.setText(R.string.root_test_is_root);
        }
        else
        {
            tvRoot.setText(R.string.root_test_is_not_root);
        }

        // Posts MSG_END_TEST with a 3000 delay, so the root label stays visible before doUpdateUI
        // records the result.
        notifyUpdateUI(MSG_END_TEST, 3000);
    }

    @Override
    protected void doUpdateUI(Message msg)
    {
        super.doUpdateUI(msg);
        switch (msg.what)
        {
            case MSG_END_TEST:
                boolean isSuccess;
                // With the flag set, the result equals the root check; without it, the result is
                // its negation. For example, a rooted device with no flag in the file fails, and
                // the same device with the flag set to true passes. The checks run a second time
                // here rather than reusing the value shown on screen.
                if (isRootDevicePass())
                {
                    isSuccess = isDeviceRooted();
                }
                else
                {
                    isSuccess = isDeviceRooted() ? false : true;
                }
                setTestResult(isSuccess);
                break;

            default:
                break;
        }
    }

    private boolean isDeviceRooted()
    {
        // The || operator short-circuits, so the file probes and the process spawn run only while
        // earlier checks have found nothing.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1()
    {
        String buildTags = android.os.Build.TAGS;
        // TAGS can be null on some builds, so null counts as not rooted instead of throwing.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2()
    {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su",
            "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su"};
        // A hit on any one of these paths is enough. Only existence is tested, not whether the
        // file can run.
        for (String path : paths)
        {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    private static boolean checkRootMethod3()
    {
        Process process = null;

        try
        {
            // Runs "which su" by absolute path; if that binary is absent, exec throws and the
            // catch below returns false.
            process = Runtime.getRuntime().exec(
                    new String[]
                    {"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // Only the first output line is read. Any output at all means su was located, and an
            // empty stream gives null, meaning not found.
            String line = in.readLine();
            if (line != null)
            {
                if (process != null)
                {
                    process.destroy();
                }
                return true;
            }
            else
            {
                if (process != null)
                {
                    process.destroy();
                }
                return false;
            }
        } catch (Throwable t)
        {
            // Any failure, from exec or reading, is treated as not rooted, and the process is
            // still destroyed so it is not left running.
            if (process != null)
            {
                process.destroy();
            }
            return false;
        }
    }

    private boolean isRootDevicePass()
    {
        // Stays false when the file is missing, empty, not valid JSON, or lacks the key, because
        // every such path either skips the assignment or lands in the catch.
        boolean isSuccess = false;

        try
        {
            FileInputStream fis = FileAccess.readFile(
                    mContext, FileAccess.TEMP_FILE);
            String fileText = FileUtils.convertStreamToString(fis);

            // An empty file would make the JSONObject constructor throw, so it is skipped and the
            // result stays false.
            if (fileText.length() > 0)
            {
                JSONObject json = new JSONObject(fileText);

                if (json.has(ROOT_DEVICE_IS_PASS))
                {
                    String isRootDevicePass = json.getString(ROOT_DEVICE_IS_PASS);
                    // Whether a string counts as true is left to Assistant.isTrue.
                    if (Assistant.isTrue(isRootDevicePass))
                    {
                        isSuccess = true;
                    }
                }
            }
            fis.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return isSuccess;
    }

    // Interface
    @Override
    public int getIcon()
    {
        return R.drawable.icono_root;
    }

    @Override
    public int getNameId()
    {
        return R.string.root_test;
    }

    public int getPhaseNumber()
    {
        return 2;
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
        return R.layout.layout_swtest_root;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.ROOT;
    }

    @Override
    public String getDescription()
    {
        return getString(R.string.root_test_step1);
    }
}
