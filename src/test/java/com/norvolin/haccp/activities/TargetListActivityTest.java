/*
 * Exercises TargetListActivity for the first group of task 10, whose list shows a "Fridges" header
 * over Fridge 1 and Fridge 2. A target can be chosen by tapping its row, by typing its barcode key
 * by key followed by ENTER, or through the result of BarcodeScanActivity. Each way is checked with
 * assertOpened, which expects TargetActivity to start with the matching target current and no
 * photo path left over. The last test checks SimpleSectionedRecyclerViewAdapter on its own,
 * mapping positions past several headers to TargetAdapter items.
 */
package com.norvolin.haccp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.android.core.barcodescan.BarcodeScanActivity;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.views.adapters.recycler.SimpleSectionedRecyclerViewAdapter;
import com.norvolin.haccp.views.adapters.recycler.TargetAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The targets of a group: header, tap, hardware and camera scans, instructions. */
@RunWith(RobolectricTestRunner.class)
public class TargetListActivityTest {

    private InHouseAppHandler handler;
    private InHouseControlTask task;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        TestSupport.fetchUsersAndLogIn("1234");
        TestSupport.fetchTasks();
        handler = InHouseAppHandler.getInstance();
        // Task 10 is taken as the first, or else the second, of today's tasks, so the tests rely
        // on it being one of those two.
        task = handler.getTodayTasks().get(0).getId() == 10 ? handler.getTodayTasks().get(0) : handler.getTodayTasks().get(1);
        handler.setCurrentTask(task);
        handler.setCurrentTargetGroup(task.getTargetGroups().get(0));
        // Marking Bluetooth as offered lets each choice open TargetActivity directly, as
        // assertOpened expects, rather than the probe offer that ProbeOfferTest covers.
        handler.setBluetoothOffered(true);
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    @Test
    public void tapScansAndInstructionsSelectTargets() {
        Activity activity = start().get();
        assertEquals(Arrays.asList("Fridges", "Fridge 1", "Fridge 2"),
                TaskScreensTest.rows(activity, R.id.rvTargets, R.id.header, R.id.target_name));
        // Row 0 is the header, so row 2 is Fridge 2, id 1001.
        TaskScreensTest.row(activity, R.id.rvTargets, 2).performClick();
        assertOpened(activity, 1001);

        // An unknown code gives a toast and starts nothing, while a known code gives "Target
        // found" and opens its target.
        type(activity, "FR404");
        assertEquals("No target matches the barcode", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        type(activity, "FR001");
        assertEquals("Target found", ShadowToast.getTextOfLatestToast());
        assertOpened(activity, 1000);

        // The camera scanner is started for a result with request code 1231, and its result
        // carries the codes as a string list under BARCODE_SCAN_RESULT, where FR002 opens Fridge
        // 2.
        shadowOf(activity).clickMenuItem(R.id.barcodescanner_menu_item);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1231, scan.requestCode);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("BARCODE_SCAN_RESULT", new ArrayList<>(Arrays.asList("FR002"))));
        assertOpened(activity, 1001);

        // The instructions dialog shows the task's instructions text.
        shadowOf(activity).clickMenuItem(R.id.instructions);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(task.getInstructions(), message.getText().toString());
    }

    @Test
    public void doneRowsShowValueAndScannerLetsOtherKeysThrough() {
        // Fridge 1 is marked done on the model before the activity starts, so its row is built
        // with value and time, while the open row hides its value.
        InHouseControlTarget fridge = task.getTargetGroups().get(0).getTargets().get(0);
        fridge.setStatus(2);
        fridge.setValue("9.0");
        fridge.setTimestamp("17-12-2026 10:15");
        ActivityController<TargetListActivity> controller = start();
        Activity activity = controller.get();
        View done = TaskScreensTest.row(activity, R.id.rvTargets, 1);
        assertEquals("9.0", ((TextView) done.findViewById(R.id.target_value)).getText().toString());
        assertEquals("17-12-2026 10:15", ((TextView) done.findViewById(R.id.target_datetime)).getText().toString());
        View open = TaskScreensTest.row(activity, R.id.rvTargets, 2);
        assertEquals(View.GONE, open.findViewById(R.id.target_value).getVisibility());

        // ENTER with nothing typed is not consumed, so dispatchKeyEvent returns false.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        // A code typed while paused is dropped, and the same code after resume opens Fridge 2.
        controller.pause();
        type(activity, "FR002");
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.resume();
        type(activity, "FR002");
        assertOpened(activity, 1001);
        // Back sent as a key down and up, not through onBackPressed, still finishes the activity,
        // so the key handling lets this key through.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sectionedAdapterMapsRowsAroundSeveralHeaders() {
        Activity activity = start().get();
        List<InHouseControlTarget> targets = new ArrayList<>();
        for (String name : new String[] {"t0", "t1", "t2"}) {
            InHouseControlTarget target = new InHouseControlTarget();
            target.setName(name);
            targets.add(target);
        }
        List<InHouseControlTarget> picked = new ArrayList<>();
        SimpleSectionedRecyclerViewAdapter adapter = new SimpleSectionedRecyclerViewAdapter(activity,
                R.layout.layout_list_item_separator_food, R.id.header, new TargetAdapter(activity, targets, picked::add));
        // The sections are given out of order, B at 2 before A at 0, yet they show in position
        // order.
        adapter.setSections(new SimpleSectionedRecyclerViewAdapter.Section[] {
                new SimpleSectionedRecyclerViewAdapter.Section(2, "B"),
                new SimpleSectionedRecyclerViewAdapter.Section(0, "A")});
        ((RecyclerView) activity.findViewById(R.id.rvTargets)).setAdapter(adapter);
        // Each header shifts later rows by one, so row 4 lies past two headers and maps to item 4
        // - 2 = 2, and clicking it hands t2 to the callback.
        assertEquals(Arrays.asList("A", "t0", "t1", "B", "t2"),
                TaskScreensTest.rows(activity, R.id.rvTargets, R.id.header, R.id.target_name));
        TaskScreensTest.row(activity, R.id.rvTargets, 4).performClick();
        assertEquals(Arrays.asList(targets.get(2)), picked);
    }

    private ActivityController<TargetListActivity> start() {
        ActivityController<TargetListActivity> controller = Robolectric.buildActivity(TargetListActivity.class).setup();
        TestSupport.idleMainLooper();
        return controller;
    }

    /**
     * Reads and removes the next started intent, so each call checks only the latest choice.
     */
    private void assertOpened(Activity activity, int targetId) {
        assertEquals(TargetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(targetId, handler.getCurrentTarget().getId());
        // Opening a target is expected to leave no photo path from an earlier flow.
        assertNull(handler.getCurrentPhotoPath());
    }

    private static void type(Activity activity, String code) {
        // KeyCharacterMap turns each character into the key events a virtual keyboard would send,
        // and the activity receives them one by one.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        // ENTER down and up close the code, then idling lets the resulting toast or activity start
        // take effect.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.idleMainLooper();
    }
}
