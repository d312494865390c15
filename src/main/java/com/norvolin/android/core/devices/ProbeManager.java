/*
 * Keeps the app's Bluetooth probe connection. BLE scans collect named devices into scannedDevices,
 * startProvider looks a name up among bonded, scanned and then saved-address devices and opens a
 * GATT connection, and ProbeGattCallback turns connection state changes into DataListener calls.
 * The chosen name, its address and the provider type are persisted in the "ProbeManager"
 * preferences so a later process can reconnect. Every DataListener call goes through
 * notifyListener and reaches the listener on the main thread. Only one scan and one GATT
 * connection exist at a time, since starting either first stops or closes the previous one.
 */
package com.norvolin.android.core.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.norvolin.android.core.models.Probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Finds, connects and remembers the Bluetooth temperature probe, and passes its data to the
 * registered DataListener on the main thread.
 */
public class ProbeManager {

    /**
     * Private preferences file holding the selected probe's name, address and provider type;
     * unlike scannedDevices, it survives restarts.
     */
    private static final String PREFERENCES_NAME = "ProbeManager";
    private static final String KEY_SELECTED_DEVICE = "selected_bt_device";
    private static final String KEY_SELECTED_PROBE_TYPE = "selected_probe_type";
    // Kept so a probe found by a scan, which is not bonded, can be reconnected after a restart
    private static final String KEY_SELECTED_ADDRESS = "selected_bt_address";
    // Provider type of the BLE thermometer probes that a scan finds
    private static final int BLE_PROBE_TYPE = 3;
    /**
     * Each scan runs for 10 seconds before scanTimeout stops it and reports to the ScanListener.
     */
    private static final long SCAN_PERIOD_MS = 10000;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Posts scan timeouts and off-thread callbacks to the main thread, where listener calls and
     * GATT connection bookkeeping happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Devices seen in the last scan by name, so startProvider can reach unbonded ones
    private final Map<String, BluetoothDevice> scannedDevices = new LinkedHashMap<>();

    /**
     * The listener is read when a posted notification runs, not when it is posted, and a null
     * listener turns every notification into a no-op.
     */
    private volatile DataListener dataListener;
    /**
     * True only between STATE_CONNECTED and the next disconnect or closeGatt, and the onProbe*
     * entry points drop data while it is false. It is volatile so isProviderConnected can read it
     * from any thread.
     */
    private volatile boolean connected;
    private int providerType;
    private BluetoothGatt gatt;
    /**
     * Holds the live connection's callback. It is replaced by startProvider and cleared on
     * disconnect, so events from older callbacks fail the identity check in ProbeGattCallback.
     */
    private ProbeGattCallback gattCallback;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * The pending end-of-scan runnable, which is non-null only while a scan started by
     * scanBtLEProbes is running.
     */
    private Runnable scanTimeout;

    /**
     * ProbeManagerFactory passes the application context, so holding it does not keep an activity
     * alive.
     */
    ProbeManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lets ProbeManagerFactory tell whether this manager belongs to the current application
     * context.
     */
    Context getContext() {
        return context;
    }

    /**
     * @return 0 when BLE scanning is possible, 1 when Bluetooth is off, 2 when the device has no
     * Bluetooth LE (the caller goes straight on without an adapter at all).
     */
    public int checkBTAvailability() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return 2;
        }
        // An adapter that is enabled but has no scanner still counts as off and gives 1.
        if (adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            return 0;
        }
        return 1;
    }

    public boolean pairedBTProbes(int deviceClass) {
        // With the adapter off or absent, bondedDevices is empty, so this returns false.
        for (BluetoothDevice device : bondedDevices()) {
            if (device.getBluetoothClass() != null
                    && device.getBluetoothClass().getDeviceClass() == deviceClass) {
                return true;
            }
        }
        return false;
    }

    public String getSelectedBTDevice() {
        // Returns an empty string when nothing was saved, which connectPreviouslyUsedProbe treats
        // as no choice.
        return preferences.getString(KEY_SELECTED_DEVICE, "");
    }

    public void saveSelectedBTDevice(String deviceName) {
        // The address is looked up now, while the device is still bonded or in scannedDevices, and
        // saved as empty when the name is not found. findDevice falls back to it later only for
        // this same name.
        BluetoothDevice device = findDevice(deviceName);
        preferences.edit().putString(KEY_SELECTED_DEVICE, deviceName)
                .putString(KEY_SELECTED_ADDRESS, device != null ? device.getAddress() : "").apply();
    }

    public int getSelectedProbetype() {
        return preferences.getInt(KEY_SELECTED_PROBE_TYPE, 0);
    }

    /**
     * Persists the type so connectPreviouslyUsedProbe can start the same provider after a restart;
     * it does not connect anything.
     */
    public void setProvider(int type, Context context) {
        this.providerType = type;
        preferences.edit().putInt(KEY_SELECTED_PROBE_TYPE, type).apply();
    }

    public void startProvider(int type, String deviceName) {
        providerType = type;
        BluetoothDevice device = findDevice(deviceName);
        // For an unknown name, the listener hears a failed connection and any current GATT
        // connection is left open.
        if (device == null) {
            Timber.w("Probe %s not found", deviceName);
            notifyListener(DataListener::onDeviceConnectionFailed);
            return;
        }
        // Closing first keeps a single GATT connection and resets connected before the new
        // attempt.
        closeGatt();
        // A new callback instance for each attempt is what lets events from older attempts be told
        // apart.
        gattCallback = new ProbeGattCallback();
        notifyListener(DataListener::onDeviceConnecting);
        // With autoConnect false this is one direct attempt. A failure arrives as
        // STATE_DISCONNECTED with a non-success status and is reported as
        // onDeviceConnectionFailed.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public boolean isProviderConnected() {
        return connected;
    }

    public void scanBtLEProbes(final ScanListener listener, final Context context) {
        // In the default form, a single probe found by the scan is also selected and connected.
        scanBtLEProbes(listener, context, true);
    }

    /**
     * @param selectSingleProbe whether a single probe found is saved and connected when the scan
     * ends; the probe list only lists
     */
    public void scanBtLEProbes(final ScanListener listener, final Context context, final boolean selectSingleProbe) {
        // Cancels any earlier scan and its timeout, so only one scan and one pending onScanReady
        // exist at a time.
        stopBtLEScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        // With Bluetooth off or absent, the listener gets onScanReady(0, false) at once, on the
        // calling thread.
        if (scanner == null) {
            listener.onScanReady(0, false);
            return;
        }
        // Cleared only when a scan actually starts, so a failed start keeps the last scan's
        // devices findable.
        scannedDevices.clear();
        // A per-scan list read by this scan's timeout. Devices are deduplicated by name through
        // scannedDevices, so a device that advertises repeatedly is added once.
        final List<Probe> foundProbes = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                // Falls back to the name advertised in the scan record, and devices with neither
                // name are ignored.
                if (name == null && result.getScanRecord() != null) {
                    name = result.getScanRecord().getDeviceName();
                }
                if (name == null || scannedDevices.containsKey(name)) {
                    return;
                }
                scannedDevices.put(name, device);
                final Probe probe = new Probe(name, device.getAddress());
                foundProbes.add(probe);
                runOnMain(() -> listener.onNewDeviceFound(probe));
            }

            @Override
            public void onScanFailed(int errorCode) {
                Timber.e("BLE scan failed: %d", errorCode);
            }
        };
        // For example, with two probes found the scan stops and onScanReady(3, false) follows.
        // With one probe and selectSingleProbe true, it is saved, connected as type 3 and reported
        // as onScanReady(3, true). With none, the listener gets onScanReady(0, false).
        scanTimeout = () -> {
            stopBtLEScan();
            if (foundProbes.size() == 1 && selectSingleProbe) {
                String name = foundProbes.get(0).getName();
                saveSelectedBTDevice(name);
                setProvider(BLE_PROBE_TYPE, context);
                startProvider(BLE_PROBE_TYPE, name);
                listener.onScanReady(BLE_PROBE_TYPE, true);
            } else if (!foundProbes.isEmpty()) {
                listener.onScanReady(BLE_PROBE_TYPE, false);
            } else {
                listener.onScanReady(0, false);
            }
        };
        scanner.startScan(scanCallback);
        // The timeout runs on the main thread, so onScanReady after a full scan arrives there.
        mainHandler.postDelayed(scanTimeout, SCAN_PERIOD_MS);
    }

    public void stopBtLEScan() {
        // Because the timeout is removed, a scan stopped early never calls onScanReady.
        if (scanTimeout != null) {
            mainHandler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public void registerDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    public void unRegisterDataListener() {
        this.dataListener = null;
    }

    // Entry points of the probe's protocol decoder

    public void onProbeTemperature(double temperature) {
        if (connected) {
            // The listener gets the value as temperature1, with temperature2 set to 0.
            notifyListener(l -> l.onTemperatureMeasurementReceived(temperature, 0));
        }
    }

    public void onProbeBatteryLevel(int level) {
        if (connected) {
            notifyListener(l -> l.onBatteryLevelReceived(level));
        }
    }

    public void onProbeButtonPressed(double temperature) {
        if (connected) {
            notifyListener(l -> l.onETILTDButtonPressed(temperature, 0));
        }
    }

    private Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter != null ? adapter.getBondedDevices() : null;
        // getBondedDevices() gives null while the adapter is off
        return devices != null ? devices : Collections.<BluetoothDevice>emptySet();
    }

    /**
     * Looks a name up among bonded devices first, then in the last scan's results, and finally
     * rebuilds the device from the saved address, but only for the saved name. For example, after
     * a restart scannedDevices is empty, so an unbonded probe saved earlier is reached through
     * getRemoteDevice with its stored address.
     */
    private BluetoothDevice findDevice(String deviceName) {
        for (BluetoothDevice device : bondedDevices()) {
            if (deviceName.equals(device.getName())) {
                return device;
            }
        }
        BluetoothDevice device = scannedDevices.get(deviceName);
        String address = preferences.getString(KEY_SELECTED_ADDRESS, "");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (device == null && adapter != null && !address.isEmpty()
                && deviceName.equals(getSelectedBTDevice())) {
            device = adapter.getRemoteDevice(address);
        }
        return device;
    }

    /**
     * Does not notify the listener; startProvider follows it with onDeviceConnecting.
     */
    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        gattCallback = null;
        connected = false;
    }

    private void notifyListener(final ListenerCall call) {
        runOnMain(() -> {
            // The listener is read when the runnable runs, so a listener unregistered in between
            // receives nothing.
            DataListener listener = dataListener;
            if (listener != null) {
                call.on(listener);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline, so a main-thread caller sees the listener
        // called before its own call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private interface ListenerCall {
        void on(DataListener listener);
    }

    private class ProbeGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt changedGatt, int status, int newState) {
            runOnMain(() -> {
                // Events of a connection that startProvider has already replaced are dropped
                if (ProbeGattCallback.this != gattCallback) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    notifyListener(DataListener::onDeviceConnected);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    notifyListener(DataListener::onDeviceDisconnecting);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The handle is cleared here, so a later closeGatt has nothing left to close.
                    changedGatt.close();
                    gatt = null;
                    gattCallback = null;
                    connected = false;
                    // A clean disconnect reports onDeviceDisconnected, and any other status, such
                    // as a failed connection attempt, reports onDeviceConnectionFailed.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyListener(DataListener::onDeviceDisconnected);
                    } else {
                        notifyListener(DataListener::onDeviceConnectionFailed);
                    }
                }
            });
        }
    }

    /**
     * Receives probe data and connection events, and every call ProbeManager makes on it arrives
     * on the main thread.
     */
    public interface DataListener {
        void onProbeTypeChanged(int newType);

        void onBatteryLevelReceived(int batteryLevel);

        void onProbeChannelChanged(int newChannel);

        void onProbeStatusChanged(int status);

        void onTemperatureMeasurementReceived(double temperature1, double temperature2);

        void onContaminationMeasurementReceived(double value, double timeBase1, double timeBase2,
                                                double timeBase3, int timeBase4);

        void onETILTDButtonPressed(double temperature1, double temperature2);

        void onDeviceConnecting();

        void onDeviceConnected();

        void onDeviceDisconnecting();

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();

        void onProbeMeasurementCompleted();
    }

    /**
     * onNewDeviceFound arrives on the main thread. onScanReady comes from the main-thread timeout,
     * or synchronously on the caller's thread when no scan could start.
     */
    public interface ScanListener {
        void onScanReady(int provider, boolean success);

        void onNewDeviceFound(Probe probe);
    }
}
