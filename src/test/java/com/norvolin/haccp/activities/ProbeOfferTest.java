/*
 * Checks which way TargetListActivity goes when a target of task 10's first group is chosen. The
 * outcome depends on the Bluetooth state, the bonded devices, the saved device name and the result
 * of a Bluetooth LE scan. setUp enables the adapter, reports the LE feature and builds the list
 * with no target chosen. Each test then changes one of these conditions and calls chooseTarget,
 * which reports the started screen by its simple class name, or null while a scan or connection is
 * still pending. finishScan and clickNoProbeDialog play out the scan's progress dialog and the
 * dialog shown when a scan finds nothing.
 */
package com.norvolin.haccp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.android.core.devices.ProbeManager;
import com.norvolin.android.core.devices.ProbeManagerFactory;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** The probe offered when a target of a temperature group is chosen, in each of its branches. */
@RunWith(RobolectricTestRunner.class)
public class ProbeOfferTest {
    private BluetoothAdapter adapter;
    private ProbeManager manager;
    private TargetListActivity list;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The LE feature is switched on so the scan branch is reachable; the last test turns it
        // off to reach the not-supported branch.
        shadowOf(TestSupport.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager = ProbeManagerFactory.getManager(TestSupport.app());
        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
        InHouseAppHandler handler = InHouseAppHandler.getInstance();
        for (InHouseControlTask task : handler.getTodayTasks()) {
            if (task.getId() == 10) {
                handler.setCurrentTask(task);
                handler.setCurrentTargetGroup(task.getTargetGroups().get(0));
            }
        }
        // The list is built once per test, after the task and group are set, and every
        // chooseTarget call reuses it.
        list = Robolectric.buildActivity(TargetListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    private String chooseTarget() {
        RecyclerView targets = list.findViewById(R.id.rvTargets);
        // Position 0 holds the group header, so position 1 is the first target.
        targets.findViewHolderForAdapterPosition(1).itemView.performClick();
        return started();
    }

    private String started() {
        // getNextStartedActivity removes the intent it returns, so each call sees only what
        // started since the previous one; the regex keeps the text after the last dot, turning
        // com.norvolin.haccp.activities.TargetActivity into TargetActivity.
        Intent intent = shadowOf(list).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private BluetoothDevice device(String address, String name) {
        return TestSupport.bluetoothDevice(address, name, 2312);
    }

    private void finishScan(BluetoothDevice... found) {
        // The progress dialog must be showing, proving a scan is running before any results are
        // fed in.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Each device goes to the first registered scan callback as a result with no scan record,
        // signal strength -40 and timestamp 0.
        for (BluetoothDevice device : found) {
            shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                    .onScanResult(1, new ScanResult(device, null, -40, 0));
        }
        // Advancing the main looper by ten seconds runs any delayed work due in that window, which
        // the tests rely on to end the scan and show its outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private void clickNoProbeDialog(int button) {
        // The latest dialog must be the showing AlertDialog; the cast fails if some other dialog
        // came last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        TestSupport.idleMainLooper();
    }

    @Test
    public void bondedProbeIsListedStartedOrUsed() {
        BluetoothDevice probe = device("00:00:00:00:00:01", "Thermo A");
        shadowOf(adapter).setBondedDevices(Collections.singleton(probe));
        // With one bonded probe and either no saved name or the saved name "None", the probe list
        // opens.
        assertEquals("ProbeListActivity", chooseTarget());
        manager.saveSelectedBTDevice("None");
        assertEquals("ProbeListActivity", chooseTarget());

        // Once the probe's name is saved and a provider is set, choosing opens one GATT connection
        // and starts nothing; only after the link reports connected does the choice open
        // TargetActivity.
        manager.saveSelectedBTDevice("Thermo A");
        manager.setProvider(3, list);
        assertNull(chooseTarget());
        assertEquals(1, shadowOf(probe).getBluetoothGatts().size());
        shadowOf(probe).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertEquals("TargetActivity", chooseTarget());
    }

    @Test
    public void scanResultOpensTargetProbeListOrNoProbeDialog() {
        // With no bonded devices, choosing only starts a scan. An empty scan leaves no provider
        // connected and shows the no-probe dialog, whose positive button scans again. Its negative
        // button saves "None" and opens TargetActivity, and later choices then skip the scan.
        assertNull(chooseTarget());
        finishScan();
        assertFalse(manager.isProviderConnected());
        clickNoProbeDialog(DialogInterface.BUTTON_POSITIVE);
        finishScan();
        clickNoProbeDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("None", manager.getSelectedBTDevice());
        assertEquals("TargetActivity", started());
        assertEquals("TargetActivity", chooseTarget());

        // The menu item opens the probe list, after which the next choice scans again, and two
        // results lead to the probe list.
        shadowOf(list).clickMenuItem(R.id.show_bt_devices);
        assertEquals("ProbeListActivity", started());
        assertNull(chooseTarget());
        finishScan(device("00:00:00:00:00:02", "LE 1"), device("00:00:00:00:00:03", "LE 2"));
        assertEquals("ProbeListActivity", started());

        // A single result is selected by its name, gets one GATT connection and a connecting
        // toast, and TargetActivity opens without waiting for the link.
        assertNull(chooseTarget());
        BluetoothDevice probe = device("00:00:00:00:00:04", "LE 3");
        finishScan(probe);
        assertEquals("LE 3", manager.getSelectedBTDevice());
        assertEquals(1, shadowOf(probe).getBluetoothGatts().size());
        assertEquals(list.getString(R.string.connecting_bt_le_device), ShadowToast.getTextOfLatestToast());
        assertEquals("TargetActivity", started());
    }

    @Test
    public void bluetoothOffListsNoBluetoothLeWarnsNoAdapterGoesOn() {
        // With Bluetooth switched off, choosing a target opens the probe list.
        shadowOf(adapter).setEnabled(false);
        assertEquals("ProbeListActivity", chooseTarget());
        // setIsBluetoothSupported is static shadow state, so it is set back to true before the
        // next branch; with no Bluetooth support the target opens with no toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("TargetActivity", chooseTarget());
        assertNull(ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Without the LE feature the target opens with the not-supported toast, and a second
        // choice adds no toast, leaving the count at 1.
        shadowOf(TestSupport.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("TargetActivity", chooseTarget());
        assertEquals(list.getString(R.string.bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals("TargetActivity", chooseTarget());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
