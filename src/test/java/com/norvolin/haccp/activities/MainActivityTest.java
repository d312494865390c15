package com.norvolin.haccp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvolin.android.core.services.ApplicationUpdateService;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.services.InHouseControlFetchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: the today and all task buttons and logging out with back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        TestSupport.fetchUsersAndLogIn("1234");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing here keeps services started by login or by MainActivity's creation from being
        // picked up by `getNextStartedService` in the tests.
        shadowOf(TestSupport.app()).clearStartedServices();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a view, runs the posted work, and returns the activity that the click started, or
     * null.
     */
    private Intent click(int id) {
        main.findViewById(id).performClick();
        TestSupport.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void todayButtonOffersTheFetchUntilTodaysTasksAreFetched() {
        // Today's tasks have not been fetched yet, so the button opens no list. Instead it shows a
        // dialog offering the fetch, with only the positive button visible.
        assertNull(click(R.id.main_today_button));
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.fetch_today_missing_tasks),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainLooper();

        // Confirming starts the fetch service, and once it has run, the same button opens
        // TaskListActivity. The day extra carries the constant's own value.
        Intent fetch = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(InHouseControlFetchService.class.getName(), fetch.getComponent().getClassName());
        TestSupport.runService(fetch);
        Intent today = click(R.id.main_today_button);
        assertEquals(TaskListActivity.class.getName(), today.getComponent().getClassName());
        assertEquals(MainActivity.EXTRA_DAY, today.getStringExtra(MainActivity.EXTRA_DAY));
    }

    @Test
    public void allButtonOpensAllTasks() {
        Intent all = click(R.id.main_all_button);
        assertEquals(TaskListActivity.class.getName(), all.getComponent().getClassName());
        // The all tasks button needs no fetch and opens TaskListActivity with the year extra.
        assertEquals(MainActivity.EXTRA_YEAR, all.getStringExtra(MainActivity.EXTRA_YEAR));
    }

    @Test
    public void backAsksToLogOutAndConfirmingChecksForAnUpdate() {
        // Back shows a dialog with no message. Its negative button keeps the current user logged
        // in.
        main.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals(View.GONE, dialog.findViewById(android.R.id.message).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleMainLooper();
        assertEquals("Anna Berg", InHouseAppHandler.getInstance().getCurrentUser().getName());

        main.onBackPressed();
        // Confirming starts the update check service, clears the current user and finishes the
        // activity.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainLooper();
        Intent check = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD, check.getAction());
        assertNull(InHouseAppHandler.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
    }
}
