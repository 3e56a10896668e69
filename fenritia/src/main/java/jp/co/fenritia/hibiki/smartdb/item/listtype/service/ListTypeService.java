/*
 * Loads the list-type data stored for one item of a binder's form. load walks from the binder to
 * its smart cabinet's form, finds the item by id, creates an empty data object from a new
 * ListTypeItem, and has the shared DAO fill it through a query runner on the caller's database
 * session. Failures are logged rather than thrown.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype.service;

import java.sql.SQLException;

import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListTypeDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListTypeService {

	private static Log log = LogFactory.getLog(ListTypeService.class);

	/**
	 * One DAO instance, taken from ListTypeDAO.singleton, serves every call on this service.
	 */
	private ListTypeDAO dao = ListTypeDAO.singleton;

	/**
	 * Returns null when the binder cannot be loaded or has no form; otherwise returns a data
	 * object, even when the SQL load fails.
	 */
	public ListTypeData load(DatabaseSession db, long binderId, long recordId, int itemId, Account account) {
		Binder binder = null;
		SmartForm form = null;
		
		try {
			binder = BRD.getBinderFactory().loadBinder(binderId);
			form = binder.getSmartCabinet().getForm();
		} catch (BinderException e1) {
			// The failure is only logged, so form stays null and the method falls through to
			// return null.
			log.error(null, e1);
		}
		
		if (form != null) {
			FormItem item = form.findItem(itemId);
			
			// The cast throws ClassCastException if createNewDataObject yields anything other than
			// a ListTypeData.
			ListTypeData data = (ListTypeData) new ListTypeItem().createNewDataObject();
			try {
				dao.load(data, item, new DatabaseSessionQueryRunner(db), null, account);
			} catch (SQLException ex) {
				// The object is still returned after a logged SQL error, so callers cannot tell a
				// failed load from empty data.
				log.error(null, ex);
			}
			return data;
		}
		return null;
	}

	public void addEmptyRow(ListTypeData data, Account account) {
	}

	public void deleteOneRow(ListTypeData data, int row, Account account) {
	}

	public boolean canDeleteIt(ListTypeData data, int row, Account account) {
		return false;
	}

	public boolean canEditIt(ListTypeData data, int row, Account account) {
		return false;
	}

	public int listTypeItemization(SmartForm form, SimpleLayoutBlock page) {
		return 0;
	}

	public void unListTypeItemization(SmartForm form, SimpleLayoutBlock page) {
	}
}
