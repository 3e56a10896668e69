/*
 * Stores the interfaces of a single binder in three places: a main row in TBL_BRD_INTERFACE, one
 * row per allowed account in TBL_BRD_INTERFACE_AUTHORITY, and the details as a JSON file named
 * from the lowercased key in the binder's base directory. Each public method opens its own
 * database session, passes a query runner to a private overload, and closes the session in
 * finally. Insert, update and delete also run in a transaction that is rolled back on
 * SQLException. The details file is written or deleted directly on disk, so a database rollback
 * leaves it unchanged.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InterfaceDAO {

	private static final Log log = LogFactory.getLog(InterfaceDAO.class);

	/**
	 * The order here must match the order of binds built in insertInterface, because the
	 * placeholders are generated by position.
	 */
	private static final String[] TBL_BRD_INTERFACE_COLUMNS = {
		"BINDER_ID",
		"INTERFACE_KEY",
		"NAME",
		"ID",
		"OPEN_FLAG",
		"UPD_ACCOUNT",
		"UPD_DATE",
		"REG_ACCOUNT",
		"REG_DATE",
		"DEL_FLAG"
	};

	private static final String[] TBL_BRD_INTERFACE_AUTHORITY_COLUMNS = {
		"BINDER_ID",
		"INTERFACE_KEY",
		"ACCOUNT_ID"
	};

	/**
	 * Fixed per DAO instance; it scopes the selects, the where clauses of update and delete, and
	 * the directory used for details files.
	 */
	private final long binderId;

	public InterfaceDAO(long binderId) {
		this.binderId = binderId;

	}

	/**
	 * Does nothing while Master is disabled. The schema check runs unless the system property
	 * holds something other than true, compared ignoring case; for example, false skips it.
	 */
	public static void init() throws SQLException, InterruptedException {
		if (!Master.isEnabled()) {
			return;
		}
		if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
			checkDatabaseSchema();
		} else {
			if (log.isInfoEnabled()) {
				log.info("skip Interface database schema check on startup");
			}
		}
	}

	private static void checkDatabaseSchema() throws SQLException, InterruptedException {
		TableDefinition tbl = new TableDefinition("TBL_BRD_INTERFACE");
		tbl.addColumn("BINDER_ID", "NUMBER(18)", false, 0);
		tbl.addColumn("INTERFACE_KEY", "VARCHAR2(30)", false);
		tbl.addColumn("NAME", "VARCHAR2(255)", false);
		tbl.addColumn("ID", "NUMBER(3)", false, 0);
		tbl.addColumn("OPEN_FLAG", "NUMBER(1)", false, 0);
		tbl.addCommonColumns();
		// Together with the unique index below, both the key and the numeric ID must be unique
		// within a binder.
		tbl.setPrimaryKey("BINDER_ID", "INTERFACE_KEY");
		TableUtils.requireTable(tbl);
		TableUtils.requireUniqueIndex(tbl, "IDX_BRD_INTERFACE_1", "BINDER_ID", "ID");

		tbl = new TableDefinition("TBL_BRD_INTERFACE_AUTHORITY");
		tbl.addColumn("BINDER_ID", "NUMBER(18)", false, 0);
		tbl.addColumn("INTERFACE_KEY", "VARCHAR2(30)", false);
		// Account ids are stored as text here but are read back as integers in
		// loadInterfaceRestricted.
		tbl.addColumn("ACCOUNT_ID", "VARCHAR2(255)", false);
		tbl.setPrimaryKey("BINDER_ID", "INTERFACE_KEY", "ACCOUNT_ID");
		TableUtils.requireTable(tbl);
	}

	public List<Interface> loadInterfaces() throws SQLException, IOException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			return loadInterfaces(q);
		} finally {
			db.close();
		}

	}

	private List<Interface> loadInterfaces(DatabaseSessionQueryRunner q) throws SQLException, IOException {
		List<String> columns = Lists.newArrayList();
		// Each column is aliased before the bean list handler maps rows onto Interface;
		// INTERFACE_KEY is aliased to KEY_ rather than its own name.
		columns.add("BINDER_ID BINDER_ID");
		columns.add("INTERFACE_KEY KEY_");
		columns.add("NAME NAME");
		columns.add("ID ID");
		columns.add("OPEN_FLAG OPEN_FLAG");
		columns.add("UPD_ACCOUNT UPD_ACCOUNT");
		columns.add("UPD_DATE UPD_DATE");
		columns.add("REG_ACCOUNT REG_ACCOUNT");
		columns.add("REG_DATE REG_DATE");
		columns.add("DEL_FLAG DEL_FLAG");

		StringBuilder sb = new StringBuilder();
		// Rows with a nonzero DEL_FLAG are excluded, and results come back ordered by ID.
		sb.append(String.format(
				"select %s from TBL_BRD_INTERFACE where BINDER_ID=? and DEL_FLAG=0 order by ID",
				StringUtils.join(columns, ',')));
		List<Interface> interfaces = q.query(sb.toString(),
				new ImprovedBeanListHandler<Interface>(Interface.class), binderId);
		// Each interface found then costs one more authority query and one details file read.
		if (!interfaces.isEmpty()) {
			loadInterfaceRestricteds(q, interfaces);
			loadInterfaceDetails(interfaces);
		}
		return interfaces;
	}

	private void loadInterfaceRestricteds(DatabaseSessionQueryRunner q, List<Interface> interfaces)
			throws SQLException {
		for (Interface intf : interfaces) {
			loadInterfaceRestricted(q, intf);
		}
	}

	private void loadInterfaceDetails(List<Interface> interfaces) throws IOException {
		for (Interface intf : interfaces) {
			loadInterfaceDetails(intf);
		}
	}

	public Interface loadInterface(String key) throws SQLException, IOException {
		// Returns null when Master is disabled, and also when no live row matches the key.
		if (Master.isEnabled() == false) {
			return null;
		}
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			return loadInterface(q, key);
		} finally {
			db.close();
		}
	}

	private Interface loadInterface(DatabaseSessionQueryRunner q, String key) throws SQLException,
			IOException {
		List<String> columns = Lists.newArrayList();
		columns.add("BINDER_ID BINDER_ID");
		columns.add("INTERFACE_KEY KEY_");
		columns.add("NAME NAME");
		columns.add("ID ID");
		columns.add("OPEN_FLAG OPEN_FLAG");
		columns.add("UPD_ACCOUNT UPD_ACCOUNT");
		columns.add("UPD_DATE UPD_DATE");
		columns.add("REG_ACCOUNT REG_ACCOUNT");
		columns.add("REG_DATE REG_DATE");
		columns.add("DEL_FLAG DEL_FLAG");

		StringBuilder sb = new StringBuilder();
		sb.append(
				String.format(
						"select %s from TBL_BRD_INTERFACE where BINDER_ID=? and INTERFACE_KEY=? and DEL_FLAG=0",
						StringUtils.join(columns, ',')));
		Interface intf = (Interface) q.query(
				sb.toString(),
				new ImprovedBeanHandler(Interface.class),
				binderId, key);
		if (intf != null) {
			loadInterfaceRestricted(q, intf);
			loadInterfaceDetails(intf);
		}
		return intf;
	}

	private void loadInterfaceRestricted(DatabaseSessionQueryRunner q, Interface intf) throws SQLException {
		List<Integer> restricted = q
				.query("select ACCOUNT_ID from TBL_BRD_INTERFACE_AUTHORITY where BINDER_ID=? and INTERFACE_KEY=?",
						ImprovedScalarListHandler.integerListHandler, binderId, intf.getKey());
		// Always sets an array, empty when there are no authority rows, so a loaded interface
		// never has a null restricted.
		intf.setRestricted(Ints.toArray(restricted));
	}

	private void loadInterfaceDetails(Interface intf) throws IOException {
		File iFile = getInterfaceDetailsFile(intf.getKey());
		// When there is no file, details stay null, and a later update with null details deletes
		// any file under the original key.
		if (iFile.exists()) {
			InterfaceDetails details = InterfaceDetails.fromJSON(JSONObject.fromString(
					Files.toString(iFile, Charsets.UTF_8)));
			intf.setDetails(details);
		}
	}

	private File getInterfaceDetailsFile(String key) {
		Binder binder = BRD.getBinderDAO().findById(binderId);
		File dir = new File(Application.getHibikiApplication().getDataDirectory(), binder.getBaseDirectory());
		// For example, key Ab maps to intf_ab.json, so keys that differ only in case share one
		// file; a null key becomes intf_null.json.
		String fileName = String.format("intf_%s.json", StringUtils.lowerCase(key));
		// A key holding a path separator is rejected: key a/b gives intf_a/b.json, whose last
		// element is b.json, so the two names differ.
		if (!fileName.equals(new File(fileName).getName())) {
			throw new IllegalArgumentException("Invalid interface key: " + key);
		}
		return new File(dir, fileName);
	}

	public void insertInterface(Interface intf, Account account) throws SQLException, IOException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// One timestamp serves as both the registration date and the update date.
			insertInterface(q, intf, account, new Date());
			db.commit();
		} catch (SQLException e) {
			// Only SQLException triggers this rollback; an IOException from writing the details
			// file goes straight to the finally block.
			db.rollback();
			log.error("Failed to insert interface into the database", e);
			throw e;
		} finally {
			db.close();
		}
	}

	private void insertInterface(DatabaseSessionQueryRunner q, Interface intf, Account account, Date date)
			throws SQLException, IOException {
		String sql1 = String.format(
				"insert into TBL_BRD_INTERFACE (%s) values (%s)",
				StringUtils.join(TBL_BRD_INTERFACE_COLUMNS, ','),
				StringUtils.repeat("?", ",", TBL_BRD_INTERFACE_COLUMNS.length));
		String dateString = DateUtil.serializeDate(date);
		List<Object> binds = Lists.newArrayList();
		// The row takes binderId from the Interface itself, while the details file location uses
		// the DAO's own binderId.
		binds.add(intf.getBinderId());
		binds.add(intf.getKey());
		binds.add(intf.getName());
		binds.add(intf.getId());
		binds.add(intf.getOpenFlag());
		// The same account and date fill both the update and registration columns, and DEL_FLAG
		// starts at 0.
		binds.add(account.getId());
		binds.add(dateString);
		binds.add(account.getId());
		binds.add(dateString);
		binds.add(0);
		q.update(sql1, binds.toArray());
		insertInterfaceAuthority(q, intf);
		InterfaceDetails details = intf.getDetails();
		if (details != null) {
			File iFile = getInterfaceDetailsFile(intf.getKey());
			Files.write(details.toJSON().toString(), iFile, Charsets.UTF_8);
		}
	}

	public int nextInterfaceId(long binderId) throws SQLException, IOException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// Returns one more than the highest ID in the given binder; a highest ID of 4 gives 5.
			// The parameter, not the field, selects the binder.
			return q.query(
					"select max(id) from TBL_BRD_INTERFACE where BINDER_ID=?",
					ImprovedScalarHandler.integerHandler,
					binderId).intValue() + 1;
		} catch (SQLException e) {
			log.error("Failed to insert interface into the database", e);
			throw e;
		} finally {
			db.close();
		}
	}

	private static void insertInterfaceAuthority(DatabaseSessionQueryRunner q, Interface intf) throws SQLException {
		String sql = String.format(
				"insert into TBL_BRD_INTERFACE_AUTHORITY (%s) values (%s)",
				StringUtils.join(TBL_BRD_INTERFACE_AUTHORITY_COLUMNS, ','),
				StringUtils.repeat("?", ",", TBL_BRD_INTERFACE_AUTHORITY_COLUMNS.length));
		int[] restricted = intf.getRestricted();
		// A null or empty list inserts nothing. A repeated account id would clash with the
		// three-column primary key and fail the batch with SQLException.
		if (restricted == null || restricted.length == 0) {
			return;
		}

		// Builds one parameter row per account id, in the column order of
		// TBL_BRD_INTERFACE_AUTHORITY_COLUMNS, and sends all rows as one batch.
		Object[][] params = new Object[restricted.length][];
		int i = 0;
		for (int accountId : restricted) {
			Object[] param = new Object[3];
			param[0] = intf.getBinderId();
			param[1] = intf.getKey();
			param[2] = accountId;
			params[i] = param;
			i++;
		}
		q.batch(sql, params);
	}

	public void updateInterface(Interface intf, String origKey, Account account) throws SQLException, IOException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			updateInterface(q, origKey, intf, account, new Date());
			db.commit();
		} catch (SQLException e) {
			db.rollback();
			log.error("Failed to update intferface " + intf.getBinderId() + ", " + origKey, e);
			throw e;
		} finally {
			db.close();
		}
	}

	private void updateInterface(DatabaseSessionQueryRunner q, String origKey, Interface intf, Account account,
			Date date) throws SQLException, IOException {
		List<String> sets = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		List<String> wheres = Lists.newArrayList();
		sets.add("INTERFACE_KEY=?");
		binds.add(intf.getKey());
		sets.add("NAME=?");
		binds.add(intf.getName());
		// ID is only updated when the new or original key starts with "999"
		if (StringUtils.startsWith(intf.getKey(), "999") || StringUtils.startsWith(origKey, "999")) {
			sets.add("ID=?");
			binds.add(intf.getId());
		}
		sets.add("OPEN_FLAG=?");
		binds.add(intf.getOpenFlag());
		sets.add("UPD_ACCOUNT=?");
		binds.add(account.getId());
		sets.add("UPD_DATE=?");
		binds.add(DateUtil.serializeDate(date));
		// The row is found by the DAO's binderId and the original key, so the key itself can be
		// renamed in the same statement.
		wheres.add("BINDER_ID=?");
		binds.add(binderId);
		wheres.add("INTERFACE_KEY=?");
		binds.add(origKey);
		String sql = String.format("update TBL_BRD_INTERFACE set %s where %s",
				StringUtils.join(sets, ','),
				StringUtils.join(wheres, " and "));
		q.update(sql, binds.toArray());
		// Authority rows are deleted under the original key and reinserted under the new one,
		// which moves them along when the key is renamed.
		deleteInterfaceAuthority(q, origKey);
		insertInterfaceAuthority(q, intf);
		InterfaceDetails details = intf.getDetails();
		if (details != null) {
			// save interface details
			File iFile = getInterfaceDetailsFile(intf.getKey());
			Files.write(details.toJSON().toString(), iFile, Charsets.UTF_8);
			// remove original details, when key was changed
			if (!StringUtils.equalsIgnoreCase(intf.getKey(), origKey)) {
				File tFile = getInterfaceDetailsFile(origKey);
				tFile.delete();
			}
		} else {
			// remove interface details
			File tFile = getInterfaceDetailsFile(origKey);
			if (tFile.exists()) {
				tFile.delete();
			}
		}
	}

	private void deleteInterfaceAuthority(DatabaseSessionQueryRunner q, String key) throws SQLException {
		q.update(
				"delete from TBL_BRD_INTERFACE_AUTHORITY where BINDER_ID=? and INTERFACE_KEY=?",
				binderId, key);
	}

	/**
	 * Returns null on success; on failure the transaction is rolled back and the SQLException is
	 * rethrown.
	 */
	public String deleteInterface(String key) throws SQLException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			deleteInterface(q, key);
			db.commit();
			return null;
		} catch (SQLException e) {
			db.rollback();
			log.error("Failed to delete interface " + binderId + ", " + key, e);
			throw e;
		} finally {
			db.close();
		}
	}

	private void deleteInterface(DatabaseSessionQueryRunner q, String key) throws SQLException {
		// The row is removed outright rather than marked through DEL_FLAG, and its authority rows
		// are deleted in the same transaction.
		q.update(
				"delete from TBL_BRD_INTERFACE where BINDER_ID=? and INTERFACE_KEY=?",
				binderId, key);
		deleteInterfaceAuthority(q, key);
		File iFile = getInterfaceDetailsFile(key);
		if (iFile.exists()) {
			iFile.delete();
		}
	}

}
