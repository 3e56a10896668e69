/*
 * Times each call to this query overload as a DAProf child entry named by the SQL text, so a
 * statement's cost shows up under the caller's profiler.
 */
package jp.co.fenritia.hibiki.imp.app;

import java.sql.SQLException;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * query 時に DAProf による計測を行うようにした QueryRunner。
 */
class DAProfQueryRunner extends DatabaseSessionQueryRunner {

	private final DAProf prof;
	public DAProfQueryRunner(DAProf prof) {
		this.prof = prof;
	}

	@Override
	public <T> T query(String sql, Object[] params, ResultSetHandler<T> rsh) throws SQLException {
        DAProf p = prof.child(sql);
        p.start();
        try {
            // Delegates to the parent's overload with handler and params in swapped order; finish
            // is in finally so the entry closes even when the query throws.
            return super.query(sql, rsh, params);            
        } finally {
            p.finish();
        }
    }
}
