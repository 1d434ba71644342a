/*
 * Holds the fixed list of test cases this app offers, and BaseTestActivity hands it to
 * TestCaseManager. The constructor turns testCaseArray into a HashSet once. hasTestCase then looks
 * a case up in that set, so a case left out of the array is reported as unsupported.
 */
package com.quanonix.rti.ui;

import com.quanonix.functiontest.testcase.testcase.ISupportedTestCaseList;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import java.util.HashSet;
import java.util.Set;

public class SupportedTestCaseSet implements ISupportedTestCaseList {
    private Set<TEST_CASE> supportedTestCases;

    /**
     * Order here has no effect, and a repeated entry is stored once, because the array only feeds
     * a set.
     */
    private TEST_CASE[] testCaseArray = {TEST_CASE.AC_USB_PLUG_TEST, TEST_CASE.COMPUTER_USB_PLUG_TEST,
            TEST_CASE.FRONT_CAMERA_BLACK_TEST, TEST_CASE.FRONT_CAMERA_PATTERN_TEST,
            TEST_CASE.FRONT_CAMERA_WHITE_TEST, TEST_CASE.BACK_CAMERA_BLACK_TEST,
            TEST_CASE.BACK_CAMERA_PATTERN_TEST, TEST_CASE.BACK_CAMERA_WHITE_TEST,
            TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST, TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST,
            TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST, TEST_CASE.BACK_CAMERA_BLACK_CAPTURE_TEST,
            TEST_CASE.BACK_CAMERA_PATTERN_CAPTURE_TEST, TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST,
            TEST_CASE.FRONT_CAMERA_ADV_TEST, TEST_CASE.BACK_CAMERA_ADV_TEST,
            TEST_CASE.FRONT_CAMERA_VIDEO_TEST, TEST_CASE.BACK_CAMERA_VIDEO_TEST,
            TEST_CASE.FLASH_TEST, TEST_CASE.GYRO_TEST, TEST_CASE.ACCELEROMETER_TEST,
            TEST_CASE.LIGHT_SENSOR_TEST, TEST_CASE.PROXIMITY_SENSOR_TEST, TEST_CASE.TEMPERATURE_SENSOR_TEST,
            TEST_CASE.HEADSET_TEST, TEST_CASE.LCD_BACKLIGHT_TEST, TEST_CASE.LCD_FILL_TEST,
            TEST_CASE.NOTIFICATION_LED_TEST, TEST_CASE.MAIN_MIC_TEST, TEST_CASE.MAIN_MIC_LOOPBACK_TEST,
            TEST_CASE.LOUDSPEAKER, TEST_CASE.PHYSICAL_KEYS_TEST, TEST_CASE.POWER_KEY_TEST,
            TEST_CASE.HOME_KEY_TEST, TEST_CASE.TOUCH_KEY_BACKLIGHT_TEST, TEST_CASE.TOUCH_SCREEN,
            TEST_CASE.XTOUCH, TEST_CASE.MULTI_TOUCH_TEST, TEST_CASE.STYLUS,
            TEST_CASE.VIBRATION, TEST_CASE.SD_CARD, TEST_CASE.SIM_CARD, TEST_CASE.BLUETOOTH,
            TEST_CASE.WIFI, TEST_CASE.GPS, TEST_CASE.RF, TEST_CASE.ROOT, TEST_CASE.IMEI, TEST_CASE.BATTERY2, TEST_CASE.LDI_STICKER, TEST_CASE.NFC, TEST_CASE.COMPASS};

    /**
     * Package-private, so only code in this package, such as BaseTestActivity, can create the set.
     */
    SupportedTestCaseSet() {
        supportedTestCases = initSupportedTestCase(testCaseArray);
    }


    @Override
    public boolean hasTestCase(TEST_CASE testcase) {
        return supportedTestCases.contains(testcase);
    }

    @Override
    public Set<TEST_CASE> initSupportedTestCase(TEST_CASE[] testcases) {
        Set<TEST_CASE> supportedTestCases = new HashSet<>();
        for (int i = 0; i < testcases.length; i++)
            supportedTestCases.add(testcases[i]);
        return supportedTestCases;
    }

}
