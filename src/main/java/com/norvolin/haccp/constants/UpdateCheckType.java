/*
 * Two update-check kinds whose toString returns a dotted key instead of the enum name; for
 * example, TASKS_LAST_UPDATED gives "last.updated.tasks".
 */
package com.norvolin.haccp.constants;

public enum UpdateCheckType {
    TASKS_LAST_UPDATED("last.updated.tasks"),
    TASKS_TODAY_LAST_UPDATED("last.updated.tasks.today");

    private final String text;

    UpdateCheckType(String text){
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
