/*
 * Represents one table-view column whose identity is either a fixed key (type 0) or a form item
 * (type 1). setKey and setFormItem each switch the type, so the last of the two calls decides
 * which identity equals, hashCode and isSortable use. getKey is derived from the form item's HTML
 * form name whenever an item is present, using the owning cabinet's id. Key columns carry a sort
 * criterion that controls whether they are sortable, and they can also hold a document-like bean.
 */
package jp.co.fenritia.insuite.smartcab.impl.tview;

import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;

public class TableViewColumnImpl implements TableViewColumn {
    private SmartCabinet cabinet = null;

    private int type = 0;
    private FormItem formItem = null;

    private String key = null;

    private String masterSerachColumnName;
    
    private DocumentLikeBean documentLike;

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) throws SmartCabinetException {
        this.type = type;
    }

    @Override
    public FormItem getFormItem() {
        return formItem;
    }

    @Override
    public void setFormItem(FormItem formItem) throws SmartCabinetException {
        this.formItem = formItem;
        // Forcing type 1 makes equality, hashing and sortability follow the form item instead of
        // the key.
        this.setType(1);
    }

    @Override
    public String getKey() {
        if (formItem != null) {
            // A form item takes precedence over the stored key, and setKey does not clear
            // formItem. Without a cabinet, 0 is passed as the cabinet id.
            return formItem.getHtmlFormName((cabinet != null) ? cabinet.getId() : 0);
        } else {
            return key;
        }
    }

    @Override
    public void setKey(String key) throws SmartCabinetException {
        this.key = key;
        this.setType(0);
    }

    public TableViewColumnImpl(SmartCabinet cabinet) {
        this.cabinet = cabinet;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TableViewColumnImpl) {
            TableViewColumnImpl col = (TableViewColumnImpl)obj;
            if (col.type == this.type) {
                // Key columns are equal when their keys match and item columns when their item ids
                // match. Columns of different types are never equal.
                if (col.type == 0 && col.key.equals(this.key)) {
                    return true;
                } else if (col.type == 1 && col.formItem.getId() == this.formItem.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (type == 0 && key != null) {
            return key.hashCode();
        } else if (type == 1 && formItem != null) {
            // For item id 12 this hashes the string "12" and adds 31, which stays consistent with
            // equals comparing item ids.
            return 31 + String.valueOf(formItem.getId()).hashCode();
        }
        // When the key or item for the current type is null, the type number itself serves as the
        // hash.
        return type;
    }

    @Override
    public boolean isSortable() {
        // Key columns are sortable only after a nonzero criterion is set. Item columns need both
        // the item's own flag and SmartdbUtil to agree.
        if (this.type == 0) {
            return sortCriteria != 0;
        } else {
            return formItem.isSortable() && SmartdbUtil.isSortableItem(formItem);
        }
    }

    /**
     * Zero means no sort criterion, so key columns left at zero report isSortable as false.
     */
    private int sortCriteria = 0;

    @Override
    public int getSortCriteria() {
        return sortCriteria;
    }

    @Override
    public void setSortCriteria(int sortCriteria) {
        this.sortCriteria = sortCriteria;
    }

    @Override
    public DocumentLikeBean getDocumentLike() {
        return documentLike;
    }

    @Override
    public void setDocumentLike(DocumentLikeBean documentLike) {
        this.documentLike = documentLike;
    }
}
