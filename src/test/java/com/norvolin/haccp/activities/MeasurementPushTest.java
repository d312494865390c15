package com.norvolin.haccp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.android.core.utils.database.RequestQueueDAO;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlMeasurement;
import com.norvolin.haccp.services.InHouseControlPushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Queued measurements and the device record pushed by InHouseControlPushService to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementPushTest {
    /**
     * Plain measurements and acceptance inspections go to these two endpoints.
     */
    private static final String PLAIN = "rest/v2/mobile/haccp/measurements";
    private static final String ACCEPTANCE = "rest/v2/mobile/haccp/measurements/acceptance-inspections";

    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the services started during set-up keeps them from mixing with the pushes the
        // tests trigger.
        TestSupport.runStartedServices();
        InHouseAppHandler.getInstance().setCurrentTask(InHouseAppHandler.getInstance().getTodayTasks().get(0));
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    @Test
    public void pushSendsQueuedMeasurementsAndDevice() throws Exception {
        // Queues the device record for user id 1 before any measurement, which is why its POST
        // comes first.
        Robolectric.buildActivity(LoginActivity.class).setup().get().sendDeviceInfo(1, "v1", "rest/v2/mobile/devices");
        main.addMeasurementToQueue(measurement("a", 10, 1000, null), PLAIN);
        main.addMeasurementToQueue(measurement("b", 10, 1001, picture()), PLAIN);
        main.addMeasurementToQueue(measurement("c", 12, 1200, null), ACCEPTANCE);
        main.addMeasurementToQueue(measurement("d", 11, 1100, null), PLAIN);
        // Peeking leaves the intent in the started list, so `runStartedServices` still runs it,
        // and the same intent is reused at the end.
        Intent push = shadowOf(main).peekNextStartedService();
        TestSupport.runStartedServices();

        // One device POST and three measurement POSTs carry four measurements. The expected order
        // b, c, a, d implies that b, the one with a picture, goes alone in the first plain POST, c
        // in the acceptance POST, and a and d together last.
        assertEquals(Arrays.asList("/rest/v2/mobile/devices", "/" + PLAIN, "/" + ACCEPTANCE, "/" + PLAIN),
                TestSupport.backend.posts());
        List<JsonObject> sent = TestSupport.backend.measurements();
        assertEquals(Arrays.asList("b", "c", "a", "d"), guids(sent));
        // The picture is sent as base64 text with this prefix, and a measurement without a picture
        // has no image field at all.
        assertTrue(sent.get(0).get("base64Image").getAsString().startsWith("/png;base64,"));
        assertFalse(sent.get(2).has("base64Image"));
        assertEquals(1, TestSupport.backend.devices().get(0).get("userId").getAsInt());
        // Every entry was acknowledged, so the queue is empty and the sent toast is shown.
        assertTrue(new RequestQueueDAO(main).findAll().isEmpty());
        assertEquals(main.getString(R.string.common_measurement_sent), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Running the push again with an empty queue still shows the sent toast.
        TestSupport.runService(push);
        assertEquals(main.getString(R.string.common_measurement_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unacknowledgedAndUnsentEntriesStayQueued() {
        main.addMeasurementToQueue(measurement("known", 10, 1000, null), PLAIN);
        main.addMeasurementToQueue(measurement("unknown", 10, 9999, null), PLAIN);
        TestSupport.runStartedServices();
        assertEquals(main.getString(R.string.common_measurement_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("unknown"), queued());

        TestSupport.stopBackend();
        main.addMeasurementToQueue(measurement("later", 10, 1001, null), PLAIN);
        IntentServiceController<InHouseControlPushService> push = Robolectric.buildIntentService(
                InHouseControlPushService.class, shadowOf(main).getNextStartedService()).create().handleIntent();
        TestSupport.idleMainLooper();
        assertEquals(main.getString(R.string.common_measurement_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("unknown", "later"), queued());
        TestSupport.startBackend();
        push.handleIntent();
        TestSupport.idleMainLooper();
        // The retry after restart sends "later" and removes it, and "unknown" again stays behind.
        assertEquals(main.getString(R.string.common_measurement_sent), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        TestSupport.stopBackend();
        TestSupport.startBackend();
        TestSupport.goOffline();
        main.addMeasurementToQueue(measurement("offline", 10, 1001, null), PLAIN);
        TestSupport.runStartedServices();
        assertEquals(main.getString(R.string.common_measurement_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("unknown", "offline"), queued());
        assertTrue(TestSupport.backend.posts().isEmpty());
    }

    /**
     * Builds a measurement with a fixed status and value. The guid, task, target and optional
     * picture path vary, and the guid is also what the queue lists as the entry's id.
     */
    private static InHouseControlMeasurement measurement(String guid, int task, int target, String picture) {
        InHouseControlMeasurement measurement = new InHouseControlMeasurement();
        measurement.setGuid(guid);
        measurement.setTask(task);
        measurement.setTarget(target);
        measurement.setStatus(1);
        measurement.setValue("4.0");
        measurement.setPicturePath(picture);
        return measurement;
    }

    /**
     * Writes an 8x8 PNG into the cache directory and returns its path for use as the measurement's
     * picture.
     */
    private String picture() throws Exception {
        File file = File.createTempFile("picture", ".png", main.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Lists the ids of the queued requests in queue order, which match the guids of the
     * measurements still waiting.
     */
    private List<String> queued() {
        List<String> ids = new ArrayList<>();
        for (RestRequest request : new RequestQueueDAO(main).findAll()) {
            ids.add(request.getId());
        }
        return ids;
    }

    private static List<String> guids(List<JsonObject> measurements) {
        List<String> guids = new ArrayList<>();
        for (JsonObject measurement : measurements) {
            guids.add(measurement.get("guid").getAsString());
        }
        return guids;
    }
}
