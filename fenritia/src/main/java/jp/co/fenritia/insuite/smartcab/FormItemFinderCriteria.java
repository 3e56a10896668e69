/*
 * Turns search conditions into a composable criteria object that gathers filter conditions, a
 * sorter, a deletion flag and a parent record criteria. Its IMPOSSIBLE constant is a null object:
 * it finds nothing, matches nothing and ignores every setter.
 */
package jp.co.fenritia.insuite.smartcab;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public interface FormItemFinderCriteria extends FormItemFinderCondition
{
	public static final String METHOD_AND = "AND";
	public static final String METHOD_OR  = "OR";

	public static final FormItemFinderCriteria IMPOSSIBLE = new FormItemFinderCriteria() {

		public FormItemFinderResult find(Account account,DatabaseSession db) {
			// Returns a new empty result on each call, so no result object is shared between
			// callers.
			return new DataRecordSetImpl();
		}

		public FormItemFinderResult find(Account account,DatabaseSession db, Long startRecId,Long endRecId, DelFlag delFlag) {
			return new DataRecordSetImpl();
		}

		public boolean matches(DatabaseSession db,DataRecord rec,Account user) {
			return false;
		}
		public void addCondition(FormItemFilterCondition filter) {
		}

		public void clear() {
			// Clearing is rejected rather than ignored, so code that resets criteria must not be
			// handed this shared constant.
			throw new UnsupportedOperationException("cannot clear the impossible condition!");
		}

		public DataRecordSorter getSorter() {
		    // Callers of a criteria must cope with a null sorter here and a null deletion flag
		    // below.
		    return null;
		}

		public boolean hasConditions() {
		    // Returns true although nothing is stored, so a hasConditions check never treats this
		    // constant as an unconstrained search.
		    return true;
		}

		public void setSorter(DataRecordSorter sorter) {
		}

		public DelFlag getDelFlag() {
		    return null;
		}

		public void setDelFlag(DelFlag delFlag) {
		}

		public void setParent(DataRecordFinderCriteria criteria) {
		}
	};

	public void clear();
	public void addCondition(FormItemFilterCondition filter);
	public boolean hasConditions();
	public void setSorter(DataRecordSorter sorter);
	public DataRecordSorter getSorter();
	public DelFlag getDelFlag();
	public void setDelFlag(DelFlag delFlag);
	public void setParent(DataRecordFinderCriteria parent);
}
