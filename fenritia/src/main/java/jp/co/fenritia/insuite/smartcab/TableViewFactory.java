/*
 * Declares how table views for a cabinet are loaded, saved, created and deleted, and how they are
 * listed by group, normal or deleted. Lists can hold all views or only those visible to an
 * account. Each group has its own default view id, and views can also be looked up by a string key
 * mapped to a view id per cabinet. Candidate columns come from here too: common columns,
 * optionally shaped by a CommonColumnOption, DocumentLike columns for a form, and custom and outer
 * custom columns for a form and view.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;

public interface TableViewFactory {
    public TableView load(SmartCabinet cabinet, int id) throws SmartCabinetException;
    public void save(TableView view, Account account) throws SmartCabinetException;
    public void save(TableView view, Account account, final boolean isSettingCab)
            throws SmartCabinetException;
    public TableView create(SmartCabinet cabinet) throws SmartCabinetException;
    public void delete(TableView view, Account account) throws SmartCabinetException;
    public List<TableView> getAllNormalGroupViews(SmartCabinet cabinet) throws SmartCabinetException;
    public List<TableView> getAllDeletedGroupViews(SmartCabinet cabinet) throws SmartCabinetException;
    public List<TableView> getAllViews(SmartCabinet cabinet) throws SmartCabinetException;
    public List<TableView> getNormalGroupVisibleViews(SmartCabinet cabinet, Account account)
            throws SmartCabinetException;
    public List<TableView> getVisibleViews(SmartCabinet cabinet, Account account)
            throws SmartCabinetException;
    public List<TableView> getDeletedGroupVisibleViews(SmartCabinet cabinet, Account account)
            throws SmartCabinetException;
    public int getNormalDocGroupDefaultViewId(SmartCabinet cabinet);
    public void setNormalDocGroupDefaultViewId(SmartCabinet cabinet, int id);
    public int getDeletedDocGroupDefaultViewId(SmartCabinet cabinet);
    public void setDeletedDocGroupDefaultViewId(SmartCabinet cabinet, int id);
    public List<TableViewColumn> getCommonColumns() throws SmartCabinetException;
    public List<TableViewColumn> getCommonColumns(CommonColumnOption option) throws SmartCabinetException;
    public List<TableViewColumn> getDocumentLikeColumns(SmartForm smartForm) throws SmartCabinetException;
    public Map<String, TableViewColumn> getCommonColumnsMap() throws SmartCabinetException;
    public Map<String, TableViewColumn> getCommonColumnsMap(CommonColumnOption option) throws SmartCabinetException;
    public List<TableViewColumn> getCustomColumns(SmartForm smartForm, TableView tableView)
            throws SmartCabinetException;
    public List<TableViewColumn> getCustomOuterColumns(SmartForm smartForm, TableView tableView)
            throws SmartCabinetException;
    /**
     * Returns a key-to-integer map of the same shape that saveDefaultViewIdAndKeys takes. A caller
     * can therefore read the keys, edit them and write them back together with both default view
     * ids.
     */
    public Map<String, Integer> getKeys(SmartCabinet cabinet); 
    public TableView getView(SmartCabinet cabinet, String key) throws SmartCabinetException;
    /**
     * Declares the unchecked IllegalArgumentException alongside SmartCabinetException, so callers
     * know a bad argument may surface as that exception rather than only through the returned
     * String.
     */
    public String checkKey(int viewId, String viewKey, SmartCabinet cabinet) throws SmartCabinetException,
    IllegalArgumentException;
    public void saveDefaultViewIdAndKeys(SmartCabinet cabinet, int normalDocGroupDefaultViewId,
            int deletedDocGroupDefaultViewId, Map<String, Integer> viewKeys) throws SmartCabinetException;
}
