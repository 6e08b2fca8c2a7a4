/*
 * Drives each sensor check screen through Robolectric's SensorManager shadow. add registers a
 * shadow sensor of a type, and send pushes one reading to that sensor's listeners. CheckRun opens
 * and starts a check, moves its clock, and reads its views and the result recorded for its
 * TEST_CASE. Each test feeds readings in the order a user's movements would produce them, then
 * asserts on the prompt text, the status views and the result. A fresh run then covers the failure
 * or timeout path.
 */
package com.quanonix.functiontest.sensors;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.sensortest.AccelerometerTest2;
import com.quanonix.functiontest.testcase.sensortest.CompassTest;
import com.quanonix.functiontest.testcase.sensortest.GyroTest;
import com.quanonix.functiontest.testcase.sensortest.LightSensorTest;
import com.quanonix.functiontest.testcase.sensortest.MotionSensorsTest;
import com.quanonix.functiontest.testcase.sensortest.PressureSensorTest;
import com.quanonix.functiontest.testcase.sensortest.ProximitySensorTest;
import com.quanonix.functiontest.testcase.sensortest.TemperatureSensorTest;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sensor checks, fed through Robolectric's SensorManager as a phone's sensors would be. */
@RunWith(RobolectricTestRunner.class)
public class SensorChecksTest {
    /**
     * Every helper shares the application and its SensorManager, and the shadow of this same
     * manager holds the added sensors, so every check opened in a test sees the sensors added
     * earlier in it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    /**
     * Creates a sensor of the given Sensor.TYPE_* constant and registers it with the shadow
     * manager, so a check can look it up by type.
     */
    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * Builds one SensorEvent with values in axis order (x, y, z, or one value for light,
     * proximity, pressure and temperature) and hands it to the listeners currently registered for
     * that sensor.
     */
    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    /**
     * The cast throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(CheckRun run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    @Test
    public void gyroPassesOneAxisAtATimeAndTimesOut() {
        // The gyroscope check asks for one axis at a time, in X, Y, Z order.
        Sensor gyro = add(Sensor.TYPE_GYROSCOPE);
        CheckRun run = CheckRun.open(GyroTest.class).start();
        assertEquals("Turn the phone quickly around the X axis", text(run, R.id.tv_action));
        // 4.9 on X is not enough, and neither is 8 on Z while X is the current axis.
        send(gyro, 4.9f, 0, 0);
        send(gyro, 0, 0, 8f);   // Z before X: only the current axis counts
        assertFalse(run.view(R.id.view_x_status).isEnabled());
        // -5 marks X, so the magnitude counts rather than the sign, with the threshold above 4.9
        // and at most 5.
        send(gyro, -5f, 0, 0);
        assertTrue(run.view(R.id.view_x_status).isEnabled());
        // Y and Z at 6 each finish the three axes, yet the result is still null afterwards.
        send(gyro, 0, 6f, 0);
        send(gyro, 0, 0, 6f);
        assertNull(run.result(TEST_CASE.GYRO_TEST));
        // Only the reading after the last axis, here all zeros, records RESULT_OK.
        send(gyro, 0, 0, 0);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.GYRO_TEST));

        // A run that clears only X is left alone and records RESULT_FAIL once 60 seconds have
        // passed on the run's clock.
        run = CheckRun.open(GyroTest.class).start();
        send(gyro, 6f, 0, 0);
        assertEquals(RESULT_FAIL, (int) run.advance(60_000).result(TEST_CASE.GYRO_TEST));
    }

    /** The 3-2-1-0 countdown before the accelerometer check measures, one tick a second. */
    private static CheckRun countdown(CheckRun run) {
        // The loop leaves the run exactly 4000 ms in, and the timeout case below counts its 60
        // seconds from there.
        for (int i = 0; i < 4; i++) {
            run.advance(1_000);
        }
        return run;
    }

    @Test
    public void accelerometerCountsShakesOnlyAfterTheCountdown() {
        Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
        CheckRun run = CheckRun.open(AccelerometerTest2.class).start();
        assertEquals("3", text(run, R.id.tv_countdown));
        // Swings of ±12 on X during the countdown must not count. After the countdown, X is still
        // unmarked.
        for (int i = 0; i < 30; i++) {
            send(acc, i % 2 == 0 ? 12f : -12f, 0, 9.81f);   // shaken during the countdown
        }
        countdown(run);
        assertEquals(View.GONE, run.view(R.id.layout_countdown).getVisibility());
        // Thirty resting readings, with gravity alone on Z, leave X unmarked.
        for (int i = 0; i < 30; i++) {
            send(acc, 0, 0, 9.81f);
        }
        assertFalse(run.view(R.id.view_x_status).isEnabled());
        send(acc, 5f, 0, 9.81f);
        send(acc, -5f, 0, 9.81f);   // range 8.8: not enough
        assertFalse(run.view(R.id.view_x_status).isEnabled());
        // A swing from +8 to -8 marks X, where the ±5 swing did not.
        send(acc, 8f, 0, 9.81f);
        send(acc, -8f, 0, 9.81f);
        assertTrue(run.view(R.id.view_x_status).isEnabled());
        // Y swings ±8 in the same way, and Z swings 8 above and below its resting 9.81. The result
        // is read after one final resting reading.
        send(acc, 0, 8f, 9.81f);
        send(acc, 0, -8f, 9.81f);
        send(acc, 0, 0, 17.81f);
        send(acc, 0, 0, 1.81f);
        send(acc, 0, 0, 9.81f);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.ACCELEROMETER_TEST));

        // The timeout counts from the end of the countdown: the result is null at 59 s and
        // RESULT_FAIL at 60 s.
        run = countdown(CheckRun.open(AccelerometerTest2.class).start());
        assertNull(run.advance(59_000).result(TEST_CASE.ACCELEROMETER_TEST));
        assertEquals(RESULT_FAIL, (int) run.advance(1_000).result(TEST_CASE.ACCELEROMETER_TEST));
    }

    @Test
    public void compassAsksOnceBothSensorsReportAndFailsWithoutThem() {
        Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = add(Sensor.TYPE_MAGNETIC_FIELD);
        CheckRun run = CheckRun.open(CompassTest.class).start();
        // An accelerometer reading alone keeps the confirm layout hidden. The question appears
        // only once the magnetometer has reported as well.
        send(acc, 0, 0, 9.81f);
        assertEquals(View.GONE, run.view(R.id.lo_confirm).getVisibility());
        send(magnet, 0, 20f, -40f);
        assertEquals("Does the needle turn as you turn the phone?", text(run, R.id.tv_confirm_txt));
        // answer(true) records RESULT_OK, and in the next run answer(false) records RESULT_FAIL.
        assertEquals(RESULT_OK, (int) run.answer(true).result(TEST_CASE.COMPASS));

        run = CheckRun.open(CompassTest.class).start();
        send(acc, 0, 0, 9.81f);
        send(magnet, 0, 20f, -40f);
        assertEquals(RESULT_FAIL, (int) run.answer(false).result(TEST_CASE.COMPASS));

        run = CheckRun.open(CompassTest.class).start();
        send(acc, 0, 0, 9.81f);   // the magnetometer never reports
        // With only one of the two sensors reporting, the check records RESULT_FAIL at 15 s
        // without asking.
        assertEquals(RESULT_FAIL, (int) run.advance(15_000).result(TEST_CASE.COMPASS));
    }

    @Test
    public void motionSensorsNeedShakeTurnsAndAFullCircle() {
        Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = add(Sensor.TYPE_GYROSCOPE);
        Sensor magnet = add(Sensor.TYPE_MAGNETIC_FIELD);
        CheckRun run = CheckRun.open(MotionSensorsTest.class).start();
        send(acc, 0, 0, 9.81f);                       // lying flat
        for (int deg = 0; deg < 340; deg += 20) {     // turned flat through all but the last 20°
            double a = Math.toRadians(deg);
            // The field (-20 sin a, 20 cos a, -40) turns its horizontal part with heading a while
            // the vertical part stays at -40. Headings from 0 to 320 in 20° steps leave the
            // magnetometer status off.
            send(magnet, (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40f);
        }
        assertFalse(run.view(R.id.view_m_status).isEnabled());
        // Adding the 350° heading marks it, so the coverage needed lies beyond the 320° sweep and
        // within 350°.
        double a = Math.toRadians(350);
        send(magnet, (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40f);
        assertTrue(run.view(R.id.view_m_status).isEnabled());
        // 11 on X, then -11 on Y with 9 on Z, leave the gyro status off, and a later 10 on Z marks
        // it. So 9 on Z is short and 10 is enough.
        send(gyro, 11f, 0, 0);
        send(gyro, 0, -11f, 9f);
        assertFalse(run.view(R.id.view_g_status).isEnabled());
        send(gyro, 0, 0, 10f);
        assertTrue(run.view(R.id.view_g_status).isEnabled());
        // A strong acceleration one way leaves the result null. The opposite one records RESULT_OK
        // and starts a 1000 ms vibration.
        send(acc, 20f, 20f, 30f);
        assertNull(run.result(TEST_CASE.MOTION_SENSOR_TEST));
        send(acc, -20f, -20f, -10f);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.MOTION_SENSOR_TEST));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());

        // After 30 seconds without progress, the figure-8 prompt with its Skip button is shown.
        // Tapping Skip is what records RESULT_FAIL.
        run = CheckRun.open(MotionSensorsTest.class).start().advance(30_000);
        assertNull(run.result(TEST_CASE.MOTION_SENSOR_TEST));   // the timeout only offers Skip
        assertEquals(View.VISIBLE, run.view(R.id.id_figure8_confirm).getVisibility());
        assertEquals(RESULT_FAIL, (int) run.click(R.id.btn_skip).result(TEST_CASE.MOTION_SENSOR_TEST));
    }

    /** A phone lying flat, turned to the given heading. */
    private void heading(Sensor magnet, int deg) {
        // This is the same rotation as the sweep above: a horizontal field of 20 turned by deg,
        // with a vertical part of -40.
        double a = Math.toRadians(deg);
        send(magnet, (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40f);
    }

    @Test
    public void motionSensorsFindTheHeadingOfAPhoneLyingStill() {
        Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
        add(Sensor.TYPE_GYROSCOPE);
        Sensor magnet = add(Sensor.TYPE_MAGNETIC_FIELD);
        CheckRun run = CheckRun.open(MotionSensorsTest.class).start();
        // A hundred still readings arrive before any heading. A sweep from 0 to 340 in 20° steps
        // then marks the magnetometer.
        for (int i = 0; i < 100; i++) {
            send(acc, 0, 0, 9.81f);
        }
        for (int deg = 0; deg < 360; deg += 20) {
            heading(magnet, deg);
        }
        assertTrue(run.view(R.id.view_m_status).isEnabled());
    }

    /** Back from the next check's start page to this one, which starts again. */
    private static void backToPrevious(CheckRun run) {
        // Back on the next check's page raises an alert dialog, and its neutral button returns to
        // the previous check. idle after each step lets the posted work run before the next step,
        // and start() begins the restarted check.
        run.activity.onBackPressed();
        run.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        run.idle();
        run.start();
    }

    @Test
    public void checksRunAgainStartAfresh() {
        Sensor light = add(Sensor.TYPE_LIGHT);
        Sensor proximity = add(Sensor.TYPE_PROXIMITY);
        Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = add(Sensor.TYPE_GYROSCOPE);
        Sensor magnet = add(Sensor.TYPE_MAGNETIC_FIELD);

        // Each block runs a check with CompassTest queued after it and leaves that check by
        // timeout, answer or Skip. It then goes back and shows that progress from the first
        // attempt is not carried into the second.
        CheckRun run = CheckRun.open(TestActivity.TEST_TYPE_MULTIPLE, LightSensorTest.class, CompassTest.class).start();
        send(light, 10f);
        // The light check is left on a covered reading, and once its timeout has passed it is
        // answered No.
        run.advance(30_000).answer(false);
        backToPrevious(run);
        send(light, 400f);   // bright before any cover: no count
        send(light, 10f);
        send(light, 400f);
        // The count is 1, not 2, although the 10 lux cover came before going back, so the restart
        // cleared that cover.
        assertEquals("Cover the light sensor, then uncover it (1 of 2)", text(run, R.id.tv_action));

        run = CheckRun.open(TestActivity.TEST_TYPE_MULTIPLE, ProximitySensorTest.class, CompassTest.class).start();
        send(proximity, 5f);
        send(proximity, 0f);
        // Proximity saw far, then near, before the timeout. After going back, one far reading
        // leaves the count at 0.
        run.advance(30_000);
        backToPrevious(run);
        send(proximity, 5f);
        assertEquals("Move your hand over the sensor and away again (0 of 2)", text(run, R.id.tv_action));

        run = CheckRun.open(TestActivity.TEST_TYPE_MULTIPLE, MotionSensorsTest.class, CompassTest.class).start();
        send(acc, 0, 0, 9.81f);
        for (int deg = 0; deg < 360; deg += 20) {
            heading(magnet, deg);
        }
        // The motion check gets a full sweep and 11 on every gyro axis before being skipped. After
        // going back, one heading and gyro values of 1 leave both statuses off.
        send(gyro, 11f, 11f, 11f);
        run.advance(30_000).click(R.id.btn_skip);
        backToPrevious(run);
        send(acc, 0, 0, 9.81f);
        heading(magnet, 0);
        send(gyro, 1f, 1f, 1f);
        assertFalse(run.view(R.id.view_m_status).isEnabled());
        assertFalse(run.view(R.id.view_g_status).isEnabled());
    }

    @Test
    public void lightSensorCountsCoverThenUncoverAndFallsBackToAsking() {
        Sensor light = add(Sensor.TYPE_LIGHT);
        CheckRun run = CheckRun.open(LightSensorTest.class).start();
        assertEquals("Cover the light sensor, then uncover it (0 of 2)", text(run, R.id.tv_action));
        // The light check starts at 0 of 2.
        send(light, 300f);
        send(light, 300f);   // bright again without a cover: no count
        // 50, 20, then 51 lux give the first count, so the reading need not return to the starting
        // 300.
        send(light, 50f);
        send(light, 20f);
        send(light, 51f);
        assertEquals("Cover the light sensor, then uncover it (1 of 2)", text(run, R.id.tv_action));
        send(light, 10f);
        send(light, 400f);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.LIGHT_SENSOR_TEST));

        // Covered, then past the 30 s timeout: readings no longer count and are shown in lux
        // instead, and the result waits on the user's answer.
        run = CheckRun.open(LightSensorTest.class).start();
        send(light, 10f);
        run.advance(30_000);
        send(light, 400f);   // after the timeout readings only show
        assertEquals(View.VISIBLE, run.view(R.id.layout_light_sensor_value).getVisibility());
        assertEquals("400.0 lux", text(run, R.id.tv_light_sensor_value));
        assertEquals(RESULT_FAIL, (int) run.answer(false).result(TEST_CASE.LIGHT_SENSOR_TEST));

        // Passed early in a run of several checks, its timeout leaves the next check's answer alone.
        Sensor acc = add(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = add(Sensor.TYPE_MAGNETIC_FIELD);
        run = CheckRun.open(TestActivity.TEST_TYPE_MULTIPLE, LightSensorTest.class, CompassTest.class).start();
        // Two cover and uncover pairs pass the light check, and start() then begins the compass
        // check.
        for (float lux : new float[] {10f, 400f, 10f, 400f}) {
            send(light, lux);
        }
        run.start();
        send(acc, 0, 0, 9.81f);
        send(magnet, 0, 20f, -40f);
        // The 30 s advance reaches the light check's timeout, and still only the No answer decides
        // COMPASS.
        assertEquals(RESULT_FAIL, (int) run.advance(30_000).answer(false).result(TEST_CASE.COMPASS));
    }

    @Test
    public void proximityCountsRisesBackToTheFarthestReading() {
        Sensor proximity = add(Sensor.TYPE_PROXIMITY);
        CheckRun run = CheckRun.open(ProximitySensorTest.class).start();
        // The first 0 comes before any far reading.
        send(proximity, 0f);   // ignored before a first distance
        send(proximity, 5f);
        send(proximity, 0f);
        // 5, then 0, then 3: the rise to 3 is not a count.
        send(proximity, 3f);   // a rise short of the farthest: no count
        assertEquals("Move your hand over the sensor and away again (0 of 2)", text(run, R.id.tv_action));
        // 5 after that gives the first count. The next 0 leaves the result null, and 5 again
        // records RESULT_OK.
        send(proximity, 5f);
        send(proximity, 0f);
        assertNull(run.result(TEST_CASE.PROXIMITY_SENSOR_TEST));
        send(proximity, 5f);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.PROXIMITY_SENSOR_TEST));

        // A single near-and-back gives only one count, and the check records RESULT_FAIL at 30 s.
        run = CheckRun.open(ProximitySensorTest.class).start();
        send(proximity, 5f);
        send(proximity, 0f);
        send(proximity, 5f);
        assertEquals(RESULT_FAIL, (int) run.advance(30_000).result(TEST_CASE.PROXIMITY_SENSOR_TEST));
    }

    @Test
    public void pressurePassesOnAPositiveReadingAtTheTimeout() {
        Sensor barometer = add(Sensor.TYPE_PRESSURE);
        CheckRun run = CheckRun.open(PressureSensorTest.class).start();
        // Pressure is shown in hPa with three decimals, starting at 0.000 before any reading.
        assertEquals("0.000 hPa", text(run, R.id.tv_pressure_value));
        send(barometer, 1013.25f);
        assertEquals("1013.250 hPa", text(run, R.id.tv_pressure_value));
        // A positive reading passes only at the 5-second mark: null at 4 s, RESULT_OK at 5 s.
        // Without any reading, the same 5 s gives RESULT_FAIL.
        assertNull(run.advance(4_000).result(TEST_CASE.PRESSURE_SENSOR_TEST));
        assertEquals(RESULT_OK, (int) run.advance(1_000).result(TEST_CASE.PRESSURE_SENSOR_TEST));

        run = CheckRun.open(PressureSensorTest.class).start();   // no reading
        assertEquals(RESULT_FAIL, (int) run.advance(5_000).result(TEST_CASE.PRESSURE_SENSOR_TEST));
    }

    @Test
    public void temperatureShowsBothUnitsAndNeedsAPositiveReading() {
        Sensor thermometer = add(Sensor.TYPE_AMBIENT_TEMPERATURE);
        CheckRun run = CheckRun.open(TemperatureSensorTest.class).start();
        send(thermometer, 25f);
        // 25 °C shows as 77.000 °F (25 × 9/5 + 32), and the two buttons only switch the display.
        assertEquals("25.000 °C", text(run, R.id.tv_temperature));
        assertEquals("77.000 °F", text(run.click(R.id.btn_fahrenheit), R.id.tv_temperature));
        assertEquals("25.000 °C", text(run.click(R.id.btn_celsius), R.id.tv_temperature));
        // After 10 s a positive reading records RESULT_OK, while -3 °C records RESULT_FAIL.
        assertEquals(RESULT_OK, (int) run.advance(10_000).result(TEST_CASE.TEMPERATURE_SENSOR_TEST));

        run = CheckRun.open(TemperatureSensorTest.class).start();
        send(thermometer, -3f);
        assertEquals(RESULT_FAIL, (int) run.advance(10_000).result(TEST_CASE.TEMPERATURE_SENSOR_TEST));
    }
}
