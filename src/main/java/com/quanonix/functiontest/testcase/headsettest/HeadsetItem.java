/*
 * Holds one headset test step: its label, its KeyItem kind, an optional key code, whether it has a
 * button, and its test state. Three fields change over time: status, tested and isEnable. Calling
 * setStatus with TEST_PASS also turns isEnable on, but setTestStatus changes only the status. The
 * key code stays -10 unless the four-argument constructor supplies one.
 */
package com.quanonix.functiontest.testcase.headsettest;

public class HeadsetItem {

    /**
     * Identifies which headset step an item stands for, independent of its display name.
     */
    public enum KeyItem {
        HEADSET_TEST_PLUG,
        HEADSET_TEST_RECORD,
        HEADSET_TEST_STEREO_AUDIO,
        HEADSET_TEST_LEFT_AUDIO,
        HEADSET_TEST_RIGHT_AUDIO,
        HEADSET_TEST_VOLUMEUP,
        HEADSET_TEST_VOLUMEDOWN,
        HEADSET_TEST_MEDIABUTTON,
        HEADSET_TEST_UNPLUG
    }

    private int keyCode;
    private String name;
    private boolean tested;
    private boolean isbutton;
    private boolean isEnable;
    private TestStatus status;
    private KeyItem item;


    HeadsetItem(String name, KeyItem item, boolean isButton) {
        // -10 is the key code for items built without one; only the four-argument constructor
        // replaces it.
        keyCode = -10;
        tested = false;
        isbutton = false;
        isEnable = false;
        status = TestStatus.TEST_NOT_TEST;
        this.name = name;
        this.item = item;
        isbutton = isButton;
    }

    HeadsetItem(int code, String name, KeyItem item, boolean isButton) {
        keyCode = -10;
        tested = false;
        isbutton = false;
        isEnable = false;
        status = TestStatus.TEST_NOT_TEST;
        keyCode = code;
        this.name = name;
        this.item = item;
        isbutton = isButton;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getName() {
        return name;
    }

    public boolean isButton() {
        return isbutton;
    }

    /**
     * A pass also marks the item enabled. No other status clears isEnable here, so once an item
     * has passed it stays enabled even if a later status replaces the pass.
     */
    public void setStatus(TestStatus testStatus) {
        status = testStatus;

        if (testStatus.equals(TestStatus.TEST_PASS)) {
            setEnable(true);
        }
    }

    public boolean isTested() {
        return tested;
    }

    public boolean getEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void setTested(boolean flag) {
        tested = flag;
    }

    /**
     * Package-private variant that sets the status without the enable side effect of setStatus.
     */
    void setTestStatus(TestStatus testStatus) {
        status = testStatus;
    }

    TestStatus getTestStatus() {
        return status;
    }

    public KeyItem getItem() {
        return item;
    }
}
