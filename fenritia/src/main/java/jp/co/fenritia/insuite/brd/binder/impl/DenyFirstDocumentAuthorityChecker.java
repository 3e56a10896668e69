/*
 * Answers every deny question (viewing, listing, editing, creating, deleting, bulk operations and
 * lump updates) with false, whatever binder, record or account is passed, so it never denies any
 * action.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import jp.co.fenritia.insuite.common.account.Account;

public class DenyFirstDocumentAuthorityChecker {

  public boolean isViewableDenied(long binderId, long recordId, Account account) {
    return false;
  }

  public boolean isDocumentListViewableDenied(long binderId, Account account) {
    return false;
  }

  public boolean isEditableDenied(long binderId, long recordId, Account account) {
    return false;
  }

  public boolean isCreatableDenied(long binderId, Account account) {
    return false;
  }

  public boolean isDeletableDenied(long binderId, long recordId, Account account) {
    return false;
  }

  public boolean isBulkOperatableDenied(long binderId, Account account) {
    return false;
  }

  public boolean isLumpUpdateEnableDenied(long id, Account account) {
    return false;
  }
}
