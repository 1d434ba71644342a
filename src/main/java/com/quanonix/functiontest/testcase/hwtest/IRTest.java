/*
 * Tests the consumer infrared emitter, which is offered only on KitKat or later with
 * FEATURE_CONSUMER_IR. onCreate fetches the ConsumerIrManager. onTestStart posts MSG_LAUNCH_IR and
 * shows pass and fail buttons. Each time MSG_LAUNCH_IR is handled it reposts itself after a 500L
 * delay and transmits one burst, so sending repeats while the operator judges the result. A
 * missing manager or emitter records a failure at once, and onTestStop removes the pending message
 * to end the loop.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class IRTest extends BaseTestCase {

    private final static String TAG = "IRTest";

    /**
     * The what-code of the self-reposting message that drives repeated transmission.
     */
    private final static int MSG_LAUNCH_IR = 1;

    private ImageButton sendButton;

    private ConsumerIrManager consumerIrManager;

    public IRTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // The SDK check comes first, so the feature lookup runs only on versions where
        // ConsumerIrManager exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR);
    }

    @Override
    public int getNameId() {
        return R.string.ir;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_ir_test;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.IR_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.ir_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_ir_test;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Can be null; doIRTest treats a null manager as a failure.
        consumerIrManager = (ConsumerIrManager) mContext.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    @Override
    protected void onTestStart() {
        prepareIRTest();
        // The confirm buttons appear while transmission keeps repeating in the background.
        showConfirmLayout();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Without this removal the pending MSG_LAUNCH_IR would keep reposting itself and
        // transmitting after the test ends.
        removeMessage(MSG_LAUNCH_IR);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_LAUNCH_IR:
                // restart sending. Posted first, so a result set by doIRTest removes it again.
                notifyUpdateUI(prepareMessage(MSG_LAUNCH_IR), 500L);
                doIRTest();
                break;
        }
    }

    private void prepareIRTest() {
        notifyUpdateUI(MSG_LAUNCH_IR);
    }

    private void doIRTest() {
        Logger.d(TAG, "doIRTest");

        // With no manager or no emitter, the test fails and returns before transmit is called.
        if (consumerIrManager == null) {
            setTestResult(false);
            return;
        } else {
            if (!consumerIrManager.hasIrEmitter()) {
                setTestResult(false);
                return;
            }
        }

        // transmit takes a carrier frequency in hertz and alternating on and off durations in
        // microseconds. Here that means a 40000 Hz carrier: 20000 on, 600 off, 10000 on, 600 off,
        // or 31200 microseconds per burst.
        int frequency = 40000;
        int[] pattern = { 20000, 600, 10000, 600 };


        consumerIrManager.transmit(frequency, pattern);
    }

    private void showConfirmLayout() {
        setConfirmLayout(getString(R.string.ir_confirm),
                new View.OnClickListener() {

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
