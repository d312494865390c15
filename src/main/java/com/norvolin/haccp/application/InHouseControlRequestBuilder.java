/*
 * Builds REST POST requests that send an in-house control measurement to a given endpoint, and
 * queues them through one lazily created shared instance. The base URL comes from the inherited
 * networkSettingsHelper.
 */
package com.norvolin.haccp.application;

import android.content.Context;

import com.norvolin.android.core.network.RequestBuilder;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.haccp.models.InHouseControlMeasurement;

public class InHouseControlRequestBuilder extends RequestBuilder {

    private static InHouseControlRequestBuilder instance;

    private InHouseControlRequestBuilder(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * The context passed on the first call is the one kept; later calls ignore their argument and
     * return the same instance.
     */
    public static InHouseControlRequestBuilder getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new InHouseControlRequestBuilder(applicationContext);
        }
        return instance;
    }

    public void saveMeasurement(final InHouseControlMeasurement measurement, String endpoint) {
        RestRequest restRequest = buildPost(measurement,
                networkSettingsHelper.getBaseUrl(),
                endpoint);
        // The measurement's guid becomes the request id before the request is queued.
        restRequest.setId(measurement.getGuid());
        addRequestToQueue(restRequest);
    }
}
