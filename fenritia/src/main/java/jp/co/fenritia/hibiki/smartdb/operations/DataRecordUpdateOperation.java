/*
 * Contract for one change applied to a data record, where update returns whether a change was
 * made.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public interface DataRecordUpdateOperation {
	public boolean update(DataRecord record) throws ActionErrorException;
}
