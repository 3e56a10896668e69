/*
 * Defines a form item whose value is the ID of one record in another binder, so a form can show
 * that record and look up its fields. Its settings are read from the item's XML element in
 * createInstance, written back by marshalizeItem, edited from request parameters in setProperties,
 * checked by isValid and copied by cloneFormItem. Submitted values are comma-separated strings
 * whose second token is the record ID, or a bare ID, and they become DataRecordSelectorData.
 * Target binders and records are cached as attributes of the current HTTP request, so repeated
 * lookups within one request reuse them. Many incremental-search getters return defaults while
 * that feature is switched off.
 */
package jp.co.fenritia.insuite.brd;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinition;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordCheckBox;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordDocSelector;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordMultiValue;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordSingleValue;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordText;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.dyna.LookupException;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDataRecordSelector;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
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
 * 表示用単一フォームアイテム。
 * <p>
 * 単一のデータレコードを表示するためのアイテムで、レコード登録時は別のレコードを参照させることができる。<br/>
 * 他レコードのアイテムの情報を自らの情報として表示できる、リレーションを構築できる。
 * </p>
 */
public class DataRecordSelectorItem extends AbstractFormItem implements DataRecordSource {

    /** タイプ記述子 */
    public static final String TYPE_DESCRIPTOR = "DataRecordSelector";

    /** ロガー */
    private static final Log log = LogFactory.getLog(DataRecordSelectorItem.class);

    public static final String ERR_NULL_POINTER =
        "smartcab.item.DataRecordSelector.error.nullPointer";

    /**
     * Message key that isValid and getVisibilityErrorMessage add when a pulldown item has no
     * reference item, meaning refItemId is zero or negative.
     */
    public static final String ERR_NO_SELECT =
        "smartcab.item.DataRecordSelector.error.noSelect";

    /**
     * Message key of the ActionErrorException that getData throws when it is called without a
     * data-source item.
     */
    public static final String ERR_NO_ITEM =
        "smartcab.item.DataRecordSelector.error.noItem";

    public static final String ERR_NO_RIGHT_TO_ACCESS =
        "smartcab.item.DataRecordSelector.error.noRightToAccess";

    public static final String ERR_NOT_DIRTY =
        "smartcab.item.DataRecordSelector.error.notDirty";

    /**
     * isValid, getVisibilityErrorMessage and isFullWidthHtml compare refType to these two values
     * ignoring case, while setProperties compares with equals. A value such as "Popup" is
     * therefore treated as popup by the former but skips the popup-only branch of setProperties.
     */
    public static final String TYPE_POPUP = "popup";

    public static final String TYPE_PULLDOWN = "pulldown";

    /**
     * 参照タイプ
     * <p>
     * 表示形式を、ドロップダウンで表示するか、ポップアップで表示するかの2種類を指定する<br/>
     * ドロップダウンの場合、参照先バインダにドキュメントが大量に存在すると、<br/>
     * 展開に大幅な時間を要してしまう場合があるため、最大表示件数を設定できるようにする。
     * </p>
     */
    private String refType = TYPE_POPUP; // "popup", "pulldown"

    /** 参照アイテムID */
    private int refItemId = 0;

    /** 編集時にリンクを表示するか否か */
    private boolean dispLinkAtEdit = false;

    /**
     * 編集画面に表示する選択肢の最大長
     * <p>pulldown型の時のみ使用。</p>
     */
    private Integer maxPulldownSize = DEFAULT_MAX_PULLDOWN_SIZE;

    /** デフォルトの最大ドロップダウン件数 */
    private static final int DEFAULT_MAX_PULLDOWN_SIZE = 300;

    /** 昇順 */
    public static final String ORDER_ASC = "asc";

    /** 降順 */
    public static final String ORDER_DESC = "desc";

    /** 参照データ表示順 */
    private String refOrder = ORDER_ASC;

    /** AND検索 */
    public static final int FILTER_AND = 1;

    /** OR検索 */
    public static final int FILTER_OR  = 0;

    /** フィルタの論理演算子 */
    private int filterOperator = FILTER_OR;

    /** サーバサイドに選択されたフィルタの配列(サーバサイドで操作) */
    private int[] selectedFilter = null;

    /** 選択されたフィルタのID */
    private final List<Integer> filterIdList = new ArrayList<Integer>();

    /**
     * This array becomes the initial chooserType of every instance and is shared by them until
     * setChooserType replaces it. isValid rejects a popup item whose chooser type is empty or
     * exactly {"0"}, so this default of {"1"} passes that check.
     */
    private static final String[] DEFAULT_CHOOSER_TYPE = new String[]{
        "1"
    };

    /**
     * The field's starting suggestion limit. getIncrementalSearchSuggestionsMaxLimit also returns
     * this value whenever incremental search is off, whatever limit is stored.
     */
    private static final int DEFAULT_INCREMENTAL_SEARCH_SUGGEST_LIMIT = 20;

    /**
     * 選択されたフィルタid
     */
    public int[] getSelectedFilter() {
        return selectedFilter;
    }
    /**
     * 選択されたフィルタidを設定する.
     * @param selectedFliter フィルタid配列
     */
    public void setSelectedFilter(int[] selectedFliter) {
        this.selectedFilter = selectedFliter;
    }
    /**
     * 選択されたフィルタの格納先.
     * @return 選択されたフィルタの格納先
     */
    public List<Integer> getFilterIdList() {
        // Returns the live list, not a copy, so a caller that adds or removes entries changes this
        // item's filters directly. cloneFormItem depends on setFilterIdList copying the entries
        // into the clone's own list.
        return filterIdList;
    }

    /**
     * 選択したフィルタIDを設定する.
     * @param list 選択フィルタIDリスト
     */
    public void setFilterIdList(List<Integer> list) {
        // The list object is kept because the field is final, so it is cleared and refilled
        // instead. The argument must be a different list: passing this item's own list clears it
        // before addAll reads it, and the result is an empty list.
        this.filterIdList.clear();
        this.filterIdList.addAll(list);
    }
    /**
     * 選択したフィルタIDのセッター.
     * @param csl カンマ区切りのフィルタID
     */
    public void setFilterIdList(String csl) {
        // Parses a comma-separated ID string, and any token that is not a plain integer is skipped
        // without notice. For example, "3,x,-2, 5" gives [3, -2], because " 5" keeps its leading
        // space. Unlike addFilterIdList, zero and negative IDs are kept.
        this.filterIdList.clear();
        if (csl == null) {
            return;
        }
        String[] tok = csl.split(",");
        if (tok == null) {
            return;
        }
        for (String element : tok) {
            try {
                int filterId = Integer.parseInt(element);
                filterIdList.add(new Integer(filterId));
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * 選択されたフィルタIDをフィルタIDリストに追加する.
     * @param filter フィルタID
     */
    public void addFilterIdList(String filter) {
        // createInstance uses this for each filter element. Only positive integers are added, so
        // an empty id attribute, "0" or a non-number adds nothing. An ID that is already present
        // is added again.
        try {
            int filterId = Integer.parseInt(filter);
            if (filterId > 0) {
                this.filterIdList.add(new Integer(filterId));
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * 選択したフィルタIDのセッター.
     * @param filters 選択フィルタIDの配列
     */
    public void setFilterIdList(String[] filters) {
        // setProperties rebuilds the list here from the submitted selectedFilter values. A null
        // array leaves the list empty, and entries that are not integers are dropped while the
        // rest are kept in order.
        this.filterIdList.clear();
        if (filters == null) {
            return;
        }
        for (String filter : filters) {
            try {
                int filterId = Integer.parseInt(filter);
                filterIdList.add(new Integer(filterId));
            } catch (NumberFormatException e) {
            }
        }
    }
    /**
     * 指定したフィルタIDが選択されているかを返す.
     * @param id フィルタID
     * @return true:指定したフィルタIDが選択されている。 false:指定したフィルタが選択されていない。
     */
    public boolean isSelectedFilterId(int id) {
        // The boxed Integer is compared by value through List.contains, which is a linear scan of
        // the selected IDs.
        return this.filterIdList.contains(new Integer(id));
    }

    /**
     * 選択されたフィルタのテキスト表現を返す.
     * @return 選択されたフィルタID文字列のカンマ区切り
     */
    public String getSelectedFilterIdString() {
        // Joins the IDs in list order with commas and no spaces, so [4, 7, 9] gives "4,7,9". An
        // empty list gives "" rather than null.
        if (this.filterIdList.isEmpty()) {
            return "";
        }
        StringBuffer bf = new StringBuffer();
        int len = this.filterIdList.size();
        for (int i = 0; i < len; i++) {
            Integer val = this.filterIdList.get(i);
            bf.append(val.toString());
            if (i != len - 1) {
                bf.append(',');
            }
        }
        return bf.toString();
    }
    /**
     * 参照アイテムIDを返す
     * @return 参照アイテムID
     */
    public int getRefItemId() {
        return this.refItemId;
    }
    /**
     * 参照アイテムIDを設定する
     * @param refItemId 参照アイテムID
     */
    public void setRefItemId(int refItemId) {
        this.refItemId = refItemId;
    }

    /**
     * 形式を取得
     * @return ("popup", "pulldown")
     */
    public String getRefType() {
        return this.refType;
    }
    /**
     * 形式を設定
     * @param refType ("popup", "pulldown")
     */
    public void setRefType(String refType) {
        this.refType = refType;
    }

    /**
     * ドロップダウン時の最大長を取得
     * @return 最大長を取得
     * @see DataRecordSelectorItem#maxPulldownSize
     */
    public int getMaxPulldownSize() {
        // Auto-unboxes the Integer field. The value starts at DEFAULT_MAX_PULLDOWN_SIZE (300), and
        // getReferenceList uses it as the cap on the records it examines.
        return this.maxPulldownSize;
    }
    /**
     * ドロップダウン時の最大長を設定
     * @param maxPulldownSize ドロップダウン時の最大長
     */
    public void setMaxPulldownSize(int maxPulldownSize) {
        this.maxPulldownSize = maxPulldownSize;
    }

    /**
     * 参照データ表示順の取得
     * <p>昇順か降順か
     * @return 参照データ表示順
     */
    public String getRefOrder() {
        return this.refOrder;
    }
    /**
     * 参照データ表示順を設定。昇順か降順。
     * @param refOrder 参照データ表示順
     */
    public void setRefOrder(String refOrder) {
        // setSortOrder sorts ascending only when this value equals "asc" ignoring case. Any other
        // value, including "desc", null or an empty string, gives the other order.
        this.refOrder = refOrder;
    }

    /**
     * フィルタの論理演算子を返す.
     * @return フィルタの論理演算子
     * @see DataRecordSelectorItem#FILTER_AND
     * @see DataRecordSelectorItem#FILTER_OR
     */
    public int getFilterOperator() {
        return this.filterOperator;
    }

    /**
     * フィルタの論理演算子を設定する
     * @param filterOperator 論理演算子
     * @see DataRecordSelectorItem#FILTER_AND
     * @see DataRecordSelectorItem#FILTER_OR
     */
    public void setFilterOperator(int filterOperator) {
        // getFilterCriteria builds an OR group only when this equals FILTER_OR (0). Every other
        // value, not just FILTER_AND (1), gives an AND group.
        this.filterOperator = filterOperator;
    }

    /**
     * {@linkplain FormItem#createNewDataObject(SmartDatabase)}を参照してください。
     */
    @Override
    public FormItemData createNewDataObject(SmartDatabase database) {
        // The value holder is bound to the target binder from getBinder(), which may be null. It
        // is signed with the database ID (0 when no database is passed), the holder's own record
        // ID, this item's ID and its definition ID.
        DataRecordSelectorData data =
            new DataRecordSelectorData(getBinder());
        data.setSignature(
            (database == null) ? 0 : database.getId(),
            data.getRecordId(),
            getId(),
            getDefId());
        // Preselects the configured default record. The default is 0 unless setProperties or
        // createInstance stored one.
        data.setValue(getDefaultValueRecordId());
        return data;
    }

    /**
     * {@linkplain FormItem#getTypeDescriptor()}のJavaDoc を参照してください。
     */
    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    /**
     * {@linkplain FormItem#getBundle()}のJavaDoc を参照してください。
     */
    @Override
    public String getBundle() {
        // Resource bundle name. The same "BRD" name is passed to the message tool and to each
        // ActionErrorException in this class.
        return "BRD";
    }

    /*
     * XMLパーサ用の文字列を定義する
     */
    /** セレクタ名 */
    protected static final String buttonTitle = "selectorTitle";

    /** 参照先バインダID */
    protected static final String targetBinderId = "targetBinderId";

    /** 参照先一覧ID */
    protected static final String targetViewId = "targetViewId";

    /** 表示するアイテムタイプ */
    protected static final String referenceType = "referenceType";

    /** 参照アイテムID */
    protected static final String referenceItemId = "referenceItemId";

    /** 参照時のデータの表示順 */
    protected static final String referenceOrder = "referenceOrder";

    /** フィルタの論理演算子 */
    protected static final String filterOperation = "filterOperation";

    /** 選択肢の最大数 */
    protected static final String elmMaxPulldownSize = "maxPulldownSize";

    /** 編集時にリンクを表示するか否か */
    protected static final String elmDispLinkAtEdit = "dispLinkAtEdit";

    /** データ連携ID */
    protected static final String refDataLinkageId = "refDataLinkageId";

    /** インクリメンタルサーチを使用する */
    protected static final String useIncrementalSearch = "useIncrementalSearch";

    /** インクリメンタルサーチ参照先で検索パラメータを使用するか */
    protected static final String useSearchParam = "useSearchParam";

    /** インクリメンタルサーチ時に表示する列名 */
    protected static final String incrementalSearchViewableColumns = "incrementalSearchViewableColumns";

    /** インクリメンタルサーチ時に検索する列名 */
    protected static final String incrementalSearchableColumnSearchMode = "incrementalSearchableColumnSearchMode";

    /** 増分検索のヘルプメッセージ */
    protected static final String incrementalSearchHelpMessage = "incrementalSearchHelpMessage";

    /** 参照先の選択形式 */
    protected static final String documentChooserType = "documentChooserType";

    /** デフォルトで選択される参照先レコードID */
    protected static final String defaultValue_recordId = "defaultValueRecordId";

    /** 検索結果でサジェストする項目 */
    protected static final String incrementalSearchTargetItem = "incrementalSearchTargetItem";

    /** サジェストの上限数 */
    protected static final String incrementalSearchSuggestionsMaxLimitStr = "incrementalSearchSuggestionsMaxLimit";

    /**
     * {@linkplain FormItem#marshalizeItem(Document)}を参照してください。
     */
    @Override
    protected Element marshalizeItem(Document dom) throws Exception {
        // Starts from the common element the superclass builds and appends one child per setting.
        // createInstance matches children by these same element names, so renaming one here needs
        // the same change there.
        Element itemElement = super.createItemElement(dom);

        XmlTools.appendElementWithTextContent(
            itemElement, buttonTitle, selectorTitle);
        XmlTools.appendElementWithTextContent(
            itemElement, targetBinderId, binderId);
        XmlTools.appendElementWithTextContent(
            itemElement, targetViewId, viewId);
        XmlTools.appendElementWithTextContent(
            itemElement, referenceType, refType);
        XmlTools.appendElementWithTextContent(
            itemElement, referenceOrder, refOrder);
        // Numbers are written as decimal text. createInstance reads them back with the XmlTools
        // getters, and for most fields it logs a parse failure and keeps the default.
        XmlTools.appendElementWithTextContent(
            itemElement, referenceItemId, Integer.valueOf(refItemId).toString());
        XmlTools.appendElementWithTextContent(itemElement, elmMaxPulldownSize,
            String.valueOf(maxPulldownSize));
        XmlTools.appendElementWithTextContent(
                itemElement, filterOperation, Integer.valueOf(filterOperator).toString());
        XmlTools.appendElementWithTextContent(itemElement, elmDispLinkAtEdit,
            dispLinkAtEdit);
        // Each selected filter becomes an empty <filter> element carrying an id attribute. ID 0 is
        // skipped here, and createInstance would drop it anyway because addFilterIdList keeps only
        // positive IDs.
        Iterator<Integer> it = this.getFilterIdList().iterator();
        while (it.hasNext()) {
            Integer id = it.next();
            if(id.intValue() == 0) {
                continue;
            }
            Element optionElement = dom.createElement("filter");
            optionElement.setAttribute("id", String.valueOf(id));
            XmlTools.setTextContent(optionElement, "");
            itemElement.appendChild(optionElement);
        }

        // Most incremental-search values below come from getters gated on the incremental-search
        // flag. With the flag off, the search-mode map is saved as "{}", the help as "", the
        // search-param flag as false and the limit as 20, and the target IDs come from joining
        // null. Only the viewable IDs use the ungated accessor, so they survive a save.
        XmlTools.appendElementWithTextContent(itemElement, useIncrementalSearch,
            isUseIncrementalSearch());
        // Viewable IDs are saved as text such as "12,15,20", and createInstance splits that text
        // on commas.
        XmlTools.appendElementWithTextContent(itemElement, incrementalSearchViewableColumns,
            StringUtils.join(getIncrementalSearchViewableItemIdsWithoutCheck(), ","));
        // Search modes are saved as JSON object text mapping item-ID strings to mode strings, and
        // createInstance rebuilds the map from it with the String overload of
        // setIncrementalSearchableItemSearchMode. The map is the pruned copy from the getter, so
        // items no longer in the target form are not saved.
        XmlTools.appendElementWithTextContent(itemElement, incrementalSearchableColumnSearchMode,
            convertMapToJSONString());
        XmlTools.appendElementWithTextContent(itemElement, useSearchParam,
            isUseSearchParam());
        XmlTools.appendElementWithTextContent(itemElement, incrementalSearchHelpMessage,
            getIncrementalSearchHelp());
        XmlTools.appendElementWithTextContent(itemElement, documentChooserType,
            StringUtils.join(getChooserType(), ","));
        XmlTools.appendElementWithTextContent(itemElement, refDataLinkageId,
            String.valueOf(getSelectedDataLinkageId()));
        XmlTools.appendElementWithTextContent(itemElement, defaultValue_recordId,
            String.valueOf(getDefaultValueRecordId()));
        XmlTools.appendElementWithTextContent(
            itemElement, incrementalSearchTargetItem, StringUtils.join(getIncrementalSearchTargetItemIds(), ","));
        XmlTools.appendElementWithTextContent(
            itemElement, incrementalSearchSuggestionsMaxLimitStr, String.valueOf(getIncrementalSearchSuggestionsMaxLimit()));
        // Width type and width are written only when they are non-zero. Their defaults are 2 and
        // 100, so normally both are present; when one is missing, createInstance keeps the field
        // default.
        if(getSuggestionsWidthType() != 0){
            Element widthSizeTypeElement = dom.createElement(SUGGEST_WATH_TYPE);
            XmlTools.setTextContent(widthSizeTypeElement, String.valueOf(getSuggestionsWidthType()));
            itemElement.appendChild(widthSizeTypeElement);
        }
        if(getSuggestionsWidth() != 0){
            Element widthElement = dom.createElement(SUGGEST_WATH);
            XmlTools.setTextContent(widthElement, String.valueOf(getSuggestionsWidth()));
            itemElement.appendChild(widthElement);
        }
        return itemElement;
    }

    /**
     * {@linkplain FormItem#setProperties(HttpFormParameters, SmartForm, boolean)}を参照してください。
     */
    @Override
    public void setProperties(HttpFormParameters param, SmartForm form,
        boolean isFirstTime) {
        // When isFirstTime is true nothing is read and every setting stays as it was. Every later
        // call overwrites the settings from the request.
        if (isFirstTime) {
            // do nothing at first time.
            return;
        }
        // A fresh message list is created on each non-first call. isValid reports the width errors
        // collected below, but only for popup items with incremental search on.
        userInputErrors = new ActionMessages();
        // A missing or empty refType falls back to popup, and refOrder likewise falls back to
        // ascending.
        refType = param.getParameter("refType");
        if (refType == null || refType.length() <= 0) {
            refType = TYPE_POPUP;
        }
        refOrder = param.getParameter("refOrder");
        if (refOrder == null || refOrder.length() <= 0) {
            refOrder = ORDER_ASC;
        }
        // refItemId, maxPulldownSize and filterOperator change only when getIntParameter returns a
        // value. Otherwise the previous value stays.
        if (param.getIntParameter("refItemId") != null) {
            refItemId = param.getIntParameter("refItemId");
        }
        if (param.getIntParameter(elmMaxPulldownSize) != null) {
            maxPulldownSize = param.getIntParameter(elmMaxPulldownSize);
        }

        // Title, binder ID and view ID are assigned without any presence check. A missing
        // parameter stores whatever the getter returns for it, and isValid then fails when the
        // binder ID is null or not positive.
        selectorTitle = param.getParameter(buttonTitle);
        binderId = param.getLongParameter(targetBinderId);
        viewId = param.getIntParameter(targetViewId);
        if (param.getIntParameter("filterOperator") != null) {
            filterOperator = param.getIntParameter("filterOperator");
        }
        String[] strFilters = param.getParameterValues("selectedFilter");
        // Replaces the filters with the submitted selectedFilter values. When nothing is submitted
        // the filter list is cleared.
        setFilterIdList(strFilters);

        String strValue = param.getParameter(elmDispLinkAtEdit);
        // Only the text "true", in any case, turns the edit-time link on. Any other value, and a
        // missing one, turns it off.
        dispLinkAtEdit =
            ((strValue == null) ? false : strValue.equalsIgnoreCase("true"));

        // デフォルト値（参照先レコードID）
        String strDefaultValueRecordId = StringUtils.trimToNull(param.getParameter("defaultValue_recordId"));
        // A default is accepted only as a comma-separated value whose second token is all digits.
        // For example, "7,1234" stores 1234, while a bare "1234" or "7,abc" leaves the previous
        // default unchanged.
        if(StringUtils.isNotEmpty(strDefaultValueRecordId)
                && StringUtils.contains(strDefaultValueRecordId, ",")
                && StringUtils.isNumeric((strDefaultValueRecordId.split(",")[1]))) {
            setDefaultValueRecordId(Long.valueOf(strDefaultValueRecordId.split(",")[1]));
        }
        // 参照先で使用するデータ連携ID
        String strdataLinkageId = StringUtils.trimToNull(param.getParameter("searchBoxParamRefId"));
        // trimToNull turns a blank parameter into null, and StringUtils.isNumeric(null) is false.
        // So only a digit string replaces the linkage ID, and an absent or blank value keeps the
        // old one.
        if(StringUtils.isNumeric(strdataLinkageId)) {
            setSelectedDataLinkageId(Integer.valueOf(strdataLinkageId));
        }

        // 選択形式
        String[] strChooserType = param.getParameterValues("chooserType");
        // Chooser types change only when at least one value is submitted. Otherwise the current
        // array, possibly the shared default, stays.
        if(strChooserType != null) {
            setChooserType(strChooserType);
        }
        // Incremental-search and suggestion-width settings are read only for popup items, so
        // pulldown items keep their previous values. The checkbox counts as checked only when its
        // value is "on", ignoring case.
        if (TYPE_POPUP.equals(this.refType)) {

            // インクリメンタルサーチを使用するか（使用する：on）
            setUseIncrementalSearch(StringUtils.equalsIgnoreCase("on", param.getParameter("isUseIncrementalSearch_popup")));

            // With incremental search off, the rest of the search settings keep their old values
            // and the width is not validated, so userInputErrors stays empty.
            if (!isUseIncrementalSearch()) {
                return;
            }

            // サジェスト時に表示可能な項目
            String[] strViewableItemIds = param.getParameterValues("incrementalSearchViewableFormItems");
            // Blank or non-digit IDs are dropped, and a null array leaves the list empty. The same
            // array is used again below to prune the target items.
            setIncrementalSearchViewableItemIds(strViewableItemIds);

            // サジェストの検索対象
            String[] strSearchableItemIds = param.getParameterValues("incrementalSearchableFormItems");
            // Each submitted ID is parsed as an integer. Its mode is read from the parameter named
            // "<id>_searchMode", so item 12 reads "12_searchMode".
            setIncrementalSearchableItemSearchMode(strSearchableItemIds, param);

            // 参照先で表示する項目
            String[] incrementalSearchTargetItemArray = param.getParameterValues(incrementalSearchTargetItem);
            // A target item is kept only if it was also chosen as viewable or as searchable. For
            // example, targets {1,2,3} with viewable {1} and searchable {3} keep {1,3}.
            // ArrayUtils.contains treats a null array as empty, so every target is dropped when
            // neither list was submitted.
            if(incrementalSearchTargetItemArray == null || incrementalSearchTargetItemArray.length == 0) {
                setIncrementalSearchTargetItemIds(new String[0]);
            } else {
                // 表示項目または検索対象として設定されている項目だけを残す
                ArrayList<String> targetItemList = Lists.newArrayList(incrementalSearchTargetItemArray);
                Iterator<String> targetItemIter = targetItemList.iterator();
                while (targetItemIter.hasNext()) {
                    String itemId = targetItemIter.next();
                    if(!ArrayUtils.contains(strViewableItemIds, itemId)
                            && !ArrayUtils.contains(strSearchableItemIds, itemId)) {
                        targetItemIter.remove();
                    }
                }
                if(targetItemList.isEmpty()) {
                    setIncrementalSearchTargetItemIds(new String[0]);
                } else {
                    // Copies the surviving IDs back into an array in their submitted order.
                    String[] targetItemIds = new String[targetItemList.size()];
                    int i = 0;
                    for (String id: targetItemList) {
                        targetItemIds[i] = id;
                        i++;
                    }
                    setIncrementalSearchTargetItemIds(targetItemIds);
                }
            }

            // 参照先の検索ボックスで検索されたパラメータを使用する
            setUseSearchParam("use".equals(param.getParameter("isUseSearchParam")));

            // サジェストの上限
            String incrementalSuggestionsMaxLimitStr = param.getParameter("incrementalSuggestionsMaxLimit");
            // The limit changes only for an all-digit value, with no upper bound checked here. A
            // blank or non-digit value keeps the previous limit.
            if(StringUtils.isNotEmpty(incrementalSuggestionsMaxLimitStr)
                    && StringUtils.isNumeric(incrementalSuggestionsMaxLimitStr)) {
                setIncrementalSearchSuggestionsMaxLimit(Integer.valueOf(incrementalSuggestionsMaxLimitStr));
            }

            String help = param.getParameter("incrementalSearchHelp");
            // An empty help text keeps the previous text, so this form cannot clear the help.
            if (StringUtils.isNotEmpty(help)) {
                setIncrementalSearchHelp(help);
            }
            // A numeric width type of 1 selects pixels and any other number selects percentage.
            String widthType = param.getParameter("suggestions-widthSizeType");
            if (StringUtils.isNotEmpty(widthType) && StringUtils.isNumeric(widthType)) {
                if(Integer.valueOf(widthType).equals(1)){
                    setSuggestionsWidthType(SUGGESTIONSWIDTHTYPE_PIXEL);
                }else{
                    setSuggestionsWidthType(SUGGESTIONSWIDTHTYPE_PERCENTAGE);
                }
            }

            final String minWidth;
            final String maxWidth;

            // The same parameter is then parsed again with Integer.parseInt and stored as is, so
            // the stored type is the submitted number itself. For example, "3" stores 3, and the
            // branch below treats that as percentage.
            final String strWidthSizeType = param.getParameter("suggestions-widthSizeType");
            setSuggestionsWidthType(Integer.parseInt(strWidthSizeType));
            // Pixel widths must lie between MIN_WIDTH and MAX_WIDTH (32 to 1300). Any other type
            // allows 1 to 100, and these bounds also fill the error messages.
            if (getSuggestionsWidthType() == SUGGESTIONSWIDTHTYPE_PIXEL) {
                minWidth = new Integer(MIN_WIDTH).toString();
                maxWidth = new Integer(MAX_WIDTH).toString();
            } else {
                minWidth = "1";
                maxWidth = "100";
            }
            // The raw width goes through StringUtil.wtrim and then KanaConverter.hankakuConvert,
            // and strWidth keeps the result for redisplay. The range check below reads the
            // parameter again through getIntParam.
            strWidth = param.getParameter("suggestions-width");
            strWidth = StringUtil.wtrim(strWidth);
            if(strWidth != null){
                strWidth = KanaConverter.hankakuConvert(strWidth);
            }
            if(strWidth != null && (strWidth.length() > 0)) {
                try {
                    // Failures arrive as a NumberValidationException whose reason selects the
                    // message. For example, with pixel type, "2000" is TOO_LARGE and records the
                    // over-length error with bounds 32 and 1300. Every failing case stores
                    // DEFAULT_WIDTH (384).
                    setSuggestionsWidth(getIntParam(param, "suggestions-width", Integer.parseInt(minWidth), Integer.parseInt(maxWidth)));
                }catch(NumberValidationException ex) {
                    if(NumberValidationException.Reason.NOT_A_NUMBER == ex.getReason()) {
                        userInputErrors.add("width", new ActionMessage(ERROR_NOT_NUMBER_WIDTH, minWidth, maxWidth));
                        this.setSuggestionsWidth(DEFAULT_WIDTH);
                    }
                    if(NumberValidationException.Reason.TOO_SMALL == ex.getReason()
                            || NumberValidationException.Reason.TOO_LARGE == ex.getReason()) {
                        userInputErrors.add("width", new ActionMessage(ERROR_OVER_LENGTH_WIDTH, minWidth, maxWidth));
                        this.setSuggestionsWidth(DEFAULT_WIDTH);
                    }
                    if(NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex.getReason()) {
                        userInputErrors.add("width", new ActionMessage(ERROR_NOT_NUMBER_WIDTH, minWidth, maxWidth));
                        this.setSuggestionsWidth(DEFAULT_WIDTH);
                    }
                }
            }else{
                // When the parameter is absent, only the display text is reset to "384" and the
                // numeric width is unchanged. An empty value sets the width to 384 and records a
                // required-input error, while strWidth stays empty.
                if(strWidth == null){
                    this.strWidth = String.valueOf(DEFAULT_WIDTH);
                }else{
                    this.setSuggestionsWidth(DEFAULT_WIDTH);
                    userInputErrors.add("width", new ActionMessage(ERROR_NEED_INPUT_WIDTH, minWidth, maxWidth));
                }
            }
        }
    }

    /**
     * {@linkplain FormItem#parseHttpFormParameters(HttpFormParameters, SmartDatabase, boolean)}を参照してください。
     */
    @Override
    public FormItemData parseHttpFormParameters(
        HttpFormParameters param, SmartDatabase database, boolean isFirstTime)
        throws Exception {

        // Builds this item's value for one record from the submitted text. The value holder is
        // bound to the target binder whether or not a value is found.
        DataRecordSelectorData data = new DataRecordSelectorData(getBinder());
        Long recordId = null;

        // The submitted value is either comma-separated with the record ID second, or a bare
        // record ID.
        String s = param.getParameter(database, this);
        if (isFirstTime) {
            // On the first call, a configured default record marks the item dirty in this
            // database. As a result, getData lookups driven by this item are not skipped as
            // unchanged.
            if (getDefaultValueRecordId() != 0) {
                setDirtyFlag(database);
            }
        } else {
            data.setDirtyFlag(isDirty(database));
            // With no submitted value, an item that has a target binder returns null instead of a
            // value. Only when getBinder() gives null does it check the must-input flag at commit
            // and return a null value.
            if (s == null) {
                if(getBinder() != null) {
                    return null;
                }
                if(isCommitTime(param) && getMustInputFlag() != 0) {
                    data.checkMustInputError();
                }
                data.setValue(null); // bind native null
                return data;
            }
        }

        // parse param.
        if (s != null) {
            // Two tokens use the second as the ID and one token is the ID itself, so "5,1234" and
            // "1234" both give 1234. Three or more tokens, or a non-numeric ID, which is only
            // logged, leave recordId null.
            String[] tok = s.split(",");
            if (tok != null) {
                if (tok.length == 2) {
                    try {
                        recordId = new Long(tok[1]);
                    } catch (NumberFormatException e) {
                        log.error("illeagal argument '" + s
                            + "' for DataRecordSelectorItem.");
                    }
                } else if (tok.length == 1) {
                    try {
                        recordId = new Long(tok[0]);
                    } catch (NumberFormatException e) {
                        log.error("illeagal argument '" + s
                            + "' for DataRecordSelectorItem.");
                    }
                }
            }
        }

        // Zero, negative and unparsed IDs are stored as a null value. At commit time, a mandatory
        // item then records a must-input error.
        if (recordId != null && recordId > 0) {
            data.setValue(recordId.longValue());
        } else {
            if(isCommitTime(param) && getMustInputFlag() != 0) {
                data.checkMustInputError();
            }
            data.setValue(null); // bind native null
        }
        return data;
    }

    @Override
    protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
        // Searches and sorts on this item's values are delegated to DataRecordSelectorFinder.
        return DataRecordSelectorFinder.class;
    }

    /**
     * {@linkplain FormItem#isValid(ActionMessages)}を参照してください。
     */
    @Override
    public boolean isValid(ActionMessages messages) {
        // Checks run in order and return at the first failure. Any exception, including one from
        // loading the binder, also makes the item invalid.
        try {
            // A missing or non-positive target binder fails without adding a message, unlike the
            // later checks.
            if (this.binderId == null || this.binderId <= 0) {
                return false;
            }
            // Popup items need a positive view ID, which the popup list and incremental search
            // use.
            if (this.refType.equalsIgnoreCase(TYPE_POPUP)
                && (viewId == null || viewId <= 0)) {
                messages.add(
                    targetViewId,
                    new ActionMessage(
                        "smartcab.item.DataRecordSelector.error.noView"));
                return false;
            }

            // A popup item needs a chooser type, and an empty array or exactly {"0"} fails.
            // ArrayUtils.isEquals compares contents, so {"0","1"} passes.
            if (this.refType.equalsIgnoreCase(TYPE_POPUP)
                && (ArrayUtils.isEmpty(getChooserType()) || ArrayUtils.isEquals(getChooserType(), new String[]{"0"}))) {
                messages.add("incrementalSearchSearchMode",
                        new ActionMessage(ERROR_DATA_RECORD_SELECTOR_ITEM_EMPTY_SEARCH_MODE));
                return false;
            }

            // 増分検索使用時のチェック
            if (this.refType.equalsIgnoreCase(TYPE_POPUP) && isUseIncrementalSearch()) {
                // For popup items using incremental search, all four checks below run so every
                // problem is reported together. They require viewable IDs, search modes left after
                // the getter prunes unknown items, at most three searchable items, and no width
                // errors from setProperties.
                boolean isIncrementalSearchSettingValid = true;
                if (incrementalSearchViewableItemIds == null || incrementalSearchViewableItemIds.isEmpty()) {
                    messages.add("incrementalSearchColumns",
                            new ActionMessage(ERROR_DATA_RECORD_SELECTOR_ITEM_NO_VIEWABLECOLUMNS));
                    isIncrementalSearchSettingValid = false;
                }

                if (getIncrementalSearchableItemSearchMode() == null || getIncrementalSearchableItemSearchMode().isEmpty()) {
                    messages.add("incrementalSearchColumns",
                            new ActionMessage(ERROR_DATA_RECORD_SELECTOR_ITEM_NO_SEARCHABLECOLUMNS));
                    isIncrementalSearchSettingValid = false;
                }

                // getIncrementalSearchSearchableItemMaxLimit returns 3, so a fourth searchable
                // item makes the setting invalid.
                if (getIncrementalSearchableItemSearchMode().size() > getIncrementalSearchSearchableItemMaxLimit()) {
                    messages.add("incrementalSearchColumns",
                            new ActionMessage(ERROR_DATA_RECORD_SELECTOR_ITEM_MAX_SEARCHABLECOLUMNS_OVER));
                    isIncrementalSearchSettingValid = false;
                }

                if (userInputErrors != null && !userInputErrors.isEmpty()) {
                    isIncrementalSearchSettingValid = false;
                    messages.add(userInputErrors);
                }

                if (!isIncrementalSearchSettingValid) {
                    return false;
                }
            }
            // Pulldown items need a reference item, whose values fill the pulldown options.
            if (this.refType.equalsIgnoreCase(TYPE_PULLDOWN)
                && this.refItemId <= 0) {
                messages.add("refItemId", new ActionMessage(ERR_NO_SELECT));
                return false;
            }
            Binder binder = null;
            TableView view = null;
            // For a pulldown item, a binder that loads is the last check. For a popup item with no
            // binder, the next line throws inside the try, and the catch returns false.
            binder = BRD.getBinderFactory().loadBinder(this.binderId);
            if (this.refType.equalsIgnoreCase(TYPE_PULLDOWN) && binder != null) {
                return true;
            }

            // The view is loaded by viewId from the target binder's cabinet, and a view that does
            // not load makes the popup item invalid.
            SmartCabinet cabinet = binder.getSmartCabinet();
            view =
                cabinet.getManager().getTableViewFactory().load(
                    cabinet, this.viewId);
            if (view == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * {@linkplain FormItem#isSortable()}を参照してください。
     */
    @Override
    public boolean isSortable() {
        return false;
    }

    /**
     * {@linkplain FormItem#isSearchable()}を参照してください。
     */
    @Override
    public boolean isSearchable() {
        return false;
    }

    /**
     * {@linkplain FormItem#createInstance()}を参照してください。
     */
    public static DataRecordSelectorItem createInstance() {
        // The new item has every setting at its field default: popup, ascending, OR, a pulldown
        // cap of 300, incremental search off and no default record.
        return new DataRecordSelectorItem();
    }

    /**
     * {@linkplain FormItem#createInstance(SmartForm, FormBlock, Element)}を参照してください。
     */
    public static DataRecordSelectorItem createInstance(SmartForm form,
        FormBlock block, Element itemElement) {
        // Common properties are applied first, then each known child element is read. Unknown
        // children are ignored, and a null element returns an item with only the common
        // properties.
        final DataRecordSelectorItem _item = new DataRecordSelectorItem();
        _item.setCommonProperties(form, block, itemElement);
        if (itemElement == null) {
            return _item;
        }

        NodeList elements = itemElement.getChildNodes();
        Node node;
        // Children are read in document order, so a later element with the same name overwrites an
        // earlier one, except filter elements, which add up.
        for (int i = 0; i < elements.getLength(); i++) {
            node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();

                if (nodeName.equals(buttonTitle)) {
                    _item.selectorTitle = XmlTools.getTextContent(node);
                } else if (nodeName.equals(targetBinderId)) {
                    try {
                        // Parse failures in these numeric elements are logged and leave the field
                        // at its default.
                        _item.binderId = new Long(XmlTools.getLongValue(node));
                    } catch (NumberFormatException e) {
                        log.error("cannot parse binderId ", e);
                    }
                } else if (nodeName.equals(targetViewId)) {
                    try {
                        _item.viewId = new Integer(XmlTools.getIntValue(node));
                    } catch (NumberFormatException e) {
                        log.error("cannot parse viewId ", e);
                    }
                } else if (nodeName.equals(referenceType)) {
                    // refType and refOrder are stored exactly as written, without any check
                    // against popup/pulldown or asc/desc.
                    _item.refType = XmlTools.getTextContent(node);
                } else if (nodeName.equals(referenceOrder)) {
                    _item.refOrder = XmlTools.getTextContent(node);
                } else if (nodeName.equals(filterOperation)) {
                    try {
                        _item.filterOperator = new Integer(
                            XmlTools.getIntValue(node));
                        } catch (NumberFormatException e) {
                            log.error("cannot parse filterOperation ", e);
                        }
                } else if (nodeName.equals(referenceItemId)) {
                    try {
                        _item.refItemId = new Integer(XmlTools.getIntValue(node));
                    } catch (NumberFormatException e) {
                        log.error("cannot parse referenceItemId ", e);
                    }
                } else if (nodeName.equals(elmMaxPulldownSize)) {
                    _item.maxPulldownSize = XmlTools.getIntValue(node);
                } else if (nodeName.equals(elmDispLinkAtEdit)) {
                    _item.dispLinkAtEdit = XmlTools.getBooleanValue(node, false);
                } else if (nodeName.equals("filter")) {
                    String strId = ((Element)node).getAttribute("id");
                    // The id attribute goes through addFilterIdList, which keeps only positive
                    // integers.
                    _item.addFilterIdList(strId);
                } else if(nodeName.equals(useIncrementalSearch)) {
                    String flag = XmlTools.getTextContent(node);
                    // Boolean.valueOf gives true only for "true" in any case. An empty element
                    // leaves the flag unchanged, and the same applies to useSearchParam below.
                    if (StringUtils.isNotEmpty(flag))  _item.setUseIncrementalSearch(Boolean.valueOf(flag));
                } else if(nodeName.equals(incrementalSearchViewableColumns)) {
                    String viewableItems = XmlTools.getTextContent(node);
                    if (StringUtils.isNotEmpty(viewableItems))  _item.setIncrementalSearchViewableItemIds(viewableItems.split(","));
                } else if(nodeName.equals(incrementalSearchableColumnSearchMode)) {
                    String searchModeMap = XmlTools.getTextContent(node);
                    // Rebuilds the item-ID to search-mode map from the JSON text that
                    // marshalizeItem wrote.
                    if (StringUtils.isNotEmpty(searchModeMap))  _item.setIncrementalSearchableItemSearchMode(searchModeMap);
                } else if(nodeName.equals(incrementalSearchHelpMessage)) {
                    String helpMessage = XmlTools.getTextContent(node);
                    if (StringUtils.isNotEmpty(helpMessage))  _item.setIncrementalSearchHelp(helpMessage);
                } else if (nodeName.equals(documentChooserType)) {
                    String chooserType = XmlTools.getTextContent(node);
                    if (StringUtils.isNotEmpty(chooserType))  _item.setChooserType(chooserType.split(","));
                } else if(nodeName.equals(refDataLinkageId)) {
                    String strDataLinkageId = XmlTools.getTextContent(node);
                    // trimToNull makes blank text fail the isNumeric check, so only digit text
                    // updates the linkage ID.
                    if(StringUtils.isNumeric(StringUtils.trimToNull(strDataLinkageId))) {
                        _item.setSelectedDataLinkageId(Integer.valueOf(strDataLinkageId));
                    }
                } else if(nodeName.equals(defaultValue_recordId)) {
                    String strDefaultValueRecordId = XmlTools.getTextContent(node);
                    if(StringUtils.isNumeric(strDefaultValueRecordId)) {
                        _item.setDefaultValueRecordId(Long.valueOf(strDefaultValueRecordId));
                    }
                } else if (nodeName.equals(DataRecordSelectorItem.incrementalSearchTargetItem)) {
                    String strIncrementalSearchTargetItemIds = XmlTools.getTextContent(node);
                    if (StringUtils.isNotEmpty(strIncrementalSearchTargetItemIds)) {
                        _item.setIncrementalSearchTargetItemIds(strIncrementalSearchTargetItemIds.split(","));
                    }
                } else if(nodeName.equals(useSearchParam)) {
                    String flag = XmlTools.getTextContent(node);
                    if (StringUtils.isNotEmpty(flag))  _item.setUseSearchParam(Boolean.valueOf(flag));
                } else if (nodeName.equals(DataRecordSelectorItem.incrementalSearchSuggestionsMaxLimitStr)) {
                    String limit = XmlTools.getTextContent(node);
                    if (StringUtils.isNotEmpty(limit) && StringUtils.isNumeric(limit)) {
                        _item.setIncrementalSearchSuggestionsMaxLimit(Integer.valueOf(limit));
                    }
                } else if(nodeName.equals(SUGGEST_WATH)) {
                    try {
                        // Setting strWidth along with the number lets the settings screen show the
                        // stored width as text.
                        final int intValue = (int) XmlTools.getIntValue(node);
                        _item.setSuggestionsWidth(intValue);
                        _item.setStrWidth(String.valueOf(intValue));
                    }catch(NumberFormatException e){
                        log.error(null, e);
                    }
                } else if(nodeName.equals(SUGGEST_WATH_TYPE)) {
                    try {
                        final int intValue = (int) XmlTools.getIntValue(node);
                        _item.setSuggestionsWidthType(intValue);
                    }catch(NumberFormatException e){
                        log.error(null, e);
                    }
                }
            }
        }
        return _item;
    }

    /** ボタンのタイトル 獲得 */
    public String getSelectorTitle() {
        return this.selectorTitle;
    }

    /**
     * Caption read from the selectorTitle element and the selectorTitle request parameter.
     */
    private String selectorTitle;

    public Long getBinderId() {
        return binderId;
    }

    /**
     * Target binder ID. While it is null, getBinder, getData and many other lookups return null or
     * empty results.
     */
    private Long binderId;

    // Temporal Cache Key
    private final String REFBINDERCACHE = "refBinderCache";

    /**
     * Loads the target binder once per HTTP request. A map keyed by binder ID is stored as a
     * request attribute, so every selector item handled in that request shares it.
     */
    public Binder getBinder() {
        try {
            if (this.binderId == null) {
                return null;
            }
            // Outside a request there is nowhere to cache, so the binder is loaded again on every
            // call.
            HttpServletRequest request = SessionValidator.getRequestContext();
            if (request == null) {
                return BRD.getBinderFactory().loadBinder(this.binderId);
            }

            // The attribute holds the map this method stored under the same key, which allows the
            // unchecked cast.
            @SuppressWarnings("unchecked")
            Map<Long, Binder> refBinderCache = (Map<Long, Binder>) request.getAttribute(REFBINDERCACHE);
            if (refBinderCache == null) {
                refBinderCache = Maps.newHashMap();
                request.setAttribute(REFBINDERCACHE, refBinderCache);
            }

            // containsKey is checked rather than the value, so a binder that loaded as null is
            // also cached and returned as null.
            if (refBinderCache.containsKey(binderId)) {
                return refBinderCache.get(binderId);
            }

            Binder refBinder = BRD.getBinderFactory().loadBinder(this.binderId);
            refBinderCache.put(binderId, refBinder);

            return refBinder;
        } catch (BinderException e) {
            // A BinderException is logged and null is returned, with nothing cached, so the next
            // call tries the load again.
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 参照先バインダのマスタの主キーが紐づいているFormItem ID
     * @return FormItem id
     * @throws BinderException バインダ例外
     */
    public Integer getMasterMainPrimaryItemId()
            throws SQLException, BinderException {
        // Returns the ID of the item in the target form bound to the master view's primary key. It
        // returns null when there is no binder, no master view or no matching item.
        Binder binder = this.getBinder();
        if (binder == null) {
            return null;
        }
        MasterView masterView = binder.getMasterSuperView();
        if (masterView == null) {
            return null;
        }

        String itemKey = masterView.getMasterPrimaryItemKey();

        // Inside a request, this second getBinder() call is served from the request cache.
        FormItem targetItem =
            getBinder().getSmartCabinet().getForm().findItemByMasterItemKey(
                itemKey);
        if (targetItem != null) {
            return targetItem.getId();
        } else {
            return null;
        }
    }

    public Integer getViewId() {
        return viewId;
    }

    /**
     * Loads the configured view from the target binder's cabinet. A missing binder, cabinet or
     * viewId, and any exception, give null.
     */
    public TableView getView() {
        try {
            Binder binder = this.getBinder();
            if (binder == null || viewId == null) {
                return null;
            }
            if (binder.getSmartCabinet() == null) {
                return null;
            }
            SmartCabinet cabinet = binder.getSmartCabinet();

            return cabinet.getManager().getTableViewFactory().load(cabinet,
                viewId != null ? viewId : 0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Target view ID for the popup list, incremental search and visibility checks; null until it
     * is configured.
     */
    private Integer viewId;

    /**
     * Normalises the shapes getData receives. A String such as "5,1234" or "1234" gives 1234, and
     * a blank or unparsable string gives 0. DataRecordSelectorData gives its value and NumberData
     * its long value; any other type gives 0, which getData treats as no record.
     */
    private long parseRecordId(Object objRecordId) {
    	if (objRecordId instanceof String) {
    		String strRecordId = (String)objRecordId;
    		if (StringUtils.isBlank(strRecordId)) {
    			return 0L;
    		}
			// Only a two-token string uses its second token. "1,2,3" is parsed whole, fails, and
			// gives 0.
			String[] toks = strRecordId.split(",");
			if (toks.length == 2) {
				strRecordId = toks[1];
			}
			try {
				return Long.parseLong(strRecordId);
			} catch (NumberFormatException e) {
				log.info("failed to parse recordId " + strRecordId, e);
				return 0L;
			}
    	}
		if (objRecordId instanceof DataRecordSelectorData) {
			DataRecordSelectorData o = (DataRecordSelectorData)objRecordId;
			return o.getValue();
		}
		if (objRecordId instanceof NumberData) {
			return ((NumberData)objRecordId).getValue().longValue();
		}
		log.info("failed to parse recordId " + objRecordId + ": unsupported class " + objRecordId);
		return 0L;
    }

    /**
     * The key depends only on the target cabinet and record, for example
     * "DataRecordSelectorItem.getTargetDataRecord(12,345)". Every selector item reading that
     * record in one request therefore shares the entry.
     */
    private String getDataRecordCacheKey(SmartCabinet targetCabinet, long recId) {
        return DataRecordSelectorItem.class.getSimpleName() + ".getTargetDataRecord(" + String.valueOf(targetCabinet.getId()) + "," + String.valueOf(recId) + ")";
    }

    /**
     * 参照先のDataRecordを返す
     * @param targetCabinet 参照先Cabinet
     * @param recId 参照先のレコードID
     * @param viewer 閲覧者
     * @return 参照先のDataRecord
     */
	private DataRecord getTargetDataRecord(SmartCabinet targetCabinet, long recId, Account viewer) {
		// cache
		DataRecord targetDataRecord = null;
		// Only a non-null cached record is returned. A failed or missing load is stored as null,
		// so the next call in the same request queries the database again.
		HttpServletRequest request = SessionValidator.getRequestContext();
		String cacheKey = null;
		if (request != null) {
		    cacheKey = getDataRecordCacheKey(targetCabinet, recId);
		    targetDataRecord = (DataRecord) request.getAttribute(cacheKey);
		    if (targetDataRecord != null) {
                return targetDataRecord;
		    }
        }
        try {
			// Exceptions from the database are logged and treated as no record.
			targetDataRecord = targetCabinet.getDatabase().get(recId, viewer, null);
		} catch (Exception e) {
			log.error(null, e);
		}
		if (request != null) {
		    request.setAttribute(cacheKey, targetDataRecord);
		}
        return targetDataRecord;
	}

	/**
	 * Returns the value of the data-source item from the selected record in the target binder. It
	 * is used for lookups triggered by another item, and returns null whenever the record or
	 * rights are missing.
	 */
	@Override
    public FormItemData getData(SmartCabinet cabinet, FormItem triggerItem, Object recordId, FormItem dataSourceItemId, Account viewer, boolean forceLookup) {

        // A missing binder ID or record ID gives null without any message, but a missing
        // data-source item raises an ActionErrorException.
        if (this.binderId == null) {
            log.trace("no binderId");
            return null;
        }

        if (recordId == null) {
            log.trace("no recordId");
            return null;
        }

        final FormItem item;

        if (dataSourceItemId == null) {
            log.trace("no item !");
            throw new ActionErrorException(ERR_NO_ITEM, "BRD");
        }
        item = dataSourceItemId;

        // recordId may be a String, a selector value or a number, and parseRecordId reduces it to
        // a long, where 0 means none.
        final long recId = parseRecordId(recordId);
        if (recId <= 0) {
        	log.trace("invalid recordId " + recId);
        	return null;
        }

        Binder targetBinder = null;
        BinderAuthorityChecker authorityChecker = null;
        SmartCabinet targetCabinet = null;
		try {
			// The binder is loaded directly from the factory, not through getBinder, so the
			// request cache is not used here. A BinderException is logged and handled as a missing
			// binder.
			targetBinder = BRD.getBinderFactory().loadBinder(this.binderId);
			if (targetBinder != null) {
				authorityChecker = targetBinder.getAuthorityChecker(viewer);
				targetCabinet = targetBinder.getSmartCabinet();
			}
		} catch (BinderException e) {
			log.error("failed to load targetBinder " + this.binderId, e);
		}

        if (targetBinder == null) {
            if (log.isTraceEnabled()) {
                log.trace("Target binderId=" + this.binderId + " is not available.");
            }
            return null;
        }

        final DataRecord targetDataRecord;
        targetDataRecord = getTargetDataRecord(targetCabinet, recId, viewer);
        if (targetDataRecord == null) {
            if (log.isTraceEnabled()) {
                log.trace("Selected recordId=" + recId + " is not available on the target binderId=" + this.binderId);
            }
            return null;
        }

        // トリガーとなったデータソースアイテムにもダーティフラグを立てる
        if (triggerItem instanceof DataRecordSource) {
        	((DataRecordSource)triggerItem).setDirtyFlag(cabinet.getDatabase());
        }

        // The trigger item was marked dirty just above. Unless forceLookup is set, an item not
        // dirty in this cabinet's database stops here with LookupException(11) instead of
        // returning a value. When the trigger is this same item, the flag just set makes the check
        // pass.
        if (!forceLookup && !isDirty(cabinet.getDatabase())) {
        	// 未更新の場合は再参照しない
        	log.trace("Item " + item + " in record " + recId + " of binder " + this.binderId + " will not be looked up again!");
        	throw new LookupException(11);
        }

        try {
            // Returning the value needs both view rights on the record in the target binder and
            // display rights on the item. An authority error is logged and falls through to null.
            if (authorityChecker.getDocumentAuthorityChecker(targetDataRecord).isViewable() && item.canDisplayIt(viewer, targetCabinet)) {
            	return targetDataRecord.getData(item);
            }
        } catch (BinderException e) {
            log.error("#getDocumentAuthorityChecker() throws BinderException.", e);
        }

        log.trace("Item " + item + " in record " + recId + " of binder " + this.binderId + " is not visible to " + viewer);
        return null;
	}

    /**
     * Lists the items of the target form that a viewer may use as lookup sources, sorted by item
     * ID. DAProf spans time the authority check and the item scan.
     */
    @Override
    public List<FormItem> getDataRecordVisibleItemList(final Account viewer) {

        // A null viewer is logged with a stack trace and gives an empty list.
        if (viewer == null) {
            log.info(
                "cannot determine visible item list for unknown viewer!",
                new IllegalArgumentException());
            return new ArrayList<FormItem>();
        }
        DAProf prof = CABHelper.startLastProfChild(
            SessionValidator.getRequestContext(),
            String.format("getDataRecordVisibleItemList(binderId=%d)", binderId));
        try {
        	DAProf child1 = DAProf.startProfChild(prof, String.format("binder.getAuthorityChecker(mid=%d).isVisible()", viewer.getId()));
        	final Binder binder = BRD.getBinderFactory().loadBinder(this.binderId);
            if (binder == null) {
                log.trace("no such binder " + binderId);
                return new ArrayList<FormItem>();
            }
            BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
            if (!bac.isVisible()) {
                log.trace("binder " + binderId + " not visible to " + viewer);
                return new ArrayList<FormItem>();
            }
        	DAProf.finishProf(child1);
        	DAProf child2 = DAProf.startProfChild(prof, String.format("binder.getSmartCabinet().getItemList()", viewer.getId()));
        	final SmartCabinet cabinet = binder.getSmartCabinet();
            if (cabinet == null || cabinet.getForm() == null) {
                log.trace("binder " + binderId + " has no Form");
                return new ArrayList<FormItem>();
            }

            // The filter keeps an item by returning it cast to DynaChangeableTriggerItem, or drops
            // it by returning null. Only items of mode 0 that implement that interface and that
            // the viewer can display remain.
            List<FormItem> l = CABHelper.getOuterItemList(cabinet.getForm(), new ObjectFilterCondition.AbstractFilterCondition<FormItem, DynaChangeableTriggerItem>() {
                @Override
                public DynaChangeableTriggerItem filter(FormItem in) {
                    if (in.getMode() != 0) {
                        return null;
                    }
                	if (!(in instanceof DynaChangeableTriggerItem)) {
                		return null;
                	}
                	DAProf kid = DAProf.startProfChild(child2, String.format("item(%s).canDisplayIt()", in.toString()));
                	boolean displayable = in.canDisplayIt(viewer, cabinet);
                	DAProf.finishProf(kid);
                	return displayable ? (DynaChangeableTriggerItem) in : null;
                }
            });

            final FormItem titleItem = BinderService.singleton.getTitleItem(binder);
            // Unless the binder's title item is itself the item with ID 9002, any item with that
            // ID is removed from the list.
            if (titleItem == null || titleItem.getId() != 9002) {
            	List<FormItem> filtered = new ArrayList<FormItem>();
            	for (FormItem item: l) {
				if (item.getId() == 9002) {
					continue;
				}
                	filtered.add(item);
            	}
			l = filtered;
            }

            // Sorted by ascending item ID, so IDs 105, 12 and 40 come back as 12, 40, 105.
            Collections.sort(l, new Comparator<FormItem>() {
                @Override
				public int compare(FormItem l1, FormItem l2) {
                    return new Integer(l1.getId()).compareTo(new Integer(l2.getId()));
                }
            });
            DAProf.finishProf(child2);
            return l;
        } catch (Exception e) {
            log.error(
                "failed to load form for binder " + this.binderId,
                e);
            // Exceptions give null, while the early exits give an empty list, so callers see both.
            return null;
        } finally {
        	// finishProf runs on every path, including the early returns, so the outer profile is
        	// always closed.
        	DAProf.finishProf(prof);
        }
    }

    /**
     * A single message tool shared by all instances, used to resolve localized titles.
     */
    private static HibikiMessageTool msgTool = new HibikiMessageTool();

    /*
     * I18Nメソッド.
     */
    @Override
    public String getLocalizedTitle(Locale locale) {
        // An explicit title wins. Otherwise the localized key is looked up in the BRD bundle for
        // the locale, and with neither the result is null.
        String title = getTitle();
        if (title != null) {
            return title;
        } else if (localizedTitleKey != null) {
            return msgTool.get(locale, localizedTitleKey, "BRD");
        } else {
            return null;
        }
    }

    /**
     * 可視性エラーメッセージ配列を取得する.
     * @return エラーメッセージ
     */
    public List<String> getVisibilityErrorMessage() {
        // Collects at most one message key, because the checks form one if/else chain. They test,
        // in order: binder present, binder visible to the viewer, popup view present, pulldown
        // reference item set, and popup view visible. Exceptions are logged and the list is
        // returned as it is.
        List<String> errors = new ArrayList<String>();
        try {
            Account viewer = SessionValidator.getRequestAccount();

            Binder targetBinder = this.getBinder();
            TableView targetView = this.getView();

            if (targetBinder == null) {
                errors.add("smartcab.item.DataRecordSelector.error.noBinder");
            } else if (!BinderService.singleton.isVisibleBinder(targetBinder, viewer)) {
            	errors.add("smartcab.item.DataRecordSelector.error.noBinder");
            } else if (this.refType.equalsIgnoreCase(TYPE_POPUP)
                && targetView == null) {
                errors.add("smartcab.item.DataRecordSelector.error.noView");
            } else if (this.refType.equalsIgnoreCase(TYPE_PULLDOWN) && this.refItemId <= 0) {
                errors.add(ERR_NO_SELECT);
            } else {
                BinderAuthorityChecker bac = targetBinder.getAuthorityChecker(viewer);

                GroupExpressionParser parser = targetBinder.getSmartCabinet().getGroupExpressionParser();

                // The view's own visibility is checked only for viewers who cannot edit the
                // binder's basic information. Viewers who can edit it skip this check.
                if (!bac.isBasicInfoEditable()) {
                    if(this.refType.equalsIgnoreCase(TYPE_POPUP) &&
                            !targetView.isVisible(viewer, parser)) {
                        errors.add("smartcab.item.DataRecordSelector.error.viewIsNotAvailable");
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return errors;
    }

    /**
     * 選択している参照先アイテム用のデータ連携が有効かチェックを行う
     * @param cabinetId 選択しているアイテムを含むキャビネットのID
     * @return 参照できる場合はtrue, 参照できない場合はfalse
     * @throws Exception キャビネットの読み込みに失敗した場合
     */
    public boolean isAvailableSelectedDataLinkageId(long cabinetId) throws Exception {
        // Linkage ID 0 means none is selected and always counts as available. Otherwise the
        // linkage must load from the given cabinet and must not be deleted; a load error is logged
        // as a warning and counts as unavailable.
        int linkageId = getSelectedDataLinkageId();
        if(linkageId == 0) {
            return true;
        }

        SmartCabinet cabinet = CAB.getInstance().getSmartCabinetManager().getCabinetFactory().loadCabinet(cabinetId);
        LinkageDefinition datalinkage = null;
        try {
            datalinkage = LinkageDefinitionDAO.loadDataLinkage(cabinet, linkageId);
        } catch (SmartCabinetException e) {
        	log.warn(String.format("Failed to load linkage. The linkage ID is %d.", linkageId));
        }

        return datalinkage != null && !datalinkage.isDeleted();
      }

    /**
     * 警告メッセージ配列を取得する.
     * @return 警告メッセージ
     */
    public List<String> getWarningMessage() {
        // Warns when the configured view exists but isDisplay() is false. A missing view adds
        // nothing here.
        List<String> warnings = new ArrayList<String>();
        try {
            TableView targetView = this.getView();
            if (targetView != null && !targetView.isDisplay()) {
                warnings.add("smartcab.item.DataRecordSelector.error.viewNotDisplay");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return warnings;
    }

    /**
     * Binderの可視性チェック
     * @return 可視状態
     */
    public boolean isBinderAvailable() {
        // True only when the binder loads and BinderService says the current request's account can
        // see it. Any exception is logged at fatal level and gives false.
        try {
            Account viewer = SessionValidator.getRequestAccount();

            Binder binder = this.getBinder();
            if (binder == null) {
                return false;
            }

            if (BinderService.singleton.isVisibleBinder(binder, viewer)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public AbstractFormItem cloneFormItem(SmartForm form,
        FormBlock block, int newItemId) {

        // The cast assumes super.createFormItem returns a DataRecordSelectorItem for this form and
        // block.
        FormItem _item = super.createFormItem(form, block);
        DataRecordSelectorItem item = (DataRecordSelectorItem) _item;

        // Filter ids and viewable item ids are copied into the clone's own lists. The chooser-type
        // array is shared with this item, but setChooserType replaces it rather than changing it
        // in place. Search modes,
        // help, target items, the search-param flag and the suggestion limit come from getters
        // gated by this item's incremental-search flag, so cloning an item with the flag off gives
        // the clone their defaults.
        item.setBinderId(this.getBinderId());
        item.setSelectorTitle(this.getSelectorTitle());
        item.setViewId(this.getViewId());
        item.setRefType(this.getRefType());
        item.setMaxPulldownSize(this.getMaxPulldownSize());
        item.setRefItemId(this.getRefItemId());
        item.setRefOrder(this.getRefOrder());
        item.setFilterOperator(this.getFilterOperator());
        // setFilterIdList copies the entries into the clone's own final list, so the two items'
        // filter lists stay separate.
        item.setFilterIdList(this.getFilterIdList());
        item.setUseIncrementalSearch(this.isUseIncrementalSearch);
        // A new ArrayList is passed because setIncrementalSearchViewableItemIds(List) stores the
        // list it receives.
        item.setIncrementalSearchViewableItemIds(new ArrayList<Integer>(this.getIncrementalSearchViewableItemIdsWithoutCheck()));
        // This setter keeps the map it receives, but the getter builds a new map on every call, so
        // the clone gets its own map.
        item.setIncrementalSearchableItemSearchMode(this.getIncrementalSearchableItemSearchMode());
        item.setIncrementalSearchHelp(this.getIncrementalSearchHelp());
        item.setChooserType(this.getChooserType());
        item.setSelectedDataLinkageId(getSelectedDataLinkageId());
        item.setDefaultValueRecordId(getDefaultValueRecordId());
        // The clone receives the same target-ID array object, or null when incremental search is
        // off in this item.
        item.setIncrementalSearchTargetItemIds(getIncrementalSearchTargetItemIds());
        item.setUseSearchParam(isUseSearchParam());
        item.setIncrementalSearchSuggestionsMaxLimit(getIncrementalSearchSuggestionsMaxLimit());
        // Width settings are copied as they are, so any width text still unchecked in this item
        // carries over.
        item.setStrWidth(this.getStrWidth());
        item.setSuggestionsWidth(this.getSuggestionsWidth());
        item.setSuggestionsWidthType(this.getSuggestionsWidthType());

        return item;

    }

    public void setBinderId(Long binderId) {
        this.binderId = binderId;
    }

    public void setSelectorTitle(String selectorTitle) {
        this.selectorTitle = selectorTitle;
    }

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    /**
     * Returns 1 for an item that can be sorted and 0 otherwise, including null. setSortOrder
     * passes this value to setSortField and adds a sorter only for 1.
     */
    private int getTargetFormItemSortField(FormItem item) {
        if (item == null || !item.isSortable()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Applies refOrder and the sort item to the search. It returns false when the sort item is
     * missing or hidden from the account, and getReferenceList then returns no records.
     */
    private boolean setSortOrder(Account account, SmartCabinet cabinet,
        DataRecordFinderCriteria criteria, FormItemFinder formItemFinder, FormItemFinderCriteria formItemCriteria)
        throws SQLException, BinderException {
        // order is false only when refOrder is "asc" in any case; "desc", "" and anything else
        // give true. The same flag goes to the criteria and to the sorter.
        boolean order = !ORDER_ASC.equalsIgnoreCase(this.getRefOrder());
        criteria.setSortOrder(order);

        FormItem targetItem = getSortTargetItem();
        if (targetItem == null) {
            log.fatal("deleted target item");
            return false;
        }
        if (!targetItem.canDisplayIt(account, cabinet)) {
            return false;
        }

        int field = getTargetFormItemSortField(targetItem);
        if (field == 1) {
            formItemCriteria.setSorter(formItemFinder.createSorter(
                targetItem, cabinet, order, formItemCriteria.getDelFlag()));
        }
        criteria.setSortField(field);
        return true;
    }

    /**
     * 参照データの並び順を決定するアイテム
     * @return FormItem
     */
    private FormItem getSortTargetItem() throws SQLException,
        BinderException {
        // A binder with a master sorts by the item bound to the master super view's primary key.
        // Any other binder sorts by the reference item.
        Binder targetBinder = getBinder();
        if (targetBinder != null && targetBinder.getMaster() != null) {
            // Master Document
            String pkItemKey =
                targetBinder.getMasterSuperView().getMasterPrimaryItemKey();
            return targetBinder.getSmartCabinet().getForm().
                findItemByMasterItemKey(pkItemKey);
        } else {
            // Normal Document
            return getReferenceItem();
        }
    }

    /**
     * Builds one OR or AND group from the given filter IDs. Non-positive IDs are skipped, missing
     * or deleted filters are logged and skipped, and each remaining filter adds its condition.
     */
    private FormItemFinderCriteria getFilterCriteria(SmartCabinet cabinet,
        Session session, List<Integer> filterIdList)
        throws SmartCabinetException {

        FormItemFinderCriteria formItemCriteria = null;
        FormItemFinder formItemFinder =
            cabinet.getManager().getFormItemFinder();
        DataFilterFactory dataFilterFactory =
            cabinet.getManager().getDataFilterFactory();

        if (getFilterOperator() == FILTER_OR) {
            formItemCriteria =
                formItemFinder.createCriteria("OR");
        } else {
            formItemCriteria =
                formItemFinder.createCriteria("AND");
        }
        for (Integer filterId: filterIdList) {
            if (filterId.intValue() <= 0) {
                continue;
            }
            DataFilter df = dataFilterFactory.load(cabinet, filterId.intValue());
            if (df == null || df.isDeleted()) {
                log.error("FilterId=" + filterId.toString() + " is not found for cabinetId=" + String.valueOf(cabinet.getId()));
            	continue;
            }
            FormItemFilterCondition c = df.getFormItemFilterCondition(formItemFinder, session, cabinet);
            formItemCriteria.addCondition(c);
        }
        return formItemCriteria;
    }

    /**
     * 参照アイテムを獲得する。
     * @return 参照アイテム。
     */
    public FormItem getReferenceItem() {
        // Looks up refItemId in the target form. Any exception is logged and gives null.
        try {

            long refBinderId = getBinderId();
            int refItemId = getRefItemId();

            Binder binder = BRD.getBinderFactory().loadBinder(refBinderId);

            SmartCabinet cabinet = (binder != null) ? binder.getSmartCabinet() : null;

            SmartForm form = (cabinet != null) ? cabinet.getForm() : null;

            @SuppressWarnings("null")
            FormItem refItem = form.getItemMap().get(refItemId);
            // タイトルアイテムが無いバインダではレコードタイトル項目を参照させない
            if(refItem == null || refItem.getId() != 9002
            	|| BinderService.singleton.getTitleItem(binder) != null) return refItem;
            return null;

          } catch(Exception e) {
            log.error(null, e);
          }
        return null;
    }

    /**
     * 参照データ一覧のJsonデータの作成
     * @param docs 参照しているデータ
     * @return Jsonデータ
     * @throws SQLException
     * @throws BinderException
     */
    public JSONArray convertReferenceList(List<DataRecord> docs) throws SQLException, BinderException {


        // Turns records into a JSON array of objects with value and recordId, adding
        // mainPrimaryKeyValue when the target binder has a master view. A null docs gives an empty
        // array.
        JSONArray jsonList = new JSONArray();
        if( docs == null ) {
          return jsonList;
        }

        /*
         * インクリメンタルサーチ対象のアイテムとその型を定義.
         */
        List<String> incrementalSearchableItemTypes = Lists.newArrayList();
        incrementalSearchableItemTypes.add("Text");
        incrementalSearchableItemTypes.add("SelectInput");
        incrementalSearchableItemTypes.add("Counter");
        incrementalSearchableItemTypes.add("LongText");
        incrementalSearchableItemTypes.add("DynaChangeableLabel");

        // 参照しているアイテムを取得
        FormItem refItem = getReferenceItem();
        Binder refBinder = getBinder();
        int masterMainPrimaryKeyItemId = 0;
        // The master primary-key item ID is resolved before the type check. It stays 0 when there
        // is no master view, and then that key is left out of each object.
        MasterView masterView = refBinder.getMasterSuperView();
        if (masterView != null) {

            String itemKey = masterView.getMasterPrimaryItemKey();

            masterMainPrimaryKeyItemId =
                refBinder.getSmartCabinet().getForm().findItemByMasterItemKey(
                    itemKey).getId();
        }

        // 対象のアイテムでなければ、リターンする
        if( refItem == null || !incrementalSearchableItemTypes.contains(refItem.getTypeDescriptor()) ) {
          // The reference item must be Text, SelectInput, Counter, LongText or
          // DynaChangeableLabel. A DynaChangeableLabel must also have data type 2, and anything
          // else gives an empty array.
          return jsonList;
        }else if("DynaChangeableLabel".equals(refItem.getTypeDescriptor())
            && ((DynaChangeableLabelItem)refItem).getDataType() != 2) {
          return jsonList;
        }

        Iterator<DataRecord> docIt = docs.iterator();

        while( docIt.hasNext() ) {
          DataRecord entity = (DataRecord)docIt.next();
          JSONObject obj	= new JSONObject();

          // The value is the "value" field of the item data's JSON form, so for record 88 the
          // object holds that field together with recordId 88.
          obj.put("value",	  entity.getData(refItem.getId()).toJSONObject().get("value"));
          obj.put("recordId", entity.getRecordId());
          if (masterMainPrimaryKeyItemId != 0) {
            obj.put("mainPrimaryKeyValue",
                entity.getData(masterMainPrimaryKeyItemId).toJSONObject().get("value"));
          }

          jsonList.put(obj);

        }


        return jsonList;

    }


    /**
     * 参照レコードリストの取得.
     * @return 参照レコードリスト
     */
    public List<DataRecord> getReferenceList() {
        // Fetches the records offered in pulldown mode: those visible to the current account,
        // narrowed by the selected filters, sorted by refOrder, and capped in count. Records whose
        // reference value is null or empty are skipped, and every failure gives an empty list.
        FormItem refItem = getReferenceItem();
        if (refItem == null) {
            return new ArrayList<DataRecord>();
        }
        long refBinderId = getBinderId();
        int refItemId = refItem.getId();
        try {
            Binder binder = BRD.getBinderFactory().loadBinder(refBinderId);

            if (binder == null) {
              log.warn("Reference binder is not found. binderId=" + String.valueOf(refBinderId));
              return new ArrayList<DataRecord>();
            }
            Account viewer = SessionValidator.getRequestAccount();
            Session session = SessionValidator.getRequestSession();

            BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
            if (!bac.isVisible()) {
                if (log.isInfoEnabled()) {
                	log.info("viewer account has no right to fetch documents. accountId=" + String.valueOf(viewer.getId()));
                }
                return new ArrayList<DataRecord>();
            }

            SmartCabinet cabinet = binder.getSmartCabinet();
            if (cabinet == null) {
                return new ArrayList<DataRecord>();
            }

            DataRecordFinderCriteria criteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
            FormItemFinderCriteria formItemCriteria = criteria.getFormItemFinderCriteria();
            try {
				// If the filter conditions cannot be built, the failure is logged and the search
				// runs without them.
				formItemCriteria.addCondition(getFilterCriteria(cabinet, session, this.filterIdList));
			} catch (SmartCabinetException e) {
				log.error("failed to getFilterCriteria", e);
			}

            // 並び順を反映
            FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
            if (!setSortOrder(viewer, cabinet, criteria, formItemFinder, formItemCriteria)) {
                return new ArrayList<DataRecord>();
            }
            int maxPulldownSize = getMaxPulldownSize();
            // setCountOnlyUntil gets the same cap that the loop below applies.
            criteria.setCountOnlyUntil(maxPulldownSize);

            // 権限のある参照先データ一覧を取得
            DataRecordSet documents = null;
            DatabaseSession db = null;
            try {
                // The database session is closed in finally, even when findAccessibleRecords
                // throws.
                db = Application.getHibikiApplication().getDatabaseSession();
                ((DataRecordFinderCriteriaImpl)criteria).setResultWithBasicInfo(false);
                // findAccessibleRecords applies the viewer's rights and returns only records this
                // viewer may access.
                documents = bac.findAccessibleRecords(2, db, criteria, cabinet, session.getLocale());
            } finally {
                if (db != null) {
                  db.close();
                }
            }

            ArrayList<DataRecord> recordList = new ArrayList<DataRecord>();
            Collection<DataRecord> recSetColl = documents.getCollection();
            int count = 0;
            for (DataRecord record : recSetColl) {
                FormItemData data = record.getData(refItemId);
                String strData = (data != null ? data.toString() : null);
                if (strData != null && strData.length() > 0) {
                    recordList.add(record);
                }
                // The cap counts records examined, not records kept. With a cap of 300 and 10
                // empty values among the first 300 records, 290 are returned.
                if (++count >= maxPulldownSize) {
                    break;
                }
            }
            return recordList;
        } catch (Exception e) {
            log.error(null, e);
            return new ArrayList<DataRecord>();
        }
    }

    /**
     * 選択されているバインダで選択可能なフィルタの一覧をDataFilterのリストで取得する.
     *
     */
    public List<? extends DataFilter> getAvailableFilterList() {
        // Lists the filters the current account may use in the target binder's cabinet. A null
        // binder ID, a missing binder or a load error gives an empty list.
        Long binderId = this.getBinderId();
        if (binderId == null) {
            return new ArrayList<DataFilter>();
        }
        long refBinderId = binderId;
        Binder binder = null;
        Account viewer = SessionValidator.getRequestAccount();
        try {
            binder = BRD.getBinderFactory().loadBinder(refBinderId);
            if (binder == null) {
                return new ArrayList<DataFilter>();
            }
            SmartCabinet cabinet = binder.getSmartCabinet();
            DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
            List<? extends DataFilter> filterList = dataFilterFactory.getAvailableFilters(cabinet, viewer);
            return filterList;
        } catch (BinderException e) {
            log.fatal("failed to get filter list", e);
        } catch (SmartCabinetException e) {
			log.fatal("failed to get document list", e);
		}
        return new ArrayList<DataFilter>();
    }

    /**
     * （ポップアップの時に）ドキュメントリストを取得する
     * @return ドキュメントリスト
     */
    public HtmlSelectElement getHtmlSelectElement(long cabinetId) throws Exception {
        // Builds the popup select list, with one option per record visible through the configured
        // view. The value is the record ID and the label is the view's column values. Missing
        // parts and an invisible binder raise an ActionErrorException with a BRD message key.
        Session session = SessionValidator.getRequestSession();
        Account viewer = SessionValidator.getRequestAccount();
        List<String[]> options = new ArrayList<String[]>();

        Binder binder = getBinder();

        if (binder == null) {
            // Binder not found
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        if (!bac.isVisible()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        SmartCabinet cabinet = binder.getSmartCabinet();
        if (cabinet == null) {
            // Binder has no cabinet
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        SmartForm smartForm = cabinet.getForm();
        if (smartForm == null) {
            // Binder has no form
            throw new ActionErrorException("Document.message.noForm", "BRD");
        }

            BinderService service = BinderService.singleton;

            /*
             * 一覧権限のあるものだけを対象とする.
             */
            List<TableView> availableViews = service.getNormalGroupVisibleTableViews(binder, viewer);

            TableView view = null;
            // The configured view counts only if it is among the views this viewer may see. A view
            // hidden from the viewer gives the noView error even though it exists.
            for (TableView v: availableViews) {
                if (v.getId() == viewId) {
                    view = v;
                    break;
                }
            }
            if (view == null) {
                // no available view
                throw new ActionErrorException("DocumentList.message.noView", "BRD");
            }

            List<TableViewColumn> columnList =
                view.getColumnList();

            // Permission
            Predicate<TableViewColumn> visibility =
                BinderService.singleton.
                getVisibleTableViewColumnsPredicate(
                    binder, viewer, false, true, null);
            // Drops the columns the visibility predicate rejects for this viewer from columnList.
            Iterables.removeIf(columnList, Predicates.not(visibility));

            DataRecordFinderCriteria criteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
            FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
            FormItemFinderCriteria formItemCriteria = formItemFinder.createCriteria("AND");
            formItemCriteria.addCondition(view.getFilterCriteria(cabinet, session));
            criteria.getFormItemFinderCriteria().addCondition(formItemCriteria);

            DataRecordSetImpl recSet;
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();

                // Viewers who can have no visible records get an empty set without a query.
                // Viewers who cannot see all records are limited through setRegAccountId to their
                // own account ID.
                if (!bac.canHaveVisibleDocuments()) {
                    // レコードを読み込まず空のRecordSetを生成
                    recSet = new DataRecordSetImpl();
                } else {
	                if (!bac.areAllDocumentsVisible()) {
	                    criteria.setRegAccountId(viewer.getId());
	                }
	                recSet = (DataRecordSetImpl) cabinet.getDatabase().findRecord(db, criteria, viewer, session.getLocale());
                }
                // Preloads the data the view needs for the records about to be labelled.
                recSet.preloadData(view, recSet.getCollection(), viewer);

                Collection<DataRecord> recSetColl = recSet.getCollection();

                Iterator<DataRecord> iter = recSetColl.iterator();

                List<TableViewColumn> cols = view.getColumnList();

                while (iter.hasNext()) {
                    DataRecord record = iter.next();
                    StringBuilder label = new StringBuilder();
                    // Column values are joined with " | ", and a column without an item shows the
                    // record ID. For example, columns "A" and "B" plus one column without an item
                    // give "A | B | 42" for record 42.
                    for (TableViewColumn element: cols) {
                    	if (label.length() > 0) {
                    		label.append(" | ");
                        }
                        FormItem item = element.getFormItem();
                        if (item != null) {
                        	label.append(record.getData(element.getFormItem()));
                        } else {
                        	label.append(record.getRecordId());
                        }
                    }
                    options.add(new String[] {"" + record.getRecordId(), label.toString()});
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            HtmlSelectElement result = new HtmlSelectElement();
            // The select element takes this item's HTML form name within the given cabinet.
            result.setName(this.getHtmlFormName(cabinetId));
            result.addOptions(options);
            return result;
    }

    /** 選択された参照先レコードのタイトルを取得する */
    public String getDocumentTitle(Long recordId) {
        // Returns "" for a null ID, a missing binder or a missing form, and null if anything
        // throws. Otherwise it returns the title BinderService builds for the record in the target
        // form.
        try {
            if (recordId == null) {
                return "";
            }
            Binder binder = getBinder();
            if (binder == null) {
                log.error("Target Binder does not exist. targetBinderId=" + String.valueOf(this.getBinderId()));
                return "";
            }
            DataRecord record = binder.getSmartCabinet().getDatabase().get(recordId.longValue(), SessionValidator.getRequestAccount(), null);
            SmartCabinet targetCabinet = binder.getSmartCabinet();
            SmartForm targetForm = targetCabinet != null ? targetCabinet.getForm() : null;
            if (targetForm == null) {
                log.error("Target form does not exist. targetBinderId=" + String.valueOf(binder.getId()));
                return "";
            }
            return BinderService.singleton.getDocumentTitle(targetForm, record);
        } catch (Exception e) {
            log.error("An error occurred during getRecordTitle()", e);
            return null;
        }
    }

    /**
     * 選択レコードのフィールドデータを取得する.
     * @param recordId 参照レコードID
     * @return 保存されたデータ、存在しない場合はnull
     */
    public FormItemData getSelectedDocumentData(Long recordId) {
        // Loads the chosen record as the current account and returns its refItemId value. A null
        // ID, a missing record or any exception gives null.
        try {
            if (recordId == null) {
                return null;
            }
            Binder binder = this.getBinder();
            DataRecord record = binder.getSmartCabinet().getDatabase().get(recordId.longValue(), SessionValidator.getRequestAccount(), null);
            if (record == null) {
                // Target record is no more available
                if (log.isTraceEnabled()) {
                    log.info("Selected recordId=" + recordId + " is no more available on the target binderId=" + String.valueOf(binder.getId()));
                }
                return null;
            }
            return record.getData(this.getRefItemId());
        } catch (Exception e) {
            log.error(null, e);
        }
        return null;
    }

    @Override
    public boolean isListable() {
        return true;
    }

    @Override
    public ActionErrorException validateForBulkLoad(Object _value) {
        // For a non-empty string, the part before the first "-" must be a long. "12-345" passes on
        // "12", "ab-345" fails, and "345" is checked whole. Other types and empty strings pass.
        if ((_value instanceof String) && StringUtils.isNotEmpty((String) _value)) {
            String refBinderIdStr = StringUtils.substringBefore((String) _value, "-");
            if (!StringUtil.isLongString(refBinderIdStr)) {
                return new ActionErrorException("smartcab.item.DataRecordSelector.error.invalidRecordNumber", "BRD");
            }
        }
        return null;
    }

    @Override
    public boolean isCSVExportable() {
        return _isCSVExportable();
    }

    /**
     * 表示上のリンクを貼るかどうかのフラグを取得する
     * @return リンクを貼る場合true
     */
    public boolean isDispLinkAtEdit() {
        return dispLinkAtEdit;
    }

    /**
     * 表示上のリンクを貼るかどうかのフラグを設定
     * @param dispLinkAtEdit リンクを貼る場合true
     */
    public void setDispLinkAtEdit(boolean dispLinkAtEdit) {
        this.dispLinkAtEdit = dispLinkAtEdit;
    }

    /** ポップアップかつリンク表示するに設定されているか */
    @Override
    public boolean isFullWidthHtml() {
        // Full width applies only to popup items that also show a link while editing.
        return (this.refType.equalsIgnoreCase(DataRecordSelectorItem.TYPE_POPUP) && dispLinkAtEdit);
    }


    @Override
    public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
        return new DataFilterRecordDataRecordSelector(cabinet);
    }

    @Override
    public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
        return new LinkageRecordDocSelector(cabinet);
    }

    /** 増分検索を使用するか否か */
    private boolean isUseIncrementalSearch = false;

    /**
     * 増分検索を使用するか否か
     */
    public boolean isUseIncrementalSearch() {
        // Gates most incremental-search getters: with it off they return empty, null or default
        // values whatever settings are stored.
        return this.isUseIncrementalSearch;
    }

    public void setUseIncrementalSearch(boolean isUseIncrementalSearch) {
        this.isUseIncrementalSearch = isUseIncrementalSearch;
    }

    /**
     * サジェスト時に表示可能な項目
     */
    private List<Integer> incrementalSearchViewableItemIds = new ArrayList<Integer>();

    /**
     * 一覧との整合チェックを行う前の、インクリメンタルサーチ時に表示可能なアイテムIDリスト
     * @return 表示可能なアイテムIDリスト
     */
    private List<Integer> getIncrementalSearchViewableItemIdsWithoutCheck() {
        // Ungated, unfiltered access to the stored list. Saving and cloning use it, so the IDs
        // survive while the feature is off or the view changes.
        return incrementalSearchViewableItemIds;
    }

    /**
     * サジェスト時に表示可能なアイテムIDリスト
     * １．インクリメンタルサーチが未利用ならば、空リストを返す
     * ２．ポップアップ設定の一覧に列として表示されていないアイテムを除去して、
     *     残ったリストを応答する。
     * @return 表示可能なアイテムIDのリスト
     */
    public List<Integer> getIncrementalSearchViewableItemIds() {
        // Filters a copy of the stored IDs down to items that exist in the target form, are not
        // NullItem, belong to a block, and appear as a popup view column the current account may
        // display. Any missing prerequisite gives an empty list.
        if(!isUseIncrementalSearch()) {
            return new ArrayList<Integer>();
        }
        final Binder targetBinder = getBinder();
        final TableView targetView = getView();
        if (targetBinder == null || targetView == null) {
          return new ArrayList<Integer>();
        }
        if(incrementalSearchViewableItemIds == null || incrementalSearchViewableItemIds.isEmpty()) {
            return new ArrayList<Integer>();
        }

        // 防御的にコピー
        final ArrayList<Integer> copyViewableItems = Lists.newArrayList(incrementalSearchViewableItemIds);
        List<TableViewColumn> showColumns = targetView.getColumnList();
        if(showColumns == null || showColumns.isEmpty()) {
            return new ArrayList<Integer>();
        }

        try {
            SmartCabinet cabinet = targetBinder.getSmartCabinet();
            final Account account = SessionValidator.getRequestAccount();
            if(cabinet == null) {
                return new ArrayList<Integer>();
            }
            SmartForm form = cabinet.getForm();
            // ポップアップ設定の一覧に列として表示している表示可能アイテムリスト
            List<Integer> showItemIds = Lists.transform(
                    showColumns,
                    new Function<TableViewColumn, Integer>(){
                        @Override
                        public Integer apply(TableViewColumn input) {
                            // Lists.transform returns a lazy view, so this function runs again on
                            // each contains call below. Columns without an item, or whose item a
                            // non-null account cannot display, map to -1.
                            final FormItem columnItem = input.getFormItem();
                            if(columnItem != null) {
                                // 閲覧チェック
                                if(account != null && !columnItem.canDisplayIt(account, cabinet)) {
                                    return -1;
                                }
                                return columnItem.getId();
                            }
                            // アイテムに紐づかない列
                            return -1;
                        }

            });
            if(form == null) {
                return new ArrayList<Integer>();
            }
            // 参照先のFormに無いアイテム、ブロックに属さないアイテム、
            // 一覧に表示されていないアイテムを除去する
            Iterator<Integer> it = copyViewableItems.iterator();
            // For example, stored [5, 8, 9], where item 8 has no block and item 9 is not a view
            // column, gives [5].
            while(it.hasNext()) {
                final Integer itemId = it.next();
                FormItem item = form.findItem(itemId);
                if(item == null || item instanceof NullItem) {
                    it.remove();
                }else if (item instanceof AbstractFormItem
                        && ((AbstractFormItem)item).getBlock() == null) {
                    it.remove();
                }else{
                    if(!showItemIds.contains(itemId)) {
                        it.remove();
                    }
                }
            }
            return copyViewableItems;
        } catch (BinderException e) {
            // A BinderException while reading the cabinet is logged and gives an empty list.
            log.error("Faild to get cabinder from reference binder id=" + targetBinder.getId());
        }
        return new ArrayList<Integer>();
    }

    /**
     * サジェスト時に表示可能な項目のIDリストを設定 （データ自体の取得は行わない）
     * @param incrementalSearchViewableItemIds 表示可能な項目のIDリスト
     */
    public void setIncrementalSearchViewableItemIds(
            List<Integer> incrementalSearchViewableItemIds) {
        // Stores the given list itself, so the String[] overload later clears and refills that
        // same list.
        this.incrementalSearchViewableItemIds = incrementalSearchViewableItemIds;
    }

    /**
     * サジェスト時に表示可能な項目のIDを形式変換して追加
     * @param strFormItemIds 表示可能な項目のIDの配列
     */
    public void setIncrementalSearchViewableItemIds(String[] strFormItemIds) {
        // Clears and refills the current list in place. {"3", " ", "x", "7"} gives [3, 7], because
        // blank and non-digit entries fail isNumeric.
        incrementalSearchViewableItemIds.clear();
        if (strFormItemIds == null) {
            return;
        }

        for (String formItemId: strFormItemIds) {
            if (StringUtils.isNumeric(StringUtils.trimToNull(formItemId))) {
                int itemId = Integer.valueOf(formItemId).intValue();
                incrementalSearchViewableItemIds.add(Integer.valueOf(itemId));
            }
        }
    }

    /** サジェスト時に検索するアイテムIDとその際の検索モードの組み */
    private Map<Integer, String> incrementalSearchableItemSearchMode = new HashMap<Integer, String>();

    /**
     * サジェスト時に検索するアイテムIDと検索モードの組みを返す。
     * 参照先のFormに無いアイテムや検索できないアイテムは除く。
     */
    public Map<Integer, String> getIncrementalSearchableItemSearchMode() {
        // Returns a pruned copy of the stored map. It removes items missing from the target form,
        // NullItem entries, mode 2 items whose MasterReferItemWrapper is not searchable, and
        // DynaChangeableLabel items of data type 1. With the feature off, no binder or any
        // exception, the map is empty.
        if(!isUseIncrementalSearch()) {
            return new HashMap<Integer, String>();
        }
        final Binder targetBinder = getBinder();
        if(targetBinder == null) {
            return new HashMap<Integer, String>();
        }

        try {

            SmartForm form = targetBinder.getSmartCabinet().getForm();

            HashMap<Integer, String> searchModeCopy = Maps.newHashMap(this.incrementalSearchableItemSearchMode);
            if(!searchModeCopy.isEmpty()) {
                // Removing through the key-set iterator deletes entries from the copy only, so the
                // stored map is unchanged.
                Set<Integer> keySet = searchModeCopy.keySet();
                Iterator<Integer> it = keySet.iterator();
                while(it.hasNext()) {
                    Integer itemId = it.next();
                    FormItem item = form.findItem(itemId);
                    if(item == null || item instanceof NullItem) {
                        it.remove();
                    }else if (item.getMode() == 2 &&
                            // 検索できないマスタ参照アイテムは除去
                            !MasterReferItemWrapper.instance(targetBinder, item).isSearchable()) {
                        it.remove();
                    } else if (StringUtils.equalsIgnoreCase(item.getTypeDescriptor(), "DynaChangeableLabel")
                            && ((DynaChangeableLabelItem)item).getDataType() == 1) {
                        it.remove();
                    }
                }
            }
            return searchModeCopy;

        } catch (Exception e) {
            log.warn("Faild to get cabinder from reference binder id=" + targetBinder.getId());
        }
        return new HashMap<Integer, String>();
    }

    /**
     * 可視性チェック中のエラーメッセージを取得する
     * @return 可視性チェック中のエラーメッセージ
     */
    public List<String> getIncrementalSearchVisibilityErrorMessage(){
        // Adds the .message keys when the pruned viewable or searchable sets are empty. With
        // incremental search off the getters return empty sets, but no error is added.
        final List<String> error = Lists.newArrayList();
        // 情報不足エラー
        List<Integer> viewableList = getIncrementalSearchViewableItemIds();
        if(this.isUseIncrementalSearch && (viewableList == null
                || viewableList.isEmpty())){
            error.add(ERROR_DATA_RECORD_SELECTOR_ITEM_NO_VIEWABLECOLUMNS_MESSAGE);
        }
        Map<Integer, String> searchModeMap = getIncrementalSearchableItemSearchMode();
        if(this.isUseIncrementalSearch && (searchModeMap == null
                || searchModeMap.isEmpty())){
            error.add(ERROR_DATA_RECORD_SELECTOR_ITEM_NO_SEARCHABLECOLUMNS_MESSAGE);
        }
        return error;
    }

    /**
     * @param incrementalSearchableItemSearchMode アイテムIDと検索モードの組み
     */
    public void setIncrementalSearchableItemSearchMode( Map<Integer,String> incrementalSearchableItemSearchMode ) {
        // Stores the given map itself, so the two overloads below later clear that same map.
        this.incrementalSearchableItemSearchMode = incrementalSearchableItemSearchMode;
    }

    /**
     * サジェスト時に検索するアイテムIDとその際の検索モードを形式変換・セット
     * @param strFormItemIds サジェスト時に検索するアイテムIDの配列
     * @param param 検索モードを含むフォームパラメータ
     */
    public void setIncrementalSearchableItemSearchMode(
            String[] strFormItemIds, HttpFormParameters param) {
        // The map is cleared first, so earlier entries are gone even if a later ID fails to parse.
        incrementalSearchableItemSearchMode.clear();
        if (strFormItemIds == null) {
            return;
        }

        for (String formItemId: strFormItemIds) {
            int itemId = Integer.valueOf(formItemId).intValue();
            // The mode text comes from the parameter "<id>_searchMode", so item 12 reads
            // "12_searchMode".
            incrementalSearchableItemSearchMode.put(itemId, param.getParameter(itemId + "_searchMode"));
        }
    }

    /**
     * サジェスト時に検索するアイテムIDとその際の検索モードを（JSON形式の文字列から）セット
     * @param jsonString
     */
    public void setIncrementalSearchableItemSearchMode(String jsonString) {
        incrementalSearchableItemSearchMode.clear();
        if (StringUtils.isEmpty(jsonString)) {
            return;
        }
        // Keys must be integer strings, and values are read with getString. For example,
        // {"12":"a","15":"b"} restores two entries.
        JSONObject json = new JSONObject(jsonString);
        Iterator<?> it = json.keys();
        while(it.hasNext()) {
            String itemId = (String) it.next();
            String mode = json.getString(itemId);
            incrementalSearchableItemSearchMode.put(Integer.valueOf(itemId), mode);
        }
    }

    /**
     * 検索モードの組みをJSON形式に変換
     */
    public JSONObject convertIncrementalSearchableItemSearchModeToJSON() {
        JSONObject json = new JSONObject();
        Iterator<Integer> it;
        Map<Integer, String> searchModeMap = getIncrementalSearchableItemSearchMode();
        // The getter returns a map on every path, so this branch always runs and a JSON object is
        // returned.
        if(searchModeMap != null) {
            it = searchModeMap.keySet().iterator();
            while(it.hasNext()) {
                Integer entity = (Integer) it.next();
                json.put(entity.toString(), searchModeMap.get(entity));
            }
            return json;
        }
        return null;
    }

    /**
     * Builds the same content as convertIncrementalSearchableItemSearchModeToJSON, but as text for
     * marshalizeItem. The getter is called once for the loop and once per key, and each call
     * rebuilds and prunes the map again.
     */
    public String convertMapToJSONString() {
        JSONObject json = new JSONObject();
        for (Iterator<Integer> it = getIncrementalSearchableItemSearchMode().keySet().iterator(); it.hasNext();) {
            final int itemId = it.next();
            final String entry = getIncrementalSearchableItemSearchMode().get(itemId);
            json.put(String.valueOf(itemId), entry);
        }
        return json.toString();
    }

    /**
     * The .message variants are returned by getIncrementalSearchVisibilityErrorMessage, and the
     * plain keys are added by isValid.
     */
    private static final String ERROR_DATA_RECORD_SELECTOR_ITEM_NO_VIEWABLECOLUMNS_MESSAGE = "smartcab.item.DataRecordSelector.error.incrementalSearch.noViewableColumns.message";
    private static final String ERROR_DATA_RECORD_SELECTOR_ITEM_NO_VIEWABLECOLUMNS = "smartcab.item.DataRecordSelector.error.incrementalSearch.noViewableColumns";
    private static final String ERROR_DATA_RECORD_SELECTOR_ITEM_NO_SEARCHABLECOLUMNS_MESSAGE = "smartcab.item.DataRecordSelector.error.incrementalSearch.noSearchableColumns.message";
    private static final String ERROR_DATA_RECORD_SELECTOR_ITEM_NO_SEARCHABLECOLUMNS = "smartcab.item.DataRecordSelector.error.incrementalSearch.noSearchableColumns";
    private static final String ERROR_DATA_RECORD_SELECTOR_ITEM_EMPTY_SEARCH_MODE = "smartcab.item.DataRecordSelector.error.incrementalSearch.emptySearchMode";
    private static final String ERROR_DATA_RECORD_SELECTOR_ITEM_MAX_SEARCHABLECOLUMNS_OVER = "smartcab.item.DataRecordSelector.maxIncrementalSearchSearchableSize.over";

    private final int incrementalSearchSearchableItemMaxLimit = 3;

    /**
     * isValid compares the size of the pruned search-mode map with this limit of three.
     */
    private int getIncrementalSearchSearchableItemMaxLimit() {
        return 3;
    }

    /**
     * Returns "" while incremental search is off, whatever help text is stored.
     */
    public String getIncrementalSearchHelp() {
        if(!isUseIncrementalSearch()) {
            return "";
        }
        return incrementalSearchHelp;
    }

    public void setIncrementalSearchHelp(String incrementalSearchHelp){
        this.incrementalSearchHelp = incrementalSearchHelp;
    }

    private String incrementalSearchHelp = "";


    /**
     * 参照先の選択形式
     */
    private String[] chooserType = DataRecordSelectorItem.DEFAULT_CHOOSER_TYPE;

    /**
     * @return the chooserType
     */
    public String[] getChooserType() {
        // Returns the stored array itself. While the item still has the default, that array is the
        // one shared by all instances.
        return chooserType;
    }

    /**
     * @param chooserType the chooserType to set
     */
    public void setChooserType(String[] chooserType) {
        this.chooserType = chooserType;
    }

    /** データ連携がセットされているID */
    private int selectedDataLinkageId = 0;

    /**
     * @return selectedDataLinkageId
     */
    public int getSelectedDataLinkageId() {
        // 0 means no linkage is selected. isAvailableSelectedDataLinkageId and
        // convertRefDataLinkageToJSONArray both treat it that way.
        return selectedDataLinkageId;
    }

    /**
     * @param selectedDataLinkageId セットする selectedDataLinkageId
     */
    public void setSelectedDataLinkageId(int selectedDataLinkageId) {
        this.selectedDataLinkageId = selectedDataLinkageId;
    }

    /**
     * セットされたデータ連携定義をJSON形式で返す
     * @param cabinetId このアイテムを含むキャビネットのID
     * @return データ連携定義JSON
     */
    public JSONArray convertRefDataLinkageToJSONArray(long cabinetId) throws Exception {
        // Finds the selected linkage among all linkages of the given cabinet and turns each of its
        // records into a JSON object. Returns null when no linkage is selected or none matches the
        // ID.
        SmartCabinet cabinet = CAB.getInstance().getSmartCabinetManager().getCabinetFactory().loadCabinet(cabinetId);
        if(getSelectedDataLinkageId() == 0) {
            return null;
        }
        final List<? extends LinkageDefinition> dataLinkageList = LinkageDefinitionDAO.getAllLinkages(cabinet);
        for (Iterator<? extends LinkageDefinition> it = dataLinkageList.iterator(); it.hasNext();) {
            final LinkageDefinition entry = it.next();
            if(entry.getId() == getSelectedDataLinkageId()) {
                final List<LinkageRecord> recordList = entry.getLinkageRecordList();
                Iterator<LinkageRecord> recordIt = recordList.iterator();
                JSONArray dataLinkageJSONArray = new JSONArray();
                while(recordIt.hasNext()) {
                    JSONObject obj = new JSONObject();
                    String key = "key";
                    String matchMode = "matchMode";
                    String type = "type";
                    String rightItemSingle = "value";
                    String rightItemRangeLeft_number = "minValue";
                    String rightItemRangerRight_number = "maxValue";
                    String rightItemRangeLeft_date = "startDate";
                    String rightItemRangerRight_date = "endDate";
                    String dateDisplayMode = "mode";
                    String checkBoxMatchMethod = "method";
                    LinkageRecord recordEntry = recordIt.next();
                    // Each object names the target binder item as key together with its type. The
                    // fields of this form that feed the match are written as
                    // "i<cabinetId>_<itemId>", so cabinet 7 and item 31 give "i7_31".
                    String leftItemType = recordEntry.getTargetBinderFormItem().getTypeDescriptor();
                    obj.put(key, recordEntry.getTargetBinderFormItem().getId());
                    obj.put(type, leftItemType);
                    // 左辺のアイテムタイプごとに処理を分岐
                    switch (leftItemType) {
                    // Text adds value and matchMode, CheckBox adds value and method, Number a
                    // min/max pair, and Date a date pair plus the item's display mode. The
                    // single-value types add only value, and unlisted types keep just key and
                    // type.
                    case "Text":
                        obj.put(matchMode, ((LinkageRecordText) recordEntry).getMatchMode());
                        obj.put(rightItemSingle, "i"+cabinet.getId() + "_" + ((LinkageRecordText)recordEntry).getSelfBinderItemId());
                        break;
                    case "CheckBox":
                        obj.put(rightItemSingle, "i"+cabinet.getId() + "_" + ((LinkageRecordCheckBox)recordEntry).getSelfBinderItemId());
                        obj.put(checkBoxMatchMethod, ((LinkageRecordCheckBox)recordEntry).getSelectMethod());
                        break;
                    case "Number":
                        obj.put(rightItemRangeLeft_number, "i"+cabinet.getId() + "_" + ((LinkageRecordMultiValue)recordEntry).getMinSelectedItemId());
                        obj.put(rightItemRangerRight_number, "i"+cabinet.getId() + "_" + ((LinkageRecordMultiValue)recordEntry).getMaxSelectedItemId());
                        break;
                    case "Date":
                        obj.put(rightItemRangeLeft_date, "i"+cabinet.getId() + "_" + ((LinkageRecordMultiValue)recordEntry).getMinSelectedItemId());
                        obj.put(rightItemRangerRight_date, "i"+cabinet.getId() + "_" +((LinkageRecordMultiValue)recordEntry).getMaxSelectedItemId());
                        obj.put(dateDisplayMode, ((DateItem)recordEntry.getTargetBinderFormItem()).getDisplayMode());
                        break;
                    // 単一値の項目
                    case "Select":
                    case "SelectInput":
                    case "Category":
                    case "AccountChoice":
                    case "AccountList":
                    case "Link":
                    case "Radio":
                    case "Counter": {
                        obj.put(rightItemSingle, "i"+cabinet.getId() + "_" + ((LinkageRecordSingleValue)recordEntry).getSelfBinderItemId());
                        break;
                    }
                    // A DynaChangeableLabel of data type 1 is sent as type Number with a min/max
                    // pair, and any other as type Text with value and matchMode. The JSON
                    // therefore only shows those two types.
                    case "DynaChangeableLabel": {
                        // 数値タイプの流動ラベルの場合
                        if(((DynaChangeableLabelItem)recordEntry.getTargetBinderFormItem()).getDataType() == 1) {
                            obj.put(type, "Number");
                            obj.put(rightItemRangeLeft_number, "i"+cabinet.getId() + "_" + ((LinkageRecordMultiValue)recordEntry).getMinSelectedItemId());
                            obj.put(rightItemRangerRight_number, "i"+cabinet.getId() + "_" + ((LinkageRecordMultiValue)recordEntry).getMaxSelectedItemId());
                        // テキストタイプの流動ラベルの場合
                        }else{
                            obj.put(rightItemSingle, "i"+cabinet.getId() + "_" + ((LinkageRecordSingleValue)recordEntry).getSelfBinderItemId());
                            obj.put(type, "Text");
                            obj.put(matchMode, ((LinkageRecordText)recordEntry).getMatchMode());
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    dataLinkageJSONArray.put(obj);
                }
                return dataLinkageJSONArray;
            }
        }
        return null;
    }

    /** デフォルトで選択される参照先レコードID */
    private long defaultValueRecordId = 0L;
    /**
     * 0 means no default. createNewDataObject preselects a non-zero default, and
     * parseHttpFormParameters then marks the item dirty on its first call.
     */
    public long getDefaultValueRecordId() {
        return defaultValueRecordId;
    }
    public void setDefaultValueRecordId(long defaultValueRecordId){
        this.defaultValueRecordId = defaultValueRecordId;
    }

    /**
     * ワークフローＡＰＩ、バルクローダなど、このアイテムの内容を編集型フォームを介さずに
     * アップロードした場合、本メソッドが呼ばれる。
     * 値がレコードIDとして解釈できる場合のみ、parseHttpFormParametersの処理と同等になる。
     */
    @Override
    public FormItemData parseHttpFormParametersForInsert(
            HttpFormParameters param, SmartDatabase database)
            throws Exception {
        // Parses the value the same way as parseHttpFormParameters. A positive ID delegates to
        // that method with isFirstTime false, and an empty, zero, malformed or three-part value
        // returns null without a must-input check.
        Long recordId = null;

        String s = param.getParameter(database, this);

        if (s != null) {
            String[] tok = s.split(",");
            if (tok != null) {
                if (tok.length == 2) {
                    try {
                        recordId = new Long(tok[1]);
                    } catch (NumberFormatException e) {
                        log.error("illeagal argument '" + s
                                + "' for DataRecordSelectorItem.");
                    }
                } else if (tok.length == 1) {
                    try {
                        recordId = new Long(tok[0]);
                    } catch (NumberFormatException e) {
                        log.error("illeagal argument '" + s
                                + "' for DataRecordSelectorItem.");
                    }
                }
            }
        }

        if (recordId != null && recordId > 0) {
            return this.parseHttpFormParameters(param, database, false);
        } else {
            return null;
        }
    }

    /**
     * 増分検索結果の表示で使用する各列のタイトルをJSON形式で得る
     * @throws BinderException
     */
    public JSONObject getIncrementalViewColumnNames() throws BinderException {
        // Maps each stored viewable ID, unfiltered, to the view's "i<id>_displayName" property
        // when set, or else to the item's localized title. An ID with neither is left out, and ID
        // 12 with that property set to "Code" gives {"12":"Code"}.
        JSONObject viewableColumnNames = new JSONObject();
        Binder binder = getBinder();
        if (binder == null) {
            return viewableColumnNames;
        }
        TableView targetView = getView();
        if (targetView == null) {
            return viewableColumnNames;
        }
        SmartForm form = binder.getSmartCabinet().getForm();
        if (form == null) {
            return viewableColumnNames;
        }
        Iterator<Integer> viewableIt;
        Integer itemId;
        String displayNameKey;
        String displayName;
        if(this.incrementalSearchViewableItemIds != null && this.incrementalSearchViewableItemIds.size() > 0) {
            viewableIt = this.incrementalSearchViewableItemIds.iterator();
            while(viewableIt.hasNext()) {
                itemId = viewableIt.next();
                displayNameKey = "i"+itemId.toString()+"_displayName";
                displayName = targetView.getProperty(displayNameKey);
                if(StringUtils.isNotEmpty(displayName)) {
                    viewableColumnNames.put(itemId.toString(), displayName);
                }else{
                	if (form.findItem(itemId) != null) {
                		viewableColumnNames.put(itemId.toString(), form.findItem(itemId).getLocalizedTitle());
                	}
                }
            }
        }
        return viewableColumnNames;
    }

    /**
     * 表示可能アイテム、検索対象アイテムの順で取得する。
     * 両方に含まれるアイテムは検索対象アイテム側にのみ置かれる。
     */
    public List<Integer> getIncrementalSearchRelationalItemIds () {
        // Viewable IDs come first, minus any that are also searchable, then the searchable IDs in
        // map order. For example, viewable [1,2,3] and searchable {2,4} give 1, 3 and then 2 and
        // 4.
        ArrayList<Integer> concatList = Lists.newArrayList(this.incrementalSearchViewableItemIds.toArray(new Integer[0]));
        concatList.removeAll(getIncrementalSearchableItemSearchMode().keySet());
        concatList.addAll(getIncrementalSearchableItemSearchMode().keySet());
        return concatList;
    }

    private String[] incrementalSearchTargetItemIds;

    /**
     * Describes each stored target ID that exists in the target form as a JSON object. Returns
     * null, not an empty array, when the feature is off, no targets are stored, or the view or
     * binder is missing.
     */
    public JSONArray getIncrementalSearchTargetItemList() throws BinderException {
        JSONArray incrementalSearchTargetItemList = new JSONArray();
        if(!isUseIncrementalSearch()) {
            return null;
        }
        if (this.incrementalSearchTargetItemIds == null || this.incrementalSearchTargetItemIds.length <= 0) {
            return null;
        }
        TableView targetView = this.getView();
        Binder targetBinder = this.getBinder();
        if (targetView == null || targetBinder == null) {
            return null;
        }
        List<TableViewColumn> viewColumns = targetView.getColumnList();
        Iterator<TableViewColumn> it = viewColumns.iterator();
        Map<Integer ,FormItem> tableViewContainedItemMap = new HashMap<Integer ,FormItem>();
        // ここではTableViewに含まれるアイテムだけ取得する
        while(it.hasNext()) {
            TableViewColumn entity = it.next();
            // viewable is true only for items shown as CUSTOM_DATA columns of the popup view.
            if(entity.getType() == TableViewColumn.CUSTOM_DATA) {
                FormItem item = entity.getFormItem();
                if(item != null && !(item instanceof NullItem)) {
                    tableViewContainedItemMap.put(Integer.valueOf(item.getId()), item);
                }
            }
        }
        Map<Integer, FormItem> availableItemMap = targetBinder.getSmartCabinet().getForm().getItemMap();
        JSONObject obj;
        Integer itemId;
        for(String id : this.incrementalSearchTargetItemIds) {
            if(StringUtils.isNotEmpty(id) && StringUtils.isNumeric(id)) {
                itemId = Integer.valueOf(id);
                if(availableItemMap.containsKey(itemId)) {
                    FormItem item = availableItemMap.get(itemId);
                    obj = new JSONObject();
                    obj.put("id", item.getId());
                    obj.put("typeDescriptor", item.getTypeDescriptor());
                    obj.put("localizedTitle", item.getLocalizedTitle());
                    obj.put("viewable", tableViewContainedItemMap.containsKey(itemId));
                    obj.put("isViewTargetItem", incrementalSearchViewableItemIds.contains(itemId));
                    boolean searchable = false;
                    // A type must be in incrementalSearchableItemTypeList to be searchable. Mode 2
                    // items then depend on MasterReferItemWrapper, a DynaChangeableLabel needs
                    // data type 2, and the other listed types are searchable.
                    if(ArrayUtils.contains(this.incrementalSearchableItemTypeList, item.getTypeDescriptor())) {
                        if(item.getMode() == 2) {
                            searchable = MasterReferItemWrapper.instance(targetBinder, item).isSearchable();
                        }else if(StringUtils.equals(item.getTypeDescriptor(), "DynaChangeableLabel")) {
                            if(((DynaChangeableLabelItem)item).getDataType() == 2) {
                                searchable = true;
                            }
                        }else{
                            searchable = true;
                        }
                    }
                    obj.put("searchable", searchable);
                    obj.put("isSearchTargetItem", getIncrementalSearchableItemSearchMode().containsKey(itemId));
                    obj.put("searchMode", getIncrementalSearchableItemSearchMode().get(itemId));
                    incrementalSearchTargetItemList.put(obj);
                }
            }
        }
        return incrementalSearchTargetItemList;
    }

    /**
     * Returns the public array itself, which convertReferenceList does not use; it has its own
     * type list.
     */
    public String[] getIncrementalSearchableItemTypeList() {
        return incrementalSearchableItemTypeList;
    }

    /** サジェスト時に表示可能なアイテムタイプ */
    public String[] incrementalSearchViewableItemTypeList = {
            "Text",
            "Number",
            "CheckBox",
            "Radio",
            "Select",
            "SelectInput",
            "AccountList",
            "AccountChoice",
            "Date",
            "Counter",
            "DynachangeableLabel",
    };

    /** サジェスト時に検索可能なアイテムタイプ */
    public String[] incrementalSearchableItemTypeList = {
            "Text",
            "SelectInput",
            "Counter",
            "DynaChangeableLabel",
    };

    public void setIncrementalSearchTargetItemIds(String[] incrementalSearchTargetItemIds) {
        this.incrementalSearchTargetItemIds = incrementalSearchTargetItemIds;
    }

    public String[] getIncrementalSearchTargetItemIds() {
        // Null while incremental search is off, so marshalizeItem and cloneFormItem then carry no
        // target IDs.
        if(!this.isUseIncrementalSearch) {
            return null;
        }
        return incrementalSearchTargetItemIds;
    }

    private boolean isUseSearchParam = false;

    /**
     * Returns false while incremental search is off, whatever flag is stored.
     */
    public boolean isUseSearchParam() {
        if(!isUseIncrementalSearch()) {
            return false;
        }
        return isUseSearchParam;
    }

    public void setUseSearchParam(boolean isUseSearchParam) {
        this.isUseSearchParam = isUseSearchParam;
    }

    private int incrementalSearchSuggestionsMaxLimit = DEFAULT_INCREMENTAL_SEARCH_SUGGEST_LIMIT;

    /**
     * Returns 20 while incremental search is off, whatever limit is stored.
     */
    public int getIncrementalSearchSuggestionsMaxLimit() {
        if(!isUseIncrementalSearch()) {
            return DEFAULT_INCREMENTAL_SEARCH_SUGGEST_LIMIT;
        }
        return incrementalSearchSuggestionsMaxLimit;
    }

    public void setIncrementalSearchSuggestionsMaxLimit(
            int incrementalSuggestionsMaxLimit) {
        this.incrementalSearchSuggestionsMaxLimit = incrementalSuggestionsMaxLimit;
    }

    /**
     * Returns [name, "valid"] for a live linkage and ["invalid"] for a missing or deleted one. The
     * linkage is loaded from the cabinet of the binder whose ID is passed, and a missing binder or
     * cabinet, or any exception, gives an empty list.
     */
    public List<String> getDataLinkageName(long selfBinderId) {
        try {
            Binder selfBinder = BRD.getBinderFactory().loadBinder(selfBinderId);
            if(selfBinder == null) {
                return Lists.newArrayList();
            }
            SmartCabinet cabinet = selfBinder.getSmartCabinet();
            if(cabinet == null) {
                return Lists.newArrayList();
            }
            final LinkageDefinition datalinkage = LinkageDefinitionDAO.loadDataLinkage(
                    cabinet, getSelectedDataLinkageId());
            if(datalinkage == null || datalinkage.isDeleted()) {
                return Lists.newArrayList("invalid");
            }else{
                return Lists.newArrayList(datalinkage.getName(), "valid");
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            return Lists.newArrayList();
        }
    }

    /** 1:pixel 2:parcentage */
    private static final String SUGGEST_WATH_TYPE = "suggestionsWidthType";

    /**
     * Element name of the suggestion width, which marshalizeItem writes and createInstance reads.
     */
    private static final String SUGGEST_WATH = "suggestionsWidth";

    private static final String ERROR_NOT_NUMBER_WIDTH = "smartcab.item.DataRecordSelector.incrementalSearch.notNumberWidth";

    private static final String ERROR_OVER_LENGTH_WIDTH = "smartcab.item.DataRecordSelector.incrementalSearch.overLengthWidth";

    private static final String ERROR_NEED_INPUT_WIDTH = "smartcab.item.DataRecordSelector.incrementalSearch.needInputWidth";

    /**
     * Width errors from the last non-first setProperties call. The field is null before that, and
     * isValid reads it only when it is non-null.
     */
    private ActionMessages userInputErrors;

    /**
     * Pixel-width bounds that setProperties checks and shows in its width error messages.
     */
    private static int MAX_WIDTH = 1300;
    private static int MIN_WIDTH = 32;
    /**
     * Width type codes: 1 for pixels and 2 for percentage, matching the values setProperties reads
     * from the request.
     */
    private final int SUGGESTIONSWIDTHTYPE_PIXEL = 1;
    private final int SUGGESTIONSWIDTHTYPE_PERCENTAGE = 2;
    /**
     * A new item starts at percentage width 100, and strWidth starts as the matching text "100".
     */
    private int suggestionsWidthType = SUGGESTIONSWIDTHTYPE_PERCENTAGE;
    private int suggestionsWidth = 100;
    private String strWidth = String.valueOf(this.suggestionsWidth);
    /**
     * Fallback width stored whenever the submitted width is rejected or empty.
     */
    private final int DEFAULT_WIDTH = 384;

    public int getSuggestionsWidthType() {
        return suggestionsWidthType;
    }

    public void setSuggestionsWidthType(int suggestionsWidthType) {
        this.suggestionsWidthType = suggestionsWidthType;
    }

    public int getSuggestionsWidth() {
        return suggestionsWidth;
    }

    public void setSuggestionsWidth(int suggestionsWidth) {
        this.suggestionsWidth = suggestionsWidth;
    }

    public String getStrWidth() {
        return strWidth;
    }

    public void setStrWidth(String strWidth) {
        this.strWidth = strWidth;
    }
}
