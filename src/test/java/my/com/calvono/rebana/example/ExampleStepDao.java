/*
 * Pages and counts example subjects by step state for the inbox. Both entry points build their
 * JPQL through one shared helper, so a page and its count always apply the same state and id
 * filters.
 */
package my.com.calvono.rebana.example;

import jakarta.persistence.TypedQuery;

import java.util.Collection;
import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;

import org.springframework.stereotype.Repository;

/**
 * The example subjects, looked up by state for the task inbox, newest first.
 */
@Repository
public class ExampleStepDao extends GenericDao<Long, ExampleStepEntity> {

    public ExampleStepDao() {
        super(ExampleStepEntity.class);
    }

    /** The subjects in one of the states, without the excluded ids and, when given, among the only ids. */
    public List<ExampleStepEntity> findByStates(Collection<ExampleStepState> states, Collection<Long> excludeIds,
                                                Collection<Long> onlyIds, int offset, int limit) {
        // Sorting by id descending puts the highest sequence id, the newest subject, first. The
        // offset and limit then cut out one page.
        return query("select e", " order by e.id desc", ExampleStepEntity.class, states, excludeIds, onlyIds)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    public long countByStates(Collection<ExampleStepState> states, Collection<Long> excludeIds, Collection<Long> onlyIds) {
        // Uses the same filters without ordering, so the total matches the paged results.
        return query("select count(e)", "", Long.class, states, excludeIds, onlyIds).getSingleResult();
    }

    private <R> TypedQuery<R> query(String select, String order, Class<R> type, Collection<ExampleStepState> states,
                                    Collection<Long> excludeIds, Collection<Long> onlyIds) {
        // An empty exclusion list is treated like null, so no "not in" clause is added.
        boolean exclude = excludeIds != null && !excludeIds.isEmpty();
        // Each optional clause is added to the string only when its parameter is bound below. For
        // onlyIds, only null leaves the clause out.
        TypedQuery<R> query = entityManager.createQuery(select + " from ExampleStep e where e.stepData.state in :states"
                + (exclude ? " and e.id not in :excludeIds" : "")
                + (onlyIds != null ? " and e.id in :onlyIds" : "") + order, type);
        // The state list is always bound, so callers must pass one.
        query.setParameter("states", states);
        if (exclude) query.setParameter("excludeIds", excludeIds);
        if (onlyIds != null) query.setParameter("onlyIds", onlyIds);
        return query;
    }
}
