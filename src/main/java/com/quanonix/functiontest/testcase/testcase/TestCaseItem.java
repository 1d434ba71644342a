/*
 * Pairs a BaseTestCase with its result code and a selection flag, and makes the pair Parcelable.
 * writeToParcel writes the test case first, then one JSON string holding "result" and "selected".
 * The private Parcel constructor, reached through CREATOR, reads them back in that same order, so
 * the two methods must change together.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanonix.functiontest.utility.assistant.Logger;

import org.json.JSONObject;

public class TestCaseItem implements Parcelable{
    private static final String TAG = TestCaseItem.class.getSimpleName();

    public static final Parcelable.Creator<TestCaseItem> CREATOR = new Parcelable.Creator<TestCaseItem>() {
        public TestCaseItem createFromParcel(Parcel in) {
            return new TestCaseItem(in);
        }

        public TestCaseItem[] newArray(int size) {
            return new TestCaseItem[size];
        }
    };

    private TestCaseItem(Parcel in) {
        // Any failure while reading is only printed. Fields not yet read keep their defaults, so a
        // bad JSON string leaves result at 0 and isSelected false.
        try {
            this.testCase = in.readParcelable(this.getClass().getClassLoader());
            JSONObject jsonResult = new JSONObject(in.readString());
            this.result = jsonResult.getInt("result");
            this.isSelected = jsonResult.getBoolean("selected");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The nested test case is written with flags 0 rather than the flags passed to this
            // call.
            dest.writeParcelable(this.testCase, 0);

            JSONObject jsonResult = new JSONObject();
            jsonResult.put("result", result);
            jsonResult.put("selected", this.isSelected);
            dest.writeString(jsonResult.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BaseTestCase testCase;
    /**
     * Stays 0 unless the two-argument constructor, setResult or unparceling sets it.
     */
    private int result = 0;
    private boolean isSelected;
    public TestCaseItem(BaseTestCase testCase) {
        this.testCase = testCase;
    }

    public TestCaseItem(BaseTestCase testCase, Integer result) {
        this.testCase = testCase;
        this.result = result;
    }

    public BaseTestCase getTestCase() {
        return this.testCase;
    }

    public void setResult(int result) {
        Logger.d(TAG, "setResult, result= " + result);
        this.result = result;
    }

    public int getResult() {
        return this.result;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public boolean isSelected() {
        return this.isSelected;
    }
}
