/*
 * Carries a tax code, its description and its BigDecimal rate; equality also compares the
 * inherited MetaObjectVo fields.
 */
package my.com.calvono.rebana.tax.api.vo;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;

@Data
@EqualsAndHashCode(callSuper = true)
public class TaxCodeVo extends MetaObjectVo {
    private String code;
    private String description;
    private BigDecimal rate;
}
