/*
 * Works a workflow router and its candidates through the REST API as admin: create with a
 * PRINCIPAL and a SPEL candidate, read, send back, list by flow object class, then add, change and
 * delete candidates and the router itself. Each read response is sent back as the next request
 * body, so any field the API drops on the way would show up as lost. Two exchange helpers assert
 * 200 on every call, while status returns the code so the 204 and 404 answers can be checked.
 */
package my.com.calvono.rebana.workflow.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SuppressWarnings({"rawtypes", "unchecked"})
class WorkflowControllerTest extends ExampleHostTest {

    /**
     * A router created with a PRINCIPAL and a SPEL candidate, read, sent back as read, and its
     * candidates added, changed and deleted: nothing a client sent back is lost.
     */
    @Test
    void routerAndCandidatesKeepWhatTheClientSendsBack() {
        HttpHeaders admin = admin();
        // The clerk's id is looked up so the PRINCIPAL candidate points at a real principal.
        Object clerkId = exchange(admin, HttpMethod.GET, "/api/identity/principals/clerk", null).getBody().get("id");
        String flowObjectClass = unique("Document");
        Map router = exchange(admin, HttpMethod.POST, "/api/workflow/routers", Map.of(
                "code", unique("R"), "flowObjectClass", flowObjectClass, "step", "CHECKER",
                "candidates", List.of(
                        Map.of("candidateType", "PRINCIPAL", "principal", Map.of("id", clerkId), "ordinal", 1),
                        Map.of("candidateType", "SPEL", "spelExpr", "#entity.sourceNo", "ordinal", 2))))
                .getBody();
        String base = "/api/workflow/routers/" + router.get("id");

        List<Map> candidates = (List<Map>) router.get("candidates");
        // Only the principal's id was sent, yet the response gives it back with its name.
        assertThat((Map) candidates.get(0).get("principal")).containsEntry("name", "clerk");
        // The PRINCIPAL candidate has no expression, so its spelExpr comes back null.
        assertThat(candidates).extracting(c -> c.get("spelExpr")).containsExactly(null, "#entity.sourceNo");

        // The router sent back as read keeps its candidates and their values.
        Map read = exchange(admin, HttpMethod.GET, base, null).getBody();
        // Jackson reads JSON objects into mutable maps, so the read body can be edited and sent
        // back.
        read.put("description", "checked");
        Map updated = exchange(admin, HttpMethod.PUT, base, read).getBody();
        assertThat(updated.get("description")).isEqualTo("checked");
        List<Map> kept = (List<Map>) updated.get("candidates");
        // The principal survives the round trip unchanged.
        assertThat(kept.get(0).get("principal")).isEqualTo(candidates.get(0).get("principal"));
        assertThat(kept.get(1)).containsEntry("spelExpr", "#entity.sourceNo");
        List<Map> listed = exchange(admin, HttpMethod.GET, "/api/workflow/routers?flowObjectClass=" + flowObjectClass,
                null, List.class).getBody();
        // The flow object class is unique, so the filter returns this router alone.
        assertThat(listed).extracting(r -> r.get("id")).containsExactly(router.get("id"));

        // A candidate added, then sent back as read with a new ordinal, keeps its expression.
        Map added = exchange(admin, HttpMethod.POST, base + "/router-candidates",
                Map.of("candidateType", "SPEL", "spelExpr", "#user.name", "ordinal", 0)).getBody();
        // A candidate is addressed under its own router's path.
        String candidate = base + "/router-candidates/" + added.get("id");
        Map candidateRead = exchange(admin, HttpMethod.GET, candidate, null).getBody();
        // The candidate was added with ordinal 0 and now moves to 3.
        candidateRead.put("ordinal", 3);
        assertThat(exchange(admin, HttpMethod.PUT, candidate, candidateRead).getBody())
                .containsEntry("spelExpr", "#user.name").containsEntry("ordinal", 3);
        // The listing comes back as 1, 2, 3, with the changed candidate last.
        assertThat(exchange(admin, HttpMethod.GET, base + "/router-candidates", null, List.class).getBody())
                .extracting(c -> ((Map) c).get("ordinal")).containsExactly(1, 2, 3);

        // A candidate is only reached through its own router; deletes answer 204, then 404.
        assertThat(status(admin, HttpMethod.GET, "/api/workflow/routers/0/router-candidates/" + added.get("id")))
                .isEqualTo(HttpStatus.NOT_FOUND);
        // Deleting twice shows the first delete took effect: 204, then 404.
        assertThat(status(admin, HttpMethod.DELETE, candidate)).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(status(admin, HttpMethod.DELETE, candidate)).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(status(admin, HttpMethod.DELETE, base)).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(status(admin, HttpMethod.GET, base)).isEqualTo(HttpStatus.NOT_FOUND);
        // Once the router is gone its candidate list answers 404 too.
        assertThat(status(admin, HttpMethod.GET, base + "/router-candidates")).isEqualTo(HttpStatus.NOT_FOUND);
    }

    private ResponseEntity<Map> exchange(HttpHeaders headers, HttpMethod method, String path, Object body) {
        return exchange(headers, method, path, body, Map.class);
    }

    // The method and path are named in the failure message, so a failing step is easy to find.
    private <T> ResponseEntity<T> exchange(HttpHeaders headers, HttpMethod method, String path, Object body,
                                           Class<T> type) {
        ResponseEntity<T> response = rest.exchange(path, method, new HttpEntity<>(body, headers), type);
        assertThat(response.getStatusCode()).as(method + " " + path).isEqualTo(HttpStatus.OK);
        return response;
    }

    private HttpStatus status(HttpHeaders headers, HttpMethod method, String path) {
        // The body is read as a String so error responses need no JSON mapping, and no status is
        // asserted here.
        return (HttpStatus) rest.exchange(path, method, new HttpEntity<>(headers), String.class).getStatusCode();
    }
}
