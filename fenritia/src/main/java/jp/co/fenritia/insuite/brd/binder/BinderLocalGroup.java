/*
 * Contract for a named group of accounts local to a binder, tagged through getType with one of the
 * TYPE_ string constants. getMember resolves the group's accounts for a binder, a data record and
 * a sending account, and setMember replaces them.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public interface BinderLocalGroup extends Cloneable
{
	public static final String TYPE_ACCOUNT_LIST = "AccountList";
	public static final String TYPE_FORM_ITEM_LIST = "FormItemList";
	public static final String TYPE_BINDER_READER = "BinderReader";
	public static final String TYPE_BINDER_ADMIN = "BinderAdmin";
	public static final String TYPE_FORM_DESIGNER = "FormDesigner";
	public static final String TYPE_DOCUMENT_MANAGER = "DocManager";
	public static final String TYPE_DOCUMENT_READER = "DocReader";
	public static final String TYPE_DOCUMENT_CREATOR = "DocCreator";
	public static final String TYPE_DOCUMENT_REG_ACCOUNT = "DocRegAccount";
	public static final String TYPE_DOCUMENT_UPD_ACCOUNT = "DocUpdAccount";

	public Object clone() throws CloneNotSupportedException;

	public String getType() throws BinderException;

	/**
	 * BinderNotify.Recipients.setMap calls this for the account-list group with a null record and
	 * a null sender.
	 */
	public AccountList getMember(Binder binder, DataRecord record, Account sender) throws BinderException;

	public void setMember(AccountList list) throws BinderException;
}
