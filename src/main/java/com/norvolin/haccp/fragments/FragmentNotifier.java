/*
 * Callbacks through which a probe's temperature, battery level, button presses and loss of the
 * probe reach a fragment.
 */
package com.norvolin.haccp.fragments;

interface FragmentNotifier {
    void updateTemperature(double temperature);

    void notifyBatteryLevel(int batteryLevel);

    void notifyProbeButtonPressed(double temperature);

    void notifyUnavailableProbe();
}
