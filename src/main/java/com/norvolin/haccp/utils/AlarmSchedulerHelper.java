/*
 * Sets alarms with the system AlarmManager that start services: a repeating wake-up alarm for
 * InHouseControlPushService and one exact alarm per task reminder, which starts ReminderService
 * with the task serialized to bytes. Each reminder's PendingIntent uses the task id as request
 * code, so scheduling a task again replaces its alarm, and cancelReminder rebuilds the same
 * PendingIntent to remove it.
 */
package com.norvolin.haccp.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.services.InHouseControlPushService;
import com.norvolin.haccp.services.ReminderService;

import org.joda.time.DateTime;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

/**
 * Schedules the alarms for the periodic push of queued measurements and for the task reminders.
 */
public class AlarmSchedulerHelper {
    /**
     * Distinct from each other; reminder PendingIntents use task ids as their request code
     * instead.
     */
    private static final int PUSH_SERVICE_REQUEST_CODE = -1001;
    private static final int INIT_TODAY_REMINDERS_REQUEST_CODE = -1002;
    private static final long PUSH_SERVICE_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private final Context context;
    private final AlarmManager alarmManager;

    public AlarmSchedulerHelper(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Same request code, action and component for scheduling and cancelling, so both address the
     * same PendingIntent. Extras do not take part in that match.
     */
    private Intent getReminderIntent() {
        Intent intent = new Intent(context, ReminderService.class);
        intent.setAction(ReminderService.ACTION_SCHEDULED_REMINDER);
        return intent;
    }

    public void schedulePushService() {
        Intent intent = new Intent(context, InHouseControlPushService.class);
        // With the same request code and intent, FLAG_UPDATE_CURRENT reuses one PendingIntent, so
        // calling this again replaces the existing repeating alarm rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getService(context, PUSH_SERVICE_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The first run comes one interval (15 minutes) from now on the elapsed-time clock, then
        // every 15 minutes; this clock ignores wall-clock changes and the alarm wakes the device.
        // Repeating alarms may be delivered inexactly on newer Android versions.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PUSH_SERVICE_INTERVAL,
                PUSH_SERVICE_INTERVAL,
                pendingIntent);
    }

    /**
     * Schedules the reminders of the given tasks. With a user (userId != -1) the reminders are
     * also set up again at 00:01 of the next day.
     */
    public void scheduleTaskReminders(int userId, List<InHouseControlTask> tasks) {
        // Tasks without a reminder are skipped; each scheduled one starts with timesRepeated 0.
        for (InHouseControlTask task : tasks) {
            if (task.hasReminder()) {
                scheduleTaskReminder(task, 0);
            }
        }

        if (userId != -1) {
            Intent intent = new Intent(context, ReminderService.class);
            intent.setAction(ReminderService.ACTION_INIT_TODAY_REMINDERS);
            intent.putExtra(ReminderService.DATA_USER_ID, userId);
            PendingIntent pendingIntent = PendingIntent.getService(context, INIT_TODAY_REMINDERS_REQUEST_CODE,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Example: at 14:30 on any day this gives 00:01 of the following day, in the default
            // time zone.
            DateTime nextDay = new DateTime().plusDays(1).withTimeAtStartOfDay().plusMinutes(1);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextDay.getMillis(), pendingIntent);
        }
    }

    public void scheduleTaskReminder(InHouseControlTask task, int timesRepeated) {
        try {
            Intent intent = getReminderIntent();
            // The whole task is put into the intent as bytes; if serializing fails, the
            // IOException catch logs it and only this task's reminder is not set.
            intent.putExtra(ReminderService.DATA_TASK_AS_BYTES, ObjectByteTransformer.convertToBytes(task));
            intent.putExtra(ReminderService.DATA_TIMES_REPEATED, timesRepeated);
            // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent, so a
            // rescheduled task carries its new data and repeat count.
            PendingIntent pendingIntent = PendingIntent.getService(context, task.getId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Fires at the reminder's wall-clock time; a time already past fires at once.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, task.getReminder().getDateTime().getMillis(), pendingIntent);
        } catch (IOException e) {
            Timber.e(e, "Could not schedule the reminder of task %d", task.getId());
        }
    }

    public void cancelReminders(List<InHouseControlTask> tasks) {
        for (InHouseControlTask task : tasks) {
            if (task.hasReminder()) {
                cancelReminder(task);
            }
        }
    }

    public void cancelReminder(InHouseControlTask task) {
        // With the task id as request code this matches the PendingIntent that
        // scheduleTaskReminder made, so only that task's alarm is cancelled; the push and next-day
        // alarms are left as they are.
        PendingIntent pendingIntent = PendingIntent.getService(context, task.getId(), getReminderIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
