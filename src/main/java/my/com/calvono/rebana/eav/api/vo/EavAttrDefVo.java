package my.com.calvono.rebana.eav.api.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * API view of an attribute definition. dataType carries the EavDataType name, and required,
 * sortOrder and active are wrappers so that an absent value can fall back to its default on save.
 */
@Data
public class EavAttrDefVo {
    private Long id;
    private String entityClass;
    private String attrKey;
    private String label;
    private String dataType;
    private List<Map<String, String>> enumValues;
    /**
     * Boolean rather than boolean, so a client that omits the field is told apart from one that
     * sends false.
     */
    private Boolean required;
    private Integer sortOrder;
    private Boolean active;
}
