package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the binder DAOs. The safe_close helpers close a resource if it is not null, log and
 * swallow a close failure, and return null so that callers write x = safe_close(x).
 */
public abstract class _BRDDAO {

	private static final Log log = LogFactory.getLog(_BRDDAO.class);

	protected static DatabaseSession safe_close(DatabaseSession db) {
		if (db != null) {
			db.close();
		}
		return null;
	}

	protected static PreparedStatement safe_close(PreparedStatement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				log.warn("failed to close statement", e);
			}
		}
		return null;
	}

	protected static ResultSet safe_close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.warn("failed to close result set", e);
			}
		}
		return null;
	}
}
