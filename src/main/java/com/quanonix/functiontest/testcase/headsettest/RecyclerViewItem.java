/*
 * Adapts a list of HeadsetItem objects to a RecyclerView, using HeadsetItemHolders as the row
 * views. The list is held by reference: callers change item statuses in place and then notify the
 * adapter to redraw. An item whose status is TEST_REMOVED gets its own view type, whose row is
 * inflated as GONE. Such an item still counts in getItemCount but takes no space. Each bind sets
 * the row's name, then shows the status image and button according to the item's status, and
 * routes button clicks to the listener given at construction.
 */
package com.quanonix.functiontest.testcase.headsettest;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.testcase.R;

import java.util.List;

public class RecyclerViewItem extends RecyclerView.Adapter<HeadsetItemHolders> {

    // debug
    private static final String TAG = "RecyclerViewItem";

    /**
     * The ordinal is used as the RecyclerView view type, so NORMAL is 0 and HIDE is 1.
     */
    private enum ITEM_TYPE {
        NORMAL,
        HIDE
    }

    /**
     * Receives the item whose row button was clicked; only items with isButton true get the click
     * hook.
     */
    public interface OnItemClickListener {
        void onItemClick(HeadsetItem item);
    }

    private Context context;
    private LayoutInflater inflater;
    private List<HeadsetItem> data;

    private OnItemClickListener itemClickListener;

    RecyclerViewItem(Context context, List<HeadsetItem> data, OnItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.itemClickListener = listener;
    }

    @Override
    public HeadsetItemHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_headset, parent, false);
        // Removed items have a view type of their own, so a GONE row is only ever reused for
        // another removed item. That is why the bind step never has to make the row visible again.
        if (viewType == ITEM_TYPE.HIDE.ordinal()) {
            view.setVisibility(View.GONE);
        }
        return new HeadsetItemHolders(view);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an item with status TEST_REMOVED gives ITEM_TYPE.HIDE, which returns 1, and
        // onCreateViewHolder then inflates a GONE row for it.
        ITEM_TYPE elementType = (data.get(position).getTestStatus() == TestStatus.TEST_REMOVED) ?
                ITEM_TYPE.HIDE : ITEM_TYPE.NORMAL;
        return elementType.ordinal();
    }

    @Override
    public void onBindViewHolder(HeadsetItemHolders holder, int position) {
        HeadsetItem item = data.get(position);

        // A null entry leaves the holder exactly as its last bind or its constructor left it.
        if (item != null) {
            if (item.isButton()) {
                holder.bind(item, itemClickListener);
            } else {
                // Button and non-button items share the NORMAL view type, so a recycled holder may
                // arrive with a visible button; hiding it here stops the row from showing another
                // item's button.
                holder.btnStatus.setVisibility(View.GONE);
            }

            holder.tvName.setText(item.getName());
            // TEST_UNKNOWN and TEST_REMOVED match no case, so the image and button keep whatever
            // the holder last showed.
            switch (item.getTestStatus()) {
                case TEST_NA:
                    holder.setImgStatus(TestStatus.TEST_NA);
                    // This is the one case that shows the button even for items without isButton;
                    // bind was not called for those items, so the button carries no click hook
                    // from this bind.
                    holder.btnStatus.setVisibility(View.VISIBLE);
                    holder.setBtnStatus(TestStatus.TEST_NA);
                    break;
                case TEST_PASS:
                    holder.setImgStatus(TestStatus.TEST_PASS);
                    // Only a passed item enables the image; the TEST_FAIL case disables it again,
                    // so a recycled holder's enabled state matches its current item.
                    holder.imgStatus.setEnabled(true);
                    holder.btnStatus.setVisibility(View.GONE);
                    break;
                case TEST_FAIL:
                    holder.setImgStatus(TestStatus.TEST_FAIL);
                    holder.imgStatus.setEnabled(false);
                    if (!item.isButton()) {
                        holder.btnStatus.setVisibility(View.GONE);
                    } else {
                        holder.setBtnStatus(TestStatus.TEST_FAIL);
                    }
                    break;
                case TEST_NOT_TEST:
                    holder.setImgStatus(TestStatus.TEST_NOT_TEST);
                    if (item.isButton()) {
                        holder.btnStatus.setVisibility(View.VISIBLE);
                    }
                    // This runs for non-button items too; their button has already been set GONE
                    // above, so only its image changes.
                    holder.setBtnStatus(TestStatus.TEST_NOT_TEST);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Removed items still count, since they are hidden through their view type rather than
        // dropped from the list.
        return data.size();
    }
}
