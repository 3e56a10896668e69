/*
 * Keeps adapter factories per adaptable type in a concurrent map of copy-on-write lists, so
 * lookups can run while factories are registered or removed. getAdapter walks the class order of
 * the object's runtime class and, for each class, asks its factories in registration order; the
 * first non-null result wins. hasAdapter and queryAdapter only check the types factories declare,
 * not whether a factory would return an adapter. One shared instance is reached through
 * getDefault.
 */
package jp.co.fenritia.hibiki.platform;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The adapter manager of the platform. Factories are kept per adaptable type; a lookup walks the
 * class order of the adaptable's class and asks, in registration order, each factory that lists
 * the wanted adapter type. Factories are always loaded, so there is no lazy state.
 */
public final class AdapterManager implements IAdapterManager {

    private static final AdapterManager singleton = new AdapterManager();

    private final Map<Class<?>, List<IAdapterFactory>> factories = new ConcurrentHashMap<Class<?>, List<IAdapterFactory>>();

    public static AdapterManager getDefault() {
        return singleton;
    }

    private AdapterManager() {
    }

    /** The class itself and its superclasses, then all their interfaces with their superinterfaces. */
    @SuppressWarnings("unchecked")
    public <T> Class<? super T>[] computeClassOrder(Class<T> adaptable) {
        // The linked set keeps first-seen order and drops repeats, so an interface declared by
        // both a class and its superclass appears once.
        Set<Class<?>> order = new LinkedHashSet<Class<?>>();
        for (Class<?> c = adaptable; c != null; c = c.getSuperclass()) {
            order.add(c);
        }
        List<Class<?>> classes = new ArrayList<Class<?>>(order);
        for (int i = 0; i < classes.size(); i++) {
            for (Class<?> itf : classes.get(i).getInterfaces()) {
                if (order.add(itf)) {
                    classes.add(itf);
                }
            }
        }
        return order.toArray(new Class[order.size()]);
    }

    public String[] computeAdapterTypes(Class<?> adaptable) {
        Set<String> types = new LinkedHashSet<String>();
        for (Class<?> c : computeClassOrder(adaptable)) {
            for (IAdapterFactory factory : factoriesOf(c)) {
                for (Class<?> type : factory.getAdapterList()) {
                    types.add(type.getName());
                }
            }
        }
        return types.toArray(new String[types.size()]);
    }

    public <T> Object getAdapter(Object adaptableObject, Class<? super T> adapterType) {
        return getAdapter(adaptableObject, adapterType.getName());
    }

    public Object getAdapter(Object adaptable, String adapterTypeName) {
        for (Class<?> c : computeClassOrder(adaptable.getClass())) {
            for (IAdapterFactory factory : factoriesOf(c)) {
                for (Class<?> type : factory.getAdapterList()) {
                    // A factory returning null does not end the search; later factories and
                    // classes are still tried.
                    if (type.getName().equals(adapterTypeName)) {
                        Object result = factory.getAdapter(adaptable, type);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean hasAdapter(Object adaptable, String adapterType) {
        // True if any factory on the class order lists the type, even one whose getAdapter would
        // return null.
        for (String type : computeAdapterTypes(adaptable.getClass())) {
            if (type.equals(adapterType)) {
                return true;
            }
        }
        return false;
    }

    public int queryAdapter(Object adaptable, String adapterType) {
        return hasAdapter(adaptable, adapterType) ? LOADED : NONE;
    }

    public Object loadAdapter(Object adaptable, String adapterType) {
        return getAdapter(adaptable, adapterType);
    }

    public void registerAdapters(IAdapterFactory factory, Class<?> adaptableType) {
        // computeIfAbsent creates the list atomically; registering the same factory twice adds it
        // twice.
        factories.computeIfAbsent(adaptableType, k -> new CopyOnWriteArrayList<IAdapterFactory>()).add(factory);
    }

    public void unregisterAdapters(IAdapterFactory factory, Class<?> adaptableType) {
        // List.remove drops only the first occurrence; an unknown type removes from a throwaway
        // list with no effect.
        factoriesOf(adaptableType).remove(factory);
    }

    public void unregisterAdapters(IAdapterFactory factory) {
        for (List<IAdapterFactory> list : factories.values()) {
            list.remove(factory);
        }
    }

    private List<IAdapterFactory> factoriesOf(Class<?> adaptableType) {
        List<IAdapterFactory> list = factories.get(adaptableType);
        // A fresh empty list for an unregistered type, never stored in the map, so adding to it
        // registers nothing.
        return list != null ? list : new ArrayList<IAdapterFactory>();
    }
}
