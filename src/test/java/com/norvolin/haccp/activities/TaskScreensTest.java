/*
 * Drives the task list and target group list screens under Robolectric and checks which rows they
 * show, how search narrows them and what a tap selects and starts. Each test starts from reset
 * singletons, a running backend, a PIN login and fetched tasks. Rows are read through rows, which
 * lays out the RecyclerView through row so view holders exist. Search types into the toolbar
 * SearchView. The handler singleton is the shared state: the screens read the current task from
 * it, and taps write the new selection back into it.
 */
package com.norvolin.haccp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Task and target group lists: order, search, done counts and taps. */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {

    /**
     * Taken right after the reset, so it is the same fresh instance the activities read from and
     * write to.
     */
    private InHouseAppHandler handler;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        handler = InHouseAppHandler.getInstance();
        // The backend must be running before the user and task fetches below, and the login must
        // come before tasks are fetched.
        TestSupport.startBackend();
        TestSupport.fetchUsersAndLogIn("2468");
        TestSupport.fetchTasks();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    @Test
    public void taskListsSortFilterAndOpenTheTappedTask() {
        // The day extra lists only today's two tasks, while the year extra below lists all four in
        // alphabetical order.
        Activity today = start(MainActivity.EXTRA_DAY);
        assertEquals(Arrays.asList("Fridge temperatures", "Goods receipt"), rows(today, R.id.rvTasks, R.id.title));
        Activity all = start(MainActivity.EXTRA_YEAR);
        List<String> sorted = Arrays.asList("Fridge temperatures", "Goods receipt",
                "Monthly dishwasher check", "Weekly cleaning check");
        assertEquals(sorted, rows(all, R.id.rvTasks, R.id.title));

        // The filter ignores case: "CHECK" keeps the two names containing "check", which are
        // positions 2 and 3 of the sorted list.
        search(all, "CHECK");
        assertEquals(sorted.subList(2, 4), rows(all, R.id.rvTasks, R.id.title));
        search(all, "");
        assertEquals(sorted, rows(all, R.id.rvTasks, R.id.title));
        // After this query only "Weekly cleaning check" is left, so adapter position 0 is that
        // task.
        search(all, "cLeAn");

        // Task rows react to a click on their inner layout view rather than on the row itself.
        row(all, R.id.rvTasks, 0).findViewById(R.id.layout).performClick();
        assertEquals(TargetGroupListActivity.class.getName(),
                shadowOf(all).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Weekly cleaning check", handler.getCurrentTask().getName());
    }

    @Test
    public void targetGroupsShowDoneOverTotalFilterAndOpenTheirTargets() {
        InHouseControlTask task = task("Monthly dishwasher check");
        // Gives the first target of the second group status 2; the counts below expect exactly one
        // group to report its single target done.
        task.getTargetGroups().get(1).getTargets().get(0).setStatus(2);
        handler.setCurrentTask(task);
        Activity groups = Robolectric.buildActivity(TargetGroupListActivity.class).setup().get();
        // Runs the list updates that were posted to the main looper, so the adapter holds the
        // groups before the rows are read.
        TestSupport.idleMainLooper();
        assertEquals(Arrays.asList("Rinse temperature", "Water samples"), rows(groups, R.id.rvTargetGroups, R.id.title));
        assertEquals(Arrays.asList("0 / 1", "1 / 1"), rows(groups, R.id.rvTargetGroups, R.id.extra_info));

        search(groups, "WATER");
        assertEquals(Arrays.asList("Water samples"), rows(groups, R.id.rvTargetGroups, R.id.title));
        // Group rows, unlike task rows, are clicked on the item view itself.
        row(groups, R.id.rvTargetGroups, 0).performClick();
        assertEquals(TargetListActivity.class.getName(),
                shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
        assertEquals(131, handler.getCurrentTargetGroup().getId());
    }

    /**
     * Builds the task list with one boolean extra and idles the looper, so the returned activity
     * already has its rows bound.
     */
    private Activity start(String extra) {
        Intent intent = new Intent(TestSupport.app(), TaskListActivity.class).putExtra(extra, true);
        Activity activity = Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
        TestSupport.idleMainLooper();
        return activity;
    }

    /**
     * Looks a task up by exact name among all tasks and fails the test with that name if none
     * matches.
     */
    private InHouseControlTask task(String name) {
        for (InHouseControlTask task : handler.getAllTasks()) {
            if (task.getName().equals(name)) return task;
        }
        throw new AssertionError(name);
    }

    private static void search(Activity activity, String text) {
        // Advances the main looper clock by 100 ms, so delayed main-thread work posted so far runs
        // before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        SearchView searchView = (SearchView) bar.getMenu()
                .findItem(R.id.action_search).getActionView();
        // Passing false only changes the query text without submitting it, so filtering must
        // follow the text change alone.
        searchView.setQuery(text, false);
        TestSupport.idleMainLooper();
    }

    /**
     * Measures the list and lays it out in a fixed 480 by 1600 area so holders get bound; a
     * position outside that area has no holder, and the call then fails.
     */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Collects, row by row and in the given id order, the text of every listed view found in the
     * row, skipping ids the row lacks.
     */
    static List<String> rows(Activity activity, int listId, int... textIds) {
        RecyclerView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            for (int textId : textIds) {
                TextView text = row(activity, listId, i).findViewById(textId);
                if (text != null) texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
