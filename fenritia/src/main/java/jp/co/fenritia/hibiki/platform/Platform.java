/*
 * Gives static access to the shared adapter manager and lazily creates one
 * DatabaseRelationRegistry, using double-checked locking on a volatile field so concurrent first
 * callers build it only once.
 */
package jp.co.fenritia.hibiki.platform;

import jp.co.fenritia.hibiki.platform.entity.RelationRegistry;
import jp.co.fenritia.hibiki.platform.entity.impl.DatabaseRelationRegistry;

public class Platform {
    public static IAdapterManager getAdapterManager() {
        return AdapterManager.getDefault();
    }

    private static volatile RelationRegistry reg;

    public static RelationRegistry getRelationRegistry() {
        if (reg != null) {
            return reg;
        }

        synchronized (Platform.class) {
            if (reg != null) {
                return reg;
            }

            try {
                reg = new DatabaseRelationRegistry();
            } catch (Exception e) {
                // A failed construction leaves reg null, so the next call tries again.
                throw new RuntimeException("failed to create RelationRegistry", e);
            }

            return reg;
        }
    }
}
