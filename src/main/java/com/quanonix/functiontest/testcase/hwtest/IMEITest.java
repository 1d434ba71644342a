/*
 * Reads the phone's device ID once from TelephonyManager, shows it in a text view, and asks the
 * tester to confirm it.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

@SuppressWarnings("HardCodedStringLiteral")
public class IMEITest extends BaseTestCase {
    private static final String TAG = IMEITest.class.getSimpleName();

    public IMEITest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.imei;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_imei;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.IMEI;
    }

    @Override
    public String getDescription() {
        return getString(R.string.imei_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_imei;
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    protected void onTestStart() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        TextView tv = (TextView) findViewById(R.id.tv_imei);
        // getDeviceId needs the READ_PHONE_STATE permission. The ID is shown unformatted, and a
        // null result leaves the view empty.
        tv.setText(tm.getDeviceId());

        // The first listener reports the test as passed through setTestResult(true); the second
        // reports it as failed.
        setConfirmLayout(getString(R.string.imei_test_confirm), new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 setTestResult(true);
                             }
                         },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                });
    }
}
