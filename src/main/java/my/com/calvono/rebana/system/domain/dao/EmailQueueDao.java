/*
 * Fetches queued email entities in one queue status, limited to ACTIVE metadata state and ordered
 * by ascending id, lowest id first.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.Query;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.system.domain.model.EmailQueueEntity;
import my.com.calvono.rebana.system.domain.model.EmailQueueStatus;

import org.springframework.stereotype.Repository;

@Repository("emailQueueDao")
public class EmailQueueDao extends GenericDao<Long, EmailQueueEntity> {

    public EmailQueueDao() {
        super(EmailQueueEntity.class);
    }
    
    /**
     * Returns the whole matching set with no paging, or an empty list when nothing matches.
     */
    public List<EmailQueueEntity> find(EmailQueueStatus status) {
        Query query = entityManager.createQuery("select e from EmailQueue e where e.queueStatus = :status"
                + " and e.metadata.state = :state order by e.id asc");
        query.setParameter("status", status);
        query.setParameter("state", MetaState.ACTIVE);
        return query.getResultList();
    }

}
