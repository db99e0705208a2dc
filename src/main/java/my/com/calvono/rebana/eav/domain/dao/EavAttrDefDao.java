/*
 * Reads attribute definitions with JPQL through the inherited entityManager. findByEntityClass
 * lists the active definitions of one entity class in display order. findByEntityClassAndKey looks
 * up a single definition by class and key, and it also matches inactive ones because it does not
 * filter on the active flag.
 */
package my.com.calvono.rebana.eav.domain.dao;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.eav.domain.model.EavAttributeDefinitionEntity;

import org.springframework.stereotype.Repository;

@Repository
public class EavAttrDefDao extends GenericDao<Long, EavAttributeDefinitionEntity> {

    public EavAttrDefDao() {
        super(EavAttributeDefinitionEntity.class);
    }

    /** Returns all active attribute definitions for the given entity class, ordered by sortOrder then id. */
    public List<EavAttributeDefinitionEntity> findByEntityClass(String entityClass) {
        // Definitions with equal sortOrder fall back to id, which keeps the order stable; for
        // example, two definitions with sortOrder 0 come back lowest id first.
        return entityManager.createQuery(
                        "select a from EavAttributeDefinition a " +
                                "where a.entityClass = :entityClass and a.active = true " +
                                "order by a.sortOrder, a.id",
                        EavAttributeDefinitionEntity.class)
                .setParameter("entityClass", entityClass)
                .getResultList();
    }

    /** Returns the attribute definition for the given entity class and key, or null if none exists. */
    public EavAttributeDefinitionEntity findByEntityClassAndKey(String entityClass, String attributeKey) {
        var list = entityManager.createQuery(
                        "select a from EavAttributeDefinition a " +
                                "where a.entityClass = :entityClass and a.attributeKey = :attributeKey",
                        EavAttributeDefinitionEntity.class)
                .setParameter("entityClass", entityClass)
                .setParameter("attributeKey", attributeKey)
                .getResultList();
        // When no row matches, this returns null instead of throwing as getSingleResult would. If
        // several rows match, only the first one is returned.
        return list.isEmpty() ? null : list.get(0);
    }
}
