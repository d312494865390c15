package com.norvolin.haccp.start;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvolin.android.core.helpers.settings.SettingsHelper;
import com.norvolin.haccp.activities.LoginActivity;
import com.norvolin.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app as Android does, under Robolectric (its host here): the backend stand-in on
 * 127.0.0.1, then the real InHouseControlApplication and the launcher LoginActivity, with the
 * connection and update download settings pointed at the stand-in. Prints what the login screen
 * shows.
 */
public class StartApp {

    private static String backendUrl;

    public static void main(String[] args) {
        BackendStub backend = new BackendStub(new File("stubs/backend-data.json"));
        backendUrl = "http://127.0.0.1:" + backend.start(0) + "/";
        System.out.println("Backend stand-in: " + backendUrl);
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
    }

    /** The host's part: Robolectric has created the Application; the launcher activity follows. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void start() {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(SettingsHelper.KEY_BASE_URL, backendUrl)
                    .putString(SettingsHelper.KEY_UPDATE_URL, backendUrl).commit();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            System.out.println("Screen: " + login.getTitle());
            print(login.findViewById(android.R.id.content));
        }
    }
}
