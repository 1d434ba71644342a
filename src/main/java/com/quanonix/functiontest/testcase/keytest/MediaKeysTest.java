/*
 * Passes when every media key the device reports has been pressed while a wired headset is plugged
 * in. onPrepare returns false and shows a warning toast when no wired headset is on. onTestStart
 * adds the headset-hook key to the list only when KeyCharacterMap reports it, binds the list to
 * the adapter and starts the timeout. Each key-down during testing goes through setKey, which
 * ticks the matching item and, once all items are ticked, posts MSG_END_TEST so that doUpdateUI
 * sets the pass. onTestStop clears the ticks and cancels the pending pass and the timeout.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.content.Context;
import android.media.AudioManager;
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
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class MediaKeysTest extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();
    private final int TIMEOUT_SEC = 60;
    private final int MSG_END_TEST = 1;

    /**
     * One expected key. keyCode is matched against key-down codes in setKey, and pressed drives
     * the row's tick icon.
     */
    private class MediaKeyItem {
        int keyCode = 0;
        public String label = null;

        boolean pressed = false;

        MediaKeyItem(int key, String name) {
            keyCode = key;
            label = name;
        }
    }

    /**
     * Created empty in onCreate and filled in onTestStart. onTestStop resets the pressed flags but
     * keeps the entries.
     */
    private List<MediaKeyItem> mData;

    private AudioManager mAudioManager;
    private MediaKeyResultAdapter mAdapter = null;

    private class MediaKeyResultAdapter extends BaseAdapter {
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

        class MediaKeyViewHolder {
            TextView nameView;
            ImageView iconView;
        }

        MediaKeyResultAdapter() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaKeyViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater
                        = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a non-null root, inflate returns that RelativeLayout wrapper holding the
                // row, and the holder lookups search inside it.
                convertView = inflater.inflate(R.layout.list_item_physicalkeys_result,
                        new RelativeLayout(mContext));

                viewHolder = new MediaKeyViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.img_tested);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MediaKeyViewHolder) convertView.getTag();
            }

            MediaKeyItem item = mData.get(position);
            if (item != null) {
                viewHolder.nameView.setText(item.label);
                if (item.pressed) {
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iconView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    public MediaKeysTest(Context context) {
        super(context);
    }

    /**
     * Ticks only the first item with this code, and redraws the list even when no item matched.
     * allPressed starts true and any unticked item clears it. So with one expected key, the first
     * matching press ends the test, and with an empty list any key does.
     */
    private void setKey(int keyCode) {
        for (MediaKeyItem item : mData) {
            if (item.keyCode == keyCode) {
                item.pressed = true;
                break;
            }
        }
        mAdapter.notifyDataSetChanged();

        boolean allPressed = true;
        for (MediaKeyItem item : mData) {
            if (!item.pressed) {
                allPressed = false;
            }
        }

        if (allPressed) {
            // The result is set 200 ms later through MSG_END_TEST, after the list has redrawn.
            // Every further key posts another; onTestStop drops those still pending.
            notifyUpdateUI(MSG_END_TEST, 200);
        }
    }


    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Key-downs outside the testing state are ignored.
        if (getTestState() == TEST_STATE.TESTING) {
            setKey(keyCode);
        }

        return false;  //need handle this event default
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);

        switch (msg.what) {
        case MSG_END_TEST:
            this.setTestResult(true);
            break;
        }
    }

    @Override
    public String getDescription() {
        return getString(R.string.media_button_step1);
    }


    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MEDIA_KEYS_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_headset;
    }

    @Override
    public int getNameId() {
        return R.string.media_button;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_mediakeys;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mData = new ArrayList<MediaKeyItem>();
    }

    @Override
    protected boolean onPrepare() {
        // Whether a wired headset is on becomes onPrepare's result. When none is on, a warning
        // toast is shown first.
        boolean headsetOn = mAudioManager.isWiredHeadsetOn();
        if (!headsetOn) {
            Toast.makeText(mContext, R.string.headset_warning2, Toast.LENGTH_SHORT).show();
        }
        return headsetOn;
    }

    @Override
    protected void onTestStart() {
        // On a device without the headset-hook key, the list stays empty.
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HEADSETHOOK)) {
            mData.add(new MediaKeyItem(KeyEvent.KEYCODE_HEADSETHOOK, mContext.getString(R.string.media_key_headsethook)));
        }

        ListView lvResult = (ListView) this.findViewById(R.id.lv_keys_result);
        mAdapter = new MediaKeyResultAdapter();
        lvResult.setAdapter(mAdapter);

        setTimeout(TIMEOUT_SEC);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Clearing the ticks lets a later run start with nothing ticked, since the entries
        // themselves remain.
        if (mData != null) {
            for (MediaKeyItem item : mData) {
                item.pressed = false;
            }
        }
        // Removing MSG_END_TEST stops a pass posted by setKey from arriving after the stop.
        removeMessage(MSG_END_TEST);
        this.cancelTimeout();
    }

    @Override
    protected void onTestTimeout() {
        // A timeout that arrives after the stop does not overwrite the result with a failure.
        if (getTestState() != TEST_STATE.STOPPED) {
            this.setTestResult(false);
        }
    }
}
