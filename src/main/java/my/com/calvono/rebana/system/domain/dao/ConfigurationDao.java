/*
 * Reads Configuration entities with JPQL on the entityManager inherited from GenericDao, and every
 * query returns only rows whose metadata state is ACTIVE. It offers a single-key lookup, a prefix
 * search, and a paged list with a matching count. find and count share the same where clause, so a
 * page and its total describe the same set of rows.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.Query;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.helper.JpaResultHelper;
import my.com.calvono.rebana.system.domain.model.ConfigurationEntity;

import org.springframework.stereotype.Repository;

@Repository("configurationDao")
public class ConfigurationDao extends GenericDao<Long, ConfigurationEntity> {

    public ConfigurationDao() {
        super(ConfigurationEntity.class);
    }

    /**
     * Matches the key exactly and case-sensitively; the result passes through
     * JpaResultHelper.getSingleResultOrNull instead of query.getSingleResult.
     */
    public ConfigurationEntity findByKey(String key) {
        Query query = entityManager.createQuery(
                "select c from Configuration c where c.key = :key and c.metadata.state = :state");
        query.setParameter("key", key);
        query.setParameter("state", MetaState.ACTIVE);
        return (ConfigurationEntity) JpaResultHelper.getSingleResultOrNull(query);
    }

    public List<ConfigurationEntity> findByPrefix(String prefix) {
        Query query = entityManager.createQuery(
                "select c from Configuration c where upper(c.key) like upper(:prefix) and c.metadata.state = :state");
        // Appends % and compares both sides in upper case, so prefix 'mail.' binds 'mail.%' and
        // matches 'MAIL.host'; a % or _ inside the prefix still acts as a wildcard.
        query.setParameter("prefix", prefix + "%");
        query.setParameter("state", MetaState.ACTIVE);
        return query.getResultList();
    }

    public List<ConfigurationEntity> find(String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select c from Configuration c where"
                + " (upper(c.key) like upper(:filter) or upper(c.description) like upper(:filter))"
                + " and c.metadata.state = :state order by c.key asc");
        // The filter is bound as given, so any wildcards must come from the caller; 'smtp' alone
        // matches only a key or description equal to it, ignoring case.
        query.setParameter("filter", filter);
        query.setParameter("state", MetaState.ACTIVE);
        // offset and limit are unboxed to int, so neither may be null.
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public Integer count(String filter) {
        Query query = entityManager.createQuery("select count(c) from Configuration c where"
                + " (upper(c.key) like upper(:filter) or upper(c.description) like upper(:filter))"
                + " and c.metadata.state = :state");
        query.setParameter("filter", filter);
        query.setParameter("state", MetaState.ACTIVE);
        return ((Long) query.getSingleResult()).intValue();
    }

}
