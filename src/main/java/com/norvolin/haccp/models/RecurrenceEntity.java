/*
 * Carries a recurrence's id, start and end values with their time zone names, an all-day flag,
 * exception and id text, and a rule string. Every member is a plain accessor except
 * getRecurrenceRule, which returns only the part of the stored rule before the first semicolon.
 */
package com.norvolin.haccp.models;

import java.io.Serializable;

public class RecurrenceEntity implements Serializable {
    private long end;
    private String endTimezone;
    private int id;
    private boolean isAllDay;
    private String recurrenceException;
    private String recurrenceId;
    private String recurrenceRule;
    private long start;
    private String startTimezone;


    public long getEnd() {
        return end;
    }

    public String getEndTimezone() {
        return endTimezone;
    }

    public int getId() {
        return id;
    }

    public String getRecurrenceException() {
        return recurrenceException;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    /**
     * Example: a stored rule FREQ=WEEKLY;BYDAY=MO returns FREQ=WEEKLY, and a rule with no
     * semicolon is returned whole; setRecurrenceRule stores the full text, so the field and the
     * getter can differ.
     */
    public String getRecurrenceRule() {
        int separatorIndex = this.recurrenceRule.indexOf(";");
        if (separatorIndex < 0) {
            return this.recurrenceRule;
        }
        return this.recurrenceRule.substring(0, separatorIndex);
    }

    public long getStart() {
        return start;
    }

    public String getStartTimezone() {
        return startTimezone;
    }

    public boolean isAllDay() {
        return isAllDay;
    }


    public void setEnd(long end) {
        this.end = end;
    }

    public void setEndTimezone(String endTimezone) {
        this.endTimezone = endTimezone;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsAllDay(boolean allDay) {
        this.isAllDay = allDay;
    }

    public void setRecurrenceException(String recurrenceException) {
        this.recurrenceException = recurrenceException;
    }

    public void setRecurrenceId(String recurrenceId) {
        this.recurrenceId = recurrenceId;
    }
    
    public void setRecurrenceRule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setStartTimezone(String startTimezone) {
        this.startTimezone = startTimezone;
    }

}
