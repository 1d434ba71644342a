/*
 * Robolectric tests for the software cases, each run alone through CaseRunner. The two confirm
 * cases return whatever the tester answers. Activation-removed checks the device accounts and
 * sends the tester to sync settings while an account remains. The rooted case compares build tags
 * against an expectation stored in functiontest_temp.txt and reports after 3 seconds. The
 * software-version case shows the release and passes after 3 seconds, or fails at once when
 * SDK_INT is 0.
 */
package com.quanonix.functiontest.testcase.swtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.quanonix.functiontest.filesystem.FileStore;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SwTestCasesTest {
    private static final Integer PASS = BaseTestCase.RESULT_OK;
    private static final Integer FAIL = BaseTestCase.RESULT_FAIL;

    /**
     * Assumes the view with this id is a TextView; any other view type throws ClassCastException.
     */
    private static String text(CaseRunner run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    @Test
    public void confirmCasesReturnTheAnswer() {
        for (boolean yes : new boolean[] {true, false}) {
            // New case objects are built for each answer, so every run starts from an unused
            // instance.
            BaseTestCase[] cases = {new CarrierUnlockTest(CaseRunner.context()), new PowerOnOffTest(CaseRunner.context())};
            int[] confirm = {R.string.carrier_unlock_confirm, R.string.power_on_off_confirm};
            for (int i = 0; i < cases.length; i++) {
                CaseRunner run = CaseRunner.single(cases[i]).start();
                assertEquals(CaseRunner.context().getString(confirm[i]), text(run, R.id.tv_confirm_txt));
                run.answer(yes);
                // The activity returns RESULT_OK whether the case passed or failed; the verdict is
                // carried only in the results map.
                assertEquals(Activity.RESULT_OK, run.resultCode());
                assertEquals(yes ? PASS : FAIL, run.result(cases[i].getEnum()));
            }
        }
    }

    @Test
    public void activationRemovedPassesWithoutAccount() {
        CaseRunner run = CaseRunner.single(new ActivationRemovedTest(CaseRunner.context())).start();
        // With no account on the device, the case passes right after Start.
        assertEquals(PASS, run.result(TEST_CASE.ACTI_REMOVED));
    }

    @Test
    public void activationRemovedSendsToSettingsAndFailsWhenAccountStays() {
        AccountManager am = AccountManager.get(CaseRunner.context());
        // The account is added once; the second loop round removes it before settings returns.
        shadowOf(am).addAccount(new Account("a@b.c", "com.google"));
        for (boolean removed : new boolean[] {false, true}) {
            CaseRunner run = CaseRunner.single(new ActivationRemovedTest(CaseRunner.context())).start();
            Intent settings = shadowOf(run.activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_SYNC_SETTINGS, settings.getAction());
            // While the settings screen is open, no results have been returned yet.
            assertEquals(null, run.results());
            if (removed) {
                shadowOf(am).removeAllAccounts();
            }
            // Settings comes back with RESULT_CANCELED in both rounds, so the verdict depends only
            // on whether the account is still there.
            shadowOf(run.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            assertEquals(removed ? PASS : FAIL, run.result(TEST_CASE.ACTI_REMOVED));
        }
    }

    @Test
    public void rootedPassesOnlyWhenDetectionMatchesExpectation() throws Exception {
        // {rooted, expectation stored in functiontest_temp.txt, result}
        Object[][] rows = {{false, null, PASS}, {true, null, FAIL}, {true, "true", PASS}};
        for (Object[] row : rows) {
            // A test-keys tag is what makes the device count as rooted here.
            ShadowBuild.setTags((Boolean) row[0] ? "release-keys,test-keys" : "release-keys");
            // An empty file means no expectation, so rooted fails; the third row stores "true" and
            // turns a rooted device into a pass.
            FileStore.writeFile(CaseRunner.context(), "functiontest_temp.txt",
                    row[1] == null ? "" : "{\"ROOT_DEVICE_IS_PASS\":\"" + row[1] + "\"}");
            CaseRunner run = CaseRunner.single(new RootedTest(CaseRunner.context())).start();
            int shown = (Boolean) row[0] ? R.string.root_test_is_root : R.string.root_test_is_not_root;
            assertEquals(CaseRunner.context().getString(shown), text(run, R.id.tv_root));
            // At 2900 ms there is still no result; it arrives by 3000 ms.
            run.advance(2900);
            assertEquals(null, run.results());
            run.advance(100);
            assertEquals(row[2], run.result(TEST_CASE.ROOT));
        }
    }

    @Test
    public void swVersionShowsReleaseThenPasses() {
        CaseRunner run = CaseRunner.single(new SWVersionTest(CaseRunner.context())).start();
        assertEquals(CaseRunner.context().getString(R.string.sw_version, Build.VERSION.RELEASE),
                text(run, R.id.tv_version));
        run.advance(3000);
        assertEquals(PASS, run.result(TEST_CASE.SW));
    }

    @Test
    public void swVersionFailsAtSdkZero() {
        // Built without pressing Start, so SDK_INT can be set to 0 only while the case starts.
        CaseRunner run = CaseRunner.single(new SWVersionTest(CaseRunner.context()));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 0);
        try {
            run.start();
        } finally {
            // Restored in finally, so the zero cannot leak into later tests even if start throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(run.isFinished());
        assertEquals(FAIL, run.result(TEST_CASE.SW));
    }
}
