package jp.co.fenritia.hibiki.platform;

/**
 * An adapter factory defines behavioural extensions to a type.
 * <p>
 * Adapter factories are registered via an {@link IAdapterManager}.
 * </p>
 */
public interface IAdapterFactory {

    /**
     * Returns an object which is an instance of the given class
     * associated with the given object. Returns <code>null</code> if
     *  no such object can be found.
     *
     * @param adaptableObject the adaptable object being queried
     * @param adapterType the type of adapter to look up
     * @return a object castable to the given adapter type, 
     *    or <code>null</code> if the given adaptable object does not have an
     *    adapter of the given type associated with it
     */
    public <T> T getAdapter(Object adaptableObject, Class<? super T> adapterType);

    /**
     * Returns a list of <code>Class</code>es describing the adapter types
     * the factory handles.
     * 
     * @return a list of adapter types
     */
    public Class<?>[] getAdapterList();
}
