package my.com.calvono.rebana.helper.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for OAuth 2.0 authentication operations.
 *
 * <p>This class provides common authentication functionality used across services:
 * <ul>
 *   <li>Fetching OAuth2 access tokens from a token endpoint</li>
 * </ul>
 */
public class AuthUtils {
    private static final Logger LOG = LoggerFactory.getLogger(AuthUtils.class);

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AuthUtils() {}

    /**
     * Fetches an OAuth2 access token by posting the request as JSON to the given URL.
     *
     * @param iamUrl              The URL of the token endpoint
     * @param request             OAuth2 token request containing grant_type, client_id, client_secret and scope
     * @return The access token string
     * @throws IOException              if the token request fails
     */
    public static String fetchAccessToken(String iamUrl, OAuthTokenRequest request) throws IOException {
        // The same mapper serializes the request and parses the reply; field names come from the
        // DTO as written, so they stay in snake_case.
        ObjectMapper mapper = new ObjectMapper();
        String body = mapper.writeValueAsString(request);

        // The client is created per call and closed on exit, so no connection is reused between
        // token fetches.
        try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClient();) {
            HttpPost post = new HttpPost(iamUrl);
            post.setHeader("Content-Type", "application/json");
            post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = httpClient.execute(post)) {
                // Only an exact 200 counts as success; any other status, including other 2xx
                // codes, fails with the response body in the message.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    String errorBody = EntityUtils.toString(response.getEntity());
                    throw new IOException("Failed to obtain access token. Status: " +
                            response.getStatusLine().getStatusCode() + ", Body: " + errorBody);
                }
                String json = EntityUtils.toString(response.getEntity());
                LOG.debug("Access token response received");
                JsonNode node = mapper.readTree(json);
                // Throws NullPointerException when the body lacks "access_token"; a non-text field
                // yields its text form rather than failing.
                return node.get("access_token").asText();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
