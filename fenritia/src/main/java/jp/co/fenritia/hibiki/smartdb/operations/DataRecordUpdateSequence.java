/*
 * Runs a list of update operations on one record in the order they were added and reports whether
 * any of them changed it.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public class DataRecordUpdateSequence implements DataRecordUpdateOperation {
	private List<DataRecordUpdateOperation> ops = new ArrayList<DataRecordUpdateOperation>();

	public void addDataRecordUpdateOperation(DataRecordUpdateOperation update){
		ops.add(update);
	}
	
	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		boolean update = false;
		for (DataRecordUpdateOperation op : ops) {
			// The non-short-circuit |= makes every operation run even after an earlier one
			// returned true.
			update |= op.update(record);
		}
		return update;
	}
}
