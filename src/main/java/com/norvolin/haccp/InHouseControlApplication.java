/*
 * Application entry point: on creation it keeps itself as the shared instance, sets the logging
 * tag, initialises Joda-Time for Android and schedules the alarm that pushes measurements to the
 * server.
 */
package com.norvolin.haccp;

import app.util.logging.Logger;

import com.norvolin.android.core.BaseApplication;
import com.norvolin.haccp.utils.AlarmSchedulerHelper;

import net.danlew.android.joda.JodaTimeAndroid;

public class InHouseControlApplication extends BaseApplication {
    private static InHouseControlApplication instance;
    public static final String PREFERENCES = "Norvolin.InHouseControl";

    @Override
    public InHouseControlApplication getInstance() {
        return instance;
    }

    private void initLogger() {
        Logger.setTag("InHouseControl");
    }

    private void initPushService() {
        // start the alarm for pushing the measurements to the server
        AlarmSchedulerHelper alarmSchedulerHelper = new AlarmSchedulerHelper(getApplicationContext());
        alarmSchedulerHelper.schedulePushService();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;

        initLogger();

        // Loads Joda-Time's time zone data before any DateTime is created elsewhere in the app.
        JodaTimeAndroid.init(this);

        initPushService();
    }
}
