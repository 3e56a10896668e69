/*
 * Describes a lock: the holding account, when it was taken, its type, and whether it is fresh.
 */
package jp.co.fenritia.hibiki.api.smartdb;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface SmartLock {
    Account getLockAccount();

    Date getLockTime();

    LockType getLockType();

    boolean isFresh();

    /**
     * What a lock covers: a binder definition, one document, or a binder's documents.
     */
    public enum LockType {
        BinderDefinition,
        Document,
        DocumentsInBinder
    }
}
