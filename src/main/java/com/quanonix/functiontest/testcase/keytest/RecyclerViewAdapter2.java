/*
 * Shows KeyItem rows with a name, a status icon and a fail button, drawing each row from the
 * item's TestStatus. Fail-button taps are forwarded to the OnItemClickListener given at
 * construction. The adapter changes no item itself, so a row changes on screen only when its
 * status is updated elsewhere and the row is rebound.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.testcase.R;

import java.util.List;

public class RecyclerViewAdapter2 extends RecyclerView.Adapter<RecyclerViewHolder2> {
    private static final String TAG = RecyclerViewAdapter2.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private List<KeyItem> data;
    private OnItemClickListener itemClickListener;

    RecyclerViewAdapter2(Context context, List<KeyItem> data, OnItemClickListener itemClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RecyclerViewHolder2 onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.list_item_physicalkeys_result2, viewGroup, false);
        return new RecyclerViewHolder2(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder2 recyclerViewHolder, int position) {
        KeyItem item = data.get(position);
        if (item != null) {
            // Binding again on every call replaces the button's click listener, so a recycled
            // holder reports the item at its current position.
            recyclerViewHolder.bind(item, itemClickListener);
            recyclerViewHolder.tvName.setText(item.getName());

            // PASS shows the icon disabled and hides the fail button. FAIL shows the icon enabled
            // and the fail button visible and selected. NOT_TEST keeps the icon's space but hides
            // it, and shows an unselected fail button. TEST_REMOVED matches no case, so such a row
            // keeps the visibility and selection from its last binding.
            switch (item.getTestStatus()) {
                case TEST_PASS:
                    recyclerViewHolder.imgStatus.setVisibility(View.VISIBLE);
                    recyclerViewHolder.imgStatus.setEnabled(false);
                    recyclerViewHolder.btnFail.setVisibility(View.GONE);
                    break;
                case TEST_FAIL:
                    recyclerViewHolder.imgStatus.setVisibility(View.VISIBLE);
                    recyclerViewHolder.imgStatus.setEnabled(true);
                    recyclerViewHolder.btnFail.setVisibility(View.VISIBLE);
                    recyclerViewHolder.btnFail.setSelected(true);
                    break;
                case TEST_NOT_TEST:
                    recyclerViewHolder.imgStatus.setVisibility(View.INVISIBLE);
                    recyclerViewHolder.btnFail.setVisibility(View.VISIBLE);
                    recyclerViewHolder.btnFail.setSelected(false);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Receives the KeyItem whose fail button was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(KeyItem item);
    }
}
