package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartdbRole;

/**
 * Layout block of a form: a grid of getRows() by getCols() cells read through getCell(row, col).
 * It also carries per-action restrictions, each an is-flag with role and account lists. The role
 * and account getters declare Exception, but the flags do not. View and edit additionally have
 * condition filter IDs and roles that may act on all records.
 */
public interface APIBlockDefn {
    /**
     * Only SubForm and ListType blocks belong to a containing item, which getContainerItemId
     * reports. The list and fixed-block getters apply to ListType.
     */
    public enum BlockType {
        Simple,
        SubForm,
        ListType,
    }

    /**
     * Values returned by getDisplayControlScreenList. Adding or reordering constants changes
     * ordinal(), and renaming changes name() and valueOf() results.
     */
    public enum BlockDisplayControlScreenKey {
        DOC_INSERT,
        DOC_INSERT_RECEIPT,

        DOC_UPDATE,
        DOC_UPDATE_RECEIPT,

        DOC_VIEW,
        DOC_VIEW_PRINT,

        DOC_LIST,
        DOC_LIST_SEARCH,
        DOC_LIST_PRINT,
        
        CSV_EXPORT,
    }


    /** Get all items defined on this block. */
    List<APIItemDefn> getItems();

    /** Return a map from IDs to items. */
    Map<Integer, APIItemDefn> getIdItemMap();

    /** Return a map from keys to items. */
    Map<String, APIItemDefn> getKeyItemMap();

    /** Get the number of rows in this block. */
    int getRows();

    /** Get the number of columns in this block. */
    int getCols();

    /** Access the cell of this block at the given coordinates. */
    APICellDefn getCell(int row, int col);

    /** Get the title for this block. */
    String getTitle();

    /** The width of the given <em>col</em>. */
    String getColumnWidth(int col);

    /** Get the block's internal ID. */
    int getId();

    /** Get the block's internal key. */
    String getKey();

    /** Whether to show the block name. */
    boolean isShowBlockName();

    /** Whether to stretch to full window width. */
    boolean isFullWidthBlock();

    /** Whether to show table edges of block. */
    boolean hasBorder();

    /** Whether display control is enabled. */
    boolean isDisplayControl();

    /** All screen keys to have restriction */
    List<BlockDisplayControlScreenKey> getDisplayControlScreenList();
    
    /** Whether restriction to create is enabled. */
    boolean isRestrictCreate();

    /** Get roles allowed to create. */
    List<SmartdbRole> getRestrictCreateRoleList() throws Exception;

    /** Get accounts allowed to create. */
    List<Account> getRestrictCreateAccountList() throws Exception;

    /** Whether restriction to view is enabled. */
    boolean isRestrictView();

    /** Get roles allowed to view. */
    List<SmartdbRole> getRestrictViewRoleList() throws Exception;

    /** Get accounts allowed to view. */
    List<Account> getRestrictViewAccountList() throws Exception;

    /** Get the conditions for viewable block (viewing all records). */
    List<Integer> getViewableCondFilterIdList();

    /** Get the roles allowed to view all records. */
    List<SmartdbRole> getViewableCondRoleList();

    /** Whether restriction to edit is enabled. */
    boolean isRestrictEdit();

    /** Get roles allowed to edit. */
    List<SmartdbRole> getRestrictEditRoleList() throws Exception;

    /** Get accounts allowed to edit. */
    List<Account> getRestrictEditAccountList() throws Exception;

    /** Get the conditions for editable block (edit all records). */
    List<Integer> getEditableCondFilterIdList();

    /** Get the roles allowed to edit all records. */
    List<SmartdbRole> getEditableCondRoleList();

    /** Whether restriction to print is enabled. */
    boolean isRestrictPrint();

    /** Get roles allowed to print. */
    List<SmartdbRole> getRestrictPrintRoleList() throws Exception;

    /** Get accounts allowed to print. */
    List<Account> getRestrictPrintAccountList() throws Exception;

    /** Whether restriction for CSV export is enabled. */
    boolean isRestrictCsvExport();

    /** Get roles allowed to export CSV. */
    List<SmartdbRole> getRestrictCsvExportRoleList() throws Exception;

    /** Get accounts allowed to export CSV. */
    List<Account> getRestrictCsvExportAccountList() throws Exception;

    /** Get the block type. */
    BlockType getBlockType();

    /** Get the ID of the containing item, if this is a sub-form or list block. */
    Integer getContainerItemId();

    /** Get the list display type. */
    Integer getListDisplayType();

    /** Get the list edit type. */
    Integer getListEditType();

    /** Get the list delete type. */
    Integer getListDeleteType();

    /** Get the list sort type. */
    String getListSortType();

    /** Get the fixed block defined above this list block, if any. */
    APIBlockDefn getUpperFixedBlock();
    
    /** Get the fixed block defined below this list block, if any. */
    APIBlockDefn getLowerFixedBlock();

    /** Whether to display fixed row. */
    boolean isDisplayFixedRow();

    /** Get the mobile layout. */
    int getMobileLayout();
}
