/*
 * Static helpers for lower-case hex encoding and HMAC-SHA256 signing; generateHmacSHA256 passes
 * the MAC bytes through bytesToHex.
 */
package my.com.calvono.rebana.helper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Utils {

    private Utils() {
    }

    public static String bytesToHex(byte[] bytes) {
        // Two hex digits per byte, so a 32-byte HMAC becomes 64 characters; an empty array gives
        // an empty string.
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * HMAC-SHA256 of the UTF-8 data under the UTF-8 key, as lower-case hex.
     */
    public static String generateHmacSHA256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return bytesToHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java platform must offer HmacSHA256, so this only turns the checked exceptions
            // from getInstance and init into an unchecked one.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
