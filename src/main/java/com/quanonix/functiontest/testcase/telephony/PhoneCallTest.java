/*
 * Phone call test case in which the operator types a number and taps call. The tap posts
 * MSG_MAKE_PHONE_CALL, and doUpdateUI then places the call with ACTION_CALL while a listener
 * tracks call state. The listener sets two shared flags, callIdleSeen and isPhoneCalling, which
 * onResume reads when the activity comes back from the dialer. A seen off-hook state passes the
 * test; otherwise the operator confirms manually. checkSupported returns false for this case, and
 * onTestStop stops the listener.
 */
package com.quanonix.functiontest.testcase.telephony;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.telephony.PhoneStateListener;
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

public class PhoneCallTest extends BaseTestCase {

    private static final String TAG = PhoneCallTest.class.getSimpleName();

    private final int MSG_MAKE_PHONE_CALL = 1;
    /**
     * Number read from the editor when the call is placed; used only to build the tel: URI.
     */
    private String PHONE_NUM;
    private EditText edtPhone;
    private Button mBtn;
    private TelephonyManager telephonyManager;
    private CallStateListener phoneListener;
    /**
     * Set by the listener when the call goes off-hook; nothing in this class clears it.
     */
    private boolean isPhoneCalling = false;
    /**
     * Set when the listener reports the idle state; onResume does nothing until it is true.
     */
    private boolean callIdleSeen = false;

    public PhoneCallTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public String getDescription() {
        // The step text is formatted with the app name inserted.
        return getString(R.string.phonecall_step1,mContext.getString(R.string.app_name));
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PHONECALL;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_call;
    }

    @Override
    public int getNameId() {
        return R.string.phone;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_telephony_phone;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The manager comes from the activity, so mActivity must be set by onCreate; makePhoneCall
        // and onTestStop both rely on it.
        telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only while testing and after an idle state was reported. Example: the call went
        // off-hook and then back to idle, so both flags are true and the test passes. Idle without
        // off-hook means no call connected, so the confirm buttons are shown instead.
        if (getTestState() == TEST_STATE.TESTING && callIdleSeen) {
            if (isPhoneCalling) {
                setTestResult(true);
            } else {
                showConfirmBtn();
            }
        }
    }

    @Override
    protected void onTestStart() {
        phoneListener = new CallStateListener();
        edtPhone = (EditText) findViewById(R.id.id_editor);
        mBtn = (Button) findViewById(R.id.id_call);
        mBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // An empty number marks the field with an error and returns without posting a
                // message.
                if (edtPhone.getEditableText().toString().length() == 0) {
                    edtPhone.setError(getString(R.string.error_field_required));
                    edtPhone.requestFocus();
                } else {
                    Message msg = new Message();
                    msg.what = MSG_MAKE_PHONE_CALL;
                    notifyUpdateUI(msg);
                }
            }
        });
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // LISTEN_NONE stops call state callbacks; the null check skips this when no manager was
        // obtained.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void hideSoftKeyboard() {
        // The keyboard is hidden only if some view in the activity holds focus, using that view's
        // window token.
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showConfirmBtn() {
        setConfirmLayout(getString(R.string.phonecall_confirm), new View.OnClickListener() {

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

    private void makePhoneCall() {
        // With airplane mode on, only a toast is shown and neither the listener nor the call is
        // started, so the operator can tap again.
        if (Assistant.isAirplaneModeOn(mContext)) {
            Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
        } else {
            PHONE_NUM = edtPhone.getEditableText().toString();
            // The listener is registered before the call intent starts, so the off-hook transition
            // is reported.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            Intent phoneIntent = new Intent(Intent.ACTION_CALL);
            phoneIntent.setData(Uri.parse("tel:" + PHONE_NUM));
            mActivity.startActivity(phoneIntent);
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_MAKE_PHONE_CALL:
                makePhoneCall();
                break;
        }
    }

    private class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Other states, such as ringing, leave both flags unchanged.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                callIdleSeen = true;
            } else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                isPhoneCalling = true;
            }
        }
    }
}
