/*
 * Turns CSV rows into ListTypeItemDataRow objects for the form of a binder's smart cabinet, one
 * cell per listed form item ID. The constructor checks the column list once. It skips ID 0 and
 * reserved IDs other than the document title, and rejects duplicate, unknown, unpermitted,
 * unsupported or counter items, or a list with no importable column. It fills per-column arrays
 * indexed by CSV position, and parse reads them to convert each cell string into a fresh data
 * object keyed by form item ID. Every row passed to parse must have exactly as many cells as there
 * were item IDs.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.RichTextData;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;

class ListTypeItemDataRowParser {

    /**
     * The column item IDs as given; parse compares their count with each row's cell count.
     */
    private final int[] importItemIds;
    /**
     * Per-column DAO whose fromString converts the cell text; null for skipped columns.
     */
    private final FormItemDataDAO[] importSchema;
    /**
     * Per-column form item, left null for skipped columns so parse can pass over them.
     */
    private final FormItem[] importFormItems;
    
    /**
     * True at a column whose form item has must-input flag 1.
     */
    private final boolean[] notNull;
    
    private final Account updateAccount;
    private final SmartDatabase database;
    
    ListTypeItemDataRowParser(Binder binder, Account updateAccount, int[] itemIds) throws BinderException {
        importItemIds = itemIds;
        this.updateAccount = updateAccount;
        SmartCabinet target = binder.getSmartCabinet();
        this.database = target.getDatabase();        
        SmartForm form = target.getForm();
        final Map<Integer, FormItem> formItems = form.getItemMap();
        
        // Remember not-null items
        Set<Integer> notNulls = new HashSet<Integer>();
        for(Iterator<Integer> iter = formItems.keySet().iterator(); iter.hasNext(); ) {
            Integer e = iter.next();
            FormItem f = form.findItem(e);
            if (f.getMustInputFlag() != 1 ) {
                continue;
            }
            notNulls.add(e);
        }
        Set<Integer> seen = new HashSet<Integer>();
        
        importSchema = new FormItemDataDAO[itemIds.length];
        notNull = new boolean[itemIds.length];
        importFormItems = new FormItem[itemIds.length];
        
        // Index i is both the position in itemIds and the CSV column position, so all three arrays
        // line up with row cells.
        for (int i = 0; i < itemIds.length; i++) {
            // ignore unknown columns
            if (itemIds[i] == 0 || (itemIds[i] < Binder.RESERVED_ITEM_ID_MAX && itemIds[i] != Binder.DOCUMENT_TITLE_ITEM_ID)) continue;
            
            Integer l = Integer.valueOf(itemIds[i]);
            FormItem f = importFormItems[i] = form.findItem(itemIds[i]);
            // Each form item ID may appear only once; the second occurrence of the same ID throws
            // duplicateItem.
            if (seen.contains(l)) {
                throw new ActionErrorException("BulkLoadError.duplicateItem", "CAB", "[" + f.getId() + "] " + f.getLocalizedTitle())
                    .setAsCauseFor(new IllegalArgumentException("form item id " + l + " has been specified more than once"));
            }
            seen.add(l);


            if (!formItems.containsKey(l)) {
                throw new ActionErrorException("BulkLoadError.noSuchItem", "CAB", l)
                    .setAsCauseFor(new IllegalArgumentException("no form item with id " + l + " in this SmartForm"));
            }

            // updateAccount must be allowed to create this item's value in the target cabinet,
            // checked per column.
            if (!f.canCreateIt(updateAccount, target)) {
                throw new ActionErrorException("BulkLoadError.formItemUpdatePermissionDenied", "CAB")
                    .setAsCauseFor(new IllegalArgumentException("cannot load data for form item " + l));
            }
            // The DAO is taken from a throwaway data object; a missing DAO or a counter item makes
            // the column unsupported.
            importSchema[i] = ((AbstractFormItemData)f.createNewDataObject(target.getDatabase())).getDAO();
            if (importSchema[i] == null || f instanceof CounterItem) {
                throw new ActionErrorException("BulkLoadError.unsupportedItemType", f.getTypeDescriptor())
                    .setAsCauseFor(new IllegalArgumentException("bulk loading is not supported for " + f.getTypeDescriptor()));
            }
            // The assignment inside the condition records the flag and also removes a must-input
            // item from notNulls.
            if (notNull[i] = (f.getMustInputFlag() == 1)) {
                notNulls.remove(l);
            }

        }
        // seen holds only columns that passed the skip test, so a list of only zero or reserved
        // IDs fails here.
        if (seen.size() == 0) {
            throw new ActionErrorException("BulkLoadError.noItemsSpecified", "CAB")
                .setAsCauseFor(new IllegalArgumentException("need to specify at least one itemId to load data"));
        }
    }

    /**
     * Parse a row of ListType item and return ListTypeItemDataRow.
     *
     * @param recordId Record ID
     * @param line Row data
     * @return ListTypeItemDataRow
     */
    ListTypeItemDataRow parse(long recordId, String[] line) throws Exception{

        // Skipped columns still count, so 3 item IDs and a 2-cell row throw columnCount with the
        // record ID.
        if (importItemIds.length != line.length) {
            throw new ActionErrorException("BulkLoadError.columnCount", "CAB", recordId, -1, line);
        }

        ListTypeItemDataRow result = new ListTypeItemDataRow(0);

        for (int i = 0; i < line.length; i++) {
            FormItem f = importFormItems[i];
            // 取り込み対象外の列は無視する
            if (f == null) continue;
            
            // A new data object per cell keeps each row's values separate from earlier rows.
            AbstractFormItemData data = (AbstractFormItemData)f.createNewDataObject(database);
            
            // リッチテキストはDIRTYFLAGをONにする
            if(data instanceof RichTextData){
                data.setDirtyFlag(true);
            }
            
            // importSchema[i] is set here, because f is non-null only for columns that passed
            // every constructor check.
            importSchema[i].fromString(f, data, updateAccount, line[i]);
            // Keys are form item IDs, unique by the constructor's duplicate check, so no cell
            // overwrites another.
            result.getDataMap().put(f.getId(), data);
            
        }

        return result;
    }
}
