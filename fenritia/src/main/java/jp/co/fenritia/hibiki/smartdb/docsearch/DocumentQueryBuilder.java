/*
 * Builds the SQL for a sorted, paged document search from a query condition and a list of sorters.
 * The condition's WHERE SQL, or the bare record or document table when the condition matches
 * everything, is wrapped in several layers: sorter joins, then ORDER BY, then a row-count select,
 * then offset and limit. The Oracle row count uses count(*) over() and rownum; other databases use
 * sql_calc_found_rows and LIMIT. One shared binds list collects placeholders in the order they
 * appear in the final SQL. Every layer's SQL and binds are returned together in a ResultKeeper.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.insuite.common.account.insuite.AliceDAO;

import org.apache.commons.collections.CollectionUtils;

public class DocumentQueryBuilder {

	/**
	 * Pairs the final SQL with a flag. The flag is true only when the Oracle paging query also
	 * selects row 1 along with the requested page.
	 */
	private static class SqlWithExtraRowFlag {
		String sql;
		boolean extraRow;

		public SqlWithExtraRowFlag(final String sql, final boolean extraRow) {
			this.sql = sql;
			this.extraRow = extraRow;
		}
	}

	/**
	 * Binds fill in this order: the condition's binds, then the sorters' join binds, then the
	 * paging binds, matching the order of the placeholders. An always-false condition returns an
	 * empty ResultKeeper before any SQL is built.
	 */
	public ResultKeeper build(final DocumentQueryContext ctx, final DocumentQueryCondition condition, final List<DocumentQuerySorter> sorters,
			final int offset, final Integer limit) throws Exception {
		final List<Object> binds = Lists.newArrayList();

		// Sorters are finalized first because both the condition and the join builders read them.
		if (CollectionUtils.isNotEmpty(sorters)) {
			DocumentQuerySorter.finalizeSorters(ctx, sorters);
		}

		// 該当レコード一覧を取得する。
		final SqlResult r = condition.buildSql(binds, sorters);
		if (r.isFalse()) {
			return new ResultKeeper(false);
		}
		// An always-true condition leaves whereSql null, so each later builder falls back to the
		// base table filtered by del_flag.
		String whereSql = r.isTrue() ? null : r.sql;
		// Holds only the condition's binds, copied before the join and paging builders add more to
		// binds.
		final List<Object> whereBinds = Lists.newArrayList();
		if (whereSql != null) {
			whereBinds.addAll(binds);
		}

		String orderSql = null;
		String joinSql = null;
		if (CollectionUtils.isNotEmpty(sorters)) {
			// The join SQL wraps whereSql, and the order SQL then wraps the join SQL.
			joinSql = buildLeftJoinSql(ctx, whereSql, sorters, binds);
			orderSql = buildOrderBySql(ctx, joinSql, sorters);
		}

		final String countSql;
		final SqlWithExtraRowFlag sqlEx;
		// With sorters, counting and paging run over the ordered SQL; without them, over whereSql,
		// which may be null.
		if (ctx.isOracle()) {
			countSql = buildCountOverSql(ctx, CollectionUtils.isNotEmpty(sorters) ? orderSql : whereSql, offset, limit);
			sqlEx = buildPageSql(countSql, binds, offset, limit);
		} else {
			countSql = buildCalcFoundRowsSql(ctx, CollectionUtils.isNotEmpty(sorters) ? orderSql : whereSql);
			sqlEx = buildOffsetLimitSql(countSql, offset, limit);
		}
		// 件数取得の時、WhereSQL構築がなくでもsorter絞り込み後の結果で取得。
		if (offset == 0 && limit == null && whereSql == null) {
			whereSql = buildLeftJoinSql(ctx, null, null, whereBinds);
		}

		final ResultKeeper keep = new ResultKeeper();
		keep.sql = sqlEx.sql;
		// Taken after paging, so it includes any rnum binds added by buildPageSql.
		keep.binds = binds.toArray();
		keep.extraRow = sqlEx.extraRow;
		keep.whereSql = whereSql;
		keep.whereBinds = whereBinds;
		keep.joinSql = joinSql;
		keep.orderSql = orderSql;
		keep.countSql = countSql;
		return keep;
	}

	private String buildLeftJoinSql(final DocumentQueryContext ctx, final String baseSql, final List<DocumentQuerySorter> sorters,
			final List<Object> binds) {
		if (ctx.isHybrid()) {
			return buildHybridLeftJoinSql(ctx, baseSql, sorters, binds);
		}
		return buildTigerLeftJoinSql(ctx, baseSql, sorters, binds);
	}

	/**
	 * Joins each sorter's subquery to the record-based base and selects its sort columns. The
	 * outer alias is "w" when wrapping condition SQL and "r" when the base is built here.
	 * Record-ID sorters are skipped because buildOrderBySql orders them by record_id directly.
	 * Basic-info sorters join on sort_val<n>_key = val; item sorters join on record_id under alias
	 * s<ordinal>.
	 */
	private String buildTigerLeftJoinSql(final DocumentQueryContext ctx, final String baseSql, final List<DocumentQuerySorter> sorters,
			final List<Object> binds) {
		final List<String> joins = Lists.newArrayList();
		final List<String> sortFieldAlias = Lists.newArrayList();

		boolean firstEachrank = false;
		final String firstAlias = (baseSql != null) ? "w" : "r";
		if (CollectionUtils.isNotEmpty(sorters)) {
			for (final DocumentQuerySorter sorter : sorters) {
				if (sorter.basicInfoKey == BasicInfo.RECORD_ID) {
					continue;
				} else if (sorter.isBasicInfo()) {
					sortFieldAlias.addAll(sorter.getRecordOuterMostSorterAliases(ctx, firstAlias));
					final String tobeJoined = sorter.buildRecordSortSql(ctx, binds);
					if (tobeJoined != null) {
						final String alias = "s" + sorter.ordinal;
						final String joinClause = String.format(" left join (%s) %s on %s.sort_val%d_key = %s.val",
								tobeJoined, alias, firstAlias, sorter.ordinal, alias);
						joins.add(joinClause);
					}
					continue;
				}

				boolean eachrank = false;
				final String alias = "s" + sorter.ordinal;
				// The plain sort_val column is left out only for a lock sorter when the context
				// has doc unlock authorization.
				if (sorter.isLock() == false || ctx.isDocUnlockAuthorized() == false) {
					sortFieldAlias.add(String.format("%s.sort_val sort_val%d", alias, sorter.ordinal));
				}
				final ItemTypes itemType = sorter.getItemType(ctx);
				// Multi-value CheckBox and AccountList sorting adds the m1 and m2 columns only on
				// Oracle. The first sorter over a base built here is filtered by a final WHERE;
				// any other sorter gets the eachrank test in its join condition.
				if (ctx.useMultiSort && (itemType == ItemTypes.CheckBox || itemType == ItemTypes.AccountList)) {
					if (ctx.isOracle()) {
						sortFieldAlias.add(String.format("%s.sort_val_m1 sort_val%d_m1", alias, sorter.ordinal));
						sortFieldAlias.add(String.format("%s.sort_val_m2 sort_val%d_m2", alias, sorter.ordinal));
						if (sorter.ordinal == 1 && baseSql == null) {
							firstEachrank = true;
						} else {
							eachrank = true;
						}
					}
				} else if (sorter.isLock()) {
					sortFieldAlias.add(String.format("%s.sort_val_l1 sort_val%d_l1", alias, sorter.ordinal));
					sortFieldAlias.add(String.format("%s.sort_val_l2 sort_val%d_l2", alias, sorter.ordinal));
				}

				String joinClause;
				// An inner join on the first sorter drops records that have no row in that
				// sorter's subquery.
				if (sorter.ordinal == 1 && ctx.useInnerJoin) {
					joinClause = String.format(" join (%s) %s on %s.record_id = %s.record_id", sorter.buildSql(ctx, binds), alias,
							firstAlias, alias);
				} else {
					joinClause = String.format(" left join (%s) %s on %s.record_id = %s.record_id", sorter.buildSql(ctx, binds),
							alias, firstAlias, alias);
				}
				// eachrankを補足 ("select distinct user_id" from permission where eachrank=1 )
				if (eachrank) {
					joinClause = joinClause.concat(String.format(" and %s.eachrank=1", alias));
				}
				joins.add(joinClause);
			}
		}

		String baseSqlNew = baseSql;
		// The base selects record_id plus the fields each basic-info sorter needs. del_flag is 1
		// for DELETED and 0 for any other state.
		if (baseSqlNew == null) {
			// 初期baseに、leftjoinに必要のsort情報を補足する。
			final List<String> selects = Lists.newArrayList("record_id");
			if (CollectionUtils.isNotEmpty(sorters)) {
				for (final DocumentQuerySorter sorter : sorters) {
					if (sorter.isBasicInfo() && sorter.basicInfoKey != BasicInfo.RECORD_ID) {
						selects.addAll(sorter.getRecordInnerMostSelectedFields(ctx, binds));
					}
				}
			}
			baseSqlNew = String.format("select %s from %s where del_flag=%d", Joiner.on(", ").join(selects), ctx.getRecordTable(),
					ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0);
		}
		// record_id is inserted at the front so it is always the first select column.
		sortFieldAlias.add(0, String.format("%s.record_id", firstAlias));
		final StringBuilder sb = new StringBuilder(String.format("select distinct %s from (%s) %s", Joiner.on(", ").join(sortFieldAlias),
				baseSqlNew, firstAlias));
		for (final String join : joins) {
			sb.append(join);
		}
		// Keeps rows whose s1.eachrank is 1. Under a left join it also keeps records with no s1
		// match, whose eachrank is null.
		if (firstEachrank) {
			sb.append(" where s1.eachrank=1");
			if (!ctx.useInnerJoin) {
				sb.append(" or s1.eachrank is null");
			}
		}
		return sb.toString();
	}

	/**
	 * Same layout as the record-based version, but the base is the document table under alias "h".
	 * Hybrid sorters join on sort_val<n>_key = val. They use an inner join only for ordinal 1 with
	 * useInnerJoin and a direct sorter, and add the eachrank test only when a combination table
	 * exists for the item.
	 */
	private String buildHybridLeftJoinSql(final DocumentQueryContext ctx, final String baseSql, final List<DocumentQuerySorter> sorters,
			final List<Object> binds) {
		final List<String> joins = Lists.newArrayList();
		final List<String> sortFieldAlias = Lists.newArrayList();

		boolean firstEachrank = false;
		final String firstAlias = (baseSql != null) ? "w" : "h";
		if (CollectionUtils.isNotEmpty(sorters)) {
			for (final DocumentQuerySorter sorter : sorters) {
				if (sorter.basicInfoKey == BasicInfo.RECORD_ID) {
					continue;
				}
				if (sorter.hybrid) {
					sortFieldAlias.addAll(sorter.getHybridOuterMostSorterAliases(ctx, firstAlias));

					boolean eachrank = false;
					final ItemTypes itemType = ctx.getItemType(sorter.itemId);
					if (ctx.useMultiSort && (itemType == ItemTypes.CheckBox || itemType == ItemTypes.AccountList)
							&& ctx.getCombinationTableName(sorter.itemId) != null) {
						eachrank = true;
					}
					final String method = sorter.ordinal == 1 && ctx.useInnerJoin && sorter.isDirectSorter(ctx) ? "join"
							: "left join";
					final String tobeJoined = sorter.buildHybridSortSql(ctx, binds);
					if (tobeJoined != null) {
						final String alias = "s" + sorter.ordinal;
						String joinClause = String.format(" %s (%s) %s on %s.sort_val%d_key = %s.val", method, tobeJoined, alias,
								firstAlias, sorter.ordinal, alias);
						// eachrankを補足 ("select distinct user_id" from permission where eachrank=1 )
						if (eachrank) {
							joinClause = joinClause.concat(String.format(" and %s.eachrank=1", alias));
						}
						joins.add(joinClause);
					}

					continue;
				}

				boolean eachrank = false;
				final String alias = "s" + sorter.ordinal;
				if (sorter.isLock() == false || ctx.isDocUnlockAuthorized() == false) {
					sortFieldAlias.add(String.format("%s.sort_val sort_val%d", alias, sorter.ordinal));
				}
				final ItemTypes itemType = ctx.getItemType(sorter.itemId);
				// Unlike the record-based version, the m1 and m2 columns are added whatever the
				// database.
				if (ctx.useMultiSort && (itemType == ItemTypes.CheckBox || itemType == ItemTypes.AccountList)) {
					sortFieldAlias.add(String.format("%s.sort_val_m1 sort_val%d_m1", alias, sorter.ordinal));
					sortFieldAlias.add(String.format("%s.sort_val_m2 sort_val%d_m2", alias, sorter.ordinal));
					if (sorter.ordinal == 1 && baseSql == null) {
						firstEachrank = true;
					} else {
						eachrank = true;
					}
				} else if (sorter.isLock()) {
					sortFieldAlias.add(String.format("%s.sort_val_l1 sort_val%d_l1", alias, sorter.ordinal));
					sortFieldAlias.add(String.format("%s.sort_val_l2 sort_val%d_l2", alias, sorter.ordinal));
				}

				String joinClause;
				if (sorter.ordinal == 1 && ctx.useInnerJoin) {
					joinClause = String.format(" join (%s) %s on %s.record_id = %s.record_id", sorter.buildSql(ctx, binds), alias,
							firstAlias, alias);
				} else {
					joinClause = String.format(" left join (%s) %s on %s.record_id = %s.record_id", sorter.buildSql(ctx, binds),
							alias, firstAlias, alias);
				}
				// eachrankを補足 ("select distinct user_id" from permission where eachrank=1 )
				if (eachrank) {
					joinClause = joinClause.concat(String.format(" and %s.eachrank=1", alias));
				}
				joins.add(joinClause);
			}
		}

		String baseSqlNew = baseSql;
		if (baseSqlNew == null) {
			// 初期baseに、leftjoinに必要のsort情報を補足する。
			final List<String> selects = Lists.newArrayList("record_id");
			if (CollectionUtils.isNotEmpty(sorters)) {
				for (final DocumentQuerySorter sorter : sorters) {
					if (sorter.hybrid) {
						selects.addAll(sorter.getHybridInnerMostSelectedFields(ctx, binds));
					}
				}
			}
			baseSqlNew = String.format("select %s from %s where del_flag=%d", Joiner.on(", ").join(selects), ctx.getDocTable(),
					ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0);
		}
		sortFieldAlias.add(0, String.format("%s.record_id", firstAlias));
		final StringBuilder sb = new StringBuilder(String.format("select distinct %s from (%s) %s", Joiner.on(", ").join(sortFieldAlias),
				baseSqlNew, firstAlias));
		for (final String join : joins) {
			sb.append(join);
		}
		if (firstEachrank) {
			sb.append(" where s1.eachrank=1");
			if (!ctx.useInnerJoin) {
				sb.append(" or s1.eachrank is null");
			}
		}
		return sb.toString();
	}

	/**
	 * When a record-ID sorter is the only sorter, "order by record_id" is appended to baseSql
	 * without wrapping. Otherwise baseSql is wrapped in "select * from (...)" and each sorter's
	 * clauses are joined in list order.
	 */
	private String buildOrderBySql(final DocumentQueryContext ctx, final String baseSql, final List<DocumentQuerySorter> sorters) {
		final ArrayList<String> orders = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(sorters)) {
			for (final DocumentQuerySorter sorter : sorters) {
				if (sorter.basicInfoKey == BasicInfo.RECORD_ID) {
					orders.add(sorter.descending ? "record_id desc" : "record_id");
					if (sorters.size() == 1) {
						return String.format("%s order by %s", baseSql, orders.get(0));
					}
					continue;
				}
				orders.addAll(sorter.buildOrderByClause(ctx));
			}
		}

		final StringBuilder sb = new StringBuilder(String.format("select * from (%s)", baseSql));
		// MySQL requires an alias on a derived table.
		if (ctx.isMySQL()) {
			sb.append(" dummy");
		}
		sb.append(" order by ");
		Joiner.on(", ").appendTo(sb, orders);
		// MySQL/MariaDB drop the order of a derived table that has no limit, and this one is wrapped.
		if (ctx.isMySQL()) {
			sb.append(" limit 18446744073709551615");
		}
		return sb.toString();
	}

	/**
	 * count(*) over() puts the total matching row count on every row, so one query returns both
	 * rows and total. rnum numbers rows in the inner order and is added only when paging follows.
	 * A null baseSql counts the record table filtered by del_flag.
	 */
	private String buildCountOverSql(final DocumentQueryContext ctx, final String baseSql, final int offset, final Integer limit) {
		final String countSql;
		if (offset == 0 && limit == null) {
			if (baseSql != null) {
				countSql = String.format("select record_id, count(*) over() found_rows from (%s)", baseSql);
			} else {
				countSql = String.format("select record_id, count(*) over() found_rows from %s where del_flag=%d", ctx.getRecordTable(),
						ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0);
			}
		} else {
			if (baseSql != null) {
				countSql = String.format("select record_id, count(*) over() found_rows, rownum rnum from (%s)", baseSql);
			} else {
				countSql = String.format("select record_id, count(*) over() found_rows, rownum rnum from %s where del_flag=%d",
						ctx.getRecordTable(), ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0);
			}
		}
		return countSql;
	}

	/**
	 * sql_calc_found_rows lets MySQL report the total row count without the later LIMIT. A null
	 * baseSql reads the record table filtered by del_flag.
	 */
	private String buildCalcFoundRowsSql(final DocumentQueryContext ctx, final String baseSql) {
		final String countSql;
		if (baseSql != null) {
			countSql = String.format("select sql_calc_found_rows record_id from (%s) dummy", baseSql);
		} else {
			countSql = String.format("select sql_calc_found_rows record_id from %s where del_flag=%d", ctx.getRecordTable(),
					ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0);
		}
		return countSql;
	}

	/**
	 * Offset 20 and limit 10 give "limit 20,10"; offset 0 and limit 10 give "limit 10". Offset 20
	 * with no limit gives "limit 20,2147483647", using Integer.MAX_VALUE as "all remaining". The
	 * extra-row flag is always false here.
	 */
	private SqlWithExtraRowFlag buildOffsetLimitSql(final String baseSql, final int offset, final Integer limit) {
		String sql;
		if (offset == 0 && limit == null) {
			sql = baseSql;
		} else {
			final String limitPhrase;
			if (limit == null) {
				// limit offset, 一番大きの件数
				limitPhrase = String.format("limit %d,%d", offset, Integer.MAX_VALUE);
			} else {
				if (offset == 0) {
					limitPhrase = String.format("limit %d", limit);
				} else {
					limitPhrase = String.format("limit %d,%d", offset, limit);
				}
			}
			sql = String.format("%s %s", baseSql, limitPhrase);
		}
		return new SqlWithExtraRowFlag(sql, false);
	}

	/**
	 * オラクルのソートまでのSQLを基にページング対応するクエリーを作成する。
	 * 例:(100ページ目)
	 * <p>
	 * <code>
	 * select record_id, found_rows from (
	 *   select record_id, found_rows, rownum rnum from (<b>baseSql</b>)
	 * ) where rnum=1 or rnum between 1981 and 2001
	 * </code>
	 * @param baseSql ソートSQLまで
	 * @param binds SQLのbind
	 * @param offset そのページの最初のレコード行
	 * @param limit そのページの表示レコード数
	 */
	private SqlWithExtraRowFlag buildPageSql(final String baseSql, final List<Object> binds, final int offset, final Integer limit) {
		String sql;
		boolean extraRow;
		if (offset == 0 && limit == null) {
			sql = baseSql;
			extraRow = false;
		} else {
			final String rnumPhrase;
			if (limit == null) {
				// With no limit, this keeps row 1 plus every row after the offset. For example,
				// offset 20 keeps rows 1 and 21 onward.
				rnumPhrase = "rnum=1 or rnum > ?";
				binds.add(offset);
				extraRow = true;
			} else if (offset == 0) {
				// The first page needs no extra row. rnum is bound to the limit, and rownum caps
				// the output at limit rows.
				rnumPhrase = "rnum <= ? and rownum <= " + limit;
				binds.add(limit);
				extraRow = false;
			} else {
				// For offset 20 and limit 10, the binds are 21 and 30, and rownum is capped at 11:
				// row 1 plus the ten page rows.
				rnumPhrase = "(rnum=1 or rnum between ? and ?) and rownum <= " + (limit + 1);
				binds.add(offset + 1);
				binds.add(offset + limit);
				extraRow = true;
			}

			// The hint is looked up by this class name and method name. It is used only when a
			// limit is given and a hint exists.
			String hint = AliceDAO.getOracleSqlHint(getClass().getSimpleName(), "buildPageSql", null);
			if (limit == null || hint == null) {
				hint = "";
			}
			sql = String.format("select %s record_id, found_rows from (%s) where %s", hint, baseSql, rnumPhrase);
		}
		return new SqlWithExtraRowFlag(sql, extraRow);
	}
}
