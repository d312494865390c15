/*
 * Handles the PIN login screen and its menu actions for Bluetooth thermometer probes, user sync
 * and connection settings. A PIN is first checked against the locally stored users. When that
 * fails and the device is online, the user list is fetched through InHouseControlFetchService and
 * the PIN is checked again once that fetch finishes. A successful check stores the matched user in
 * the shared InHouseAppHandler singleton, and logIn reads that user back, so verifyPin must
 * succeed before logIn runs. onCreate sets up the helpers, asks for runtime permissions and
 * reconnects the last used probe.
 */
package com.norvolin.haccp.activities;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import timber.log.Timber;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.android.core.activities.AbstractActivity;
import com.norvolin.android.core.activities.AbstractLoginActivity;
import com.norvolin.android.core.activities.ProbeListActivity;
import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.services.receivers.ProgressDialogReceiver;
import com.norvolin.android.core.settings.SettingsActivity;
import com.norvolin.android.core.utils.NetworkUtils;
import com.norvolin.haccp.R;
import com.norvolin.haccp.application.InHouseControlRequestBuilder;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.services.InHouseControlFetchService;

/**
 * Our LoginActivity.
 * Extends {@link AbstractLoginActivity}.
 *
 */
public class LoginActivity extends AbstractLoginActivity {

    //Filled through ButterKnife
    @BindView(R.id.input_pin_code)
    EditText inputPinCode;

    /**
     * Shows the app version, filled in once by initVersionNumber during onCreate.
     */
    @BindView(R.id.label_version)
    TextView labelVersion;

    /**
     * Looks up stored users by PIN; created in onCreate, so verifyPin only works after onCreate.
     */
    private ResponseHelper responseHelper;
    /**
     * Shared singleton that carries the logged-in user from verifyPin to logIn and on to
     * MainActivity.
     */
    private InHouseAppHandler inHouseAppHandler;


    //Private Methods

    private void initVersionNumber() {
        labelVersion.setText(getVersion());
    }

    /**
     * Opens the probe list limited to Bluetooth devices of the health-thermometer class.
     */
    private void startDeviceSettingsActivity() {
        Intent intent = new Intent(LoginActivity.this, ProbeListActivity.class);
        intent.putExtra("probeType", 3);
        intent.putExtra("deviceClass", BluetoothClass.Device.HEALTH_THERMOMETER);
        startActivity(intent);
    }

    /**
     * Starts the same mobile-user fetch as fetchUsersAndVerifyPin, but the receiver gets no
     * listener, so the PIN is not checked afterwards.
     */
    private void synchronize() {
        ProgressDialogReceiver progressDialogReceiver = new ProgressDialogReceiver(new Handler(), LoginActivity.this);
        final Intent intent = new Intent(LoginActivity.this, InHouseControlFetchService.class);
        intent.putExtra("receiver", progressDialogReceiver);
        intent.putExtra("InHouseControlFetchService.fetch.mobileUsers", true);
        startService(intent);
    }


    /**
     * Refreshes the user list from the server and checks the PIN against the updated data. Only
     * onFinish acts; the other callbacks just log. If there is no connection, it shows a toast and
     * starts no fetch.
     */
    @Override
    protected void fetchUsersAndVerifyPin(final String pinCode) {
        if(NetworkUtils.isNetworkConnected(LoginActivity.this)) {
            ProgressDialogReceiver progressDialogReceiver = new ProgressDialogReceiver(new Handler(), LoginActivity.this);
            progressDialogReceiver.setListener(new ProgressDialogReceiver.Listener() {
                @Override
                public void onStart() {
                    Timber.d("LoginActivity, fetchUsersAndVerifyPin() - onStart()");
                }

                @Override
                public void onUpdate() {
                    Timber.d("LoginActivity, fetchUsersAndVerifyPin() - onUpdate()");
                }

                @Override
                public void onSuccess() {
                    Timber.d("LoginActivity, fetchUsersAndVerifyPin() - onSuccess()");
                }

                @Override
                public void onFailure() {
                    Timber.d("LoginActivity, fetchUsersAndVerifyPin() - onFailure()");
                }

                @Override
                public void onError() {
                    Timber.d("LoginActivity, fetchUsersAndVerifyPin() - onError()");
                }

                @Override
                public void onFinish() {
                    Timber.d("LoginActivity, fetchUsersAndVerifyPin() - onFinish()");
                    // Runs after the fetch ends, whatever the result, so a failed fetch still
                    // leads to a check against the existing local users.
                    if (verifyPin(pinCode)) {
                        hideKeyboard();
                        // A valid PIN alone does not log in; isApplicationUpToDate must also pass,
                        // otherwise the user stays on this screen.
                        if (isApplicationUpToDate()) {
                            logIn();
                        }
                    } else {
                        toastMaker.showErrorToast(getString(R.string.base_user_not_found));
                    }
                }
            });
            final Intent intent = new Intent(LoginActivity.this, InHouseControlFetchService.class);
            intent.putExtra("receiver", progressDialogReceiver);
            intent.putExtra("InHouseControlFetchService.fetch.mobileUsers", true);
            startService(intent);
        } else {
            toastMaker.showErrorToast(getString(R.string.base_network_no_internet_connection));
        }
    }

    /**
     * verifyPin has already set the current user on both login paths, so getCurrentUser is
     * non-null here. The device info is sent with that user's id, an app identifier and the
     * devices endpoint path.
     */
    @Override
    protected void logIn() {
        sendDeviceInfo(inHouseAppHandler.getCurrentUser().getId(),
                "com.norvolin.haccp-1.13.1",
                "rest/v2/mobile/devices");

        // Resets the Bluetooth-offered flag so each new session starts with it cleared, then opens
        // the main screen.
        inHouseAppHandler.setBluetoothOffered(false);
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.base_log_in);
        ButterKnife.bind(this);

        // Sets the inherited sharedPreferences and requestBuilder fields before checkInitialLaunch
        // and the base-class calls below use the activity.
        sharedPreferences = getSharedPreferences("Norvolin.InHouseControl", MODE_PRIVATE);
        responseHelper = ResponseHelperFactory.getResponseHelper(LoginActivity.this);
        requestBuilder = InHouseControlRequestBuilder.getInstance(LoginActivity.this);
        inHouseAppHandler = InHouseAppHandler.getInstance();
        // Records this class as the initial activity in the base class.
        AbstractActivity.setInitialActivity(LoginActivity.class);

        checkInitialLaunch();
        initVersionNumber();

        String[] permissions;

        // On Android O and later, READ_PHONE_STATE is requested as well; older versions request
        // only storage, camera and coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        checkRuntimePermissions(1, true, true,
                getString(R.string.general_permissions_introduction),
                getString(R.string.general_permission_denial_warning),
                permissions);
        // Runs after the permission request is issued, because reconnecting a Bluetooth probe may
        // depend on the location permission above.
        connectPreviouslyUsedProbe();
    }

    /**
     * Adds the probe list, synchronize and settings menus. The probe item uses the inherited
     * bluetoothIcon; the other two get black FontAwesome icons sized for the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.bt_devices_menu, menu);
        menuInflater.inflate(R.menu.base_synchronize_menu, menu);
        menuInflater.inflate(R.menu.base_settings_menu, menu);

        menu.findItem(R.id.show_bt_devices).setIcon(bluetoothIcon);
        menu.findItem(R.id.synchronize).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).colorRes(R.color.black).actionBarSize());
        menu.findItem(R.id.secured_settings).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_cog).colorRes(R.color.black).actionBarSize());

        return true;
    }

    /**
     * Resets the shared handler, then checks the PIN. An empty field shows a prompt. A local match
     * hides the keyboard and logs in if the app is up to date. If there is no local match and the
     * device is online, the list is fetched and the PIN checked again. If it is offline, a
     * user-not-found toast appears.
     */
    @OnClick(R.id.login_login_button)
    public void onLoginButtonClick() {
        inHouseAppHandler.init();

        if (inputPinCode.getText().length() == 0) {
            toastMaker.showErrorToast(getString(R.string.base_input_pin));
        } else {
            if (verifyPin(inputPinCode.getText().toString())) {
                hideKeyboard();

                if (isApplicationUpToDate()) {
                    logIn();
                }
            } else if (NetworkUtils.isNetworkConnected(LoginActivity.this)) {
                fetchUsersAndVerifyPin(inputPinCode.getText().toString());
            } else {
                toastMaker.showErrorToast(getString(R.string.base_user_not_found));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every branch falls through to super, so the base class still sees each selected item.
        switch (item.getItemId()) {
            case R.id.show_bt_devices:
                startDeviceSettingsActivity();
                break;
            case R.id.synchronize:
                if (NetworkUtils.isNetworkConnected(LoginActivity.this)) {
                    synchronize();
                } else {
                    toastMaker.showErrorToast(getString(R.string.base_network_no_internet_connection));
                }
                break;
            case R.id.secured_settings:
                startSettingsActivity();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the PIN on every resume, so returning from MainActivity or settings never shows the
     * previous PIN.
     */
    @Override
    protected void onResume() {
        super.onResume();
        inputPinCode.setText("");
    }

    /**
     * Uses the PreferenceActivity extras that open the connection preference fragment directly and
     * hide the header list.
     */
    @Override
    protected void startSettingsActivity() {
        Intent intent = new Intent(LoginActivity.this, SettingsActivity.class);
        intent.putExtra(":android:show_fragment", SettingsActivity.getConnectionPreferenceClassName());
        intent.putExtra(":android:no_headers", true);
        startActivity(intent);
    }

    /**
     * Treats the PIN as the id of a stored record under the users key. A miss sets the current
     * user to null, so a failed attempt also removes any earlier user from the handler.
     */
    @Override
    protected boolean verifyPin(String pinCode) {
        InHouseControlMobileUser mobileUser = responseHelper.findByIdAndKey(pinCode, "users", InHouseControlMobileUser.class);

        if (mobileUser != null) {
            inHouseAppHandler.setCurrentUser(mobileUser);
            return true;
        } else {
            inHouseAppHandler.setCurrentUser(null);
            return false;
        }
    }
}
