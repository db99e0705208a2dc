/*
 * Binds GenericDao to SmsQueueEntity with Long ids and adds no queries of its own, so all access
 * goes through the inherited methods.
 */
package my.com.calvono.rebana.system.domain.dao;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.system.domain.model.SmsQueueEntity;

import org.springframework.stereotype.Repository;

@Repository("smsQueueDao")
public class SmsQueueDao extends GenericDao<Long, SmsQueueEntity> {

    public SmsQueueDao() {
        super(SmsQueueEntity.class);
    }

}
