/*
 * Exercises login, user synchronisation and task synchronisation through the fetch service.
 * Activities are built with Robolectric, and the services they start are run through TestSupport
 * against a backend it starts and stops. Results are read back from three places: the
 * InHouseAppHandler singleton, the ResponseHelper store that keeps fetched users and tasks under
 * string keys, and UI traces such as the latest toast, the progress dialog and the next started
 * activity or service. The clock is pinned to noon, so the daily update checks and done timestamps
 * fall on one day.
 */
package com.norvolin.haccp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.utils.database.RequestQueueDAO;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.activities.LoginActivity;
import com.norvolin.haccp.activities.MainActivity;
import com.norvolin.haccp.application.UpdateManager;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.constants.UpdateCheckType;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Login, user and task synchronisation through InHouseControlFetchService against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FetchServiceTest {
    /**
     * These keys name the stored lists of all tasks and of today's tasks; the same strings also
     * serve as boolean extras on the fetch service intent.
     */
    private static final String TASKS = "InHouseControlFetchService.fetch.tasks";
    private static final String TODAY = "InHouseControlFetchService.fetch.tasks.today";

    private ResponseHelper store;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTimeAtStartOfDay().plusHours(12).getMillis());
        // Obtained after the reset and the backend start, so it reads whatever the services in
        // this test persist.
        store = ResponseHelperFactory.getResponseHelper(TestSupport.app());
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        TestSupport.stopBackend();
    }

    @Test
    public void loginWithUnstoredPinFetchesUsersThenChecksPin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logInWith(login, "1234");
        // A PIN that is not stored yet does not log in at once; it only starts a user fetch, so no
        // user is set until that service runs.
        assertNull(InHouseAppHandler.getInstance().getCurrentUser());
        // Running the queued service fetches the users, then matches the PIN and opens the main
        // screen.
        TestSupport.runStartedServices();
        assertEquals("Anna Berg", InHouseAppHandler.getInstance().getCurrentUser().getName());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Login also leaves a device request at the head of the request queue.
        assertEquals("DEVICE_RQ", new RequestQueueDAO(login).findAll().get(0).getId());

        // A PIN the backend does not know still fails after the fetch: a toast appears and no
        // activity is started.
        logInWith(login, "9999");
        TestSupport.runStartedServices();
        assertEquals(login.getString(R.string.base_user_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void synchronizeFromLoginMenuStoresUsers() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The synchronize menu item starts the user fetch; once it runs, the store holds three
        // users, with PIN 2468 usable as a lookup id.
        shadowOf(login).clickMenuItem(R.id.synchronize);
        TestSupport.runStartedServices();
        assertEquals(3, store.getList("users", InHouseControlMobileUser.class).size());
        assertEquals("Cara Lund", store.findByIdAndKey("2468", "users", InHouseControlMobileUser.class).getName());
    }

    @Test
    public void mainActivitySynchronizesTasksAndMergesStoredDoneTargets() {
        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
        // Edits the stored map of today's tasks, keyed by task id as a string: target 1000 of task
        // 10 becomes a success with value 3.5 and a timestamp from the current time.
        Map<String, InHouseControlTask> stored = store.getMap(TODAY, InHouseControlTask.class);
        InHouseControlTarget done = target(stored.get("10"), 1000);
        done.setStatus(InHouseControlTarget.STATUS_SUCCESS);
        done.setValue("3.5");
        done.setTimestamp(new DateTime().toString("dd-MM-yyyy HH:mm"));
        store.persistMap((Map) stored, TODAY);
        // Removing the last-updated entry makes the tasks count as not initialised today, so
        // starting the main screen synchronises again.
        TestSupport.app().getSharedPreferences("Norvolin.InHouseControl", 0).edit()
                .remove(UpdateCheckType.TASKS_LAST_UPDATED.toString()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.runStartedServices();

        // The stored done value survives the sync, because the fetched task is merged with the
        // stored one.
        assertEquals("3.5", target(store.getMap(TODAY, InHouseControlTask.class).get("10"), 1000).getValue());
        InHouseAppHandler handler = InHouseAppHandler.getInstance();
        assertEquals(2, handler.getTodayTasks().size());
        assertEquals(2, handler.getAllTasks().size());
        assertEquals(2, store.getList(TASKS, InHouseControlTask.class).size());
        for (InHouseControlTask task : handler.getTodayTasks()) {
            if (task.getId() == 10) {
                assertTrue(target(task, 1000).isDone());
            }
        }
        // Today's tasks must be present, by equality, in the list of all tasks.
        assertTrue(handler.getAllTasks().containsAll(handler.getTodayTasks()));
        assertTrue(new UpdateManager(main).tasksInitializedToday(UpdateCheckType.TASKS_LAST_UPDATED));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog is dismissed once the sync ends, but it keeps its synchronising message for
        // the check below.
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.fetch_service_synchronizing_tasks), shadowOf(dialog).getMessage());

        // A manual sync from the main menu asks for both task lists for user id 1.
        shadowOf(main).clickMenuItem(R.id.synchronize);
        Intent menuSync = shadowOf(TestSupport.app()).getNextStartedService();
        assertTrue(menuSync.getBooleanExtra(TASKS, false) && menuSync.getBooleanExtra(TODAY, false));
        assertEquals(1, menuSync.getIntExtra("currentUserId", -1));
    }

    @Test
    public void offlineMainActivityLoadsStoredTasksAndMenuRefuses() {
        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
        // Clearing today's tasks makes the offline path reload them from the store.
        InHouseAppHandler.getInstance().setTodayTasks(new java.util.ArrayList<>());
        TestSupport.goOffline();
        // Runs AsyncTask work inline, so only the main looper still has to be idled to deliver the
        // result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.data_connection_unavailable_using_previous_tasks), shadowOf(dialog).getMessage());
        // Delivers the posted result, which fills today's tasks and dismisses the dialog.
        TestSupport.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(2, InHouseAppHandler.getInstance().getTodayTasks().size());
        assertTrue(InHouseAppHandler.getInstance().getAllTasks().containsAll(InHouseAppHandler.getInstance().getTodayTasks()));

        shadowOf(main).clickMenuItem(R.id.synchronize);
        // While offline the menu shows a toast and starts no service.
        assertEquals(main.getString(R.string.base_network_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }

    @Test
    public void failedFetchesKeepStoredDataAndReportFailure() {
        TestSupport.fetchUsersAndLogIn("1234");
        // The backend is stopped after login, so every fetch that the main screen starts fails.
        TestSupport.stopBackend();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.runStartedServices();
        assertEquals(main.getString(R.string.fetch_service_fetching_all_tasks_failed),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals(main.getString(R.string.fetch_service_synchronizing_failed), ShadowToast.getTextOfLatestToast());
        // After the failure the tasks are not marked as initialised today, and nothing is stored
        // for today.
        assertFalse(new UpdateManager(main).tasksInitializedToday(UpdateCheckType.TASKS_TODAY_LAST_UPDATED));
        assertTrue(store.getList(TODAY, InHouseControlTask.class).isEmpty());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the backend down, an unknown PIN still gets the not-found toast, and the three
        // users stored during the earlier login remain.
        logInWith(login, "9999");
        TestSupport.runStartedServices();
        assertEquals(login.getString(R.string.base_user_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(3, store.getList("users", InHouseControlMobileUser.class).size());
    }

    /**
     * Only types the PIN and presses login; any fetch this starts runs only when the caller runs
     * the started services.
     */
    private static void logInWith(Activity login, String pin) {
        ((EditText) login.findViewById(R.id.input_pin_code)).setText(pin);
        login.findViewById(R.id.login_login_button).performClick();
    }

    /**
     * Searches only the first target group, and returns null when the id is absent.
     */
    private static InHouseControlTarget target(InHouseControlTask task, int id) {
        for (InHouseControlTarget target : task.getTargetGroups().get(0).getTargets()) {
            if (target.getId() == id) {
                return target;
            }
        }
        return null;
    }
}
