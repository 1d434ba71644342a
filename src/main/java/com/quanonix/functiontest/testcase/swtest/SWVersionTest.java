/*
 * Software version test case that shows Build.VERSION.RELEASE in the layout's text view and then
 * passes on its own. onTestStart fails at once only when SDK_INT reads 0; otherwise it schedules
 * MSG_END_TEST three seconds later, and doUpdateUI turns that message into a pass. The other
 * overrides supply the case's list metadata.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class SWVersionTest extends BaseTestCase {

    private static final String TAG = SWVersionTest.class.getSimpleName();
    private final int MSG_END_TEST = 1;

    public SWVersionTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sw_version_check_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SW;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_sw_check;
    }

    @Override
    public int getNameId() {
        return R.string.sw_version_check;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_swtest_swversion;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    protected void onTestStart() {
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        // An SDK_INT of 0 is treated as missing version info: the failure is set immediately and
        // no delayed message is sent.
        if (Build.VERSION.SDK_INT == 0) {
            setTestResult(false);
        } else {
            String build = Build.VERSION.RELEASE;
            // The release string is formatted into the sw_version resource text before it is
            // displayed.
            build = mContext.getString(R.string.sw_version, build);
            tvVersion.setText(build);
            notifyUpdateUI(MSG_END_TEST, 3000);
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_END_TEST:
                // Reaching this message always passes; nothing is checked again.
                setTestResult(true);
                break;
        }
    }
}
