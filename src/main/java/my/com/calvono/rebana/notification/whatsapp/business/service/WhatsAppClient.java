package my.com.calvono.rebana.notification.whatsapp.business.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import my.com.calvono.rebana.config.RebanaProperties;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;

/**
 * Minimal Meta WhatsApp Cloud API client. Hand-rolled over {@link RestClient} — no
 * community library, no Meta SDK.
 */
public class WhatsAppClient {

    /** Outcome of a download — raw bytes plus the MIME type from Meta's metadata. */
    public record DownloadedMedia(byte[] bytes, String mimeType) {}

    private final RestClient restClient;
    private final RebanaProperties.Notification.WhatsApp properties;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public WhatsAppClient(RebanaProperties.Notification.WhatsApp properties) {
        this.properties = properties;
        // The bearer token and graph version are captured once here, so changing these properties
        // later has no effect on this client.
        this.restClient = RestClient.builder()
                .baseUrl(properties.getGraphBaseUrl() + "/" + properties.getGraphVersion())
                .defaultHeader("Authorization", "Bearer " + properties.getAccessToken())
                .build();
    }

    /** Uploads a file and returns the media id. {@code filename} is sent as the
     *  file name of the multipart {@code file} part, so callers should keep it
     *  extension-bearing and meaningful (e.g. {@code "laporan-akaun-xyz.pdf"}). */
    public String uploadMedia(byte[] fileBytes, String filename, String mimeType) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("messaging_product", "whatsapp");
        // Anonymous ByteArrayResource override: Spring's default getFilename()
        // returns null, so we supply the real filename.
        form.add("file", new ByteArrayResource(fileBytes) {
            @Override
            public String getFilename() {
                return filename;
            }
        });

        var response = get(restClient.post()
                .uri("/{phoneNumberId}/media", properties.getPhoneNumberId())
                .contentType(MediaType.MULTIPART_FORM_DATA)
                .body(form));

        // Throws NullPointerException if the response lacks "id" instead of a GraphApiException.
        return response.get("id").asText();
    }

    /** Sends a pre-approved template message. Throws {@link GraphApiException} on rejection. */
    public String sendTemplateMessage(Map<String, Object> payload) {
        return postMessage(payload);
    }

    /** Sends a free-text message. */
    public String sendTextMessage(String to, String body) {
        Map<String, Object> payload = Map.of(
                "messaging_product", "whatsapp",
                "to", to,
                "type", "text",
                "text", Map.of("body", body));
        return postMessage(payload);
    }

    private String postMessage(Map<String, Object> payload) {
        var response = get(restClient.post()
                .uri("/{phoneNumberId}/messages", properties.getPhoneNumberId())
                .contentType(MediaType.APPLICATION_JSON)
                .body(payload));

        // Only the first returned message id is used; a response without messages[0] raises
        // NullPointerException.
        return response.get("messages").get(0).get("id").asText();
    }

    /** Downloads media from a {@code media_id}. Two-step: GET {@code /{mediaId}}
     *  for the download URL + MIME type, then GET that URL with the same bearer
     *  token. */
    public DownloadedMedia downloadMedia(String mediaId) {
        // Step 1 — metadata: download URL, plus mime_type when present.
        var meta = get(restClient.get().uri("/{mediaId}", mediaId));
        String url = meta.get("url").asText();
        // Falls back to application/octet-stream when the metadata omits mime_type.
        String mimeType = meta.has("mime_type") ? meta.get("mime_type").asText() : "application/octet-stream";
        // Step 2 — content fetch with a separate client; the body is raw bytes, not JSON.
        try {
            // A separate client without the base URL is used because the returned url is absolute;
            // the bearer token is still required on that host.
            byte[] bytes = RestClient.builder()
                    .defaultHeader("Authorization", "Bearer " + properties.getAccessToken())
                    .build()
                    .get()
                    .uri(url)
                    .retrieve()
                    .body(byte[].class);
            return new DownloadedMedia(bytes, mimeType);
        } catch (RestClientResponseException ex) {
            // Errors from the content fetch are mapped the same way as Graph API errors, but other
            // failures propagate unwrapped.
            throw toGraphException(ex);
        }
    }

    /** Lists the WABA's message templates via
     *  {@code GET /{wabaId}/message_templates}. */
    public JsonNode listTemplates() {
        return get(restClient.get()
                .uri("/{wabaId}/message_templates?limit=200", properties.getWabaId()));
    }

    /** Submits a new template to Meta for approval. Returns the new
     *  template id. */
    public String createTemplate(Map<String, Object> payload) {
        var response = get(restClient.post()
                .uri("/{wabaId}/message_templates", properties.getWabaId())
                .contentType(MediaType.APPLICATION_JSON)
                .body(payload));
        return response.get("id").asText();
    }

    /**
     * Every JSON call goes through here, so callers see only GraphApiException: HTTP errors keep
     * Meta's code and message, and any other failure becomes PARSE_ERROR.
     */
    private JsonNode get(RestClient.RequestHeadersSpec<?> request) {
        try {
            String raw = request.retrieve().body(String.class);
            return objectMapper.readTree(raw);
        } catch (RestClientResponseException ex) {
            throw toGraphException(ex);
        } catch (Exception ex) {
            throw new GraphApiException("PARSE_ERROR", "Failed to parse Graph API response: " + ex.getMessage());
        }
    }

    private GraphApiException toGraphException(RestClientResponseException ex) {
        try {
            // Reads Meta's {"error":{"code","message"}} shape, falling back to UNKNOWN and the
            // HTTP exception message if the body is missing or not JSON.
            var body = objectMapper.readTree(ex.getResponseBodyAsString());
            var error = body.get("error");
            String code = error != null && error.has("code") ? error.get("code").asText() : "UNKNOWN";
            String message = error != null && error.has("message") ? error.get("message").asText() : ex.getMessage();
            return new GraphApiException(code, message);
        } catch (Exception parseFailure) {
            return new GraphApiException("UNKNOWN", ex.getMessage());
        }
    }

    /**
     * errorTitle duplicates the exception message so callers can store code and title like webhook
     * status errors.
     */
    public static class GraphApiException extends RuntimeException {
        public final String errorCode;
        public final String errorTitle;

        public GraphApiException(String errorCode, String errorTitle) {
            super(errorTitle);
            this.errorCode = errorCode;
            this.errorTitle = errorTitle;
        }
    }
}
