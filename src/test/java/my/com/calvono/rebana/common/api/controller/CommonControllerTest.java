/*
 * Integration tests of the common reference-data REST API on the example host, run as
 * administrator through the inherited call helper, which performs an exchange and returns its
 * body. Seeded state, country and district codes are looked up and filtered; state codes are saved
 * through CommonService and read back in pages; departments and position codes are created, read,
 * updated and deleted over HTTP. Tests that create data use unique codes, so they clash neither
 * with seeded rows nor with each other, whatever order they run in.
 */
package my.com.calvono.rebana.common.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.common.business.service.CommonService;
import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

@SuppressWarnings({"rawtypes", "unchecked"})
class CommonControllerTest extends ExampleHostTest {

    // Used to write and read state codes directly, bypassing the controller.
    @Autowired
    private CommonService commonService;

    @Test
    void seededCodesAreListedFilteredAndFoundByCode() {
        HttpHeaders admin = admin();
        // Lower-case selangor here and upper-case SINGA below both match, so filters ignore case.
        assertThat(call(HttpMethod.GET, "/api/common/state-codes?filter=selangor", null, admin, List.class))
                .extracting(s -> ((Map) s).get("code")).containsExactly("10");
        assertThat(call(HttpMethod.GET, "/api/common/state-codes/01", null, admin, Map.class))
                .containsEntry("description", "Johor");
        assertThat(call(HttpMethod.GET, "/api/common/country-codes?filter=SINGA", null, admin, List.class))
                .extracting(c -> ((Map) c).get("code")).containsExactly("SGP");
        assertThat(call(HttpMethod.GET, "/api/common/country-codes/MYS", null, admin, Map.class))
                .containsEntry("description", "Malaysia");

        // stateCode narrows districts to one state: Johor's codes start with 01, and 1001 belongs
        // to another state.
        List<Map> johor = call(HttpMethod.GET, "/api/common/district-codes?stateCode=01", null, admin, List.class);
        assertThat(johor).extracting(d -> d.get("code")).contains("0101", "0102", "0103").doesNotContain("1001");
        // Each district carries its state as a nested object with its own code.
        assertThat(johor).allSatisfy(d -> assertThat((Map) d.get("stateCode")).containsEntry("code", "01"));
        // The filter and the state narrow the list together: Kuala Lumpur is no district of Selangor.
        assertThat(call(HttpMethod.GET, "/api/common/district-codes?stateCode=10&filter=kuala", null, admin, List.class))
                .isEmpty();
        // District 1003 lies in state 10, whose description is Selangor.
        assertThat((Map) call(HttpMethod.GET, "/api/common/district-codes/1003", null, admin, Map.class).get("stateCode"))
                .containsEntry("description", "Selangor");
    }

    @Test
    void stateCodesSavedThroughTheServiceArePagedTwentyAtATime() {
        // A unique prefix keeps these 21 codes apart from seeded and earlier rows, so the filter
        // returns only them.
        String prefix = unique("S");
        for (int i = 0; i < 21; i++) {
            StateCodeEntity state = new StateCodeEntity();
            // Suffixes 00 to 20 are two digits, so text order matches creation order.
            state.setCode(prefix + String.format("%02d", i));
            state.setDescription("State " + i);
            commonService.saveStateCode(state);
        }
        HttpHeaders admin = admin();
        List<Map> first = call(HttpMethod.GET, "/api/common/state-codes?filter=" + prefix, null, admin, List.class);
        // Pages hold 20: the first page has 20 of the 21 codes, beginning with 00.
        assertThat(first).hasSize(20);
        assertThat(first.get(0)).containsEntry("code", prefix + "00");
        // page=1 is the second, zero-based page and holds only the 21st code, ending in 20.
        assertThat(call(HttpMethod.GET, "/api/common/state-codes?page=1&filter=" + prefix, null, admin, List.class))
                .extracting(s -> ((Map) s).get("code")).containsExactly(prefix + "20");
        // The count ignores paging and sees all 21.
        assertThat(commonService.countStateCode(prefix)).isEqualTo(21);

        StateCodeEntity last = commonService.findStateCodeByCode(prefix + "20");
        last.setDescription("Renamed");
        // The update is checked by reading back by id, the removal by the code lookup returning
        // null.
        commonService.updateStateCode(last);
        assertThat(commonService.findStateCodeById(last.getId()).getDescription()).isEqualTo("Renamed");
        commonService.removeStateCode(last);
        assertThat(commonService.findStateCodeByCode(prefix + "20")).isNull();
    }

    @Test
    void departmentIsCreatedCheckedUpdatedWithItsParentReplacedAndDeleted() {
        HttpHeaders admin = admin();
        String parent = unique("DP");
        String child = unique("DC");
        // The parent is created first so its generated id can be read and sent as the child's
        // parentId.
        call(HttpMethod.POST, "/api/common/departments", Map.of("code", parent, "description", "Finance"), admin, Map.class);
        Long parentId = ((Number) call(HttpMethod.GET, "/api/common/departments/" + parent, null, admin, Map.class).get("id")).longValue();
        assertThat(call(HttpMethod.POST, "/api/common/departments",
                Map.of("code", child, "description", "Payroll", "parentId", parentId, "accountDepartment", true), admin, Map.class))
                .isNotNull();

        // The child reports its parent's code and keeps the accountDepartment flag.
        assertThat(call(HttpMethod.GET, "/api/common/departments/" + child, null, admin, Map.class))
                .containsEntry("parentCode", parent).containsEntry("accountDepartment", true);
        assertThat(call(HttpMethod.GET, "/api/common/departments?filter=" + child, null, admin, List.class)).hasSize(1);
        // check is true while the code exists and false once it is deleted.
        assertThat(call(HttpMethod.GET, "/api/common/departments/" + child + "/check", null, admin, Boolean.class)).isTrue();

        // An update without parentId detaches the department from its parent.
        call(HttpMethod.PUT, "/api/common/departments/" + child, Map.of("description", "Salaries"), admin, Map.class);
        Map updated = call(HttpMethod.GET, "/api/common/departments/" + child, null, admin, Map.class);
        // accountDepartment stays true although the update body leaves it out.
        assertThat(updated).containsEntry("description", "Salaries").containsEntry("accountDepartment", true);
        assertThat(updated.get("parentId")).isNull();

        call(HttpMethod.DELETE, "/api/common/departments/" + child, null, admin, Map.class);
        assertThat(call(HttpMethod.GET, "/api/common/departments/" + child + "/check", null, admin, Boolean.class)).isFalse();
    }

    @Test
    void positionCodeIsCreatedUpdatedAndDeleted() {
        HttpHeaders admin = admin();
        String code = unique("PC");
        // grade is sent as a number and read back as the same number.
        call(HttpMethod.POST, "/api/common/position-codes", Map.of("code", code, "description", "Clerk", "grade", 19), admin, Map.class);
        assertThat(call(HttpMethod.GET, "/api/common/position-codes?filter=" + code, null, admin, List.class)).hasSize(1);

        // The code in the path selects the record; the body carries no code.
        call(HttpMethod.PUT, "/api/common/position-codes/" + code, Map.of("description", "Senior clerk", "grade", 22), admin, Map.class);
        assertThat(call(HttpMethod.GET, "/api/common/position-codes/" + code, null, admin, Map.class))
                .containsEntry("description", "Senior clerk").containsEntry("grade", 22);

        call(HttpMethod.DELETE, "/api/common/position-codes/" + code, null, admin, Map.class);
        // After deletion the GET has no body, so call returns null.
        assertThat(call(HttpMethod.GET, "/api/common/position-codes/" + code, null, admin, Map.class)).isNull();
    }
}
