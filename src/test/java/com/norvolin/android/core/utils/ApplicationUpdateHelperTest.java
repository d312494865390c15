/*
 * Robolectric tests of the update helper: how it compares dotted version strings, how it reads the
 * published version from an HTML listing served by a local HTTP server, and what status it reports
 * for a pending download recorded in the default shared preferences. Each test starts with the
 * process-wide singletons cleared, and only `serve` sets the server that `tearDown` stops.
 */
package com.norvolin.android.core.utils;

import static com.norvolin.android.core.utils.ApplicationUpdateHelper.isUpdateNewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.norvolin.android.core.utils.ApplicationUpdateHelper.DownloadStatus;
import com.norvolin.haccp.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The update helper's version rules and the pending download's status. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationUpdateHelperTest {
    /**
     * Set only by `serve`, so it stays null in tests that serve no listing, and `tearDown` then
     * has nothing to stop.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Clears singletons that would otherwise carry state over from an earlier test in the same
        // process.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void isUpdateNewerComparesThreeNumericSegmentsFromTheLeft() {
        // Segments are compared as numbers: in "1.9.5" against "1.10.0", 9 < 10 makes the second
        // newer, although "9" sorts after "1" as text.
        assertTrue(isUpdateNewer("1.9.5", "1.10.0"));
        assertTrue(isUpdateNewer("1.13.1", "2.0.0"));
        assertFalse(isUpdateNewer("1.13.1", "1.13.1"));
        assertFalse(isUpdateNewer("1.13.1", "1.12.9"));
        // A two-segment version counts as not newer even though 14 > 13, and a non-numeric segment
        // or null also gives false rather than throwing.
        assertFalse(isUpdateNewer("1.13.1", "1.14"));
        assertFalse(isUpdateNewer("1.13.1", "1.x.0"));
        assertFalse(isUpdateNewer("1.13.1", null));
    }

    @Test
    public void publishedVersionIsTheFirstApkOfTheAppInTheListing() throws Exception {
        // The first link belongs to another app, and the listing has two haccp links; 1.14.2 is
        // expected, not 2.0.0, so the first matching link wins over the highest one, and its
        // underscores become dots.
        String url = serve("<a href=\"other-9_9_9.apk\">other-9_9_9.apk</a>\n"
                + "<a href=\"haccp-1_14_2.apk\">haccp-1_14_2.apk</a>\n<a href=\"haccp-2_0_0.apk\">x</a>\n");
        assertEquals("1.14.2", ApplicationUpdateHelper.fetchPublishedVersionInfo(url, "haccp"));
        // An app with no apk in the listing yields an empty string.
        assertEquals("", ApplicationUpdateHelper.fetchPublishedVersionInfo(url, "probe"));
    }

    @Test
    public void pendingDownloadNotNewerIsDiscarded() {
        Context context = TestSupport.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ApplicationUpdateHelper helper = new ApplicationUpdateHelper(context);
        // With no download id stored, nothing is pending.
        assertEquals(DownloadStatus.STATUS_NOT_STARTED, helper.getDownloadStatus("1.13.1").getUpdateStatus());

        // The download is enqueued so that the stored id exists in the download manager, and the
        // stored file name encodes version 1.14.0.
        long id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/haccp-1_14_0.apk")));
        prefs.edit().putLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, id)
                .putString(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME, "haccp-1_14_0.apk").commit();
        // Against installed 1.13.1, the pending 1.14.0 is newer, so it is ready and reports the
        // stored id.
        DownloadStatus ready = helper.getDownloadStatus("1.13.1");
        assertEquals(DownloadStatus.STATUS_READY, ready.getUpdateStatus());
        assertEquals(id, ready.getUpdateId());

        // Against installed 1.14.0, the same file is not newer, so it is discarded and both
        // preference keys are removed.
        assertEquals(DownloadStatus.STATUS_DISCARDED, helper.getDownloadStatus("1.14.0").getUpdateStatus());
        assertFalse(prefs.contains(ApplicationUpdateHelper.KEY_DOWNLOAD_ID));
        assertFalse(prefs.contains(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME));
    }

    private String serve(String listing) throws Exception {
        server = TestSupport.serve(listing);
        // The server answers every path with the same listing, so only the port matters; the path
        // ends in the app's folder.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/haccp/";
    }
}
