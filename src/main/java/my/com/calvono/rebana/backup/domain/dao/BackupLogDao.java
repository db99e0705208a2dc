/*
 * Writes and queries backup log rows through the EntityManager inherited from GenericDao. log
 * stamps fresh Metadata on an entity before persisting it. search and countSearch share one
 * optional name filter, so page contents and totals agree. findLatest and findLastWatermark each
 * return at most the newest matching row, ordered by start date and then by id.
 */
package my.com.calvono.rebana.backup.domain.dao;

import jakarta.persistence.Query;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import my.com.calvono.rebana.backup.domain.BackupLogEntity;
import my.com.calvono.rebana.backup.domain.BackupOutcome;
import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.core.domain.Metadata;

import org.springframework.stereotype.Repository;

@Repository("backupLogDao")
public class BackupLogDao extends GenericDao<Long, BackupLogEntity> {

    public BackupLogDao() {
        super(BackupLogEntity.class);
    }

    /**
     * Replaces any Metadata already on the entity with an ACTIVE state and the current time.
     */
    public void log(BackupLogEntity entity) {
        Metadata metadata = new Metadata();
        metadata.setState(MetaState.ACTIVE);
        metadata.setCreatedDate(new Timestamp(System.currentTimeMillis()));
        entity.setMetadata(metadata);
        entityManager.persist(entity);
    }

    /**
     * A null or blank name means no filter. Offset defaults to 0 and limit to 50. The id tie-break
     * keeps the order fixed for runs with equal start dates, so consecutive pages neither repeat
     * nor skip rows.
     */
    public List<BackupLogEntity> search(String name, Integer offset, Integer limit) {
        Query query = entityManager.createQuery(
                "select l from BackupLog l " + namePredicate(name) + " order by l.startedDate desc, l.id desc");
        // The parameter is bound only when namePredicate added :name, because JPA rejects binding
        // a parameter that the query does not contain.
        if (name != null && !name.isBlank()) {
            query.setParameter("name", name);
        }
        query.setFirstResult(offset != null ? offset : 0);
        query.setMaxResults(limit != null ? limit : 50);
        return query.getResultList();
    }

    public long countSearch(String name) {
        Query query = entityManager.createQuery(
                "select count(l) from BackupLog l " + namePredicate(name));
        if (name != null && !name.isBlank()) {
            query.setParameter("name", name);
        }
        // A JPQL count query returns a Long.
        return (Long) query.getSingleResult();
    }

    public Optional<BackupLogEntity> findLatest(String name) {
        Query query = entityManager.createQuery(
                "select l from BackupLog l where l.name = :name order by l.startedDate desc, l.id desc");
        query.setParameter("name", name);
        query.setMaxResults(1);
        return query.getResultList().stream().findFirst();
    }

    /**
     * Considers only successful runs that recorded a watermark, so failed or empty runs leave the
     * last watermark unchanged.
     */
    public Optional<String> findLastWatermark(String name) {
        Query query = entityManager.createQuery(
                "select l.watermark from BackupLog l"
                        + " where l.name = :name and l.outcome = :outcome and l.watermark is not null"
                        + " order by l.startedDate desc, l.id desc");
        query.setParameter("name", name);
        query.setParameter("outcome", BackupOutcome.SUCCESS);
        query.setMaxResults(1);
        return query.getResultList().stream().findFirst();
    }

    /**
     * Returns either an empty string or a clause using a bound parameter, so the name value itself
     * is never concatenated into the JPQL.
     */
    private String namePredicate(String name) {
        return name == null || name.isBlank() ? "" : "where l.name = :name";
    }
}
