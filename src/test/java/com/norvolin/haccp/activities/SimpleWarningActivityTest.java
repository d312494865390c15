/*
 * Starts SimpleWarningActivity with a message under its WARNING_MSG extra and checks that the
 * warning label shows exactly that text.
 */
package com.norvolin.haccp.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The warning screen shows the message it is started with. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWarningActivityTest {
    @Before
    public void setUp() {
        // Only the singletons are reset; this screen needs no backend and no login.
        TestSupport.resetSingletons();
    }

    @Test
    public void showsTheGivenWarning() {
        // The extra is put on the intent given to buildActivity, so the activity can read it while
        // it is set up.
        Intent intent = new Intent(TestSupport.app(), SimpleWarningActivity.class)
                .putExtra(SimpleWarningActivity.WARNING_MSG, "Device not registered");
        SimpleWarningActivity activity = Robolectric.buildActivity(SimpleWarningActivity.class, intent).setup().get();
        assertEquals("Device not registered",
                ((TextView) activity.findViewById(R.id.label_warning_text)).getText().toString());
    }
}
