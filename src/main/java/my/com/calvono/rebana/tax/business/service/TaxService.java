/*
 * Operations on tax codes: lookups by id or code, filtered paging and counting, and save, update
 * and remove.
 */
package my.com.calvono.rebana.tax.business.service;

import java.util.List;

import my.com.calvono.rebana.tax.domain.model.TaxCodeEntity;

public interface TaxService {
    TaxCodeEntity findTaxCodeById(Long id);

    TaxCodeEntity findTaxCodeByCode(String code);

    List<TaxCodeEntity> findTaxCodes(String filter, int offset, int limit);

    Integer countTaxCode(String filter);

    void saveTaxCode(TaxCodeEntity entity);

    void updateTaxCode(TaxCodeEntity entity);

    void removeTaxCode(TaxCodeEntity entity);
}
