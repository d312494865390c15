/*
 * Shows the logged-in user's home screen, which leads to today's tasks or to all tasks. On
 * creation it refreshes everything through UpdateManager when online. When offline, it loads
 * cached task lists into InHouseAppHandler on a background AsyncTask and schedules reminders for
 * today's tasks. The Today button opens the list only if today's tasks were set up today;
 * otherwise it offers a sync. Back asks to log out, then starts the update check, resets the
 * handler and finishes.
 */
package com.norvolin.haccp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import timber.log.Timber;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.services.ApplicationUpdateService;
import com.norvolin.android.core.utils.NetworkUtils;
import com.norvolin.android.core.views.widgets.NorvolinDialog;
import com.norvolin.haccp.R;
import com.norvolin.haccp.application.UpdateManager;
import com.norvolin.haccp.constants.UpdateCheckType;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.utils.AlarmSchedulerHelper;

/**
 * Our MainActivity.
 * Extends {@link AbstractInHouseActivity}.
 *
 */
public class MainActivity extends AbstractInHouseActivity {

    /**
     * These strings serve as intent extra keys for TaskListActivity, with the key itself also
     * passed as the value.
     */
    public static final String EXTRA_DAY = "FREQ=DAILY";
    public static final String EXTRA_WEEK = "FREQ=WEEKLY";
    public static final String EXTRA_MONTH = "FREQ=MONTHLY";
    /**
     * Extra key that onAllButtonClicked uses to ask TaskListActivity for the full task list.
     */
    public static final String EXTRA_YEAR = "Year";

    @BindView(R.id.label_user_name)
    TextView labelUserName;

    private ResponseHelper responseHelper;
    /**
     * Created in onCreate and used by synchronize and the Today button check, so neither works
     * before onCreate.
     */
    private UpdateManager updateManager;


    //Private Methods

    private void fetchTasksFromDB() {
        // Called only from AsyncTaskGetter.doInBackground, so this runs on a background thread.
        Timber.d("Fetching tasks from DB...");

        // Reads today's tasks and all tasks from the locally stored responses under the same keys
        // the fetch service uses, and stores them in the shared handler.
        inHouseAppHandler.setTodayTasks(responseHelper.getList("InHouseControlFetchService.fetch.tasks.today", InHouseControlTask.class));
        inHouseAppHandler.setAllTasks(responseHelper.getList("InHouseControlFetchService.fetch.tasks", InHouseControlTask.class));

        AlarmSchedulerHelper alarmSchedulerHelper = new AlarmSchedulerHelper(getApplicationContext());
        // Reminders cover only today's tasks and are tied to the current user id.
        alarmSchedulerHelper.scheduleTaskReminders(inHouseAppHandler.getCurrentUserId(), inHouseAppHandler.getTodayTasks());
    }

    private void synchronize() {
        if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
            updateManager.updateAll(inHouseAppHandler.getCurrentUserId());
        } else {
            toastMaker.showErrorToast(getString(R.string.base_network_no_internet_connection));
        }
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        responseHelper = ResponseHelperFactory.getResponseHelper(MainActivity.this);
        updateManager = new UpdateManager(MainActivity.this);

        // With a connection and a logged-in user, it does a full update. With a connection but no
        // user, it does nothing. Without a connection, it falls back to cached tasks and shows a
        // progress dialog.
        if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
            if ((inHouseAppHandler.getCurrentUser() != null)) {
                updateManager.updateAll(inHouseAppHandler.getCurrentUserId());
            }
        } else {
            final AsyncTaskGetter asyncTaskGetter = new AsyncTaskGetter(this);
            asyncTaskGetter.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.base_synchronize_menu, menu);
        menu.findItem(R.id.synchronize).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).colorRes(R.color.black).actionBarSize());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.synchronize:
                synchronize();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the user's name on every resume; if there is no current user, the label keeps its
     * previous text.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (inHouseAppHandler.getCurrentUser() != null) {
            labelUserName.setText(inHouseAppHandler.getCurrentUser().getName());
        }
    }

    /**
     * Opens today's list only when the TASKS_TODAY_LAST_UPDATED check says tasks were set up
     * today. Otherwise a dialog is shown whose only button is a fetch; the negative button is
     * hidden.
     */
    @OnClick(R.id.main_today_button)
    public void onTodayButtonClicked() {
        if (updateManager.tasksInitializedToday(UpdateCheckType.TASKS_TODAY_LAST_UPDATED)) {
            final Intent intent = new Intent(MainActivity.this, TaskListActivity.class);
            intent.putExtra(EXTRA_DAY, EXTRA_DAY);
            startActivity(intent);
        } else {
            infoDialog = new NorvolinDialog(MainActivity.this,
                    getString(R.string.title_missing_data),
                    getString(R.string.fetch_today_missing_tasks));

            infoDialog.setButtonPositiveText(getString(R.string.fetch_tasks));
            infoDialog.build(new NorvolinDialog.DialogListener() {

                @Override
                public void onPositiveButtonClicked() {
                    // synchronize itself shows a no-connection toast when offline, so the dialog
                    // button needs no check of its own.
                    synchronize();
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            infoDialog.hideNegativeButton();
            infoDialog.show();
        }
    }

    @OnClick(R.id.main_all_button)
    public void onAllButtonClicked() {
        final Intent intent = new Intent(MainActivity.this, TaskListActivity.class);
        intent.putExtra(EXTRA_YEAR, EXTRA_YEAR);
        startActivity(intent);
    }

    /**
     * Replaces the default back behaviour with a log-out confirmation. The message is empty and
     * hidden, so only the title is shown. Confirming starts the update check and download, resets
     * the shared handler so no user stays logged in, and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        infoDialog = new NorvolinDialog(this,
                getString(R.string.base_log_out),
                "");

        infoDialog.build(new NorvolinDialog.DialogListener() {
            @Override
            public void onPositiveButtonClicked() {
                ApplicationUpdateService.startActionCheckAndDownload(getApplicationContext(), "https://downloads.vendor.example/android/");
                inHouseAppHandler.init();
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {
            }
        });

        infoDialog.hideMessage();
        infoDialog.show();
    }


    //Embedded Classes

    private class AsyncTaskGetter extends AsyncTask<Void, Void, Void> {

        /**
         * Created with the activity as its context, so it belongs to that activity's window.
         */
        private final ProgressDialog dialog;

        AsyncTaskGetter(MainActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        /**
         * Runs on the UI thread before the background load starts and tells the user that saved
         * tasks are being used.
         */
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.data_connection_unavailable_using_previous_tasks));
            dialog.show();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            fetchTasksFromDB();
            return null;
        }

        /**
         * Dismisses only if the dialog is still showing, so calling dismiss on a closed dialog is
         * avoided.
         */
        @Override
        protected void onPostExecute(final Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
