/*
 * Checks that both the boot-completed broadcast and the package-replaced broadcast put back the
 * same reminder alarms that the task fetch scheduled. The test logs in, fetches tasks and records
 * each reminder alarm's request code and trigger time. Then, for each action, it cancels every
 * scheduled alarm, calls TestSupport.resetSingletons, sends the broadcast and idles the main
 * looper. The reminders found afterwards must match the recorded ones exactly, and no alarm may be
 * left with ACTION_INIT_TODAY_REMINDERS. Each test starts a fresh backend and stops it again
 * afterwards.
 */
package com.norvolin.haccp.services.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.services.ReminderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashMap;
import java.util.Map;

/** The boot receiver sets today's stored reminders again. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final AlarmManager alarmManager =
            (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);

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
    public void bootAndPackageReplacedSetStoredRemindersAgain() {
        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
        Map<Integer, Long> fetched = reminders();
        // The fetched data is expected to give exactly two reminder alarms; a smaller count would
        // make the later equality check prove little.
        assertEquals(2, fetched.size());

        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            ShadowAlarmManager shadow = shadowOf(alarmManager);
            // Every alarm is cancelled first, so any reminder found after the broadcast can only
            // have been set by handling that broadcast.
            for (ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
                alarmManager.cancel(alarm.operation);
            }
            TestSupport.resetSingletons();
            TestSupport.app().sendBroadcast(new Intent(action));
            // Runs the work queued on the main looper, so the broadcast is handled before the
            // alarms are read.
            TestSupport.idleMainLooper();

            // Map equality needs the same request codes with the same trigger times, so an alarm
            // set again at a shifted time fails here.
            assertEquals(fetched, reminders());
            for (ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
                assertFalse(ReminderService.ACTION_INIT_TODAY_REMINDERS.equals(
                        shadowOf(alarm.operation).getSavedIntent().getAction()));
            }
        }
    }

    /**
     * Keys each scheduled-reminder alarm by its PendingIntent request code; alarms with other
     * actions are left out.
     */
    private Map<Integer, Long> reminders() {
        Map<Integer, Long> reminders = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (ReminderService.ACTION_SCHEDULED_REMINDER.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // If two alarms share a request code, the one listed later overwrites the earlier
                // in the map.
                reminders.put(shadowOf(alarm.operation).getRequestCode(), alarm.triggerAtTime);
            }
        }
        return reminders;
    }
}
