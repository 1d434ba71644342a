/*
 * Manual test that passes only once no account of the types checked by Assistant.hasAccount is
 * left on the device. onTestStart checks right away and passes the test if no such account exists.
 * Otherwise it posts MSG_REMOVE_ACCOUNT through notifyUpdateUI, and doUpdateUI then opens the sync
 * settings screen for a result. When that screen returns, handleOnActivityResult checks again and
 * fails the test if an account is still there.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;

public class ActivationRemovedTest extends BaseTestCase {
    private static final String TAG = "ActivationRemovedTest";

    /**
     * Request code for the settings screen; handleOnActivityResult reacts only to this value, so
     * both places depend on it.
     */
    private static final int ACT_RESULT_ACCOUNT_MANAGER = 0x100;
    private static final int MSG_REMOVE_ACCOUNT = 1; //Message what, launch account manager to remove account

    public ActivationRemovedTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.activation_removed;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_oem_activation_removed;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.ACTI_REMOVED;
    }

    @Override
    public String getDescription() {
        return getString(R.string.activation_removed_step1);
    }

    @Override
    public boolean isAutoTestCase() {   //manual test
        return false;
    }

    @Override
    public boolean checkSupported() {   //check the testcase is support in this platform
        return true;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_swtest_activation_removed;
    }

    @Override
    protected void onTestStart() {
        checkGoogleAccountExist(false);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_REMOVE_ACCOUNT:
                launchAccountManager();
                break;
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // The result code is not read, so backing out of settings counts like any other return and
        // only the recheck decides the outcome.
        switch (requestCode) {
            case ACT_RESULT_ACCOUNT_MANAGER:
                checkGoogleAccountExist(true);
                break;
        }
    }

    /**
     * returnedFromSettings tells the first check from the recheck. An account found on the first
     * pass opens settings. The same finding after settings fails the test. No account passes in
     * both cases.
     */
    private void checkGoogleAccountExist(boolean returnedFromSettings) {
        if (Assistant.hasAccount(mContext)) {
            if (returnedFromSettings) {
                setTestResult(false);
            } else {
                notifyUpdateUI(MSG_REMOVE_ACCOUNT);
            }
        } else {
            setTestResult(true);
        }
    }

    private void launchAccountManager() {
        // The user removes accounts on the sync settings screen; starting it for a result is what
        // brings control back to handleOnActivityResult with ACT_RESULT_ACCOUNT_MANAGER.
        Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
        mActivity.startActivityForResult(intent, ACT_RESULT_ACCOUNT_MANAGER);
    }

}
