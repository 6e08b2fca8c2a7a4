package com.quanonix.functiontest;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens checks the way the app does: functiontest's TestActivity with the cases in "test_case".
 */
public final class CheckRun {
    public final ActivityController<TestActivity> controller;
    public final TestActivity activity;

    private CheckRun(ActivityController<TestActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A single-check run: the start page shows, Start has not been tapped yet. */
    @SafeVarargs
    public static CheckRun open(Class<? extends BaseTestCase>... checks) {
        return open(TestActivity.TEST_TYPE_SINGLE, checks);
    }

    @SafeVarargs
    public static CheckRun open(int testType, Class<? extends BaseTestCase>... checks) {
        ArrayList<BaseTestCase> cases = new ArrayList<>();
        for (Class<? extends BaseTestCase> check : checks) {
            try {
                cases.add(check.getDeclaredConstructor(android.content.Context.class)
                        .newInstance(RuntimeEnvironment.getApplication()));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)
                .putParcelableArrayListExtra("test_case", cases)
                .putExtra("test_type", testType);
        return new CheckRun(Robolectric.buildActivity(TestActivity.class, intent).setup());
    }

    /** Taps the start page's Start button. */
    public CheckRun start() {
        click(R.id.btn_start);
        return this;
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public CheckRun click(int id) {
        view(id).performClick();
        idle();
        return this;
    }

    /** Answers the check's Yes/No confirm layout. */
    public CheckRun answer(boolean yes) {
        return click(yes ? R.id.btn_confirm_yes : R.id.btn_confirm_no);
    }

    public CheckRun idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Lets time pass on the main looper (timeouts, delayed UI updates). */
    public CheckRun advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return this;
    }

    public boolean finished() {
        return activity.isFinishing();
    }

    /** The result TestActivity returned for a check, or null if none was recorded. */
    @SuppressWarnings("unchecked")
    public Integer result(TestCaseManager.TEST_CASE testCase) {
        Intent data = shadowOf(activity).getResultIntent();
        if (data == null) {
            return null;
        }
        return ((Map<Object, Integer>) data.getSerializableExtra("results")).get(testCase);
    }
}
