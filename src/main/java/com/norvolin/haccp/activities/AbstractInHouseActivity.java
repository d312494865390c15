package com.norvolin.haccp.activities;

import android.app.NotificationManager;
import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.android.core.activities.AbstractBTConnectionActivity;
import com.norvolin.android.core.activities.ProbeListActivity;
import com.norvolin.android.core.barcodescan.BarcodeScanActivity;
import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.helpers.settings.SettingsHelper;
import com.norvolin.android.core.helpers.settings.SettingsHelperFactory;
import com.norvolin.haccp.R;
import com.norvolin.haccp.application.InHouseControlRequestBuilder;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.AbstractInhouseModel;
import com.norvolin.haccp.models.InHouseControlMeasurement;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.services.InHouseControlPushService;
import com.norvolin.haccp.services.receivers.QueueReceiver;
import com.norvolin.haccp.utils.AlarmSchedulerHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity for all activities in the InHouseControl module. Holds all required
 * helpers and the menu with the probe scan button.
 */
public abstract class AbstractInHouseActivity extends AbstractBTConnectionActivity {
    private ResponseHelper responseHelper;
    private InHouseControlRequestBuilder requestBuilder;
    private NotificationManager mNotificationManager;
    private AlarmSchedulerHelper reminderScheduleHelper;

    SettingsHelper settingsHelper;
    InHouseAppHandler inHouseAppHandler;

    /**
     * Start the service which is responsible to push all measurements in the queue to the server
     */
    private void startPushService() {
        // A new receiver is created per call. Its Handler binds to the calling thread's looper, so
        // the toasts run on the thread that started the push.
        QueueReceiver queueReceiver = new QueueReceiver(new Handler());
        queueReceiver.setReceiver((resultCode, resultData) -> {
            // Code 0 shows the "sent" toast and 1 the "saved" toast; any other code shows nothing.
            switch (resultCode) {
                case InHouseControlPushService.RESULT_OK:
                    toastMaker.showSuccessToast(getString(R.string.common_measurement_sent));
                    break;
                case InHouseControlPushService.RESULT_ERROR:
                    toastMaker.showSuccessToast(getString(R.string.common_measurement_saved));
                    break;
            }
        });

        Intent intent = new Intent(getApplicationContext(), InHouseControlPushService.class);
        intent.putExtra("receiver", queueReceiver);
        startService(intent);
    }

    void addMeasurementToQueue(InHouseControlMeasurement measurement, String endpoint) {
        // if the measurement is a reminder and was done
        // then remove the reminder and
        // the notification if it is present
        if(inHouseAppHandler.getCurrentTask().hasReminder() && inHouseAppHandler.getCurrentTask().isDone()) {
            reminderScheduleHelper.cancelReminder(inHouseAppHandler.getCurrentTask());
            mNotificationManager.cancel(
                    "com.norvolin.haccp",
                    inHouseAppHandler.getCurrentTask().getId());
        }

        // Apply the time stamp here before the measurement is saved
        measurement.setTimestamp(inHouseAppHandler.getTimeStamp());
        // The timestamp is set before saving so the queued measurement carries it. The push
        // service starts after the save so it finds the new entry.
        requestBuilder.saveMeasurement(measurement, endpoint);
        startPushService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inHouseAppHandler = InHouseAppHandler.getInstance();

        // bluetooth icon for the menu option for scanning for bluetooth devices
        bluetoothIcon = new IconDrawable(this, FontAwesomeIcons.fa_bluetooth).colorRes(R.color.black).actionBarSize();

        // init response handler
        responseHelper = ResponseHelperFactory.getResponseHelper(this);

        // init request builder
        requestBuilder = InHouseControlRequestBuilder.getInstance(this);

        settingsHelper = SettingsHelperFactory.getSettingsHelper(this);

        if(mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        reminderScheduleHelper = new AlarmSchedulerHelper(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bt_devices_menu, menu);

        // set scan bt icon
        MenuItem menuItem = menu.findItem(R.id.show_bt_devices);
        menuItem.setIcon(bluetoothIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_bt_devices) {
            // update the singleton, bluetooth offered false
            inHouseAppHandler.setBluetoothOffered(false);

            // start a bt scan
            startProbeListActivity();
        }

        // The selection is still passed to super, and super's result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Persist the offline data for the in house module datasets
     */
    void persist() {
        Map<String, Object> persistenceMap = new HashMap<>();

        // persist all tasks
        for(InHouseControlTask task : inHouseAppHandler.getAllTasks()) {
            // Keyed by task ID, so a later task with the same ID overwrites an earlier one; an
            // empty list persists an empty map.
            persistenceMap.put(String.valueOf(task.getId()), task);
        }
        // All tasks and today's tasks are stored under two separate keys.
        responseHelper.persistMap(persistenceMap, "InHouseControlFetchService.fetch.tasks");

        // now persist all today's tasks
        Map<String, Object> todayPersistenceMap = new HashMap<>();
        for(InHouseControlTask todayTask : inHouseAppHandler.getTodayTasks()) {
            todayPersistenceMap.put(String.valueOf(todayTask.getId()), todayTask);
        }
        responseHelper.persistMap(todayPersistenceMap, "InHouseControlFetchService.fetch.tasks.today");
    }

    /**
     * Sort a List of InhouseModels in alphabetical order
     */
    void sortListAlphabetically(List<? extends AbstractInhouseModel> models) {
        // sort by name, ignoring case
        if(models.size() > 0) {
            // Sorts the list in place; every name must be non-null.
            Collections.sort(models, (task1, task2) -> task1.getName().compareToIgnoreCase(task2.getName()));
        }
    }

    void startCameraScanner() {
        Intent intent = new Intent(AbstractInHouseActivity.this, BarcodeScanActivity.class);
        // Subclasses receive the scan result under request code 1231.
        startActivityForResult(intent, 1231);
    }

    void startProbeListActivity() {
        Intent probeListIntent = new Intent(this, ProbeListActivity.class);
        probeListIntent.putExtra("probeType", 3);
        probeListIntent.putExtra("deviceClass", BluetoothClass.Device.HEALTH_THERMOMETER);
        startActivity(probeListIntent);
    }
}
