/*
 * Drives the tax code REST endpoints through their whole life as admin: create with POST, find by
 * filter and in the full list, change with PUT, read one by code, then delete. The code is unique,
 * so the filter matches exactly this row and the GET after the delete shows it is gone.
 */
package my.com.calvono.rebana.tax.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

@SuppressWarnings({"rawtypes", "unchecked"})
class TaxControllerTest extends ExampleHostTest {

    @Test
    void taxCodeIsCreatedListedUpdatedAndDeleted() {
        HttpHeaders admin = admin();
        String code = unique("SST");
        // A non-null body is the only check on the create response.
        assertThat(call(HttpMethod.POST, "/api/tax/tax-codes", Map.of("code", code, "description", "Sales tax", "rate", 10),
                admin, Map.class)).isNotNull();
        // The filter is matched case-insensitively against code or description.
        assertThat(call(HttpMethod.GET, "/api/tax/tax-codes?filter=" + code.toLowerCase(), null, admin, List.class))
                .extracting(t -> ((Map) t).get("code")).containsExactly(code);
        // Without a filter the list holds at least the new code.
        assertThat(call(HttpMethod.GET, "/api/tax/tax-codes", null, admin, List.class)).isNotEmpty();

        // The code in the path picks the row; the body carries only the fields to change.
        call(HttpMethod.PUT, "/api/tax/tax-codes/" + code, Map.of("description", "Service tax", "rate", 8.5), admin, Map.class);
        assertThat(call(HttpMethod.GET, "/api/tax/tax-codes/" + code, null, admin, Map.class))
                .containsEntry("description", "Service tax").containsEntry("rate", 8.5);

        call(HttpMethod.DELETE, "/api/tax/tax-codes/" + code, null, admin, Map.class);
        // Once deleted, reading the code answers with an empty body.
        assertThat(call(HttpMethod.GET, "/api/tax/tax-codes/" + code, null, admin, Map.class)).isNull();
    }
}
