/*
 * Combines list-type row update operations into one, applying each to the same row in the order
 * added and reporting whether any of them changed it.
 */
package jp.co.fenritia.hibiki.smartdb.operations.listtype;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;

public class ListTypeRowUpdateSequence implements ListTypeRowUpdateOperation
{
      private List<ListTypeRowUpdateOperation> ops = new ArrayList<ListTypeRowUpdateOperation>();

    public void addListTypeRowUpdateOperation(ListTypeRowUpdateOperation update)
    {
        ops.add(update);
    }
 
    /**
     * This executes each operation in the sequence in turn.
     */
    @Override
    public boolean update(DataRecord record, ListTypeItemDataRow dataRow) throws ActionErrorException
    {
        boolean update = false;
        for (ListTypeRowUpdateOperation op : ops)
        {
            // The |= keeps the flag true once any operation reports a change, and every operation
            // still runs. An empty sequence returns false, and an exception from one operation
            // stops the rest.
            update |= op.update(record, dataRow);
        }
        return update;
    }
    


}
