/*
 * Turns reminder intents into notifications and follow-up actions, one intent at a time on a
 * background worker thread. An alarm sends ACTION_SCHEDULED_REMINDER with a serialized task. The
 * service re-reads today's cached task list and, if the task is not done, posts a notification
 * whose buttons send ACTION_REMINDER_EXECUTE or ACTION_SNOOZE_REMINDER back to this same service.
 * Snooze reschedules the reminder ten minutes ahead with a higher repeat count, and execute opens
 * the login, warning or target-group screen. ACTION_INIT_TODAY_REMINDERS clears today's reminders
 * and requests a fresh fetch.
 */
package com.norvolin.haccp.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.haccp.R;
import com.norvolin.haccp.activities.LoginActivity;
import com.norvolin.haccp.activities.SimpleWarningActivity;
import com.norvolin.haccp.activities.TargetGroupListActivity;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.models.InHouseControlUserGroup;
import com.norvolin.haccp.utils.AlarmSchedulerHelper;
import com.norvolin.haccp.utils.ObjectByteTransformer;

import java.io.IOException;
import java.util.List;

/**
 * Intents are handled sequentially on one worker thread, so the handlers below never run at the
 * same time as each other.
 */
public class ReminderService extends IntentService {

    private final String TAG = ReminderService.class.getSimpleName();
    public static final String ACTION_REMINDER_EXECUTE = "ACTION_REMINDER_EXECUTE";
    public static final String ACTION_SNOOZE_REMINDER = "ACTION_SNOOZE_REMINDER";
    public static final String ACTION_SCHEDULED_REMINDER = "ACTION_SCHEDULED_REMINDER";
    public static final String ACTION_INIT_TODAY_REMINDERS = "ACTION_INIT_TODAY_REMINDERS";
    /**
     * Number of times the reminder has already been snoozed; it is read with -1 as the default
     * when absent.
     */
    public static final String DATA_TIMES_REPEATED = "DATA_TIMES_REPEATED";
    /**
     * Holds the task as bytes from ObjectByteTransformer; getTask turns it back into a task.
     */
    public static final String DATA_TASK_AS_BYTES = "DATA_TASK_AS_BYTES";
    public static final String DATA_USER_ID = "DATA_USER_ID";
    /**
     * Used both to create the channel and to build each notification, so both must use the same
     * id.
     */
    private static final String NOTIF_CH_ID = "HACCP_NOTIF_CHANNEL";
    /**
     * Snooze is offered only while the repeat count is below this; e.g. a reminder first shown
     * with count 0 can be snoozed at counts 0 to 4, and count 5 hides the button.
     */
    private static final int SNOOZE_REPETITION_COUNT = 5;
    private static final int SNOOZE_INTERVAL_IN_MINUTES = 10;
    /**
     * These fields are set once in onCreate and reused for every notification.
     */
    private String reminderTitle;
    private String snoozeActionText;
    private String doTaskActionText;
    private NotificationManager mNotificationManager;
    private Bitmap largeIcon;


    public ReminderService() {
        super("ReminderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Resources resources = getResources();
        snoozeActionText = resources.getString(R.string.reminder_snooze);
        doTaskActionText = resources.getString(R.string.reminder_do_task);
        reminderTitle = resources.getString(R.string.title_activity_reminder);


        // The manager must exist before createNotificationChannel, which uses it.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // On Android 8.0 and later, notifications posted to NOTIF_CH_ID need this channel to exist
        // first.
        createNotificationChannel(resources.getString(R.string.title_task_reminder));

        // Decoded once so that each notification reuses the same bitmap.
        largeIcon = BitmapFactory.decodeResource(resources, R.drawable.notification_icon_large);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            InHouseControlTask task = getTask(intent);
            String action = intent.getAction();
            // Both extras default to -1, and a userId of -1 keeps the init branch from running
            // without a real user.
            int timesRepeated = intent.getIntExtra(DATA_TIMES_REPEATED, -1);
            int userId = intent.getIntExtra(DATA_USER_ID, -1);

            // Each task action needs a decoded task; if decoding failed, task is null and the
            // intent falls to the last branch.
            if (ACTION_SCHEDULED_REMINDER.equals(action) && task != null) {
                handleScheduledReminderAction(task, timesRepeated);
            } else if (ACTION_SNOOZE_REMINDER.equals(action) && task != null) {
                // The tapped notification is removed first, using the same tag and task id it was
                // posted with.
                cancelNotification(task.getId());
                handleSnoozeReminderAction(task, timesRepeated);
            } else if (ACTION_REMINDER_EXECUTE.equals(action) && task != null) {
                cancelNotification(task.getId());
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); //close the system dialog
                handleReminderExecuteAction(task);
            } else if (ACTION_INIT_TODAY_REMINDERS.equals(action) && userId != -1) {
                initTodayReminders(userId);
            } else {
                String errorMessage = "onHandleIntent() - Unsupported action:" + action;
            }
        }
    }

    /**
     * The tag and id must match those passed to notify in makeNotification, or nothing is removed.
     */
    private void cancelNotification(int uniqueId) {
        mNotificationManager.cancel("com.norvolin.haccp", uniqueId);
    }

    /**
     * Opens login when no user is signed in and a warning when the task belongs to none of the
     * user's groups. Otherwise it sets the matching task from the handler's today list as current
     * and opens the target group list; if the id is not in that list, nothing opens.
     */
    private void handleReminderExecuteAction(InHouseControlTask task) {
        InHouseAppHandler appHandler = InHouseAppHandler.getInstance();
        if (appHandler.getCurrentUser() == null) {
            showLoginActivity();
        } else {
            if (isTaskForUser(appHandler.getCurrentUser(), task)) {
                // Uses the handler's own task object rather than the deserialized copy, so the
                // screen works on the instance the app holds.
                InHouseControlTask appTask = findTodayTask(task.getId(), appHandler);
                if (appTask != null) {
                    appHandler.setCurrentTask(appTask);
                    showTasksTargetGroups();
                }
            } else {
                showWarningActivity();
            }
        }
    }

    /**
     * Reads today's cached tasks, cancels their alarms, and removes notifications for those with a
     * reminder, before asking for a new fetch for this user.
     */
    private void initTodayReminders(int userId) {
        AlarmSchedulerHelper alarmSchedulerHelper = new AlarmSchedulerHelper(getApplicationContext());
        List<InHouseControlTask> tasks = ResponseHelperFactory.getResponseHelper(getApplicationContext())
                .getList("InHouseControlFetchService.fetch.tasks.today", InHouseControlTask.class);
        alarmSchedulerHelper.cancelReminders(tasks);
        for (InHouseControlTask task : tasks) {
            if (task.getReminder() != null) {
                cancelNotification(task.getId());
            }
        }
        // The fetch is requested last, after every old reminder for the cached tasks has been
        // cleared.
        startFetchService(userId);
    }

    /**
     * The extras ask for tasks and today's tasks and pass the user id.
     */
    private void startFetchService(int currentUserId) {
        Intent intent = new Intent(getApplicationContext(), InHouseControlFetchService.class);
        intent.putExtra("InHouseControlFetchService.fetch.tasks", true);
        intent.putExtra("InHouseControlFetchService.fetch.tasks.today", true);
        intent.putExtra("currentUserId", currentUserId);
        getApplicationContext().startService(intent);
    }

    /**
     * Finds the task by id in today's cached list so that its latest state, such as done, is used;
     * returns null if it is no longer listed.
     */
    private InHouseControlTask refreshTaskData(int taskId) {
        List<InHouseControlTask> tasks = ResponseHelperFactory.getResponseHelper(getApplicationContext())
                .getList("InHouseControlFetchService.fetch.tasks.today", InHouseControlTask.class);
        for (InHouseControlTask taskFromList : tasks) {
            if (taskFromList.getId() == taskId) {
                return taskFromList;
            }
        }
        return null;
    }

    private void createNotificationChannel(String channelName) {
        // NotificationChannel exists only from API 26; on older versions the builder's own
        // settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIF_CH_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }


    /**
     * Sets the reminder time to now plus ten minutes, e.g. a tap at 14:05 UTC writes 14:15:00,
     * then schedules with the count plus one. Any exception, including a task with no reminder,
     * ends it without scheduling.
     */
    private void handleSnoozeReminderAction(InHouseControlTask task, int timesRepeated) {
        try {
            AlarmSchedulerHelper alarmSchedulerHelper = new AlarmSchedulerHelper(getApplicationContext());
            // Written in UTC, the zone InHouseControlTaskReminder.getDateTime() reads the time in.
            DateTime newDateTime = new DateTime(DateTimeZone.UTC).plusMinutes(SNOOZE_INTERVAL_IN_MINUTES);
            // The pattern has no offset, so the zone is fixed here too; seconds are kept and
            // milliseconds are dropped.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(DateTimeZone.UTC);
            task.getReminder().setTime(formatter.print(newDateTime));
            alarmSchedulerHelper.scheduleTaskReminder(task, timesRepeated + 1);
        } catch (Exception e) {
        }
    }

    /**
     * The task carried by the alarm may be stale, so the cached copy decides: no notification is
     * posted when the task is gone from today's list or is done.
     */
    private void handleScheduledReminderAction(InHouseControlTask task, int timesRepeated) {
        try {
            InHouseControlTask refreshedTask = refreshTaskData(task.getId());
            if (refreshedTask != null && !refreshedTask.isDone()) {
                // E.g. a count of 4 still shows snooze and a count of 5 does not; a missing count
                // (-1) also shows it.
                makeNotification(refreshedTask, timesRepeated < SNOOZE_REPETITION_COUNT, timesRepeated);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true at the first task group whose id is in the user's group id list, and false when
     * none match or the task has no groups.
     */
    private boolean isTaskForUser(InHouseControlMobileUser user, InHouseControlTask task) {
        boolean isForCurrentUser = false;
        List<Integer> currentUsersGroups = user.getUserGroups();
        List<InHouseControlUserGroup> taskUserGroups = task.getUserGroups();

        for (InHouseControlUserGroup taskGroup : taskUserGroups) {
            if (currentUsersGroups.contains(taskGroup.getId())) {
                isForCurrentUser = true;
                break;
            }
        }
        return isForCurrentUser;
    }

    /**
     * Searches the handler's today list by id in order and returns null when the id is absent.
     */
    private InHouseControlTask findTodayTask(int taskId, InHouseAppHandler appHandler) {

        List<InHouseControlTask> todayTasks = appHandler.getTodayTasks();

        for (InHouseControlTask todayTask : todayTasks) {
            if (taskId == todayTask.getId()) {
                return todayTask;
            }
        }
        return null;
    }

    /**
     * Posted under a fixed tag with the task id as the id, so a later reminder for the same task
     * replaces the earlier one.
     */
    private void makeNotification(InHouseControlTask task, boolean canSnooze, int timesRepeated) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIF_CH_ID);

        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(reminderTitle);
        builder.setContentText(task.getName());
        // Waits one second, then vibrates for one second.
        builder.setVibrate(new long[]{1000L, 1000L});
        builder.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI);
        builder.setAutoCancel(true);
        // Re-posting under the same tag and id updates the notification without sounding or
        // vibrating again.
        builder.setOnlyAlertOnce(true);

        addNotificationActions(builder, task, canSnooze, timesRepeated);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Set on the built notification so that swiping and clear-all do not remove it; it goes
        // away on tap through auto-cancel or through cancelNotification.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        notificationManager.notify("com.norvolin.haccp", task.getId(), notification);
    }

    /**
     * The do-task button and a tap on the body share one pending intent for
     * ACTION_REMINDER_EXECUTE, and snooze is added only when allowed. If serializing the task
     * throws IOException, the remaining actions are skipped.
     */
    private void addNotificationActions(NotificationCompat.Builder builder, InHouseControlTask task,
                                        boolean canSnooze, int timesRepeated) {
        try {
            Intent actionIntent = new Intent(getApplicationContext(), ReminderService.class);
            actionIntent.setAction(ACTION_REMINDER_EXECUTE);
            actionIntent.putExtra(DATA_TASK_AS_BYTES, ObjectByteTransformer.convertToBytes(task));
            // A request code taken from the current time keeps each execute intent distinct, and
            // FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), actionIntent, PendingIntent.FLAG_ONE_SHOT);
            builder.addAction(0, doTaskActionText, pendingIntent);
            builder.setContentIntent(pendingIntent);

            if (canSnooze) {
                PendingIntent snoozeIntent = getSnoozeIntent(task, timesRepeated);
                builder.addAction(0, snoozeActionText, snoozeIntent);
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Carries the current count unchanged, since the snooze handler adds one. The task id request
     * code with FLAG_CANCEL_CURRENT means a newer snooze intent for the same task replaces and
     * disables the older one.
     */
    private PendingIntent getSnoozeIntent(InHouseControlTask task, int timesRepeated) throws IOException {
        Context context = getApplicationContext();
        Intent scheduleReminderIntent = new Intent(context, ReminderService.class);
        scheduleReminderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        scheduleReminderIntent.setAction(ACTION_SNOOZE_REMINDER);
        scheduleReminderIntent.putExtra(DATA_TIMES_REPEATED, timesRepeated);
        scheduleReminderIntent.putExtra(DATA_TASK_AS_BYTES, ObjectByteTransformer.convertToBytes(task));

        return PendingIntent.getService(context, task.getId(), scheduleReminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void showWarningActivity() {
        Intent intent = new Intent(this, SimpleWarningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("WARNING_MSG", getApplicationContext().getResources().getString(R.string.warn_other_users_task));
        startActivity(intent);
    }

    private void showTasksTargetGroups() {
        Intent intent = new Intent(this, TargetGroupListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Returns null when the extra is missing or cannot be turned back into a task, and
     * onHandleIntent treats null as an unsupported request.
     */
    private InHouseControlTask getTask(Intent intent) {
        if (intent.hasExtra(DATA_TASK_AS_BYTES)) {
            try {
                return (InHouseControlTask) ObjectByteTransformer.convertFromBytes(intent.getByteArrayExtra(DATA_TASK_AS_BYTES));
            } catch (Exception e) {
                String errorMessage = "Could not parse task from intent. " + e.getMessage();
            }
        }
        return null;
    }

}
