/*
 * Permission queries about apps, most in two forms: one without arguments and one taking an app
 * definition and an account, plus an administrator check and a full-text search service query.
 */
package jp.co.fenritia.hibiki.imp.app;

import jp.co.fenritia.insuite.common.account.Account;

public interface AppAuthorityChecker {

	public abstract boolean isLuceneService();

	public abstract boolean isCreatable();

	public abstract boolean isDeletable();

	public abstract boolean isEditable();

	public abstract boolean isViewable();

	public abstract boolean isListViewable();

	public abstract boolean isSavable();

	public abstract boolean isDeletable(AppDefinition def, Account user);

	public abstract boolean isEditable(AppDefinition def, Account user);

	public abstract boolean isViewable(AppDefinition def, Account user);

	public abstract boolean isListViewable(AppDefinition def, Account user);

	public abstract boolean isSavable(AppDefinition def, Account user);

	public abstract boolean isSmartDBAdministrator(Account user);

}
