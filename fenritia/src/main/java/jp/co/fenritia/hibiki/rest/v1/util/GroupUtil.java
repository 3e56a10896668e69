/*
 * Loads group rows from the database, choosing the source by whether the account manager reports
 * Alice enabled. When it is, rows come from the SYN_HBK_ACCOUNT table, filtered on its TYPE
 * column. Otherwise they come from the IS_GROUP table, through a session this class opens and
 * closes itself. Results come back as a list of Group beans, which is empty when no rows match.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.rest.v1.bean.Group;
import jp.co.fenritia.insuite.common.account.insuite.AliceDAO;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;

public class GroupUtil {

	public static List<Group> selectGroups() throws Exception {
		return find();
	}

	public static Group selectGroup()
		throws Exception {
		return null;
	}

	private static List<Group> find() throws SQLException {
		// The cast throws ClassCastException unless the running application is a
		// HibikiApplicationImpl.
		final InsuiteAccountManager iam = ((HibikiApplicationImpl) Application.getHibikiApplication()).findInsuiteAccountManager();
		if (iam.isAliceEnabled()) {
			// The single placeholder is bound to 1 in the query call below, so only rows whose
			// TYPE is greater than 1 are read.
			String sql = String.format("select %s from SYN_HBK_ACCOUNT where TYPE>?", Joiner.on(',').join(AliceDAO.HBK_ACCOUNT_COLUMNS));
			return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<List<Group>>() {
				@Override
				public List<Group> handle(ResultSet rs) throws SQLException {
					List<Group> results = Lists.newArrayList();
					while (rs.next()) {
						results.add(new Group(AliceDAO.createInsuiteAccountInstance(rs, iam)));
					}
					return results;
				}
			}, 1);
		} else {
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession("isdb");
				StringBuilder sql = new StringBuilder();
				// The aliases ID and PARENT_ID rename the columns so the bean handler can match
				// them to Group properties by name.
				sql.append("SELECT GID AS ID,PARENT AS PARENT_ID, TYPE, NAME FROM IS_GROUP ");
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
				final List<Group> list = q.query(sql.toString(), new BeanListHandler<Group>(Group.class));
				return list;
			} finally {
				// Closing in finally releases the session even when the query throws.
				if (db != null) {
					db.close();
				}
			}
		}
	}
}
