/*
 * Shows live battery readings in a six-row list and lets the tester confirm or reject them.
 * onTestStart fills mData with placeholder rows, sets up the confirm prompt, registers a
 * BatteryInfoReceiver for ACTION_BATTERY_CHANGED and attaches a BatteryInfoAdapter to the list.
 * Each broadcast rewrites row values through handleHealth, handleStatus and handleTemperature,
 * then asks the adapter to redraw. mData is the state the receiver and adapter share, addressed by
 * BatteryRowIndex positions. onTestStop unregisters the receiver.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("HardCodedStringLiteral")
public class BatteryTest extends BaseTestCase {
    private static final String TAG = BatteryTest.class.getSimpleName();

    private BatteryInfoAdapter mAdapter;
    /**
     * Rows in the order initListContents adds them; null until onTestStart, so the adapter and
     * receiver can only run after it.
     */
    private List<BatteryRowData> mData = null;
    /**
     * Set only while the receiver is registered; onTestStop clears it, so a second stop does
     * nothing.
     */
    private BroadcastReceiver mBatInfoReceiver = null;

    /**
     * Gives each row's position in mData. The indices must match the order in which
     * initListContents adds rows, and Technology must stay last so that removing it leaves the
     * other positions unchanged.
     */
    private enum BatteryRowIndex {
        Health(0),
        Voltage(1),
        Temperature(2),
        Status(3),
        Capacity(4),
        Technology(5);

        private int index = 0;

        BatteryRowIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }

    }
    public BatteryTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.battery;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_battery;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BATTERY;
    }

    @Override
    public String getDescription() {
        return getString(R.string.battery_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_battery;
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    /**
     * Turns a BatteryManager health code into a localized label. Any code without its own case,
     * such as the -1 that onReceive passes when the extra is missing, gets the unspecified-failure
     * label.
     */
    private String handleHealth(final int code) {
        String health;

        switch (code) {
            case BatteryManager.BATTERY_HEALTH_COLD: {
                health = getString(R.string.battery_health_cold);
                break;
            }
            case BatteryManager.BATTERY_HEALTH_DEAD: {
                health = getString(R.string.battery_health_dead);
                break;
            }
            case BatteryManager.BATTERY_HEALTH_GOOD: {
                health = getString(R.string.battery_health_good);
                break;
            }
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: {
                health = getString(R.string.battery_health_overheat);
                break;
            }
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: {
                health = getString(R.string.battery_health_over_voltage);
                break;
            }
            case BatteryManager.BATTERY_HEALTH_UNKNOWN: {
                health = getString(R.string.battery_health_unknown);
                break;
            }
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
            default: {
                health = getString(R.string.battery_health_unspecified_failure);
                break;
            }
        }

        return health;
    }

    /**
     * Does the same for the charge status; codes with no case of their own, including -1, show as
     * unknown.
     */
    private String handleStatus(final int code) {
        String status;

        switch (code) {
            case BatteryManager.BATTERY_STATUS_CHARGING: {
                status = getString(R.string.battery_status_charging);
                break;
            }
            case BatteryManager.BATTERY_STATUS_DISCHARGING: {
                status = getString(R.string.battery_status_discharging);
                break;
            }
            case BatteryManager.BATTERY_STATUS_FULL: {
                status = getString(R.string.battery_status_full);
                break;
            }
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: {
                status = getString(R.string.battery_status_notcharging);
                break;
            }
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default: {
                status = getString(R.string.battery_status_unknown);
                break;
            }
        }

        return status;
    }

    /**
     * Uses one decimal and the US locale, so the decimal mark is always a dot: 25.3 becomes "25.3"
     * followed by the celsius string.
     */
    private String handleTemperature(double temp) {
        return String.format(Locale.US, "%.1f%s", temp, getString(R.string.celsius));
    }

    /**
     * One list row. The receiver replaces value in place, while title stays fixed after
     * initListContents.
     */
    private class BatteryRowData {
        String title;
        String value;

        BatteryRowData(final String aTitle, final String aValue) {
            title = aTitle;
            value = aValue;
        }
    }

    private class BatteryInfoAdapter extends BaseAdapter {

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
        public boolean isEnabled(int position) {
            // Only the Temperature row is enabled, so it is the only row the list lets the user
            // select or click.
            return position == BatteryRowIndex.Temperature.getIndex();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A view is built only when no recycled one is offered, and the ViewHolder kept as its
            // tag saves later findViewById lookups.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();

                // With a non-null root, inflate attaches the item to this new RelativeLayout and
                // returns the wrapper. convertView is therefore the wrapper, and the text views
                // are found inside it.
                convertView = inflater.inflate(R.layout.list_item_battery, new RelativeLayout(mActivity.getApplicationContext()));
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.value = (TextView) convertView.findViewById(R.id.txt_value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final BatteryRowData data = mData.get(position);

            holder.title.setText(data.title);
            holder.value.setText(data.value);

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView value;
        }
    }

    class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FuncLog.debug(TAG, "onReceive");
            // Missing extras fall back to -1, or to 0 for the level. The handlers show these as
            // unspecified failure or unknown, and the number formats print them as they are.
            String batteryHealth = handleHealth(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            String batteryStatus = handleStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            int batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // temperature is reported in tenths of a degree Celsius
            double batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0;
            String batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            // Rows are written by fixed index. A raw temperature of 253 becomes 25.3 and is shown
            // as "25.3" plus the celsius string.
            mData.get(BatteryRowIndex.Temperature.getIndex()).value = handleTemperature(batteryTemp);
            mData.get(BatteryRowIndex.Health.getIndex()).value = batteryHealth;
            // The raw integer is followed by the unit string, so 3850 gives "3850" and the unit; a
            // missing extra gives "-1".
            mData.get(BatteryRowIndex.Voltage.getIndex()).value = String.format(Locale.US, "%d%s", batteryVoltage, getString(R.string.battery_voltage_unit));

            // An empty or missing technology string drops the Technology row. The size check
            // removes it only while all six rows are present, so later broadcasts remove nothing
            // more. Technology is the last index, so the other indices stay valid after the removal.
            if (batteryTechnology != null && batteryTechnology.length() > 0) {
                mData.get(BatteryRowIndex.Technology.getIndex()).value = batteryTechnology;
            } else {
                if (mData.size() == BatteryRowIndex.values().length) {
                    mData.remove(BatteryRowIndex.Technology.getIndex());
                }
            }

            mData.get(BatteryRowIndex.Status.getIndex()).value = batteryStatus;
            // Reads EXTRA_LEVEL again and appends a percent sign, so a level of 87 shows as "87%".
            mData.get(BatteryRowIndex.Capacity.getIndex()).value = String.format(Locale.US, "%d%%", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));

            FuncLog.debug(TAG, String.format(Locale.US, "level=%d, health=%s, status=%s, vol=%d, temper=%.1f, tech=%s",
                    batteryLevel, batteryHealth, batteryStatus, batteryVoltage, batteryTemp, batteryTechnology));
            // Redraws the list from mData. Without this call the rows keep their earlier or
            // loading text.
            mAdapter.notifyDataSetChanged();

        }
    }

    @SuppressLint("NewApi")
    private void initListContents() {
        // Each row shows the loading text until the first broadcast arrives. The order of these
        // adds defines the BatteryRowIndex positions.
        mData.add(new BatteryRowData(getString(R.string.health), getString(R.string.loading)));
        mData.add(new BatteryRowData(getString(R.string.voltage), getString(R.string.loading)));
        mData.add(new BatteryRowData(getString(R.string.temperature), getString(R.string.loading)));
        mData.add(new BatteryRowData(getString(R.string.status), getString(R.string.loading)));
        mData.add(new BatteryRowData(getString(R.string.capacity), getString(R.string.loading)));
        mData.add(new BatteryRowData(getString(R.string.technology), getString(R.string.loading)));
    }

    @Override
    protected void onTestStart() {
        final ListView listView = (ListView) findViewById(R.id.view_list);

        // mData and mAdapter must exist before the receiver is registered. ACTION_BATTERY_CHANGED
        // is sticky, so the current battery state reaches onReceive soon after registration, and
        // onReceive uses both.
        mData = new ArrayList<>();
        mAdapter = new BatteryInfoAdapter();

        initListContents();

        // Shows the battery prompt with two listeners: the first reports true through
        // setTestResult and the second reports false.
        setConfirmLayout(getString(R.string.battery_confirm), new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     setTestResult(true);
                                 }
                             },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                });
        mBatInfoReceiver = new BatteryInfoReceiver();
        // The sticky intent that registerReceiver returns is not used here; the rows are filled
        // only through onReceive.
        mActivity.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onTestStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is logged, and the finally block clears the field in every
        // case, so a later call skips this block.
        if (mBatInfoReceiver != null) {
            try {
                mActivity.unregisterReceiver(mBatInfoReceiver);
            } catch (IllegalArgumentException e) {
                FuncLog.error(TAG, "onTestStop error: " + e.toString());
            } finally {
                mBatInfoReceiver = null;
            }
        }


    }
}
