/*
 * Shows cellular radio details (network type, phone type and signal strength in dBm) in a list
 * that is rebuilt on each signal-strength callback, and leaves pass or fail to the operator
 * through confirm buttons. onPrepare blocks the start when airplane mode is on, opening its
 * settings screen, or when there is neither a known network type nor a SIM. In profile or
 * multiple-test mode, after the user returns from airplane settings, a connectivity receiver waits
 * for an active network and posts MSG_PREPARED_READY. That message closes the wait dialog and
 * calls onPrepareReady. A self-repeating UI message animates the testing label until onTestStop
 * removes it along with the listener and receiver.
 */
package com.quanonix.functiontest.testcase.radiotest;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class RFTest extends BaseTestCase {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Message codes handled in doUpdateUI; the timer message reposts itself every two seconds.
	 */
	private static final int MSG_UPDATE_TIMER	    = 16;
	private static final int MSG_PREPARED_READY		= 17;
	
	/**
	 * Request code for the airplane-mode settings screen, matched in handleOnActivityResult.
	 */
	private static final int ACTION_AIRPLANE_MODE = 1;
	
	private ProgressDialog progressDialog;
	private ConnectionChangeReceiver mConnectionReceiver = null;
	private TelephonyManager mTelMgr = null;
	private RFResultAdapter mAdapter = null;
	private TextView tvAction=null;
	private String mAction = null;
	private List<ResultItem> mData = new ArrayList<ResultItem>();	
	/**
	 * Number of dots currently appended to the label; doUpdateUI cycles it from 0 to 5.
	 */
	private int dot;
	
	/**
	 * Indexed directly by TelephonyManager.getNetworkType(), so each position must match that
	 * constant: index 13 is LTE and index 1 is GPRS. A value past the end throws
	 * ArrayIndexOutOfBoundsException, which the listener catches.
	 */
	private String[] NETWORK_TYPE = {
			"UNKNOWN",
			"GPRS",
			"EDGE",
			"UMTS",
			"CDMA",
			"EVDO_0",
			"EVDO_A",
			"1xRTT",
			"HSDPA",
			"HSUPA",
			"HSPA",
			"IDen",
			"EVDO_B",
			"LTE",
			"EHRPD",
			"HSPAP",
			"GSM"
		};	
	/**
	 * Indexed by getPhoneType(): 1 is GSM, 2 is CDMA and 3 is SIP; the listener's catch covers any
	 * higher value.
	 */
	private String[] PHONE_TYPE = {
			"UNKNOWN",
			"GSM",
			"CDMA",
			"SIP"
		};
	
	private class ResultItem {
		String title;
		String value;
		
		private ResultItem(int titleId, String value){
			this.title = getString(titleId);
			this.value = value;
		}
	}

	/**
	 * Converts a GSM strength reading to dBm as 2*value-113, so a reading of 20 gives -73 and 31
	 * gives -51.
	 */
	private int getGSMRSSI(int gsmSignalStrength) {
		return gsmSignalStrength*2-113;
	}

    /**
     * Stays true after the first LTE reading, so from then on the signal row uses the LTE value.
     */
    private boolean bLTE;
    
    /**
     * Splits SignalStrength.toString() on spaces and parses the tenth token when there are more
     * than ten tokens. Fewer tokens or a non-numeric token gives -1, which then appears as "-1
     * dbm".
     */
    private int getLteSignal(String signalString){
        String[] signalStrengthTokens = signalString.split(" ");
        try {
            if (signalStrengthTokens.length>10){
                return Integer.valueOf(signalStrengthTokens[9]);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return -1;
    }    	
    
	private PhoneStateListener mListener = new PhoneStateListener() {
		
		@Override
		public void onSignalStrengthsChanged(SignalStrength strength) {
            // Same conversion as getGSMRSSI, kept in a local for the log line and the display.
            int gsmSignal = strength.getGsmSignalStrength()*2-113;
            int lteSignal = getLteSignal(strength.toString());
            FuncLog.debug(TAG, "signal: GSM:"+strength.getGsmSignalStrength()+",  LTE:"+lteSignal+
            		", CDMA:"+strength.getCdmaDbm()+", EVDO:"+strength.getEvdoDbm());
			// Cleared and rebuilt on each callback, so the list shows only the newest reading.
			mData.clear();
			// Both lookups share one catch: if the network-type index throws, the phone-type row
			// is skipped as well.
			try {
				mData.add(new ResultItem(R.string.rf_test_network_type, 
						NETWORK_TYPE[mTelMgr.getNetworkType()]));
				mData.add(new ResultItem(R.string.rf_test_phone_type, 
						PHONE_TYPE[mTelMgr.getPhoneType()]));						
			} catch(ArrayIndexOutOfBoundsException e) {
				FuncLog.error(TAG, "PhoneStateListener error: "+e.toString());
			}
			
			if(mTelMgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE){
			    bLTE = true; //Current Access Technology is LTE
			}
			
			// Phone types other than GSM and CDMA add no signal row.
			switch(mTelMgr.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_GSM:
					if (bLTE){
						mData.add(new ResultItem(R.string.rf_test_signal_dbm, 
							lteSignal+" dbm"));
					}else {
						// Both parts come from the same formula; for example, a reading of 20
						// shows "-73, -73 dbm".
						mData.add(new ResultItem(R.string.rf_test_signal_dbm, 
							gsmSignal+", "+
							getGSMRSSI(strength.getGsmSignalStrength())+" dbm"));
					}
					break;
				case TelephonyManager.PHONE_TYPE_CDMA:
                    if (bLTE){
                        mData.add(new ResultItem(R.string.rf_test_signal_dbm, 
                            lteSignal+" dbm"));
                    }else {
                        // CDMA and EVDO values in dBm are shown side by side, in that order.
                        mData.add(new ResultItem(R.string.rf_test_signal_dbm, 
                            strength.getCdmaDbm()+", "+
                            strength.getEvdoDbm()+" dbm"));
                    }					
					break;
			}
			mAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Any connectivity broadcast that finds an active network posts MSG_PREPARED_READY to
	 * doUpdateUI; a broadcast without one is ignored.
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if(info!=null) {
				Message message = new Message();
				message.what = MSG_PREPARED_READY;
				notifyUpdateUI(message);
			}
		}      
	}

	/**
	 * Read-only view over mData; every row is disabled, so taps do nothing.
	 */
	private class RFResultAdapter extends BaseAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	    	// A row is inflated only when no recycled view is passed in; the ViewHolder stored as
	    	// the tag saves both view lookups on reuse.
	    	if(convertView==null) {
	    		LayoutInflater inflater=(LayoutInflater)mContext
	    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		convertView=inflater.inflate(R.layout.list_item_rf_result, 
	    				new RelativeLayout(mContext));
	    		holder=new ViewHolder();
	    		holder.titleView=(TextView)convertView.findViewById(R.id.tv_title);
	    		holder.valueView=(TextView)convertView.findViewById(R.id.tv_value);	    		
	    		convertView.setTag(holder);
	    	} else {
	    		holder=(ViewHolder)convertView.getTag();
	    	}

	    	ResultItem item = mData.get(position);
	    	if(item!=null) {
	    		holder.titleView.setText(item.title);
	    		holder.valueView.setText(item.value);
	    	}
			return convertView;
		}
		
		class ViewHolder{
			TextView titleView;
			TextView valueView;	
		}
	}
	
	/**
	 * True for network types 1 through 15, which in NETWORK_TYPE run from GPRS to HSPAP; 0
	 * (UNKNOWN) and 16 (GSM) count as unavailable.
	 */
	private boolean isNetworkTypeAvailable(){
		return mTelMgr != null && mTelMgr.getNetworkType() >= 1 && mTelMgr.getNetworkType() <= 15;
	}
	
	/**
	 * The operator judges the shown values: the first listener records a pass and the second a
	 * failure.
	 */
	private void showConfirmBtn(){
		setConfirmLayout(getString(R.string.rf_confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTestResult(true);
			}
		},new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTestResult(false);
			}
		});
	}
	
	private void showProgressDialog(){
		progressDialog = ProgressDialog.show(mContext, 
				mContext.getString(R.string.rf_test),
				mContext.getString(R.string.please_wait));
	}
	
	/**
	 * Reached only through MSG_PREPARED_READY, which the receiver registered after
	 * showProgressDialog posts.
	 */
	private void stopProgressDialog(){
		progressDialog.dismiss();
	}
	
	public RFTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {	
		return mContext.getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	@Override
	protected void doUpdateUI(Message message) {
		super.doUpdateUI(message);
		switch(message.what) {
			case MSG_UPDATE_TIMER:
				// Each tick adds a dot up to five, and the sixth tick resets to the plain label.
				// The label therefore runs "label." through "label....." and then back to "label",
				// then repeats.
				dot ++;
				if ( dot <= 5 )
					mAction += ".";
				else {
					mAction = mContext.getString(R.string.rf_test_testing);
					dot = 0;
				}
				tvAction.setText(mAction);
                Message notifyMsg = prepareMessage(MSG_UPDATE_TIMER);
                // Reposts itself two seconds later; only removeMessage in onTestStop ends the
                // loop.
                notifyUpdateUI(notifyMsg, 2000);
				break;
			case MSG_PREPARED_READY:
				stopProgressDialog();
				onPrepareReady();
				break;
		}
	}
	
	@Override
	public String getDescription() {
		return getString(R.string.rf_test_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.RF;
	}

	@Override
	public int getIcon() {				
		return R.drawable.radio;
	}

	@Override
	public int getNameId() {
		return R.string.rf_test;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_radiotest_rf;
	}
	
	@Override
	protected void handleOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch(requestCode) {
		case ACTION_AIRPLANE_MODE:
			// If airplane mode is still on after returning from settings, the test fails at once.
			if(Assistant.isAirplaneModeOn(mContext)) {
				setTestResult(false);
			} else if(bProfileTest || bMultipleTest) {
				showProgressDialog();
				setTimeout(60);
				mConnectionReceiver = new ConnectionChangeReceiver();
				IntentFilter filter = new IntentFilter();	  
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				mContext.registerReceiver(mConnectionReceiver, filter);
			}
			break;
		}
	}	

	@Override
	protected void onCreate() {
		mTelMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);		
	}

	@Override
	protected boolean onPrepare() {
		// Check if the Airplane mode is on
		if(Assistant.isAirplaneModeOn(mContext)) {
			// In profile mode the result is failed immediately, but the settings screen still
			// opens so the user can turn airplane mode off.
			Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
			if(bProfileTest) {
				setTestResult(false);
			}			
			mActivity.startActivityForResult(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), 
					ACTION_AIRPLANE_MODE);			
			return false;
		} else if(!isNetworkTypeAvailable() && !Assistant.isSIMCardExist(mContext)) {
			Toast.makeText(mContext, R.string.rf_test_sim_error, Toast.LENGTH_SHORT).show();
			if(bProfileTest || bMultipleTest) {
				setTestResult(false);
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onTestStart() {
		mTelMgr.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);		
		mAdapter = new RFResultAdapter();
		ListView lvResult = (ListView)findViewById(R.id.lv_rf_values);		
		lvResult.setAdapter(mAdapter);
		tvAction = (TextView)findViewById(R.id.tv_action);
		// Base label that the timer animation appends dots to.
		mAction = mContext.getString(R.string.rf_test_testing);
		Message message = new Message();
		message.what = MSG_UPDATE_TIMER;
        // First tick is immediate; later ticks come from doUpdateUI reposting.
        notifyUpdateUI(message);
		// The result comes only from these buttons; signal readings never set it.
		showConfirmBtn();
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		// Stops the label animation so no further ticks touch the views after stop.
		removeMessage(MSG_UPDATE_TIMER);
		if(mTelMgr!=null) {
			mTelMgr.listen(mListener, PhoneStateListener.LISTEN_NONE);
		}
		// Set only on the airplane-mode return path; unregistering it also stops further
		// MSG_PREPARED_READY posts.
		if(mConnectionReceiver!=null) {
			mContext.unregisterReceiver(mConnectionReceiver);			
		}
	}	
}
