/*
 * Shows live battery readings in a six-row list, with out-of-range values in red, and lets the
 * tester confirm or reject them. onTestStart fills mData with placeholder rows, sets up the prompt
 * through initConfirmBtn, registers a Battery2InfoReceiver for ACTION_BATTERY_CHANGED and attaches
 * a Battery2InfoAdapter. Each broadcast rewrites row values and their ok flags, then asks the
 * adapter to redraw, and getView colours each value by its flag. mData is the state the receiver
 * and adapter share, addressed by Battery2RowIndex positions; onTestStop unregisters the receiver.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.annotation.SuppressLint;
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

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("HardCodedStringLiteral")
public class BatteryTest2 extends BaseTestCase {
    private static final String TAG = BatteryTest2.class.getSimpleName();

    private Battery2InfoAdapter mAdapter;
    /**
     * Rows in the order initListContents adds them; null until onTestStart, so the adapter and
     * receiver can only run after it.
     */
    private List<Battery2RowData> mData = null;
    /**
     * Set only while the receiver is registered; onTestStop clears it, so a second stop does
     * nothing.
     */
    private BroadcastReceiver mBatInfoReceiver = null;

    /**
     * Gives each row's position in mData. The indices must match the add order in
     * initListContents, and Technology must stay last so that removing it leaves the other
     * positions unchanged.
     */
    private enum Battery2RowIndex {
        Health(0),
        Voltage(1),
        Temperature(2),
        Status(3),
        Capacity(4),
        Technology(5);

        private int index = 0;

        Battery2RowIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }

    }
    public BatteryTest2(Context context) {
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
        return TestCaseManager.TEST_CASE.BATTERY2;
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
     * Turns a BatteryManager health code into a localized label. Codes without a case of their
     * own, including the -1 used for a missing extra, get the unspecified-failure label.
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
     * Feeds the Health row's ok flag: true only for the good code, so every other health code, and
     * -1, turns the row red.
     */
    private boolean isHealthGood(final int code) {
        return (code == BatteryManager.BATTERY_HEALTH_GOOD);
    }

    /**
     * Maps a charge-status code to its label; unmatched codes, including -1, show as unknown.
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
     * One decimal in the US locale, so the decimal mark is always a dot: 41.2 gives "41.2"
     * followed by the celsius string.
     */
    private String handleTemperature(double temp) {
        return String.format(Locale.US, "%.1f%s", temp, getString(R.string.celsius));
    }

    private class Battery2RowData {
        String title;
        String value;
        /**
         * False marks the value as out of range. Only the Temperature and Health rows ever change
         * it, so every other row keeps the true set here.
         */
        boolean ok;

        Battery2RowData(final String aTitle, final String aValue) {
            title = aTitle;
            value = aValue;
            ok = true;
        }
    }

    private class Battery2InfoAdapter extends BaseAdapter {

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
            return position == Battery2RowIndex.Temperature.getIndex();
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
                // returns the wrapper, inside which the text views are found.
                convertView = inflater.inflate(R.layout.list_item_battery, new RelativeLayout(mActivity.getApplicationContext()));
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.value = (TextView) convertView.findViewById(R.id.txt_value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            final Battery2RowData data = mData.get(position);
            holder.title.setText(data.title);
            holder.value.setText(data.value);
            // A row with ok false gets red value text; a reused row back in range gets the title's
            // colour again.
            if (!data.ok) {
                holder.value.setTextColor(Color.RED);
            } else {
                holder.value.setTextColor(holder.title.getTextColors());
            }

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView value;
        }
    }

    class Battery2InfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The raw health code is kept as well as its label, because the ok flag is computed
            // from the code.
            int intHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            String batteryHealth = handleHealth(intHealth);
            int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            String batteryStatus = handleStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            int batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // temperature is reported in tenths of a degree Celsius
            double batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0;
            String batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            // Temperature is ok only below 40.0. A raw 412 gives 41.2 and a red value, and a raw
            // 395 gives 39.5 and normal colour. A missing extra gives -0.1, which counts as ok.
            mData.get(Battery2RowIndex.Temperature.getIndex()).value = handleTemperature(batteryTemp); mData.get(Battery2RowIndex.Temperature.getIndex()).ok = batteryTemp < 40.0;
            // Health is ok only for the good code; any other value, including a missing -1, shows
            // in red.
            mData.get(Battery2RowIndex.Health.getIndex()).value = batteryHealth; mData.get(Battery2RowIndex.Health.getIndex()).ok = isHealthGood(intHealth);
            // The raw integer is followed by the unit string, so 3850 gives "3850" and the unit.
            mData.get(Battery2RowIndex.Voltage.getIndex()).value = String.format(Locale.US, "%d%s", batteryVoltage, getString(R.string.battery_voltage_unit));

            // An empty or missing technology string removes the last row, Technology. The size
            // check makes sure at most one row is ever removed.
            if (batteryTechnology != null && batteryTechnology.length() > 0) {
                mData.get(Battery2RowIndex.Technology.getIndex()).value = batteryTechnology;
            } else {
                if (mData.size() == Battery2RowIndex.values().length) {
                    mData.remove(Battery2RowIndex.Technology.getIndex());
                }
            }

            mData.get(Battery2RowIndex.Status.getIndex()).value = batteryStatus;
            // Reads EXTRA_LEVEL again and appends a percent sign, so a level of 87 shows as "87%".
            mData.get(Battery2RowIndex.Capacity.getIndex()).value = String.format(Locale.US, "%d%%", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));

            FuncLog.debug(TAG, String.format(Locale.US, "level=%d, health=%s, status=%s, vol=%d, temper=%.1f, tech=%s",
                    batteryLevel, batteryHealth, batteryStatus, batteryVoltage, batteryTemp, batteryTechnology));
            // Redraws the rows so that the new values and colours from the ok flags appear.
            mAdapter.notifyDataSetChanged();

        }
    }

    @SuppressLint("NewApi")
    private void initListContents() {
        // Each row starts with the loading text and ok true. The add order defines the
        // Battery2RowIndex positions.
        mData.add(new Battery2RowData(getString(R.string.health), getString(R.string.loading)));
        mData.add(new Battery2RowData(getString(R.string.voltage), getString(R.string.loading)));
        mData.add(new Battery2RowData(getString(R.string.temperature), getString(R.string.loading)));
        mData.add(new Battery2RowData(getString(R.string.status), getString(R.string.loading)));
        mData.add(new Battery2RowData(getString(R.string.capacity), getString(R.string.loading)));
        mData.add(new Battery2RowData(getString(R.string.technology), getString(R.string.loading)));
    }

    private void initConfirmBtn() {
        // Shows the second battery prompt with two listeners: the first reports true through
        // setTestResult and the second reports false.
        setConfirmLayout(getString(R.string.battery_confirm2), new View.OnClickListener() {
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
    }

    @Override
    protected void onTestStart() {
        final ListView listView = (ListView) findViewById(R.id.view_list);

        // mData and mAdapter must exist before registration. ACTION_BATTERY_CHANGED is sticky, so
        // onReceive runs with the current state soon after registerReceiver, and it uses both.
        mData = new ArrayList<>();
        mAdapter = new Battery2InfoAdapter();

        initListContents();
        initConfirmBtn();

        mBatInfoReceiver = new Battery2InfoReceiver();
        mActivity.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onTestStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is logged, and the finally block clears the field in every
        // case.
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
