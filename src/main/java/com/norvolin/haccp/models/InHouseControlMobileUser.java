package com.norvolin.haccp.models;

import com.norvolin.android.core.models.User;

import java.io.Serializable;
import java.util.List;

/**
 * A user of the HACCP app, with the ids of the user groups whose tasks they do.
 */
public class InHouseControlMobileUser extends User implements Serializable {

    private List<Integer> userGroups;

    public List<Integer> getUserGroups() {
        return userGroups;
    }
}
