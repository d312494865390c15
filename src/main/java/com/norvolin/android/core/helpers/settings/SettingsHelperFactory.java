package com.norvolin.android.core.helpers.settings;

import android.content.Context;

/**
 * Hands out the one SettingsHelper of the running application.
 */
public final class SettingsHelperFactory {

    private static SettingsHelper instance;

    private SettingsHelperFactory() {
    }

    public static synchronized SettingsHelper getSettingsHelper(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (e.g. the next Robolectric test) gets a new helper
        if (instance == null || instance.getContext() != appContext) {
            instance = new SettingsHelper(appContext);
        }
        return instance;
    }
}
