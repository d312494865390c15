/*
 * Tests task reminders: the alarms registered with AlarmManager, the notifications they post and
 * the intents behind the notification actions, all read back through Robolectric shadows. Each
 * test logs in and fetches tasks, which schedules the reminders. It then fires an alarm by running
 * the intent saved in its PendingIntent as a service, instead of waiting for time to pass. The
 * Java and Joda default zones are switched to one fixed zone and the clock is pinned to 09:00, so
 * scheduled times compare as exact millis; tearDown puts the zones and the clock back.
 */
package com.norvolin.haccp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.RequestBuilder;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.activities.LoginActivity;
import com.norvolin.haccp.activities.SimpleWarningActivity;
import com.norvolin.haccp.activities.TargetActivity;
import com.norvolin.haccp.activities.TargetGroupListActivity;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Objects;
import java.util.TimeZone;

/** Task reminders: alarms, notifications and their actions, the daily re-initialisation. */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {
    /**
     * The defaults from before the test, which tearDown restores so other tests keep their zones.
     */
    private TimeZone zone;
    private DateTimeZone jodaZone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
        // The Java and Joda zone defaults are kept apart, so both must be set for DateTime values
        // to match the alarm times.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kolkata"));
        // At 09:00 the 13:30 and 16:00 reminders still lie ahead, and a snooze lands on an exact
        // 09:10.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(9, 0, 0, 0).getMillis());
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
        DateTimeUtils.setCurrentMillisSystem();
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    @Test
    public void pushAlarmSetAtStartRunsThePushService() {
        // The push alarm has no action, and request code 0 matches it whatever its code is.
        ScheduledAlarm push = alarm(null, 0);
        assertEquals(InHouseControlPushService.class.getName(),
                shadowOf(push.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, push.interval);
        RequestBuilder builder = new RequestBuilder(TestSupport.app());
        // Queues one device request, which running the push service must send to the backend.
        builder.addRequestToQueue(builder.buildPost(new AndroidDevice("d1", "m", "15", "1.13.1", 1),
                "", "rest/v2/mobile/devices"));
        fire(push);
        assertEquals(1, TestSupport.backend.devices().size());
    }

    @Test
    public void fetchedReminderNotifiesWithDoTaskAndSnoozeUntilRepeatedFiveTimes() {
        // Reminder alarms use the task id as request code: task 10 fires at 13:30 and task 12 at
        // 16:00.
        assertEquals(new DateTime().withTime(13, 30, 0, 0).getMillis(), reminderAlarm(10).triggerAtTime);
        assertEquals(new DateTime().withTime(16, 0, 0, 0).getMillis(), reminderAlarm(12).triggerAtTime);

        fire(reminderAlarm(10));
        Notification notification = notification(10);
        assertEquals("Fridge temperatures", shadowOf(notification).getContentText());
        assertEquals(2, notification.actions.length);
        assertEquals("Do task", notification.actions[0].title.toString());
        assertEquals("Snooze", notification.actions[1].title.toString());

        Intent repeated = shadowOf(reminderAlarm(12).operation).getSavedIntent();
        // With the repeat count set to 5, the notification carries only one action instead of two.
        repeated.putExtra(ReminderService.DATA_TIMES_REPEATED, 5);
        TestSupport.runService(repeated);
        assertEquals(1, notification(12).actions.length);
    }

    @Test
    public void doTaskOpensTargetGroupsLoginOrWarning() {
        InHouseAppHandler handler = InHouseAppHandler.getInstance();
        fire(reminderAlarm(10));
        // The intent behind the "Do task" action, replayed below in three login states.
        Intent doTask = shadowOf(notification(10).actions[0].actionIntent).getSavedIntent();

        TestSupport.runService(doTask);
        assertEquals(TargetGroupListActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(10, handler.getCurrentTask().getId());
        // Handling the action removes the notification for the task.
        assertNull(notification(10));

        // Resetting the handler clears the login, so the same action sends the user to the login
        // screen.
        handler.init();
        TestSupport.runService(doTask);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        // A user who does not own task 10 gets a warning screen instead of the task.
        TestSupport.fetchUsersAndLogIn("5678");
        TestSupport.runService(doTask);
        Intent warning = nextActivity();
        assertEquals(SimpleWarningActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals("This task belongs to another user.", warning.getStringExtra("WARNING_MSG"));
    }

    @Test
    public void snoozeRemindsTenMinutesLaterWithOneMoreRepetition() {
        fire(reminderAlarm(10));
        TestSupport.runService(shadowOf(notification(10).actions[1].actionIntent).getSavedIntent());

        ScheduledAlarm snoozed = reminderAlarm(10);
        // A snooze reschedules the reminder for 10 minutes after now, 09:00 plus 10 minutes, with
        // its repeat count raised from 0 to 1.
        assertEquals(new DateTime().withTime(9, 10, 0, 0).getMillis(), snoozed.triggerAtTime);
        assertEquals(1, shadowOf(snoozed.operation).getSavedIntent()
                .getIntExtra(ReminderService.DATA_TIMES_REPEATED, -1));
        assertNull(notification(10));
    }

    @Test
    public void initTodayRemindersCancelsAndFetchesAgain() {
        fire(reminderAlarm(10));
        // The daily re-initialisation alarm is set for one minute past midnight on the next day.
        ScheduledAlarm init = alarm(ReminderService.ACTION_INIT_TODAY_REMINDERS, 0);
        assertEquals(new DateTime().plusDays(1).withTime(0, 1, 0, 0).getMillis(), init.triggerAtTime);

        TestSupport.runService(shadowOf(init.operation).getSavedIntent());
        assertNull(reminderAlarm(10));
        assertNull(reminderAlarm(12));
        assertNull(notification(10));
        // Peeking leaves the fetch intent queued, so runStartedServices can still run it and
        // schedule the reminders again.
        Intent fetch = shadowOf(TestSupport.app()).peekNextStartedService();
        assertEquals(InHouseControlFetchService.class.getName(), fetch.getComponent().getClassName());
        assertEquals(1, fetch.getIntExtra("currentUserId", -1));

        TestSupport.runStartedServices();
        assertNotNull(reminderAlarm(10));
    }

    @Test
    public void measurementCompletingTheTaskCancelsItsReminder() {
        fire(reminderAlarm(12));
        // Kept so the reminder can be replayed after the task is done.
        Intent reminder = shadowOf(reminderAlarm(12).operation).getSavedIntent();
        assertNotNull(notification(12));

        InHouseAppHandler handler = InHouseAppHandler.getInstance();
        InHouseControlTask task = null;
        for (InHouseControlTask today : handler.getTodayTasks()) {
            // Keeps the last of today's tasks with id 12.
            task = today.getId() == 12 ? today : task;
        }
        handler.setCurrentTask(task);
        handler.setCurrentTargetGroup(task.getTargetGroups().get(0));
        handler.setCurrentTarget(task.getTargetGroups().get(0).getTargets().get(0));
        TargetActivity activity = Robolectric.buildActivity(TargetActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.measurement_manual_result_editbox)).setText("3");
        activity.findViewById(R.id.measurement_keyboard_btn).performClick();
        TestSupport.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        TestSupport.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertNull(reminderAlarm(12));
        assertNull(notification(12));
        // Replaying the old reminder posts nothing, because the task is done.
        TestSupport.runService(reminder);
        assertNull(notification(12));
    }

    private static ScheduledAlarm reminderAlarm(int taskId) {
        return alarm(ReminderService.ACTION_SCHEDULED_REMINDER, taskId);
    }

    /**
     * Returns the first alarm whose action equals the given one, where null matches null, and
     * whose request code matches; 0 matches any code, and null comes back when nothing matches.
     */
    private static ScheduledAlarm alarm(String action, int requestCode) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) TestSupport.app()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (Objects.equals(action, shadowOf(alarm.operation).getSavedIntent().getAction())
                    && (requestCode == 0 || shadowOf(alarm.operation).getRequestCode() == requestCode)) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Runs the alarm's saved intent as a service, as if the alarm had gone off.
     */
    private static void fire(ScheduledAlarm alarm) {
        TestSupport.runService(shadowOf(alarm.operation).getSavedIntent());
    }

    /**
     * Notifications are tagged with the package name and keyed by task id; this returns null when
     * none is posted.
     */
    private static Notification notification(int taskId) {
        NotificationManager manager = (NotificationManager) TestSupport.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification("com.norvolin.haccp", taskId);
    }

    /**
     * Takes the next started activity off the queue, so each call sees a newer start.
     */
    private static Intent nextActivity() {
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }
}
