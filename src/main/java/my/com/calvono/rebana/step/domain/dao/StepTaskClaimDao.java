package my.com.calvono.rebana.step.domain.dao;

import java.util.Collection;
import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.step.domain.StepTaskClaimEntity;

import org.springframework.stereotype.Repository;

/**
 * Reads of task claims; a claim is active while its released date is unset.
 */
@Repository("stepTaskClaimDao")
public class StepTaskClaimDao extends GenericDao<Long, StepTaskClaimEntity> {

    public StepTaskClaimDao() {
        super(StepTaskClaimEntity.class);
    }

    /** The active claim on a subject within a machine, or null if none. */
    public StepTaskClaimEntity findActive(String machineCode, Long subjectId) {
        // Active means releasedDate is null; released claims stay as history and are never
        // matched.
        List<StepTaskClaimEntity> results = entityManager.createQuery(
                        "select c from StepTaskClaim c where c.machineCode = :machineCode"
                                + " and c.subjectId = :subjectId and c.releasedDate is null",
                        StepTaskClaimEntity.class)
                .setParameter("machineCode", machineCode)
                .setParameter("subjectId", subjectId)
                .getResultList();
        // More than one active claim is not rejected here; the first row in unspecified order is
        // returned.
        return results.isEmpty() ? null : results.get(0);
    }

    /** All active claims in one state of a machine. */
    public List<StepTaskClaimEntity> findActiveByBucket(String machineCode, Integer state) {
        // A bucket is one (machine, state) pair; only unreleased claims count.
        return entityManager.createQuery(
                        "select c from StepTaskClaim c where c.machineCode = :machineCode"
                                + " and c.state = :state and c.releasedDate is null",
                        StepTaskClaimEntity.class)
                .setParameter("machineCode", machineCode)
                .setParameter("state", state)
                .getResultList();
    }

    /** Which of these subjects are already claimed in this machine. */
    public List<StepTaskClaimEntity> findActiveBySubjects(String machineCode,
                                                          Collection<Long> subjectIds) {
        // Skips the query for null or empty input, since an empty IN list is not portable across
        // JPQL providers; the result is an empty list.
        if (subjectIds == null || subjectIds.isEmpty()) return List.of();
        return entityManager.createQuery(
                        "select c from StepTaskClaim c where c.machineCode = :machineCode"
                                + " and c.subjectId in :subjectIds and c.releasedDate is null",
                        StepTaskClaimEntity.class)
                .setParameter("machineCode", machineCode)
                .setParameter("subjectIds", subjectIds)
                .getResultList();
    }

    /** Flushes pending changes to the database now rather than at commit. */
    public void flush() {
        // Lets callers surface constraint violations or make new claims visible to later queries
        // in the same transaction.
        entityManager.flush();
    }
}
