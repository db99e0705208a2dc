/*
 * JPA repository for router candidate entities built on the generic DAO, adding a query that lists
 * one router's candidates ordered by their ordinal.
 */
package my.com.calvono.rebana.workflow.domain.dao;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterCandidateEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterEntity;

import org.springframework.stereotype.Repository;

@Repository
public class FlowRouterCandidateDao extends GenericDao<Long, FlowRouterCandidateEntity> {

    public FlowRouterCandidateDao() {
        super(FlowRouterCandidateEntity.class);
    }

    public List<FlowRouterCandidateEntity> findByRouter(FlowRouterEntity router) {
        // Results come back sorted ascending by ordinal, and a router with no candidates gives an
        // empty list.
        return entityManager.createQuery(
                "select c from CngFlowRouterCandidate c where c.router = :router order by c.ordinal",
                FlowRouterCandidateEntity.class)
                .setParameter("router", router)
                .getResultList();
    }
}
