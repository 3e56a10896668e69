/*
 * Holds an account-based document-list filter: selected account IDs, a method string (OR by
 * default) and option tokens. parseHttpParameters and parseRecordElement load this state from a
 * request or from XML, and marshalize writes it back. Both load paths drop invalidated accounts
 * unless the CAB showInvalidAccount setting is something other than "none". Subclasses call
 * getAllSelectedAccountList to combine the stored accounts with the members of the option
 * expression. That list is then widened by subordinate or login-user accounts as seen by the
 * requesting account.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import java.util.List;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 文書一覧のフィルタ機能で、アカウントの一覧を取得して処理を構成する抽象クラスです。 
 *
 *
 */
public abstract class AbstractFilterRecordAccountList extends DataFilterRecordImpl {

	/** LOG */
	private static Log log = LogFactory.getLog(AbstractFilterRecordAccountList.class);

	/** エレメントOPTIONS */
	private static final String ELM_OPTIONS = "options";
	/** エレメントACCOUNTS */
	private static final String ELM_ACCOUNTS = "accounts";
	/** エレメントMETHOD */
	private static final String ELM_METHOD = "method";

	/**
	 * アカウントリスト展開スコープ
	 * 
	 */
	public enum AccountListExpandScope {
		/** アカウントリストの下位すべて */
		SUB,
		/** アカウントリストの下位一段階 */
		ONE,
		/** アカウントリストのみ */
		BASE;
	}

	/** アカウントの指定方法(OR or AND) */
	protected String method = "OR";
	/** アカウントリスト */
	protected AccountList accountList = new AccountList();
	/** 絞り込みオプション */
	protected List<String> options;

	/**
	 * アカウントリストを取得します。 
	 * 
	 * @return アカウントリスト 
	 */
	public AccountList getAccountList() {
		// Returns the live list; changes made through it affect the filter.
		return accountList;
	}

	/**
	 * アカウントIDを追加します。 
	 * 
	 * @param idStr アカウントID 
	 */
	public void addAccountId(String idStr) {
		try {
			// A non-numeric string is silently ignored and nothing is added.
			int id = Integer.parseInt(idStr);
			accountList.add(id);
		} catch(NumberFormatException e) {
		}
	}

	/**
	 * アカウントIDを追加します。 
	 * 
	 * @param id アカウントID 
	 */
	public void addAccountId(int id) {
		accountList.add(id);
	}

	/**
	 * アカウントリストを初期化します。 
	 */
	public void clear() {
		// Only the accounts are cleared; method and options keep their values.
		accountList.clear();
	}

	/**
	 * アカウントIDからアカウントリストに含まれているかを判定します。 
	 * 
	 * @param id アカウントID
	 * @return true:含まれているfalse:含まれていない
	 */
	public boolean isSelected(int id) {
		return accountList.contains(id);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param cabinet スマートキャビネット
	 */
	protected AbstractFilterRecordAccountList(SmartCabinet cabinet) {
		super(cabinet);
	}

	/** {@inheritDoc} */
	@Override
	public boolean parseHttpParameters(HttpFormParameters param, ActionMessages messages, boolean required) {

		int id = this.getId();
		String paramName = String.valueOf(id);
		// Parameter names come from the record ID, or from the key when the ID is 0. For example,
		// ID 12 reads "12_options" and "filter_12", and key "delAccount" reads
		// "delAccount_options".
		if (id == 0) paramName = this.getKey();

		// Options are replaced on every parse; when the parameter is absent they become null.
		String[] optionsArray = param.getParameterValues(paramName + "_options");
		if (optionsArray != null) {
			this.options = ArrayUtil.asList(optionsArray);
		}
		else {
			this.options = null;
		}

		String[] strMidArray = param.getParameterValues("filter_"+paramName);
		// Accounts are cleared even when the parameter is absent, so a missing parameter leaves an
		// empty selection.
		accountList.clear();
		if (strMidArray != null) {

        	  boolean useStrictAccount = true;
              // Strict mode, which drops invalidated accounts, applies only when the setting is
              // exactly "none". The setting must be non-null, because equals is called on it.
              if (CAB.getInstance().getShowInvalidAccount().equals("none")) {
                  useStrictAccount = true;     // 厳密にチェックを実施
              } else {
                  useStrictAccount = false;     // 厳密にチェックを実施しない
                  
              }
            
			for (String element : strMidArray) {
				try {
					int accountId = Integer.parseInt(element);
					// Duplicate IDs in the request are added only once.
					if (!accountList.contains(accountId)) {
						// 無効なアカウントは除外する
                        Account a = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
						// An invalidated account is kept only outside strict mode; any other
						// account is added as returned.
						if (a != null && a.getType() == Acct.TYPE_INVALIDATE) {
						    if (!useStrictAccount) {
                                accountList.add(a);
						    }
						}
						else {
                            accountList.add(a);
						}
					}
				} catch (Exception e) {
					// A bad element, such as a non-numeric ID, is logged and skipped, and the loop
					// goes on.
					log.error(e.getMessage(), e);
				}
			}
		}
		// Validation fails only when the filter is required and neither options nor accounts were
		// chosen. The message is added once per id+"_accounts" key, even if parsing is repeated.
		if ((options == null || options.size() == 0) && accountList.isEmpty() && required) {
			if (messages != null && messages.size(id+"_accounts")==0) {
				messages.add(id+"_accounts", new ActionMessage("EditFilter.message.optionsMustBeSelect"));
			}
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public Element marshalize(Document dom) throws SmartCabinetException {

		// The base class builds the record element; method, options and accounts are appended to
		// it as child elements.
		Element elm = super.marshalize(dom);

		if (method != null) {
			Element elmMethod = dom.createElement(AbstractFilterRecordAccountList.ELM_METHOD);
			XmlTools.setTextContent(elmMethod, method);
			elm.appendChild(elmMethod);
		}

		// An empty option list is not written, so reading the XML back leaves options as they
		// were.
		if (options != null && options.size()>0) {
			Element elmOptions = dom.createElement(AbstractFilterRecordAccountList.ELM_OPTIONS);
			XmlTools.setTextContent(elmOptions, ArrayUtil.asTokenString(options,","));
			elm.appendChild(elmOptions);
		}

		if (accountList != null) {
			Element elmAccounts = dom.createElement(AbstractFilterRecordAccountList.ELM_ACCOUNTS);
			// The account list's toString output becomes the accounts text, which
			// parseRecordElement later passes to the AccountList(String) constructor.
			XmlTools.setTextContent(elmAccounts, accountList.toString());
			elm.appendChild(elmAccounts);
		}

		return elm;
	}

	/** {@inheritDoc} */
	@Override
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet) throws SmartCabinetException {

		super.parseRecordElement(elmRecord, cabinet);
		NodeList nodeList = elmRecord.getChildNodes();

   	      // Same strictness rule as in parseHttpParameters, evaluated once per parse.
   	      boolean useStrictAccount = true;
          if (CAB.getInstance().getShowInvalidAccount().equals("none")) {
              useStrictAccount = true;     // 厳密にチェックを実施
          } else {
              useStrictAccount = false;     // 厳密にチェックを実施しない
              
          }

		for (int i=0; i<nodeList.getLength(); i++) {

			Node node = nodeList.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (AbstractFilterRecordAccountList.ELM_ACCOUNTS.equals(node.getNodeName())) {
					String commaSeparatedList = XmlTools.getTextContent(node);
					if (commaSeparatedList != null) {
						// Current accounts are replaced only when an accounts element with text
						// exists. In strict mode the parsed list is first purged of invalid
						// accounts.
						this.clear();
						AccountList acList = new AccountList(commaSeparatedList);
						if (useStrictAccount) {
						  acList.purgeInvalidAccountStrict();
						}
						accountList.merge(acList); 
					}
				}
				else if (AbstractFilterRecordAccountList.ELM_METHOD.equals(node.getNodeName())) {
					this.method = XmlTools.getTextContent(node);
				}
				else if (AbstractFilterRecordAccountList.ELM_OPTIONS.equals(node.getNodeName())) {
					// For empty text, split returns one empty string, so options becomes a
					// one-element list.
					String[] optionsArray = XmlTools.getTextContent(node).split(",");
					if (optionsArray != null && optionsArray.length > 0) {
						this.options = ArrayUtil.asList(optionsArray);
					}
				}
			}
		}
	}

	/**
	 * 絞り込み方法を取得します。 
	 * 
	 * @return 絞り込み方法 
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * 絞り込み方法を設定します。 
	 * 
	 * @param method 絞り込み方法 
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * 絞り込みオプション
	 * 
	 * @return 絞り込みオプション
	 */
	public List<String> getOptions() {
		return options;
	}

	/**
	 * 選択されたアカウントリストを取得します。 
	 * 
	 * @param session セッション 
	 * @param parser 表現式
	 * @return 選択されたアカウントリスト 
	 */
	protected AccountList getAllSelectedAccountList(Session session, GroupExpressionParser parser) {
		// Defaults to the widest expansion, SUB.
		return getAllSelectedAccountList(session, parser, AccountListExpandScope.SUB);
	}

	/**
	 * 選択されたアカウントリストを取得します。 
	 * 
	 * @param session セッション 
	 * @param parser 表現式
	 * @param expand true:すべて展開する false:展開しない
	 * @return 選択されたアカウントリスト 
	 */
	protected AccountList getAllSelectedAccountList(Session session, GroupExpressionParser parser, boolean expand) {
		// true maps to SUB and false to BASE; the ONE scope is reachable only through the enum
		// overload.
		AccountListExpandScope scope = expand?AccountListExpandScope.SUB:AccountListExpandScope.BASE;
		return getAllSelectedAccountList(session, parser, scope);
	}

	/**
	 * 選択されたアカウントリストを取得します。 
	 * 
	 * @param session セッション 
	 * @param parser 表現式
	 * @param scope アカウントリスト展開スコープ
	 * @return 選択されたアカウントリスト 
	 */
	protected AccountList getAllSelectedAccountList(Session session, GroupExpressionParser parser, AccountListExpandScope scope) {		 
		// CABに対するアカウント選択の前準備
		AccountList allSelectedAccountList = new AccountList();
		// Works on a new list so the stored selection is never widened by expansion.
		allSelectedAccountList.addAll(accountList);
		if (options != null && parser != null) {
			// Options are joined with commas into one group expression, and the members the parser
			// returns are merged in.
			allSelectedAccountList.merge(parser.getMembers(ArrayUtil.asTokenString(options, ",")));
		}

		// 展開して、自身が見ることができるアカウントをアカウントリストにマージします
		Account l = SessionValidator.getRequestAccount();
		if (scope==AccountListExpandScope.SUB) {
			// SUB adds every directory sub-account, with groups, that is visible to the requesting
			// account.
			allSelectedAccountList.addAll(allSelectedAccountList.getDirectorySubAccountWithGroups(l));
		}
		else if (scope==AccountListExpandScope.ONE) {
			// ONE adds only direct subordinate users, with primaryOnly off.
			AccountList subAccountList = getOneLevelSubAccountList(allSelectedAccountList, l, false);
			allSelectedAccountList.merge(subAccountList);
		}

		// The LoginUser option adds the requesting account and its superordinate accounts. A
		// failure while reading superordinates is ignored, so the user itself is still added.
		if (options != null && options.contains("LoginUser"))
		{
			try
			{
				// 直接上位組織(もしくは上位組織を含めた各所属プライマリ組織)
				allSelectedAccountList.addAll(l.getSuperordinateAccountList(0));
			}
			catch(Exception ex)
			{
				// 所属組織がない場合等は何もしない
			}
			allSelectedAccountList.add(l);
		}
		
		return allSelectedAccountList;
	}
	
	/**
	 * 一階層下位のアカウントリストを取得します。 
	 * 
	 * @param accountList アカウントリスト 
	 * @param viewer アカウント 
	 * @param primaryOnly true:プライマリ所属のユーザのみ
	 * @return 一階層下位のアカウントリスト 
	 */
	private AccountList getOneLevelSubAccountList(AccountList accountList, Account viewer, boolean primaryOnly) {
		AccountList subAccountList = new AccountList();

		// Only accounts whose subordinates the viewer may see contribute. With primaryOnly, a
		// group adds only users whose primary assignment is that group. An error on one account is
		// logged and the rest still run.
		for(Account g : (List<Account>)accountList.getObjectList()) {

			try {
				if (g.canSeeSubordinate(viewer)) {

					if (primaryOnly && g.getType() == Acct.TYPE_GROUP) {
						for (Account a : (List<Account>)g.getSubordinateUserAccountList(1).getObjectList()) {
							if (a.getPrimaryAssignedAccount() == g.getId()) {
								subAccountList.add(a);
							}
						}	
					}
					else {
						subAccountList.addAll(g.getSubordinateUserAccountList(1));
					}
				}

			} catch (Exception e) {
				log.error("failed on retrieving subordinate accounts for [" + g.getId() + "]", e);
			}
		}

		return subAccountList;
	}

	/**
	 * ユーザのプライマリグループパスを取得します。 
	 * 
	 * @param user ユーザ 
	 * @return ユーザのプライマリグループパス 
	 * @throws Exception アカウントの処理で例外が発生した場合 
	 */

	public static String getUserPrimaryGroupPath(Account user) throws Exception {

		StringBuilder sb = new StringBuilder();
		AccountManager aman = Application.getHibikiApplication().getAccountManager(); 
		// Walks the primary-assignment chain upward and prepends each ID, separated by '/'. For
		// example, a user assigned to 30, whose parent is 20, whose parent is 0, gives "20/30". If
		// the first account is not found, the result is empty.
		int parentId = user.getPrimaryAssignedAccount();
		Account account = aman.getAccountInstance(parentId);

		while (account != null) {

			if (sb.length() > 0) {
				sb.insert(0, '/');
			}
			sb.insert(0, parentId);

			parentId = account.getPrimaryAssignedAccount();
			// An ID of 0 or below ends the walk.
			if (parentId > 0) {
				account = aman.getAccountInstance(parentId);
			}
			else {
				account = null;
			}
		}
		return sb.toString();
	}
}
