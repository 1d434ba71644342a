/*
 * Runs a Bluetooth check that passes as soon as discovery reports any nearby device and fails if
 * none is found within ten seconds. onCreate gets the default adapter and registers one receiver
 * for both device-found and adapter-state broadcasts. When Bluetooth is off, onPrepare asks the
 * user to turn it on, and the state broadcast then calls onPrepareReady while the test is still
 * starting. onTestStart binds the views and starts discovery. onTestStop cancels discovery, turns
 * Bluetooth back off if the test switched it on, and unregisters the receiver.
 */
package com.quanonix.functiontest.testcase.radiotest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTest extends BaseTestCase {       
	private final String TAG = getClass().getSimpleName();
    
	private ProgressBar mProgressBar=null;
	private TextView tvAction=null;		
	private BluetoothReceiver mReceiver = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private List<BluetoothDevice> mData = null;
	/**
	 * Adapter state captured in onPrepare, so onTestStop disables Bluetooth only when it was off
	 * before the test began.
	 */
	private boolean mPreviousBTStatus = false;
	/**
	 * Request code for the enable dialog; handleOnActivityResult matches it to tell that dialog's
	 * result from any other.
	 */
	private final int REQUEST_ENABLE_BT = 1;
	
	private class BluetoothReceiver extends BroadcastReceiver {
		
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any device discovered while testing passes the test at once, and later discoveries
            // just keep adding to the list. One found before onTestStart (another app's scan, the
            // enable dialog) is ignored: the list and views do not exist yet. If none arrives
            // within the 10 s timeout, onTestTimeout fails the test.
            if(action.equals(BluetoothDevice.ACTION_FOUND) && getTestState()==TEST_STATE.TESTING) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	if(device!=null) mData.add(device);
            	if(mData.size()>0) {
            		setTestResult(true);                   			
        			mProgressBar.setVisibility(View.GONE);
                	tvAction.setVisibility(View.GONE);          		
            	}
            } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            	// The adapter broadcasts every transition (turning on, on, turning off). Only a
            	// broadcast that arrives during STARTING with the adapter already enabled finishes
            	// preparation, which lets the test go on after the user accepts the enable dialog.
            	if( getTestState()==TEST_STATE.STARTING && 
            		mBluetoothAdapter!=null && 
            		mBluetoothAdapter.isEnabled() ) {
        			onPrepareReady();
            	}
            }            
        }
    }
	
	public BluetoothTest(Context context) {
		super(context);
	}
	
	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	}

	@Override
	public String getDescription() {
		return getString(R.string.bluetooth_test_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.BLUETOOTH;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_bluetooth_c;
	}

	@Override
	public int getNameId() {
		return R.string.bluetooth;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_radiotest_bluetooth;
	}

	/**
	 * Accepting the dialog needs no handling here because the state broadcast drives
	 * onPrepareReady. A cancel fails the test only in profile mode; otherwise the test stays in
	 * its starting state.
	 */
	@Override
	protected void handleOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch(requestCode) {
		case REQUEST_ENABLE_BT:
			if(bProfileTest && resultCode==Activity.RESULT_CANCELED) {
				setTestResult(false);
			}
			break;
		}
	}
	
	@Override
	public boolean isAutoTestCase() {
		return true;
	}

	@Override
	protected void onCreate() {
		// Returns null on hardware without Bluetooth, which is why the later calls check it.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mReceiver = new BluetoothReceiver();
		IntentFilter filter = new IntentFilter();	  
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);		
		// Registered on the activity before preparation so the state change caused by the enable
		// dialog is caught; onTestStop unregisters it.
		mActivity.registerReceiver(mReceiver, filter);
	}
		
	@Override
	protected boolean onPrepare() {
		mPreviousBTStatus = mBluetoothAdapter.isEnabled();
		// When Bluetooth is off, the enable request is shown and false defers the start until the
		// state receiver calls onPrepareReady.
		if(!mPreviousBTStatus) {
			mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			return false;
		}				
		return true;
	}

	@Override
	protected void onTestStart() {
		// A fresh list for each run, created before discovery starts so that ACTION_FOUND handling
		// always has a list to add to.
		mData = new ArrayList<BluetoothDevice>();
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
		tvAction = (TextView)findViewById(R.id.tv_action);
		if(mBluetoothAdapter!=null) 
			mBluetoothAdapter.startDiscovery();
		// Ten seconds; if no device arrives by then, onTestTimeout records a failure.
		setTimeout(10);
	}	
	
	@Override
	protected void onTestStop() {
		super.onTestStop();
		if(mBluetoothAdapter!=null) {
			mBluetoothAdapter.cancelDiscovery();
		}
		// Restores the user's setting: Bluetooth that was already on before the test stays on.
		if(!mPreviousBTStatus && mBluetoothAdapter.isEnabled()){
			mBluetoothAdapter.disable();
		}
        if(mReceiver!=null) {
        	try {
        		mActivity.unregisterReceiver(mReceiver);
        	} catch(IllegalArgumentException e){
            	FuncLog.error(TAG, "onTestStop error, "+e.toString());
        	}
        }		
	}	

	@Override
	protected void onTestTimeout() {
		// Hides the same progress views as the receiver's success path, then records a failure.
		super.onTestTimeout();		
		mProgressBar.setVisibility(View.GONE);
    	tvAction.setVisibility(View.GONE);
    	setTestResult(false); 
	}	
}
