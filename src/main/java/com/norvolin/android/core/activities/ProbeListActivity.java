/*
 * Shows probe names for the user to pick from. Bonded devices whose Bluetooth class matches the
 * "deviceClass" extra are listed at once, and a BLE scan running while the screen is resumed adds
 * the ones it finds. Names are deduplicated, so a bonded probe also seen by the scan appears once.
 * Tapping a name stops the scan, saves it as the selected device, connects it with the provider
 * type from the "probeType" extra and closes the screen.
 */
package com.norvolin.android.core.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolin.android.core.R;
import com.norvolin.android.core.devices.ProbeManager;
import com.norvolin.android.core.devices.ProbeManagerFactory;
import com.norvolin.android.core.models.Probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the bonded probes of the requested device class and the probes a BLE scan finds; the
 * tapped one is saved and connected.
 */
public class ProbeListActivity extends AbstractActivity implements ProbeManager.ScanListener {

    private ProbeManager probeManager;
    private int probeType;
    private final List<String> probeNames = new ArrayList<>();
    private ArrayAdapter<String> probeAdapter;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_activity_probe_list);
        setTitle(R.string.devices_probe_list_title);

        // Both extras default to 0 when absent.
        probeType = getIntent().getIntExtra("probeType", 0);
        int deviceClass = getIntent().getIntExtra("deviceClass", 0);
        probeManager = ProbeManagerFactory.getManager(this);

        statusView = findViewById(R.id.core_probe_list_status);
        ListView listView = findViewById(R.id.core_probe_list);
        probeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, probeNames);
        listView.setAdapter(probeAdapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onProbeSelected(probeNames.get(position)));

        addBondedProbes(deviceClass);
    }

    @Override
    protected void onResume() {
        super.onResume();
        statusView.setVisibility(View.VISIBLE);
        // Passes false, so the scan only lists probes and the choice is left to the user even when
        // just one is found.
        probeManager.scanBtLEProbes(this, this, false);
    }

    @Override
    protected void onPause() {
        // Stopping also cancels the scan timeout, so onScanReady does not arrive after pause, and
        // onResume starts a fresh scan.
        probeManager.stopBtLEScan();
        super.onPause();
    }

    @Override
    public void onScanReady(int provider, boolean success) {
        // Hides the scanning status on both outcomes, including the immediate failure when
        // Bluetooth is off.
        statusView.setVisibility(View.GONE);
    }

    @Override
    public void onNewDeviceFound(Probe probe) {
        addProbe(probe.getName());
    }

    private void addBondedProbes(int deviceClass) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or one switched off, the list starts empty until the scan adds to it.
        Set<BluetoothDevice> bonded = adapter != null ? adapter.getBondedDevices() : null;
        if (bonded == null) {
            return;
        }
        for (BluetoothDevice device : bonded) {
            if (device.getBluetoothClass() != null
                    && device.getBluetoothClass().getDeviceClass() == deviceClass) {
                addProbe(device.getName());
            }
        }
    }

    private void addProbe(String name) {
        // Null names are skipped, and the contains check stops names from earlier scans being
        // added again after each resume.
        if (name != null && !probeNames.contains(name)) {
            probeNames.add(name);
            probeAdapter.notifyDataSetChanged();
        }
    }

    private void onProbeSelected(String name) {
        // Stopping the scan does not clear the manager's scanned devices, so a probe found by the
        // scan can still be looked up by name below.
        probeManager.stopBtLEScan();
        probeManager.saveSelectedBTDevice(name);
        probeManager.setProvider(probeType, this);
        probeManager.startProvider(probeType, name);
        finish();
    }
}
