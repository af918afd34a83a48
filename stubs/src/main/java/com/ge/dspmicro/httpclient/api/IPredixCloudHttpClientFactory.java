// Stand-in for the device container's HTTP client API.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and releases the HTTP clients that reach the cloud.
 */
public interface IPredixCloudHttpClientFactory {
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    void deleteHttpClient(IHttpClient client);
}
