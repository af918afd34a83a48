// Stand-in for the device container's cloud HTTP client factory: its clients send plain requests with the JDK.
package standin;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Creates HTTP clients that post through HttpURLConnection.
 */
class HttpClientFactory implements IPredixCloudHttpClientFactory {
    @Override
    public IHttpClient createPredixCloudHttpClient() {
        return HttpClientFactory::post;
    }

    @Override
    public void deleteHttpClient(IHttpClient client) {
        // the clients hold nothing to release
    }

    private static HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Header header : headers)
                connection.setRequestProperty(header.getName(), header.getValue());
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
            return new HttpResponseWrapper(connection.getResponseCode(), connection.getResponseMessage());
        } finally {
            connection.disconnect();
        }
    }
}
