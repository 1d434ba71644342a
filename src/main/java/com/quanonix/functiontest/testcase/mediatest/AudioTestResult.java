/*
 * Keeps a status for each view: add starts a view at NOT_TEST, setResult overwrites it, and
 * getResult returns its status string, or null for a view never added.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class AudioTestResult {

    private Map<View, AudioTestStatus> itemList;

    public AudioTestResult() {
        itemList = new HashMap<View, AudioTestStatus>();
    }

    public void add(View view) {
        itemList.put(view, AudioTestStatus.TEST_NOT_TEST);
    }

    public void setResult(View view, AudioTestStatus status) {
        itemList.put(view, status);
    }

    public String getResult(View view) {
        return itemList.get(view) != null ? itemList.get(view).getStatus()
                : null;
    }
}
