/*
 * Runs a key test that lists the hardware keys the device reports, ticks each one the first time
 * it is pressed, and passes once every listed key is ticked or fails on timeout. onCreate builds
 * the KeyItem list and onTestStart registers KeyReceiver and binds KeyListAdapter to that list.
 * Both handleKeyDown and the receiver feed key codes into setPressed, which marks items and
 * decides the result. A recents press, seen only through the receiver, is also kept in the static
 * mAppSwitched so restoreInstance can keep APP_SWITCH ticked when the list is rebuilt from JSON.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhysicalKeysTest extends BaseTestCase {
	/**
	 * Passed to setTimeout when the test starts; when it expires, onTestTimeout fails the run.
	 */
	private final long TEST_TIMEOUT = 30;
	private final String TAG = getClass().getSimpleName();
	private KeyListAdapter mAdapter = null;
	private List<KeyItem> mData;
	private KeyReceiver mReceiver = null;

	private final int MSG_RESUME_TOAST = 1;

	/**
	 * Static, so a recents press seen by KeyReceiver is still known when restoreInstance rebuilds
	 * the list; that method consumes and clears it.
	 */
	private static boolean mAppSwitched = false;

	public PhysicalKeysTest(Context context) {
		super(context);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("NewApi")
    private boolean checkTouchKeyByRealSize(){        
        WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        boolean isTouchKey = false;
        if (windowManager != null) {            
            Point realSize = new Point();
            Point size = new Point();
    		windowManager.getDefaultDisplay().getRealSize(realSize);
    		windowManager.getDefaultDisplay().getSize(size);
    		isTouchKey = realSize.y == size.y;
        }
        return isTouchKey;
    }
	
	@SuppressLint("NewApi")
	private boolean hasBackKey() {
		// The SDK check comes first so getRealSize, added in API 17, is never reached on older
		// releases.
		return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && checkTouchKeyByRealSize());
	}

	/**
	 * Returns true only for the first press of a listed key, or for any press of MENU, so repeated
	 * MENU presses are still reported handled. Completion is checked over the whole list on every
	 * call. Once all items are ticked, any key, listed or not, calls setTestResult(true) again,
	 * and an empty list passes on the first call.
	 */
	private boolean setPressed(int keyCode) {
		boolean isKeyValid = false;
		boolean allTested = true;
		for (KeyItem key: mData) {
			if (keyCode == key.keyCode) {
				if (!key.tested) {
					key.tested = true;
					mAdapter.notifyDataSetChanged();
					isKeyValid = true;
				} else if (key.keyCode == KeyEvent.KEYCODE_MENU) {
					isKeyValid = true;
				}
			}
			if (!key.tested)
				allTested = false;
		}
		
		if (allTested) {
			setTestResult(true);
		}
		
		return isKeyValid;
	}

	@Override
	public boolean checkSupported() {
		return true;
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);
		switch (msg.what) {
		case MSG_RESUME_TOAST:
			Toast.makeText(
					mContext,
					mContext.getString(R.string.physical_keys_home_pressed,
							mContext.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public String getDescription() {
		return getString(R.string.physical_keys_test_step1);
	}

	@Override
	public com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.PHYSICAL_KEYS_TEST;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_keyboard_button;
	}

	@Override
	public int getNameId() {
		return R.string.physical_keys_test;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_keytest_physicalkeys;
	}

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Key events go to setPressed only while testing; in any other state the base class
		// decides.
		if (getTestState() == TEST_STATE.TESTING) {
			FuncLog.debug(TAG, "Key pressed " + keyCode);
			handled = setPressed(keyCode);
		} else {
			handled = super.handleKeyDown(keyCode, event);
		}
		return handled;
	}

	@SuppressLint("NewApi")
    @Override
	protected void onCreate() {
		super.onCreate();

		mData = new ArrayList<KeyItem>();
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_UP)) {
			mData.add(new KeyItem(KeyEvent.KEYCODE_VOLUME_UP, getString(R.string.physical_keys_volume_up)));
		}
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_DOWN)) {
			mData.add(new KeyItem(KeyEvent.KEYCODE_VOLUME_DOWN, getString(R.string.physical_keys_volume_down)));
		}
		if (hasBackKey()) {
			mData.add(new KeyItem(KeyEvent.KEYCODE_BACK, getString(R.string.physical_keys_back)));
		}
		// Below HONEYCOMB hasMenu stays true, so deviceHasKey alone decides whether MENU is
		// listed; from HONEYCOMB on, the key must also be a permanent one.
		boolean hasMenu = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			hasMenu = ViewConfiguration.get(mContext).hasPermanentMenuKey();
		}
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU) && hasMenu) {
			mData.add(new KeyItem(KeyEvent.KEYCODE_MENU, getString(R.string.physical_keys_menu)));
		}
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH)) {
			mData.add(new KeyItem(KeyEvent.KEYCODE_APP_SWITCH, getString(R.string.physical_keys_switch)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		FuncLog.debug(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		FuncLog.debug(TAG, "onResume");
		// Drops a toast still waiting in the queue, so it is not shown after the test resumes.
		removeMessage(MSG_RESUME_TOAST);
	}

	@Override
	protected void onTestStart() {
		// Recents and global-actions presses are read from the reason extra of these broadcasts,
		// which KeyReceiver turns into setPressed calls.
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mReceiver = new KeyReceiver();
		mActivity.registerReceiver(mReceiver, filter);
		ListView listview = (ListView) findViewById(R.id.lv_keys_result);
		mAdapter = new KeyListAdapter();
		listview.setAdapter(mAdapter);
		// Clears a recents press from an earlier run so it cannot tick APP_SWITCH on a later
		// restore.
		mAppSwitched = false;
		setTimeout(TEST_TIMEOUT);
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		if (mReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, as when stop runs twice with the same mReceiver; the error is only
				// logged.
				mActivity.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				FuncLog.error(TAG, "onTestStop, error= " + e.toString());
			}
		}
		// Resets every tick so a restarted run begins with all keys untested.
		if (mData != null) {
			for (KeyItem key: mData) {
				key.tested = false;
			}
		}
		cancelTimeout();
	}
	
	@Override
    protected void onTestTimeout() {
    	super.onTestTimeout();
    	setTestResult(false);
    }
	
	public void restoreInstance(JSONObject jsonObject) {
		try {
			// Reading the array first means a missing "keys" entry leaves mData untouched; a bad
			// entry further on leaves a new, partly filled list.
			JSONArray keys = jsonObject.getJSONArray("keys");
			mData = new ArrayList<KeyItem>();
			for (int i = 0; i < keys.length(); i ++) {
				JSONObject keyObj = keys.getJSONObject(i);
				KeyItem item = new KeyItem(keyObj.getInt("keyCode"), keyObj.getString("name"));
				// A recorded recents press marks APP_SWITCH tested even if the saved state said
				// false.
				if (mAppSwitched && keyObj.getInt("keyCode") == KeyEvent.KEYCODE_APP_SWITCH) {
					item.tested = mAppSwitched;
				} else {
					item.tested = keyObj.getBoolean("tested");
				}
				mData.add(item);
			}
			mAppSwitched = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void saveInstance(JSONObject jsonObject) {
		try {
			JSONArray array = new JSONArray();
			// Writes keyCode, tested and name per item in list order, the same keys
			// restoreInstance reads back.
			for (KeyItem key: mData) {
				JSONObject keyObj = new JSONObject();
				keyObj.put("keyCode", key.keyCode);
				keyObj.put("tested", key.tested);
				keyObj.put("name", key.name);
				array.put(keyObj);
			}
			jsonObject.put("keys", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the reason extra of system-dialog broadcasts to key codes: "recentapps" ticks
	 * APP_SWITCH and sets mAppSwitched, "globalactions" goes to setPressed as POWER, and missing
	 * or other reasons are ignored.
	 */
	private class KeyReceiver extends BroadcastReceiver {
		final String reasonKey = "reason";
		final String globalActionsReason = "globalactions";
		final String recentAppsReason = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonKey);
				if (reason != null) {
					FuncLog.debug(TAG, "Event: " + action + ",reason:" + reason);
					if (reason.equals(recentAppsReason)) {
						setPressed(KeyEvent.KEYCODE_APP_SWITCH);
						mAppSwitched = true;
					} else if (reason.equals(globalActionsReason)) {
						setPressed(KeyEvent.KEYCODE_POWER);
					}
				}
			}
		}

	}
	
	private class KeyItem {
		int keyCode = KeyEvent.KEYCODE_UNKNOWN;
		public String name = null;
		boolean tested = false;

		KeyItem (int keyCode, String name) {
			this.keyCode = keyCode;
			this.name = name;
		}
	}

	/**
	 * Rows are disabled, so tapping them does nothing; each shows the key name and a tick icon
	 * visible only once the key is tested.
	 */
	private class KeyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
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
			ItemHolder holder;
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With a non-null root, inflate attaches the row to that new RelativeLayout and
				// returns the RelativeLayout, which becomes the row view.
				View v = li.inflate(R.layout.list_item_physicalkeys_result,
						new RelativeLayout(mContext));
				holder = new ItemHolder();
				holder.nameView = (TextView) v.findViewById(R.id.tv_name);
				holder.testedIcon = (ImageView) v.findViewById(R.id.img_tested);
				v.setTag(holder);
				convertView = v;
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			KeyItem item = mData.get(position);
			if (item != null) {
				holder.nameView.setText(item.name);
				if (item.tested) {
					holder.testedIcon.setVisibility(View.VISIBLE);
				} else {
					holder.testedIcon.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		class ItemHolder {
			TextView nameView = null;
			ImageView testedIcon = null;
		}
	}

}
