/*
 * Plain data holder for one measurement. Each field has a getter and a setter that store and
 * return it unchanged with no validation, so unset fields read as 0, false or null.
 */
package com.norvolin.haccp.models;

public class InHouseControlMeasurement extends AbstractInhouseModel {

    /**
     * Pass and fail strings for value; nothing in this class checks that value holds one of them.
     */
    public static final String VALUE_OK = "OK";
    public static final String VALUE_NOT_OK = "NOT_OK";
    /**
     * The photo can travel as a Base64 string and as a file path in picturePath; the two are set
     * independently.
     */
    private String base64Image;
    private String comment;
    private String deviceId;
    private String guid;
    private String picturePath;
    /**
     * No status constants are defined here; the default is 0.
     */
    private int status;
    private int target;
    private int targetGroup;
    private int task;
    /**
     * A String, so its format is whatever the setter was given.
     */
    private String timestamp;
    private int user;
    private int userGroup;
    private String value;
    /**
     * False until setAccepted(true) is called.
     */
    private boolean accepted;

    public String getBase64Image() {
        return this.base64Image;
    }

    public String getComment() {
        return this.comment;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public int getStatus() {
        return this.status;
    }

    public int getTarget() {
        return this.target;
    }

    public int getTargetGroup() {
        return this.targetGroup;
    }

    public int getTask() {
        return this.task;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public int getUser() {
        return this.user;
    }

    public int getUserGroup() {
        return this.userGroup;
    }

    public String getValue() {
        return this.value;
    }

    public boolean isAccepted() {
        return this.accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setBase64Image(String base64Image) {
        this.base64Image = base64Image;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setPicturePath(String path) {
        this.picturePath = path;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setTargetGroup(int targetGroup) {
        this.targetGroup = targetGroup;
    }

    public void setTask(int task) {
        this.task = task;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public void setUserGroup(int userGroup) {
        this.userGroup = userGroup;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
