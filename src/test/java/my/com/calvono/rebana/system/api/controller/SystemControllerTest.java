package my.com.calvono.rebana.system.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Year;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.system.business.service.SystemService;
import my.com.calvono.rebana.system.domain.model.SequenceGeneratorEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

@SuppressWarnings({"rawtypes", "unchecked"})
class SystemControllerTest extends ExampleHostTest {

    @Autowired
    private SystemService systemService;

    @Test
    void savedConfigurationIsListedAndFoundByItsKey() {
        HttpHeaders admin = admin();
        String key = unique("mail.host.");
        assertThat(rest.exchange("/api/system/configurations", HttpMethod.POST,
                new HttpEntity<>(Map.of("key", key, "value", "localhost"), admin), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);

        List<Map> listed = rest.exchange("/api/system/configurations?filter=" + key, HttpMethod.GET,
                new HttpEntity<>(admin), List.class).getBody();
        assertThat(listed).extracting(c -> c.get("key")).containsExactly(key);
        assertThat(rest.exchange("/api/system/configurations", HttpMethod.GET, new HttpEntity<>(admin), List.class)
                .getBody()).isNotEmpty();
        assertThat(rest.exchange("/api/system/configurations/" + key, HttpMethod.GET, new HttpEntity<>(admin),
                Map.class).getBody()).containsEntry("value", "localhost");
    }

    @Test
    void commentIsPostedAsTheCurrentUser() {
        HttpHeaders admin = admin();
        String message = unique("note ");
        rest.exchange("/api/system/meta-object-comments", HttpMethod.POST,
                new HttpEntity<>(Map.of("objectId", 1, "objectClass", "example.Record", "message", message), admin), Map.class);

        List<Map> comments = rest.exchange("/api/system/meta-object-comments?filter=" + message, HttpMethod.GET,
                new HttpEntity<>(admin), List.class).getBody();
        assertThat(comments).hasSize(1);
        assertThat((Map) comments.get(0).get("user")).containsEntry("name", "admin");
    }

    @Test
    void sequenceGeneratorCountsUpAndFillsTheReferenceFormat() {
        String code = unique("INV");
        SequenceGeneratorEntity generator = new SequenceGeneratorEntity();
        generator.setCode(code);
        generator.setDescription("Invoices");
        generator.setPrefix("INV");
        generator.setSequenceFormat("0000");
        generator.setReferenceFormat("${prefix}/${yyyy}/${sequence}");
        generator.setIncrementValue(1);
        generator.setCurrentValue(0);
        systemService.saveSequenceGenerator(generator);

        String year = Year.now().toString();
        assertThat(systemService.generateFormattedSequenceGenerator(code, Map.of())).isEqualTo("INV/" + year + "/0001");
        assertThat(systemService.generateFormattedSequenceGenerator(code, Map.of())).isEqualTo("INV/" + year + "/0002");
    }
}
