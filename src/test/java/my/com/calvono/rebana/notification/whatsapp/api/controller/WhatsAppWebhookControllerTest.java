/*
 * Tests the public WhatsApp webhook: the GET subscription handshake and POSTed notifications
 * checked by HMAC signature. The properties enable the webhook with an app secret and verify
 * token. hmac signs with that same secret, and post sends a body with an optional
 * X-Hub-Signature-256 header and returns only the status code. The autowired
 * ExampleWhatsAppWebhookHandler records what the controller passes on, so each test finds its own
 * entries by a fresh id.
 */
package my.com.calvono.rebana.notification.whatsapp.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.example.ExampleWhatsAppWebhookHandler;
import my.com.calvono.rebana.notification.whatsapp.domain.WhatsAppWebhookHandler.InboundMessage;
import my.com.calvono.rebana.notification.whatsapp.domain.WhatsAppWebhookHandler.StatusUpdate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;

/**
 * Same properties as DiscoveryControllerTest, so the two share one application.
 */
@TestPropertySource(properties = {
        "rebana.discovery.enabled=true",
        "rebana.discovery.app-id=discovery-host",
        "rebana.discovery.base-url=http://127.0.0.1:1",
        "rebana.discovery.mode=SEEDS",
        "rebana.discovery.secret=discovery-test-secret",
        "rebana.notification.whatsapp.enabled=true",
        "rebana.notification.whatsapp.app-secret=webhook-app-secret",
        "rebana.notification.whatsapp.verify-token=webhook-verify-token"})
class WhatsAppWebhookControllerTest extends ExampleHostTest {

    // Requests to this path carry no bearer token, and the handshake below still gets its 200.
    private static final String PATH = "/public/notification/whatsapp/webhook";

    @Autowired
    private ExampleWhatsAppWebhookHandler handler;

    @Test
    void subscriptionCheckEchoesTheChallengeForTheRightTokenOnly() {
        // When the verify_token matches, the response is 200 with the challenge echoed back as the
        // body. Any other token gets 403.
        var ok = rest.getForEntity(PATH + "?hub.mode=subscribe&hub.verify_token=webhook-verify-token&hub.challenge=8421",
                String.class);
        assertEquals(200, ok.getStatusCode().value());
        assertEquals("8421", ok.getBody());
        var wrong = rest.getForEntity(PATH + "?hub.mode=subscribe&hub.verify_token=other&hub.challenge=8421", String.class);
        assertEquals(403, wrong.getStatusCode().value());
    }

    @Test
    void signedNotificationReachesTheHandlerAndAnUnsignedOneDoesNot() throws Exception {
        // The same id goes into both the status id and the inbound text body, so each handler list
        // can be searched for this test's entry.
        String id = unique("wamid.");
        String body = notification(id);
        // The accepted header is "sha256=" followed by the hex HMAC of the exact body bytes.
        assertEquals(200, post(body, "sha256=" + hmac(body)));

        StatusUpdate status = handler.getStatusUpdates().stream()
                .filter(s -> s.waMessageId().equals(id)).findFirst().orElseThrow();
        assertEquals("failed", status.status());
        assertEquals("131026", status.errorCode());
        // The expected errorTitle is the error_data details text, not the payload's "title".
        // errorCode is the numeric code 131026 read as a String.
        assertEquals("Receiver is incapable of receiving this message", status.errorTitle());
        InboundMessage message = handler.getInboundMessages().stream()
                .filter(m -> id.equals(m.body())).findFirst().orElseThrow();
        assertEquals("60123456789", message.from());
        assertEquals("text", message.type());

        String forged = notification(unique("wamid."));
        // Three forgeries get 403: a signature made for another body, the correct hex without the
        // "sha256=" prefix, and no header at all.
        assertEquals(403, post(forged, "sha256=" + hmac(body)));
        assertEquals(403, post(forged, hmac(forged)));
        assertEquals(403, post(forged, null));
        // The forged notification's status id never reaches the handler.
        assertTrue(handler.getStatusUpdates().stream().noneMatch(s -> forged.contains(s.waMessageId())));
    }

    private int post(String body, String signature) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (signature != null) {
            headers.set("X-Hub-Signature-256", signature);
        }
        return rest.postForEntity(PATH, new HttpEntity<>(body, headers), String.class).getStatusCode().value();
    }

    // HexFormat.of() writes lowercase hex without separators, so the 32-byte SHA-256 result
    // becomes 64 characters.
    private static String hmac(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("webhook-app-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String notification(String id) {
        // formatted fills both %s slots with the same id.
        return """
                {"object":"whatsapp_business_account","entry":[{"id":"200000000000001","changes":[{"field":"messages",
                "value":{"messaging_product":"whatsapp",
                "statuses":[{"id":"%s","status":"failed","timestamp":"1700000000","recipient_id":"60123456789",
                  "errors":[{"code":131026,"title":"Message undeliverable",
                  "error_data":{"details":"Receiver is incapable of receiving this message"}}]}],
                "messages":[{"from":"60123456789","id":"wamid.in","timestamp":"1700000001","type":"text",
                  "text":{"body":"%s"}}]}}]}]}""".formatted(id, id);
    }
}
