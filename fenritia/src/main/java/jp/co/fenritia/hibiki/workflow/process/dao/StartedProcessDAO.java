/*
 * Reads process instances joined with their process definitions, reports the instance table's row
 * count from the database catalog, and updates an instance title. loadStartedProcess builds one
 * SQL with an id IN clause, maps each row to a WfStartedProcess, and returns them in the order of
 * the given ids.
 */
package jp.co.fenritia.hibiki.workflow.process.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 実行中プロセス情報定義のアクセスを行う。
 */
public class StartedProcessDAO {

	private final Log log = LogFactory.getLog(StartedProcessDAO.class);

	/**
	 * 実行中プロセスの情報取得
	 * @param ids プロセスインスタンスIDのリスト
	 * @return 実行中プロセス情報定義のリスト
	 */
	public List<WfStartedProcess> loadStartedProcess(final List<Long> ids, DatabaseSession db)
			throws SQLException {
		// WhereinClipper appends the id bind values here in the order of its placeholders, and
		// this list is passed as the query parameters.
		List<Object> binds = Lists.newArrayList();
		List<String> flds = Lists.newArrayList();
		List<String> wheres = Lists.newArrayList();

		flds.add("iprc.iprc_id");
		flds.add("iprc.iprc_title");
		flds.add("iprc.iprc_starter");
		flds.add("iprc.start_date");
		flds.add("iprc.end_date");
		flds.add("iprc.iprc_status");

		flds.add("proc.def_prc_id");
		flds.add("proc.prc_phonetic_title");
		flds.add("proc.prc_title");

		// Joins each instance to its definition so the definition title and phonetic title come
		// back in the same row.
		wheres.add("iprc.def_prc_id = proc.def_prc_id");
		wheres.add(WhereinClipper.singleton.makeSQL(ids, "iprc.iprc_id", binds));

		// The result looks like "select iprc.iprc_id, ... from tbl_wf_iprc iprc, tbl_wf_def_prc
		// proc where iprc.def_prc_id = proc.def_prc_id and <id condition>".
		String sql = String.format(
				"select %s from tbl_wf_iprc iprc, tbl_wf_def_prc proc where %s",
				Joiner.on(", ").join(flds),
				Joiner.on(" and ").join(wheres));
		if (log.isDebugEnabled()) {
			log.debug(CABHelper.fillSql(sql, binds));
		}

		Map<Long, WfStartedProcess> mapResult = new DatabaseSessionQueryRunner(db).query(sql,
				new ResultSetHandler<Map<Long, WfStartedProcess>>() {
					Map<Long, WfStartedProcess> result = com.google.common.collect.Maps.newHashMap();

					@Override
					public Map<Long, WfStartedProcess> handle(ResultSet rs) throws SQLException {
						while(rs.next()){
							result.put(rs.getLong("iprc_id"), creatStartedProcessInfo(rs));
						}
						return result;
					}
				}, binds.toArray());

		List<WfStartedProcess> result = com.google.common.collect.Lists.newArrayList();
		// Output follows the order of ids; an id with no matching row adds a null element at its
		// position.
		for (Long id : ids) {
			result.add(mapResult.get(id));
		}
		return result;
	}

	/**
	 * Sql実行結果から、プロセスインスタンス情報を作成して返却する。
	 * @param rs sql実行結果
	 * @return プロセスインスタンス情報オブジェクト
	 * @throws SQLException sql例外
	 */
	protected WfStartedProcess creatStartedProcessInfo(ResultSet rs) throws SQLException {
		// The starter is read as an int, and valueOf throws IllegalArgumentException when
		// iprc_status is not a StartedProcessStatus constant. The definition object carries only
		// id, title and phonetic title.
		WfStartedProcess sp = new WfStartedProcess();
		sp.setId(rs.getLong("iprc_id"));
		sp.setTitle(rs.getString("iprc_title"));
		sp.setStarter(WfAccountUtil.getAccountInstance(rs.getInt("iprc_starter")));
		sp.setStatus(WfStartedProcess.StartedProcessStatus.valueOf(rs.getString("iprc_status")));
		sp.setStartDate( rs.getString("start_date"));
		sp.setEndDate( rs.getString("end_date") );

		WfProcessDefinition pd = new WfProcessDefinition();
		pd.setId(rs.getLong("def_prc_id"));
		pd.setTitle(rs.getString("prc_title"));
		pd.setPhoneticTitle(rs.getString("prc_phonetic_title"));
		sp.setProcessDefinition(pd);
		return sp;
	}

	/**
	 * プロセスインスタンスデータ件数の取得
	 * @return プロセスインスタンスデータ件数
	 */
	public long getStartedProcessDataCount(){

		String sql = "";
		String table = "TBL_WF_IPRC";
		// Reads the row count the database catalog stores for the table rather than running
		// COUNT(*); coalesce turns a missing count into 0.
		if (ProcessQueryUtils.isOracle()) {
			sql = String.format("select coalesce(num_rows,0) from user_tables where table_name = '%s'", table);
		}else{
			sql = String.format("select coalesce(table_rows,0) from information_schema.tables where table_name = '%s'", table);
		}

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		try {
			// A query failure is logged and 0 is returned, so a caller cannot tell an empty table
			// from an error.
			return q.query(sql, ImprovedScalarHandler.longHandler);
		} catch (SQLException e) {
			log.error(String.format("Error when get count data of table %s, sql:%s." , table, sql ), e);
			return 0l;
		}
	}

	/**
	 * プロセスインスタンス情報をアップデートする
	 * @param pId プロセスインスタンス
	 * @param prcTitle プロセスインスタンスタイトル
	 * @return 更新結果件数
	 * @throws SQLException SQL例外発生
	 */
	public int updateProcessTitle(long pId, String prcTitle) throws SQLException {
		QueryRunner q = new DatabaseSessionQueryRunner();
		// Parameters bind in order, title first and then the instance id; the return value is the
		// number of rows updated, which is 0 when the id does not exist.
		String sql = "UPDATE TBL_WF_IPRC SET IPRC_TITLE=? WHERE IPRC_ID=?";
		return q.update(sql, prcTitle, pId);
	}
}
