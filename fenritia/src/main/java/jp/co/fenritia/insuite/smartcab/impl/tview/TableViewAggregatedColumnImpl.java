/*
 * Holds the settings of one aggregated table-view column over a single form item: a type string, a
 * digit count, an optional explicit title and the item's id. The form given at construction is
 * used to resolve the item id to a FormItem through the form's item map. When no explicit title is
 * set, the title getters build a label from message resources around the item's title. A type of
 * "sum" picks the aggregated label, and other types pick the averaged label.
 */
package jp.co.fenritia.insuite.smartcab.impl.tview;

import java.util.Locale;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.system.utils.StringUtil;

public class TableViewAggregatedColumnImpl implements TableViewAggregatedColumn {

    private static final long serialVersionUID = 6201056122167420305L;
    private SmartForm form = null;

    private int id = 0;
    private String type = null;
    /**
     * Starts at -1 until setDigits is called, and no range is checked on assignment.
     */
    private int digits = -1;
    private String title = null;
    private int itemId = 0;

    public TableViewAggregatedColumnImpl(SmartForm form) {
        this.form = form;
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
    public String getTitle() {
        // With no type set this returns null even when an explicit title is stored;
        // getLocalizedTitle has no such check.
        if (type != null) {
            if (title != null && title.length() > 0) {
                return title;
            } else {
                // The label language comes from the current request's locale rather than from a
                // parameter.
                Locale locale = SessionValidator.getRequestLocale();
                if (type.equals("sum")) {
                    return new HibikiMessageTool(locale).get("TableView.AggregatedColumn.label", "BRD", this.getItemTitle());
                } else {
                    return new HibikiMessageTool(locale).get("TableView.AveragedColumn.label", "BRD", this.getItemTitle());
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public void setTitle(String title) throws SmartCabinetException {
        // Empty input is stored as null so that both title getters fall back to the generated
        // label; other input is trimmed with StringUtil.wtrim.
        this.title = (title != null && title.length() > 0) ? StringUtil.wtrim(title) : null;
    }

    @Override
    public String getLocalizedTitle(Locale locale) {
        if (this.title != null && this.title.length() > 0) {
            return this.title;
        }
        FormItem item = getItem();
        // If the form has no item with this id, the bare number is used, so item 7 becomes the
        // label argument "7".
        String itemTitle = item != null ? item.getLocalizedTitle(locale) : String.valueOf(itemId);
        // A null type reaches the averaged label here, as does any value other than "sum".
        if (this.type != null && this.type.equals("sum")) {
            return new HibikiMessageTool(locale).get("TableView.AggregatedColumn.label", "BRD", itemTitle);
        } else {
            return new HibikiMessageTool(locale).get("TableView.AveragedColumn.label", "BRD", itemTitle);
        }
    }

    @Override
    public void setLocalizedTitle(String localizedTitle, Locale locale) throws SmartCabinetException {
        // The locale is ignored, so one shared title is stored for every locale.
        this.setTitle(localizedTitle);
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public FormItem getItem() {
        // The id is boxed to look it up in the form's item map, and the result is null when no
        // item has that id.
        return (FormItem) form.getItemMap().get(new Integer(itemId));
    }

    @Override
    public String getItemTitle() {
        Locale locale = SessionValidator.getRequestLocale();
        FormItem item = getItem();
        return item != null ? item.getLocalizedTitle(locale) : String.valueOf(itemId);
    }

    @Override
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getDigits() {
        return digits;
    }

    @Override
    public void setDigits(int digits) {
        this.digits = digits;
    }
}
