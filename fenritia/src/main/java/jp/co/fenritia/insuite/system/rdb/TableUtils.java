/*
 * Keeps the application's tables in line with TableDefinition objects: it creates missing tables,
 * adds missing columns and indices, and checks, lists, drops or renames tables, keys and indices.
 * Most public methods borrow a pooled connection through withConnection and run a Work on it.
 * mapType rewrites column types for the database before columnDDL builds the DDL. Metadata
 * look-ups pass through actualName and schema so that names match how each database stores them.
 * Only requireTable and createTable take schemaLock; the index and drop methods run without it.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.system.rdb.TableDefinition.Column;
import jp.co.fenritia.insuite.system.rdb.TableDefinition.IndexDefinition;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates and inspects the tables of the application's database. Table definitions carry Oracle
 * column types; on MySQL/MariaDB they are mapped to the nearest native types.
 */
public class TableUtils {

	private static final Log log = LogFactory.getLog(TableUtils.class);

	/** Longer VARCHAR2 columns become TEXT on MySQL, to stay within its row size limit. */
	private static final int MYSQL_MAX_VARCHAR = 2000;

	/** Key prefix used when a TEXT or BLOB column is indexed on MySQL. */
	private static final int MYSQL_INDEX_PREFIX = 255;

	/**
	 * Splits a type into name, size, optional scale and trailing text. For example, "VARCHAR2(100
	 * CHAR) NOT NULL" gives VARCHAR2, 100, no scale and "NOT NULL", and "NUMBER(10,2)" gives
	 * NUMBER, 10, 2. The BYTE or CHAR length unit is dropped.
	 */
	private static final Pattern TYPE = Pattern.compile(
			"(\\w+)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(-?\\d+)\\s*)?(?:BYTE|CHAR)?\\s*\\))?\\s*(.*)",
			Pattern.CASE_INSENSITIVE);

	/** Schema changes of this server run one at a time. */
	private static final ReentrantLock schemaLock = new ReentrantLock();

	/**
	 * One unit of work run on a single borrowed connection; its result is passed back out through
	 * withConnection.
	 */
	private interface Work<T> {
		T run(Connection conn) throws SQLException;
	}

	/**
	 * try-with-resources closes the connection, returning it to the pool, even when the work
	 * throws.
	 */
	private static <T> T withConnection(String dataSource, Work<T> work) throws SQLException {
		try (Connection conn = ConnectionPool.get(dataSource).getConnection()) {
			return work.run(conn);
		}
	}

	private static String product(Connection conn) throws SQLException {
		return conn.getMetaData().getDatabaseProductName();
	}

	private static void execute(Connection conn, String sql) throws SQLException {
		log.debug(sql);
		try (Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * @param oracleType a column type as written in Oracle DDL
	 * @param productName the database product
	 * @return the column type to use on that database
	 */
	public static String mapType(String oracleType, String productName) {
		Matcher m = TYPE.matcher(oracleType.trim());
		// Types on non-MySQL databases, and text the pattern cannot parse, go through unchanged.
		if (!DatabaseSessionJDBC.isMysql(productName) || !m.matches()) {
			return oracleType;
		}
		String name = m.group(1).toUpperCase();
		Integer size = (m.group(2) == null) ? null : Integer.valueOf(m.group(2));
		int scale = (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3));
		// Trailing text such as a length unit remainder or constraint is kept after the mapped
		// type, with one space in between.
		String rest = m.group(4).isEmpty() ? "" : " " + m.group(4);
		String mapped;
		if (name.equals("VARCHAR2") || name.equals("NVARCHAR2") || name.equals("VARCHAR")) {
			// VARCHAR2(2000) becomes VARCHAR(2000), while VARCHAR2(4000), or a VARCHAR2 with no
			// size, becomes TEXT.
			mapped = (size != null && size <= MYSQL_MAX_VARCHAR) ? "VARCHAR(" + size + ")" : "TEXT";
		} else if (name.equals("NUMBER") || name.equals("NUMERIC") || name.equals("DECIMAL")) {
			// An unsized NUMBER can hold integers and fractions, so it gets a wide DECIMAL(65,27).
			if (size == null) {
				mapped = "DECIMAL(65,27)";
			} else if (scale != 0) {
				mapped = "DECIMAL(" + size + "," + scale + ")";
			} else if (size <= 9) {
				mapped = "INT";
			} else if (size <= 18) {
				mapped = "BIGINT";
			} else {
				mapped = "DECIMAL(" + size + ")";
			}
		} else if (name.equals("INTEGER")) {
			mapped = "INT";
		} else if (name.equals("CLOB") || name.equals("NCLOB") || name.equals("LONG")) {
			mapped = "LONGTEXT";
		} else if (name.equals("BLOB")) {
			mapped = "LONGBLOB";
		} else if (name.equals("RAW")) {
			mapped = "VARBINARY(" + size + ")";
		} else if (name.equals("DATE")) {
			mapped = "DATETIME";
		} else if (name.equals("TIMESTAMP")) {
			// TIMESTAMP with no precision keeps microseconds as DATETIME(6); TIMESTAMP(3) becomes
			// DATETIME(3).
			mapped = "DATETIME(" + (size == null ? 6 : size) + ")";
		} else if (name.equals("FLOAT") || name.equals("BINARY_DOUBLE")) {
			mapped = "DOUBLE";
		} else {
			// Any other type name is returned exactly as given, trailing text included.
			return oracleType;
		}
		return mapped + rest;
	}

	/**
	 * Matches the mapped types TEXT, LONGTEXT and LONGBLOB, which MySQL can index only by a key
	 * prefix.
	 */
	private static boolean isLob(String mappedType) {
		String t = mappedType.toUpperCase();
		return t.endsWith("TEXT") || t.endsWith("BLOB");
	}

	/**
	 * Example: CYCLE_FLAG NUMBER(1), default 0, not nullable, yields "CYCLE_FLAG INT DEFAULT 0 NOT
	 * NULL" on MySQL. A text default is quoted, with embedded quotes doubled.
	 */
	private static String columnDDL(Column c, String product) {
		StringBuilder sb = new StringBuilder(c.name).append(' ').append(mapType(c.type, product));
		// BINARY is added only on MySQL, so that the text compares by bytes there.
		if (c.binary && DatabaseSessionJDBC.isMysql(product)) {
			sb.append(" BINARY");
		}
		if (c.defaultValue != null) {
			sb.append(" DEFAULT ");
			sb.append((c.defaultValue instanceof Number) ? c.defaultValue.toString()
					: "'" + c.defaultValue.toString().replace("'", "''") + "'");
		}
		if (!c.nullable) {
			sb.append(" NOT NULL");
		}
		return sb.toString();
	}

	/**
	 * The name under which the database keeps the table, for metadata look-ups.
	 */
	private static String actualName(Connection conn, String table) throws SQLException {
		String product = product(conn);
		// MySQL may keep table names case-sensitively, so the stored spelling is looked up. If no
		// table is found, the given name is used.
		if (DatabaseSessionJDBC.isMysql(product)) {
			String name = new QueryRunner().query(conn,
					"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=DATABASE() AND UPPER(TABLE_NAME)=UPPER(?)",
					ImprovedScalarHandler.stringHandler, table);
			return (name == null) ? table : name;
		}
		// Other databases are assumed to store unquoted names in upper case, and the JDBC metadata
		// calls match the name exactly.
		return table.toUpperCase();
	}

	private static String schema(Connection conn) throws SQLException {
		// On Oracle, metadata is restricted to the connected user's schema. A null schema means no
		// schema filter.
		return DatabaseSessionJDBC.isOracle(conn) ? conn.getMetaData().getUserName() : null;
	}

	/**
	 * @return TABLE, VIEW or SYNONYM, or null when there is no such object
	 */
	public static String getTableType(final String table) throws SQLException {
		return withConnection(ConnectionPool.DEFAULT, new Work<String>() {
			public String run(Connection conn) throws SQLException {
				if (DatabaseSessionJDBC.isOracle(conn)) {
					return new QueryRunner().query(conn, "SELECT OBJECT_TYPE FROM USER_OBJECTS WHERE OBJECT_NAME=UPPER(?)"
							+ " AND OBJECT_TYPE IN ('TABLE','VIEW','SYNONYM')", ImprovedScalarHandler.stringHandler, table);
				}
				String type = new QueryRunner().query(conn, "SELECT TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE "
						+ (DatabaseSessionJDBC.isMysql(conn) ? "TABLE_SCHEMA=DATABASE() AND " : "")
						+ "UPPER(TABLE_NAME)=UPPER(?)", ImprovedScalarHandler.stringHandler, table);
				// Folds INFORMATION_SCHEMA values: "BASE TABLE" becomes TABLE, and "VIEW" or
				// "SYSTEM VIEW" becomes VIEW. Only Oracle can report SYNONYM.
				return (type == null) ? null : (type.toUpperCase().contains("VIEW") ? "VIEW" : "TABLE");
			}
		});
	}

	public static boolean tableExists(String table) throws SQLException {
		return tableExistsInDataSource(table, ConnectionPool.DEFAULT);
	}

	/**
	 * @param dataSource the name of the data source, e.g. "isdb"
	 */
	public static boolean tableExistsInDataSource(final String table, String dataSource) throws SQLException {
		return withConnection(dataSource, new Work<Boolean>() {
			public Boolean run(Connection conn) throws SQLException {
				return tableExists(conn, table);
			}
		});
	}

	private static boolean tableExists(Connection conn, String table) throws SQLException {
		String product = product(conn);
		String sql;
		// Views and synonyms count as existing on Oracle as well, so a view of that name makes
		// requireTable skip creation.
		if (DatabaseSessionJDBC.isOracle(product)) {
			sql = "SELECT COUNT(*) FROM USER_OBJECTS WHERE OBJECT_NAME=UPPER(?) AND OBJECT_TYPE IN ('TABLE','VIEW','SYNONYM')";
		} else if (DatabaseSessionJDBC.isMysql(product)) {
			sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=DATABASE() AND UPPER(TABLE_NAME)=UPPER(?)";
		} else {
			// Without a schema filter, a table of that name in any visible schema counts.
			sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME)=UPPER(?)";
		}
		return new QueryRunner().query(conn, sql, ImprovedScalarHandler.integerHandler, table) > 0;
	}

	/**
	 * Creates the table when it is missing; otherwise adds the columns it lacks. Then creates the
	 * definition's indices that are missing.
	 */
	public static void requireTable(final TableDefinition def) throws SQLException, InterruptedException {
		// A thread waiting here can be interrupted and gets InterruptedException. The lock is per
		// JVM, so other servers sharing the database are not held back by it.
		schemaLock.lockInterruptibly();
		try {
			requireTableLocked(def);
		} finally {
			schemaLock.unlock();
		}
	}

	private static void requireTableLocked(final TableDefinition def) throws SQLException {
		withConnection(ConnectionPool.DEFAULT, new Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				if (!tableExists(conn, def.getName())) {
					create(conn, def);
				} else {
					// Column names are compared upper-cased on both sides. An existing column
					// whose type differs from the definition is left as it is.
					Set<String> present = new HashSet<String>();
					for (String c : columnNames(conn, def.getName())) {
						present.add(c.toUpperCase());
					}
					for (Column c : def.getColumns()) {
						if (!present.contains(c.name.toUpperCase())) {
							log.info("adding column " + c.name + " to " + def.getName());
							execute(conn, "ALTER TABLE " + def.getName() + " ADD " + columnDDL(c, product(conn)));
						}
					}
				}
				// Indices are checked in both branches, so a table that already exists still gets
				// any newly defined index.
				requireIndices(conn, def, def.getIndices());
				return null;
			}
		});
	}

	/**
	 * Creates the table with its primary key and indices.
	 */
	public static void createTable(final TableDefinition def) throws SQLException, InterruptedException {
		// Unlike requireTable, this does not check first, so an existing table makes the CREATE
		// TABLE fail with SQLException.
		schemaLock.lockInterruptibly();
		try {
			withConnection(ConnectionPool.DEFAULT, new Work<Void>() {
				public Void run(Connection conn) throws SQLException {
					create(conn, def);
					requireIndices(conn, def, def.getIndices());
					return null;
				}
			});
		} finally {
			schemaLock.unlock();
		}
	}

	private static void create(Connection conn, TableDefinition def) throws SQLException {
		String product = product(conn);
		List<String> parts = new ArrayList<String>();
		for (Column c : def.getColumns()) {
			parts.add(columnDDL(c, product));
		}
		if (def.getPrimaryKey().length > 0) {
			parts.add("PRIMARY KEY (" + StringUtils.join(def.getPrimaryKey(), ",") + ")");
		}
		String sql = "CREATE TABLE " + def.getName() + " (" + StringUtils.join(parts, ", ") + ")";
		// ORGANIZATION INDEX is added only on Oracle and only when a primary key is defined.
		if (def.isOrganizationIndex() && def.getPrimaryKey().length > 0 && DatabaseSessionJDBC.isOracle(product)) {
			sql += " ORGANIZATION INDEX";
		}
		log.info("creating table " + def.getName());
		execute(conn, sql);
	}

	/**
	 * @throws IllegalStateException when the table is missing, lacks a column of the definition,
	 *         or (on Oracle) is not index-organized as the definition asks
	 */
	public static void checkTableSchemaWithoutLog(final TableDefinition def) throws SQLException {
		// Only presence is checked: column types are not compared, and extra columns in the table
		// are allowed.
		withConnection(ConnectionPool.DEFAULT, new Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				if (!tableExists(conn, def.getName())) {
					throw new IllegalStateException("table " + def.getName() + " does not exist");
				}
				Set<String> present = new HashSet<String>();
				for (String c : columnNames(conn, def.getName())) {
					present.add(c.toUpperCase());
				}
				for (Column c : def.getColumns()) {
					if (!present.contains(c.name.toUpperCase())) {
						throw new IllegalStateException("table " + def.getName() + " has no column " + c.name);
					}
				}
				if (def.isOrganizationIndex() && DatabaseSessionJDBC.isOracle(conn)) {
					Integer iot = new QueryRunner().query(conn,
							"SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME=UPPER(?) AND IOT_TYPE='IOT'",
							ImprovedScalarHandler.integerHandler, def.getName());
					// IOT_TYPE 'IOT' in USER_TABLES marks an index-organized table; a count of 0
					// means the table is an ordinary heap table.
					if (iot == 0) {
						throw new IllegalStateException("table " + def.getName() + " is not index-organized");
					}
				}
				return null;
			}
		});
	}

	public static void requireIndex(TableDefinition def, String column, String indexName) throws SQLException {
		requireIndex(def, new String[] { column }, indexName);
	}

	public static void requireIndex(TableDefinition def, String[] columns, String indexName) throws SQLException {
		// The index is non-unique. An index already carrying this name is kept even if its columns
		// differ.
		requireIndices(def, new IndexDefinition[] { new IndexDefinition(indexName, columns, false) });
	}

	public static void requireUniqueIndex(TableDefinition def, String indexName, String... columns) throws SQLException {
		requireIndices(def, new IndexDefinition[] { new IndexDefinition(indexName, columns, true) });
	}

	/**
	 * Creates those of the indices that the table has no index of the same name for.
	 */
	public static void requireIndices(final TableDefinition def, final IndexDefinition[] indices) throws SQLException {
		withConnection(ConnectionPool.DEFAULT, new Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				List<IndexDefinition> list = new ArrayList<IndexDefinition>();
				for (IndexDefinition i : indices) {
					list.add(i);
				}
				requireIndices(conn, def, list);
				return null;
			}
		});
	}

	/**
	 * Indices are matched to existing ones by upper-cased name only; columns and uniqueness are
	 * not compared.
	 */
	private static void requireIndices(Connection conn, TableDefinition def, List<IndexDefinition> indices)
			throws SQLException {
		// Returning early skips the metadata query when nothing is requested.
		if (indices.isEmpty()) {
			return;
		}
		Set<String> present = new HashSet<String>();
		for (IndexDefinition i : actualIndices(conn, def.getName())) {
			present.add(i.getName().toUpperCase());
		}
		String product = product(conn);
		for (IndexDefinition i : indices) {
			if (present.contains(i.getName().toUpperCase())) {
				continue;
			}
			List<String> columns = new ArrayList<String>();
			for (String name : i.getColumns()) {
				Column c = def.getColumn(name);
				// On MySQL, a column whose mapped type is TEXT or BLOB is indexed by its first 255
				// characters; for example, a VARCHAR2(4000) column NOTE becomes NOTE(255). A
				// column not in the definition is used as written.
				boolean prefix = c != null && DatabaseSessionJDBC.isMysql(product) && isLob(mapType(c.type, product));
				columns.add(prefix ? name + "(" + MYSQL_INDEX_PREFIX + ")" : name);
			}
			log.info("creating index " + i.getName() + " on " + def.getName());
			execute(conn, "CREATE " + (i.isUnique() ? "UNIQUE " : "") + "INDEX " + i.getName() + " ON "
					+ def.getName() + " (" + StringUtils.join(columns, ",") + ")");
			// Recording the new name stops a repeated name later in the list from being created
			// twice.
			present.add(i.getName().toUpperCase());
		}
	}

	/**
	 * @return the table's indices other than its primary key
	 */
	public static List<IndexDefinition> getActualIndices(final String table) throws SQLException {
		return withConnection(ConnectionPool.DEFAULT, new Work<List<IndexDefinition>>() {
			public List<IndexDefinition> run(Connection conn) throws SQLException {
				return actualIndices(conn, table);
			}
		});
	}

	private static List<IndexDefinition> actualIndices(Connection conn, String table) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		String name = actualName(conn, table);
		Set<String> primary = new HashSet<String>();
		// MySQL names the primary key index PRIMARY, which may not match PK_NAME, so it is
		// excluded by that name as well.
		primary.add("PRIMARY");
		try (ResultSet rs = meta.getPrimaryKeys(conn.getCatalog(), schema(conn), name)) {
			while (rs.next()) {
				if (rs.getString("PK_NAME") != null) {
					primary.add(rs.getString("PK_NAME").toUpperCase());
				}
			}
		}
		Map<String, List<String>> columns = new LinkedHashMap<String, List<String>>();
		Map<String, Boolean> unique = new LinkedHashMap<String, Boolean>();
		try (ResultSet rs = meta.getIndexInfo(conn.getCatalog(), schema(conn), name, false, false)) {
			while (rs.next()) {
				String index = rs.getString("INDEX_NAME");
				// getIndexInfo also returns statistic rows with a null INDEX_NAME, and those are
				// skipped.
				if (index == null || primary.contains(index.toUpperCase())) {
					continue;
				}
				// The first row seen for an index decides its uniqueness. The LinkedHashMap keeps
				// the order in which indices first appear.
				if (!columns.containsKey(index)) {
					columns.put(index, new ArrayList<String>());
					unique.put(index, !rs.getBoolean("NON_UNIQUE"));
				}
				int pos = rs.getInt("ORDINAL_POSITION");
				List<String> cols = columns.get(index);
				// Rows may come in any column order, so the list is padded with nulls up to
				// ORDINAL_POSITION (counted from 1). For example, position 2 arriving first gives
				// [null, B], and position 1 then fills it to [A, B].
				while (cols.size() < pos) {
					cols.add(null);
				}
				cols.set(pos - 1, rs.getString("COLUMN_NAME"));
			}
		}
		List<IndexDefinition> result = new ArrayList<IndexDefinition>();
		for (Map.Entry<String, List<String>> e : columns.entrySet()) {
			result.add(new IndexDefinition(e.getKey(), e.getValue().toArray(new String[0]), unique.get(e.getKey())));
		}
		return result;
	}

	public static void dropIndex(final String table, final List<IndexDefinition> indices) throws SQLException {
		withConnection(ConnectionPool.DEFAULT, new Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				boolean oracle = DatabaseSessionJDBC.isOracle(conn);
				for (IndexDefinition i : indices) {
					// Oracle index names are schema-wide, while MySQL needs the table named with
					// ON.
					execute(conn, "DROP INDEX " + i.getName() + (oracle ? "" : " ON " + table));
				}
				return null;
			}
		});
	}

	/**
	 * Drops every index of the table and then its primary key.
	 */
	public static void dropPrimaryKeyAndIndices(final String table) throws SQLException {
		// The indices are dropped on their own pooled connection first. getActualIndices leaves
		// out the primary key, which is dropped separately below.
		dropIndex(table, getActualIndices(table));
		withConnection(ConnectionPool.DEFAULT, new Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				try (ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), schema(conn), actualName(conn, table))) {
					// A table without a primary key returns here, so the ALTER is not issued.
					if (!rs.next()) {
						return null;
					}
				}
				execute(conn, "ALTER TABLE " + table + " DROP PRIMARY KEY");
				return null;
			}
		});
	}

	/**
	 * Drops those of the tables that exist.
	 * 
	 * @param cascadeConstraints also drop foreign keys of other tables that refer to them
	 */
	public static void dropTables(final List<String> tables, final boolean cascadeConstraints) throws SQLException {
		withConnection(ConnectionPool.DEFAULT, new Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				boolean oracle = DatabaseSessionJDBC.isOracle(conn);
				for (String t : tables) {
					if (tableExists(conn, t)) {
						// CASCADE CONSTRAINTS is Oracle syntax, so the flag has no effect on other
						// databases.
						execute(conn, "DROP TABLE " + t + (oracle && cascadeConstraints ? " CASCADE CONSTRAINTS" : ""));
					}
				}
				return null;
			}
		});
	}

	/**
	 * Drops the foreign keys that the tables hold.
	 */
	public static void dropAllForeignKeys(DatabaseSession db, List<String> tables) throws SQLException {
		// This uses the caller's session connection instead of the pool and does not close it, so
		// the drops run in the caller's session.
		Connection conn = db.getConnection();
		boolean oracle = DatabaseSessionJDBC.isOracle(conn);
		for (String t : tables) {
			if (!tableExists(conn, t)) {
				continue;
			}
			Set<String> keys = new HashSet<String>();
			try (ResultSet rs = conn.getMetaData().getImportedKeys(conn.getCatalog(), schema(conn), actualName(conn, t))) {
				while (rs.next()) {
					// getImportedKeys returns one row per key column, so a composite key repeats
					// its FK_NAME; the set drops each key once.
					keys.add(rs.getString("FK_NAME"));
				}
			}
			for (String k : keys) {
				// Oracle drops a foreign key as a named constraint, while MySQL uses DROP FOREIGN
				// KEY.
				execute(conn, "ALTER TABLE " + t + (oracle ? " DROP CONSTRAINT " : " DROP FOREIGN KEY ") + k);
			}
		}
	}

	public static void renameTable(final String from, final String to) throws SQLException {
		withConnection(ConnectionPool.DEFAULT, new Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				execute(conn, "ALTER TABLE " + from + " RENAME TO " + to);
				return null;
			}
		});
	}

	public static int getNumberOfRecords(String table) throws SQLException {
		// COUNT(*) always returns one row, so the handler's null-to-0 rule never applies here.
		return new DatabaseSessionQueryRunner().query("SELECT COUNT(*) FROM " + table, ImprovedScalarHandler.integerHandler);
	}

	/**
	 * @param where a condition on the table's columns
	 */
	public static int getNumberOfRecords(String table, String where) throws SQLException {
		return new DatabaseSessionQueryRunner().query("SELECT COUNT(*) FROM " + table + " WHERE " + where,
				ImprovedScalarHandler.integerHandler);
	}

	public static boolean dataExistsInTable(final String table) throws SQLException {
		return withConnection(ConnectionPool.DEFAULT, new Work<Boolean>() {
			public Boolean run(Connection conn) throws SQLException {
				try (Statement st = conn.createStatement()) {
					// Only one row is fetched, so checking for data costs the same however large
					// the table is.
					st.setMaxRows(1);
					try (ResultSet rs = st.executeQuery("SELECT 1 FROM " + table)) {
						return rs.next();
					}
				}
			}
		});
	}

	/**
	 * The JDBC column metadata of the table (COLUMN_NAME, TYPE_NAME, ...); the caller closes it.
	 */
	public static ResultSet getColumnResultSet(DatabaseMetaData meta, String table) throws SQLException {
		// The result set lives on this connection, so the connection must stay open until the
		// caller has read and closed it.
		Connection conn = meta.getConnection();
		return meta.getColumns(conn.getCatalog(), schema(conn), actualName(conn, table), null);
	}

	private static List<String> columnNames(Connection conn, String table) throws SQLException {
		List<String> names = new ArrayList<String>();
		try (ResultSet rs = getColumnResultSet(conn.getMetaData(), table)) {
			while (rs.next()) {
				names.add(rs.getString("COLUMN_NAME"));
			}
		}
		return names;
	}

	/**
	 * @return the table's column names in their order; empty when the table does not exist
	 */
	public static String[] getTableColumns(final String table) throws SQLException {
		return withConnection(ConnectionPool.DEFAULT, new Work<String[]>() {
			public String[] run(Connection conn) throws SQLException {
				// A missing table yields no metadata rows and therefore an empty array.
				return columnNames(conn, table).toArray(new String[0]);
			}
		});
	}

	public static List<ColumnInfo> getColumnDefinition(final String table) throws SQLException {
		return withConnection(ConnectionPool.DEFAULT, new Work<List<ColumnInfo>>() {
			public List<ColumnInfo> run(Connection conn) throws SQLException {
				List<ColumnInfo> result = new ArrayList<ColumnInfo>();
				try (ResultSet rs = getColumnResultSet(conn.getMetaData(), table)) {
					while (rs.next()) {
						ColumnInfo info = new ColumnInfo();
						info.columnName = rs.getString("COLUMN_NAME");
						info.typeName = rs.getString("TYPE_NAME");
						// getInt reads a NULL COLUMN_SIZE or DECIMAL_DIGITS as 0.
						info.columnSize = rs.getInt("COLUMN_SIZE");
						info.decimalDigits = rs.getInt("DECIMAL_DIGITS");
						info.remarks = rs.getString("REMARKS");
						result.add(info);
					}
				}
				return result;
			}
		});
	}
}
