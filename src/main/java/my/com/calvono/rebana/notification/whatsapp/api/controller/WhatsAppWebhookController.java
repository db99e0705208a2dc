/*
 * Serves Meta's webhook on one configurable path. GET completes the subscription handshake by
 * echoing the challenge when the mode is "subscribe" and the token equals the configured verify
 * token. POST checks the signature against the raw body, then walks entry[].changes[].value. Each
 * statuses item becomes a StatusUpdate and each messages item becomes an InboundMessage, both
 * passed to the app's handler. Parse and handler failures are logged, and the POST still answers
 * 200.
 */
package my.com.calvono.rebana.notification.whatsapp.api.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.notification.whatsapp.business.service.WebhookSignatureVerifier;
import my.com.calvono.rebana.notification.whatsapp.domain.WhatsAppWebhookHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Meta webhook endpoint (public; each POST is checked against its
 * {@code X-Hub-Signature-256} header).
 */
@RestController
public class WhatsAppWebhookController {

    private static final Logger log = LoggerFactory.getLogger(WhatsAppWebhookController.class);

    private final RebanaProperties.Notification.WhatsApp properties;
    private final WebhookSignatureVerifier signatureVerifier;
    private final WhatsAppWebhookHandler handler;
    /**
     * A private mapper used only to read incoming bodies into trees.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public WhatsAppWebhookController(RebanaProperties.Notification.WhatsApp properties,
                                      WebhookSignatureVerifier signatureVerifier,
                                      WhatsAppWebhookHandler handler) {
        this.properties = properties;
        this.signatureVerifier = signatureVerifier;
        this.handler = handler;
    }

    /**
     * The property placeholder is shared with the POST mapping, so both verbs always move together
     * when the path is overridden.
     */
    @GetMapping("${rebana.notification.whatsapp.webhook-path:/public/notification/whatsapp/webhook}")
    public ResponseEntity<String> verify(
            @RequestParam("hub.mode") String mode,
            @RequestParam("hub.verify_token") String token,
            @RequestParam("hub.challenge") String challenge) {

        // The constant-first comparison makes a mismatched mode simply fail the check; any failure
        // returns 403 with an empty body.
        if ("subscribe".equals(mode) && properties.getVerifyToken().equals(token)) {
            return ResponseEntity.ok(challenge);
        }
        return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
    }

    /**
     * The body is bound as a String so the signature is computed over the text as received, not a
     * re-serialised form. The header is optional so a missing signature reaches isValid as null
     * instead of being rejected by Spring.
     */
    @PostMapping("${rebana.notification.whatsapp.webhook-path:/public/notification/whatsapp/webhook}")
    public ResponseEntity<Void> receive(
            @RequestBody String rawBody,
            @RequestHeader(value = "X-Hub-Signature-256", required = false) String signature) {

        if (!signatureVerifier.isValid(rawBody, signature)) {
            log.warn("Webhook signature verification failed");
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // Exceptions from parsing or from the handler are swallowed after logging; items handled
        // before the failure stay handled, later ones are skipped, and Meta still gets 200.
        try {
            var root = objectMapper.readTree(rawBody);
            // path() yields a missing node for absent keys, and iterating it produces nothing, so
            // payloads without entry, changes, statuses or messages simply make no handler calls.
            for (var entry : root.path("entry")) {
                for (var change : entry.path("changes")) {
                    var value = change.path("value");
                    handleStatuses(value.path("statuses"));
                    handleMessages(value.path("messages"));
                }
            }
        } catch (Exception ex) {
            log.error("Failed to process webhook payload", ex);
        }

        return ResponseEntity.ok().build();
    }

    private void handleStatuses(JsonNode statuses) {
        for (var status : statuses) {
            String errorCode = null;
            String errorTitle = null;
            var errors = status.path("errors");
            // Only the first error is reported. For example, code 100 with title "X" gives
            // errorCode "100" and errorTitle "X".
            if (errors.isArray() && !errors.isEmpty()) {
                var first = errors.get(0);
                errorCode = first.path("code").asText(null);
                errorTitle = first.path("title").asText(null);
                // When error_data.details exists it replaces the title; a JSON null there falls
                // back to the title through asText(errorTitle).
                if (first.has("error_data") && first.get("error_data").has("details")) {
                    errorTitle = first.get("error_data").get("details").asText(errorTitle);
                }
            }
            // A missing timestamp reads as 0, giving the epoch instant. The raw JSON holds this
            // single status item, not the whole payload.
            handler.onStatusUpdate(new WhatsAppWebhookHandler.StatusUpdate(
                    status.path("id").asText(),
                    status.path("status").asText(),
                    Instant.ofEpochSecond(status.path("timestamp").asLong()),
                    errorCode, errorTitle, status.toString()));
        }
    }

    private void handleMessages(JsonNode messages) {
        for (var msg : messages) {
            String typeStr = msg.path("type").asText();
            String body = null;
            String mediaId = null;
            // For text, the body comes from text.body, or "" if absent. For other types the object
            // named by the type value, such as "image", supplies the id as mediaId and the caption
            // as body.
            if ("text".equals(typeStr)) {
                body = msg.path("text").path("body").asText();
            } else if (msg.has(typeStr)) {
                var media = msg.path(typeStr);
                mediaId = media.path("id").asText(null);
                body = media.path("caption").asText(null);
            }
            // A type with no matching object still reaches the handler, with body and mediaId both
            // null.
            handler.onInboundMessage(new WhatsAppWebhookHandler.InboundMessage(
                    msg.path("from").asText(),
                    typeStr,
                    body,
                    mediaId,
                    Instant.ofEpochSecond(msg.path("timestamp").asLong())));
        }
    }
}
