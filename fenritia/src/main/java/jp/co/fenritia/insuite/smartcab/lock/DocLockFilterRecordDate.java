/*
 * Builds the search condition that narrows cabinet documents by lock date, under the key
 * "lockDate", shown with date and time down to seconds. Both finder methods open a database
 * session and ask the document list cache whether the cabinet has a search table. If it does, they
 * return a cache finder over its LOCK_DATE column; if not, they return a filter from DocLockDAO.
 * The session is closed on every path, and an exception becomes an impossible condition.
 */
package jp.co.fenritia.insuite.smartcab.lock;

import java.util.Date;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_DateFinder;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.AbstractDateFinder;
import jp.co.fenritia.insuite.smartcab.impl.DateFinder;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.filter.AbstractFilterRecordDate;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

public class DocLockFilterRecordDate extends AbstractFilterRecordDate {

	private static Log log = LogFactory.getLog(DocLockFilterRecordDate.class);

	public static final String KEY = "lockDate";

	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(FormItemFinder formItemFinder, Session session, SmartCabinet cabinet) {
		// The from/to range comes from the superclass worker, and the cast sits outside the try
		// block, so a result that is not a DateFinder throws ClassCastException instead of
		// becoming IMPOSSIBLE.
		DateFinder dateFinder = (DateFinder) super.getFormItemFinderWorkers(formItemFinder, session, cabinet);

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			// A non-null table name selects the cache path. A null name falls back to the lock
			// DAO, which gets only the range, with its two other criteria left null.
			if(DocumentListCache.getDocTableNameForSearch(db, cabinet) != null) {
				DLC_DateFinder worker = new DLC_DateFinder(cabinet, "LOCK_DATE");
				worker.setRange(dateFinder.getFromDate(), dateFinder.getToDate());
				return worker;
			}
			return DocLockDAO.singleton.getFormItemFilter(cabinet, null, null, dateFinder.getFromDate(), dateFinder.getToDate());
		}
		catch(Exception e) {
			log.error("failed to create LockFilter", e);
			return FormItemFinderCondition.IMPOSSIBLE;
		}
		finally {
			db.close();
		}
	}

	/**
	 * Makes the same choice as above, but takes the range directly instead of reading it from the
	 * form worker.
	 */
	public FormItemFinderCondition getFormItemFinderWorkers(SmartCabinet cabinet, Date from, Date to) {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			if(DocumentListCache.getDocTableNameForSearch(db, cabinet) != null) {
				DLC_DateFinder worker = new DLC_DateFinder(cabinet, "LOCK_DATE");
				worker.setRange(from, to);
				return worker;
			}
			return DocLockDAO.singleton.getFormItemFilter(cabinet, null, null, from, to);
		}
		catch(Exception e) {
			log.error("failed to create LockFilter", e);
			return FormItemFinderCondition.IMPOSSIBLE;
		}
		finally {
			db.close();
		}
	}

	public DocLockFilterRecordDate(SmartCabinet cabinet) {
		super(cabinet);
		try {
			// A failure to set the key is only logged, and construction still completes.
			setKey(KEY);
		} catch (SmartCabinetException e) {
			log.error(e);
		}
	}

	/**
	 * Finderワーカークラスを生成する。
	 */
	protected AbstractDateFinder getFinderWorker(FormItemFinder formItemFinder, SmartCabinet cabinet) {
		return new DateFinder(cabinet, null);
	}

	@Override
	public int getDisplayMode() {
		return DateItem.MODE_YMDHMS;
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param, ActionMessages messages, boolean required) {
		return super.parseHttpParameters(param, messages, required);
	}
}
