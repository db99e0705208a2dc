/*
 * JPQL lookups of users by name, by email and by a free-text filter, on top of the generic CRUD
 * that GenericDao supplies for UserEntity. Name and email comparisons upper-case both sides, so
 * matching ignores case.
 */
package my.com.calvono.rebana.identity.domain.dao;

import jakarta.persistence.Query;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.springframework.stereotype.Repository;

@Repository("userDao")
public class UserDao extends GenericDao<Long, UserEntity> {
    /**
     * Passes UserEntity.class so GenericDao can find by id and resolve the entity name for its
     * generic queries.
     */
    public UserDao() {
        super(UserEntity.class);
    }

    public UserEntity findByUsername(String username) {
        // Case-insensitive, like PrincipalDao.findByName; null when no user has this name.
        Query query = entityManager.createQuery("select u from CngUser u where upper(u.name) = upper(:username) ");
        query.setParameter("username", username);
        // Unlike getSingleResult, no match gives null and several matches give the first row
        // instead of an exception.
        List<UserEntity> results = query.getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public UserEntity findByEmail(String email) {
        // Emails are not unique; with several matches the lowest name wins.
        Query query = entityManager.createQuery("select u from CngUser u where upper(u.email) = upper(:email) order by u.name");
        query.setParameter("email", email);
        query.setMaxResults(1);
        List<UserEntity> results = query.getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<UserEntity> find(String filter, Integer offset, Integer limit) {
        // Case-insensitive substring match on name or real name.
        Query query = entityManager.createQuery("select u from CngUser u where upper(u.name) like upper(:filter) "
                + "or upper(u.realName) like upper(:filter) order by u.name");
        // Example: filter ann binds %ann%, which also matches a name such as Joanna; count below
        // binds the same pattern, so a page and its total agree.
        query.setParameter("filter", "%" + filter + "%");
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public Integer count(String filter) {
        Query query = entityManager.createQuery("select count(u) from CngUser u where upper(u.name) like upper(:filter) "
                + "or upper(u.realName) like upper(:filter)");
        query.setParameter("filter", "%" + filter + "%");
        // count() in JPQL yields a Long, narrowed to int for the caller.
        return ((Long) query.getSingleResult()).intValue();
    }

    public boolean isExists(String username) {
        // Checks every principal, not only users: user and group names share one unique column.
        Query query = entityManager.createQuery("select count(p) from CngPrincipal p where upper(p.name) = upper(:name) ");
        query.setParameter("name", username);

        // True for any match in either table, so an existing group named admin makes a new user
        // Admin count as taken.
        return 0 < ((Long) query.getSingleResult()).intValue();
    }
}
