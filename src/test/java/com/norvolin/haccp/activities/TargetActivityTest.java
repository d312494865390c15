/*
 * Runs TargetActivity through its input types, from the first screen to the measurement request it
 * queues: keyboard temperature entry, pass or fail acknowledgement, and free value entry. Each
 * test picks a task, group and target with choose(), which sets them on the InHouseAppHandler
 * singleton. It then builds the activity, drives it through the fragments shown in the
 * placeholder, and reads back the RequestQueueDAO queue, parsing each body with Gson as an
 * InHouseControlMeasurement. The handler's current target is a working copy; the object in the
 * task list changes only on acceptance or commitTarget, which the tests check on the object
 * choose() returns.
 */
package com.norvolin.haccp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.helpers.settings.SettingsHelperFactory;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.android.core.utils.database.RequestQueueDAO;
import com.norvolin.haccp.R;
import com.norvolin.haccp.TestSupport;
import com.norvolin.haccp.application.StateManager;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.fragments.AcknowledgementFragment;
import com.norvolin.haccp.fragments.CommentFragment;
import com.norvolin.haccp.fragments.CorrectiveOpFragment;
import com.norvolin.haccp.fragments.TakePictureFragment;
import com.norvolin.haccp.models.InHouseControlMeasurement;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTargetGroup;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.services.InHouseControlPushService;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The measurement flow of TargetActivity per input type, up to the queued measurement. */
@RunWith(RobolectricTestRunner.class)
public class TargetActivityTest {

    private InHouseAppHandler handler;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        TestSupport.startBackend();
        // The queued measurements below expect the user 3 and user group 1 that this login yields.
        TestSupport.fetchUsersAndLogIn("2468");
        TestSupport.fetchTasks();
        handler = InHouseAppHandler.getInstance();
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    @Test
    public void temperatureOutsideLimitsGoesThroughCorrectiveOpAndCommentThenIsQueued() {
        InHouseControlTarget fridge = choose("Fridge temperatures", 0, 0);
        Activity activity = start();
        EditText box = activity.findViewById(R.id.measurement_manual_result_editbox);
        // The box is coloured as its text changes: "7" sits on the upper limit and stays green,
        // while "7.5" goes red.
        box.setText("7");
        assertEquals(color(activity, R.color.green_dark), box.getCurrentTextColor());
        box.setText("7.5");
        assertEquals(color(activity, R.color.red_dark), box.getCurrentTextColor());
        // An empty box and a malformed number are both refused with a toast, and the flow stays on
        // this screen.
        box.setText("");
        click(activity, R.id.measurement_keyboard_btn);
        assertEquals("Please enter a temperature", ShadowToast.getTextOfLatestToast());
        box.setText("7..5");
        click(activity, R.id.measurement_keyboard_btn);
        assertEquals("Invalid temperature: 7..5", ShadowToast.getTextOfLatestToast());
        // 9.04 is outside the limits, so the keyboard button opens the corrective operation list.
        box.setText("9.04");
        click(activity, R.id.measurement_keyboard_btn);

        ListView ops = ((CorrectiveOpFragment) head(activity)).getView().findViewById(R.id.correctiveop_listview);
        // getView builds the row for position 1 afresh, and passing it with position and id 1
        // selects the second operation.
        TextView second = (TextView) ops.getAdapter().getView(1, null, ops);
        assertEquals("Move the goods to another fridge", second.getText().toString());
        ops.performItemClick(second, 1, 1);
        TestSupport.idleMainLooper();
        // Choosing an operation opens the comment step with the operation's text already in the
        // box and the corrective-operation title shown.
        EditText comment = ((CommentFragment) head(activity)).getView().findViewById(R.id.comment_editbox);
        assertEquals("Move the goods to another fridge", comment.getText().toString());
        TextView label = activity.findViewById(R.id.comment_corrop_title_label);
        assertTrue(label.isShown() && label.getText().toString().equals("Corrective operation"));
        comment.setText("Moved to fridge 2");
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        TestSupport.idleMainLooper();
        assertTrue(activity.isFinishing());

        RestRequest request = single(new RequestQueueDAO(activity).findAll());
        assertEquals("rest/v2/mobile/haccp/measurements", request.getEndpoint());
        // 9.04 is stored as "9.0", rounded to one decimal, with status 2 and not accepted, under
        // task 10, target 1000 and group 100.
        InHouseControlMeasurement m = new Gson().fromJson(request.getBody(), InHouseControlMeasurement.class);
        assertEquals(Arrays.asList("9.0", 2, false, 10, 1000, 100, 3, 1, 1, 1, "Moved to fridge 2"),
                Arrays.asList(m.getValue(), m.getStatus(), m.isAccepted(), m.getTask(), m.getTarget(),
                        m.getTargetGroup(), m.getUser(), m.getUserGroup(), m.getCustomerId(),
                        m.getLocationId(), m.getComment()));
        // The guid is the id of the queued request, and the device id comes from the settings
        // helper.
        assertEquals(request.getId(), m.getGuid());
        assertEquals(SettingsHelperFactory.getSettingsHelper(activity).getDeviceId(), m.getDeviceId());
        assertNotNull(m.getTimestamp());
        // Acceptance also writes the status and value into the listed target and into the task
        // cached under the fetch key, and it starts InHouseControlPushService.
        assertEquals(2, fridge.getStatus());
        assertEquals("9.0", fridge.getValue());
        InHouseControlTask stored = ResponseHelperFactory.getResponseHelper(activity)
                .findByIdAndKey("10", "InHouseControlFetchService.fetch.tasks", InHouseControlTask.class);
        assertEquals(2, stored.getTargetGroups().get(0).getTargets().get(0).getStatus());
        assertEquals(InHouseControlPushService.class.getName(),
                shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());

        // The group list then counts this one target as done out of the group's two.
        Activity groups = Robolectric.buildActivity(TargetGroupListActivity.class).setup().get();
        assertEquals(Arrays.asList("1 / 2"), TaskScreensTest.rows(groups, R.id.rvTargetGroups, R.id.extra_info));
    }

    @Test
    public void okTargetSkipsCorrectiveOpAndAddsTheTakenPhoto() throws IOException {
        choose("Weekly cleaning check", 0, 1);
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent has an
        // activity to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(TestSupport.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity activity = start();
        // A pass skips the corrective operation and goes straight to the comment step, with the
        // corrective title hidden.
        click(activity, R.id.pass_button);
        assertTrue(head(activity) instanceof CommentFragment);
        assertFalse(activity.findViewById(R.id.comment_corrop_title_label).isShown());
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        TestSupport.idleMainLooper();

        // The photo fragment is kept before the capture starts, so its image view can be checked
        // after the result arrives.
        Fragment photo = head(activity);
        click(activity, R.id.take_picture_btn);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The handler holds the file path given to the camera, which lies in the IHCTempPictures
        // folder.
        String path = handler.getCurrentPhotoPath();
        assertEquals("IHCTempPictures", new File(path).getParentFile().getName());
        // No camera runs here, so the test writes a 40 by 30 JPEG to that path itself before
        // returning RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        TestSupport.idleMainLooper();
        // Once the result is handled, the image shows as a bitmap and the add button becomes
        // visible, and adding finishes the activity.
        assertTrue(((ImageView) photo.getView().findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        View add = activity.findViewById(R.id.add_picture_btn);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        TestSupport.idleMainLooper();

        assertTrue(activity.isFinishing());
        InHouseControlMeasurement m = new Gson().fromJson(
                single(new RequestQueueDAO(activity).findAll()).getBody(), InHouseControlMeasurement.class);
        // A pass is stored as "OK" with status 1, accepted, with an empty comment and the photo's
        // path.
        assertEquals(Arrays.asList("OK", 1, true, "", path),
                Arrays.asList(m.getValue(), m.getStatus(), m.isAccepted(), m.getComment(), m.getPicturePath()));
    }

    @Test
    public void notOkTargetOffersCorrectiveOpAndSkipsThePhoto() {
        choose("Weekly cleaning check", 0, 0);
        ActivityController<TargetActivity> controller = Robolectric.buildActivity(TargetActivity.class).setup();
        Activity activity = controller.get();
        // This target opens on the pass-or-fail step.
        assertTrue(head(activity) instanceof AcknowledgementFragment);
        click(activity, R.id.fail_button);
        ListView ops = ((CorrectiveOpFragment) head(activity)).getView().findViewById(R.id.correctiveop_listview);
        // Item 0 is picked with no view, and its text becomes the comment that is accepted
        // unchanged.
        ops.performItemClick(null, 0, 0);
        TestSupport.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        TestSupport.idleMainLooper();
        assertTrue(head(activity) instanceof TakePictureFragment);
        // The activity is recreated on the photo step, and skipping from the new instance still
        // queues the measurement, so the flow's state outlives recreation.
        activity = controller.recreate().get();
        click(activity, R.id.skip_picture_btn);

        assertTrue(activity.isFinishing());
        InHouseControlMeasurement m = new Gson().fromJson(
                single(new RequestQueueDAO(activity).findAll()).getBody(), InHouseControlMeasurement.class);
        // A fail is stored as "NOT_OK" with status 2, not accepted, with the first operation's
        // text as its comment and no picture path.
        assertEquals(Arrays.asList("NOT_OK", 2, false, "Clean again", null),
                Arrays.asList(m.getValue(), m.getStatus(), m.isAccepted(), m.getComment(), m.getPicturePath()));
    }

    @Test
    public void backAsksBeforeDiscarding() {
        InHouseControlTarget bench = choose("Weekly cleaning check", 0, 0);
        Activity activity = start();
        click(activity, R.id.pass_button);
        // Pressing back after a pass brings up a confirmation dialog instead of leaving.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Discard the measurements of this target?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the activity open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleMainLooper();
        assertFalse(activity.isFinishing());
        // A second back with the positive button finishes without queueing anything and leaves the
        // listed target at status 0.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(new RequestQueueDAO(activity).findAll().isEmpty());
        assertEquals(0, bench.getStatus());
    }

    @Test
    public void valueInputNeedsTextAndAcceptanceGroupsPostToTheirEndpoint() {
        choose("Monthly dishwasher check", 0, 0);
        Activity activity = start();
        // Accepting an empty value sets an error on the input layout instead of finishing, and the
        // unit shows as the box's own hint while the layout has none.
        click(activity, R.id.input_ok);
        TextInputLayout layout = activity.findViewById(R.id.input_value_layout);
        assertEquals("Please enter a value", layout.getError().toString());
        assertEquals(Arrays.asList(null, "°C"), Arrays.asList(layout.getHint(), layout.getEditText().getHint().toString()));
        ((EditText) activity.findViewById(R.id.input_value)).setText("85.5");
        click(activity, R.id.input_ok);
        assertTrue(activity.isFinishing());

        // The second flow adds to the same queue, so both measurements are checked together below
        // in the order they were queued.
        choose("Goods receipt", 0, 0);
        activity = start();
        ((EditText) activity.findViewById(R.id.measurement_manual_result_editbox)).setText("4");
        click(activity, R.id.measurement_keyboard_btn);
        // 4 is within this target's limits, so the comment step follows the keyboard button, and
        // its accept queues the request.
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        TestSupport.idleMainLooper();

        List<RestRequest> queue = new RequestQueueDAO(activity).findAll();
        assertEquals(2, queue.size());
        Gson gson = new Gson();
        InHouseControlMeasurement value = gson.fromJson(queue.get(0).getBody(), InHouseControlMeasurement.class);
        // The free value is stored as typed, "85.5", with status 1 for target 1300, while the
        // goods receipt goes to the acceptance-inspections endpoint as "4.0", accepted.
        assertEquals(Arrays.asList("85.5", 1, 1300), Arrays.asList(value.getValue(), value.getStatus(), value.getTarget()));
        assertEquals("rest/v2/mobile/haccp/measurements/acceptance-inspections", queue.get(1).getEndpoint());
        InHouseControlMeasurement limit = gson.fromJson(queue.get(1).getBody(), InHouseControlMeasurement.class);
        assertEquals(Arrays.asList("4.0", 1, true), Arrays.asList(limit.getValue(), limit.getStatus(), limit.isAccepted()));
    }

    @Test
    public void stateManagerKeepsLimitsInclusiveAndWritesOnlyTheWorkingCopy() {
        InHouseControlTarget fridge = choose("Fridge temperatures", 0, 0);
        StateManager states = new StateManager();
        // Both limits, 0 and 7, count as inside and give status 1, while -0.1 and 7.1, one tenth
        // beyond each, give status 2.
        double[] values = {0, 7, -0.1, 7.1};
        int[] expected = {1, 1, 2, 2};
        for (int i = 0; i < values.length; i++) {
            states.setMeasuredTargetState(values[i]);
            // The value is the failure message, so a failing case names its reading.
            assertEquals(values[i] + "", expected[i], handler.getCurrentTarget().getStatus());
        }
        states.setAcknowledgementTargetState(false);
        assertEquals("NOT_OK", handler.getCurrentTarget().getValue());
        // The listed target keeps status 0 until commitTarget copies the working copy's status and
        // value into it.
        assertEquals(0, fridge.getStatus());
        handler.commitTarget();
        assertEquals(Arrays.asList(2, "NOT_OK"), Arrays.asList(fridge.getStatus(), fridge.getValue()));
    }

    private InHouseControlTarget choose(String taskName, int group, int target) {
        // Searches all tasks, not only today's, and takes the first with the given name; an
        // unknown name fails the test with that name.
        for (InHouseControlTask task : handler.getAllTasks()) {
            if (task.getName().equals(taskName)) {
                InHouseControlTargetGroup targetGroup = task.getTargetGroups().get(group);
                handler.setCurrentTask(task);
                handler.setCurrentTargetGroup(targetGroup);
                handler.setCurrentTarget(targetGroup.getTargets().get(target));
                // Returns the object from the group's list rather than the handler's current
                // target, so callers can see what has been committed.
                return targetGroup.getTargets().get(target);
            }
        }
        throw new AssertionError(taskName);
    }

    private static Activity start() {
        Activity activity = Robolectric.buildActivity(TargetActivity.class).setup().get();
        // Idles so the first fragment is in place before the test looks for its views.
        TestSupport.idleMainLooper();
        return activity;
    }

    /**
     * The fragment in the placeholder tells which step of the flow is showing.
     */
    private static Fragment head(Activity activity) {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.target_fragment_placeholder);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets the fragment change or toast it triggers take effect.
        TestSupport.idleMainLooper();
    }

    private static int color(Activity activity, int id) {
        return ContextCompat.getColor(activity, id);
    }

    private static RestRequest single(List<RestRequest> queue) {
        // Fails unless exactly one request is queued.
        assertEquals(1, queue.size());
        return queue.get(0);
    }
}
