/*
 * Reads CngDepartment rows for single lookups, full and paged lists, and presence checks. The
 * paged findAll and count share one filter clause, so both describe the same result set.
 * existsByCode answers a presence check with a count query instead of loading the entity.
 */
package my.com.calvono.rebana.common.domain.dao;

import java.util.List;

import my.com.calvono.rebana.common.domain.model.DepartmentEntity;
import my.com.calvono.rebana.core.domain.GenericDao;

import org.springframework.stereotype.Repository;

@Repository
public class DepartmentDao extends GenericDao<Long, DepartmentEntity> {
    public DepartmentDao() {
        super(DepartmentEntity.class);
    }

    /**
     * Code is a unique column on DepartmentEntity, so at most one row comes back; an unknown code
     * yields null instead of the exception getSingleResult would throw.
     */
    public DepartmentEntity findByCode(String code) {
        var results = entityManager.createQuery("select e from CngDepartment e where e.code = :code", DepartmentEntity.class)
                .setParameter("code", code).getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<DepartmentEntity> findAll() {
        return entityManager.createQuery("select e from CngDepartment e order by e.code asc", DepartmentEntity.class).getResultList();
    }

    /**
     * Matching ignores case on both code and description, e.g. "%fin%" finds "FIN01" or "Finance";
     * with offset 20 and limit 10 the query returns the 21st to 30th rows in code order.
     */
    public List<DepartmentEntity> findAll(String filter, int offset, int limit) {
        return entityManager.createQuery("select e from CngDepartment e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter) order by e.code asc", DepartmentEntity.class)
                .setParameter("filter", filter)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    public Integer count(String filter) {
        return entityManager.createQuery("select count(e) from CngDepartment e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter)", Long.class)
                .setParameter("filter", filter)
                .getSingleResult()
                .intValue();
    }

    /**
     * Returns true when at least one row has exactly this code; the comparison is an exact
     * equality, unlike the upper-cased LIKE used by the filter queries.
     */
    public boolean existsByCode(String code) {
        var count = entityManager.createQuery("select count(e) from CngDepartment e where e.code = :code", Long.class)
                .setParameter("code", code)
                .getSingleResult();
        return count > 0;
    }
}
