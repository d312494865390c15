/*
 * On the login screen, checks that probe connection callbacks raise a toast only for a failed or
 * lost connection. Connecting, connected and disconnecting must leave the toast count at zero,
 * while a failure and a disconnect each show their own core message as the latest toast.
 */
package com.norvolin.android.core.activities;

import static org.junit.Assert.assertEquals;

import com.norvolin.android.core.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.activities.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Probe connection events on a screen with the Bluetooth icon: only a lost probe is reported. */
@RunWith(RobolectricTestRunner.class)
public class AbstractBTConnectionActivityTest {
    @Before
    public void setUp() {
        // Resets shared singletons so that state left by another test cannot change this screen's
        // behaviour.
        TestSupport.resetSingletons();
    }

    @Test
    public void lostConnectionsShowAWarningOthersNone() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.onDeviceConnecting();
        login.onDeviceConnected();
        login.onDeviceDisconnecting();
        // Drains the main looper before counting, so that any toast posted by the callbacks is
        // included.
        TestSupport.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());

        login.onDeviceConnectionFailed();
        TestSupport.idleMainLooper();
        assertEquals(login.getString(R.string.core_ui_device_connection_failed), ShadowToast.getTextOfLatestToast());
        login.onDeviceDisconnected();
        // The latest toast must now be the disconnect message, replacing the failure message
        // checked above.
        TestSupport.idleMainLooper();
        assertEquals(login.getString(R.string.core_ui_device_disconnected), ShadowToast.getTextOfLatestToast());
    }
}
