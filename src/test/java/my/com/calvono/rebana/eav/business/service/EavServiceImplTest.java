/*
 * Checks the EAV service in the example host: it defines typed attributes per entity class, stores
 * and reads values per record, and validates both. define() saves a definition whose label is the
 * upper-cased key, which is why error messages are matched against upper-case names. Each test
 * uses its own entity class name from unique(), so definitions saved by other tests do not appear
 * in the lists checked here.
 */
package my.com.calvono.rebana.eav.business.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.eav.api.vo.EavAttrDefVo;
import my.com.calvono.rebana.eav.domain.model.EavDataType;
import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class EavServiceImplTest extends ExampleHostTest {

    @Autowired
    private EavService eavService;

    /**
     * Returns what saveAttrDef returns; the tests rely only on its side effect of storing the
     * definition.
     */
    private EavAttrDefVo define(String entityClass, String key, EavDataType type, boolean required, int sortOrder, List<Map<String, String>> enumValues) {
        EavAttrDefVo vo = new EavAttrDefVo();
        vo.setEntityClass(entityClass);
        vo.setAttrKey(key);
        vo.setLabel(key.toUpperCase());
        vo.setDataType(type.name());
        vo.setRequired(required);
        vo.setSortOrder(sortOrder);
        vo.setEnumValues(enumValues);
        return eavService.saveAttrDef(vo, null);
    }

    @Test
    void attributesOfEveryTypeAreDefinedAndTheirValuesStoredAndRead() {
        String entityClass = unique("example.Supplier");
        List<Map<String, String>> sizes = List.of(Map.of("value", "S", "label", "Small"), Map.of("value", "L", "label", "Large"));
        EavDataType[] types = EavDataType.values();
        // Defines one attribute per data type, keyed by the lower-case type name with the index as
        // sort order. Only index 0, STRING, is required, and the two enum types get the S/L
        // choices.
        for (int i = 0; i < types.length; i++) {
            boolean isEnum = types[i] == EavDataType.ENUM || types[i] == EavDataType.MULTI_ENUM;
            define(entityClass, types[i].name().toLowerCase(), types[i], i == 0, i, isEnum ? sizes : null);
        }
        List<EavAttrDefVo> defs = eavService.listAttrDefs(entityClass);
        // The order follows the sort order, which matches the declaration order of EavDataType, so
        // index 5 is ENUM.
        assertThat(defs).extracting(EavAttrDefVo::getDataType).containsExactly("STRING", "INT", "DECIMAL", "BOOLEAN", "DATE", "ENUM", "MULTI_ENUM");
        assertThat(defs.get(5).getEnumValues()).isEqualTo(sizes);

        // getValues returns an equal map, so each type reads back as the Java type given here:
        // Integer 12, Double 2.5, the date as an ISO string and the multi-choice as a list.
        Map<String, Object> values = Map.of("string", "Acme", "int", 12, "decimal", 2.5, "boolean", true,
                "date", "2026-01-31", "enum", "S", "multi_enum", List.of("S", "L"));
        eavService.saveValues(entityClass, 1L, values, null);
        assertThat(eavService.getValues(entityClass, 1L)).isEqualTo(values);
        // A record that was never saved reads back as an empty map, not null.
        assertThat(eavService.getValues(entityClass, 2L)).isEmpty();

        // A second save replaces the stored values of the same record.
        eavService.saveValues(entityClass, 1L, Map.of("string", "Acme Sdn Bhd"), null);
        assertThat(eavService.getValues(entityClass, 1L)).containsOnlyKeys("string");
    }

    @Test
    void valuesAndDefinitionsAreValidated() {
        String entityClass = unique("example.Vendor");
        define(entityClass, "name", EavDataType.STRING, true, 0, null);
        define(entityClass, "tags", EavDataType.MULTI_ENUM, false, 1, List.of(Map.of("value", "A"), Map.of("value", "B")));
        define(entityClass, "kinds", EavDataType.MULTI_ENUM, true, 2, List.of(Map.of("value", "A")));
        // A valid baseline record; the later checks confirm that failed saves leave it unchanged.
        eavService.saveValues(entityClass, 1L, Map.of("name", "First", "kinds", List.of("A")), null);

        Map<String, Object> blank = new HashMap<>();
        // A value that is only whitespace counts as missing for the required "name", and the
        // message names its label NAME.
        blank.put("name", " ");
        assertThatThrownBy(() -> eavService.saveValues(entityClass, 1L, blank, null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("NAME");
        // "C" is not one of the choices for tags, so it is refused and named in the message.
        assertThatThrownBy(() -> eavService.saveValues(entityClass, 1L, Map.of("name", "x", "kinds", List.of("A"), "tags", List.of("A", "C")), null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("C");
        // A required multiple choice with nothing chosen is missing.
        assertThatThrownBy(() -> eavService.saveValues(entityClass, 1L, Map.of("name", "x", "kinds", List.of()), null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("KINDS");
        // A failed save leaves the stored values as they were.
        assertThat(eavService.getValues(entityClass, 1L)).containsEntry("name", "First");

        // A data type name that matches no EavDataType is refused with an
        // IllegalArgumentException.
        EavAttrDefVo unknownType = new EavAttrDefVo();
        unknownType.setEntityClass(entityClass);
        unknownType.setAttrKey("colour");
        unknownType.setLabel("Colour");
        unknownType.setDataType("COLOUR");
        assertThatThrownBy(() -> eavService.saveAttrDef(unknownType, null)).isInstanceOf(IllegalArgumentException.class);
    }
}
