package com.norvolin.android.core.models;

/**
 * A mobile user, who logs in with a PIN.
 */
public class User {

    private int id;
    private String name;
    private String pin;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }
}
