/*
 * Two reminder kinds that Gson maps from the JSON strings "1" and "2" through their SerializedName
 * annotations.
 */
package com.norvolin.haccp.constants;

import com.google.gson.annotations.SerializedName;

public enum ReminderType {

    @SerializedName("1")
    EVERYTHING_UNFINISHED(1),

    @SerializedName("2")
    SOMETHING_UNFINISHED(2);

    private final int id;

    ReminderType(int id) {
        this.id = id;
    }
}
