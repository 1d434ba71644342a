/*
 * Lists the device model, storage capacity and a phone identifier, and lets the tester confirm
 * them. onTestStart looks up the ListView, builds the three rows once in getDeviceInfo, attaches a
 * DeviceInfoAdapter and shows the confirm prompt. Each row keeps a string resource ID as its
 * label, which the adapter resolves when it draws the row. Values are read once per start and do
 * not refresh.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoTest extends BaseTestCase {
    private static final String TAG = DeviceInfoTest.class.getSimpleName();

    /**
     * Built in getDeviceInfo; the adapter reads it, so it must be filled before the adapter is set
     * on the list.
     */
    private List<DeviceInfoRow> dataInfo;
    private ListView lv;

    /**
     * labelId is a string resource ID; getView turns it into text each time the row is drawn.
     */
    private class DeviceInfoRow {
        int labelId;
        String value;

        DeviceInfoRow(final int aLabelId, final String aValue) {
            labelId = aLabelId;
            value = aValue;
        }
    }

    private class DeviceInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return dataInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A row view is built only when none is recycled, and its ViewHolder is kept as the
            // tag for reuse.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();

                // With a non-null root, inflate attaches the item to this new RelativeLayout and
                // returns that wrapper, inside which the text views are found.
                convertView = inflater.inflate(R.layout.list_item_device_info, new RelativeLayout(mActivity.getApplicationContext()));
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.value = (TextView) convertView.findViewById(R.id.txt_value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DeviceInfoRow data = dataInfo.get(position);
            holder.title.setText(mActivity.getString(data.labelId));
            holder.value.setText(data.value);

            return  convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView value;
        }
    }

    /**
     * Replaces dataInfo with a new three-row list on each call. The model comes from Build.MODEL,
     * and the row labelled with R.string.imei takes its value from Assistant.getEsnNum.
     */
    private void getDeviceInfo() {
        final TelephonyManager telTM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        dataInfo = new ArrayList<>();

        dataInfo.add(new DeviceInfoRow(R.string.model, Build.MODEL));
        dataInfo.add(new DeviceInfoRow(R.string.storage_capacity, Assistant.getTotalInternalMemorySize()));
        dataInfo.add(new DeviceInfoRow(R.string.imei, Assistant.getEsnNum(mContext)));
    }

    private void initInstance() {
        // Finds the list in the testing layout; onTestStart calls this before it uses lv.
        lv = (ListView) findViewById(R.id.list_device_info);
    }

    public DeviceInfoTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.device_info;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_device_info;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.DEVICE_INFO;
    }

    @Override
    public String getDescription() {
        return getString(R.string.device_info_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_device_information;
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    protected void onTestStart() {
        // The order matters: lv and dataInfo must both exist before setAdapter, because the list
        // asks the adapter for a count that comes from dataInfo.
        initInstance();
        getDeviceInfo();

        lv.setAdapter(new DeviceInfoAdapter());

        setConfirmLayout(getString(R.string.device_info_confirm), new View.OnClickListener() {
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
}
