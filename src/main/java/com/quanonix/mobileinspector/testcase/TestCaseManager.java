/*
 * Builds the ordered list of test cases for the device from the TEST_CASE enum. Calling init()
 * creates each enum's class by reflection through its (Context) constructor and hands it the
 * shared parameter map. It keeps only cases that report themselves supported and whose phase is
 * within CURRENT_PHASE. It then lays the list out as an auto header, the auto cases, a manual
 * header and the manual cases. Parameters should be added with addParameter before init(), because
 * init passes the map to each case as it creates it.
 */
package com.quanonix.mobileinspector.testcase;

import android.content.Context;

import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.camtest.adv.BackCameraAdvTest;
import com.quanonix.mobileinspector.camtest.adv.FrontCameraAdvTest;
import com.quanonix.mobileinspector.camtest.capture.BackCameraBlackCaptureTest;
import com.quanonix.mobileinspector.camtest.capture.BackCameraPatternCaptureTest;
import com.quanonix.mobileinspector.camtest.capture.BackCameraWhiteCaptureTest;
import com.quanonix.mobileinspector.camtest.capture.FrontCameraBlackCaptureTest;
import com.quanonix.mobileinspector.camtest.capture.FrontCameraPatternCaptureTest;
import com.quanonix.mobileinspector.camtest.capture.FrontCameraWhiteCaptureTest;
import com.quanonix.mobileinspector.camtest.flash.FlashTest;
import com.quanonix.mobileinspector.camtest.preview.BackCameraBlackTest;
import com.quanonix.mobileinspector.camtest.preview.BackCameraPatternTest;
import com.quanonix.mobileinspector.camtest.preview.BackCameraWhiteTest;
import com.quanonix.mobileinspector.camtest.preview.FrontCameraBlackTest;
import com.quanonix.mobileinspector.camtest.preview.FrontCameraPatternTest;
import com.quanonix.mobileinspector.camtest.preview.FrontCameraWhiteTest;
import com.quanonix.mobileinspector.camtest.video.BackCameraVideoTest;
import com.quanonix.mobileinspector.camtest.video.FrontCameraVideoTest;
import com.quanonix.mobileinspector.headsettest.HeadsetTest;
import com.quanonix.mobileinspector.hwtest.BatteryTest;
import com.quanonix.mobileinspector.hwtest.IMEITest;
import com.quanonix.mobileinspector.hwtest.LDIStickerTest;
import com.quanonix.mobileinspector.hwtest.MHLTest;
import com.quanonix.mobileinspector.hwtest.NFCTest;
import com.quanonix.mobileinspector.hwtest.SDCardTest;
import com.quanonix.mobileinspector.hwtest.SIMCardTest;
import com.quanonix.mobileinspector.hwtest.StylusTest;
import com.quanonix.mobileinspector.keytest.HomeKeyTest;
import com.quanonix.mobileinspector.keytest.MediaKeysTest;
import com.quanonix.mobileinspector.keytest.PhysicalKeysTest;
import com.quanonix.mobileinspector.keytest.PowerKeyTest;
import com.quanonix.mobileinspector.keytest.TouchKeyBacklightTest;
import com.quanonix.mobileinspector.mediatest.LoudspeakerTest;
import com.quanonix.mobileinspector.mediatest.MainMicLoopbackTest2;
import com.quanonix.mobileinspector.mediatest.MainMicRecordTest;
import com.quanonix.mobileinspector.radiotest.BluetoothTest;
import com.quanonix.mobileinspector.radiotest.GPSTest;
import com.quanonix.mobileinspector.radiotest.RFTest;
import com.quanonix.mobileinspector.radiotest.WifiTest;
import com.quanonix.mobileinspector.screentest.HoverTest;
import com.quanonix.mobileinspector.screentest.LcdBacklightTest;
import com.quanonix.mobileinspector.screentest.LcdFillTest;
import com.quanonix.mobileinspector.screentest.NotificationLedTest;
import com.quanonix.mobileinspector.screentest.TouchScreenTest2;
import com.quanonix.mobileinspector.sensortest.AccelerometerTest2;
import com.quanonix.mobileinspector.sensortest.GestureTest;
import com.quanonix.mobileinspector.sensortest.GyroTest;
import com.quanonix.mobileinspector.sensortest.LightSensorTest;
import com.quanonix.mobileinspector.sensortest.PressureSensorTest;
import com.quanonix.mobileinspector.sensortest.ProximitySensorTest;
import com.quanonix.mobileinspector.sensortest.TemperatureSensorTest;
import com.quanonix.mobileinspector.swtest.RootedTest;
import com.quanonix.mobileinspector.swtest.SWVersionTest;
import com.quanonix.mobileinspector.telephony.PhoneCallTest;
import com.quanonix.mobileinspector.telephony.SMSTest;
import com.quanonix.mobileinspector.usbtest.ACUsbTest;
import com.quanonix.mobileinspector.usbtest.ComputerUsbTest;
import com.quanonix.mobileinspector.vibrationtest.VibrationTest;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TestCaseManager {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;

    /**
     * Filled only by init(); until then getTestCases returns an empty list. The caller gets this
     * same list object, not a copy.
     */
    private List<BaseTestCase> mData = null;
    /**
     * One map shared by the manager and every test case created in init(); addParameter writes
     * into it.
     */
    private HashMap<String, Object> mParas = new HashMap<String, Object>();

    /**
     * Upper bound on a case's phase number: a case reporting phase 1 or 2 is listed, and one
     * reporting 3 is dropped.
     */
    public static final int CURRENT_PHASE = 2;

    public TestCaseManager(Context context) {
        mContext = context;
        mData = new ArrayList<BaseTestCase>();
    }

    /**
     * Returns the live list, so it reflects init() only if init has already run.
     */
    public List<BaseTestCase> getTestCases() {
        return mData;
    }

    /**
     * Each call appends to mData without clearing it, so the header and case order come from this
     * single pass over the enum.
     */
    public void init() {
        List<BaseTestCase> auto_data = new ArrayList<BaseTestCase>();
        List<BaseTestCase> mannual_data = new ArrayList<BaseTestCase>();

        BaseTestCase act = null;
        // values() gives the enum in declaration order, and that order is kept inside both the
        // auto group and the manual group.
        for (TEST_CASE tp : TEST_CASE.values()) {
            Class actClass = tp.getHwClass();
            if (actClass != null) {
                try {
                    // Every test class must declare a constructor taking exactly a Context. If one
                    // does not, NoSuchMethodException is caught below and that case is skipped. A
                    // failing cast or a constructor that throws is skipped the same way.
                    Constructor constructor = actClass.getDeclaredConstructor(Context.class);
                    act = (BaseTestCase) constructor.newInstance(mContext);
                    // The parameters are handed over before checkSupported and getPhaseNumber run,
                    // so those checks can already read values added through addParameter.
                    act.setParameters(mParas);
                    // All three conditions must hold for the case to be listed. An unsupported
                    // case, or one from a later phase, is silently left out.
                    if (act != null && act.checkSupported() && act.getPhaseNumber() <= CURRENT_PHASE) {
                        Logger.d(TAG, "test case:" + tp.toString() + " component:" + actClass.toString() + "added");
                        if (act.isAutoTestCase()) {
                            auto_data.add(act);
                        } else {
                            mannual_data.add(act);
                        }
                    }
                } catch (Exception e) {
                    // Any failure for one enum entry only skips that entry; the loop carries on
                    // with the rest.
                    e.printStackTrace();
                }
            }
        }

        // A header is added only when its group is non-empty. For example, with only FLASH_TEST as
        // auto and VIBRATION as manual, mData becomes [auto header, Flash, manual header,
        // Vibration]. With no auto cases there is no auto header.
        if (auto_data.size() > 0) {
            mData.add(new TestCaseTitleAuto(mContext));
            mData.addAll(auto_data);
        }
        if (mannual_data.size() > 0) {
            mData.add(new TestCaseTitleManual(mContext));
            mData.addAll(mannual_data);
        }
    }

    /**
     * A duplicate key replaces the earlier value, since HashMap.put overwrites.
     */
    public void addParameter(String key, Object value) {
        mParas.put(key, value);
    }

    /**
     * Maps each test identifier to the class init() instantiates. Reordering the constants
     * reorders the test list shown to users.
     */
    public enum TEST_CASE {
        AC_USB_PLUG_TEST(ACUsbTest.class), COMPUTER_USB_PLUG_TEST(ComputerUsbTest.class), FRONT_CAMERA_BLACK_TEST(
                FrontCameraBlackTest.class), FRONT_CAMERA_PATTERN_TEST(FrontCameraPatternTest.class), FRONT_CAMERA_WHITE_TEST(
                FrontCameraWhiteTest.class), BACK_CAMERA_BLACK_TEST(BackCameraBlackTest.class), BACK_CAMERA_PATTERN_TEST(
                BackCameraPatternTest.class), BACK_CAMERA_WHITE_TEST(BackCameraWhiteTest.class), FRONT_CAMERA_BLACK_CAPTURE_TEST(
                FrontCameraBlackCaptureTest.class), FRONT_CAMERA_PATTERN_CAPTURE_TEST(FrontCameraPatternCaptureTest.class), FRONT_CAMERA_WHITE_CAPTURE_TEST(
                FrontCameraWhiteCaptureTest.class), BACK_CAMERA_BLACK_CAPTURE_TEST(BackCameraBlackCaptureTest.class), BACK_CAMERA_PATTERN_CAPTURE_TEST(
                BackCameraPatternCaptureTest.class), BACK_CAMERA_WHITE_CAPTURE_TEST(BackCameraWhiteCaptureTest.class), FRONT_CAMERA_ADV_TEST(
                FrontCameraAdvTest.class), BACK_CAMERA_ADV_TEST(BackCameraAdvTest.class), FRONT_CAMERA_VIDEO_TEST(FrontCameraVideoTest.class), BACK_CAMERA_VIDEO_TEST(
                BackCameraVideoTest.class), FLASH_TEST(FlashTest.class),

        GYRO_TEST(GyroTest.class), ACCELEROMETER_TEST(AccelerometerTest2.class), GESTURE_TEST(GestureTest.class), LIGHT_SENSOR_TEST(LightSensorTest.class), PROXIMITY_SENSOR_TEST(
                ProximitySensorTest.class), PRESSURE_SENSOR_TEST(PressureSensorTest.class), TEMPERATURE_SENSOR_TEST(TemperatureSensorTest.class),

        HEADSET_TEST(HeadsetTest.class),

        LCD_BACKLIGHT_TEST(LcdBacklightTest.class), LCD_FILL_TEST(LcdFillTest.class), NOTIFICATION_LED_TEST(NotificationLedTest.class),

        MAIN_MIC_TEST(MainMicRecordTest.class), MAIN_MIC_LOOPBACK_TEST(MainMicLoopbackTest2.class), LOUDSPEAKER(LoudspeakerTest.class),

        PHYSICAL_KEYS_TEST(PhysicalKeysTest.class), POWER_KEY_TEST(PowerKeyTest.class), HOME_KEY_TEST(HomeKeyTest.class), MEDIA_KEYS_TEST(MediaKeysTest.class), TOUCH_KEY_BACKLIGHT_TEST(
                TouchKeyBacklightTest.class),

        TOUCH_SCREEN(TouchScreenTest2.class), HOVER(HoverTest.class), STYLUS(StylusTest.class),

        VIBRATION(VibrationTest.class),

        SD_CARD(SDCardTest.class), SIM_CARD(SIMCardTest.class),

        BLUETOOTH(BluetoothTest.class), WIFI(WifiTest.class), GPS(GPSTest.class), RF(RFTest.class),

        SW(SWVersionTest.class),

        ROOT(RootedTest.class),

        MHL(MHLTest.class),

        IMEI(IMEITest.class),

        BATTERY(BatteryTest.class),

        LDI_STICKER(LDIStickerTest.class),

        NFC(NFCTest.class),

        SMS(SMSTest.class), PHONECALL(PhoneCallTest.class),

        ;

        private Class<?> actClass;

        TEST_CASE(Class<?> actClass) {
            this.actClass = actClass;
        }

        /**
         * Returns the class given to the constant; init() skips a constant whose class is null.
         */
        public Class<?> getHwClass() {
            return actClass;
        }
    }

}
