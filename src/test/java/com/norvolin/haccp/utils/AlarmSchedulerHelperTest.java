/*
 * Checks that scheduling skips a task whose reminder is null. After login and task fetch, the test
 * cancels the reminders of today's tasks and expects no reminder alarm to remain. It then clears
 * the first task's reminder, schedules again, and expects exactly one reminder alarm. The expected
 * counts therefore depend on the backend data giving today's remaining tasks one reminder between
 * them.
 */
package com.norvolin.haccp.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.services.ReminderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** Only tasks with a reminder get a reminder alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerHelperTest {
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    @Test
    public void tasksWithoutReminderAreSkipped() {
        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
        List<InHouseControlTask> tasks = InHouseAppHandler.getInstance().getTodayTasks();
        AlarmSchedulerHelper helper = new AlarmSchedulerHelper(TestSupport.app());
        // Clears the alarms that the fetch itself scheduled, so the later count reflects only the
        // scheduleTaskReminders call.
        helper.cancelReminders(tasks);
        assertEquals(0, reminderAlarms());

        // Changes the task object in the list returned by getTodayTasks; the helper reads the same
        // objects.
        tasks.get(0).setReminder(null);
        helper.scheduleTaskReminders(-1, tasks);
        assertEquals(1, reminderAlarms());
    }

    /**
     * Counts only alarms whose saved intent has ACTION_SCHEDULED_REMINDER, so other alarms the app
     * schedules do not change the result.
     */
    private static int reminderAlarms() {
        int count = 0;
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) TestSupport.app()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (ReminderService.ACTION_SCHEDULED_REMINDER.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                count++;
            }
        }
        return count;
    }
}
