/*
 * Writes pickup rows of type 0 into TBL_BRD_BINDER_PICKUP, one per distinct binder id in the list,
 * all under the login account's ACCOUNT_ID. One prepared statement is reused. The seven fixed
 * columns are bound once, and only BINDER_ID and SORT change for each row, which is executed on
 * its own.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashSet;

import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FavoriteDAO extends _BRDDAO {
	private static Log log = LogFactory.getLog(FavoriteDAO.class);

	// ピックアップ種別
	private static final int PICKUP_TYPE = 0;
	
	public void insert(DatabaseSession db,Account loginAccount, Account requestedAccount,
			BinderList list) {
		
		String current = DateUtil.serializeDate(new Date());
		
		// REG_ACCOUNT and UPD_ACCOUNT both take the requested account's id, or 0 when none is
		// given.
		int updAccount = 0;
		if (requestedAccount != null) {
			updAccount = requestedAccount.getId();
		}
		else {
			updAccount = 0;
		}
		
		Connection conn = null;
		PreparedStatement st = null;
		String sql = "INSERT INTO TBL_BRD_BINDER_PICKUP "
			+ "(PICKUP_TYPE,ACCOUNT_ID,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG,BINDER_ID,SORT) "
			+ "VALUES (?,?,?,?,?,?,?,?,?)";
		int idx = 1;

		try {
			conn = db.getConnection();
			st = conn.prepareStatement(sql);
			st.setInt(idx++, PICKUP_TYPE);
			st.setInt(idx++, loginAccount.getId());
			st.setInt(idx++, updAccount);
			st.setString(idx++, current);
			st.setInt(idx++, updAccount);
			st.setString(idx++, current);
			st.setInt(idx++, 0);
			int sort = 0;
			// Copying into a HashSet drops duplicate ids, so each binder is inserted once, but
			// SORT then follows the set's iteration order rather than the list order.
			HashSet<Long> ids = new HashSet<Long>();
			ids.addAll(list.getIdList());
			for (Long id : ids) {
				// idx stays at 8 after the fixed bindings, so each row rebinds only parameters 8
				// and 9; three ids get SORT 0, 1 and 2 in turn.
				int idx2 = idx;
				st.setLong(idx2++, id);
				st.setInt(idx2++, sort++);
				st.executeUpdate();
			}
		} catch (Exception e) {
			log.error(null, e);
			throw new DAOException(e);
		} finally {
			st = safe_close(st);
			conn = null;
		}
	}
}
