/*
 * Passes when the Home key is pressed while the test runs. onTestStart registers a receiver for
 * the system's close-dialogs broadcast and treats the reason "homekey" as a press. setPressed
 * marks the single list item, queues a toast and sends the app's resume broadcast. When the
 * activity comes back, onResume drops the queued toast, and updateStatus refreshes the list and
 * schedules the pass through MSG_EXIT. onTestStop unregisters the receiver and cancels the pending
 * exit and the timeout, while the 30-second timeout fails the test.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.util.ArrayList;
import java.util.List;

public class HomeKeyTest extends BaseTestCase {
    private final long TEST_TIMEOUT = 30; // seconds
    private final String TAG = getClass().getSimpleName();

    /**
     * Holds one entry, created in onCreate. The receiver, the adapter and onResume all read its
     * pressed flag.
     */
    private List<KeyItem> mData;

    private class KeyItem {
        public String label = null;

        boolean pressed = false;

        KeyItem(String label) {
            this.label = label;
        }
    }

    /**
     * Only a close-system-dialogs intent whose reason extra equals homekey counts as a press. Any
     * other reason for closing system dialogs is ignored.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        final String reasonExtra = "reason";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonExtra);
                if (reason != null && reason.equals(homeKeyReason)) {
                    setPressed();
                }
            }
        }
    }
    private HomeKeyReceiver mReceiver = null;

    /**
     * Shows each KeyItem as a row whose tick icon is visible only once the item is pressed. Every
     * row is disabled, so none can be selected.
     */
    private class KeyResultAdapter extends BaseAdapter
    {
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

        class HomeKeyViewHolder
        {
            TextView nameView;
            ImageView testedIcon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HomeKeyViewHolder viewHolder = null;
            View view = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a non-null root, inflate attaches the row to that new RelativeLayout and
                // returns the wrapper. So view is the wrapper, and the lookups below search inside
                // it.
                view = inflater.inflate(R.layout.list_item_physicalkeys_result, new RelativeLayout(mContext));

                viewHolder = new HomeKeyViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_name);
                viewHolder.testedIcon = (ImageView) view.findViewById(R.id.img_tested);
                // The holder is stored on the view so that a recycled convertView skips the
                // findViewById lookups.
                view.setTag(viewHolder);
            } else {
                viewHolder = (HomeKeyViewHolder) view.getTag();
            }

            KeyItem item = mData.get(position);
            if (item != null) {
                viewHolder.nameView.setText(item.label);

                if (item.pressed) {
                    viewHolder.testedIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.testedIcon.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    private KeyResultAdapter mAdapter = null;

    public HomeKeyTest(Context context) {
        super(context);
    }

    /**
     * Called from the receiver on each Home press. Only a still-unpressed item queues the toast
     * (after 500 ms) and sends the resume broadcast, so presses after the first send nothing more.
     */
    private void setPressed() {
        FuncLog.debug(TAG, "setPressed");

        for (KeyItem item : mData) {
            if (!item.pressed) {
                notifyUpdateUI(MSG_RESUME_TOAST, 500);
                mActivity.sendBroadcast(new Intent("com.quanonix.functiontest.resume"));
            }

            item.pressed = true;
        }
    }

    /**
     * Once any item is pressed, refreshes the list and passes the test 1 second later through
     * MSG_EXIT. Each resume posts another; onTestStop drops those still pending.
     */
    private void updateStatus() {
        FuncLog.debug(TAG, "updateStatus");

        for (KeyItem item : mData) {
            if (item.pressed) {
                mAdapter.notifyDataSetChanged();
                notifyUpdateUI(MSG_EXIT, 1000);
            }
        }
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    /**
     * Message codes posted with a delay through notifyUpdateUI and handled in doUpdateUI.
     */
    private final int MSG_RESUME_TOAST = 1;
    private final int MSG_EXIT = 2;
    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);

        switch (msg.what) {
        case MSG_RESUME_TOAST:
            // The toast text takes the app name as its format argument.
            Toast.makeText(mActivity,
                    mActivity.getString(R.string.physical_keys_home_pressed,
                            mActivity.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            break;

        case MSG_EXIT:
            this.setTestResult(true);
            break;
        }
    }

    @Override
    public String getDescription() {
        return getString(R.string.home_key_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.HOME_KEY_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_homekey;
    }

    @Override
    public int getNameId() {
        return R.string.home_key;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_homekey;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate() {
        super.onCreate();

        mData = new ArrayList<KeyItem>();

        mData.add(new KeyItem(getString(R.string.physical_keys_home)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        FuncLog.debug(TAG, "onResume");
        // Runs only while testing. Returning within 500 ms of the press removes the queued toast
        // before it shows, and updateStatus then schedules the pass if the press was recorded.
        if (this.getTestState() == TEST_STATE.TESTING) {
            removeMessage(MSG_RESUME_TOAST);
            updateStatus();
        }
    }

    @Override
    protected void onTestStart() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new HomeKeyReceiver();
        mActivity.registerReceiver(mReceiver, filter);

        ListView lvResult = (ListView) this.findViewById(R.id.lv_keys_result);
        mAdapter = new KeyResultAdapter();
        lvResult.setAdapter(mAdapter);

        TextView tvAction = (TextView) this.findViewById(R.id.tv_action);
        // The instruction text is formatted with the app name.
        tvAction.setText(
                mContext.getString(R.string.home_key_action,
                        mContext.getString(R.string.app_name)));

        setTimeout(TEST_TIMEOUT);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Because mReceiver is kept after the first stop, this happens on a second
            // stop, and that case is only logged.
            try {
                mActivity.unregisterReceiver(mReceiver);
            } catch(IllegalArgumentException ex) {
                FuncLog.error(TAG, "onTestStop error: " + ex.toString());
            }
        }
        // Drops a pass still queued by updateStatus, so a stopped test is not marked as passed
        // afterwards.
        removeMessage(MSG_EXIT);
        this.cancelTimeout();
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // A Home press not recorded within TEST_TIMEOUT fails the test.
        this.setTestResult(false);
    }
}
