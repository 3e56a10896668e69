/*
 * Represents the accounts held in one form item of a binder's documents as a binder local group.
 * The type is fixed to "FormItemList" and the item id is stored separately. getMember finds the
 * item on the binder's smart form and reads that item's account-list value from a data record.
 * toString writes "FORMITEM:" plus the id for the factory to parse back, and setMember always
 * throws a BinderException.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;

/**
 * フォーム項目によるBinderローカルグループ.
 *
 */
public class BinderLocalGroup_FormItemImpl extends BinderLocalGroupImpl {
	// ------------------------------------------------------------------------------------------------
	/** CLAZZ */
	public static final String CLAZZ = "FORMITEM";

	/** @see java.io.Serializable */
	private static final long serialVersionUID = -5263526428400314075L;

	// ------------------------------------------------------------------------------------------------

	/** id */
	private String id;

	// ------------------------------------------------------------------------------------------------

	public Object clone() throws CloneNotSupportedException {
		BinderLocalGroup_FormItemImpl obj =
			new BinderLocalGroup_FormItemImpl(id);

		obj.id = id;

		return obj;
	}


	// ------------------------------------------------------------------------------------------------
	// BinderLocalGroup_FormItemImpl用メソッド
	// ------------------------------------------------------------------------------------------------

	protected BinderLocalGroup_FormItemImpl(String id) {
		super("FormItemList");

		this.id = id;
	}

	/**
	 * member取得.
	 *
	 */
	public AccountList getMember(Binder binder,
	                             DataRecord record,
	                             Account viewer) throws BinderException {
		// Only a BinderImpl is accepted, since its smart cabinet supplies the form that defines
		// the item.
		if (binder == null || !(binder instanceof BinderImpl)) {
			throw new UnsupportedOperationException();
		}

		BinderImpl binderImpl = (BinderImpl) binder; // TODO 直接的な実装を避ける

		SmartCabinet smartCabinet = binderImpl.getSmartCabinet();
		SmartForm smartForm = smartCabinet.getForm();

		// result stays empty, never null, unless every check below passes. The id must parse as an
		// int, otherwise NumberFormatException is thrown.
		AccountList result = new AccountList();

		// 未登録の項目の時はnull
		int iid = Integer.parseInt(id);
		FormItem formItem = (FormItem) smartForm.getItemMap().get(iid);

		// Members are read only when all of these hold: the item exists, a record is given, and
		// either no viewer is passed (which skips the visibility check) or the item can be
		// displayed to that viewer. A stored value that is not AccountListData also yields an
		// empty list.
		if ((formItem != null) && (record != null)
				&& ((viewer == null)
					|| (formItem.canDisplayIt(viewer, smartCabinet, record)))) {
			Object data = record.getData(iid);
			if (data instanceof AccountListData) {
				AccountListData accountListData = (AccountListData) data;

				List<Long> list = accountListData.getDataList();
				for (Long longId : list) {
					// Stored ids are Long and are narrowed with intValue() because AccountList
					// takes int ids.
					result.add(longId.intValue());
				}

			}

		}

		return result;
	}

	/**
	 * member設定.
	 *
	 */
	public void setMember(AccountList accountList) throws BinderException {
		throw new BinderException(new UnsupportedOperationException());
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// type is always "FormItemList", so any two form-item groups are equal and share a hash
		// code whatever their ids. The factory keeps them apart by keying its map on toString().
		if (obj instanceof BinderLocalGroupImpl) {
			BinderLocalGroupImpl cmp = (BinderLocalGroupImpl) obj;
			return type.equals(cmp.type);
		}

		return false;
	}

	public int hashCode() {
		return type.hashCode();
	}

	public String toString() {
		return CLAZZ + ":" + id;
	}

	public String getId() {
		return id;
	}

}
