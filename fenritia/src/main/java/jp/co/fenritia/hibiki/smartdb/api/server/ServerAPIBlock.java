/*
 * Adapts a form layout block into the API block definition. The constructor walks the block's
 * row-by-column grid, wraps each visible item cell as a ServerAPICell, and indexes its item in a
 * list, by id and by key. Layout getters read through to the wrapped block. The access-restriction
 * methods each read one serialized group string or condition filter from the block and decode it
 * into either accounts or SmartDB roles. List-type settings are fetched reflectively and yield
 * null or false for other block types.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartdbRole;
import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.APICellDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroup_AccountListImpl;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;

import org.apache.commons.lang.StringUtils;

public class ServerAPIBlock implements APIBlockDefn {

    /**
     * The wrapped layout block; every getter except the cell grid and item indexes reads from it
     * on each call rather than from values captured at construction.
     */
    private final SimpleLayoutBlock block;

    /**
     * Indexed [row][col]; positions the block marks hidden stay null, so getCell returns null for
     * them.
     */
    private final ServerAPICell[][] cells;

    /**
     * Items of the visible cells in row-major order.
     */
    private final List<APIItemDefn> itemList;

    /**
     * Keyed by item id; if two items share an id, the later cell in row-major order overwrites the
     * earlier one.
     */
    private final Map<Integer, APIItemDefn> idItemMap;
    /**
     * Items whose key is null are left out of this map.
     */
    private final Map<String, APIItemDefn> keyItemMap;

    public ServerAPIBlock(FormBlock block) {
        // The cast means only SimpleLayoutBlock instances can be wrapped; any other FormBlock
        // fails here with ClassCastException.
        this.block = (SimpleLayoutBlock) block;
        this.cells = new ServerAPICell[getRows()][getCols()];
        this.itemList = new ArrayList<APIItemDefn>();
        this.idItemMap = new HashMap<Integer, APIItemDefn>();
        this.keyItemMap = new HashMap<String, APIItemDefn>();

        List<SimpleLayoutBlock.FormItemCell> itemCells = ((SimpleLayoutBlock) block).getItemCellList();
        boolean[][] hiddenCellMatrix = ((SimpleLayoutBlock) block).getHiddenCellMatrix();
        for (int row = 0; row < getRows(); ++row) {
            for (int col = 0; col < getCols(); ++col) {
                // Hidden positions get no cell and contribute no item to the list or maps.
                if (hiddenCellMatrix[row][col]) {
                    continue;
                }
                // The item cell list is read as a full row-major grid with hidden slots included:
                // with 3 columns, row 1 col 2 maps to index 1*3+2 = 5.
                int index = row * getCols() + col;
                ServerAPICell cell = new ServerAPICell(itemCells.get(index));
                // Position is stored on the cell here because ServerAPICell takes only the item
                // cell in its constructor.
                cell.row = row;
                cell.col = col;
                cells[row][col] = cell;

                APIItemDefn item = cell.getItem();
                itemList.add(item);
                idItemMap.put(item.getId(), item);
                if (item.getKey() != null) {
                    keyItemMap.put(item.getKey(), item);
                }
            }
        }
    }

    @Override
    public String getKey() {
        return block.getHandle();
    }

    @Override
    public int getId() {
        return block.getId();
    }

    @Override
    public String getTitle() {
        return block.getTitle();
    }

    protected FormBlock getAdaptee() {
        return block;
    }

    @Override
    public int getCols() {
        return block.getColumns();
    }

    @Override
    public int getRows() {
        return block.getRows();
    }

    @Override
    public String getColumnWidth(int col) {
        // API columns are zero-based while the block's widths are one-based, so column 0 reads
        // width 1.
        int colIndex = col + 1;
        // Full-width blocks give relative widths, so a width of 25 becomes "25%". Otherwise a
        // positive width is returned bare (120 becomes "120"), and zero or a negative width yields
        // null.
        if (isFullWidthBlock()) {
            return block.getColumnWidth(colIndex) + "%";
        } else {
            if (block.getColumnWidth(colIndex) > 0) {
                return block.getColumnWidth(colIndex) + "";
            }
        }
        return null;
    }

    @Override
    public List<APIItemDefn> getItems() {
        return itemList;
    }

    public Map<Integer, APIItemDefn> getIdItemMap() {
        return idItemMap;
    }

    public Map<String, APIItemDefn> getKeyItemMap() {
        return keyItemMap;
    }

    public boolean isFullWidthBlock() {
        // A block width of -1 marks a full-width block.
        return block.getBlockWidth() == -1;
    }

    @Override
    public boolean isShowBlockName() {
        return block.isShowBlockName();
    }

    @Override
    public APICellDefn getCell(int row, int col) {
        // A row or column at or past the grid size returns null instead of throwing.
        return row < getRows() && col < getCols() ? cells[row][col] : null;
    }

    @Override
    public boolean hasBorder() {
        // Frame style 1 is the only value treated as bordered.
        return block.getFrameStyle() == 1;
    }

    /**
     * CSVエクスポートできるユーザ一覧を取得
     * @return List of Account, Noneの場合は空リスト
     */
    public List<Account> getRestrictCsvExportAccountList() throws Exception {
        // The same serialized group string feeds both this account list and the matching role
        // list; each parser picks out only its own entry types.
        String groups = block.getCsvExportableGroups();
        return parseLocalGroupToAccountList(groups);
    }

    /**
     * Decodes the serialized string into a type-keyed map and expands only "AccountList" entries
     * into accounts, looked up one by one through SmartdbAPI.getAccount; role entries are ignored
     * here. Null or empty input gives a fresh empty list, and parse failures surface as
     * BinderException.
     */
    private List<Account> parseLocalGroupToAccountList(String groups) throws BinderException {
        if (StringUtils.isNotEmpty(groups)) {
            List<Account> l = new ArrayList<Account>();
            BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
            Map<String, BinderLocalGroup> map = factory.parseSerializedString(groups);
            for ( Map.Entry<String, BinderLocalGroup> entry : map.entrySet() ) {
                String type = entry.getKey();
                if (type.equals("AccountList")) {
                    BinderLocalGroup_AccountListImpl group = (BinderLocalGroup_AccountListImpl)entry.getValue();
                    AccountList al = group.getMember();
                    // The member list is purged before its ids are read, so only the ids that
                    // remain after purging are looked up.
                    al.purgeInvalidAccountStrict();
                    for(Integer aid:al.getIdList()) {
                        l.add(SmartdbAPI.getAccount(aid));
                    }
                }
            }
            return l;
        } else {
            return new ArrayList<Account>();
        }
    }

    /**
     * CSVエクスポートできるロール一覧を取得
     */
    public List<SmartdbRole> getRestrictCsvExportRoleList() throws Exception {
        String groups = block.getCsvExportableGroups();
        return parseBinderLocalGroupsToRoles(groups);
    }

    /**
     * Counterpart to the account parser: maps the "BinderAdmin", "DocManager" and "FormDesigner"
     * entry types to roles and ignores every other type, including "AccountList". Null or empty
     * input gives an empty list.
     */
    private List<SmartdbRole> parseBinderLocalGroupsToRoles(String groups) throws BinderException {
        if (StringUtils.isNotEmpty(groups)) {
            List<SmartdbRole> l = new ArrayList<SmartdbRole>();
            BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
            Map<String, BinderLocalGroup> map = factory.parseSerializedString(groups);
            for ( Map.Entry<String, BinderLocalGroup> entry : map.entrySet() ) {
                String type = entry.getKey();
                if (type.equals("BinderAdmin")) {
                    l.add(SmartdbRole.BINDER_ADMIN);
                } else if (type.equals("DocManager")) {
                    l.add(SmartdbRole.DOC_MANAGER);
                } else if (type.equals("FormDesigner")) {
                    l.add(SmartdbRole.FORM_DESIGNER);
                }
            }
            return l;
        } else {
            return new ArrayList<SmartdbRole>();
        }
    }

    /**
     * 画面表示制御設定を取得
     */
    public List<BlockDisplayControlScreenKey> getDisplayControlScreenList() {
        return getDisplayControlVieables();
    }

    /**
     * Translates each viewable screen value from the block into the API screen key and keeps the
     * block's order; a value with no case below adds nothing.
     */
    private List<BlockDisplayControlScreenKey> getDisplayControlVieables() {
        List<BlockDisplayControlScreenKey> l = new ArrayList<BlockDisplayControlScreenKey>();
        for (FormBlock.DisplayView v: block.getDisplayControllViewables()) {
            switch (v) {
            case ADD:
                l.add(BlockDisplayControlScreenKey.DOC_INSERT);
                break;
            case ADD_RECEIPT:
                l.add(BlockDisplayControlScreenKey.DOC_INSERT_RECEIPT);
                break;
            case DETAIL:
                l.add(BlockDisplayControlScreenKey.DOC_VIEW);
                break;
            case EDIT:
                l.add(BlockDisplayControlScreenKey.DOC_UPDATE);
                break;
            case EDIT_RECEIPT:
                l.add(BlockDisplayControlScreenKey.DOC_UPDATE_RECEIPT);
                break;
            case VIEW_PRINT:
                l.add(BlockDisplayControlScreenKey.DOC_VIEW_PRINT);
                break;
            case CSV:
                l.add(BlockDisplayControlScreenKey.CSV_EXPORT);
                break;
            case LIST:
                l.add(BlockDisplayControlScreenKey.DOC_LIST);
                break;
            case LIST_PRINT:
                l.add(BlockDisplayControlScreenKey.DOC_LIST_PRINT);
                break;
            case LIST_SEARCH:
                l.add(BlockDisplayControlScreenKey.DOC_LIST_SEARCH);
                break;
            }
        }
        return l;
    }

    /**
     * 編集可能ユーザ指定様式を取得
     * @return List of Account, Noneの場合は空リスト
     */
    public List<Account> getRestrictEditAccountList() throws Exception {
        String groups = block.getEditableGroups();
        return parseLocalGroupToAccountList(groups);
    }

    public List<SmartdbRole> getRestrictEditRoleList() throws Exception {
        String groups = block.getEditableGroups();
        return parseBinderLocalGroupsToRoles(groups);
    }

    /**
     * 編集ユーザ条件で指定された業務ロールを取得
     * @return List of StarGent/SmartDB Role ID
     */
    public List<Integer> getEditableCondFilterIdList() {
        // The condition filter mixes two kinds of ids: this method returns the positive ones, and
        // getEditableCondRoleList decodes the negative ones as roles.
        List<Integer> filterIds = block.getEditableConditionFilter(null);
        return parseFilterIdList(filterIds);
    }

    /**
     * Keeps only positive ids and drops zero and negatives, so [5, -1, 0, 8] gives [5, 8].
     */
    private List<Integer> parseFilterIdList(List<Integer> filterIds) {
        List<Integer> l = new ArrayList<Integer>();
        for(Integer id:filterIds) {
            if (id.intValue() > 0) {
                l.add(id);
            }
        }
        return l;
    }

    public List<SmartdbRole> getEditableCondRoleList() {
        List<Integer> filterIds = block.getEditableConditionFilter(null);
        return parseFilterRoleList(filterIds);
    }

    /**
     * Only -3, -2 and -1 map to roles; positive ids are left to parseFilterIdList and other
     * negatives are ignored, so [5, -1, -3] gives [BINDER_ADMIN, DOC_MANAGER].
     */
    private List<SmartdbRole> parseFilterRoleList(List<Integer> filterIds) {
        List<SmartdbRole> l = new ArrayList<SmartdbRole>();
        for(Integer id:filterIds) {
            if (id.intValue() < 0) {
                switch(id) {
                case -3:
                    l.add(SmartdbRole.DOC_MANAGER);
                    break;
                case -2:
                    l.add(SmartdbRole.FORM_DESIGNER);
                    break;
                case -1:
                    l.add(SmartdbRole.BINDER_ADMIN);
                    break;
                }
            }
        }
        return l;
    }

    /**
     * 印刷できるユーザ一覧を取得
     * @return List of Account, Noneの場合は空リスト
     */
    public List<Account> getRestrictPrintAccountList() throws Exception {
        String groups = block.getPrintableGroups();
        return parseLocalGroupToAccountList(groups);
    }

    /**
     * 印刷できるロール一覧を取得
     */
    public List<SmartdbRole> getRestrictPrintRoleList() throws Exception {
        String groups = block.getPrintableGroups();
        return parseBinderLocalGroupsToRoles(groups);
    }

    /**
     * 新規登録できるユーザ一覧を取得
     * @return List of Account, Noneの場合は空リスト
     */
    public List<Account> getRestrictCreateAccountList() throws Exception {
        String groups = block.getCreatableGroups();
        return parseLocalGroupToAccountList(groups);
    }

    /**
     * 新規登録できるロール一覧を取得
     */
    public List<SmartdbRole> getRestrictCreateRoleList() throws Exception {
        String groups = block.getCreatableGroups();
        return parseBinderLocalGroupsToRoles(groups);
    }

    /**
     * ブロック閲覧制御を取得
     */
    public List<Account> getRestrictViewAccountList() throws Exception {
        String groups = block.getViewableGroups();
        return parseLocalGroupToAccountList(groups);
    }

    public List<SmartdbRole> getRestrictViewRoleList() throws Exception {
        String groups = block.getViewableGroups();
        return parseBinderLocalGroupsToRoles(groups);
    }

    /**
     * 閲覧ユーザ条件で指定された業務ロールを取得
     * @return List of StarGent/SmartDB Role ID
     */
    public List<Integer> getViewableCondFilterIdList() {
        // Uses the same positive-id rule as the editable filter, applied to the viewable condition
        // filter.
        List<Integer> filterIds = block.getViewableConditionFilter(null);
        return parseFilterIdList(filterIds);
    }

    public List<SmartdbRole> getViewableCondRoleList() {
        List<Integer> filterIds = block.getViewableConditionFilter(null);
        return parseFilterRoleList(filterIds);
    }

    public boolean isRestrictCsvExport() {
        return block.isRestrictCsvExport();
    }

    public boolean isDisplayControl() {
        return block.isDisplayControll();
    }

    public boolean isRestrictEdit() {
        return block.isRestrictEdit();
    }

    public boolean isRestrictPrint() {
        return block.isRestrictPrint();
    }

    public boolean isRestrictCreate() {
        return block.isRestrictCreate();
    }

    public boolean isRestrictView() {
        return block.isRestrictView();
    }

    @Override
    public BlockType getBlockType() {
        // The literal is compared first, so a null type descriptor falls through to Simple.
        if("ListTypeLayoutBlock".equals(this.block.getTypeDescriptor())) {
            return BlockType.ListType;
        } else if("SubForm".equals(this.block.getTypeDescriptor())){
            return BlockType.SubForm;
        } else {
            return BlockType.Simple;
        }
    }

    @Override
    public Integer getContainerItemId() {
        Object result = getListTypeProperty("getContainerItemId");
        // The reflective result is cast to Integer; null covers both non-list blocks and failed
        // lookups.
        return result == null ? null : (Integer) result;
    }

    @Override
    public int getMobileLayout() {
        return this.block.getMobileLayout();
    }

    @Override
    public Integer getListDisplayType() {
        Object result = getListTypeProperty("getDisplayType");
        return result == null ? null : (Integer) result;
    }

    @Override
    public Integer getListEditType() {
        Object result = getListTypeProperty("getEditType");
        return result == null ? null : (Integer) result;
    }

    @Override
    public Integer getListDeleteType() {
        Object result = getListTypeProperty("getDeleteType");
        return result == null ? null : (Integer) result;
    }

    // Calls the named getter reflectively; only list type blocks provide these properties.
    private Object  getListTypeProperty(String method) {
        Object result = null;
        if(this.getBlockType() == BlockType.ListType) {
            // Any failure in looking up or invoking the getter, such as a missing method, is
            // swallowed and reported as null, so callers cannot tell it apart from a getter that
            // returned null.
            try {
                Method getterMethod = this.block.getClass().getMethod(method);
                result = getterMethod.invoke(this.block);
            } catch(Exception e) {
                result = null;
            }
        }
        return result;
    }

    @Override
    public APIBlockDefn getUpperFixedBlock() {
        FormBlock upper = this.block.getUpperFixedBlock();
        // Each call wraps the fixed block in a new ServerAPIBlock, rebuilding its cell grid and
        // item maps.
        return new ServerAPIBlock(upper);
    }

    @Override
    public APIBlockDefn getLowerFixedBlock() {
        FormBlock lower = this.block.getLowerFixedBlock();
        return new ServerAPIBlock(lower);
    }

    @Override
    public boolean isDisplayFixedRow() {
        Object result = getListTypeProperty("getDisplayFixedRow");
        // Only an Integer equal to 1 counts as displaying the fixed row; null or any other value
        // gives false.
        Integer display = Integer.valueOf(1);
        return display.equals(result);
    }
    
    @Override
    public String getListSortType() {
        Object result = getListTypeProperty("getSortType");
        if(result != null) {
            // Sort type 1 means ascending. Every other integer is reported as "desc", and a null
            // result gives null.
            return ((Integer)result).intValue() == 1 ? "asc" : "desc";
        }
        return null;
    }

}
