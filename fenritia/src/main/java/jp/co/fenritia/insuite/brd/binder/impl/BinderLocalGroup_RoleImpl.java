/*
 * Represents a role-based binder local group whose type is the role name, for example
 * "BinderAdmin" or "DocCreator". getMember picks its result by that name. Binder roles read
 * account lists held by the BinderImpl. The document reader and creator lists are first passed
 * through any registered access-permission extension points and written back to the binder. The
 * registrant and last-updater roles read a single id from the given record. toString writes
 * "ROLE:" plus the type, which the factory parses back into a group keyed by the role name.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentAccessPermissionExtensionPoints;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ロールによるBinderローカルグループ.
 *
 */
public class BinderLocalGroup_RoleImpl extends BinderLocalGroupImpl {
	// ------------------------------------------------------------------------------------------------
	/** CLAZZ */
	public static final String CLAZZ = "ROLE";

	/** @see java.io.Serializable */
	private static final long serialVersionUID = -5263526428400314075L;

	/** ログ */
	private static Log log = LogFactory.getLog(BinderLocalGroup_RoleImpl.class);

	// ------------------------------------------------------------------------------------------------

	public Object clone() throws CloneNotSupportedException {
		// Only type is copied, because the class holds no other instance state.
		BinderLocalGroup_RoleImpl obj =
			new BinderLocalGroup_RoleImpl(type);

		return obj;
	}


	// ------------------------------------------------------------------------------------------------
	// BinderLocalGroup_RoleImpl用メソッド
	// ------------------------------------------------------------------------------------------------

	protected BinderLocalGroup_RoleImpl(String type) {
		super(type);
	}

	/**
	 * member取得.
	 *
	 */
	public AccountList getMember(Binder binder, DataRecord record, Account account)
			throws BinderException {
		if (binder == null || !(binder instanceof BinderImpl)) {
			throw new UnsupportedOperationException();
		}

		BinderImpl binderImpl = (BinderImpl) binder;

		// Unknown types are logged and return null, and LoginUser returns null without logging.
		// The two record-based types throw IllegalArgumentException when record is null. account
		// is not used.
		if ("BinderReader".equals(type)) {
			return getBinderReaderMember(binderImpl);
		} else if ("BinderAdmin".equals(type)) {
			return getBinderAdminMember(binderImpl);
		} else if ("FormDesigner".equals(type)) {
			return getFormDesignerMember(binderImpl);
		} else if ("DocManager".equals(type)) {
			return getDocumentManagaerMember(binderImpl);
		} else if ("DocReader".equals(type)) {
			return getDocumentReaderMember(binderImpl);
		} else if ("DocCreator".equals(type)) {
			return getDocumentCreatorMember(binderImpl);
		} else if ("DocRegAccount".equals(type)) {
			return getDocumentRegAccount(record);
		} else if ("DocUpdAccount".equals(type)) {
			return getDocumentUpdAccount(record);
		} else if ("LoginUser".equals(type)) {
			return null;
		} else {
			log.error("Type='"+type+"' is not able to be recognized.");
		}

		return null;
	}

	/**
	 * member取得.
	 *
	 */
	public AccountList getMember(Binder binder) {
		if (binder == null || !(binder instanceof BinderImpl)) {
			throw new UnsupportedOperationException();
		}

		BinderImpl binderImpl = (BinderImpl) binder;

		// Only the six binder-based roles are handled here. DocRegAccount, DocUpdAccount,
		// LoginUser and unknown types all return null without logging.
		if ("BinderReader".equals(type)) {
			return getBinderReaderMember(binderImpl);
		} else if ("BinderAdmin".equals(type)) {
			return getBinderAdminMember(binderImpl);
		} else if ("FormDesigner".equals(type)) {
			return getFormDesignerMember(binderImpl);
		} else if ("DocManager".equals(type)) {
			return getDocumentManagaerMember(binderImpl);
		} else if ("DocReader".equals(type)) {
			return getDocumentReaderMember(binderImpl);
		} else if ("DocCreator".equals(type)) {
			return getDocumentCreatorMember(binderImpl);
		}

		return null;
	}

	/**
	 * member設定.
	 *
	 */
	public void setMember(AccountList accountList) throws BinderException {
		throw new BinderException(new UnsupportedOperationException());
	}

	private AccountList getBinderReaderMember(BinderImpl binder) {
		return binder.getViewerList();
	}

	private AccountList getBinderAdminMember(BinderImpl binder) {
		return binder.getAdminList();
	}

	/**
	 * A RoleException is logged and turned into an empty list, so callers never see it.
	 * getDocumentManagaerMember below does the same.
	 */
	private AccountList getFormDesignerMember(BinderImpl binder) {
		try {
			return binder.getFormDesignerList();
		} catch (RoleException e) {
			log.error(null, e); // TODO 例外処理
			return new AccountList();
		}
	}

	private AccountList getDocumentManagaerMember(BinderImpl binder) {
		try {
			return binder.getDocumentManagerList();
		} catch (RoleException e) {
			log.error(null, e); // TODO 例外処理
			return new AccountList();
		}
	}


	private AccountList getDocumentReaderMember(BinderImpl binder) {
		try {
			Class<?>[] methodParams = new Class<?>[] { APIBinder.class, List.class };
			// Looks up extension points that implement
			// customizeExtraViewableAccountList(APIBinder, List). If there are none, the binder's
			// reader list is returned unchanged.
			List<DocumentAccessPermissionExtensionPoints> exp = BRD.getInstance().getDocumentAccessPermissionExtensionPoints(
					"customizeExtraViewableAccountList", methodParams);
			if (exp != null && !exp.isEmpty()) {
				List<jp.co.fenritia.hibiki.api.common.account.Account> viewableAccountList =
						new ArrayList<jp.co.fenritia.hibiki.api.common.account.Account>(binder.getDocumentReaderList().size());
				// Null ids are skipped, and each remaining id is turned into an API account
				// through SmartdbAPI.getAccount.
				for (Integer i : binder.getDocumentReaderList().getIdList()) {
					if (i == null) {
						continue;
					}
					viewableAccountList.add(SmartdbAPI.getAccount(i));
				}
				List<jp.co.fenritia.hibiki.api.common.account.Account> customAccountList = null;
				APIBinder apiBinder = new ServerAPIBinder(binder);
				// The extension points run in turn, each one receiving the previous one's result,
				// and a null result passes an empty list to the next. Example: readers 1 and 2, a
				// first point that returns 1, 2 and 5, and a second that returns null leave an
				// empty list.
				for (DocumentAccessPermissionExtensionPoints extensionPoints : exp) {
					customAccountList = extensionPoints.customizeExtraViewableAccountList(apiBinder, viewableAccountList);
					if (customAccountList != null) {
						viewableAccountList = customAccountList;
					} else {
						viewableAccountList = new ArrayList<jp.co.fenritia.hibiki.api.common.account.Account>();
					}
				}
				AccountList customReaderList = new AccountList();
				// Only the last point's return value is converted, so if it returned null the new
				// reader list is empty. setDocumentReaderList writes that list to the binder
				// before the list is read back as the return value.
				if (customAccountList != null) {
					for (jp.co.fenritia.hibiki.api.common.account.Account acc : customAccountList) {
						customReaderList.add(acc.getId());
					}
				}
				binder.setDocumentReaderList(customReaderList);
			}

			return binder.getDocumentReaderList();
		} catch (RoleException e) {
			// A RoleException is logged and yields an empty list.
			log.error("failed to get document viewable account list.", e);
			return new AccountList();
		}
	}

	private AccountList getDocumentCreatorMember(BinderImpl binder) {
		try {
			// Follows the same chaining as getDocumentReaderMember, but with
			// customizeExtraCreatableAccountList and the creator list. Here the APIBinder is built
			// before the extension points are looked up.
			APIBinder apiBinder = new ServerAPIBinder(binder);
			Class<?>[] methodParams = new Class<?>[] { APIBinder.class, List.class };
			List<DocumentAccessPermissionExtensionPoints> exp = BRD.getInstance().getDocumentAccessPermissionExtensionPoints(
					"customizeExtraCreatableAccountList", methodParams);
			if (exp != null && !exp.isEmpty()) {
				List<jp.co.fenritia.hibiki.api.common.account.Account> creatableAccountList =
						new ArrayList<jp.co.fenritia.hibiki.api.common.account.Account>(binder.getDocumentCreatorList().size());
				for (Integer i : binder.getDocumentCreatorList().getIdList()) {
					if (i == null) {
						continue;
					}
					creatableAccountList.add(SmartdbAPI.getAccount(i));
				}
				List<jp.co.fenritia.hibiki.api.common.account.Account> customAccountList = null;
				for (DocumentAccessPermissionExtensionPoints extensionPoints : exp) {
					customAccountList = extensionPoints.customizeExtraCreatableAccountList(apiBinder, creatableAccountList);
					if (customAccountList != null) {
						creatableAccountList = customAccountList;
					} else {
						creatableAccountList = new ArrayList<jp.co.fenritia.hibiki.api.common.account.Account>();
					}
				}
				AccountList customCreatorList = new AccountList();
				if (customAccountList != null) {
					for (jp.co.fenritia.hibiki.api.common.account.Account acc : customAccountList) {
						customCreatorList.add(acc.getId());
					}
				}
				// The last extension point's result, or an empty list if it returned null,
				// replaces the binder's creator list.
				binder.setDocumentCreatorList(customCreatorList);
			}
			return binder.getDocumentCreatorList();
		} catch (RoleException e) {
			log.error("failed to get document createable account list.", e);
			return new AccountList();
		}
	}

	private AccountList getDocumentRegAccount(DataRecord record) {
		AccountList result = new AccountList();

		// record is required: a null record throws IllegalArgumentException, which is not a
		// BinderException and so passes straight through getMember. The result holds only the
		// registering account's id.
		if (record != null) {
			result.add(record.getRegAccountId());
		} else {
			throw new IllegalArgumentException("record parameter must be set.");
		}

		return result;
	}

	private AccountList getDocumentUpdAccount(DataRecord record) {
		AccountList result = new AccountList();

		// Works like getDocumentRegAccount but returns the last updater's id.
		if (record != null) {
			result.add(record.getLastUpdAccountId());
		} else {
			throw new IllegalArgumentException("record parameter must be set.");
		}

		return result;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Role groups with the same role name are equal and share a hash code, so a map or set
		// keyed on these groups holds at most one group per role.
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
		// Type BinderAdmin gives "ROLE:BinderAdmin".
		return CLAZZ + ":" + type;
	}

}
