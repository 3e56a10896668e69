/*
 * Provides a form item that holds a list of accounts (users, groups or roles) and restricts which
 * kinds may be chosen. Its settings are read from form-definition XML by createInstance and
 * written back by marshalizeItem. On the editing screen they are read by setProperties and checked
 * by isValid. At input time parseHttpFormParameters takes one of two paths. For items listed in
 * the request's "usedLayoutFilterItems" attribute it keeps a working AccountList in the session
 * under a transaction-specific name, which catchDatabaseEvent also fills. For all other items it
 * reads picker values straight from the request. Both paths, and checkData, apply the same type,
 * single-select and required-input checks. As a DataRecordSource, getDataRecord turns a single
 * account value into an AccountRecord that other items read from.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_AccountListDataFinder;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordAccount;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HtmlAccountListPicker;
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
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.account.AccountRecord;
import jp.co.fenritia.insuite.smartcab.account.AccountRecordItemMap;
import jp.co.fenritia.insuite.smartcab.action.SessionHandlerBean;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordAccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * フォーム内に配置可能な、アカウント(ユーザ)リストのアイテムを提供するクラス.<br>
 * <br>
 */
public class AccountListItem extends AbstractListItem implements DataRecordSource,
        DynaChangeableTriggerItem, AutoCalculateItem, SetToSessionHandler.SetToSessionHandlerListener2 {

    /**
     * Shared by every instance; most parse failures in this class are only logged here and do not
     * stop the surrounding work.
     */
    private static Log log = LogFactory.getLog(AccountListItem.class);

    /** CABリストの並べ替えを有効とするか、または無効とするか。(cab.account-list.enable-sort) */
    private static final String CONF_ENABLE_SORT = "cab.account-list.enable-sort";

    /** 並べ替え可能かどうか */
    private static Boolean sortable = null;

    /**
     * Returned by getTypeDescriptor as the identifier of this item kind.
     */
    public static final String TYPE_DESCRIPTOR = "AccountList";

    /** すべてのアカウント選択可能 */
    public final static int TYPE_ALL = 0;

    /** ユーザのみ選択可能 */
    public final static int TYPE_USER = 1;

    /** グループ、ロールのみ選択可能 */
    public final static int TYPE_NOTUSER = 2;

    /** 選択可能アカウント種別の選択状態。 */
    private int selectType = TYPE_ALL;

    /** アカウントチューザータイプ */
    private String[] chooserType = new String[] { "1" };

    /**
     * Stored and written to XML as given; setProperties replaces it only when a matchMode
     * parameter is present, and no value is checked against a fixed set.
     */
    private String matchMode = "PREFIX";

    /**
     * Read as pixels or percent depending on resultListWidthType. The default of 252 pixels is a
     * compile-time constant, so it is usable here even though it is declared further down.
     */
    private int resultListWidth = DEFAULT_RESULTLIST_WIDTH_INPIXEL;

    /** 検索結果リストの表示幅(配置画面入力値)。 */
    private String strResultListWidth = String.valueOf(DEFAULT_RESULTLIST_WIDTH_INPIXEL);

    /** 検索結果リストの表示幅初期値。単位はpixel。 */
    public static final int DEFAULT_RESULTLIST_WIDTH_INPIXEL = 252;

    /** 検索結果リストの表示幅初期値。単位はpercentage。 */
    public static final int DEFAULT_RESULT_WIDTH_INPERCENTAGE = 100;

    /** 検索結果リストの表示幅(単位)。 */
    private int resultListWidthType = PIXEL;

    /** 検索結果リストの表示幅。単位はpixel。 */
    public static int PIXEL = 1;

    /** 検索結果リストの表示幅。単位はpercentage。 */
    public static int PERCENTAGE = 2;

    /** メッセージキー:エラーメッセージキー:数値型以外の入力*/
    private static final String ERROR_NOT_NUMBER = "smartcab.item.AccountList.message.notNumber";

    /** メッセージキー:エラーメッセージキー:整数入力以外の入力*/
    private static final String ERROR_NOT_INTEGER = "smartcab.item.AccountList.message.notInteger";

    /** メッセージキー:エラーメッセージキー:上限値以下入力*/
    private static final String ERROR_OVER_LENGTH = "smartcab.item.AccountList.message.overLength";

    /** メッセージキー:エラーメッセージキー:下限値以上入力*/
    private static final String ERROR_UNDER_LENGTH = "smartcab.item.AccountList.message.underLength";

    /** メッセージキー:エラーメッセージキー:未入力*/
    private static final String ERROR_EMPTH_INPUT = "smartcab.item.AccountList.message.empty";

    /** デフォルトのアカウントはログオンアカウントです */
    private static final int DEFAULT_LOGON = 1;

    /** デフォルトのアカウントはありません */
    private static final int DEFAULT_NONE = 0;

    /** カスタム */
    private static final int DEFAULT_CUSTOM = 2;

    /** 代表所属組織 */
    private static final int DEFAULT_PRIMARY_ORG = 3;

    /** デフォルトアカウントの種別。 */
    private int defaultAccount = DEFAULT_LOGON;

    /** デフォルトアカウントのアカウントリスト(カスタム選択時利用)。 */
    private AccountList defaultAccounts = null;

    /** 編集画面のセッション上禅設定用キー。 */
    private static final String TMP_DEFAULT_ACCOUNTS = "defaultAccounts";

    /** 編集画面のセッション上禅設定用キー */
    private static final String TMP_ACCOUNTLIST_ITEM = "tmpAccountListItem";

    /** 画面上部の表示モード選択(編集画面) */
    private static final int DISPLAY_ONLY = 0;

    /** 削除可能 */
    private static final int DISPLAY_DELETE = 1;

    /** 優先所属のみ */
    private static final int DISPLAY_UP = 2;

    /**
     * Used only by parseHttpFormParametersWithPicker to join several values of one request
     * parameter into a single string for the AccountList constructor.
     */
    private static final char ACCOUNT_LIST_SEPARATOR = ',';

    /** 検索結果リストの表示幅の入力エラー。 */
    private ActionMessages resultListWidthInputErrors;

    /** デフォルトアカウントの種別を返す。 */
    public int getDefaultAccount() {
        // One of DEFAULT_NONE (0), DEFAULT_LOGON (1), DEFAULT_CUSTOM (2) or DEFAULT_PRIMARY_ORG
        // (3); createNewDataObject uses it to decide how new data is prefilled.
        return defaultAccount;
    }

    /** デフォルトのアカウントを設定する */
    public void setDefaultAccount(int defaultAccount) {
        // No range check here; setProperties clamps bad input to DEFAULT_LOGON, but a value from
        // XML is stored as is, and an unknown value makes createNewDataObject prefill nothing.
        this.defaultAccount = defaultAccount;
    }

    /** defaultAccount を指定します。 */
    public void setDefaultAccounts(AccountList accounts) {
        // Stores the given object itself, so a caller or clone holding the same AccountList sees
        // later changes to it.
        defaultAccounts = accounts;
    }

    /** defaultAccount を指定します。 */
    public void setDefaultAccounts(String csvAccountList) {
        // A null string leaves the current list untouched; otherwise the string is parsed by the
        // AccountList constructor, the same form that marshalizeItem writes with
        // defaultAccounts.toString().
        if (csvAccountList != null) {
            // Parses the string with the AccountList constructor, the same way the picker path
            // parses joined request values.
            AccountList al = new AccountList(csvAccountList);
            setDefaultAccounts(al);
        }
    }


    /** defaultAccount を返します。 */
    public AccountList getDefaultAccounts() {
        return defaultAccounts;
    }

    /** selectType を返します。 */
    public int getSelectType() {
        return selectType;
    }

    /** selectType を設定します。 */
    public void setSelectType(int t) {
        selectType = t;
    }

    /** selectType(定義XMLファイル上) を返します。 */
    public String getSelect() {
        // Maps the numeric type to its XML keyword, the inverse of setSelect; a selectType outside
        // the three constants yields null.
        String retValue = null;
        switch (selectType){
            case TYPE_ALL:
                retValue = "all";
                break;
            case TYPE_USER:
                retValue = "user";
                break;
            case TYPE_NOTUSER:
                retValue = "group";
                break;
        }
        return retValue;
    }

    /** selectType を設定します。 */
    public void setSelect(String elmValue) {
        // Anything that is not "user" or "all", including "group" or an unknown word, becomes
        // TYPE_NOTUSER; a null argument throws, which createInstance catches and logs.
        if(elmValue.equals("user") ){
            selectType = TYPE_USER;
        }else if(elmValue.equals("all") ){
            selectType = TYPE_ALL;
        }else{
            selectType = TYPE_NOTUSER;
        }
    }

    /**
     * 表示モード(定義XMLファイル上) を返します。
     *
     *  @return 表示モード
     */
    @Override
    public String getDisplay() {
        // Maps the inherited display type to its XML keyword; a value outside the three display
        // constants yields null.
        String retValue = null;

        switch (getDisplayType()) {
            case DISPLAY_ONLY:
                retValue = "display-only";
                break;
            case DISPLAY_DELETE:
                retValue = "delete";
                break;
            case DISPLAY_UP:
                retValue = "primary";
                break;
        }
        return retValue;
    }

    /** 表示モード(定義XMLファイル上) を設定します。 */
    @Override
    public void setDisplay(String elmValue) {
        // The fallback here is DISPLAY_UP, while setProperties falls back to DISPLAY_DELETE for a
        // bad numeric value, so the two inputs do not share a default.
        if (elmValue.equals("display-only")) {
            setDisplayType(DISPLAY_ONLY);
        } else if(elmValue.equals("delete") ){
            setDisplayType(DISPLAY_DELETE);
        }else{
            setDisplayType(DISPLAY_UP);
        }
    }

    /**
     * 本クラスのインスタンスを生成するには、{@link #createInstance(SmartForm, FormBlock)}を利用してください。
     */
    protected AccountListItem() {
        super();
        // New items start in delete mode unless a later setter or the editing screen changes it.
        setDisplayType(DISPLAY_DELETE);
    }

    /**
     * 新しい本クラスのインスタンスを生成します。
     * 設定画面で新しくアイテムをフォームブロック上に配置する場合に用います。
     * @param form フォームオブジェクト
     * @param block フォームブロックオブジェクト
     */
    public static AccountListItem createInstance(SmartForm form, FormBlock block) {
        // The item keeps every field default: all account types, logon default, chooser type "1",
        // prefix matching and a width of 252 pixels.
        AccountListItem result = new AccountListItem();
        result.setForm(form);
        result.setBlock(block);
        return result;
    }

    /**
     * インフォワールドのフォーム定義ファイル(xml)からインスタンスを生成します。
     */
    public static AccountListItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
        // Common properties are applied first; the item-specific child elements then override the
        // field defaults one by one.
        AccountListItem item = new AccountListItem();
        // 共通項目の処理
        item.setCommonProperties(form, block, itemElement);
        // With no element there is nothing item-specific to read, so the item keeps its field
        // defaults after the common step.
        if(itemElement == null) {
            return item;
        }

        // 自身の固有項目の処理
        NodeList elements = itemElement.getChildNodes();
        // Each child element is handled in its own try block, so one malformed value is logged and
        // skipped while the others still load. Unknown element names are ignored, and a repeated
        // element overwrites the earlier one.
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                if(nodeName.equals("account-type")) {
                    try {
                        item.setSelect(XmlTools.getTextContent(node));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if (nodeName.equals("default")) {
                    try {
                        item.setDefaultAccount(XmlTools.getIntValue(node));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if (nodeName.equals("default-accounts")) {
                    try {
                        item.setDefaultAccounts(XmlTools.getTextContent(node));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if(nodeName.equals("showRefreshButton")){
                    try {
                        item.setShowReCalculateIcon(XmlTools.getBooleanValue(node, false));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if(nodeName.equals("chooserType")) {
                    try {
                        // Splits on commas to undo the join in marshalizeItem, e.g. "1,3" becomes
                        // {"1","3"}; an empty text gives a one-element array holding "", which
                        // isUseAutoSearch treats as neither 2 nor 3.
                        item.setChooserType(XmlTools.getTextContent(node).split(","));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if(nodeName.equals("matchMode")) {
                    try {
                        item.setMatchMode(XmlTools.getTextContent(node));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if(nodeName.equals("resultListWidth")){
                    try {
                        item.setResultListWidth(XmlTools.getIntValue(node));
                        // The text form used for redisplay on the editing screen is rebuilt from
                        // the stored number, because marshalizeItem writes only the number.
                        item.setStrResultListWidth(String.valueOf(item.getResultListWidth()));
                    } catch (Exception e) {
                        log.error("Failed to get resultListWidth For item " + item.getId(), e);
                    }
                } else if(nodeName.equals("resultListWidthType")){
                    try {
                        item.setResultListWidthType(XmlTools.getIntValue(node));
                    } catch (Exception e) {
                        log.error("Failed to get resultListWidthType For item " + item.getId(), e);
                    }
                }
            }
        }

        // 計算式から自動計算項目のプロパティも構築。
        if (!StringUtils.isEmpty(item.getExpression())) {
            // A non-empty expression turns on auto calculation, with mode 1 and no calculation at
            // initialisation, since these flags are not stored as separate elements.
            item.setUseAutoCalculate(true);

            // アイテム定義側に保存しているプロパティ値から自動計算項目のプロパティ群を構築
            item.setDoCalculateOnInit(false);
            item.setAutoCalculateMode(1);
        }

        return item;
    }

    /**
     * 本クラスがフォームブロックのアイテム位置として、固有に持つプロパティをXML出力する。
     * 編集画面で利用する。
     *
     * @return <item>～</item>の要素。
     */
    @Override
    protected Element marshalizeItem(Document dom) throws Exception {
        // Elements are written in a fixed order after the common ones; each element has a matching
        // branch in createInstance, so a written item can be read back.
        Element itemElement = super.createItemElement(dom);

        // 自身の固有項目の処理
        Element accountTypeElement = dom.createElement("account-type");
        XmlTools.setTextContent(accountTypeElement, getSelect());
        itemElement.appendChild(accountTypeElement);

        Element chooserType = dom.createElement("chooserType");
        // Joined with commas so that createInstance can split it again; an empty array is written
        // as empty text.
        XmlTools.setTextContent(chooserType, StringUtils.join(getChooserType(), ","));
        itemElement.appendChild(chooserType);

        Element matchMode = dom.createElement("matchMode");
        XmlTools.setTextContent(matchMode, getMatchMode());
        itemElement.appendChild(matchMode);

        Element resultListWidth = dom.createElement("resultListWidth");
        XmlTools.setTextContent(resultListWidth, String.valueOf(this.getResultListWidth()));
        itemElement.appendChild(resultListWidth);

        Element resultListWidthType = dom.createElement("resultListWidthType");
        XmlTools.setTextContent(resultListWidthType, String.valueOf(this.getResultListWidthType()));
        itemElement.appendChild(resultListWidthType);

        Element defaultElement = dom.createElement("default");
        XmlTools.setTextContent(defaultElement, String.valueOf(getDefaultAccount()));
        itemElement.appendChild(defaultElement);

        // The element is left out when there is no custom list, so reading the XML back leaves
        // defaultAccounts null.
        if (defaultAccounts != null) {
            Element defaultAccountsElement = dom.createElement("default-accounts");
            XmlTools.setTextContent(defaultAccountsElement, defaultAccounts.toString());
            itemElement.appendChild(defaultAccountsElement);
        }

        return itemElement;
    }

    /**
     * Http Request Parameterからプロパティ値を読み込む処理。
     *
     * @param param
     * @param form
     * @param isFirstTime 初回処理ならtrue
     */
    @Override
    public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
        // The session is needed because the custom default list is edited across several requests
        // and kept under TMP_ACCOUNTLIST_ITEM between them.
        Session session = SessionValidator.getRequestSession();
        String action = param.getParameter("action");
        String event = null;

        // Httpセッション上に保存するデフォルトアカウントの一時オブジェクト
        AccountList tmpDefaultAccounts = null;

        SelectorBean selector = param.getSelector();
        if (selector != null) {
            // The selector event ("commit" or "remove") drives the custom default list editing
            // below; with no selector it stays null.
            event = selector.getEvent();
        }

        // On the first call only the working list is seeded from the current defaults and no
        // request property is read; later calls read every property from the request.
        if (isFirstTime){
            tmpDefaultAccounts = getDefaultAccounts();
        }else {
            // 共通プロパティの保持
            super.setProperties(param, form);
            super.setAutoCalculateProperties(param, form);

            //複数選択の設定
            if(param.getParameter("multiSelect") == null){
            	//複数選択の指定がない場合の既定値を設定する
            	setMultiSelect(1);
            }

            // selectTypeを読み込む
            String strSelectType = param.getParameter("selectType");
            // A missing parameter keeps the current value; a number outside the three type
            // constants, e.g. "5", or non-numeric text falls back to TYPE_ALL (0).
            if (strSelectType != null) {
                try {
                    int selectType = Integer.parseInt(strSelectType);
                    if (selectType != TYPE_USER &&
                            selectType != TYPE_NOTUSER &&
                            selectType != TYPE_ALL) {
                            selectType = TYPE_ALL;
                        }
                    setSelectType(selectType);
                } catch (NumberFormatException e) {
                    setSelectType(TYPE_ALL);
                }
            }

            //チューザー検索機能(チューザータイプ)
            String[] strChooserType = param.getParameterValues("chooserType");
            // When the parameter is absent an empty array is stored, which makes isUseAutoSearch
            // false and so skips all width handling in setResultListWidth.
            if(strChooserType != null) {
                setChooserType((String[])strChooserType);
            } else {
                setChooserType(new String[0]);
            }

            //チューザー検索機能(后方一致 / 部分一致)
            String strMatchMode = param.getParameter("matchMode");
            if(strMatchMode != null){
                setMatchMode(strMatchMode);
            }

            //検索結果リストの表示幅(単位)
            setResultListWidthType(param.getIntParameter("resultListWidthType") == null ? PIXEL : param.getIntParameter("resultListWidthType"));

            //検索結果リストの表示幅
            resultListWidthInputErrors = new ActionMessages();
            // The unit must be set first because the allowed width range depends on it. The errors
            // go into a fresh field, replacing older ones, so that isValid can report them later.
            setResultListWidth(resultListWidthInputErrors ,param);

            // defaultを読み込む
            String strDefault = param.getParameter("default");
            // A missing parameter keeps the current value; an unknown number, e.g. "7", or
            // non-numeric text becomes DEFAULT_LOGON.
            if (strDefault != null) {
                try {
                    int defaultAccount = Integer.parseInt(strDefault);
                    if (defaultAccount != DEFAULT_LOGON
                            && defaultAccount != DEFAULT_NONE
                            && defaultAccount != DEFAULT_CUSTOM
                            && defaultAccount != DEFAULT_PRIMARY_ORG) {
                        defaultAccount = DEFAULT_LOGON;
                    }
                    setDefaultAccount(defaultAccount);
                } catch (NumberFormatException e) {
                    setDefaultAccount(DEFAULT_LOGON);
                }
            }

            // defaultAccountsがcustomの場合は、読み込む
            if (getDefaultAccount() == DEFAULT_CUSTOM) {

                // Reads the working list stored by an earlier call. A commit action or commit
                // event makes it the item's default list, and a remove event drops the account
                // whose id is the selector parameter.
                try {
                    tmpDefaultAccounts = (AccountList) session.getAttribute(TMP_ACCOUNTLIST_ITEM);
                    // commit時は、Httpセッション上に保存された一時オブジェクトをdefaultAccountsに設定する。
                    if ("commit".equals(action)) {
                        setDefaultAccounts(tmpDefaultAccounts);
                    }

                    if ("commit".equals(event)) {
                        setDefaultAccounts(tmpDefaultAccounts);
                    } else if ("remove".equals(event)) {
                        String strParam = selector.getParam();
                        if (strParam != null) {
                            // Any failure here, such as a non-numeric remove id, a missing
                            // selector or a missing working list, is caught below and only logged.
                            int removeId = Integer.parseInt(strParam);
                            tmpDefaultAccounts.removeId(removeId);
                        }
                    }

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            // displayモードを読み込む
            String strDisplayMode = param.getParameter("displayType");
            // A missing parameter keeps the current display type; an unknown number or non-numeric
            // text becomes DISPLAY_DELETE.
            if (strDisplayMode != null) {
                try {
                    int displayMode = Integer.parseInt(strDisplayMode);
                    if (displayMode != DISPLAY_ONLY
                            && displayMode != DISPLAY_DELETE
                            && displayMode != DISPLAY_UP) {
                        displayMode = DISPLAY_DELETE;
                    }
                    setDisplayType(displayMode);
                } catch (NumberFormatException e) {
                    setDisplayType(DISPLAY_DELETE);
                }
            }
        }


        // セッション上に保存
        session.setAttribute(TMP_ACCOUNTLIST_ITEM, tmpDefaultAccounts);

        // tmpDefaultAccountsをリクエストに設定
        HttpServletRequest request = param.getHttpServletRequest();
        // The working list is written to the session and exposed to the request on every call. It
        // is null whenever neither the first-call seeding nor the custom branch assigned it, and
        // that null is what is stored.
        request.setAttribute(TMP_DEFAULT_ACCOUNTS, tmpDefaultAccounts);

        // Read on first and later calls alike, unlike the other properties.
        setUseJS(param.getParameter("useJS"));

    }

    /**
     * 本クラスでのプロパティ値が正当かチェックする処理。
     *
     * @param messages エラーメッセージを発行するためのActionMessages
     *
     * @return 正当ならtrue
     */
    @Override
    public boolean isValid(ActionMessages messages) {

        // Collects every problem into messages rather than stopping at the first one, so the
        // editing screen can show all errors together.
        boolean valid = true;

        // 自動計算アイテム定義時に、式を記述しているかチェック
        if (isUseAutoCalculate()) {
            // 記述しているフィルター式からリスト取得
            List<Map<String, String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();
            // Auto calculation needs at least one usable filter expression. Expressions that
            // failed to parse (parseExceptionMap) also make the item invalid, but no message is
            // added for them here.
            if (availableFilterExpressionMapList == null
                    || availableFilterExpressionMapList.isEmpty()) {
                messages.add("noFilterExpressionError", new HibikiActionMessage(
                        "smartcab.item.DynaChangeableLabel.message.noExpression", "CAB"));
                valid = false;
            }

            if (!parseExceptionMap.isEmpty()) {
                valid = false;
            }
        }

        //デフォルトアカウントが不正な場合
        if ((getDefaultAccount() == DEFAULT_LOGON)
                && getSelectType() == TYPE_NOTUSER) {
            // The logged-on account is always a user, so a logon default conflicts with a
            // groups-and-roles-only type.
            messages.add("defaultAccount", new ActionMessage("smartcab.item.AccountList.default.message.invalidException"));
            valid = false;

        }

        // The primary organisation default yields an organisation, so it conflicts with a
        // users-only type.
        if ((getDefaultAccount() == DEFAULT_PRIMARY_ORG
                && getSelectType() == TYPE_USER)) {
            messages.add("defaultAccount", new ActionMessage("smartcab.item.AccountList.default.message.invalidException"));
            valid = false;
        }

        //複数選択されている時に、カスタムが使用不可の場合.
    	if(getDefaultAccounts() != null){
    		// These checks run whenever a custom list is held, even if the default kind is no
    		// longer DEFAULT_CUSTOM. Single selection ("off") with e.g. 2 accounts gives a count
    		// error.
    		AccountList accountlist = getDefaultAccounts();
    		if("off".equals(getMultiSelectStr())){

    			if (accountlist.size() > 1){
                    messages.add("defaultAccountsError", new ActionMessage("smartcab.item.AccountList.defaultAccounts.message.invalidException"));
                    valid = false;
    			}
    		}

    		// Stops at the first account whose type does not match selectType, so at most one type
    		// message is added; TYPE_ALL accepts every account.
    		Iterator iterator = accountlist.getObjectList().iterator();
            while (iterator.hasNext()) {
                Account account = (Account) iterator.next();

                if (getSelectType() == TYPE_USER
                        && account.getType() != Acct.TYPE_USER ) {

                    messages.add("defaultAccountsError", new ActionMessage("smartcab.item.AccountList.default.message.invalidException"));
                    valid = false;
                    break;
                }

                if (getSelectType() == TYPE_NOTUSER
                        && account.getType() == Acct.TYPE_USER) {

                    messages.add("defaultAccountsError", new ActionMessage("smartcab.item.AccountList.default.message.invalidException"));
                    valid = false;
                    break;
                } else {
                    continue;
                }
            }
        }

        // These are the width errors gathered by setResultListWidth during setProperties; the
        // field stays null until a non-first setProperties call has run.
        if ((resultListWidthInputErrors != null) && (!resultListWidthInputErrors.isEmpty())) {
            messages.add(resultListWidthInputErrors);
            valid = false;
        }

        return valid;
    }

    /**
     * Validates the result-list width only when auto search is on (chooser type "2" or "3");
     * otherwise the width fields keep their values. The allowed range is 252 to 1300 for pixels
     * and 1 to 100 for percent.
     */
    private void setResultListWidth(ActionMessages messages, HttpFormParameters param) {
        String min = null;
        String max = null;
        int defaultValue = 0;
        if(!isUseAutoSearch()) {
            return;
        }

        // Any unit other than PIXEL is treated as percentage.
        if(PIXEL == getResultListWidthType()) {
            min = String.valueOf(AccountListItem.DEFAULT_RESULTLIST_WIDTH_INPIXEL);
            max = String.valueOf(1300);
            defaultValue = AccountListItem.DEFAULT_RESULTLIST_WIDTH_INPIXEL;
        } else {
            min = "1";
            max = "100";
            defaultValue = AccountListItem.DEFAULT_RESULT_WIDTH_INPERCENTAGE;
        }
        // The raw parameter is trimmed and passed through KanaConverter.hankakuConvert; the result
        // decides the missing and empty cases and is kept for redisplay.
        String userInput = KanaConverter.hankakuConvert(StringUtil.wtrim(param.getParameter("resultListWidth")));

        // A missing parameter quietly falls back to the unit's default with no error, e.g. 100 for
        // percent.
        if (userInput == null) {
            setStrResultListWidth(String.valueOf(defaultValue));
            setResultListWidth(defaultValue);
            return;
        }

        // An empty entry also falls back to the default number, but keeps the empty text for
        // redisplay and adds an error naming the range.
        if (userInput.isEmpty()) {
            setStrResultListWidth(userInput);
            setResultListWidth(defaultValue);
            messages.add("resultListWidthError", new ActionMessage(ERROR_EMPTH_INPUT, min, max));
            return;
        }
        // Keeps the text as typed, even if invalid, so the screen shows what the user entered.
        setStrResultListWidth(userInput);

        try {
            // The number is read again from the parameter by getIntParam with the range bounds. On
            // failure the numeric width keeps its previous value and one error matching the reason
            // is added, e.g. pixel input "100" gives TOO_SMALL with arguments 252 and 1300.
            setResultListWidth(getIntParam(param, "resultListWidth", Integer.valueOf(min), Integer.valueOf(max)));
        } catch (NumberValidationException e) {
            switch(e.getReason()){
            case NOT_A_NUMBER:
                messages.add("resultListWidthError", new ActionMessage(ERROR_NOT_NUMBER, min, max));
                break;
            case NOT_INTEGER_NUMBER:
                messages.add("resultListWidthError", new ActionMessage(ERROR_NOT_INTEGER, min, max));
                break;
            case TOO_SMALL:
                messages.add("resultListWidthError", new ActionMessage(ERROR_UNDER_LENGTH, min, max));
                break;
            case TOO_LARGE:
                messages.add("resultListWidthError", new ActionMessage(ERROR_OVER_LENGTH, min, max));
                break;
            }
        }
    }
    /**
     * HTTPリクエストパラメータからこのアイテムの入力を処理して、リスト選択内容をCSV文字列データとして保持する。
     * @param param
     * @param database ファイルアイテムの場合はテーブル名、レコードIDを用いてファイル一時格納ディレクトリ・ファイルを生成するため、テーブル情報が必要となる。
     */
    @Override
    public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) {
        // Items not listed as realtime layout filters take the stateless picker path. The rest
        // keep their working list in the session across requests.
        if (!isRealtimeLayoutFilterItem(param.getHttpServletRequest(), getId()) ) {
            return parseHttpFormParametersWithPicker(param, database, isFirstTime);
        }
        Session session = SessionValidator.getRequestSession();
        long dbid = (database != null) ? database.getId() : 0L;
        // The session key combines the database id (0 without a database) and the request's
        // transaction id, so separate transactions keep separate lists.
        String tempSaveName = getTransactionHtmlFormName(dbid, SetToSessionHandler.getParamTransactionId(param));
        // The data starts out prefilled according to the default account kind.
        AccountListData data = (AccountListData) createNewDataObject(database, param.getUser());
        AccountList accountList = data.getAccountDataList();

        try {
            // On the first call any stale list is dropped, and the default-filled list is stored
            // when the default kind can produce accounts; DEFAULT_NONE leaves nothing in the
            // session.
            if (isFirstTime) {
                if (session != null) {
                    session.removeAttribute(tempSaveName);
                }
                data.errorMessageClear();
                if ((getDefaultAccount() == DEFAULT_LOGON
                        || getDefaultAccount() == DEFAULT_CUSTOM
                        || getDefaultAccount() == DEFAULT_PRIMARY_ORG) && session != null) {
                    session.setAttribute(tempSaveName, accountList);
                }
            } else {
                // Continues from the list kept by the previous call. Clearing the sorted flag
                // makes the following sort actually run.
                accountList = (AccountList) session.getAttribute(tempSaveName);
                if (accountList != null) {
                    accountList.setSorted(false);
                    AccountList.sort(accountList, true);
                }
                String selectorEvent = param.getSelector().getEvent();
                String selectorParam = param.getSelector().getParam();
                String selectorName = param.getSelector().getName();
                // A selector named after this item's session key means this request's event
                // targets this item, so both the data and the item are marked dirty. Otherwise an
                // earlier dirty state is carried over.
                if (tempSaveName.equals(selectorName)) {
                    data.setDirtyFlag(true);
                    setDirtyFlag(database);
                } else {
                    boolean prevDirtyFlag = isDirty(database);
                    if (prevDirtyFlag) {
                        data.setDirtyFlag(true);
                    }
                }
                // Only a remove event aimed at this item deletes an account; the account id comes
                // from the selector parameter, and a non-numeric id is ignored.
                if (selectorEvent != null && selectorEvent.equals("remove")
                        && selectorName.equals(tempSaveName)) {
                    try {
                        int removeId = Integer.parseInt(selectorParam);
                        if (accountList != null) {
                            accountList.removeId(removeId);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                // Validation
                if (accountList != null) {
                	// Each account is checked against selectType; a mismatch marks the data
                	// invalid and records a type error, while TYPE_ALL accepts every account.
                	Iterator iterator = accountList.getObjectList().iterator();
                    while (iterator.hasNext()) {
                    	Account account = (Account) iterator.next();

                        switch (selectType) {
                        case TYPE_USER:
                            // ユーザだけ
                            if (account.getType() != Acct.TYPE_USER) {
                                data.setValidFlag(false);
                                // Stored messages are cleared first when more than one is already
                                // held.
                                if (data.getActionMessages().size() > 1) {
                                    data.errorMessageClear();
                                }
                                data
                                        .setValidationException(new ActionErrorException(
                                                "smartcab.error.item.AccountList.type.user",
                                                "CAB"));
                            }
                            break;
                        case TYPE_NOTUSER:
                            // 組織・ロール
                            if (account.getType() == Acct.TYPE_USER) {
                                data.setValidFlag(false);
                                if (data.getActionMessages().size() > 1) {
                                    data.errorMessageClear();
                                }
                                data
                                        .setValidationException(new ActionErrorException(
                                                "smartcab.error.item.AccountList.type.not_user",
                                                "CAB"));
                            }
                            break;
                        }
                    }

                    // 複数
                    if (getMultiSelect() == 0
                            &&
                        accountList!=null && accountList.size()>1) {
                        // Single selection (multiSelect 0) with more than one account, e.g. 3,
                        // records a too-many-entries error.
                        data.setValidFlag(false);

                        if (data.getActionMessages().size() > 1) {
                            data.errorMessageClear();
                        }
                        data.setValidationException(new ActionErrorException(
                                "smartcab.error.item.AccountList.tooManyEntries", "CAB"));
                    }


                    // The sorted session list replaces the prefilled list; when the session held
                    // nothing, the data keeps its default prefill.
                    if (accountList != null) {
                        AccountList.sort(accountList, true);
                        data.setDataList(accountList);
                    }
                }

                // 必須項目のエラーチェック
                if (isCommitTime(param)
                        && (getMustInputFlag() != 0)
                        && (accountList == null || accountList.size() == 0)) {
                    // The required-input error is raised only at commit time, and only when the
                    // list is missing or empty.
                    if (data.getActionMessages().size() > 1) {
                        data.errorMessageClear();
                    }
                    data.checkMustInputError();
                }

                // Writing the list back lets the next request continue from this request's
                // removals and sort.
                session.setAttribute(tempSaveName, accountList);

            }
        } catch (Exception e) {
            // Any failure, such as a missing session or selector on a later call, is logged and
            // the data built so far is still returned.
            log.error(e.getMessage(), e);
        }

        return data;
    }

    /**
     * The request attribute is a set of item ids. A missing request, missing attribute or absent
     * id all mean false.
     */
    private boolean isRealtimeLayoutFilterItem(HttpServletRequest request, int id) {
        if (request != null) {
            Set<Integer> realtimeLayoutFilterItems = (Set<Integer>) request.getAttribute("usedLayoutFilterItems");
            if (realtimeLayoutFilterItems != null
                    && realtimeLayoutFilterItems.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps no session state: the selection comes entirely from the request's form values on each
     * call. On the first call only the default-filled data is returned.
     */
    public FormItemData parseHttpFormParametersWithPicker(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) {
        long dbid = (database != null) ? database.getId() : 0L;
        AccountListData data = (AccountListData) createNewDataObject(database, param.getUser());

        try {
            if (!isFirstTime) {
                AccountList accountList = new AccountList();

                // Several values are joined with commas, e.g. {"12","34"} becomes "12,34". An
                // absent parameter gives null, so the list stays empty.
                String joined = StringUtils.join(
                        param.getParameterValues(getHtmlFormName(dbid)), ACCOUNT_LIST_SEPARATOR);
                if (joined != null) {
                    accountList.addAll(new AccountList(joined));
                    accountList.setSorted(false);
                    AccountList.sort(accountList, true);
                }

                /* Validation Start */
                	Iterator iterator = accountList.getObjectList().iterator();
                    // The same type checks as the session path are applied to each account.
                    while (iterator.hasNext()) {
                    	Account account = (Account) iterator.next();
                        switch (selectType) {
                        case TYPE_USER:
                            if (account.getType() != Acct.TYPE_USER) {
                                data.setValidFlag(false);
                                if (data.getActionMessages().size() > 1) {
                                    data.errorMessageClear();
                                }
                                data.setValidationException(new ActionErrorException(
                                        "smartcab.error.item.AccountList.type.user", "CAB"));
                            }
                            break;
                        case TYPE_NOTUSER:
                            if (account.getType() == Acct.TYPE_USER) {
                                data.setValidFlag(false);
                                if (data.getActionMessages().size() > 1) {
                                    data.errorMessageClear();
                                }
                                data.setValidationException(new ActionErrorException(
                                        "smartcab.error.item.AccountList.type.not_user", "CAB"));
                            }
                            break;
                        }
                    }

                    // Single selection with more than one account records a too-many-entries
                    // error.
                    if (getMultiSelect() == 0 && accountList.size() > 1) {
                        data.setValidFlag(false);
                        if (data.getActionMessages().size() > 1) {
                            data.errorMessageClear();
                        }
                        data.setValidationException(new ActionErrorException(
                                "smartcab.error.item.AccountList.tooManyEntries", "CAB"));
                    }
                /* Validation End */

                data.setDataList(accountList);

                // Unlike the session path, the request's list always replaces the prefilled one,
                // even when empty, so the required check sees exactly what was submitted.
                if (isCommitTime(param)
                        && (getMustInputFlag() != 0)
                        && accountList.size() == 0) {
                    if (data.getActionMessages().size() > 1) {
                        data.errorMessageClear();
                    }
                    data.checkMustInputError();
                }
            }
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * アイテムの種別を示す記述子を返す。
     *
     * @return {@link #TYPE_DESCRIPTOR}で表された記述子。
     */
    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    /**
     * AccoutListDataのオブジェクトを生成する。
     * @param database
     * @return 生成されたオブジェクト
     */
    @Override
    public AccountListData createNewDataObject(SmartDatabase database, Account viewer) {
        // The data's signature uses database id 0 when there is no database. Logon puts only the
        // viewer in the list; custom sets the item's stored default list; primary organisation
        // looks up the viewer's primary assigned account through the account manager.
        // DEFAULT_NONE, an unknown kind or a null viewer leave the list unset. Any exception is
        // logged as fatal and null is returned.
        try {

            AccountListData data = new AccountListData();
            data.setSignature((database != null ? database.getId() : 0L), data.getRecordId(),
                    getId(), getDefId());

            // defaultAccountに従ってあらかじめdataListに加える
            if (getDefaultAccount() == DEFAULT_LOGON) {
                // ログオンリストに設定されているリスト
                if (viewer != null) {
                    AccountList accountList = new AccountList();
                    accountList.add(viewer);
                    data.setDataList(accountList);
                }
            } else if (getDefaultAccount() == DEFAULT_CUSTOM) {
               // カスタムリスト
                if (getDefaultAccounts() != null) {
                    AccountList accountList = getDefaultAccounts();
                    data.setDataList(accountList);
                }
            } else if (getDefaultAccount() == DEFAULT_PRIMARY_ORG) {
                // 代表所属リスト
                if (viewer != null) {
                    AccountList accountList = new AccountList();
                    // Looks up the account for the id returned by
                    // viewer.getPrimaryAssignedAccount() and uses it as the only entry.
                    accountList.add(Application.getHibikiApplication().getAccountManager().
                            getAccountInstance(viewer.getPrimaryAssignedAccount()));
                    data.setDataList(accountList);
                }
            }

            return data;

        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected AccountListData _createNewDataObject(SmartDatabase database, Account viewer) {
        // Typed form of createNewDataObject, used by the base class.
        return (AccountListData) createNewDataObject(database, viewer);
    }

    /**
     * 並べ替え可能かどうかを返す。
     *
     * @see jp.co.fenritia.insuite.smartcab.DataRecordSource#isSortable()
     */
    @Override
    public boolean isSortable() {
        // Loads the setting once for all instances, guarded by a lock on the class. When there is
        // no configuration or loading fails, the field stays null, so later calls try again and
        // true is returned meanwhile.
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
        return sortable != null ? sortable : true;
    }

    /**
     * 並べ替えのクエリ内容を返す。
     *
     * @see jp.co.fenritia.insuite.smartcab.DataRecordSource#createSorter(jp.co.fenritia.insuite.smartcab.SmartCabinet, boolean, jp.co.fenritia.hibiki.smartdb.api.DelFlag)
     */
    @Override
    public DataRecordSorter createSorter(SmartCabinet cabinet, boolean argOder, DelFlag delFlag) {
        // Builds the sorter through a new DAO, passing this item with the cabinet, order flag and
        // delete flag.
        return ((AccountListData.DAO) new AccountListData.DAO()).createSorter(this, cabinet, argOder, delFlag);
    }

    /**
     * このアイテムのデータを探すためのWorkerを返す。
     *
     * @return AccountListDataFinder
     */
    @Override
    protected Class<AccountListDataFinder> getFinderWorkerClass() {
        // The base class uses this class to find data for this item.
        return AccountListDataFinder.class;
    }

    /**
     * Accepts AccountListData, AccountList, Account or any value whose string form is an account
     * id, and yields at most one AccountRecord. A list with more than one entry throws a
     * too-many-entries error; an empty or blank value or an unknown id gives null. Non-numeric
     * text also throws the too-many-entries error, and other lookup failures are wrapped in a
     * RuntimeException.
     */
    protected static DataRecord getDataRecord(Object recordId) {
        if (recordId == null) {
            return null;
        }

        if (recordId instanceof AccountListData) {
            List<Long> ids = ((AccountListData) recordId).getDataList();
            if (ids == null || ids.isEmpty() ) {
                return null;
            }
            if (ids.size() > 1) {
                throw new ActionErrorException("smartcab.error.item.AccountList.tooManyEntries", "CAB");
            }

            // The single stored id, e.g. 42L, replaces the argument and is parsed from "42"
            // further down.
            recordId = ids.get(0);
        }
        if (recordId instanceof AccountList) {
            AccountList list = (AccountList) recordId;
            if (list.size() > 1) {
                throw new ActionErrorException("smartcab.error.item.AccountList.tooManyEntries", "CAB");
            }
            if (list.isEmpty() ) {
                return null;
            }
            // Uses the request locale, so values read from the record follow the current user's
            // locale.
            return new AccountRecord((Account) list.get(0), SessionValidator.getRequestLocale());
        }
        if (recordId instanceof Account) {
            return new AccountRecord((Account) recordId, SessionValidator.getRequestLocale());
        }

        // それ以外はアカウントIDとして解釈する
        String strRecId = recordId.toString();

        // Blank text means no account, not an error.
        if (StringUtils.isBlank(strRecId)) {
            return null;
        }
        try {
            int accountId = Integer.parseInt(strRecId);
            Account account = Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(accountId);
            if (account == null) {
                return null;
            }
            return new AccountRecord(account, SessionValidator.getRequestLocale());
        } catch (NumberFormatException e) {
            throw new ActionErrorException("smartcab.error.item.AccountList.tooManyEntries", "CAB");
        } catch (Exception e) {
            log.error("Failed to create AccountRecord", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public FormItemData getData(SmartCabinet cabinet, FormItem triggerItem, Object recordId,
            FormItem dataSourceItem, Account viewer, boolean forceUpdate) {

        // Returns the value of dataSourceItem from the single account's record, or null when the
        // value names no account.
        DataRecord record = getDataRecord(recordId);
        if (record != null) {
            return record.getData(dataSourceItem);
        }

        return null;
    }

    @Override
    public List<FormItem> getDataRecordVisibleItemList(Account viewer) {
        // A new list on each call, so the caller may change it without touching the shared map.
        return new ArrayList<FormItem>(AccountRecordItemMap.singleton.values());
    }

    @Override
    public Object genericValueOf(Object objValue) {
        // Delegates to DynaChangeHandler.parseAsAccountList with null as its first argument.
        return DynaChangeHandler.parseAsAccountList(null, objValue);
    }

    /**
     * Converts the supported value kinds to an AccountList: data objects give their account list,
     * lists pass through and strings are parsed. Any other type, or null, gives null.
     */
    protected static Object _genericValueOf(Object objValue) {
        if (objValue != null) {
            if (objValue instanceof AccountListData) return ((AccountListData) objValue).getAccountDataList();
            if (objValue instanceof AccountList) return objValue;
            if (objValue instanceof String) return new AccountList((String) objValue);
        }
        return null;
    }

    /**
     * 最大選択可能数を返却
     * @return 複数選択時は0(制限なし)、それ以外は1
     */
    public int getMaxSelected() {
        // For example, multiSelect 1 gives 0 (no limit) and any other value gives 1; toJSONObject
        // sends this to the client.
        return getMultiSelect() == 1 ? 0 : 1;
    }


    @Override
    public void catchDatabaseEvent(SessionHandlerBean info, FormItemData _data) throws SmartFormException {

        // Only realtime layout filter items keep a session list, so other items ignore the event.
        HttpServletRequest request = SessionValidator.getRequestContext();
        if (!isRealtimeLayoutFilterItem(request, getId()) ) {
            return;
        }

        Session session = SessionValidator.getRequestSession();
        AccountListData data = (AccountListData) _data;

        // Built from the same database id and transaction id as parseHttpFormParameters, so that
        // its next later call starts from the list loaded from the database.
        String sessionName = getTransactionHtmlFormName(data.getDatabaseId(), info
                .getTransactionId());

        try {
            session.setAttribute(sessionName, data.getAccountDataList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     *
     * @param form 新アイテムを配置する宛先のフォーム
     * @param block 新アイテムを配置する宛先のフォームブロック
     * @return
     */
    @Override
    public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
        // The base method creates the item with the common properties; the item-specific ones are
        // copied below. Chooser types and the custom default list are passed as the same objects,
        // so clone and source share them.
        AccountListItem item = (AccountListItem) super.createFormItem(form, block);
        item.setDefaultAccount(this.getDefaultAccount());
        item.setDisplay(this.getDisplay());
        item.setSelect(this.getSelect());
        // Setting the numeric type after the keyword keeps the exact value, since setSelect maps
        // any unknown word to TYPE_NOTUSER.
        item.setSelectType(this.getSelectType());
        //チューザー検索機能(チューザータイプ)
        item.setChooserType(this.getChooserType());
        //チューザー検索機能(后方一致 / 部分一致)
        item.setMatchMode(this.getMatchMode());
        item.setDefaultAccounts(this.defaultAccounts);
        //检索结果列表显示宽度
        item.setResultListWidth(this.getResultListWidth());
        //检索结果列表显示宽度(单元)
        item.setResultListWidthType(this.getResultListWidthType());
        return item;
    }

    /**
     *
     * @param tableView テーブルビュー
     * @param request HttpServletRequestオブジェクト
     * @param condition フィルタ条件
     * @return HTMLレンダリングしたデータ（文字列）
     * テーブルビューで検索ボックスに表示される内容を返す。
     */
    @Override
    public Object renderSearchBox(TableView tableView, HttpServletRequest request,
            DataFilterRecord condition) throws Exception {
        // The filter picker is named "filter_" plus the item id and takes its current values from
        // the request. When the CAB setting for invalid accounts is "none" or "definition",
        // invalid accounts are removed from those values.
        HtmlAccountListPicker e = new HtmlAccountListPicker("filter_" + getId());
        //チューザー検索機能(チューザータイプ)
        e.setSelectorType(0);
        e.setValues(request);
        //テーブルビューの検索項目に、非表示モードの属性をもつのアカウントがある場合に特殊処理する
        if (CAB.getInstance().getShowInvalidAccount().equals("none") ||
                CAB.getInstance().getShowInvalidAccount().equals("definition")) {
            e.getValues().purgeInvalidAccountStrict();
        }
        return e;
    }

    /**
     *
     * @param tableView テーブルビュー
     * @param request HttpServletRequestオブジェクト
     * @param condition フィルタ条件
     * @return HTMLレンダリングしたデータ（文字列）
     * テーブルビューの検索ボックスでリセットボタンのクリック時処理をHTTPレンダリングした内容の文字列を返す。
     */
    @Override
    public Object renderClearJS(TableView tableView, HttpServletRequest request,
            DataFilterRecord condition) throws Exception {
        // Builds the same picker as the search box and returns only its clear script; the cast
        // relies on renderSearchBox returning a HtmlAccountListPicker.
        HtmlAccountListPicker e = (HtmlAccountListPicker) renderSearchBox(tableView, request, condition);
        return e.getClearJS();
    }

    /**
     *
     * @param cabinet キャビネットオブジェクト
     * @return DataFilterRecordインスタンス
     * テーブルビューフィルタに渡す検索項目条件のオブジェクトを作成して返す。
     */
    @Override
    public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
        // Table-view filter conditions for this item are held by DataFilterRecordAccountList.
        return new DataFilterRecordAccountList(cabinet);
    }

    /**
     * このデータアイテムに対するデータリンケージを実現するための、連携レコードオブジェクトのインスタンスを作成して返す。
     * @param cabinet キャビネットオブジェクト
     * @return LinkageRecordインスタンス
     */
    @Override
    public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
        // Data linkage for this item uses LinkageRecordAccount.
        return new LinkageRecordAccount(cabinet);
    }

    @Override
    public JSONObject toJSONObject() {
        // Chooser types are joined with commas as in the XML form, and maxSelected is derived from
        // multiSelect rather than stored.
        JSONObject r = super.toJSONObject()
            .put("selectType", getSelectType())
            .put("chooserType", StringUtils.join(getChooserType(), ","))
            .put("matchMode", getMatchMode())
            .put("displayType", getDisplayType())
            .put("maxSelected", getMaxSelected())
            .put("defaultAccount", getDefaultAccount())
            .put("columns", getColumns())
            .put("resultListWidth", getResultListWidth())
            .put("resultListWidthType", getResultListWidthType()); //单元
        return r;
    }

    /**
     * 対応するfinder()を呼び出すためのジャスティフィケーションオブジェクトを作成する。
     *
     * @return jp.co.fenritia.insuite.smartcab.FormItemFinderCondition
     */
    @Override
    public FormItemFinderCondition createFormItemFinder() {
        // Returns the condition object used to call the matching finder for this item.
        return new DLC_AccountListDataFinder();
    }

    /**
     * このレコードを選択可能なFormItem一覧を取得せよ
     *
     * @param form アイテムの所属するフォーム
     * @return 選択可能アイテム一覧
     */
    public List<FormItem> getSelectableItems(SmartForm form) {
        // Sorts the form's outer items by id ascending and keeps only record-selector items whose
        // id is above 10000. For example, ids 10002, 5 and 10001 give 10001 and 10002.
        ArrayList<FormItem> items = new ArrayList<FormItem>();

        ArrayList<Map.Entry<Integer, FormItem>> entries = new ArrayList<Map.Entry<Integer, FormItem>>(CABHelper.getOuterItemMap(form).entrySet());

        Collections.sort(entries, new Comparator<Map.Entry<Integer, FormItem>>() {
            @Override
            public int compare(Map.Entry<Integer, FormItem> e1, Map.Entry<Integer, FormItem> e2) {
                FormItem i1 = e1.getValue();
                FormItem i2 = e2.getValue();
                Integer item1 = new Integer(i1.getId());
                Integer item2 = new Integer(i2.getId());
                return item1.compareTo(item2);
            }
        });

        for (Map.Entry<Integer, FormItem> _itemEntry : entries) {
            FormItem _item = _itemEntry.getValue();
            if (_item instanceof DataRecordSelectorItem && _item.getId() > 10000) {
                items.add(_item);
            }
        }

        return items;
    }

    /**
     * 始序数据项生成的空AbstractFormItemData返回
     *
     * @return {@link AbstractFormItemData}子类对象
     */
    @Override
    public AbstractFormItemData createEmptyData(SmartDatabase database) {
        // Same signature setup as createNewDataObject, but without any default prefill.
        AccountListData data = new AccountListData();
        data.setSignature((database != null ? database.getId() : 0L), data.getRecordId(),
                getId(), getDefId());

        return data;
    }


    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getChooserType() {
        return chooserType;
    }

    /**
     * Stores the given array itself; isUseAutoSearch reads it to decide whether width input is
     * validated.
     */
    public void setChooserType(String[] chooserType) {
        this.chooserType = chooserType;
    }

    @Override
    public void checkData(AbstractFormItemData _data) {
        // Applies the same type, count and required checks as the parse paths, but the required
        // check does not depend on commit time. A null list returns before any check, so only an
        // empty non-null list triggers the required error.
        AccountListData data = (AccountListData) _data;
        AccountList accountList = data.getAccountDataList();
        if (accountList == null) {
            return;
        }

        Iterator iterator = accountList.getObjectList().iterator();
        while (iterator.hasNext()) {
            Account account = (Account) iterator.next();
            // ユーザのみ への対応
            switch (selectType) {
            case TYPE_USER:
                // ユーザだけ
                if (account.getType() != Acct.TYPE_USER) {
                    data.setValidFlag(false);
                    if (data.getActionMessages().size() > 1) {
                        data.errorMessageClear();
                    }
                    data.setValidationException(new ActionErrorException(
                            "smartcab.error.item.AccountList.type.user", "CAB"));
                }
                break;

            case TYPE_NOTUSER:
                // 組織・ロール
                if (account.getType() == Acct.TYPE_USER) {
                    data.setValidFlag(false);
                    if (data.getActionMessages().size() > 1) {
                        data.errorMessageClear();
                    }
                    data.setValidationException(new ActionErrorException(
                            "smartcab.error.item.AccountList.type.not_user", "CAB"));
                }
                break;
            }
        }

        // 複数
        if (getMultiSelect() == 0
                && accountList != null && accountList.size() > 1) {
            // Single selection with more than one account records a too-many-entries error, as in
            // the parse paths.
            data.setValidFlag(false);

            if (data.getActionMessages().size() > 1) {
                data.errorMessageClear();
            }
            data.setValidationException(new ActionErrorException(
                    "smartcab.error.item.AccountList.tooManyEntries", "CAB"));
        }

        // 必須項目のエラーチェック
        if (getMustInputFlag() != 0
                && (accountList == null || accountList.size() == 0)) {
            if (data.getActionMessages().size() > 1) {
                data.errorMessageClear();
            }
            data.checkMustInputError();
        }
    }

    /**
     * リストからのインサート処理時向けの FormItemData オブジェクト生成処理。
     * 値が存在しない場合は null をかえす。
     *
     * @param param HTTP Form Parameters
     * @param database Database
     * @return FormItemData
     * @throws Exception
     */
    @Override
    public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param,
            SmartDatabase database) throws Exception {
        // Used for inserts from a list. The parameter values are joined without a separator only
        // to test for emptiness; absent or empty input returns null.
        long dbid = (database != null) ? database.getId() : 0L;
        String[] s = param.getParameterValues(getHtmlFormName(dbid));

        String strValue = StringUtils.join(s);
        if (strValue == null || strValue.isEmpty()) {
            return null;
        }

        // Parses as a later (non-first) call, so the realtime or picker path is chosen and
        // validation runs as for normal input.
        return parseHttpFormParameters(param, database, false);

    }

    public String getMatchMode() {
        return matchMode;
    }

    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    public int getResultListWidth() {
        return resultListWidth;
    }

    /**
     * Not range-checked; only setResultListWidth(ActionMessages, HttpFormParameters) enforces the
     * bounds for request input.
     */
    public void setResultListWidth(int resultListWidth) {
        this.resultListWidth = resultListWidth;
    }

    public String getStrResultListWidth() {
        return strResultListWidth;
    }

    public void setStrResultListWidth(String strResultListWidth) {
        this.strResultListWidth = strResultListWidth;
    }

    public int getResultListWidthType() {
        return resultListWidthType;
    }

    public void setResultListWidthType(int resultListWidthType) {
        // Any value other than PIXEL is later treated as percentage.
        this.resultListWidthType = resultListWidthType;
    }

    /**
     * True when the chooser types include "2" or "3", e.g. {"1","3"} gives true and {"1"} gives
     * false; only then is the result-list width validated.
     */
    private boolean isUseAutoSearch() {
        return (ImmutableList.copyOf(chooserType).contains("2") || ImmutableList
                .copyOf(chooserType).contains("3")) ? true : false;
    }
}
