/*
 * Starts the service that fetches tasks, and tracks when each kind of task update last ran. The
 * last-run times are kept in private shared preferences, stored as ISO strings keyed by the
 * UpdateCheckType's string form. tasksInitializedToday compares a stored time with now at day
 * precision. Starting a fetch does not record a time; saveTasksLastUpdated does that separately.
 */
package com.norvolin.haccp.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.norvolin.android.core.services.receivers.ProgressDialogReceiver;
import com.norvolin.haccp.constants.UpdateCheckType;
import com.norvolin.haccp.services.InHouseControlFetchService;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UpdateManager {

    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final DateTimeFormatter dtf;

    public UpdateManager(final Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("Norvolin.InHouseControl", Context.MODE_PRIVATE);
        // Day-only pattern used to drop the time of day before comparing dates.
        this.dtf = DateTimeFormat.forPattern("dd/MM/yyyy");
    }

    private DateTime getTasksLastUpdatedTimestamp(UpdateCheckType updateCheckType) {
        // A missing key falls back to the epoch, turned into a string and parsed back, so a type
        // that was never saved never counts as updated today.
        return DateTime.parse(sharedPreferences.getString(updateCheckType.toString(), new DateTime(0L).toString()));
    }

    private void startFetchService(boolean fetchTasks, boolean fetchTodayTasks, int userId) {
        // Nothing starts when both flags are false.
        if (fetchTasks || fetchTodayTasks) {
            // The receiver travels in the intent extras, and every one of its listener callbacks
            // is empty, so progress and results are not acted on here.
            ProgressDialogReceiver progressDialogReceiver = new ProgressDialogReceiver(new Handler(), context);
            progressDialogReceiver.setListener(new ProgressDialogReceiver.Listener() {

                @Override
                public void onError() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onUpdate() {
                }
            });

            Intent i = new Intent(context, InHouseControlFetchService.class);
            i.putExtra("receiver", progressDialogReceiver);
            i.putExtra("InHouseControlFetchService.fetch.tasks", fetchTasks);
            i.putExtra("InHouseControlFetchService.fetch.tasks.today", fetchTodayTasks);
            i.putExtra("currentUserId", userId);
            context.startService(i);
        }
    }

    public void saveTasksLastUpdated(UpdateCheckType updateCheckType) {

        // Stores the current time in DateTime's ISO string form, which
        // getTasksLastUpdatedTimestamp reads back with DateTime.parse.
        sharedPreferences.edit().putString(updateCheckType.toString(),
                new DateTime().toString()).apply();
    }

    public boolean tasksInitializedToday(UpdateCheckType updateCheckType) {
        // Printing with dd/MM/yyyy and parsing back cuts an instant down to midnight of its day in
        // the default time zone. An update stored at 09:15 and a check at 17:40 on the same day
        // both become that midnight and match. An update at 23:59 the day before does not match.
        DateTime today = dtf.parseDateTime(dtf.print(new DateTime()));
        return dtf.parseDateTime(dtf.print(getTasksLastUpdatedTimestamp(updateCheckType))).isEqual(today);
    }


    public void updateAll(int currentUserId) {
        // Always asks for both the full and today's task lists for the given user.
        startFetchService(true, true, currentUserId);
    }

}
