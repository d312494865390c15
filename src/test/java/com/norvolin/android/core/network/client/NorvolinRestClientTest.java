/*
 * Checks that the shared BaseService reads the server URL when each call is made, not when the
 * service is created. The same service instance fails with an IOException while the URL is empty.
 * After the URL is set it reaches the test backend, and the returned id matches the device the
 * backend stored.
 */
package com.norvolin.android.core.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.services.BaseService;
import com.norvolin.haccp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Requests go to the server URL saved at the time of each call. */
@RunWith(RobolectricTestRunner.class)
public class NorvolinRestClientTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    @Test
    public void eachCallUsesTheCurrentServerSetting() throws IOException {
        // Created before any URL is set, so the two calls below differ only in the saved setting.
        BaseService service = NorvolinRestClient.getBaseService();
        TestSupport.setBaseUrl("");
        try {
            // With an empty URL this must end in an IOException; returning normally fails the
            // test.
            service.postDevice(new AndroidDevice("d1", "m", "15", "v", 1)).execute();
            fail("no server set");
        } catch (IOException expected) {
        }

        String url = TestSupport.startBackend();
        // The setting changes after the service already exists, which is the case under test.
        TestSupport.setBaseUrl(url.substring(0, url.length() - 1));
        String id = service.postDevice(new AndroidDevice("d1", "m", "15", "v", 1)).execute().body();
        // The response body is the id the backend assigned to the first stored device.
        assertEquals(id, TestSupport.backend.devices().get(0).get("id").getAsString());
        assertEquals("d1", TestSupport.backend.devices().get(0).get("deviceId").getAsString());
    }
}
