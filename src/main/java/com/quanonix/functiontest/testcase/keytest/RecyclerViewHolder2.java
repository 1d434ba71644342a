/*
 * Caches the name, status icon and fail button of one row from list_item_physicalkeys_result2 for
 * RecyclerViewAdapter2. Its bind method ties the fail button to one KeyItem. The adapter calls
 * bind on every binding, so a tap always reports the row's current item.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;

class RecyclerViewHolder2 extends RecyclerView.ViewHolder {
    TextView tvName;
    ImageView imgStatus;
    ImageButton btnFail;

    RecyclerViewHolder2(@NonNull View itemView) {
        super(itemView);
        tvName = itemView.findViewById(R.id.tv_name);
        imgStatus = itemView.findViewById(R.id.img_status);
        btnFail = itemView.findViewById(R.id.btn_failed);
    }

    /**
     * Each call replaces the button's previous listener. A tap reports the item captured here, so
     * a row reports a different item only after it is bound again.
     */
    void bind(KeyItem item, RecyclerViewAdapter2.OnItemClickListener listener) {
        btnFail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item);
            }
        });
    }
}
