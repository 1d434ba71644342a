/*
 * A manual inspection test: when started, it shows a confirmation prompt whose two listeners turn
 * the user's answer into the result. Everything else gives the base class the enum key, name,
 * icon, description and layout used to list and show the test.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class LDIStickerTest extends BaseTestCase {
    @SuppressWarnings("unused")
    private static final String TAG = LDIStickerTest.class.getSimpleName();

    public LDIStickerTest(Context context) {
        super(context);
    }

    @Override
    protected void onTestStart() {
        // The first listener records true through setTestResult and the second records false. This
        // class sets no timeout, so the result waits on the user.
        setConfirmLayout(getString(R.string.ldi_sticker_confirm), new View.OnClickListener() {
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

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LDI_STICKER;
    }

    @Override
    public int getNameId() {
        return R.string.ldi_sticker;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_ldi_sticker;
    }

    @Override
    public String getDescription() {
        return getString(R.string.ldi_sticker_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_ldi_sticker;
    }

    /**
     * Needs no hardware query, so it is always reported as supported.
     */
    @Override
    public boolean checkSupported() {
        return true;
    }
}
