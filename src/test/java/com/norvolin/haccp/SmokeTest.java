package com.norvolin.haccp;

import static org.junit.Assert.assertEquals;

import com.norvolin.haccp.application.handlers.InHouseAppHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before
    public void setUp() {
        // Resetting first keeps handler state from an earlier test's Application out of this one.
        TestSupport.resetSingletons();
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    @Test
    public void fetchesUsersAndTasks() {
        assertEquals("Anna Berg", TestSupport.fetchUsersAndLogIn("1234").getName());
        TestSupport.fetchTasks();
        assertEquals(2, InHouseAppHandler.getInstance().getTodayTasks().size());
    }
}
