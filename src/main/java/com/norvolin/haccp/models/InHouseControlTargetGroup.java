/*
 * Groups control targets under one type with per-group settings: an int low and high limit, and
 * flags for asking for a photo, allowing comments, being general and being redoable. Every member
 * is a plain accessor except isType, which compares the type's name.
 */
package com.norvolin.haccp.models;

import java.util.List;

public class InHouseControlTargetGroup extends AbstractInhouseModel {

  private boolean askForPhoto;
  private boolean commentable;
  private boolean general;
  private int highLimit;
  private int lowLimit;
  private boolean redoable;
  /**
   * Null until setTargets is called; the list is stored and returned as given, not copied.
   */
  private List<InHouseControlTarget> targets;
  private InHouseControlTargetType type;

  public boolean askForPhoto() {
    return this.askForPhoto;
  }

  public int getHighLimit() {
    return this.highLimit;
  }

  public int getLowLimit() {
    return this.lowLimit;
  }

  public List<InHouseControlTarget> getTargets() {
    return this.targets;
  }

  public InHouseControlTargetType getType() {
    return this.type;
  }

  public boolean isCommentable() {
    return this.commentable;
  }

  public boolean isGeneral() {
    return this.general;
  }

  public boolean isRedoable() {
    return this.redoable;
  }

  /**
   * Throws NullPointerException while type is null or its getName() returns null; the comparison
   * is exact and case-sensitive.
   */
  public boolean isType(String typeName) {
    return getType().getName().equals(typeName);
  }

  public void setAskForPhoto(boolean askForPhoto) {
    this.askForPhoto = askForPhoto;
  }

  public void setCommentable(boolean commentable) {
    this.commentable = commentable;
  }

  public void setGeneral(boolean general) {
    this.general = general;
  }

  public void setHighLimit(int highLimit) {
    this.highLimit = highLimit;
  }

  public void setLowLimit(int lowLimit) {
    this.lowLimit = lowLimit;
  }

  public void setRedoable(boolean redoable) {
    this.redoable = redoable;
  }

  public void setTargets(List<InHouseControlTarget> targets) {
    this.targets = targets;
  }

  public void setType(InHouseControlTargetType type) {
    this.type = type;
  }
}
