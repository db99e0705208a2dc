/*
 * Reads SequenceGenerator rows by code, and pages or counts them by a filter on code or
 * description, always limited to ACTIVE state. findByCode carries Spring Data lock and query-hint
 * annotations that declare a pessimistic force-increment lock with a lock-wait timeout.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.LockModeType;
import jakarta.persistence.Query;
import jakarta.persistence.QueryHint;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.system.domain.model.SequenceGeneratorEntity;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;

@Repository("sequenceGeneratorDao")
public class SequenceGeneratorDao extends GenericDao<Long, SequenceGeneratorEntity> {

    public SequenceGeneratorDao() {
        super(SequenceGeneratorEntity.class);
    }

    /**
     * The timeout hint is given in milliseconds, so 3000 declares a lock wait of three seconds.
     */
    @Lock(LockModeType.PESSIMISTIC_FORCE_INCREMENT)
    @QueryHints({@QueryHint(name = "jakarta.persistence.lock.timeout", value = "3000")}) //3 secs
    public SequenceGeneratorEntity findByCode(String code) {
        Query query = entityManager.createQuery("select s from SequenceGenerator s where s.code = :code and s.metadata.state = :state");
        query.setParameter("code", code);
        query.setParameter("state", MetaState.ACTIVE);
        // Calls getSingleResult directly, so a code with no ACTIVE row throws NoResultException
        // and a code with several throws NonUniqueResultException; the lookups in the other DAOs
        // go through JpaResultHelper.getSingleResultOrNull instead.
        return (SequenceGeneratorEntity) query.getSingleResult();
    }

    public List<SequenceGeneratorEntity> find(String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select s from SequenceGenerator s where"
                        + " (upper(s.code) like upper(:filter) or upper(s.description) like upper(:filter))"
                        + " and s.metadata.state = :state order by s.code asc");
        // filter is bound as given, so callers must supply any % wildcards themselves.
        query.setParameter("filter", filter);
        query.setParameter("state", MetaState.ACTIVE);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public Integer count(String filter) {
        Query query = entityManager.createQuery("select count(s) from SequenceGenerator s where"
                + " (upper(s.code) like upper(:filter) or upper(s.description) like upper(:filter))"
                + " and s.metadata.state = :state");
        query.setParameter("filter", filter);
        query.setParameter("state", MetaState.ACTIVE);
        // Narrows the Long count to int with intValue().
        return ((Long) query.getSingleResult()).intValue();
    }

}
