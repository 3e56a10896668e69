package jp.co.fenritia.hibiki.smartdb.operations.listtype;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;

/**
 * One step applied to a single list-type row; the result tells whether that row was changed.
 */
public interface ListTypeRowUpdateOperation
{
		/**
		 * Update the list type row
		 * @param record the document object
		 * @param dataRow the data row
		 * @return true if data row was modified
		 * @throws ActionErrorException
		 */
    public boolean update(DataRecord record, ListTypeItemDataRow dataRow) throws ActionErrorException;
}
