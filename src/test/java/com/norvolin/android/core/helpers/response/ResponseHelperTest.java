/*
 * Checks the offline store kept by ResponseHelper. Persisting a map under a key drops whatever
 * that key held before, and other keys stay separate. A separately built helper reads entries back
 * as the requested model class, and it returns empty collections for a key that was never written.
 */
package com.norvolin.android.core.helpers.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.models.InHouseControlMobileUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The offline store: a key's map is replaced whole and read back typed by a later helper. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHelperTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void persistReplacesTheKeyAndReadsBackTyped() {
        ResponseHelper helper = ResponseHelperFactory.getResponseHelper(TestSupport.app());
        helper.persistMap(users(user(1, "1234"), user(2, "5678")), "users");
        // Replaces the two users under "users" with one, so pins 1234 and 5678 must be gone.
        helper.persistMap(users(user(3, "2468")), "users");
        // Goes to a separate key and must not add to the single user under "users".
        helper.persistMap(users(user(4, "1357")), "other");

        // A new instance rather than the factory's, so the values must come from what was
        // persisted, not from the first helper's fields.
        ResponseHelper restarted = new ResponseHelper(TestSupport.app());
        assertNull(restarted.findByIdAndKey("1234", "users", InHouseControlMobileUser.class));
        assertEquals(1, restarted.getList("users", InHouseControlMobileUser.class).size());
        // Looked up by the map key, which users() sets to the pin.
        InHouseControlMobileUser cara = restarted.findByIdAndKey("2468", "users", InHouseControlMobileUser.class);
        assertEquals(3, cara.getId());
        // The list field survives the round trip with its element values intact.
        assertEquals(Arrays.asList(1, 2), cara.getUserGroups());
        // An unknown key yields an empty map and an empty list rather than null.
        assertTrue(restarted.getMap("none", InHouseControlMobileUser.class).isEmpty());
        assertTrue(restarted.getList("none", InHouseControlMobileUser.class).isEmpty());
    }

    /**
     * Builds a user from JSON with Gson; every user gets the groups 1 and 2.
     */
    private static InHouseControlMobileUser user(int id, String pin) {
        return new Gson().fromJson("{\"id\": " + id + ", \"pin\": \"" + pin + "\", \"userGroups\": [1, 2]}",
                InHouseControlMobileUser.class);
    }

    /**
     * Keys each user by its pin, which is the id later passed to findByIdAndKey.
     */
    private static Map<String, Object> users(InHouseControlMobileUser... users) {
        Map<String, Object> map = new HashMap<>();
        for (InHouseControlMobileUser user : users) {
            map.put(user.getPin(), user);
        }
        return map;
    }
}
