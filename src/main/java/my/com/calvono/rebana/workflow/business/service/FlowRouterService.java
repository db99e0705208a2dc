/*
 * Declares lookup of flow routers, either by flow-object class and step or by process key, task
 * key and step. It also declares turning a router into candidate name strings and a single
 * assignee string for a given entity and current user, and saving, updating and removing routers
 * and their candidates.
 */
package my.com.calvono.rebana.workflow.business.service;

import java.util.List;

import my.com.calvono.rebana.core.domain.FlowObject;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterCandidateEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterStep;

public interface FlowRouterService {

    // ── Query ─────────────────────────────────────────────────────────────────

    FlowRouterEntity findRouter(String flowObjectClass, FlowRouterStep step);

    FlowRouterEntity findRouter(String processKey, String taskKey, FlowRouterStep step);

    List<String> resolveCandidates(FlowRouterEntity router, FlowObject entity, UserEntity currentUser);

    String resolveAssignee(FlowRouterEntity router, FlowObject entity, UserEntity currentUser);

    /**
     * Combines the class-and-step lookup with candidate resolution in one call.
     */
    List<String> resolveCandidates(String flowObjectClass, FlowRouterStep step, FlowObject entity,
            UserEntity currentUser);

    // ── Persistence ───────────────────────────────────────────────────────────

    void saveRouter(FlowRouterEntity router);

    void updateRouter(FlowRouterEntity router);

    void removeRouter(FlowRouterEntity router);

    void saveCandidate(FlowRouterCandidateEntity candidate);

    void updateCandidate(FlowRouterCandidateEntity candidate);

    void removeCandidate(FlowRouterCandidateEntity candidate);
}
