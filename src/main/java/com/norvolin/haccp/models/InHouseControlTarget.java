/*
 * Models one control target with a status and a timestamp string holding a date and a time
 * separated by a space, the date in the dd-MM-yyyy form that isDoneToday parses. Gson fills
 * timestamp from the JSON key datetimestamp. The copy constructor duplicates every field,
 * including the inherited id, customer, location and name.
 */
package com.norvolin.haccp.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class InHouseControlTarget extends AbstractInhouseModel {

  public static final int STATUS_SUCCESS = 1;
  public static final int STATUS_FAILED = 2;
  public static final String TARGET_KEY = "InHouseControlTarget.KEY";
  /**
   * isDone treats status 0, the default, and 3 as not done.
   */
  private static final int STATUS_UNDONE = 0;
  private static final int STATUS_UNKNOWN = 3;
  private final int DATE = 0;
  private String code;
  private boolean enabled;
  private int status = STATUS_UNDONE;
  private InHouseControlTargetType type;
  private String value;
  @SerializedName("datetimestamp")
  private String timestamp = "";

  public InHouseControlTarget() {
  }

  /**
   * The type object is shared with other rather than duplicated, so changes to it show in both
   * copies.
   */
  public InHouseControlTarget(InHouseControlTarget other) {
    this.code = other.code;
    this.enabled = other.enabled;
    this.type = other.type;
    this.status = other.status;
    this.value = other.value;
    this.timestamp = other.timestamp;
    this.setId(other.getId());
    this.setCustomerId(other.getCustomerId());
    this.setLocationId(other.getLocationId());
    this.setName(other.getName());
  }

  /**
   * Splits the timestamp on spaces and returns the part at index; null or empty gives an empty
   * string. For "D T", index 0 gives "D" and 1 gives "T". A timestamp with no space makes index 1
   * throw ArrayIndexOutOfBoundsException.
   */
  private String getFormattedTimeStamp(int index) {
    if ((this.timestamp != null) && (!this.timestamp.equals(""))) {
      return this.timestamp.split(" ")[index];
    }
    return "";
  }

  public String getCode() {
    return this.code;
  }

  public String getDatestampString() {
    return getFormattedTimeStamp(0);
  }

  public int getStatus() {
    return this.status;
  }

  public String getTimestamp() {
    return this.timestamp;
  }

  public String getTimestampString() {
    return getFormattedTimeStamp(1);
  }

  public InHouseControlTargetType getType() {
    return this.type;
  }

  public String getValue() {
    return this.value;
  }

  /**
   * Any status other than 0 and 3 counts as done, so both STATUS_SUCCESS and STATUS_FAILED return
   * true.
   */
  public boolean isDone() {
    return (this.status != STATUS_UNDONE) && (this.status != STATUS_UNKNOWN);
  }

  boolean isDoneToday() {
    if (!isDone()) {
      return false;
    }
    // Once a target is done, its date part must parse as dd-MM-yyyy, or parseDateTime throws
    // IllegalArgumentException.
    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy");
    // Round-trip through the day pattern to drop the time of day
    DateTime today = formatter.parseDateTime(formatter.print(new DateTime()));
    return formatter.parseDateTime(getFormattedTimeStamp(0)).isEqual(today);
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public void setType(InHouseControlTargetType type) {
    this.type = type;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
