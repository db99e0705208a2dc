/*
 * Turns tax code entities into TaxCodeVo objects for the API, copying id, code, description, rate
 * and the audit dates from Metadata.
 */
package my.com.calvono.rebana.tax.api.controller;

import java.util.List;
import java.util.stream.Collectors;

import my.com.calvono.rebana.tax.api.vo.TaxCodeVo;
import my.com.calvono.rebana.tax.domain.model.TaxCodeEntity;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

@Component("taxTransformer")
@ConditionalOnMissingBean(name = "taxTransformer")
public class TaxTransformer {
    public TaxCodeVo toTaxCodeVo(TaxCodeEntity e) {
        // A null entity gives a null result rather than an empty VO.
        if (e == null) return null;
        TaxCodeVo vo = new TaxCodeVo();
        vo.setId(e.getId());
        vo.setCode(e.getCode());
        vo.setDescription(e.getDescription());
        vo.setRate(e.getRate());
        // Without metadata the created and modified dates are left unset in the VO.
        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }
        return vo;
    }

    public List<TaxCodeVo> toTaxCodeVos(List<TaxCodeEntity> entities) {
        // Keeps list order; a null element becomes a null entry in the result.
        return entities.stream().map(this::toTaxCodeVo).collect(Collectors.toList());
    }
}
