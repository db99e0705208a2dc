/*
 * Loads the one row that holds all EAV attribute values of an entity instance, keyed by entity
 * class name and entity id.
 */
package my.com.calvono.rebana.eav.domain.dao;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.eav.domain.model.EavValueEntity;

import org.springframework.stereotype.Repository;

@Repository
public class EavValueDao extends GenericDao<Long, EavValueEntity> {

    public EavValueDao() {
        super(EavValueEntity.class);
    }

    /** Finds the single EavValueEntity for a given entity class + id, or null if not yet created. */
    public EavValueEntity findByEntity(String entityClass, Long entityId) {
        List<EavValueEntity> list = entityManager.createQuery(
                        "select v from EavValue v " +
                                "where v.entityClass = :entityClass and v.entityId = :entityId",
                        EavValueEntity.class)
                .setParameter("entityClass", entityClass)
                .setParameter("entityId", entityId)
                .getResultList();
        // A null result means no values row exists yet for this entity. If several rows match, the
        // first one returned by the query is used.
        return list.isEmpty() ? null : list.get(0);
    }
}
