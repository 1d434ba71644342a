/*
 * Automated Wi-Fi check that passes once a scan returns at least one access point. onTestStart
 * finds the views and calls checkLocation. On Android 6.0 and later, checkLocation first requires
 * the GPS location provider to be on, and asks the user through a dialog and the settings screen
 * if it is not. startTest records whether Wi-Fi was already on and posts a message that doUpdateUI
 * turns into enableWIFI or scanWIFI. The shared WifiStateReceiver moves on from the enabled state
 * to scanning, and from scan results to a pass. onTestStop unregisters the receiver and switches
 * Wi-Fi back off if it was off before the test.
 */
package com.quanonix.functiontest.testcase.radiotest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.util.ArrayList;
import java.util.List;

public class WifiTest extends BaseTestCase {
	private final String TAG = getClass().getSimpleName();
	/**
	 * The what codes posted through notifyUpdateUI and dispatched on by doUpdateUI.
	 */
	private final int MSG_ENABLE_WIFI = 0;
	private final int MSG_SCAN_WIFI = 1;
	private final int MSG_LOCATION_DISABLED = 2;

	/**
	 * Request code for the location settings screen; handleOnActivityResult matches it to resume
	 * the test and fails the test on any other code.
	 */
	private final int ACTION_ENABLE_LOCATION = 0x10;

	private WifiManager mWifiMgr;
	private ProgressBar mProgressBar = null;
	private TextView tvAction = null;
	/**
	 * Copy of the latest scan results, cleared and refilled on each scan-results broadcast.
	 */
	private List<ScanResult> mData = new ArrayList<ScanResult>();

	private WifiStateReceiver mReceiver = null;

	/**
	 * Wi-Fi state sampled in startTest; onTestStop turns Wi-Fi off only when this is false.
	 */
	private boolean mPreviousWifiStatus = false;
	/**
	 * Limits checkLocation to one check per test start; onTestStart resets it to false.
	 */
	private boolean locationChecked = false;

	public WifiTest(Context context) {
		super(context);
	}

	private void checkLocation() {
		if ( !locationChecked ) {
			FuncLog.debug(TAG, "checkLocation");
			locationChecked = true;

			if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
				LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
				// Only the GPS provider is checked; another enabled location provider does not let
				// the test continue.
				if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
					// Hides the spinner here; the dialog itself is built in locationOff, reached
					// through doUpdateUI.
					mProgressBar.setVisibility(View.GONE);
					Message msg = new Message();
					msg.what = MSG_LOCATION_DISABLED;
					notifyUpdateUI(msg);

				} else {
					startTest();
				}

			} else {
				startTest();
			}
		}
	}

	private void enableWIFI() {
		FuncLog.debug(TAG, "enableWIFI");
		IntentFilter intentFilter = new IntentFilter();
		tvAction.setText(R.string.wifi_enableing);
		if ( mProgressBar.getVisibility() == View.GONE ) mProgressBar.setVisibility(View.VISIBLE);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// The receiver is registered before Wi-Fi is switched on so it catches the ENABLED
		// broadcast, which is what starts the scan.
		mContext.registerReceiver(mReceiver, intentFilter);

		// setWifiEnabled runs off the UI thread, and the thread then polls every 100 ms until
		// isWifiEnabled reports true. The scan is started by the receiver, not by this thread.
		new Thread(new Runnable() {
			public void run() {
				mWifiMgr.setWifiEnabled(true);

				while (true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(mWifiMgr.isWifiEnabled()) break;
				}
			}
		}).start();
	}

	private void locationOff() {
		FuncLog.debug(TAG, "locationOff");
		mProgressBar.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.location_off_title));
		builder.setMessage(mActivity.getString(R.string.location_off_content));
		// With no cancel, the user must choose: Yes opens location settings for a result, No fails
		// the test at once.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTION_ENABLE_LOCATION);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setTestResult(false);
			}
		});
		builder.show();
	}

	private void scanWIFI() {
		FuncLog.debug(TAG, "scanWIFI");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Adds a scan-results filter for the same receiver; onReceive tells the two broadcasts
		// apart by their action string.
		mContext.registerReceiver(mReceiver, intentFilter);
		tvAction.setText(R.string.scan_wifi_device);
		if ( mProgressBar.getVisibility() == View.GONE ) mProgressBar.setVisibility(View.VISIBLE);
		mWifiMgr.startScan();

		// Arms the test timeout once the scan is requested; onTestTimeout hides the progress views
		// and reports a failure.
		setTimeout(10);
	}

	private void startTest() {
		FuncLog.debug(TAG, "startTest");
		// Sampled before Wi-Fi is changed, so the user's setting can be restored: if Wi-Fi was
		// off, onTestStop switches it off again.
		mPreviousWifiStatus = mWifiMgr.isWifiEnabled();

		if ( !mPreviousWifiStatus ) {
			Message msg = new Message();
			msg.what = MSG_ENABLE_WIFI;
			notifyUpdateUI(msg);
		} else {
			Message msg = new Message();
			msg.what = MSG_SCAN_WIFI;
			notifyUpdateUI(msg);
		}
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);
		// Each message code runs one step; codes this test does not define fall through after the
		// base handling.
		switch ( msg.what ) {
			case MSG_ENABLE_WIFI: enableWIFI(); break;
			case MSG_SCAN_WIFI: scanWIFI(); break;
			case MSG_LOCATION_DISABLED: locationOff(); break;
			default: break;
		}
	}

	@Override
	public String getDescription() {
		return getString(R.string.wifi_test_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.WIFI;
	}


	@Override
	public int getIcon() {
		return R.drawable.icono_wifi_c;
	}

	@Override
	public int getNameId() {
		return R.string.wifi;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_radiotest_wifi;
	}

	@Override
	protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		FuncLog.debug(TAG, "handleOnActivityResult, requestCode= " + requestCode + ", resultCode= " + resultCode);
		// resultCode is not inspected and location is not rechecked, so returning from the
		// settings screen always goes on to startTest.
		if ( requestCode == ACTION_ENABLE_LOCATION ) {
			startTest();

		} else {
			setTestResult(false);
		}
	}

	@Override
	public boolean isAutoTestCase() {
		return true;
	}

	@Override
	protected void onCreate() {
		FuncLog.debug(TAG, "onCreate");
		mWifiMgr = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FuncLog.debug(TAG, "onResume");
	}

	@Override
	protected void onTestStart() {
		FuncLog.debug(TAG, "onTestStart");

		mReceiver = new WifiStateReceiver();
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		tvAction = (TextView) findViewById(R.id.tv_action);
		locationChecked = false;

		checkLocation();
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		FuncLog.debug(TAG, "onTestStop");
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that was never
			// registered, for example when the test stops during the location dialog; that case is
			// caught here.
			mContext.unregisterReceiver(mReceiver);
		} catch ( IllegalArgumentException e ) {
			e.getStackTrace();
		}

		// The null check skips the restore when onCreate never obtained a WifiManager.
		if ( !mPreviousWifiStatus && mWifiMgr != null ) mWifiMgr.setWifiEnabled(false);
	}

	@Override
	protected void onTestTimeout() {
		super.onTestTimeout();
		FuncLog.debug(TAG, "onTestTimeout");
		mProgressBar.setVisibility(View.GONE);
		tvAction.setVisibility(View.GONE);
		setTestResult(false);
	}

	private class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				List<ScanResult> scanResults = mWifiMgr.getScanResults();
				// An empty scan adds nothing, so no result is set here and the test waits for a
				// later broadcast or the timeout.
				mData.clear();

				for ( ScanResult sr : scanResults )
					mData.add(sr);

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ( mData.size() > 0 ) {
							mProgressBar.setVisibility(View.GONE);
							tvAction.setVisibility(View.GONE);
							setTestResult(true);
						}
					}
				});

			} else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
				// Only WIFI_STATE_ENABLED triggers the scan; enabling, disabling and unknown
				// states are ignored, and a missing extra falls to the unknown default.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				switch (wifiState) {
					case WifiManager.WIFI_STATE_ENABLED:
						Message msg = new Message();
						msg.what = MSG_SCAN_WIFI;
						notifyUpdateUI(msg);
						break;
				}
			}
		}
	}
}
