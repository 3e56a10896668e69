/*
 * Holds binder search criteria set through chained with... methods, each returning this, and hands
 * the whole object to BinderSearchConditionSQLHelper to build an SQLQuery. Ranges are stored as
 * min and max pairs, and name and account filters as arrays. Further conditions are kept as nested
 * ServerBinderSearchCondition instances in one list, created on first use. Getters expose the raw
 * fields; nothing is validated or copied when it is set.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.genlink.SQLQuery;
import jp.co.fenritia.hibiki.smartdb.api.BinderSearchCondition;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderSearchConditionSQLHelper;

/**
 * Binder search condition that is converted into an SQLQuery.
 */
public class ServerBinderSearchCondition implements BinderSearchCondition {

    /**
     * Boxed, so a criterion that was never set stays null rather than 0.
     */
    private Long parentCabinetId;

    private Long minBinderId;
    private Long maxBinderId;

    private String[] names;

    private Date minLastUpdDate;
    private Date maxLastUpdDate;

    private Date minRegDate;
    private Date maxRegDate;

    private int[] lastUpdAccountIds;

    private int[] regAccountIds;

    private int[] ownerIds;

    /**
     * Starts as a mutable list holding 1. withTypes replaces the list object instead of adding to
     * it, so the default 1 is gone once types are given.
     */
    private List<Integer> types = Lists.newArrayList(Integer.valueOf(1));
    private List<ServerBinderSearchCondition> nestedConditions;

    /**
     * favorite and open start false and accessMode starts at 0; these are the values used when a
     * caller never sets them.
     */
    private boolean favorite = false;
    private boolean open = false;
    private int accessMode;

    /**
     * Either bound may be null, and both are stored as given, with no check that from is not after
     * to.
     */
    public BinderSearchCondition withBinderIdRange(Long from, Long to) {
        this.minBinderId = from;
        this.maxBinderId = to;
        return this;
    }

    @Override
    public BinderSearchCondition withBinderName(String... names) {
        // Varargs arrays are stored by reference, so a caller that later changes the array it
        // passed changes this condition too; the same holds for the account-id arrays.
        this.names = names;
        return this;
    }

    public BinderSearchCondition withLastUpdAccountId(int... accountIds) {
        this.lastUpdAccountIds = accountIds;
        return this;
    }

    public BinderSearchCondition withLastUpdDateRange(Date from, Date to) {
        this.minLastUpdDate = from;
        this.maxLastUpdDate = to;
        return this;
    }

    public BinderSearchCondition withOwnerAccountIds(int... accountIds) {
        this.ownerIds = accountIds;
        return this;
    }

    @Override
    public BinderSearchCondition withParentCabinetId(long cabinetId) {
        this.parentCabinetId = cabinetId;
        return this;
    }

    public BinderSearchCondition withRegAccountId(int... accountIds) {
        this.regAccountIds = accountIds;
        return this;
    }

    public BinderSearchCondition withRegDateRange(Date from, Date to) {
        this.minRegDate = from;
        this.maxRegDate = to;
        return this;
    }

    public BinderSearchCondition withSearchCondition(BinderSearchCondition extra) {
        // A null extra leaves the condition unchanged. The first extra becomes the only nested
        // condition, and it must be a ServerBinderSearchCondition or the cast throws
        // ClassCastException.
        if (extra == null) {
            return this;
        }

        List<ServerBinderSearchCondition> nested = getNestedConditions();

        if (nested.isEmpty()) {
            nested.add((ServerBinderSearchCondition) extra);
            return this;
        }

        // FIXME: implementation needed
        throw new UnsupportedOperationException("chaining binder search conditions not yet implemented");
    }

    public Long getParentCabinetId() {
        return parentCabinetId;
    }

    public Long getMinBinderId() {
        return minBinderId;
    }

    public Long getMaxBinderId() {
        return maxBinderId;
    }

    public String [] getNames() {
        return names;
    }

    public Date getMinLastUpdDate() {
        return minLastUpdDate;
    }

    public Date getMaxLastUpdDate() {
        return maxLastUpdDate;
    }

    public Date getMinRegDate() {
        return minRegDate;
    }

    public Date getMaxRegDate() {
        return maxRegDate;
    }

    public int [] getLastUpdAccountIds() {
        return lastUpdAccountIds;
    }

    public int [] getRegAccountIds() {
        return regAccountIds;
    }

    public int [] getOwnerIds() {
        return ownerIds;
    }

    public List<ServerBinderSearchCondition> getNestedConditions() {
        // Created on first access, so callers that add through this getter always get a list,
        // never null.
        if (nestedConditions == null) {
            nestedConditions = new ArrayList<ServerBinderSearchCondition>();
        }
        return nestedConditions;
    }

    public BinderSearchCondition orCondition(BinderSearchCondition... alternatives) {
        if (alternatives != null) {
            // Appends each alternative to the same nested list that withSearchCondition uses. A
            // null array adds nothing, but a null element is added as null.
            for (BinderSearchCondition c : alternatives) {
                this.getNestedConditions().add((ServerBinderSearchCondition) c);
            }
        }
        return this;
    }

    public SQLQuery getSQLQueryCondition() {
        // Each call passes this object to BinderSearchConditionSQLHelper.getSQLQuery and returns
        // its result; no query is stored here.
        return BinderSearchConditionSQLHelper.getSQLQuery(this);
    }

    public List<Integer> getTypes() {
        return types;
    }

    @Override
    public BinderSearchCondition withTypes(List<Integer> types) {
        this.types = types;
        return this;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public BinderSearchCondition withFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public BinderSearchCondition withOpen(boolean isOpen) {
        this.open = isOpen;
        return this;
    }

    public int getAccessMode() {
        return accessMode;
    }

    @Override
    public BinderSearchCondition withAccessMode(int mode) {
        this.accessMode = mode;
        return this;
    }
}
