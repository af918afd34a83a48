// Stand-in for the device container's HTTP client API.
package com.ge.dspmicro.httpclient.api;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Sends requests to the cloud.
 */
public interface IHttpClient {
    HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws IOException, InterruptedException;
}
