package com.quanonix.functiontest.testcase.testcase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quanonix.functiontest.testcase.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Test helper: runs test cases in TestActivity the way MainActivity starts it (intent extras
 * test_case, test_type and extra_data) and reads back what TestActivity returns.
 */
public class CaseRunner {
    public final ActivityController<TestActivity> controller;
    public final TestActivity activity;

    private CaseRunner(Intent intent) {
        controller = Robolectric.buildActivity(TestActivity.class, intent).setup();
        activity = controller.get();
        // TestActivity installs a process-wide handler that ends the JVM with System.exit(2).
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A single run (test_type 1) of one case, as a row tap in MainActivity starts it. */
    public static CaseRunner single(BaseTestCase testCase) {
        return run(TestActivity.TEST_TYPE_SINGLE, null, testCase);
    }

    public static CaseRunner run(int testType, String extraData, BaseTestCase... cases) {
        Intent intent = new Intent(context(), TestActivity.class);
        intent.putParcelableArrayListExtra("test_case", new ArrayList<>(Arrays.asList(cases)));
        intent.putExtra("test_type", testType);
        if (extraData != null) {
            intent.putExtra("extra_data", extraData);
        }
        return new CaseRunner(intent);
    }

    public static CaseRunner run(Intent intent) {
        return new CaseRunner(intent);
    }

    /** Runs what is due on the main looper. */
    public CaseRunner idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Lets time pass on the main looper, running what falls due. */
    public CaseRunner advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return this;
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public CaseRunner click(int id) {
        view(id).performClick();
        return idle();
    }

    /** The start page's Start button. */
    public CaseRunner start() {
        return click(R.id.btn_start);
    }

    /** Answers the 2-button confirm panel. */
    public CaseRunner answer(boolean yes) {
        return click(yes ? R.id.btn_confirm_yes : R.id.btn_confirm_no);
    }

    public boolean isFinished() {
        return activity.isFinishing();
    }

    public int resultCode() {
        return shadowOf(activity).getResultCode();
    }

    public Intent resultIntent() {
        return shadowOf(activity).getResultIntent();
    }

    /** The "results" map TestActivity returns: TEST_CASE -> -1 pass, 2 fail, 3 not supported. */
    @SuppressWarnings("unchecked")
    public Map<Object, Object> results() {
        Intent data = resultIntent();
        return data == null ? null : (Map<Object, Object>) data.getSerializableExtra("results");
    }

    /** The result TestActivity returned for one case, or null when it returned none. */
    public Integer result(TestCaseManager.TEST_CASE testCase) {
        Map<Object, Object> results = results();
        return results == null ? null : (Integer) results.get(testCase);
    }
}
