/*
 * Drives the Bluetooth check through a CheckRun against Robolectric's shadow of the default
 * adapter, faking discovery and adapter-state broadcasts. The first test uses an enabled adapter:
 * a found device passes, and a run that finds none fails at the timeout. The second starts with
 * the adapter off, so the check must ask for it to be enabled before it searches and must leave it
 * off afterwards. Both tests share the adapter field, so each sets its enabled state before
 * opening a run.
 */
package com.quanonix.functiontest.radio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.radiotest.BluetoothTest;
import com.quanonix.functiontest.testcase.testcase.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.BLUETOOTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTestTest {
    /**
     * The shadow keeps the enabled and discovering state on this one adapter object, and the check
     * reads that same state.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void foundDevicePassesAndSilenceFails() {
        shadowOf(adapter).setEnabled(true);
        CheckRun run = CheckRun.open(BluetoothTest.class).start();
        // The check starts discovery on its own at start; the test never starts it.
        assertTrue(adapter.isDiscovering());
        run.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        assertEquals(RESULT_OK, (int) run.idle().result(BLUETOOTH));

        // A second run on the still-enabled adapter gets no ACTION_FOUND, so it reaches
        // RESULT_FAIL once 10,000 ms are advanced.
        assertEquals(RESULT_FAIL, (int) CheckRun.open(BluetoothTest.class).start().advance(10_000).result(BLUETOOTH));
    }

    @Test
    public void offAdapterIsRequestedAndTurnedOffAgain() {
        shadowOf(adapter).setEnabled(false);
        CheckRun run = CheckRun.open(BluetoothTest.class).start();
        Intent request = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // There is no progress bar yet because the search has not begun while the enable request
        // is outstanding.
        assertNull(run.view(R.id.progressbar));
        // another app's discovery finds a device while the check still waits for Bluetooth
        run.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        // The found device is ignored, so the result stays unset.
        assertNull(run.idle().result(BLUETOOTH));
        shadowOf(adapter).setEnabled(true);
        run.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Only the STATE_ON broadcast starts the search, which shows as the progress bar
        // appearing.
        assertNotNull(run.idle().view(R.id.progressbar));
        assertEquals(RESULT_FAIL, (int) run.advance(10_000).result(BLUETOOTH));
        // The adapter was off before the run, so after the failure it is off again.
        assertFalse(adapter.isEnabled());

        // a profile run fails when the user refuses to turn Bluetooth on
        CheckRun profile = CheckRun.open(TestActivity.TEST_TYPE_PROFILE, BluetoothTest.class);
        // The profile run is never passed to start(), yet the cancelled answer to the enable
        // request alone decides its RESULT_FAIL.
        shadowOf(profile.activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(RESULT_FAIL, (int) profile.idle().result(BLUETOOTH));
    }
}
