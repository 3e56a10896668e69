/*
 * Combines filter conditions with AND or OR, both to test a single record and to run a search that
 * returns a record set. addCondition simplifies as it goes: it folds constant TRUE and FALSE
 * conditions, moves record id conditions to the front and flattens nested criteria where possible.
 * find runs each condition and unions or intersects the results. Under AND it also narrows a
 * from/to record id range and trims the final result to it. A deleted-or-active flag is collected
 * from conditions and pushed up to the parent criteria, which must agree.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinderResult;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class FormItemFinderCriteriaImpl implements FormItemFinderCriteria {

	private final List<FormItemFilterCondition> conditions = new ArrayList<FormItemFilterCondition>();
	private final String method;
	private DelFlag delFlag;
	private DataRecordFinderCriteria parent;
	private DataRecordSorter sorter;

	
	/**
	 * Null is refused; a method other than AND or OR is accepted here, but matches then always
	 * throws.
	 */
	public FormItemFinderCriteriaImpl(String method) {
		if (method == null) {
			throw new NullPointerException("cannot set the method to null");
		}
		this.method = method;
	}

	public void clear() {
		conditions.clear();
	}

	public void addCondition(FormItemFilterCondition condition) {

		// Under AND, a TRUE adds nothing once other conditions exist, and under OR it replaces
		// them all because the whole OR is then true. FALSE mirrors this with the roles swapped,
		// and with no conditions yet the constant is simply added.
		if (condition == FormItemFilterCondition.TRUE) {
			if (method.equals("AND") && hasConditions()) {
				return;
			}
			if (method.equals("OR")) {
				conditions.clear();
				conditions.add(condition);
				return;
			}
		}
		if (condition == FormItemFilterCondition.FALSE) {
			if (method.equals("OR") && hasConditions()) {
				return;
			}
			if (method.equals("AND")) {
				conditions.clear();
				conditions.add(condition);
				return;
			}
		}

		// Placing it first lets find see it before any other condition, and under AND it then
		// narrows the id range instead of running a query.
		if (condition instanceof RecordIdDataFinder) {
			// record id conditions are placed first
			conditions.add(0, condition);
			return;
			
		} else if (condition instanceof DelFlagDataFinder) {
			DelFlagDataFinder c = (DelFlagDataFinder) condition;
			setDelFlag(c.getDelFlag());
		}

		if (condition instanceof FormItemFinderCriteriaImpl) {
			FormItemFinderCriteriaImpl c = (FormItemFinderCriteriaImpl) condition;
			if (c.getDelFlag() != null) {
				if (getDelFlag() != null && getDelFlag() != c.getDelFlag()) {
					throw new IllegalArgumentException(
							"Can not search for deleted documents and active documents at the same time.");
				}
				setDelFlag(c.getDelFlag());
			}
			// A nested criteria is merged into this one when it uses the same operator or has
			// fewer than two conditions, since the operator then makes no difference; for example,
			// AND(a, OR(b)) becomes AND(a, b). Otherwise it stays one nested condition.
			if (c.method.equals(method) || c.conditions.size() < 2) {
				for (FormItemFilterCondition fic : c.conditions) {
					addCondition(fic);
				}
				return;
			}
		}

		conditions.add(condition);
	}

	public boolean hasConditions() {
		return conditions != null && !conditions.isEmpty();
	}
	
	@Override
	public boolean matches(DatabaseSession db, DataRecord record, Account account)
			throws SmartCabinetException {
		// Stops at the first deciding condition; with no conditions, OR gives false and AND gives
		// true.
		Iterator<FormItemFilterCondition> it = conditions.iterator();
		if ("OR".equals(method)) {
			while (it.hasNext()) {
				FormItemFilterCondition condition = it.next();
				if (condition.matches(db, record, account)) {
					return true;
				}
			}
			return false;
		} else if ("AND".equals(method)) {
			while (it.hasNext()) {
				FormItemFilterCondition condition = it.next();
				if (!condition.matches(db, record, account)) {
					return false;
				}
			}
			return true;
			
		} else {
			throw new UnsupportedOperationException("unknown method " + method);
		}
	}
	
	public FormItemFinderResult find(Account account, DatabaseSession db)
			throws SmartCabinetException {
		return find(account, db, null, null, null);
	}

	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecordId, Long toRecordId, DelFlag delFlag) throws SmartCabinetException {
		// The first pass requires every condition to be a finder condition or TRUE: a TRUE under
		// OR makes the method return null, and under AND it is removed from this criteria's own
		// list.
		if (!hasConditions()) {
			throw new IllegalArgumentException("this finder has no conditions");
		}

		Iterator<FormItemFilterCondition> it = conditions.iterator();
		while (it.hasNext()) {
			FormItemFilterCondition fc = (FormItemFilterCondition) it.next();
			if (fc instanceof FormItemFinderCondition) {
				continue;
			} else if (fc == FormItemFilterCondition.TRUE) {
				if ("OR".equals(method)) {
					return null;
				} else if ("AND".equals(method)) {
					it.remove();
				} else {
					throw new UnsupportedOperationException(
							"unsupported method " + method + " for TRUE");
				}
				continue;
			} else {
				throw new UnsupportedOperationException(
						"unsupported FormItemFilterCondition " + fc);
			}
		}

		it = conditions.iterator();
		FormItemFinderResult result = null;
        RecordIdDataFinder recordIdDataFinder = null;
		while (it.hasNext()) {
			FormItemFinderCondition condition = (FormItemFinderCondition) it
					.next();
			// A record id condition that is not the last one under AND only narrows the range. For
			// example, null..null and a condition of 10..50 give 10..50, and a later 20..100
			// narrows that to 20..50.
			if (condition instanceof RecordIdDataFinder && it.hasNext() && "AND".equals(method)) {
				RecordIdDataFinder f = (RecordIdDataFinder) condition;
				Long anotherFrom = f.getFromRecordId();
				Long anotherTo = f.getToRecordId();
				
				if (anotherFrom != null) {
					if (fromRecordId == null || fromRecordId < anotherFrom)
						fromRecordId = anotherFrom;
				}
				if (anotherTo != null) {
					if (toRecordId == null || toRecordId > anotherTo)
						toRecordId = anotherTo;
				}
				recordIdDataFinder = f;
				
			} else {
				FormItemFinderResult recordSet = condition.find(account, db, fromRecordId,
                        toRecordId, delFlag);
				if (recordSet == null) {
					continue;
				}
				// If the first set is a NegatedDataRecordSet, the remembered record id condition
				// is run to seed the result, so the negated set is intersected with that id range
				// rather than standing alone.
				if (recordIdDataFinder != null && recordSet instanceof NegatedDataRecordSet && result == null) {
					result = recordIdDataFinder.find(account, db, fromRecordId, toRecordId, delFlag);
				}
				
				if (result == null) {
					result = recordSet;
				} else if ("OR".equals(method)) {
					result = result.union(recordSet);
				} else if ("AND".equals(method)) {
					result = result.intersect(recordSet);
					// An empty intersection cannot grow again, so the search ends early.
					if (result.isEmpty()) {
						return result;
					}
				} else {
					throw new UnsupportedOperationException(
							"unsupported method " + method);
				}
				
				// Under AND, the span of record ids in a plain set result further narrows the
				// range passed to the remaining conditions.
				if ("AND".equals(method) && recordSet instanceof DataRecordSetImpl) {
					DataRecordSetImpl d = (DataRecordSetImpl) recordSet;
					Long anotherFrom = d.getFirstRecordIdInRange();
					Long anotherTo = d.getLastRecordIdInRange();

					if (anotherFrom != null) {
						if (fromRecordId == null || fromRecordId < anotherFrom)
							fromRecordId = anotherFrom;
					}
					if (anotherTo != null) {
						if (toRecordId == null || toRecordId > anotherTo)
							toRecordId = anotherTo;
					}
				}
			}
		}

		// restrict the result to the collected record id range
		if (result instanceof DataRecordSetImpl) {
			((DataRecordSetImpl) result).deleteRecordsOutsideOfRange(
					fromRecordId, toRecordId);
		}
		if (result instanceof SqlFormItemFinderResult) {
			((SqlFormItemFinderResult) result).intersectRecordIdRange(
					fromRecordId, toRecordId);
		}

		return result;
	}

	public String getMethod() {
		return method;
	}

	public void setSorter(DataRecordSorter sorter) {
		this.sorter = sorter;
	}

	public DataRecordSorter getSorter() {
		return sorter;
	}

	public List<FormItemFilterCondition> getConditions() {
		return conditions;
	}

	public DelFlag getDelFlag() {
		return delFlag;
	}

	/**
	 * Setting a flag pushes it to the parent, and a parent already holding a different flag makes
	 * this throw.
	 */
	public void setDelFlag(DelFlag delFlag) {
		this.delFlag = delFlag;
		if (delFlag != null && parent != null) {
			if (parent.getDelFlag() != null && delFlag != parent.getDelFlag()) {
				throw new IllegalArgumentException(
						"Can not search for deleted documents and active documents at the same time.");
			}
			parent.setDelFlag(delFlag);
		}
	}

	public void setParent(DataRecordFinderCriteria parent) {
		this.parent = parent;
	}

}
