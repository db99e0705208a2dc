package my.com.calvono.rebana.workflow.business.integration.identity;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.flowable.engine.IdentityService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.idm.api.Group;
import org.flowable.idm.api.User;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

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

    @Test
    void groupTaskIsACandidateTaskOfTheGroupsMembersOnly() {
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
        assertThat(identityService.createUserQuery().userId(unique("nobody")).count()).isZero();

        assertThat(identityService.createGroupQuery().groupMember("admin").list())
                .extracting(Group::getId).contains("GRP_ADMN");
        assertThat(identityService.createGroupQuery().groupMember("clerk").list())
                .extracting(Group::getId).doesNotContain("GRP_ADMN");
        assertThat(identityService.createGroupQuery().groupId("GRP_ADMN").singleResult().getName())
                .isEqualTo("GRP_ADMN");
    }
}
