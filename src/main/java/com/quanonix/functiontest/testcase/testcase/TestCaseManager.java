/*
 * Builds the ordered list of test cases for this device. The constructor hands an
 * ISupportedTestCaseList filter to init, which walks every TEST_CASE constant in declaration
 * order. For each constant the filter accepts, init creates an instance of the mapped class by
 * reflection and keeps it only if that instance says it is supported. Kept tests are split by
 * isAutoTestCase into an automatic group and a manual group. The finished list holds a title row
 * and then the automatic tests, followed by a title row and then the manual tests, and
 * getTestCases exposes that list.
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
import com.quanonix.functiontest.testcase.hwtest.BatteryChargeTest;
import com.quanonix.functiontest.testcase.hwtest.BatteryTest;
import com.quanonix.functiontest.testcase.hwtest.BatteryTest2;
import com.quanonix.functiontest.testcase.hwtest.DecorationTest;
import com.quanonix.functiontest.testcase.hwtest.DeviceInfoTest;
import com.quanonix.functiontest.testcase.hwtest.FreeOfChipsTest;
import com.quanonix.functiontest.testcase.hwtest.GenuineDeviceTest;
import com.quanonix.functiontest.testcase.hwtest.IMEITest;
import com.quanonix.functiontest.testcase.hwtest.LCDCrackTest;
import com.quanonix.functiontest.testcase.hwtest.LDIStickerTest;
import com.quanonix.functiontest.testcase.hwtest.MHLTest;
import com.quanonix.functiontest.testcase.hwtest.ManufacturerHousingTest;
import com.quanonix.functiontest.testcase.hwtest.NFCTest;
import com.quanonix.functiontest.testcase.hwtest.NotificationLedTest;
import com.quanonix.functiontest.testcase.hwtest.RemoveAccessoryTest;
import com.quanonix.functiontest.testcase.hwtest.SDCardTest;
import com.quanonix.functiontest.testcase.hwtest.SIMCardTest;
import com.quanonix.functiontest.testcase.hwtest.SIMTrayTest;
import com.quanonix.functiontest.testcase.hwtest.StylusTest;
import com.quanonix.functiontest.testcase.keytest.HomeKeyTest;
import com.quanonix.functiontest.testcase.keytest.MediaKeysTest;
import com.quanonix.functiontest.testcase.keytest.PhysicalKeysIntactTest;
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
import com.quanonix.functiontest.testcase.screentest.LcdFillTest3;
import com.quanonix.functiontest.testcase.screentest.LcdState;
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
import com.quanonix.functiontest.testcase.swtest.ActivationRemovedTest;
import com.quanonix.functiontest.testcase.swtest.CarrierUnlockTest;
import com.quanonix.functiontest.testcase.swtest.PowerOnOffTest;
import com.quanonix.functiontest.testcase.swtest.RootedTest;
import com.quanonix.functiontest.testcase.swtest.SWVersionTest;
import com.quanonix.functiontest.testcase.telephony.PhoneCallTest;
import com.quanonix.functiontest.testcase.telephony.SMSTest;
import com.quanonix.functiontest.testcase.usbtest.ACUsbTest;
import com.quanonix.functiontest.testcase.usbtest.ComputerUsbTest;
import com.quanonix.functiontest.testcase.vibrationtest.VibrationTest;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class TestCaseManager {

	private final String TAG = this.getClass().getSimpleName();

	private Context mContext;

	/**
	 * Filled only by init, which runs once from the constructor. Title rows and real tests share
	 * this one list.
	 */
	private List<BaseTestCase> mData = null;

	/**
	 * mData must be created before init runs, because init appends to it. The list argument must
	 * not be null, since init calls hasTestCase on it for every constant.
	 */
	public TestCaseManager(Context context, ISupportedTestCaseList list) {
		mContext = context;
		mData = new ArrayList<>();
		init(list);
	}

	/**
	 * Returns the manager's own list object rather than a copy, so a caller that edits it changes
	 * what later callers see. Items that are TestCaseTitle subclasses are group headers, not
	 * runnable tests.
	 */
	public List<BaseTestCase> getTestCases() {
		return mData;
	}

	/**
	 * Maps each test id to the class init instantiates for it. The order of declaration sets the
	 * order of tests inside each group, so moving a constant moves its test in the final list.
	 * Each mapped class needs a constructor taking a single Context and must extend BaseTestCase.
	 * Otherwise init catches the resulting exception, prints it and silently leaves that test out.
	 */
	public enum TEST_CASE {
		AC_USB_PLUG_TEST(ACUsbTest.class),
		COMPUTER_USB_PLUG_TEST(ComputerUsbTest.class),
		FRONT_CAMERA_BLACK_TEST(FrontCameraBlackTest.class),
		FRONT_CAMERA_PATTERN_TEST(FrontCameraPatternTest.class),
		FRONT_CAMERA_WHITE_TEST(FrontCameraWhiteTest.class),
		BACK_CAMERA_BLACK_TEST(BackCameraBlackTest.class),
		BACK_CAMERA_PATTERN_TEST(BackCameraPatternTest.class),
		BACK_CAMERA_WHITE_TEST(BackCameraWhiteTest.class),
		FRONT_CAMERA_BLACK_CAPTURE_TEST(FrontCameraBlackCaptureTest.class),
		FRONT_CAMERA_PATTERN_CAPTURE_TEST(FrontCameraPatternCaptureTest.class),
		FRONT_CAMERA_WHITE_CAPTURE_TEST(FrontCameraWhiteCaptureTest.class),
		BACK_CAMERA_BLACK_CAPTURE_TEST(BackCameraBlackCaptureTest.class),
		BACK_CAMERA_PATTERN_CAPTURE_TEST(BackCameraPatternCaptureTest.class),
		BACK_CAMERA_WHITE_CAPTURE_TEST(BackCameraWhiteCaptureTest.class),
		FRONT_CAMERA_WHITE_BALANCE_TEST(FrontCameraWhiteBalanceTest.class),
		BACK_CAMERA_WHITE_BALANCE_TEST(BackCameraWhiteBalanceTest.class),
		FRONT_CAMERA_ADV_TEST(FrontCameraAdvTest.class),
		BACK_CAMERA_ADV_TEST(BackCameraAdvTest.class),
		FRONT_CAMERA_VIDEO_TEST(FrontCameraVideoTest.class),
		BACK_CAMERA_VIDEO_TEST(BackCameraVideoTest.class),
		FLASH_TEST(FlashTest.class),
		VIBRATION(VibrationTest.class),
		GYRO_TEST(GyroTest.class),
		ACCELEROMETER_TEST(AccelerometerTest2.class),
		COMPASS(CompassTest.class),
		MOTION_SENSOR_TEST(MotionSensorsTest.class),
		GESTURE_TEST(GestureTest.class),
		LIGHT_SENSOR_TEST(LightSensorTest.class),
		PROXIMITY_SENSOR_TEST(ProximitySensorTest.class),
		PRESSURE_SENSOR_TEST(PressureSensorTest.class),
		FINGERPRINT(FingerprintTest.class),
		TEMPERATURE_SENSOR_TEST(TemperatureSensorTest.class),
		HEADSET_TEST(HeadsetTest.class),
		LCD_BACKLIGHT_TEST(LcdBacklightTest.class),
		LCD_FILL_TEST(LcdFillTest.class),
		NOTIFICATION_LED_TEST(NotificationLedTest.class),
		MAIN_MIC_TEST(MainMicRecordTest.class),
		MAIN_MIC_LOOPBACK_TEST(MainMicLoopbackTest2.class),
		LOUDSPEAKER(LoudspeakerTest.class),
		PHYSICAL_KEYS_TEST(PhysicalKeysTest.class),
		PHYSICAL_KEYS_TEST2(PhysicalKeysTest2.class),
		POWER_KEY_TEST(PowerKeyTest.class),
		HOME_KEY_TEST(HomeKeyTest.class),
		MEDIA_KEYS_TEST(MediaKeysTest.class),
		TOUCH_KEY_BACKLIGHT_TEST(TouchKeyBacklightTest.class),
		TOUCH_SCREEN(TouchScreenTest2.class),
		XTOUCH(TouchScreenTest3.class),
		TOUCH_SCREEN2(TouchScreenTest4.class),
		MULTI_TOUCH_TEST(MultipleTouchTest2.class),
		TOUCH_PRESSURE(TouchPressureTest.class),
		HOVER(HoverTest.class),
		STYLUS(StylusTest.class),
		SD_CARD(SDCardTest.class),
		SIM_CARD(SIMCardTest.class),
		SIM_TRAY(SIMTrayTest.class),
		BLUETOOTH(BluetoothTest.class),
		WIFI(WifiTest.class),
		GPS(GPSTest.class),
		RF(RFTest.class),
		SW(SWVersionTest.class),
		ROOT(RootedTest.class),
		POWER_ON_OFF(PowerOnOffTest.class),
		MHL(MHLTest.class),
		IMEI(IMEITest.class),
		BATTERY(BatteryTest.class),
		BATTERY2(BatteryTest2.class),
		LDI_STICKER(LDIStickerTest.class),
		NFC(NFCTest.class),
		CUSTOM_QUESTION(CustomTest.class),
		SMS(SMSTest.class),
		PHONECALL(PhoneCallTest.class),
		DEVICE_INFO(DeviceInfoTest.class),
		LCD_FILL_TEST2(LcdFillTest2.class),
		FRONT_CAMERA_VIDEO_TEST2(FrontCameraVideoTest2.class),
		BACK_CAMERA_VIDEO_TEST2(BackCameraVideoTest2.class),
		DECORATION(DecorationTest.class),
		LCD_CRACK(LCDCrackTest.class),
		REMOVE_ACCESSORY(RemoveAccessoryTest.class),
		BATTERY_CHARGE(BatteryChargeTest.class),
		MANU_HOUSING(ManufacturerHousingTest.class),
		FREE_OF_CHIPS(FreeOfChipsTest.class),
		LCD_STATE(LcdState.class),
		LCD_FILL_TEST3(LcdFillTest3.class),
		PHYSICAL_KEYS_INTACT_TEST(PhysicalKeysIntactTest.class),
		ACTI_REMOVED(ActivationRemovedTest.class),
		CARRIER_UNLOCK(CarrierUnlockTest.class),
		GENUINE_DEVICE(GenuineDeviceTest.class);

		/**
		 * Set once per constant by the enum constructor. init skips a constant whose class is
		 * null, but every constant here passes a class literal.
		 */
		private Class<?> actClass;

		TEST_CASE(Class<?> cls){
			actClass = cls;
		}

		/**
		 * Gives init the class to instantiate for this constant.
		 */
		public Class<?> getHwClass(){
			return actClass;
		}

	}

	/**
	 * Two temporary lists keep the automatic and manual tests apart during the scan, so each group
	 * can later be placed after its own title. Example: the filter accepts FLASH_TEST, VIBRATION
	 * and SMS, all three are supported, and FlashTest and SMSTest are automatic while
	 * VibrationTest is manual. The result is then [auto title, FlashTest, SMSTest, manual title,
	 * VibrationTest], with FlashTest before SMSTest because that is their declaration order.
	 */
	private void init(ISupportedTestCaseList list) {
		List<BaseTestCase> autoData = new ArrayList<>();
		List<BaseTestCase> manualData = new ArrayList<>();
		// values() returns the constants in declaration order, and that order carries through to
		// mData.
		for (TEST_CASE hw : TEST_CASE.values()) {
			if (list.hasTestCase(hw)) {
				Class<?> cls = hw.getHwClass();
				if (cls != null) {
					try {
						// Looks up a constructor declared with exactly one Context parameter. If
						// there is none, the NoSuchMethodException falls to the Exception catch
						// below and the test is dropped.
						Constructor<?> cons = cls.getDeclaredConstructor(Context.class);
						// The cast throws ClassCastException when the class does not extend
						// BaseTestCase. An exception thrown inside the test's own constructor
						// arrives wrapped in InvocationTargetException. Both are caught below.
						BaseTestCase diagItem = (BaseTestCase) cons.newInstance(mContext);
						// A created test is still discarded when it reports that this device
						// cannot run it. A discarded test never reaches either group.
						if (diagItem.checkSupported()) {
							if (diagItem.isAutoTestCase()){
								autoData.add(diagItem);
							}
							else {
								manualData.add(diagItem);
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

		// A title row is added only when its group has at least one test, so the list never shows
		// an empty header. The automatic group, when present, always comes before the manual
		// group.
		if (autoData.size() > 0) {
			mData.add(new TestCaseTitleAuto(mContext));
			mData.addAll(autoData);
		}

		if (manualData.size() > 0) {
			mData.add(new TestCaseTitleManual(mContext));
			mData.addAll(manualData);
		}
	}
}
