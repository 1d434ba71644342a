/*
 * Checks that the device reports charging from an AC adapter and not from a USB host. When the
 * test starts, init reads the sticky battery broadcast. A receiver registered in onCreate watches
 * later battery-changed broadcasts. Both paths set bAC and call updateStatus, which ends the test
 * through endTest. A USB plug only raises a toast. When the timeout fires, the test ends with
 * whatever bAC holds at that moment.
 */
package com.quanonix.functiontest.testcase.usbtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class ACUsbTest extends BaseTestCase {

    private final String TAG = getClass().getSimpleName();
    /**
     * Created and registered in onCreate and unregistered in onTestStop; it stays null until
     * onCreate runs.
     */
    private AcChargerReceiver mChargerReceiver = null;
    
    /**
     * Cleared by init on every start and set only when an AC plug is seen; endTest reads it to
     * choose pass or fail.
     */
    private boolean bAC;
    
    private View viewUSBTest;
    private View viewAcUsbStatus;
	
    /**
     * Passed to setTimeout in onTestStart; when it elapses, onTestTimeout forces the test to end.
     */
    private static final int TIMEOUT_SEC = 30;
    
    public ACUsbTest(Context context) {
        super(context);
    }
    
    /**
     * Only warns: a USB connection at start shows a toast but neither fails nor ends the test.
     */
    private void checkUSBConnection(){
        if (isUSBConnected()){
            Toast.makeText(mContext, mContext.getText(R.string.usb_warning), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Reached only through updateStatus while the state is TESTING; reports pass when bAC is set
     * and fail otherwise.
     */
    private void endTest() {
        viewUSBTest.setVisibility(View.GONE);
        
        if (bAC){
            setTestResult(true);
        } else {
            setTestResult(false);
        }
    }
    
    /**
     * bAC is cleared before the sticky-broadcast check, so a value from an earlier run cannot
     * carry over. An adapter that is already plugged in ends the test at once with a pass.
     */
    private void init(){
        viewUSBTest = findViewById(R.id.layout_usb_test);
        View tvPC = findViewById(R.id.tv_pc);
        viewAcUsbStatus = findViewById(R.id.view_ac_usb_status);
        View viewPcUsbStatus = findViewById(R.id.view_pc_usb_status);
        
        viewAcUsbStatus.setEnabled(false);
        viewPcUsbStatus.setEnabled(false);
        
        tvPC.setVisibility(View.GONE);
        viewPcUsbStatus.setVisibility(View.GONE);
        
        bAC = false;
        
        if (isAcConnected()){
            bAC = true;
            updateStatus(true);
        }
    }
    
    private boolean isAcConnected(){
        // Passing a null receiver returns the current sticky battery-changed intent without
        // registering anything. EXTRA_PLUGGED defaults to -1, which matches no plug type.
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC;
    }

    private boolean isUSBConnected() {
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB;
    }
    
    /**
     * When checkUSBCable is true (start-up or timeout), the test ends now whatever bAC holds. When
     * it is false (from the receiver), the test ends only if bAC is set. Example: a timeout with
     * bAC false calls endTest, which reports fail. Outside TESTING nothing happens, so late
     * broadcasts cannot change a result that is already recorded.
     */
    private void updateStatus(boolean checkUSBCable) {
        if (getTestState() == TEST_STATE.TESTING) {
            if (bAC && !viewAcUsbStatus.isEnabled()){
                viewAcUsbStatus.setEnabled(true);
            }
            
            if (bAC || checkUSBCable) {
                endTest();
            }
        }
    }
    
    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public String getDescription() {
        return getString(R.string.ac_usb_plug_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.AC_USB_PLUG_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_usb;
    }

    @Override
    public int getNameId() {
        return R.string.ac_usb_plug;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_usbtest;
    }

    @Override
    public void onCreate() {
        /* to monitor the status of charger */
        mChargerReceiver = new AcChargerReceiver();
    
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registered in onCreate, so broadcasts can arrive before the test starts; the receiver
        // ignores them until the state is TESTING.
        mContext.registerReceiver(mChargerReceiver, iFilter);
    }

    @Override
    protected void onTestStart() {
        FuncLog.debug(TAG, "onTestStart");
        
        setTimeout(TIMEOUT_SEC);
        
        checkUSBConnection();
        
        init();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        
        if (mChargerReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException if the receiver is not
                // registered, for example on a second stop; the exception is only logged.
                mContext.unregisterReceiver(mChargerReceiver);
            } catch (IllegalArgumentException e) {
                FuncLog.error(TAG, "onTestStop error, " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        // Ends the test with the current bAC before the base timeout handling runs, so a pass or
        // fail is recorded first.
        updateStatus(true);
        super.onTestTimeout();
    }

    /**
     * Acts only on battery-changed broadcasts; the power connect and disconnect actions in the
     * filter reach the switch but match no case.
     */
    class AcChargerReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            switch(action){
                case Intent.ACTION_BATTERY_CHANGED:
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    
                    if (plugged == BatteryManager.BATTERY_PLUGGED_AC){
                        if (getTestState() == TEST_STATE.TESTING){
                            bAC = true;
                            updateStatus(false);
                        }
                    } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB){
                        if (getTestState() == TEST_STATE.TESTING){
                            Toast.makeText(mContext, R.string.ac_usb_error, Toast.LENGTH_SHORT).show();
                        }
                        
                    }
                    break;
            }
        }
        
    }
    
}
