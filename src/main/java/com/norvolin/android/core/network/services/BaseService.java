package com.norvolin.android.core.network.services;

import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.models.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Retrofit endpoints shared by all apps: users and device registration.
 */
public interface BaseService {

    @GET("rest/v2/mobile/users")
    Call<List<User>> getUsers();

    /**
     * The backend answers a JSON string, the id it gave the device.
     */
    @POST("rest/v2/mobile/devices")
    Call<String> postDevice(@Body AndroidDevice device);
}
