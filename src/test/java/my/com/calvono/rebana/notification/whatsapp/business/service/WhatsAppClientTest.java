/*
 * Runs WhatsAppClient against a local HTTP process started from stubs/WhatsAppGraphStub.java. The
 * process starts in the DynamicPropertySource method before the context, its URL is taken from its
 * first output line and registered as graph-base-url, and it is stopped after all tests. The tests
 * cover creating and listing templates, text and template sends, a media upload and download round
 * trip, and how a Graph error is raised.
 */
package my.com.calvono.rebana.notification.whatsapp.business.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * The client against the Graph API stand-in in stubs/, started with the JDK's source launcher.
 */
@TestPropertySource(properties = {
        "rebana.notification.whatsapp.enabled=true",
        "rebana.notification.whatsapp.graph-version=v21.0",
        "rebana.notification.whatsapp.access-token=stub-access-token",
        "rebana.notification.whatsapp.phone-number-id=100000000000001",
        "rebana.notification.whatsapp.waba-id=200000000000001"})
class WhatsAppClientTest extends ExampleHostTest {

    // The fields are static because both the DynamicPropertySource and the AfterAll methods are
    // static, and one process serves every test in the class.
    private static Process graph;
    private static String graphUrl;

    @Autowired
    private WhatsAppClient client;

    @DynamicPropertySource
    static void graphApi(DynamicPropertyRegistry registry) throws IOException {
        // Launches the running JDK's own java binary from java.home on the single source file.
        // Stderr is merged into stdout, so the first line read may come from either stream.
        graph = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/WhatsAppGraphStub.java", "0").redirectErrorStream(true).start();
        // readLine blocks until the process prints its first line, so the context does not start
        // before the process is ready.
        String line = new BufferedReader(new InputStreamReader(graph.getInputStream(), StandardCharsets.UTF_8)).readLine();
        graphUrl = line.replaceAll("^.* on (http://\\S+).*$", "$1");
        registry.add("rebana.notification.whatsapp.graph-base-url", () -> graphUrl);
    }

    @AfterAll
    static void stopGraphApi() {
        graph.destroy();
    }

    @Test
    void messagesAndTemplatesReachTheGraph() {
        String template = unique("order_ready_");
        String templateId = client.createTemplate(Map.of("name", template, "language", "en_US", "category", "UTILITY",
                "components", List.of(Map.of("type", "BODY", "text", "Your order {{1}} is ready"))));
        // listTemplates returns a JSON tree, and findValuesAsText gathers every "id" under "data".
        assertTrue(client.listTemplates().get("data").findValuesAsText("id").contains(templateId));

        String text = client.sendTextMessage("60123456789", "Hello from Rebana");
        String templated = client.sendTemplateMessage(Map.of("messaging_product", "whatsapp", "to", "60123456789",
                "type", "template", "template", Map.of("name", template, "language", Map.of("code", "en_US"))));
        // /stub/messages reports what the process received. The test looks for the ids returned by
        // both sends and the text body in it.
        String recorded = rest.getForObject(graphUrl + "/stub/messages", String.class);
        assertTrue(recorded.contains(text) && recorded.contains(templated) && recorded.contains("Hello from Rebana"));
    }

    @Test
    void uploadedMediaDownloadsAsSent() {
        byte[] pdf = "%PDF-1.4 statement".getBytes(StandardCharsets.UTF_8);
        String id = client.uploadMedia(pdf, "statement.pdf", "application/pdf");
        WhatsAppClient.DownloadedMedia media = client.downloadMedia(id);
        // The download must return the uploaded bytes unchanged together with the uploaded MIME
        // type.
        assertArrayEquals(pdf, media.bytes());
        assertEquals("application/pdf", media.mimeType());
    }

    @Test
    void graphErrorSurfacesWithItsCodeAndTitle() {
        // Sending an unknown template makes the client throw GraphApiException, with the Graph
        // error's code and title in its errorCode and errorTitle fields.
        var ex = assertThrows(WhatsAppClient.GraphApiException.class,
                () -> client.sendTemplateMessage(Map.of("messaging_product", "whatsapp", "to", "60123456789",
                        "type", "template", "template", Map.of("name", "no_such_template", "language", Map.of("code", "en_US")))));
        assertEquals("132001", ex.errorCode);
        assertTrue(ex.errorTitle.contains("Template name does not exist"));
    }
}
