package com.norvolin.android.core.models;

/**
 * The device and app version a user logged in with, as sent to the backend.
 */
public class AndroidDevice {

    private String deviceId;
    private String model;
    private String osVersion;
    private String appVersion;
    private int userId;

    public AndroidDevice() {
    }

    public AndroidDevice(String deviceId, String model, String osVersion, String appVersion, int userId) {
        this.deviceId = deviceId;
        this.model = model;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.userId = userId;
    }
}
