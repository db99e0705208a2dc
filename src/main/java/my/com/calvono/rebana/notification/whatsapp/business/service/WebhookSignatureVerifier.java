package my.com.calvono.rebana.notification.whatsapp.business.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import my.com.calvono.rebana.helper.Utils;

/**
 * Checks Meta's {@code X-Hub-Signature-256} header: {@code sha256=} followed by the hex
 * HMAC-SHA256 of the raw body under the app secret. Fails closed: a missing header, a missing
 * prefix or an unset secret is never valid.
 */
public class WebhookSignatureVerifier {

    /**
     * Compared case-sensitively, so "SHA256=" is rejected.
     */
    private static final String PREFIX = "sha256=";

    private final String appSecret;

    /**
     * A null or blank secret is accepted here and makes every isValid call return false.
     */
    public WebhookSignatureVerifier(String appSecret) {
        this.appSecret = appSecret;
    }

    public boolean isValid(String rawBody, String signatureHeader) {
        if (signatureHeader == null || !signatureHeader.startsWith(PREFIX)
                || appSecret == null || appSecret.isBlank() || rawBody == null) {
            return false;
        }
        // The body string is re-encoded as UTF-8 here. It must therefore be the exact text decoded
        // from the request bytes, or the MAC will not match.
        String expected = Utils.generateHmacSHA256(rawBody, appSecret);
        // Meta sends lower-case hex; the comparison takes the same time wherever the first
        // difference is.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signatureHeader.substring(PREFIX.length()).getBytes(StandardCharsets.UTF_8));
    }
}
