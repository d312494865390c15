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

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
