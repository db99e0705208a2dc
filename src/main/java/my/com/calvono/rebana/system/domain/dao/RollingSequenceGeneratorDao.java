/*
 * Looks up rolling sequence generator rows keyed by code plus initiatedDate, all limited to ACTIVE
 * state. One method fetches the row for an exact code and date, one fetches the latest row for a
 * code, and one tests whether a code/date row exists. find and count page through rows filtered on
 * code or description and share the same where clause.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.Query;

import java.util.Date;
import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.helper.JpaResultHelper;
import my.com.calvono.rebana.system.domain.model.RollingSequenceGeneratorEntity;

import org.springframework.stereotype.Repository;

@Repository("rollingSequenceGeneratorDao")
public class RollingSequenceGeneratorDao extends GenericDao<Long, RollingSequenceGeneratorEntity> {

    public RollingSequenceGeneratorDao() {
        super(RollingSequenceGeneratorEntity.class);
    }
    
    /**
     * initiatedDate is compared with =, so the Date passed in must equal the stored value exactly;
     * a value one millisecond off finds nothing.
     */
    public RollingSequenceGeneratorEntity findByCodeAndInitiatedDate(String code, Date initiatedDate) {
        Query query = entityManager.createQuery("select s from RollingSequenceGenerator s where s.code = :code"
                + " and s.initiatedDate = :initiatedDate"
                + " and s.metadata.state = :state");
        query.setParameter("code", code);
        query.setParameter("initiatedDate", initiatedDate);
        query.setParameter("state", MetaState.ACTIVE);

        return (RollingSequenceGeneratorEntity) JpaResultHelper.getSingleResultOrNull(query);
    }

    public RollingSequenceGeneratorEntity findPreviousByCode(String code) {
        Query query = entityManager.createQuery("select s from RollingSequenceGenerator s where s.code = :code"
                + " and s.metadata.state = :state order by s.initiatedDate desc");
        query.setParameter("code", code);
        query.setParameter("state", MetaState.ACTIVE);
        // Sorting by initiatedDate descending and keeping one row gives the most recent row for
        // the code; rows initiated on two different dates yield the later one.
        query.setMaxResults(1);
        return (RollingSequenceGeneratorEntity) JpaResultHelper.getSingleResultOrNull(query);
    }
    
    public List<RollingSequenceGeneratorEntity> find(String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select s from RollingSequenceGenerator s where"
                + " (upper(s.code) like upper(:filter) or upper(s.description) like upper(:filter))"
                + " and s.metadata.state = :state order by s.code asc, s.initiatedDate desc");
        // filter is bound unchanged, so the caller adds any wildcards; rows sort by code and,
        // within each code, newest initiatedDate first.
        query.setParameter("filter", filter);
        query.setParameter("state", MetaState.ACTIVE);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public Integer count(String filter) {
        Query query = entityManager.createQuery("select count(s) from RollingSequenceGenerator s where"
                + " (upper(s.code) like upper(:filter) or upper(s.description) like upper(:filter))"
                + " and s.metadata.state = :state");
        query.setParameter("filter", filter);
        query.setParameter("state", MetaState.ACTIVE);
        return ((Long) query.getSingleResult()).intValue();
    }
    
    public boolean has(String code, Date initiatedDate) {
        Query query = entityManager.createQuery("select count(s) from RollingSequenceGenerator s where s.code = :code"
                + " and s.initiatedDate = :initiatedDate"
                + " and s.metadata.state = :state");
        query.setParameter("code", code);
        query.setParameter("initiatedDate", initiatedDate);
        query.setParameter("state", MetaState.ACTIVE);
        // Counting instead of fetching answers whether a row exists without loading the entity;
        // any count of one or more gives true.
        return (Long) query.getSingleResult() >= 1;
    }
    
}
