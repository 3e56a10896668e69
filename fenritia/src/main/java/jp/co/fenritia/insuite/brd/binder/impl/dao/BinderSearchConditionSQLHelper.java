/*
 * Builds one SQL WHERE fragment, with positional bind values, from a binder search condition. Each
 * compose method turns one simple criterion into its own fragment or null. Nested child conditions
 * are joined with OR inside parentheses. getSQLQuery then joins everything with AND, appending
 * each fragment's binds in the same order as its placeholders. A null result means no criterion
 * produced SQL. The favorite criterion reads the account of the current request, so it needs a
 * request context.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.genlink.SQLQuery;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerBinderSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.service.CollectionTransformFilter;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class BinderSearchConditionSQLHelper {
    /**
     * Returns null when neither simple nor nested conditions give SQL. For example, parent 3 plus
     * owners {5} gives "PARENT_ID=? AND OWNER=?" with binds [3, 5], because parent is collected
     * before owners.
     */
    public static SQLQuery getSQLQuery(final ServerBinderSearchCondition c) {
        // 単一条件の収集
        List<SQLQuery> queries = collectAtomicConditions(c);

        // 子条件を OR で連結し、括弧内に入れ、queries に追加
        SQLQuery orQuery = getNestedQuery(c);
        if (orQuery != null) {
            // With no simple conditions, the OR group alone is the whole result and is not wrapped
            // again.
            if (queries == null) {
                return orQuery;
            }
            queries.add(orQuery);
        }

        // return Nullable
        if (queries == null) {return null;}
        // A single fragment is returned as is, keeping its own SQL and bind array.
        if (queries.size() == 1) {return queries.get(0);}

        // 連結
        final List<Object> binds = new ArrayList<Object>();
        // The bind list is filled as a side effect of transform, so each fragment's SQL and binds
        // come from the same call and stay paired.
        List<String> wheres = new CollectionTransformFilter<SQLQuery, String>() {
            @Override
            public String transform(SQLQuery in) {
                if (in.getBinds() != null) {
                    binds.addAll(Arrays.asList(in.getBinds()));
                }
                return in.getSql();
            }
        }.transformFilter(queries);
        // Fragments are joined without extra parentheses. This is safe because every fragment that
        // contains OR (names, nested) already carries its own parentheses.
        return new SQLQuery(StringUtils.join(wheres.iterator(), " AND "), binds.toArray());
    }

    // 子条件を OR で連結し、括弧内に入れる
    private static SQLQuery getNestedQuery(ServerBinderSearchCondition cond) {
        // A null or empty child list means there is no nested clause.
        List<ServerBinderSearchCondition> nested = cond.getNestedConditions();
        if (CollectionUtils.isEmpty(nested)) {
            return null;
        }
        // One child is returned unwrapped, exactly as that child builds it.
        if (nested.size() == 1) {
            return nested.get(0).getSQLQueryCondition();
        }
        List<String> wheres = new ArrayList<String>();
        List<Object> binds = new ArrayList<Object>();
        for (ServerBinderSearchCondition c : cond.getNestedConditions()) {
            SQLQuery q = c.getSQLQueryCondition();
            // Children that produce no SQL are skipped. Binds are appended in the same order as
            // their SQL pieces.
            if (q != null) {
                wheres.add(q.getSql());
                if (q.getBinds() != null) {
                    binds.addAll(Arrays.asList(q.getBinds()));
                }
            }
        }
        // Children "A=?" [1] and "B=?" [2] give "(A=? OR B=?)" with binds [1, 2].
        String nestedSql = "(" + StringUtils.join(wheres.iterator(), " OR ") + ")";
        return new SQLQuery(nestedSql, binds.toArray());
    }

    // 単一条件のみを収集する。複数条件は、AND で連結する必要があるため
    private static List<SQLQuery> collectAtomicConditions(ServerBinderSearchCondition c) {
        // The order of these calls fixes the order of the fragments, and so the order of binds in
        // the final query.
        List<SQLQuery> queries = new ArrayList<SQLQuery>();
        SQLQuery ret;
        ret = composeBinderIdRange(c); if (ret != null) {queries.add(ret);}
        ret = composeParentCabinetId(c); if (ret != null) {queries.add(ret);}
        ret = composeBinderNames(c); if (ret != null) {queries.add(ret);}
        ret = composeOwnerIds(c); if (ret != null) {queries.add(ret);}
        ret = composeLastUpdAccountIds(c); if (ret != null) {queries.add(ret);}
        ret = composeLastUpdDateRange(c); if (ret != null) {queries.add(ret);}
        ret = composeRegAccountIds(c); if (ret != null) {queries.add(ret);}
        ret = composeRegDateRange(c); if (ret != null) {queries.add(ret);}
        ret = composeTypes(c); if (ret != null) {queries.add(ret);}
        ret = composeFavorite(c); if (ret != null) {queries.add(ret);}
        ret = composeOpen(c); if (ret != null) {queries.add(ret);}

        // Returns null instead of an empty list, and getSQLQuery relies on that null check.
        return (!queries.isEmpty() ? queries : null);
    }

    /**
     * A binder is open when the current time lies between OPEN_DATE and CLOSE_DATE, both ends
     * included.
     */
    private static SQLQuery composeOpen(ServerBinderSearchCondition c) {
        if (!c.isOpen()) {
            return null;
        }
        // Both placeholders are bound to the same serialized instant, so the two comparisons agree
        // on what "now" is.
        String now = DateUtil.serializeDate(new Date());
        return new SQLQuery("OPEN_DATE<=? AND CLOSE_DATE>=?", now, now);
    }

    /**
     * Either bound may be missing, and the bounds that are present are inclusive. A minimum of 10
     * with no maximum gives "BINDER_ID>=?" [10].
     */
    private static SQLQuery composeBinderIdRange(ServerBinderSearchCondition c) {
        if (c.getMinBinderId() == null && c.getMaxBinderId() == null) {
            return null;
        }
        if (c.getMinBinderId() == null) {
            return new SQLQuery("BINDER_ID<=?", c.getMaxBinderId());
        }
        if (c.getMaxBinderId() == null) {
            return new SQLQuery("BINDER_ID>=?", c.getMinBinderId());
        }
        return new SQLQuery("BINDER_ID>=? AND BINDER_ID<=?" , c.getMinBinderId(), c.getMaxBinderId());
    }

    /**
     * One ID becomes an equality with a bind. Two or more are boxed and passed to WhereinClipper,
     * and that fragment is built with no bind values.
     */
    private static SQLQuery composeOwnerIds(ServerBinderSearchCondition c) {
        if (c.getOwnerIds() == null || c.getOwnerIds().length == 0) {
            return null;
        }
        if (c.getOwnerIds().length == 1) {
            return new SQLQuery("OWNER=?", c.getOwnerIds()[0]);
        }
        return new SQLQuery(WhereinClipper.singleton.makeSQL(Arrays.asList(ArrayUtils.toObject(c.getOwnerIds())), "OWNER"));
    }

    private static SQLQuery composeParentCabinetId(ServerBinderSearchCondition c) {
        if (c.getParentCabinetId() == null) {
            return null;
        }
        return new SQLQuery("PARENT_ID=?", c.getParentCabinetId());
    }

    /**
     * An empty or null type collection adds no condition. Otherwise the whole SQL comes from
     * WhereinClipper, again with no binds.
     */
    private static SQLQuery composeTypes(ServerBinderSearchCondition c) {
        if (CollectionUtils.isEmpty(c.getTypes())) {
            return null;
        }
        return new SQLQuery(WhereinClipper.singleton.makeSQL(c.getTypes(), "BINDER_TYPE"));
    }

    /**
     * Matches binders that the request's logged-in account has in TBL_BRD_BINDER_PICKUP with
     * PICKUP_TYPE 0 and DEL_FLAG 0. A request account must be present.
     */
    private static SQLQuery composeFavorite(ServerBinderSearchCondition c) {
        if (!c.isFavorite()) {
            return null;
        }
        // ログインユーザーを取得
        Account loginUser = SessionValidator.getRequestAccount();
        StringBuilder sql = new StringBuilder("BINDER_ID IN (SELECT BINDER_ID FROM TBL_BRD_BINDER_PICKUP ");
        sql.append("WHERE DEL_FLAG=0 AND ACCOUNT_ID = ? AND PICKUP_TYPE=0)");
        return new SQLQuery(sql.toString(), loginUser.getId());
    }

    /**
     * Same shape as the owner criterion, applied to REG_ACCOUNT.
     */
    private static SQLQuery composeRegAccountIds(ServerBinderSearchCondition c) {
        if (c.getRegAccountIds() == null || c.getRegAccountIds().length == 0) {
            return null;
        }
        if (c.getRegAccountIds().length == 1) {
            return new SQLQuery("REG_ACCOUNT=?", c.getRegAccountIds()[0]);
        }
        return new SQLQuery(WhereinClipper.singleton.makeSQL(Arrays.asList(ArrayUtils.toObject(c.getRegAccountIds())), "REG_ACCOUNT"));
    }

    /**
     * Same shape as the owner criterion, applied to UPD_ACCOUNT.
     */
    private static SQLQuery composeLastUpdAccountIds(ServerBinderSearchCondition c) {
        if (c.getLastUpdAccountIds() == null || c.getLastUpdAccountIds().length == 0) {
            return null;
        }
        if (c.getLastUpdAccountIds().length == 1) {
            return new SQLQuery("UPD_ACCOUNT=?", c.getLastUpdAccountIds()[0]);
        }
        return new SQLQuery(WhereinClipper.singleton.makeSQL(Arrays.asList(ArrayUtils.toObject(c.getLastUpdAccountIds())), "UPD_ACCOUNT"));
    }

    /**
     * Dates are compared in DateUtil's serialized form, with inclusive bounds and either bound
     * optional.
     */
    private static SQLQuery composeRegDateRange(ServerBinderSearchCondition c) {
        if (c.getMinRegDate() == null && c.getMaxRegDate() == null) {
            return null;
        }
        if (c.getMaxRegDate() == null) {
            return new SQLQuery("REG_DATE>=?", DateUtil.serializeDate(c.getMinRegDate()));
        }
        if (c.getMinRegDate() == null) {
            return new SQLQuery("REG_DATE<=?", DateUtil.serializeDate(c.getMaxRegDate()));
        }
        return new SQLQuery("REG_DATE>=? AND REG_DATE<=?", DateUtil.serializeDate(c.getMinRegDate()), DateUtil.serializeDate(c.getMaxRegDate()));
    }

    /**
     * Works like the registration range, using UPD_DATE.
     */
    private static SQLQuery composeLastUpdDateRange(ServerBinderSearchCondition c) {
        if (c.getMinLastUpdDate() == null && c.getMaxLastUpdDate() == null) {
            return null;
        }
        if (c.getMaxLastUpdDate() == null) {
            return new SQLQuery("UPD_DATE>=?", DateUtil.serializeDate(c.getMinLastUpdDate()));
        }
        if (c.getMinLastUpdDate() == null) {
            return new SQLQuery("UPD_DATE<=?", DateUtil.serializeDate(c.getMaxLastUpdDate()));
        }
        return new SQLQuery(
                "UPD_DATE>=? AND UPD_DATE<=?",
                DateUtil.serializeDate(c.getMinLastUpdDate()), DateUtil.serializeDate(c.getMaxLastUpdDate()));
    }

    /**
     * Each name becomes a substring pattern, escaped and wrapped in %, that is tested against both
     * NAME and PHONETIC_NAME with '$' as the escape character. Each pattern is therefore bound
     * twice.
     */
    private static SQLQuery composeBinderNames(ServerBinderSearchCondition c) {
        if (c.getNames() == null || c.getNames().length == 0) {
            return null;
        }

        // The single-name path does not skip an empty name, unlike the loop below.
        if (c.getNames().length == 1) {
            String patternName = "%" + SqlUtil.escapeSqlConditionalString(c.getNames()[0]) + "%";
            return new SQLQuery("(NAME LIKE ? ESCAPE '$' OR PHONETIC_NAME LIKE ? ESCAPE '$')", patternName, patternName);
        }

        List<Object> binds = new ArrayList<Object>();
        List<String> binderNames = new ArrayList<String>();
        // Names ["ab", "", "cd"] give four LIKE tests joined by OR, with binds ["%ab%", "%ab%",
        // "%cd%", "%cd%"].
        for (String name : c.getNames()) {
            if (!StringUtils.isEmpty(name)) {
                binderNames.add("NAME LIKE ? ESCAPE '$' OR PHONETIC_NAME LIKE ? ESCAPE '$'");
                String patternName = "%" + SqlUtil.escapeSqlConditionalString(name) + "%";
                binds.add(patternName);
                binds.add(patternName);
            }
        }
        // When every name is empty, no condition is added.
        if (binderNames.isEmpty()) {
            return null;
        }
        return new SQLQuery("(" + StringUtils.join(binderNames.iterator(), " OR ") + ")", binds.toArray());
    }
}
