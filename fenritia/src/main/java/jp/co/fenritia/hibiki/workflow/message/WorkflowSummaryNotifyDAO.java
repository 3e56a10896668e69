/*
 * Keeps each account's summary-notification hours and a per-owner list of tracked workflow task
 * IDs in two tables, and builds the push messages and schedule settings that use them. init
 * creates both tables at startup. saveSummaryNotifySetup and loadSummaryNotifySetup convert hours
 * between the request or account time zone and GMT, so stored hours are always GMT. insertTask,
 * updateTask and the delete methods maintain the task table, and the two loadTasksFor methods read
 * it grouped by owner: recommend picks owners with many recent tasks and no setup, summary picks
 * owners with a setup. The send methods turn ID lists into queued messages, and the cron readers
 * parse hour settings from system defaults.
 */
package jp.co.fenritia.hibiki.workflow.message;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.message.impl.SimpleMessageQueue;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaAction;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessage;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaTaskGroup;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaTaskSummaryAttachment;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowSummaryNotifyDAO {

	/**
	 * TIME1-24のカラムからListに変換のみ担う。
	 */
	private static class SummaryNotifySetupHandler implements ResultSetHandler<SummaryNotifySetup> {
		/**
		 * Reads only the first row. A query on the OWNER_MID primary key yields at most one row,
		 * and when there is none, null is returned, which loadSummaryNotifySetup passes on as no
		 * setup.
		 */
		@Override
		public SummaryNotifySetup handle(ResultSet rs) throws SQLException {

			if (rs.next()) {

				// TIME1 to TIME24 are read in column order and negative slots are dropped, so the
				// hours are packed at the front in stored order; e.g. TIME1=0, TIME2=9 and every
				// other column -1 give hours [0, 9].
				ArrayList<Integer> times = Lists.newArrayList();
				addVirtueTimeToList(rs, "TIME1", times);
				addVirtueTimeToList(rs, "TIME2", times);
				addVirtueTimeToList(rs, "TIME3", times);
				addVirtueTimeToList(rs, "TIME4", times);
				addVirtueTimeToList(rs, "TIME5", times);
				addVirtueTimeToList(rs, "TIME6", times);
				addVirtueTimeToList(rs, "TIME7", times);
				addVirtueTimeToList(rs, "TIME8", times);
				addVirtueTimeToList(rs, "TIME9", times);
				addVirtueTimeToList(rs, "TIME10", times);
				addVirtueTimeToList(rs, "TIME11", times);
				addVirtueTimeToList(rs, "TIME12", times);
				addVirtueTimeToList(rs, "TIME13", times);
				addVirtueTimeToList(rs, "TIME14", times);
				addVirtueTimeToList(rs, "TIME15", times);
				addVirtueTimeToList(rs, "TIME16", times);
				addVirtueTimeToList(rs, "TIME17", times);
				addVirtueTimeToList(rs, "TIME18", times);
				addVirtueTimeToList(rs, "TIME19", times);
				addVirtueTimeToList(rs, "TIME20", times);
				addVirtueTimeToList(rs, "TIME21", times);
				addVirtueTimeToList(rs, "TIME22", times);
				addVirtueTimeToList(rs, "TIME23", times);
				addVirtueTimeToList(rs, "TIME24", times);

				SummaryNotifySetup setup = new SummaryNotifySetup();
				setup.setOwnerMid(rs.getInt("OWNER_MID"));
				setup.setHours(Ints.toArray(times));
				setup.setRegDate(rs.getString("REG_DATE"));
				setup.setUpdDate(rs.getString("UPD_DATE"));
				return setup;

			}

			return null;

		}

		/**
		 * 仮想カラムから実際のリストへの詰め替え用。
		 * 負の値の場合は無視する。
		 * 
		 * @param rs
		 * @param columnName
		 * @param times
		 * @throws SQLException
		 */
		private void addVirtueTimeToList(ResultSet rs, String columnName, ArrayList<Integer> times) throws SQLException {
			// getInt returns 0 for SQL NULL, so a null column would count as hour 0 here;
			// saveSummaryNotifySetup writes -1 rather than NULL into unused slots so that they are
			// skipped.
			int h = rs.getInt(columnName);
			if (h >= 0) {
				times.add(h);
			}
		}
	}

	/**
	 * Shared logger for the table setup and task-table errors that are logged here instead of
	 * thrown.
	 */
	private static final Log log = LogFactory.getLog(WorkflowSummaryNotifyDAO.class);

	public static void init() {

		// When Chiwawa messaging is disabled nothing is created; this method is the only place in
		// this class that creates the two tables.
		if (!ChiwawaConfig.isChiwawaEnabled()) {
			return;
		}

		// Schema checks default to on; when the setting is false the tables are expected to exist
		// already.
		boolean check = Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.system.database.check-schema-on-startup", true);
		if (check) {

			// セットアップ用のテーブル
			TableDefinition setupTable = getSummaryNotifySetupTableDefinition();
			try {
				// A failure on the setup table returns at once, so the task table is not checked
				// either; errors are only logged, so the caller carries on.
				TableUtils.requireTable(setupTable);
			} catch (SQLException | InterruptedException e) {
				log.error("init SummaryNotifySetupTable failed.", e);
				return;
			}

			// おすすめ/サマリー通知対象のタスクを管理しておくテーブル
			TableDefinition taskTable = getChiwawaTaskTableDefinition();
			try {
				TableUtils.requireTable(taskTable);
			} catch (SQLException | InterruptedException e) {
				log.error("init ChiwawaTaskTable failed.", e);
				return;
			}
		}
	}

	/**
	 * サマリーセットアップ用のテーブル定義
	 * 
	 * @return
	 */
	private static TableDefinition getSummaryNotifySetupTableDefinition() {
		// Rows are keyed by OWNER_MID alone, so each account has one setup row. The 24 hour slots
		// are nullable two-digit numbers and both dates are 19-character strings written by
		// DateUtil.serializeDate.
		TableDefinition table = new TableDefinition("TBL_HBK_SUMMARY_NOTIFY_SETUP");
		table.addColumn("OWNER_MID", "NUMBER(10)", false);
		table.addColumn("TIME1", "NUMBER(2)", true);
		table.addColumn("TIME2", "NUMBER(2)", true);
		table.addColumn("TIME3", "NUMBER(2)", true);
		table.addColumn("TIME4", "NUMBER(2)", true);
		table.addColumn("TIME5", "NUMBER(2)", true);
		table.addColumn("TIME6", "NUMBER(2)", true);
		table.addColumn("TIME7", "NUMBER(2)", true);
		table.addColumn("TIME8", "NUMBER(2)", true);
		table.addColumn("TIME9", "NUMBER(2)", true);
		table.addColumn("TIME10", "NUMBER(2)", true);
		table.addColumn("TIME11", "NUMBER(2)", true);
		table.addColumn("TIME12", "NUMBER(2)", true);
		table.addColumn("TIME13", "NUMBER(2)", true);
		table.addColumn("TIME14", "NUMBER(2)", true);
		table.addColumn("TIME15", "NUMBER(2)", true);
		table.addColumn("TIME16", "NUMBER(2)", true);
		table.addColumn("TIME17", "NUMBER(2)", true);
		table.addColumn("TIME18", "NUMBER(2)", true);
		table.addColumn("TIME19", "NUMBER(2)", true);
		table.addColumn("TIME20", "NUMBER(2)", true);
		table.addColumn("TIME21", "NUMBER(2)", true);
		table.addColumn("TIME22", "NUMBER(2)", true);
		table.addColumn("TIME23", "NUMBER(2)", true);
		table.addColumn("TIME24", "NUMBER(2)", true);
		table.addColumn("REG_DATE", "VARCHAR2(19)", false);
		table.addColumn("UPD_DATE", "VARCHAR2(19)", false);
		table.setPrimaryKey("OWNER_MID");
		// Only the first three slots are indexed; because saved hours are packed to the front,
		// TIME1 holds the first hour of any setup that has hours.
		table.addIndex(new String[] {
				"TIME1", "TIME2", "TIME3"
		}, "IDX_HBK_SUMMARY_NOTIFY_SETUP_1");
		return table;
	}

	/**
	 * 配信メッセージ用のタスクIDを記録しておくテーブル。
	 * 
	 * @return
	 */
	private static TableDefinition getChiwawaTaskTableDefinition() {
		// The composite key lets one task be tracked for many owners but only once per owner;
		// insertTask relies on the resulting unique-key error to switch to an update.
		TableDefinition table = new TableDefinition("TBL_WF_CHIWAWA_TASK");
		table.addColumn("OWNER_MID", "NUMBER(10)", false);
		table.addColumn("TASK_ID", "VARCHAR2(120)", false);
		table.addColumn("REG_DATE", "VARCHAR2(19)", false);
		table.setPrimaryKey(new String[] {
				"OWNER_MID", "TASK_ID"
		});
		return table;
	}

	/**
	 * 利用者自身に利用推奨のメッセージ。
	 * 
	 * @param externalKey
	 *            送信対象
	 * @param allTaskIds
	 *            全タスクのID
	 * @param newTaskIds
	 *            新着タスクのID
	 * @param oldTaskIds
	 *            過去タスクのID
	 * @param todayTaskIds
	 *            今日が期日
	 * @param locale
	 *            利用者のロケール
	 */
	public static void sendRecommendMessage(String externalKey, List<String> allTaskIds, List<String> newTaskIds, List<String> oldTaskIds, List<String> todayTaskIds, Locale locale) {

		// Labels come from the "Wf" resource group in the given locale; groups are added in the
		// order all, new, today.
		HibikiMessageTool m = new HibikiMessageTool(locale);
		ChiwawaTaskGroup allTaskGroup = new ChiwawaTaskGroup();
		allTaskGroup.setLabel(m.get("Chiwawa.message.summary.group.all", "Wf"));
		allTaskGroup.setColor("#4597B3");
		allTaskGroup.setTaskIds(allTaskIds);

		ChiwawaTaskGroup newTaskGroup = new ChiwawaTaskGroup();
		newTaskGroup.setLabel(m.get("Chiwawa.message.summary.group.new", "Wf"));
		newTaskGroup.setColor("#E4B73E");
		newTaskGroup.setTaskIds(newTaskIds);

		ChiwawaTaskGroup todayTaskGroup = new ChiwawaTaskGroup();
		todayTaskGroup.setLabel(m.get("Chiwawa.message.summary.group.today", "Wf"));
		todayTaskGroup.setColor("#EC583E");
		todayTaskGroup.setTaskIds(todayTaskIds);

		// The attachment id, the button title key, the largeLink style and the text key are what
		// separate this message from sendSummaryMessage, which builds the same three groups.
		String attachmentId = "WorkflowSummaryRecommend";
		ChiwawaTaskSummaryAttachment attachment = new ChiwawaTaskSummaryAttachment(attachmentId);
		attachment.addTaskGroup(allTaskGroup);
		attachment.addTaskGroup(newTaskGroup);
		attachment.addTaskGroup(todayTaskGroup);

		// アクションボタンの部分。
		ChiwawaAction action = new ChiwawaAction();
		action.setButtonTitle(m.get("Chiwawa.message.summary.recommend.setup", "Wf"));
		action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.timeline);
		// The button opens the summary setup screen in the in-app browser with sdb authentication,
		// the same target as the summary message, so hours can be registered from either message.
		action.setActionUrl(ChiwawaConfig.getSmartdbContextUrl() + "/WfSummaryNotifySetup.do");
		action.setAuthType(ChiwawaAction.ChiwawaAuthType.sdb);
		action.setActionType(ChiwawaAction.ChiwawaActionType.inAppBrowser);
		action.setStyle(ChiwawaAction.ChiwawaStyle.largeLink);
		attachment.addAction(action);

		ChiwawaMessage message = new ChiwawaMessage();
		message.setText(m.get("Chiwawa.message.summary.recommend.text", "Wf"));
		message.addAttachment(attachment);

		// Sent to exactly one recipient in a newly built set, with a notification sound.
		message.setUsers(Sets.newHashSet(externalKey));
		message.setToTaskList(false);
		message.setNotificationSound(true);

		// PUSH通知をスタートする。
		SimpleMessageQueue.instance.enqueue(message);
	}

	/**
	 * サマリー通知。
	 * 
	 * @param externalKey
	 *            送信対象
	 * @param allTaskIds
	 *            全タスクのID
	 * @param newTaskIds
	 *            新着タスクのID
	 * @param oldTaskIds
	 *            過去タスクのID
	 * @param todayTaskIds
	 *            今日が期日
	 * @param locale
	 *            利用者のロケール
	 */
	public static void sendSummaryMessage(String externalKey, List<String> allTaskIds, List<String> newTaskIds, List<String> oldTaskIds, List<String> todayTaskIds, Locale locale) {

		// Same group labels, colors and order as sendRecommendMessage; change both together to
		// keep the two messages consistent.
		HibikiMessageTool m = new HibikiMessageTool(locale);
		ChiwawaTaskGroup allTaskGroup = new ChiwawaTaskGroup();
		allTaskGroup.setLabel(m.get("Chiwawa.message.summary.group.all", "Wf"));
		allTaskGroup.setColor("#4597B3");
		allTaskGroup.setTaskIds(allTaskIds);

		ChiwawaTaskGroup newTaskGroup = new ChiwawaTaskGroup();
		newTaskGroup.setLabel(m.get("Chiwawa.message.summary.group.new", "Wf"));
		newTaskGroup.setColor("#E4B73E");
		newTaskGroup.setTaskIds(newTaskIds);

		ChiwawaTaskGroup todayTaskGroup = new ChiwawaTaskGroup();
		todayTaskGroup.setLabel(m.get("Chiwawa.message.summary.group.today", "Wf"));
		todayTaskGroup.setColor("#EC583E");
		todayTaskGroup.setTaskIds(todayTaskIds);

		// Differs from the recommend message only in this id, the button title and text keys, and
		// the plain link style below.
		String attachmentId = "WorkflowSummary";
		ChiwawaTaskSummaryAttachment attachment = new ChiwawaTaskSummaryAttachment(attachmentId);
		attachment.addTaskGroup(allTaskGroup);
		attachment.addTaskGroup(newTaskGroup);
		attachment.addTaskGroup(todayTaskGroup);

		// アクションボタンの部分。
		ChiwawaAction action = new ChiwawaAction();
		action.setButtonTitle(m.get("Chiwawa.message.summary.setup", "Wf"));
		action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.timeline);
		action.setActionUrl(ChiwawaConfig.getSmartdbContextUrl() + "/WfSummaryNotifySetup.do");
		action.setAuthType(ChiwawaAction.ChiwawaAuthType.sdb);
		action.setActionType(ChiwawaAction.ChiwawaActionType.inAppBrowser);
		action.setStyle(ChiwawaAction.ChiwawaStyle.link);
		attachment.addAction(action);

		ChiwawaMessage message = new ChiwawaMessage();
		message.setText(m.get("Chiwawa.message.summary.text", "Wf"));
		message.addAttachment(attachment);

		message.setUsers(Sets.newHashSet(externalKey));
		message.setToTaskList(false);
		message.setNotificationSound(true);

		// PUSH通知をスタートする。
		SimpleMessageQueue.instance.enqueue(message);
	}

	/**
	 * サマリーセットアップを保存する。
	 * 
	 * @param setup
	 * @param account
	 * @throws SQLException
	 */
	public static void saveSummaryNotifySetup(SummaryNotifySetup setup, Account account) throws SQLException {

		// The select takes a row lock with FOR UPDATE inside the transaction, so concurrent saves
		// for an existing account wait for each other between the existence check and the write.
		String selectSql = "select * from TBL_HBK_SUMMARY_NOTIFY_SETUP where OWNER_MID=? for update";
		// Update binds are 24 hours, UPD_DATE and OWNER_MID, 26 in all; insert binds are
		// OWNER_MID, 24 hours, REG_DATE and UPD_DATE, 27 in all. The bind lists below must follow
		// exactly these orders.
		String updateSql = "update TBL_HBK_SUMMARY_NOTIFY_SETUP set TIME1=?,TIME2=?,TIME3=?,TIME4=?,TIME5=?,TIME6=?,TIME7=?,TIME8=?,TIME9=?,TIME10=?,TIME11=?,TIME12=?,TIME13=?,TIME14=?,TIME15=?,TIME16=?,TIME17=?,TIME18=?,TIME19=?,TIME20=?,TIME21=?,TIME22=?,TIME23=?,TIME24=?,UPD_DATE=? where OWNER_MID=?";
		String insertSql = "insert into TBL_HBK_SUMMARY_NOTIFY_SETUP (OWNER_MID,TIME1,TIME2,TIME3,TIME4,TIME5,TIME6,TIME7,TIME8,TIME9,TIME10,TIME11,TIME12,TIME13,TIME14,TIME15,TIME16,TIME17,TIME18,TIME19,TIME20,TIME21,TIME22,TIME23,TIME24,REG_DATE,UPD_DATE) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		// One timestamp string serves as both REG_DATE and UPD_DATE on insert, so a new row has
		// equal dates.
		Date now = new Date();
		String date = DateUtil.serializeDate(now);

		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {

			// The transaction starts before the locking select so the lock lasts until commit.
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

			// リクエストのタイムゾーンに応じてGMTへ変換
			setup = setup.toGMT(SessionValidator.getRequestTimeZone());

			// 存在しないユーザなら登録
			SummaryNotifySetup saved = q.query(selectSql, new ImprovedBeanHandler<>(SummaryNotifySetup.class), account.getId());

			// Hours fill TIME1 onward and the remaining slots up to 24 get -1; e.g. GMT hours {0,
			// 9} on insert give binds [id, 0, 9, -1 twenty-two times, date, date]. Callers must
			// pass at most 24 hours, or the bind count no longer matches the placeholders.
			List<Object> binds = Lists.newArrayList();

			// 新規登録
			if (saved == null) {

				// OWNER_MID leads only on insert, matching the insert column list.
				binds.add(account.getId());
				// 未設定の時刻は-1で登録する。
				if (setup.getHours() != null) {
					// その数のみ先頭のカラムから充当
					for (int time : setup.getHours()) {
						binds.add(time);
					}
					// 残りは-1で埋める
					for (int time = setup.getHours().length; time < 24; time++) {
						binds.add(-1);
					}
				} else {
					// 全部を-1にする
					for (int time = 0; time < 24; time++) {
						binds.add(-1);
					}
				}
				binds.add(date);
				binds.add(date);
				q.update(insertSql, binds.toArray());

			}
			else {
				// 未設定の時刻は-1で登録する。
				if (setup.getHours() != null) {
					// その数のみ先頭のカラムから充当
					for (int time : setup.getHours()) {
						binds.add(time);
					}
					// 残りは-1で埋める
					for (int time = setup.getHours().length; time < 24; time++) {
						binds.add(-1);
					}
				} else {
					// 全部を-1にする
					for (int time = 0; time < 24; time++) {
						binds.add(-1);
					}
				}
				binds.add(date);
				// On update the owner id goes last, for the WHERE clause.
				binds.add(account.getId());
				q.update(updateSql, binds.toArray());

			}

			// Commit is reached only after the single write succeeds; if a query throws, commit is
			// skipped and the session is closed by the try-with-resources block.
			db.commit();
		}

	}

	/**
	 * サマリーセットアップを読み出す。
	 * 
	 * @throws SQLException
	 */
	public static SummaryNotifySetup loadSummaryNotifySetup(Account account) throws SQLException {

		// Plain read without a transaction or lock; hours come back in GMT and are shifted to a
		// local zone below.
		String sql = "select * from TBL_HBK_SUMMARY_NOTIFY_SETUP where OWNER_MID=?";
		SummaryNotifySetup setup = new DatabaseSessionQueryRunner().query(sql, new SummaryNotifySetupHandler(), account.getId());

		// リクエストのアカウントと一致するかどうかチェックの上でタイムゾーンを設定
		Account loginAccount = SessionValidator.getRequestAccount();
		TimeZone tz;
		// When the account is the request's logged-in user, the request time zone is used, the
		// same zone saveSummaryNotifySetup converts from, so hours round-trip; for any other
		// account its own configured zone is used.
		if (account.equals(loginAccount)) {
			tz = SessionValidator.getRequestTimeZone();
		} else {
			tz = account.getTimeZone();
		}

		// タイムゾーンを自身のものに変更。
		return setup != null ? setup.fromGMT(tz) : null;
	}

	/**
	 * サマリーセットアップを削除。
	 * 
	 * @param account
	 * @throws SQLException
	 */
	public static void deleteSummaryNotifySetup(Account account) throws SQLException {
		String sql = "delete from TBL_HBK_SUMMARY_NOTIFY_SETUP where OWNER_MID=?";
		// After this, isRingTheBell returns true, and the owner's tasks leave loadTasksForSummary
		// and may qualify for loadTasksForRecommend again.
		new DatabaseSessionQueryRunner().update(sql, account.getId());
	}

	/**
	 * 新着とみなす日数を取得する。
	 * 
	 * @return
	 */
	public static int getNewArrivalThreshold() {
		// Default 7 days; loadTasksForRecommend uses it as its lookback window.
		return Application.getHibikiApplication().getSystemDefault().defaultInt("system.message.chiwawa.summary-notify.new-arrival-within-days", 7);
	}

	/**
	 * システム設定のrecommendのタスク出し方にて利用される値
	 * 
	 * @return
	 */
	private static int getRecommendCountThreshold() {
		// Default 50; the minimum number of recently tracked tasks an owner needs to receive a
		// recommendation.
		return Application.getHibikiApplication().getSystemDefault().defaultInt("system.message.chiwawa.summary-notify.recommend.count-threshold", 50);
	}

	/**
	 * サマリーセットアップが未登録かどうかを返す。
	 * 
	 * @param account
	 * @return true:サマリーセットアップが未登録
	 * @throws SQLException
	 */
	public static boolean isRingTheBell(Account account) throws SQLException {
		// Returns true exactly when no setup row exists for the account.
		SummaryNotifySetup setup = loadSummaryNotifySetup(account);
		return setup == null;
	}

	/**
	 * おすすめ配信されるタスクの取得。
	 * <p>
	 * ・指定の日数以内に登録されたタスクが指定の件数以上あり＆<br/>
	 * ・サマリーセットアップが未登録<br/>
	 * の利用者のタスクが配信対象となる。<br/>
	 *
	 * @return
	 * @throws SQLException
	 */
	public static ListMultimap<Integer, ChiwawaTask> loadTasksForRecommend()
		throws SQLException {

		// Clauses are joined with " and ", so binds must be added in the order their ? markers
		// appear.
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();

		// 新着とみなす期間の開始日時
		Date from = DateUtil.addDate(new Date(), -getNewArrivalThreshold());
		// 条件は指定期間のDISTINCT OWNERを持つこと＆指定の件数以上を持つこと
		wheres.add("exists (select d.OWNER_MID from TBL_WF_CHIWAWA_TASK d where d.REG_DATE>? group by d.OWNER_MID having d.OWNER_MID=t.OWNER_MID and count(d.TASK_ID)>=?)");
		// REG_DATE is compared as a string, which works as a time comparison only because both
		// sides come from DateUtil.serializeDate. With defaults 7 and 50, an owner with 50 rows
		// registered in the last 7 days and no setup qualifies, and then all of that owner's rows
		// are returned, older ones included, since the outer query has no date filter.
		binds.add(DateUtil.serializeDate(from));
		binds.add(getRecommendCountThreshold());

		// サマリーセットアップが未登録であること
		wheres.add("not exists (select * from TBL_HBK_SUMMARY_NOTIFY_SETUP c where c.OWNER_MID=t.OWNER_MID)");

		// クエリの実行。
		return new DatabaseSessionQueryRunner().query(String.format("select OWNER_MID, TASK_ID, REG_DATE from TBL_WF_CHIWAWA_TASK t where %s", Joiner.on(" and ").join(wheres)), new ResultSetHandler<ListMultimap<Integer, ChiwawaTask>>() {
			@Override
			public ListMultimap<Integer, ChiwawaTask> handle(ResultSet rs) throws SQLException {
				// ArrayListMultimap keeps each owner's rows in result order and keeps duplicates;
				// owners with no rows are simply absent from the keys.
				ListMultimap<Integer, ChiwawaTask> result = ArrayListMultimap.create();
				while (rs.next()) {
					result.put(rs.getInt("OWNER_MID"), new ChiwawaTask(rs.getString("TASK_ID"), DateUtil.parseDateString(rs.getString("REG_DATE"))));
				}
				return result;
			}
		}, binds.toArray());
	}

	/**
	 * サマリー配信されるタスクの取得。
	 * サマリーセットアップを登録済みの利用者のタスクが対象となる。
	 * @return
	 * @throws SQLException
	 */
	public static ListMultimap<Integer, ChiwawaTask> loadTasksForSummary()
		throws SQLException {

		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		// The only condition is that a setup row exists; with no date filter every tracked task of
		// those owners is returned, and binds stays empty.
		wheres.add("exists (select * from TBL_HBK_SUMMARY_NOTIFY_SETUP c where c.OWNER_MID=t.OWNER_MID)");

		// クエリの実行。
		return new DatabaseSessionQueryRunner().query(String.format("select OWNER_MID, TASK_ID, REG_DATE from TBL_WF_CHIWAWA_TASK t where %s", Joiner.on(" and ").join(wheres)), new ResultSetHandler<ListMultimap<Integer, ChiwawaTask>>() {
			@Override
			public ListMultimap<Integer, ChiwawaTask> handle(ResultSet rs) throws SQLException {
				ListMultimap<Integer, ChiwawaTask> result = ArrayListMultimap.create();
				while (rs.next()) {
					result.put(rs.getInt("OWNER_MID"), new ChiwawaTask(rs.getString("TASK_ID"), DateUtil.parseDateString(rs.getString("REG_DATE"))));
				}
				return result;
			}
		}, binds.toArray());
	}

	/**
	 * 渡された活動IDから、その中で本日期日である活動IDのセットを取得する
	 * @param activityIds
	 * @return
	 * @throws SQLException
	 */
	public static Set<Long> loadDateLimitTodayActivityIds(Set<Long> activityIds)
		throws SQLException {

		// An empty input returns a new empty set without running any query.
		if (activityIds.isEmpty()) {
			return Sets.newHashSet();
		}

		StringBuilder sql = new StringBuilder();
		sql.append("select DISTINCT actv.iactv_id ");
		sql.append("from tbl_wf_iactv actv ");
		sql.append("  inner join TBL_WF_IPRC_PROPERTY prop ");
		sql.append("  on actv.iprc_id = prop.iprc_id and prop.name='dateLimit' and prop.value = ? ");
		sql.append("where ");

		List<Object> targetBinds = Lists.newArrayList();
		// yyyy-MM-dd形式で、prop.valueに格納されている
		targetBinds.add(LocalDate.now().toString());
		// The clipper is handed the builder and bind list to finish the trailing where with the id
		// condition on actv.iactv_id.
		WhereinClipper.singleton.makeSQL(activityIds, "actv.iactv_id", sql, targetBinds);

		List<Long> result = new DatabaseSessionQueryRunner().query(sql.toString(), ImprovedScalarListHandler.longListHandler, targetBinds.toArray());
		// The query already uses DISTINCT; the set is a new mutable HashSet.
		return Sets.newHashSet(result);
	}

	/**
	 * メッセージ通知ログにタスクIDを追加する。
	 * 
	 * @param owner
	 * @param taskId
	 */
	public static void insertTask(Account owner, String taskId) {

		// REG_DATE is the current serialized time, which the recommend lookback compares against.
		String sql = "insert into TBL_WF_CHIWAWA_TASK (OWNER_MID,TASK_ID,REG_DATE) values (?,?,?)";
		try {
			new DatabaseSessionQueryRunner().update(sql, owner.getId(), taskId, DateUtil.serializeDate());
		}
		catch (SQLException e) {
			// A unique violation means the owner already tracks this task, so its REG_DATE is
			// refreshed instead, counting it as new again for recommendations. Other errors are
			// logged and swallowed, so callers get no signal of failure.
			if (DatabaseSessionJDBC.isUniqueConstraintViolatedError(e)) {
				updateTask(owner, taskId);
			} else {
				log.error(String.format("Failed insert into TBL_WF_CHIWAWA_TASK, owner=%s, taskId=%s", owner, taskId), e);
			}
		}
	}

	/**
	 * タスクIDの更新処理
	 * @param owner
	 * @param taskId
	 */
	public static void updateTask(Account owner, String taskId) {

		String sql = "update TBL_WF_CHIWAWA_TASK set REG_DATE=? where OWNER_MID=? and TASK_ID=?";
		try {
			// Updating zero rows is not reported; errors are logged and swallowed.
			new DatabaseSessionQueryRunner().update(sql, DateUtil.serializeDate(), owner.getId(), taskId);
		}
		catch (SQLException e) {
			log.error(String.format("Failed update TBL_WF_CHIWAWA_TASK, owner=%s, taskId=%s", owner, taskId), e);
		}
	}

	/**
	 * メッセージ通知ログのタスクIDの削除を行う。
	 * 
	 * @param taskId
	 */
	public static void deleteTask(String taskId) {
		// Removes the task for every owner, not just one.
		String sql = "delete from TBL_WF_CHIWAWA_TASK where TASK_ID=?";
		try {
			new DatabaseSessionQueryRunner().update(sql, taskId);
		}
		catch (SQLException e) {
			log.error("Failed delete from TBL_WF_CHIWAWA_TASK, taskId=" + taskId, e);
		}
	}

	/**
	 * 作成したタスクグループを削除する
	 * 
	 * @param taskGroupId
	 */
	public static void deleteTaskGroup(String taskGroupId) {

		// Deletes every task whose ID starts with the group ID; LIKE also treats % and _ inside
		// taskGroupId as wildcards. E.g. "grp1" becomes "grp1%", matching "grp1", "grp1-a" and
		// also "grp10".
		String taskIdPattern = taskGroupId + "%";

		String sql = "delete from TBL_WF_CHIWAWA_TASK where TASK_ID like ?";
		try {
			new DatabaseSessionQueryRunner().update(sql, taskIdPattern);
		}
		catch (SQLException e) {
			log.error("Failed delete from TBL_WF_CHIWAWA_TASK, taskGroupId=" + taskGroupId, e);
		}
	}

	/**
	 * おすすめ通知のcron情報を取得する。
	 * 
	 * @return
	 */
	public static CronProperties readRecommendCronProperties() {
		// Weekly schedule on one configured day; the day value is passed through without range
		// checking.
		CronProperties c = new CronProperties(null);

		int dow = Application.getHibikiApplication().getSystemDefault().defaultInt("system.message.chiwawa.summary-notify.recommend.day-of-week", 5);
		c.setScheduleType("weekly");
		c.setDayOfWeeks(new int[] {
				dow
		});

		// 0-23
		String hourStr = Application.getHibikiApplication().getSystemDefault().defaultString("system.message.chiwawa.summary-notify.recommend.hour-of-day", "16:00");
		// Examples: "16:00" gives hour 16 minute 0, "7:45" gives 7 and 45, "9" gives hour 9 with
		// the minute untouched, and "25:00", "10:" or "ab" give hour 16. String.split drops
		// trailing empty strings, so "10:" yields one part and fails validateTime.
		if (StringUtils.contains(hourStr, ':')) {
			String[] arr = hourStr.split(":");
			if (validateTime(arr)) {
				c.setHour(Integer.parseInt(arr[0]));
				c.setMinute(Integer.parseInt(arr[1]));
			} else {
				c.setHour(16);
			}
		}
		else if (validateHour(hourStr)) {
			c.setHour(Integer.parseInt(hourStr));
		} else {
			c.setHour(16);
		}
		return c;
	}

	/**
	 * サマリー送信のためのcron情報を取得する
	 * 
	 * @return
	 */
	public static CronProperties readSummaryCronProperties() {
		// Runs weekly on the days returned by CAB.getWeekdays.
		CronProperties c = new CronProperties(null);

		c.setScheduleType("weekly");
		c.setDayOfWeeks(CAB.getWeekdays());

		// Outside debug mode the hour is always -1 and the configured key is ignored.
		if (DefaultConfig.isDebug() == false) {
			c.setHour(-1);
		} else {
			// 0-23
			String key = "system.message.chiwawa.summary-notify.hour-of-day";
			String hourStr = Application.getHibikiApplication().getSystemDefault().defaultString(key, null);
			// Only a valid value sets settled; in every other case the hour ends as -1. E.g.
			// "8:15" gives 8 and 15, "8" gives 8, while "30", "8:75" or an empty value give -1.
			boolean settled = false;
			if (StringUtils.isNotEmpty(hourStr)) {
				if (StringUtils.contains(hourStr, ':')) {
					String[] arr = hourStr.split(":");
					if (validateTime(arr)) {
						c.setHour(Integer.parseInt(arr[0]));
						c.setMinute(Integer.parseInt(arr[1]));
						settled = true;
					}
				}
				else if (validateHour(hourStr)) {
					c.setHour(Integer.parseInt(hourStr));
					settled = true;
				} else {
					c.setHour(16);
				}
			}
			if (settled == false) {
				c.setHour(-1);
			}
		}
		return c;
	}

	/**
	 * 時:分の妥当性チェック
	 * @param arr
	 * @return
	 */
	private static boolean validateTime(String[] arr) {
		if (arr == null) {
			return false;
		}
		// This requires exactly two parts, hour and minute. The hour must be 0-23 and the minute
		// 0-59.
		if (arr.length != 2) {
			return false;
		}
		// Non-numeric parts fail through NumberFormatException; e.g. ["08","30"] passes,
		// ["8","60"] fails, and since Integer.parseInt accepts a sign, "+8" passes as hour 8.
		try {
			int hour = Integer.parseInt(arr[0]);
			if (hour < 0 || hour > 23) {
				return false;
			}
			int minute = Integer.parseInt(arr[1]);
			if (minute < 0 || minute > 59) {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * A plain hour must be one or two characters within 0-23: "07" passes, "007" fails the length
	 * check, "-1" passes the length but fails the range, and "+5" passes as 5.
	 */
	private static boolean validateHour(String hourStr) {
		if (hourStr == null) {
			return false;
		}
		if (hourStr.length() < 1 || hourStr.length() > 2) {
			return false;
		}
		try {
			int hour = Integer.parseInt(hourStr);
			if (hour < 0 || hour > 23) {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
