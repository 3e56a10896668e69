/*
 * Describes one sort key of a document search and turns it into SQL text: a query that yields a
 * sort value per record, lookup queries that map stored keys to sort levels, select-list aliases
 * for nested queries, and ORDER BY terms. A key is one of five kinds, chosen by the constructor
 * used: the lock state, a basic-info field, a deletion-info field, the like count, or a form item
 * whose type the DocumentQueryContext resolves. finalizeSorters must run over the full sorter list
 * first, because it assigns the ordinal that suffixes every alias (sort_val1, s1 and so on) and
 * sets the hybrid flag that buildOrderByClause reads. Methods that take a binds list append values
 * in the same order as the ? placeholders in the SQL they return. Oracle and non-Oracle forms
 * differ in null ordering and in how several levels of a multi-valued item are compared.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.hibiki.soap.smartdb.DelInfo;

/**
 * The kind is decided by which of basicInfoKey, delInfoKey, like or lock is set; when none is set,
 * the sorter sorts by the item in itemId.
 */
public class DocumentQuerySorter implements Serializable {

    private static final long serialVersionUID = -1352181413122917338L;

    /**
     * True only when the string constructor received the id "lock"; such a sorter leaves itemId
     * null.
     */
    private final boolean lock;

    /**
     * Set from the SortType given at construction: DESC gives true, and any other value, null
     * included, gives false.
     */
    final boolean descending;

    /**
     * Resolved by the context from the string id; stays null for lock, basic-info, deletion-info
     * and like sorters, and getItemType returns null in that case.
     */
    Integer itemId;

    /**
     * Lazy cache filled by getItemType or isValidSorter; it holds the raw type, so a
     * DynaChangeableLabel is not replaced by its data type here.
     */
    ItemTypes itemType;

    /**
     * Non-null marks a basic-info sorter.
     */
    BasicInfo basicInfoKey;

    /**
     * Non-null marks a deletion-info sorter.
     */
    DelInfo delInfoKey;

    /**
     * Position in the sorter list, starting at 1, set by finalizeSorters; every alias carries it,
     * so it is 0 until that call.
     */
    int ordinal;

    /**
     * Set by finalizeSorters for sorters that read a document-table column in a hybrid context,
     * record id excluded; buildOrderByClause reads it.
     */
    boolean hybrid;

    /**
     * Non-null marks a like-count sorter; its id is bound into the like-sum query.
     */
    private DocumentLikeBean like;

    DocumentLikeBean getDocLike() {
        return like;
    }

    boolean isLock() {
        return this.lock;
    }

    /**
     * Builds a lock sorter for the exact string "lock" and an item sorter for anything else; the
     * comparison is done on the literal, so a null id also takes the item path.
     */
    DocumentQuerySorter(String itemId, HbkCriteria.SortType order, DocumentQueryContext ctx) {
        this.descending = order == HbkCriteria.SortType.DESC;
        // The lock field is final, so each branch must assign it exactly once.
        if ("lock".equals(itemId)) {
            this.lock = true;
        } else {
            this.itemId = ctx.toItemId(itemId);
            this.lock = false;
        }
    }

    /**
     * Basic-info sorter; itemId stays null.
     */
    DocumentQuerySorter(BasicInfo info, HbkCriteria.SortType order) {
        this.basicInfoKey = info;
        this.descending = order == HbkCriteria.SortType.DESC;
        this.lock = false;
    }

    /**
     * Deletion-info sorter; itemId stays null.
     */
    DocumentQuerySorter(DelInfo info, HbkCriteria.SortType order) {
        this.delInfoKey = info;
        this.descending = order == HbkCriteria.SortType.DESC;
        this.lock = false;
    }

    /**
     * Like-count sorter; itemId stays null.
     */
    DocumentQuerySorter(DocumentLikeBean like, HbkCriteria.SortType order) {
        this.like = like;
        this.descending = order == HbkCriteria.SortType.DESC;
        this.lock = false;
    }

    /**
     * Each constructor sets at most one of the keys these three checks test, so at most one of
     * them is true for a sorter.
     */
    boolean isBasicInfo() {
        return this.basicInfoKey != null;
    }

    boolean isDelInfo() {
        return this.delInfoKey != null;
    }

    boolean isDocumentLike() {
        return this.like != null;
    }

    /**
     * Maps the basic-info key to its record-table column; a null key, or a key not listed in the
     * switch, gives null.
     */
    String getBasicInfoField() {
        if (this.basicInfoKey == null) {
            return null;
        }
        String ret;
        switch (this.basicInfoKey) {
            case RECORD_ID:
                ret = "record_id";
                break;
            case LAST_UPD_DATE:
                ret = "upd_date";
                break;
            case LAST_UPD_ACCOUNT:
                ret = "upd_account";
                break;
            case REG_DATE:
                ret = "reg_date";
                break;
            case REG_ACCOUNT:
                ret = "reg_account";
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    String getDelInfoField() {
        if (this.delInfoKey == null) {
            return null;
        }
        // An enum's toString is its constant name unless the enum overrides it, so the name itself
        // serves as the deletion-table column.
        return this.delInfoKey.toString();
    }

    /**
     * Returns a query that yields record_id and one or more sort values per record, appending bind
     * values in placeholder order. Branches are tried as basic info, like, deletion info, lock and
     * then item, and each branch returns directly.
     */
    String buildSql(DocumentQueryContext ctx, List<Object> binds) {
        // flds is the select list, ons the join conditions and fragments the where conditions;
        // each is joined with commas or "and" when the query is formatted.
        List<String> flds = Lists.newArrayList();
        List<String> ons = Lists.newArrayList();
        List<String> fragments = Lists.newArrayList();

        if (isBasicInfo()) {
            flds.add("record_id");
            flds.add(getBasicInfoField() + " sort_val");

            // The deletion flag is formatted in as the literal 1 or 0 rather than bound, so it
            // adds nothing to binds.
            fragments.add(String.format("del_flag=%d", ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));

            // The basic-info column is renamed sort_val, so every branch exposes its value under
            // the same name.
            return String.format("select %s from %s where %s", Joiner.on(", ").join(flds),
                    ctx.getRecordTable(), Joiner.on(" and ").join(fragments));
        } else if (isDocumentLike()) {
            // A like count of 0 or less becomes NULL, so records without likes sort with the null
            // values instead of with counted ones.
            flds.add("record_id");
            flds.add("(case when like_count > 0 then like_count else NULL end) sort_val");

            fragments.add(String.format("id=?"));
            // One bind for the single id placeholder above.
            binds.add(like.getId());

            return String.format("select %s from %s where %s", Joiner.on(", ").join(flds),
                    ctx.getDocLikeSumTable(), Joiner.on(" and ").join(fragments));
        } else if (isDelInfo()) {
            flds.add("record_id");
            // DEL_ACCOUNT ranks deleting accounts by their sort level through a left join, so an
            // account missing from the sort table gets a null sort value. DEL_DATE reads its
            // column directly, and any other key gives an empty string.
            switch (this.delInfoKey) {
                case DEL_ACCOUNT: {
                    flds.add("sort_level sort_val");
                    ons.add("c.mid = t.del_account");
                    return String.format("select %s from %s t left join %s c on %s",
                            Joiner.on(", ").join(flds), ctx.getDelTable(),
                            ctx.getAccountSortTable(), Joiner.on(" and ").join(ons));
                }
                case DEL_DATE: {
                    flds.add(getDelInfoField() + " sort_val");
                    return String.format("select %s from %s", Joiner.on(", ").join(flds),
                            ctx.getDelTable());
                }
                default:
                    return "";
            }
        } else if (isLock()) {
            // The lock query adds sort_val only when the user may not unlock documents. Locks held
            // by the current account then get 0 and other locks 1, so ascending order lists the
            // user's own locks first. The lock owner's sort level and the lock date follow as
            // second and third keys.
            flds.add("l.record_id");
            if (!ctx.isDocUnlockAuthorized()) {
                flds.add("case when l.account = ? then 0 else 1 end sort_val");
                // This bind goes in before the db id bind because its placeholder sits in the
                // select list, ahead of the where clause.
                binds.add(ctx.getAccountId());
            }
            flds.add("a.sort_level sort_val_l1");
            flds.add("l.lock_date sort_val_l2");

            ons.add("l.account=a.mid");
            fragments.add("l.db_id = ?");
            binds.add(ctx.getDbId());
            return String.format("select %s from %s l left join %s a on %s where %s",
                    Joiner.on(", ").join(flds), ctx.getLockTable(), ctx.getAccountSortTable(),
                    Joiner.on(" and ").join(ons), Joiner.on(" and ").join(fragments));
        } else {
            // A DynaChangeableLabel is sorted by the type of data it shows, so the context
            // supplies that type before the switch.
            ItemTypes itemType = ctx.getItemType(this.itemId);
            if (itemType == ItemTypes.DynaChangeableLabel) {
                itemType = ctx.getDynaChangeableLabelDataType(this.itemId);
            }
            switch (itemType) {
                case Radio:
                case Select: {
                    // A radio or select row is joined to its choice definition on item and index,
                    // and the choice's sort level becomes the value.
                    flds.add("record_id");
                    flds.add("sort_level sort_val");
                    ons.add("t.item_id=c.item_id");
                    ons.add("t.indx=c.indx");
                    // Besides the deletion flag, the fixed ver and indx filters limit which stored
                    // rows are read; only the item id is bound.
                    fragments.add(
                            String.format("t.del_flag=%d", ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
                    fragments.add("t.ver=0");
                    fragments.add("t.indx>0");
                    fragments.add("t.item_id = ?");
                    binds.add(this.itemId);

                    return String.format("select %s from %s t left join %s c on %s where %s",
                            Joiner.on(", ").join(flds), ctx.getDataTable(), ctx.getChoiceTable(),
                            Joiner.on(" and ").join(ons), Joiner.on(" and ").join(fragments));
                }
                // A checkbox can hold several choices per record, so the per-record rows are
                // either ranked with window functions or collapsed with group_concat or min below.
                case CheckBox: {
                    ons.add("t.item_id=c.item_id");
                    ons.add("t.indx=c.indx");
                    fragments.add(String.format("t.del_flag=%d",
                            ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
                    fragments.add("t.ver=0");
                    fragments.add("t.indx>0");
                    fragments.add("t.item_id = ?");
                    binds.add(this.itemId);
                    // With multi-sort, up to three chosen levels are compared instead of only the
                    // smallest.
                    if (ctx.useMultiSort) {
                        if(ctx.isOracle()) {
                            flds.add("t.record_id");
                            flds.add("c.sort_level as sort_val");
                            // For each choice row, lead gives the next one and two levels of the
                            // same record. With levels 5, 12 and 300, the first row carries 5, 12
                            // and 300 and row_number 1, so the row ranked 1 holds the first three
                            // levels.
                            flds.add("lead(sort_level, 1) over (partition by t.record_id order by c.sort_level) sort_val_m1");
                            flds.add("lead(sort_level, 2) over (partition by t.record_id order by c.sort_level) sort_val_m2");
                            flds.add("row_number() over (partition by t.record_id order by c.sort_level) as eachrank");
                            return String.format("select %s from %s t left join %s c on %s where %s",
                                    Joiner.on(", ").join(flds), ctx.getDataTable(), ctx.getChoiceTable(),
                                    Joiner.on(" and ").join(ons), Joiner.on(" and ").join(fragments));
                        } else {
                            flds.add("t.record_id");

                            // Levels are zero-padded to 4 characters so string order matches
                            // numeric order, and lpad cuts longer values to 4. With the default
                            // comma separator, the first 14 characters keep three full levels:
                            // levels 5, 12 and 300 give "0005,0012,0300".
                            flds.add("substring(group_concat(lpad(c.sort_level, 4, 0) order by c.sort_level), 1, 14) sort_val");
                            // Grouping by record and item collapses each record's choices into a
                            // single concatenated string.
                            List<String> groupby = ImmutableList.of("t.record_id", "t.item_id");
                            return String.format("select %s from %s t left join %s c on %s where %s group by %s",
                                    Joiner.on(", ").join(flds), ctx.getDataTable(), ctx.getChoiceTable(),
                                    Joiner.on(" and ").join(ons), Joiner.on(" and ").join(fragments), Joiner.on(", ").join(groupby));
                        }
                    }
                    else {
                        // Without multi-sort only the smallest chosen level counts: levels 12 and
                        // 5 sort as 5.
                        flds.add("record_id");
                        flds.add("min(sort_level) sort_val");
    
                        return String.format(
                                "select %s from %s t left join %s c on %s where %s group by record_id",
                                Joiner.on(", ").join(flds), ctx.getDataTable(), ctx.getChoiceTable(),
                                Joiner.on(" and ").join(ons), Joiner.on(" and ").join(fragments));
                    }
                }
                // A category is joined on the category id stored in param3, and the category's
                // sort column becomes the value. Unlike choices, rows with indx 0 are kept
                // (indx>=0), while a param3 of 0 or less is dropped.
                case Category: {
                    flds.add("record_id");
                    flds.add("sort sort_val");
                    ons.add("t.param3=c.cat_id");
                    fragments.add(
                            String.format("t.del_flag=%d", ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
                    fragments.add("t.ver=0");
                    fragments.add("t.indx>=0");
                    fragments.add("t.param3>0");
                    fragments.add("t.item_id = ?");
                    binds.add(this.itemId);

                    return String.format("select %s from %s t left join %s c on %s where %s",
                            Joiner.on(", ").join(flds), ctx.getDataTable(), ctx.getCategoryTable(),
                            Joiner.on(" and ").join(ons), Joiner.on(" and ").join(fragments));
                }
                // Same shape as CheckBox, except that param3 holds an account id that is joined to
                // the account sort table instead of the choice table.
                case AccountList: {
                    flds = Lists.newArrayList();
                    ons = Lists.newArrayList();

                    ons.add("t.param3=c.mid");
                    fragments = Lists.newArrayList();
                    fragments.add(
                            String.format("t.del_flag=%d", ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
                    fragments.add("t.ver=0");
                    fragments.add("t.indx>0");
                    fragments.add("t.item_id = ?");
                    binds.add(this.itemId);
                    // The Oracle form exposes the first three levels per record through lead, and
                    // the other form exposes them as one padded string, as for CheckBox.
                    if (ctx.useMultiSort) {

                        if(ctx.isOracle()) {
                            flds.add("t.record_id");
                            flds.add("c.sort_level as sort_val");
                            flds.add("lead(sort_level, 1) over (partition by t.record_id order by c.sort_level) sort_val_m1");
                            flds.add("lead(sort_level, 2) over (partition by t.record_id order by c.sort_level) sort_val_m2");
                            flds.add("row_number() over (partition by t.record_id order by c.sort_level) as eachrank");
                            return String.format("select %s from %s t left join %s c on %s where %s",
                                    Joiner.on(", ").join(flds), ctx.getDataTable(),
                                    ctx.getAccountSortTable(), Joiner.on(" and ").join(ons),
                                    Joiner.on(" and ").join(fragments));
                        } else {
                            flds.add("t.record_id");
                            // siz fixes both the pad width and the cut length: 3 * 7 + 2 = 23,
                            // which is three levels plus two separators.
                            final int siz = 7;
                            // Each level is left-padded with zeros to 7 characters so the joined
                            // string compares in numeric order. lpad cuts longer values to 7
                            // characters. group_concat joins with its default comma, so the first
                            // 23 characters hold three full levels: levels 5, 12 and 300 give
                            // "0000005,0000012,0000300".
                            flds.add(String.format("substring(group_concat(lpad(c.sort_level, %d, 0) order by c.sort_level), 1, %d) sort_val",
                                    siz, (3 * siz + 2)));
                            List<String> groupby = ImmutableList.of("t.record_id", "t.item_id");
                            return String.format("select %s from %s t left join %s c on %s where %s group by %s",
                                    Joiner.on(", ").join(flds), ctx.getDataTable(),
                                    ctx.getAccountSortTable(), Joiner.on(" and ").join(ons),
                                    Joiner.on(" and ").join(fragments), Joiner.on(", ").join(groupby));
                        }
                    } else {
                        // Without multi-sort, a record holding several accounts sorts by the
                        // smallest account sort level.
                        flds.add("record_id");
                        flds.add("min(sort_level) sort_val");

                        return String.format(
                                "select %s from %s t left join %s c on %s where %s group by record_id",
                                Joiner.on(", ").join(flds), ctx.getDataTable(),
                                ctx.getAccountSortTable(), Joiner.on(" and ").join(ons),
                                Joiner.on(" and ").join(fragments));
                    }
                }
                // A single account choice still groups by record and takes min, so several stored
                // rows for one record are reduced to the smallest level.
                case AccountChoice: {
                    flds = Lists.newArrayList();
                    flds.add("record_id");
                    flds.add("min(sort_level) sort_val");
                    ons = Lists.newArrayList();
                    ons.add("t.param3=c.mid");
                    fragments = Lists.newArrayList();
                    fragments.add(
                            String.format("t.del_flag=%d", ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
                    fragments.add("t.ver=0");
                    fragments.add("t.indx>0");
                    fragments.add("t.item_id = ?");
                    binds.add(this.itemId);

                    return String.format(
                            "select %s from %s t left join %s c on %s where %s group by record_id",
                            Joiner.on(", ").join(flds), ctx.getDataTable(),
                            ctx.getAccountSortTable(), Joiner.on(" and ").join(ons),
                            Joiner.on(" and ").join(fragments));
                }
                // Numbers sort on param3, and a row is dropped when param1 holds the literal text
                // null in either of its two spellings.
                case Number: {
                    flds = Lists.newArrayList();
                    flds.add("record_id");
                    flds.add("param3 sort_val");

                    fragments = Lists.newArrayList();
                    fragments.add(String.format("del_flag=%d", ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
                    fragments.add("ver=0");
                    fragments.add("param1!='null'");
                    fragments.add("param1!='NULL'");
                    fragments.add("item_id = ?");
                    binds.add(this.itemId);

                    return String.format("select %s from %s where %s", Joiner.on(", ").join(flds),
                            ctx.getDataTable(), Joiner.on(" and ").join(fragments));
                }
                // Text-like types sort on the raw param1 text in the database's string order, and
                // keep only rows whose param3 is positive.
                case Text:
                case LongText:
                case Counter:
                case SelectInput: {
                    flds = Lists.newArrayList();
                    flds.add("record_id");
                    flds.add("param1 sort_val");

                    fragments = Lists.newArrayList();
                    fragments.add(String.format("del_flag=%d", ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
                    fragments.add("ver=0");
                    fragments.add("param3>0");
                    fragments.add("item_id = ?");
                    binds.add(this.itemId);

                    return String.format("select %s from %s where %s", Joiner.on(", ").join(flds),
                            ctx.getDataTable(), Joiner.on(" and ").join(fragments));
                }
                // Dates sort on param1 as stored, and drop rows whose param1 is the text null, the
                // same way Number does.
                case Date: {
                    flds = Lists.newArrayList();
                    flds.add("record_id");
                    flds.add("param1 sort_val");

                    fragments = Lists.newArrayList();
                    fragments.add(String.format("del_flag=%d", ctx.getDelFlag() == DelFlag.DELETED ? 1 : 0));
                    fragments.add("ver=0");
                    fragments.add("param1!='null'");
                    fragments.add("param1!='NULL'");
                    fragments.add("item_id = ?");
                    binds.add(this.itemId);

                    return String.format("select %s from %s where %s", Joiner.on(", ").join(flds),
                            ctx.getDataTable(), Joiner.on(" and ").join(fragments));
                }
                // Any other resolved type gives null instead of a query; DataRecordSelector is one
                // of them, even though isDirectSorter treats it as direct.
                default:
                    return null;
            }
        }
    }

    /**
     * Returns the lookup query that maps a stored key to a sort level, or null when the sorter
     * reads its value straight from a column. Its column names are the ones
     * getHybridOuterMostSorterAliases reads under the alias s plus the ordinal: sort_level for a
     * lock sorter, and otherwise sort_val, plus sort_val_m1 and sort_val_m2 with multi-sort.
     */
    String buildHybridSortSql(DocumentQueryContext ctx, List<Object> binds) {
        if (isDirectSorter(ctx)) {
            return null;
        }
        if (isLock()) {
            // The lock lookup keeps the column name sort_level, which
            // getHybridOuterMostSorterAliases renames to sort_val<n>_l1.
            return String.format("select mid val, sort_level from %s", ctx.getAccountSortTable());
        } else if (isBasicInfo()) {
            return String.format("select mid val, sort_level sort_val from %s",
                    ctx.getAccountSortTable());
        } else {
            ItemTypes itemType = ctx.getItemType(this.itemId);
            if (itemType == ItemTypes.DynaChangeableLabel) {
                itemType = ctx.getDynaChangeableLabelDataType(this.itemId);
            }
            switch (itemType) {
                case Radio:
                case Select: {
                    // Choices are keyed by their index, and the item id is bound once.
                    final String sql = String.format("select indx val, sort_level sort_val from %s where item_id = ?",
                            ctx.getChoiceTable());
                    binds.add(this.itemId);
                    return sql;
                }
                case CheckBox: {
                    // If the context names a list table for this checkbox, each list id is mapped
                    // to its choices' levels; otherwise the lookup falls back to single choice
                    // indexes.
                    String checkboxListTableName = ctx.getCheckboxListTableName(this.itemId);
                    if (checkboxListTableName != null) {
                        List<String> flds = Lists.newArrayList();
                        flds.add("list_id val");
                        flds.add("sort_level sort_val");
                        if(ctx.useMultiSort) {
                            flds.add("lead(sort_level, 1) over (partition by list_id order by sort_level) sort_val_m1");
                            flds.add("lead(sort_level, 2) over (partition by list_id order by sort_level) sort_val_m2");
                            flds.add("rank() over (partition by list_id order by sort_level) as eachrank");
                        }
                        // The item_id = ? condition sits in the join, not in a where clause, so
                        // list rows with no matching choice still appear, with null levels.
                        // Multi-sort ranks with rank(), so equal levels share a rank.
                        final String sql = String.format("select %s from %s l left join %s c on item_id = ? and l.value=c.indx",
                                Joiner.on(", ").join(flds), checkboxListTableName, ctx.getChoiceTable());
                        binds.add(this.itemId);
                        return sql;
                    } else {
                        final String sql = String.format("select indx val, sort_level sort_val from %s where item_id = ?",
                                ctx.getChoiceTable());
                        binds.add(this.itemId);
                        return sql;
                    }
                }
                // Categories need no item filter, so nothing is bound.
                case Category: {
                    return String.format("select cat_id val, sort sort_val from %s",
                            ctx.getCategoryTable());
                }
                case AccountList: {
                    // With a list table, each list value is joined to the account sort table on
                    // the account id; without one, accounts map directly. Neither form binds
                    // anything.
                    String accountListTableName = ctx.getAccountListTableName(this.itemId);
                    if (accountListTableName != null) {
                        List<String> flds = Lists.newArrayList();
                        flds.add("list_id val");
                        flds.add("sort_level sort_val");
                        if(ctx.useMultiSort) {
                            flds.add("lead(sort_level, 1) over (partition by list_id order by sort_level) sort_val_m1");
                            flds.add("lead(sort_level, 2) over (partition by list_id order by sort_level) sort_val_m2");
                            flds.add("rank() over (partition by list_id order by sort_level) as eachrank");
                        }
                        return String.format("select %s from %s l left join %s a on l.value=a.mid",
                                Joiner.on(", ").join(flds), accountListTableName, ctx.getAccountSortTable());
                    } else {
                        return String.format("select mid val, sort_level sort_val from %s",
                                ctx.getAccountSortTable());
                    }
                }
                // A single account choice maps account ids to levels, with no bind.
                case AccountChoice: {
                    return String.format("select mid val, sort_level sort_val from %s",
                            ctx.getAccountSortTable());
                }
                default:
                    return null;
            }
        }
    }

    /**
     * Record-level lookup: for every non-direct sorter it maps account ids to sort levels,
     * whatever the sorter's kind.
     */
    String buildRecordSortSql(DocumentQueryContext ctx, List<Object> binds) {
        if (isDirectSorter(ctx)) {
            return null;
        }

        return String.format("select mid val, sort_level sort_val from %s",
                ctx.getAccountSortTable());
    }

    /**
     * Decides whether the sort value is read straight from a column (true) or must be looked up in
     * another table (false). Every field and alias method branches on it, so it decides whether a
     * query carries sort_val<n> or the _key and _exist names.
     */
    boolean isDirectSorter(DocumentQueryContext ctx) {
        boolean ret;
        // A lock needs the account sort table for its second key, so it is never direct.
        if (isLock()) {
            ret = false;
        } else if (isDocumentLike()) {
            ret = true;
        } else if (isBasicInfo()) {
            switch (this.basicInfoKey) {
                case RECORD_ID:
                case REG_DATE:
                case LAST_UPD_DATE:
                    ret = true;
                    break;
                case LAST_UPD_ACCOUNT:
                case REG_ACCOUNT:
                    ret = false;
                    break;
                default:
                    ret = false;
                    break;
            }
        } else if (isDelInfo()) {
            // The deletion date is direct, while the deleting account is ranked through the
            // account sort table.
            switch (this.delInfoKey) {
                case DEL_ACCOUNT:
                    ret = false;
                    break;
                case DEL_DATE:
                    ret = true;
                    break;
                default:
                    ret = false;
                    break;
            }
        } else {
            // The item type is resolved the same way as in buildSql, so both agree on how a
            // DynaChangeableLabel is treated.
            ItemTypes itemType = ctx.getItemType(this.itemId);
            if (itemType == ItemTypes.DynaChangeableLabel) {
                itemType = ctx.getDynaChangeableLabelDataType(this.itemId);
            }
            switch (itemType) {
                case Radio:
                case CheckBox:
                case Select:
                case Category:
                case AccountList:
                case AccountChoice:
                    ret = false;
                    break;
                case Number:
                case Text:
                case LongText:
                case Counter:
                case Date:
                case SelectInput:
                case DataRecordSelector:
                    ret = true;
                    break;
                // Unlisted types raise IllegalArgumentException; the message uses Object's
                // toString, since this class does not override it.
                default:
                    throw new IllegalArgumentException("unknown sorter " + this);
            }
        }
        return ret;
    }

    /**
     * Basic-info sorters name a record column; every other kind passes itemId to the context, and
     * itemId is null for lock, deletion and like sorters.
     */
    String getColumnName(DocumentQueryContext ctx) {
        if (isBasicInfo()) {
            return getBasicInfoField();
        }
        return ctx.getDocItemColumnName(this.itemId);
    }

    /**
     * False outside hybrid contexts and always false for likes. Inside a hybrid context, lock and
     * basic-info sorters always count as document-table columns, and item sorters count when the
     * context marks the item as a document item.
     */
    boolean isDocTableColumn(DocumentQueryContext ctx) {
        boolean ret = false;
        if (ctx.isHybrid()) {
            if (isDocumentLike()) {
                ret = false;
            } else {
                ret = isBasicInfo() || isLock() || ctx.isDocItem(itemId);
            }
        }
        return ret;
    }

    /**
     * Resolves the type on the first call and caches it; non-item sorters give null. The cached
     * value is the raw type, not the resolved label type.
     */
    ItemTypes getItemType(DocumentQueryContext ctx) {
        if (this.itemId == null) {
            return null;
        }
        if (this.itemType == null) {
            this.itemType = ctx.getItemType(this.itemId);
        }
        return this.itemType;
    }

    boolean isInvalidSorter(DocumentQueryContext ctx) {
        return !isValidSorter(ctx);
    }

    /**
     * Non-item kinds are always valid. For items the type is cached and then checked against a
     * fixed list of fourteen types, so a null or unlisted type gives false.
     */
    boolean isValidSorter(DocumentQueryContext ctx) {
        if (isBasicInfo() || isLock() || isDelInfo() || isDocumentLike()) {
            return true;
        }
        if (this.itemType == null) {
            this.itemType = ctx.getItemType(this.itemId);
        }
        return ImmutableList
                .of(ItemTypes.CheckBox, ItemTypes.Radio, ItemTypes.Select, ItemTypes.Category,
                        ItemTypes.AccountList, ItemTypes.AccountChoice, ItemTypes.Number, ItemTypes.Text,
                        ItemTypes.LongText, ItemTypes.Counter, ItemTypes.SelectInput, ItemTypes.Date,
                        ItemTypes.DynaChangeableLabel, ItemTypes.DataRecordSelector)
                .contains(itemType);
    }

    /**
     * Reads only the cached itemType. It gives false until getItemType or isValidSorter has filled
     * the cache, false for every non-item sorter, and false for a DynaChangeableLabel whatever its
     * data type.
     */
    boolean isForeignSortValueNullable() {
        // Item types whose sort value is looked up in a foreign table and may be null.
        return ImmutableList
                .of(ItemTypes.CheckBox, ItemTypes.Radio, ItemTypes.Select, ItemTypes.AccountList,
                        ItemTypes.AccountChoice)
                .contains(itemType);
    }

    /**
     * Builds the ORDER BY terms over the aliases the field methods create, such as sort_val2 and
     * sort_val2_l1 for ordinal 2. It relies on finalizeSorters having set ordinal and hybrid.
     */
    List<String> buildOrderByClause(DocumentQueryContext ctx) {
        List<String> orders = Lists.newArrayList();
        String field = "sort_val" + this.ordinal;
        if (this.isLock()) {
            // The lock-owner term is used only where a sort_val column was selected: the hybrid
            // inner select always has one, and buildSql adds one only when the user may not
            // unlock.
            if (ctx.isHybrid() || !ctx.isDocUnlockAuthorized()) {
                if (this.descending) {
                    // Oracle gets an explicit null placement, nulls last when descending and first
                    // when ascending, so null sorts as the lowest value in both directions; other
                    // databases keep their default.
                    if (ctx.isOracle()) {
                        orders.add(String.format("%s desc nulls last", field));
                    } else {
                        orders.add(String.format("%s desc", field));
                    }
                } else {
                    if (ctx.isOracle()) {
                        orders.add(String.format("%s nulls first", field));
                    } else {
                        orders.add(field);
                    }
                }
            }
            // The owner's sort level and then the lock date break ties, in the same direction as
            // the main key.
            if (this.descending) {
                if (ctx.isOracle()) {
                    orders.add(String.format("%s_l1 desc nulls last", field));
                    orders.add(String.format("%s_l2 desc nulls last", field));
                } else {
                    orders.add(String.format("%s_l1 desc", field));
                    orders.add(String.format("%s_l2 desc", field));
                }
            } else {
                if (ctx.isOracle()) {
                    orders.add(String.format("%s_l1 nulls first", field));
                    orders.add(String.format("%s_l2 nulls first", field));
                } else {
                    orders.add(String.format("%s_l1", field));
                    orders.add(String.format("%s_l2", field));
                }
            }
        } else if (isDirectSorter(ctx)) {
            // Basic-info columns keep the default null order, while other direct values ask for
            // nulls last; buildSortString shows how each database form applies that.
            orders.add(buildSortString(ctx, field, this.descending, !isBasicInfo()));
        } else {
            // In hybrid mode a nullable lookup value is preceded by its _exist flag, sorted
            // descending. On Oracle, nulls last puts rows that hold a key (1) before rows without
            // one in either direction.
            if (this.hybrid && isForeignSortValueNullable()) {
                if (ctx.isOracle()) {
                    orders.add(String.format("%s_exist desc nulls last", field));
                } else {
                    orders.add(String.format("%s_exist desc", field));
                }
            }
            orders.add(buildSortString(ctx, field, this.descending));
            // The _m1 and _m2 tie-breakers compare the second and third chosen levels. They are
            // added only on Oracle, and in hybrid mode only when the item has a combination table.
            if (ctx.useMultiSort && !isBasicInfo() && ctx.isOracle()) {
                ItemTypes itemType = ctx.getItemType(this.itemId);
                if (itemType == ItemTypes.CheckBox || itemType == ItemTypes.AccountList) {
                    if (!this.hybrid || ctx.getCombinationTableName(this.itemId) != null) {
                        if (this.descending) {
                            orders.add(String.format("sort_val%d_m1 desc nulls last", this.ordinal));
                            orders.add(String.format("sort_val%d_m2 desc nulls last", this.ordinal));
                        } else {
                            orders.add(String.format("sort_val%d_m1 nulls first", this.ordinal));
                            orders.add(String.format("sort_val%d_m2 nulls first", this.ordinal));
                        }
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Must run once over the final sorter list before any SQL or alias is built. Ordinals run 1,
     * 2, 3 in list order, so the first sorter's columns are sort_val1 and so on.
     */
    static void finalizeSorters(DocumentQueryContext ctx,
            List<DocumentQuerySorter> sorters) {
        int ordinal = 1;
        for (DocumentQuerySorter sorter : sorters) {
            sorter.ordinal = ordinal++;
            // hybrid is recomputed on each run, and a record-id sorter never becomes hybrid, even
            // inside a hybrid context.
            if (sorter.isDocTableColumn(ctx) &&
                    sorter.basicInfoKey != BasicInfo.RECORD_ID) {
                sorter.hybrid = true;
            } else {
                sorter.hybrid = false;
            }
        }
    }

    /**
     * Defaults to nulls last.
     */
    private String buildSortString(DocumentQueryContext ctx, String field, boolean descending) {
        return buildSortString(ctx, field, descending, true);
    }

    /**
     * Forms one ORDER BY term. On Oracle, nullsLast adds an explicit nulls last in both
     * directions; elsewhere it matters only when ascending, and a descending term is plain desc.
     */
    private String buildSortString(DocumentQueryContext ctx, String field, boolean descending,
            boolean nullsLast) {
        String sortString;
        if (ctx.isOracle()) {
            if (descending) {
                if (nullsLast) {
                    sortString = String.format("%s desc nulls last", field);
                } else {
                    sortString = String.format("%s desc", field);
                }
            } else {
                if (nullsLast) {
                    sortString = String.format("%s nulls last", field);
                } else {
                    sortString = field;
                }
            }
        } else {
            if (descending) {
                sortString = String.format("%s desc", field);
            } else {
                // For values 3, NULL and 1, the key "x is null" is 0, 1 and 0, so the order
                // becomes 1, 3, NULL.
                if (nullsLast) {
                    // Sorts NULL values after all other values.
                    sortString = String.format("%s is null asc, %s", field, field);
                } else {
                    sortString = field;
                }
            }
        }
        return sortString;
    }

    /**
     * Select-list entries for the innermost hybrid query. The names must match
     * pickupHybridSorterFields and getHybridOuterMostSorterAliases for the same ordinal, and any
     * bind is appended in placeholder order.
     */
    List<String> getHybridInnerMostSelectedFields(DocumentQueryContext ctx, List<Object> binds) {
        List<String> selectedFields = Lists.newArrayList();
        if (isLock()) {
            // sort_val<n> is null for unlocked records. When the user may not unlock, the current
            // account's locks get 0 and other locks 1; otherwise every lock gets 1.
            if (!ctx.isDocUnlockAuthorized()) {
                selectedFields.add(String.format(
                        "case when lock_account is null then null when lock_account = ? then 0 else 1 end sort_val%d",
                        this.ordinal));
                binds.add(ctx.getAccountId());
            } else {
                selectedFields.add(
                        String.format("case when lock_account is null then null else 1 end sort_val%d",
                                this.ordinal));
            }
            // The lock account is exposed as the _key column and the lock date as the _l2 key.
            selectedFields.add(String.format("lock_account sort_val%d_key", this.ordinal));
            selectedFields.add(String.format("lock_date sort_val%d_l2", this.ordinal));
        } else {
            // A direct sorter selects its column under the final name sort_val<n>, so later layers
            // pass it through unchanged.
            if (isDirectSorter(ctx)) {
                selectedFields
                        .add(String.format("%s sort_val%d", getColumnName(ctx), this.ordinal));
            } else {
                String columnName = getColumnName(ctx);
                // _exist is 1 when the column holds a key and null otherwise; buildOrderByClause
                // uses it as a leading term in hybrid mode.
                if (isForeignSortValueNullable()) {
                    selectedFields
                            .add(String.format("case when %s is null then null else 1 end sort_val%d_exist",
                                    columnName, this.ordinal));
                }
                selectedFields
                        .add(String.format("%s sort_val%d_key", columnName, this.ordinal));
            }
        }
        return selectedFields;
    }

    List<String> getRecordInnerMostSelectedFields(DocumentQueryContext ctx, List<Object> binds) {
        List<String> selectedFields = Lists.newArrayList();
        // The same selection as the hybrid method, without the lock case and without any bind.
        if (isDirectSorter(ctx)) {
            selectedFields
                    .add(String.format("%s sort_val%d", getColumnName(ctx), this.ordinal));
        } else {
            String columnName = getColumnName(ctx);
            if (isForeignSortValueNullable()) {
                selectedFields
                        .add(String.format("case when %s is null then null else 1 end sort_val%d_exist",
                                columnName, this.ordinal));
            }
            selectedFields.add(String.format("%s sort_val%d_key", columnName, this.ordinal));
        }
        return selectedFields;
    }

    /**
     * Re-selects from firstAlias exactly the names the innermost select produced, in the same
     * order; for example, t.sort_val1_key for alias t and ordinal 1.
     */
    List<String> pickupHybridSorterFields(DocumentQueryContext ctx,
            String firstAlias) {
        List<String> selected = Lists.newArrayList();
        if (isLock()) {
            selected.add(String.format("%s.sort_val%d", firstAlias, this.ordinal));
            selected.add(String.format("%s.sort_val%d_key", firstAlias, this.ordinal));
            selected.add(String.format("%s.sort_val%d_l2", firstAlias, this.ordinal));
        } else {
            if (isDirectSorter(ctx)) {
                selected.add(String.format("%s.sort_val%d", firstAlias, this.ordinal));
            } else {
                if (isForeignSortValueNullable()) {
                    selected
                            .add(String.format("%s.sort_val%d_exist", firstAlias, this.ordinal));
                }
                selected
                        .add(String.format("%s.sort_val%d_key", firstAlias, this.ordinal));
            }
        }
        return selected;
    }

    /**
     * Record-level counterpart of the method above, without the lock case.
     */
    List<String> pickupRecordSorterFields(DocumentQueryContext ctx,
            String firstAlias) {
        List<String> selected = Lists.newArrayList();
        if (isDirectSorter(ctx)) {
            selected.add(String.format("%s.sort_val%d", firstAlias, this.ordinal));
        } else {
            if (isForeignSortValueNullable()) {
                selected
                        .add(String.format("%s.sort_val%d_exist", firstAlias, this.ordinal));
            }
            selected.add(String.format("%s.sort_val%d_key", firstAlias, this.ordinal));
        }
        return selected;
    }

    /**
     * Outermost select list: direct values and _exist flags come from firstAlias, and looked-up
     * levels come from the source aliased s plus the ordinal (s2 for ordinal 2), renamed to
     * sort_val<n> so that buildOrderByClause finds them.
     */
    List<String> getHybridOuterMostSorterAliases(DocumentQueryContext ctx, String firstAlias) {
        List<String> sortFieldAlias = Lists.newArrayList();
        String alias = "s" + this.ordinal;
        if (isLock()) {
            sortFieldAlias.add(String.format("%s.sort_val%d", firstAlias, this.ordinal));
            // For a lock, the owner's sort level becomes the _l1 key, between the owner flag and
            // the lock date.
            sortFieldAlias.add(String.format("%s.sort_level sort_val%d_l1", alias, this.ordinal));
            sortFieldAlias.add(String.format("%s.sort_val%d_l2", firstAlias, this.ordinal));
        } else {
            if (isDirectSorter(ctx)) {
                sortFieldAlias.add(String.format("%s.sort_val%d", firstAlias, this.ordinal));
            } else {
                if (isForeignSortValueNullable()) {
                    sortFieldAlias
                            .add(String.format("%s.sort_val%d_exist", firstAlias, this.ordinal));
                }
                sortFieldAlias.add(String.format("%s.sort_val sort_val%d", alias, this.ordinal));
            }
        }
        ItemTypes itemType = ctx.getItemType(this.itemId);
        // The multi-sort columns are added only for CheckBox and AccountList items that have a
        // combination table; they feed the _m1 and _m2 terms of buildOrderByClause.
        if (ctx.useMultiSort) {
            if( itemType == ItemTypes.CheckBox || itemType == ItemTypes.AccountList) {
                if (ctx.getCombinationTableName(this.itemId) != null) {
                    sortFieldAlias.add(String.format("%s.sort_val_m1 sort_val%d_m1", alias, this.ordinal));
                    sortFieldAlias.add(String.format("%s.sort_val_m2 sort_val%d_m2", alias, this.ordinal));
                }
            }
        }
        return sortFieldAlias;
    }

    /**
     * Record-level counterpart of the method above, with no lock case and no multi-sort columns.
     */
    List<String> getRecordOuterMostSorterAliases(DocumentQueryContext ctx, String firstAlias) {
        List<String> sortFieldAlias = Lists.newArrayList();
        String alias = "s" + this.ordinal;
        if (isDirectSorter(ctx)) {
            sortFieldAlias.add(String.format("%s.sort_val%d", firstAlias, this.ordinal));
        } else {
            if (isForeignSortValueNullable()) {
                sortFieldAlias
                        .add(String.format("%s.sort_val%d_exist", firstAlias, this.ordinal));
            }
            sortFieldAlias.add(String.format("%s.sort_val sort_val%d", alias, this.ordinal));
        }
        return sortFieldAlias;
    }
}
