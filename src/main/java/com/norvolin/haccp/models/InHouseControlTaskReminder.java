package com.norvolin.haccp.models;

import com.norvolin.haccp.constants.ReminderType;

import app.time.b_2;
import app.time.f_2;
import e.a.a.x.a_2;

import java.io.Serializable;

/**
 * The type of this reminder decides how InHouseControlTask.isDone counts done targets.
 */
public class InHouseControlTaskReminder implements Serializable {

    private Long id;
    private String time;
    private ReminderType type;

    // today at the reminder's local time of day, seconds and millis cleared
    public b_2 getDateTime()
    {
        // Every "Z" is removed before parsing. A null time throws NullPointerException here.
        String format = time.replaceAll("Z", "");

        a_2 reminderDate =
                new b_2(format, f_2.c)
                        .a(f_2.d());

        return b_2.l()
                        .c(reminderDate.c())
                        .e(reminderDate.g())
                        .f(0)
                        .d(0);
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

    /**
     * Compares with ==, so a null type matches only a null argument.
     */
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
