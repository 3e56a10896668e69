/*
 * Applies deny-first document authority for a binder from its property pattern. Every denial
 * question, from viewing and listing through editing, creating, deleting, bulk operation and lump
 * update, returns the same PropertiesPatternChecker answer for the binder and account. An account
 * restricted for a binder is thus denied all seven operations at once, and an unrestricted one is
 * denied none of them by this checker.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern;

import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;

/**
 * 認証制御.
 *
 */
public class PropertiesDefinitionDenyFirstAuthority extends DenyFirstDocumentAuthorityChecker {

    /**
     * The record id plays no part, so a single record is denied exactly when the whole binder is.
     */
    @Override
    public boolean isViewableDenied(long binderId, long recordId, Account account) {
        return PropertiesPatternChecker.getInstance()
                .isDocumentOperationRestricted(binderId, account);
    }

    @Override
    public boolean isDocumentListViewableDenied(long binderId, Account account) {
        return PropertiesPatternChecker.getInstance()
                .isDocumentOperationRestricted(binderId, account);
    }

    @Override
    public boolean isEditableDenied(long binderId, long recordId, Account account) {
        return PropertiesPatternChecker.getInstance()
                .isDocumentOperationRestricted(binderId, account);
    }

    @Override
    public boolean isCreatableDenied(long binderId, Account account) {
        return PropertiesPatternChecker.getInstance()
                .isDocumentOperationRestricted(binderId, account);
    }

    @Override
    public boolean isDeletableDenied(long binderId, long recordId, Account account) {
        return PropertiesPatternChecker.getInstance()
                .isDocumentOperationRestricted(binderId, account);
    }

    @Override
    public boolean isBulkOperatableDenied(long binderId, Account account) {
        return PropertiesPatternChecker.getInstance()
                .isDocumentOperationRestricted(binderId, account);
    }

    @Override
    public boolean isLumpUpdateEnableDenied(long binderId, Account account) {
        return PropertiesPatternChecker.getInstance()
                .isDocumentOperationRestricted(binderId, account);
    }
}
