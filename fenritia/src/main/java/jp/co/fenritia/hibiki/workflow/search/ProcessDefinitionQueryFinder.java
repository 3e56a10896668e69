/*
 * Finds process definitions by collecting filter settings through chained calls and turning them
 * into one positional-bind SQL query when search runs. build appends a where clause on
 * tbl_wf_def_prc under the alias proc, using the startable, admin-mode, draft, latest-exists and
 * permission helpers. It then wraps that clause in a query that selects def_prc_id with a sort_val
 * column and orders the rows. ProcessQueryBuilder receives offset and limit, and search runs the
 * result through ProcessQueryHandler in one query on Oracle, or elsewhere as an id list followed
 * by a found_rows() count.
 */
package jp.co.fenritia.hibiki.workflow.search;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each with* call only stores state; search() builds the SQL. Binds are positional, so every
 * clause must add its bind values in the same order as its placeholders.
 */
public class ProcessDefinitionQueryFinder {

	/**
	 * Logs failures looking up the viewer's superordinates, and the filled-in SQL at trace level.
	 */
	private static Log log = LogFactory.getLog(ProcessDefinitionQueryFinder.class);

	/**
	 * Null until the first withRevisionStatus call; null or empty adds no revision-status clause,
	 * and the same holds for openStatus.
	 */
	List<WfProcessDefinition.RevisionStatus> revisionStatus;
	List<WfProcessDefinition.OpenStatus> openStatus;

	public enum AccessMode {
		VIEWABLE, EDITABLE
	}

	/**
	 * Boxed so that null adds no admin-mode clause at all, while true and false pick between the
	 * two filters in buildAdminModeSql.
	 */
	private Boolean adminMode;

	/**
	 * Zero, the default, or a negative value adds no creator filter.
	 */
	private int regAccountId;
	/**
	 * Only TRUE adds the starter-role clause; null and false both leave it out.
	 */
	private Boolean startable;
	/**
	 * Offset and limit are handed unchanged to ProcessQueryBuilder in build.
	 */
	private int offset;
	private Integer limit;

	private Account viewer; // 閲覧者（nullの可能性をチェックして利用）

	private AccessMode accessMode;
	private TextSearchCondition titleSearchCondition;

	/**
	 * When null, sort_val is def_prc_id itself, so rows come in ascending id order.
	 */
	private QuerySorter sorter;

	// カンマ区切りのカテゴリID
	private String searchCategory;

	/**
	 * Returns void, so unlike the other with* calls it cannot be chained.
	 */
	public void withCategory(String searchCategory){
		this.searchCategory = searchCategory;
	}


	/**
	 * EXACT compares the title with equality; any other mode becomes a contains-style LIKE in
	 * build.
	 */
	public ProcessDefinitionQueryFinder withTitle(String title, MatchMode mode) {
		this.titleSearchCondition = new TextSearchCondition(title, mode);
		return this;
	}

	/**
	 * Only EDITABLE adds a filter, requiring an admin-role account; VIEWABLE and null add nothing.
	 */
	public ProcessDefinitionQueryFinder withAccessMode(AccessMode accessMode) {
		this.accessMode = accessMode;
		return this;
	}

	/**
	 * Repeated calls append to the list and never clear it. Duplicates are kept.
	 */
	public ProcessDefinitionQueryFinder withRevisionStatus(WfProcessDefinition.RevisionStatus ... status) {
		if (revisionStatus == null) {
			revisionStatus = Lists.newArrayList();
		}
		for (WfProcessDefinition.RevisionStatus s : status) {
			revisionStatus.add(s);
		}
		return this;
	}

	public ProcessDefinitionQueryFinder withOpenStatus(WfProcessDefinition.OpenStatus ... status) {
		if (openStatus == null) {
			openStatus = Lists.newArrayList();
		}
		for (WfProcessDefinition.OpenStatus s : status) {
			openStatus.add(s);
		}
		return this;
	}

	/*
	 * adminmode
	 */
	public ProcessDefinitionQueryFinder withAdminMode(boolean adminMode) {
		// Once called, adminMode is no longer null, so build always adds one of the two admin-mode
		// filters.
		this.adminMode = adminMode;
		return this;
	}


	public ProcessDefinitionQueryFinder withRegAccountId(int regAccountId) {
		this.regAccountId = regAccountId;
		return this;
	}

	public ProcessDefinitionQueryFinder withStartable(boolean startable) {
		this.startable = startable;
		return this;
	}

	public ProcessDefinitionQueryFinder withOffsetLimit(int offset, Integer limit) {
		this.offset = offset;
		this.limit = limit;
		return this;
	}

	public ProcessDefinitionQueryFinder withViewer(Account viewer) {
		this.viewer = viewer;
		return this;
	}

	public ProcessDefinitionQueryFinder orderBy(String key, HbkCriteria.SortType sortType) {
		// ソートキーはSQLに直接埋め込むため識別子のみ許可
		if (key != null && !key.matches("[A-Za-z0-9_]*")) {
			// Example: "prc_title" passes, while "prc_title desc" is rejected for its space. A
			// null key skips the check.
			throw new IllegalArgumentException("Invalid sort key: " + key);
		}
		this.sorter = new QuerySorter(key, sortType);
		return this;
	}

	public ProcessQueryResult search(DatabaseSession db) throws SQLException {
		ProcessQueryBuilder builder = build();
		// The handler is keyed on def_prc_id and given the builder's extraRowFlag.
		ProcessQueryHandler handler = new ProcessQueryHandler("def_prc_id", builder.extraRowFlag);
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// On Oracle the handler reads the full result. Otherwise ids are read first, then the row
		// count.
		if (ProcessQueryUtils.isOracle()) {
			ProcessQueryResult queryResult = q.query(builder.getSql(), handler,
					builder.getBinds());
			return queryResult;

		}else{
			// Here the handler only supplies the result object; the ids and row count are filled
			// in below.
			ProcessQueryResult queryResult = handler.getInstanceQueryResult();
			@SuppressWarnings("unchecked")
			List<Long> findIds = (List<Long>) q.query(builder.getSql(),
					(ResultSetHandler)ImprovedScalarListHandler.longListHandler, builder.getBinds());
			queryResult.idListResult = findIds;

			// found_rows() reports on the previous statement in the same session, so it must run
			// directly after the id query.
			Integer result = (Integer) q.query("select found_rows()",
					(ResultSetHandler) ImprovedScalarHandler.integerHandler);
			queryResult.foundRows = result;
			return queryResult;
		}
	}


	/**
	 * Each comma-separated element goes through Long.valueOf. A blank or non-numeric element
	 * throws NumberFormatException.
	 */
	private List<Long> getSearchCategoryIds(String s) {
		// Example: "3,7" yields [3, 7], and the trailing comma in "3," is dropped by split, giving
		// [3].
		List<Long> r = Lists.newArrayList();
		for (String id : s.split(",")) {
			r.add(Long.valueOf(id));
		}
		return r;
	}


    private ProcessQueryBuilder build() {
        // Clauses are appended in a fixed order and each adds its binds as it goes. Reordering the
        // appends misaligns binds with placeholders.
        List<Object> binds = Lists.newArrayList();
        List<Object> selectFlds = Lists.newArrayList();
        // def_prc_id is always the first select column; sort-related columns are added after the
        // where clause is built.
        selectFlds.add("proc.def_prc_id");
        StringBuilder baseSql = new StringBuilder();

        // prc_noが負のプロセス定義を除外する
        baseSql.append("proc.prc_no >= 0");

        // 自分と先祖
        AccountList superIncludeMe = new AccountList();
        // With no viewer this list stays empty, and the startable, editable and permission clauses
        // then drop the account.mid restriction.
        if (viewer != null) {
            try {
                superIncludeMe.addAll(viewer.getSuperordinateAccountList(0));
            } catch (Exception e) {
                // On failure the viewer alone is still used.
                log.error("Error while getSuperordinateAccountList", e);
            }
            // The viewer is appended after its superordinates, and is kept even when the lookup
            // above failed.
            superIncludeMe.add(viewer);
        }

        // startable
        if (BooleanUtils.isTrue(startable)) {
            // Runs before the admin-mode clause, so its account-id binds precede the admin-mode
            // binds, matching the text order.
            baseSql.append(buildStartableSql(superIncludeMe, binds));
        }

        // adminmode
        baseSql.append(buildAdminModeSql(superIncludeMe, binds));

        // Enum values are turned into their toString text before WhereinClipper builds the IN
        // clause and adds their binds.
        if (CollectionUtils.isNotEmpty(revisionStatus)) {
            List<String> status = Lists.newArrayList();
            CollectionUtils.collect(revisionStatus, new Transformer() {
                @Override
                public Object transform(Object o) {
                    return ((WfProcessDefinition.RevisionStatus) o).toString();
                }
            }, status);
            baseSql.append(" and ").append(WhereinClipper.singleton.makeSQL(status, "proc.prc_rev_status", binds));
        }
        if (CollectionUtils.isNotEmpty(openStatus)) {
            List<String> status = Lists.newArrayList();
            CollectionUtils.collect(openStatus, new Transformer() {
                @Override
                public Object transform(Object o) {
                    return ((WfProcessDefinition.OpenStatus) o).toString();
                }
            }, status);
            baseSql.append(" and ").append(WhereinClipper.singleton.makeSQL(status, "proc.prc_open_status", binds));
        }

        // 編集者
        if (accessMode == AccessMode.EDITABLE) {
            // The role id is written into the SQL as a number, not bound, so only the account-id
            // list adds binds here.
            baseSql.append(" and exists (select 'x' from tbl_wf_def_prc_to_accounts account")
                    .append(String.format(" where proc.account_set_id = account.account_set_id and account.role_type=%d",
                    ProcessDefinitionRole.ADMIN.getId()));
            if (!superIncludeMe.getIdList().isEmpty()) {
                baseSql.append(" and" + WhereinClipper.singleton.makeSQL(superIncludeMe.getIdList(), "account.mid", binds));
            }
            baseSql.append(")");
        }

        // 作成者
        if (regAccountId > 0) {
            // Creator filter; the id is bound right after the binds of every earlier clause.
            baseSql.append(" and proc.reg_mid = ?");
            binds.add(regAccountId);
        }

        // カテゴリ
        if (searchCategory != null && searchCategory.length() > 0) {


            // Keeps a definition if any of its category links matches one of the listed ids;
            // getSearchCategoryIds throws on a non-numeric id before any SQL runs.
            baseSql.append(

					" and exists (select " + "'x' from tbl_wf_category_link link where proc.DEF_PRC_ID=link.DEF_PRC_ID and ");

			baseSql.append(WhereinClipper.singleton.makeSQL(getSearchCategoryIds(searchCategory), "category_id", binds));

			baseSql.append(")");

		}

		// Title
		if (this.titleSearchCondition != null && StringUtils.isNotEmpty(this.titleSearchCondition.keyword)) {
			switch (this.titleSearchCondition.mode) {
			case EXACT:
				// Exact match binds the keyword without escaping, since no LIKE pattern is used.
				baseSql.append(" and proc.prc_title = ?");
				binds.add(this.titleSearchCondition.keyword);
				break;
			default:
				// The pattern declares '$' as the escape character, so wildcards in the keyword
				// must be escaped with '$'. Example: "ab" becomes "%ab%", a contains-match.
				baseSql.append(" and proc.prc_title like ? escape '$'");

				final StringBuilder value = new StringBuilder();
				value.append('%');
				value.append(SqlUtil.escapeSqlConditionalString(titleSearchCondition.keyword));
				value.append('%');

				binds.add(value.toString());

				break;
			}
		}

		// Join conditions for the sort cache; only the account-column branch fills it.
		List<String> ons = Lists.newArrayList();
		StringBuilder sortSql = new StringBuilder();
		/*
		 * sortable
		 */
		boolean needJoinForSort = false;
		if (this.sorter != null) {
			// Branch choice by key: prc_memo, then any other key except reg_mid and upd_mid as a
			// direct column, and those two via the account sort cache.
			if (StringUtils.equals("prc_memo", this.sorter.key)) {
				// null_sort_val is 0 for null or empty memos. Ordering it desc puts filled memos
				// first, whatever the sort direction.
				selectFlds.add("prc_memo as sort_val, case when prc_memo is null then 0 when prc_memo = '' then 0 else 1 end as null_sort_val");


			}else if(!StringUtils.equals("reg_mid", this.sorter.key) && !StringUtils.equals("upd_mid", this.sorter.key)){
				//reg_mid upd_mid以外の場合
				selectFlds.add(String.format("proc.%s as sort_val", this.sorter.key));
			}else{

				// Sorting on account columns joins the sort cache and takes min(sort_level) per
				// definition. The left join keeps definitions with no cache row, with a null
				// sort_val.
				needJoinForSort = true;
				List<String> flds = Lists.newArrayList();
				// The cache query below reads, for reg_mid: select def_prc_id, min(sort_level)
				// sort_val from tbl_wf_def_prc t left join SYN_HBK_ACCOUNT_SORT_CACHE c on
				// reg_mid=c.mid group by def_prc_id.
				flds.add("def_prc_id");
				flds.add("min(sort_level) sort_val");
				// Example: key reg_mid gives the condition reg_mid=c.mid.
				ons.add(String.format("%s=c.mid", this.sorter.key));

				// join column
				sortSql.append(
				    String.format("select %s from %s t left join %s c on %s group by def_prc_id",
				    Joiner.on(", ").join(flds),
				    "tbl_wf_def_prc",
				    "SYN_HBK_ACCOUNT_SORT_CACHE",
				    Joiner.on(" and ").join(ons))

				);

			}
		} else {
			// With no sorter, sortTypeSql below is empty, so sort_val uses the database default
			// ascending order.
			selectFlds.add(String.format("proc.%s as sort_val", "def_prc_id"));
		}

		// Queries refer to the main table by the alias proc, and every correlated subquery depends
		// on that alias.
		final String COLUMN_ID = "def_prc_id";

		// Set in each branch below; it becomes the full query handed to ProcessQueryBuilder.
		String orderBySql = null;
		// Example with no filters or sorter: select proc.def_prc_id,proc.def_prc_id as sort_val
		// from tbl_wf_def_prc proc where proc.prc_no >= 0.
		String selectSql = String.format(

			"select %s from %s proc where %s",
			Joiner.on(",").join(selectFlds),
			"tbl_wf_def_prc",
			baseSql.toString());


		if(needJoinForSort){
			// The filtered ids are joined to the per-definition cache values, so only rows passing
			// the where clause keep their sort_val.
			String joinSql = String.format("select b.%s, s.sort_val sort_val from (%s) b join (%s) s on b.%s=s.%s",
					COLUMN_ID, selectSql, sortSql.toString(), COLUMN_ID, COLUMN_ID);

			// def_prc_id desc breaks ties, so the order is deterministic and offset and limit
			// pages do not overlap.
			orderBySql = String.format("select * from (%s) dummy order by sort_val %s, %s desc", joinSql, this.sorter.sortType.toString(), COLUMN_ID);
		}else{

			// ソート指定がない場合は既定の並び順
			String sortTypeSql = this.sorter != null ? this.sorter.sortType.toString() : "";
			if(this.sorter != null && StringUtils.equals("prc_memo", this.sorter.key)){
				// The outer select returns only def_prc_id and sort_val, so null_sort_val is used
				// for ordering but not returned.
				orderBySql = String.format("select b.%s, b.sort_val from (%s) b order by null_sort_val desc, sort_val %s, %s desc", COLUMN_ID, selectSql, sortTypeSql, COLUMN_ID);
			}else{
				// With no sorter sortTypeSql is empty, giving order by sort_val , def_prc_id desc.
				orderBySql = String.format("select b.%s, b.sort_val from (%s) b order by sort_val %s, %s desc", COLUMN_ID, selectSql, sortTypeSql, COLUMN_ID);
			}

		}

        ProcessQueryBuilder builder = new ProcessQueryBuilder(COLUMN_ID, offset, limit);
        // binds must already hold every value in placeholder order, since no more are added after
        // this.
        builder.build(orderBySql, binds);

        if (log.isTraceEnabled()) {
            // fillSql fills the binds into the SQL text only for this trace output.
            log.trace(CABHelper.fillSql(builder.getSql(), binds));
        }
        return builder;
    }


	/*
	 * adminmodeなフィルタ
	 */
	private String buildAdminModeSql(AccountList superIncludeMe, List<Object> binds) {
		// false: drafts with no LATEST and LATEST revisions, both limited to the viewer's
		// permission. true: every draft with no LATEST and every LATEST.
		if (adminMode != null) {

			StringBuilder sql = new StringBuilder();

			// 非adminmodeの通常ユーザー
			if (!adminMode) {

				// Draft binds are added before the LATEST bind below, matching where each piece
				// lands in the text.
				String sqlDraft = generateDraftSql(false, superIncludeMe, binds);

				// LATESTかつ権限あり
				StringBuilder sqlLatest = new StringBuilder();
				sqlLatest.append(" (prc_rev_status = ?");
				binds.add(WfProcessDefinition.RevisionStatus.LATEST.toString());
				// The permission subquery adds its account-id binds after the LATEST bind, in text
				// order.
				sqlLatest.append(" and (" + generateAuthSql(superIncludeMe, binds));
				sqlLatest.append("))");

				sql.append(" and (");
				sql.append(sqlDraft).append(" or ").append(sqlLatest);
				sql.append(" )");

			} else {
				// adminmode

				// LATESTが存在しないDRAFT
				String sqlDraft = generateDraftSql(true, superIncludeMe, binds);

				// 全てのLATESTを取得
				StringBuilder sqlLatest = new StringBuilder();
				// In admin mode every LATEST revision is kept with no permission check.
				sqlLatest.append(" (prc_rev_status = ? ");
				binds.add(WfProcessDefinition.RevisionStatus.LATEST.toString());
				sqlLatest.append(")");

				sql.append(" and (");
				sql.append(sqlDraft).append(" or ").append(sqlLatest);
				sql.append(" )");

			}

			return sql.toString();

		}
		// Null adminMode adds no clause and no binds.
		return "";
	}

	// DRAFTのみの条件文を作成
	private String generateDraftSql(boolean addminMode, AccountList superIncludeMe, List<Object> binds) {

		// LATESTがないDRAFT全て
		if (addminMode) {
			StringBuilder sqlDraft = new StringBuilder();
			// The DRAFT bind comes before the LATEST bind added by generateLatestExistSql,
			// matching the text.
			sqlDraft.append(" (prc_rev_status = ?");
			binds.add(WfProcessDefinition.RevisionStatus.DRAFT.toString());

			String sqlLatestExist = generateLatestExistSql(binds);
			sqlDraft.append(" and ( not ").append(sqlLatestExist);
			sqlDraft.append("))");

			return sqlDraft.toString();
		}

		// LATESTがなく権限があるDRAFTのみ
		StringBuilder sqlDraft = new StringBuilder();
		sqlDraft.append(" (prc_rev_status = ? ");
		binds.add(WfProcessDefinition.RevisionStatus.DRAFT.toString());

		String sqlLatestExist = generateLatestExistSql(binds);
		// Called after generateLatestExistSql so the binds run DRAFT, LATEST, then account ids, as
		// in the appended text.
		StringBuilder sqlAuth = generateAuthSql(superIncludeMe, binds);

		sqlDraft.append(" and ( not ").append(sqlLatestExist)
				.append(" and ").append(sqlAuth); // 権限あり
		sqlDraft.append("))");

		return sqlDraft.toString();
	}

	// LATEST存在チェック
	private String generateLatestExistSql(List<Object> binds) {
		StringBuilder sqlLatestExist = new StringBuilder();
		// Matches any row of the same prc_no that is LATEST, so with the not placed before it a
		// DRAFT row drops out once any revision of its process is LATEST.
		sqlLatestExist.append("  exists (")
						.append(" select 'x' from tbl_wf_def_prc p2")
						.append(" where proc.prc_no = p2.prc_no and p2.prc_rev_status = ?) ");
		binds.add(WfProcessDefinition.RevisionStatus.LATEST.toString());
		return sqlLatestExist.toString();
	}

	// 閲覧・管理・インスタンス管理のいずれかの権限の存在チェック
	private StringBuilder generateAuthSql(AccountList superIncludeMe, List<Object> binds) {
		StringBuilder sqlAuth = new StringBuilder();
		sqlAuth.append(" exists (")
				.append("select 'x' from tbl_wf_def_prc_to_accounts account")
				.append(" where proc.account_set_id=account.account_set_id");
		// Any of the viewer, admin or instance-admin roles grants access; the ids are literals, so
		// no binds.
		sqlAuth.append(String.format(" and account.role_type in(%d, %d, %d)",
					ProcessDefinitionRole.VIEWER.getId(),
					ProcessDefinitionRole.ADMIN.getId(),
					ProcessDefinitionRole.INSTANCE_ADMIN.getId()));
		// With an empty account list, any account holding one of these roles satisfies the check.
		if (!superIncludeMe.getIdList().isEmpty()) {
			sqlAuth.append(" and " + WhereinClipper.singleton.makeSQL(superIncludeMe.getIdList(), "account.mid", binds));
		}
		sqlAuth.append("  )");

		return sqlAuth;
	}

	/*
	 * startableなフィルタ
	 */
	private String buildStartableSql(AccountList superIncludeMe, List<Object> binds) {
		StringBuilder sql = new StringBuilder();
		sql.append(" and exists (select 'x' from tbl_wf_def_prc_to_accounts account")
				.append(String.format(" where proc.account_set_id=account.account_set_id and account.role_type=%d",
				        ProcessDefinitionRole.STARTER.getId()));
		// Same rule: with no viewer, any starter-role account on the definition is enough.
		if (!superIncludeMe.isEmpty()) {
			sql.append(" and " + WhereinClipper.singleton.makeSQL(superIncludeMe.getIdList(), "account.mid", binds));
		}
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Holds the keyword and match mode from withTitle until build reads them.
	 */
	private class TextSearchCondition {
		TextSearchCondition(String obj, MatchMode mode) {
			this.keyword = obj;
			this.mode = mode;
		}

		String keyword;
		MatchMode mode;
	}

	/**
	 * Holds the sort key, checked in orderBy, and its direction for build.
	 */
	private class QuerySorter {

		QuerySorter(String key, HbkCriteria.SortType type) {
			this.key = key;
			this.sortType = type;
		}

		String key;
		HbkCriteria.SortType sortType;

	}

}
