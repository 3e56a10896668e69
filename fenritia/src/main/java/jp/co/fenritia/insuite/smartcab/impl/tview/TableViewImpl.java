/*
 * Holds the settings of one table view that belongs to a cabinet: paging, columns, default sort,
 * search and aggregate columns, selected filters, visibility rules and display options. The
 * constructor seeds the record-count flag and the two operation-button positions from system
 * defaults. It keeps a configured position only when that value is in the allowed list.
 * getFilterCriteria merges the selected filters into one finder criteria, joined by OR or AND
 * according to filterOperator, and limits it to deleted documents for the deleted-document group.
 * isVisible applies the restriction flag, robot accounts and viewer groups; compareTo orders views
 * by sort level, then by name; save hands persistence to TableViewDAO.
 */
package jp.co.fenritia.insuite.smartcab.impl.tview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.account.utils.AccountListParser;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * テーブルビュー設定クラスです。
 *
 */
public class TableViewImpl implements TableView, Comparable<TableViewImpl> {
    private static final long serialVersionUID = 5050715358247318632L;
    private static Log log = LogFactory.getLog(TableViewImpl.class);
    /**
     * Set by the constructor and handed to every column that createNewColumn builds.
     */
    private SmartCabinet cabinet = null; // 自分が所属するキャビネット
    private String definitionFilename = null;
    private int id = 0;
    private int sortLevel = 0;
    private String name = null;
    private String description = null; // 説明
    private static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * Starts at 20; setPageSize rejects zero and negative values, so this stays positive.
     */
    protected int pageSize = DEFAULT_PAGE_SIZE; // ページあたりの行数
    private boolean displayNumberOfRecord = true; // 件数表示を行うか
    private boolean useCacheTable;
    private boolean lazySearch;
    /**
     * Final and shared with callers: getFilterIdList returns this live list, so a caller that
     * edits it changes the view's selected filters.
     */
    private final List<Integer> filterIdList = new ArrayList<Integer>(); // 選択されているフィルタのIDの一覧
    /**
     * Only 0 is tested: 0 joins filters with OR, and any other value, such as 1 or 2, joins them
     * with AND.
     */
    private int filterOperator = 0; // フィルタ同士の連結時の条件が OR (0)か AND(1)か
    private final List<TableViewColumn> columnList = new ArrayList<TableViewColumn>(); // 列の一覧
    private TableViewColumn defaultSortColumn = null; // デフォルトの並び順とする列ｔ
    private boolean defaultSortColumnOrder = true; // デフォルトの並び順とする列をASCとするか
    private final List<TableViewColumn> searchColumnList = new ArrayList<TableViewColumn>(); // 検索条件とする列
    private final List<TableViewAggregatedColumn> aggregateColumnList = new ArrayList<TableViewAggregatedColumn>(); // 集計列
    /**
     * 0 makes the view visible to everyone; any non-zero value makes isVisible consult the robot
     * check and the viewer groups.
     */
    private int restrictedFlag = 0;
    private String viewerGroups = null;
    private Date regDate = null;
    private int regAccountId = 0;
    private Date updDate = null;
    private int updAccountId = 0;
    private static final String CONF_DISPLAY_NUMBER_OF_RECORD = "brd.displayNumberOfRecord";
    /**
     * Read once when the class loads and shared by all instances.
     */
    private static Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
    private int pageNumberLocation;
    private String key;
    private boolean display = true;
    private String showRowNumberMode = "rowNumAndLink";
    private String showOperationPositionList = "buttonBottom";
    private String showOperationPositionSelect = "buttonBottom";
    /**
     * Only the constructor consults this list; the two position setters store their argument as
     * given.
     */
    private final List<String> operationPositionList = Arrays.asList("buttonBottom", "buttonTop", "buttonBoth");
    private boolean freezeHeader = false;
    /**
     * Drives isDisplay and isDeletedGroup; the deleted-document group also switches
     * getFilterCriteria to deleted documents.
     */
    private ViewGroup group = ViewGroup.NORMAL_DOC_VIEW;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getPageNumberLocation() {
        return pageNumberLocation;
    }

    @Override
    public void setPageNumberLocation(int pageNumberLocation) {
        this.pageNumberLocation = pageNumberLocation;
    }

    /**
     * 指定のキャビネットに所属するテーブルビュー設定オブジェクトを作成します。
     * @param cabinet キャビネット
     */
    public TableViewImpl(SmartCabinet cabinet) {
        // Runs before the configuration reads, so the cabinet is set even if reading a default
        // fails.
        setCabinet(cabinet);
        // Any exception is logged and ends the reads early; values applied before the failure
        // stay, and the rest keep their field defaults.
        try {
            displayNumberOfRecord = systemDefault.getBoolean(CONF_DISPLAY_NUMBER_OF_RECORD, true);
            String defaultOperationPosList = systemDefault.defaultString("hibiki.brd.viewDef.operationButtonPosition.docList", "buttonBottom");
            // A configured value outside the list, e.g. "buttonLeft", is ignored and
            // "buttonBottom" remains.
            if (operationPositionList.contains(defaultOperationPosList)) {
                showOperationPositionList = defaultOperationPosList;
            }
            String defaultOperationPosSelect = systemDefault.defaultString("hibiki.brd.viewDef.operationButtonPosition.docSelect", "buttonBottom");
            if (operationPositionList.contains(defaultOperationPosSelect)) {
                showOperationPositionSelect = defaultOperationPosSelect;
            }
        } catch (Exception e) {
            log.error("faild get Cofiguration data.", e);
        }
    }

    // ------------------------------------------------------------
    // 以下getterとsetterです。
    // ------------------------------------------------------------

    @Override
    public SmartCabinet getCabinet() {
        return cabinet;
    }

    @Override
    public void setCabinet(SmartCabinet cabinet) {
        this.cabinet = cabinet;
    }

    @Override
    public String getDefinitionFilename() {
        return this.definitionFilename;
    }

    public void setDefinitionFilename(String definitionFilename) {
        this.definitionFilename = definitionFilename;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) throws SmartCabinetException {
        // On a null or blank name, the raw value is stored before exception 98 is thrown, so
        // getName then returns the rejected value. A valid name is stored as its wtrim result.
        if (name == null || StringUtil.wtrim(name).length() == 0) {
            this.name = name;
            throw new SmartCabinetException(98);
        }

        this.name = StringUtil.wtrim(name);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public void setPageSize(int pageSize) {
        // Zero is rejected as well as negatives, and the old page size is kept.
        if (pageSize <= 0) {
            throw new IllegalArgumentException("Negative value is specified.");
        }
        this.pageSize = pageSize;
    }

    @Override
    public boolean isDisplayNumberOfRecords() {
        return displayNumberOfRecord;
    }

    @Override
    public void setDisplayNumberOfRecords(boolean displayNumberOfRecord) {
        this.displayNumberOfRecord = displayNumberOfRecord;
    }

    @Override
    public int getSortLevel() {
        return sortLevel;
    }

    @Override
    public void setSortLevel(int sortOrder) {
        // Stores into sortLevel, which compareTo compares first.
        this.sortLevel = sortOrder;
    }

    @Override
    public List<Integer> getFilterIdList() {
        return filterIdList;
    }

    @Override
    public FormItemFinderCriteria getFilterCriteria(SmartCabinet cabinet, Session session) throws SmartCabinetException {
        FormItemFinderCriteria formItemCriteria = null;
        // Uses the cabinet passed in, not the cabinet field, to reach the finder and filter
        // factory.
        final FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
        final DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();

        // Operator 0 gives "OR"; any other value gives "AND".
        if (getFilterOperator() == 0) {
            // OR条件
            formItemCriteria = formItemFinder.createCriteria("OR");
        } else {
            // AND条件
            formItemCriteria = formItemFinder.createCriteria("AND");
        }

        // Other groups leave the delete flag as createCriteria set it.
        if (isDeletedGroup()) {
            // 削除済み文書を対象
            formItemCriteria.setDelFlag(DelFlag.DELETED);
        }

        for (final Integer filterId : getFilterIdList()) {
            // Ids of 0 or below contribute nothing, so a 0 entry acts as "no filter".
            if (filterId.intValue() > 0) {
                final DataFilter df = dataFilterFactory.load(cabinet, filterId.intValue());
                // A missing or deleted filter is logged and skipped, and the remaining filters
                // still apply. If every filter is skipped, the criteria has no added conditions.
                if (df == null || df.isDeleted()) {
                    log.error("FilterId=" + filterId.toString() + " is not found for cabinetId=" + String.valueOf(cabinet.getId()));
                    continue;
                }

                final FormItemFinderCriteria c = (FormItemFinderCriteria) df.getFormItemFilterCondition(formItemFinder, session, cabinet);
                formItemCriteria.addCondition(c);
            }
        }

        return formItemCriteria;
    }

    @Override
    public boolean isSelectedFilterId(final int filterId) {
        // Id 0 counts as selected only when no filter is selected: with an empty list, 0 gives
        // true and 5 gives false. With [3], 0 gives false unless 0 itself is listed.
        if (filterId == 0 && filterIdList.size() == 0) {
            return true;
        }
        return filterIdList.contains(filterId);
    }

    /**
     * 連結済みフィルタIDのリスト文字列からフィルタIDリストを指定します。
     * @param csl 連結済みフィルタIDのリスト文字列
     */
    public void setFilterIdList(String csl) {
        // 現在のIDリストを破棄
        filterIdList.clear();

        // The list is already cleared, so null leaves no filters selected.
        if (csl == null) {
            return;
        }
        String[] tok = csl.split(",");
        if (tok == null) {
            return;
        }
        // Example: "3,,x,7" yields [3, 7]: the empty token is skipped and "x" fails parsing and is
        // dropped. " 4" with a space also fails parseInt, while "-2" is kept but later ignored by
        // getFilterCriteria.
        for (String element : tok) {
            // IDのフォーマットをチェック
            if (element.length() <= 0) {
                continue;
            }
            try {
                int filterId = Integer.parseInt(element);
                // リストにIDを追加
                filterIdList.add(Integer.valueOf(filterId));
            } catch (NumberFormatException e) {
                // 無視します。
            }
        }
    }

    @Override
    public List<TableViewColumn> getColumnList() {
        // Live list; callers add and remove columns directly.
        return columnList;
    }

    @Override
    public TableViewColumn getDefaultSortColumn() {
        return defaultSortColumn;
    }

    @Override
    public boolean getDefaultSortColumnOrder() {
        return defaultSortColumnOrder;
    }

    @Override
    public void setDefaultSortColumn(TableViewColumn column) {
        defaultSortColumn = column;
    }

    @Override
    public void setDefaultSortColumnOrder(boolean order) {
        defaultSortColumnOrder = order;
    }

    @Override
    public List<TableViewColumn> getSearchableColumnList() {
        return searchColumnList;
    }

    @Override
    public List<TableViewAggregatedColumn> getAggregatedColumnList() {
        return aggregateColumnList;
    }

    @Override
    public synchronized TableViewAggregatedColumn createNewAggregatedColumn(SmartForm form) {
        // The new column is not added to the aggregated column list; the caller must add it.
        return new TableViewAggregatedColumnImpl(form);
    }

    /*
     * Factory
     */
    /**
     * 新しいテーブルビュー構成要素のための、１列分の設定を作成します。キャビネットに保存はされません。
     */
    @Override
    public TableViewColumn createNewColumn() throws SmartCabinetException {
        // The column is not added to columnList and is not saved.
        TableViewColumnImpl column = new TableViewColumnImpl(this.cabinet);
        return column;
    }

    @Override
    public int getRestrictedFlag() {
        return restrictedFlag;
    }

    @Override
    public void setRestrictedFlag(int restrictedFlag) {
        this.restrictedFlag = restrictedFlag;
    }

    @Override
    public String getViewerGroups() {
        return viewerGroups;
    }

    @Override
    public void setViewerGroups(String viewerGroups) {
        this.viewerGroups = viewerGroups;
    }

    @Override
    public Date getRegDate() {
        return regDate;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    @Override
    public int getRegAccountId() {
        return regAccountId;
    }

    /**
     * Any failure returns null, and the message is logged only at trace level, so getRegAccount
     * and getUpdAccount may return null.
     */
    private Account loadAccount(int accountId) {
        try {
            return Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
        } catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage());
            }
            return null;
        }
    }

    @Override
    public Account getRegAccount() {
        return loadAccount(regAccountId);
    }

    public void setRegAccountId(int regAccountId) {
        this.regAccountId = regAccountId;
    }

    @Override
    public Date getUpdDate() {
        return updDate;
    }

    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

    @Override
    public int getUpdAccountId() {
        return updAccountId;
    }

    @Override
    public Account getUpdAccount() {
        return loadAccount(updAccountId);
    }

    public void setUpdAccountId(int updAccountId) {
        this.updAccountId = updAccountId;
    }

    protected synchronized void save(Account updAccount, boolean withUpd) throws SmartCabinetException {
        // Synchronized on this instance, so two saves of the same view do not overlap; withUpd is
        // passed to the DAO unchanged.
        TableViewDAO.saveTableView(this, updAccount, withUpd);
    }

    @Override
    public boolean isVisible(Account account) throws SmartCabinetException {
        // Uses AccountListParser.singleton to evaluate the viewer groups.
        return isVisible(account, AccountListParser.singleton);
    }

    @Override
    public boolean isVisible(Account account, GroupExpressionParser parser) throws SmartCabinetException {
        // Checks run in order: an unrestricted view returns true without looking at the account, a
        // robot account returns true, and otherwise the viewer-group expression decides.
        if (restrictedFlag == 0) {
            return true;
        }
        if (Application.getHibikiApplication().getAccountManager().isRobot(account)) {
            return true;
        }
        return parser.indirectlyContainsAccount(this.getViewerGroups(), account);
    }

    @Override
    public int compareTo(TableViewImpl tableView) {
        // Example: levels 1 and 3 give -2, so level 1 sorts first. Equal levels fall back to name
        // order, "A" before "B". If either name is null, the result is 0 and the two views rank as
        // equal.
        int cmp = this.sortLevel - tableView.getSortLevel();
        if (cmp == 0) {
            String n1 = this.name;
            String n2 = tableView.getName();
            if ((n1 != null) && (n2 != null)) {
                return n1.compareTo(n2);
            } else {
                return cmp;
            }
        } else {
            return cmp;
        }
    }

    @Override
    public int getFilterOperator() {
        return filterOperator;
    }

    @Override
    public void setFilterOperator(int operator) {
        filterOperator = operator;
    }

    /**
     * Stays null until the first setProperty call or setProperties.
     */
    private Properties properties = null;

    // ------------------------------------------------------------
    // 追加プロパティの管理
    // ------------------------------------------------------------

    @Override
    public String getProperty(String name) {
        return getProperty(name, null);
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        // With no properties set, the default is returned without a lookup; otherwise the stored
        // value goes through StringUtil.defaultIfBlank with that default.
        if (properties == null) {
            return defaultValue;
        }
        return StringUtil.defaultIfBlank(properties.getProperty(name), defaultValue);
    }

    @Override
    public void setProperty(String name, String value) {
        if (properties == null) {
            properties = new Properties();
        }

        // Properties rejects a null value with a NullPointerException.
        properties.setProperty(name, value);
    }

    protected Properties getProperties() {
        return properties;
    }

    protected void setProperties(Properties prop) {
        // Replaces the whole set; passing null returns getProperty to answering with defaults
        // only.
        properties = prop;
    }

    @Override
    public boolean isUseCacheTable() {
        return useCacheTable;
    }

    public void setUseCacheTable(boolean useCacheTable) {
        this.useCacheTable = useCacheTable;
    }

    @Override
    public boolean isLazySearch() {
        return lazySearch;
    }

    public void setLazySearch(boolean lazySearch) {
        this.lazySearch = lazySearch;
    }

    public List<Integer> getColumnFormItemIds() {
        // Keeps columnList order and skips columns without a form item; a form item used by two
        // columns appears twice.
        List<Integer> itemIds = Lists.newArrayList();
        for (TableViewColumn cl : getColumnList()) {
            FormItem formItem = cl.getFormItem();
            if (formItem != null) {
                itemIds.add(formItem.getId());
            }
        }
        return itemIds;
    }

    @Override
    public boolean isDisplay() {
        // 通常書類以外は常に非表示
        if (ViewGroup.NORMAL_DOC_VIEW.equals(getGroup())) {
            return display;
        }
        return false;
    }

    @Override
    public void setDisplay(boolean display) {
        this.display = display;
    }

    @Override
    public String getShowRowNumberMode() {
        return showRowNumberMode;
    }

    @Override
    public void setShowRowNumberMode(String showRowNumberMode) {
        this.showRowNumberMode = showRowNumberMode;
    }

    @Override
    public String getShowOperationPositionList() {
        return showOperationPositionList;
    }

    @Override
    public void setShowOperationPositionList(String showOperationPositionList) {
        this.showOperationPositionList = showOperationPositionList;
    }

    @Override
    public String getShowOperationPositionSelect() {
        return showOperationPositionSelect;
    }

    @Override
    public void setShowOperationPositionSelect(String showOperationPositionSelect) {
        this.showOperationPositionSelect = showOperationPositionSelect;
    }

    @Override
    public boolean isFreezeHeader() {
        return freezeHeader;
    }

    @Override
    public void setFreezeHeader(boolean freezeHeader) {
        this.freezeHeader = freezeHeader;
    }

    @Override
    public ViewGroup getGroup() {
        return group;
    }

    @Override
    public void setGroup(ViewGroup group) {
        this.group = group;
    }

    @Override
    public boolean isDeletedGroup() {
        // getFilterCriteria checks this to restrict its search to deleted documents.
        return ViewGroup.DELETED_DOC_VIEW.equals(getGroup());
    }
}
