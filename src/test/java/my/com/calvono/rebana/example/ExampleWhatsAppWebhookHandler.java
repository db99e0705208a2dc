package my.com.calvono.rebana.example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import my.com.calvono.rebana.notification.whatsapp.domain.WhatsAppWebhookHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The host's WhatsApp webhook handler: it logs and keeps what Meta reports, where a real host
 * would store delivery states and post replies into its tickets.
 */
@Component
@Getter
public class ExampleWhatsAppWebhookHandler implements WhatsAppWebhookHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ExampleWhatsAppWebhookHandler.class);

    /**
     * Copy-on-write lists let callbacks add entries while tests read them through the getters. The
     * lists are never cleared, so they keep every entry for the bean's life.
     */
    private final List<StatusUpdate> statusUpdates = new CopyOnWriteArrayList<>();
    private final List<InboundMessage> inboundMessages = new CopyOnWriteArrayList<>();

    @Override
    public void onStatusUpdate(StatusUpdate update) {
        LOG.info("WhatsApp message {} is {}", update.waMessageId(), update.status());
        statusUpdates.add(update);
    }

    @Override
    public void onInboundMessage(InboundMessage message) {
        LOG.info("WhatsApp {} message from {}", message.type(), message.from());
        inboundMessages.add(message);
    }
}
