package com.norvolin.android.core.devices;

import android.content.Context;

/**
 * Keeps the one ProbeManager of the application.
 */
public class ProbeManagerFactory {
    private static ProbeManager manager;

    private ProbeManagerFactory() {
    }

    public static synchronized ProbeManager getManager(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (a fresh process, or a new test) gets a new manager.
        if (manager == null || manager.getContext() != appContext) {
            manager = new ProbeManager(appContext);
        }
        return manager;
    }
}
