/*
 * Tests AuthUtils.fetchAccessToken against a throwaway token endpoint run on the JDK's HttpServer.
 * A correct client secret must return the access token. A refused one must surface as an
 * IOException that carries the status and the error body.
 */
package my.com.calvono.rebana.helper.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AuthUtilsTest {

    @Test
    void fetchAccessTokenPostsJsonAndReturnsTheToken() throws Exception {
        // A token endpoint of the test's own: it grants client credentials of a known client only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Grants only a JSON request for client credentials from client "known" with secret
        // "secret". Any other request gets 401 with invalid_client.
        server.createContext("/token", exchange -> {
            JsonNode request = new ObjectMapper().readTree(exchange.getRequestBody());
            // Compared exactly, so a Content-Type with a charset parameter would not count as JSON
            // here.
            boolean json = "application/json".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
            boolean granted = json && "client_credentials".equals(request.path("grant_type").asText())
                    && "known".equals(request.path("client_id").asText()) && "secret".equals(request.path("client_secret").asText());
            // The token repeats the requested scope, so the first assertion also proves the scope
            // was sent.
            byte[] body = (granted ? "{\"access_token\":\"token-of-" + request.path("scope").asText() + "\"}"
                    : "{\"error\":\"invalid_client\"}").getBytes(StandardCharsets.UTF_8);
            // Sends the status and the exact body length before the body is written.
            exchange.sendResponseHeaders(granted ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 made the server pick a free port, which is read back here.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
        try {
            assertThat(AuthUtils.fetchAccessToken(url, request("secret"))).isEqualTo("token-of-reports");
            assertThatThrownBy(() -> AuthUtils.fetchAccessToken(url, request("wrong")))
                    .isInstanceOf(IOException.class).hasMessageContaining("401").hasMessageContaining("invalid_client");
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Builds a client-credentials request for client "known" and scope "reports", with only the
     * secret varying.
     */
    private static OAuthTokenRequest request(String secret) {
        OAuthTokenRequest request = new OAuthTokenRequest();
        request.setGrant_type("client_credentials");
        request.setClient_id("known");
        request.setClient_secret(secret);
        request.setScope("reports");
        return request;
    }
}
