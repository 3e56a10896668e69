/*
 * Holds one cabinet's settings in memory and persists them to its TBL_CAB_CABINET row and to the
 * administrator and restricted-view account tables. load reads the row and hands it to
 * parseResult, which pushes each column through the setters. save and delete open their own
 * transaction, retry on serialization errors, and delegate the SQL to the overloads that take a
 * DatabaseSession. Several parts are built on first use and then cached: the internal
 * SmartDatabaseImpl, both account lists, the form parsed from its XML file name, and the form item
 * graph. setId and setBaseDirectory forward their values to the internal database so the two stay
 * in step.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraphException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.account.utils.AccountListParser;
import jp.co.fenritia.insuite.common.exception.DatabaseBusyException;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.search.FullTextSearchIndexer;
import jp.co.fenritia.insuite.smartcab.impl.seq.SequentialRecordNumber;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.utils.BaseDirGenerator;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmartCabinetImpl implements SmartCabinet {
	private static Log log = LogFactory.getLog(SmartCabinetImpl.class);
	private static final String TBL_CAB_ADMINISTRATORS = "TBL_CAB_ADMINISTRATORS";
	private static final String TBL_CAB_RESTRICTVIEW = "TBL_CAB_RESTRICTVIEW";
	/**
	 * Sequence name passed to getNextSequentialNumber when a cabinet whose id is still 0 is saved.
	 */
	private static final String SEQ_CABINET_ID = "cab_cabinet_id";

	private long id = 0;
	/**
	 * Last assigned by save(DatabaseSession, Account): true when that call drew the id from the
	 * sequence itself, false when the id was already nonzero on entry.
	 */
	private boolean isNewId = false;
	private String title = null;
	private String description = null;
	private String baseDirectory = null;
	private Account ownerAccount = null;
	private AccountList adminAccountList = null;
	private boolean restrictView = false;
	private AccountList viewAccounts = null;
	private SmartForm form = null;
	private String formXmlFilename = null;
	private Date openDate = null;
	private Date closeDate = null;
	/**
	 * Volatile so that the unlocked first check in getGraph sees a graph that another thread has
	 * fully published.
	 */
	private volatile FormItemGraph graph = null;

	/**
	 * Created by the first getDatabase call, then kept in step with id and baseDirectory by their
	 * setters.
	 */
	private SmartDatabaseImpl database = null;
	private final SmartCabinetManagerImpl smartCabManager;

	/**
	 * Package-private, so only classes in this package can build a cabinet; the manager supplies
	 * the form and cabinet factories used later.
	 */
	SmartCabinetImpl(SmartCabinetManagerImpl manager) {
		smartCabManager = manager;
	}

	@Override
	public SmartCabinetManagerImpl getManager() {
		return smartCabManager;
	}

	/**
	 * The cast holds because the manager's constructor always builds a SmartFormFactoryImpl and
	 * exposes no setter for it.
	 */
	public SmartFormFactoryImpl getSmartFormFactory() {
		return (SmartFormFactoryImpl) smartCabManager.getFormFactory();
	}

	/**
	 * Defaults to the shared AccountListParser instance and can be replaced per cabinet through
	 * setGroupExpressionParser.
	 */
	private GroupExpressionParser groupExpressionParser = AccountListParser.singleton;

	/**
	 * 全文検索用に転置インデックスファイルを作成する
	 */
	private FullTextSearchIndexer indexer;
	public static final String INDEXER_QUEUE_TYPE_SMART_CABINET = "SmartCabinet";

	/**
	 * キャビネットIDを取得する。
	 * 
	 * @return キャビネットID
	 */
	@Override
	public long getId() {
		return id;
	}

	/**
	 * キャビネットIDが新規に採番されているかどうかをチェックする。
	 * 
	 * @return キャビネットIDが新規に採番されている場合は true。そうでない場合は false。
	 */
	public boolean isNewId() {
		return isNewId;
	}

	/**
	 * キャビネットIDをセットする。 キャビネットIDにはデータベースングに採番された値が設定される。 キャビネットID以外の項目に値を設定する前に、必ずこのメソッドを実行しなければならない。
	 * 
	 * @param id
	 *            IDの値
	 */
	@Override
	public void setId(long id) {
		// The id is assigned first because the default base directory and the database below both
		// read it through getId.
		this.id = id;
		// ベースディレクトリのセット
		if (this.getBaseDirectory() == null) {
			this.setBaseDirectory("cabinet"
					+ BaseDirGenerator.generate(this.getId()));
		}
		// With the shown getDatabase, which creates the database on demand, this test always
		// passes, and the first setId call also builds the database.
		if (this.getDatabase() != null) {
			this.getDatabase().setId(id);
		}
	}

	/**
	 * キャビネットのタイトルを取得する。
	 * 
	 * @return タイトル文字列
	 */
	@Override
	public String getTitle() {
		return this.title;
	}

	/**
	 * キャビネットのタイトルをセットする。
	 * 
	 * @param title
	 *            タイトル文字列
	 */
	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * キャビネットの説明を取得する。
	 * 
	 * @return 説明文の文字列
	 */
	@Override
	public String getDescription() {
		return this.description;
	}

	/**
	 * キャビネットの説明をセットする。
	 * 
	 * @param description
	 *            説明文の文字列
	 */
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * キャビネットの管理者アカウント一覧を取得する。
	 * 
	 * @return キャビネットの管理者アカウント一覧(AccountListのインスタンス)。
	 */
	@Override
	public synchronized AccountList getAdminAccountList() {
		// Read from TBL_CAB_ADMINISTRATORS for this id on the first call and cached. Because the
		// method is synchronized, concurrent callers build the list only once.
		if (this.adminAccountList == null) {
			DatabaseSession db = null;
			try {
				AccountList administrators = new AccountList(db,
						TBL_CAB_ADMINISTRATORS, id);
				this.setAdminAccountList(administrators);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return this.adminAccountList;
	}

	/**
	 * キャビネットのオーナーアカウントを取得する。
	 * 
	 * @return オーナーアカウントのAccountのインスタンス。
	 */
	@Override
	public Account getOwnerAccount() {
		return this.ownerAccount;
	}

	/**
	 * 閲覧可能アカウント一覧を取得する。
	 */
	@Override
	public synchronized AccountList getViewAccounts() {
		// The list is loaded only when the restrict flag is on. When the flag is off, the cached
		// list is dropped, so this returns null and a later save skips TBL_CAB_RESTRICTVIEW.
		if (this.viewAccounts == null && this.isRestrictView() == true) {
			DatabaseSession db = null;
			try {
				AccountList viewAccounts = new AccountList(db,
						TBL_CAB_RESTRICTVIEW, id);
				this.setViewAccounts(viewAccounts);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} else if (this.isRestrictView() == false) {
			this.setViewAccounts(null);
		}
		return this.viewAccounts;
	}

	@Override
	public boolean isRestrictView() {
		return this.restrictView;
	}

	/**
	 * キャビネットの管理者アカウント一覧をセットする。
	 * 
	 * @param administrators
	 *            キャビネットの管理者アカウントlIST(AccountListのインスタンス）
	 */
	@Override
	public synchronized void setAdminAccountList(AccountList administrators) {
		// Replaces the cached list; save writes any non-null list to TBL_CAB_ADMINISTRATORS.
		this.adminAccountList = administrators;
	}

	/**
	 * キャビネットのオーナーアカウントをセットする。
	 * 
	 * @param owner
	 *            オーナーアカウント(Accountのインスタンス)
	 */
	@Override
	public void setOwnerAccount(Account owner) {
		this.ownerAccount = owner;
	}

	@Override
	public void setRestrictViewFlag(boolean restricted) {
		// Changing the flag does not clear viewAccounts by itself; that happens the next time
		// getViewAccounts runs with the flag off.
		this.restrictView = restricted;
	}

	/**
	 * 閲覧可能アカウント一覧をセットする。
	 * 
	 * @param viewAccounts
	 *            閲覧可能アカウント一覧(AccountListのインスタンス)
	 */
	@Override
	public void setViewAccounts(AccountList viewAccounts) {
		// save writes any non-null list to TBL_CAB_RESTRICTVIEW.
		this.viewAccounts = viewAccounts;
	}

	/**
	 * キャビネットのクローズ日付を取得する。
	 * 
	 * @return クローズ日付(Dateクラスのインスタンス)
	 */
	@Override
	public Date getCloseDate() {
		return closeDate;
	}

	/**
	 * キャビネットのオープン日付を取得する。
	 * 
	 * @return オープン日付(Dateクラスのインスタンス)
	 */
	@Override
	public Date getOpenDate() {
		return openDate;
	}

	/**
	 * キャビネットのクローズ日付をセットする。
	 * 
	 * @param closeDate
	 *            クローズ日付(Dateクラスのインスタンス)
	 */
	@Override
	public void setCloseDate(Date closeDate) {
		// save stores null as "9999-12-31 00:00:00", and parseResult turns that exact string back
		// into null.
		this.closeDate = closeDate;
	}

	/**
	 * キャビネットのオープン日付をセットする。
	 * 
	 * @param openDate
	 *            オープン日付(Dateクラスのインスタンス)
	 */
	@Override
	public void setOpenDate(Date openDate) {
		// save stores null as "0002-01-01 00:00:00", and parseResult turns that exact string back
		// into null.
		this.openDate = openDate;
	}

	/**
	 * キャビネットのベースディレクトリ名を取得する。
	 * 
	 * @return ベースディレクトリへの相対パス
	 */
	@Override
	public String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * キャビネットのベースディレクトリ名をセットする。
	 * 
	 * @param baseDirectory
	 *            ベースディレクトリへの相対パス
	 */
	@Override
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
		// This builds the internal database if it does not exist yet, so both always name the same
		// directory.
		if (this.getDatabase() != null) {
			this.getDatabase().setBaseDirectory(baseDirectory);
		}
	}

	/**
	 * キャビネットのフォームを取得する。
	 * 
	 * @return フォーム(SmartFormのインスタンス)
	 */
	@Override
	public SmartForm getForm() {
		// Delegates with noCache false, which lets the form factory use its cache.
		return this.getForm(false);
	}

	@Override
	public synchronized SmartForm getForm(boolean noCache) {
		// Loads only when no form is held and a file name is known. A failed load leaves form
		// null, so the next call tries again.
		if (this.form == null && this.formXmlFilename != null) {
			this.loadForm(noCache);
		}
		return this.form;
	}

	/**
	 * The caller, getForm, already holds the lock. Any exception from the factory is logged and
	 * swallowed, which leaves form unchanged.
	 */
	private void loadForm(boolean noCache) {
		if (this.formXmlFilename == null) {
			return;
		}
		try {
			this.form = this.getSmartFormFactory().createInstance(
					formXmlFilename, noCache);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * キャビネットのフォームXMLファイル名をセットする。
	 * 
	 * @param xmlFilename
	 *            フォーム定義XMLファイルの名前
	 */
	@Override
	public synchronized void setFormXmlFilename(String xmlFilename) {
		// Does not drop a form that is already loaded, so getForm keeps returning it until setForm
		// replaces or clears it.
		this.formXmlFilename = xmlFilename;
	}

	@Override
	public synchronized void setForm(SmartForm form) {
		// Keeps formXmlFilename equal to the form's own file name so that save stores a matching
		// FORM_XML; passing null clears both.
		if (form != null) {
			this.setFormXmlFilename(form.getXmlFilename());
			this.form = form;
		} else {
			this.setFormXmlFilename(null);
			this.form = null;
		}
	}

	/**
	 * 内部テーブルのためのデータベース情報を取得する。
	 */
	@Override
	public synchronized SmartDatabaseImpl getDatabase() {
		// Built once and seeded with the current id and base directory; after that, setId and
		// setBaseDirectory forward any changes.
		if (this.database == null) {
			this.database = createSmartDatabase();
			this.database.setId(this.getId());
			this.database.setBaseDirectory(this.getBaseDirectory());
		}
		return this.database;
	}

	/**
	 * Hook that lets a subclass supply its own SmartDatabaseImpl subtype.
	 */
	protected SmartDatabaseImpl createSmartDatabase() {
		return new SmartDatabaseImpl(this);
	}

	public void save(Account updAccount) throws Exception {
		// An id of 0 means the cabinet was never saved. The new id is drawn before the transaction
		// starts, so every retry below reuses the same id.
		if (this.getId() == 0) {
			this.setId(Application.getHibikiApplication()
					.getNextSequentialNumber(SEQ_CABINET_ID));
			this.isNewId = true;
		} else {
			this.isNewId = false;
		}

		// Retries the whole transaction after a serialization failure, pausing 500 ms before each
		// retry. Any other SQLException is rolled back, logged and rethrown wrapped in a
		// RuntimeException.
		int tries = 0;
		boolean retry;
		// tries only grows while retrying, so the loop makes at most 51 attempts: after the 51st
		// failure the test 50 < 50 is false and tries ends at 51.
		do {
			retry = false;

			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				db.beginTransaction();
				this.save(db, updAccount);
				db.commit();
			} catch (SQLException e) {
				db.rollback();
				if (DatabaseSessionJDBC.isSerializeError(e, db.getConnection())) {
					// リトライ一時停止
					retry = true;
					Thread.sleep(500);
				} else {
					log.error(null, e);
					throw new RuntimeException(e);
				}
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} while (retry && tries++ < 50);

		// 滞留してる場合
		if (tries > 50) {
			// Reached only when the final attempt also hit a serialization error; a success on any
			// retry leaves tries at 50 or less.
			log.fatal("reaches max retry-count");
			throw new DatabaseBusyException();
		}
	}

	/**
	 * Runs inside the caller's transaction, which owns commit and rollback. It also assigns an id
	 * when it is 0, for callers that bypass save(Account).
	 */
	protected void save(DatabaseSession db, Account updAccount) throws Exception {
		if (this.getId() == 0) {
			this.setId(Application.getHibikiApplication()
					.getNextSequentialNumber(SEQ_CABINET_ID));
			this.isNewId = true;
		} else {
			this.isNewId = false;
		}
		Connection conn = db.getConnection();
		PreparedStatement st = null;
		ResultSet rset = null;
		try {
			String sql = null;
			boolean update = false;

			// FOR UPDATE locks an existing row for the rest of the transaction, so a concurrent
			// save of the same cabinet waits for it. The presence of the row decides between
			// update and insert.
			sql = "SELECT CAB_ID FROM TBL_CAB_CABINET WHERE CAB_ID=? FOR UPDATE";
			st = conn.prepareStatement(sql);
			st.setLong(1, this.getId());
			rset = st.executeQuery();
			if (rset.next()) {
				update = true;
			}
			rset.close();
			rset = null;
			st.close();
			st = null;

			// One timestamp serves UPD_DATE and, on insert, REG_DATE, so the two match.
			String now = DateUtil.serializeDate(new Date());
			if (update) {
				sql = "UPDATE TBL_CAB_CABINET SET TITLE=?,DESCRIPTION=?,OWNER=?,RESTRICT_VIEW_FLAG=?,BASE_DIR=?,TABLE_NAME=?,FORM_XML=?,OPEN_DATE=?,CLOSE_DATE=?,UPD_ACCOUNT=?,UPD_DATE=? WHERE CAB_ID=?";
				st = conn.prepareStatement(sql);
				int idx = 1;
				st.setString(idx++, this.title);
				st.setString(idx++, this.description);
				// A null owner is stored as account id 0.
				st.setInt(idx++, (ownerAccount != null) ? ownerAccount.getId()
						: 0);
				st.setInt(idx++, (restrictView == true) ? 1 : 0);
				st.setString(idx++, baseDirectory);
				st.setString(idx++, this.getDatabase().getTableName());
				st.setString(idx++, this.formXmlFilename);
				// Null dates are written as the sentinel strings that parseResult recognises.
				st.setString(idx++, openDate != null ? DateUtil
						.serializeDate(this.openDate)
						: "0002-01-01 00:00:00");
				st.setString(idx++, closeDate != null ? DateUtil
						.serializeDate(this.closeDate)
						: "9999-12-31 00:00:00");
				st.setInt(idx++, (updAccount != null) ? updAccount.getId() : 0);
				st.setString(idx++, now);
				// CAB_ID is bound twelfth, matching the WHERE clause at the end of the statement.
				st.setLong(idx++, this.id);
				st.execute();
				st.close();
				st = null;
			} else {
				sql = "INSERT INTO TBL_CAB_CABINET(CAB_ID,TITLE,DESCRIPTION,OWNER,RESTRICT_VIEW_FLAG,BASE_DIR,TABLE_NAME,FORM_XML,OPEN_DATE,CLOSE_DATE,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				st = conn.prepareStatement(sql);
				int idx = 1;
				st.setLong(idx++, this.id);
				st.setString(idx++, this.title);
				st.setString(idx++, this.description);
				st.setInt(idx++, (ownerAccount != null) ? ownerAccount.getId()
						: 0);
				st.setInt(idx++, (restrictView == true) ? 1 : 0);
				st.setString(idx++, baseDirectory);
				st.setString(idx++, this.getDatabase().getTableName());
				st.setString(idx++, this.formXmlFilename);
				st.setString(idx++, openDate != null ? DateUtil
						.serializeDate(this.openDate)
						: "0002-01-01 00:00:00");
				st.setString(idx++, closeDate != null ? DateUtil
						.serializeDate(this.closeDate)
						: "9999-12-31 00:00:00");
				st.setInt(idx++, (updAccount != null) ? updAccount.getId() : 0);
				st.setString(idx++, now);
				// On insert the updating account is also recorded as the registrant.
				st.setInt(idx++, (updAccount != null) ? updAccount.getId() : 0);
				st.setString(idx++, now);
				st.execute();
				st.close();
				st = null;

				// Runs only for a newly inserted cabinet, and only when the factory is the
				// built-in implementation and reports a sequential-number table;
				// SequentialRecordNumber.insertRecord is then called for the new id.
				SmartCabinetFactory scf = getManager().getCabinetFactory();
				if (scf instanceof SmartCabinetFactoryImpl) {
					SmartCabinetFactoryImpl scfImpl = (SmartCabinetFactoryImpl) scf;
					if (scfImpl.hasSequentialNumberTable()) {
						SequentialRecordNumber.insertRecord(id, "record",
								null, 0L);
					}
				}
			}

			// A list is written only if it was loaded or set, so a list that was never fetched
			// leaves its table untouched.
			if (this.adminAccountList != null) {
				AccountList.saveToDatabase(this.adminAccountList, conn,
						TBL_CAB_ADMINISTRATORS, id, updAccount);
			}
			if (this.viewAccounts != null) {
				AccountList.saveToDatabase(this.viewAccounts, conn,
						TBL_CAB_RESTRICTVIEW, id, updAccount);
			}
		} finally {
			// These close calls matter only when an exception skipped the early close calls above.
			if (rset != null) {
				rset.close();
			}
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Uses the same retry loop and 51-attempt limit as save(Account), wrapped around the soft
	 * delete.
	 */
	protected void delete(Account updAccount) throws Exception {
		int tries = 0;
		boolean retry;
		do {
			retry = false;

			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				db.beginTransaction();
				this.delete(db, updAccount);
				db.commit();
			} catch (SQLException e) {
				db.rollback();
				if (DatabaseSessionJDBC.isSerializeError(e, db.getConnection())) {
					// リトライ一時停止
					retry = true;
					Thread.sleep(500);
				} else {
					log.error(null, e);
					throw new RuntimeException(e);
				}
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} while (retry && tries++ < 50);

		// 滞留してる場合
		if (tries > 50) {
			log.fatal("reaches max retry-count");
			throw new DatabaseBusyException();
		}
	}

	/**
	 * Mark this cabinet as deleted in the internal database.
	 * 
	 * @param db
	 *            Database
	 * @param updAccount
	 *            業務アカウント
	 * @throws SQLException
	 *             database exception
	 */
	protected void delete(DatabaseSession db, Account updAccount)
			throws SQLException {
		Connection conn = db.getConnection();
		PreparedStatement st = null;
		try {
			// Soft delete: only DEL_FLAG changes, and the account tables are left as they are.
			String sql = "UPDATE TBL_CAB_CABINET SET DEL_FLAG=1 WHERE CAB_ID=?";
			st = conn.prepareStatement(sql);
			st.setLong(1, this.getId());
			st.executeUpdate();
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Opens its own session and always closes it, even when the cabinet is missing.
	 */
	public void load(long cabinetId) throws Exception {
		DatabaseSession db = Application.getHibikiApplication()
				.getDatabaseSession();
		try {
			this.load(db, cabinetId);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * SQL errors are logged rather than thrown; they then surface as the generic missing-cabinet
	 * exception because exist stays false.
	 */
	public void load(DatabaseSession db, long cabinetId) throws Exception {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rset = null;
		String sql = null;
		boolean exist = false;
		try {
			conn = db.getConnection();
			try {
				sql = "SELECT cab_id, title, description, RESTRICT_VIEW_FLAG, OWNER, base_dir, table_name, form_xml, open_date, close_date FROM TBL_CAB_CABINET WHERE CAB_ID=?";
				st = conn.prepareStatement(sql);
				st.setLong(1, cabinetId);
				rset = st.executeQuery();
				if (rset.next()) {
					// If parseResult throws an SQLException, exist is never set; other exceptions
					// propagate unchanged.
					this.parseResult(rset);
					exist = true;
				}

			} finally {
				if (rset != null) {
					rset.close();
					rset = null;
				}
				if (st != null) {
					st.close();
					st = null;
				}
			}
		} catch (SQLException sqle) {
			log.error(sqle.getMessage(), sqle);
		} finally {
			if (rset != null) {
				rset.close();
			}
			if (st != null) {
				st.close();
			}
		}

		// For example, load(42) with no row for id 42 throws this exception.
		if (!exist) {
			throw new Exception(
					"specified cabinetId does not exist on TBL_CAB_CABINET");
		}
	}

	@Override
	public GroupExpressionParser getGroupExpressionParser() {
		return groupExpressionParser;
	}

	@Override
	public void setGroupExpressionParser(GroupExpressionParser parser) {
		groupExpressionParser = parser;
	}

	protected FullTextSearchIndexer getFullTextSearchIndexer() {
		return this.indexer;
	}

	public void setFullTextSearchIndexer(FullTextSearchIndexer indexer) {
		this.indexer = indexer;
	}

	/**
	 * Column names match the SELECT in load(DatabaseSession, long). Because every value goes
	 * through the setters, setId and setBaseDirectory also update the internal database.
	 */
	public void parseResult(ResultSet rs) throws SQLException {
		this.setId(rs.getLong("CAB_ID"));
		this.setTitle(rs.getString("TITLE"));
		this.setDescription(rs.getString("DESCRIPTION"));
		this.setRestrictViewFlag(rs.getInt("RESTRICT_VIEW_FLAG") != 0);
		Account owner = null;
		try {
			// A failed owner lookup is logged and leaves the owner null instead of aborting the
			// load.
			owner = Application
					.getHibikiApplication()
					.getAccountManager()
					.getAccountInstance(
							rs.getInt("OWNER"));
		} catch (Exception e) {
			log.error(null, e);
			owner = null;
		}
		this.setOwnerAccount(owner);
		this.setBaseDirectory(rs.getString("BASE_DIR"));
		// An SQLException from reading the column is rethrown; any other failure while setting the
		// table name is only logged as a warning.
		try {
			this.getDatabase().setTableName(rs.getString("TABLE_NAME"));
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			log.warn(null, e);
		}
		this.setFormXmlFilename(rs.getString("FORM_XML"));
		String strOpenDate = rs.getString("OPEN_DATE");
		// Reverses the mapping used by save: the sentinel string becomes a null date, and any
		// other value is parsed by DateUtil.
		if (strOpenDate.equals("0002-01-01 00:00:00")) {
			this.setOpenDate(null);
		} else {
			this.setOpenDate(DateUtil.parseDateString(strOpenDate));
		}
		String strCloseDate = rs.getString("CLOSE_DATE");
		if (strCloseDate.equals("9999-12-31 00:00:00")) {
			this.setCloseDate(null);
		} else {
			this.setCloseDate(DateUtil.parseDateString(strCloseDate));
		}
	}

	@Override
	public FormItemGraph getGraph() {
		// Double-checked locking: once the graph exists, the volatile read returns it without
		// taking the lock.
		if (this.graph != null) {
			return this.graph;
		} else {
			synchronized (this) {
				if (this.graph == null) {
					try {
						this.graph = new FormItemGraph(this);
						return this.graph;
					} catch (FormItemGraphException e) {
						// A failed construction returns null without caching anything, so the next
						// call tries to build the graph again.
						return null;
					}
				} else {
					return this.graph;
				}
			}
		}
	}
}
