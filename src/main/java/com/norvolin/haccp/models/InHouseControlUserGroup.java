package com.norvolin.haccp.models;

/**
 * A group of users that tasks are assigned to.
 */
public class InHouseControlUserGroup extends AbstractInhouseModel {
}
