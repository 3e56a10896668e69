/*
 * Wraps an account object from the insuite account layer (the adaptee) and exposes its id, type,
 * status, name, group links and attributes. Real instances come from the package-private
 * constructor, which turns the adaptee's numeric type and status into the Type and Status enums.
 * Placeholder instances come from factory methods; they have no adaptee and hold an HbkMessage
 * describing a missing or failed account. User-only methods call throwExceptionIfNotUser first,
 * then query the adaptee and wrap the returned AccountList through createListFromAdapteeList or
 * its type-filtering variant. Related single accounts are fetched through
 * HbkAccountCache.getAccount, and many adaptee failures are logged and rethrown as
 * IllegalStateException.
 */
package jp.co.fenritia.hibiki.api.common.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.hibiki.api.common.HbkApiIncorrectUseException;
import jp.co.fenritia.hibiki.api.common.HbkMessage;
import jp.co.fenritia.hibiki.api.common.HbkMessageResouces;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance either wraps a non-null adaptee with errmsg null, or is a placeholder with a null
 * adaptee and a non-null errmsg; getName and getEmail pick their source by testing errmsg.
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the constructor and the exception helpers, which log a warning before throwing.
	 */
	private static Log log = LogFactory.getLog(Account.class);

	/**
	 *  アカウントのタイプ
	 */
	public enum Type {

		/**
		 * Each constant carries the integer code used by the adaptee; the codes are not contiguous
		 * (INVALID is 7, ADMIN is 9), so conversion matches on the code and never on ordinal().
		 */
		ABSTRACT(0),
		USER(1),
		ORGANIZATION(2),
		PROJECT(3),
		GRADE(4),
		ADMIN(9),
		INVALID(7);

		private int num = 0;

		private Type(int num) {
			this.num = num;
		}
		
		public int toInt() {
			return this.num;
		}
		
		/**
		 * Linear search of values() by stored code, overloading the enum's built-in
		 * valueOf(String); 9 gives ADMIN, while 5 matches nothing and throws
		 * HbkApiIncorrectUseException with the enum name and number as message arguments.
		 */
		public static Type valueOf(int num) {
			for (Type e: Type.values()) {
				if (e.num == num) {
					return e;
				}
			}
			throw new HbkApiIncorrectUseException("err.Account.CannotConvertNumberToEnum", "HbkApiCom", "Account.Type", Integer.toString(num));
		}

	};

	/**
	 * アカウントのステータス。
	 * 
	 * APIによって生成されるエラーアカウント等については独自の数字を振っている。
	 */
	public enum Status {
		/**
		 * The constructor converts adaptee.getStatus() through valueOf(int); NONEXISTENT and ERROR
		 * are also assigned directly by createNonexistentAccount and createErrorAccount.
		 */
		ACTIVE(0),
		RESTRICTED(1),
		SUPERUSER(5),
		DISABLED(8),
		
		//	API specific status
		NONEXISTENT(99),	//	存在しないアカウント
		ERROR(98),			//	存在はするが、本APIを使用するにあたってエラーが発生したアカウント
		;

		private int num = 0;

		private Status(int num) {
			this.num = num;
		}

		public int toInt() {
			return this.num;
		}
		
		/**
		 * Same code lookup as Type.valueOf(int); an unmatched code such as 2 throws rather than
		 * returning null.
		 */
		public static Status valueOf(int num) {
			for (Status e: Status.values()) {
				if (e.num == num) {
					return e;
				}
			}
			throw new HbkApiIncorrectUseException("err.Account.CannotConvertNumberToEnum", "HbkApiCom", "Account.Status", Integer.toString(num));
		}
	}

	/**
	 * 拡張属性のタイプ。
	 */
	public enum ExtType {
		/**
		 * getExtAttrInfo maps each value to an attribute key, array size, allowed index range and
		 * whether it applies to users or groups.
		 */
		USER_INFO,
		USER_PROF,
		GROUP_TEXT,
		GROUP_PULLDOWN,
		GROUP_CHECKBOX,
		GROUP_TEXTBOX
	}

	/**
	 * getSuperior uses BOTH to append the proxy list after the principal list.
	 */
	public enum SuperiorType {
		PRINCIPAL,
		PROXY,
		BOTH
	}

	/**
	 * Placeholders built by getPrimaryGroup and getRootAccount keep the id -1.
	 */
	private int id = -1;
	private HbkMessage errmsg = null;
	/**
	 * Placeholders keep this ABSTRACT type, because the factory methods set only id, errmsg and
	 * status.
	 */
	private Type type = Type.ABSTRACT;
	private Status status = Status.DISABLED;
	/**
	 * Null only for placeholder accounts, which are built through the private no-argument
	 * constructor.
	 */
	private jp.co.fenritia.insuite.common.account.Account adaptee = null;

	/**
	 * Used only by the factory methods, so adaptee stays null and errmsg is set afterwards.
	 */
	private Account() {
	}

	/**
	 * A null adaptee is logged and rejected; an unknown type or status code makes valueOf throw,
	 * so no Account is produced for that adaptee.
	 */
	Account(jp.co.fenritia.insuite.common.account.Account adaptee) {
		if (adaptee == null) {
			String msg = "The argument 'adaptee' is null, so cannot construct an Account object.";
			IllegalArgumentException e = new IllegalArgumentException(msg);
			log.warn(msg);
			throw e;
		}
		id = adaptee.getId();
		errmsg = null;
		type = Type.valueOf(adaptee.getType());
		status = Status.valueOf(adaptee.getStatus());
		this.adaptee = adaptee;
	}
	
	/**
	 * Wraps entries in list order; because every entry goes through the constructor, one unknown
	 * type or status code aborts the whole list.
	 */
	private static List<Account> createListFromAdapteeList(AccountList adapteeList) {
		List<Account> result = new ArrayList<Account>();
		for (jp.co.fenritia.insuite.common.account.Account adaptee: adapteeList.getObjectList()) {
			Account account = new Account(adaptee);
			result.add(account);
		}
		return result;
	}

	/**
	 * The placeholder's name becomes the resolved message for this key with the id as argument,
	 * and isValid() returns false for it.
	 */
	static Account createNonexistentAccount(int accountId) {
		Account account = new Account();
		account.id = accountId;
		account.errmsg = HbkMessage.create("err.Account.NonexistentAccountName", "HbkApiCom", Integer.toString(accountId));
		account.status = Status.NONEXISTENT;
		
		return account;
	}

	/**
	 * The message takes both the id and e.getMessage(), so e must be non-null.
	 */
	static Account createErrorAccount(int accountId, Throwable e) {
		Account account = new Account();
		account.id = accountId;
		account.errmsg = HbkMessage.create("err.Account.ErrorAccountName", "HbkApiCom", Integer.toString(accountId), e.getMessage());
		account.status = Status.ERROR;
		
		return account;
	}
	
	/**
	 * アカウントの状態が、正常かどうか調べる。AccountAPIから得られるアカウントの
	 * 状態が、存在しないものやエラーのものだった場合、そのアカウントを使用すると
	 * エラーが発生するおそれがあるため、事前のチェックに使用する。
	 * @return 正常ならtrue。存在しないか、エラーアカウントの場合falseを返す。
	 */
	public boolean isValid() {
		// Only NONEXISTENT and ERROR are invalid; DISABLED and RESTRICTED accounts still pass, and
		// the user checks then accept them.
		boolean isValid = true;
		
		switch(this.status) {
		case NONEXISTENT:
		case ERROR:
			isValid = false;
		}
		
		return isValid;
	}

	/**
	 * アカウントIDを返す
	 * @return アカウントID
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * アカウント名を返す。
	 * 
	 * @return アカウント名
	 */
	public String getName() {
		if (this.errmsg == null) {
			if (this.adaptee == null) {
				throw new IllegalStateException("Cannot getName(), because this.adaptee is null! this:" + this.toString());
			}
			return this.adaptee.getName();
		} else {
			// For placeholders the name is the message text resolved through the
			// HbkMessageResouces singleton.
			return HbkMessageResouces.getInstance().get(errmsg);
		}
	}

	/**
	 * アカウント名を指定したロケールで返す。
	 * 
	 * @param locale 指定するロケール
	 * @return アカウント名
	 */
	public String getName(Locale locale) {
		if (this.errmsg == null) {
			if (this.adaptee == null) {
				throw new IllegalStateException("Cannot getName(locale), because this.adaptee is null! this:" + this.toString());
			}
			return this.adaptee.getName(locale);
		} else {
			return HbkMessageResouces.getInstance().get(locale, errmsg);
		}
	}

	/**
	 * A placeholder returns its error message text here, the same as getName(), not an address.
	 */
	public String getEmail() {
		if (this.errmsg == null) {
			if (this.adaptee == null) {
				throw new IllegalStateException("Cannot getName(), because this.adaptee is null! this:" + this.toString());
			}
			return this.adaptee.getEmail();
		} else {
			return HbkMessageResouces.getInstance().get(errmsg);
		}
	}

	/**
	 * ユーザーのログインIDを返す。
	 * 
	 * @return ログインID
	 */
	public String getLoginId() {
		// The user check guarantees a valid USER, so adaptee is non-null on the next line.
		this.throwExceptionIfNotUser("getLoginId()");

		return this.adaptee.getLoginId();
	}

	/**
	 * ユーザーに所属するメイン組織のアカウントIDを返す。
	 * 
	 * @return メイン組織のアカウントID。所属なしの場合0。
	 * @throws HbkApiIncorrectUseException 当メソッドがユーザー種別以外のアカウントで
			呼ばれた場合。または、APIの運用によってアカウントに異常が発生した場合。
	 */
	public int getPrimaryGroupId() throws HbkApiIncorrectUseException {
		this.throwExceptionIfNotUser("getPrimaryGroupId()");

		try {
			// Any adaptee failure is logged and rethrown as IllegalStateException, without the
			// original as cause.
			return this.adaptee.getPrimaryAssignedAccount();
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getPrimaryGroupId()");
		}
	}

	/**
	 * ユーザーに所属するメイン組織のアカウントオブジェクトを返す。
	 * ただし、getPrimaryGroupId()の返したIDを元にアカウントキャッシュを検索し返すため、対象が
	 * 存在しない場合やエラーだった場合は、その情報を保持したアカウントオブジェクトを返す。
	 * 
	 * @return メイン組織のアカウントオブジェクト。
	 */
	public Account getPrimaryGroup() {
		// HbkApiIncorrectUseException is caught by this block too, so a non-user caller or any
		// lookup failure yields an error account with id -1 instead of an exception.
		try {
			this.throwExceptionIfNotUser("getPrimaryGroup()");
			int gid = this.getPrimaryGroupId();
			return HbkAccountCache.getCache().getAccount(gid);
		} catch (Exception e) {
			return createErrorAccount(-1, e);
		}
	}
	
	/**
	 * Every entry is constructed before the filter, so an unconvertible code still fails even if
	 * that entry would be dropped.
	 */
	private static List<Account> createListFromAdapteeListWithTypeFilter(AccountList adapteeList, Type type) {
		List<Account> result = new ArrayList<Account>();
		for (jp.co.fenritia.insuite.common.account.Account adaptee: adapteeList.getObjectList()) {
			Account account = new Account(adaptee);
			if (account.getType() == type) {
				result.add(account);
			}
		}
		return result;
	}

	/**
	 * ユーザーに所属する組織のリストを返す。
	 * 
	 * @return ユーザーに所属する組織のリスト
	 */
	public List<Account> getGroupList() {
		try {
			this.throwExceptionIfNotUser("getGroupList()");
			// Only ORGANIZATION entries are kept; getGradeList makes the same call and keeps GRADE
			// entries instead.
			AccountList adapteeGroupList = this.adaptee.getSuperordinateAccountList(1);
			return createListFromAdapteeListWithTypeFilter(adapteeGroupList, Account.Type.ORGANIZATION);
		} catch (Exception e) {
			// This also catches the not-user HbkApiIncorrectUseException, so callers see
			// IllegalStateException for a non-user account.
			throw createExceptionBecauseOfErrorOccurred(e, "getGroupList()");
		}
	}

	/**
	 * ユーザーに所属する、メイン組織以外の組織のリストを返す。
	 * 
	 * @return セカンド組織リスト
	 */
	public List<Account> getSecondaryGroupList() {
		try {
			this.throwExceptionIfNotUser("getSecondaryGroupList()");
			// getGroupList builds a fresh ArrayList, so removing from it changes nothing shared.
			List<Account> secondaryGroupList = this.getGroupList();

			final int primaryId = this.getPrimaryGroupId();

			// Removes the first group whose id equals the primary id and stops right after, so
			// iteration never continues on the modified list; groups 10, 20, 30 with primary 20
			// give 10, 30, and a primary of 0 leaves the list unchanged.
			for (Account group: secondaryGroupList) {
				if (group.getId() == primaryId) {
					secondaryGroupList.remove(group);
					break;
				}
			}
			return secondaryGroupList;
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getSecondaryGroupList()");
		}
	}
	
	/**
	 * 所属するプロジェクトのリストを返す。
	 * 
	 * @return ユーザーに所属するプロジェクトのリスト
	 */
	public List<Account> getProjectList() {
		try {
			this.throwExceptionIfNotUser("getProjectList()");
			// Unlike getGroupList this asks the adaptee with argument 0 and keeps PROJECT entries.
			AccountList adapteeGroupList = this.adaptee.getSuperordinateAccountList(0);
			return createListFromAdapteeListWithTypeFilter(adapteeGroupList, Account.Type.PROJECT);
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getProjectList()");
		}
	}

	/**
	 * 所属する等級のリストを返す。
	 * 
	 * @return ユーザーに所属する等級のリスト
	 */
	public List<Account> getGradeList() {
		try {
			this.throwExceptionIfNotUser("getGradeList()");
			AccountList adapteeGroupList = this.adaptee.getSuperordinateAccountList(1);
			return createListFromAdapteeListWithTypeFilter(adapteeGroupList, Account.Type.GRADE);
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getGradeList()");
		}
	}

	/**
	 * ルートアカウントを返す。
	 *
	 * @return ルートアカウント。
	 */
	public Account getRootAccount() {
		try {
			return HbkAccountCache.getCache().getAccount(this.adaptee.getRootAccount());
		} catch (Exception e) {
			return createErrorAccount(-1, e);
		}
	}

	/**
	 * アカウントの種別を返す。
	 * 
	 * @return アカウントの種別
	 */
	public Type getType() {
		return this.type;
	}

	/**
	 * アカウントの状態を返す。
	 * 
	 * @return アカウントの状態
	 */
	public Status getStatus() {
		return this.status;
	}

	/**
	 * ユーザーかどうかを返す。
	 * 
	 * @return ユーザーかどうか
	 */
	public boolean isUser() {
		// Only USER counts; ADMIN accounts are not users here.
		boolean isUser = false;

		switch (this.getType()) {
			case USER: isUser = true; break;
			default: isUser =  false; break;
		}
		return isUser;
	}

	/**
	 * グループかどうかを返す。
	 * 
	 * @return グループかどうか
	 */
	public boolean isGroup() {
		// GRADE, ORGANIZATION and PROJECT count as groups; USER, ADMIN, ABSTRACT and INVALID do
		// not.
		boolean isGroup = false;

		switch (this.getType()) {
			case GRADE:
			case ORGANIZATION:
			case PROJECT:
				isGroup = true;
				break;
		}
		return isGroup;
	}

	/**
	 * グループに所属するメンバーのリストを返す。
	 * 
	 * @return グループに所属するメンバーのリスト
	 */
	public List<Account> getMemberList() {
		// Only USER short-circuits; every other type, ADMIN included, asks the adaptee, and
		// members are returned without type filtering.
		if (this.getType() == Account.Type.USER) {
			return new ArrayList<Account>();
		}

		try {
			AccountList adapteeGroupList = this.adaptee.getSubordinateAccountList(1);
			return createListFromAdapteeList(adapteeGroupList);
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getMemberList()");
		}
	}

	/**
	 * グループのオーナーリストを返す。
	 * 
	 * @return グループのオーナーリスト
	 */
	public List<Account> getOwnerList() {
		if (this.getType() == Account.Type.USER) {
			return new ArrayList<Account>();
		}

		try {
			AccountList adapteeGroupList = this.adaptee.getMyAdministrators();
			return createListFromAdapteeList(adapteeGroupList);
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getOwnerList()");
		}
	}

	/**
	 * 下位階層（組織配下の組織）のリストを返す。
	 * 
	 * @param depth 取得する階層の深さ。
	 * @return 下位階層の組織リスト
	 */
	public List<Account> getSubordinateGroupList(int depth) {
		// Only ORGANIZATION accounts query the adaptee; depth is passed through unchanged, and the
		// no-argument overload passes 0.
		if (this.getType() != Account.Type.ORGANIZATION) {
			//	組織以外は下位階層の組織を持たない。
			return new ArrayList<Account>();
		}

		try {
			AccountList adapteeGroupList = this.adaptee.getSubordinateGroupAccountList(depth);
			return createListFromAdapteeList(adapteeGroupList);
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getSubordinateGroupList(depth)");
		}
	}

	/**
	 * 下位階層（組織配下の組織）のリストを返す。
	 * 階層の指定には0を渡す。
	 * 
	 * @return 下位階層の組織リスト
	 */
	public List<Account> getSubordinateGroupList() {
		return this.getSubordinateGroupList(0);
	}

	/**
	 * 下位組織に所属するユーザーのリストを返す。
	 * 
	 * @param depth 取得する階層の深さ。
	 * @return 下位組織に所属するユーザーのリスト
	 */
	public List<Account> getSubordinateUserList(int depth) {
		if (this.getType() != Account.Type.ORGANIZATION) {
			//	組織以外は下位階層の組織を持たない。
			return new ArrayList<Account>();
		}

		try {
			AccountList adapteeGroupList = this.adaptee.getSubordinateUserAccountList(depth);
			return createListFromAdapteeList(adapteeGroupList);
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getSubordinateUserList(depth)");
		}
	}

	/**
	 * 下位組織に所属するユーザーのリストを返す。
	 * 階層の指定には0を渡す。
	 * 
	 * @return 下位組織に所属するユーザーのリスト
	 */
	public List<Account> getSubordinateUserList() {
		return this.getSubordinateUserList(0);
	}

	/**
	 * 上位階層（組織）のリストを取得する。
	 * 
	 * @param depth 階層の指定。1を指定すると親組織のみを、2を指定すると祖父組織までを取得する。
	 * 0以下を指定すると全て取得する。
	 * @return 上位組織リスト
	 */
	public List<Account> getSuperordinateGroupList(int depth) {
		// Only ORGANIZATION accounts walk upward; any other type gets an empty list.
		if (this.getType() != Account.Type.ORGANIZATION) {
			//	組織以外は上位階層の組織を取得しない。
			return new ArrayList<Account>();
		}

		try {
			List<Account> list = new ArrayList<Account>();
			int parentId = this.adaptee.getPrimaryAssignedAccount();

			Account parent = null;
			// Follows primary-assigned ids until id 0 or depth levels; with chain A to B to C to D
			// and depth 2 the result is B, C, while depth 0 or less collects B, C, D.
			for (int level=0; ((level < depth) || (depth <= 0)) && (parentId != 0); level++) {
				parent = HbkAccountCache.getCache().getAccount(parentId);
				list.add(parent);
				// Reads the parent's adaptee, so a parent id that resolves to a placeholder fails
				// here and is reported as IllegalStateException.
				parentId = parent.adaptee.getPrimaryAssignedAccount();
			}

			return list;
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getSuperordinateGroupList(" + depth + ")");
		}
	}

	/**
	 * 上位階層（組織）のリストを取得する。
	 * 階層の指定は無く、全て取得する。
	 * 
	 * @return 上位組織リスト
	 */
	public List<Account> getSuperordinateGroupList() {
		return this.getSuperordinateGroupList(0);
	}

	/**
	 * 自分の上長のリストを返す。
	 * 
	 * @return 上長リスト
	 */
	public List<Account> getSuperior() {
		// Defaults to PRINCIPAL, so proxy superiors are left out.
		return this.getSuperior(Account.SuperiorType.PRINCIPAL);
	}

	/**
	 * 代理権限を含む上長のリストを返す。
	 * 
	 * @param type 取得する上長の種別
	 * @return 上長のリスト
	 */
	public List<Account> getSuperior(Account.SuperiorType type) {
		AccountList accounts;

		// There is no type check or try block, so adaptee failures reach the caller unwrapped;
		// BOTH adds the proxy list to the principal AccountList before wrapping.
		if (type == Account.SuperiorType.BOTH) {
 			accounts = this.adaptee.getSuperior(jp.co.fenritia.insuite.common.account.Account.SuperiorType.PRINCIPAL);
 			accounts.addAll(this.adaptee.getSuperior(jp.co.fenritia.insuite.common.account.Account.SuperiorType.PROXY));
 		} else if (type == Account.SuperiorType.PRINCIPAL) {
 			accounts = this.adaptee.getSuperior(jp.co.fenritia.insuite.common.account.Account.SuperiorType.PRINCIPAL);
 		} else {
 			accounts = this.adaptee.getSuperior(jp.co.fenritia.insuite.common.account.Account.SuperiorType.PROXY);
 		}

		return createListFromAdapteeList(accounts);
	}

	/**
	 * Returns rather than throws, so callers write throw
	 * createExceptionBecauseOfErrorOccurred(...) and the compiler treats the branch as ending; the
	 * cause is only logged, not chained.
	 */
	private IllegalStateException createExceptionBecauseOfErrorOccurred(Exception e, String method) {
		String msg = method + " failed because of an error occurred. error:" + e.getMessage();
		log.warn(msg, e);
		return new IllegalStateException(msg);
	}

	/**
	 * Passes only a valid USER; placeholders fail via isValid() and real non-users via isUser(),
	 * and the exception is logged before being thrown.
	 */
	private void throwExceptionIfNotUser(String method) throws HbkApiIncorrectUseException {
		if (this.isValid() && this.isUser()) {
			return;
		} else {
			HbkApiIncorrectUseException e = new HbkApiIncorrectUseException("err.Account.NotUserErrMsg", "HbkApiCom", this.toString(), method);
			log.warn(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * getExtAttributes uses this for the group ExtTypes; it passes GRADE, ORGANIZATION or PROJECT
	 * accounts with a valid status.
	 */
	private void throwExceptionIfNotGroup(String method) throws HbkApiIncorrectUseException {
		if (this.isValid() && this.isGroup()) {
			return;
		} else {
			HbkApiIncorrectUseException e = new HbkApiIncorrectUseException("err.Account.NotGroupErrMsg", "HbkApiCom", this.toString(), method);
			log.warn(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * ユーザー情報属性値を取得する。
	 * 
	 * @param num 取得する属性値の番号。
	 * @return ユーザー情報属性値
	 * @throws HbkApiIncorrectUseException 当メソッドがユーザー種別以外のアカウントで
			呼ばれた場合。または、numが1から10の範囲外だった場合。または、APIの運用
			によってアカウントに異常が発生した場合。
	 */
	public String getUserInfo(int num) {
		// The range check inside getExtAttributes limits num to 1..10, so num - 1 is 0..9; num 3
		// reads attributes[2].
		String attributes[] = getExtAttributes(ExtType.USER_INFO, "getUserInfo", true, num);

		return attributes[num - 1];
	}

	/**
	 * 拡張ユーザー・グループ属性値を取得する。
	 * 
	 * @param extType 拡張属性のタイプ。
	 * @return 拡張属性値の配列。
	 * @throws HbkApiIncorrectUseException 当メソッドがユーザー、グループに対して
			不適切な拡張属性種別で呼ばれた場合。または、APIの運用によってアカウント
			に異常が発生した場合。
	 */
	public String[] getExtAttributes(Account.ExtType extType) throws HbkApiIncorrectUseException {
		// useNum false skips the index range check and returns the whole array.
		return getExtAttributes(extType, "getExtAttributes", false, 0);
	}

	/**
	 * AttrType
	 *
	 * ユーザーに保存されているAccountEntryから取得するフィールドを指定する列挙子。
	 */
	public enum AttrType {
		TITLE,
		TEL1,
		TEL2,
		TEL3,
		FAX1,
		FAX2,
		KEITAI,
		KEITAI_MAIL,
		PMAIL1,		//	メールアドレス
		PMAIL2,		//	メールアドレス
		ZIP,
		STATE,
		URL,
		EMP_ID,
		L_COUNTRY,
		L_ADDRESS,
		TITLE_NAME;
	}

	/**
	 * ユーザーに保存されているAccountEntryに指定した属性値を取得する。
	 * String以外の属性値は文字列に変換して返す。
	 * 
	 * @param name ユーザーに保存されているAccountEntryの属性名。
	 * @return 属性値
	 * @throws HbkApiIncorrectUseException 当メソッドがユーザー種別以外のアカウントで
			呼ばれた場合。または、nameがnullの場合。
	 */
	public String getAttribute(Account.AttrType name) throws HbkApiIncorrectUseException {
		// The user check runs before the null check, so a non-user called with null gets the
		// not-user error rather than AttrTypeIsNull.
		this.throwExceptionIfNotUser("getAttribute(\"" + name + "\")");

		if (name == null) {
			throw new HbkApiIncorrectUseException("err.Account.AttrTypeIsNull", "HbkApiCom");
		}
		
		//	EMP_IDの属性名は"employeeNumber"、それ以外は定数名を小文字にしたもの。
		String attrName;
		// Other names are lowercased constant names: KEITAI_MAIL becomes keitai_mail and L_COUNTRY
		// becomes l_country.
		if (name.equals(AttrType.EMP_ID)) {
			attrName = "employeeNumber";
		} else {
			attrName = name.name().toLowerCase();
		}
		
		Object value;
		try {
			value = this.adaptee.getAttribute(attrName);
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getAttribute(\"" + name + "\")");
		}

		// A null value stays null; any other non-String value is returned as its toString().
		if (value == null || value instanceof String) {
			return (String)value;
		} else {
			return value.toString();
		}
	}

	//
	//	private methods
	//
	private String[] getExtAttributes(ExtType extType, String method, boolean useNum, int num) throws HbkApiIncorrectUseException {
		//	extTypeに対応する属性情報を取得。
		ExtAttrInfo extAttrInfo = getExtAttrInfo(extType);

		//	指定したnumが範囲内か調べる。
		if (useNum) {
			// The range check runs before the user or group check, so a bad index is reported
			// first; USER_INFO rejects 0 and 11, and GROUP_TEXT accepts 19 but rejects 20.
			if ((num < extAttrInfo.min) || (extAttrInfo.max < num)) {
				throw new HbkApiIncorrectUseException("err.Account.ExtNumIsOutOfRange", "HbkApiCom", extType.toString(), Integer.toString(num), Integer.toString(extAttrInfo.min), Integer.toString(extAttrInfo.max));
			}
		}

		// forUser chooses which kind of account may read this ExtType.
		if (extAttrInfo.forUser) {
			this.throwExceptionIfNotUser(method + "(" + extType.toString() + ")");
		} else {
			this.throwExceptionIfNotGroup(method + "(" + extType.toString() + ")");
		}

		try {
			// A value that is not a String[] raises ClassCastException, which is logged at error
			// level and rethrown with the cause chained.
			String[] attrs = (String[])adaptee.getAttribute(extAttrInfo.attrKey);
			// A missing value gives an array of size null entries, so index-based callers such as
			// getUserInfo still get an in-range slot.
			if (attrs != null) {
				return attrs;
			} else {
				//	nullの場合は、要素が空の配列を返す。
				return new String[extAttrInfo.size];
			}
		} catch (Exception e) {
			String msg = method + "(" + extType.toString() + ") failed!";
			log.error(msg, e);
			throw new IllegalStateException(msg, e);
		}
	}

	/**
	 * Package-private so HbkAccountCache reuses the same ranges; user types are 1-based (min 1,
	 * max 10) and group types 0-based (max is size minus 1).
	 */
	static class ExtAttrInfo {
		String attrKey;
		int size;
		int min;
		int max;
		boolean forUser;
	}

	/**
	 * Builds a new ExtAttrInfo on each call; a null extType makes the enum switch throw
	 * NullPointerException.
	 */
	static ExtAttrInfo getExtAttrInfo(ExtType extType) {
		ExtAttrInfo info = new ExtAttrInfo();

		switch (extType) {
		case USER_INFO:  info.attrKey = "info";     info.size = 10; info.min = 1; info.max = 10; info.forUser = true;  break;
		case USER_PROF:  info.attrKey = "prof";     info.size = 10; info.min = 1; info.max = 10; info.forUser = true;  break;
		case GROUP_TEXT: info.attrKey = "text";     info.size = 20; info.min = 0; info.max = 19; info.forUser = false; break;
		case GROUP_PULLDOWN: info.attrKey = "opt";  info.size = 10; info.min = 0; info.max =  9; info.forUser = false; break;
		case GROUP_CHECKBOX: info.attrKey = "check"; info.size = 10; info.min = 0; info.max =  9; info.forUser = false; break;
		case GROUP_TEXTBOX:  info.attrKey = "textarea"; info.size = 10; info.min = 0; info.max =  9; info.forUser = false; break;
		default: throw new IllegalArgumentException("This ExtType(" + extType + ") is unknown!");
		}
		return info;
	}
	

	/**
	 *	エラーメッセージを返す。エラーでない場合はnull。
	 */
	public HbkMessage getErrorMessage(){
		// Null for accounts built from an adaptee; set only by the factory methods.
		return this.errmsg;
	}

	/**
	 * 内包するAccountオブジェクトを返す。この内包Accountオブジェクトは直接使用しない方が良い。
	 * 
	 * @return 内包するAccountオブジェクト
	 */
	jp.co.fenritia.insuite.common.account.Account getAdaptee() {
		return this.adaptee;
	}

	@Override
	public String toString() {
		// Used in the messages of the user and group checks and of getName, so it must not depend
		// on adaptee being non-null.
		return "Account{id:" + id + ", type:" + type + ", status:" + status + ", adaptee:" + adaptee + ", errmsg:" + errmsg + "}";
	}

	/**
	 * ユーザー自身と所属組織およびその上位組織に割り当てられたプロジェクトのうち、
	 * ユーザーが所属しているものを返す。
	 * 
	 * @param depth 辿る上位組織の階層数。0以下の場合は空のリストを返す。
	 * @return プロジェクトの一覧
	 */
	public List<Account> getProjectList(int depth) {
		// Collects candidate accounts (the user, each direct group and up to depth levels of that
		// group's primary ancestors), then returns the user's direct projects followed by projects
		// assigned to any candidate that the user is also assigned to.
		try {
			this.throwExceptionIfNotUser("getDirectProjectList(depth)");
			if (depth <= 0) {
				return new ArrayList<Account>(0);
			}

			List<Account> superGroupList = new ArrayList<Account>();
			List<Integer> idList = new ArrayList<Integer>();

			// ユーザーが直接所属するプロジェクトを取得。
			int parentId = 0;
			// Projects from this argument-1 list form the initial result, and their ids seed
			// idList, which keeps each project only once.
			AccountList adapteeGroupList = this.adaptee.getSuperordinateAccountList(1);
			superGroupList.add(this);
			List<Account> result = createListFromAdapteeListWithTypeFilter(adapteeGroupList, Account.Type.PROJECT);
			for (Account account : result) {
				idList.add(account.getId());
			}

			// 所属組織とその上位組織をdepth階層分集める。
			List<Account> groupList = this.getGroupList();
			for (Account group : groupList) {
				parentId = group.getId();
				Account parent = null;
				// The group itself counts as level 0, so depth 1 adds only the direct group and
				// depth 2 also adds its primary parent.
				for (int level=0; ((level < depth) || (depth <= 0)) && (parentId != 0); level++) {
					parent = HbkAccountCache.getCache().getAccount(parentId);
					if (parent == null) {
						break;
					}
					superGroupList.add(parent);
					parentId = parent.adaptee.getPrimaryAssignedAccount();
				}
			}

			adapteeGroupList = null;
			boolean isEnrolled = false;
			AccountList assignedList = this.adaptee.getSuperordinateAccountList(0);
			// Ids from the argument-0 superordinate list form the enrolment set that each
			// candidate project is checked against.
			List<Account> assignedProjectList = createListFromAdapteeListWithTypeFilter(assignedList, Account.Type.PROJECT);
			List<Integer> assignedProjectIdList =  new ArrayList<Integer>();
			for (Account assigned : assignedProjectList) {
				assignedProjectIdList.add(assigned.getId());
			}

			for (Account superGroup : superGroupList) {
				// Reads each candidate's adaptee, so a placeholder candidate fails here and is
				// reported as IllegalStateException.
				adapteeGroupList = superGroup.adaptee.getAssignedProject();
				for (jp.co.fenritia.insuite.common.account.Account adaptee : adapteeGroupList.getObjectList()) {
					Account account = new Account(adaptee);
					if (account == null) {
						continue;
					}
					isEnrolled = false;
					for (int assignedProjectId : assignedProjectIdList) {
						if (assignedProjectId == account.getId()) {
							isEnrolled = true;
							break;
						}
					}
					// A project assigned at several levels is added once, in the order candidates
					// were collected.
					if (account.getType() == Account.Type.PROJECT && !idList.contains(account.getId()) && isEnrolled) {
						result.add(account);
						idList.add(account.getId());
					}
				}
			}

			return result;
		} catch (Exception e) {
			throw createExceptionBecauseOfErrorOccurred(e, "getDirectProjectList()");
		}
	}
}
