// Stand-in for the device container's HTTP client API.
package com.ge.dspmicro.httpclient.api;

/**
 * Status line of a response.
 */
public class HttpResponseWrapper {
    private final int statusCode;
    private final String reasonPhrase;

    public HttpResponseWrapper(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
