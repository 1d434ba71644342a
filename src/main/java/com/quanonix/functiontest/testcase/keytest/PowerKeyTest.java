/*
 * Runs a power-key check that passes when the system reports its global-actions (long press) menu
 * opening. onCreate fills mData with one row when the device reports a power key. onTestStart
 * registers CloseDialogReceiver, binds KeyResultAdapter to the list and starts the timeout. The
 * receiver posts MSG_RECEIVE_POWER_KEY to doUpdateUI, which ticks the row, refreshes the list and
 * queues MSG_EXIT after a delay of 1000. MSG_EXIT reports a pass. A timeout reports a fail.
 * onTestStop unregisters the receiver and drops the pending MSG_EXIT and the timeout.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

import java.util.ArrayList;
import java.util.List;

public class PowerKeyTest extends BaseTestCase {
	private final long TEST_TIMEOUT = 30;
	private final String TAG = getClass().getSimpleName();

	private final int MSG_RECEIVE_POWER_KEY = 1;
	private final int MSG_EXIT = 2;

	private CloseDialogReceiver mReceiver = null;
	private KeyResultAdapter mAdapter = null;

	/**
	 * One list row. tested turns true once, when the key is seen, and then getView shows the check
	 * icon for that row.
	 */
	private class KeyItem {
		public String label = null;
		boolean tested = false;

		KeyItem(String label) {
			this.label = label;
		}
	}

	/**
	 * Built in onCreate and read by both the adapter and doUpdateUI. It is empty when the device
	 * reports no power key; then no row can be ticked and the test can only end by timeout.
	 */
	private List<KeyItem> mData;

	public PowerKeyTest(Context context) {
		super(context);
	}

	private class KeyResultAdapter extends BaseAdapter {

		KeyResultAdapter() {
		}

		/**
		 * Both overrides return false, so no row can be clicked or selected; the list only
		 * displays results.
		 */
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
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With a non-null root, inflate attaches the row to that new RelativeLayout and
				// returns the RelativeLayout, so the wrapper is what gets recycled.
				convertView = inflater.inflate(
						R.layout.list_item_physicalkeys_result,
						new RelativeLayout(mContext));

				// The holder stores the two child views in the row's tag, so recycled rows skip
				// findViewById.
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.testedIcon = (ImageView) convertView
						.findViewById(R.id.img_tested);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			KeyItem item = mData.get(position);
			if (item != null) {
				holder.nameView.setText(item.label);

				if (item.tested) {
					holder.testedIcon.setVisibility(View.VISIBLE);
				} else {
					holder.testedIcon.setVisibility(View.GONE);
				}

			}

			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			ImageView testedIcon;
		}

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate() {
		super.onCreate();

		mData = new ArrayList<KeyItem>();

		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_POWER)) {
			mData.add(new KeyItem(getString(R.string.physical_keys_power)));
		}
	}

	@Override
	public boolean checkSupported() {
		return true;
	}

	// A long press on the power key closes system dialogs with reason "globalactions".
	private class CloseDialogReceiver extends BroadcastReceiver {
		final String reasonKey = "reason";
		final String globalActionsValue = "globalactions";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonKey);
				if (reason != null && reason.equals(globalActionsValue)) {
					// The receiver only posts a message; the row change and the result both happen
					// in doUpdateUI.
					notifyUpdateUI(MSG_RECEIVE_POWER_KEY);
				}
			}
		}
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);

		switch (msg.what) {
		case MSG_RECEIVE_POWER_KEY:
			// With the single power-key row, the first matching broadcast marks it and schedules
			// one MSG_EXIT. Later broadcasts find it already tested and change nothing.
			for (KeyItem keyItem : mData) {
				if (!keyItem.tested) {
					keyItem.tested = true;
					mAdapter.notifyDataSetChanged();
					// The delay leaves the tick on screen before setTestResult(true) ends the
					// test.
					notifyUpdateUI(MSG_EXIT, 1000);
				}
			}

			break;

		case MSG_EXIT:
			setTestResult(true);
			break;
		}

	}

	@Override
	protected void onTestStart() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mReceiver = new CloseDialogReceiver();
		mActivity.registerReceiver(mReceiver, filter);

		ListView keysResultListView = (ListView) findViewById(R.id.lv_keys_result);
		// mAdapter is only created here, so doUpdateUI depends on the test having started first.
		mAdapter = new KeyResultAdapter();
		keysResultListView.setAdapter(mAdapter);

		setTimeout(TEST_TIMEOUT);
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();

		if (mReceiver != null) {
			// Unregistering a receiver the activity does not hold throws IllegalArgumentException.
			// It is logged so that the message and timeout cleanup below still run.
			try {
				mActivity.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				FuncLog.error(TAG, "onTestStop, error= "
						+ e.toString());
			}
		}

		// Cancelling here keeps a later timeout from reporting failure after a pass, and dropping
		// MSG_EXIT keeps a pending pass from finishing the test again after a timeout.
		removeMessage(MSG_EXIT);
		cancelTimeout();
	}

	@Override
	protected void onTestTimeout() {
		super.onTestTimeout();
		setTestResult(false);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.POWER_KEY_TEST;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_powerkey;
	}

	@Override
	public int getNameId() {
		return R.string.power_key;
	}

	@Override
	public String getDescription() {
		return getString(R.string.power_key_step1);
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_keytest_powerkey;
	}

}
