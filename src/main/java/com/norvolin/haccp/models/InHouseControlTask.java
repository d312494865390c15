/*
 * Holds one in-house control task with its targets organised in target groups, a recurrence and an
 * optional reminder. Done state comes from counting targets across targetGroups: getTargetCount
 * caches the total on first use, and isDone compares it with the number of done targets under the
 * rule of the reminder type. mergeDoneTargets carries done targets from an older copy of the task
 * into this one. It matches groups and targets by id and keeps the incoming done target unless the
 * loaded one was done today with an equal or later timestamp.
 */
package com.norvolin.haccp.models;

import com.norvolin.haccp.constants.ReminderType;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InHouseControlTask extends AbstractInhouseModel {

    /**
     * The first three values have the FREQ=... form that RecurrenceEntity.getRecurrenceRule cuts a
     * rule down to; for example FREQ=DAILY;INTERVAL=2 becomes FREQ=DAILY.
     */
    public static final String RECURRENCE_DAY = "FREQ=DAILY";
    public static final String RECURRENCE_MONTH = "FREQ=MONTHLY";
    public static final String RECURRENCE_WEEK = "FREQ=WEEKLY";
    public static final String RECURRENCE_YEAR = "Year";

    /**
     * -1 marks the total as not yet counted; getTargetCount fills it once and does not recount if
     * targetGroups changes later, and the copy constructor carries the cached value over.
     */
    private int targetCount = -1;
    private String instructions;
    private List<InHouseControlTarget> targets;
    private List<InHouseControlCorrectiveOperation> correctiveOperations;
    private List<InHouseControlUserGroup> userGroups;
    private int executeTime;
    private RecurrenceEntity recurrence;
    private InHouseControlTaskReminder reminder;
    private List<InHouseControlTargetGroup> targetGroups;

    private int countAllTargets() {
        int allTargets = 0;
        for (InHouseControlTargetGroup targetGroup : targetGroups) {
            allTargets += targetGroup.getTargets().size();
        }
        return allTargets;
    }

    private int countDoneTargets(boolean doneToday) {
        int doneTargets = 0;
        for (InHouseControlTargetGroup targetGroup : targetGroups) {
            for (InHouseControlTarget target : targetGroup.getTargets()) {
                boolean done = doneToday ? target.isDoneToday() : target.isDone();
                if (done)
                    doneTargets += 1;
            }
        }
        return doneTargets;
    }

    private int getDoneTargetsCount(boolean today) {
        return countDoneTargets(today);
    }

    private int getTargetCount() {
        if (targetCount == -1) {
            targetCount = countAllTargets();
        }
        return targetCount;
    }

    /**
     * Sorts the given list in place by id, so the group's own target order changes, then
     * binary-searches it with the same comparator; the result is the index of a target with the
     * same id, or negative when none has it. Example: ids [7, 3, 5] become [3, 5, 7] and a target
     * with id 5 yields 1.
     */
    private int getTargetIndex(List<InHouseControlTarget> targets, InHouseControlTarget t) {
        Comparator<InHouseControlTarget> comp = (InHouseControlTarget o1, InHouseControlTarget o2) -> o1.getId() < o2.getId() ? -1 : o1.getId() > o2.getId() ? 1 : 0;
        Collections.sort(targets, comp);
        return Collections.binarySearch(targets, t, comp);
    }

    /**
     * A loaded target not done today is always replaced. One done today is replaced only when the
     * incoming timestamp is strictly later, both read as dd-MM-yyyy HH:mm; equal minutes keep the
     * loaded one, and text in another format makes Joda throw IllegalArgumentException.
     */
    private boolean isTargetOutOfDate(InHouseControlTarget originalTarget, InHouseControlTarget updatedTarget) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");

        if (originalTarget.isDoneToday()) {
            DateTime originalTargetTimestamp = DateTime.parse(originalTarget.getTimestamp(), formatter);
            DateTime updatedTargetTimestamp = DateTime.parse(updatedTarget.getTimestamp(), formatter);
            return originalTargetTimestamp.isBefore(updatedTargetTimestamp);
        }
        return true;
    }

    /**
     * Puts the incoming target into the loaded group with the same id at the index found by id,
     * and returns true only when such a replacement happened.
     */
    private boolean updateTarget(InHouseControlTargetGroup targetGroup, InHouseControlTarget target) {
        // only merge target if it is actually done
        if (!target.isDone())
            return false;

        boolean targetChanged = false;
        // find target group corresponding to deserialized target group
        for (InHouseControlTargetGroup tg : targetGroups) {
            // compare target group ids
            if (tg.getId() != targetGroup.getId()) {
                continue;
            }

            int targetIndex = getTargetIndex(tg.getTargets(), target);

            // target not found
            if (targetIndex < 0) {
                continue;
            }

            // check if date is out of sync with loaded targets
            if (this.isTargetOutOfDate(tg.getTargets().get(targetIndex), target)) {
                // update target
                tg.getTargets().set(targetIndex, target);
                targetChanged = true;
            }
            // After the first group that holds the target, no further groups are checked, whether
            // or not it was replaced.
            break;
        }

        return targetChanged;
    }

    public List<InHouseControlCorrectiveOperation> getCorrectiveOperations() {
        return correctiveOperations;
    }

    public int getExecuteTime() {
        return executeTime;
    }

    public String getInstructions() {
        return instructions;
    }

    public RecurrenceEntity getRecurrenceEntity() {
        return recurrence;
    }

    public InHouseControlTaskReminder getReminder() {
        return reminder;
    }

    public List<InHouseControlTargetGroup> getTargetGroups() {
        return targetGroups;
    }

    public List<InHouseControlTarget> getTargets() {
        return targets;
    }

    public List<InHouseControlUserGroup> getUserGroups() {
        return userGroups;
    }

    public boolean hasCorrectiveOperations() {
        return !this.correctiveOperations.isEmpty();
    }

    public boolean hasReminder() {
        return this.reminder != null;
    }

    /**
     * Example with 3 targets and 1 done: no reminder gives false, EVERYTHING_UNFINISHED gives true
     * because one is enough, SOMETHING_UNFINISHED gives false because all are needed; any other
     * reminder type gives false.
     */
    public boolean isDone() {
        if (this.getTargetCount() == 0) {
            return true;
        }
        if (!this.hasReminder()) {
            return this.getDoneTargetsCount(false) == this.getTargetCount();
        }
        return (this.getReminder().isType(ReminderType.EVERYTHING_UNFINISHED) && this.getDoneTargetsCount(false) > 0) || (this.getReminder().isType(ReminderType.SOMETHING_UNFINISHED) && this.getDoneTargetsCount(false) == this.getTargetCount());
    }

    /**
     * Runs only when expiredTask has at least one target done today; it then offers every target
     * of every expired group to updateTarget, which accepts targets done on any day.
     */
    public boolean mergeDoneTargets(InHouseControlTask expiredTask) {
        boolean targetChanged = false;
        if (expiredTask.getDoneTargetsCount(true) > 0) {
            // loop through expired target groups
            for (InHouseControlTargetGroup targetGroup : expiredTask.getTargetGroups()) {
                // loop through targets of expired target group
                for (InHouseControlTarget target : targetGroup.getTargets()) {
                    // The non-short-circuit |= keeps calling updateTarget for every target after
                    // the first change.
                    targetChanged |= updateTarget(targetGroup, target);
                }
            }
        }
        return targetChanged;
    }

    public void setCorrectiveOperations(List<InHouseControlCorrectiveOperation> correctiveOperations) {
        this.correctiveOperations = correctiveOperations;
    }

    public void setExecuteTime(int executeTime) {
        this.executeTime = executeTime;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setRecurrenceEntity(RecurrenceEntity recurrenceEntity) {
        this.recurrence = recurrenceEntity;
    }

    public void setReminder(InHouseControlTaskReminder reminder) {
        this.reminder = reminder;
    }

    public void setTargetGroups(List<InHouseControlTargetGroup> targetGroups) {
        this.targetGroups = targetGroups;
    }

    public void setTargets(List<InHouseControlTarget> targets) {
        this.targets = targets;
    }

    public void setUserGroups(List<InHouseControlUserGroup> userGroups) {
        this.userGroups = userGroups;
    }

    /**
     * Copies field references, so the lists, recurrence and reminder are shared with t rather than
     * duplicated.
     */
    public InHouseControlTask(InHouseControlTask t) {
        this.instructions = t.instructions;
        this.targets = t.targets;
        this.correctiveOperations = t.correctiveOperations;
        this.userGroups = t.userGroups;
        this.executeTime = t.executeTime;
        this.recurrence = t.recurrence;
        this.reminder = t.reminder;
        this.targetCount = t.targetCount;
        this.targetGroups = t.targetGroups;
    }

    public InHouseControlTask() {
    }
}
