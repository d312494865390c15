package com.norvolin.haccp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.android.core.helpers.settings.SettingsHelper;
import com.norvolin.android.core.helpers.settings.SettingsHelperFactory;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.android.core.services.ApplicationUpdateService;
import com.norvolin.android.core.settings.SettingsActivity;
import com.norvolin.android.core.utils.ApplicationUpdateHelper;
import com.norvolin.android.core.utils.database.RequestQueueDAO;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.services.InHouseControlPushService;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.util.logging.Logger;

/** The application start and the PIN login screen with its menu, update check and permissions. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private String url;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        url = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    private static LoginActivity start() {
        // `setup()` runs create, start and resume, so any redirect or dialog raised on start
        // already exists when the test inspects it.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void enterPin(LoginActivity login, String pin) {
        ((EditText) login.findViewById(R.id.input_pin_code)).setText(pin);
        login.findViewById(R.id.login_login_button).performClick();
        // Runs the work posted to the main looper, such as toasts and activity starts, so the
        // click's effects are visible to the assertions that follow.
        TestSupport.idleMainLooper();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the message view of the newest dialog; the cast fails if that dialog is not an
        // AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String startedClass(LoginActivity login) {
        // `getNextStartedActivity` consumes the intent, so a second call returns the next started
        // activity, or null when there is none.
        Intent intent = shadowOf(login).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Intent alarmIntent(String cls) {
        AlarmManager am = TestSupport.app().getSystemService(AlarmManager.class);
        // Looks for the scheduled alarm whose PendingIntent targets `cls` and copies that alarm's
        // repeat interval into the intent as "interval", so callers can assert the interval and
        // the extras together. It returns null when no alarm matches, and a caller then fails with
        // a NullPointerException.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(cls)) {
                return intent.putExtra("interval", alarm.interval);
            }
        }
        return null;
    }

    @Test
    public void appStartSetsUpTheAppAndShowsTheVersion() {
        // The log line under tag InHouseControl, the time zone lookup and the icon typeface all
        // depend on set-up the Application did before any activity ran.
        Logger.log("start");
        assertFalse(ShadowLog.getLogsForTag("InHouseControl").isEmpty());
        assertNotNull(DateTimeZone.forID("Europe/Oslo"));
        assertNotNull(Iconify.findTypefaceOf(FontAwesomeIcons.fa_bluetooth));
        // Application start schedules the push service every fifteen minutes and a daily update
        // check that carries the app version 1.13.1.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                alarmIntent(InHouseControlPushService.class.getName()).getLongExtra("interval", 0));
        Intent check = alarmIntent(ApplicationUpdateService.class.getName());
        assertEquals(ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD, check.getAction());
        assertEquals("1.13.1", check.getStringExtra(ApplicationUpdateService.EXTRA_APP_VERSION));
        assertEquals(AlarmManager.INTERVAL_DAY, check.getLongExtra("interval", 0));

        LoginActivity login = start();
        assertEquals("1.13.1", ((TextView) login.findViewById(R.id.label_version)).getText().toString());
    }

    @Test
    public void storedPinLogsInAndQueuesTheDevice() {
        // The users are fetched and PIN 1234 logged in before the screen opens, so that PIN is
        // found among the stored users without a further fetch.
        TestSupport.fetchUsersAndLogIn("1234");
        LoginActivity login = start();

        // An empty PIN only shows the prompt toast and starts no activity.
        enterPin(login, "");
        assertEquals(login.getString(R.string.base_input_pin), ShadowToast.getTextOfLatestToast());
        assertNull(startedClass(login));

        enterPin(login, "1234");
        Intent mainIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        // MainActivity is built from the captured intent, which shows the logged-in user's name
        // reached the next screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertEquals("Anna Berg", ((TextView) main.findViewById(R.id.label_user_name)).getText().toString());

        List<RestRequest> queue = new RequestQueueDAO(TestSupport.app()).findAll();
        assertEquals(1, queue.size());
        assertEquals("DEVICE_RQ", queue.get(0).getId());
        assertEquals("rest/v2/mobile/devices", queue.get(0).getEndpoint());
        TestSupport.runService(new Intent(TestSupport.app(), InHouseControlPushService.class));
        assertEquals(1, TestSupport.backend.devices().size());
        assertEquals(1, TestSupport.backend.devices().get(0).get("userId").getAsInt());
        assertEquals(SettingsHelperFactory.getSettingsHelper(login).getDeviceId(),
                TestSupport.backend.devices().get(0).get("deviceId").getAsString());

        // When offline, an unknown PIN cannot trigger a fetch of the users, so "not found" is
        // shown at once.
        TestSupport.goOffline();
        enterPin(login, "9999");
        assertEquals(login.getString(R.string.base_user_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(startedClass(login));
    }

    @Test
    public void unknownPinOnlineFetchesTheUsersThenChecksAgain() {
        LoginActivity login = start();

        // Nothing was fetched before the screen opened, so 5678 is unknown locally. While online,
        // the activity starts the fetch service, and once that has run the login finds the user
        // and opens MainActivity.
        enterPin(login, "5678");
        TestSupport.runStartedServices();
        assertEquals(MainActivity.class.getName(), startedClass(login));

        // 0000 is still absent after the users are fetched again, so the login ends with "not
        // found".
        enterPin(login, "0000");
        TestSupport.runStartedServices();
        assertEquals(login.getString(R.string.base_user_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(startedClass(login));
    }

    @Test
    public void readyUpdateWhoseFileIsLostIsDroppedAndTheLoginGoesOn() {
        // The download is marked successful in the download manager, but no file was ever written
        // for it. After login the stored download id is gone, and MainActivity still opens.
        TestSupport.fetchUsersAndLogIn("1234");
        DownloadManager dm = TestSupport.app().getSystemService(DownloadManager.class);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(url + "haccp-1_14_0.apk")));
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        prefs.edit().putLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, id)
                .putString(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME, "haccp-1_14_0.apk").commit();
        LoginActivity login = start();

        enterPin(login, "1234");
        assertFalse(prefs.contains(ApplicationUpdateHelper.KEY_DOWNLOAD_ID));
        assertEquals(MainActivity.class.getName(), startedClass(login));
    }

    @Test
    public void settingsOpenTheConnectionPreferenceWhoseUrlTheClientUses() {
        // An empty base URL makes the login screen redirect to SettingsActivity on start.
        TestSupport.setBaseUrl("");
        LoginActivity login = start();
        assertEquals(SettingsActivity.class.getName(), startedClass(login));

        // The secured_settings menu item opens SettingsActivity, and its first fragment is the
        // connection preference screen holding the base URL preference.
        shadowOf(login).clickMenuItem(R.id.secured_settings);
        Intent intent = shadowOf(login).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof SettingsActivity.ConnectionPreferenceFragment);
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(SettingsHelper.KEY_BASE_URL);

        assertNull(TestSupport.fetchUsersAndLogIn("1234"));
        preference.setText(url);
        InHouseControlMobileUser user = TestSupport.fetchUsersAndLogIn("1234");
        assertEquals("Anna Berg", user.getName());
    }

    @Test
    public void missingPermissionsAreAskedAfterTheIntroductionAndARefusalWarns() {
        // Only the camera permission is granted, so three are missing. Start shows the
        // introduction dialog first, and nothing is requested until it is confirmed.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = start();
        assertEquals(login.getString(R.string.general_permissions_introduction), dialogMessage());
        assertNull(shadowOf(login).getLastRequestedPermission());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirmation, exactly the three missing permissions are requested in this order,
        // and the already granted camera is left out.
        TestSupport.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        assertArrayEquals(asked, request.requestedPermissions);

        // Denying just one of the three, coarse location, is enough to show the denial warning
        // dialog.
        login.onRequestPermissionsResult(request.requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(login.getString(R.string.general_permission_denial_warning), dialogMessage());
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        // With all four permissions granted, start shows no dialog and requests nothing.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getLastRequestedPermission());
    }
}
