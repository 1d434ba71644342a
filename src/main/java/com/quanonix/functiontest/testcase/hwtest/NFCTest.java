/*
 * Checks the NFC antenna by waiting for a tag to be read while the test screen is in front.
 * onCreate gets the adapter and a broadcast PendingIntent. Starting the test either asks the user
 * to turn NFC on, or registers mReceiver, routes tag discoveries to that PendingIntent through
 * foreground dispatch and arms a timeout. A tag read gives true, while the dialog's Cancel or the
 * timeout gives false. onPause tears listening down and onResume rebuilds it for a running test.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class NFCTest extends BaseTestCase {
    /**
     * This private action is shared by mPendingIntent and the receiver's filter. The two must
     * match, or a tag read never reaches mReceiver.
     */
    private static final String ACT_BROADCAST_NFC = "act.broadcast.nfc";
    private static final String TAG = NFCTest.class.getSimpleName();
    /**
     * Passed to setTimeout once listening starts. If no tag arrives first, onTestTimeout records a
     * failure.
     */
    private static final int TIMEOUT_SEC = 60;
    private AlertDialog alertDialog;
    private NfcAdapter mAdapter;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACT_BROADCAST_NFC)) {
                setTestResult(true);
            }
        }
    };
    private PendingIntent mPendingIntent;


    public NFCTest(Context context) {
        super(context);
    }


    private void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Requires mAdapter from onCreate, which getDefaultAdapter leaves null on devices without NFC.
     * checkSupported reports false for devices lacking the NFC feature.
     */
    private boolean isNFCOn() {
        return mAdapter.isEnabled();
    }

    private void registerReceiver() {
        FuncLog.debug(TAG, "registerReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACT_BROADCAST_NFC);
        mActivity.registerReceiver(mReceiver, filter);
        // With null filters and tech lists, foreground dispatch sends every discovered tag to
        // mPendingIntent. That PendingIntent fires the private broadcast instead of starting an
        // activity.
        mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, null, null);
    }

    private void showWirelessSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.nfc_disable_dialog_title);
        builder.setMessage(R.string.nfc_disable_dialog_message);
        DialogInterface.OnClickListener onClickOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
                Intent intent;
                // ACTION_NFC_SETTINGS exists only from Jelly Bean on, so older releases fall back
                // to the general wireless settings screen. When onResume next runs during a
                // running test, startNFCTest checks NFC again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                } else {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                }
                mActivity.startActivity(intent);
            }
        };
        DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
                setTestResult(false);
            }
        };
        builder.setPositiveButton(android.R.string.ok, onClickOk);
        builder.setNegativeButton(android.R.string.cancel, onClickCancel);
        // Not cancelable: back or a tap outside would leave the test with no result and no timeout.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void startNFCTest() {
        // When NFC is on, any settings dialog left from an earlier attempt is dismissed first. The
        // receiver and dispatch are then set up before the timeout starts.
        if (isNFCOn()) {
            dismissDialog();
            registerReceiver();
            setTimeout(TIMEOUT_SEC);
        } else {
            showWirelessSettingsDialog();
        }
    }

    private void unregisterReceiver() {
        FuncLog.debug(TAG, "unregisterReceiver");
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // as on a pause before listening began, so the error is only logged.
        try {
            mActivity.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            FuncLog.error(TAG, "unregisterReceiver, error= " + e.toString());
        }
    }


    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }


    @Override
    public String getDescription() {
        return getString(R.string.nfc_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.NFC;
    }

    @Override
    public int getNameId() {
        return R.string.nfc_antenna;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_nfc;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_nfc;
    }

    @Override
    public boolean isAutoTestCase() {
        return false;
    }


    /* BaseTestCase Override Start */

    @Override
    protected void onCreate() {
        super.onCreate();

        mAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same action and request
        // code 0, so this instance is the one that foreground dispatch fires.
        mPendingIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACT_BROADCAST_NFC), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onResume() {
        FuncLog.debug(TAG, "onResume");
        // Only a running test listens again; on the start page onTestStart does it after Start.
        if (getTestState() == TEST_STATE.TESTING) {
            startNFCTest();
        }
        // Dispatch is enabled here whenever NFC is on, even outside a running test. The null check
        // covers devices where no adapter was found.
        if (mAdapter != null && isNFCOn()) {
            mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver();
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(mActivity);
        }
    }

    @Override
    protected void onTestStart() {
        FuncLog.debug(TAG, "onTestStart");
        startNFCTest();
    }

    @Override
    protected void onTestTimeout() {
        // The base handling runs first, then the missing tag read is recorded as a failure.
        super.onTestTimeout();
        setTestResult(false);
    }
    /* BaseTestCase Override End */
}
