/*
 * Queries the transition log through the inherited entity manager in three ways: one subject's
 * full history, the latest date each subject reached each state, and a filtered, paged search with
 * a matching count. search and countSearch build their WHERE text with searchPredicate and then
 * bind values with bindSearchParams. Both helpers test the same null and blank conditions, so each
 * named parameter written into the query is bound and no other is. The two conditions must change
 * together, because JPA fails on a query with an unbound parameter or on a name that is absent
 * from the query.
 */
package my.com.calvono.rebana.step.domain.dao;

import jakarta.persistence.Query;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.step.domain.StepTransitionLogEntity;

import org.springframework.stereotype.Repository;

/**
 * Reads of the transition log: subject timeline, latest dates and paged search.
 */
@Repository("stepTransitionLogDao")
public class StepTransitionLogDao extends GenericDao<Long, StepTransitionLogEntity> {

    public StepTransitionLogDao() {
        super(StepTransitionLogEntity.class);
    }

    /** Full subject timeline, oldest first (id breaks same-instant ties). */
    public List<StepTransitionLogEntity> findBySubject(String machineCode, Long subjectId) {
        // An untyped Query is used here, so getResultList yields a raw List that is returned
        // unchecked as entity rows.
        Query query = entityManager.createQuery(
                "select l from StepTransitionLog l where l.machineCode = :machineCode"
                        + " and l.subjectId = :subjectId"
                        + " order by l.transitionDate asc, l.id asc");
        query.setParameter("machineCode", machineCode);
        query.setParameter("subjectId", subjectId);
        return query.getResultList();
    }

    /**
     * Per (subject, toState) latest transition date. One row per group.
     */
    public List<Object[]> latestTransitionDates(String machineCode, Collection<Long> subjectIds) {
        // Null or empty ids skip the query and return an immutable empty list.
        if (subjectIds == null || subjectIds.isEmpty()) return List.of();
        // Each row is an Object[] of subjectId, toState and the latest transitionDate; e.g.
        // subject 7 entering state 3 twice yields one row [7, 3, later date]. Subjects with no log
        // rows in this machine yield no row.
        Query query = entityManager.createQuery(
                "select l.subjectId, l.toState, max(l.transitionDate) from StepTransitionLog l"
                        + " where l.machineCode = :machineCode and l.subjectId in :subjectIds"
                        + " group by l.subjectId, l.toState");
        query.setParameter("machineCode", machineCode);
        query.setParameter("subjectIds", subjectIds);
        return query.getResultList();
    }

    /** Paged log search across machines. Any null or blank filter is ignored. */
    public List<StepTransitionLogEntity> search(String machineCode, Long subjectId, String event,
                                                Date from, Date to, Integer offset,
                                                Integer limit) {
        // Newest first, with id descending so that rows logged at the same instant keep a stable
        // order across pages.
        Query query = entityManager.createQuery(
                "select l from StepTransitionLog l where " + searchPredicate(machineCode, subjectId,
                        event, from, to) + " order by l.transitionDate desc, l.id desc");
        bindSearchParams(query, machineCode, subjectId, event, from, to);
        // Null paging arguments default to offset 0 and limit 50; e.g. offset 100 and limit 20
        // return the 101st to 120th newest rows.
        query.setFirstResult(offset != null ? offset : 0);
        query.setMaxResults(limit != null ? limit : 50);
        return query.getResultList();
    }

    /**
     * Applies the same filters as search without paging, so a caller can work out the number of
     * pages.
     */
    public long countSearch(String machineCode, Long subjectId, String event, Date from, Date to) {
        Query query = entityManager.createQuery(
                "select count(l) from StepTransitionLog l where " + searchPredicate(machineCode,
                        subjectId, event, from, to));
        bindSearchParams(query, machineCode, subjectId, event, from, to);
        // count in JPQL yields a Long, hence the cast.
        return (Long) query.getSingleResult();
    }

    private String searchPredicate(String machineCode, Long subjectId, String event, Date from,
                                   Date to) {
        // Starting from 1=1 lets each filter be appended with a leading "and"; when no filter is
        // given, the clause matches every row.
        StringBuilder where = new StringBuilder("1=1");
        if (machineCode != null && !machineCode.isBlank()) where.append(" and l.machineCode = :machineCode");
        if (subjectId != null) where.append(" and l.subjectId = :subjectId");
        // Case-insensitive contains test: bindSearchParams wraps the value in %, so "appr" matches
        // "APPROVED".
        if (event != null && !event.isBlank()) where.append(" and upper(l.event) like upper(:event)");
        if (from != null) where.append(" and l.transitionDate >= :from");
        if (to != null) where.append(" and l.transitionDate <= :to");
        return where.toString();
    }

    private void bindSearchParams(Query query, String machineCode, Long subjectId, String event,
                                  Date from, Date to) {
        if (machineCode != null && !machineCode.isBlank()) query.setParameter("machineCode", machineCode);
        if (subjectId != null) query.setParameter("subjectId", subjectId);
        // The % wrapping here is what turns the like in searchPredicate into a substring match
        // rather than an exact one.
        if (event != null && !event.isBlank()) query.setParameter("event", "%" + event + "%");
        if (from != null) query.setParameter("from", from);
        if (to != null) query.setParameter("to", to);
    }
}
