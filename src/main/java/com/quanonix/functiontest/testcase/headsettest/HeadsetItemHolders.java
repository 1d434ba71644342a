/*
 * Caches the three views of one headset list row: the name text, the status image and the status
 * button. The constructor looks them up, disables the image and gives both the not-tested look.
 * The adapter then calls bind to send button clicks to its listener, and calls setBtnStatus and
 * setImgStatus to turn a TestStatus into a drawable and a visibility.
 */
package com.quanonix.functiontest.testcase.headsettest;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;

class HeadsetItemHolders extends RecyclerView.ViewHolder {

    TextView tvName;
    ImageView imgStatus;
    ImageButton btnStatus;

    HeadsetItemHolders(View itemView) {
        super(itemView);

        tvName = (TextView) itemView.findViewById(R.id.text_item);
        imgStatus = (ImageView) itemView.findViewById(R.id.view_item);
        // Starts disabled; the adapter enables it only when it binds a passed item.
        imgStatus.setEnabled(false);
        btnStatus = (ImageButton) itemView.findViewById(R.id.btn_item);
        setBtnStatus(TestStatus.TEST_NOT_TEST);
        setImgStatus(TestStatus.TEST_NOT_TEST);
    }

    /**
     * Each call replaces the button's earlier click listener, so a recycled holder reports only
     * the item bound to it most recently.
     */
    void bind(final HeadsetItem item, final RecyclerViewItem.OnItemClickListener listener) {
        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    /**
     * Only the three listed statuses change the drawable; any other status, TEST_PASS included,
     * leaves the button's current image in place.
     */
    void setBtnStatus(TestStatus testStatus) {
        switch (testStatus) {
            case TEST_NA:
                btnStatus.setImageResource(R.drawable.physical_keys_undo);
                break;
            case TEST_NOT_TEST:
                btnStatus.setImageResource(R.drawable.physical_keys_failed);
                break;
            case TEST_FAIL:
                btnStatus.setImageResource(R.drawable.physical_keys_na);
                break;
        }
    }

    /**
     * The default case covers TEST_NOT_TEST, TEST_UNKNOWN and TEST_REMOVED. INVISIBLE hides the
     * image but keeps its layout space, so the row does not shift.
     */
    void setImgStatus(TestStatus testStatus) {
        switch (testStatus) {
            case TEST_PASS:
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.drawable.ok);
                break;
            case TEST_FAIL:
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.drawable.fail);
                break;
            case TEST_NA:
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.drawable.na);
                break;
            default:
                imgStatus.setVisibility(View.INVISIBLE);
        }
    }
}
