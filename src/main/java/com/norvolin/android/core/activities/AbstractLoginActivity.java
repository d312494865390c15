/*
 * Base for login screens: subclasses supply PIN checking, the login itself and the route to
 * settings, and this class offers the steps a login screen runs around them.
 * checkRuntimePermissions and onRequestPermissionsResult share the remembered request code and
 * warning, so a denial warning shows only for the latest request. Probe reconnection goes through
 * the shared ProbeManager, the update check through ApplicationUpdateHelper, and device
 * registration through requestBuilder.
 */
package com.norvolin.android.core.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.android.core.R;
import com.norvolin.android.core.devices.ProbeManager;
import com.norvolin.android.core.devices.ProbeManagerFactory;
import com.norvolin.android.core.helpers.settings.SettingsHelper;
import com.norvolin.android.core.helpers.settings.SettingsHelperFactory;
import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.RequestBuilder;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.android.core.utils.ApplicationUpdateHelper;
import com.norvolin.android.core.views.widgets.NorvolinDialog;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Base login activity: first launch setup, runtime permissions, probe reconnection, update check
 * and device registration.
 */
public abstract class AbstractLoginActivity extends AbstractBTConnectionActivity {
    private static final String DEVICE_REQUEST_ID = "DEVICE_RQ";

    protected SharedPreferences sharedPreferences;
    /**
     * This class never assigns it, so a subclass must set it before sendDeviceInfo is called.
     */
    protected RequestBuilder requestBuilder;

    /**
     * Stays -1 until a request is made. Only the latest request's code, warning flag and warning
     * text are kept.
     */
    private int permissionRequestCode = -1;
    private boolean showPermissionDenialWarning = false;
    private String permissionDenialWarning;

    protected abstract boolean verifyPin(String pinCode);

    protected abstract void logIn();

    protected abstract void fetchUsersAndVerifyPin(String pinCode);

    protected abstract void startSettingsActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts black, the colour the connection callbacks use when there is no connection.
        bluetoothIcon = new IconDrawable(this, FontAwesomeIcons.fa_bluetooth).colorRes(R.color.black).actionBarSize();
    }

    /**
     * Opens the settings when no server is configured yet.
     */
    public void checkInitialLaunch() {
        // An empty base URL is taken to mean the app has never been set up.
        if (SettingsHelperFactory.getSettingsHelper(this).getBaseUrl().isEmpty()) {
            startSettingsActivity();
        }
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            // Returns an empty string on failure, and isApplicationUpToDate then passes that empty
            // string on to getDownloadStatus.
            return "";
        }
    }

    public void checkRuntimePermissions(final int requestCode, boolean showIntroduction, boolean showDenialWarning,
                                        String introduction, String denialWarning, String... permissions) {
        // Only permissions not yet granted are requested. For example, if CAMERA and
        // ACCESS_FINE_LOCATION are asked for and CAMERA is already granted, only location is
        // requested.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        // When all are granted, this returns without storing anything, so the previous request's
        // code and warning settings stay in place.
        if (missing.isEmpty()) {
            return;
        }

        permissionRequestCode = requestCode;
        showPermissionDenialWarning = showDenialWarning;
        permissionDenialWarning = denialWarning;

        final String[] missingPermissions = missing.toArray(new String[0]);

        // With an introduction, the system request waits until the dialog's OK button is pressed.
        if (showIntroduction) {
            showPermissionDialog(introduction,
                    () -> ActivityCompat.requestPermissions(this, missingPermissions, requestCode));
        } else {
            ActivityCompat.requestPermissions(this, missingPermissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes, or for a request that asked for no warning, are
        // ignored.
        if (requestCode != permissionRequestCode || !showPermissionDenialWarning) {
            return;
        }

        // At most one warning is shown, however many permissions were denied, and an empty result
        // array shows none.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(permissionDenialWarning, () -> { });
                break;
            }
        }
    }

    private void showPermissionDialog(String message, final Runnable onOk) {
        // Replaces the shared infoDialog, so the field refers to the latest permission dialog.
        infoDialog = new NorvolinDialog(this, getString(R.string.core_ui_permissions_title), message);
        infoDialog.build(new NorvolinDialog.DialogListener() {
            @Override
            public void onPositiveButtonClicked() {
                onOk.run();
            }

            @Override
            public void onNegativeButtonClicked() {
            }
        });
        // Only OK is offered, and it runs onOk.
        infoDialog.hideNegativeButton();
        infoDialog.show();
    }

    /**
     * Reconnects the probe chosen before, unless none was chosen or a provider is connected.
     */
    public void connectPreviouslyUsedProbe() {
        ProbeManager probeManager = ProbeManagerFactory.getManager(this);
        String deviceName = probeManager.getSelectedBTDevice();

        // Skips when no probe was saved (empty), when the saved name is "None", or when a
        // connection is already up, so a live GATT connection is not replaced.
        if (!deviceName.isEmpty() && !deviceName.equals("None") && !probeManager.isProviderConnected()) {
            int probeType = probeManager.getSelectedProbetype();
            // Persists the saved type again before startProvider, so the stored type matches the
            // connection being opened.
            probeManager.setProvider(probeType, this);
            probeManager.startProvider(probeType, deviceName);
        }
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * @return false when the installation of a ready download was started instead; a download
     * that installUpdate drops lets the login go on
     */
    public boolean isApplicationUpToDate() {
        ApplicationUpdateHelper updateHelper = new ApplicationUpdateHelper(this);
        ApplicationUpdateHelper.DownloadStatus status = updateHelper.getDownloadStatus(getVersion());

        // Only a finished download triggers installation, and every other status counts as up to
        // date.
        if (status.getUpdateStatus() == ApplicationUpdateHelper.DownloadStatus.STATUS_READY) {
            updateHelper.installUpdate(status.getUpdateId());
            // Reads the default preferences after installUpdate returns, so the result depends on
            // what installUpdate left under KEY_DOWNLOAD_ID.
            return !PreferenceManager.getDefaultSharedPreferences(this)
                    .contains(ApplicationUpdateHelper.KEY_DOWNLOAD_ID);
        }
        return true;
    }

    /**
     * Queues this device's details for the server under the fixed id "DEVICE_RQ".
     */
    public void sendDeviceInfo(int userId, String appVersion, String endpoint) {
        SettingsHelper settingsHelper = SettingsHelperFactory.getSettingsHelper(this);
        // Describes the device by its stored id, model, Android release, app version and user.
        AndroidDevice device = new AndroidDevice(settingsHelper.getDeviceId(), Build.MODEL,
                Build.VERSION.RELEASE, appVersion, userId);

        RestRequest restRequest = requestBuilder.buildPost(device, settingsHelper.getBaseUrl(), endpoint);
        restRequest.setId(DEVICE_REQUEST_ID);
        // The request is only queued here, tagged with the fixed id.
        requestBuilder.addRequestToQueue(restRequest);
    }
}
