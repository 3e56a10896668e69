/*
 * Struts form carrying the history-view edit screen's input: the binder id, the submitted column
 * keys, the compared item ids, an edit-mode flag and a map of per-column detail settings. The
 * action reads it in doUpdate and fills it for display through setDefaultColumnDetails, which the
 * printer also uses on a fresh instance.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

import org.apache.commons.lang.StringUtils;

public class HistoryViewForm extends _BRDActionForm {
    
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;
    private long binderId;
    /**
     * Keys of the columns to display, in display order.
     */
    private String displayColumn[];
    /* 比較対象とする項目のID */
    private int[] compare_items;
    // 編集画面か否かを管理するフラグ
    private boolean editFlag;
    //変更履歴ビューに関する設定値
    private Map<String,String> columnDetails;

    public HistoryViewForm() {
        super();
        // The map is created only here and has no setter, so the getters never return a null map.
        columnDetails = new HashMap<String, String>();
    }

    public Map<String, String> getColumnDetails() {
        return columnDetails;
    }

    public String[] getDisplayColumn() {
        return displayColumn;
    }

    public void setDisplayColumn(String[] displayColumn) {
        this.displayColumn = displayColumn;
    }

    public void setColumnDetail(String key, String value) {
        columnDetails.put(key, value);
    }

    public String getColumnDetail(String key) {
        return columnDetails.get(key);
    }

    /**
     * Returns defaultValue when the key is absent or mapped to null.
     */
    public String getColumnDetail(String key, String defaultValue) {
        return StringUtils.defaultString(columnDetails.get(key), defaultValue);
    }
    /**
     * Copies the view's stored properties into the map, keeping any value already present so that
     * submitted input wins, and skipping changeContext_displayItems; a view with no properties
     * copies nothing.
     */
    void setDefaultColumnDetails(TableViewImpl view) {
        if (view.getProperties() != null) {
            for (Map.Entry<?, ?> e : view.getProperties().entrySet()) {
                String key = (String) e.getKey();
                if (!columnDetails.containsKey(key) && !"changeContext_displayItems".equals(key)) {
                    columnDetails.put(key, (String) e.getValue());
                }
            }
        }
    }
    public long getBinderId() {
        return binderId;
    }

    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    public int[] getCompare_items() {
        return compare_items;
    }

    public void setCompare_items(int[] compare_items) {
        this.compare_items = compare_items;
    }

    /**
     * Set to true by doUpdate when validation fails and the edit screen is shown again.
     */
    public  boolean isEditFlag() {
        return editFlag;
    }

    public void setEditFlag(boolean editFlag) {
        this.editFlag = editFlag;
    }
}
