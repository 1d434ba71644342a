/*
 * Runs a key test over the volume keys, back with a touch-key backlight item, HOME and POWER,
 * ticking each the first time it is seen and passing through a delayed MSG_EXIT once all are
 * ticked, or failing on timeout. Ordinary keys come through handleKeyDown while testing. HOME,
 * recents and global actions arrive as system-dialog broadcasts to KeyReceiver, and the backlight
 * item is ticked only from the confirm dialog that the first BACK press opens. All of these paths
 * meet in setPressed, which updates the shared mData list; saveInstance and restoreInstance carry
 * the ticks through JSON, and onTestStop clears ticks and any pending MSG_EXIT.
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

public class PhysicalKeysTest2 extends BaseTestCase {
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
	 * Handled in doUpdateUI as a pass; onTestStop removes any still queued.
	 */
	private final int MSG_EXIT = 2;
	
	// Code of the touch-key backlight item, marked only from the confirm dialog; no key event
	// carries -1.
	private static final int KEYCODE_BACK_LIGHT = -1;

	/**
	 * Static, so a recents press seen by KeyReceiver is still known when restoreInstance rebuilds
	 * the list; that method consumes and clears it.
	 */
	private static boolean mAppSwitched = false;

	public PhysicalKeysTest2(Context context) {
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
	 * Returns true only for the first press of a listed key; repeats and unlisted codes return
	 * false. Example: with volume up, volume down, back, backlight, home and power listed, the run
	 * completes only after the dialog's confirm has ticked the backlight item as well.
	 */
	private boolean setPressed(int keyCode) {
		boolean isKeyValid = false;
		boolean allTested = true;
		for (KeyItem key: mData) {
			if (keyCode == key.keyCode) {
				if (!key.tested) {
					key.tested = true;

					// HOME leaves the app: show a toast and ask the app to come back to front
					if (key.keyCode == KeyEvent.KEYCODE_HOME) {
						notifyUpdateUI(MSG_RESUME_TOAST, 500);
						
						Intent intent = new Intent("com.quanonix.functiontest.resume");
						mContext.sendBroadcast(intent);
					} else if(key.keyCode == KeyEvent.KEYCODE_BACK){
						// The dialog opens once per run, because later BACK presses find the item
						// already ticked and skip this branch.
						showBackLightConfirm();
					}
					mAdapter.notifyDataSetChanged();
					isKeyValid = true;
				} 
			}
			if (!key.tested)
				allTested = false;
		}
		
		// The pass is deferred through MSG_EXIT. While every item is ticked, any later call, even
		// an unlisted key, posts another MSG_EXIT; onTestStop drops those still pending.
		if (allTested) {
			notifyUpdateUI(MSG_EXIT, 1 * 1000);
		}
		
		return isKeyValid;
	}
	
	/**
	 * The positive listener feeds KEYCODE_BACK_LIGHT into setPressed, which can also complete the
	 * test; the negative one does nothing, leaving the backlight item unticked. The hasBackKey
	 * check matches the condition under which onCreate lists that item.
	 */
	private void showBackLightConfirm(){
		if(hasBackKey()){
			setConfirmLayout(getString(R.string.backlight_confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setPressed(KEYCODE_BACK_LIGHT);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
		}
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
		// Reached only through the delayed message from setPressed; a stop within the delay
		// removes it first.
		case MSG_EXIT:
			setTestResult(true);
			break;
		}
	}

	@Override
	public String getDescription() {
		return getString(R.string.physical_keys_test_step1);
	}

	@Override
	public com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.PHYSICAL_KEYS_TEST2;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_keyboard_button;
	}

	@Override
	public int getNameId() {
		return R.string.physical_keys;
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
		// Back and its backlight are listed together, so the backlight is tested only where
		// hasBackKey holds.
		if (hasBackKey()) {
			mData.add(new KeyItem(KeyEvent.KEYCODE_BACK, getString(R.string.physical_keys_back)));
			mData.add(new KeyItem(KEYCODE_BACK_LIGHT, getString(R.string.touch_key_backlight)));
		}

		// HOME and POWER are listed on every device; this code detects them through KeyReceiver
		// rather than deviceHasKey.
		mData.add(new KeyItem(KeyEvent.KEYCODE_HOME, getString(R.string.physical_keys_home)));
		mData.add(new KeyItem(KeyEvent.KEYCODE_POWER, getString(R.string.physical_keys_power)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A HOME toast still waiting out its delay is dropped, so it shows only if the delay ends
		// before the test resumes.
		removeMessage(MSG_RESUME_TOAST);
	}

	@Override
	protected void onTestStart() {
		// HOME, recents and global-actions presses are read from the reason extra of these
		// broadcasts.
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
		// Without this, a run stopped within the MSG_EXIT delay would still report a pass
		// afterwards.
		removeMessage(MSG_EXIT);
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
	 * Maps reasons to key codes: "homekey" to HOME, "recentapps" to APP_SWITCH plus mAppSwitched,
	 * and "globalactions" to POWER; missing or other reasons are ignored.
	 */
	private class KeyReceiver extends BroadcastReceiver {
		final String reasonKey = "reason";
		final String globalActionsReason = "globalactions";
		final String recentAppsReason = "recentapps";
		final String homeKeyReason = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonKey);
				if (reason != null) {
					// 'HOME' key gives no key event here, so it is detected through this broadcast
					if (reason.equals(homeKeyReason)) {
						setPressed(KeyEvent.KEYCODE_HOME);
					} else if (reason.equals(recentAppsReason)) {
						// Below HONEYCOMB a recents reason is dropped, so mAppSwitched stays
						// unset.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							setPressed(KeyEvent.KEYCODE_APP_SWITCH);
							mAppSwitched = true;
						}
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
			// A new row caches its two views in an ItemHolder tag, so a recycled row skips the
			// lookups.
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
