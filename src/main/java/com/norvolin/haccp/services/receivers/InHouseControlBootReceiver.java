/*
 * Re-arms today's task reminders after the device boots or the app package is replaced, since
 * scheduled alarms do not survive a reboot. It reads today's tasks from the cached response and
 * passes them, with -1 as the first argument, to AlarmSchedulerHelper.
 */
package com.norvolin.haccp.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.logging.Logger;

import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.utils.AlarmSchedulerHelper;

public class InHouseControlBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("BootReceiver - HACCP");
        // A null intent, action or context ends the call without scheduling.
        if (intent != null && intent.getAction() != null && context != null) {
            ResponseHelper responseHelper = ResponseHelperFactory.getResponseHelper(context);
            AlarmSchedulerHelper alarmSchedulerHelper = new AlarmSchedulerHelper(context);
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                    intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                alarmSchedulerHelper.scheduleTaskReminders(-1,
                        responseHelper
                                .getList("InHouseControlFetchService.fetch.tasks.today", InHouseControlTask.class));
            }
        }
    }
}
