package com.norvolin.android.core.models;

/**
 * A Bluetooth probe as seen in a scan or among the bonded devices.
 */
public class Probe {
    private final String name;
    private final String address;

    public Probe(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
