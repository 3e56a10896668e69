/*
 * Read-only view of a binder: its id, parent id, name, owner, and who registered and last updated
 * it, with when.
 */
package jp.co.fenritia.hibiki.api.smartdb;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface SmartBinder {

    long getId();

    long getParentId();

    String getName();

    Account getOwner();

    Account getRegAccount();

    Date getRegDate();

    Account getLastUpdAccount();

    Date getLastUpdDate();
}
