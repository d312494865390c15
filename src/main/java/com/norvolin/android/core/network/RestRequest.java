/*
 * Mutable holder of one queued request: its id, the base URL and endpoint it targets, the body
 * text and the HTTP method. RequestQueueDAO stores each field in its own column and rebuilds
 * requests through these setters, with the id as the unique key.
 */
package com.norvolin.android.core.network;

/**
 * A request waiting in the queue: where it goes and the JSON body it sends.
 */
public class RestRequest {

    private String id;
    private String baseUrl;
    private String endpoint;
    private String body;
    /**
     * Defaults to POST; a request read back from the queue gets whatever the method column holds.
     */
    private String method = "POST";

    public String getId() {
        return id;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
