/*
 * Registers the WhatsApp client, the webhook signature verifier and the webhook controller as
 * Spring beans, but only when the enabled property is the string "true". Each bean reads the
 * nested whatsapp section of RebanaProperties. The verifier bean is handed to the controller. The
 * controller is created only when the consuming app supplies a WhatsAppWebhookHandler, so outbound
 * sending can run without any inbound endpoint.
 */
package my.com.calvono.rebana.notification.config;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.notification.whatsapp.api.controller.WhatsAppWebhookController;
import my.com.calvono.rebana.notification.whatsapp.business.service.WebhookSignatureVerifier;
import my.com.calvono.rebana.notification.whatsapp.business.service.WhatsAppClient;
import my.com.calvono.rebana.notification.whatsapp.domain.WhatsAppWebhookHandler;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Auto-configures the WhatsApp notification module. All beans are
 * conditional on {@code rebana.notification.whatsapp.enabled=true} (set it
 * to {@code false} to disable the client and webhook). The webhook endpoints
 * are defined <em>in this starter</em>, so consuming apps do not write any
 * controller code.
 */
@AutoConfiguration
@ConditionalOnProperty(prefix = "rebana.notification.whatsapp", name = "enabled", havingValue = "true")
@EnableConfigurationProperties(RebanaProperties.class)
public class RebanaNotificationAutoConfiguration {

    /**
     * An app-defined WhatsAppClient replaces this one; the default fixes base URL, Graph version
     * and access token at construction time.
     */
    @Bean
    @ConditionalOnMissingBean
    public WhatsAppClient whatsAppClient(RebanaProperties props) {
        return new WhatsAppClient(props.getNotification().getWhatsapp());
    }

    @Bean
    @ConditionalOnMissingBean
    public WebhookSignatureVerifier webhookSignatureVerifier(RebanaProperties props) {
        // Only the app secret is passed on, which is the key the controller's POST checks rely on.
        return new WebhookSignatureVerifier(props.getNotification().getWhatsapp().getAppSecret());
    }

    /**
     * With no WhatsAppWebhookHandler bean present, no controller is registered and neither webhook
     * path is mapped.
     */
    @Bean
    @ConditionalOnBean(WhatsAppWebhookHandler.class)
    @ConditionalOnMissingBean
    public WhatsAppWebhookController whatsAppWebhookController(RebanaProperties props,
            WebhookSignatureVerifier verifier, WhatsAppWebhookHandler handler) {
        // The verifier argument is whichever WebhookSignatureVerifier bean exists, including an
        // app-provided replacement.
        return new WhatsAppWebhookController(props.getNotification().getWhatsapp(), verifier, handler);
    }
}
