/*
 * Holds the name text and tested marker of one row inflated from list_item_physicalkeys_result.
 * They are looked up once, so RecyclerViewAdapter can set them on each bind without searching the
 * view tree again.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;

class RecyclerViewHolder extends RecyclerView.ViewHolder{

    TextView tvName;
    ImageView imgTested;

    RecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
        tvName = itemView.findViewById(R.id.tv_name);
        imgTested = itemView.findViewById(R.id.img_tested);
    }
}
