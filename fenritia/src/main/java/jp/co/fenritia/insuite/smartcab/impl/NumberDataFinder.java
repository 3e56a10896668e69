/*
 * Finds records of a numeric form item whose value lies within inclusive bounds, where either
 * bound may be left open. With no sort order set, find hands the bounds to a finder built by
 * NumberDataDAO. Once setSortOrder has been called, find instead builds its own SQL condition and
 * ordering and runs it through simpleFind. matches applies the same bounds to a record already in
 * memory, and setQueryCondition passes them on to a document query.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.dao.NumberDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数値アイテムを探すDocFinderです。
 */
public class NumberDataFinder extends FormItemFinderWorkerImpl {
	private static Log log = LogFactory.getLog(NumberDataFinder.class);
	private BigDecimal rangeMin = null;
	private BigDecimal rangeMax = null;
	private Boolean order = null;

	/**
	 * 範囲を指定します。最低値か最大値の両方または片方はnullでない必要があります。
	 * @param rangeMin 最低値(null可)
	 * @param rangeMax 最大値(null可)
	 * @throws SmartCabinetException
	 */
	public void setRange(BigDecimal rangeMin, BigDecimal rangeMax)
			throws SmartCabinetException {
		// Only the case where both bounds are null is rejected; a single null bound leaves that
		// side open.
		if (rangeMax == null && rangeMin == null)
			throw new SmartCabinetException(
					"Illeagal range values. rangeMax or rangeMin must be not null.");
		this.rangeMax = rangeMax;
		this.rangeMin = rangeMin;
		if (log.isTraceEnabled())
			log.trace("setRange rangeMin="
					+ (rangeMin != null ? rangeMin.toString() : "null")
					+ ", rangeMax="
					+ (rangeMax != null ? rangeMax.toString() : "null"));
	}

	/**
	 * 範囲を指定します。最低値か最大値の両方または片方はnullでない必要があります。
	 * @param rangeMin 最低値(null可)
	 * @param rangeMax 最大値(null可)
	 * @throws SmartCabinetException
	 */
	public void setRange(double rangeMin, double rangeMax)
			throws SmartCabinetException {
		// BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than
		// its long binary expansion; both results are non-null, so the check in the other overload
		// never fires here.
		setRange(BigDecimal.valueOf(rangeMin), BigDecimal.valueOf(rangeMax));
	}

	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {
		// With no sort requested, the DAO finder does the work; delFlag is given both when the
		// finder is built and when find is called.
		if (order == null)
			return NumberDataDAO.singleton.createFormItemFinder(getItemId(),
					getDefId(), getSmartCabinet(), rangeMin, rangeMax, delFlag)
					.find(account, db, fromRecId, toRecId, delFlag);
		try {
			// With no session given, the runner is built with no session.
			QueryRunner q = db != null ? new DatabaseSessionQueryRunner(db)
					: new DatabaseSessionQueryRunner();
			ArrayList<Object> binds = new ArrayList<Object>();
			StringBuilder sqlbuf = new StringBuilder();
			// Each fragment starts with AND so that it extends a condition built elsewhere. Binds
			// are added in the same order as the placeholders: max first, then min.
			if (rangeMax != null) {
				sqlbuf.append(" AND PARAM3<=? ");
				binds.add(rangeMax);
			}
			if (rangeMin != null) {
				sqlbuf.append(" AND PARAM3>=? ");
				binds.add(rangeMin);
			}
			// Rows whose PARAM1 holds the literal text null, in either case, are left out.
			sqlbuf.append(" AND PARAM1!='null' ");
			sqlbuf.append(" AND PARAM1!='NULL' ");
			if (order != null) {
				// false sorts ascending and true sorts descending by PARAM3; ties always go to the
				// newest UPD_DATE first.
				if (!order.booleanValue())
					sqlbuf.append(" ORDER BY PARAM3, UPD_DATE DESC");
				else
					sqlbuf.append(" ORDER BY PARAM3 DESC, UPD_DATE DESC");
			}
			return simpleFind(q, 1, sqlbuf.toString(), binds, fromRecId,
					toRecId, delFlag);
		} catch (SQLException e) {
			// SQL failures reach callers only as SmartCabinetException.
			throw new SmartCabinetException(e);
		}
	}

	@Override
	public void setSortOrder(boolean order) {
		this.order = new Boolean(order);
	}

	/**
	 * Bounds are compared with compareTo, so scale is ignored. For a range of 10 to 20, a value of
	 * 10.00 passes, while 25 fails because rangeMax.compareTo(25) is below zero. Non-numeric data
	 * or a null value never matches.
	 */
	@Override
	public boolean matches(DatabaseSession db, DataRecord record,
			Account account) throws SmartCabinetException {
		FormItemData data = record.getData(getItemId());
		if (data instanceof NumberData) {
			BigDecimal value = ((NumberData) data).getValue();
			if (value == null)
				return false;
			if (rangeMax != null && rangeMax.compareTo(value) < 0)
				return false;
			if (rangeMin != null && rangeMin.compareTo(value) > 0)
				return false;
		} else
			return false;
		return true;
	}

	public BigDecimal getRangeMin() {
		return rangeMin;
	}

	public BigDecimal getRangeMax() {
		return rangeMax;
	}

	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		// The item id is passed as a string key along with the bounds, either of which may be
		// null.
		cond.withNumberRange(String.valueOf(this.getItemId()), this.getRangeMin(), this.getRangeMax());
	}
}
