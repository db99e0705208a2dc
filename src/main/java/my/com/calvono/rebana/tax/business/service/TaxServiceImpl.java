/*
 * Transactional TaxService built on TaxCodeDao. Reads pass straight to the DAO, with text filters
 * first turned into patterns. Each write passes the current user from SecurityService to the DAO
 * and then flushes the EntityManager, so SQL runs inside the call.
 */
package my.com.calvono.rebana.tax.business.service;

import jakarta.persistence.EntityManager;

import java.util.List;

import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.tax.domain.dao.TaxCodeDao;
import my.com.calvono.rebana.tax.domain.model.TaxCodeEntity;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TaxServiceImpl implements TaxService {
    private final EntityManager entityManager;
    private final SecurityService securityService;
    private final TaxCodeDao taxCodeDao;

    public TaxServiceImpl(EntityManager entityManager, SecurityService securityService, TaxCodeDao taxCodeDao) {
        this.entityManager = entityManager;
        this.securityService = securityService;
        this.taxCodeDao = taxCodeDao;
    }

    @Override
    public TaxCodeEntity findTaxCodeById(Long id) {
        return taxCodeDao.findById(id);
    }

    @Override
    public TaxCodeEntity findTaxCodeByCode(String code) {
        return taxCodeDao.findByCode(code);
    }

    @Override
    public List<TaxCodeEntity> findTaxCodes(String filter, int offset, int limit) {
        // The filter is put between percent signs: "GST" becomes "%GST%", and null becomes "%%".
        return taxCodeDao.findAll("%" + (filter == null ? "" : filter) + "%", offset, limit);
    }

    @Override
    public Integer countTaxCode(String filter) {
        // Builds the same pattern as findTaxCodes, so the count covers the same rows a listing
        // with that filter would page through.
        return taxCodeDao.count("%" + (filter == null ? "" : filter) + "%");
    }

    @Override
    public void saveTaxCode(TaxCodeEntity e) {
        taxCodeDao.save(e, securityService.getCurrentUser());
        // Flushing sends the insert now, so a database constraint error is raised here rather than
        // at commit.
        entityManager.flush();
    }

    @Override
    public void updateTaxCode(TaxCodeEntity e) {
        taxCodeDao.update(e, securityService.getCurrentUser());
        // As with save, flushing makes the update's SQL run before this method returns.
        entityManager.flush();
    }

    @Override
    public void removeTaxCode(TaxCodeEntity e) {
        taxCodeDao.remove(e, securityService.getCurrentUser());
        // Flushing runs the delete before this method returns, so a failure is raised here.
        entityManager.flush();
    }
}
