/*
 * Passes automatically when the SIM reports ready. checkSupported asks TelephonyManager directly
 * and offers the test whenever the SIM is not reported absent. onTestStart uses the manager cached
 * in onCreate and requires SIM_STATE_READY.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class SIMCardTest extends BaseTestCase {
    private static final String TAG = SIMCardTest.class.getSimpleName();
    TelephonyManager mTelManager;

    public SIMCardTest(Context context) {
        super(context);
    }


    /**
     * Needs mTelManager from onCreate. A SIM that is present but waiting for a PIN is supported
     * yet not ready, so it fails here.
     */
    public boolean checkSIMCardStatus() {
        return (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public boolean checkSupported() {
        // Fetches its own TelephonyManager, so it does not depend on onCreate having cached one.
        return (((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() != TelephonyManager.SIM_STATE_ABSENT);
    }

    @Override
    protected void onTestStart() {
        setTestResult(checkSIMCardStatus());
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SIM_CARD;
    }

    @Override
    public int getNameId() {
        return R.string.sim_card;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_simcard;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sim_card_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_sim;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

}
