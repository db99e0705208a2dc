/*
 * JPA repository for flow router entities built on the generic DAO. It offers single lookups by
 * code, by flow-object class and step, and by process key, task key and step, plus two listings.
 * Each single lookup fetches a list and returns its first element or null, so zero or several
 * matching rows never raise an exception. The two step-based lookups consider only routers whose
 * enabled flag is true, whereas the code lookup and the listings also return disabled ones.
 */
package my.com.calvono.rebana.workflow.domain.dao;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterStep;

import org.springframework.stereotype.Repository;

@Repository
public class FlowRouterDao extends GenericDao<Long, FlowRouterEntity> {

    public FlowRouterDao() {
        super(FlowRouterEntity.class);
    }

    public FlowRouterEntity findByCode(String code) {
        List<FlowRouterEntity> results = entityManager.createQuery(
                "select r from CngFlowRouter r where r.code = :code",
                FlowRouterEntity.class)
                .setParameter("code", code)
                .getResultList();
        // With several matches the query has no ordering, so which row is returned first is not
        // fixed.
        return results.isEmpty() ? null : results.get(0);
    }

    public FlowRouterEntity findByClassAndStep(String flowObjectClass, FlowRouterStep step) {
        List<FlowRouterEntity> results = entityManager.createQuery(
                "select r from CngFlowRouter r where r.flowObjectClass = :clazz and r.step = :step and r.enabled = true",
                FlowRouterEntity.class)
                .setParameter("clazz", flowObjectClass)
                .setParameter("step", step)
                .getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public FlowRouterEntity findByProcessTaskAndStep(String processKey, String taskKey,
                                                      FlowRouterStep step) {
        // Both keys must match; passing a null task key finds nothing, because JPQL equality with
        // null matches no row.
        List<FlowRouterEntity> results = entityManager.createQuery(
                "select r from CngFlowRouter r where r.processKey = :processKey and r.taskKey = :taskKey" +
                " and r.step = :step and r.enabled = true",
                FlowRouterEntity.class)
                .setParameter("processKey", processKey)
                .setParameter("taskKey", taskKey)
                .setParameter("step", step)
                .getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<FlowRouterEntity> findByFlowObjectClass(String flowObjectClass) {
        return entityManager.createQuery(
                "select r from CngFlowRouter r where r.flowObjectClass = :clazz order by r.step",
                FlowRouterEntity.class)
                .setParameter("clazz", flowObjectClass)
                .getResultList();
    }

    public List<FlowRouterEntity> findAll() {
        // Sorting by class and then step keeps each class's routers together in step order.
        return entityManager.createQuery(
                "select r from CngFlowRouter r order by r.flowObjectClass, r.step",
                FlowRouterEntity.class)
                .getResultList();
    }
}
