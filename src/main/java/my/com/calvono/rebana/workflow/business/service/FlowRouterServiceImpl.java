/*
 * Looks up flow routers through the DAOs and turns their candidate and assignee definitions into
 * name strings. It does this by evaluating SpEL expressions against a context that holds the flow
 * object as #entity and the current user as #user. Each candidate is gated by an optional
 * condition expression. A principal candidate contributes its principal's name, and a SpEL
 * candidate contributes its result's string form. Evaluation failures are logged and swallowed, so
 * a bad expression drops only its own candidate or assignee. Persistence calls hand the DAOs the
 * current user taken from the security service.
 */
package my.com.calvono.rebana.workflow.business.service;

import java.util.ArrayList;
import java.util.List;

import my.com.calvono.rebana.core.domain.FlowObject;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.workflow.domain.dao.FlowRouterCandidateDao;
import my.com.calvono.rebana.workflow.domain.dao.FlowRouterDao;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterCandidateEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterStep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FlowRouterServiceImpl implements FlowRouterService {

    private static final Logger LOG = LoggerFactory.getLogger(FlowRouterServiceImpl.class);

    private final FlowRouterDao routerDao;
    private final FlowRouterCandidateDao routerCandidateDao;
    private final SecurityService securityService;
    /**
     * A single parser is shared, and every evaluation re-parses its expression string, so nothing
     * parsed is kept between calls.
     */
    private final ExpressionParser spelParser = new SpelExpressionParser();

    public FlowRouterServiceImpl(FlowRouterDao routerDao,
                                  FlowRouterCandidateDao routerCandidateDao,
                                  SecurityService securityService) {
        this.routerDao = routerDao;
        this.routerCandidateDao = routerCandidateDao;
        this.securityService = securityService;
    }

    // ── Query ─────────────────────────────────────────────────────────────────

    @Override
    public FlowRouterEntity findRouter(String flowObjectClass, FlowRouterStep step) {
        return routerDao.findByClassAndStep(flowObjectClass, step);
    }

    @Override
    public FlowRouterEntity findRouter(String processKey, String taskKey, FlowRouterStep step) {
        return routerDao.findByProcessTaskAndStep(processKey, taskKey, step);
    }

    @Override
    public List<String> resolveCandidates(FlowRouterEntity router, FlowObject entity, UserEntity currentUser) {
        List<String> candidates = new ArrayList<>();
        // A missing router or candidate collection yields an empty mutable list rather than null,
        // so callers can iterate without checks.
        if (router == null || router.getCandidates() == null) return candidates;

        // One context is built per call and reused for every candidate's condition and expression.
        EvaluationContext ctx = buildContext(entity, currentUser);

        for (FlowRouterCandidateEntity c : router.getCandidates()) {
            // A blank or absent condition passes, while a false, null or failing condition skips
            // this candidate entirely.
            if (!evalCondition(c.getConditionSpel(), ctx)) continue;

            // Candidate types other than PRINCIPAL and SPEL fall to the default branch and add
            // nothing.
            switch (c.getCandidateType()) {
                case PRINCIPAL:
                    if (c.getPrincipal() != null) candidates.add(c.getPrincipal().getName());
                    break;
                case SPEL:
                    if (c.getExpressionSpel() == null) break;
                    try {
                        Object result = spelParser.parseExpression(c.getExpressionSpel()).getValue(ctx);
                        // A list result is flattened and its null elements dropped; for example, a
                        // list of three names with one null adds two strings, while a single
                        // non-list value adds its toString().
                        if (result instanceof List<?> list) {
                            list.forEach(o -> {
                                if (o != null) candidates.add(o.toString());
                            });
                        } else if (result != null) {
                            candidates.add(result.toString());
                        }
                    } catch (Exception e) {
                        // A failing expression only logs, keeps whatever earlier candidates added,
                        // and the loop continues with the next candidate.
                        LOG.error("SPEL candidate eval failed '{}': {}", c.getExpressionSpel(), e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
        return candidates;
    }

    @Override
    public String resolveAssignee(FlowRouterEntity router, FlowObject entity, UserEntity currentUser) {
        // No router or no assignee expression gives null; a blank expression or failed evaluation
        // also ends in null through evalString.
        if (router == null || router.getAssigneeSpel() == null) return null;
        EvaluationContext ctx = buildContext(entity, currentUser);
        return evalString(router.getAssigneeSpel(), ctx);
    }

    @Override
    public List<String> resolveCandidates(String flowObjectClass, FlowRouterStep step,
                                           FlowObject entity, UserEntity currentUser) {
        // When no enabled router matches, findRouter returns null and this resolves to an empty
        // list.
        return resolveCandidates(findRouter(flowObjectClass, step), entity, currentUser);
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    @Override
    public void saveRouter(FlowRouterEntity router) {
        // Every write passes the current user to the DAO along with the entity.
        routerDao.save(router, securityService.getCurrentUser());
    }

    @Override
    public void updateRouter(FlowRouterEntity router) {
        routerDao.update(router, securityService.getCurrentUser());
    }

    @Override
    public void removeRouter(FlowRouterEntity router) {
        routerDao.remove(router, securityService.getCurrentUser());
    }

    @Override
    public void saveCandidate(FlowRouterCandidateEntity candidate) {
        routerCandidateDao.save(candidate, securityService.getCurrentUser());
    }

    @Override
    public void updateCandidate(FlowRouterCandidateEntity candidate) {
        routerCandidateDao.update(candidate, securityService.getCurrentUser());
    }

    @Override
    public void removeCandidate(FlowRouterCandidateEntity candidate) {
        routerCandidateDao.remove(candidate, securityService.getCurrentUser());
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private EvaluationContext buildContext(FlowObject entity, UserEntity currentUser) {
        // Read-only data binding with instance methods lets expressions read properties and call
        // methods on the variables but not assign to them; type references and constructors are
        // not available in this context.
        SimpleEvaluationContext ctx = SimpleEvaluationContext.forReadOnlyDataBinding()
                .withInstanceMethods()
                .build();
        // Expressions reach these as #entity and #user; either may be null if the caller passed
        // null.
        ctx.setVariable("entity", entity);
        ctx.setVariable("user", currentUser);
        return ctx;
    }

    private boolean evalCondition(String spel, EvaluationContext ctx) {
        if (spel == null || spel.isBlank()) return true;
        try {
            Boolean result = spelParser.parseExpression(spel).getValue(ctx, Boolean.class);
            // Only an actual TRUE counts, so a null result is treated as false.
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            LOG.warn("Condition SpEL eval failed '{}': {} — excluding candidate", spel, e.getMessage());
            // A parse or evaluation error excludes just this candidate instead of failing the
            // whole resolution.
            return false;
        }
    }

    private String evalString(String spel, EvaluationContext ctx) {
        if (spel == null || spel.isBlank()) return null;
        try {
            Object result = spelParser.parseExpression(spel).getValue(ctx);
            // Non-null results are converted with toString, so a numeric id such as 42 becomes the
            // string "42".
            return result != null ? result.toString() : null;
        } catch (Exception e) {
            LOG.error("SpEL eval failed '{}': {}", spel, e.getMessage());
            return null;
        }
    }
}
