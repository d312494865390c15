/*
 * Finds, tracks and installs self-hosted APK updates for the running app.
 * fetchPublishedVersionInfo scans a download listing for a file named like "testapp-1_11_127.apk"
 * and returns its dotted version, and isUpdateNewer compares two three-part versions. A pending
 * download is known only through two default shared preferences keys, its DownloadManager id and
 * its APK name: getDownloadStatus reads them to report not started, in progress, ready or
 * discarded, and removePendingUpdate clears them together with the download. installUpdate checks
 * that the downloaded APK has the same signing certificate as the installed app before it opens
 * the system installer. scheduleDailyVersionCheck sets a repeating alarm that starts
 * ApplicationUpdateService with the base URL, short app name and installed version.
 */
package com.norvolin.android.core.utils;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.core.content.FileProvider;

import org.joda.time.DateTime;

import app.util.logging.Logger;

import com.norvolin.android.core.services.ApplicationUpdateService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApplicationUpdateHelper {
    /**
     * Preference key for the DownloadManager id of the pending update; -1 when it is absent means
     * nothing is pending.
     */
    public static final String KEY_DOWNLOAD_ID = "com.norvolin.android.core.utils.ApplicationUpdateHelper.KEY_DOWNLOAD_ID";
    /**
     * Preference key for the pending APK's file name, which is also where the pending version is
     * read from.
     */
    public static final String KEY_DOWNLOAD_APK_NAME
            = "com.norvolin.android.core.utils.ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME";
    public static final String DOWNLOAD_BASE_URL = "https://downloads.example/android/";
    public static final String APK_APP_NAME_DELIM = "-";
    public static final String APK_EXTENSION = ".apk";

    /**
     * APK Version format has to be {X}.{Y}.{Z} e.g. 1.11.127
     */
    private static final String APK_SUFFIX_PATTERN = APK_APP_NAME_DELIM + "[0-9]+_[0-9]+_[0-9]+" + APK_EXTENSION;
    /**
     * The version check alarm repeats once a day after its first run.
     */
    private static final long VERSION_UPDATE_REPEAT_INTERVAL = DateUtils.DAY_IN_MILLIS;

    private Context mContext;
    private SharedPreferences mSharedPrefs;

    public ApplicationUpdateHelper(Context ctx) {
        mContext = ctx;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * @param downloadUrl Download base URL
     * @param simpleAppName Simple app name (e.g. testapp)
     * @return Latest APK version (e.g. 1.0.1)
     */
    public static synchronized String fetchPublishedVersionInfo(String downloadUrl, String simpleAppName) throws Exception {
        // Stays empty when there is no body or no line matches; isUpdateNewer returns false for ""
        // because it does not split into three segments.
        String resultVersion = "";

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(downloadUrl).build();
        Response response = client.newCall(request).execute();

        if (response.body() == null) {
            return resultVersion;
        }

        InputStream in = response.body().byteStream();

        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String line = r.readLine();

        // The short app name is joined in front of the suffix pattern, so only files for this app
        // match.
        String pattern = simpleAppName + APK_SUFFIX_PATTERN;

        Pattern p = Pattern.compile(pattern);

        while (line != null) {
            Matcher m = p.matcher(line);
            // The first matching line wins and the loop stops there, so the listing's order
            // decides which version is returned.
            if (m.find()) {
                int startIndex = line.indexOf(simpleAppName + APK_APP_NAME_DELIM);
                int endIndex = line.indexOf(APK_EXTENSION);
                // For the line <a href="testapp-1_11_127.apk">, this cuts from "testapp-" through
                // the first ".apk", which gives "testapp-1_11_127.apk".
                String match = line.substring(startIndex, endIndex + APK_EXTENSION.length());
                startIndex = match.indexOf(APK_APP_NAME_DELIM) + 1;
                endIndex = match.indexOf(".");
                // Keeps the text between the first "-" and the first ".", here "1_11_127", which
                // becomes "1.11.127".
                match = match.substring(startIndex, endIndex);
                resultVersion = match.replaceAll("_", ".");
                break;
            }
            line = r.readLine();
        }
        response.close();
        return resultVersion;
    }

    /**
     * @return The start time of the daily version check
     */
    private long getDailyVersionCheckTime() {
        // Gives a value from 5 to 184 minutes.
        int minutes = new Random().nextInt(180) + 5;

        DateTime timeNow = new DateTime();

        // The first check therefore falls between 1h05m and 4h04m from now.
        return timeNow.plusHours(1).plusMinutes(minutes).getMillis();
    }

    private Uri getFileURI(String filepath) {
        Uri uri = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.parse("file://" + filepath);
        } else {
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), 0);
                String simpleAppName = pi.packageName.substring(pi.packageName.lastIndexOf(".") + 1);
                // The authority comes from the last package segment, e.g. "com.norvolin.testapp"
                // gives "com.norvolin.testapp.fileprovider". It has to match the provider declared
                // in the manifest.
                String providerName = "com.norvolin." + simpleAppName + ".fileprovider";
                File file = new File(filepath);
                uri = FileProvider.getUriForFile(mContext, providerName, file);
            } catch (PackageManager.NameNotFoundException packEx) {
                Logger.log(packEx.toString());
            }
        }

        // Null when the package lookup fails; installUpdate then drops the pending update.
        return uri;
    }

    private String getFingerprint(Signature signature) {
        StringBuilder hash = new StringBuilder("");

        byte[] cert = signature.toByteArray();

        try {
            // The fingerprint is the SHA-1 of the signing certificate's encoded bytes.
            MessageDigest md = MessageDigest.getInstance("SHA1");

            md.update(cert);

            byte[] digest = md.digest();

            for (byte b: digest) {
                // Masking with 0xff turns the signed byte into 0..255 before it is written in hex.
                String appendString = Integer.toString(b & 0xff, 16);
                // Pads one-digit values, so 0x0a becomes "0a" and the 20-byte digest always gives
                // 40 characters.
                if (appendString.length() == 1) hash.append("0");
                hash.append(appendString);
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e.toString());
        }

        // Empty if SHA-1 is unavailable.
        return hash.toString();
    }

    /**
     * @param apkFilename APK file name
     * @return Version number based on the format {major}_{minor}_{revision}
     */
    private String getVersionFromApkName(String apkFilename) {
        int startIndex = apkFilename.indexOf(APK_APP_NAME_DELIM);
        int endIndex = apkFilename.indexOf(".");
        // "testapp-1_11_127.apk" has its first "-" at 7 and its first "." at 16, so this takes
        // "1_11_127".
        String version = apkFilename.substring(startIndex + 1, endIndex);
        version = version.replaceAll("_", ".");
        return version;
    }

    private boolean isSignatureValid(String downloadedAPKLocation) {
        boolean result = false;

        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_SIGNATURES);

            // Only the first certificate of each package is compared.
            String installedAppSign = getFingerprint(packageInfo.signatures[0]);
            String downloadedAppSign = getFingerprint(mContext.getPackageManager()
                    .getPackageArchiveInfo(downloadedAPKLocation, PackageManager.GET_SIGNATURES).signatures[0]);

            // The length check stops two empty fingerprints from counting as a match.
            if(installedAppSign.length() > 0 && installedAppSign.equals(downloadedAppSign)) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException packEx) {
            // A null archive info means the download is truncated or no valid package: no match.
            Logger.log(packEx.toString());
        }

        return result;
    }

    /**
     * @param currentVersion Current version (X.XX.XXX)
     * @param updateVersion Update version (X.XX.XXX)
     * @return `true` if the updateVersion is newer than currentVersion otherwise this method returns `false`
     */
    public static synchronized boolean isUpdateNewer(String currentVersion, String updateVersion) {
        boolean result = false;

        // Null on either side means no update.
        if(currentVersion == null || updateVersion == null) {
            return result;
        }

        String[] updateSegments = updateVersion.split("\\.");
        String[] currentSegments = currentVersion.split("\\.");

        if(updateSegments.length != 3 || currentSegments.length != 3) {
            return result;
        }

        try {
            // Segments are compared left to right and the first one that differs decides: "1.10.0"
            // against "1.2.9" is newer because 10 > 2, while equal versions fall through to false.
            for (int i = 0; i < updateSegments.length; i++) {
                int updateSegment = Integer.parseInt(updateSegments[i]);
                int installedSegment = Integer.parseInt(currentSegments[i]);
                if (updateSegment > installedSegment) {
                    result = true;
                    break;
                }
                else if(updateSegment < installedSegment) {
                    break;
                }
            }
        }
        catch(NumberFormatException nEx) {
            Logger.log(nEx.toString());
        }

        return result;
    }

    /**
     * Checks the current update status.
     * A pending update has to be discarded if it's version is less or equal the
     * currently installed app version.
     * @param currentVersion Version of the user's app
     * @return Current download status
     */
    public DownloadStatus getDownloadStatus(String currentVersion) {
        DownloadStatus dlStatus = new DownloadStatus();
        long updateId = mSharedPrefs.getLong(KEY_DOWNLOAD_ID, -1);
        String apkFileName = mSharedPrefs.getString(KEY_DOWNLOAD_APK_NAME, "");

        // A missing id or an empty name both mean no pending download.
        if(updateId == -1 || apkFileName.length() == 0) {
            dlStatus.setUpdateStatus(DownloadStatus.STATUS_NOT_STARTED);
            return dlStatus;
        }

        String pendingUpdateVersion = getVersionFromApkName(apkFileName);

        DownloadManager dlManager
                = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // A pending version that is not newer than the installed one, e.g. pending "1.2.0" with
        // "1.2.0" installed, or a missing DownloadManager, clears the stored state and the
        // download.
        if(!ApplicationUpdateHelper.isUpdateNewer(currentVersion, pendingUpdateVersion)
                || dlManager == null) {
            removePendingUpdate(updateId, dlManager);
            dlStatus.setUpdateStatus(DownloadStatus.STATUS_DISCARDED);
            return dlStatus;
        }
        else {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(updateId);
            // Only a successful download matches; any other state the download manager holds for
            // this id leaves the count at zero and is reported as in progress.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cursor = dlManager.query(query);
            if (cursor.getCount() > 0) {
                // The id is set only in the ready case, so getUpdateId returns -1 for every other
                // status.
                dlStatus.setUpdateId(updateId);
                dlStatus.setUpdateStatus(DownloadStatus.STATUS_READY);
            }
            else {
                dlStatus.setUpdateStatus(DownloadStatus.STATUS_IN_PROGRESS);
            }
            cursor.close();
        }

        return dlStatus;
    }

    /**
     * Install downloaded update
     * @param updateId Download ID
     */
    public void installUpdate(long updateId) {
        Intent intent;

        DownloadManager dlManager
                = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // The path is the public Downloads directory plus the stored name, so the APK must have
        // been saved there under that name.
        String directory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/";
        String apkFileName = mSharedPrefs.getString(KEY_DOWNLOAD_APK_NAME, "");
        String path = directory + apkFileName;

        // If the name, the file or the DownloadManager is missing, the stored state is cleared and
        // nothing is installed.
        if(apkFileName.isEmpty() || !new File(path).exists() || dlManager == null) {
            Logger.log("Downloaded update lost. Installation not possible!");
            removePendingUpdate(updateId, dlManager);
            return;
        }

        // The installer opens only when the certificate matches the installed app's.
        if(isSignatureValid(path)) {
            intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the installer open a FileProvider URI; NEW_TASK is needed when
            // the context is not an activity.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri apkURI = getFileURI(path);

            if(apkURI != null) {
                intent.setDataAndType(
                        apkURI,
                        dlManager.getMimeTypeForDownloadedFile(updateId));
                mContext.startActivity(intent);
            }
            else {
                removePendingUpdate(updateId, dlManager);
            }
        }
        else {
            Logger.log("Signature of downloaded APK doesn't match. APK won't be installed!");
            // A mismatched APK is removed, so the next check can start a fresh download.
            removePendingUpdate(updateId, dlManager);
        }
    }

    /**
     * Removes update id and apk name from shared preferences and the download from
     * the download manager.
     * @param updateId Download ID
     * @param dlManager Download manager instance
     */
    public synchronized void removePendingUpdate(long updateId, DownloadManager dlManager) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.remove(KEY_DOWNLOAD_ID);
        //Remove the pending update apk name
        editor.remove(KEY_DOWNLOAD_APK_NAME);
        // apply writes the change to disk in the background; reads from this preferences instance
        // see it at once.
        editor.apply();
        // A null manager is allowed, so the stored state can be cleared even when the download
        // service is unavailable.
        if(dlManager != null) {
            dlManager.remove(updateId);
        }
    }

    /**
     * Sets the daily alarm to check for new versions
     */
    public void scheduleDailyVersionCheck() {

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager == null) {
            Logger.log("Context.ALARM_SERVICE service not available");
            return;
        }

        Intent downloadIntent = new Intent(mContext, ApplicationUpdateService.class);

        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);

            // E.g. "com.norvolin.testapp" gives "testapp", so the service looks under
            // DOWNLOAD_BASE_URL + "testapp/".
            String simpleAppName = pi.packageName.substring(pi.packageName.lastIndexOf(".") + 1);

            downloadIntent.setAction(
                    "com.norvolin.android.core.services.ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD");
            downloadIntent.putExtra("com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_DL_BASE_URL",
                    DOWNLOAD_BASE_URL
                            + simpleAppName + "/");
            downloadIntent.putExtra("com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_APP_SIMPLE_NAME",
                    simpleAppName);
            downloadIntent.putExtra("com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_APP_VERSION",
                    pi.versionName);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent with fresh
            // extras, so calling this again replaces the earlier alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, downloadIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    getDailyVersionCheckTime(),
                    VERSION_UPDATE_REPEAT_INTERVAL,
                    pendingIntent);
        }
        catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException nEx) {
            Logger.log(nEx.toString());
        }
    }

    /**
     * Built only by getDownloadStatus; the setters are private, so callers can only read the
     * status and id.
     */
    public class DownloadStatus {
        public static final int STATUS_NOT_STARTED = 0;
        public static final int STATUS_IN_PROGRESS = 1;
        public static final int STATUS_READY = 2;
        public static final int STATUS_DISCARDED = 3;

        /**
         * -1 unless the status is STATUS_READY.
         */
        private long updateId = -1;
        private int updateStatus = STATUS_NOT_STARTED;

        DownloadStatus() {}

        private void setUpdateId(long id) {
            updateId = id;
        }

        private void setUpdateStatus(int status) {
            updateStatus = status;
        }

        public long getUpdateId() {
            return updateId;
        }

        public int getUpdateStatus() {
            return updateStatus;
        }
    }
}
