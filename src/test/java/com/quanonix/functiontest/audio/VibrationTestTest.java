/*
 * Robolectric tests for the vibration check. The first test registers an accelerometer and feeds
 * its listeners a nearly still baseline. It then moves the clock past the baseline window so that
 * the vibrator starts, and feeds strongly alternating readings that must pass the check. The
 * second test registers no accelerometer and expects the check to fall back to a confirm panel
 * after a countdown, where a "no" answer fails it.
 */
package com.quanonix.functiontest.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;
import com.quanonix.functiontest.testcase.vibrationtest.VibrationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VibrationTestTest {
    /**
     * The Robolectric application; its package manager, sensor service and vibrator service are
     * all shadows that the tests inspect or change.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accelerometerFeelsTheVibrationOnATable() {
        // The feature flag and the shadow sensor are both set up before the check is opened, so
        // the check finds them when it starts.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        CheckRun run = CheckRun.open(VibrationTest.class).start();
        ShadowSensorManager sensors = shadowOf(sensorManager);
        // Lying flat: the resting baseline is measured for three seconds.
        for (int i = 0; i < 50; i++) {
            // z alternates between 9.80665 and 9.80765 (standard gravity plus 0 or 0.001), a
            // spread of 0.001 that reads as a device at rest.
            sensors.sendSensorEventToListeners(event(accelerometer, 9.80665f + (i % 2) * 0.001f));
        }
        // 4000 ms runs past the three-second baseline window, after which the vibrator must
        // already be running.
        run.advance(4000);
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The motor shakes the readings.
        for (int i = 0; i < 50; i++) {
            // z now alternates between 9.80665 and 11.30665, a swing of 1.5 against a baseline
            // spread of 0.001.
            sensors.sendSensorEventToListeners(event(accelerometer, 9.80665f + (i % 2) * 1.5f));
        }
        // idle drains the main looper so that the check can post its result before it is read.
        assertEquals(BaseTestCase.RESULT_OK, (int) run.idle().result(TEST_CASE.VIBRATION));
    }

    @Test
    public void withoutAccelerometerTheUserAnswersAfterTheCountdown() {
        // Unlike the test above, no accelerometer feature or sensor is registered here.
        CheckRun run = CheckRun.open(VibrationTest.class).start();
        assertEquals(View.GONE, run.view(R.id.lo_confirm).getVisibility());
        // The confirm panel stays hidden at start and must be shown once 6000 ms have passed.
        run.advance(6000);
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        // answer(false) is the user's "no", which must map to RESULT_FAIL.
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.answer(false).result(TEST_CASE.VIBRATION));
    }

    /**
     * Builds one accelerometer reading with x and y at 0, the given z, and the current nanoTime as
     * its timestamp.
     */
    private static android.hardware.SensorEvent event(Sensor sensor, float z) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0f, 0f, z})
                .setTimestamp(System.nanoTime()).build();
    }
}
