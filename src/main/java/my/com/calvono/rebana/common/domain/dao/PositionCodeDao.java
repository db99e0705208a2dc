/*
 * Reads CngPositionCode rows by exact code, as a full code-ordered list, or as filtered pages with
 * a matching count. findAll(filter, offset, limit) and count(filter) share one where clause, so a
 * paged view stays consistent with its total.
 */
package my.com.calvono.rebana.common.domain.dao;

import java.util.List;

import my.com.calvono.rebana.common.domain.model.PositionCodeEntity;
import my.com.calvono.rebana.core.domain.GenericDao;

import org.springframework.stereotype.Repository;

@Repository
public class PositionCodeDao extends GenericDao<Long, PositionCodeEntity> {
    public PositionCodeDao() {
        super(PositionCodeEntity.class);
    }

    /**
     * Code is unique on PositionCodeEntity, so this yields at most one row, or null when none
     * matches.
     */
    public PositionCodeEntity findByCode(String code) {
        var results = entityManager.createQuery("select e from CngPositionCode e where e.code = :code", PositionCodeEntity.class)
                .setParameter("code", code).getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<PositionCodeEntity> findAll() {
        return entityManager.createQuery("select e from CngPositionCode e order by e.code asc", PositionCodeEntity.class).getResultList();
    }

    /**
     * Pass the filter with wildcards, e.g. "%eng%", which matches any code or description
     * containing "eng" in any case.
     */
    public List<PositionCodeEntity> findAll(String filter, int offset, int limit) {
        return entityManager.createQuery("select e from CngPositionCode e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter) order by e.code asc", PositionCodeEntity.class)
                .setParameter("filter", filter)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    /**
     * Same filter clause as the paged query; the Long result is narrowed with intValue.
     */
    public Integer count(String filter) {
        return entityManager.createQuery("select count(e) from CngPositionCode e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter)", Long.class)
                .setParameter("filter", filter)
                .getSingleResult()
                .intValue();
    }
}
