package com.quanonix.functiontest.testcase.screentest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import java.util.ArrayList;

/**
 * Passes once hover enter, move and exit events have each been seen over the hover area, and fails
 * when the 60-second timeout elapses first. onCreate builds the three checklist items. onTestStart
 * binds them to a list view, installs the hover listener and arms the timeout. The listener ticks
 * items off, refreshes the list and, after all three are done, posts MSG_PASS once, guarded by
 * bFinish. doUpdateUI turns that message into a passing result, and onTestStop detaches the
 * listener.
 */
public class HoverTest extends BaseTestCase {
	private final String TAG = getClass().getSimpleName();

	private final int TIMEOUT_SEC = 60;
	private final int MSG_PASS = 1;

	/**
	 * Keeps MSG_PASS from being posted again when further hover events arrive after every item is
	 * done.
	 */
	private boolean bFinish = false;
	private HoverAdapter adapter;
	private ArrayList<HoverItem> list;
	private RelativeLayout mViewHover;

	public HoverTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		// View.OnHoverListener and the hover actions need API 14, so older devices report the test
		// as unsupported.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);

		switch (msg.what) {
		case MSG_PASS:
			this.setTestResult(true);
			break;
		default:
			break;
		}
	}

	@Override
	public String getDescription() {
		return this.getString(R.string.hover_test_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.HOVER;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_hover;
	}

	@Override
	public int getNameId() {
		return R.string.hover_test;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_screentest_hover;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate() {
		super.onCreate();
		// List order fixes display order: enter, move, exit. Each label is a resource string
		// resolved at creation.
		list = new ArrayList<HoverItem>(3);
		list.add(new HoverItem(MotionEvent.ACTION_HOVER_ENTER, mContext.getString(R.string.hover_test_enter)));
		list.add(new HoverItem(MotionEvent.ACTION_HOVER_MOVE, mContext.getString(R.string.hover_test_move)));
		list.add(new HoverItem(MotionEvent.ACTION_HOVER_EXIT, mContext.getString(R.string.hover_test_exit)));
	}

	@Override
	@SuppressLint("NewApi")
	protected void onTestStart() {
		adapter = new HoverAdapter();
		((ListView) this.findViewById(R.id.lv_keys_result)).setAdapter(adapter);

		mViewHover = (RelativeLayout) this.findViewById(R.id.view_hover);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mViewHover.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View v, MotionEvent event) {
					// Only events whose masked action passes this check reach the tick-off and
					// count logic.
					if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE
							|| event.getActionMasked() <= MotionEvent.ACTION_HOVER_EXIT) {
						for (HoverItem item : list) {
							// Matches on the raw getAction value; an item is ticked and the list
							// refreshed only the first time its action arrives.
							if (item.action == event.getAction() && item.done == false) {
								item.done = true;
								adapter.notifyDataSetChanged();
							}
						}

						int count = 0;
						for (HoverItem item : list) {
							if (item.done) {
								count++;
							}
						}
						// Passing needs every item done, so the three hover actions may arrive in
						// any order.
						if (count == list.size()) {
							if (!bFinish) {
								bFinish = true;
								HoverTest.this.notifyUpdateUI(MSG_PASS, 500);
							}
						}
					}
					// Returning false leaves the hover event unconsumed.
					return false;
				}
			});
		}

		this.setTimeout(TIMEOUT_SEC);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onTestStop() {
		super.onTestStop();
		// mViewHover is assigned in onTestStart, so this relies on the test having started.
		mViewHover.setOnHoverListener(null);
	}

	@Override
	protected void onTestTimeout() {
		this.setTestResult(false);
	}

	/**
	 * One checklist entry: the MotionEvent action it waits for, its label, and whether that action
	 * has been seen.
	 */
	private class HoverItem {
		int action = MotionEvent.ACTION_DOWN;
		public String label = null;
		boolean done = false;

		HoverItem(int action, String text) {
			this.action = action;
			label = text;
		}
	}

	private class HoverAdapter extends BaseAdapter {
		@Override
		public boolean areAllItemsEnabled() {
			// Rows report disabled because the list only shows progress and takes no clicks.
			return false;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;

			// Inflates a row only when there is no recycled view. The ItemHolder kept in the tag
			// saves repeating findViewById on reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_hover_result, new RelativeLayout(mContext));
				holder = new ItemHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.testedIcon = (ImageView) convertView.findViewById(R.id.img_tested);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			HoverItem item = list.get(position);
			if (item != null) {
				holder.nameView.setText(item.label);
				// The tick icon is hidden with GONE rather than INVISIBLE, so pending rows take no
				// space for it.
				if (item.done) {
					holder.testedIcon.setVisibility(View.VISIBLE);
				} else {
					holder.testedIcon.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		class ItemHolder {
			TextView nameView;
			ImageView testedIcon;
		}
	}
}
