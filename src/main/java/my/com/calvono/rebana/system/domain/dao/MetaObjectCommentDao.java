/*
 * Lists and counts comments posted against domain objects, matching message text
 * case-insensitively, keeping only ACTIVE rows, and sorting newest postedDate first. Every find
 * overload has a count overload with an identical where clause for paging. The MetaObject variants
 * reduce the object to its id plus the canonical name of its runtime class and forward to the
 * id/class methods, so that pair is the only link between a comment and its object.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.Query;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.system.domain.model.MetaObjectCommentEntity;

import org.springframework.stereotype.Repository;

@Repository("metaObjectCommentDao")
public class MetaObjectCommentDao extends GenericDao<Long, MetaObjectCommentEntity> {

    public MetaObjectCommentDao() {
        super(MetaObjectCommentEntity.class);
    }
    
    public List<MetaObjectCommentEntity> find(String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select c from MetaObjectComment c where upper(c.message) like upper(:filter)"
                + " and c.metadata.state = :state order by c.postedDate desc");
        // A null filter is treated as empty and becomes '%%', which matches all messages; 'urgent'
        // becomes '%urgent%', matched anywhere in the text regardless of case.
        query.setParameter("filter", "%" + (filter==null ? "":filter) + "%");
        query.setParameter("state", MetaState.ACTIVE);
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public List<MetaObjectCommentEntity> find(Long objectId, String objectClass, String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select c from MetaObjectComment c where c.objectId = :objectId"
                + " and c.objectClass = :objectClass"
                + " and upper(c.message) like upper(:filter)"
                + " and c.metadata.state = :state order by c.postedDate desc");
        query.setParameter("objectId", objectId);
        query.setParameter("objectClass", objectClass);
        query.setParameter("filter", "%" + (filter==null ? "":filter) + "%");
        query.setParameter("state", MetaState.ACTIVE);
        // Both paging values unbox to int and must not be null; offset 0 with limit 25 yields the
        // 25 newest matching comments.
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public List<MetaObjectCommentEntity> find(MetaObject object, String filter, Integer offset, Integer limit) {
        // Uses the runtime class, so the canonical name of a subclass instance differs from that
        // of its parent, and the query finds only comments stored under that same name.
        return find(object.getId(), object.getClass().getCanonicalName(), filter, offset, limit);
    }

    public Integer count(String filter) {
        return ((Long) entityManager.createQuery("select count(c) from MetaObjectComment c where upper(c.message) like upper(:filter)"
                        + " and c.metadata.state = :state")
                    .setParameter("filter", "%" + (filter==null ? "":filter) + "%")
                    .setParameter("state", MetaState.ACTIVE).getSingleResult())
                    .intValue();
    }

    public Integer count(Long objectId, String objectClass, String filter) {
        // The count comes back as Long and is narrowed to Integer with intValue(), wrapping above
        // Integer.MAX_VALUE.
        return ((Long) entityManager.createQuery("select count(c) from MetaObjectComment c where c.objectId = :objectId"
                        + " and c.objectClass = :objectClass"
                        + " and upper(c.message) like upper(:filter)"
                        + " and c.metadata.state = :state")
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
