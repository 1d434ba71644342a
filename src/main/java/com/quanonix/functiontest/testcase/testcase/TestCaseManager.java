/*
 * Builds the list of test cases this device will run, with automatic cases first and manual cases
 * second. The nested enum pairs each test case with the class that implements it. The constructor
 * calls init, which walks the enum in declaration order and skips any constant the supplied
 * ISupportedTestCaseList does not include. For each remaining constant it creates an instance by
 * reflection through a Context constructor and keeps it only if its checkSupported returns true.
 * It then assembles mData, putting a title row above each group that is not empty, and
 * getTestCases hands that list out.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;

import com.quanonix.functiontest.testcase.camtest.adv.BackCameraAdvTest;
import com.quanonix.functiontest.testcase.camtest.adv.FrontCameraAdvTest;
import com.quanonix.functiontest.testcase.camtest.capture.BackCameraBlackCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.BackCameraPatternCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.BackCameraWhiteCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.FrontCameraBlackCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.FrontCameraPatternCaptureTest;
import com.quanonix.functiontest.testcase.camtest.capture.FrontCameraWhiteCaptureTest;
import com.quanonix.functiontest.testcase.camtest.flash.FlashTest;
import com.quanonix.functiontest.testcase.camtest.preview.BackCameraBlackTest;
import com.quanonix.functiontest.testcase.camtest.preview.BackCameraPatternTest;
import com.quanonix.functiontest.testcase.camtest.preview.BackCameraWhiteTest;
import com.quanonix.functiontest.testcase.camtest.preview.FrontCameraBlackTest;
import com.quanonix.functiontest.testcase.camtest.preview.FrontCameraPatternTest;
import com.quanonix.functiontest.testcase.camtest.preview.FrontCameraWhiteTest;
import com.quanonix.functiontest.testcase.camtest.video.BackCameraVideoTest;
import com.quanonix.functiontest.testcase.camtest.video.BackCameraVideoTest2;
import com.quanonix.functiontest.testcase.camtest.video.FrontCameraVideoTest;
import com.quanonix.functiontest.testcase.camtest.video.FrontCameraVideoTest2;
import com.quanonix.functiontest.testcase.camtest.whitebalance.BackCameraWhiteBalanceTest;
import com.quanonix.functiontest.testcase.camtest.whitebalance.FrontCameraWhiteBalanceTest;
import com.quanonix.functiontest.testcase.customtest.CustomTest;
import com.quanonix.functiontest.testcase.headsettest.HeadsetTest;
import com.quanonix.functiontest.testcase.hwtest.BatteryTest;
import com.quanonix.functiontest.testcase.hwtest.BatteryTest2;
import com.quanonix.functiontest.testcase.hwtest.DecorationTest;
import com.quanonix.functiontest.testcase.hwtest.DeviceInfoTest;
import com.quanonix.functiontest.testcase.hwtest.IMEITest;
import com.quanonix.functiontest.testcase.hwtest.LCDCrackTest;
import com.quanonix.functiontest.testcase.hwtest.LDIStickerTest;
import com.quanonix.functiontest.testcase.hwtest.MHLTest;
import com.quanonix.functiontest.testcase.hwtest.NFCTest;
import com.quanonix.functiontest.testcase.hwtest.NotificationLedTest;
import com.quanonix.functiontest.testcase.hwtest.RemoveAccessoryTest;
import com.quanonix.functiontest.testcase.hwtest.SDCardTest;
import com.quanonix.functiontest.testcase.hwtest.SIMCardTest;
import com.quanonix.functiontest.testcase.hwtest.SIMTrayTest;
import com.quanonix.functiontest.testcase.hwtest.StylusTest;
import com.quanonix.functiontest.testcase.keytest.HomeKeyTest;
import com.quanonix.functiontest.testcase.keytest.MediaKeysTest;
import com.quanonix.functiontest.testcase.keytest.PhysicalKeysTest;
import com.quanonix.functiontest.testcase.keytest.PhysicalKeysTest2;
import com.quanonix.functiontest.testcase.keytest.PowerKeyTest;
import com.quanonix.functiontest.testcase.keytest.TouchKeyBacklightTest;
import com.quanonix.functiontest.testcase.mediatest.LoudspeakerTest;
import com.quanonix.functiontest.testcase.mediatest.MainMicLoopbackTest2;
import com.quanonix.functiontest.testcase.mediatest.MainMicRecordTest;
import com.quanonix.functiontest.testcase.radiotest.BluetoothTest;
import com.quanonix.functiontest.testcase.radiotest.GPSTest;
import com.quanonix.functiontest.testcase.radiotest.RFTest;
import com.quanonix.functiontest.testcase.radiotest.WifiTest;
import com.quanonix.functiontest.testcase.screentest.HoverTest;
import com.quanonix.functiontest.testcase.screentest.LcdBacklightTest;
import com.quanonix.functiontest.testcase.screentest.LcdFillTest;
import com.quanonix.functiontest.testcase.screentest.LcdFillTest2;
import com.quanonix.functiontest.testcase.screentest.MultipleTouchTest2;
import com.quanonix.functiontest.testcase.screentest.TouchPressureTest;
import com.quanonix.functiontest.testcase.screentest.TouchScreenTest2;
import com.quanonix.functiontest.testcase.screentest.TouchScreenTest3;
import com.quanonix.functiontest.testcase.screentest.TouchScreenTest4;
import com.quanonix.functiontest.testcase.sensortest.AccelerometerTest2;
import com.quanonix.functiontest.testcase.sensortest.CompassTest;
import com.quanonix.functiontest.testcase.sensortest.FingerprintTest;
import com.quanonix.functiontest.testcase.sensortest.GestureTest;
import com.quanonix.functiontest.testcase.sensortest.GyroTest;
import com.quanonix.functiontest.testcase.sensortest.LightSensorTest;
import com.quanonix.functiontest.testcase.sensortest.MotionSensorsTest;
import com.quanonix.functiontest.testcase.sensortest.PressureSensorTest;
import com.quanonix.functiontest.testcase.sensortest.ProximitySensorTest;
import com.quanonix.functiontest.testcase.sensortest.TemperatureSensorTest;
import com.quanonix.functiontest.testcase.swtest.PowerOnOffTest;
import com.quanonix.functiontest.testcase.swtest.RootedTest;
import com.quanonix.functiontest.testcase.swtest.SWVersionTest;
import com.quanonix.functiontest.testcase.telephony.PhoneCallTest;
import com.quanonix.functiontest.testcase.telephony.SMSTest;
import com.quanonix.functiontest.testcase.usbtest.ACUsbTest;
import com.quanonix.functiontest.testcase.usbtest.ComputerUsbTest;
import com.quanonix.functiontest.testcase.vibrationtest.VibrationTest;

import com.quanonix.functiontest.testcase.mediatest.AudioTest;
import com.quanonix.functiontest.testcase.mediatest.LoudspeakerOperatorCheckTest;
import com.quanonix.functiontest.testcase.mediatest.LowFreqAudioTest;
import com.quanonix.functiontest.testcase.keytest.PhysicalKeysIntactTest;
import com.quanonix.functiontest.testcase.screentest.GhostScreenTest;
import com.quanonix.functiontest.testcase.screentest.LcdState;
import com.quanonix.functiontest.testcase.screentest.LcdFillTest3;
import com.quanonix.functiontest.testcase.sensortest.HRMTest;
import com.quanonix.functiontest.testcase.hwtest.BatteryChargeTest;
import com.quanonix.functiontest.testcase.hwtest.EngravingTest;
import com.quanonix.functiontest.testcase.hwtest.FreeOfChipsTest;
import com.quanonix.functiontest.testcase.hwtest.GenuineDeviceTest;
import com.quanonix.functiontest.testcase.hwtest.IRTest;
import com.quanonix.functiontest.testcase.hwtest.ManufacturerHousingTest;
import com.quanonix.functiontest.testcase.swtest.CarrierUnlockTest;
import com.quanonix.functiontest.testcase.swtest.ActivationRemovedTest;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class TestCaseManager {

    /**
     * Declaration order matters, because values() returns constants in this order and init keeps
     * that order within the auto and manual groups. Each class listed must extend BaseTestCase and
     * have a constructor taking only a Context that this class can call. Otherwise, init's
     * reflective construction throws, and the exception is caught, so that case silently drops out
     * of the list.
     */
    public enum TEST_CASE {
        AC_USB_PLUG_TEST(
                ACUsbTest.class),
        COMPUTER_USB_PLUG_TEST(
                ComputerUsbTest.class),
        FRONT_CAMERA_BLACK_TEST(
                FrontCameraBlackTest.class),
        FRONT_CAMERA_PATTERN_TEST(
                FrontCameraPatternTest.class),
        FRONT_CAMERA_WHITE_TEST(
                FrontCameraWhiteTest.class),
        BACK_CAMERA_BLACK_TEST(
                BackCameraBlackTest.class),
        BACK_CAMERA_PATTERN_TEST(
                BackCameraPatternTest.class),
        BACK_CAMERA_WHITE_TEST(
                BackCameraWhiteTest.class),
        FRONT_CAMERA_BLACK_CAPTURE_TEST(
                FrontCameraBlackCaptureTest.class),
        FRONT_CAMERA_PATTERN_CAPTURE_TEST(
                FrontCameraPatternCaptureTest.class),
        FRONT_CAMERA_WHITE_CAPTURE_TEST(
                FrontCameraWhiteCaptureTest.class),
        BACK_CAMERA_BLACK_CAPTURE_TEST(
                BackCameraBlackCaptureTest.class),
        BACK_CAMERA_PATTERN_CAPTURE_TEST(
                BackCameraPatternCaptureTest.class),
        BACK_CAMERA_WHITE_CAPTURE_TEST(
                BackCameraWhiteCaptureTest.class),
        FRONT_CAMERA_WHITE_BALANCE_TEST(
                FrontCameraWhiteBalanceTest.class),
        BACK_CAMERA_WHITE_BALANCE_TEST(
                BackCameraWhiteBalanceTest.class),
        FRONT_CAMERA_ADV_TEST(
                FrontCameraAdvTest.class),
        BACK_CAMERA_ADV_TEST(
                BackCameraAdvTest.class),
        FRONT_CAMERA_VIDEO_TEST(
                FrontCameraVideoTest.class),
        FRONT_CAMERA_VIDEO_TEST2(
                FrontCameraVideoTest2.class),
        BACK_CAMERA_VIDEO_TEST(
                BackCameraVideoTest.class),
        BACK_CAMERA_VIDEO_TEST2(
                BackCameraVideoTest2.class),
        FLASH_TEST(
                FlashTest.class),
        VIBRATION(
                VibrationTest.class),
        GYRO_TEST(
                GyroTest.class),
        /**
         * A constant's name need not match its class: ACCELEROMETER_TEST builds
         * AccelerometerTest2, and XTOUCH below builds TouchScreenTest3.
         */
        ACCELEROMETER_TEST(
                AccelerometerTest2.class),
        COMPASS(
                CompassTest.class),
        MOTION_SENSOR_TEST(
                MotionSensorsTest.class),
        GESTURE_TEST(
                GestureTest.class),
        LIGHT_SENSOR_TEST(
                LightSensorTest.class),
        PROXIMITY_SENSOR_TEST(
                ProximitySensorTest.class),
        PRESSURE_SENSOR_TEST(
                PressureSensorTest.class),
        FINGERPRINT(
                FingerprintTest.class),
        TEMPERATURE_SENSOR_TEST(
                TemperatureSensorTest.class),
        HEADSET_TEST(
                HeadsetTest.class),
        LCD_BACKLIGHT_TEST(
                LcdBacklightTest.class),
        LCD_FILL_TEST(
                LcdFillTest.class),
        LCD_FILL_TEST2(
                LcdFillTest2.class),
        NOTIFICATION_LED_TEST(
                NotificationLedTest.class),
        MAIN_MIC_TEST(
                MainMicRecordTest.class),
        MAIN_MIC_LOOPBACK_TEST(
                MainMicLoopbackTest2.class),
        LOUDSPEAKER(
                LoudspeakerTest.class),
        PHYSICAL_KEYS_TEST(
                PhysicalKeysTest.class),
        PHYSICAL_KEYS_TEST2(
                PhysicalKeysTest2.class),
        POWER_KEY_TEST(
                PowerKeyTest.class),
        HOME_KEY_TEST(
                HomeKeyTest.class),
        MEDIA_KEYS_TEST(
                MediaKeysTest.class),
        TOUCH_KEY_BACKLIGHT_TEST(
                TouchKeyBacklightTest.class),
        TOUCH_SCREEN(
                TouchScreenTest2.class),
        XTOUCH(
                TouchScreenTest3.class),
        TOUCH_SCREEN2(
                TouchScreenTest4.class),
        MULTI_TOUCH_TEST(
                MultipleTouchTest2.class),
        TOUCH_PRESSURE(
                TouchPressureTest.class),
        HOVER(
                HoverTest.class),
        STYLUS(
                StylusTest.class),
        SD_CARD(
                SDCardTest.class),
        SIM_CARD(
                SIMCardTest.class),
        SIM_TRAY(
                SIMTrayTest.class),
        BLUETOOTH(
                BluetoothTest.class),
        WIFI(
                WifiTest.class),
        GPS(
                GPSTest.class),
        RF(
                RFTest.class),
        SW(
                SWVersionTest.class),
        ROOT(
                RootedTest.class),
        POWER_ON_OFF(
                PowerOnOffTest.class),
        MHL(
                MHLTest.class),
        IMEI(
                IMEITest.class),
        BATTERY(
                BatteryTest.class),
        BATTERY2(
                BatteryTest2.class),
        LDI_STICKER(
                LDIStickerTest.class),
        NFC(
                NFCTest.class),
        CUSTOM_QUESTION(
                CustomTest.class),
        SMS(
                SMSTest.class),
        PHONECALL(
                PhoneCallTest.class),
        DEVICE_INFO(
                DeviceInfoTest.class),
        DECORATION(
                DecorationTest.class),
        REMOVE_ACCESSORY(
            RemoveAccessoryTest.class),
        LCD_CRACK(
                LCDCrackTest.class),
        AUDIO_TEST(
                AudioTest.class),
        AUDIO_OPERATOR_CHECK(
                LoudspeakerOperatorCheckTest.class),
        LOW_FREQ_AUDIO(
                LowFreqAudioTest.class),
        PHYSICAL_KEYS_INTACT_TEST(
                PhysicalKeysIntactTest.class),
        GHOST_SCREEN_TEST(
                GhostScreenTest.class),
        LCD_STATE(
                LcdState.class),
        LCD_FILL_TEST3(
                LcdFillTest3.class),
        HRM_TEST(
                HRMTest.class),
        BATTERY_CHARGE(
                BatteryChargeTest.class),
        ENGRAVING_TEST(
                EngravingTest.class),
        FREE_OF_CHIPS(
                FreeOfChipsTest.class),
        GENUINE_DEVICE(
                GenuineDeviceTest.class),
        IR_TEST(
                IRTest.class),
        MANU_HOUSING(
                ManufacturerHousingTest.class),
        CARRIER_UNLOCK(
                CarrierUnlockTest.class),
        /**
         * A constant added after this one is tried last, so its instance lands at the end of its
         * auto or manual group.
         */
        ACTI_REMOVED(
                ActivationRemovedTest.class);

        /**
         * Set only by the enum constructor. init reads it through getHwClass to choose which class
         * to instantiate.
         */
        private Class<?> actClass;

        TEST_CASE(Class<?> actClass) {
            this.actClass = actClass;
        }

        /**
         * init checks this for null and skips such a constant, but every constant declared above
         * passes a class literal.
         */
        public Class<?> getHwClass() {
            return actClass;
        }
    }

    private final String TAG = getClass().getSimpleName();

    /**
     * Passed to every test case constructor and to both title rows, so all entries share the same
     * Context.
     */
    private Context mContext;

    /**
     * Filled once during construction. getTestCases returns this same list object rather than a
     * copy, so changes a caller makes to it show up in later calls.
     */
    private List<BaseTestCase> mData = null;

    /**
     * All discovery and instantiation happen eagerly here. mData must be created before init runs,
     * because init appends to it. supportedTestCases is queried once for every enum constant, so
     * it must not be null.
     */
    public TestCaseManager(Context context, ISupportedTestCaseList supportedTestCases) {
        mContext = context;
        mData = new ArrayList<BaseTestCase>();
        init(supportedTestCases);
    }

    private void init(ISupportedTestCaseList supportedTestCases) {
        // Separate buffers let auto cases come before manual ones in mData, whatever their order
        // in the enum.
        List<BaseTestCase> auto = new ArrayList<BaseTestCase>();
        List<BaseTestCase> manual = new ArrayList<BaseTestCase>();
        for (TEST_CASE testcase : TEST_CASE.values()) {

            // A case needs two approvals. First, the supplied list must name it. Second, the
            // constructed instance's checkSupported must return true. Constants not named here are
            // never instantiated.
            if (supportedTestCases.hasTestCase(testcase)) {
                Class<?> actClass = testcase.getHwClass();
                if (actClass != null) {
                    try {
                        // getDeclaredConstructor finds only a constructor with exactly one Context
                        // parameter. A class without one throws NoSuchMethodException, which the
                        // Exception catch below absorbs.
                        Constructor<?> ctor = actClass.getDeclaredConstructor(Context.class);
                        // Failures here are also caught below and only drop this one case. These
                        // include a constructor this class cannot access, an exception thrown
                        // inside the constructor, or a class that is not a BaseTestCase, which
                        // fails the cast.
                        BaseTestCase act = (BaseTestCase) ctor.newInstance(mContext);
                        // The instance is built before checkSupported is asked, so the constructor
                        // of every listed case runs even when the case turns out to be
                        // unsupported.
                        if (act.checkSupported()) {
                            // isAutoTestCase decides which group, and therefore which title row,
                            // the case sits under.
                            if (act.isAutoTestCase()) {
                                auto.add(act);
                            } else {
                                manual.add(act);
                            }
                        }
                    } catch (VerifyError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A title row is added only when its group has members. For example, with 3 auto and 0
        // manual cases, mData becomes TitleAuto, a1, a2, a3 with size 4 and no manual title. With
        // nothing supported, mData stays empty.
        if (auto.size() > 0) {
            mData.add(new TestCaseTitleAuto(mContext));
            mData.addAll(auto);
        }

        // The manual title and cases are appended after the auto block, so a manual case's
        // position is its index in manual plus the size of the auto block, plus one for each title
        // present.
        if (manual.size() > 0) {
            mData.add(new TestCaseTitleManual(mContext));
            mData.addAll(manual);
        }
    }

    /**
     * Returns the list built once in the constructor. Entries include the title rows, so callers
     * walking it must tell TestCaseTitle instances apart from real tests.
     */
    public List<BaseTestCase> getTestCases() {
        return mData;
    }
}
