/*
 * Adapter that shows a list of TestCaseItem entries as either heading rows (TestCaseTitle items)
 * or test rows, and reports row taps to an OnItemClickListener. Each heading shows how many tests
 * of its kind (auto or not) are selected, plus a select-all or remove-all label. Test rows show an
 * icon, a result image and, only inside MainActivity, a selection checkbox. Toggling a checkbox
 * changes the shared item and refreshes the whole list so the heading counts and labels are
 * recomputed.
 */
package com.quanonix.rti.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseItem;
import com.quanonix.functiontest.testcase.testcase.TestCaseTitle;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.rti.R;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private static final String TAG = RecyclerViewAdapter.class.getSimpleName();

    /**
     * These values come back from getItemViewType and pick the layout in onCreateViewHolder.
     */
    private static final int TYPE_HEAD = 0;
    private static final int TYPE_CONTENT = 1;

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<TestCaseItem> data;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(TestCaseItem item);
    }

    /**
     * The list is stored as given, so selection changes made through the checkboxes show up in the
     * caller's list, and context must be an Activity because onBindViewHolder casts it.
     */
    RecyclerViewAdapter(Context context, ArrayList<TestCaseItem> data, OnItemClickListener itemClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEAD)
            view = inflater.inflate(R.layout.list_item_title_main, parent, false);
        else
            view = inflater.inflate(R.layout.list_item_main, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, final int position) {
        final TestCaseItem item = data.get(position);
        holder.bind(item, itemClickListener);

        if (getItemViewType(position) == TYPE_HEAD) {
            // The heading's name string is formatted with the selected count for its kind, e.g.
            // three auto tests with two selected puts 2 into the string.
            holder.title.setText(context.getString(item.getTestCase().getNameId(), getTestTypeCount(item.getTestCase().isAutoTestCase())));
            // select_all shows while at least one test of that kind is unselected, and remove_all
            // once every one is selected.
            holder.tvSelectall.setText(getTestTypeSelectAll(item.getTestCase().isAutoTestCase())? R.string.select_all: R.string.remove_all);
        }
        else {
            holder.icon.setImageResource(item.getTestCase().getIcon());
            holder.title.setText(context.getString(item.getTestCase().getNameId()));
            // Result codes map to images: -1 shows ok, 1 and 3 show error, 2 shows na, and any
            // other value hides the result view.
            switch (data.get(position).getResult()) {
            case -1:
                holder.result.setVisibility(View.VISIBLE);
                holder.result.setImageResource(R.drawable.ok);
                break;
            case 1:
            case 3:
                holder.result.setVisibility(View.VISIBLE);
                holder.result.setImageResource(R.drawable.error);
                break;
            case 2:
                holder.result.setVisibility(View.VISIBLE);
                holder.result.setImageResource(R.drawable.na);
                break;
            default:
                holder.result.setVisibility(View.GONE);
                break;
            }

            if (isShowCheckbox(((Activity)context).getComponentName().getClassName())) {
                holder.chkSelect.setChecked(data.get(position).isSelected());
                holder.chkSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refreshing every row, not just this one, is needed because the heading
                        // count and label depend on all items of the same kind.
                        item.setSelected(!item.isSelected());
                        notifyDataSetChanged();
                    }
                });
            }
            else
                holder.chkSelect.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        BaseTestCase testCase = data.get(position).getTestCase();
        // Items with no test case count as content rows.
        if ((testCase != null) && (testCase instanceof TestCaseTitle))
            return TYPE_HEAD;
        else
            return TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private boolean isShowCheckbox(String classname) {
        Logger.d(TAG, "isShowCheckbox, classname= " + classname);

        // Only the last dot-separated part is compared, so "com.example.MainActivity" matches but
        // "MainActivityTwo" would not.
        String className[] = classname.split("\\.");
        if (className[className.length - 1].equals("MainActivity"))//Show checkbox only in MainActivity
            return true;

        return false;
    }

    /**
     * Returns true as soon as one non-heading item of the given kind is unselected, and false if
     * all are selected or there are none of that kind.
     */
    private boolean getTestTypeSelectAll(boolean type) {
        for (TestCaseItem item : data) {
            if ((item.getTestCase() instanceof TestCaseTitle) || (type != item.getTestCase().isAutoTestCase()))
                continue;

            if (!item.isSelected())
                return true;
        }

        return false;
    }

    /**
     * Counts selected non-heading items whose auto flag equals type; headings and the other kind
     * are skipped.
     */
    private int getTestTypeCount(boolean type) {
        int ret = 0;
        for (TestCaseItem item : data) {
            if ((item.getTestCase() instanceof TestCaseTitle) || (type != item.getTestCase().isAutoTestCase()))
                continue;

            if (item.isSelected())
                ret++;
        }

        return ret;
    }
}
