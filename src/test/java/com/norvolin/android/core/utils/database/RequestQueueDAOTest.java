/*
 * Robolectric test of the request queue. It adds requests through `RequestBuilder` and reads them
 * back through `RequestQueueDAO`, checking their order, what happens when an id is added twice,
 * and deletion by id. A second `DAO` instance sees the same rows, which shows the queue is
 * persisted rather than held in one object.
 */
package com.norvolin.android.core.utils.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.RequestBuilder;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.haccp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The request queue: insertion order, replacement by id, deletion of one id only. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueDAOTest {

    @Before
    public void setUp() {
        // Clears singletons so no queue state or builder instance survives from an earlier test.
        TestSupport.resetSingletons();
    }

    @Test
    public void sameIdReplacesAndDeleteRemovesOnlyThatId() {
        RequestBuilder builder = new RequestBuilder(TestSupport.app());
        queue(builder, "a", "m1");
        queue(builder, "DEVICE_RQ", "old");
        queue(builder, "b", "m2");
        queue(builder, "DEVICE_RQ", "new");

        RequestQueueDAO dao = new RequestQueueDAO(TestSupport.app());
        List<RestRequest> queued = dao.findAll();
        // Four requests were added but only three remain, because the second DEVICE_RQ replaced
        // the first. It sits at index 2, after "b", so the replacing request takes the later
        // position and does not keep the old one.
        assertEquals(3, queued.size());
        assertEquals("a", queued.get(0).getId());
        assertEquals("DEVICE_RQ", queued.get(2).getId());
        // The body is the new model, which shows the stored request is the later one and not the
        // earlier one with a changed position.
        assertTrue(queued.get(2).getBody().contains("\"model\":\"new\""));
        assertEquals("rest/v2/mobile/devices", queued.get(2).getEndpoint());

        dao.deleteById("a");
        // Deleting an id that is not queued removes nothing and does not throw.
        dao.deleteById("missing");
        assertEquals("b", dao.findAll().get(0).getId());
        // A fresh `DAO` reads the same two rows, so the deletion was persisted.
        assertEquals(2, new RequestQueueDAO(TestSupport.app()).findAll().size());
    }

    /**
     * Builds a POST of a device record whose model marks which of the queued entries it is.
     */
    private static void queue(RequestBuilder builder, String id, String model) {
        RestRequest request = builder.buildPost(new AndroidDevice("d", model, "15", "v", 1),
                "http://127.0.0.1/", "rest/v2/mobile/devices");
        request.setId(id);
        builder.addRequestToQueue(request);
    }
}
