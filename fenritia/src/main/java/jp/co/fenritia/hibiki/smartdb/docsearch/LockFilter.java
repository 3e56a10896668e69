/*
 * Builds SQL that selects records by lock state. With locked true it matches rows of the context's
 * lock table for the current database, optionally narrowed by locking account and lock date. With
 * locked false it matches records that have no lock row at all. buildSql gives a standalone select
 * of record_id, and buildConditionClause gives a predicate to embed in a host query. Each builder
 * appends bind values to the caller's list in the same order as the placeholders it writes. merge
 * narrows this filter in place with another filter.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

/**
 * ロックフィルター
 */
public class LockFilter implements DocumentQueryFilter, Serializable {

    private static final long serialVersionUID = -2323710907659112275L;

    /**
     * Final, so merge can never switch a filter between locked and unlocked; a mismatch ends the
     * merge with FALSE instead.
     */
    protected final boolean locked;

    /**
     * Null or empty means no account condition. One id gives an equality test, and two or more are
     * passed to WhereinClipper.
     */
    protected int[] accountIds;

    /**
     * Either date may be null to leave that side of the lock_date range open.
     */
    protected Date minDate;

    protected Date maxDate;

    /**
     * コンストラクタ
     * @param locked trueの場合、ロックしたレコードを検索する条件となる
     */
    public LockFilter(boolean locked) {
        // The account and date fields stay null here, so a locked filter built this way matches on
        // db_id only.
        this.locked = locked;
    }

    /**
     * コンストラクタ
     * @param accountIds ロックしたアカウントID
     * @param minDate ロック日時From
     * @param maxDate ロック日時To
     */
    public LockFilter(int[] accountIds, Date minDate, Date maxDate) {
        this.locked = true;
        this.accountIds = accountIds;
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String buildSql(DocumentQueryContext ctx,
                           List<Object> binds) {
        if (locked) {
            return String.format("select record_id from %s where %s",
                                 ctx.getLockTable(),
                                 buildLockConditionClause(ctx, binds));
        }
        // The delete flag is written inline as 1 for DelFlag.DELETED and 0 otherwise, so it adds
        // no bind. The not-exists predicate is correlated through the alias r given here.
        StringBuilder sql = new StringBuilder(String.format("select record_id from %s r where del_flag=%d and %s", ctx.getRecordTable(),
                                                            (ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0),
                                                            buildConditionClause(ctx, binds, "r")));
        return sql.toString();
    }

    @SuppressWarnings("unchecked")
    public String buildConditionClause(DocumentQueryContext ctx,
                                       List<Object> binds,
                                       String hostAlias) {
        // Locked gives record_id in a lock-table subquery. Unlocked gives a not-exists subquery
        // tied to hostAlias, so the host query must expose record_id under that alias.
        return locked
                        ? String.format("record_id in (select record_id from %s where %s)",
                                        ctx.getLockTable(),
                                        buildLockConditionClause(ctx, binds))
                        : String.format("not exists (select 'X' from %s where %s)",
                                        ctx.getLockTable(),
                                        buildUnlockConditionClause(ctx, binds, hostAlias));
    }

    private String buildUnlockConditionClause(DocumentQueryContext ctx,
                                              List<Object> binds,
                                              String hostAlias) {
        // Only db_id is bound in this branch. The account and date fields do not apply when
        // looking for records without a lock.
        List<String> wheres = Lists.newArrayList();
        wheres.add("db_id = ?");
        binds.add(ctx.getDbId());
        wheres.add(String.format("%s.record_id = record_id", hostAlias));
        return Joiner.on(" and ")
                     .join(wheres);
    }

    @SuppressWarnings("unchecked")
    private String buildLockConditionClause(DocumentQueryContext ctx,
                                            List<Object> binds) {
        List<String> wheres = Lists.newArrayList();
        wheres.add("db_id = ?");
        binds.add(ctx.getDbId());
        // A zero-length array is treated like null, so it adds no account condition rather than
        // one that matches nothing.
        if (accountIds != null && accountIds.length > 0) {
            if (accountIds.length == 1) {
                wheres.add("account = ?");
                binds.add(accountIds[0]);
            } else {
                StringBuilder sb = new StringBuilder();
                WhereinClipper.singleton
                              .makeSQL(Ints.asList(accountIds),
                                       "account",
                                       sb,
                                       binds);
                wheres.add(sb.toString());
            }
        }
        // With only minDate this gives lock_date >= ?, and with both dates it gives between ? and
        // ?, min bound first. Both dates are bound as strings from
        // DocumentQueryConverter.toDateString.
        if (minDate != null) {
            if (maxDate != null) {
                wheres.add("lock_date between ? and ?");
                binds.add(DocumentQueryConverter.toDateString(minDate));
                binds.add(DocumentQueryConverter.toDateString(maxDate));
            } else {
                wheres.add("lock_date >= ?");
                binds.add(DocumentQueryConverter.toDateString(minDate));
            }
        } else if (maxDate != null) {
            wheres.add("lock_date <= ?");
            binds.add(DocumentQueryConverter.toDateString(maxDate));
        }
        return Joiner.on(" and ")
                     .join(wheres);
    }

    /**
     * 条件をマージ
     * @return nullの場合、処理続行。TRUEまたはFALSEの場合、処理中断
     */
    Boolean merge(LockFilter f) {
        if (f.locked != locked) {
            // ロック解除 and ロックの場合 => 検索結果0のため処理中断
            return Boolean.FALSE;
        }
        if (f.accountIds != null) {
            // アカウント
            if (accountIds == null) {
                accountIds = f.accountIds;
            } else {
                // Example: {1,2,3} merged with {3,2,5} gives {2,3}. FALSE comes back only when
                // both lists were non-empty and share no id; otherwise the intersection replaces
                // accountIds.
                int[] merged = retainAll(accountIds,
                                         f.accountIds);
                if (merged.length == 0 && accountIds.length > 0 && f.accountIds.length > 0) {
                    // 共通アカウントなし => 検索結果0
                    return Boolean.FALSE;
                }
                accountIds = merged;
            }
        }
        // The tighter bound wins on each side: the later minDate and the earlier maxDate.
        if (f.minDate != null) {
            // ロック日時
            if (minDate == null) {
                minDate = f.minDate;
            } else {
                if (f.minDate.after(minDate)) {
                    minDate = f.minDate;
                }
            }
        }
        if (f.maxDate != null) {
            if (maxDate == null) {
                maxDate = f.maxDate;
            } else {
                if (f.maxDate.before(maxDate)) {
                    maxDate = f.maxDate;
                }
            }
        }
        if (minDate != null && maxDate != null) {
            if (maxDate.before(minDate)) {
                // 範囲矛盾 => 検索結果0
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private int[] retainAll(int[] first,
                            int[] second) {
        // Works on a new list, so neither array is changed. The order and duplicates of first are
        // kept, e.g. {1,1,2} with {1} gives {1,1}.
        List<Integer> asList = Lists.newArrayList(Ints.asList(first));
        asList.retainAll(Ints.asList(second));
        return Ints.toArray(asList);
    }

}
