/*
 * Caches the views of one list row, looked up by id from whichever layout the adapter inflated,
 * and sends a tap on the row to the adapter's listener. The adapter uses tvSelectall only on
 * heading rows and icon, result and chkSelect only on test rows.
 */
package com.quanonix.rti.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.testcase.TestCaseItem;
import com.quanonix.rti.R;

class RecyclerViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    TextView tvSelectall;
    ImageView icon;
    ImageView result;
    CheckBox chkSelect;

    RecyclerViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.tv_name);
        tvSelectall = (TextView) itemView.findViewById(R.id.tv_select);
        icon = (ImageView) itemView.findViewById(R.id.img_icon);
        title = (TextView) itemView.findViewById(R.id.tv_name);
        result = (ImageView) itemView.findViewById(R.id.img_result);
        chkSelect = (CheckBox) itemView.findViewById(R.id.chk_select);
    }

    /**
     * Each bind replaces the previous click listener, so a recycled view reports its current item
     * rather than an old one.
     */
    void bind(final TestCaseItem item, final RecyclerViewAdapter.OnItemClickListener listener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }
}
