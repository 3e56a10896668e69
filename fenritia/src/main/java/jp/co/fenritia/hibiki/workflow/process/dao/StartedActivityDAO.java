/*
 * Loads running workflow activities together with their process instance, process definition and
 * activity definition. loadStartedActivity joins four tables in one query, builds a
 * WfStartedActivity per row through creatStartedProcessInfo, attaches process properties through
 * loadProcessProperties and returns the activities in the order of the requested ids.
 * loadAskedForCommentInfo is a separate step run on an already loaded list, adding comment records
 * to each activity's comment set. Each query builds its IN clause and bind values through
 * WhereinClipper, and the SQL with its binds filled in is logged at debug level.
 */
package jp.co.fenritia.hibiki.workflow.process.dao;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessProperty;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 開始済みアクティビティ（実行中アクティビティ）を検索するためのDAO実装。
 *
 */
public class StartedActivityDAO {

	private final Log log = LogFactory.getLog(StartedActivityDAO.class);

	/**
	 * 開始済みアクティビティのリストをDBから読み込みます。
	 *
	 * <p>現在のところ、アクティビティ実行者情報は読み込まれません。
	 *
	 * @param ids アクティビティインスタンスIDのリストです。
	 * @param db DatabaseSession
	 * @return アクティビティのリスト
	 * @throws SQLException
	 */
	public List<WfStartedActivity> loadStartedActivity(
			List<Long> ids,
			DatabaseSession db) throws SQLException {
		// Bind values are added only by WhereinClipper while it builds the IN clause, so their
		// order matches the placeholders it writes.
		List<Object> binds = Lists.newArrayList();
		List<String> flds = Lists.newArrayList();
		List<String> wheres = Lists.newArrayList();

		// プロセス・インスタンス
		flds.add("iprc.iprc_id");
		flds.add("iprc.iprc_title");
		flds.add("iprc.iprc_starter");
		flds.add("iprc.start_date");
		flds.add("iprc.end_date");
		flds.add("iprc.iprc_status");

		// アクティビティ・インスタンス
		flds.add("iactv.iactv_id");
		flds.add("iactv.iactv_start_date");
		flds.add("iactv.iactv_data");

		// プロセス定義
		flds.add("proc.def_prc_id");
		flds.add("proc.prc_phonetic_title");
		flds.add("proc.prc_title");

		// アクティビティ定義
		flds.add("actv.def_actv_id");
		flds.add("actv.actv_title");
		flds.add("actv.actv_type");

		// Where節
		wheres.add("iprc.iprc_id = iactv.iprc_id");
		wheres.add("iprc.def_prc_id = proc.def_prc_id");
		wheres.add("actv.def_actv_id = iactv.def_actv_id");

		// This IN condition on the requested activity ids is the only filter; the three conditions
		// above are join keys linking instance, definition and activity tables.
		wheres.add(WhereinClipper.singleton.makeSQL(ids, "iactv.iactv_id", binds));

		String sql = String.format("select %s from tbl_wf_iprc iprc, "
				+ "tbl_wf_def_prc proc, tbl_wf_def_actv actv, tbl_wf_iactv iactv where %s",
				Joiner.on(", ").join(flds),
				Joiner.on(" and ").join(wheres));

		if (log.isDebugEnabled()) {
			log.debug(CABHelper.fillSql(sql, binds));
		}

		// Gets one WfStartedProcess per result row, so two activities of the same process instance
		// carry two separate process objects with the same id, which is why loadProcessProperties
		// groups them.
		final List<WfStartedProcess> processList = Lists.newArrayList();

		// アクティビティ・リストを読み込みます。
		DatabaseSessionQueryRunner query = new DatabaseSessionQueryRunner(db);
		Map<Long, WfStartedActivity> mapResult = query.query(
				sql, new ResultSetHandler<Map<Long, WfStartedActivity>>() {
			Map<Long, WfStartedActivity> result = Maps.newHashMap();

			@Override
			public Map<Long, WfStartedActivity> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					WfStartedActivity actv = creatStartedProcessInfo(rs);
					processList.add(actv.getStartedProcess());
					// Keyed by activity id so the rows can be put back into the caller's order
					// below; a later row with the same id would replace an earlier one.
					result.put(rs.getLong("iactv_id"), actv);
				}

				return result;
			}
		}, binds.toArray());

		// ************************************************
		// プロセス・プロパティを読み込みます。
		// ************************************************
		loadProcessProperties(processList);

		// 引数のリストに沿って結果を整列します。
		List<WfStartedActivity> result = Lists.newArrayList();
		// An id with no matching row yields a null element and a repeated id yields the same
		// object twice, so the result always has ids.size() entries.
		for (Long id : ids) {
			result.add(mapResult.get(id));
		}

		return result;
	}

	/**
	 * プロセス・プロパティを読み込んで、プロセス・インスタンスに格納します。
	 *
	 * @param processList プロセス・リスト
	 * @throws SQLException
	 */
	private void loadProcessProperties(
			List<WfStartedProcess> processList)
			throws SQLException {
		// Maps each process instance id to every process object carrying that id.
		Map<Long, List<WfStartedProcess>> processMap = Maps.newHashMap();
		for (WfStartedProcess process : processList) {
			// Processes with the same id are grouped, so properties are attached to every object.
			List<WfStartedProcess> sameProcesses = processMap.get(process.getId());
			if (sameProcesses == null) {
				sameProcesses = Lists.newArrayList();
				processMap.put(process.getId(), sameProcesses);
			}
			sameProcesses.add(process);
		}

		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();

		sql.append("select IPRC_ID, NAME, VALUE, LONG_VALUE from tbl_wf_iprc_property where ");
		// This overload appends the IN clause to sql directly instead of returning it, adding the
		// ids to binds.
		WhereinClipper.singleton.makeSQL(processMap.keySet(), "IPRC_ID", sql, binds);

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// The handler works only by side effect, adding properties to the process objects, and its
		// return value is discarded.
		q.query(sql.toString(), new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					long processId = rs.getLong("IPRC_ID");

					// Every row matches a key of processMap through the IN clause, so this lookup
					// finds the processes. Each gets its own property object.
					for (WfStartedProcess process : processMap.get(processId)) {
						WfStartedProcessProperty prop = new WfStartedProcessProperty();
						prop.setName(rs.getString("NAME"));
						prop.setValue(rs.getString("VALUE"));
						// LONG_VALUE is read as a string, like VALUE.
						prop.setLongValue(rs.getString("LONG_VALUE"));
						process.addProperty(prop);
					}
				}
				return "";
			}
		}, binds.toArray());
	}


	/**
	 * 実行中アクティビティの、差し戻され中のコメントを検索する。
	 *
	 * @param list アクティビティ リスト
	 * @param db DatabaseSession
	 * @throws SQLException
	 */
	public void loadAskedForCommentInfo(
			List<WfStartedActivity> list,
			DatabaseSession db) throws SQLException {
		List<Object> binds = Lists.newArrayList();

		//  (comment_id, iactv_id, iexec_rownum, icommenter, icomment, icomment_type, icomment_date)
		List<String> flds = ImmutableList.of("comment_id", "iactv_id", "iexec_rownum",
				"icommenter", "icomment", "icomment_type", "icomment_date");

		// Guava uniqueIndex throws IllegalArgumentException if two activities in list share an id,
		// so the list must hold each activity once.
		@SuppressWarnings("unchecked")
		ImmutableMap<Long, WfStartedActivity> iactvMap = Maps.uniqueIndex(list,
				new Function<WfStartedActivity, Long>() {
			@Override
			public Long apply(WfStartedActivity input) {
				return input.getId();
			}
		});

		// アクティビティ・インスタンスIDのリストを作成する。
		String sql = String.format("select %s from tbl_wf_icomment where %s",
				Joiner.on(", ").join(flds),
				WhereinClipper.singleton.makeSQL(iactvMap.keySet(), "iactv_id", binds));

		if (log.isDebugEnabled()) {
			log.debug(CABHelper.fillSql(sql, binds));
		}

		DatabaseSessionQueryRunner qr = new DatabaseSessionQueryRunner(db);
		qr.query(sql, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					// Each comment row is turned into an AskedForCommentInfo keyed by its activity
					// id.
					AskedForCommentInfo info = new AskedForCommentInfo(rs.getLong("iactv_id"),
							rs.getInt("iexec_rownum"), rs.getInt("comment_id"),
							rs.getString("icomment"), rs.getString("icomment_type"),
							rs.getString("icomment_date"));

					// The IN clause lists only keys of iactvMap, so every row's activity id is
					// found here.
					WfStartedActivity iactv = iactvMap.get(info.getActivityId());
					// Several comments for one activity all go into that activity's existing set.
					iactv.getCommentInfoSet().add(info);
				}
				return null;
			}
		}, binds.toArray());
	}

	/**
	 * 実行中アクティビティの情報をResultSetとして取得した後、各オブジェクトを作成し設定する。
	 *
	 * @param rs アクティビティ情報を格納しているResultSet
	 * @return WfStartedActivity
	 * @throws SQLException
	 */
	protected WfStartedActivity creatStartedProcessInfo(ResultSet rs) throws SQLException {
		// プロセス・インスタンス情報
		WfStartedProcess sp = new WfStartedProcess();
		// Every call builds fresh process, definition and activity objects, so nothing is shared
		// between rows even for the same process instance.
		sp.setId(rs.getLong("iprc_id"));
		sp.setTitle(rs.getString("iprc_title"));
		sp.setStarter(WfAccountUtil.getAccountInstance(rs.getInt("iprc_starter")));
		// Enum valueOf throws IllegalArgumentException when the stored status string names no
		// StartedProcessStatus constant, which fails the whole load.
		sp.setStatus(WfStartedProcess.StartedProcessStatus.valueOf(rs.getString("iprc_status")));
		sp.setStartDate(rs.getString("start_date"));
		sp.setEndDate(rs.getString("end_date"));

		// プロセス定義情報
		WfProcessDefinition pd = new WfProcessDefinition();
		pd.setId(rs.getLong("def_prc_id"));
		pd.setTitle(rs.getString("prc_title"));
		pd.setPhoneticTitle(rs.getString("prc_phonetic_title"));
		// プロセス・インスタンスにプロセス定義情報をセットします。
		sp.setProcessDefinition(pd);

		/// アクティビティ・インスタンス情報
		WfStartedActivity iactv = new WfStartedActivity();
		iactv.setId(rs.getLong("iactv_id"));
		iactv.setStartDate(rs.getString("iactv_start_date"));
		iactv.setDataString(rs.getString("iactv_data"));
		// The process, with its definition set above, is reached from the activity through
		// getStartedProcess, as loadStartedActivity does when collecting processes.
		iactv.setStartedProcess(sp);

		WfActivityDefinition adef = new WfActivityDefinition();
		adef.setId(rs.getLong("def_actv_id"));
		adef.setTitle(rs.getString("actv_title"));
		// The activity type is stored as the raw code string from actv_type.
		adef.setTypeCode(rs.getString("actv_type"));

		iactv.setDefinition(adef);

		return iactv;
	}
}
