/*
 * Queries Module entities in ACTIVE metadata state: a lookup by code, all modules, only the
 * enabled ones, and the direct children of a given parent, with every list sorted by ordinal
 * ascending. count overrides the inherited one so that totals also leave out modules that are not
 * ACTIVE.
 */
package my.com.calvono.rebana.system.domain.dao;

import jakarta.persistence.Query;

import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.helper.JpaResultHelper;
import my.com.calvono.rebana.system.domain.model.ModuleEntity;

import org.springframework.stereotype.Repository;

@Repository("moduleDao")
public class ModuleDao extends GenericDao<Long, ModuleEntity> {

    public ModuleDao() {
        super(ModuleEntity.class);
    }
    
    public ModuleEntity findByCode(String code) {
        Query query = entityManager.createQuery(
                "select m from Module m where m.code = :code and m.metadata.state = :state");
        query.setParameter("code", code);
        query.setParameter("state", MetaState.ACTIVE);
        // Matches the code exactly; the result goes through JpaResultHelper.getSingleResultOrNull
        // rather than query.getSingleResult.
        return (ModuleEntity) JpaResultHelper.getSingleResultOrNull(query);
    }

    public List<ModuleEntity> findAll() {
        Query query = entityManager.createQuery(
                "select m from Module m where m.metadata.state = :state order by m.ordinal asc");
        query.setParameter("state", MetaState.ACTIVE);
        return query.getResultList();
    }

    public List<ModuleEntity> findEnabled() {
        Query query = entityManager.createQuery(
                "select m from Module m where m.enabled = true and m.metadata.state = :state order by m.ordinal asc");
        query.setParameter("state", MetaState.ACTIVE);
        return query.getResultList();
    }

    public List<ModuleEntity> findChildren(ModuleEntity parent) {
        // Compares the parent association with the given entity, so only direct children come
        // back, not grandchildren; walking the tree means calling this again for each child.
        Query query = entityManager.createQuery(
            "select m from Module m where m.parent = :parent and m.metadata.state = :state order by m.ordinal asc");
        query.setParameter("parent", parent);
        query.setParameter("state", MetaState.ACTIVE);
        return query.getResultList();
    }
    
    @Override
    public Integer count() {
        // Counts ACTIVE modules only and narrows the Long result to int with intValue().
        return ((Long) entityManager.createQuery("select count(m) from Module m where m.metadata.state = :state")
                .setParameter("state", MetaState.ACTIVE).getSingleResult())
                .intValue();
    }

}
