/*
 * Links entities and primary keys through the adapter manager. registerEntityFactory registers the
 * factory itself as an adapter from PrimaryKey to the entity, and an anonymous factory as an
 * adapter from the entity class back to PrimaryKey. Subclasses supply getEntityInstance, and
 * getEntityPrimaryKey by default asks the entity through HasPrimaryKey.
 */
package jp.co.fenritia.hibiki.platform.entity;

import jp.co.fenritia.hibiki.platform.IAdapterFactory;
import jp.co.fenritia.hibiki.platform.IAdapterManager;
import jp.co.fenritia.hibiki.platform.Platform;

import org.apache.commons.lang.NotImplementedException;

public abstract class EntityFactory<T> implements IAdapterFactory {

    private final Class<T> entityType;

    /*
     * (非 Javadoc)
     *
     * @see jp.co.fenritia.hibiki.platform.IAdapterFactory#getAdapter(java.lang.Object,
     *      java.lang.Class)
     */
    public final <X> X getAdapter(Object adaptableObject,
            Class<? super X> adapterType) {
        // Only an exact match on the adapter type is served; a request for a supertype or subtype
        // of entityType gets null.
        if ((adapterType == entityType)
                && (adaptableObject instanceof PrimaryKey<?>)) {
            PrimaryKey<?> pk = (PrimaryKey<?>) adaptableObject;

            // The key's class must be entityType or a supertype of it: a PrimaryKey<Object> passes
            // for an EntityFactory<String>, while a key for an unrelated class gets null.
            if (pk.getEntityClass().isAssignableFrom(entityType)) {
                return (X) getEntityInstance((PrimaryKey<? extends T>) pk);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @param primaryKey
     * @return entity instance of T
     */
    protected abstract T getEntityInstance(PrimaryKey<? extends T> primaryKey);

    /*
     * (非 Javadoc)
     *
     * @see jp.co.fenritia.hibiki.platform.IAdapterFactory#getAdapterList()
     */
    public final Class<?>[] getAdapterList() {
        return new Class[] { entityType };
    }

    /**
     * Constructor.
     *
     * @param entityType
     */
    protected EntityFactory(Class<T> entityType) {
        this.entityType = entityType;
    }

    /**
     * Get PrimaryKey of entity.
     *
     * @param entity
     * @return PrimaryKey
     */
    protected PrimaryKey<T> getEntityPrimaryKey(T entity) {
        if (entity instanceof HasPrimaryKey<?>) {
            return ((HasPrimaryKey<T>) entity).getEntityPrimaryKey();
        } else {
            // Entity types that do not implement HasPrimaryKey need a subclass that overrides this
            // method.
            throw new NotImplementedException("getEntityPrimaryKey for " + entity.getClass());
        }
    }

    private final static Class<?>[] pkClass = new Class<?>[] { PrimaryKey.class };

    /**
     * Register a EntityFactory to Platform.
     *
     * @param <T> actual Entity type
     * @param entityClass actual Entity class
     * @param entityFactory actual EntityFactory for entityClass
     */
    public static <T> void registerEntityFactory(Class<T> entityClass,
            final EntityFactory<T> entityFactory) {
        IAdapterManager man = Platform.getAdapterManager();

        man.registerAdapters(entityFactory, PrimaryKey.class);

        man.registerAdapters(new IAdapterFactory() {
            public Class<?>[] getAdapterList() {
                return pkClass;
            }

            public <X> X getAdapter(Object adaptableObject, Class<? super X> adapterType) {
                // This adapter ignores adapterType and returns the entity's key for any requested
                // type; its adapter list holds only PrimaryKey.
                return (X) entityFactory.getEntityPrimaryKey((T) adaptableObject);
            }
        }, entityClass);
    }
}
