/*
 * Defines the form item that stands in for a whole list-type layout block, so that a list block
 * can act as one item within a form. The static factory ties each item to its block: the block's
 * container item id becomes the item's id, and the block's title becomes the item's title. At
 * runtime the item creates an empty list data object, and it passes database events down to the
 * inner items of each data row. It also supplies the list templates and the message bundle, forces
 * the reuse property on, and lists the inner number-like items that can be chosen as targets.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SessionHandlerBean;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serializable, so the serialVersionUID below has to stay unchanged if instances stored in that
 * form must still load.
 */
public class ListTypeItem extends AbstractFormItem
        implements SetToSessionHandler.SetToSessionHandlerListener2, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public static final String TYPE_DESCRIPTOR = "ListType";

    /**
     * Builds the item for an existing list block: an anonymous subclass reports the block's full
     * handle as its pretty handle, so the item is addressed by its block and not by an item handle
     * of its own.
     */
    public static ListTypeItem createInstance(SmartForm form, ListTypeLayoutBlock block) {
        ListTypeItem item = new ListTypeItem() {
            @Override
            public String getPrettyHandle() {
                return ((AbstractBlock)getBlock()).getFullHandle();
            }
        };
        item.setForm(form);
        item.setBlock(block);
        // The item borrows the block's container item id, so the item and its block share one id
        // within the form.
        item.setId(block.getContainerItemId());
        item.setLocalizedTitleKey("smartdb.item.ListType");
        // The block title replaces the title only when it is not blank; otherwise the localized
        // key set just above stays in use.
        if (StringUtils.isNotBlank(block.getTitle()))
            item.setTitle(block.getTitle());
        return item;
    }
    
    public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
        return null;
    }

    protected Class<FormItemFinderWorker> getFinderWorkerClass() {
        return null;
    }

    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    protected Element marshalizeItem(Document dom) throws Exception {
        return null;
    }

    public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception {
        return null;
    }

    public void setProperties(HttpFormParameters param, SmartForm form,
            boolean isFirstTime) {
    }

    @Override
    public FormItemData createNewDataObject(SmartDatabase database) {
        // A fresh list data object holds no rows yet; rows are added in the data object elsewhere.
        ListTypeData data = new ListTypeData();
        // Signs the data with database id, record id 0 and this item's id and def id; with no
        // database the database id also becomes 0, for example giving (0, 0, itemId, defId).
        data.setSignature(database != null ? database.getId() : 0, 0L, getId(), getDefId());
        return data;
    }

    public boolean isSortable() {
        return false;
    }

    public boolean isValid(ActionMessages messages) {
        return false;
    }

    public void catchDatabaseEvent(SessionHandlerBean info, FormItemData data) throws SmartFormException {
        // Walks every inner item of the block and, for each one, every data row, so an item
        // handles all of its rows before the next item starts.
        ListTypeData listData = (ListTypeData)data;
        ListTypeLayoutBlock block = (ListTypeLayoutBlock)getBlock();
        for (FormItem innerItem : block.getFormItems()) {
            for (ListTypeItemDataRow dataRow : listData.getDataRecordRowList()) {
                long databaseId = dataRow.getDatabaseId();
                AbstractFormItemData innerData = dataRow.getDataMap().get(innerItem.getId());
                // File/folder and image data are signed again with the row's own database id,
                // keeping their record, item and def ids, so the stored files of each row are tied
                // to the database of that row.
                if (innerItem instanceof FileFolderItem || innerItem instanceof ImageItem) {
                    innerData.setSignature(
                        databaseId,
                        innerData.getRecordId(),
                        innerData.getItemId(),
                        innerData.getDefId()
                    );
                }
                // Inner items that listen for session database events get the event once per row,
                // each time with that row's data for the item.
                if (innerItem instanceof SetToSessionHandler.SetToSessionHandlerListener2) {
                    ((SetToSessionHandler.SetToSessionHandlerListener2)innerItem).catchDatabaseEvent(info, innerData);
                }      
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#getProperty(java.lang.String, java.lang.String)
     */
    @Override
    public String getProperty(String key, String defaultValue) {
        // The reuse flag is always reported as "true", whatever the stored properties or default
        // hold.
        if ("smartdb-button-reuse-reuseFlag".equals(key))
            return "true";
        return super.getProperty(key, defaultValue);
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#getVelocityTemplateName(java.lang.String)
     */
    @Override
    public String getVelocityTemplateName(String type) {
        // For "edit", "view" or "list" the name is built from the type descriptor, for example
        // "edit" gives "/template/smartdb/item/listtype/ListType_edit.vm"; any other type except
        // history_detail is left to the parent class.
        String[] typeList = new String[] {"edit", "view", "list"};
        if (ArrayUtils.contains(typeList, type)) {
            return "/template/smartdb/item/listtype/" + getTypeDescriptor() + "_" + type + ".vm";
        } else if (type.equals("history_detail")) {
            return "/template/smartdb/history/listtype/detail.vm";
        } else {
            return super.getVelocityTemplateName(type);
        }
    }
    
    /**
     * メッセージバンドルキー(rbk)の取得
     *
     */
    @Override
    public String getBundle() {
        return "BRD_ListType";
    }
    
    /**
     * 選択可能なアイテムの取得。Number, Listのみ取得する
     * 
     * @param excludeItemId 除外したいアイテム
     * @return
     */
    public List<FormItem> getSelectableItems(int excludeItemId) {
        // Gathers the block's items other than excludeItemId that are number items, or label items
        // whose data type is 1.
        List<FormItem> items = Lists.newArrayList();
        for (FormItem item : getBlock().getFormItems()) {
            if (item.getId() != excludeItemId) {
                if (item instanceof NumberItem) {
                    items.add(item);
                } else if (item instanceof DynaChangeableLabelItem) {
                    DynaChangeableLabelItem labelItem = (DynaChangeableLabelItem)item;
                    if (labelItem.getDataType() == 1) {
                        items.add(item);
                    }
                }
            }
        }
        // Sorted by ascending item id, so inner items with ids 7 and 3 come back as [3, 7],
        // whatever their order in the block.
        Collections.sort(items, new Comparator<FormItem>() {
            public int compare(FormItem i1, FormItem i2) {
                return Integer.valueOf(i1.getId()).compareTo(Integer.valueOf(i2.getId()));
            }
        });
        return items;
    }
}
