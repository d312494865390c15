/*
 * Holds a reminder's id, type and time text; getDateTime turns the stored time into a time of day
 * applied to the current date in the default time zone.
 */
package com.norvolin.haccp.models;

import com.norvolin.haccp.constants.ReminderType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.Serializable;

public class InHouseControlTaskReminder implements Serializable {

    private Long id;
    private String time;
    private ReminderType type;

    // today at the reminder's local time of day, seconds and millis cleared
    public DateTime getDateTime()
    {
        // Removing every Z leaves text with no offset, so the UTC zone passed below decides how it
        // is read; for example 1970-01-01T07:30:00Z with a UTC+2 default zone gives 09:30 today.
        String timeWithoutZ = time.replaceAll("Z", "");

        DateTime reminderDate =
                new DateTime(timeWithoutZ, DateTimeZone.UTC)
                        .withZone(DateTimeZone.getDefault());

        return DateTime.now()
                        .withHourOfDay(reminderDate.getHourOfDay())
                        .withMinuteOfHour(reminderDate.getMinuteOfHour())
                        .withSecondOfMinute(0)
                        .withMillisOfSecond(0);
    }

    public Long getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public ReminderType getType() {
        return type;
    }

    public boolean isType(ReminderType type) {
        return this.type == type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(ReminderType type) {
        this.type = type;
    }
}
