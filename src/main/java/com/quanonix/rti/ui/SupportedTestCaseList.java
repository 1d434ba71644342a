/*
 * Declares which test cases this app supports. The fixed array is copied into a HashSet when the
 * object is built, and hasTestCase answers by looking the case up in that set.
 */
package com.quanonix.rti.ui;

import com.quanonix.functiontest.testcase.testcase.ISupportedTestCaseList;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import java.util.HashSet;
import java.util.Set;

import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.*;

public class SupportedTestCaseList implements ISupportedTestCaseList
{
	/**
	 * Order here has no effect and duplicates collapse in the set; listing a case here is what
	 * makes hasTestCase return true for it.
	 */
	private TEST_CASE supportedList[] = {
        FRONT_CAMERA_ADV_TEST,
        BACK_CAMERA_ADV_TEST,
        PROXIMITY_SENSOR_TEST,
        HEADSET_TEST,
        AUDIO_TEST,
        LCD_FILL_TEST,
        MAIN_MIC_TEST,
        MAIN_MIC_LOOPBACK_TEST,
        PHYSICAL_KEYS_TEST2,
        XTOUCH,
        FINGERPRINT,
        TOUCH_PRESSURE,
        VIBRATION,
        WIFI,
        RF,
        BATTERY,
    };

	private Set<TEST_CASE> supportedSet;

	/**
	 * The set is built once, so later edits to supportedList would not change the answers.
	 */
	SupportedTestCaseList()
	{
		supportedSet = initSupportedTestCase(supportedList);
	}

	@Override
	public Set<TEST_CASE> initSupportedTestCase(TEST_CASE[] testcases)
	{
		Set<TEST_CASE> set = new HashSet<TEST_CASE>();
		for (int i = 0; i < testcases.length; i++)
		{
			set.add(testcases[i]);
		}
		return set;
	}

	@Override
	public boolean hasTestCase(TEST_CASE testcase)
	{
		return supportedSet.contains(testcase);
	}
}
