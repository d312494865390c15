/*
 * Checks two merge rules on tasks that Gson builds from JSON. mergeDoneTargets copies targets that
 * were done today from a stored task into a fetched one. Task lists are synchronised by replacing
 * a task with the first one that has the same id, both through ListUtils and through
 * InHouseAppHandler when today's and all tasks are set. The clock is pinned to noon of the current
 * day, so timestamps built from today fall on the day the merge code compares against.
 */
package com.norvolin.haccp.application.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Merge of stored done targets into fetched tasks, and task list synchronisation by id. */
@RunWith(RobolectricTestRunner.class)
public class MergeRulesTest {
    /**
     * Written in the same day-month-year pattern as the target timestamps, so "today 09:00"
     * strings parse to this day.
     */
    private String today;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Pinning to noon keeps 09:00 to 11:00 of today in the past and makes every new DateTime
        // in the test read the same instant.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTimeAtStartOfDay().plusHours(12).getMillis());
        today = new DateTime().toString("dd-MM-yyyy");
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void storedTargetsDoneTodayReplaceOlderFetchedOnes() {
        // Fetched group 100: target 1001 was done today at 10:00, and target 1000 is bare with no
        // status.
        InHouseControlTask fetched = task("{'id':100,'targets':[" + target(1001, today + " 10:00", "new") + ",{'id':1000}]}");
        // Stored group 100 has both targets done at 09:00; group 999 holds another target with id
        // 1000, which must not reach group 100.
        InHouseControlTask stored = task("{'id':100,'targets':[" + target(1000, today + " 09:00", "4") + ","
                + target(1001, today + " 09:00", "old") + "]},{'id':999,'targets':[" + target(1000, today + " 11:00", "x") + "]}");
        // True means something was merged. Bare target 1000 takes the stored "4", while 1001 keeps
        // "new" because its 10:00 timestamp is later than the stored 09:00.
        assertTrue(fetched.mergeDoneTargets(stored));
        assertEquals("4", value(fetched, 1000));
        assertEquals("new", value(fetched, 1001));

        String yesterday = new DateTime().minusDays(1).toString("dd-MM-yyyy");
        InHouseControlTask fresh = task("{'id':100,'targets':[{'id':1000}]}");
        // A target that was stored as done yesterday is not merged: the call returns false, and
        // the fetched target stays not done.
        assertFalse(fresh.mergeDoneTargets(task("{'id':100,'targets':[" + target(1000, yesterday + " 09:00", "4") + "]}")));
        assertFalse(fresh.getTargetGroups().get(0).getTargets().get(0).isDone());
    }

    @Test
    public void synchronizedListsReplaceTheFirstTaskWithTheSameId() {
        // An empty groups string yields tasks with no target groups; only the ids set below tell
        // them apart.
        InHouseControlTask t1 = task(""), t2 = task(""), t2b = task(""), t2new = task(""), t3 = task("");
        t1.setId(1);
        t2.setId(2);
        t2b.setId(2);
        t2new.setId(2);
        t3.setId(3);
        List<InHouseControlTask> list = Arrays.asList(t1, t2, t2b);
        // Only the first task with id 2 is replaced, and t2b stays. The assertSame below shows
        // that the input list itself is not changed.
        assertEquals(Arrays.asList(t1, t2new, t2b), ListUtils.INSTANCE.getSynchronizedTaskList(t2new, list));
        assertSame(t2, list.get(1));
        // With no task of id 3 in the list, the result equals the input.
        assertEquals(list, ListUtils.INSTANCE.getSynchronizedTaskList(t3, list));

        InHouseAppHandler handler = InHouseAppHandler.getInstance();
        // User group 1 matches the user group that the task helper puts on every task.
        handler.setCurrentUser(new Gson().fromJson("{'userGroups':[1]}", InHouseControlMobileUser.class));
        handler.setTodayTasks(Arrays.asList(t2new));
        // Setting all tasks after today's tasks replaces t2 with today's t2new, which shares its
        // id.
        handler.setAllTasks(Arrays.asList(t1, t2, t3));
        assertEquals(Arrays.asList(t1, t2new, t3), handler.getAllTasks());
    }

    /**
     * Builds the JSON of a target with status 1, the given timestamp and the given string value.
     */
    private static String target(int id, String timestamp, String value) {
        return "{'id':" + id + ",'status':1,'datetimestamp':'" + timestamp + "','value':'" + value + "'}";
    }

    /**
     * Wraps the target group JSON in a task with id 10 and user group 1.
     */
    private static InHouseControlTask task(String groups) {
        return new Gson().fromJson("{'id':10,'userGroups':[{'id':1}],'targetGroups':[" + groups + "]}", InHouseControlTask.class);
    }

    /**
     * Searches only the first target group, and returns null when no target has that id.
     */
    private static String value(InHouseControlTask task, int id) {
        for (InHouseControlTarget target : task.getTargetGroups().get(0).getTargets()) {
            if (target.getId() == id) {
                return target.getValue();
            }
        }
        return null;
    }
}
