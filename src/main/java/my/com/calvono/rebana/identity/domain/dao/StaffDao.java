/*
 * Spring repository that looks up StaffEntity rows with JPQL through the entityManager inherited
 * from GenericDao. It offers a case-insensitive name existence check, and single-row lookups by
 * identity number or linked user that return null when nothing matches. It also offers a filtered,
 * paged search with a matching count. find and count test the same name-or-identity condition, so
 * the count describes the rows the pages walk through.
 */
package my.com.calvono.rebana.identity.domain.dao;

import jakarta.persistence.Query;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.identity.domain.model.StaffEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("staffDao")
public class StaffDao extends GenericDao<Long, StaffEntity> {
    private static final Logger LOG = LoggerFactory.getLogger(StaffDao.class);

    public StaffDao() {
        super(StaffEntity.class);
    }

    public boolean isExists(String name) {
        Query query = entityManager.createQuery("select count(u) from CngStaff u where upper(u.name) = upper(:name) ");
        query.setParameter("name", name);

        // Both sides are upper-cased, so "ali" and "ALI" count as the same name. Any count above
        // zero means the name is taken.
        return 0 < ((Long) query.getSingleResult()).intValue();
    }

    public StaffEntity findByCode(String code) {
        Query query = entityManager.createQuery("select u from CngStaff u where u.identityNo = :identityNo ");
        query.setParameter("identityNo", code);
        // Only the first row is fetched, and an empty list maps to null instead of raising
        // NoResultException.
        query.setMaxResults(1);
        List<StaffEntity> results = query.getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public StaffEntity findByUser(UserEntity user) {
        // When several staff rows point at the same user, the one first by identityNo and then
        // name is returned.
        Query query = entityManager.createQuery("select s from CngStaff s where s.user = :user order by s.identityNo, s.name");
        query.setParameter("user", user);
        query.setMaxResults(1);

        List<StaffEntity> results = query.getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    public List<StaffEntity> find(String filter, Integer offset, Integer limit) {
        Query query = entityManager.createQuery("select s from CngStaff s where " +
                "(upper(s.name) like upper(:filter) or upper(s.identityNo) like upper(:filter)) " +
                "order by s.identityNo, s.name");
        // The filter is wrapped in % for a substring match on either field, ignoring case. For
        // example, "ab" matches name "Cabot" and identity "XAB1".
        query.setParameter("filter", "%" + filter + "%");
        // The offset skips rows of the ordered result and limit caps the page. For example, offset
        // 20 with limit 10 yields the 21st to 30th matches.
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public Integer count(String filter) {
        // This repeats the search condition without paging, so the total can be used to size pages
        // of find.
        Query query = entityManager.createQuery("select count(s) from CngStaff s " +
                "where upper(s.name) like upper(:filter) or upper(s.identityNo) like upper(:filter)");
        query.setParameter("filter", "%" + filter + "%");
        return ((Long) query.getSingleResult()).intValue();
    }
}
