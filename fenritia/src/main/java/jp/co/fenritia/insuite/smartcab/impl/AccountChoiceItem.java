/*
 * Implements a form item whose value is one chosen account. The account is limited to a configured
 * list of selectable accounts, which the filter can narrow to users only. The default can be none,
 * the logon user, the logon user's primary organization, or a fixed account ID. createInstance
 * reads definitions from XML and marshalizeItem writes them back; setProperties serves the form
 * designer, keeping the working selectable list in the session between requests and exposing
 * working values as request attributes. At data time createNewDataObject seeds the default, and
 * parseHttpFormParameters or parseFromValue turn a submitted ID into an AccountListData holding at
 * most one account; getExtractedSelectableAccounts expands and filters the selectable list for
 * default seeding and JSON output.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_AccountListDataFinder;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordAccount;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.AccountSelectorAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.selector.SelectorBean;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.account.AccountRecordItemMap;
import jp.co.fenritia.insuite.smartcab.form.HtmlAccountChoicePicker;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordAccountChoice;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * DataItemとしてのアカウント選択
 */
public class AccountChoiceItem extends AbstractFormItem implements DataRecordSource, DynaChangeableTriggerItem {
    private static Log log = LogFactory.getLog(AccountChoiceItem.class);

    /** TableViewにおけるソート可否のシステム設定用キー */
    private static final String CONF_ENABLE_SORT = "cab.account-choice.enable-sort";
    /** sortableのキャッシュ値 */
    private static Boolean sortable = null;

    /** タイプ記述子 */
    public static final String TYPE_DESCRIPTOR = "AccountChoice";

    /**
     * Delegates unchanged to createNewDataObject, so both entry points seed the same default.
     */
    @Override
    public AccountListData _createNewDataObject(SmartDatabase database, Account user) {
        return createNewDataObject(database, user);
    }

    @Override
    public AccountListData createNewDataObject(SmartDatabase database, Account user) {
        // Any exception, such as from the account manager lookup, is logged as fatal and the
        // method returns null instead of a partly built object, so callers must handle null.
        try {
            AccountListData data = new AccountListData();
            // The signature uses database ID 0 when no database is given, together with the new
            // data's own record ID and this item's ID and definition ID.
            data.setSignature(database != null ? database.getId() : 0L, data.getRecordId(), getId(), getDefId());

            // デフォルト値（ログオンユーザーのセット）　※選択肢にない場合はデータ自体セットしない
            if (getDefaultAccount() == DEFAULT_LOGON) {
                // A null selectable list means no restriction. Otherwise the user must be in the
                // extracted list, which under FILTER_USER includes users expanded from
                // organizations. If the user is missing, no list is set and the data stays empty.
                if (user != null && (selectableAccounts == null || getExtractedSelectableAccounts().contains(user))) {
                    AccountList accountList = new AccountList();
                    accountList.add(user);
                    data.setDataList(accountList);
                }
            } else if (getDefaultAccount() == DEFAULT_PRIMARY_ORG) {
                if (user != null){
                    // The primary organization is resolved from the user's primary assigned
                    // account ID. It is then held to the same selectable-list check as the
                    // logon-user case.
                    Account primaryOrg = Application.getHibikiApplication().getAccountManager().getAccountInstance(user.getPrimaryAssignedAccount());
                    // 特定の組織だけを選択できる場合、そもそも選択可能でなければデフォルトとして保持できない
                    if (selectableAccounts == null || getExtractedSelectableAccounts().contains(primaryOrg)) {
                        AccountList accountList = new AccountList();
                        accountList.add(primaryOrg);
                        data.setDataList(accountList);
                    }
                }
            } else if (getDefaultAccount() > DEFAULT_NONE) {
                // Any other positive value is added directly as an account ID, without checking
                // the selectable list. Because 1 and 3 are matched first, accounts with ID 1 or 3
                // can never act as a fixed default. For example, a default of 1234 yields a list
                // holding account 1234.
                AccountList accountList = new AccountList();
                accountList.add(getDefaultAccount());
                data.setDataList(accountList);
            }
            // When the default is none, or the candidate account is not selectable, the returned
            // data has no list set.
            return data;
        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    @Override
    protected Element marshalizeItem(Document dom) throws Exception {
        // The type filter and default are always written. The selectable list is written only when
        // non-null, so on reload a missing element leaves it null, which means unrestricted.
        Element itemElement = super.createItemElement(dom);
        Element typeFilterElement = dom.createElement(ELM_TYPE_FILTER);
        XmlTools.setTextContent(typeFilterElement, String.valueOf(getAccountTypeFilter()));
        itemElement.appendChild(typeFilterElement);
        
        if (selectableAccounts != null) {
            Element selectableElement = dom.createElement(ELM_SELECTABLE);
            // The list's string form is read back by createInstance through the CSV-parsing
            // setSelectableAccounts(String).
            XmlTools.setTextContent(selectableElement, selectableAccounts.toString());
            itemElement.appendChild(selectableElement);
        }

        Element defaultElement = dom.createElement(ELM_DEFAULT);
        XmlTools.setTextContent(defaultElement, String.valueOf(getDefaultAccount()));
        itemElement.appendChild(defaultElement);

        return itemElement;
    }

    @Override
    public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {

        // The working selectable list lives in the session under "tmpAccountChoiceItem" because
        // the picker component edits it over several requests before the designer commits.
        Session session = SessionValidator.getRequestSession();
        String action = param.getParameter("action");
        String event = null;
        SelectorBean selector = param.getSelector();
        if (selector != null) {
            event = selector.getEvent();
        }

        Integer tmpAccountTypeFilter = null;
        Integer tmpDefaultValue = null;
        AccountList tmpSelectableAccounts = null;
        try {
            // 初回のときはFormItemから取得
            if (isFirstTime) {
                // On first display the working values are copied from the current definition.
                tmpAccountTypeFilter = new Integer(this.getAccountTypeFilter());
                tmpDefaultValue = new Integer(this.getDefaultAccount());
                tmpSelectableAccounts = this.getSelectableAccounts();

                // リクエストから取得
            } else {
                // On later requests the filter and default come from request parameters and may be
                // null; the selectable list comes from the session.
                tmpAccountTypeFilter = param.getIntParameter(TMP_ACCOUNT_TYPE_FILTER);
                tmpDefaultValue = param.getIntParameter(TMP_DEFAULT_VALUE);
                tmpSelectableAccounts = (AccountList) session.getAttribute("tmpAccountChoiceItem");

                // Only the "commit" action writes working values back to the item. Null parameters
                // become 0, which is FILTER_NONE and DEFAULT_NONE.
                if ("commit".equals(action)) {
                    this.setAccountTypeFilter((tmpAccountTypeFilter != null) ? tmpAccountTypeFilter.intValue() : 0);
                    this.setDefaultAccount((tmpDefaultValue != null) ? tmpDefaultValue.intValue() : 0);
                    this.setSelectableAccounts(tmpSelectableAccounts);
                }

                // コンポーネントからのイベント処理
                if ("commit".equals(event)) {
                    // 選択されたグループを追加
                    this.setSelectableAccounts(tmpSelectableAccounts);
                }
                // The selector's param is the ID of the account to drop, removed in place from the
                // session's working list. A non-numeric param throws, and the catch below skips
                // the session and request updates.
                if ("remove".equals(event)) {
                    // コンポーネントから送信された削除するグループを処理
                    String strParam = selector.getParam();
                    if (strParam != null) {
                        int removeId = Integer.parseInt(strParam);
                        tmpSelectableAccounts.removeId(removeId);
                    }
                }
            }

            // セッション
            session.setAttribute("tmpAccountChoiceItem", tmpSelectableAccounts);
           
            // リクエスト
            HttpServletRequest request = param.getHttpServletRequest();
            // These attributes let the designer view re-render the working values.
            request.setAttribute(TMP_ACCOUNT_TYPE_FILTER, tmpAccountTypeFilter);
            request.setAttribute(TMP_DEFAULT_VALUE, tmpDefaultValue);
            request.setAttribute(TMP_SELECTABLE_ACCOUNTS, tmpSelectableAccounts);
            if (tmpSelectableAccounts != null) {
                // The expanded user list for the checkboxes is built only when the filter is
                // users-only and the working list is non-empty.
                if (tmpAccountTypeFilter.equals(FILTER_USER) && tmpSelectableAccounts.size() > 0) {
                	// 選択可能に組織の指定がされている場合のみ、checkbox 用にユーザのリストを渡す。
                    request.setAttribute(TMP_EXTRACTED_SELECTABLE_ACCOUNTS, filterUserAccount(tmpSelectableAccounts));
                } 
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, leaving the item's committed properties as they
            // were.
            log.error(e.getMessage(), e);
        }
    }
    
    @Override
    public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception{
        // The form field name depends on the database ID, using 0 when there is no database.
        long dbid = (database != null) ? database.getId() : 0L;
        String strValue = param.getParameter(getHtmlFormName(dbid));

        Account selectedAccount = null;
        int selectedId = 0;
        // A missing or empty value leaves no selection. A non-numeric value is logged and also
        // treated as no selection.
        if (strValue != null && strValue.length() > 0) {
            try {
                selectedId = Integer.parseInt(strValue);
                selectedAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(selectedId);
            } catch (NumberFormatException e) {
                log.error(e.getMessage(), e);
            }
        }
        // The data is first seeded with the default for the request user; on first display it is
        // returned as is.
        AccountListData data = createNewDataObject(database, param.getUser());
        AccountList al = new AccountList();

        if (!isFirstTime) {
            // An absent parameter returns null so the stored value is left alone. An empty string
            // goes on and clears the value to an empty list.
            if (strValue == null) {
                // すべてのフォーム部品で一度もsetValueされずにcreate/updateが呼ばれた場合
                return null;
            }
            data.clear();
            data.errorMessageClear();

            if (selectedAccount != null) {
                al.add(selectedAccount);
            }
            // The required check runs only at commit time. If the must-input flag is set and
            // nothing is chosen, an error is recorded but the empty list is still stored.
            if (isCommitTime(param) &&
                    getMustInputFlag() != 0 &&
                    al.size() == 0) {
                data.checkMustInputError();
            }
            data.setDataList(al);
        }
        return data;
     }
    
    @Override
    protected Class<AccountListDataFinder> getFinderWorkerClass() {
        return AccountListDataFinder.class;
    }

    @Override
    public FormItemData getData(SmartCabinet cabinet, FormItem triggerItem, Object recordId, FormItem dataSourceItem, Account viewer, boolean forceLookup) {
        // Looks up the account's data record by record ID through AccountListItem, then returns
        // the value that dataSourceItem has in it, or null if no record exists.
        DataRecord r = AccountListItem.getDataRecord(recordId);
        if (r != null) {
            return r.getData(dataSourceItem);
        }
        return null;
    }

    /** アカウントのデータレコードで表示可能な項目一覧 */
    @Override
    public List<FormItem> getDataRecordVisibleItemList(Account viewer) {
        // Returns a new list, so callers can change it without touching the shared item map.
        return new ArrayList<>(AccountRecordItemMap.singleton.values());
    }

    /** 値をアカウントリストとして解釈します。 */
    @Override
    public Object genericValueOf(Object objValue) {
        // The parsing is delegated with a null first argument.
        return DynaChangeHandler.parseAsAccountList(null, objValue);
    }
    
    /** 選択肢設定 */
    private AccountList selectableAccounts = null;

    /** デフォルト値 0=なし,1=ログオンユーザ,3=ログオンユーザの所属組織,それ以外の正の値=アカウントID */
    private int defaultAccount = DEFAULT_NONE;
    private static final int DEFAULT_NONE = 0;
    private static final int DEFAULT_LOGON = 1;  // ログオンユーザ
    private static final int DEFAULT_PRIMARY_ORG = 3;  // ログオンユーザの所属組織

    /** フィルタ種別 0=なし,1=ユーザのみ */
    private int accountTypeFilter = FILTER_NONE;
    /**
     * FILTER_USER makes getExtractedSelectableAccounts expand selected organizations into their
     * member users.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_USER = 1;

    /**
     * These names are shared by marshalizeItem and createInstance, so both must stay in step.
     */
    private static final String ELM_TYPE_FILTER = "type-filter";
    private static final String ELM_SELECTABLE = "selectable";
    private static final String ELM_DEFAULT = "default";


    /**
     * The first two names are read as request parameters and also set as request attributes by
     * setProperties; the designer view depends on all four.
     */
    private static final String TMP_ACCOUNT_TYPE_FILTER = "accountTypeFilter";
    private static final String TMP_DEFAULT_VALUE = "defaultValue";
    private static final String TMP_SELECTABLE_ACCOUNTS = "selectableAccounts";
    private static final String TMP_EXTRACTED_SELECTABLE_ACCOUNTS = "extractedSelectableAccounts";

    /**
     * インスタンス生成
     */
    public static AccountChoiceItem createInstance() {
        return new AccountChoiceItem();
    }

    /**
     * インスタンス生成
     */
    public static AccountChoiceItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
        // Common properties are set first. A null element returns an item with no filter, no
        // default and an unrestricted list.
        AccountChoiceItem item = new AccountChoiceItem();
        item.setCommonProperties(form, block, itemElement);
        if (itemElement == null) return item;

        // itemElement
        NodeList elements = itemElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            // Only element children are considered, so whitespace text nodes and unknown element
            // names are ignored.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                if (nodeName.equals(ELM_TYPE_FILTER)) {
                    item.setAccountTypeFilter(XmlTools.getIntValue(node));
                }
                if (nodeName.equals(ELM_SELECTABLE)) {
                    item.setSelectableAccounts(XmlTools.getTextContent(node));
                } else
                if (nodeName.equals(ELM_DEFAULT)) {
                    item.setDefaultAccount(XmlTools.getIntValue(node));
                }
            }
        }

        return item;
    }
    
    @Override
    public boolean isValid(ActionMessages messages) {
        // Each later check runs only while still valid, and the default cannot be both 1 and 3, so
        // at most one message is added per call.
        boolean valid = true;

        // データ項目は選択肢が設定されていないといけない
        if (selectableAccounts == null || selectableAccounts.size() == 0) {
            valid = false;
            messages.add("selectableAccounts", new ActionMessage("smartcab.item.AccountChoice.message.noChoice"));
        }

       // デフォルト値をログオンユーザにする場合は、選択肢にユーザが含まれていないといけない
        if (valid && getDefaultAccount() == DEFAULT_LOGON && getAccountTypeFilter() == FILTER_NONE) {
            // This users check runs only with FILTER_NONE. With FILTER_USER, organizations are
            // expanded into users at use time.
            AccountList users = selectableAccounts.filteredList(1);  // ユーザ
            if (users == null || users.size() <= 0) {
                valid = false;
                messages.add("defaultAccount", new ActionMessage("smartcab.item.AccountChoice.message.noSelectableAccounts"));
            }
        }

        // デフォルト値をログオンユーザの所属組織にする場合は、選択肢に所属組織が含まれていないといけない
        if (valid && getDefaultAccount() == DEFAULT_PRIMARY_ORG) {
            // This requires only that some organization is selectable. Whether it is the user's
            // own primary organization is checked later in createNewDataObject.
            AccountList users = selectableAccounts.filteredList(2);  // 組織
            if (users == null || users.size() <= 0) {
                valid = false;
                messages.add("defaultAccount", new ActionMessage("smartcab.item.AccountChoice.message.noSelectableAccounts"));
            }
        }

        return valid;
    }

    /**
     * TableViewにおけるソート可情報を返します
     * 
     * @return ソート可能な場合はtrue,それ以外はfalse
     * @See jp.co.fenritia.insuite.smartcab.DataRecordSource#isSortable()
     */
    @Override
    public boolean isSortable() {
        // The setting is read lazily into a static field shared by all instances, with a double
        // check under a class lock. If the configuration is missing or the read fails, the field
        // stays null, true is returned, and the read is retried on the next call.
        if (sortable == null) {
            synchronized (AccountListItem.class) {
                if (sortable == null) {
                    Configuration config = Application.getHibikiApplication().getSystemDefault();
                    if (config != null) {
                        try {
                            sortable = config.getBoolean(CONF_ENABLE_SORT, Boolean.TRUE);
                        } catch (Exception e) {
                            log.error("Failed to load '" + CONF_ENABLE_SORT + "' value.", e);
                        }
                    }
                }
            }
        }
        return sortable != null ? sortable.booleanValue() : true;
    }

    /**
     * データレコードのSorterを作成します。
     * 
     * @param cabinet	カビネット
     * @param order		true:昇順/false:降順
     * @param delFlag	削除データを取得するか否か
     * @return			ソート
     */
    @Override
    public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, DelFlag delFlag) {
    	// A fresh AccountListData is created only to reach its DAO, which builds the sorter for
    	// this item.
    	return new AccountListData().getDAO().createSorter(this, cabinet, order, delFlag);
    }

    // getter/setter

    public AccountList getExtractedSelectableAccounts() {
        AccountList rtn;
        // Users-only expands organizations. Otherwise a clone is returned, or an empty list when
        // unrestricted, so callers that change the result do not alter the stored definition.
        switch(getAccountTypeFilter()) {
        case FILTER_USER:
            rtn = filterUserAccount(selectableAccounts);
            break;
        default:
            rtn = selectableAccounts == null ? new AccountList() : selectableAccounts.clone();
        }

        // Invalid accounts are purged for the "none" and "definition" settings. The setter purges
        // only for "none", so under "definition" they remain in the stored definition but are
        // dropped here at use time.
        if (CAB.getInstance().getShowInvalidAccount().equals("none") ||
            CAB.getInstance().getShowInvalidAccount().equals("definition")) {
            rtn.purgeInvalidAccountStrict();
        }
        return rtn;
    }

    /** ユーザーのみフィルタ */
    AccountList filterUserAccount(AccountList groups) {
        // Timing is measured only when trace logging is enabled.
        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }

        try {
            AccountList result = new AccountList();
            // A null list yields an empty result.
            if (groups == null) return result;

            // まずユーザ分を抽出
            for (Account ac: groups.getDirectorySubAccount((SessionValidator.getRequestAccount()))
                                  .getObjectList()) {
                // 有効化されていないユーザははずす
                if (ac.getType() == Acct.TYPE_USER && ac.getStatus() == Acct.STATUS_DISABLED) {
                    continue;
                }
                result.add(ac);
            }
            // 選択グループを追加
            result.addAll(groups);
            AccountList.sort(result, true);
            return result;
            
        } finally {
            // Running in finally logs the elapsed time even when the expansion throws.
            if (log.isTraceEnabled()) {
                log.trace("#filterUserAccount() took " +
                          String.valueOf(System.currentTimeMillis()-beginTime) +
                          "[ms]");
            }
        }
    }
    
    /**
     * 選択済リストをソートする設定でない場合は自動的にソートせず、Legacyの動きに合わせる。
     * @return true：Legacy false:ソートする 
     */
    private boolean compatLegacyAction(){
    	// The result is the inverse of the sort-selected-list setting: true keeps insertion order,
    	// false sorts.
    	boolean isCompat = false;
    	if (AccountSelectorAction.isSortSelectedList()) {
    		isCompat = false;
    	} else {
    		isCompat = true;
    	}
    	return isCompat;
    }

    public AccountList getSelectableAccounts() {
        return selectableAccounts;
    }

    /** 選択肢設定 */
    public void setSelectableAccounts(AccountList selectableAccounts) {
        // A null list is stored as null, meaning unrestricted. Non-null lists are sorted only when
        // sorting is enabled and purged of invalid accounts only under the "none" setting.
        if (selectableAccounts != null) {
        	if (!compatLegacyAction()){
                selectableAccounts = AccountList.sort(selectableAccounts,true);
        	}
            if (CAB.getInstance().getShowInvalidAccount().equals("none")) {
                selectableAccounts.purgeInvalidAccountStrict();
            }
        }
        this.selectableAccounts = selectableAccounts;
    }
    public void setSelectableAccounts(String csvAccountList) {
        if (csvAccountList != null) {
            // In legacy mode the parsed list is marked as already sorted, so its stored order is
            // kept.
            AccountList al = new AccountList(csvAccountList);
            if (compatLegacyAction()) al.setSorted(true);
            setSelectableAccounts(al);
        }
    }

    public int getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(int defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public int getAccountTypeFilter() {
        return accountTypeFilter;
    }

    public void setAccountTypeFilter(int accountTypeFilter) {
        this.accountTypeFilter = accountTypeFilter;
    }

    @Override
    public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
        // The three settings are copied. The selectable list passes through the setter, so the
        // same sort and purge rules apply.
        FormItem formItem = super.createFormItem(form, block);
        AccountChoiceItem item = (AccountChoiceItem)formItem;
        item.setAccountTypeFilter(getAccountTypeFilter());
        item.setDefaultAccount(getDefaultAccount());
        item.setSelectableAccounts(getSelectableAccounts());
        return item;
    }

    @Override
    public Object renderSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
        // The picker is named "filter_" plus the item ID; renderClearJS targets that same name, so
        // the two must match.
        HtmlAccountChoicePicker picker = new HtmlAccountChoicePicker("filter_" + getId(), this);

        // フィルタ復元時の検索値設定
        picker.setValues(request);
        
        return picker;
    }

    @Override
    public Object renderClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The generated script unchecks every checkbox named, for example, "filter_12" for item
        // 12.
        sb.append("form.getInputs('checkbox', '");
        sb.append("filter_"
                + getId());
        sb.append("')");
        sb.append(".each(function(input){\n");
        sb.append("input.checked = \"\";\n");
        sb.append("});");
        return sb.toString();
        
    }

    @Override
    public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
        return new DataFilterRecordAccountChoice(cabinet);
    }

    @Override
    public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
    	return new LinkageRecordAccount(cabinet);
    }

    /** IDがこのデータ項目のデフォルトアカウントかどうかを返します。 */
    public boolean isDefaultAccount(Account account) throws Exception {
        // No default or a null account always returns false. Otherwise the viewer comes from the
        // current request's session.
        if (defaultAccount == DEFAULT_NONE || account == null) return false;

        Account viewer = SessionValidator.getRequestAccount();
        // The checks run in order: logon user, then the viewer's primary organization, then a
        // direct match of the stored value against the account ID.
        if (defaultAccount == DEFAULT_LOGON && account.getId() == viewer.getId()) {
        	return true;
        }else if (defaultAccount == DEFAULT_PRIMARY_ORG && account.getId() == viewer.getPrimaryAssignedAccount()) {
        	return true;
        }else if (defaultAccount == account.getId()) {
        	return true;
        }else{
        	return false;
        }
    }

    /**
     * アカウント選択項目はCSVエクスポートを行うことができます。
     * 
     * @return true:CSVエクスポート可/falseCSVエクスポート不可
     * @see    jp.co.fenritia.insuite.smartcab.FormItem#isCSVExportable()
     * 
     */
    @Override
    public boolean isCSVExportable() {
    	return _isCSVExportable();
    }
    
    @Override
    public JSONObject toJSONObject() {
        // The JSON carries the extracted list, so clients see users expanded under FILTER_USER and
        // invalid accounts purged according to the setting.
        JSONObject jsObj = super.toJSONObject();
        // 選択アカウント
        List<AccountListData.JSONAccount> jsonAccList = AccountListData.toJSONAcct.map(getExtractedSelectableAccounts().getObjectList());
        jsObj.put("extractedSelectableAccounts", JSONArray.fromCollection(jsonAccList));
        return jsObj;
    }

    @Override
    public FormItemFinderCondition createFormItemFinder() {
        return new DLC_AccountListDataFinder();
    }
    
    /**
	 * @param optionId 選択するアカウントのID
     */
    public AbstractFormItemData parseFromValue(String optionId, SmartDatabase database) throws Exception {
        // Unlike parseHttpFormParameters, this returns null when no account can be resolved.
        String strValue = optionId;
        Account selectedAccount = null;
        int selectedId = 0;
        if (strValue != null && strValue.length() > 0) {
            try {
                selectedId = Integer.parseInt(strValue);
                selectedAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(selectedId);
            } catch (NumberFormatException e) {
                log.error(e.getMessage(), e);
            }
        }
        if (selectedAccount == null) return null;

        // The data is seeded using the selected account as the user and then cleared, so for input
        // "42" the result holds only account 42.
        AccountListData data = createNewDataObject(database, selectedAccount);
        AccountList al = new AccountList();
            if (strValue == null) {
                return null;
            }
            data.clear();
            data.errorMessageClear();

            if (selectedAccount != null) {
                al.add(selectedAccount);
            }
        data.setDataList(al);
        return data;
    }
    
    @Override
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
        // Unlike createNewDataObject, no default is seeded and no list is set; only the signature
        // is filled in.
        AccountListData data = new AccountListData();
        data.setSignature(database != null ? database.getId() : 0L, data.getRecordId(), getId(), getDefId());
        return data;
	}
    

}
