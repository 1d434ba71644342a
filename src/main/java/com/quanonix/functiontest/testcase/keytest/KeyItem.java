/*
 * Holds one key under test: its key code, display name, optional physical-key tag, and two
 * separate progress markers. The tested flag is read by RecyclerViewAdapter and the TestStatus is
 * read by RecyclerViewAdapter2. Both markers start unset and change only through their setters.
 */
package com.quanonix.functiontest.testcase.keytest;

public class KeyItem {
    public enum PhysicalKeyItem {
        PHYSICAL_KEYS_TEST2_VOLUMEUP,
        PHYSICAL_KEYS_TEST2_VOLUMEDOWN,
        PHYSICAL_KEYS_TEST2_BACK,
        PHYSICAL_KEYS_TEST2_BACK_LIGHT,
        PHYSICAL_KEYS_TEST2_HOME,
        PHYSICAL_KEYS_TEST2_POWER,
        PHYSICAL_KEYS_TEST2_RECENT_APPS,
        PHYSICAL_KEYS_TEST2_CAMERA;
    }

    private boolean tested = false;
    /**
     * Starts as TEST_NOT_TEST, which RecyclerViewAdapter2 draws as a hidden status icon next to an
     * unselected fail button.
     */
    private TestStatus status = TestStatus.TEST_NOT_TEST;
    private int keyCode;
    private String name;
    private PhysicalKeyItem item;

    /**
     * Leaves item null, so getItem returns null for keys built this way.
     */
    KeyItem(int keyCode, String name) {
        this.keyCode = keyCode;
        this.name = name;
    }

    KeyItem(int keyCode, String name, PhysicalKeyItem item) {
        this.keyCode = keyCode;
        this.name = name;
        this.item = item;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getName() {
        return name;
    }

    public void setTested(boolean tested) {
        this.tested = tested;
    }

    public boolean isTested() {
        return this.tested;
    }

    void setTestStatus(TestStatus status) {
        this.status = status;
    }

    TestStatus getTestStatus() {
        return this.status;
    }

    public PhysicalKeyItem getItem(){
        return this.item;
    }
}
