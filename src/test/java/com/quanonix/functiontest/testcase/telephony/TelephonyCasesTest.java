/*
 * Robolectric tests for the SMS and phone-call cases, with the telephony feature and a ready SIM
 * set before each test. SMS replies are injected as SMS_RECEIVED broadcasts carrying a hand-built
 * PDU, so they arrive as a real incoming message would. smsLoopback sends to the device's own
 * number and answers from a wrong number, then from the right one. Phone-call tests capture the
 * ACTION_CALL intent and change the call state while the activity is paused, so the case sees it
 * on resume.
 */
package com.quanonix.functiontest.testcase.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.swtest.PowerOnOffTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TelephonyCasesTest {
    /**
     * Used both as the device's own line number and as the number dialed or sent to.
     */
    private static final String NUMBER = "5551234";
    private static final Integer PASS = BaseTestCase.RESULT_OK;
    private static final Integer FAIL = BaseTestCase.RESULT_FAIL;

    /**
     * Runs before every test, so each case sees telephony hardware and a ready SIM.
     */
    @Before
    public void phoneWithSim() {
        shadowOf(CaseRunner.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(telephony(CaseRunner.context())).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String text(CaseRunner run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    /** An SMS-DELIVER PDU (3GPP, GSM 7-bit) from the given number. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);       // no SMSC
        out.write(4);       // SMS-DELIVER
        // The address length counts digits, not bytes: 7 for NUMBER.
        out.write(from.length());
        out.write(0x81);
        // An odd digit count is padded with F so the digits pair into whole bytes.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each byte holds two digits with the second first: "5551234F" becomes 0x55, 0x15,
            // 0x32, 0xF4.
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);       // PID
        out.write(0);       // DCS: GSM 7-bit
        // A fixed seven-byte field sits before the user-data length; the tests never read it back.
        out.write(new byte[] {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0}, 0, 7);
        // With 7-bit coding, the user-data length is the number of characters, not bytes.
        out.write(body.length());
        // Seven bits per character, rounded up to whole bytes: 8 characters take (56 + 7) / 8 = 7
        // bytes.
        byte[] ud = new byte[(body.length() * 7 + 7) / 8];
        for (int i = 0; i < body.length(); i++) {
            // bit is where character i starts inside byte i*7/8; for i = 1 that is byte 0, bit 7.
            int bit = i * 7 % 8, c = body.charAt(i);
            // The compound assignment narrows to a byte, so only the bits that fit in this byte
            // are kept.
            ud[i * 7 / 8] |= c << bit;
            // When bit > 1, the character's seven bits run past this byte, and the rest goes into
            // the next. For i = 1, byte 0 gets the lowest bit and byte 1 gets c >> 1.
            if (bit > 1) {
                ud[i * 7 / 8 + 1] |= c >> (8 - bit);
            }
        }
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    private static void deliver(String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The extra holds an array of PDUs, here exactly one.
        intent.putExtra("pdus", new Object[] {pdu(from, body)});
        CaseRunner.context().sendBroadcast(intent);
    }

    /** Prefilled own number: the SMS goes out after 500 ms and passes when it comes back. */
    private static CaseRunner smsLoopback(CaseRunner run) {
        // The line number is set before Start so the editor comes up prefilled with it.
        shadowOf(telephony(run.activity)).setLine1Number(NUMBER);
        run.start();
        assertEquals(NUMBER, text(run, R.id.id_editor));
        // The test expects the Send button to be disabled once sending is automatic.
        assertFalse(run.view(R.id.id_send).isEnabled());
        run.advance(500);
        // The "Sending" dialog shows on the activity the tester sees.
        Context owner = ShadowDialog.getLatestDialog().getContext();
        // Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
        // wrapper.
        while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(run.activity, owner);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NUMBER, sent.getDestinationAddress());
        deliver("5550000", sent.getText());
        run.advance(500);
        assertNull(run.results());
        deliver(NUMBER, sent.getText());
        // A reply from the own number is expected to give the result within the next 500 ms.
        return run.advance(500);
    }

    @Test
    public void smsPassesWhenItComesBackFromTheSameNumber() {
        CaseRunner run = smsLoopback(CaseRunner.single(new SMSTest(CaseRunner.context())));
        assertEquals(PASS, run.result(TEST_CASE.SMS));
    }

    @Test
    public void smsAsksTesterAfterWaitAndReleasesItsReceiver() {
        // Records the receivers the case registers and releases through its context, so the test
        // can check they balance.
        final Set<BroadcastReceiver> registered = new HashSet<>();
        Context context = new ContextWrapper(CaseRunner.context()) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                registered.add(receiver);
                return super.registerReceiver(receiver, filter);
            }

            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                registered.remove(receiver);
                super.unregisterReceiver(receiver);
            }
        };
        CaseRunner run = CaseRunner.single(new SMSTest(context)).start();
        // Starting the case registers exactly one receiver.
        assertEquals(1, registered.size());
        ((EditText) run.view(R.id.id_editor)).setText(NUMBER);
        run.click(R.id.id_send).advance(500);
        assertEquals(NUMBER, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // At 29.9 seconds the confirm panel is still hidden; it appears 100 ms later, at 30
        // seconds.
        run.advance(29900);
        assertEquals(View.GONE, run.view(R.id.lo_confirm).getVisibility());
        run.advance(100);
        assertEquals(CaseRunner.context().getString(R.string.sms_confirm), text(run, R.id.tv_confirm_txt));
        run.answer(false);
        assertEquals(FAIL, run.result(TEST_CASE.SMS));
        // Answering releases the receiver registered at start.
        assertTrue(registered.isEmpty());
    }

    @Test
    public void smsWaitDoesNotOutliveTheCase() {
        CaseRunner run = smsLoopback(CaseRunner.run(TestActivity.TEST_TYPE_MULTIPLE, null,
                new SMSTest(CaseRunner.context()), new PowerOnOffTest(CaseRunner.context())));
        // Starts PowerOnOffTest after the SMS pass, then lets 30 seconds pass. The power confirm
        // still showing proves the SMS wait did not take over the screen.
        run.start().advance(30000);
        assertEquals(CaseRunner.context().getString(R.string.power_on_off_confirm), text(run, R.id.tv_confirm_txt));
        run.answer(true);
        assertEquals(PASS, run.result(TEST_CASE.SMS));
        assertEquals(PASS, run.result(TEST_CASE.POWER_ON_OFF));
    }

    private static CaseRunner call() {
        CaseRunner run = CaseRunner.single(new PhoneCallTest(CaseRunner.context())).start();
        ((EditText) run.view(R.id.id_editor)).setText(NUMBER);
        run.click(R.id.id_call);
        // The call goes out as an ACTION_CALL intent with a tel: URI built from the typed number.
        Intent dial = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + NUMBER, dial.getDataString());
        return run;
    }

    @Test
    public void phoneCallPassesWhenCallWentOffHook() {
        CaseRunner run = call();
        // Pausing stands in for leaving to the dialer; both call states are set while paused, and
        // resume lets the case judge the call.
        run.controller.pause();
        shadowOf(telephony(run.activity)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony(run.activity)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run.controller.resume();
        assertEquals(PASS, run.result(TEST_CASE.PHONECALL));
    }

    @Test
    public void phoneCallAsksTesterWhenCallNeverWentOffHook() {
        CaseRunner run = call();
        // With no off-hook state seen before resume, the case falls back to asking the tester.
        run.controller.pause().resume();
        assertEquals(CaseRunner.context().getString(R.string.phonecall_confirm), text(run, R.id.tv_confirm_txt));
        run.answer(false);
        assertEquals(FAIL, run.result(TEST_CASE.PHONECALL));
    }
}
