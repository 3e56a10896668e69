/*
 * Filters smart-cabinet records by a date form item, both as an SQL fragment for the database and
 * as an in-memory test on loaded records. find hands unordered searches to a finder built by
 * DateDataDAO, and for ordered searches builds its own PARAM1 range and ORDER BY clauses for
 * simpleFind. matches applies the from/to bounds to a record's DateData after adjusting the value
 * by its display mode. The static getTimeOnlyDataFinder helpers turn a time-of-day range into one
 * finder, or into an OR of two finders when the range passes midnight. setQueryCondition passes
 * the same bounds to a document query.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.calendar.CalendarUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.dao.DateDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;

/**
 * 日付絞込みクラス
 *
 */
public class DateDataFinder extends AbstractDateFinder {

	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecId, Long toRecId, DelFlag delFlag) throws SmartCabinetException {
		// Without a sort order no ORDER BY is needed, so the search goes to the DAO's finder,
		// built from this item's ids, the cabinet, the from/to bounds and the delete flag.
		if(order == null){
			return DateDataDAO.singleton.createFormItemFinder(
				getItemId(), getDefId(), getSmartCabinet(), from, to, delFlag
			).find(
				account, db, fromRecId, toRecId, delFlag
			);
		}

		try {
			QueryRunner q = null;
			// A null session still gets a runner, one created without a DatabaseSession.
			if (db != null) {
				q = new DatabaseSessionQueryRunner(db);
			} else {
				q = new DatabaseSessionQueryRunner();
			}

			//SQL組立
			ArrayList<Object> binds = new ArrayList<Object>();
			// Each fragment below begins with AND, and binds receives one value per placeholder in
			// the order the placeholders are appended.
			StringBuilder sqlbuf = new StringBuilder();

			// rangeMax is an exclusive upper bound; rangeMin is inclusive and goes through
			// DateItem.adjustMinSearchRange before binding.
			if(rangeMax != null){
				sqlbuf.append(" AND PARAM1<? ");
				binds.add(rangeMax);
			}
			if(rangeMin != null){
				sqlbuf.append(" AND PARAM1>=? ");
				binds.add(DateItem.adjustMinSearchRange(rangeMin));
			}
			//値が文字列"null","NULL"である場合、検索対象から除外
			sqlbuf.append(" AND PARAM1!='null'  AND PARAM1!='NULL' ");

			if(order != null){
				// false sorts PARAM1 ascending and true descending; rows with equal PARAM1 come
				// newest UPD_DATE first.
				if(!order){
					sqlbuf.append(" ORDER BY PARAM1, UPD_DATE DESC");
				}else{
					sqlbuf.append(" ORDER BY PARAM1 DESC, UPD_DATE DESC");
				}
			}
			return simpleFind(q, 4, sqlbuf.toString(), binds,fromRecId,toRecId, delFlag);

		} catch (SQLException e) {
			throw new SmartCabinetException(e);
		}

	}

	@Override
	public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
		// Anything other than DateData, null included, falls through to the final return false.
		FormItemData data = record.getData(getItemId());

		if(data instanceof DateData){
			Date value = ((DateData) data).getDateValue();
			if(value == null){
				return false;
			}
			DateData dateData = (DateData) data;
			int displayMode = dateData.getDisplayMode();
			// Display mode 4 only rewrites the value when from and the value fall on different
			// days in the request's time zone and locale; it then compares the result of
			// setYmdOnly(value, from) instead.
			if(displayMode == 4
					&& (!isSameDay(from, value))){
				//日付のみ比較の場合
				value = setYmdOnly(value, from);
			} else if (displayMode == 1
					|| displayMode == 2) {
				// yyyy-MM-dd 形式に変換
				String pattern = null;
				if (displayMode == 1) {
					pattern = "yyyy-MM";
				} else {
					pattern = "yyyy-MM-dd";
				}
				// Modes 1 and 2 re-parse the item's CSV export text with a month or day pattern in
				// GMT, so value keeps only the parsed year and month (or year, month and day) at
				// midnight GMT; text that fails to parse is a non-match.
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setTimeZone(DateUtil.GMT);
				try {
					value = format.parse(dateData.toCSVExportString());
				} catch (ParseException e) {
					return false;
				}
			}
			// A match needs from <= value < to: Date.compareTo returns -1, 0 or 1, so with to at
			// 10:00 a value of 10:00 gives 0 and is rejected, and from.compareTo(value) == 1
			// rejects values before from; a null bound is not checked.
			if(to != null){
				if(to.compareTo(value) < 1){
					return false;
				}
			}
			if(from != null){
				if(from.compareTo(value) == 1){
					return false;
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Builds calendars for both dates in the request's time zone and locale, lets
	 * CalendarUtil.setYmdOnly adjust target's calendar using source's, and returns the adjusted
	 * time.
	 */
	private Date setYmdOnly(Date target, Date source) {
		TimeZone tz = SessionValidator.getRequestTimeZone();
		Locale locale = SessionValidator.getRequestLocale();

		Calendar destCal = CalendarUtil.getInstance(target, tz, locale);
		Calendar refCal = CalendarUtil.getInstance(source, tz, locale);

		CalendarUtil.setYmdOnly(destCal, refCal);

		return destCal.getTime();
	}

	/**
	 * The day comparison uses the request's time zone and locale, not the JVM default.
	 */
	private boolean isSameDay(Date date1, Date date2) {
		TimeZone tz = SessionValidator.getRequestTimeZone();
		Locale locale = SessionValidator.getRequestLocale();

		Calendar cal1 = CalendarUtil.getInstance(date1, tz, locale);
		Calendar cal2 = CalendarUtil.getInstance(date2, tz, locale);

		return CalendarUtil.isSameDay(cal1, cal2);
	}

	/**
	 * 時間のみの日付項目検索条件を動的に作成する共通処理
	 *
	 * @param formItemFinder FormItemFinder
	 * @param item DateItem
	 * @param cabinet SmartCabinet
	 * @param start Date 検索開始日時
	 * @param end Date 検索終了日時
	 * @return FormItemFinderCondition
	 * @throws SmartCabinetException
	 */
	public static FormItemFinderCondition getTimeOnlyDataFinder(
			FormItemFinder formItemFinder, DateItem item,
			SmartCabinet cabinet, Date start, Date end) throws SmartCabinetException {
		DateDataFinder workerA, workerB;

		DateDataDAO dateDataDAO = DateDataDAO.singleton;

		// Both bounds are normalized by the DAO for this item before they are compared; either may
		// be null.
		start = dateDataDAO.normalizeTimeOnlyDate(item, start);
		end = dateDataDAO.normalizeTimeOnlyDate(item, end);

		// start later than end means the range passes midnight, e.g. 22:00 to 02:00: min is
		// today's midnight in the request time zone normalized like the bounds, max is 24 hours
		// later, and the result is an OR of min..end (00:00 to 02:00) and start..max (22:00 to
		// 24:00).
		if (start != null && end != null && start.getTime() > end.getTime()) {
			SessionValidator.getRequestAccount();
			Calendar cal = Calendar.getInstance(SessionValidator.getRequestTimeZone());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Date min = dateDataDAO.normalizeTimeOnlyDate(item, cal.getTime());

			cal.setTime(min);
			cal.add(Calendar.HOUR_OF_DAY, 24);
			Date max = cal.getTime();

			workerA = (DateDataFinder)formItemFinder.createWorker(item, cabinet);
			workerB = (DateDataFinder)formItemFinder.createWorker(item, cabinet);
			workerA.setRange(min, end);
			workerB.setRange(start, max);
			FormItemFinderCriteria crit = new FormItemFinderCriteriaImpl("OR");
			crit.addCondition(workerA);
			crit.addCondition(workerB);

			return crit;
		} else {
			// A null bound, or start not after end, keeps a single finder over start..end.
			DateDataFinder worker = (DateDataFinder)formItemFinder.createWorker(item, cabinet);
			worker.setRange(start, end);
			return worker;
		}
	}

	/**
	 * Same midnight split as the overload above, but here the two OR finders come from the item,
	 * and the single-range case reuses the given worker.
	 */
	public static FormItemFinderCondition getTimeOnlyDataFinder(
			AbstractDateFinder worker, DateItem item,
			SmartCabinet cabinet, Date start, Date end) throws SmartCabinetException {
		DateDataFinder workerA, workerB;

		DateDataDAO dateDataDAO = DateDataDAO.singleton;

		start = dateDataDAO.normalizeTimeOnlyDate(item, start);
		end = dateDataDAO.normalizeTimeOnlyDate(item, end);

		if (start != null && end != null && start.getTime() > end.getTime()) {
			SessionValidator.getRequestAccount();
			Calendar cal = Calendar.getInstance(SessionValidator.getRequestTimeZone());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Date min = dateDataDAO.normalizeTimeOnlyDate(item, cal.getTime());

			cal.setTime(min);
			cal.add(Calendar.HOUR_OF_DAY, 24);
			Date max = cal.getTime();

			// The given worker is set to min..end, but the returned OR criteria is built from two
			// new finders made by item.createFormItemFinder and cast to DateDataFinder.
			worker.setRange(min, end);
			workerA = (DateDataFinder)item.createFormItemFinder();
			workerB = (DateDataFinder)item.createFormItemFinder();
			workerA.setRange(min, end);
			workerB.setRange(start, max);
			FormItemFinderCriteria crit = new FormItemFinderCriteriaImpl("OR");
			crit.addCondition(workerA);
			crit.addCondition(workerB);

			return crit;
		} else {
			worker.setRange(start, end);
			return worker;
		}
	}

	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		// The item id is passed as a string key along with the from and to bounds.
		cond.withDateRange(
			String.valueOf(getItemId()), from, to);
	}
}
