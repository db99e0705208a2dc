/*
 * Stores custom attributes for any entity class as two kinds of rows: definitions, with the enum
 * options kept as a JSON string, and one values row per entity holding the whole key-to-value map
 * as JSON. Writes to values first check the map against the definitions for that class. They then
 * serialize the map with the shared ObjectMapper and either update the existing row or insert a
 * new one. Reads turn JSON back into maps and lists, and fall back to empty collections when the
 * JSON cannot be parsed.
 */
package my.com.calvono.rebana.eav.business.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import my.com.calvono.rebana.eav.api.vo.EavAttrDefVo;
import my.com.calvono.rebana.eav.domain.dao.EavAttrDefDao;
import my.com.calvono.rebana.eav.domain.dao.EavValueDao;
import my.com.calvono.rebana.eav.domain.model.EavAttributeDefinitionEntity;
import my.com.calvono.rebana.eav.domain.model.EavDataType;
import my.com.calvono.rebana.eav.domain.model.EavValueEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class EavServiceImpl implements EavService {

    private final EavAttrDefDao attrDefDao;
    private final EavValueDao valueDao;
    private final ObjectMapper objectMapper;

    @Override
    public List<EavAttrDefVo> listAttrDefs(String entityClass) {
        // Runs outside a transaction and maps each definition through toVo, so its enum JSON is
        // parsed once per row.
        return attrDefDao.findByEntityClass(entityClass).stream().map(this::toVo).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public EavAttrDefVo saveAttrDef(EavAttrDefVo vo, UserEntity actingUser) {
        EavAttributeDefinitionEntity entity = vo.getId() != null
                ? attrDefDao.findById(vo.getId()) : new EavAttributeDefinitionEntity();

        entity.setEntityClass(vo.getEntityClass());
        entity.setAttributeKey(vo.getAttrKey());
        entity.setLabel(vo.getLabel());
        // Enum.valueOf throws for a null or unknown type name, which aborts the save before any
        // write.
        entity.setDataType(EavDataType.valueOf(vo.getDataType()));
        // Null enum values are serialized as {}, which readEnumValues cannot read as a list, so
        // they come back as an empty list.
        entity.setEnumValues(writeJson(vo.getEnumValues()));
        entity.setRequired(Boolean.TRUE.equals(vo.getRequired()));
        entity.setSortOrder(vo.getSortOrder() == null ? 0 : vo.getSortOrder());
        // A null active flag counts as true, while a null required flag becomes false on the line
        // above.
        entity.setActive(vo.getActive() == null || vo.getActive());

        // The presence of an id alone decides update or insert; an id arriving with a new
        // definition routes it to update.
        if (vo.getId() != null) {
            attrDefDao.update(entity, actingUser);
        } else {
            attrDefDao.save(entity, actingUser);
        }
        return toVo(entity);
    }

    @Override
    public Map<String, Object> getValues(String entityClass, Long entityId) {
        EavValueEntity entity = valueDao.findByEntity(entityClass, entityId);
        // A fresh mutable map is returned, so callers may add to it without touching stored state.
        if (entity == null || entity.getValuesJson() == null) return new LinkedHashMap<>();
        return readMap(entity.getValuesJson());
    }

    @Override
    @Transactional
    public void saveValues(String entityClass, Long entityId, Map<String, Object> values, UserEntity actingUser) {
        // Validation runs before any read or write of the values row, so a rejected map leaves the
        // stored JSON unchanged.
        validate(entityClass, values);

        String json = writeJson(values);
        // The stored JSON is replaced whole: keys left out of the new map are dropped from the
        // row, not merged.
        EavValueEntity entity = valueDao.findByEntity(entityClass, entityId);
        if (entity != null) {
            entity.setValuesJson(json);
            valueDao.update(entity, actingUser);
        } else {
            entity = new EavValueEntity();
            entity.setEntityClass(entityClass);
            entity.setEntityId(entityId);
            entity.setValuesJson(json);
            valueDao.save(entity, actingUser);
        }
    }

    @SuppressWarnings("unchecked")
    private void validate(String entityClass, Map<String, Object> values) {
        // Every definition for the class is checked, inactive ones included, while keys with no
        // definition pass through unchecked.
        List<EavAttributeDefinitionEntity> defs = attrDefDao.findByEntityClass(entityClass);
        for (EavAttributeDefinitionEntity def : defs) {
            Object val = values.get(def.getAttributeKey());
            // A required value fails when null, an empty list, or when its string form is blank.
            if (def.isRequired() && (val == null || val.toString().isBlank() || val instanceof Collection<?> c && c.isEmpty())) {
                throw new IllegalArgumentException("Medan wajib: " + def.getLabel());
            }
            // A null value skips the enum check, so a non-required enum attribute may be left out.
            if ((def.getDataType() == EavDataType.ENUM || def.getDataType() == EavDataType.MULTI_ENUM) && val != null) {
                // The allowed set holds each option's "value" entry; if the option JSON cannot be
                // parsed the set is empty, and every non-null value is then rejected.
                Set<String> allowed = readEnumValues(def.getEnumValues()).stream()
                        .map(m -> m.get("value")).collect(Collectors.toSet());
                // Only a MULTI_ENUM given a List is checked element by element; otherwise the
                // whole value is one choice, so an ENUM given List.of("a") is compared as "[a]".
                Collection<Object> selected = def.getDataType() == EavDataType.MULTI_ENUM && val instanceof List<?> l
                        ? (Collection<Object>) l : List.of(val);
                for (Object s : selected) {
                    // Comparison goes through String.valueOf, so the number 1 matches an option
                    // whose value is "1".
                    if (!allowed.contains(String.valueOf(s))) {
                        throw new IllegalArgumentException("Nilai tidak sah untuk " + def.getLabel() + ": " + s);
                    }
                }
            }
        }
    }

    private EavAttrDefVo toVo(EavAttributeDefinitionEntity e) {
        EavAttrDefVo vo = new EavAttrDefVo();
        vo.setId(e.getId());
        vo.setEntityClass(e.getEntityClass());
        vo.setAttrKey(e.getAttributeKey());
        vo.setLabel(e.getLabel());
        vo.setDataType(e.getDataType().name());
        vo.setEnumValues(readEnumValues(e.getEnumValues()));
        vo.setRequired(e.isRequired());
        vo.setSortOrder(e.getSortOrder());
        vo.setActive(e.isActive());
        return vo;
    }

    private List<Map<String, String>> readEnumValues(String json) {
        if (json == null || json.isBlank()) return List.of();
        // Any parse failure yields an empty list, with no error reported.
        try { return objectMapper.readValue(json, new TypeReference<>() {}); } catch (Exception e) { return List.of(); }
    }

    private Map<String, Object> readMap(String json) {
        try { return objectMapper.readValue(json, new TypeReference<>() {}); } catch (Exception e) { return new LinkedHashMap<>(); }
    }

    private String writeJson(Object value) {
        // A null value is written as the JSON {}, so saving a null map stores an empty object.
        try { return objectMapper.writeValueAsString(value == null ? Map.of() : value); }
        catch (Exception e) { throw new RuntimeException("Gagal menyimpan EAV JSON: " + e.getMessage(), e); }
    }
}
