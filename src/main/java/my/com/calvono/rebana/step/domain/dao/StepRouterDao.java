/*
 * Reads step-router rows with JPQL through the entity manager inherited from GenericDao. Every
 * finder returns a list in a fixed order, so routes come out grouped by machine and state and
 * ranked by ordinal. The finders share no state beyond that entity manager and need no particular
 * call order.
 */
package my.com.calvono.rebana.step.domain.dao;

import java.util.Collection;
import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.step.domain.StepRouterEntity;

import org.springframework.stereotype.Repository;

/**
 * Ordered router lookups on top of the shared {@code GenericDao}.
 */
@Repository("stepRouterDao")
public class StepRouterDao extends GenericDao<Long, StepRouterEntity> {

    /**
     * Binds the base DAO to StepRouterEntity with Long ids.
     */
    public StepRouterDao() {
        super(StepRouterEntity.class);
    }

    /** Every route of a machine, ordered by state then ordinal. */
    public List<StepRouterEntity> findByMachine(String machineCode) {
        return entityManager.createQuery(
                        "select r from StepRouter r where r.machineCode = :machineCode "
                                + "order by r.state asc, r.ordinal asc", StepRouterEntity.class)
                .setParameter("machineCode", machineCode)
                .getResultList();
    }

    /**
     * Sorts by machine, then state, then ordinal, so the routes of one machine and state come out
     * next to each other and ranked.
     */
    public List<StepRouterEntity> findAllOrdered() {
        return entityManager.createQuery(
                        "select r from StepRouter r order by r.machineCode asc, r.state asc,"
                                + " r.ordinal asc", StepRouterEntity.class)
                .getResultList();
    }

    /**
     * The enabled routes of a machine for the given state, in ordinal order.
     */
    public List<StepRouterEntity> findEnabledByMachineAndState(String machineCode, Integer state) {
        return entityManager.createQuery(
                        "select r from StepRouter r where r.machineCode = :machineCode and"
                                + " r.state = :state and r.enabled = true order by r.ordinal asc",
                        StepRouterEntity.class)
                .setParameter("machineCode", machineCode)
                .setParameter("state", state)
                .getResultList();
    }

    /** Enabled routes whose principal name is one of the given names. */
    public List<StepRouterEntity> findEnabledByPrincipalNames(Collection<String> sids) {
        // Returns early on null or empty input so the query never runs with an empty IN list; the
        // returned List.of() is immutable.
        if (sids == null || sids.isEmpty()) return List.of();
        // The path r.principal.name navigates the principal association, so a route with no
        // principal can never match; rows come back in the same order as findAllOrdered.
        return entityManager.createQuery(
                        "select r from StepRouter r where r.enabled = true and r.principal.name in :sids"
                                + " order by r.machineCode asc, r.state asc, r.ordinal asc",
                        StepRouterEntity.class)
                .setParameter("sids", sids)
                .getResultList();
    }
}
