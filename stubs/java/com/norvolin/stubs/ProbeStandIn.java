package com.norvolin.stubs;

import com.norvolin.android.core.devices.ProbeManager;

/**
 * Stands in for the Bluetooth temperature probe, a device that is not rebuilt. It hands readings,
 * battery levels and button presses to the ProbeManager entry points that the probe's protocol
 * decoder calls; they reach the app only while a provider is connected.
 */
public class ProbeStandIn {
    private final ProbeManager manager;

    public ProbeStandIn(ProbeManager manager) {
        this.manager = manager;
    }

    public void sendTemperature(double temperature) {
        manager.onProbeTemperature(temperature);
    }

    public void sendBatteryLevel(int level) {
        manager.onProbeBatteryLevel(level);
    }

    public void pressButton(double temperature) {
        manager.onProbeButtonPressed(temperature);
    }
}
