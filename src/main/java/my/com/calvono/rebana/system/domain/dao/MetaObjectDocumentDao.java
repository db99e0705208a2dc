/*
 * Lists and counts documents attached to domain objects, filtering on the document name
 * case-insensitively, keeping only ACTIVE rows, and ordering by descending id. Each find pairs
 * with a count that uses the same conditions, so callers can page and show totals. The MetaObject
 * overloads pass the object's id and its runtime class's canonical name to the id/class methods,
 * and documents are matched to objects by those two values alone.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.Query;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.system.domain.model.MetaObjectDocumentEntity;

import org.springframework.stereotype.Repository;

@Repository("metaObjectDocumentDao")
public class MetaObjectDocumentDao extends GenericDao<Long, MetaObjectDocumentEntity> {

    public MetaObjectDocumentDao() {
        super(MetaObjectDocumentEntity.class);
    }
    
    public List<MetaObjectDocumentEntity> find(String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select d from MetaObjectDocument d where upper(d.name) like upper(:filter)"
                + " and d.metadata.state = :state order by d.id desc");
        // A null filter turns into '%%' and matches every name; 'invoice' turns into '%invoice%'
        // and matches 'Invoice-01.pdf' because both sides are upper-cased.
        query.setParameter("filter", "%" + (filter==null ? "":filter) + "%");
        query.setParameter("state", MetaState.ACTIVE);
        // offset and limit unbox to int, so null for either fails; offset 10 with limit 5 returns
        // the 11th to 15th rows by descending id.
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public List<MetaObjectDocumentEntity> find(Long objectId, String objectClass, String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select d from MetaObjectDocument d where d.objectId = :objectId"
                + " and d.objectClass = :objectClass"
                + " and upper(d.name) like upper(:filter)"
                + " and d.metadata.state = :state order by d.id desc");
        query.setParameter("objectId", objectId);
        query.setParameter("objectClass", objectClass);
        query.setParameter("filter", "%" + (filter==null ? "":filter) + "%");
        query.setParameter("state", MetaState.ACTIVE);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public List<MetaObjectDocumentEntity> find(MetaObject object, String filter, Integer offset, Integer limit) {
        // getClass() is the runtime class, so the stored objectClass must be the canonical name of
        // that exact class for documents to be found.
        return find(object.getId(), object.getClass().getCanonicalName(), filter, offset, limit);
    }
    
    public Integer count(String filter) {
        return ((Long) entityManager.createQuery("select count(d) from MetaObjectDocument d where upper(d.name) like upper(:filter)"
                        + " and d.metadata.state = :state")
                        .setParameter("filter", "%" + (filter==null ? "":filter) + "%")
                        .setParameter("state", MetaState.ACTIVE).getSingleResult())
                        .intValue();
    }
    
    public Integer count(Long objectId, String objectClass, String filter) {
        // The count query mirrors the paged find for one object, and its Long result is narrowed
        // to int with intValue().
        return ((Long) entityManager.createQuery("select count(d) from MetaObjectDocument d where d.objectId = :objectId"
                        + " and d.objectClass = :objectClass"
                        + " and upper(d.name) like upper(:filter)"
                        + " and d.metadata.state = :state")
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
