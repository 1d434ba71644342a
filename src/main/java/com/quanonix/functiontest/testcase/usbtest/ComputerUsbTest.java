/*
 * Checks that the device charges from a USB host and not from an AC adapter. onTestStart resets
 * state and shows a warning toast if AC is already plugged in. It passes at once if the sticky
 * battery broadcast already shows USB. Later, a receiver registered in onCreate sets bPC when a
 * battery-changed broadcast shows USB plugged and the battery charging or full; updateStatus then
 * ends the test through endTest. An AC plug during testing only shows an error toast. On timeout
 * the result is pass only if bPC was set.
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

public class ComputerUsbTest extends BaseTestCase {

    private final String TAG = getClass().getSimpleName();
    /**
     * Created and registered in onCreate and unregistered in onTestStop; it stays null until
     * onCreate runs.
     */
    private PcChargerReceiver mChargerReceiver = null;
    
    /**
     * Cleared in init and set when a USB plug is seen; endTest reads it to choose pass or fail.
     */
    private boolean bPC;
    
    private View viewUSBTest;
    private View viewPcUsbStatus;
    
    private static final int TIMEOUT_SEC = 30;
    
    public ComputerUsbTest(Context context) {
        super(context);
    }
    
    /**
     * Only a warning toast; an AC adapter present at start neither fails nor ends the test.
     */
    private void checkACConnection(){
        if (isACConnected()){
            Toast.makeText(mContext, mContext.getText(R.string.usb_warning), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Must run after init, because init clears bPC and would wipe the true set here. A USB plug
     * that is already present ends the test at once with a pass.
     */
    private void checkUSBConnection(){
        if (isUsbConnected()){
            bPC = true;
            updateStatus(true);
        }
    }
    
    /**
     * Reached only through updateStatus while the state is TESTING; reports pass when bPC is set
     * and fail otherwise.
     */
    private void endTest() {
        viewUSBTest.setVisibility(View.GONE);
        
        if (bPC){
            setTestResult(true);
        } else {
            setTestResult(false);
        }
    }
    
    /**
     * The AC row is hidden because this case tracks only the USB host. viewPcUsbStatus is kept in
     * a field because updateStatus enables it later.
     */
    private void init(){
        viewUSBTest = findViewById(R.id.layout_usb_test);
        View tvAC = findViewById(R.id.tv_ac);
        View viewAcUsbStatus = findViewById(R.id.view_ac_usb_status);
        viewPcUsbStatus = findViewById(R.id.view_pc_usb_status);
        
        viewAcUsbStatus.setEnabled(false);
        viewPcUsbStatus.setEnabled(false);
        
        tvAC.setVisibility(View.GONE);
        viewAcUsbStatus.setVisibility(View.GONE);
        
        bPC = false;
    }
    
    private boolean isACConnected(){
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC;
    }
    
    /**
     * Only CHARGING and FULL count as connected. Any other status, including the -1 default, gives
     * false. Example: USB plugged while the status is not charging is not counted.
     */
    private boolean isConnected(int status){
        boolean ret = false;
        
        FuncLog.debug(TAG, "isConnected, status: " + status);
        switch(status){
            case BatteryManager.BATTERY_STATUS_CHARGING:
            case BatteryManager.BATTERY_STATUS_FULL:
                
                ret = true;
                break;
        }
        
        return ret;
    }
    
    private boolean isUsbConnected() {
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB;
    }
    
    /**
     * When checkUSBCable is true (start-up or timeout), the test ends whatever bPC holds. When it
     * is false, the test ends only if bPC is set. Outside TESTING nothing happens, so a recorded
     * result stays fixed.
     */
    private void updateStatus(boolean checkUSBCable) {
        if (getTestState() == TEST_STATE.TESTING) {
            if (bPC && !viewPcUsbStatus.isEnabled()){
                viewPcUsbStatus.setEnabled(true);
            }
            
            if (bPC || checkUSBCable) {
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
        return getString(R.string.pc_usb_plug_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.COMPUTER_USB_PLUG_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_usb;
    }

    @Override
    public int getNameId() {
        return R.string.pc_usb_plug;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_usbtest;
    }

    @Override
    public void onCreate() {
        /* to monitor the status of charger */
        mChargerReceiver = new PcChargerReceiver();
    
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mChargerReceiver, iFilter);
    }

    @Override
    protected void onTestStart() {
        // Order matters: the timeout is set first and init resets bPC, then the AC warning runs,
        // then the USB check, which may end the test immediately.
        setTimeout(TIMEOUT_SEC);
        
        init();
        checkACConnection();
        checkUSBConnection();
    }
    
    @Override
    protected void onTestStop() {
        super.onTestStop();
        
        if (mChargerReceiver != null) {
            try {
                // Throws IllegalArgumentException if the receiver is not registered, for example
                // on a repeated stop; the exception is only logged.
                mContext.unregisterReceiver(mChargerReceiver);
            } catch (IllegalArgumentException e) {
                FuncLog.error(TAG, "onTestStop error, " + e.toString());
            }
        }
    }
    
    @Override
    protected void onTestTimeout() {
        // Ends the test with the current bPC before the base timeout handling runs.
        updateStatus(true);
        super.onTestTimeout();
    }

    class PcChargerReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            FuncLog.debug(TAG, "UsbTest: " + action);
            
            switch(action){
                case Intent.ACTION_BATTERY_CHANGED:
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    FuncLog.debug(TAG, "UsbTest, plugged: " + plugged);
                    
                    // The plug type is checked only while testing and only when the status is
                    // charging or full; otherwise the broadcast is ignored.
                    if (getTestState() == TEST_STATE.TESTING){
                        if (isConnected(status)){
                            if (plugged == BatteryManager.BATTERY_PLUGGED_AC){
                                // An AC plug is the wrong source: the user is told, and the test
                                // keeps waiting.
                                Toast.makeText(mContext, R.string.pc_usb_error, Toast.LENGTH_SHORT).show();
                            } 
                            
                            if (plugged == BatteryManager.BATTERY_PLUGGED_USB){
                                // Marks the USB host as seen; updateStatus(false) then ends the
                                // test with a pass.
                                bPC = true;
                                updateStatus(false);
                            }
                        }
                    }
                    
                    break;
            }
        }
        
    }
    
}
