/*
 * Prepares the workflow database at startup. Unless the check-schema-on-startup system property is
 * false, it first requires every workflow table and number sequence. Then, with or without that
 * check, it saves a template process definition if none is stored, pads process variable sets up
 * to the configured size, and finally runs LinkTables.init. The padding step runs under a named
 * lock and keeps a JDBC transaction and a Hibernate transaction open together, so variable
 * definitions and their links to a set are committed in one pass.
 */
package jp.co.fenritia.hibiki.workflow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.absenceproxy.WfAbsenceProxyDefinition;
import jp.co.fenritia.hibiki.workflow.absenceproxy.WfAbsenceProxyDetailDefinition;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessProperty;
import jp.co.fenritia.hibiki.workflow.process.NewProcessTemplate;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionAccounts;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.hibiki.workflow.process.dao.FavoriteProcessDAO;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSettingDAO;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;

import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * ワークフローに必要なデータベースを初期化します
 */
public class InitDatabase {

	/**
	 * シーケンステーブル名
	 */
	public static final String TBL_WF_SEQUENCE = "TBL_WF_SEQUENCE";

	/**
	 * プロセス番号とアカウントの関連テーブル名
	 */
	public static final String TBL_WF_PRC_NO_TO_ACCOUNTS = "TBL_WF_PRC_NO_TO_ACCOUNTS";

	/**
	 * @return シーケンステーブルの定義
	 */
	private static TableDefinition getSequenceTable() {

		// Each row holds a sequence name as its primary key and its current number in CUR_NUM.
		TableDefinition def = new TableDefinition(TBL_WF_SEQUENCE);
		def.addColumn("SEQ_NAME", "VARCHAR2(120)", false);
		def.setPrimaryKey("SEQ_NAME");
		def.addColumn("CUR_NUM", "NUMBER(18)", false);
		return def;
	}

	/**
	 * プロセス番号をキーにアクセス権アカウントを検索するテーブル
	 */
	public static TableDefinition getProcNoAccountsTable() {
		// The primary key spans all three columns, so the same account can be listed once per
		// process number and role type.
		TableDefinition def = new TableDefinition(TBL_WF_PRC_NO_TO_ACCOUNTS);

		def.addColumn("PRC_NO", "NUMBER(10)", false);

		def.addColumn("ROLE_TYPE", "NUMBER(20)", false);

		def.addColumn("MID", "NUMBER(20)", false);

		def.setPrimaryKey(new String[] { "PRC_NO", "ROLE_TYPE", "MID" });
		def.setOrganizationIndex(true);

		return def;
	}

	/**
	 * 必要なデータベーステーブルを初期化して、テンプレートのプロセス定義が存在しなければテンプレートのプロセスを保存します
	 * 
	 * @throws Exception
	 *             データベース操作中に SQLException が発生した場合など
	 */
	public static void init() throws Exception {

		// hibiki.system.database.check-schema-on-startup
		if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {

			// Only this table is allowed to fail: its IllegalStateException is logged and startup
			// goes on. Failures from every other requirement below propagate to the caller.
			try {
				TableUtils.requireTable(getProcNoAccountsTable());
			} catch (IllegalStateException ex) {
				LogFactory.getLog(InitDatabase.class).error(String
						.format("Table %s is not in proper state. Please run smartdb_tool.sh and execute the \"upgrade\" command.",
								TBL_WF_PRC_NO_TO_ACCOUNTS));
			}

			TableUtils.requireTable(getSequenceTable());

			// MTBL
			TableUtils.requireTable(WfProcessDefinition.getTableDefinition());
			TableUtils.requireTable(WfActivityDefinition.getTableDefinition());
			TableUtils.requireTable(WfActivityDefinition.getLinkTableDefinition());
			TableUtils.requireTable(WfTransitionArrow.getTableDefinition());
			TableUtils.requireTable(WfTransitionArrow.getLinkTableDefinition());
			TableUtils.requireTable(WfPVarDefinition.getTableDefinition());
			TableUtils.requireTable(WfPVarDefinition.getLinkTableDefinition());

			// TTBL
			TableUtils.requireTable(WfStartedProcess.getTableDefinition());
			TableUtils.requireTable(WfStartedActivity.getTableDefinition());
			TableUtils.requireTable(WfStartedProcessProperty.getTableDefinition());
			TableUtils.requireTable(WfStartedActivity.getLinkTableDefinition());
			TableUtils.requireTable(WfStartedExecutingRow.getTableDefinition());

			TableUtils.requireTable(WfProcessDefinitionSmartDB.getTableDefinition());

			// TBL
			TableUtils.requireTable(LinkTables.getTableDefinition_Permissions());

			TableUtils.requireTable(LinkTables.getTableDefinition_Subprocess());

			ProcessDefinitionAccounts.getDAO().requireTable();

			// 不在通知状態管理用
			TableUtils.requireTable(PrincipalAndProxy.getWorklistNotificationTable());

			// The process number sequence starts at 1, steps by 1 and stops at an 18-digit
			// maximum. The proxy sequences below use the same bounds.
			SequentialNumber.requireSequence("wf_process_no", 1L, 999999999999999999L, 1L, false);

			// 不在代行
			TableUtils.requireTable(WfAbsenceProxyDefinition.getTableDefinition());
			TableUtils.requireTable(WfAbsenceProxyDetailDefinition.getTableDefinition());

			// 差し戻し時通知状態管理用
			TableUtils.requireTable(AskedForCommenter.getWorklistCommentNotificationTable());

			// 差し戻し時コメント
			TableUtils.requireTable(AskedForCommentInfo.getWorklistCommentInfoTable());

			SequentialNumber.requireSequence("wf_proxy_no", 1L, 999999999999999999L, 1L, false);

			SequentialNumber.requireSequence("wf_proxy_detail_no", 1L, 999999999999999999L, 1L, false);

			// Worklist associated tables
			TableUtils.requireTable(SkipSettingDAO.getTableDefinition());
			TableUtils.requireTable(FavoriteProcessDAO.getFavoriteProcessTable());

		} else {
			Workflow.log.info("skip Workflow database schema check on startup");
		}

		// テンプレートのプロセスが既にあるかを調べ、無ければ登録する
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();

		// Revision lookup with -1 finds the stored template; null means it has never been saved.
		WfProcessDefinition def = man.loadLatestRevision(-1);

		if (def == null) {

			// テンプレートのプロセスが存在しないなら登録
			WfProcessDefinitionFacade fac = NewProcessTemplate.createTemplate();
			AccountManager aman = Application.getHibikiApplication().getAccountManager();
			// The template is saved as owned by the first root account, so at least one root
			// account must exist; an empty array throws here.
			man.saveAsLatestRevision(fac, aman.getAccountInstance(aman.getRootAccounts()[0]));
		}

		// This runs whether or not the schema check above was skipped.
		setProcessDefinitionVariableSize();

		LinkTables.init();

	}

	/**
	 * 変数のセットごとに、設定された変数の数に満たない型の変数定義を追加し、セットに関連付けます
	 * 
	 * @throws InterruptedException
	 */
	private static void setProcessDefinitionVariableSize() throws InterruptedException {
		// The setting defaults to 10, and only values from 11 to 99 go on. For example, 10 returns
		// at once, while 20 pads each set to 20 variables per type; the two-digit cap keeps %02d
		// names at a fixed width.
		int varSize = Application.getHibikiApplication().getSystemDefault()
				.defaultInt("hibiki.process.definition.variable.size", 10);
		if (!(varSize <= 99 && varSize > 10)) {
			return;
		}

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		Session hibernateSession = Workflow.getSession();
		Transaction hibernateTransaction = null;

		// tryLock does not wait. If another holder has the lock the method returns, and the
		// finally block still closes both sessions.
		Lock lock = Application.getHibikiApplication().getLockManager().getLock("TBL_WF_DEF_PRC_VAR");
		try {
			if (!lock.tryLock()) {
				return;
			}
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

			// Both transactions are opened so that the Hibernate saves and the JDBC link inserts
			// commit or roll back together.
			db.beginTransaction();
			hibernateTransaction = hibernateSession.beginTransaction();

			// Each row pairs a variable set id with the number of variables already linked to it.
			List<TwoScalars<Long, Integer>> varSetSizeList = q.query(
					"SELECT PVAR_SET_ID,COUNT(1) FROM TBL_WF_DEF_PRC_TO_PVAR GROUP BY PVAR_SET_ID",
					ImprovedScalarListHandler.longIntegerListHandler);
			for (TwoScalars<Long, Integer> varSetSize : varSetSizeList) {
				long setId = varSetSize.getScalar1();
				int size = varSetSize.getScalar2();

				// A full set has varSize variables for each of the five types, so only sets below
				// varSize * 5 are padded. With varSize 20, a set holding 50 variables is below 100
				// and is filled in.
				if (varSize * 5 > size) {

					// Counts, for this set, how many variables of each type it already has.
					List<TwoScalars<String, Integer>> typeCountList = q.query(
							"SELECT VAR_TYPE,COUNT(1) FROM TBL_WF_DEF_PRC_TO_PVAR P JOIN TBL_WF_DEF_PRC_VAR V ON P.DEF_PVAR_ID = V.DEF_PVAR_ID WHERE PVAR_SET_ID = ? GROUP BY VAR_TYPE",
							new ImprovedScalarListHandler.ImprovedTwoScalarsListHandler<String, Integer>(String.class, Integer.class),
							setId);

					List<Object[]> varSetList = new ArrayList<Object[]>();
					List<WfPVarDefinition> varDefList = new ArrayList<WfPVarDefinition>();

					for (TwoScalars<String, Integer> typeCount : typeCountList) {
						String type = typeCount.getScalar1();
						int count = typeCount.getScalar2();

						String varNameFormat = null;
						// Each type maps to a name prefix plus a two-digit number; "boolean" uses
						// "bool" and "brd_doc" uses "doc".
						switch (type) {
						case "string":
							varNameFormat = "string%02d";
							break;
						case "number":
							varNameFormat = "number%02d";
							break;
						case "boolean":
							varNameFormat = "bool%02d";
							break;
						case "account":
							varNameFormat = "account%02d";
							break;
						case "brd_doc":
							varNameFormat = "doc%02d";
							break;
						}

						// Numbering continues after the existing count. A type with 10 variables
						// and varSize 20 gets new names numbered 11 through 20, such as string11
						// to string20.
						for (int i = count + 1; i <= varSize; i++) {
							varDefList.add(
									new WfPVarDefinition(type, String.format(varNameFormat, Integer.valueOf(i))));
						}
					}
					for (WfPVarDefinition varDef : varDefList) {
						// save assigns the id that the link row reads on the next line, so it must
						// come before getId.
						hibernateSession.save(varDef);
						varSetList.add(new Object[] { setId, varDef.getId() });
					}
					// Each row is inserted by position as the set id followed by the variable
					// definition id.
					q.batch("INSERT INTO TBL_WF_DEF_PRC_TO_PVAR VALUES(?,?)",
							varSetList.toArray(new Object[varSetList.size()][2]));
				}
			}

			// Hibernate commits first and then the JDBC session, both only after every set has
			// been processed.
			hibernateTransaction.commit();
			db.commit();

		} catch (SQLException e) {
			LogFactory.getLog(InitDatabase.class).error("Failed to set process definition variable size.", e);
			if (hibernateTransaction != null) {
				hibernateTransaction.rollback();
			}
			db.rollback();
		} finally {
			// On every path, including the early return after a failed tryLock, this releases the
			// lock and closes both sessions.
			lock.unlock();
			hibernateSession.close();
			db.close();
		}

	}
}
