/*
 * Stores and loads binders in TBL_BRD_BINDER and its side tables for admins, viewers, roles,
 * pickups and properties, with a BinderObjectCache in front of id and key lookups. Reads go
 * through createObject, which turns a row into a BinderImpl, can load its property rows, and puts
 * non-deleted binders into the cache. Writes change the rows, then touch the cache's timestamp
 * file and, when the full-text service is active, its index. Many public methods come in pairs:
 * one opens and closes its own DatabaseSession, the other uses a session the caller owns. init
 * checks the schema and starts the cache; terminate stops the cache.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.hibiki.genlink.SQLQuery;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerBinderSearchCondition;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.DataRecordLockExtension;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFinderCriteriaImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.lock.DocLock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.CollectionMemberFilterCondition;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.BeanCollectorHandler;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.DbString;
import jp.co.fenritia.insuite.system.rdb.FullHier;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.rdb.WhereinOptimizer;
import jp.co.fenritia.insuite.system.utils.BaseDirGenerator;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each session-opening wrapper below hands its session to safe_close from _BRDDAO in a finally
 * block, or closes it directly.
 */
public class BinderDAO extends _BRDDAO {

	private static Log log = LogFactory.getLog(BinderDAO.class);

	/**
	 * Configuration key read once by getSearchMethod. Its integer value is a bit set: bit value 1
	 * chooses substring over prefix matching, and bit value 2 joins several name terms with AND
	 * instead of OR.
	 */
	public static final String CONF_NAME_SEARCH_METHOD = "brd.finder.search-method";

	/**
	 * Filled lazily by getSearchMethod under the object's lock; null means the setting has not
	 * been read yet.
	 */
	private Integer searchMethod = null;

	// searching method flag
	private static final int PREFIX_SEARCH = 0,
			SUBSTRING_SEARCH = 1;

	/**
	 * PREFIX_SEARCH and SUBSTRING_SEARCH are tested through the mask SUBSTRING_SEARCH, and
	 * COND_AND through its own bit, so the choices combine: 0 is prefix with OR, 1 substring with
	 * OR, 2 prefix with AND, 3 substring with AND.
	 */
	private static final int COND_AND = 2;

	// sequential number
	public static final String SEQ_BRD_BINDER = "brd_binder_id";

	/**
	 * Property name under which a binder's key is stored in TBL_BRD_BINDER_PROPERTIES; findByKey
	 * matches rows on this name.
	 */
	public static final String BINDER_KEY = "key";
	/**
	 * Name of the form meta-block property that updateBinderKeyToForm sets to the key before
	 * saving the form.
	 */
	public static final String BINDER_KEY_PROPERTY_NAME = "binder-key";
	/**
	 * Property that selects the file store. createObject and findFromDB fall back to "BinderLocal"
	 * when it is absent, and insert writes "SmartDBLocal" when the system default asks for it.
	 */
	public static final String FILE_STORE_TYPE_PROPERTY_NAME = "fileStoreType";

	/**
	 * Shared by every lookup and write in this DAO. It is final and set here, so the cache != null
	 * tests below are always true.
	 */
	private final BinderObjectCache cache = new BinderObjectCache();

	/**
	 * Appended to a binder's base directory to name its form layout file: base directory d gives d
	 * + "/input-layout.xml".
	 */
	private static final String FORM_XML_FILENAME = "/input-layout.xml";

	/**
	 * Declares the id sequence and the tables this DAO needs and passes each definition to
	 * TableUtils.requireTable. It runs from init.
	 */
	private void checkDatabaseSchema() throws Exception {
		// Binder ids start at 10001 and may grow up to an 18-digit maximum, matching the
		// NUMBER(18) BINDER_ID column.
		SequentialNumber.requireSequence(SEQ_BRD_BINDER, 10001,
				999999999999999999L, 1, false); // TBL_BRD_BINDER.BINDER_ID.PK

		TableDefinition tbl = new TableDefinition("TBL_BRD_BINDER");
		tbl.addColumn("BINDER_ID", "NUMBER(18)", false); // TBL_BRD_BINDER.BINDER_ID.PK
		tbl.setPrimaryKey("BINDER_ID");
		tbl.addColumn("BINDER_TYPE", "NUMBER(10)", false, 0); // TBL_BRD_BINDER.BINDER_TYPE.Type
		tbl.addColumn("PARENT_ID", "NUMBER(18)", false); // TBL_BRD_BINDER.PARENT_ID.Type
		tbl.addColumn("LOCALE", "VARCHAR2(120)", true); // TBL_BRD_BINDER.LOCALE.Type
		tbl.addColumn("NAME", "VARCHAR2(480)", false); // TBL_BRD_BINDER.NAME.Type
		tbl.addColumn("PHONETIC_NAME", "VARCHAR2(480)", false); // TBL_BRD_BINDER.PHONETIC_NAME.Type
		tbl.addColumn("DESCRIPTION", "VARCHAR2(2000)", true); // TBL_BRD_BINDER.DESCRIPTION.Type
		tbl.addColumn("OWNER", "NUMBER(10)", false, 0); // TBL_BRD_BINDER.OWNER.Type
		tbl.addColumn("RESTRICT_VIEW_FLAG", "NUMBER(1)", false, 0); // TBL_BRD_BINDER.RESTRICT_VIEW_FLAG.Type
		tbl.addColumn("BASE_DIR", "VARCHAR2(200)", true); // TBL_BRD_BINDER.BASE_DIR.Type
		tbl.addColumn("TABLE_NAME", "VARCHAR2(200)", true); // TBL_BRD_BINDER.TABLE_NAME.Type
		tbl.addColumn("FORM_XML", "VARCHAR2(200)", true); // TBL_BRD_BINDER.FORM_XML.Type
		tbl.addColumn("CL_SYSTEM", "VARCHAR2(120)", true); // TBL_BRD_BINDER.CL_SYSTEM.Type
		tbl.addColumn("CABINET_ID", "NUMBER(18)", false, 0); // TBL_BRD_BINDER.CABINET_ID.Type
		tbl.addColumn("STATUS", "NUMBER(5)", false, 0); // TBL_BRD_BINDER.STATUS.Type
		// Dates are stored as 19-character strings. When a binder has no open or close date,
		// insert and update write "0002-01-01 00:00:00" and "9999-12-31 00:00:00", and
		// createObject maps these back.
		tbl.addColumn("OPEN_DATE", "VARCHAR2(19)", false); // TBL_BRD_BINDER.OPEN_DATE.Type
		tbl.addColumn("CLOSE_DATE", "VARCHAR2(19)", false); // TBL_BRD_BINDER.CLOSE_DATE.Type
		// The common columns include the audit and DEL_FLAG columns that the indexes below and the
		// queries in this class refer to.
		tbl.addCommonColumns();
		tbl.addIndex("PARENT_ID", "IDX_BRD_BINDER_1");
		tbl.addIndex("CABINET_ID", "IDX_BRD_BINDER_2");
		tbl.addIndex("NAME", "IDX_BRD_BINDER_4");
		tbl.addIndex("PHONETIC_NAME", "IDX_BRD_BINDER_5");
		tbl.addIndex(StringUtils.split("OPEN_DATE CLOSE_DATE"),
				"IDX_BRD_BINDER_6");
		tbl.addIndex("UPD_ACCOUNT", "IDX_BRD_BINDER_95");
		tbl.addIndex("UPD_DATE", "IDX_BRD_BINDER_96");
		tbl.addIndex("REG_ACCOUNT", "IDX_BRD_BINDER_97");
		tbl.addIndex("REG_DATE", "IDX_BRD_BINDER_98");
		TableUtils.requireTable(tbl);

		tbl = new TableDefinition("TBL_BRD_BINDER_ADMIN");
		tbl.addColumn("OWNER_ID", "NUMBER(18)", false); // TBL_BRD_BINDER_ADMIN.OWNER_ID.Type
		tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false); // TBL_BRD_BINDER_ADMIN.ACCOUNT_ID.Type
		tbl.addColumn("PRIMARY_FLAG", "NUMBER(1)", false, 0); // TBL_BRD_BINDER_ADMIN.PRIMARY_FLAG.Type
		tbl.addCommonColumns();
		// One admin row per binder and account. OWNER_ID holds the binder id, as the joins on
		// P.OWNER_ID show.
		tbl.setPrimaryKey(new String[] { "OWNER_ID", "ACCOUNT_ID" }); // TBL_BRD_BINDER_ADMIN.OWNER_ID.PK,ACCOUNT_ID
		TableUtils.requireTable(tbl);

		tbl = new TableDefinition("TBL_BRD_BINDER_VIEWER");
		tbl.addColumn("OWNER_ID", "NUMBER(18)", false); // TBL_BRD_BINDER_VIEWER.OWNER_ID.Type
		tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false); // TBL_BRD_BINDER_VIEWER.ACCOUNT_ID.Type
		tbl.addColumn("PRIMARY_FLAG", "NUMBER(1)", false, 0); // TBL_BRD_BINDER_VIEWER.PRIMARY_FLAG.Type
		tbl.addCommonColumns();
		tbl.setPrimaryKey(new String[] { "OWNER_ID", "ACCOUNT_ID" }); // TBL_BRD_BINDER_VIEWER.OWNER_ID.PK,ACCOUNT_ID

		tbl.addIndex(new String[] { "DEL_FLAG", "ACCOUNT_ID" },
				"IDX_BRD_BINDER_VIEWER_1");
		TableUtils.requireTable(tbl);

		tbl = new TableDefinition("TBL_BRD_BINDER_ROLE");
		tbl.addColumn("BINDER_ID", "NUMBER(18)", false); // TBL_BRD_BINDER_ROLE.BINDER_ID.Type
		tbl.addColumn("ROLE_TYPE", "NUMBER(10)", false); // TBL_BRD_BINDER_ROLE.ROLE_TYPE.Type
		tbl.addColumn("ROLE_ID", "NUMBER(10)", false); // TBL_BRD_BINDER_ROLE.ROLE_ID.Type
		tbl.addCommonColumns();
		// The key is binder and role type, so a binder holds at most one role id per role type.
		tbl.setPrimaryKey(new String[] { "BINDER_ID", "ROLE_TYPE" }); // TBL_BRD_BINDER_ROLE.BINDER_ID.PK,ROLE_TYPE
		TableUtils.requireTable(tbl);

		tbl = new TableDefinition("TBL_BRD_BINDER_PICKUP");
		tbl.addColumn("PICKUP_TYPE", "NUMBER(2)", false); // TBL_BRD_BINDER_PICKUP.PICKUP_TYPE.Type
		tbl.addColumn("BINDER_ID", "NUMBER(18)", false); // TBL_BRD_BINDER_PICKUP.BINDER_ID.Type
		tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false); // TBL_BRD_BINDER_PICKUP.ACCOUNT_ID.Type
		tbl.addColumn("SORT", "NUMBER(5)", true); // TBL_BRD_BINDER_PICKUP.SORT.Type
		tbl.addCommonColumns();
		tbl.setPrimaryKey(new String[] { "PICKUP_TYPE", "BINDER_ID",
				"ACCOUNT_ID" }); // TBL_BRD_BINDER_PICKUP.PICKUP_TYPE.PK,BINDER_ID,ACCOUNT_ID
		TableUtils.requireTable(tbl);

		// Unlike the other tables this one gets no common columns, so it has no DEL_FLAG and
		// properties are removed with real DELETEs. The key includes VALUE, so several rows for
		// one binder may share a name.
		tbl = new TableDefinition("TBL_BRD_BINDER_PROPERTIES");
		tbl.addColumn("BINDER_ID", "NUMBER(18)", false);
		tbl.addColumn("NAME", "VARCHAR2(480)", false);
		tbl.addColumn("VALUE", "VARCHAR2(480)", false);
		tbl.setPrimaryKey(new String[] { "BINDER_ID", "NAME", "VALUE" });
		TableUtils.requireTable(tbl);
	}

	/**
	 * The schema check runs unless the system property is set to something Boolean.valueOf does
	 * not read as true; any text other than "true" in any case skips it. WhereinOptimizer is set
	 * up only with the check, and the cache starts in both cases.
	 */
	public void init() throws Exception {
		if (Boolean
				.valueOf(System
						.getProperty("hibiki.system.database.check-schema-on-startup",
								"true"))) {
			checkDatabaseSchema();

			// initialize WhereinOptimizer
			WhereinOptimizer.init(log);
		} else {
			if (log.isInfoEnabled()) {
				log.info("skip SmartDB Core Library database schema check on startup");
			}
		}

		cache.init();
	}

	/**
	 * Stops the cache started by init.
	 */
	public void terminate() {
		cache.terminate();
	}

	/**
	 * Opens a session for the private variant and closes it even when that variant throws
	 * DAOException.
	 */
	public Set<Long> filterVisibleBinder(Set<Long> all_ids, AccountList groups,
			boolean includeDeleted) {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return filterVisibleBinder(db, all_ids, groups, includeDeleted);
		} finally {
			safe_close(db);
		}
	}

	/**
	 * Returns the union of three id sets, each limited to all_ids: binders whose viewer list
	 * contains one of the groups, binders with RESTRICT_VIEW_FLAG=0, and children of binders the
	 * groups administer. This method adds only the children from the admin step, not the
	 * administered binders themselves.
	 */
	private Set<Long> filterVisibleBinder(DatabaseSession db,
			Set<Long> all_ids, AccountList groups, boolean includeDeleted) {
		HashSet<Long> binders = new HashSet<Long>();
		try {
			// With no groups the viewer step is skipped, so only the unrestricted binders and the
			// admin children remain.
			if (0 < groups.size()) {
				// narrow by binder viewer
				binders.addAll(AccountList.enumerateOwnerId(db,
						"TBL_BRD_BINDER_VIEWER", groups));
				// The viewer ids are intersected with all_ids, so nothing outside the candidates
				// is returned.
				binders.retainAll(all_ids);
			}
			// This guard also keeps the placeholder repeat below from being given a negative
			// count.
			if (all_ids.size() > 0) {
				QueryRunner q = new DatabaseSessionQueryRunner(db);
				// The handler adds each BINDER_ID straight into binders, so these rows join the
				// viewer ids already collected.
				BeanCollectorHandler<Long> rsh = BeanCollectorHandler
						.forLongColumn(binders, "BINDER_ID");
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT BINDER_ID FROM TBL_BRD_BINDER ");
				sql.append("WHERE ");
				if (!includeDeleted) {
					sql.append("DEL_FLAG=0 AND ");
				}
				sql.append("RESTRICT_VIEW_FLAG=0 ");
				// Below 200 ids the candidates are bound into an IN list: for 3 ids, repeat gives
				// "?,?," and the closing "?)" makes three placeholders. From 200 up the query has
				// no id restriction, and the id set goes to the handler as a filter condition
				// instead.
				if (all_ids.size() < 200) {
					sql.append("AND BINDER_ID IN (");
					sql.append(StringUtils.repeat("?,", all_ids.size() - 1));
					sql.append("?)");
					q.query(sql.toString(), rsh, all_ids.toArray());
				} else {
					rsh.setFilter(new CollectionMemberFilterCondition(all_ids));
					q.query(sql.toString(), rsh);
				}
			}
			// filter only readable binders by using privilege.
			if (all_ids.size() > 0) {
				// Children of administered binders are added even when their view is restricted.
				binders.addAll(filterAdminBinderChild(db, all_ids, groups,
						includeDeleted));
			}
			return binders;
		} catch (SQLException e) {
			log.error(null, e);
			throw new DAOException(e);
		}
	}

	/**
	 * このメソッドは呼び出し側でＤＢとクローズすること。
	 */
	private Set<Long> filterAdminBinder(DatabaseSession db, Set<Long> all_ids,
			AccountList groups, boolean includeDeleted) throws SQLException {
		// Collects the candidates that one of the groups administers directly, joining each binder
		// to its admin rows on BINDER_ID = OWNER_ID.
		HashSet<Long> binders = new HashSet<Long>();
		QueryRunner q = new DatabaseSessionQueryRunner(db);
		BeanCollectorHandler<Long> rsh = BeanCollectorHandler.forLongColumn(
				binders, "BINDER_ID");

		List<Object> binds = Lists.newArrayList();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT C.BINDER_ID FROM TBL_BRD_BINDER C, TBL_BRD_BINDER_ADMIN P ");
		sql.append("WHERE C.BINDER_ID = P.OWNER_ID ");
		if (!includeDeleted) {
			sql.append("AND P.DEL_FLAG=0 ");
			sql.append("AND C.DEL_FLAG=0 ");
		}
		sql.append("AND ");
		// WhereinClipper writes the account condition and adds its values to binds, so the SQL
		// text and the parameter array stay in step.
		sql.append(WhereinClipper.singleton.makeSQL(groups.getIdList(),
				"P.ACCOUNT_ID", binds));

		// Same 200-id split as filterVisibleBinder. In the large case only the account binds are
		// passed, and the handler's filter applies the id set.
		if (all_ids.size() < 200) {
			sql.append(" AND ");
			sql.append(WhereinClipper.singleton.makeSQL(all_ids,
					"C.BINDER_ID", binds));
			q.query(sql.toString(), rsh, binds.toArray());
		} else {
			rsh.setFilter(new CollectionMemberFilterCondition(all_ids));
			q.query(sql.toString(), rsh, binds.toArray());
		}
		return binders;
	}

	/**
	 * このメソッドは呼び出し側でＤＢとクローズすること。
	 */
	private Set<Long> filterAdminBinderChild(DatabaseSession db,
			Set<Long> all_ids, AccountList groups, boolean includeDeleted)
			throws SQLException {
		// Same query as filterAdminBinder except the join uses C.PARENT_ID, so it returns the
		// direct children of administered binders, not the binders themselves.
		HashSet<Long> binders = new HashSet<Long>();
		QueryRunner q = new DatabaseSessionQueryRunner(db);
		BeanCollectorHandler<Long> rsh = BeanCollectorHandler.forLongColumn(
				binders, "BINDER_ID");

		List<Object> binds = Lists.newArrayList();
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT C.BINDER_ID FROM TBL_BRD_BINDER C, TBL_BRD_BINDER_ADMIN P ");
		sql.append("WHERE C.PARENT_ID = P.OWNER_ID ");
		if (!includeDeleted) {
			sql.append("AND P.DEL_FLAG=0 ");
			sql.append("AND C.DEL_FLAG=0 ");
		}
		sql.append("AND ");
		sql.append(WhereinClipper.singleton.makeSQL(groups.getIdList(),
				"P.ACCOUNT_ID", binds));

		if (all_ids.size() < 200) {
			sql.append(" AND ");
			sql.append(WhereinClipper.singleton.makeSQL(all_ids,
					"C.BINDER_ID", binds));
			q.query(sql.toString(), rsh, binds.toArray());
		} else {
			rsh.setFilter(new CollectionMemberFilterCondition(all_ids));
			q.query(sql.toString(), rsh, binds.toArray());
		}
		return binders;
	}

	/**
	 * 有効期間内にあるバインダ、およびユーザーグループが管理権を有するバインダをバインダＩＤセットにまとめて返す。
	 * 
	 * @param[in] all_ids 全バインダのＩＤセット
	 * @param[in] groups ユーザーのグループリスト
	 * @param[in] date 有効性基準日
	 */
	public Set<Long> filterBinderInValidityTerm(Set<Long> all_ids,
			AccountList groups, Date date, boolean includeDeleted) {
		// One session serves all three queries. A null or empty id set skips them and yields an
		// empty set.
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			HashSet<Long> binders = new HashSet<Long>();
			if (all_ids != null && !all_ids.isEmpty()) {
				// Union of binders inside their open-close window, children of administered
				// binders and the administered binders, so binders outside their term still come
				// back when the groups administer them or their parent.
				binders.addAll(filterBinderInValidityTerm(db, all_ids, date,
						includeDeleted));
				binders.addAll(filterAdminBinderChild(db, all_ids, groups,
						includeDeleted));
				binders.addAll(filterAdminBinder(db, all_ids, groups,
						includeDeleted));
			}
			return binders;
		} catch (SQLException e) {
			throw new DAOException(e);
		} finally {
			db = safe_close(db);
		}
	}

	/**
	 * Keeps ids whose stored OPEN_DATE is at or before date and whose CLOSE_DATE is after it,
	 * comparing the stored strings with date serialized by the same DateUtil.serializeDate that
	 * insert and update use. A binder saved without dates holds the two sentinel strings, which
	 * bracket ordinary dates.
	 */
	private Set<Long> filterBinderInValidityTerm(DatabaseSession db,
			Set<Long> all_ids, Date date, boolean includeDeleted) {
		String now = DateUtil.serializeDate(date);
		HashSet<Long> binders = new HashSet<Long>();
		try {
			QueryRunner q = new DatabaseSessionQueryRunner(db);
			BeanCollectorHandler<Long> rsh = BeanCollectorHandler
					.forLongColumn(binders, "BINDER_ID");
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT BINDER_ID FROM TBL_BRD_BINDER ");
			sql.append("WHERE ");
			if (!includeDeleted) {
				sql.append("DEL_FLAG=0 AND ");
			}
			sql.append("OPEN_DATE<=? AND CLOSE_DATE>? ");
			if (all_ids.size() < 200) {
				sql.append("AND BINDER_ID IN (");
				sql.append(StringUtils.repeat("?,", all_ids.size() - 1));
				sql.append("?)");
				// now is bound twice, once for each date comparison, ahead of the ids. For
				// example, 2 ids give the binds [now, now, id1, id2].
				ArrayList<Object> binds = new ArrayList<Object>(
						2 + all_ids.size());
				binds.add(now);
				binds.add(now);
				binds.addAll(all_ids);
				q.query(sql.toString(), rsh, binds.toArray());
			} else {
				rsh.setFilter(new CollectionMemberFilterCondition(all_ids));
				q.query(sql.toString(), rsh, new Object[] { now, now });
			}
			return binders;
		} catch (SQLException e) {
			log.error(null, e);
			throw new DAOException(e);
		}
	}

	public Set<Long> filterModifiableBinder(Set<Long> all_ids,
			AccountList groups) {
		return filterModifiableBinder(all_ids, groups, false);
	}

	public Set<Long> filterModifiableBinder(Set<Long> all_ids,
			AccountList groups, boolean includeDeleted) {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return filterModifiableBinder(db, all_ids, groups, includeDeleted);
		} finally {
			safe_close(db);
		}
	}

	/**
	 * Returns the candidates for which the groups have admin rows. A failing query is logged, and
	 * the set collected so far, empty if the query failed, is returned instead of an exception.
	 */
	public Set<Long> filterModifiableBinder(DatabaseSession db,
			Set<Long> all_ids, AccountList groups, boolean includeDeleted) {
		HashSet<Long> binders = new HashSet<Long>();
		try {
			binders.addAll(AccountList.enumerateOwnerId(db,
					"TBL_BRD_BINDER_ADMIN", groups));
			binders.retainAll(all_ids);
		} catch (SQLException e) {
			log.error("failed to filter modifiable binders", e);
		}
		return binders;
	}

	/**
	 * BINDER_TYPE が 2 のバインダ（キャビネット）のリストを取得する.
	 * 
	 * @return バインダ（キャビネット）のリスト
	 */
	public BinderList findAllCabinet() {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return findAllCabinet(db);
		} finally {
			safe_close(db);
		}
	}

	/**
	 * BinderKeyを取得する.
	 * 
	 * @param binderId
	 * @return BinderKey
	 * @throws DAOException
	 */
	public String findBinderKey(long binderId) {
		return findPropertyValue(binderId, BINDER_KEY);
	}

	public String findBinderKey(DatabaseSession db, long binderId) {
		return findPropertyValue(db, binderId, BINDER_KEY);
	}

	/**
	 * @param binderId
	 * @param name
	 * @return
	 */
	private String findPropertyValue(long binderId, String name) {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return findPropertyValue(db, binderId, name);
		} finally {
			safe_close(db);
		}
	}

	/**
	 * Get prop value by propType, Return null if none exists
	 * 
	 * @return value from TBL_BRD_BINDER_PROPERTIES table
	 * @throws DAOException
	 */
	public String findPropertyValue(DatabaseSession db, long binderId,
			String name) {
		final String sql = "SELECT VALUE FROM TBL_BRD_BINDER_PROPERTIES WHERE BINDER_ID=? AND NAME=?";
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			return q.query(sql, ImprovedScalarHandler.stringHandler, new Object[] {
					Long.valueOf(binderId), name });
		} catch (SQLException e) {
			log.error(e);
			throw new DAOException(e);
		}
	}

	/**
	 * バインダー固有のプロパティーを読み込む。
	 */
	public Map<String, String> loadProperties(DatabaseSession db, long binderId)
	{
		// Collects every property row of one binder into a name-to-value map, empty when there are
		// none. Rows that share a name but differ in VALUE overwrite one another, so the map keeps
		// the last one read.
		final String sql = "SELECT NAME, VALUE FROM TBL_BRD_BINDER_PROPERTIES WHERE BINDER_ID=?";
		try
		{
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			return q.query(sql, new ResultSetHandler<Map<String,String>>()
			{
				@Override
				public Map<String, String> handle(ResultSet rs)
					throws SQLException
				{
					Map<String,String> map = Maps.newHashMap();
					
					while (rs.next())
					{
						map.put(rs.getString("NAME"), rs.getString("VALUE"));
					}
					
					return map;
				}
			} , binderId);
		}
		catch (SQLException e)
		{
			log.error(e);
			throw new DAOException(e);
		}
	}
	
	/**
	 * OBJECTキーでバインダーIDを取得する.
	 * 
	 * @param binderKey
	 * @return binderId
	 */
	public Long findBinderIdByKey(DatabaseSession db, String binderKey) throws SQLException {
		// Goes through findByKey(db, key). A key of digits is taken as an id, and any other key
		// must belong to a non-deleted binder.
		Binder binder = findByKey(db, binderKey);
		return (binder != null) ? binder.getId() : null;
	}

	/**
	 * OBJECTキーでバインダーIDを取得する.
	 * 
	 * @param binderKey
	 * @return binderId
	 */
	public Long findBinderIdByKey(String binderKey) {
		// Goes through the cached findByKey, so repeated lookups of one key need not reach the
		// database.
		Binder binder = findByKey(binderKey);
		return (binder != null)?binder.getId():null;
	}

	/**
	 * TBL_BRD_BINDER_PROPERTIES table.
	 * 
	 * @param db
	 * @param binder
	 * @param name insuiteProp name
	 * @param value insuiteProp value
	 * @return
	 * @throws SQLException
	 */
	public boolean insertProperty(DatabaseSession db, Binder binder,
			String name, String value) throws SQLException {
		// Writes one row without checking for an existing one. The primary key over binder, name
		// and value makes an identical second insert fail with SQLException. Returns true whenever
		// the update call returns.
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO TBL_BRD_BINDER_PROPERTIES (BINDER_ID, NAME, VALUE) ");
		sql.append(" VALUES(?, ?, ?)");
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		q.update(sql.toString(), new Object[] { Long.valueOf(binder.getId()), name,
				value });
		log.info("insert binder properties type:" + name + "value:" + value
				+ ",binderId:" + binder.getId());
		return true;
	}

	/**
	 * insuiteプロパティー（binderのキー情報）を登録する。
	 * 
	 * @param db
	 * @param binder
	 * @param key
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public boolean insertBinderKey(DatabaseSession db, Binder binder, String key, Account account) throws Exception {
		// An empty or null key writes nothing and returns false, which
		// insertBinderKeyAndUpdateCache uses to skip the cache step.
		if(StringUtils.isEmpty(key)){
			//key==null,透過的実装
			return false;
		}
		// A failure to save the form throws, so the property row is not written in that case.
		updateBinderKeyToForm(binder, key, account);
		return insertProperty(db, binder, BINDER_KEY, key);
	}

	/**
	 * insuiteプロパティー（binderのキー情報）を登録する。 また、キーをキャッシュにも反映する。
	 * 
	 * @param db
	 * @param binder
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public boolean insertBinderKeyAndUpdateCache(DatabaseSession db,
			Binder binder, String key, Account account) throws Exception, Exception {
		// The timestamp file is touched only after a key row was written.
		if (insertBinderKey(db, binder, key, account)) {
			if (cache != null) {
				cache.updateTimestampFile((BinderImpl) binder);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * @param binder
	 * @param key
	 * @return
	 * @throws Exception 
	 */
	private boolean updateBinderKeyToForm(Binder binder, String key, Account account)
			throws Exception {
		// Only ordinary binders have their form updated. Other types, and binders whose cabinet
		// has no form, go straight to the log line and still return true.
		if (binder.getType() == Binder.TYPE_BINDER) {
			SmartForm form = binder.getSmartCabinet().getForm();
			if(form != null)
			{
				// A new form instance is built from the XML file under the data directory, and the
				// key is written into that instance before it is saved.
				String formFilename = Application.getHibikiApplication().getDataDirectory() + "/" + form.getXmlFilename();
				SmartForm newForm = form.getFactory().createInstance(formFilename, true);
				
				try
				{
					// The key goes into the form's meta block under the "binder-key" property.
					MetaBlock metaBlock = BinderService.singleton.requireMetablock(newForm);
					metaBlock.setProperty(BINDER_KEY_PROPERTY_NAME, key);
					newForm.save(account);
				}
				catch(Exception e)
				{
					log.error("unable to save SmartForm to " + newForm.getXmlFilename(), e);
					throw e;
				}
			}
		}
		log.info("update binderkey to input-layout.xml , binderId:"
				+ binder.getId() + ", binderKey:" + key);
		return true;
	}

	/**
	 * insuiteプロパティー（binderのBinderキー情報）を更新する。
	 * 
	 * @param db
	 * @param binder
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public boolean updateBinderKey(DatabaseSession db, Binder binder, String key, Account account)
			throws Exception {
		// The form is updated before the property row, so a form save that throws leaves the
		// property unchanged.
		updateBinderKeyToForm(binder, key, account);
		return updateProperty(db, binder, BINDER_KEY, key);
	}

	/**
	 * Picks one of four outcomes from the stored value and the new one. If nothing is stored and
	 * the new value is empty, nothing happens. If nothing is stored and there is a value, a row is
	 * inserted. If a value is stored and the new value is empty, the row is deleted. Otherwise the
	 * row is updated. An empty stored string counts as nothing stored.
	 */
	public boolean updateProperty(DatabaseSession db, Binder binder,
			String name, String value) throws SQLException {
		String existKey = findPropertyValue(db, binder.getId(), name);
		if (StringUtils.isEmpty(existKey)) {
			if (StringUtils.isEmpty(value)) {
				// key==null,透過的実装
				return true;
			} else {
				return insertProperty(db, binder, name, value);
			}
		}
		if (StringUtils.isEmpty(value)) {
			return deleteProperty(db, binder.getId(), name);
		}
		return updateProperty(db, binder.getId(), name, value);
	}

	/**
	 * insuiteプロパティー（binderのBinderキー情報）を削除する。
	 * 
	 * @param db
	 * @param binder
	 * @return
	 * @throws SQLException
	 */
	public boolean deleteBinderKey(DatabaseSession db, Binder binder, Account account)
			throws SQLException {
		// Only the database row goes. The form's meta block keeps its binder-key property.
		return deleteProperty(db, binder.getId(), BINDER_KEY);
	}

	// ＤＢのプロパティーテーブルから指定したプロパティーを削除する。
	private boolean deleteProperty(DatabaseSession db, long binderId,
			String name) throws SQLException {
		// Removes every row with this name for the binder, whatever its value.
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append("DELETE FROM ");
		sqlbuf.append("TBL_BRD_BINDER_PROPERTIES");
		sqlbuf.append(" WHERE BINDER_ID=? AND NAME=?");
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		q.update(sqlbuf.toString(), new Object[] { Long.valueOf(binderId), name });
		log.info("delete binder properties type:" + name + ",binderId:"
				+ binderId);
		return true;
	}

	/**
	 * TBL_BRD_BINDER_PROPERTIES table.
	 */
	private boolean updateProperty(DatabaseSession db, long binderId,
			String name, String value) throws SQLException {
		// Sets the new value on every row with this name for the binder.
		StringBuffer sqlbuf = new StringBuffer();
		sqlbuf.append("UPDATE ");
		sqlbuf.append("TBL_BRD_BINDER_PROPERTIES");
		sqlbuf.append(" SET VALUE=? WHERE BINDER_ID=? AND NAME=?");
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		q.update(sqlbuf.toString(), new Object[] { value, Long.valueOf(binderId),
				name });
		log.info("update binder properties type:" + name + "value:" + value
				+ ",binderId:" + binderId);
		return true;
	}

	/**
	 * BINDER_TYPE が 2 のバインダ（キャビネット）のリストを取得する.
	 * 
	 * @param db DbSession
	 * @return バインダ（キャビネット）のリスト
	 */
	public BinderList findAllCabinet(DatabaseSession db) {
		// Only ids of non-deleted type-2 binders are read; the list is filled with ids, not loaded
		// objects.
		final String sql = "SELECT BINDER_ID FROM TBL_BRD_BINDER WHERE BINDER_TYPE=2 AND DEL_FLAG=0";
		BinderList binders = new BinderList();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			List<Long> idList = q.query(sql, ImprovedScalarListHandler.longListHandler);
			binders.addAllId(idList);
			return binders;
		} catch (SQLException e) {
			log.error(e);
			throw new DAOException(e);
		}
	}

	public BinderList findAllModifiableCabinets(Account account)
			throws Exception {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return findAllModifiableCabinets(db, account);
		} finally {
			safe_close(db);
		}
	}

	/**
	 * アカウントの上位アカウントが管理者となっているキャビネット（BINDER_TYPE が 2）の一覧を返す。
	 * 管理者との突き合わせは Java 側で行う。
	 */
	@SuppressWarnings("unchecked")
	public BinderList findAllModifiableCabinets(DatabaseSession db, Account account) throws Exception {
		// The superordinate list may be null. The set is then empty and no cabinet matches.
		BinderList binders = new BinderList();		
		AccountList accountList = account.getSuperordinateAccountList(0);
		Set<Integer> accounts = (accountList != null) ? accountList.getIdSet():new HashSet();
		final String sql = "SELECT B.BINDER_ID AS MY_BINDER_ID, A.ACCOUNT_ID AS MY_ACCOUNT_ID FROM TBL_BRD_BINDER B"
				+ " JOIN TBL_BRD_BINDER_ADMIN A ON (B.BINDER_ID = A.OWNER_ID)"
				+ " WHERE (BINDER_TYPE=2 AND B.DEL_FLAG=0)";
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// Reads every admin pair of the non-deleted cabinets and matches the accounts in Java.
		// Each matching pair calls addId, so a cabinet matched through two accounts is offered
		// twice.
		List<TwoScalars<Long,Integer>> list = q.query(sql, ImprovedScalarListHandler.longIntegerListHandler);
		for (TwoScalars<Long,Integer> bean : list) {
			if (accounts.contains(bean.getScalar2())) {				
				binders.addId(bean.getScalar1());
			}
		}
		return binders;
	}

	/**
	 * アカウントが編集可能なキャビネットが存在するかを調べる
	 * 
	 * @return true なら存在する
	 */
	@SuppressWarnings("unchecked")
	public boolean hasWritableCabinet(QueryRunner q, Account account) {
		try {
			// The account's own id is added to its superordinates before matching. Any exception,
			// including one from a null superordinate list, is logged and answered with false.
			Set<Integer> ac = account.getSuperordinateAccountList(0).getIdSet();
			ac.add(new Integer(account.getId()));
			List<Object> binds = Lists.newArrayList();
			// The inner join yields one row per matching admin pair, and COUNT(*) counts those
			// rows, so only a count above zero matters.
			String sql = "SELECT COUNT(*) FROM "
					+ "(SELECT B.BINDER_ID, A.ACCOUNT_ID FROM TBL_BRD_BINDER B"
					+ " JOIN TBL_BRD_BINDER_ADMIN A ON (B.BINDER_ID = A.OWNER_ID)"
					+ " WHERE (B.DEL_FLAG=0) AND (B.BINDER_TYPE = 2) AND "
					+ WhereinClipper.singleton.makeSQL(ac, "A.ACCOUNT_ID", binds)
					+ ") MY_COUNT";
			Integer count = q.query(sql, ImprovedScalarHandler.integerHandler, binds.toArray());
			return (count != null && count.intValue() > 0) ? true : false;
		} catch (Exception e) {
			log.error("failed to check hasWritableCabinet", e);
			return false;
		}
	}

	/**
	 * Checks the cache first. On a miss the row is loaded with DEL_FLAG=0 through findById(db,
	 * id), whose createObject puts the result into the cache, so a binder deleted in the table
	 * loads as null.
	 */
	public Binder findById(long id) {
		Binder binder = null;
		if (cache != null) {
			// 1)キャッシュ検索.
			binder = cache.find(id);
		}
		if (binder == null) {
			// 2)DB から読み込み、キャッシュ更新(createObject()内部で実施)
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				return findById(db, id);
			} finally {
				safe_close(db);
			}
		} else {
			return binder;
		}
	}

	/**
	 * The cache holds only non-deleted binders, so it is checked only when delFlag is null or 0. A
	 * null delFlag then loads the row whatever its flag: findById(7, null) can return a deleted
	 * binder, while findById(7, 1) returns it only if it is deleted.
	 */
	public Binder findById(long id, Integer delFlag) {
		Binder binder = null;
		if (cache != null && (delFlag == null || delFlag.intValue() == 0)) {
			// 1)キャッシュ検索.
			binder = cache.find(id);
		}
		if (binder == null) {
			// 2)DB から読み込み、キャッシュ更新(createObject()内部で実施)
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				return findById(db, id, delFlag);
			} finally {
				safe_close(db);
			}
		} else {
			return binder;
		}
	}

	/**
	 * Checks the cache without a lock, then again inside synchronized(this). Threads that missed
	 * together therefore load from the database one at a time, and the later ones find what the
	 * first put into the cache.
	 */
	public Binder findByKey(String key) {
		Binder binder = null;
		if (cache != null) {
			binder = cache.find(key);
			if (binder != null) {
				return binder;
			}
		}
		synchronized (this) {
			if (cache != null) {
				binder = cache.find(key);
				if (binder != null) {
					return binder;
				}
			}

			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				binder = findByKey(db, key);

				// A deleted binder cannot arrive here, because both the key query and the
				// numeric-id path require DEL_FLAG=0.
				if (binder != null && cache != null) {
					cache.put((BinderImpl) binder);
				}

				return binder;
			} catch (SQLException e1) {
				// The IOException comes from cache.put; both failures are wrapped in DAOException.
				throw new DAOException(e1);
			} catch (IOException e1) {
				throw new DAOException(e1);
			} finally {
				db = safe_close(db);
			}
		}
	}

	/**
	 * A key made only of digits is taken as a binder id and loaded through findById(long), which
	 * uses the cache and a session of its own rather than db. For example, "10001" loads binder
	 * 10001.
	 */
	private Binder findByKey(DatabaseSession db, String key) throws SQLException {
		// バインダIDで問い合わせたら、バインダIDを返す
		if (StringUtils.isNumeric(key)) {
			return findById(Long.valueOf(key).longValue());
		}

		// Matches the key against property rows named "key" and turns the first non-deleted binder
		// found into an object; createObject also caches it.
		final String sql = "SELECT * FROM TBL_BRD_BINDER WHERE BINDER_ID IN (SELECT BINDER_ID FROM TBL_BRD_BINDER_PROPERTIES WHERE NAME=? AND VALUE=?) AND DEL_FLAG=0";
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		Binder binder = q.query(sql, new ResultSetHandler<Binder>(){
			@Override
			public Binder handle(ResultSet rset) throws SQLException {
				return rset.next() ? createObject(db, rset) : null;
			}
		}, BINDER_KEY,key);
		if (binder != null)
		{
			// The key comes from the argument, which equals the stored VALUE that matched.
			binder.setKey(key);
		}
		
		return binder;
	}

	/**
	 * Defaults to non-deleted binders and so takes the cache path in the next method.
	 */
	public Binder findById(DatabaseSession db, long id) {
		return findById(db, id, Integer.valueOf(0));
	}

	/**
	 * 指定に従い、ID でからバインダを読み込む。
	 * 
	 * @param id バインダの ID
	 * @param delFlag オプション指定
	 *            <p>
	 *            このフラグが <strong>０（既定値）</strong>の場合、削除されたバインダを対象としません。
	 *            </p>
	 */
	public Binder findById(DatabaseSession db, long id, Integer delFlag) {
		// The cache is used only when delFlag is exactly 0. A null delFlag adds no DEL_FLAG
		// condition, so any row with the id matches; any other value adds DEL_FLAG=? with that
		// value.
		String sql = "SELECT * FROM TBL_BRD_BINDER WHERE BINDER_ID=?";

		Binder binder = null;
		if (cache != null && delFlag != null && delFlag.intValue() == 0) {
			// 1)キャッシュ検索.
			binder = cache.find(id);
			if (binder != null) {
				return binder;
			}
		}

		List<Object> binds = new ArrayList<Object>();
		binds.add(Long.valueOf(id));

		if (delFlag != null) {
			sql += " AND DEL_FLAG=?";
			binds.add(delFlag);
		}

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			// Only the first row becomes a Binder; no row gives null.
			return q.query(sql, new ResultSetHandler<Binder>() {
				@Override
				public Binder handle(ResultSet rset) throws SQLException {
					return rset.next()?createObject(db, rset):null;
				}
			}, binds.toArray());
		} catch (SQLException e) {
			log.error(e);
			throw new DAOException(e);
		}
	}

	/**
	 * 親IDでバインダを検索する
	 * 
	 * @param id parentId
	 * @return 子バインダのリスト
	 */
	public BinderList findByParent(long id, Integer binderType) {
		// Restricts to non-deleted children; a null binderType lists every type.
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return findByParent(db, id, Integer.valueOf(0), binderType);
		} finally {
			safe_close(db);
		}
	}

	/**
	 * 親IDでバインダを検索する
	 * 
	 * @param id parentId
	 * @return 子バインダのリスト
	 */
	public BinderList findByParent(long id) {
		return findByParent(id, null);
	}

	public BinderList findByParent(DatabaseSession db, long id) {
		return findByParent(db, id, Integer.valueOf(0));
	}

	/**
	 * 指定した親バインダに属するバインダを検索
	 * 
	 * @param db
	 * @param id 親ＩＤ
	 * @param delFlag
	 *            削除済みをサーチするかどうかのフラグ。null を指定するとチェックを行わない。
	 * 
	 */
	public BinderList findByParent(DatabaseSession db, long id, Integer delFlag) {
		return findByParent(db, id, delFlag, null);
	}

	/**
	 * 指定した親バインダに属するバインダを検索
	 * @param db
	 * @param id
	 * @param delFlag
	 * @param binderType
	 * @return
	 */
	public BinderList findByParent(DatabaseSession db, long id, Integer delFlag,Integer binderType) {
		// Returns child ids only, adding conditions on request. For example, delFlag 0 and
		// binderType 1 give "PARENT_ID=? AND DEL_FLAG=? AND BINDER_ID>0 AND BINDER_TYPE = ?" with
		// binds [id, 0, 1]. The BINDER_ID>0 condition comes with the delFlag condition, so a null
		// delFlag leaves it out as well.
		String sql = "SELECT BINDER_ID FROM TBL_BRD_BINDER WHERE PARENT_ID=?";
		List<Object> binds = new ArrayList<Object>();
		binds.add(Long.valueOf(id));
		if (delFlag != null) {
			//BINDER_ID が 0 以下のものは除外する。
			sql += " AND DEL_FLAG=? AND BINDER_ID>0";
			binds.add(delFlag);
		}
		if(binderType != null){
			sql += " AND BINDER_TYPE = ?";
			binds.add(binderType);
		}
		BinderList binders = new BinderList();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			List<Long> idList = q.query(sql, ImprovedScalarListHandler.longListHandler, binds.toArray());
			binders.addAllId(idList);
			return binders;
		} catch (SQLException e) {
			log.error(e);
			throw new DAOException(e);
		}
	}

	/**
	 * Default row mapping: caches the binder and loads its property rows.
	 */
	private Binder createObject(DatabaseSession db, ResultSet rset)
			throws SQLException {
		return createObject(db, rset, true, true);
	}

	/**
	 * Maps the current row to a BinderImpl; the caller must already have moved the ResultSet onto
	 * a row. With loadProperties, one extra query per row reads the key and file store type. With
	 * useCache, a non-deleted binder is put into the cache.
	 */
	private Binder createObject(DatabaseSession db, ResultSet rset,
			boolean useCache, boolean loadProperties) throws SQLException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			BinderImpl binder = null;
			int type = rset.getInt("BINDER_TYPE");
			// Every type goes to the single default branch, so binder is a BinderImpl and never
			// null below.
			switch (type) {
			default:
				binder = new BinderImpl();
				break;
			}
			if (binder != null) {
				binder.setId(rset.getLong("BINDER_ID"));
				binder.setType(type);
				binder.setParentId(rset.getLong("PARENT_ID"));
				binder.setName(DbString.parse(rset.getString("NAME")));
				binder.setPhoneticName(DbString.parse(rset
						.getString("PHONETIC_NAME")));
				// Without properties, key and file store type keep BinderImpl's initial values;
				// findFromDB fills them later in one batch query.
				if(loadProperties)
				{
					Map<String,String> properties = loadProperties(db, binder.getId());
					binder.setKey(properties.get(BINDER_KEY));
					String fileStoreType = properties.get(FILE_STORE_TYPE_PROPERTY_NAME);
					binder.setFileStoreType(fileStoreType != null ? fileStoreType : 
							"BinderLocal");
				}
				binder.setDescription(DbString.parse(rset
						.getString("DESCRIPTION")));
				binder.setOwnerId(rset.getInt("OWNER"));
				binder.setRestrictView(rset.getInt("RESTRICT_VIEW_FLAG") != 0);
				binder.setBaseDirectory(DbString.parse(rset
						.getString("BASE_DIR")));
				binder.setTableName(DbString.parse(rset.getString("TABLE_NAME")));
				binder.setSmartCabinetId(rset.getLong("CABINET_ID"));
				binder.setStatus(rset.getInt("STATUS"));
				String strOpenDate = DbString.parse(rset.getString("OPEN_DATE"));
				// The sentinel written for a missing open date maps back to null; any other text
				// is parsed.
				if (strOpenDate != null) {
					if ("0002-01-01 00:00:00".equals(strOpenDate)
							|| "0002-01-01 00:00:00".equals(strOpenDate)) {
						binder.setOpenDate(null);
					} else {
						binder.setOpenDate(DateUtil.parseDateString(strOpenDate));
					}
				}
				String strCloseDate = DbString.parse(rset.getString("CLOSE_DATE"));
				// The far-future sentinel leaves the close date unset, mirroring what insert and
				// update write for a null close date.
				if (strCloseDate != null
						&& !"9999-12-31 00:00:00".equals(strCloseDate)) {
					binder.setCloseDate(DateUtil.parseDateString(strCloseDate));
				}
				binder.setUpdAccountId(rset.getInt("UPD_ACCOUNT"));
				binder.setUpdDate(DateUtil.parseDateString(rset.getString("UPD_DATE")));
				binder.setRegAccountId(rset.getInt("REG_ACCOUNT"));
				binder.setRegDate(DateUtil.parseDateString(rset.getString("REG_DATE")));
				binder.setClSystem(DbString.parse(rset.getString("CL_SYSTEM")));
			}

			// Deleted rows are not put into the cache, and a failing put is logged without
			// stopping the read.
			int delFlag = rset.getInt("DEL_FLAG");
			if (delFlag == 0 && useCache && cache != null) {
				try {
					// 3）キャッシュ更新
					cache.put(binder);
				} catch (IOException e) {
					// 無視。キャッシュの更新はブロッキングしない。
					log.error("An error occured in BinderObjectCache#put()", e);
				}
			}
			return binder;
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#createObject() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime)
						+ "[ms]");
			}
		}
	}

	/**
	 * バインダ更新する.
	 * 
	 * @param account ユーザ
	 * @param binder バインダ
	 * @return バインダーＩＤ
	 * @throws Exception
	 */
	public long update(DatabaseSession db, Account account, Binder binderParam)
			throws Exception {
		// The Binder passed in must be a BinderImpl, and sanityCheck runs before any SQL.
		BinderImpl binder = (BinderImpl)binderParam;
		binder.sanityCheck();

		String updateDate = DateUtil.serializeDate(new Date());
		// A null account records 0 as the updating account.
		int updateAccountId = account != null ? account.getId() : 0;
		// バインダ情報更新SQL
		final String sql = "UPDATE TBL_BRD_BINDER SET PARENT_ID=?,BINDER_TYPE=?,NAME=?,PHONETIC_NAME=?,DESCRIPTION=?,OWNER=?,RESTRICT_VIEW_FLAG=?,BASE_DIR=?,TABLE_NAME=?,CABINET_ID=?,CL_SYSTEM=?,STATUS=?,OPEN_DATE=?,CLOSE_DATE=?,UPD_ACCOUNT=?,UPD_DATE=? WHERE BINDER_ID=?";

		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			List<Object> binds = new ArrayList<Object>();
			// Binds follow the SET list of the SQL and end with BINDER_ID for the WHERE clause, 17
			// values in all.
			binds.add(Long.valueOf(binder.getParentId()));
			binds.add(Integer.valueOf(binder.getType()));
			binds.add(DbString.convert(binder.getName()));
			binds.add(DbString.convert(binder.getPhoneticName()));
			binds.add(DbString.convert(binder.getDescription()));
			binds.add(Integer.valueOf(binder.getOwnerId()));
			binds.add(Integer.valueOf(binder.isRestrictView() ? 1 : 0));
			binds.add(DbString.convert(binder.getBaseDirectory()));
			binds.add(DbString.convert(binder.getTableName()));
			binds.add(Long.valueOf(binder.getSmartCabinetId()));
			binds.add(DbString.convert(binder.getClSystem()));
			// STATUS is written from binder.getStatus(), as insert does.
			binds.add(Integer.valueOf(binder.getStatus()));

			Date openDate = binder.getOpenDate();
			// Null dates become the sentinels that createObject maps back and that keep a dateless
			// binder inside the window of filterBinderInValidityTerm.
			String strOpenDate = openDate != null ? DateUtil
					.serializeDate(openDate) : "0002-01-01 00:00:00";
			binds.add(DbString.convert(strOpenDate));

			Date closeDate = binder.getCloseDate();
			String strCloseDate = closeDate != null ? DateUtil
					.serializeDate(closeDate) : "9999-12-31 00:00:00";
			binds.add(strCloseDate);

			binds.add(Integer.valueOf(updateAccountId));
			binds.add(updateDate);
			binds.add(Long.valueOf(binder.getId()));
			q.update(sql, binds.toArray());

			// Runs after the row update. It may insert, change or delete the key row and, for
			// ordinary binders, rewrites the form file. Only SQLException is caught below, so an
			// exception from the form save passes up unwrapped after the row update was sent.
			updateBinderKey(db, binder, binder.getKey(), account);

			if (cache != null) {
				// キャッシュのタイムスタンプファイルを更新
				cache.updateTimestampFile(binder);
			}

			// Index maintenance runs only when the full-text executor reports its service as
			// active; the binder is re-indexed by id with the UPDATE option.
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				// 全文検索サーバの項目に登録
				String indexType = "Binder";
				FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
						indexType, FullTextSearchExecutor.Option.UPDATE,
						Long.valueOf(binder.getId()));
				FullTextSearchExecutor.getInstance().index(db, param);
			}

			return binder.getId();
		} catch (SQLException e) {
			log.error(null, e);
			throw new DAOException(e);
		}
	}

	
	/**
	 * Default data table name: id 10001 gives TBL_BRD_DATA_10001. getFileServiceFileIds builds the
	 * same name from the id.
	 */
	private String defaultTableName(Binder binder) {
		return "TBL_BRD_DATA_" + String.valueOf(binder.getId());
	}
	
	/**
	 * Creates the data table through a session opened and closed here, separate from any session
	 * the caller holds.
	 */
	private void createTable(BinderImpl binder) throws Exception {
		if (binder.getTableName() == null) {
			// テーブル名が指定されていない場合、ＩＤから計算して生成する。
			binder.setTableName(defaultTableName(binder));
		}

		DatabaseSession db = null;
		try {
			// データベース接続取得
			db = Application.getHibikiApplication().getDatabaseSession();
			// テーブル作成
			AbstractFormItemData.createDataTable(db, binder.getTableName());
		} finally
		{
			if(db != null){
				db.close();
			}
		}
	}

	/**
	 * 新しい SmartCabinet を作成して保存する
	 * 
	 * @param db
	 * @param binder
	 * @param account
	 * @throws Exception
	 */
	private SmartCabinet createNewSmartCabinet(DatabaseSession db,
			BinderImpl binder, Account account) throws Exception {
		// Returns null when the binder already has a cabinet id. Otherwise it builds a cabinet
		// from the binder's owner, base directory, table name and form file, saves it with db, and
		// stores the new cabinet id on the binder. The base directory and, for ordinary binders,
		// the table name must be set before this runs, since both are copied.
		SmartCabinet smartCabinet = null;
		// SmartCabinetId==0
		if (binder.getSmartCabinetId() == 0) {
			// SmartCabinetIdがセットされていない場合(新規登録扱い)は作成する。
			if (binder.getType() == Binder.TYPE_BINDER) {
				// テーブル作成
				createTable(binder);
			}
			// SmartCabinetを取得
			SmartCabinetManager smartCabinetManager = BinderService.singleton.getInstance(null, SmartCabinetManager.class);
			smartCabinet = smartCabinetManager.getCabinetFactory().createInstance();
			smartCabinet.setOwnerAccount(binder.getOwner());
			smartCabinet.setBaseDirectory(binder.getBaseDirectory());
			smartCabinet.getDatabase().setTableName(binder.getTableName());
			smartCabinet.setFormXmlFilename(binder.getBaseDirectory()
					+ FORM_XML_FILENAME);
			// 保存
			binder.setSmartCabinetId(smartCabinetManager.getCabinetFactory()
					.saveCabinet(db, smartCabinet, account));
		}
		return smartCabinet;
	}

	private String generateBaseDirectory(long binderId) {
		// The prefix "brd" plus what BaseDirGenerator derives from the id; insert uses it when no
		// base directory was given.
		return "brd" + BaseDirGenerator.generate(binderId);
	}

	/**
	 * バインダを新規作成する
	 * 
	 * @param account ユーザー
	 * @param binderParam バインダ。ＩＤは新規に発行される。
	 * @return バインダID
	 * @throws DAOException
	 */
	public long insert(DatabaseSession db, Account account, Binder binderParam)
			throws DAOException {
		try {
			// The steps depend on their order. The new id comes first, then the base directory,
			// then the cabinet and data table, which copy both. The row insert, key, file store
			// property, cache and index follow.
			BinderImpl binder = (BinderImpl)binderParam;
			String updateDate = DateUtil.serializeDate(new Date());
			int updateAccountId = account != null ? account.getId() : 0;

			// ＩＤを新規発行する
			binder.setId(Application.getHibikiApplication().getNextSequentialNumber(
					SEQ_BRD_BINDER));

			// TBL_BRD_BINDER.BASE_DIRはDB登録処理の前に算出する
			if (binder.getBaseDirectory() == null) {
				binder.setBaseDirectory(generateBaseDirectory(binder.getId()));
			}

			// Only ordinary binders and templates without a cabinet get a new one. Templates get a
			// cabinet but no data table, since createNewSmartCabinet creates the table only for
			// TYPE_BINDER.
			if ((binder.getType() == Binder.TYPE_BINDER
					|| binder.getType() == Binder.TYPE_TEMPLATE)
					&& binder.getSmartCabinetId() == 0) {
				binder.setSmartCabinet(createNewSmartCabinet(db, binder,
						account));
			}

			// バインダ情報登録SQL
			final String sql = "INSERT INTO TBL_BRD_BINDER "
					+ "(BINDER_ID,BINDER_TYPE,PARENT_ID,NAME,PHONETIC_NAME"
					+ ",DESCRIPTION"
					+ ",OWNER,RESTRICT_VIEW_FLAG,BASE_DIR,TABLE_NAME,CABINET_ID"
					+ ",CL_SYSTEM,STATUS,OPEN_DATE,CLOSE_DATE,UPD_ACCOUNT,UPD_DATE"
					+ ",REG_ACCOUNT,REG_DATE,DEL_FLAG) "
					+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// 20 binds, matching the column list. The account and date go in twice, as updater and
			// as registrant, and DEL_FLAG is fixed at 0.
			List<Object> binds = new ArrayList<Object>();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			binds.add(Long.valueOf(binder.getId()));
			binds.add(Integer.valueOf(binder.getType()));
			binds.add(Long.valueOf(binder.getParentId()));
			binds.add(DbString.convert(binder.getName()));
			binds.add(DbString.convert(binder.getPhoneticName()));
			binds.add(DbString.convert(binder.getDescription()));
			binds.add(Integer.valueOf(binder.getOwnerId()));
			binds.add(Integer.valueOf(binder.isRestrictView() ? 1 : 0));
			binds.add(DbString.convert(binder.getBaseDirectory()));
			binds.add(DbString.convert(binder.getTableName()));
			binds.add(Long.valueOf(binder.getSmartCabinetId()));
			binds.add(binder.getClSystem());
			binds.add(Integer.valueOf(binder.getStatus()));

			Date openDate = binder.getOpenDate();
			String strOpenDate = openDate != null ? DateUtil
					.serializeDate(openDate) : "0002-01-01 00:00:00";
			binds.add(DbString.convert(strOpenDate));

			Date closeDate = binder.getCloseDate();
			String strCloseDate = closeDate != null ? DateUtil
					.serializeDate(closeDate) : "9999-12-31 00:00:00";
			binds.add(strCloseDate);
			binds.add(Integer.valueOf(updateAccountId));
			binds.add(updateDate);

			binds.add(Integer.valueOf(updateAccountId));
			binds.add(updateDate);
			binds.add(Integer.valueOf(0)); // DEL_FLAG=0
			q.update(sql, binds.toArray());

			// An empty key writes nothing here; the boolean result is not checked.
			insertBinderKey(db, binder, binder.getKey(), account);

			// SmartDB-Local拡張
			if (StringUtils
					.equalsIgnoreCase("SmartDBLocal",
							Application.getHibikiApplication().getSystemDefault()
									.getString("hibiki.brd.fileStoreType",
											"BinderLocal"))) {
				// Runs when the system default hibiki.brd.fileStoreType equals "SmartDBLocal" in
				// any case. The default "BinderLocal" writes no row, and createObject then falls
				// back to "BinderLocal".
				insertProperty(db, binder, FILE_STORE_TYPE_PROPERTY_NAME,
						"SmartDBLocal");
			}

			if (cache != null) {
				// キャッシュのタイムスタンプファイルを更新
				cache.updateTimestampFile(binder);
			}

			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				// 全文検索サーバの項目に登録
				String indexType = "Binder";
				FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
						indexType, FullTextSearchExecutor.Option.INSERT,
						Long.valueOf(binder.getId()));
				FullTextSearchExecutor.getInstance().index(db, param);
			}

			// 登録成功したら、生成したＩＤを戻り値として返す。
			return binder.getId();
		} catch (Exception e) {
			// Any failure, including those from the sequence, cabinet, table and form steps, is
			// logged and surfaces as a DAOException; one that already is a DAOException is
			// rethrown as it is.
			log.error(null, e);
			if (e instanceof DAOException) {
				throw (DAOException)e;
			} else {
				throw new DAOException(e);
			}
		}
	}

	/**
	 * バインダを論理削除する（DEL_FLAG=1）。
	 * 
	 * @param id バインダＩＤ
	 * @param account 更新ユーザー
	 */
	public void delete(DatabaseSession db, Account account, long id) {
		String updateDate = DateUtil.serializeDate(new Date());
		// The account is dereferenced directly here, whereas insert and update record 0 for a null
		// account.
		int updateAccountId = account.getId();
		// バインダ情報更新SQL(論理削除)
		final String sql = "UPDATE TBL_BRD_BINDER SET UPD_ACCOUNT=?,UPD_DATE=?,DEL_FLAG=? WHERE BINDER_ID=?";

		// The binder is loaded before DEL_FLAG is set, because findById filters out deleted rows.
		// It is used afterwards for the cache step.
		Binder binder = findById(id);
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		List<Object> binds = new ArrayList<Object>();
		try {
			binds.add(Integer.valueOf(updateAccountId));
			binds.add(updateDate);
			binds.add(Integer.valueOf(1));
			binds.add(Long.valueOf(id));
			q.update(sql, binds.toArray());

			// The key row is removed along with the logical delete; other property rows stay.
			deleteProperty(db, id, BINDER_KEY);
			// instanceof also rules out a null result, which comes back when the binder was not
			// found or was already deleted; the cache step is then skipped.
			if (cache != null && binder instanceof BinderImpl) {
				try {
					cache.updateTimestampFile((BinderImpl) binder);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}

			// Removes the binder's full-text entry by id when the service is active.
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				// 全文検索サーバの項目を削除
				String indexType = "Binder";
				FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
						indexType, FullTextSearchExecutor.Option.DELETE,
						Long.valueOf(id));
				FullTextSearchExecutor.getInstance().index(db, param);
			}

		} catch (SQLException e) {
			log.error(null, e);
			throw new DAOException(e);
		}
	}

	/**
	 * 検索条件に合うバインダを検索する
	 * 
	 * @param criteria 検索条件
	 * @exception SQLException
	 */
	public BinderList find(BinderFinderCriteriaImpl criteria) throws SQLException {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return find(db, criteria);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Runs the criteria's WHERE clause in SQL, then keeps only ids inside the search root's
	 * subtree when a root is given. The ORDER BY in the clause keeps the result in ascending id
	 * order.
	 */
	public BinderList find(DatabaseSession db, BinderFinderCriteriaImpl criteria) throws SQLException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			// creates pool of valid binder IDs ⇒ valid if childs of validIds
			HashSet<Long> validIds = generateValidIds(criteria);

			BinderList binders = new BinderList();

			List<Object> binds = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder(
					"SELECT BINDER_ID FROM TBL_BRD_BINDER");

			String where = getWhereClause(criteria, binds);
			// getWhereClause always returns text, so the WHERE is always added, and that text ends
			// with ORDER BY BINDER_ID.
			if (where != null) {
				sql.append(" WHERE ").append(where);
			}

			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			List<Long> list = q.query(sql.toString(),
					ImprovedScalarListHandler.longListHandler, binds.toArray());

			// A null validIds means no root was set, so every row passes. An empty set means the
			// root was not found, so nothing passes.
			for (Long parentId : list) {
				if (validIds == null || validIds.contains(parentId)) {
					binders.addId(parentId);
				}
			}

			return binders;
		} finally {
			if (log.isTraceEnabled()) {
				log
						.trace("#find() takes "
								+ new Long(System.currentTimeMillis()
										- beginTime).toString() + "[ms]");
			}
		}
	}

	/**
	 * Builds the condition text in step with binds: each fragment adds its values in the order its
	 * placeholders appear. appendAND adds " AND " only before the second and later fragments and
	 * always returns true, so setWhere becomes true after the first fragment.
	 */
	private String getWhereClause(BinderFinderCriteriaImpl criteria,
			List<Object> binds) {
		StringBuilder sql = new StringBuilder();
		boolean setWhere = false;

		// Prepare for using IN clause
		if (!criteria.getOwnerAccountIdList().isEmpty()) {
			setWhere = appendAND(sql, setWhere);
			sql.append(WhereinClipper.singleton.makeSQL(criteria
					.getOwnerAccountIdList(), "OWNER", binds));
		}

		// Parent ids are bound with one placeholder each: parents [5, 9] give "PARENT_ID IN (?,?)"
		// and add 5 and 9 to binds.
		if (!criteria.getParentBinderIdList().isEmpty()) {
			StringBuilder buf = new StringBuilder();
			for (Long parentId : criteria.getParentBinderIdList()) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				buf.append("?");
				binds.add(parentId);
			}

			setWhere = appendAND(sql, setWhere);
			sql.append("PARENT_ID IN (").append(buf).append(")");
		}

		if (!criteria.getNameList().isEmpty()) {
			// The setting is read from configuration once and reused afterwards.
			int method = getSearchMethod();

			// for ((x LIKE 'foo%' OR y LIKE 'foo%bar%') AND [OR|AND]...)
			StringBuilder buf = new StringBuilder(50);
			for (String name : criteria.getNameList()) {
				// escaping wildcard for LIKE clause
				name = SqlUtil.escapeSqlConditionalString(name);

				// Masking with SUBSTRING_SEARCH picks the wildcard: with method 0 or 2, "ab"
				// becomes "ab%"; with 1 or 3, it becomes "%ab%". The name has passed through
				// SqlUtil.escapeSqlConditionalString, and column_contains declares '$' as the LIKE
				// escape character.
				if ((method & SUBSTRING_SEARCH) == PREFIX_SEARCH) {
					name += "%";
				} else if ((method & SUBSTRING_SEARCH) != 0) {
					name = "%" + name + "%";
				}

				if (buf.length() > 0) {
					// With the COND_AND bit every name must match; without it one match is enough.
					// For names "ab" and "cd" under method 1 the fragment reads ((NAME LIKE ? ...
					// OR PHONETIC_NAME LIKE ? ...) OR (...)) with binds "%ab%", "%ab%", "%cd%",
					// "%cd%".
					if ((method & COND_AND) != 0) {
						buf.append(" AND ");
					} else {
						buf.append(" OR ");
					}
				}
				buf.append("(");
				// Each name is bound twice, once for NAME and once for PHONETIC_NAME.
				column_contains("NAME", buf);
				binds.add(name);
				buf.append(" OR ");
				column_contains("PHONETIC_NAME", buf);
				binds.add(name);
				buf.append(")");
			}

			setWhere = appendAND(sql, setWhere);
			sql.append("(").append(buf).append(")");
		}

		if (!criteria.getTypeList().isEmpty()) {
			StringBuilder buf = new StringBuilder();
			for (Integer type : criteria.getTypeList()) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				buf.append("?");
				binds.add(type);
			}

			setWhere = appendAND(sql, setWhere);
			sql.append("BINDER_TYPE IN (").append(buf).append(")");
		}

		// A null flag adds no condition, so deleted binders are included.
		if (criteria.getDelFlag() != null) {
			setWhere = appendAND(sql, setWhere);
			sql.append("DEL_FLAG=" + criteria.getDelFlag());
		}

		//BINDER_ID が 0 以下のものは常に除外する。
		setWhere = appendAND(sql, setWhere);
		sql.append("BINDER_ID>0");

		// finally, sort by BINDER_ID in ascending order
		sql.append(" ORDER BY BINDER_ID");

		return sql.toString();
	}

	private HashSet<Long> generateValidIds(BinderFinderCriteriaImpl criteria)
			throws SQLException {
		// A root id of 0 means no restriction, signalled by returning null.
		long startFrom = criteria.getSearchRootBinderId();
		if (startFrom == 0L) {
			return null;
		}

		// startFromから下ツリーのIDを「有効」とする
		TreeDAO tree = new TreeDAO();
		// The whole binder tree is built on every call before the subtree is taken.
		tree.build();
		FullHier.IdNode node = tree.getTreeFrom(startFrom);

		HashSet<Long> result = new HashSet<Long>();
		if (node == null) {
			return result;
		}

		Iterator<FullHier.IdNode> iter = node.flatten().iterator();
		while (iter.hasNext()) {
			FullHier.IdNode n = iter.next();
			// Each node's bean is a Long binder id, collected from the flattened subtree.
			result.add(n.bean());
		}
		return result;
	}

	private boolean appendAND(StringBuilder query, boolean setWhere) {
		if (setWhere) {
			query.append(" AND ");
		}
		return true;
	}

	/**
	 * Appends text such as "NAME LIKE ? ESCAPE '$' " with a trailing space; the caller binds the
	 * pattern.
	 */
	private void column_contains(String fieldName, StringBuilder sql) {
		sql.append(fieldName);
		sql.append(" LIKE ? ESCAPE '");
		sql.append('$');
		sql.append("' ");
	}

	/**
	 * synchronized, so concurrent first calls read the configuration once. A failed read is logged
	 * and falls back to SUBSTRING_SEARCH, which is also the default passed to getInteger.
	 */
	private synchronized int getSearchMethod() {
		if (searchMethod == null) {
			Configuration conf = Application.getHibikiApplication()
					.getSystemDefault();
			try {
				searchMethod = conf.getInteger(CONF_NAME_SEARCH_METHOD,
						new Integer(SUBSTRING_SEARCH));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				searchMethod = new Integer(SUBSTRING_SEARCH);
			}
		}
		return (searchMethod != null ? searchMethod.intValue()
				: SUBSTRING_SEARCH);
	}

	/**
	 * Writes extrainfo.xml into the binder's data directory. It holds a restrictViewBasic element,
	 * one element per permission map serialized by the BinderLocalGroupFactory, and the binder's
	 * properties. loadExtraInfo reads the same element names back, and failures become
	 * DAOException.
	 */
	public void saveExtraInfo(BinderImpl binder) {
		// getExtraInfoFile creates the data directory when needed, so the stream below can be
		// opened.
		File file = getExtraInfoFile(binder);
		OutputStream ostream = null;
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			Node root = XmlTools.appendElement(document, "extrainfo");

			Boolean restrictViewBasic = Boolean.valueOf(binder
					.isRestrictViewBasic());
			XmlTools.appendElementWithTextContent(root,
					"restrictViewBasic", restrictViewBasic);			
			BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();

			String value;
			value = factory.serializeToString(binder.getPermitCreate());
			XmlTools.appendElementWithTextContent(root,
					"permitCreate", value);
			value = factory.serializeToString(binder.getPermitRead());
			XmlTools.appendElementWithTextContent(root,
					"permitRead", value);
			value = factory.serializeToString(binder.getPermitUpdate());
			XmlTools.appendElementWithTextContent(root,
					"permitUpdate", value);
			value = factory.serializeToString(binder.getPermitDelete());
			XmlTools.appendElementWithTextContent(root,
					"permitDelete", value);
			value = factory.serializeToString(binder.getPermitBulkOperation());
			XmlTools.appendElementWithTextContent(root,
					"permitBulkOperation", value);

			XmlTools.appendPropertiesContent(root, binder.getProperties());

			ostream = new FileOutputStream(file);
			XmlTools.marshalize(ostream, document);
			// Closing here lets an error on close surface as DAOException; the close in finally is
			// a quiet second attempt on the failure path.
			ostream.close();
		} catch (Exception e) {
			log.error(null, e);
			throw new DAOException(e);
		} finally {
			if (ostream != null) {
				try { ostream.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * 
	 * @param binder
	 * @return extrainfo.xml が存在して読み込めた場合 true
	 */
	public boolean loadExtraInfo(BinderImpl binder) {
		// Returns false and leaves the binder as it is when extrainfo.xml does not exist. A file
		// that cannot be parsed throws DAOException, while a single bad element is logged and
		// skipped.
		BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
		File file = FileUtil.getSafeFile(getExtraInfoFile(binder));
		if (!file.exists()) {
			return false;
		}
		try {
			Document document = XmlTools.parse(file.getPath(), true);

			NodeList elements = document.getChildNodes();

			for (int i = 0; i < elements.getLength(); i++) {
				Node node = elements.item(i);
				String nodeName = node.getNodeName();
				// Only top-level elements named extrainfo are read, and unknown child elements
				// inside them are ignored.
				if (nodeName.equals("extrainfo")) {
					NodeList childNodes = node.getChildNodes();

					for (int j = 0; j < childNodes.getLength(); j++) {
						Node childNode = childNodes.item(j);
						String childNodeName = childNode.getNodeName();
						try {
							if (childNodeName.equals("restrictViewBasic")) {
								// The binder's current value is passed to getBooleanValue as the
								// default.
								boolean defaultValue = binder
										.isRestrictViewBasic();
								binder.setRestrictViewBasic(XmlTools
										.getBooleanValue(childNode, defaultValue));
							}
							if (childNodeName.equals("permitCreate")) {
								Map<String, BinderLocalGroup> map;
								map = factory.parseSerializedString(XmlTools
											.getTextContent(childNode));
								binder
										.setPermitCreate(map);
							}
							if (childNodeName.equals("permitRead")) {
								Map<String, BinderLocalGroup> map;
								map = factory.parseSerializedString(XmlTools
											.getTextContent(childNode));
								binder
										.setPermitRead(map);
							}
							if (childNodeName.equals("permitUpdate")) {
								Map<String, BinderLocalGroup> map;
								map = factory.parseSerializedString(XmlTools
											.getTextContent(childNode));
								binder
										.setPermitUpdate(map);
							}
							if (childNodeName.equals("permitDelete")) {
								Map<String, BinderLocalGroup> map;
								map = factory.parseSerializedString(XmlTools
											.getTextContent(childNode));
								binder
										.setPermitDelete(map);
							}
							if (childNodeName.equals("permitBulkOperation")) {
								Map<String, BinderLocalGroup> map;
								map = factory.parseSerializedString(XmlTools
											.getTextContent(childNode));
								binder
										.setPermitBulkOperation(map);
							}
						} catch (Exception e) {
							log.error(
									"failed to parse binder extra-info node "
											+ childNodeName, e);
							// ignore
						}
					}

					// Properties are replaced after the loop, outside the per-element error
					// handling, so a failure there ends the load with DAOException.
					binder.setProperties(XmlTools
							.getPropertiesContent(node));

				}
			}
		} catch (Exception e) {
			log.error(null, e);
			throw new DAOException(e);
		}
		return true;
	}

	private File getExtraInfoFile(Binder binder) {
		File file = getDataDir(binder);
		file = new File(file, "extrainfo.xml");
		return file;
	}

	/**
	 * The data directory, joined with the base directory when one is set. mkdirs runs on every
	 * call, so loadExtraInfo creates the directory too.
	 */
	private File getDataDir(Binder binder) {
		File file = new File(Application.getHibikiApplication().getDataDirectory());
		if (binder.getBaseDirectory() != null) {
			file = new File(file, binder.getBaseDirectory());
		}
		file.mkdirs();
		return file;
	}
	
	/**
	 * The same name createNewSmartCabinet gives the cabinet's form file.
	 */
	public String getFormXmlFilename(Binder binder){
		return binder.getBaseDirectory() + FORM_XML_FILENAME;
	}

	/**
	 * Maps a cabinet id to its binder id with a query runner built without a session; any failure
	 * is logged and answered with null.
	 */
	public Long getBinderIdFromDbId(long dbId)
	{
		try
		{
			return (Long) new DatabaseSessionQueryRunner().query(
					"select binder_id from tbl_brd_binder where CABINET_ID = ?",
					ImprovedScalarHandler.longHandler,
					dbId
				);
		}
		catch (Exception e)
		{
			log.error("failed to get the binderId for dbId " + dbId, e);
			return null;
		}
	}

	/**
	 * Reverse of getBinderIdFromDbId, with the same handling of errors.
	 */
	public Long getDbIdFromBinderId(long binderId)
	{
		try
		{
			return (Long) new DatabaseSessionQueryRunner().query(
					"select cabinet_id from tbl_brd_binder where binder_id = ?",
					ImprovedScalarHandler.longHandler,
					binderId
				);
		}
		catch (Exception e)
		{
			log.error("failed to get the dbId from binderId " + binderId, e);
			return null;
		}
	}
	
	/**
	 * Removes a binder physically. File ids are gathered while the data tables still exist, then
	 * those tables are dropped, the binder's rows in other tables deleted, its directory removed,
	 * local files deleted and its index entry dropped. SQL and I/O failures become
	 * BinderException, and steps already done stay done. The cache timestamp is touched last, in
	 * its own try.
	 */
	public void purge(DatabaseSession db, Account account, Binder binder) throws BinderException 
	{
		// Computed up front so the I/O error message can name the directory.
		String binderDirname = Application.getHibikiApplication().getDataDirectory() + "/" + binder.getBaseDirectory();
		
		try
		{
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			
			// delete the corresponding file records before deleting the binder data
			String[] binderFileIds = null;
			
			String tableName =((BinderImpl)binder).getTableName();
			
			// For the SmartDB local store the file ids are read before the tables are dropped, and
			// the rich-text file rows are removed in the same step.
			if(SmartdbUtil.isUseSmartDBLocalFileStore(binder))
			{
				List<String> fileIds= getFileServiceFileIds(binder.getId());
	            binderFileIds = (String[]) fileIds.toArray(new String[fileIds.size()]);
	            deleteRichTextItemRecord(q, binder);
			}
			
			// delete binder data
			if (StringUtils.isNotEmpty(tableName))
			{
				List<Long> recordIds = null;
				// Record ids are read before the drop only so the log can say how many documents
				// went.
				recordIds = getRecordIdList(q, tableName);

				dropBinderTables(q, tableName, binder.getId());
				
				log.info(String.format("Number of documents purged at binder([%d]%s): %d", binder.getId(), binder.getName(), recordIds.size()));

				
			}
			

			// Runs even when the binder has no table name.
			deleteBinderRecords(q, binder.getId(), ((BinderImpl)binder).getSmartCabinetId());
			
			File binderDir = new File(binderDirname);
			FileUtils.deleteDirectory(binderDir);		
			
			FileDAO fileDAO=FileDAO.getInstance();
			// Local files are deleted only when ids were collected above and the binder's own file
			// store type is "SmartDBLocal".
			if ("SmartDBLocal".equals(binder.getFileStoreType())&&binderFileIds!=null)
			{				
				fileDAO.deleteSmartDBLocalFile(binderFileIds);
			}
			
			// for full-text search
			if (FullTextSearchExecutor.getInstance().isLuxorService())
			{
				// delete full text index record 
				String indexType = "Binder";
			    FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.DELETE, Long.valueOf(binder.getId()));
			    FullTextSearchExecutor.getInstance().index(db, param);
			}   					
			
			log.info(String.format("Binder([%d]%s) purged", binder.getId(), binder.getName()));
		}
		catch (SQLException e)
		{
			log.error(String.format("Purge binder([%d]%s) failed", binder.getId(), binder.getName()), e);
			throw(new BinderException(e));
		}
		catch (IOException e)
		{
			log.error(String.format("Cannot purge binder([%d]%s) directory: %s", binder.getId(), binder.getName(), binderDirname), e);
			throw(new BinderException(e));
		}
		
		try
		{
			// Reached only after the purge succeeded; a failure here is also reported as
			// BinderException.
			cache.updateTimestampFile((BinderImpl)binder);
		}
		catch (IOException e)
		{
			log.error(String.format("Update timestamp file on binder([%d]%s) failed", binder.getId(), binder.getName()));
			throw(new BinderException(e));
		}
	}   

	/**
	 * Collects file ids from the data table, from the rich-text file table and, when it exists,
	 * from the member table with suffix _M. Each removeAll before addAll keeps a single copy of an
	 * id found in more than one source.
	 */
	public List<String> getFileServiceFileIds(long binderId) throws SQLException{
		List<String> fileIds = Lists.newArrayList();
        
        // Built from the id rather than from the binder's stored table name.
        String tableName ="TBL_BRD_DATA_" + binderId;
        
        List<String> fromDataTableIds = getFileIdsFromTable(tableName);
        
        fileIds.removeAll(fromDataTableIds);
        fileIds.addAll(fromDataTableIds);
        
        String richTextSql =  "SELECT DISTINCT FILE_ID FROM TBL_BRD_RICHTEXT_FILE WHERE BINDER_ID = "+binderId; 
        
        List<String> fromRichTextTableIds = new DatabaseSessionQueryRunner().query(richTextSql, ImprovedScalarListHandler.stringListHandler);
        
        fileIds.removeAll(fromRichTextTableIds);
        fileIds.addAll(fromRichTextTableIds);
        
        String memberTableName = tableName + "_M";
        
        if (TableUtils.tableExists(memberTableName))
        {
        	List<String> formMemberTableIds=getFileIdsFromTable(memberTableName);
            fileIds.removeAll(formMemberTableIds);
            fileIds.addAll(formMemberTableIds);
        }
        
        return fileIds;
	}
	
	@SuppressWarnings("unchecked")
	private List<String> getFileIdsFromTable(String tableName)throws SQLException{
		List<String> fileIds = Lists.newArrayList();
		// Selects rows of data types 16 and 18, and rows of types 2 and 3 whose PARAM2 is not the
		// text 'NULL'.
		String sql =
        	"SELECT DATA_TYPE,PARAM1,PARAM2" +
        	" FROM " + tableName +
        	" WHERE (DATA_TYPE=16 OR DATA_TYPE=18) OR (" +
        	"(DATA_TYPE = 2 OR DATA_TYPE = 3) AND PARAM2<>'NULL')";
        
        List<Object[]> filedList = new DatabaseSessionQueryRunner().query(sql, new ArrayListHandler());
        for (Object[] obj : filedList)
        {
            // DATA_TYPE arrives as BigDecimal, so it is compared with BigDecimal values. The text
            // "NULL" in a parameter means no file.
            Object dataType = obj[0];
            String param1 = (String)obj[1];
            String param2 = (String)obj[2];
            if (dataType.equals(new BigDecimal(18)) &&!"NULL".equals(param1)&& !fileIds.contains(param1))
            {
            	fileIds.add(param1);
            }
            else if(dataType.equals(new BigDecimal(16)) && !"NULL".equals(param1))
            {
                // Type 16 holds a comma-separated list: "a1,b2" adds a1 and b2 unless they are
                // already present.
                String[] ids=param1.split(",");
                for (String id : ids)
                {
                	if(!fileIds.contains(id)){
                		fileIds.add(id);
                	}
				}                
            }
            else if((dataType.equals(new BigDecimal(2)) || dataType.equals(new BigDecimal(3))) && !"NULL".equals(param2))
            {
            	if(!fileIds.contains(param2)){
            		fileIds.add(param2);
            	}
            }
        }
        return fileIds;
	}
	
	/**
	 * Removes every rich-text file row of the binder. purge calls it only for the SmartDB local
	 * store, after the ids were read.
	 */
	private void deleteRichTextItemRecord(DatabaseSessionQueryRunner q, Binder binder) throws SQLException{
		String sql = "DELETE FROM TBL_BRD_RICHTEXT_FILE WHERE BINDER_ID = " + binder.getId();
		q.update(sql);
	}
	
	private List<Long> getRecordIdList(DatabaseSessionQueryRunner q, String strTableName) throws SQLException{
		// Reads the _R companion table, which dropBinderTables removes afterwards.
		return (List<Long>)q.query("SELECT RECORD_ID FROM " + strTableName + "_R", ImprovedScalarListHandler.longListHandler);
	}
	
	/**
	 * Does nothing when the main table is absent. Otherwise it drops each companion table that
	 * exists, then the master tables when Master is enabled, and the main table last. Because the
	 * main table goes last, a run that fails midway leaves it in place, and the existence check
	 * lets a later call continue.
	 */
	public void dropBinderTables(DatabaseSessionQueryRunner q, String tableName, long binderId) throws SQLException{
		if (!TableUtils.tableExists(tableName))
		{
			return;
		}
		final String sql    =  "DROP TABLE " + tableName;
		final String sqlr   = "DROP TABLE " + tableName + "_r";
		final String sqlc   = "DROP TABLE " + tableName + "_c";
		final String sqlm   = "DROP TABLE " + tableName + "_m";
		final String docTableName = "TBL_BRD_DOC_" + binderId;
		final String sqldoc = "DROP TABLE " + docTableName;
		final String sqlRead = "DROP TABLE " + tableName + "_READ";
		final String sqlDel = "DROP TABLE " + tableName + "_DEL";
		final String sqlCounter = "DROP TABLE " + tableName + "_COUNTER";
		
		if (TableUtils.tableExists(tableName + "_r")) {
			q.update(sqlr);
		}
		
		if (TableUtils.tableExists(tableName + "_c")) {
			q.update(sqlc);
		}
		
		if (TableUtils.tableExists(tableName + "_m")) {
			q.update(sqlm);
		}
		
		if (TableUtils.tableExists(docTableName)) {
			q.update(sqldoc);
		}
		
		if (TableUtils.tableExists(tableName + "_READ")) {
			q.update(sqlRead);
		}
		
		if (TableUtils.tableExists(tableName + "_DEL")) {
			q.update(sqlDel);
		}
		
		if(TableUtils.tableExists(tableName+"_COUNTER")){
			q.update(sqlCounter);
		}
		
		if(Master.isEnabled())
		{
			for (String masterTableName : getMasterTableNames(binderId, q))
			{
				if (TableUtils.tableExists(masterTableName))
				{
					q.update("DROP TABLE " + masterTableName);
				}
			}
		}
		
		q.update(sql);
	}
	
    /**
     * Builds TBL_MST_ plus each MASTER_KEY of the binder's persisted masters. With Master disabled
     * it returns an empty list without querying.
     */
    public List<String> getMasterTableNames(long binderId, QueryRunner q)
    {
    	try
    	{
    		if(Master.isEnabled())
    		{
    			return q.query(
    				"select CONCAT('TBL_MST_', MASTER_KEY) from TBL_BRD_MASTER " +
    				"where BINDER_ID=" + binderId + " and PERSISTED=1",
					ImprovedScalarListHandler.stringListHandler
				);
    		}
    	}
    	catch (SQLException e)
    	{
    		// On failure this throws, so purge stops before deleting the master records.
    		e.printStackTrace();
    		throw new DAOException(e);
    	}
    	return Lists.newArrayList();
    }
	
	/**
	 * Deletes the binder's admin, pickup, role, property and viewer rows, and, when dbId is not 0,
	 * the cabinet's statistics, cabinet, comment and sequence rows. The binder row itself goes
	 * last.
	 */
	public void deleteBinderRecords(DatabaseSessionQueryRunner q, long binderId, long dbId)throws SQLException{
		final String sqlADMIN      =  "DELETE FROM TBL_BRD_BINDER_ADMIN WHERE OWNER_ID = " + binderId;
		final String sqlPICKUP     =  "DELETE FROM TBL_BRD_BINDER_PICKUP WHERE BINDER_ID = " + binderId;
		final String sqlROLE       =  "DELETE FROM TBL_BRD_BINDER_ROLE WHERE BINDER_ID = " + binderId;
		final String sqlPROPERTIES =  "DELETE FROM TBL_BRD_BINDER_PROPERTIES WHERE BINDER_ID=" + binderId;
		final String sqlusage      =  "DELETE FROM TBL_CAB_USAGE_STATS WHERE DB_ID = " + dbId;		
		final String sqlview       =  "DELETE FROM TBL_CAB_VIEW_STATS WHERE DB_ID = " + dbId;
		final String sqlcabin      =  "DELETE FROM TBL_CAB_CABINET WHERE CAB_ID = " + dbId;
		final String sqlviewer     =  "DELETE FROM tbl_brd_binder_viewer WHERE OWNER_ID = " + binderId; 
		final String sqlcomments   =  "DELETE FROM tbl_cab_comments WHERE DB_ID = " + dbId;
		final String sqlseqNum     =  "DELETE FROM tbl_cab_seq_number WHERE DB_ID = " + dbId;
		final String sql           =  "DELETE FROM TBL_BRD_BINDER WHERE BINDER_ID = " + binderId;
		
		// Master columns are deleted before TBL_BRD_MASTER because their subquery reads the master
		// keys from it.
		if(Master.isEnabled())
		{
			q.update("DELETE FROM TBL_BRD_INTERFACE_AUTHORITY WHERE BINDER_ID = " + binderId);
			q.update("DELETE FROM TBL_BRD_INTERFACE WHERE BINDER_ID = " + binderId);
			q.update("DELETE FROM TBL_BRD_MASTER_COLUMNS  WHERE MASTER_KEY IN " +
					 "(SELECT MASTER_KEY FROM TBL_BRD_MASTER WHERE BINDER_ID = " + binderId + ") ");
			q.update("DELETE FROM TBL_BRD_MASTER WHERE BINDER_ID = " + binderId);
		}
		
		q.update(sqlADMIN);	
		q.update(sqlPICKUP);	
		q.update(sqlROLE);	
		q.update(sqlPROPERTIES);
		q.update(sqlviewer);
		// A dbId of 0 means no cabinet, as createNewSmartCabinet also treats it, so the cabinet
		// rows are left alone.
		if(dbId!=0l)
		{
			q.update(sqlusage);
			q.update(sqlview);
			q.update(sqlcabin);
			q.update(sqlcomments);
			q.update(sqlseqNum);
		}
		q.update(sql);
	}
	
	/**
	 * 全てのバインダのキー情報を取得する。
	 * 
	 * @return binderKeyListのList
	 */
	public List<String> findAllBinderKeys() throws SQLException {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return findAllBinderKeys(db);	
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}	
	
	/**
	 * 	全てのバインダのキー情報を取得する。
	 * 
	 * @return binderKeyListのList
	 */
	
	public List<String> findAllBinderKeys(DatabaseSession db) throws SQLException
	{
		// Values come in BINDER_ID order from the LinkedHashMap, one per binder; a later row of
		// the same binder replaces an earlier one.
		Map<Long,String> map = findAllPropertiesByName(db, BINDER_KEY);
		return new ArrayList<String>(map.values());
	}
	
	private Map<Long,String> findAllPropertiesByName(DatabaseSession db, String key) throws SQLException{
		final String sql =
			"SELECT BINDER_ID, VALUE FROM TBL_BRD_BINDER_PROPERTIES WHERE NAME=?" +
			" ORDER BY BINDER_ID";
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		return q.query(sql, new ResultSetHandler<Map<Long,String>>(){
			// A new handler, and so a new map, is created on each call.
			LinkedHashMap<Long,String> map = new LinkedHashMap<Long,String>();
			@Override
			public Map<Long,String> handle(ResultSet rs) throws SQLException {
				while(rs.next())
				{
					map.put(rs.getLong("BINDER_ID"), rs.getString("VALUE"));
				}
				return map;
			}
		}, key);
	}
	
	/**
	 * 指定された検索条件、ユーザーにて参照可能なバインダを検索して BinderList を作る
	 */
	public BinderList find(ServerBinderSearchCondition cond, Account insuiteAccount, int offset, Integer limit)
		throws Exception
	{
		DatabaseSession db = null;
		try
		{
			db = Application.getHibikiApplication().getDatabaseSession();
			// Paging is done in Java on the full id list. With 10 ids, offset 3 and limit 5,
			// subList(3, 10) keeps 7 ids and subList(0, 5) the first 5 of those. An offset past
			// the end gives an empty list through Math.min.
			BinderList list = find(db, cond, insuiteAccount);
			
	        //データ取得開始位置を指定
	        if(0 != offset || null != limit)
	        {
	        	if(0 < list.size())
	        	{
		            if (0 < offset)
		            {
		                list = list.subList(Math.min(offset, list.size()), list.size());
		            }
		        	
					// 件数で切る
					if (null != limit && limit.intValue() < list.size())
					{
						list = list.subList(0, limit);
					}
	        	}
			}
			
			return list;
		}
		finally
		{
			if(null != db)
			{
				db.close();
			}
		}
	}
	
	/**
	 * 検索条件に合うバインダのＩＤのみを取り出して BinderList を作る。
	 */
	private BinderList find(DatabaseSession db, ServerBinderSearchCondition cond, Account user)
		throws Exception
	{
		// The condition's SQL comes before the fixed filters BINDER_ID>0 and DEL_FLAG=0, and its
		// binds are passed only when a condition exists.
		StringBuilder sql = new StringBuilder("SELECT BINDER_ID FROM TBL_BRD_BINDER WHERE ");

		SQLQuery sqlCond = null;
		if(null != cond)
		{
			sqlCond = cond.getSQLQueryCondition(); 
		}
		
		if(null != sqlCond)
		{
			sql.append(sqlCond.getSql());
			sql.append(" AND ");
		}
		// 無効なBinderID も返さない。
		sql.append("BINDER_ID>0");
		sql.append(" AND ");
		// 削除済のものは返さない。
		sql.append("DEL_FLAG=0");
		// ID順にソートする。
		sql.append(" ORDER BY BINDER_ID");

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		List<Long> list;
		if(null != sqlCond)
		{
			list = q.query(sql.toString(), ImprovedScalarListHandler.longListHandler, sqlCond.getBinds());
		}
		else
		{
			list = q.query(sql.toString(), ImprovedScalarListHandler.longListHandler);
		}
		Set<Long> ids = Sets.newHashSet();
		ids.addAll(list);
		
		// アクセスモードによるフィルタリング
		switch(null != cond ? cond.getAccessMode() : 0)
		{
		// Access mode 2 narrows to binders visible to user through BinderService; any other mode,
		// or no condition, keeps every match.
		case 2:
			ids = BinderService.singleton.filterVisible(ids, user);
			break;
		default:
			break;
		}

		// retainAll on the list keeps the SQL's id order while dropping the ids the visibility
		// filter removed.
		list.retainAll(ids);
		BinderList binders = new BinderList();
		binders.addAllId(list);
		return binders;
	}

	/**
	 * 検索条件に基づきバインダ（ＤＢ）一覧を返す。
	 * @param cond
	 * @param insuiteAccount
	 * @param offset
	 * @param limit
	 * @return
	 * @throws Exception
	 */
	public List<Binder> findObjectList(ServerBinderSearchCondition cond, Account insuiteAccount, int offset, Integer limit)
		throws Exception
	{
		DatabaseSession db = null;
		try
		{
			db = Application.getHibikiApplication().getDatabaseSession();
			// Same paging as find above, applied to loaded Binder objects.
			List<Binder> list = findFromDB(db, cond, insuiteAccount);
			
	        //データ取得開始位置を指定
	        if(0 != offset || null != limit)
	        {
	        	if(0 < list.size())
	        	{
		            if (0 < offset)
		            {
		                list = list.subList(Math.min(offset, list.size()), list.size());
		            }
		        	
					// 件数で切る
					if (null != limit && limit.intValue() < list.size())
					{
						list = list.subList(0, limit);
					}
	        	}
			}
			
			return list;
		}
		finally
		{
			if(null != db)
			{
				db.close();
			}
		}
	}
	
	/**
	 * Loads full rows without caching or per-row property queries and applies the access-mode
	 * filter. It then reads the properties of the kept ids in one query and attaches key and file
	 * store type.
	 */
	private List<Binder> findFromDB(DatabaseSession db, ServerBinderSearchCondition cond, Account user)
		throws Exception
	{
		StringBuilder sql = new StringBuilder("SELECT * FROM TBL_BRD_BINDER WHERE ");

		SQLQuery sqlCond = null;
		if(null != cond)
		{
			sqlCond = cond.getSQLQueryCondition();
		}
		
		if(null != sqlCond)
		{
			sql.append(sqlCond.getSql());
			sql.append(" AND ");
		}
		// 無効な Binder ID も返さない。
		sql.append("BINDER_ID>0");
		sql.append(" AND ");

		// 削除済のものは返さない。
		sql.append("DEL_FLAG=0");
		sql.append(" ORDER BY BINDER_ID");

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		
		ResultSetHandler<List<Binder>> listHandler = 
		new ResultSetHandler<List<Binder>>(){
			@Override
			public List<Binder> handle(ResultSet rset) throws SQLException {
				List<Binder> binderList = Lists.newArrayList();
				while(rset.next())
				{
					binderList.add(createObject(db, rset, false,false));
				}
				return binderList;
			}
		};
		
		List<Binder> binderList = null;
				
		if(null != sqlCond)
		{
			binderList = q.query(sql.toString(), listHandler, sqlCond.getBinds());
		}
		else
		{
			binderList = q.query(sql.toString(), listHandler);
		}
		
		// Returns early so that no property query is built for an empty result.
		if(binderList.size() <= 0){
			return binderList;
		}
		Set<Long> ids = Sets.newHashSet();
		for(Binder b:binderList){
			ids.add(b.getId());
		}
		// アクセスモードによるフィルタリング
		switch(null != cond ? cond.getAccessMode() : 0)
		{
		case 2:
			ids = BinderService.singleton.filterVisible(ids, user);
			break;
		default:
			break;
		}
		
		StringBuilder sql_properties = new StringBuilder("SELECT NAME, VALUE, BINDER_ID FROM TBL_BRD_BINDER_PROPERTIES WHERE ");

		List<Object> binds = new ArrayList<Object>();
		// The IN condition and its binds come from WhereinClipper over the kept ids.
		sql_properties.append(WhereinClipper.singleton.makeSQL(ids, "BINDER_ID",
				binds));
		
		Map<Long,Map<String,String>> propertiesMap = q.query(sql_properties.toString(),
				new ResultSetHandler<Map<Long,Map<String,String>>>(){
			@Override
			public Map<Long,Map<String,String>> handle(ResultSet rs)
				throws SQLException
			{
				Map<Long,Map<String,String>> map = Maps.newHashMap();
				
				while (rs.next())
				{
					long binderId = rs.getLong("BINDER_ID");
					// Groups the property rows by binder, one inner map each.
					if(map.get(binderId) ==null){
						map.put(binderId, new HashMap<String,String>());
					}
					map.get(binderId).put(rs.getString("NAME"), rs.getString("VALUE"));
				}
				
				return map;
			}
		}, binds.toArray());
		
		List<Binder> result = Lists.newArrayList();
		for(Binder  binder : binderList)
		{
			// Only binders kept by the access filter are returned, in the SQL's order; a binder
			// with no property rows keeps its initial values.
			if(!ids.contains(binder.getId())) continue;
			result.add(binder);
			Map<String,String> properties = propertiesMap.get(binder.getId());
			if(properties == null) continue;
			binder.setKey(properties.get(BINDER_KEY));
			String fileStoreType = properties.get(FILE_STORE_TYPE_PROPERTY_NAME);
			((BinderImpl)binder).setFileStoreType(fileStoreType != null ? fileStoreType : 
				"BinderLocal");
		}
		return result;
	}
	
	/**
	 * Runs every DataRecordLockExtension's beforeLock first, so an exception from one stops the
	 * lock. The lock is then taken on the binder's cabinet id and the record id for the user.
	 */
	public static void docLock(Binder binder, DataRecord dataRecord, Account user)
		throws Exception
	{
		for (DataRecordLockExtension ext : ExtensionPoints.getExtensionPoints().getInstances(DataRecordLockExtension.class, null))
		{
			ext.beforeLock(user, binder, dataRecord);
		}
		
		DocLock.docLock(
			binder.getSmartCabinet().getId(),
			dataRecord.getRecordId(),
			user.getId()
		);
	}
	
	public static void docUnLock(Binder binder, Collection<DataRecord> dataRecords, Account user)
		throws Exception
	{
		// An empty collection does nothing, not even the extension callbacks.
		if (dataRecords.isEmpty())
		{
			return;
		}
		// try-with-resources closes the session on every path.
		try(DatabaseSession db = Application.getHibikiApplication().getDatabaseSession())
		{
			long dbId = binder.getSmartCabinet().getId();
			DataRecord single = null;
			
			// A single record is unlocked directly. Several are unlocked together inside a
			// transaction committed here, their record ids gathered through BeanFilter's getter.
			if(dataRecords.size() == 1)
			{
				single = dataRecords.iterator().next();
			}
			
			if (single != null)
			{
				DocLock.docUnLock(
					db,
					dbId,
					single.getRecordId(),
					user.getId()
				);
			}
			else
			{
				db.beginTransaction();
				DocLock.docUnLock(
					db,
					dbId,
					BeanFilter.getter(DataRecord.class, "getRecordId", long.class).map(dataRecords)
				);
				
				db.commit();
			}
			
			// afterUnlock is called for each extension and each record, after all the locks were
			// released.
			for (DataRecordLockExtension ext : ExtensionPoints.getExtensionPoints().getInstances(DataRecordLockExtension.class, null))
			{
				for (DataRecord dataRecord : dataRecords)
				{
					ext.afterUnlock(user, binder, dataRecord);
				}
			}
		}
	}
	
	public List<Binder> findObjectList(BinderFinderCriteriaImpl criteria)
		throws SQLException
	{
		return findObjectList(criteria, true);
	}
		
	public List<Binder> findObjectList(BinderFinderCriteriaImpl criteria, boolean useCache)
		throws SQLException
	{
		DatabaseSession db = null;
		try
		{
			db = Application.getHibikiApplication().getDatabaseSession();
			return findObjectList(db, criteria, useCache);	
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<Binder> findObjectList(final DatabaseSession db, BinderFinderCriteriaImpl criteria, final boolean useCache)
		throws SQLException
	{
		// Loads full Binder objects for the criteria, then filters them by the search root's
		// subtree in Java. With useCache, each non-deleted row is also put into the cache, even
		// when the subtree filter later drops it.
		List<Object> binds = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT * FROM TBL_BRD_BINDER");

		String where = getWhereClause(criteria, binds);
		if (where != null)
		{
			sql.append(" WHERE ").append(where);
		}
		
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		List<Binder> list = q.query(sql.toString(), new ResultSetHandler<List<Binder>>()
		{
			@Override
			public List<Binder> handle(ResultSet rs) throws SQLException
			{
				List<Binder> results = new ArrayList<Binder>();
				while (rs.next())
				{
					results.add(createObject(db, rs, useCache, true));
				}
				return results;
			}
		}, binds.toArray());
		
		final HashSet<Long> validIds = generateValidIds(criteria);
		
		CollectionUtils.filter(list, new Predicate() {
			public boolean evaluate(Object object)
			{
				return (validIds == null || validIds.contains(((Binder)object).getId()));
			}
		});
		
		if (log.isTraceEnabled())
		{
			log.trace("load #" + list.size() + " binders before filtering");
		}
		
		return list;
	}
}
