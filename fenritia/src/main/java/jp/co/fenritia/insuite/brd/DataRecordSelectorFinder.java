/*
 * Finds documents whose PARAM3 column holds one of a given set of record ids, acting as a
 * form-item search worker. The ids and an optional sort direction are set first. find then builds
 * an extra SQL condition with bind values and hands it to simpleFind, while setQueryCondition
 * passes the same ids to a document query condition.
 */
package jp.co.fenritia.insuite.brd;

import com.google.common.primitives.Longs;

import java.sql.SQLException;
import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.QueryRunner;

public class DataRecordSelectorFinder extends FormItemFinderWorkerImpl {

		private long[] dataRecordIds;
		/**
		 * Null means no ORDER BY is added; only setSortOrder sets it.
		 */
		private Boolean sortOrder;

		public void setDataRecordIds(long... recordId){
			dataRecordIds = recordId;
		}

		public void clear() {
			dataRecordIds = null;
		}

		@Override
		public DataRecordSetImpl find(Account account, DatabaseSession db, Long fromRecordId, Long toRecordId, final DelFlag delFlag)
				throws SmartCabinetException {
			try {
				final QueryRunner q = new DatabaseSessionQueryRunner(db);
				final ArrayList<Object> binds = new ArrayList<Object>();
				final String where;
				// One id binds a simple equality, and several go through WhereinClipper, which
				// fills binds for an IN form. An empty array leaves where null, which becomes
				// "1=0" below and matches nothing.
				if (dataRecordIds.length == 1) {
					where = "PARAM3 = ?";
					binds.add(dataRecordIds[0]);
				} else if (0 < dataRecordIds.length) {
					where = WhereinClipper.singleton.makeSQL(Longs.asList(dataRecordIds), "PARAM3", binds);
				} else {
					where = null;
				}

				String order = "";
				if (sortOrder != null) {
					// false sorts PARAM3 ascending and true sorts it descending; both then put the
					// newest UPD_DATE first among equal ids.
					if (sortOrder.equals(false)) {
						order = " ORDER BY PARAM3, UPD_DATE DESC";
					} else {
						order = " ORDER BY PARAM3 DESC, UPD_DATE DESC";
					}
				}

				// For example, ids {5} with sort order false give " AND PARAM3 = ? ORDER BY
				// PARAM3, UPD_DATE DESC" with binds [5].
				final String sqlWhere = String.format(" AND %s%s", where != null ? where : "1=0", order);

				return simpleFind(q, 23, sqlWhere, binds, fromRecordId, toRecordId, delFlag);
			} catch (SQLException e) {
				// SQL failures reach callers only as SmartCabinetException.
				throw new SmartCabinetException(e);
			}
		}

		@Override
		public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
			return super.matches(db, record, account);
		}

		/** {@inheritDoc} */
		@Override
		public void setSortOrder(boolean order){
			sortOrder = new Boolean(order);
		}

		@Override
		public void setQueryCondition(DocumentQueryCondition cond) {
			// The item id is given as a string key next to the raw id array.
			cond.withDataRecordIds(String.valueOf(getItemId()), dataRecordIds);
		}
}
