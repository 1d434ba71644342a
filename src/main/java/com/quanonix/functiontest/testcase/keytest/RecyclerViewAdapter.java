/*
 * Shows a list of KeyItem rows, each with the key name and a marker that appears only once that
 * key is tested. The adapter reads the list it was given directly. A change to a KeyItem's tested
 * flag therefore reaches the screen only when the owner notifies the adapter and the row is
 * rebound.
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

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private static final String TAG = RecyclerViewAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private List<KeyItem> data;

    RecyclerViewAdapter(Context context, List<KeyItem> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.list_item_physicalkeys_result, viewGroup, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder recyclerViewHolder, int position) {
        KeyItem item = data.get(position);
        // A null entry is still counted by getItemCount, but its holder's views are left unchanged
        // from their previous binding.
        if (item != null) {
            recyclerViewHolder.tvName.setText(item.getName());

            // GONE rather than INVISIBLE, so the marker takes no space in the row until the key is
            // tested.
            recyclerViewHolder.imgTested.setVisibility(item.isTested() ?
                    View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
