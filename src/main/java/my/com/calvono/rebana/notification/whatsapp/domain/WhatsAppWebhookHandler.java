package my.com.calvono.rebana.notification.whatsapp.domain;

import java.time.Instant;

/**
 * Implemented by the consuming app to handle Meta's delivery-status callbacks
 * (persist delivery state on an outbound message) and inbound customer messages (e.g.
 * post a session reply into a support ticket). The starter provides the endpoint,
 * verification, and parsing; the app owns persistence.
 */
public interface WhatsAppWebhookHandler {

    /** A delivery status change for an outbound message. */
    record StatusUpdate(String waMessageId, String status, Instant timestamp,
                        String errorCode, String errorTitle, String rawPayloadJson) {}

    /** A message received from a customer. */
    record InboundMessage(String from, String type, String body, String mediaId, Instant timestamp) {}

    /** Called for each delivery-status callback. */
    void onStatusUpdate(StatusUpdate update);

    /** Called for each inbound customer message. */
    void onInboundMessage(InboundMessage message);
}
