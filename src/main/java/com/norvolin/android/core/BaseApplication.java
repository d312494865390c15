package com.norvolin.android.core;

import android.app.Application;
import android.content.Context;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.norvolin.android.core.utils.ApplicationUpdateHelper;

import net.danlew.android.joda.JodaTimeAndroid;

import timber.log.Timber;

/**
 * Base application of the core layer: keeps the application context and sets up icons, logging
 * and the daily version check.
 */
public abstract class BaseApplication extends Application {
    private static Context appContext;

    public abstract BaseApplication getInstance();

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();

        Iconify.with(new FontAwesomeModule());

        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        // The version check computes its start time with Joda, which needs its zone data first.
        JodaTimeAndroid.init(this);
        new ApplicationUpdateHelper(this).scheduleDailyVersionCheck();
    }
}
