/*
 * Declares the REST endpoints for HACCP users, tasks and measurements as a Retrofit interface;
 * each method returns a Call that sends nothing until it is executed or enqueued. The paths are
 * relative, so they resolve against the base URL of whatever Retrofit instance builds the
 * implementation.
 */
package com.norvolin.haccp.network;

import com.norvolin.haccp.models.InHouseControlMeasurement;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.models.InHouseControlTask;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface InHouseControlWebService {
    public static final String GET_MOBILE_USERS = "rest/v2/mobile/haccp/users";
    public static final String GET_TASKS = "rest/v2/mobile/users/{userId}/haccp/tasks";
    public static final String GET_TASKS_TODAY = "rest/v2/mobile/users/{userId}/haccp/tasks/today";
    public static final String POST_INSPECTION_ACCEPTANCE_MEASUREMENT = "rest/v2/mobile/haccp/measurements/acceptance-inspections";
    public static final String POST_MEASUREMENT = "rest/v2/mobile/haccp/measurements";

    Companion companion = Companion.INSTANCE;

    @GET(GET_MOBILE_USERS)
    Call<List<InHouseControlMobileUser>> getMobileUsers();

    /**
     * The {userId} placeholder is filled from the argument; for example userId 12 requests
     * rest/v2/mobile/users/12/haccp/tasks.
     */
    @GET(GET_TASKS)
    Call<List<InHouseControlTask>> getTasks(@Path("userId") int userId);

    @GET(GET_TASKS_TODAY)
    Call<List<InHouseControlTask>> getTasksToday(@Path("userId") int userId);

    /**
     * Both measurement endpoints send the whole list as the request body and answer with a list of
     * strings.
     */
    @POST(POST_INSPECTION_ACCEPTANCE_MEASUREMENT)
    Call<List<String>> postInspectionAcceptanceMeasurement(@Body List<InHouseControlMeasurement> measurements);

    @POST(POST_MEASUREMENT)
    Call<List<String>> postMeasurement(@Body List<InHouseControlMeasurement> measurements);

    /**
     * Repeats the interface's path constants with identical values and is reached through the
     * companion field; the private constructor keeps INSTANCE the only object.
     */
    public final static class Companion {

        public static final String GET_MOBILE_USERS = "rest/v2/mobile/haccp/users";
        public static final String GET_TASKS = "rest/v2/mobile/users/{userId}/haccp/tasks";
        public static final String GET_TASKS_TODAY = "rest/v2/mobile/users/{userId}/haccp/tasks/today";
        public static final String POST_INSPECTION_ACCEPTANCE_MEASUREMENT = "rest/v2/mobile/haccp/measurements/acceptance-inspections";
        public static final String POST_MEASUREMENT = "rest/v2/mobile/haccp/measurements";

        static final Companion INSTANCE = new Companion();

        private Companion() {}
    }
}
