package my.com.calvono.rebana.core.domain;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import my.com.calvono.rebana.identity.domain.model.UserEntity;

/**
 * Base DAO for MetaObject entities. Writes stamp the embedded Metadata with the acting user and
 * time; the user may be null, which leaves the actor id empty.
 */
public abstract class GenericDao<K extends Serializable, T extends MetaObject> {

    @PersistenceContext
    protected EntityManager entityManager;

    /**
     * Used both to load rows by id and to resolve the JPQL entity name, so it must be the mapped
     * entity class itself.
     */
    private final Class<T> entityClass;

    protected GenericDao(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Returns null when no row has this id, or when the id itself is null.
     */
    public T findById(K id) {
        return id == null ? null : entityManager.find(entityClass, id);
    }

    public List<T> find() {
        // The name comes from the metamodel, so these queries follow the entity's mapped name
        // rather than the Java simple name.
        return entityManager.createQuery("select e from " + entityName() + " e", entityClass).getResultList();
    }

    /**
     * Both values are unboxed for the query, so a null offset or limit throws
     * NullPointerException.
     */
    public List<T> find(Integer offset, Integer limit) {
        return entityManager.createQuery("select e from " + entityName() + " e", entityClass)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    public Integer count() {
        // The JPQL count is a Long, narrowed here to int.
        return entityManager.createQuery("select count(e) from " + entityName() + " e", Long.class)
                .getSingleResult()
                .intValue();
    }

    /**
     * New rows are ACTIVE; lookups that filter on metadata.state only see ACTIVE rows.
     */
    public void save(T entity, UserEntity user) {
        Metadata metadata = metadata(entity);
        // Always set to ACTIVE on save, whatever state the caller put on the entity.
        metadata.setState(MetaState.ACTIVE);
        metadata.setCreatorId(user == null ? null : user.getId());
        metadata.setCreatedDate(new Timestamp(System.currentTimeMillis()));
        entityManager.persist(entity);
    }

    public void update(T entity, UserEntity user) {
        Metadata metadata = metadata(entity);
        metadata.setModifierId(user == null ? null : user.getId());
        metadata.setModifiedDate(new Timestamp(System.currentTimeMillis()));
        entityManager.merge(entity);
    }

    /**
     * Deletes the row; callers flush to see a still-referenced row fail at once.
     */
    public void remove(T entity, UserEntity user) {
        // remove only accepts a managed instance, so a detached entity is merged first and its
        // managed copy is removed.
        entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
    }

    private Metadata metadata(T entity) {
        // Created on demand, so an entity built without metadata can still be stamped.
        if (entity.getMetadata() == null) {
            entity.setMetadata(new Metadata());
        }
        return entity.getMetadata();
    }

    private String entityName() {
        return entityManager.getMetamodel().entity(entityClass).getName();
    }
}
