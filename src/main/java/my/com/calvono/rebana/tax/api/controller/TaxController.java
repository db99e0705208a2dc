/*
 * REST endpoints under /api/tax for listing, reading, creating, changing and deleting tax codes,
 * which are looked up by their code. Each handler calls TaxService for data and TaxTransformer to
 * turn entities into TaxCodeVo. Because the class is @Transactional, each request runs in one
 * transaction, so an update or removal that first loads by code acts on the same managed entity it
 * loaded.
 */
package my.com.calvono.rebana.tax.api.controller;

import java.util.List;

import my.com.calvono.rebana.core.api.vo.ApplicationSuccess;
import my.com.calvono.rebana.tax.api.vo.TaxCodeVo;
import my.com.calvono.rebana.tax.business.service.TaxService;
import my.com.calvono.rebana.tax.domain.model.TaxCodeEntity;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Transactional
@RequestMapping("/api/tax")
public class TaxController {
    /**
     * Fixed number of tax codes per page; clients cannot change it.
     */
    private static final int PAGE_SIZE = 20;
    private final TaxService taxService;
    private final TaxTransformer taxTransformer;

    public TaxController(TaxService taxService, TaxTransformer taxTransformer) {
        this.taxService = taxService;
        this.taxTransformer = taxTransformer;
    }

    @GetMapping("/tax-codes")
    public List<TaxCodeVo> listTaxCodes(@RequestParam(required = false) String filter,
                                        @RequestParam(defaultValue = "0") Integer page) {
        // The zero-based page becomes a row offset, so page 2 asks for 20 rows starting at row 40;
        // filter may be null.
        return taxTransformer.toTaxCodeVos(taxService.findTaxCodes(filter, page * PAGE_SIZE, PAGE_SIZE));
    }

    @GetMapping("/tax-codes/{code}")
    public TaxCodeVo getTaxCode(@PathVariable String code) {
        return taxTransformer.toTaxCodeVo(taxService.findTaxCodeByCode(code));
    }

    @PostMapping("/tax-codes")
    public ResponseEntity<?> saveTaxCode(@RequestBody TaxCodeVo body) {
        // Only code, description and rate are copied from the body; id and metadata are left for
        // persistence and the DAO.
        TaxCodeEntity e = new TaxCodeEntity();
        e.setCode(body.getCode());
        e.setDescription(body.getDescription());
        e.setRate(body.getRate());
        taxService.saveTaxCode(e);
        return ResponseEntity.ok(ApplicationSuccess.added());
    }

    @PutMapping("/tax-codes/{code}")
    public ResponseEntity<?> updateTaxCode(@PathVariable String code, @RequestBody TaxCodeVo body) {
        // The code in the path picks the row and is never changed, so any code in the body is
        // ignored.
        TaxCodeEntity existing = taxService.findTaxCodeByCode(code);
        existing.setDescription(body.getDescription());
        existing.setRate(body.getRate());
        taxService.updateTaxCode(existing);
        return ResponseEntity.ok(ApplicationSuccess.updated());
    }

    @DeleteMapping("/tax-codes/{code}")
    public ResponseEntity<?> removeTaxCode(@PathVariable String code) {
        // The entity is loaded first because the service removes an entity rather than a code.
        TaxCodeEntity existing = taxService.findTaxCodeByCode(code);
        taxService.removeTaxCode(existing);
        return ResponseEntity.ok(ApplicationSuccess.removed());
    }
}
