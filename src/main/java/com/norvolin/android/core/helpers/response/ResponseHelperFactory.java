package com.norvolin.android.core.helpers.response;

import android.content.Context;

/**
 * Hands out the one ResponseHelper of the running application.
 */
public final class ResponseHelperFactory {

    private static ResponseHelper instance;

    private ResponseHelperFactory() {
    }

    public static synchronized ResponseHelper getResponseHelper(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (e.g. the next Robolectric test) gets a new helper
        if (instance == null || instance.getContext() != appContext) {
            instance = new ResponseHelper(appContext);
        }
        return instance;
    }
}
