/*
 * Base class giving each in-house model an int id and name plus customer and location ids, with
 * plain getters and setters; subclasses add their own fields. Implementing Serializable lets
 * instances of subclasses be written out as bytes.
 */
package com.norvolin.haccp.models;

import java.io.Serializable;

/**
 * Fields every in-house control entity has: id, name and the customer and location it belongs to.
 */
public abstract class AbstractInhouseModel implements Serializable {

    /**
     * The int ids stay 0 until set.
     */
    private int id;
    private String name;
    private int customerId;
    private int locationId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }
}
