/*
 * Runs as a background intent service that pulls HACCP control tasks and mobile users from the
 * server and stores them locally. onHandleIntent reads the receiver and user id from the intent,
 * then runs each fetch whose boolean flag is set, in a fixed order. Each fetch goes through a
 * handle method that reports progress and failure to the caller's ResultReceiver before and after
 * it runs the network call. Task fetches are built from a TaskFetchOptions chosen by request code,
 * may merge with stored tasks, and then refresh the shared InHouseAppHandler. A final FINISH
 * message summarises how many fetches failed.
 */
package com.norvolin.haccp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import timber.log.Timber;

import com.google.gson.JsonSyntaxException;
import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.models.User;
import com.norvolin.haccp.R;
import com.norvolin.haccp.application.UpdateManager;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.constants.UpdateCheckType;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTargetGroup;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.network.InHouseHttpClient;
import com.norvolin.haccp.utils.AlarmSchedulerHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

public class InHouseControlFetchService extends IntentService {

    private final String TAG = InHouseControlFetchService.class.getSimpleName();

    /**
     * Set again on every intent; when it is null, callReceiver sends nothing, so the service can
     * run without a listener.
     */
    private ResultReceiver receiver;

    private UpdateManager updateManager;

    private ResponseHelper responseHelper;

    private InHouseAppHandler appHandler;

    public InHouseControlFetchService() {
        super("InHouseControlFetchService");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Helpers are built once per service instance and shared by every intent handled on the
        // worker thread.
        responseHelper = ResponseHelperFactory.getResponseHelper(this);

        updateManager = new UpdateManager(this);

        appHandler = InHouseAppHandler.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The two counters decide the final FINISH message, so each fetch that runs must add to
        // fetchRequests exactly once.
        int failedRequests = 0;
        int fetchRequests = 0;

        if (intent != null) {
            if (intent.getParcelableExtra("receiver") != null) {
                receiver = intent.getParcelableExtra("receiver");
            } else {
                receiver = null;
            }

            // Defaults to -1 when the extra is missing; only the value 0 stops the task fetches
            // below.
            int currentUserId = intent.getIntExtra("currentUserId", -1);

            // Status codes used by this service: 0 START, 1 UPDATE, 5 FAILURE, 2 FINISH, each sent
            // with the status name as bundle key and a message as value.
            callReceiver(0, "START", getString(R.string.fetch_service_synchronizing_started));

            // A fetch runs only when the flag is present and true. The order is today's tasks,
            // all tasks (which take today's objects for the tasks both share), then users.
            if (intent.hasExtra("InHouseControlFetchService.fetch.tasks.today") && intent.getBooleanExtra("InHouseControlFetchService.fetch.tasks.today", false) && currentUserId != 0) {
                fetchRequests++;
                failedRequests += !handleFetchTasksRQ("InHouseControlFetchService.fetch.tasks.today", currentUserId) ? 1 : 0;
            }

            if (intent.hasExtra("InHouseControlFetchService.fetch.tasks") && intent.getBooleanExtra("InHouseControlFetchService.fetch.tasks", false) && currentUserId != 0) {
                fetchRequests++;
                failedRequests += !handleFetchTasksRQ("InHouseControlFetchService.fetch.tasks", currentUserId) ? 1 : 0;
            }

            if (intent.hasExtra("InHouseControlFetchService.fetch.mobileUsers") && intent.getBooleanExtra("InHouseControlFetchService.fetch.mobileUsers", false)) {
                fetchRequests++;
                failedRequests += !handleFetchUsersRQ() ? 1 : 0;
            }

            // all requests failed -> failed, only some failed -> incomplete
            if (failedRequests == 0) {
                callReceiver(2, "FINISH", "");
            } else {
                if (failedRequests == fetchRequests) {
                    callReceiver(2, "FINISH", getString(R.string.fetch_service_synchronizing_failed));
                } else {
                    callReceiver(2, "FINISH", getString(R.string.fetch_service_synchronization_incomplete));
                }

            }
        }
    }

    /**
     * Sends an UPDATE, runs fetchTasks and turns a false result into a FAILURE message. Any
     * request code other than the all-tasks code gets the today-tasks failure text.
     */
    private boolean handleFetchTasksRQ(String requestCode, int currentUserId) {

        String message;

        callReceiver(1, "UPDATE", getString(R.string.fetch_service_synchronizing_tasks));

        boolean result =  fetchTasks(requestCode, currentUserId);

        if (!result) {
            if (requestCode.equals("InHouseControlFetchService.fetch.tasks")) {
                message = getString(R.string.fetch_service_fetching_all_tasks_failed);
            } else {
                message = getString(R.string.fetch_service_fetching_today_tasks_failed);
            }
            callReceiver(5, "FAILURE", message);
            return false;
        }
        return true;
    }

    /**
     * Same pattern as the task handler: UPDATE first, then a FAILURE message and false if
     * fetchMobileUsers did not succeed.
     */
    private boolean handleFetchUsersRQ() {

        callReceiver(1, "UPDATE", getString(R.string.fetch_service_synchronizing_users));

            boolean result =  fetchMobileUsers();

            if (!result) {
                callReceiver(5, "FAILURE", getString(R.string.fetch_service_fetching_users_failed));
                return false;
            }
        return true;
    }

    private void persistMap(final HashMap<String, Object> map, final String requestId) {
        responseHelper.persistMap(map, requestId);
    }

    /**
     * Bundles what fetchTasks needs for one request code: the prepared Retrofit call, whether
     * stored tasks must be merged, and the update type to stamp afterwards. initialized is false
     * only for the no-argument constructor, which marks an unknown request code.
     */
    private class TaskFetchOptions {
        private Call<List<InHouseControlTask>> call;
        private boolean tasksInitialized;
        private UpdateCheckType updateType;
        private final boolean initialized;

        private TaskFetchOptions(Call<List<InHouseControlTask>> call, boolean tasksInitialized, UpdateCheckType updateType) {
            this.call = call;
            this.tasksInitialized = tasksInitialized;
            this.updateType = updateType;
            this.initialized = true;
        }

        private TaskFetchOptions() {
            this.initialized = false;
        }
    }

    /**
     * Reads the map stored under the same request code that fetchTasks later persists to, so it
     * returns what the previous successful fetch of that kind saved.
     */
    private Map<String, InHouseControlTask> fetchTaskMapFromDB(String requestCode) {

        Map<String, InHouseControlTask> taskMapFromDB;
        Timber.d("Fetching tasks from DB...");

        taskMapFromDB = responseHelper.getMap(requestCode, InHouseControlTask.class);

        Timber.d("Tasks fetched from DATABASE: " + taskMapFromDB);
        return taskMapFromDB;
    }

    /**
     * Executes the call synchronously, which is allowed here because IntentService runs on a
     * worker thread. Returns true only after the map is persisted and the app handler updated; an
     * unknown request code, an unsuccessful response or any caught exception yields false and
     * leaves stored data untouched.
     */
    private boolean fetchTasks(String requestCode, int currentUserId) {

        List<InHouseControlTask> fetchedTasks;
        HashMap<String, Object> fetchedTaskMap = new HashMap<>();
        Map<String, InHouseControlTask> taskMapFromDB;

        final TaskFetchOptions options = getTaskFetchOptions(requestCode, currentUserId);

        if (options.initialized) {
            try {
                Response<List<InHouseControlTask>> response = options.call.execute();

                if (response.isSuccessful()) {

                    // An empty body throws NullPointerException here, which the catch below turns
                    // into a false result.
                    fetchedTasks = Objects.requireNonNull(response.body());

                    Timber.d(
                            "Tasks %s: %d",
                            requestCode.equals("InHouseControlFetchService.fetch.tasks") ? "all" : "today",
                            fetchedTasks.size());

                    // Timestamps are converted before the merge, so stored and fetched tasks are
                    // compared after the fetched side has local times. Tasks with the same id
                    // overwrite earlier ones in the map.
                    for (InHouseControlTask itemTask : fetchedTasks) {
                        convertBackendTimestampsToLocal(itemTask);
                        fetchedTaskMap.put(String.valueOf(itemTask.getId()), itemTask);
                    }

                    // check if saved and fetched tasks need to be merged
                    if (options.tasksInitialized) {

                        // fetch saved tasks from permanent storage
                        taskMapFromDB = fetchTaskMapFromDB(requestCode);

                        // make a new task map with converted keys for easier use
                        final Map<String, InHouseControlTask> convertedDbTaskMap = new HashMap<>();
                        for (String key : taskMapFromDB.keySet()) {
                            final InHouseControlTask dbTask = taskMapFromDB.get(key);
                            convertedDbTaskMap.put(String.valueOf(key), dbTask);
                        }

                        // if both fetched and DB maps contain a task with matching id
                        // get both tasks, merge them and save them
                        for (String key : convertedDbTaskMap.keySet()) {
                            final InHouseControlTask dbTask = convertedDbTaskMap.get(key);
                            if (fetchedTaskMap.containsKey(key)) {
                                final InHouseControlTask fetchedTask = Objects.requireNonNull((InHouseControlTask) fetchedTaskMap.get(key));

                                // The fetched task takes merged done-target data from its stored
                                // counterpart; the same object is already in the map and is put
                                // back under its key when mergeDoneTargets reports a change.
                                final boolean mapChanged = fetchedTask.mergeDoneTargets(dbTask);
                                if (mapChanged) {
                                    fetchedTaskMap.put(String.valueOf(key), fetchedTask);
                                }
                            }
                        }
                    }

                    // Persisting must come before the app handler update, because the handler
                    // lists are read back from responseHelper under the same request code.
                    persistMap(fetchedTaskMap, requestCode);
                    updateManager.saveTasksLastUpdated(options.updateType);

                    if (requestCode.equals("InHouseControlFetchService.fetch.tasks.today")) {
                        // Reminders are scheduled from fetchedTasks, whose objects are the same
                        // ones placed in the map, so they carry the converted and merged data.
                        new AlarmSchedulerHelper(getApplicationContext()).scheduleTaskReminders(
                                currentUserId,
                                fetchedTasks);
                        appHandler.setTodayTasks(responseHelper.getList(requestCode, InHouseControlTask.class));
                    } else if (requestCode.equals("InHouseControlFetchService.fetch.tasks")) {
                        appHandler.setAllTasks(responseHelper.getList(requestCode, InHouseControlTask.class));
                    }

                    return true;
                } else {
                    String message = "Fetch request: " + requestCode + " failed."
                            + " Response code:" + response.code();
                }
            } catch(IOException e) {
                Timber.e("Fetching Users exception: %s", e.toString());
            } catch(JsonSyntaxException e) {
                Timber.e("Parsing Users exception %s", e.toString());
            } catch(NullPointerException e) {
                Timber.e("Null pointer exception %s", e.toString());
            }
        }

        return false;
    }

    /**
     * Creates the Retrofit call but does not execute it; fetchTasks does that. Each known code
     * pairs its endpoint with its own UpdateCheckType, used both for the merge check and for the
     * later timestamp save.
     */
    private TaskFetchOptions getTaskFetchOptions(String requestCode, int currentUserId) {
        switch (requestCode) {
            case "InHouseControlFetchService.fetch.tasks.today":
                return new TaskFetchOptions(
                        InHouseHttpClient.INSTANCE.getTasksToday(currentUserId),
                        updateManager.tasksInitializedToday(UpdateCheckType.TASKS_TODAY_LAST_UPDATED),
                        UpdateCheckType.TASKS_TODAY_LAST_UPDATED
                );
            case "InHouseControlFetchService.fetch.tasks":
                return new TaskFetchOptions(
                        InHouseHttpClient.INSTANCE.getTasks(currentUserId),
                        updateManager.tasksInitializedToday(UpdateCheckType.TASKS_LAST_UPDATED),
                        UpdateCheckType.TASKS_LAST_UPDATED
                );
            default:
                return new TaskFetchOptions();
        }
    }

    /**
     * Fetches all mobile users, keys them by PIN and persists them under "users". A later user
     * with the same PIN replaces an earlier one, and an empty list counts as a failure: nothing is
     * saved and false is returned.
     */
    private boolean fetchMobileUsers() {
        final Call<List<InHouseControlMobileUser>> call = InHouseHttpClient.INSTANCE.getMobileUsers();

        List<InHouseControlMobileUser> fetchedUsers;
        HashMap<String, Object> fetchedUsersMap = new HashMap<>();

        String message;

        try {
            Response<List<InHouseControlMobileUser>> response = call.execute();

            if (response.isSuccessful()) {

                fetchedUsers = Objects.requireNonNull(response.body());

                for (User itemUser : fetchedUsers) {
                    fetchedUsersMap.put(String.valueOf(itemUser.getPin()), itemUser);
                }

                if (fetchedUsersMap.size() > 0) {
                    persistMap(fetchedUsersMap, "users");
                    return true;
                }
            } else {
                message = "Users fetch request failed." + " Response code:" + response.code();
            }
        } catch(IOException e) {
            Timber.e("Fetching UserGroups exception: %s", e.toString());
        } catch(JsonSyntaxException e) {
            Timber.e("Parsing UserGroups exception %s", e.toString());
        } catch(NullPointerException e) {
            Timber.e("Null pointer exception %s", e.toString());
        }
        return false;
    }

    /**
     * Does nothing without a receiver, so the fetch methods can report status unconditionally.
     */
    private void callReceiver(int resultCode, String key, String value) {
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            receiver.send(resultCode, bundle);
        }
    }

    /**
     * Only targets marked done have their timestamp rewritten; other targets keep whatever the
     * server sent.
     */
    private void convertBackendTimestampsToLocal(InHouseControlTask task) {
        final List<InHouseControlTargetGroup> targetGroups = task.getTargetGroups();
        for (InHouseControlTargetGroup targetGroup : targetGroups) {
            final List<InHouseControlTarget> targets = targetGroup.getTargets();

            for (InHouseControlTarget target : targets) {
                if (target.isDone()) {
                    final String utcTimestamp = target.getTimestamp();
                    target.setTimestamp(utcStringToLocalString(utcTimestamp));
                }
            }
        }
    }

    /**
     * Removes every "Z", parses the rest as a UTC instant with Joda-Time, shifts it to the
     * device's default zone and formats it as "dd-MM-yyyy HH:mm". Example: a value ending in
     * T08:30:00Z on a device two hours ahead of UTC ends in "10:30".
     */
    private String utcStringToLocalString(String utcTimestamp) {
        return new DateTime(
                utcTimestamp.replaceAll("Z", ""),
                DateTimeZone.UTC)
                .withZone(DateTimeZone.getDefault())
                .toString("dd-MM-yyyy HH:mm");

    }
}
