/*
 * Lists and counts audit entries attached to domain objects, matching message text
 * case-insensitively and returning only ACTIVE rows, newest loggedDate first. Each find has a
 * count with the same where clause, so pages and totals agree. The MetaObject overloads turn an
 * object into its id and its runtime class's canonical name and then delegate to the id/class
 * versions, so an entry is tied to its object only by those two values.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.Query;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.system.domain.model.MetaObjectAuditEntity;

import org.springframework.stereotype.Repository;

@Repository("metaObjectAuditDao")
public class MetaObjectAuditDao extends GenericDao<Long, MetaObjectAuditEntity> {

    public MetaObjectAuditDao() {
        super(MetaObjectAuditEntity.class);
    }
    
    public List<MetaObjectAuditEntity> find(String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select a from MetaObjectAudit a where upper(a.message) like upper(:filter)"
                + " and a.metadata.state = :state order by a.loggedDate desc");
        // A null filter becomes the empty string, giving '%%', which matches every message;
        // 'error' becomes '%error%', a substring match that ignores case.
        query.setParameter("filter", "%" + (filter==null ? "":filter) + "%");
        query.setParameter("state", MetaState.ACTIVE);
        // offset and limit are unboxed to int, so both must be non-null; offset 20 with limit 10
        // returns rows 21 to 30 of the sorted result.
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public List<MetaObjectAuditEntity> find(Long objectId, String objectClass, String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select a from MetaObjectAudit a where a.objectId = :objectId"
                + " and a.objectClass = :objectClass"
                + " and upper(a.message) like upper(:filter)"
                + " and a.metadata.state = :state order by a.loggedDate desc");
        query.setParameter("objectId", objectId);
        query.setParameter("objectClass", objectClass);
        query.setParameter("filter", "%" + (filter==null ? "":filter) + "%");
        query.setParameter("state", MetaState.ACTIVE);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }
    
    public List<MetaObjectAuditEntity> find(MetaObject object, String filter, Integer offset, Integer limit) {
        // getClass() gives the runtime class, so a subclass instance is looked up under the
        // subclass name, not under its parent's name.
        return find(object.getId(), object.getClass().getCanonicalName(), filter, offset, limit);
    }

    public Integer count(String filter) {
        // The Long from count() is narrowed with intValue(), which wraps if the total ever exceeds
        // Integer.MAX_VALUE.
        return ((Long) entityManager.createQuery("select count(a) from MetaObjectAudit a where upper(a.message) like upper(:filter)"
                + " and a.metadata.state = :state")
                .setParameter("filter", "%" + (filter==null ? "":filter) + "%")
                .setParameter("state", MetaState.ACTIVE).getSingleResult())
                .intValue();
    }
    
    public Integer count(Long objectId, String objectClass, String filter) {
        return ((Long) entityManager.createQuery("select count(a) from MetaObjectAudit a where a.objectId = :objectId"
                        + " and a.objectClass = :objectClass"
                        + " and upper(a.message) like upper(:filter)"
                        + " and a.metadata.state = :state")
                        .setParameter("objectId", objectId)
                        .setParameter("objectClass", objectClass)
                        .setParameter("filter", "%" + (filter==null ? "":filter) + "%")
                        .setParameter("state", MetaState.ACTIVE).getSingleResult())
                        .intValue();
    }
    
    public Integer count(MetaObject object, String filter) {
        return count(object.getId(), object.getClass().getCanonicalName(), filter);
    }
    
}
