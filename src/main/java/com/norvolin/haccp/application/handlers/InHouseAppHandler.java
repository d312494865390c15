/*
 * Holds the app's shared session state in a process-wide singleton. This state covers the user,
 * the full and today task lists, and the task, target group, target and corrective operation being
 * worked on. Targets are edited through a copy: setCurrentTarget keeps the original and a copy,
 * getCurrentTarget hands out the copy, and commitTarget writes it back and swaps the current task
 * into both lists by id. The task getters filter the stored lists by the current user's groups.
 * init resets the session but leaves the in-progress copy and the Bluetooth flag as they are.
 */
package com.norvolin.haccp.application.handlers;

import com.norvolin.haccp.models.InHouseControlCorrectiveOperation;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTargetGroup;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.models.InHouseControlUserGroup;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class InHouseAppHandler {

    //region Private Members
    private static volatile InHouseAppHandler instance = null;

    private InHouseControlTask currentTask = null;
    private InHouseControlTargetGroup currentTargetGroup = null;
    /**
     * currentTarget is the original target object, and targetInProgress is the editable copy of
     * it.
     */
    private InHouseControlTarget currentTarget = null;
    private InHouseControlTarget targetInProgress = null;

    private InHouseControlMobileUser currentUser = null;
    private List<InHouseControlTask> todayTasks = new ArrayList<>();
    private List<InHouseControlTask> allTasks = new ArrayList<>();

    private InHouseControlCorrectiveOperation currentOperation = null;
    private String currentPhotoPath = null;
    private boolean bluetoothOffered = false;

    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    //endregion Private Members

    //region Constructors
    private InHouseAppHandler() {
        // Without UTC here, local time would be printed with a literal Z suffix.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Double-checked locking; the volatile field makes a fully constructed instance visible to
     * other threads.
     */
    public static InHouseAppHandler getInstance() {
        if ( instance == null ) {
            synchronized (InHouseAppHandler.class) {
                if ( instance == null ) {
                    instance = new InHouseAppHandler();
                }
            }
        }
        return instance;
    }
    //endregion Constructors

    //region Public Methods
    public boolean askForCorrectiveOperation() {
        // Needs both a current target group and a current task, or it throws NullPointerException.
        return (getCurrentTargetGroup().isRedoable() && getCurrentTask().hasCorrectiveOperations());
    }

    public void commitTarget() {
        // Requires setCurrentTarget and setCurrentTask first. The copied fields land on the
        // original target object, and then the first entry with the current task's id is replaced
        // in each list. A list without that id is left as it was.
        currentTarget.setStatus(targetInProgress.getStatus());
        currentTarget.setValue(targetInProgress.getValue());
        currentTarget.setTimestamp(targetInProgress.getTimestamp());

        allTasks = ListUtils.INSTANCE.getSynchronizedTaskList(currentTask, allTasks);
        todayTasks = ListUtils.INSTANCE.getSynchronizedTaskList(currentTask, todayTasks);
    }

    public InHouseControlCorrectiveOperation getCurrentOperation() {
        return currentOperation;
    }

    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }

    public InHouseControlTask getCurrentTask() {
        return currentTask;
    }

    public InHouseControlTargetGroup getCurrentTargetGroup() {
        return currentTargetGroup;
    }

    public InHouseControlTarget getCurrentTarget() {
        // This is the copy, not the original, so changes show in the task lists only after
        // commitTarget.
        return targetInProgress;
    }

    public int getCurrentUserId() {
        // Throws NullPointerException when no user is set, for example right after init.
        return currentUser.getId();
    }

    public String getTargetDoneTimestamp() {
        // Local time at minute precision, day first, unlike the UTC ISO form of getTimeStamp.
        DateTimeFormatter targetDoneTimestampFormatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");
        return targetDoneTimestampFormatter.print(new DateTime());
    }

    public String getTimeStamp() {
        return simpleDateFormat.format(new Date());
    }

    public InHouseControlMobileUser getCurrentUser() {
        return currentUser;
    }

    public List<InHouseControlTask> getAllTasks() {
        List<InHouseControlTask> taskList = new ArrayList<>();
        // A task is kept if any of its user group ids is among the current user's group ids. The
        // break adds each task at most once: for a user in groups {2, 5} and a task in groups 5
        // and 2, the task is added once. Order is kept, and a new list is returned each time.
        for(InHouseControlTask task: allTasks) {
            for (InHouseControlUserGroup userGroup : task.getUserGroups()) {
                if (currentUser.getUserGroups().contains(userGroup.getId())) {
                    taskList.add(task);
                    break;
                }
            }
        }
        return taskList;
    }

    public List<InHouseControlTask> getTodayTasks() {
        List<InHouseControlTask> taskList = new ArrayList<>();
        // Same group filter as getAllTasks, applied to todayTasks.
        for(InHouseControlTask task: todayTasks) {
            for(InHouseControlUserGroup userGroup: task.getUserGroups()) {
                if(currentUser.getUserGroups().contains(userGroup.getId())) {
                    taskList.add(task);
                    break;
                }
            }
        }
        return taskList;
    }

    public void init() {
        currentTask = null;
        currentTargetGroup = null;
        currentTarget = null;
        currentUser = null;
        todayTasks = new ArrayList<>();
        allTasks = new ArrayList<>();
        currentOperation = null;
        currentPhotoPath = null;
    }

    public boolean isBluetoothOffered() {
        return bluetoothOffered;
    }

    public void setAllTasks(List<InHouseControlTask> allTasks) {
        // Before storing, entries whose id also appears in todayTasks are replaced by the
        // today-list objects, so both lists hold the same object for that id. todayTasks set after
        // this call is not synced in.
        this.allTasks = ListUtils.INSTANCE.getSynchronizedTaskList(todayTasks, allTasks);
    }

    public void setBluetoothOffered(boolean bluetoothOffered) {
        this.bluetoothOffered = bluetoothOffered;
    }

    public void setCurrentOperation(InHouseControlCorrectiveOperation targetCorrectiveOperation) {
        currentOperation = targetCorrectiveOperation;
    }

    public void setCurrentPhotoPath(String currentPhotoPath) {
        this.currentPhotoPath = currentPhotoPath;
    }

    public void setCurrentTask(InHouseControlTask task) {
        currentTask = task;
    }

    public void setCurrentTarget(InHouseControlTarget target) {
        // The copy constructor gives edits made through getCurrentTarget their own object, leaving
        // the original unchanged until commitTarget.
        targetInProgress = new InHouseControlTarget(target);
        currentTarget = target;
    }

    public void setCurrentTargetGroup(InHouseControlTargetGroup targetGroup) {
        currentTargetGroup = targetGroup;
    }

    public void setCurrentUser(InHouseControlMobileUser user) {
        currentUser = user;
    }

    public void setTodayTasks(List<InHouseControlTask> tasks) {
        // Stored as given, without filtering or syncing against allTasks.
        todayTasks = tasks;
    }
    //endregion Public Methods

}
