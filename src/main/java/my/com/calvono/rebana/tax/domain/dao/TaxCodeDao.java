/*
 * Reads tax codes through the entityManager that GenericDao supplies, for lookup by code and for
 * paged, filtered listing. The filtered list and its count use the same case-insensitive match on
 * code or description. A caller can therefore pair one page with the total number of matches for
 * the same filter string.
 */
package my.com.calvono.rebana.tax.domain.dao;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.tax.domain.model.TaxCodeEntity;

import org.springframework.stereotype.Repository;

@Repository
public class TaxCodeDao extends GenericDao<Long, TaxCodeEntity> {

    public TaxCodeDao() {
        super(TaxCodeEntity.class);
    }

    /**
     * Returns the first matching row, or null when none matches. The code column is declared
     * unique, so at most one row is expected.
     */
    public TaxCodeEntity findByCode(String code) {
        List<TaxCodeEntity> results = entityManager
                .createQuery("select e from CngTaxCode e where e.code = :code", TaxCodeEntity.class)
                .setParameter("code", code)
                .getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<TaxCodeEntity> findAll() {
        return entityManager
                .createQuery("select e from CngTaxCode e order by e.code asc", TaxCodeEntity.class)
                .getResultList();
    }

    /**
     * The filter is used as a LIKE pattern exactly as given, so the caller adds any % wildcards:
     * "tx" matches only a code or description equal to TX in any case, while "%tx%" matches
     * anywhere. The offset counts rows skipped from the start of the code-sorted list.
     */
    public List<TaxCodeEntity> findAll(String filter, int offset, int limit) {
        return entityManager
                .createQuery("select e from CngTaxCode e where UPPER(e.code) LIKE UPPER(:filter) OR " +
                        "UPPER(e.description) LIKE UPPER(:filter) order by e.code asc", TaxCodeEntity.class)
                .setParameter("filter", filter)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    public Integer count(String filter) {
        return entityManager
                .createQuery("select count(e) from CngTaxCode e where UPPER(e.code) LIKE UPPER(:filter) OR " +
                        "UPPER(e.description) LIKE UPPER(:filter)", Long.class)
                .setParameter("filter", filter)
                .getSingleResult().intValue();
    }

}
