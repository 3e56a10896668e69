/*
 * Lists workflow execution rows for a paged search. build assembles one SQL statement that joins
 * process instances, activity instances and both definition tables to either tbl_wf_iexec or a
 * derived table that also yields comment rows, and search runs it. That derived table comes from
 * generateCommentSql: it turns ASK comments and FINISHED ANSWER comments into rows with the iexec
 * column layout and type COMMENT, optionally joined by union all to the plain execution rows. On
 * Oracle the total count comes on the first result row and StartedExecutingRowHandler extracts it;
 * elsewhere rows are mapped inline and the total comes from a second found_rows() query.
 */
package jp.co.fenritia.hibiki.workflow.search;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StratedExecutingRowQueryFinder extends StartedActivityQueryFinder {

	private final Log log = LogFactory
			.getLog(StratedExecutingRowQueryFinder.class);

	/**
	 * Type codes set by withExecuteTypeCode; null or empty means no type filter, and then comment
	 * rows are included.
	 */
	private String[] executeTypeCodes;

	/**
	 * When set, limits both execution rows and comment rows to this account's id.
	 */
	private Account executor;

	/**
	 * The setters return this so calls can be chained, and they must run before search, since
	 * build reads these fields.
	 */
	public StartedActivityQueryFinder withActivityExecutor(Account executor) {
		this.executor = executor;
		return this;
	}

	public StartedActivityQueryFinder withExecuteTypeCode(String... typeCode) {
		executeTypeCodes = typeCode;
		return this;
	}

	@Override
	public ProcessQueryResult search(DatabaseSession db) throws SQLException {
		ProcessQueryBuilder builder = this.build();
		// Used as is on Oracle; on other databases only the result object from its
		// getInstanceQueryResult() is filled.
		StartedExecutingRowHandler handler = new StartedExecutingRowHandler("dummy",
				builder.extraRowFlag);
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		// On Oracle the handler reads the total from the first row and skips that row when
		// extraRowFlag is set.
		if (ProcessQueryUtils.isOracle()) {
			ProcessQueryResult queryResult = q.query(builder.getSql(),
					handler, builder.getBinds());
			return queryResult;
		} else {
			ProcessQueryResult queryResult = q.query(builder.getSql(),
					new ResultSetHandler<ProcessQueryResult>() {

						@Override
						public ProcessQueryResult handle(ResultSet rs)
								throws SQLException {
							// Every row is converted here; no row is set aside for the count.
							ProcessQueryResult qr = handler.getInstanceQueryResult();
							List<Object> iexecListResult = Lists.newArrayList();
							List<Long> iactvIdList = Lists.newArrayList();
							while (rs.next()) {
								iactvIdList.add(rs.getLong("iactv_id"));
								WfStartedExecutingRow iexec = convertToStartedExecutExecutingRow(rs);
								iexecListResult.add(iexec);
							}
							qr.objectListResult = iexecListResult;
							qr.idListResult = iactvIdList;
							return qr;
						}
					}, builder.getBinds());
			// found_rows() reports on the previous statement of the same connection, so it has to
			// run on this session right after the main query.
			queryResult.foundRows = q.query("select found_rows()", ImprovedScalarHandler.integerHandler);
			return queryResult;
		}
	}

	private ProcessQueryBuilder build() {
		List<Object> binds = Lists.newArrayList();
		StringBuilder baseSql = new StringBuilder();

		List<String> froms = Lists.newArrayList();
		froms.add("tbl_wf_iprc iprc");
		froms.add("tbl_wf_iactv iactv");
		froms.add("tbl_wf_def_actv actv");
		froms.add("tbl_wf_def_prc proc");

		//iexec表的字段
		List<String> iexecColumns = Lists.newArrayList();
		iexecColumns.add("iexec.iactv_id");
		iexecColumns.add("iexec.iexec_id");
		iexecColumns.add("iexec.iexec_exec_date");
		iexecColumns.add("iexec.iexec_type");
		iexecColumns.add("iexec.iexec_executor");
		iexecColumns.add("iexec.iexec_data");
		iexecColumns.add("iexec.iexec_rownum");
		iexecColumns.add("iexec.iexec_src_account");
		//select 字段
		//iexec表的字段属性
		List<String> columns = Lists.newArrayList();
		columns.add("iactv_id");
		columns.add("iexec_id");
		columns.add("iexec_exec_date");
		columns.add("iexec_type");
		columns.add("iexec_executor");
		columns.add("iexec_data");
		columns.add("iexec_rownum");
		columns.add("iexec_src_account");

		// searchByOnlyComment becomes true for any single code, but it only matters when
		// includeComment is also true, that is when the single code is COMMENT. Example: {COMMENT}
		// gives comment rows only, {X, COMMENT} gives both kinds filtered by type, and {X} reads
		// tbl_wf_iexec directly.
		boolean searchByOnlyComment = false;
		boolean includeComment = true;
		//如果查询参数的执行类型存在
		if (executeTypeCodes != null && executeTypeCodes.length > 0) {
			//将参数转换为列表
			List<String> codeList = Arrays.asList(executeTypeCodes);
			//如果执行类型只有一个，并且参数的值为COMMENT。读取icomment表
			searchByOnlyComment = codeList.size() == 1;
			//如果执行类型中存在 COMMENT，读取icomment表
			includeComment = codeList.contains("COMMENT");
		}

		//设置from表对应的字段属性
		if (includeComment) {
			// The subquery is generated before any WHERE bind is added, because its placeholders
			// come earlier in the SQL text and binds must follow placeholder order.
			froms.add(String.format("(%s) iexec", this.generateCommentSql(searchByOnlyComment, binds)));
		}else{
			froms.add("tbl_wf_iexec iexec");
		}

		//查询基本语句
		baseSql.append(String.format("select %s from %s", Joiner.on(",").join(iexecColumns), Joiner.on(",").join(froms)));
		// 1=1 lets every later condition begin with and.
		baseSql.append(" where 1=1 ");
		//等值查询
		baseSql.append(" and iprc.def_prc_id=proc.def_prc_id");
		baseSql.append(" and iprc.iprc_id=iactv.iprc_id");
		baseSql.append(" and iactv.iactv_id=iexec.iactv_id");
		baseSql.append(" and iactv.def_actv_id=actv.def_actv_id");

		//根据执行类型进行过滤查询
		if (executeTypeCodes != null && executeTypeCodes.length > 0) {
			// WhereinClipper builds the type condition from the codes and is handed binds; comment
			// rows have type COMMENT, so they pass only when COMMENT is among the codes.
			baseSql.append(" and ").append(
					WhereinClipper.singleton.makeSQL(Arrays.asList(executeTypeCodes),
							"iexec.iexec_type", binds));
		}

		//将执行者条件，添加到查询参数列表中
		if (this.executor != null) {
			baseSql.append(" and iexec.iexec_executor = ?");
			binds.add(executor.getId());
		}

		//ステータスのセットが非空なら
		if (CollectionUtils.isNotEmpty(this.activityStatus)) {
			//拼接处理状态列表的SQL
			baseSql.append(" and ").append(makeActivityStatusCondSql("iactv", this.activityStatus));
		}

		// The execution id breaks ties on the sorter key, so the row order, and with it paging by
		// offset and limit, stays the same between calls.
		String uniqueSortKey = "iexec.iexec_id";

		// Both keys take the same direction, e.g. key iexec.iexec_exec_date with a sortType
		// printing DESC gives order by iexec.iexec_exec_date DESC, iexec.iexec_id DESC.
		String orderBySql = String.format("%s order by %s %s, %s %s ", baseSql.toString(),
				this.sorter.key, this.sorter.sortType.toString(),
				uniqueSortKey, this.sorter.sortType.toString());

		// The bare names are the output names of the iexec.* columns in the inner select.
		ProcessQueryBuilder builder = new ProcessQueryBuilder(Joiner.on(",").join(columns),
				offset, limit);

		builder.build(orderBySql, binds);

		// Writes the SQL with its bind values filled in, only when trace logging is on.
		if (log.isTraceEnabled()) {
			log.trace(CABHelper.fillSql(builder.getSql(), binds));
		}

		return builder;
	}

	//根据参数生成相应的SQL 语句
	private String generateCommentSql(boolean searchByOnlyComment, List<Object> binds) {
		StringBuilder sql = new StringBuilder();
		//icomment表中的字段属性
		List<String> icommentColumns = Lists.newArrayList();
		// Every union branch lists the same eight outputs in the same order (id, activity, row
		// number, executor, date, source account, data, type), because union all matches columns
		// by position.
		icommentColumns.add("icomment.comment_id iexec_id");
		icommentColumns.add("icomment.iactv_id iactv_id");
		icommentColumns.add("icomment.iexec_rownum iexec_rownum");
		icommentColumns.add("icomment.icommenter iexec_executor");
		icommentColumns.add("icomment.icomment_date iexec_exec_date");
		// For an ASK comment the commenter is both the executor and the source account.
		icommentColumns.add("icomment.icommenter iexec_src_account");
		icommentColumns.add(String.format("'%s' iexec_data", "ASK"));
		icommentColumns.add(String.format("'%s' iexec_type", "COMMENT"));


		//icomment表的where中条件属性
		List<String> icommentWheres = Lists.newArrayList();
		// The literals are formatted into the SQL text rather than bound, so they add no entries
		// to binds.
		icommentWheres.add(String.format("icomment.icomment_type = '%s'", "ASK"));
		if (this.executor != null) {
			icommentWheres.add("icomment.icommenter=?");
			binds.add(this.executor.getId());
		}

		//select ...from .. where
		//icomment表的ASK为union的一种条件
		sql.append(String.format("select %s from %s icomment where %s",
				Joiner.on(",").join(icommentColumns),
				"tbl_wf_icomment",
				Joiner.on(" and ").join(icommentWheres)));

		//union all 关键字，可连接两条select语句。
		sql.append(" union all ");

		//icomment表中的字段属性
		List<String> commentersColumns = Lists.newArrayList();
		commentersColumns.add("icomment.comment_id iexec_id");
		commentersColumns.add("icomment.iactv_id iactv_id");
		commentersColumns.add("icomment.iexec_rownum iexec_rownum");
		commentersColumns.add("icomment.icommenter iexec_executor");
		commentersColumns.add("icomment.icomment_date iexec_exec_date");
		// For answers the source account is commenters.executor_mid from the row matched on
		// activity, row number and commenter.
		commentersColumns.add("commenters.executor_mid iexec_src_account");
		commentersColumns.add(String.format("'%s' iexec_data", "ANSWER"));
		commentersColumns.add(String.format("'%s' iexec_type", "COMMENT"));

		List<String> commentersWheres = Lists.newArrayList();
		commentersWheres.add("icomment.iactv_id=commenters.iactv_id");
		commentersWheres.add("icomment.iexec_rownum=commenters.exec_rownum");
		commentersWheres.add("icomment.icommenter=commenters.commenter_mid");
		// Only answers whose commenter entry is FINISHED are listed.
		commentersWheres.add(String.format("commenters.comment_status='%s'", "FINISHED"));
		commentersWheres.add(String.format("icomment.icomment_type='%s'", "ANSWER"));

		if (this.executor != null) {
			commentersWheres.add("icomment.icommenter=?");
			binds.add(this.executor.getId());
		}

		sql.append(String.format("select %s from %s icomment, %s commenters where %s",
				Joiner.on(",").join(commentersColumns),
				"tbl_wf_icomment",
				"tbl_wf_worklist_commenters",
				Joiner.on(" and ").join(commentersWheres)));
		List<String> iexecColumns = Lists.newArrayList();
		iexecColumns.add("iexec_id");
		iexecColumns.add("iactv_id");
		iexecColumns.add("iexec_rownum");
		iexecColumns.add("iexec_executor");
		iexecColumns.add("iexec_exec_date");
		iexecColumns.add("iexec_src_account");
		iexecColumns.add("iexec_data");
		iexecColumns.add("iexec_type");

		// With only COMMENT requested, the two comment branches form the whole derived table and
		// tbl_wf_iexec is not read.
		if (searchByOnlyComment) {
			return sql.toString();
		}

		List<String> unionAllWheres = Lists.newArrayList();
		// 1=1 keeps the where clause valid when no executor is set.
		unionAllWheres.add("1=1");
		if (this.executor != null) {
			unionAllWheres.add("iexec_executor=?");
			binds.add(this.executor.getId());
		}
		// Execution rows come first, followed by both comment branches.
		return String.format("select %s from tbl_wf_iexec where %s union all %s",
				Joiner.on(",").join(iexecColumns),
				Joiner.on(" and ").join(unionAllWheres),
				sql.toString());
	}

	private WfStartedExecutingRow convertToStartedExecutExecutingRow(ResultSet rs)
			throws SQLException {
		WfStartedExecutingRow row = new WfStartedExecutingRow();

		row.setId(rs.getLong("iexec_id"));
		row.setExecDate(rs.getString("iexec_exec_date"));
		row.setExecutor(rs.getInt("iexec_executor"));
		row.setData(rs.getString("iexec_data"));
		row.setRowNumber(rs.getInt("iexec_rownum"));
		// The value is read as a string first, so a NULL or empty source account leaves the field
		// unset instead of becoming 0 through getInt.
		if (StringUtils.isNotEmpty(rs.getString("iexec_src_account"))) {
			row.setSourceAccount(rs.getInt("iexec_src_account"));
		}
		row.setExecutingTypeCode(rs.getString("iexec_type"));

		return row;
	}

	/**
	 * Handles results whose first row carries the total count in a found_rows column.
	 */
	private class StartedExecutingRowHandler extends ProcessQueryHandler {

		public StartedExecutingRowHandler(String columNames, boolean extraRow) {
			super(columNames,extraRow);
		}

		@Override
		public ProcessQueryResult handle(ResultSet rs) throws SQLException {
			ProcessQueryResult queryResult = new ProcessQueryResult();
			List<Object> iexecListResult = Lists.newArrayList();
			List<Long> iactvIdList = Lists.newArrayList();
			int foundRows = 0;
			int index = 0;
			while (rs.next()) {
				// Only the first row is read for the count, and with extraRow it is not converted;
				// e.g. 4 rows with extraRow give foundRows from row 1 and 3 converted rows.
				if (index++ == 0) {
					foundRows = rs.getInt("found_rows");
					if (extraRow)
						continue;
				}
				iactvIdList.add(rs.getLong("iactv_id"));
				WfStartedExecutingRow iexec = convertToStartedExecutExecutingRow(rs);
				iexecListResult.add(iexec);
			}
			// With no rows, foundRows stays 0 and both lists are empty.
			queryResult.foundRows = foundRows;
			queryResult.objectListResult = iexecListResult;
			queryResult.idListResult = iactvIdList;
			return queryResult;
		}
	}
}
