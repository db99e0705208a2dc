/*
 * Queries CngDistrictCode rows either across all states or within one StateCodeEntity. Each paged
 * list has a matching count that uses the same where clause: findAll pairs with count, and
 * findByState pairs with countByState. A pager should call the pair that matches its scope, with
 * the same filter, so the total agrees with the rows it shows.
 */
package my.com.calvono.rebana.common.domain.dao;

import java.util.List;

import my.com.calvono.rebana.common.domain.model.DistrictCodeEntity;
import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.core.domain.GenericDao;

import org.springframework.stereotype.Repository;

@Repository
public class DistrictCodeDao extends GenericDao<Long, DistrictCodeEntity> {
    public DistrictCodeDao() {
        super(DistrictCodeEntity.class);
    }

    /**
     * An unknown code returns null rather than throwing, because the results are read as a list
     * and the first element is taken.
     */
    public DistrictCodeEntity findByCode(String code) {
        var results = entityManager.createQuery("select e from CngDistrictCode e where e.code = :code", DistrictCodeEntity.class)
                .setParameter("code", code).getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<DistrictCodeEntity> findAll() {
        return entityManager.createQuery("select e from CngDistrictCode e order by e.code asc", DistrictCodeEntity.class).getResultList();
    }

    /**
     * The filter is bound verbatim and needs its own % wildcards; upper-casing both sides makes
     * the match case-insensitive.
     */
    public List<DistrictCodeEntity> findAll(String filter, int offset, int limit) {
        return entityManager.createQuery("select e from CngDistrictCode e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter) order by e.code asc", DistrictCodeEntity.class)
                .setParameter("filter", filter)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    /**
     * The parentheses around the OR keep the state condition applied to both the code test and the
     * description test; without them, a district in another state would be returned whenever its
     * description matched. The state is bound as an entity, which JPA compares by its identifier.
     */
    public List<DistrictCodeEntity> findByState(StateCodeEntity stateCode, String filter, int offset, int limit) {
        return entityManager.createQuery("select e from CngDistrictCode e where e.stateCode = :stateCode and (UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter)) order by e.code asc", DistrictCodeEntity.class)
                .setParameter("stateCode", stateCode)
                .setParameter("filter", filter)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    public Integer count(String filter) {
        return entityManager.createQuery("select count(e) from CngDistrictCode e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter)", Long.class)
                .setParameter("filter", filter)
                .getSingleResult()
                .intValue();
    }

    /**
     * Must keep the same clause as findByState, otherwise the count and the listed rows drift
     * apart.
     */
    public Integer countByState(StateCodeEntity stateCode, String filter) {
        return entityManager.createQuery("select count(e) from CngDistrictCode e where e.stateCode = :stateCode and (UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter))", Long.class)
                .setParameter("stateCode", stateCode)
                .setParameter("filter", filter)
                .getSingleResult()
                .intValue();
    }

}
