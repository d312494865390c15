/*
 * Drives TargetActivity while readings, battery levels, probe button presses and connection
 * changes arrive through a ProbeStandIn bound to the ProbeManager. setUp bonds one device, starts
 * the manager's provider for it and reports the GATT link as connected, all before any test builds
 * the activity. It then logs in, fetches tasks and makes the first target of the first group of
 * task 10 current in the InHouseAppHandler singleton. Each test checks what the reading label, the
 * toasts, the shown fragment and the handler's current target hold after each event.
 */
package com.norvolin.haccp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvolin.android.core.devices.ProbeManager;
import com.norvolin.android.core.devices.ProbeManagerFactory;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.fragments.CommentFragment;
import com.norvolin.haccp.fragments.CorrectiveOpFragment;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.stubs.ProbeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Probe readings in the temperature measurement of TargetActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProbeMeasurementTest {
    private BluetoothDevice device;
    private ProbeManager manager;
    private ProbeStandIn probe;
    private InHouseAppHandler handler;

    @Before
    public void setUp() {
        // Runs first, so the ProbeManager and InHouseAppHandler fetched below are obtained only
        // after the reset.
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This is the only bonded device, and connect() starts the provider by the same name,
        // Thermo A.
        device = TestSupport.bluetoothDevice("00:00:00:00:00:01", "Thermo A", 2312);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        manager = ProbeManagerFactory.getManager(TestSupport.app());
        probe = new ProbeStandIn(manager);
        // The probe is connected here, before any test builds TargetActivity, so the activity
        // starts with a live reading source.
        connect();

        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
        handler = InHouseAppHandler.getInstance();
        // Only task 10 is chosen; if it is not among today's tasks no current target is set and
        // the tests fail at getCurrentTarget().
        for (InHouseControlTask task : handler.getTodayTasks()) {
            if (task.getId() == 10) {
                handler.setCurrentTask(task);
                handler.setCurrentTargetGroup(task.getTargetGroups().get(0));
                handler.setCurrentTarget(task.getTargetGroups().get(0).getTargets().get(0));
            }
        }
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    private void connect() {
        // Both steps are needed: startProvider starts the provider for the device named Thermo A,
        // and the shadow then reports the GATT state as connected with status 0.
        manager.startProvider(3, "Thermo A");
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
    }

    private Object fragmentOnScreen(TargetActivity activity) {
        // Idles first so fragment transactions queued by the last click are committed before the
        // placeholder is looked up.
        TestSupport.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.target_fragment_placeholder);
    }

    @Test
    public void readingsShowColouredWarnOnceClearAndOnScreenButtonAccepts() {
        TargetActivity activity = Robolectric.buildActivity(TargetActivity.class).setup().get();
        TextView reading = activity.findViewById(R.id.measurement_temp_result_label);
        // 6.96 is shown as "7" in green and -0.3 as "-0.3" in red, so the label rounds to one
        // decimal, drops a trailing zero and colours by the limits of this target, 0 to 7.
        probe.sendTemperature(6.96);
        assertEquals("7", reading.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.green_dark), reading.getCurrentTextColor());
        probe.sendTemperature(-0.3);
        assertEquals("-0.3", reading.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.red_dark), reading.getCurrentTextColor());

        // Level 20 gives no toast, 19 gives the low-battery toast and 5 adds none, so the warning
        // is shown once and not for each low level.
        probe.sendBatteryLevel(20);
        assertEquals(0, ShadowToast.shownToastCount());
        probe.sendBatteryLevel(19);
        probe.sendBatteryLevel(5);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.device_battery_low_warning), ShadowToast.getTextOfLatestToast());

        // After the disconnect the label shows the unavailable text, and a reading sent in that
        // state is not taken by the on-screen button, which shows the same text as a toast
        // instead.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(activity.getString(R.string.probe_temperature_unavailable), reading.getText().toString());
        probe.sendTemperature(3);
        activity.findViewById(R.id.measurement_probe_btn).performClick();
        assertEquals(activity.getString(R.string.probe_temperature_unavailable), ShadowToast.getTextOfLatestToast());
        TestSupport.idleMainLooper();

        // After reconnecting, the button stores 6.96 as "7.0", which is within the limits, so the
        // comment step follows with no corrective operation.
        connect();
        probe.sendTemperature(6.96);
        activity.findViewById(R.id.measurement_probe_btn).performClick();
        assertEquals("7.0", handler.getCurrentTarget().getValue());
        assertTrue(fragmentOnScreen(activity) instanceof CommentFragment);
    }

    @Test
    public void probeButtonAcceptsOnlyWhileResumed() {
        // A probe button press is ignored while paused, so the status stays 0; once resumed, the
        // same press stores 9.04 unrounded, sets status 2 and opens the corrective operation.
        ActivityController<TargetActivity> controller = Robolectric.buildActivity(TargetActivity.class).setup();
        controller.pause();
        probe.pressButton(9.04);
        assertEquals(0, handler.getCurrentTarget().getStatus());
        controller.resume();
        probe.pressButton(9.04);
        assertEquals("9.04", handler.getCurrentTarget().getValue());
        assertEquals(2, handler.getCurrentTarget().getStatus());
        assertTrue(fragmentOnScreen(controller.get()) instanceof CorrectiveOpFragment);
    }
}
