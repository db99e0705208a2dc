package my.com.calvono.rebana.helper.service;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Creates the HTTP clients used by the helpers; each caller closes the client it gets.
 */
public final class HttpClientUtils {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private HttpClientUtils() {}

    public static CloseableHttpClient createHttpClient() {
        // Each call builds a new client with its own connection pool, so closing it releases only
        // that client's connections.
        return HttpClients.createDefault();
    }
}
