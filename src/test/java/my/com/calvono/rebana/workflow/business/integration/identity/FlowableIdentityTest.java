/*
 * Checks that Flowable's identity API and task queries are served by Rebana's own users and
 * groups. A process started with GRP_ADMN as candidate group offers its review task to admin and
 * not to clerk. User and group queries return Rebana's names and e-mails, and an unknown id counts
 * as zero. A write through Flowable is refused as read-only, and a Rebana write made after it
 * still commits, seen from a separate connection.
 */
package my.com.calvono.rebana.workflow.business.integration.identity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.flowable.common.engine.api.FlowableException;

import org.flowable.engine.IdentityService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.idm.api.Group;
import org.flowable.idm.api.User;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Flowable answers users, groups and candidate-group tasks from Rebana identity: the seed's admin
 * is in GRP_ADMN, its clerk is not.
 */
class FlowableIdentityTest extends ExampleHostTest {

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private IdentityService identityService;

    /**
     * Fully qualified because Flowable's IdentityService, imported above, has the same simple
     * name.
     */
    @Autowired
    private my.com.calvono.rebana.identity.business.service.IdentityService rebanaIdentityService;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void groupTaskIsACandidateTaskOfTheGroupsMembersOnly() {
        // The candidate group comes in as a process variable of exampleFlow.
        String instance = runtimeService.startProcessInstanceByKey("exampleFlow",
                Map.of("candidateGroup", "GRP_ADMN")).getId();

        assertThat(taskService.createTaskQuery().processInstanceId(instance).taskCandidateUser("admin").list())
                .extracting(task -> task.getTaskDefinitionKey()).containsExactly("review");
        assertThat(taskService.createTaskQuery().processInstanceId(instance).taskCandidateUser("clerk").list())
                .isEmpty();
    }

    @Test
    void userAndGroupQueriesReturnRebanaUsersAndGroups() {
        User admin = identityService.createUserQuery().userId("admin").singleResult();
        assertThat(admin.getDisplayName()).isEqualTo("Administrator");
        assertThat(admin.getEmail()).isEqualTo("admin@example.com");
        assertThat(identityService.createUserQuery().memberOfGroup("GRP_ADMN").list())
                .extracting(User::getId).contains("admin").doesNotContain("clerk");
        // A unique id that matches no user gives a count of zero, not an error.
        assertThat(identityService.createUserQuery().userId(unique("nobody")).count()).isZero();

        assertThat(identityService.createGroupQuery().groupMember("admin").list())
                .extracting(Group::getId).contains("GRP_ADMN");
        assertThat(identityService.createGroupQuery().groupMember("clerk").list())
                .extracting(Group::getId).doesNotContain("GRP_ADMN");
        // The group's name equals its id.
        assertThat(identityService.createGroupQuery().groupId("GRP_ADMN").singleResult().getName())
                .isEqualTo("GRP_ADMN");
    }

    @Test
    void aRefusedWriteLeavesNoTransactionBehind() {
        assertThatThrownBy(() -> identityService.saveUser(identityService.newUser(unique("flowable"))))
                .isInstanceOf(FlowableException.class).hasMessageContaining("read-only");

        UserEntity user = new UserEntity();
        user.setName(unique("after"));
        user.setRealName("After");
        user.setPassword("pw");
        // A Rebana save right after the refused Flowable write, on the same thread.
        rebanaIdentityService.saveUser(user);

        // Read on another thread, so from another connection than any left open on this one.
        assertThat(CompletableFuture.supplyAsync(() -> jdbc.queryForObject(
                "select count(*) from CNG_USER where ID = ?", Integer.class, user.getId())).join()).isOne();
    }
}
