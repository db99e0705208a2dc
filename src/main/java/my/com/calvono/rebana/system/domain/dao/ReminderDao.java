/*
 * Handles Reminder rows linked to a domain object by documentId and the canonical name of its
 * class. It lists an object's ACTIVE reminders, picks out QUEUED reminders that are due, and
 * cancels every reminder of an object in one bulk update.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.Query;

import java.util.Date;
import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.system.domain.model.ReminderEntity;
import my.com.calvono.rebana.system.domain.model.ReminderStatus;

import org.springframework.stereotype.Repository;

@Repository("reminderDao")
public class ReminderDao extends GenericDao<Long, ReminderEntity> {

    public ReminderDao() {
        super(ReminderEntity.class);
    }
    
    public List<ReminderEntity> find(MetaObject metaObject) {
        // The object's id is compared with documentId and its runtime class's canonical name with
        // className, earliest scheduleDate first.
        Query query = entityManager.createQuery("select r from Reminder r where r.documentId = :objectId"
                + " and r.className = :className"
                + " and r.metadata.state = :state order by r.scheduleDate asc");
        query.setParameter("objectId", metaObject.getId());
        query.setParameter("className", metaObject.getClass().getCanonicalName());
        query.setParameter("state", MetaState.ACTIVE);
        return query.getResultList();
    }

    public List<ReminderEntity> findReminderAfter(Date dueDate) {
        // Returns reminders scheduled at or before dueDate, so passing the current time yields
        // every QUEUED, ACTIVE reminder whose time has come, earliest first.
        Query query = entityManager.createQuery("select r from Reminder r where r.scheduleDate <= :dueDate"
                + " and r.reminderStatus = :status"
                + " and r.metadata.state = :state order by r.scheduleDate asc");
        query.setParameter("dueDate", dueDate);
        query.setParameter("status", ReminderStatus.QUEUED);
        query.setParameter("state", MetaState.ACTIVE);
        return query.getResultList();
    }

    public void cancelAllReminders(MetaObject metaObject) {
        // A bulk JPQL update that does not filter on metadata state, so inactive reminders are set
        // to CANCEL as well. It bypasses the persistence context, so Reminder entities already
        // loaded keep their old status until refreshed, and executeUpdate needs an active
        // transaction.
        entityManager.createQuery("update Reminder r set r.reminderStatus = :status"
                        + " where r.documentId = :objectId and r.className = :className")
                    .setParameter("status", ReminderStatus.CANCEL)
                    .setParameter("objectId", metaObject.getId())
                    .setParameter("className", metaObject.getClass().getCanonicalName())
                    .executeUpdate();
    }
    
}
