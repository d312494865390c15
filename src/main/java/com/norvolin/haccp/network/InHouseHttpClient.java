/*
 * Gives one shared client for the HACCP endpoints and the base user and device calls by
 * delegation. Task and measurement calls go to the service that createService builds from
 * InHouseControlWebService and keeps in a static field, while getUsers and postDevice go to
 * getBaseService().
 */
package com.norvolin.haccp.network;

import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.models.User;
import com.norvolin.android.core.network.client.NorvolinRestClient;
import com.norvolin.android.core.network.services.BaseService;
import com.norvolin.haccp.models.InHouseControlMeasurement;
import com.norvolin.haccp.models.InHouseControlMobileUser;
import com.norvolin.haccp.models.InHouseControlTask;

import java.util.List;

import retrofit2.Call;

public final class InHouseHttpClient extends NorvolinRestClient implements BaseService, InHouseControlWebService {

    /**
     * INSTANCE is initialised before the static block below runs, so the constructor must not use
     * service, which is still null at that point.
     */
    public static final InHouseHttpClient INSTANCE = new InHouseHttpClient();

    private static final InHouseControlWebService service;

    static {
        // The implementation is built once for the whole class, and every delegating method below
        // reuses it.
        service = createService(InHouseControlWebService.class);
    }

    private InHouseHttpClient() {
    }

    @Override
    public Call<List<InHouseControlMobileUser>> getMobileUsers() {
        return service.getMobileUsers();
    }

    @Override
    public Call<List<InHouseControlTask>> getTasks(int userId) {
        return service.getTasks(userId);
    }

    @Override
    public Call<List<InHouseControlTask>> getTasksToday(int userId) {
        return service.getTasksToday(userId);
    }

    @Override
    public Call<List<User>> getUsers() {
        return getBaseService().getUsers();
    }

    @Override
    public Call<String> postDevice(AndroidDevice device) {
        return getBaseService().postDevice(device);
    }

    @Override
    public Call<List<String>> postInspectionAcceptanceMeasurement(List<InHouseControlMeasurement> measurements) {
        // The same list object is passed on, not a copy.
        return service.postInspectionAcceptanceMeasurement(measurements);
    }

    @Override
    public Call<List<String>> postMeasurement(List<InHouseControlMeasurement> measurements) {
        return service.postMeasurement(measurements);
    }

}
