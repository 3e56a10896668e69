package jp.co.fenritia.hibiki.platform.entity;

import java.lang.reflect.Constructor;

import jp.co.fenritia.insuite.system.plugin.ExtensionPointListener;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.LogFactory;

/**
 * 1つのコンストラクタから生成可能なEntityのEntityFactory
 *
 * @param <T> Entityの型
 */
@SuppressWarnings("unchecked")
public final class SimpleEntityFactory<T extends HasPrimaryKey<T>> extends EntityFactory<T> {
    /**
     * The single public constructor. Its parameter order must match the order of the key's path
     * parts.
     */
    private final Constructor<T> constructor;

    @Override
    protected T getEntityInstance(PrimaryKey<? extends T> pk) {
        // Example: for a constructor (String, long) and id "abc 42", the path ["abc", "42"] gives
        // the arguments "abc" and 42.
        String[] path = pk.getPath();
        if (path == null) {
            path = new String[0];
        }
        Class<?>[] sig = constructor.getParameterTypes();

        // A wrong count is rejected before any conversion.
        if (sig.length != path.length) {
            throw new IllegalArgumentException("invalid number of path entries in pk: "
                    + constructor + ", " + pk);
        }

        Object[] initargs = new Object[path.length];

        for (int i = 0; i < initargs.length; i++) {
            if (sig[i] == String.class) {
                initargs[i] = path[i];
            } else if ((sig[i] == Long.class) || (sig[i] == long.class)) {
                initargs[i] = LongSet.convertToLong((String) path[i]);
            } else {
                throw new NotImplementedException(
                        "SimpleEntityFactory only supports long and String parameters, not "
                                + sig[i]);
            }
        }

        try {
            return constructor.newInstance(initargs);
        } catch (Exception e) {
            // Exceptions from the reflective call, including ones thrown by the constructor, are
            // wrapped with the key in the message.
            throw new IllegalArgumentException("failed to create an entity instance from " + pk, e);
        }
    }

    private SimpleEntityFactory(Class<T> entityType) {
        super(entityType);
        // Checked at runtime because a raw Class from Class.forName bypasses the generic bound.
        if (!HasPrimaryKey.class.isAssignableFrom(entityType)) {
            throw new IllegalArgumentException(
                    "SimpleEntityFactory can only handle HasPrimaryKey, not " + entityType);
        }

        Constructor<?>[] constructors = entityType.getConstructors();

        // Exactly one public constructor is required, so the mapping from path to arguments is
        // never ambiguous.
        if (constructors.length != 1) {
            throw new IllegalArgumentException(
                    "SimpleEntityFactory can only handle classes with a single public constructor. "
                            + entityType + " has " + constructors.length);
        }

        this.constructor = (Constructor<T>) constructors[0];
    }

    /**
     * Create an EntityFactory for simple entity instances that has only 1
     * constructor.
     * 
     * @param <X> the entity type
     * @param simpleEntity entity class
     * @return an EntityFactory that can create entity instances
     */
    public static <X extends HasPrimaryKey<X>> EntityFactory<X> createFactory(
            Class<X> simpleEntity) {
        return new SimpleEntityFactory<>(simpleEntity);
    }

    /**
     * Create and register an EntityFactory for simple entity instances that has
     * only 1 constructor.
     * 
     * @param <X> the entity type
     * @param simpleEntity entity class
     */
    public static <X extends HasPrimaryKey<X>> void createAndRegisterFactory(Class<X> simpleEntity) {
        // Registers both directions: key to entity, and entity to key.
        registerEntityFactory(simpleEntity, createFactory(simpleEntity));
    }

    /**
     * Create an {@link ExtensionPointListener} that will create and register
     * EntityFactories for the class names reported by added extensions.
     * 
     * @return an {@link ExtensionPointListener} that create and register
     *         EntityFactories for all specified classes.
     */
    public static ExtensionPointListener createExtensionPointListener() {
        return new ExtensionPointListener() {
            public void extensionWasAdded(ExtensionProperty ext) {
                try {
                    // The extension value is a class name. Any failure is logged and not passed to
                    // the caller of extensionWasAdded.
                    createAndRegisterFactory((Class) Class.forName(ext.getValue()));
                } catch (Exception e) {
                    LogFactory.getLog(SimpleEntityFactory.class).error("failed to register entity factory for " + ext.getValue(), e);
                }
            }
        };
    }
}
