/*
 * Follows a probe from the login menu to a reconnect. The login menu opens the probe list filtered
 * by a device class. The list shows the matching bonded device plus an LE scan result. Tapping the
 * scanned entry saves it as the selected probe and connects to it. After the static manager is
 * dropped, a new login screen reconnects to the saved probe by itself. A local backend runs for
 * the whole test.
 */
package com.norvolin.android.core.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.norvolin.android.core.activities.ProbeListActivity;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The probe list from the login menu: bonded and scanned probes, choosing, reconnecting at login. */
@RunWith(RobolectricTestRunner.class)
public class ProbeListTest {
    /**
     * Default Bluetooth adapter; its shadow supplies the bonded set and the LE scanner that both
     * screens use.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Turns Bluetooth on and reports the BLE feature, so both screens see a usable Bluetooth
        // LE stack.
        shadowOf(adapter).setEnabled(true);
        shadowOf(TestSupport.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }


    @Test
    public void loginMenuListsSavesConnectsAndNextLoginReconnects() throws Exception {
        BluetoothDevice bonded = TestSupport.bluetoothDevice("00:00:00:00:00:01", "Thermo A", 2312);
        BluetoothDevice headset = TestSupport.bluetoothDevice("00:00:00:00:00:02", "Headset", 0x404);
        // Two bonded devices with different classes; only the one whose class equals the requested
        // deviceClass should reach the list.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded, headset)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.show_bt_devices);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ProbeListActivity.class.getName(), intent.getComponent().getClassName());
        // The login menu requests class 2312, the class given to Thermo A.
        assertEquals(2312, intent.getIntExtra("deviceClass", 0));

        ProbeListActivity list = Robolectric.buildActivity(ProbeListActivity.class, intent).setup().get();
        BluetoothDevice scanned = TestSupport.bluetoothDevice("00:00:00:00:00:03", "Thermo LE", 0);
        // Feeds one LE scan result through the callback that the list screen registered with the
        // scanner.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, new ScanResult(scanned, null, -40, 0));
        ListView listView = list.findViewById(R.id.core_probe_list);
        // Two rows: the bonded device of the matching class and the scanned device. The headset is
        // left out.
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Thermo A", listView.getAdapter().getItem(0));
        assertEquals("Thermo LE", listView.getAdapter().getItem(1));
        // Lets ten seconds pass on the main looper. Even then, nothing is selected and no GATT
        // connection is opened to the scanned device.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        ProbeManager manager = ProbeManagerFactory.getManager(list);
        assertEquals("", manager.getSelectedBTDevice());
        assertTrue(shadowOf(scanned).getBluetoothGatts().isEmpty());

        // Row 1 is the scanned LE device.
        shadowOf(listView).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals("Thermo LE", manager.getSelectedBTDevice());
        // The selection also records the probe type stored for the scanned entry.
        assertEquals(3, manager.getSelectedProbetype());
        shadowOf(scanned).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertTrue(manager.isProviderConnected());

        // Clears ProbeManagerFactory's static manager by reflection, so the next login must build
        // a new manager from the saved selection.
        Field field = ProbeManagerFactory.class.getDeclaredField("manager");
        field.setAccessible(true);
        field.set(null, null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A second GATT to the same device shows that the new login reconnected to the saved
        // probe.
        assertEquals(2, shadowOf(scanned).getBluetoothGatts().size());
        shadowOf(scanned).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        // getManager now returns the rebuilt manager, which must also report the provider as
        // connected.
        assertTrue(ProbeManagerFactory.getManager(list).isProviderConnected());
    }
}
