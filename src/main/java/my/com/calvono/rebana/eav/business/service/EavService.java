/*
 * Defines how attribute definitions are read and written per entity class, and how one entity's
 * attribute values are read and written as a key-to-value map.
 */
package my.com.calvono.rebana.eav.business.service;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.eav.api.vo.EavAttrDefVo;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

public interface EavService {

    List<EavAttrDefVo> listAttrDefs(String entityClass);

    EavAttrDefVo saveAttrDef(EavAttrDefVo dto, UserEntity actingUser);

    Map<String, Object> getValues(String entityClass, Long entityId);

    void saveValues(String entityClass, Long entityId, Map<String, Object> values, UserEntity actingUser);
}
