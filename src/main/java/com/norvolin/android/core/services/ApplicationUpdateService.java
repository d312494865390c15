/*
 * Checks on the IntentService worker thread whether a newer APK is published and, if so and no
 * earlier download id is saved, queues the APK with the DownloadManager.
 * startActionCheckAndDownload reads the package name and version from the package info and packs
 * them with the download address into the intent. onHandleIntent unpacks them; the update URL
 * setting may replace the address before the published version is fetched and compared. The
 * download id and APK name go into the default SharedPreferences, where the pending check reads
 * the id on the next run.
 */
package com.norvolin.android.core.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.norvolin.android.core.helpers.settings.SettingsHelperFactory;
import com.norvolin.android.core.utils.ApplicationUpdateHelper;

import timber.log.Timber;

/**
 * Looks for a newer published APK and, when there is one and no download is pending, downloads
 * it with the DownloadManager.
 */
public class ApplicationUpdateService extends IntentService {
    public static final String ACTION_CHECK_AND_DOWNLOAD
            = "com.norvolin.android.core.services.ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD";
    public static final String EXTRA_DL_BASE_URL
            = "com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_DL_BASE_URL";
    public static final String EXTRA_APP_SIMPLE_NAME
            = "com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_APP_SIMPLE_NAME";
    public static final String EXTRA_APP_VERSION
            = "com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_APP_VERSION";

    public ApplicationUpdateService() {
        super("ApplicationUpdateService");
    }

    /**
     * @param baseUrl Download base URL; the app's simple name and "/" are appended
     */
    public static void startActionCheckAndDownload(Context context, String baseUrl) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // e.g. "com.norvolin.haccp" gives "haccp"
            String simpleAppName = pi.packageName.substring(pi.packageName.lastIndexOf(".") + 1);

            Intent intent = new Intent(context, ApplicationUpdateService.class);
            intent.setAction(ACTION_CHECK_AND_DOWNLOAD);
            // baseUrl is expected to end in "/" since nothing is inserted: a base of "dl/" and
            // name "haccp" give "dl/haccp/".
            intent.putExtra(EXTRA_DL_BASE_URL, baseUrl + simpleAppName + "/");
            intent.putExtra(EXTRA_APP_SIMPLE_NAME, simpleAppName);
            intent.putExtra(EXTRA_APP_VERSION, pi.versionName);
            context.startService(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the failure is only logged and no service is
            // started.
            Timber.e(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an intent with any other action is ignored.
        if (intent != null && ACTION_CHECK_AND_DOWNLOAD.equals(intent.getAction())) {
            handleActionCheckAndDownload(intent.getStringExtra(EXTRA_DL_BASE_URL),
                    intent.getStringExtra(EXTRA_APP_SIMPLE_NAME),
                    intent.getStringExtra(EXTRA_APP_VERSION));
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the network fetch below
     * does not block the UI.
     */
    private void handleActionCheckAndDownload(String baseUrl, String simpleAppName, String appVersion) {
        // The update download setting, when set, takes the place of the address the intent carries
        String updateUrl = SettingsHelperFactory.getSettingsHelper(this).getUpdateUrl();
        if (!updateUrl.isEmpty()) {
            // The address from the intent is then dropped: an update URL of "dl/" and name "haccp"
            // give "dl/haccp/", since getUpdateUrl always ends a set URL in "/".
            baseUrl = updateUrl + simpleAppName + "/";
        }
        String publishedVersion;
        try {
            publishedVersion = ApplicationUpdateHelper.fetchPublishedVersionInfo(baseUrl, simpleAppName);
        } catch (Exception e) {
            // Any exception from the fetch ends the check with nothing downloaded or saved.
            Timber.e(e, "Could not fetch the published version from %s", baseUrl);
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks no recorded download; any saved id blocks a new download here, whatever the
        // state of that earlier download.
        boolean downloadPending = sharedPreferences.getLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, -1) != -1;

        if (!ApplicationUpdateHelper.isUpdateNewer(appVersion, publishedVersion) || downloadPending) {
            return;
        }

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // getSystemService can return null for this service, so the check is skipped rather than
        // failing.
        if (downloadManager == null) {
            Timber.e("Context.DOWNLOAD_SERVICE service not available");
            return;
        }

        // e.g. "haccp-1_13_2.apk", the name ApplicationUpdateHelper reads the version from
        String apkName = simpleAppName + ApplicationUpdateHelper.APK_APP_NAME_DELIM
                + publishedVersion.replace(".", "_") + ApplicationUpdateHelper.APK_EXTENSION;

        // The file URL is the download folder followed by the APK name built above.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(baseUrl + apkName));
        try {
            // This throws IllegalStateException when the public Downloads directory cannot be
            // found or created; the update is then skipped and nothing is saved.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
        } catch (IllegalStateException e) {
            Timber.e(e);
            return;
        }
        long downloadId = downloadManager.enqueue(request);

        // commit() writes synchronously, so the id is stored before the next intent on this worker
        // thread runs its pending check.
        sharedPreferences.edit()
                .putLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, downloadId)
                .putString(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME, apkName)
                .commit();
    }
}
