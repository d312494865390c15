package com.norvolin.haccp.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import timber.log.Timber;

import com.google.gson.Gson;
import com.norvolin.android.core.devices.ProbeManager;
import com.norvolin.android.core.devices.ProbeManagerFactory;
import com.norvolin.android.core.views.widgets.NorvolinDialog;
import com.norvolin.haccp.R;
import com.norvolin.haccp.application.StateManager;
import com.norvolin.haccp.fragments.AcknowledgementFragment;
import com.norvolin.haccp.fragments.BaseFragment;
import com.norvolin.haccp.fragments.CommentFragment;
import com.norvolin.haccp.fragments.CorrectiveOpFragment;
import com.norvolin.haccp.fragments.FragmentResult;
import com.norvolin.haccp.fragments.InputFragment;
import com.norvolin.haccp.fragments.MeasurementFragment;
import com.norvolin.haccp.fragments.TakePictureFragment;
import com.norvolin.haccp.models.InHouseControlMeasurement;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTargetGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Walks the user through a queue of fragments for the current target. The head of the queue is the
 * fragment on screen, and probe events go only to it. When no further fragment is needed, the
 * measurement is queued for upload and the activity finishes.
 */
public class TargetActivity extends AbstractInHouseActivity implements FragmentResult.Listener, ProbeManager.DataListener {

    /**
     * Delegates
     */
    private final StateManager stateManager = new StateManager();
    private ProbeManager probeManager;
    /**
     * Index 0 is always the fragment currently shown. Entries are only ever removed from the head.
     */
    private final List<BaseFragment> fragmentQueue = new ArrayList<>();

    /**
     * Helper
     */
    private InHouseControlMeasurement measurement;

    // region Fragment Control

    /**
     * Builds a fragment queue based on the task/target-group input type, starting with the input
     * gathering fragment (for temperature, sample id,...).
     * After which we may add the CorrectiveOpFragment, CommentFragment and TakePicture fragment.
     * @return The size of the queue. If it is zero, handle as error
     */
    private int buildFragmentQueue() {
        // Clearing first makes a repeated call rebuild the queue instead of appending to it.
        fragmentQueue.clear();
        String inputType = inHouseAppHandler.getCurrentTargetGroup().getType().getInputType();

        // Handle input type
        switch (inputType) {
            case "temperature":
                fragmentQueue.add(new MeasurementFragment());
                break;

            case "id_plus_text":
            case "one_decimal":
                fragmentQueue.add(new InputFragment());
                break;

            case "ok_nok":
                fragmentQueue.add(new AcknowledgementFragment());
                break;

            // An unknown input type leaves the queue empty. No follow-up fragments are then added,
            // and the method returns 0.
            default:
                toastMaker.showErrorToast("Unsupported TargetType");
                Timber.e("Unsupported TargetType: " + inHouseAppHandler.getCurrentTargetGroup().getType().getInputType());
                break;
        }

        // Follow-up fragments come after the input fragment, in the order corrective, comment,
        // photo. For example, a temperature group with comment and photo but no corrective step
        // gives a queue of size 3.
        if (!fragmentQueue.isEmpty()) {
            // Handle additional operations
            if (inHouseAppHandler.askForCorrectiveOperation())
                fragmentQueue.add(new CorrectiveOpFragment());
            if (inHouseAppHandler.getCurrentTargetGroup().isCommentable())
                fragmentQueue.add(new CommentFragment());
            if (inHouseAppHandler.getCurrentTargetGroup().askForPhoto())
                fragmentQueue.add(new TakePictureFragment());
        }

        return fragmentQueue.size();
    }

    /**
     * Removes the pending fragment from the queue
     */
    private void popFragmentFromQueue() {
        if (!fragmentQueue.isEmpty()) fragmentQueue.remove(0);
    }

    /**
     * Checks if one or more fragments will be displayed to the user
     */
    private boolean isNextFragmentNeeded() {
        boolean neededResult = false,
                headFragmentNeeded = false;

        // Check if a fragment should pop up.
        if (!fragmentQueue.isEmpty()) {
            // CorrectiveOp Fragment?
            if (fragmentQueue.get(0) instanceof CorrectiveOpFragment) {
                // Whether the corrective fragment is needed is decided when it reaches the head.
                // By then cacheResult has already set the target state from the input fragment.
                headFragmentNeeded = isCorrectiveOpNeeded();
            } else headFragmentNeeded = true;

            // Remove fragment from queue if needed
            if (!headFragmentNeeded) popFragmentFromQueue();

            // Recursion drops every unneeded corrective fragment at the head. It yields false once
            // the queue is empty.
            neededResult = headFragmentNeeded || isNextFragmentNeeded();
        }

        return neededResult;
    }

    // endregion

    // region Helper

    private void cacheResult(FragmentResult result) {
        if (result.getComment() != null) {
            measurement.setComment(result.getComment());
        }

        if (result.getPhotoPath() != null) {
            measurement.setPicturePath(result.getPhotoPath());
        }

        // This must run before popFragmentFromQueue, because the head is the fragment that
        // produced this result. Only input fragments update the target state.
        if (fragmentQueue.get(0) instanceof MeasurementFragment) {
            stateManager.setMeasuredTargetState(result.getMeasuredValue());
        } else if (fragmentQueue.get(0) instanceof AcknowledgementFragment) {
            stateManager.setAcknowledgementTargetState(result.getOk());
        } else if (fragmentQueue.get(0) instanceof InputFragment) {
            stateManager.setInputTargetState(result.getInputValue());
        }
    }

    /**
     * Fills the measurement with some leftover data from the current target
     */
    private void finalizeCachedMeasurement() {
        InHouseControlTarget currentTarget = inHouseAppHandler.getCurrentTarget();
        measurement.setValue(currentTarget.getValue());
        // Status 2 is stored as not accepted; every other status counts as accepted.
        measurement.setAccepted(currentTarget.getStatus() != InHouseControlTarget.STATUS_FAILED);
        measurement.setStatus(currentTarget.getStatus());
        measurement.setTimestamp(currentTarget.getTimestamp());

        //Some extra measurement data
        measurement.setTask(inHouseAppHandler.getCurrentTask().getId());
        measurement.setTarget(currentTarget.getId());
        measurement.setTargetGroup(inHouseAppHandler.getCurrentTargetGroup().getId());
        measurement.setUser(inHouseAppHandler.getCurrentUser().getId());
        // Requires the user to have at least one group; only the first one is recorded.
        measurement.setUserGroup(inHouseAppHandler.getCurrentUser().getUserGroups().get(0));

        //Metadata
        measurement.setGuid(UUID.randomUUID().toString());
        measurement.setDeviceId(settingsHelper.getDeviceId());

        //Customer Id & Location Id
        measurement.setCustomerId(currentTarget.getCustomerId());
        measurement.setLocationId(currentTarget.getLocationId());
    }

    /**
     * Returns true if the user has to perform some action handled to reach the target status that
     * is not 'everything fine'
     */
    private boolean isCorrectiveOpNeeded() {
        // Any status other than 1 makes the corrective fragment stay in the queue.
        return inHouseAppHandler.getCurrentTarget().getStatus() != InHouseControlTarget.STATUS_SUCCESS;
    }

    // endregion

    // region Events

    @Override
    public void onFragmentFinished(FragmentResult result) {
        // Do something with the results
        if (fragmentQueue.isEmpty()) {
            // With an empty queue there is no fragment to match the result to, so the activity
            // closes without storing anything.
            Timber.e("Incorrect Fragment Queue handling.");
            finish();
            return;
        }

        // Cache fields in result into the measurement object
        cacheResult(result);

        // Remove current fragment from view
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragmentQueue.get(0));
        transaction.commit();

        // Popping happens after caching and after removing the view, so the next entry becomes the
        // candidate for display.
        popFragmentFromQueue();

        // Perform next fragment
        if (isNextFragmentNeeded() && !fragmentQueue.isEmpty()) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.target_fragment_placeholder, fragmentQueue.get(0));
            transaction.commit();
        } else { // Otherwise finish =================================================================
            // Reached when no queued fragment still needs showing. The measurement takes its
            // values from the target state set by the input fragment.
            finalizeCachedMeasurement();

            //Commit measurement
            InHouseControlTargetGroup targetGroup = inHouseAppHandler.getCurrentTargetGroup();

            String endpoint;
            // Acceptance-inspection groups post to their own endpoint; every other type uses the
            // general measurements path.
            if (targetGroup.isType("acceptance_inspection_temp") || targetGroup.isType("acceptance_inspection_sens")) {
                //Acceptance measurement
                endpoint = "rest/v2/mobile/haccp/measurements/acceptance-inspections";
            } else {
                endpoint = "rest/v2/mobile/haccp/measurements";
            }
            // The target is committed before the measurement is queued, so the task's done check
            // counts it; state is persisted and the activity finishes last.
            inHouseAppHandler.commitTarget();
            addMeasurementToQueue(measurement, endpoint);
            persist();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the activity directly. Only confirming this warning discards the
        // measurements in progress, and the negative button keeps the activity open.
        infoDialog = new NorvolinDialog(this, getString(R.string.label_warning),
                getString(R.string.reject_target_measurements));
        infoDialog.build(new NorvolinDialog.DialogListener() {
            @Override
            public void onPositiveButtonClicked() {
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        infoDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Probe data is received only while the activity is resumed.
        probeManager.registerDataListener(this);
    }

    @Override
    protected void onPause() {
        probeManager.unRegisterDataListener();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The comment and photo path cached so far outlive a recreation, e.g. on rotation.
        outState.putString("measurement", new Gson().toJson(measurement));
    }

    // endregion

    // region Probe

    // Information ======================================================
    @Override
    public void onProbeTypeChanged(int newType) {
    }

    @Override
    public void onBatteryLevelReceived(int batteryLevel) {
        // Probe callbacks reach only the head fragment and are dropped when the queue is empty.
        if (!fragmentQueue.isEmpty()) fragmentQueue.get(0).notifyBatteryLevel(batteryLevel);
    }

    @Override
    public void onProbeChannelChanged(int newChannel) {

    }

    @Override
    public void onProbeStatusChanged(int status) {

    }

    // Data =============================================================
    @Override
    public void onTemperatureMeasurementReceived(double temperature1, double temperature2) {
        // Only the first temperature value is forwarded.
        if (!fragmentQueue.isEmpty()) fragmentQueue.get(0).updateTemperature(temperature1);
    }

    @Override
    public void onContaminationMeasurementReceived(double value,
                                                   double timeBase1, double timeBase2, double timeBase3, int timeBase4) {
    }

    @Override
    public void onETILTDButtonPressed(double temperature1, double temperature2) {
        if (!fragmentQueue.isEmpty()) fragmentQueue.get(0).notifyProbeButtonPressed(temperature1);
    }

    @Override
    public void onDeviceDisconnecting() {
        if (!fragmentQueue.isEmpty()) fragmentQueue.get(0).notifyUnavailableProbe();
        super.onDeviceDisconnecting();
    }

    @Override
    public void onDeviceDisconnected() {
        if (!fragmentQueue.isEmpty()) fragmentQueue.get(0).notifyUnavailableProbe();
        super.onDeviceDisconnected();
    }

    @Override
    public void onDeviceConnectionFailed() {
        if (!fragmentQueue.isEmpty()) fragmentQueue.get(0).notifyUnavailableProbe();
        super.onDeviceConnectionFailed();
    }

    @Override
    public void onDeviceConnecting() {
        // A connecting probe is also reported to the fragment as unavailable.
        if (!fragmentQueue.isEmpty()) fragmentQueue.get(0).notifyUnavailableProbe();
        super.onDeviceConnecting();
    }

    @Override
    public void onProbeMeasurementCompleted() {
    }

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);

        probeManager = ProbeManagerFactory.getManager(this);
        measurement = savedInstanceState == null ? new InHouseControlMeasurement()
                : new Gson().fromJson(savedInstanceState.getString("measurement"), InHouseControlMeasurement.class);

        // Start showing the registered fragments based on the current task
        if (findViewById(R.id.target_fragment_placeholder) != null) {
            // After recreation the queue is rebuilt from the restored fragment on, which takes the
            // head; no fragment is added here.
            if (savedInstanceState != null) {
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.target_fragment_placeholder);
                buildFragmentQueue();
                while (!fragmentQueue.isEmpty() && (shown == null || fragmentQueue.get(0).getClass() != shown.getClass()))
                    popFragmentFromQueue();
                if (!fragmentQueue.isEmpty()) fragmentQueue.set(0, (BaseFragment) shown);
                return;
            }

            int queueSize = buildFragmentQueue();

            // A size of 0 means the input type was unsupported. The error toast has already been
            // shown, so nothing is displayed.
            if (queueSize > 0) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.target_fragment_placeholder, fragmentQueue.get(0));
                transaction.commit();
            }
        }
    }
}
