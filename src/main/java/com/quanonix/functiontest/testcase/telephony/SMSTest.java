/*
 * SMS loopback test case: it sends a fixed text to the entered number, prefilled with the device's
 * own line number when available. It passes when an SMS_RECEIVED broadcast brings back the same
 * text from that same address. prepareSendSMS locks the UI and posts MSG_SEND_SMS. sendSMS sends
 * the text and posts a 30-second MSG_SEND_WAIT_SMS timeout, and the receiver posts
 * MSG_SEND_SMS_RECEIVED on a match. If the timeout fires first, the operator confirms manually;
 * bSendSMS blocks a second send while one is pending.
 */
package com.quanonix.functiontest.testcase.telephony;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;

public class SMSTest extends BaseTestCase {

    private static final String TAG = SMSTest.class.getSimpleName();

    private EditText edtPhone;
    private Button mBtn;
    private ProgressDialog progressDialog;
    private SmsManager smsManager;
    /**
     * Text of the last sent message; the receiver compares incoming bodies against it.
     */
    private String SMS_MSG;
    private SMSReceiver mSMSReceiver = null;
    private final int MSG_SEND_SMS = 1;
    private final int MSG_SEND_SMS_RECEIVED = 2;
    private final int MSG_SEND_WAIT_SMS = 3;
    /**
     * True from the send until the timeout shows the confirm buttons; prepareSendSMS ignores
     * requests while it is set.
     */
    private boolean bSendSMS = false;
    /**
     * Number read from the editor when a send is prepared; it is both the destination and the
     * sender address the receiver expects.
     */
    private String PHONE_NUM;

    public SMSTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sms_step1,mContext.getString(R.string.app_name));
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SMS;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_sms;
    }

    @Override
    public int getNameId() {
        return R.string.sms;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_telephony_sms;
    }

    @Override
    protected void onTestStart() {
        mSMSReceiver = new SMSReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // The receiver is registered before any send, and onTestStop unregisters it.
        mContext.registerReceiver(mSMSReceiver, intentFilter);

        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tm.getLine1Number();

        smsManager = SmsManager.getDefault();
        edtPhone = (EditText) findViewById(R.id.id_editor);
        // When getLine1Number returns null, the field keeps its layout contents.
        if (phoneNumber != null) {
            edtPhone.setText(phoneNumber);
        }
        mBtn = (Button) findViewById(R.id.id_send);
        mBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                if (edtPhone.getEditableText().toString().length() == 0) {
                    edtPhone.setError(getString(R.string.error_field_required));
                    edtPhone.requestFocus();
                } else {
                    prepareSendSMS();
                }
            }
        });

        // Sends at once when the field was prefilled; with an empty field this call does nothing
        // and the button starts the send instead.
        prepareSendSMS();
    }

    @Override
    protected void onTestStop() {
        // dismissProgress also re-enables the button and the editor.
        dismissProgress();
        if (getTestState() == TEST_STATE.TESTING) {
            // Cancels the pending timeout so that showConfirmBtn does not run after the test
            // stops.
            removeMessage(MSG_SEND_WAIT_SMS);
        }
        super.onTestStop();
        if (mSMSReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged here instead of propagated.
            try {
                mContext.unregisterReceiver(mSMSReceiver);
            } catch (IllegalArgumentException ex) {
                FuncLog.error(TAG, "onTestStop error: " + ex.toString());
            }
        }
    }

    private void showConfirmBtn() {
        // Clears the pending flag, so another tap on send is accepted while the confirm prompt is
        // showing.
        bSendSMS = false;
        dismissProgress();
        setConfirmLayout(getString(R.string.sms_confirm), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setTestResult(false);
            }
        });
    }

    private void hideSoftKeyboard() {
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void prepareSendSMS() {
        PHONE_NUM = edtPhone.getEditableText().toString();
        // Example: the field holds a number and no send is pending, so the UI locks and
        // MSG_SEND_SMS runs 500 ms later. An empty field or a pending send does nothing.
        if (PHONE_NUM.length() > 0 && !bSendSMS) {
            lockUI();
            Message msg = new Message();
            msg.what = MSG_SEND_SMS;
            notifyUpdateUI(msg, 500);
        }
    }

    private void sendSMS() {
        // In airplane mode a toast is shown and the UI unlocked, and bSendSMS stays false so the
        // user can retry.
        if (Assistant.isAirplaneModeOn(mContext)) {
            Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
            unlockUI();
        } else {
            bSendSMS = true;
            progressDialog = ProgressDialog.show(mActivity, mContext.getString(R.string.sending), mContext.getString(R.string.please_wait));
            SMS_MSG = mContext.getString(R.string.sms_test_msg, mContext.getString(R.string.app_name));
            // No sent or delivery intents are passed, so success is judged only by the reply
            // broadcast or the timeout.
            smsManager.sendTextMessage(PHONE_NUM, null, SMS_MSG, null, null);
            Message msg = new Message();
            msg.what = MSG_SEND_WAIT_SMS;
            // After 30000 ms without a matching reply, showConfirmBtn hands the decision to the
            // operator.
            notifyUpdateUI(msg, 30000);
        }
    }

    private void dismissProgress() {
        // Only the dialog from the last send is dismissed; unlockUI runs in every case.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        unlockUI();
    }

    private void lockUI() {
        if (mBtn != null) {
            mBtn.setEnabled(false);
        }
        if (edtPhone != null) {
            edtPhone.setEnabled(false);
        }
    }

    private void unlockUI() {
        if (mBtn != null) {
            mBtn.setEnabled(true);
        }
        if (edtPhone != null) {
            edtPhone.setEnabled(true);
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_SEND_SMS:
                sendSMS();
                break;
            case MSG_SEND_SMS_RECEIVED:
                // A matching reply passes the test without operator input.
                setTestResult(true);
                break;
            case MSG_SEND_WAIT_SMS:
                showConfirmBtn();
                break;
        }
    }

    public class SMSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each PDU is one part of a possibly multi-part message; the bodies and sender
                // addresses are concatenated in order.
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] parts = new SmsMessage[pdus.length];
                String fromAddress = "";
                String message = "";
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    fromAddress = fromAddress + parts[i].getOriginatingAddress();
                    message = message + parts[i].getMessageBody();
                }
                // The joined body must equal SMS_MSG and the joined address string must equal
                // PHONE_NUM exactly. With a single part, the address string is just the sender's
                // address.
                if (message.equals(SMS_MSG) && fromAddress.equals(PHONE_NUM)) {
                    Message msg = new Message();
                    msg.what = MSG_SEND_SMS_RECEIVED;
                    // Posting through notifyUpdateUI hands the result to doUpdateUI instead of
                    // setting it inside the receiver callback.
                    notifyUpdateUI(msg, 500);
                }
            }
        }
    }
}
