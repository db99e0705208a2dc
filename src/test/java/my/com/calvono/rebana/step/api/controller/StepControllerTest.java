/*
 * Drives the step HTTP API end to end as an administrator and two plain users. The first test
 * builds a group that is routed to the example machine's SUBMITTED state and saves one submitted
 * subject. It then checks the inbox summary, the POOLED, MINE and ALL views, claim conflicts and
 * releases. Pool sizes are compared with a count taken at the start, not with fixed numbers, so
 * other submitted subjects already in the database do not matter. The second test covers creating,
 * reading, updating and deleting routes. The helpers at the end build the task URLs and wrap GET,
 * POST and count requests with the given headers.
 */
package my.com.calvono.rebana.step.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.example.ExampleStepConfig;
import my.com.calvono.rebana.example.ExampleStepDao;
import my.com.calvono.rebana.example.ExampleStepEntity;
import my.com.calvono.rebana.example.ExampleStepState;
import my.com.calvono.rebana.identity.domain.dao.UserDao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Responses are read as raw Map and List and cast inside the assertions, which is why both
 * warnings are suppressed.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class StepControllerTest extends ExampleHostTest {

    // States travel through the API as integers: SUBMITTED is sent as the enum ordinal in route
    // bodies, task queries and claim forms.
    private static final String MACHINE = ExampleStepConfig.MACHINE_CODE;
    private static final int SUBMITTED = ExampleStepState.SUBMITTED.ordinal();

    @Autowired
    ExampleStepDao dao;
    @Autowired
    UserDao userDao;
    // Used only by submitted(), which saves the subject in a transaction of its own.
    @Autowired
    PlatformTransactionManager transactionManager;

    @Test
    void inboxPoolsClaimsAndReleases() {
        HttpHeaders admin = admin();
        String ann = unique("ann");
        String ben = unique("ben");
        // One fresh group holds both users and the administrator; it is routed to SUBMITTED.
        Object group = post(admin, "/api/identity/groups", Map.of("name", unique("step"))).getBody().get("id");
        // Each member id is posted to the group on its own request: the two new users' ids come
        // from createUser, and the existing admin's id comes from the DAO.
        for (Object member : List.of(createUser(admin, ann), createUser(admin, ben), userDao.findByUsername("admin").getId())) {
            call(admin, HttpMethod.POST, "/api/identity/groups/" + group + "/group-members", Map.of("id", member));
        }
        // The route must be accepted here, so that a refused route fails at this point rather than
        // later as an inbox that looks empty.
        assertThat(post(admin, "/api/step/routers", Map.of("machineCode", MACHINE, "state", SUBMITTED,
                "stateLabel", "Submitted", "principalId", group)).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The subject is written straight through the DAO, already in SUBMITTED, so no event or
        // API call is needed to put it in the pool.
        Long subjectId = submitted();
        HttpHeaders annH = bearer(ann, "pw");
        HttpHeaders benH = bearer(ben, "pw");
        // This baseline is taken after the subject exists, so it already includes it. Ann's and
        // Ben's views are compared against it from here on.
        long benPooled = count(benH, "POOLED");

        // Ann is in the same group, so she sees the same pooled count as Ben and nothing of her
        // own. pooledCount goes through Number.longValue because JSON numbers may come back as
        // Integer or Long.
        assertThat(get(annH, "/api/step/tasks/summary")).anySatisfy(s -> assertThat((Map<String, Object>) s)
                .containsEntry("machineCode", MACHINE).containsEntry("state", SUBMITTED).containsEntry("mineCount", 0)
                .extracting(m -> ((Number) m.get("pooledCount")).longValue()).isEqualTo(benPooled));
        // With limit=1, this holds only if the just-saved subject is the first pooled task
        // returned. Its id is compared as an int because a small JSON number is read back as
        // Integer.
        assertThat(get(annH, tasks("POOLED") + "&limit=1")).singleElement()
                .satisfies(t -> assertThat(((Map) t).get("subjectId")).isEqualTo(subjectId.intValue()));

        // The same form, made of machine code, subject and state, identifies the task for every
        // claim and release below.
        Map<String, Object> form = Map.of("machineCode", MACHINE, "subjectId", subjectId, "state", SUBMITTED);
        ResponseEntity<Map> claimed = post(annH, "/api/step/tasks/claim", form);
        assertThat(claimed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(claimed.getBody()).containsKey("claimDate");
        // Once Ann holds the claim, Ben's attempt gets 409, and the body names the holder by
        // username.
        ResponseEntity<Map> conflict = post(benH, "/api/step/tasks/claim", form);
        assertThat(conflict.getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        assertThat(conflict.getBody()).containsEntry("claimedBy", ann);

        // The claimed task leaves the pool. For example, if Ben saw 3 pooled tasks before, he now
        // sees 2.
        assertThat(count(benH, "POOLED")).isEqualTo(benPooled - 1);
        assertThat(count(annH, "MINE")).isEqualTo(1);
        assertThat(get(annH, tasks("MINE"))).singleElement()
                .satisfies(t -> assertThat((Map) t).containsEntry("claimedBy", ann));
        assertThat(get(annH, "/api/step/tasks/summary")).anySatisfy(s -> assertThat((Map<String, Object>) s)
                .containsEntry("machineCode", MACHINE).containsEntry("mineCount", 1));
        // ALL is for administrators only; it shows the claimed task the pooled view hides.
        assertThat(call(annH, HttpMethod.GET, tasks("ALL"), null).getStatusCode().is4xxClientError()).isTrue();
        // The comparison is strict: ALL must count at least one task that POOLED leaves out,
        // namely Ann's claimed task.
        assertThat(count(admin, "ALL")).isGreaterThan(count(admin, "POOLED"));

        // Only the claimant or an administrator releases a claim.
        assertThat(call(benH, HttpMethod.POST, "/api/step/tasks/release", form).getStatusCode().is4xxClientError()).isTrue();
        // The administrator may release Ann's claim with no body back (204), and the task then
        // drops out of Ann's MINE view.
        assertThat(call(admin, HttpMethod.POST, "/api/step/tasks/release", form).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(count(annH, "MINE")).isZero();
        // After the release the task is claimable again, so Ben's claim succeeds. He then releases
        // it himself, which leaves the task unclaimed when the test ends.
        assertThat(post(benH, "/api/step/tasks/claim", form).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(benH, HttpMethod.POST, "/api/step/tasks/release", form).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
    }

    @Test
    void administratorsManageRoutes() {
        HttpHeaders admin = admin();
        // The machine code is fresh for this test, so a query by machineCode returns only the
        // route made here.
        String machine = unique("machine");
        Long clerk = userDao.findByUsername("clerk").getId();
        Map<String, Object> route = Map.of("machineCode", machine, "state", 1, "stateLabel", "Submitted", "principalId", clerk);

        // A route posted by the clerk is refused with some 4xx status.
        assertThat(post(clerk(), "/api/step/routers", route).getStatusCode().is4xxClientError()).isTrue();
        // A route with principalId -1 and no stateLabel is answered 400 Bad Request.
        assertThat(post(admin, "/api/step/routers", Map.of("machineCode", machine, "state", 1, "principalId", -1))
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        Object id = post(admin, "/api/step/routers", route).getBody().get("id");
        // The filtered list holds exactly this route, and the route keeps the clerk as principal.
        // The id is compared as an int because it comes back from JSON.
        assertThat(get(admin, "/api/step/routers?machineCode=" + machine)).singleElement()
                .satisfies(r -> assertThat((Map) r).containsEntry("principalId", clerk.intValue()));
        assertThat(get(admin, "/api/step/routers")).anySatisfy(r -> assertThat((Map) r).containsEntry("id", id));

        // An omitted principalId keeps the route's principal.
        ResponseEntity<Map> updated = call(admin, HttpMethod.PUT, "/api/step/routers/" + id,
                Map.of("machineCode", machine, "state", 2, "stateLabel", "Approved", "enabled", false));
        // The update changes the state, turns the route off and leaves the principal as the clerk.
        assertThat(updated.getBody()).containsEntry("state", 2).containsEntry("enabled", false)
                .containsEntry("principalId", clerk.intValue());

        // Deleting the route gives 204. Deleting it a second time gives 404, so a second delete is
        // not silently ignored.
        assertThat(call(admin, HttpMethod.DELETE, "/api/step/routers/" + id, null).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(call(admin, HttpMethod.DELETE, "/api/step/routers/" + id, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(get(admin, "/api/step/routers?machineCode=" + machine)).isEmpty();
    }

    // Sets SUBMITTED on the entity's step data and saves it. executeWithoutResult commits before
    // it returns, so the subject is stored before any request looks for it. The id is read from
    // the same instance afterwards, so save is relied on to set it there.
    private Long submitted() {
        ExampleStepEntity subject = new ExampleStepEntity();
        subject.setTitle(unique("leave"));
        subject.getStepData().setState(ExampleStepState.SUBMITTED);
        new TransactionTemplate(transactionManager).executeWithoutResult(s -> dao.save(subject, null));
        return subject.getId();
    }

    // Builds the task query for one view. For example, tasks("MINE") asks for this machine's
    // SUBMITTED tasks in the MINE view.
    private String tasks(String view) {
        return "/api/step/tasks?machineCode=" + MACHINE + "&state=" + SUBMITTED + "&view=" + view;
    }

    // Reuses the task query and only swaps the path to /tasks/count, so a count and a list always
    // use the same filters. The body is read as Long.
    private long count(HttpHeaders headers, String view) {
        return rest.exchange(tasks(view).replace("/tasks?", "/tasks/count?"), HttpMethod.GET, new HttpEntity<>(headers),
                Long.class).getBody();
    }

    private List get(HttpHeaders headers, String path) {
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), List.class).getBody();
    }

    private ResponseEntity<Map> post(HttpHeaders headers, String path, Object body) {
        return call(headers, HttpMethod.POST, path, body);
    }
}
