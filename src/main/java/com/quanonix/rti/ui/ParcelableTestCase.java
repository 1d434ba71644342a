/*
 * Wraps a BaseTestCase with a result and a selected flag, so a list of results can travel in a
 * Bundle or an intent. writeToParcel writes the nested test case first and then a JSON string
 * holding "result" and "selected". The parcel constructor reads them back in that same order, and
 * CREATOR routes createFromParcel and newArray to it.
 */
package com.quanonix.rti.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;

import org.json.JSONObject;

class ParcelableTestCase implements Parcelable {
    BaseTestCase testCase;
    boolean selected;
    int result;
    public static final Creator<ParcelableTestCase> CREATOR = new Creator<ParcelableTestCase>() {
        public ParcelableTestCase read(Parcel source) {
            return new ParcelableTestCase(source);
        }

        public ParcelableTestCase[] newArrayOf(int size) {
            return new ParcelableTestCase[size];
        }

        @Override
        public ParcelableTestCase createFromParcel(Parcel source) {
            return read(source);
        }

        @Override
        public ParcelableTestCase[] newArray(int size) {
            return newArrayOf(size);
        }
    };

    ParcelableTestCase(BaseTestCase testCase) {
        this.result = 0;
        this.selected = false;
        this.testCase = testCase;
    }

    /**
     * The result is unboxed, so a null Integer throws NullPointerException here.
     */
    ParcelableTestCase(BaseTestCase testCase, Integer result) {
        this(testCase);
        this.result = result;
    }

    private ParcelableTestCase(Parcel source) {
        this.result = 0;
        this.selected = false;

        // If reading fails, the error is printed and the row keeps result 0 and selected false;
        // testCase is set only if the first read succeeded.
        try {
            testCase = source.readParcelable(getClass().getClassLoader());
            JSONObject json = new JSONObject(source.readString());
            result = json.getInt("result");
            selected = json.getBoolean("selected");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel target, int flag) {
        try {
            target.writeParcelable(testCase, 0);
            JSONObject json = new JSONObject();
            json.put("result", result);
            json.put("selected", selected);
            target.writeString(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
