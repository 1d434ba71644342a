/*
 * Runs a GPS check that passes once the location service reports at least one satellite in a
 * status update, and fails after sixty seconds otherwise. When the GPS provider is off, onPrepare
 * shows a dialog that can open location settings. onResume then calls onPrepareReady if the user
 * comes back with GPS enabled while the test is still starting. onTestStart registers this object
 * as both the GPS status listener and the location listener, and onTestStop removes both
 * registrations.
 */
package com.quanonix.functiontest.testcase.radiotest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanonix.functiontest.dialog.CustomTextViewDialog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GPSTest extends BaseTestCase implements GpsStatus.Listener, LocationListener {
	private final String TAG = getClass().getSimpleName();
	
	private LocationManager mLocMgr = null;
	private ProgressBar mProgressBar = null;
	private TextView tvAction = null;		
	/**
	 * Satellites from the latest status event, refilled on each event under its own lock.
	 */
	private List<GpsSatellite> mData = new ArrayList<GpsSatellite>();
	
	public GPSTest(Context context) {
		super(context);
	}
	
	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	@Override
	public String getDescription() {		
		return getString(R.string.gps_test_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.GPS;
	}

	@Override
	public int getIcon() {
		return R.drawable.satellite;
	}

	@Override
	public int getNameId() {
		return R.string.gps_signal_test;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_radiotest_gps;
	}
	
	@Override
	public boolean isAutoTestCase() {
		return true;
	}

	@Override
	protected void onCreate() {		
		mLocMgr = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch(event) {
	    case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // Used to update satellite view
	        // Passing null makes the location manager return a newly allocated GpsStatus for each
	        // event instead of filling an existing one.
	        GpsStatus status = mLocMgr.getGpsStatus(null); 
	        int maxSatellites = status.getMaxSatellites();
	        Iterator<GpsSatellite> it = status.getSatellites().iterator();
	        synchronized(mData){
	        	// Cleared first so the list reflects only the current status; a status with no
	        	// satellites leaves it empty and the test keeps waiting.
	        	mData.clear();
		        while(it.hasNext() && mData.size()<=maxSatellites) {
		        	GpsSatellite satellite = it.next();
		        	mData.add(satellite);
		        }
	        }
	        // The view and the test result are updated on the UI thread. Any reported satellite
	        // counts as a pass, whether or not it is used in a fix.
	        mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {					
					if(mData.size()>0) {
						if(mProgressBar!=null) {
							mProgressBar.setVisibility(View.GONE);
						}
	                	setTestResult(true);                   			
	                }	
				}        	
	        });
	        break;
		}
	}

	/**
	 * Location fixes are not used; the result comes only from satellite status events.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	protected boolean onPrepare() {		
		if(!mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			new CustomTextViewDialog(mActivity, "/img", R.drawable.backkey)
			.setTitle(R.string.gps_off_title)
			.setMessage(R.string.gps_off_notice)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.startActivity(new Intent(
                    		Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }).setNegativeButton(android.R.string.cancel, 
            		new DialogInterface.OnClickListener() {

				// Cancel does nothing, so the test stays in its starting state until the user
				// enables GPS and returns to the activity.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
			// False defers the start; onResume finishes preparation once the provider is on.
			return false;
        }
		
		return true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Runs on every resume, including the return from location settings. The STARTING check
		// keeps it from preparing a test that is already running or finished.
		if( getTestState()==TEST_STATE.STARTING && 
        	mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
			onPrepareReady();
    	}		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	protected void onTestStart() {
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
		tvAction = (TextView)findViewById(R.id.tv_action);		
		mLocMgr.addGpsStatusListener(this);
		// One-second interval and zero minimum distance, with this object as the listener; its
		// location callbacks are empty.
		mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		// Sixty seconds before onTestTimeout records a failure.
		setTimeout(60);
	}
	
	@Override
	protected void onTestStop() {
		super.onTestStop();
		if(mLocMgr!=null) {
			mLocMgr.removeUpdates(this); 
			mLocMgr.removeGpsStatusListener(this);
		}
	}
	
	@Override
	protected void onTestTimeout() {
		super.onTestTimeout();		
		// Hides the progress views and records a failure. If satellites were seen earlier, the
		// success path has already set the result and hidden the progress bar.
		mProgressBar.setVisibility(View.GONE);
    	tvAction.setVisibility(View.GONE);
    	setTestResult(false); 
	}	
}
