/*
 * Reads and writes absence-proxy settings kept in two tables. TBL_WF_DEF_PROXY holds one row per
 * setting: owner MID, start, end, valid flag, and update and registration stamps.
 * TBL_WF_DEF_PROXY_DETAIL holds that setting's proxy accounts and is linked by PROXY_ID. Writes go
 * through save, which applies each parent and then each detail according to its update flag (1
 * add, 2 delete, 3 change). A map from the caller's proxy ids to the stored ids lets new details
 * point at newly drawn parent ids. Reads join the two tables and usually keep only valid settings
 * whose period covers the current serialized time, then shape the rows into id maps, AccountLists
 * or ListItemData groups; one lazily created instance is shared and every statement runs on the
 * connection of the session or runner passed in.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * データアクセスオブジェクト
 * 代理設定
 */
public class WfAbsenceProxyDefinitionDAO {

	/**
	 * シングルトンインスタンス
	 */
	private static WfAbsenceProxyDefinitionDAO instance = null;
	/**
	 * log出力
	 */
	private static final Log log = LogFactory
			.getLog(WfAbsenceProxyDefinitionDAO.class);

	/**
	 * Lazily creates the shared instance; synchronized so that two threads making the first call
	 * cannot each build one. The object has no instance fields, so sharing it carries no per-call
	 * state.
	 */
	public static synchronized WfAbsenceProxyDefinitionDAO getInstance() {
		if (instance == null) {
			instance = new WfAbsenceProxyDefinitionDAO();
		}
		return instance;
	}

	/**
	 * 代理設定の更新日時を取得する
	 * 
	 * @param session　　セッション
	 * @param accountId　　対象アカウント
	 * @return 更新日時
	 */
	public String[] getMaxUpdDate(Session session, int accountId)
			throws SQLException {
		// Slot 0 holds the latest UPD_DATE of the account's parent rows and slot 1 that of their
		// detail rows, so a caller can detect a change in either table for this account.
		String[] dates = new String[2];
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("MID", accountId);

		dates[0] = ToolDAO.getMaxUpdDate(session, "TBL_WF_DEF_PROXY", where);
		dates[1] = getProxyDetailMaxUpdDate(session, accountId);
		return dates;
	}

	/**
	 * 代理設定明細の更新日時を取得する
	 * @param accountId　対象アカウント
	 * @param session　セッション
	 * @return　更新日時
	 * @throws SQLException
	 */
	private String getProxyDetailMaxUpdDate(Session session, int accountId)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("MAX(B.UPD_DATE) ");
		sql.append("FROM ");
		sql.append("TBL_WF_DEF_PROXY");
		sql.append(" A,");
		sql.append("TBL_WF_DEF_PROXY_DETAIL");
		sql.append(" B ");
		sql.append("WHERE ");
		// The join limits details to those whose parent belongs to the account; MAX over no
		// matching rows still yields one row whose value is null.
		sql.append(" A.PROXY_ID=B.PROXY_ID AND ");
		sql.append(" A.MID =? ");

		QueryRunner q = new QueryRunner();

		List<Object[]> rows = null;
		try {
			rows = (List<Object[]>) q.query(session.connection(),
					sql.toString(), (ResultSetHandler) new ArrayListHandler(),
					new Object[] { accountId });

			// A missing row and a null aggregate (the account has no details) both give an empty
			// string instead of null.
			if (rows == null || rows.size() == 0 || rows.get(0) == null
					|| rows.get(0)[0] == null) {
				return "";
			} else {
				return rows.get(0)[0].toString();
			}
		} catch (SQLException e) {
			log.error("get proxy detail max update date error!", e);
			throw e;
		}

	}

	/**
	 * 代理設定を保存する
	 * 
	 * @param session　　セッション
	 * @param proxyList　　代理設定
	 * @param detailList  　代理明細設定
	 * @throws SQLException 例外
	 */
	public void save(Session session, List<WfAbsenceProxyDefinition> proxyList,
			List<WfAbsenceProxyDetailDefinition> detailList)
			throws SQLException {
		// Parents must be saved first: saveProxy returns a map from each parent's id as sent to
		// its stored id, which saveProxyDetail needs to resolve negative placeholder ids on new
		// details.
		Map<Long, Long> proxyIdMap = saveProxy(session, proxyList);
		saveProxyDetail(session, detailList, proxyIdMap);
	}

	/**
	 * 代理設定を保存する
	 * 
	 * @param session　　セッション
	 * @param proxy　　代理設定
	 * @param detailList  　代理明細設定
	 * @throws SQLException 例外
	 * @return　代理設定ID 
	 */
	public long save(Session session, WfAbsenceProxyDefinition proxy,
			List<WfAbsenceProxyDetailDefinition> detailList)
			throws SQLException {
		Map<Long, Long> proxyIdMap = new HashMap<Long, Long>();
		long proxyId=saveProxy(session, proxy);

		// For a new parent, details are expected to carry -1 as their proxy id, so -1 is mapped to
		// the drawn id. For example, if the sequence gives 42, a detail sent with -1 is inserted
		// under 42. For other flags the id maps to itself.
		if(proxy.getUpdateFlg()==1){
			proxyIdMap.put(-1l, proxyId);
		}else{
			proxyIdMap.put(proxyId, proxyId);
		}
		
		saveProxyDetail(session, detailList, proxyIdMap);
		return proxyId;
	}
	
	/**
	 * 代理設定を保存する
	 * 
	 * @param session　　セッション
	 * @param proxy　　代理設定
	 * @throws SQLException 例外
	 */
	private long saveProxy(Session session, WfAbsenceProxyDefinition proxy)
			throws SQLException {
		long proxyId = 0;
		// Flag 1 inserts and returns the new sequence id, 2 deletes only the parent row (details
		// are untouched here), and 3 updates. Any other value writes nothing and returns 0.
		switch (proxy.getUpdateFlg()) {
		case 1:// 追加
			proxyId = insertProxy(session.connection(), proxy);
			break;
		case 2:// 削除
			proxyId = proxy.getProxyId();
			deleteProxy(session.connection(), proxy.getProxyId());
			break;
		case 3:// 変更
			proxyId = proxy.getProxyId();
			updateProxy(session.connection(), proxy);
			break;

		}
		return proxyId;
	}

	/**
	 * 代理設定を保存する
	 * 
	 * @param session　　セッション
	 * @param list　　代理設定リスト
	 * @throws SQLException 例外
	 */
	private Map<Long, Long> saveProxy(Session session,
			List<WfAbsenceProxyDefinition> list) throws SQLException {
		long key = 0;
		Map<Long, Long> map = new HashMap<Long, Long>();
		for (WfAbsenceProxyDefinition pd : list) {
			// The key is read before saving because an insert replaces the proxy's id with a fresh
			// sequence number; a parent sent as -3 and stored as 57 yields the entry -3 → 57.
			key = pd.getProxyId();
			map.put(key, saveProxy(session, pd));
		}
		return map;
	}

	/**
	 * 代理明細設定を保存する
	 * 
	 * @param session　　セッション
	 * @param list　　代理明細設定リスト
	 * @throws SQLException 例外
	 */
	private void saveProxyDetail(Session session,
			List<WfAbsenceProxyDetailDefinition> list,
			Map<Long, Long> proxyIdMap) throws SQLException {
		for (WfAbsenceProxyDetailDefinition pd : list) {
			switch (pd.getUpdateFlg()) {
			case 1:// 追加
				// Only negative ids are treated as placeholders and looked up; non-negative ids
				// name stored parents and are inserted as given.
				if (pd.getProxyId() < 0) {
					pd.setProxyId(proxyIdMap.get(pd.getProxyId()));
				}
				insertProxyDetail(session.connection(), pd);
				break;
			case 2:// 削除
				// Detail deletion is keyed by the (PROXY_ID, PROXY_MID) pair, not by detail id.
				deleteProxyDetail(session.connection(), pd.getProxyId(),
						pd.getPMid());
				break;
			case 3:// 変更
				// Change rewrites PROXY_MID of the row found by the detail's DETAIL_ID.
				updateProxyDetail(session.connection(), pd);
				break;

			}
		}
	}

	/**
	 * 代理設定を削除する
	 * 
	 * @param c　　データベース接続
	 * @param proxyId　　代理設定ID　
	 * @throws SQLException 例外
	 */
	private void deleteProxy(Connection c, long proxyId) throws SQLException {

		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("PROXY_ID", proxyId);

		log.trace("delete proxy by proxy id is " + proxyId);

		try {
			// Removes only the parent row, so a caller going through saveProxy must also send
			// delete flags for its details, or use deleteProxyWithDetail.
			ToolDAO.delete(c, "TBL_WF_DEF_PROXY", keyObj);
		} catch (SQLException e) {
			log.error("fail to delete proxy !", e);
			throw e;
		}

		log.trace("delete proxy by proxy id is " + proxyId + " sucess!");

	}

	/**
	 * 代理設定を削除する
	 * 
	 * @param session　　セッション
	 * @param proxyId　　代理設定ID　
	 * @throws SQLException 例外
	 */
	public void deleteProxyWithDetail(Session session, long proxyId)
			throws SQLException {

		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("PROXY_ID", proxyId);

		log.trace("delete proxy with detail by proxy id is " + proxyId);

		try {
			// The parent row goes first; if that delete throws, the detail delete is not
			// attempted. Both use the session's connection, so whether they commit together is up
			// to the session's transaction.
			ToolDAO.delete(session.connection(), "TBL_WF_DEF_PROXY", keyObj);
		} catch (SQLException e) {
			log.error("fail to delete proxy !", e);
			throw e;
		}
		try {
			ToolDAO.delete(session.connection(), "TBL_WF_DEF_PROXY_DETAIL",
					keyObj);
		} catch (SQLException e) {
			log.error("fail to delete proxy detail !", e);
			throw e;
		}

		log.trace("delete proxy with detail by proxy id is " + proxyId
				+ " sucess!");

	}

	/**
	 * 代理明細設定を削除する
	 * 
	 * @param c　データベース接続
	 * @param proxyId　代理設定ID　
	 * @param gid　代理アカウントID
	 * @throws SQLException　例外
	 */
	private void deleteProxyDetail(Connection c, long proxyId, int gid)
			throws SQLException {

		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("PROXY_ID", proxyId);
		// Matching both columns removes only the rows that tie this proxy account to this setting.
		keyObj.put("PROXY_MID", gid);

		log.trace("delete proxy detail by proxy id is " + proxyId);

		try {
			ToolDAO.delete(c, "TBL_WF_DEF_PROXY_DETAIL", keyObj);
		} catch (SQLException e) {
			log.error("fail to delete proxy detail!", e);
			throw e;
		}

		log.trace("delete proxy detail by proxy id is " + proxyId + " sucess!");

	}

	/**
	 * 代理設定を更新する
	 * @param c　データベース接続
	 * @param proxy　代理設定
	 * @throws SQLException　例外
	 */
	private void updateProxy(Connection c, WfAbsenceProxyDefinition proxy)
			throws SQLException {

		// Invalid input is rejected before the database is touched, with an unchecked
		// IllegalArgumentException rather than SQLException.
		if (!proxy.isValid()) {
			log.error("proxy valid check error! please confirm the proxy is valid! ");
			throw new IllegalArgumentException(
					"could not input invalild proxy!");
		}

		// Only owner, period and valid flag are written; PROXY_ID serves purely as the key.
		Map<String, Object> updObj = new HashMap<String, Object>();
		updObj.put("MID", proxy.getMid());
		updObj.put("PROXY_START", proxy.getStartDate());
		updObj.put("PROXY_END", proxy.getEndDate());
		updObj.put("VALID_FLAG", proxy.getValidFlg());

		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("PROXY_ID", proxy.getProxyId());

		log.trace("update proxy by proxy id is " + proxy.getProxyId());

		try {
			int upd_cnt = ToolDAO.update(c, "TBL_WF_DEF_PROXY", updObj, keyObj);
			// Zero affected rows is only logged as a warning; the method returns normally and the
			// caller is not told.
			if (upd_cnt == 0) {
				log.warn("could not find proxy by proxy id is "
						+ proxy.getProxyId() + "for update");
			} else {

				// The in-memory update stamp is refreshed only when a row changed, using the
				// current request's account from SessionValidator.
				proxy.setUpdDate(DateUtil.serializeDate());
				proxy.setUpdMid(SessionValidator.getRequestAccount().getId());

				log.trace("update proxy by by proxy id is "
						+ proxy.getProxyId() + " sucess!");
			}
		} catch (SQLException e) {
			log.error("fail to update proxy!", e);
			throw e;
		}
	}

	/**
	 * 代理明細設定を更新する
	 * @param c　データベース接続
	 * @param detail　代理明細設定
	 * @throws SQLException　例外
	 */
	private void updateProxyDetail(Connection c,
			WfAbsenceProxyDetailDefinition detail) throws SQLException {

		if (!detail.isValid()) {
			log.error("proxy detail valid check error! please confirm the proxy detail is valid! ");
			throw new IllegalArgumentException(
					"could not input invalild proxy detail !");
		}

		Map<String, Object> updObj = new HashMap<String, Object>();
		updObj.put("PROXY_MID", detail.getPMid());

		Map<String, Object> keyObj = new HashMap<String, Object>();
		// The row is located by DETAIL_ID, so the detail must already carry the id assigned when
		// it was inserted.
		keyObj.put("DETAIL_ID", detail.getDetailId());

		log.trace("update proxy detail by proxy detail id is "
				+ detail.getProxyId());

		try {
			int upd_cnt = ToolDAO.update(c, "TBL_WF_DEF_PROXY_DETAIL", updObj,
					keyObj);
			if (upd_cnt == 0) {
				log.warn("could not find proxy detail by proxy detail id is "
						+ detail.getDetailId() + "for update");
			} else {
				log.trace("update proxy detail by by proxy detail id is "
						+ detail.getDetailId() + " sucess!");
			}
		} catch (SQLException e) {
			log.error("fail to update proxy detail!", e);
			throw e;
		}
	}

	/**
	 * 代理設定を追加する
	 * @param c　　データベース接続
	 * @param proxy　　代理設定
	 * @return　代理設定ID
	 * @throws SQLException　例外
	 */
	private long insertProxy(Connection c, WfAbsenceProxyDefinition proxy)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;

		if (!proxy.isValid()) {
			log.error("proxy valid check error! please confirm the proxy is valid! ");
			throw new IllegalArgumentException(
					"could not input invalild proxy!");
		}
		// makeFieldsFromProxy also draws the new id and writes it back into proxy, so the id is
		// taken from fields[0] after this call.
		fields = makeFieldsFromProxy(proxy);
		sql.append("INSERT INTO ");
		sql.append("TBL_WF_DEF_PROXY");
		// The nine markers are positional, so the order built in makeFieldsFromProxy must follow
		// the table's column order.
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");

		log.trace("insert proxy by proxy id is " + fields[0].toString());
		try {
			QueryRunner q = new QueryRunner();
			q.update(c, sql.toString(), fields);
		} catch (SQLException e) {
			log.error("insert proxy " + fields[0].toString() + " error!", e);
			throw e;
		}
		log.trace("insert proxy " + fields[0].toString() + " sucess!");
		// This sequence id becomes the value saveProxy stores in the placeholder map.
		return LongSet.convertToLong(fields[0]);
	}

	/**
	 * 代理明細設定を追加する
	 * @param c　データベース接続
	 * @param detail　代理明細設定
	 * @return　代理明細設定ID
	 * @throws SQLException　例外
	 */
	private long insertProxyDetail(Connection c,
			WfAbsenceProxyDetailDefinition detail) throws SQLException {

		StringBuffer sql = new StringBuffer();
		Object[] fields = null;

		if (!detail.isValid()) {
			log.error("proxy detail valid check error! please confirm the proxy detail is valid! ");
			throw new IllegalArgumentException(
					"could not input invalild proxy detail !");
		}
		// The detail id is drawn here, so each call consumes one sequence number even when the
		// following insert fails.
		fields = makeFieldsFromProxyDetail(detail);
		sql.append("INSERT INTO ");
		sql.append("TBL_WF_DEF_PROXY_DETAIL");
		// Seven positional markers, matching the array built by makeFieldsFromProxyDetail.
		sql.append(" VALUES(?,?,?,?,?,?,?)");

		log.trace("insert proxy detail by proxy detail id is "
				+ fields[0].toString());
		try {
			QueryRunner q = new QueryRunner();
			q.update(c, sql.toString(), fields);
		} catch (SQLException e) {
			log.error("insert proxy detail " + fields[0].toString()
					+ " error!", e);
			throw e;
		}
		log.trace("insert proxy detail " + fields[0].toString() + " sucess!");
		return LongSet.convertToLong(fields[0]);
	}

	/**
	 * 代理設定を生成する
	 * @param proxy　代理設定
	 * @return　オブジェクト
	 */
	private Object[] makeFieldsFromProxy(WfAbsenceProxyDefinition proxy)
			throws SQLException {
		Object[] fields = null;

		// Only additions draw a new id from the "wf_proxy_no" sequence and get nine slots for the
		// extra registration stamps. Otherwise seven slots carry the existing id.
		if (proxy.getUpdateFlg() == 1) {
			fields = new Object[9];
			try {

				long proxyId = Application
						.getHibikiApplication()
						.getNextSequentialNumber(
								"wf_proxy_no");

				proxy.setProxyId(proxyId);
			} catch (SQLException e) {
				log.error("sequence proxy id error!", e);
				throw e;
			}
		} else {
			fields = new Object[7];
		}

		fields[0] = proxy.getProxyId();
		fields[1] = proxy.getMid();
		fields[2] = proxy.getStartDate();
		fields[3] = proxy.getEndDate();
		fields[4] = proxy.getValidFlg();
		// Besides filling the array, the updater account and time are stored on proxy itself.
		Account upder = SessionValidator.getRequestAccount();
		proxy.setUpdMid(upder.getId());
		fields[5] = upder.getId();

		proxy.setUpdDate(DateUtil.serializeDate());
		fields[6] = proxy.getUpdDate();

		// A new row's registration account and date copy the update ones, so REG_* equals UPD_*
		// right after insert.
		if (proxy.getUpdateFlg() == 1) {

			fields[7] = fields[5];
			fields[8] = fields[6];

		}
		return fields;
	}

	/**
	 * 代理明細設定を生成する
	 * @param　detail　代理明細設定
	 * @return　オブジェクト
	 * @throws SQLException 例外
	 */
	private Object[] makeFieldsFromProxyDetail(
			WfAbsenceProxyDetailDefinition detail) throws SQLException {

		Object[] fields = null;
		// Layout: detail id, proxy id, proxy account, then updater account and timestamp, each
		// written twice (update and registration slots).
		fields = new Object[7];

		try {
			long detailId = Application
					.getHibikiApplication()
					.getNextSequentialNumber("wf_proxy_detail_no");
			detail.setDetailId(detailId);
		} catch (SQLException e) {
			log.error("sequence proxy detail id error!", e);
			throw e;
		}

		fields[0] = detail.getDetailId();
		fields[1] = detail.getProxyId();
		fields[2] = detail.getPMid();

		Account upder = SessionValidator.getRequestAccount();
		fields[3] = upder.getId();
		fields[4] = DateUtil.serializeDate();
		fields[5] = fields[3];
		fields[6] = fields[4];

		return fields;
	}

	/**
	 * 
	 * アカウントの代理相手アカウントDを取得する
	 * @param q　クエリランナー
	 * @param mids　アカウントIdのリスト
	 * @return　代理アカウントマップ　key:サポートアカウントID val:代理アカウントのリスト
	 * @throws SQLException
	 */
	public Map<Integer, List<Integer>> getProxyAccountIds(
			DatabaseSessionQueryRunner q, List<Integer> mids)
			throws SQLException {

		// Returns, for each requested owner with a currently active valid setting, the proxy
		// accounts from its details; owners without any are absent from the map.
		Map<Integer, List<Integer>> proxyIdMap = new HashMap<Integer, List<Integer>>();
		List<Integer> proxyIds = null;

		StringBuffer sql = new StringBuffer();

		sql.append("SELECT ");
		sql.append("DISTINCT A.MID,");
		sql.append("B.PROXY_MID ");
		sql.append("FROM ");
		sql.append("TBL_WF_DEF_PROXY");
		sql.append(" A, ");
		sql.append("TBL_WF_DEF_PROXY_DETAIL");
		sql.append(" B ");
		sql.append("WHERE ");
		sql.append(" A.PROXY_ID=B.PROXY_ID AND ");
		sql.append(" A.VALID_FLAG=? AND ");
		// The bound array holds only the valid flag and three timestamps, so the fragment from
		// WhereinClipper must carry its MID values without markers.
		sql.append(WhereinClipper.singleton.makeSQL(mids, "A.MID"));
		sql.append(" AND ");
		// A setting is active when it has no dates, has only a start at or before now, has only an
		// end at or after now, or has both with now between them.
		sql.append(" ((A.PROXY_START IS NULL AND A.PROXY_END IS NULL) OR ");
		sql.append("  (A.PROXY_END IS NULL AND A.PROXY_START <= ?) OR ");
		sql.append("  (A.PROXY_START IS NULL AND A.PROXY_END >= ?) OR ");
		sql.append("  (? BETWEEN A.PROXY_START AND A.PROXY_END)) ");

		try {

			// One timestamp is bound to all three markers so every branch compares against the
			// same instant.
			String now = DateUtil.serializeDate();
			List<Object[]> rows = (List<Object[]>) q.query(sql.toString(),
					(ResultSetHandler) new ArrayListHandler(), new Object[] { 1, now, now, now });

			if (rows != null && rows.size() > 0) {
				// DISTINCT gives each (MID, PROXY_MID) pair once; rows (5,7), (5,9), (6,7) become
				// {5:[7,9], 6:[7]}.
				for (Object[] fields : rows) {
					int mid = LongSet.convertToLong(fields[0]).intValue();
					proxyIds = proxyIdMap.get(mid);

					if (proxyIds != null) {
						proxyIds.add(LongSet.convertToLong(fields[1])
								.intValue());
					} else {
						proxyIds = new ArrayList<Integer>();
						proxyIds.add(LongSet.convertToLong(fields[1])
								.intValue());
						proxyIdMap.put(mid, proxyIds);
					}
				}
			}
		} catch (SQLException e) {

			log.error("get proxy list error!", e);
			throw e;
		}

		return proxyIdMap;
	}

	/**
	 * Lists settings with their proxy accounts: all settings when user is null, otherwise those
	 * the user owns. The left join keeps settings with no details. Ordering by PROXY_ID keeps each
	 * setting's rows adjacent, which makeListItemDataListFromRows needs.
	 */
	public List<ListItemData> getProxyDefintionlist(Session session, Account user)
			throws Exception {
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT ");
		sql.append("A.PROXY_ID,");
		sql.append("A.MID,");
		sql.append("A.PROXY_START,");
		sql.append("A.PROXY_END,");
		sql.append("A.VALID_FLAG,");
		sql.append("A.UPD_ACCOUNT,");
		sql.append("A.UPD_DATE,");
		sql.append("A.REG_ACCOUNT,");
		sql.append("A.REG_DATE,");
		sql.append("B.PROXY_MID ");
		sql.append("FROM ");
		sql.append("TBL_WF_DEF_PROXY");
		sql.append(" A left join ");
		sql.append("TBL_WF_DEF_PROXY_DETAIL");
		sql.append(" B ");
		sql.append(" on ");
		sql.append(" A.PROXY_ID=B.PROXY_ID ");
		
		if (user != null) {
			sql.append(" WHERE ");
			sql.append("A.MID=? ");
		}
		
		sql.append(" ORDER BY ");
		sql.append("A.PROXY_ID");
		
		QueryRunner q = new QueryRunner();
		List<Object[]> rows = null;

		log.trace("get proxy list.");

		try {
			// The parameter array must follow whether the WHERE clause was appended: none when
			// user is null, the user's id otherwise.
			if (user == null) {
				rows = (List<Object[]>) q.query(session.connection(),
						sql.toString(), (ResultSetHandler) new ArrayListHandler());
			} else {
				rows = (List<Object[]>) q
					.query(session.connection(), sql.toString(),
							(ResultSetHandler) new ArrayListHandler(),
							new Object[] { user.getId() });
			}
		} catch (SQLException e) {

			log.error("get proxy list error!", e);
			throw e;
		}

		log.trace("get proxy list sucess.");

		return makeListItemDataListFromRows(rows);
	}

	/**
	 * Every row shares the requested PROXY_ID, so the result holds one item, or none when the id
	 * is not stored.
	 */
	public List<ListItemData> getProxyDefintion(Session session, int proxyId)
			throws Exception {
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT ");
		sql.append("A.PROXY_ID,");
		sql.append("A.MID,");
		sql.append("A.PROXY_START,");
		sql.append("A.PROXY_END,");
		sql.append("A.VALID_FLAG,");
		sql.append("A.UPD_ACCOUNT,");
		sql.append("A.UPD_DATE,");
		sql.append("A.REG_ACCOUNT,");
		sql.append("A.REG_DATE,");
		sql.append("B.PROXY_MID ");
		sql.append("FROM ");
		sql.append("TBL_WF_DEF_PROXY");
		sql.append(" A left join ");
		sql.append("TBL_WF_DEF_PROXY_DETAIL");
		sql.append(" B ");
		sql.append(" on ");
		sql.append(" A.PROXY_ID=B.PROXY_ID ");
		sql.append(" WHERE ");
		sql.append("A.PROXY_ID=? ");

		sql.append(" ORDER BY ");
		sql.append("A.PROXY_ID");
		QueryRunner q = new QueryRunner();
		List<Object[]> rows = null;

		log.trace("get proxy list.");

		try {
			rows = (List<Object[]>) q.query(session.connection(),
					sql.toString(), (ResultSetHandler) new ArrayListHandler(),
					new Object[] { proxyId });

		} catch (SQLException e) {

			log.error("get proxy defination error!", e);
			throw e;
		}

		log.trace("get proxy defination sucess.");

		return makeListItemDataListFromRows(rows);
	}

	/**
	 * Merges consecutive rows that share PROXY_ID into one ListItemData, so one setting's rows
	 * must be adjacent. For example, rows (10, proxy 3), (10, proxy 4), (11, null) give item 10
	 * with [3,4] and item 11 with an empty list.
	 */
	private List<ListItemData> makeListItemDataListFromRows(List<Object[]> rows)
			throws Exception {
		List<ListItemData> list = new ArrayList<ListItemData>();
		ListItemData data = null;
		AccountList accounts = null;
		// Starting at -1 makes the first row open a new item, as long as no stored id is -1.
		int curId = -1;

		for (Object[] r : rows) {
			if (curId == LongSet.convertToLong(r[0]).intValue()) {
				accounts = data.getProxyList();
				// A null PROXY_MID comes from the left join on a setting that has no details; it
				// adds nothing to the list.
				if (r[9] != null) {
					accounts.add(LongSet.convertToLong(r[9]).intValue());
				}
			} else {
				curId = LongSet.convertToLong(r[0]).intValue();
				data = new ListItemData();
				data.setId(LongSet.convertToLong(r[0]).intValue());
				// Null start or end columns are passed on as null instead of being converted to
				// text.
				data.setBeginDate(DateUtil.parseDateString((null == r[2]) ? null
						: r[2].toString()));
				data.setEndDate(DateUtil.parseDateString((null == r[3]) ? null
						: r[3].toString()));
				data.setProxied(Application
						.getHibikiApplication()
						.getAccountManager()
						.getAccountInstance(
								LongSet.convertToLong(r[1]).intValue()));
				int valid = LongSet.convertToLong(r[4]).intValue();
				// Only a flag of exactly 1 counts as valid; any other value marks the item
				// invalid.
				if (valid == 1) {
					data.setValid(true);
				} else {
					data.setValid(false);
				}
				accounts = new AccountList();
				if (r[9] != null) {
					accounts.add(LongSet.convertToLong(r[9]).intValue());
				}
				data.setProxyList(accounts);

				// UPD_DATE text is read with the pattern "yyyy-MM-dd HH:mm:ss" in DateUtil.GMT.
				DateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				format.setTimeZone(DateUtil.GMT);
				data.setUpdDate(format.parse((null == r[6]) ? null : r[6]
						.toString()));

				data.setUpdAccount(Application
						.getHibikiApplication()
						.getAccountManager()
						.getAccountInstance(
								LongSet.convertToLong(r[5]).intValue()));
				list.add(data);
			}

		}
		return list;
	}
	
	/**
	 * Returns (PROXY_ID, MID, PROXY_MID) rows for valid settings active now, using the same period
	 * rule as getProxyAccountIds. A non-null user restricts the rows to those where the user is
	 * the proxy account.
	 */
	private List<Object[]> getValidProxyData(Session session, Account user)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		List<Object> params = new ArrayList<Object>();

		sql.append("SELECT ");
		sql.append("A.PROXY_ID,");
		sql.append("A.MID,");
		sql.append("B.PROXY_MID ");
		sql.append("FROM ");
		sql.append("TBL_WF_DEF_PROXY");
		sql.append(" A,");
		sql.append("TBL_WF_DEF_PROXY_DETAIL");
		sql.append(" B ");
		sql.append("WHERE ");
		sql.append(" A.PROXY_ID=B.PROXY_ID AND ");
		// Parameters are appended in the order their markers appear: the user id if present, then
		// flag 1, then the three copies of now.
		if (user != null) {
			sql.append(" B.PROXY_MID =? AND ");
			params.add(user.getId());
		}
		sql.append(" A.VALID_FLAG=? AND ");
		params.add(1);
		sql.append(" ((A.PROXY_START IS NULL AND A.PROXY_END IS NULL) OR ");
		sql.append("  (A.PROXY_END IS NULL AND A.PROXY_START <= ?) OR ");
		sql.append("  (A.PROXY_START IS NULL AND A.PROXY_END >= ?) OR ");
		sql.append("  (? BETWEEN A.PROXY_START AND A.PROXY_END)) ");
		sql.append(" ORDER BY ");
		// The rows are ordered by UPD_DATE and then by PROXY_ID descending; the 20-entry cap in
		// the group overload depends on this order.
		sql.append("A.UPD_DATE,A.PROXY_ID DESC");

		String now = DateUtil.serializeDate();
		params.add(now);
		params.add(now);
		params.add(now);

		List<Object[]> rows = null;

		QueryRunner q = new QueryRunner();

		try {
			rows = (List<Object[]>) q.query(session.connection(),
					sql.toString(), (ResultSetHandler) new ArrayListHandler(), params.toArray());

		} catch (SQLException e) {

			log.error("get proxy list error!", e);
			throw e;
		}

		log.trace("get proxy list sucess.");

		return rows;
	}

	/**
	 * 代理対象者リストを生成する
	 * 
	 * @param session
	 *            セッション
	 * @param user
	 *            代表代理者
	 * @return　代理者リスト
	 * @throws SQLException
	 *             　例外
	 */
	public AccountList getProxyAccountList(Session session, Account user)
			throws SQLException {
		AccountList accountList = new AccountList();

		// Adds the PROXY_MID column of every returned row. A null or empty result gives an empty
		// list.
		List<Object[]> rows = getValidProxyData(session, user);
		if (rows != null && rows.size() > 0) {
			for (Object[] fields : rows) {
				accountList.add(LongSet.convertToLong(fields[2]).intValue());
			}
		}
		return accountList;
	}

	/**
	 * 代理対象者リストを生成する
	 * 
	 * @param session
	 *            セッション
	 * @param groups
	 *            対象アカウントリスト
	 * @return　代理者リスト
	 * @throws SQLException
	 *             　例外
	 */
	public AccountList getProxyAccountList(Session session,
			AccountList groups) throws Exception {
		AccountList accountList = new AccountList();
		Map<Integer, Integer> accountMap = new HashMap<Integer, Integer>();

		// All active valid rows are fetched without a user filter, and owners are matched against
		// groups in memory.
		List<Object[]> rows = getValidProxyData(session, null);
		if (rows != null && rows.size() > 0) {
			for (Object[] fields : rows) {
				// 最大20件まで
				if (accountList.size() == 20) {
					return accountList;
				}
				int mid = LongSet.convertToLong(fields[1]).intValue();
				int proxyMid = LongSet.convertToLong(fields[2]).intValue();
				// accountMap remembers owners that already matched, so their later rows are added
				// without another lookup. Owners that did not match are not remembered and are
				// checked again on each of their rows.
				if (accountMap.get(mid) != null) {
					accountList.add(proxyMid);
					continue;
				}

				Account member = Application.getHibikiApplication()
						.getAccountManager().getAccountInstance(mid);

				AccountList superAccountList = member.getSuperordinateAccountList(0);

				// An owner with a null or empty superordinate list never matches, not even through
				// a user-type entry equal to its own id.
				if (superAccountList != null && superAccountList.size() > 0) {
					for (int i = 0; i < groups.size(); i++) {
						Account group = groups.getAccount(i);
						// A non-user entry matches when it appears among the owner's superordinate
						// accounts; a user entry matches only when its id equals the owner's MID.
						if ((group.getType() != Acct.TYPE_USER && superAccountList
								.contains(group.getId()))
								|| (group.getType() == Acct.TYPE_USER && group.getId() == mid)) {
							accountMap.put(mid, mid);
							accountList.add(proxyMid);
							break;
						}
					}
				}
			}
			return accountList;
		}
		return accountList;
	}

	/**
	 * 取得代理一覧(開始前も含める)
	 * 
	 * @param session
	 * @param accountId
	 *            代表代理者ID
	 * @return 代理設定リスト
	 * @throws Exception
	 */
	public List<ListItemData> getProxyIn(Session session, int accountId)
			throws Exception {
		// Returns the valid settings in which accountId is a proxy account and that have not
		// ended. A setting with no end date, or one that has not yet started, is included.
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT ");
		sql.append("A.PROXY_ID,");
		sql.append("A.MID,");
		sql.append("A.PROXY_START,");
		sql.append("A.PROXY_END,");
		sql.append("A.VALID_FLAG,");
		sql.append("A.UPD_ACCOUNT,");
		sql.append("A.UPD_DATE,");
		sql.append("A.REG_ACCOUNT,");
		sql.append("A.REG_DATE,");
		sql.append("B.PROXY_MID ");
		sql.append("FROM ");
		sql.append("TBL_WF_DEF_PROXY");
		sql.append(" A,");
		sql.append("TBL_WF_DEF_PROXY_DETAIL");
		sql.append(" B ");
		sql.append("WHERE ");
		sql.append(" A.PROXY_ID=B.PROXY_ID AND ");
		sql.append(" B.PROXY_MID =? AND ");
		sql.append(" A.VALID_FLAG=? AND ");
		// Only the end date is compared with now, so settings whose start lies in the future are
		// kept.
		sql.append(" (A.PROXY_END IS NULL OR ");
		sql.append("  A.PROXY_END >= ? ) ");
		sql.append(" ORDER BY ");
		// Rows are ordered by owner MID; makeListItemDataListFromRows merges only adjacent rows
		// that share a PROXY_ID.
		sql.append("A.MID");

		QueryRunner q = new QueryRunner();
		List<Object[]> rows = null;

		log.trace("get proxy list.");

		try {
			String now = DateUtil.serializeDate();
			rows = (List<Object[]>) q
					.query(session.connection(), sql.toString(),
							(ResultSetHandler) new ArrayListHandler(), new Object[] { accountId, 1, now });
		} catch (SQLException e) {

			log.error("get proxy list error!", e);
			throw e;
		}

		log.trace("get proxy list sucess.");

		return makeListItemDataListFromRows(rows);

	}
}
