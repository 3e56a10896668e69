package jp.co.fenritia.hibiki.platform;

/**
 * An adapter manager maintains a registry of adapters for a variety
 * of (source) types.
 * <p>
 * The adapter manager is obtained via the {@link Platform Platform} API.
 * </p>
 */
public interface IAdapterManager {

    /** No adapter is associated with the combination of adaptable and adapter type. */
    int NONE = 0;

    /** An adapter is known, but not loaded. */
    int NOT_LOADED = 1;

    /** An adapter is known and loaded. */
    int LOADED = 2;

    /**
     * Computes the complete set of adapter type names for which
     * the given type (or one of its supertypes) has an adapter; in no
     * particular order.
     * Note that this is based on the adapters that are registered at the
     * time of the call.
     * 
     * @param adaptable the adaptable object
     * @return array of unique typenames for which getAdapter(adaptable, String) will return non-null.
     */
    public abstract String[] computeAdapterTypes(Class<?> adaptable);

    /**
     * Returns an object which is an instance of the given class
     * associated with the given source object.  Returns 
     * <code>null</code> if no such object can be found.
     * 
     * @param <T> the type to adapt to
     * @param adaptableObject the adaptable object
     * @param adapterType the type to adapt to
     * @return an object assignable to the given adapterType, or 
     *    <code>null</code> if the given adaptable object does not
     *    have an adapter of the given type associated with it
     */
    public <T> Object getAdapter(Object adaptableObject,
            Class<? super T> adapterType);

    /**
     * Returns an object which is an instance of the given class
     * associated with the given object. Returns <code>null</code> if
     * no such object can be found.
     *
     * @param adaptable the adaptable object being queried
     * @param adapterTypeName fully qualified name of the type of adapter to look up
     * @return an object castable to the given adapter type, or 
     *    <code>null</code> if the given adaptable object does not have an 
     *    adapter of the given type associated with it
     */
    public Object getAdapter(Object adaptable, String adapterTypeName);

    /**
     * Returns whether there is an adapter factory registered that can convert
     * adaptables of the given type to the given adapter type.
     *
     * @param adaptable the adaptable object being queried.
     * @param adapterType fully qualified name of the type of adapter to look up
     * @return <code>true</code> if this adapter manager knows of an
     * adapter capable of converting <code>adaptable</code> to an
     * <code>adapterType</code>; <code>false</code> otherwise
     */
    public abstract boolean hasAdapter(Object adaptable, String adapterType);

    /**
     * Returns the state of an adapter for the given type to the given adapter type.
     * 
     * @param adaptable the adaptable object being queried.
     * @param adapterType fully qualified name of the type of adapter to look up
     * @return {@link #NONE} if no adapter is associated with the combination 
     * of adaptable and adapterType.  {@link #LOADED} if there is a known 
     * adapter and that adapter is loaded.  {@link #NOT_LOADED} if there is a 
     * known adapter that is not loaded.
     */
    public abstract int queryAdapter(Object adaptable, String adapterType);

    /**
     * Loads the adapter of the given type for the given adaptable object.
     * 
     * @param adaptable the adaptable object being queried.
     * @param adapterType fully qualified name of the type of adapter to look up
     * @return the loaded adapter
     */
    public abstract Object loadAdapter(Object adaptable, String adapterType);

    /**
     * Registers the given factory as being able to convert adaptable objects of 
     * the given type to the given adapter type.
     * 
     * @param factory the factory
     * @param adaptableType adaptable type
     */
    public void registerAdapters(IAdapterFactory factory, Class<?> adaptableType);

    /**
     * Unregisters the given factory for adapting objects of the given type.
     * 
     * @param factory the factory
     * @param adaptableType adaptable type
     */
    public void unregisterAdapters(IAdapterFactory factory, Class<?> adaptableType);

    /**
     * Unregisters the given factory for all adaptable objects.
     *
     * @param factory the factory
     */
    public void unregisterAdapters(IAdapterFactory factory);

    /**
     * Computes the class lookup order for the given type.
     */
    <T> Class<? super T>[] computeClassOrder(Class<T> adaptable);
}
