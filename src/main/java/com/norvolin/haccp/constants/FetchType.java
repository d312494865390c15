/*
 * String keys naming three fetch kinds (today's tasks, all tasks and mobile users); the class
 * holds nothing but these constants.
 */
package com.norvolin.haccp.constants;

public final class FetchType {

    public static final String TODAY_TASKS = "InHouseControlFetchService.fetch.tasks.today";
    public static final String ALL_TASKS = "InHouseControlFetchService.fetch.tasks";
    public static final String MOBILE_USERS = "InHouseControlFetchService.fetch.mobileUsers";
}
