/*
 * Loads process instances joined with their current activity and builds started or finished rows
 * for display. Each load method runs the caller's SQL plus condition and collects activity ids
 * from the rows. It fetches those activities through StartedActivityDAO, then fills in waiting
 * principals and proxies, operation authority, and binder and record ids. Binder and record ids
 * come first from the executing activity. Processes without one are gathered and given the
 * process-level binder record in a final pass. The returned list follows the order of the ids
 * argument, not the query's row order.
 */
package jp.co.fenritia.hibiki.workflow.process.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfFinishedProcessAndActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessAndActivity;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * プロセス定義テーブルとプロセスインスタンステーブル、アクティビティインスタンステーブル情報を扱うデータアクセスを提供する。
 */
public class StartedProcessAndActivityDAO {

	/**
	 * Used only to print the filled-in SQL at debug level in loadStartedProcessAndActivity.
	 */
	private final Log log = LogFactory.getLog(StartedProcessAndActivityDAO.class);

	/**
	 * プロセスインスタンスとアクティビティインスタンスの関連情報を取得し、バインダーレコード情報を設定する。
	 */
	public List<WfFinishedProcessAndActivity> loadFinishedProcessAndActivity(String sql, final String queryCondition,
	                                                                         final List<Long> ids, List<Object> binds, DatabaseSession db) throws SQLException
	{
		// These lists are final so the anonymous result handler below can fill them while it reads
		// rows; the later lookups depend on what the handler collected.
		final List<Long> iactvIdList = com.google.common.collect.Lists.newArrayList();
		//binderrecord取得のためBinderのリストを取得する。
		final List<Long> binderIdList = com.google.common.collect.Lists.newArrayList();
		final List<Long> iPrcIdList = com.google.common.collect.Lists.newArrayList();

		// No id restriction is added here, unlike loadStartedProcessAndActivity, so queryCondition
		// must itself select the rows for every id in ids, and binds must match its placeholders
		// in order.
		sql += queryCondition;

		Map<Long, WfFinishedProcessAndActivity> mapResult =
				new DatabaseSessionQueryRunner(db).query(sql, new ResultSetHandler<Map<Long, WfFinishedProcessAndActivity>>() {
					// The handler creates its own map; a second row with the same iprc_id replaces
					// the first, while iPrcIdList still gets the id twice.
					Map<Long, WfFinishedProcessAndActivity> result = com.google.common.collect.Maps.newHashMap();

					@Override
					public Map<Long, WfFinishedProcessAndActivity> handle(ResultSet rs) throws SQLException {
						while (rs.next()) {
							WfFinishedProcessAndActivity f = creatFinishedProcessAndActivityInfo(rs);//bindinginfoを作成する
							result.put(rs.getLong("iprc_id"), f);
							iPrcIdList.add(rs.getLong("iprc_id"));
							if (f.getActivityInstanceId() != null) {
								iactvIdList.add(f.getActivityInstanceId());
							}
							// Only positive binder ids are kept, and each is kept once; for
							// example, rows with binder ids 5, 5 and 0 give binderIdList [5].
							if (f.getBinderIdWhenPrcStart() != null && f.getBinderIdWhenPrcStart() > 0
									&& !binderIdList.contains(f.getBinderIdWhenPrcStart())) {
								binderIdList.add(f.getBinderIdWhenPrcStart());
							}
						}

						return result;
					}
				}, binds.toArray());

		Map<Long, WfStartedActivity> mapActv = new HashMap<Long, WfStartedActivity>();
		Map<Long, Object[]> execActvBinderRecords = new HashMap<Long, Object[]>();

		// Activities and their binder records are fetched only when at least one row had a
		// non-zero iactv_id.
		if (iactvIdList.size() > 0) {
			// アクティビティ主体の場合はアクティビティも取得する。
			List<WfStartedActivity> iactList = new StartedActivityDAO().loadStartedActivity(iactvIdList, db);

			for (WfStartedActivity s : iactList) {
				mapActv.put(s.getId(), s);
			}

			//アクティビティに紐づくバインダーレコード情報を取得する。
			List<Object[]> binderRecordInfoList = ProcessUtil.loadActvExecBinderRecInfo(new DatabaseSessionQueryRunner(), iactvIdList);
			if (binderRecordInfoList != null) {
				for (Object[] br : binderRecordInfoList) {
					execActvBinderRecords.put(LongSet.convertToLong(br[0]), br);
				}
			}
		}

		List<WfFinishedProcessAndActivity> result = com.google.common.collect.Lists.newArrayList();
		WfFinishedProcessAndActivity f = null;
		Map<Long, Long> binderRecMap = new HashMap<Long, Long>();
		if (binderIdList.size() > 0) {
			// Each row is keyed by its first column (process instance id), and its third column is
			// the record id; the binder id itself is already on the row object.
			List<Object[]> binderRecInfo = ProcessUtil.loadPrcStartBinderRecInfo(new DatabaseSessionQueryRunner(db), iPrcIdList, binderIdList);
			if (binderRecInfo != null) {
				for (Object[] rec : binderRecInfo) {
					binderRecMap.put(LongSet.convertToLong(rec[0]), LongSet.convertToLong(rec[2]));
				}
			}
		}
		List<Long> iprcIds = new ArrayList<Long>();
		// Walking ids rather than mapResult keeps the caller's order; every id is expected to have
		// a row in mapResult.
		for (Long id : ids) {
			f = mapResult.get(id);
			// The record id is looked up only when a start binder exists; binderRecMap.get returns
			// null when no record matched that process.
			if (f.getBinderIdWhenPrcStart() != null) {
				f.setRecordIdWhenPrcStart(binderRecMap.get(id));//binderIdに該当するrecIdを取得して設定する。
			}
			// The executing activity's binder record takes priority; a process without one is
			// queued in iprcIds for the process-level fallback after this loop.
			if (execActvBinderRecords.size() > 0 && f.getActivityInstanceId() != null && execActvBinderRecords.get(f.getActivityInstanceId()) != null) {//アクティビティが存在し、そのアクティビティに紐づく実行中のレコードが存在している場合
				f.setBinderIdWhenActvExec(LongSet.convertToLong(execActvBinderRecords.get(f.getActivityInstanceId())[1]));
				f.setRecordIdWhenActvExec(LongSet.convertToLong(execActvBinderRecords.get(f.getActivityInstanceId())[2]));
			} else {
				iprcIds.add(f.getProcessInstanceId());
			}
			//ステータスが実行中の場合だけに実行
			if (f.getStatus().equals("WORKING") && mapActv.get(f.getActivityInstanceId()) != null) {//prcのステータスがWORKING
				SortedMap<Integer, PrincipalAndProxy> ppMap = mapActv.get(f.getActivityInstanceId()).getWaitingPrincipalAndProxy();
				List<Account[]> principalList = new ArrayList<Account[]>();
				List<Account[]> proxyList = new ArrayList<Account[]>();
				// SortedMap keys come out in ascending order, so the arrays in principalList and
				// proxyList follow that order; null accounts are dropped, and empty groups add no
				// array. Example: key 1 with principals [a, null] and no proxies adds [a] to
				// principalList and nothing to proxyList.
				Iterator<Integer> it = ppMap.keySet().iterator();
				while (it.hasNext()) {
					Integer number = it.next();
					PrincipalAndProxy pp = ppMap.get(number);
					List<Account> principals = new ArrayList<Account>();
					List<Account> proxies = new ArrayList<Account>();
					for (int i = 0; i < pp.getPrincipals().size(); i++) {
						if (pp.getPrincipals().getAccount(i) != null) {
							principals.add(pp.getPrincipals().getAccount(i));
						}
					}
					for (int i = 0; i < pp.getProxies().size(); i++) {
						if (pp.getProxies().getAccount(i) != null) {
							proxies.add(pp.getProxies().getAccount(i));
						}
					}
					if (principals.size() > 0) {
						principalList.add(principals.toArray(new Account[principals.size()]));
					}
					if (proxies.size() > 0) {
						proxyList.add(proxies.toArray(new Account[proxies.size()]));
					}
				}
				// The setters are called only for non-empty lists, so a process with no waiting
				// accounts keeps whatever the object already held.
				if (principalList.size() > 0) {
					f.setPrincipals(principalList);
				}
				if (proxyList.size() > 0) {
					f.setProxies(proxyList);
				}
				//主体ルート
				if (f.getActivityType().equals("jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute") &&
						f.getStatus().equals("WORKING")) {
					f.setActivityInstanceName(mapActv.get(f.getActivityInstanceId()).getActivityDefinition()
							.getIndividualActivity().getTitle(mapActv.get(f.getActivityInstanceId()), false));
				}

				//上記で取得したアクティビティ作業者リストから現在のアカウントをチェックし、
				//本人または代理人の場合は操作権限アリに設定する。
				//アクティビティ操作権限
				boolean[] canOperation = new ProcessTool().checkMeOwnerOrProxy(ppMap);
				f.setOperationAuthority(canOperation[0] || canOperation[1]);
			}
			result.add(f);
		}

		// The fallback map is checked for every row in result, but only rows whose process id
		// appears in the loaded records get a binder and record id.
		if (iprcIds.size() > 0) {
			//アクティビティに紐づくバインダーレコード情報が取得できない場合、プロセスのバインダーレコード情報を取得する。
			List<Object[]> binderRecordInfoList = ProcessUtil.loadBinderRecInfo(new DatabaseSessionQueryRunner(db), iprcIds);
			Map<Long, Object[]> map = new HashMap<Long, Object[]>();
			if (binderRecordInfoList != null) {
				for (Object[] br : binderRecordInfoList) {
					map.put(LongSet.convertToLong(br[0]), br);
				}
			}
			for (WfFinishedProcessAndActivity fp : result) {
				if (map.get(fp.getProcessInstanceId()) != null) {
					fp.setBinderIdWhenActvExec(LongSet.convertToLong(map.get(fp.getProcessInstanceId())[1]));
					fp.setRecordIdWhenActvExec(LongSet.convertToLong(map.get(fp.getProcessInstanceId())[2]));
				}
			}
		}
		return result;
	}

	/**
	 * Maps one joined row to a finished-process object without any further queries; the activity
	 * and binder fields it leaves null are filled by loadFinishedProcessAndActivity.
	 */
	protected WfFinishedProcessAndActivity creatFinishedProcessAndActivityInfo(ResultSet rs) throws SQLException {
		WfFinishedProcessAndActivity spa = new WfFinishedProcessAndActivity();
		spa.setProcessInstanceId(rs.getLong("iprc_id"));
		spa.setProcessDefId(rs.getLong("def_prc_id"));
		spa.setProcessNumber(rs.getLong("PRC_NO"));

		spa.setStatus(rs.getString("iprc_status"));
		spa.setProcessInstanceName(rs.getString("iprc_title"));
		spa.setProcessDefinitionName(rs.getString("prc_title"));

		// getLong returns 0 for SQL NULL, so 0 is treated as "no activity" and the id stays null.
		if (rs.getLong("iactv_id") != 0) {
			spa.setActivityInstanceId(rs.getLong("iactv_id"));
		}
		spa.setActivityType(rs.getString("actv_type"));
		// For the sanction route type the name stays unset here and is built later from the
		// activity definition.
		if ((!StringUtils.isEmpty(rs.getString("actv_type"))) &&
				(!rs.getString("actv_type").equals("jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute"))) {
			spa.setActivityInstanceName(rs.getString("ACTV_TITLE"));
		}
		spa.setStarterId(rs.getLong("iprc_starter"));
		spa.setActivityInstanceStartDate(rs.getString("iactv_start_date"));
		spa.setProcessInstanceStartDate(rs.getString("start_date"));
		spa.setProcessInstanceEndDate(rs.getString("end_date"));

		// A NULL or 0 binder_id becomes null, which loadFinishedProcessAndActivity reads as "no
		// binder at process start".
		spa.setBinderIdWhenPrcStart(rs.getLong("binder_id") == 0 ? null : rs.getLong("binder_id"));//binding infoを設定する
		return spa;
	}

	/**
	 * プロセスインスタンスとアクティビティインスタンスの関連情報の取得
	 */
	public List<WfStartedProcessAndActivity> loadStartedProcessAndActivity(String sql, final String queryCondition,
	                                                                       final List<Long> ids, List<Object> binds, DatabaseSession db) throws SQLException {

		// Collects only the bind values for the id IN clause built below.
		List<Object> idBinds = com.google.common.collect.Lists.newArrayList();
		// アクティビティ主体の場合はアクティビティも取得する。
		final List<Long> iactvIdList = com.google.common.collect.Lists.newArrayList();

		sql += queryCondition + " AND " + WhereinClipper.singleton.makeSQL(ids, "iprc.iprc_id", idBinds);

		if (log.isDebugEnabled()) {
			log.debug(CABHelper.fillSql(sql, idBinds));
		}
		// This adds to the caller's list, so the caller sees the id values appended to binds after
		// this call.
		binds.addAll(idBinds);
		Map<Long, WfStartedProcessAndActivity> mapResult =
				new DatabaseSessionQueryRunner(db).query(sql, new ResultSetHandler<Map<Long, WfStartedProcessAndActivity>>() {

					Map<Long, WfStartedProcessAndActivity> result = com.google.common.collect.Maps.newHashMap();

					@Override
					public Map<Long, WfStartedProcessAndActivity> handle(ResultSet rs) throws SQLException {
						while (rs.next()) {
							WfStartedProcessAndActivity s = creatStartedProcessAndActivityInfo(rs);
							result.put(rs.getLong("iprc_id"), s);
							if (s.getActivityInstanceId() != null) {
								iactvIdList.add(s.getActivityInstanceId());
							}
						}

						return result;
					}
				}, binds.toArray());
		Map<Long, Object[]> execActvBinderRecords = new HashMap<Long, Object[]>();
		Map<Long, WfStartedActivity> mapActv = new HashMap<Long, WfStartedActivity>();
		if (iactvIdList.size() > 0) {
			List<WfStartedActivity> iactList = new StartedActivityDAO().loadStartedActivity(iactvIdList, db);

			for (WfStartedActivity s : iactList) {
				mapActv.put(s.getId(), s);
			}
			// Keyed by activity instance id; columns 1 and 2 are read later as binder id and
			// record id.
			List<Object[]> binderRecordInfoList = ProcessUtil.loadActvExecBinderRecInfo(new DatabaseSessionQueryRunner(), iactvIdList);
			if (binderRecordInfoList != null) {
				for (Object[] br : binderRecordInfoList) {
					execActvBinderRecords.put(LongSet.convertToLong(br[0]), br);
				}
			}
		}
		Map<Long, Object[]> mapInfoList = new HashMap<Long, Object[]>();
		// Start binder ids are fetched separately by process id here, not read from a query column
		// as in the finished variant.
		if (ids.size() > 0) {
			List<Long> binderIds = ProcessUtil.loadBinderIdWhenPrcStartByIprcId(new DatabaseSessionQueryRunner(db), ids);
			if (binderIds != null && binderIds.size() > 0) {
				List<Object[]> binderRecordInfoList = ProcessUtil.loadPrcStartBinderRecInfo(new DatabaseSessionQueryRunner(db), ids, binderIds);
				if (binderRecordInfoList != null) {
					for (Object[] info : binderRecordInfoList) {
						// Keyed by the first column (process instance id); columns 1 and 2 are the
						// binder id and record id at process start.
						mapInfoList.put(LongSet.convertToLong(info[0]), info);
					}
				}
			}
		}
		List<WfStartedProcessAndActivity> result = com.google.common.collect.Lists.newArrayList();

		WfStartedProcessAndActivity s = null;
		List<Long> iprcIds = new ArrayList<Long>();
		WfStartedActivity wfStartedActivity;
		// Iterating ids keeps the caller's order; each id is expected to have a row in mapResult.
		for (Long id : ids) {
			s = mapResult.get(id);
			//prcのステータスがWORKINGのときアクティビティを取得する。
			if (s.getStatus().equals("WORKING")) {
				wfStartedActivity = mapActv.get(s.getActivityInstanceId());
				// A WORKING process whose activity was not loaded is skipped entirely and gets no
				// result entry and no fallback binder lookup.
				if (wfStartedActivity == null) {
					continue;
				}
				//ステータスが実行中の場合だけに実行
				SortedMap<Integer, PrincipalAndProxy> ppMap = wfStartedActivity.getWaitingPrincipalAndProxy();
				List<Account[]> principalList = new ArrayList<Account[]>();
				List<Account[]> proxyList = new ArrayList<Account[]>();
				Iterator<Integer> it = ppMap.keySet().iterator();
				while (it.hasNext()) {
					Integer number = it.next();
					PrincipalAndProxy pp = ppMap.get(number);
					List<Account> principals = new ArrayList<Account>();
					List<Account> proxies = new ArrayList<Account>();
					for (int i = 0; i < pp.getPrincipals().size(); i++) {
						if (pp.getPrincipals().getAccount(i) != null) {
							principals.add(pp.getPrincipals().getAccount(i));
						}
					}
					for (int i = 0; i < pp.getProxies().size(); i++) {
						if (pp.getProxies().getAccount(i) != null) {
							proxies.add(pp.getProxies().getAccount(i));
						}
					}
					if (principals.size() > 0) {
						principalList.add(principals.toArray(new Account[principals.size()]));
					}
					if (proxies.size() > 0) {
						proxyList.add(proxies.toArray(new Account[proxies.size()]));
					}
				}
				if (principalList.size() > 0) {
					s.setPrincipals(principalList);
				}
				if (proxyList.size() > 0) {
					s.setProxies(proxyList);
				}
				//主体ルート
				if (s.getActivityType().equals("jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute") &&
						s.getStatus().equals("WORKING")) {
					s.setActivityInstanceName(wfStartedActivity.getActivityDefinition()
							.getIndividualActivity().getTitle(wfStartedActivity, false));
				}

				//上記で取得したアクティビティ作業者リストから現在のアカウントをチェックし、
				//本人または代理人の場合は操作権限アリに設定する。
				//アクティビティ操作権限
				boolean[] canOperation = new ProcessTool().checkMeOwnerOrProxy(ppMap);

				s.setOperationAuthority(canOperation[0] || canOperation[1]);
			}

			// The process-start binder and record ids are set only when a record was found for
			// this process id.
			Object[] binderRecordInfo = mapInfoList.get(id);
			if (binderRecordInfo != null) {
				s.setBinderIdWhenPrcStart(LongSet.convertToLong(binderRecordInfo[1]));
				s.setRecordIdWhenPrcStart(LongSet.convertToLong(binderRecordInfo[2]));
			}
			// As in the finished variant, the executing activity's record wins; otherwise the
			// process id is queued for the process-level fallback.
			if (execActvBinderRecords.size() > 0 && s.getActivityInstanceId() != null && execActvBinderRecords.get(s.getActivityInstanceId()) != null) {//アクティビティが存在し、そのアクティビティに紐づく実行中のレコードが存在している場合
				s.setBinderIdWhenActvExec(LongSet.convertToLong(execActvBinderRecords.get(s.getActivityInstanceId())[1]));
				s.setRecordIdWhenActvExec(LongSet.convertToLong(execActvBinderRecords.get(s.getActivityInstanceId())[2]));
			} else {
				iprcIds.add(s.getProcessInstanceId());
			}
			result.add(s);
		}
		// Every row in result is checked, and only those with a loaded process record get binder
		// and record ids set.
		if (iprcIds.size() > 0) {
			//アクティビティに紐づくバインダーレコード情報が取得できない場合、プロセスのバインダーレコード情報を取得する。
			List<Object[]> binderRecordInfoList = ProcessUtil.loadBinderRecInfo(new DatabaseSessionQueryRunner(db), iprcIds);
			Map<Long, Object[]> map = new HashMap<Long, Object[]>();
			if (binderRecordInfoList != null) {
				for (Object[] br : binderRecordInfoList) {
					map.put(LongSet.convertToLong(br[0]), br);
				}
			}
			for (WfStartedProcessAndActivity sp : result) {
				if (map.get(sp.getProcessInstanceId()) != null) {
					sp.setBinderIdWhenActvExec(LongSet.convertToLong(map.get(sp.getProcessInstanceId())[1]));
					sp.setRecordIdWhenActvExec(LongSet.convertToLong(map.get(sp.getProcessInstanceId())[2]));
				}
			}
		}
		return result;

	}

	/**
	 * Same column mapping as the finished variant, but it also reads the parent process id and
	 * does not read binder_id.
	 */
	protected WfStartedProcessAndActivity creatStartedProcessAndActivityInfo(ResultSet rs) throws SQLException {

		WfStartedProcessAndActivity spa = new WfStartedProcessAndActivity();

		spa.setProcessInstanceId(rs.getLong("iprc_id"));
		spa.setProcessDefId(rs.getLong("def_prc_id"));
		spa.setProcessNumber(rs.getLong("PRC_NO"));
		spa.setStatus(rs.getString("iprc_status"));
		spa.setProcessInstanceName(rs.getString("iprc_title"));
		spa.setProcessDefinitionName(rs.getString("prc_title"));

		if (rs.getLong("iactv_id") != 0) {
			spa.setActivityInstanceId(rs.getLong("iactv_id"));
		}

		spa.setActivityType(rs.getString("actv_type"));
		if ((!StringUtils.isEmpty(rs.getString("actv_type"))) &&
				(!rs.getString("actv_type").equals("jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute"))) {
			spa.setActivityInstanceName(rs.getString("ACTV_TITLE"));
		}
		spa.setActivityInstanceStartDate(rs.getString("iactv_start_date"));
		spa.setStarterId(rs.getLong("iprc_starter"));
		spa.setProcessInstanceStartDate(rs.getString("start_date"));
		spa.setProcessInstanceEndDate(rs.getString("end_date"));
		spa.setIparentProcessId(rs.getLong("iparent_process_id"));
		return spa;
	}
}
