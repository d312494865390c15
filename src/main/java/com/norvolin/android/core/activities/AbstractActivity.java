/*
 * Base activity that creates a toast helper, an info dialog and a loader for each new activity
 * instance; subclasses can use them once super.onCreate has returned.
 */
package com.norvolin.android.core.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolin.android.core.views.ToastMaker;
import com.norvolin.android.core.views.widgets.Loader;
import com.norvolin.android.core.views.widgets.NorvolinDialog;

/**
 * Base activity of the core layer with a toast helper, an info dialog and a loader.
 */
public abstract class AbstractActivity extends AppCompatActivity {
    private static Class<? extends Activity> initialActivity;

    protected ToastMaker toastMaker;
    protected NorvolinDialog infoDialog;
    protected Loader loader;

    public static void setInitialActivity(Class<? extends Activity> activityClass) {
        initialActivity = activityClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toastMaker = new ToastMaker(this);
        // Empty title and message act as a placeholder that subclasses replace when they need a
        // real dialog, as AbstractLoginActivity does for permissions.
        infoDialog = new NorvolinDialog(this, "", "");
        loader = new Loader(this);
    }
}
