package my.com.calvono.rebana.workflow.business.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import my.com.calvono.rebana.example.ExampleFlowDocument;
import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.identity.domain.dao.PrincipalDao;
import my.com.calvono.rebana.identity.domain.dao.UserDao;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.workflow.domain.model.CandidateType;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterCandidateEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterStep;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FlowRouterServiceImplTest extends ExampleHostTest {

    @Autowired
    private FlowRouterService routerService;

    @Autowired
    private PrincipalDao principalDao;

    @Autowired
    private UserDao userDao;

    /**
     * Enabled routers are found by class and step, and by process key, task key and step; a
     * disabled one is not.
     */
    @Test
    void findsOnlyEnabledRoutersOfTheStep() {
        String flowObjectClass = unique("Document");
        String processKey = unique("process");
        FlowRouterEntity checker = router(flowObjectClass, processKey, FlowRouterStep.CHECKER, true);
        router(flowObjectClass, processKey, FlowRouterStep.APPROVER, false);

        assertThat(routerService.findRouter(flowObjectClass, FlowRouterStep.CHECKER).getId()).isEqualTo(checker.getId());
        assertThat(routerService.findRouter(processKey, "review", FlowRouterStep.CHECKER).getId())
                .isEqualTo(checker.getId());
        assertThat(routerService.findRouter(flowObjectClass, FlowRouterStep.APPROVER)).isNull();
        assertThat(routerService.findRouter(processKey, "review", FlowRouterStep.APPROVER)).isNull();
        assertThat(routerService.findRouter(processKey, "other", FlowRouterStep.CHECKER)).isNull();
    }

    /**
     * PRINCIPAL rows give the principal's name, SPEL rows what they evaluate to over #entity and
     * #user, in ordinal order; a row whose condition is not true, or whose expression fails, adds
     * nothing.
     */
    @Test
    void resolvesCandidatesAndAssigneeFromTheEntityAndUser() {
        String flowObjectClass = unique("Document");
        FlowRouterEntity router = router(flowObjectClass, null, FlowRouterStep.CHECKER, true,
                candidate(4, CandidateType.SPEL, "#user.name", "#user.name == 'admin'"),
                candidate(1, CandidateType.PRINCIPAL, null, null),
                candidate(2, CandidateType.SPEL, "{#entity.sourceNo, 'GRP_ADMN'}", "#entity.referenceNo != null"),
                candidate(3, CandidateType.SPEL, "T(java.lang.System).getenv('HOME')", null),
                candidate(5, CandidateType.SPEL, "'never'", "#entity.sourceNo == 'other'"));
        router.setAssigneeSpel("#entity.sourceNo");
        routerService.updateRouter(router);
        ExampleFlowDocument document = new ExampleFlowDocument();
        document.setReferenceNo("REF-1");
        document.setSourceNo("clerk");
        UserEntity admin = userDao.findByUsername("admin");
        UserEntity clerk = userDao.findByUsername("clerk");

        assertThat(routerService.resolveCandidates(flowObjectClass, FlowRouterStep.CHECKER, document, admin))
                .containsExactly("clerk", "clerk", "GRP_ADMN", "admin");
        assertThat(routerService.resolveCandidates(flowObjectClass, FlowRouterStep.CHECKER, document, clerk))
                .containsExactly("clerk", "clerk", "GRP_ADMN");
        assertThat(routerService.resolveCandidates(flowObjectClass, FlowRouterStep.APPROVER, document, clerk)).isEmpty();

        FlowRouterEntity found = routerService.findRouter(flowObjectClass, FlowRouterStep.CHECKER);
        assertThat(routerService.resolveAssignee(found, document, admin)).isEqualTo("clerk");
        // The context is read-only: an assignment fails and gives no assignee.
        found.setAssigneeSpel("#entity.sourceNo = 'admin'");
        assertThat(routerService.resolveAssignee(found, document, admin)).isNull();
        assertThat(document.getSourceNo()).isEqualTo("clerk");
    }

    private FlowRouterEntity router(String flowObjectClass, String processKey, FlowRouterStep step, boolean enabled,
                                    FlowRouterCandidateEntity... candidates) {
        FlowRouterEntity router = new FlowRouterEntity();
        router.setCode(unique("R"));
        router.setFlowObjectClass(flowObjectClass);
        router.setProcessKey(processKey);
        router.setTaskKey("review");
        router.setStep(step);
        router.setEnabled(enabled);
        router.setCandidates(new ArrayList<>(List.of(candidates)));
        for (FlowRouterCandidateEntity candidate : candidates) {
            candidate.setRouter(router);
        }
        routerService.saveRouter(router);
        return router;
    }

    private FlowRouterCandidateEntity candidate(int ordinal, CandidateType type, String expression, String condition) {
        FlowRouterCandidateEntity candidate = new FlowRouterCandidateEntity();
        candidate.setOrdinal(ordinal);
        candidate.setCandidateType(type);
        candidate.setPrincipal(type == CandidateType.PRINCIPAL ? principalDao.findByName("clerk") : null);
        candidate.setExpressionSpel(expression);
        candidate.setConditionSpel(condition);
        return candidate;
    }
}
