package com.norvolin.android.core.helpers.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Reads the connection settings and the device id from the default SharedPreferences.
 */
public class SettingsHelper {

    public static final String KEY_BASE_URL = "connection_base_url";
    public static final String KEY_UPDATE_URL = "connection_update_url";
    private static final String KEY_DEVICE_ID = "device_id";

    private final Context context;

    SettingsHelper(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A random UUID, created on the first call and kept from then on.
     */
    public String getDeviceId() {
        String deviceId = getPreferences().getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            getPreferences().edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The saved server URL ending in "/", or "" when none is set. Read on every call, so a URL
     * saved in the settings is seen at once.
     */
    public String getBaseUrl() {
        return getUrl(KEY_BASE_URL);
    }

    /**
     * The saved update download URL ending in "/", or "" when none is set.
     */
    public String getUpdateUrl() {
        return getUrl(KEY_UPDATE_URL);
    }

    private String getUrl(String key) {
        String url = getPreferences().getString(key, "").trim();
        if (!url.isEmpty() && !url.endsWith("/")) {
            url += "/";
        }
        return url;
    }
}
