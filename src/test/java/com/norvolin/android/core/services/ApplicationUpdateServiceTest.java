/*
 * Drives the self-update flow against a local test backend. A logout from the main screen and the
 * daily alarm each start ApplicationUpdateService with a check intent. Running that intent reads a
 * listing from the update URL in preferences and, only for a newer version, queues one
 * DownloadManager request and saves its id and APK name. At login, a saved download is offered for
 * install when the archive's signatures match the installed app's. Otherwise login drops the saved
 * keys and opens the main screen.
 */
package com.norvolin.android.core.services;

import static com.norvolin.android.core.utils.ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME;
import static com.norvolin.android.core.utils.ApplicationUpdateHelper.KEY_DOWNLOAD_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.norvolin.android.core.helpers.settings.SettingsHelper;
import com.norvolin.android.core.utils.ApplicationUpdateHelper;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.activities.LoginActivity;
import com.norvolin.haccp.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** Self-update: the version check, the download of a newer APK and its install at login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplicationUpdateServiceTest.ShadowDownloads.class)
public class ApplicationUpdateServiceTest {
    /** Robolectric's DownloadManager cursor lacks the media type column the installer reads. */
    @Implements(DownloadManager.class)
    public static class ShadowDownloads extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // Returns the package media type for any queued request id and null for an unknown id.
            return getRequest(id) == null ? null : "application/vnd.android.package-archive";
        }
    }

    /**
     * Extra listing server started by serve(); tearDown stops it when set.
     */
    private HttpServer server;
    private String url;
    private final Context app = TestSupport.app();
    /**
     * Default preferences shared with the code under test; they hold the update URL, the download
     * id and the APK name.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        url = TestSupport.startBackend();
        // Points update checks at the test backend; a test that needs another listing overwrites
        // this.
        prefs.edit().putString(SettingsHelper.KEY_UPDATE_URL, url).commit();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void checkAtLogoutDownloadsNewerApkOnce() {
        // Pressing back on the main screen asks to log out; confirming the dialog should start the
        // update check.
        Robolectric.buildActivity(MainActivity.class).setup().get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainLooper();
        Intent check = nextStartedCheck();
        // The extra holds a fixed base URL, yet the download below goes to the update URL saved in
        // setUp.
        assertEquals("https://downloads.vendor.example/android/haccp/",
                check.getStringExtra(ApplicationUpdateService.EXTRA_DL_BASE_URL));

        TestSupport.runService(check);
        // Running the same check twice must still queue only one download.
        TestSupport.runService(check);

        ShadowDownloadManager shadow = shadowOf(downloads);
        assertEquals(1, shadow.getRequestCount());
        long id = prefs.getLong(KEY_DOWNLOAD_ID, -1);
        // The APK is fetched from the preference URL plus the haccp/ path and the listed file
        // name.
        assertEquals(url + "haccp/haccp-1_14_0.apk", shadowOf(shadow.getRequest(id)).getUri().toString());
        assertEquals("haccp-1_14_0.apk", prefs.getString(KEY_DOWNLOAD_APK_NAME, ""));
    }

    @Test
    public void dailyCheckDownloadsOnlyANewerVersion() throws Exception {
        ScheduledAlarm daily = null;
        // Picks the alarm whose saved intent has the check-and-download action. If there is none,
        // daily stays null and the next assertion fails.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            if (ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                daily = alarm;
            }
        }
        long now = System.currentTimeMillis();
        // The first run falls more than one hour and at most 245 minutes from now, and then
        // repeats once a day.
        assertTrue(daily.triggerAtTime > now + 60 * 60_000 && daily.triggerAtTime <= now + 245 * 60_000);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);

        Intent check = shadowOf(daily.operation).getSavedIntent();
        // A listing that offers only 1_13_1 must queue nothing and leave no download id.
        prefs.edit().putString(SettingsHelper.KEY_UPDATE_URL, serve("haccp-1_13_1.apk")).commit();
        TestSupport.runService(check);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals(-1, prefs.getLong(KEY_DOWNLOAD_ID, -1));

        prefs.edit().putString(SettingsHelper.KEY_UPDATE_URL, url).commit();
        // With the backend listing back in place, the same alarm intent downloads 1_14_0.
        TestSupport.runService(check);
        assertEquals("haccp-1_14_0.apk", prefs.getString(KEY_DOWNLOAD_APK_NAME, ""));
    }

    @Test
    public void readyDownloadIsInstalledAtLoginOnlyWhenItsSignatureMatches() throws Exception {
        // Starts and runs a check directly, so a download id and an APK name are saved before
        // login.
        ApplicationUpdateService.startActionCheckAndDownload(app, ApplicationUpdateHelper.DOWNLOAD_BASE_URL);
        Intent check = nextStartedCheck();
        TestSupport.runService(check);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "haccp-1_14_0.apk");
        apk.getParentFile().mkdirs();
        // A one-byte file under the saved APK name in the public Downloads folder stands as the
        // downloaded archive.
        Files.write(apk.toPath(), new byte[]{1});
        PackageManager pm = app.getPackageManager();
        // The installed package and the archive get the same signature, so login should open the
        // installer.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{new Signature("0a0b")};
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
        // Puts external storage at the parent of Downloads, so the APK lies under the storage root
        // that FileProvider maps.
        ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath());
        clearFileProviderRoots();
        // Loads users from the backend so that the pin 1234 used by logIn() exists.
        TestSupport.fetchUsersAndLogIn("1234");

        // An ACTION_VIEW on a content URI with the package media type is the install request.
        Intent install = shadowOf(logIn()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A different archive signature makes login skip the install, open the main screen and
        // remove both saved keys.
        archive.signatures = new Signature[]{new Signature("0c0d")};
        assertEquals(MainActivity.class.getName(),
                shadowOf(logIn()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains(KEY_DOWNLOAD_ID));
        assertFalse(prefs.contains(KEY_DOWNLOAD_APK_NAME));

        // A fresh check saves the download again; with no archive info readable, the APK is
        // rejected as well and the id removed.
        TestSupport.runService(check);
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(logIn()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains(KEY_DOWNLOAD_ID));
    }

    /**
     * Opens a new login screen, enters pin 1234, taps login and drains the main looper, so the
     * next started activity reflects the login outcome.
     */
    private LoginActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_pin_code)).setText("1234");
        login.findViewById(R.id.login_login_button).performClick();
        TestSupport.idleMainLooper();
        return login;
    }

    /** FileProvider keeps its roots statically, from the first test that used it. */
    private static void clearFileProviderRoots() throws ReflectiveOperationException {
        // Clearing this map makes the next FileProvider use read its paths again with the storage
        // directory set in the test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Pops started services in order and skips the others. It returns the first one aimed at
     * ApplicationUpdateService, or null when none is left. Popped intents are consumed.
     */
    private Intent nextStartedCheck() {
        Intent intent;
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            if (ApplicationUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private String serve(String listing) throws Exception {
        server = TestSupport.serve(listing);
        // The trailing slash matches how the update URL is joined with the haccp/ path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
