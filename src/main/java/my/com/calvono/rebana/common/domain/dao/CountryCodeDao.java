/*
 * Looks up CountryCodeEntity rows through the inherited entityManager, addressing them in JPQL by
 * the entity name CngCountryCode. The paged findAll and count use the same filter clause, so a
 * caller can fetch one page with findAll and size its pager with count using the same filter
 * string.
 */
package my.com.calvono.rebana.common.domain.dao;

import java.util.List;

import my.com.calvono.rebana.common.domain.model.CountryCodeEntity;
import my.com.calvono.rebana.core.domain.GenericDao;

import org.springframework.stereotype.Repository;

@Repository
public class CountryCodeDao extends GenericDao<Long, CountryCodeEntity> {
    public CountryCodeDao() {
        super(CountryCodeEntity.class);
    }

    /**
     * Reads the results as a list rather than calling getSingleResult, so an unknown code returns
     * null instead of throwing; if several rows shared a code, the first row the query returns
     * wins.
     */
    public CountryCodeEntity findByCode(String code) {
        var results = entityManager.createQuery("select e from CngCountryCode e where e.code = :code", CountryCodeEntity.class)
                .setParameter("code", code).getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<CountryCodeEntity> findAll() {
        return entityManager.createQuery("select e from CngCountryCode e order by e.code asc", CountryCodeEntity.class).getResultList();
    }

    /**
     * The filter is bound exactly as given, so any wildcards must already be in it: "%my%" matches
     * code "MY" or any description containing "my", because both sides are upper-cased.
     */
    public List<CountryCodeEntity> findAll(String filter, int offset, int limit) {
        return entityManager.createQuery("select e from CngCountryCode e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter) order by e.code asc", CountryCodeEntity.class)
                .setParameter("filter", filter)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    /**
     * Uses the same where clause as the paged findAll; the Long count is narrowed to Integer with
     * intValue.
     */
    public Integer count(String filter) {
        return entityManager.createQuery("select count(e) from CngCountryCode e where UPPER(e.code) LIKE UPPER(:filter) OR UPPER(e.description) LIKE UPPER(:filter)", Long.class)
                .setParameter("filter", filter)
                .getSingleResult()
                .intValue();
    }
}
