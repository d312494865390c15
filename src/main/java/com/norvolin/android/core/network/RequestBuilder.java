package com.norvolin.android.core.network;

import android.content.Context;

import com.google.gson.Gson;
import com.norvolin.android.core.helpers.settings.SettingsHelper;
import com.norvolin.android.core.helpers.settings.SettingsHelperFactory;
import com.norvolin.android.core.utils.database.RequestQueueDAO;

import java.util.UUID;

/**
 * Builds RestRequests and puts them into the request queue for the push service.
 */
public class RequestBuilder {

    protected final SettingsHelper networkSettingsHelper;

    private final RequestQueueDAO requestQueueDAO;
    private final Gson gson = new Gson();

    public RequestBuilder(Context context) {
        networkSettingsHelper = SettingsHelperFactory.getSettingsHelper(context);
        requestQueueDAO = new RequestQueueDAO(context);
    }

    /**
     * The body goes in as Gson JSON; the id is a random UUID until the caller sets another.
     */
    public RestRequest buildPost(Object body, String baseUrl, String endpoint) {
        RestRequest request = new RestRequest();
        request.setId(UUID.randomUUID().toString());
        request.setBaseUrl(baseUrl);
        request.setEndpoint(endpoint);
        request.setBody(gson.toJson(body));
        request.setMethod("POST");
        return request;
    }

    /**
     * A request with the id of one already queued replaces it.
     */
    public void addRequestToQueue(RestRequest request) {
        requestQueueDAO.insert(request);
    }
}
