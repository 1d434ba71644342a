/*
 * Runs a touch pressure test. A DrawPressureView that fills the test's view group reports each
 * pressure reading as text; the reading is listed on screen and checkResult runs. When exactly ten
 * readings have come in, their sum decides the result: above zero passes, zero or less fails.
 * onTestStart enters full screen, hides the action bar and builds the views, and onTestStop
 * restores both and cancels any vibration.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.util.ArrayList;

public class TouchPressureTest extends BaseTestCase {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Number of readings needed before a result is set.
	 */
	private final int MAX_PRESSURE = 10;
	private Vibrator vibrator;
	private TextView actionView;
	private ListView listView ;
	private ArrayAdapter adapter;
	private ArrayList<String> arrayListPressure;

	public TouchPressureTest(Context context) {
		super(context);
	}


	private void checkResult(){		
		boolean pressureOK = false;
		float pressureTotal = 0;	

		// Only the tenth reading leads to a result; before it, and once the list grows past ten,
		// nothing is set. Example: nine readings of 0.0 and one of 0.2 sum to 0.2 and pass, while
		// ten zeros fail.
		if(arrayListPressure.size() == MAX_PRESSURE){
			for(String strPressure : arrayListPressure){
				try{					
					pressureTotal = pressureTotal + Float.valueOf(strPressure);
				}catch(NumberFormatException e){ 
					e.printStackTrace();
					// A reading that is not a number sets a pass at once and adds nothing to the
					// sum; the sum then sets the result again below.
					setTestResult(true);
				}
			}
			pressureOK = true;
		}		

		if(pressureOK){
			if(pressureTotal > 0){
				setTestResult(true);
			}else{
				setTestResult(false);
			}
		}
	}	

	private boolean hasVibrate(){
		// Vibrator.hasVibrator needs API 11, so older releases are treated as having no vibrator.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
		} else { 
			return false;
		}
	}

	private void initDrawView(){
		FuncLog.debug(TAG, "initDrawView");	
		listView = (ListView) findViewById(R.id.id_data_view);
		arrayListPressure = new ArrayList<String>();		
		// The adapter wraps arrayListPressure itself, so new readings reach the screen by
		// appending to that list and calling notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(mContext, R.layout.list_item_pressure, arrayListPressure);
		listView.setAdapter(adapter);

		DrawPressureView view = new DrawPressureView(mContext, new PressureListener(){
			@Override
			public void onPressure(String pressure){
				FuncLog.debug(TAG, "onTouchPressure" + pressure);  	

				arrayListPressure.add(pressure);
				adapter.notifyDataSetChanged();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Scrolls by as many rows as the list now holds, which keeps the newest
					// reading in view.
					listView.smoothScrollByOffset(arrayListPressure.size());
				}		
				checkResult();
			}
		});
		view.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((DrawViewGroup)findViewById(R.id.id_view_group)).addView(view);
	}

	@Override
	protected void onCreate() {
		super.onCreate();	

		// vibrator stays null on devices without one, which is why onTestStop checks it before
		// cancelling.
		if (hasVibrate()){
			vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);			
		}
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	@Override
	public String getDescription() {
		return getString(R.string.touch_pressure_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.TOUCH_PRESSURE;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_touch_pressure;
	}

	@Override
	public int getNameId() {
		return R.string.touch_pressure;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_screentest_touchpressure;
	}

	@Override
	protected void onTestStart() {

		// Full screen with a hidden action bar gives the drawing view the whole display;
		// onTestStop reverses both.
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
			mActivity.getSupportActionBar().hide();
        }

		initDrawView();
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();

		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
			mActivity.getSupportActionBar().show();
        }

		if (vibrator !=null){
			vibrator.cancel();	
		}
	}

	/**
	 * Callback through which the drawing view hands each pressure reading, as text, to this test.
	 */
	interface PressureListener{
		void onPressure(String pressure);
	}

}
