/*
 * Record set whose createdByFinderWithoutFiltering flag is reported by isUnfiltered.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.view.tree;

public class DataRecordSetImpl extends jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl {
	boolean createdByFinderWithoutFiltering;

	public boolean isUnfiltered() {
		return createdByFinderWithoutFiltering;
	}
}
