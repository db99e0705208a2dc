/*
 * Reads CngStateCode rows, either one by exact code, all in code order, or as case-insensitive
 * filtered pages with a count that uses the same clause. Those states are what
 * DistrictCodeDao.findByState takes as its scope.
 */
package my.com.calvono.rebana.common.domain.dao;

import java.util.List;

import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.core.domain.GenericDao;

import org.springframework.stereotype.Repository;

@Repository
public class StateCodeDao extends GenericDao<Long, StateCodeEntity> {
    public StateCodeDao() {
        super(StateCodeEntity.class);
    }

    /**
     * Returns null for an unknown code because the results are read as a list; when several rows
     * match, the first one returned wins.
     */
    public StateCodeEntity findByCode(String code) {
        var results = entityManager.createQuery("select e from CngStateCode e where e.code = :code", StateCodeEntity.class)
                .setParameter("code", code).getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<StateCodeEntity> findAll() {
        return entityManager.createQuery("select e from CngStateCode e order by e.code asc", StateCodeEntity.class).getResultList();
    }

    /**
     * The filter is used unchanged, so "%sel%" is needed to match any code or description
     * containing "sel".
     */
    public List<StateCodeEntity> findAll(String filter, int offset, int limit) {
        return entityManager.createQuery("select e from CngStateCode e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter) order by e.code asc", StateCodeEntity.class)
                .setParameter("filter", filter)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    /**
     * Mirrors the paged query's where clause so totals match the pages.
     */
    public Integer count(String filter) {
        return entityManager.createQuery("select count(e) from CngStateCode e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter)", Long.class)
                .setParameter("filter", filter)
                .getSingleResult()
                .intValue();
    }
}
