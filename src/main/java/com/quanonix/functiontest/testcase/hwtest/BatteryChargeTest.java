/*
 * Decides pass or fail from battery broadcasts. onTestStart builds a one-row list showing the
 * charge status, arms the timeout and registers a receiver for ACTION_BATTERY_CHANGED. Each
 * broadcast rewrites that row's text and refreshes the list. A broadcast reporting charging or
 * full also records a pass. A non-charging broadcast never records a failure: failure comes only
 * from onTestTimeout, and onTestStop unregisters the receiver. The receiver and the list adapter
 * share mData and mAdapter, which only exist after onTestStart.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.List;

public class BatteryChargeTest extends BaseTestCase {
    /**
     * Maps each row to its position in mData; Status is 0, matching the single row that
     * initListContents adds.
     */
    private enum ListIndex {
        Status(0);

        private int index = 0;

        ListIndex(int i) {
            index = i;
        }

        public int toInt() {
            return index;
        }
    }

    /**
     * Passed to setTimeout; if no charging broadcast arrives first, onTestTimeout records a
     * failure.
     */
    private static final int TIMEOUT = 15;
    private static final String TAG = "BatteryChargeTest";

    private BatteryListAdapter mAdapter;
    private List<ListContent> mData = null;

    /**
     * Runs on every battery broadcast while registered, so the status row follows changes such as
     * plugging and unplugging during the test.
     */
    class BatteryInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // For example, EXTRA_STATUS equal to BATTERY_STATUS_FULL passes just as charging does.
            // A missing extra yields -1, which isCharging rejects and handleStatus shows as
            // unknown.
            if (isCharging(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1))) {
                setTestResult(true);
            }

            // This depends on onTestStart having filled mData before registering the receiver;
            // otherwise index 0 would not exist.
            ListContent item = mData.get(ListIndex.Status.toInt());
            item.value = handleStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            mAdapter.notifyDataSetChanged();
        }
    }


    public BatteryChargeTest(Context context) {
        super(context);
    }
    /**
     * Non-null only while registered; onTestStop sets it back to null, so a second stop skips
     * unregistering.
     */
    private BroadcastReceiver mBatInfoReceiver = null;

    @Override
    public int getNameId() {
        return R.string.battery_charge;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_battery_charge;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BATTERY_CHARGE;
    }

    @Override
    public String getDescription() {
        return getString(R.string.battery_charge_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_battery;
    }

    @Override
    protected void onTestStart() {
        ListView listView = (ListView) findViewById(R.id.view_list);
        // The receiver reads mData and mAdapter, so both must exist, and the row be added, before
        // registration. ACTION_BATTERY_CHANGED is sticky, so the current state is delivered right
        // after registering; the timeout is armed first, so a pass on that delivery cancels it.
        mData = new ArrayList<ListContent>();

        mAdapter = new BatteryListAdapter();
        initListContents();
        setTimeout(TIMEOUT);
        mBatInfoReceiver = new BatteryInfoReceiver();
        mActivity.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // If the first broadcast arrives before this line, notifying the adapter simply has no
        // effect; the list reads the already updated mData once the adapter is attached.
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mBatInfoReceiver != null) {
            try {
                // Throws IllegalArgumentException when the receiver is not registered; it is
                // logged so that stopping the test does not crash.
                mActivity.unregisterReceiver(mBatInfoReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error: " + e.toString());
            } finally {
                // Cleared on every path, so a later stop never tries to unregister the same
                // receiver again.
                mBatInfoReceiver = null;
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // No charging seen within TIMEOUT seconds counts as a failure.
        setTestResult(false);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    /**
     * One row of the status list; status starts true, and a false status makes getView paint the
     * value red.
     */
    private class ListContent {
        String title;
        String value;
        boolean status;

        ListContent(String t, String v) {
            title = t;
            value = v;
            status = true;
        }
    }

    /**
     * Reads mData directly, so every change made by the receiver shows up after
     * notifyDataSetChanged.
     */
    private class BatteryListAdapter extends BaseAdapter {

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
            // Inflates a row only when no view can be recycled, and caches its two TextViews in
            // the view's tag so that reuse avoids findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                // With a non-null root and no attach flag, inflate attaches the row to the new
                // RelativeLayout and returns that wrapper, so the lookups below search inside it.
                convertView = inflater.inflate(R.layout.list_item_battery,
                        new RelativeLayout(mActivity.getApplicationContext()));
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.value = (TextView) convertView.findViewById(R.id.txt_value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListContent item = mData.get(position);
            holder.title.setText(item.title);
            holder.value.setText(item.value);

            if (!item.status) {
                holder.value.setTextColor(Color.RED);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        private class ViewHolder {
            TextView title;
            TextView value;
        }
    }

    private void initListContents() {
        mData.add(new ListContent(getString(R.string.status), getString(R.string.loading)));
    }

    /**
     * Turns a BatteryManager status code into display text. BATTERY_STATUS_UNKNOWN and any
     * unlisted code, such as the -1 default, share the unknown text.
     */
    private String handleStatus(int battery_status) {
        String text = "";

        switch (battery_status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                text = getString(R.string.battery_status_charging);
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                text = getString(R.string.battery_status_discharging);
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                text = getString(R.string.battery_status_notcharging);
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                text = getString(R.string.battery_status_full);
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                text = getString(R.string.battery_status_unknown);
                break;
        }

        return text;
    }

    /**
     * Both charging and full count as a pass; discharging, not charging and unknown do not.
     */
    private boolean isCharging(int status) {
        return (BatteryManager.BATTERY_STATUS_CHARGING == status
                || BatteryManager.BATTERY_STATUS_FULL == status);
    }
}
