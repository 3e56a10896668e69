/*
 * Stores a category tree in one table, where each row holds a parent ID and a SORT string key. The
 * SORT key orders siblings, and its prefix marks descendants: a child's key starts with its
 * parent's key. Reads build Category objects through the two result handlers and
 * makeCategoryObject. saveCategory takes the tree's write lock and decides whether the category is
 * new or moved. If so, adjustSortLevel picks a key among the siblings, re-keying them through
 * updateSortLevels when there is no room, and updateSortLevel then writes the row and rewrites its
 * subtree's key prefix. Deletion only sets DEL_FLAG. Authority maps are computed from owners and
 * administrators and then handed to registered extensions.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.docsearch.TreeSortLevel;
import jp.co.fenritia.hibiki.smartdb.hookpoints.CategoryAdminAuthority;
import jp.co.fenritia.hibiki.smartdb.hookpoints.CategoryAdminAuthorityExtensionPoints;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.TransactionRunner;
import jp.co.fenritia.insuite.system.rdb.TransactionRunner.SqlUpdateStatement;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance fields; callers use the package-level singleton, and only the static parser
 * and logger are shared.
 */
class CategoryDAO {

    /*
     * カテゴリ管理
     */
    private static final String TBL_HBK_CATEGORY = "TBL_HBK_CATEGORY";

    // makeCategoryObjectメソッドを呼び出すためのハンドラ
    static class CategoryHandler implements ResultSetHandler<Category> {
        @Override
        public Category handle(ResultSet rs) throws SQLException {
            // An empty result yields null, which loadCategory(Long) and loadActuralCategory return
            // to their callers as is; rows after the first are never read.
            if (!rs.next()) {
                return null;
            }
            return makeCategoryObject(rs);
        }
    }

    /**
     * Produces one Category per row in result-set order, or an empty list for no rows, so the
     * ordering comes only from each query's order by.
     */
    static class CategoryListHandler implements ResultSetHandler<List<Category>> {
        @Override
        public List<Category> handle(ResultSet rs) throws SQLException {
            List<Category> results = Lists.newArrayList();
            while (rs.next()) {
                results.add(makeCategoryObject(rs));
            }
            return results;
        }
    }

    /**
     * Hibikiテーブルの情報を使用してCategoryオブジェクトを生成します.
     * @param rs ResultSet
     * @return CategoryObject
     * @throws SQLException 
     */
    static Category makeCategoryObject(ResultSet rs) throws SQLException {
        // Columns are read by name, so any query given to the two handlers must select CAT_ID,
        // PARENT_ID, TITLE, OWNER and DEL_FLAG; every query here uses select *.
        Category category = new Category(rs.getLong("CAT_ID"));
        category.setParentId(rs.getLong("PARENT_ID"));
        category.setName(rs.getString("TITLE"));
        category.setOwner(rs.getLong("OWNER"));
        category.setDeleteFlag(rs.getInt("DEL_FLAG"));
        // Marking the object loaded makes loadCategory(Category) skip a second query for it.
        category.loaded = true;
        return category;
    }
    static final CategoryDAO singleton = new CategoryDAO();
    private static final Log log = LogFactory.getLog(CategoryDAO.class);
    /**
     * sortLevel parser object. The category tree is ordered by the SORT key of each category.
     */
    private static final TreeSortLevel sortLevelParser = new TreeSortLevel();

    /**
     * Creates the table and ID sequence when absent. The INSERT in updateSortLevel binds ten
     * positional values: the five columns declared here, then the values for the common columns.
     * The column order set here must stay in step with it. The sequence starts at 1, which leaves
     * 0 free for the top category.
     */
    void checkDatabase() throws Exception {
        TableDefinition tbl = new TableDefinition(TBL_HBK_CATEGORY);
        tbl.addColumn("CAT_ID", "NUMBER(18)", false);
        tbl.setPrimaryKey("CAT_ID");
        tbl.addColumn("PARENT_ID", "NUMBER(18)", false);
        tbl.addColumn("TITLE", "VARCHAR2(480)", false);
        tbl.addColumn("OWNER", "NUMBER(18)", false);
        tbl.addColumn("SORT", "VARCHAR2(480)", false, true);
        tbl.addCommonColumns();
        TableUtils.requireTable(tbl);
        SequentialNumber.requireSequence("tbl_hbk_category_id", 1L, 999999999999999999L, 1L, false);
    }

    /**
     * This method loads a category's properties from the database, if they were not already loaded.
     * @param target
     */
    void loadCategory(Category target) {
        // 既にデータが存在している場合は何もしない
        if (target.isTopCategory() || target.isNewCategory() || target.loaded) {
            // Top, unsaved or already loaded categories need no query, so the method returns
            // without touching the database.
            return;
        }
        // A missing row marks the target deleted. A failed query ends in the catch below.
        try {
            // Only blank fields are filled, so values the caller set on the target before loading
            // win over the stored row.
            Category cat = new DatabaseSessionQueryRunner().query("select * from tbl_hbk_category where cat_id=?", new CategoryHandler(), target.getId());
            if (cat != null) {
                target.setNameIfBlank(cat.getName());
                target.setParentIdIfBlank(cat.getParentId());
                target.setOwnerIfBlank(cat.getOwner());
                target.setDeleteFlagIfBlank(cat.getDeleteFlag());

            } else {
                // categoryIdが指定されているが、見つからない場合は、削除されたことにする
                target.setDeleteFlag(1);
            }
            // The loaded flag is also set when the row was missing, so a category once marked
            // deleted is not looked up again. On an exception the flag stays false, so a later
            // call retries.
            target.loaded = true;
        } catch (Exception e) {
            log.error("failed to load category item " + target.getId(), e);
        }
    }

    /**
     * 削除済み、存在しないカテゴリを取得しない場合がある。
     * @param id
     * @return
     */
    Category loadCategory(Long id) {
        log.trace("loading category " + id);
        // null and 0 are answered without a query by a fresh Category carrying that id. Rows with
        // DEL_FLAG=1 are still returned by the query below, unlike loadActuralCategory.
        if (id == null || id == 0) {
            return new Category(id);
        }
        if (id < 0) {
            throw new UnsupportedOperationException("Cannot load negative categoryId=" + id);
        }
        try {
            // Gives null both when no row matches and when the query fails; the failure is only
            // logged.
            return new DatabaseSessionQueryRunner().query("select * from tbl_hbk_category where cat_id=?", new CategoryHandler(), id);
        } catch (Exception e) {
            log.error("failed to load category item " + id, e);
            return null;
        }
    }

    /**
     * 存在するカテゴリを取得する場合。
     * 削除済みも、存在しないカテゴリはnullを返す。
     * @param id
     * @return
     */
    Category loadActuralCategory(Long id) {
        // Unlike loadCategory(Long), 0 and negative IDs give null here rather than a top category
        // or an exception.
        if (id == null || id <= 0) {
            return null;
        }
        try {
            return new DatabaseSessionQueryRunner().query("select * from tbl_hbk_category where del_flag=0 and cat_id=?", new CategoryHandler(), id);
        } catch (Exception e) {
            log.error("failed to load category item " + id, e);
            return null;
        }
    }

    /**
     * Getting all children.
     * @param parent
     * @return
     */
    List<Category> getChildren(Category parent, int depth) {
        // depth 1 uses the parent_id query. Any other depth uses the SORT prefix, which reaches
        // the whole subtree in one query.
        if (parent == null) {
            return ImmutableList.of();
        }
        if (depth == 1) {
            return getChildren(parent);
        }
        // extract all descendants of a category (the category itself is not included)
        // 子DEPTHを、sortの文字数からチェックする
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            List<String> wheres = Lists.newArrayList();
            List<Object> binds = Lists.newArrayList();
            // A parent without a stored key, such as the top, falls back to "X". The LIKE pattern
            // key + "_%" needs at least one more character, so the parent's own row never matches.
            String sortStr = StringUtils.defaultString(parent.getSortStr(), "X");
            String childSortStrPattern = sortStr.concat("_%");
            wheres.add("SORT like ?");
            binds.add(childSortStrPattern);
            // depthが2以上240未満の場合のみ階層を制限する
            if (depth > 1 && depth < 240) {
                // 1階層ごとにsort文字列が2文字伸びるため、「sort文字列長＋depth×2」以内で判断
                int childSortStrMaxLen = sortStr.length() + depth * 2;
                // Example: a parent key of length 3 with depth 2 allows keys up to length 7. A
                // depth of 0, a negative depth or 240 and above adds no limit, which is why delete
                // passes -1 to get every descendant.
                wheres.add("length(SORT)<=?");
                binds.add(childSortStrMaxLen);
            }
            // Deleted rows and their subtrees are left out, so a descendant of a deleted category
            // is not returned.
            wheres.add("DEL_FLAG=0");
            String sql = String.format("select * from %s where %s order by SORT", TBL_HBK_CATEGORY, StringUtils.join(wheres, " and "));
            return new DatabaseSessionQueryRunner().query(sql, new CategoryListHandler(), binds.toArray());
        } catch (Exception e) {
            log.error("failed to load category children: " + parent, e);
            return Lists.newArrayList();
        }
    }

    /**
     * Getting immediate children
     * List of categories is in sorted order
     * @param category
     * @return
     */
    List<Category> getChildren(Category category) {
        try {
            // A null category throws here before the try can catch anything. Query failures give
            // an empty mutable list.
            return new DatabaseSessionQueryRunner().query("select * from tbl_hbk_category where parent_id=? and del_flag = 0 order by sort", new CategoryListHandler(), category.getId());
        } catch (Exception e) {
            log.error("failed to load category children: " + category, e);
            return Lists.newArrayList();
        }
    }

    /**
     * Checks whether the category has any non-deleted immediate children
     * @param category
     * @return
     */
    boolean hasChildren(Category category) {
        try {
            // Only live children count. A failed query reports false, the same answer as having no
            // children.
            Long num = new DatabaseSessionQueryRunner().query("select count(*) from tbl_hbk_category where parent_id=? and del_flag = 0", ImprovedScalarHandler.longHandler, category.getId());
            if (num <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            log.error("failed to load category children: " + category, e);
            return false;
        }
    }

    /**
     * return stored sort level (key) for an element with given id (id might be missing, in this case we'll get null value here) and under given parent category id (parent can be missing here)
     * @param category
     * @return
     * @throws SQLException 
     */
    private String getCurrentSortLevel(QueryRunner queryRunner, Category category) throws SQLException {
        if (category.getId() == null) {
            return null;                     // 新規カテゴリ
        } else {
            // The row must match both the ID and the parent ID held in memory. A category whose
            // parent was changed but not yet saved therefore gives null, exactly like a new one.
            return queryRunner.query("select sort from tbl_hbk_category where cat_id = ? and parent_id = ? ", ImprovedScalarHandler.stringHandler, category.getId(), category.getParentId());
        }
    }

    /**
     * カテゴリは子リストでの現在位置（カテゴリの並び順）を出力。
     * カテゴリIDを元に並び順次を取得。
     * sortOrder はUI設定するパラメータのため、使わない。
     * @param queryRunner
     * @param category
     * @return
     * @throws SQLException 
     */
    int getCurrentSortPosition(QueryRunner queryRunner, Category category) throws SQLException {
        // Example: siblings with keys A (deleted), B and C. For C this counts A and B and returns
        // 3, while getNiceCurrentSortPosition counts only B and returns 2. New or reparented
        // categories give -1.
        String current = getCurrentSortLevel(queryRunner, category);
        if (current == null) {
            return -1;
        }
        // its real position: (number of records with right PARENT_ID and lower sort_key) + 1
        return queryRunner.query("select count(*)+1 from tbl_hbk_category where parent_id = ? and sort < ? ", ImprovedScalarHandler.integerHandler, category.getParentId(), current);
    }

    /**
     * カテゴリは子リストでの現在位置（有効カテゴリのみの並び順）を出力。
     * カテゴリIDを元に並び順次を取得。
     * @param queryRunner
     * @param category
     * @return
     * @throws SQLException 
     */
    int getNiceCurrentSortPosition(QueryRunner queryRunner, Category category) throws SQLException {
        String current = getCurrentSortLevel(queryRunner, category);
        if (current == null) {
            return -1;
        }
        // The result is a 1-based position among live siblings, the same scale as the category's
        // sortOrder.
        return getNiceSortPositionBySortLevel(queryRunner, category.getParentId(), current);
    }

    private Integer getNiceSortPositionBySortLevel(QueryRunner queryRunner, Long parentId, String current) throws SQLException {
        // its real position: (number of records with right PARENT_ID and lower sort_key) + 1
        return queryRunner.query("select count(*)+1 from tbl_hbk_category where parent_id = ? and sort < ? and del_flag=0", ImprovedScalarHandler.integerHandler, parentId, current);
    }

    /**
     * 有効カテゴリのみの並び順から
     * 削除されたカテゴリを計算に入れた元のSort位置に変換
     * @param queryRunner
     * @param category
     * @return
     * @throws SQLException 
     */
    private int convertSortPosition(QueryRunner queryRunner, Category category) throws SQLException {
        // Maps the requested sortOrder, a 1-based position among live siblings, to a position that
        // also counts deleted siblings, since deleted rows keep their SORT keys. The parent must
        // be non-null, so this is only reached when the category has siblings.
        Category parent = category.getParent();
        List<Category> colleague = parent.getChildren();
        int niceOrder = category.getSortOrder().intValue();
        // Orders below 1 are clamped to 1. Orders past the end point at the last live sibling but
        // keep their value, so 5 with two live siblings and no deleted keys before the last one
        // gives 5.
        if (niceOrder < 1) {
            niceOrder = 1;
        }
        Category destinationPostCat = null;
        if (colleague.isEmpty()) {
            niceOrder = 1;
            // With no live siblings the category itself is the reference. For a new category, or
            // one not yet stored under this parent, its key lookup gives null and the method
            // returns -1.
            destinationPostCat = category;
        } else if (colleague.size() < niceOrder) {
            destinationPostCat = colleague.get(colleague.size() - 1);
        } else {
            destinationPostCat = colleague.get(niceOrder - 1);
        }
        String destinationSortLevel = getCurrentSortLevel(queryRunner, destinationPostCat);
        if (destinationSortLevel == null) {
            // 新規の場合や親配下に追加する場合。
            return -1;
        }
        // 削除済みカテゴリ
        int deleteCnt = queryRunner.query("select count(*) from tbl_hbk_category where parent_id = ? and sort < ? and del_flag=1", ImprovedScalarHandler.integerHandler, category.getParentId(), destinationSortLevel);
        // Example: live siblings B and D, with deleted A and C keyed before D, and a sortOrder of
        // 2. D is the reference, two deleted keys are lower, and the result is 4.
        return niceOrder + deleteCnt;
    }

    /**
     * カテゴリは子リストでの現在位置（カテゴリの並び順）を出力。ただし、sortOrder ではなく、TBL_HBK_CATEGORY内部のsort値を出力。
     * @param queryRunner
     * @param category
     * @return
     * @throws SQLException 
     */
    String getCurrentSortPositionStr(QueryRunner queryRunner, Category category) throws SQLException {
        // Returns the raw SORT key, or null under the same conditions as getCurrentSortLevel.
        return getCurrentSortLevel(queryRunner, category);
    }

    private void updateSortLevel(QueryRunner queryRunner, Category category, String newSortLevel, Integer user) throws SQLException {
        String current;
        if (category.getId() == null) {
            current = null;
        } else {
            // This lookup matches the ID alone, unlike getCurrentSortLevel. A category being moved
            // to another parent is therefore still found, and it takes the update branch.
            current = queryRunner.query("select sort from tbl_hbk_category where cat_id = ?", ImprovedScalarHandler.stringHandler, category.getId());
        }
        int mid = user.intValue();
        String updDate = DateUtil.serializeDate(new Date());
        Long parentId = category.getParentId();
        if (current == null) {                    // inserting new node
            if (category.getId() != null) {
                // A null current key with an ID would mean the stored row is missing, so the
                // insert is refused rather than creating a second ID.
                throw new IllegalStateException("The category is not in the database, but already has an ID !");
            }
            long nextCategoryId = Application.getHibikiApplication().getNextSequentialNumber("tbl_hbk_category_id");
            Category parent = loadCategory(parentId);
            Long owner = category.getOwner();
            // A parent ID other than 0 must resolve to a stored row. Deleted parents also pass,
            // because loadCategory(Long) does not filter on DEL_FLAG. An owner left null falls
            // back to the parent's owner, and then to the user's ID.
            if (parentId != 0 && parent == null) {
                throw new IllegalArgumentException("parentId " + parentId + " is not a valid category ID");
            }
            if (owner == null && parent != null) {
                owner = parent.getOwner();
            } else if (owner == null && parent == null) { // the top level
                owner = (long) mid;
            }
            log.info("insert category " + nextCategoryId + " at " + newSortLevel);
            // The values are ID, parent, title, owner, sort key, the user and date twice, and a
            // DEL_FLAG of 0. The generated ID is then set on the category so the caller sees it.
            queryRunner.update("INSERT INTO " + TBL_HBK_CATEGORY + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", nextCategoryId, parentId, category.getName(), owner, newSortLevel, mid, updDate, mid, updDate, 0);
            category.setId(nextCategoryId);
        } else {
            // updating existing node
            queryRunner.update(" update tbl_hbk_category "
                    + " set sort = concat(?, substr(sort,?)) "
                    + " where sort > ? and sort < ?",
                    newSortLevel, current.length() + 1, current, getSearchLimit(current));
            log.info("move " + category + " from " + current + " to " + newSortLevel);
            Long categoryId = category.getId();
            String sql = "UPDATE " + TBL_HBK_CATEGORY + " SET TITLE = ?, "
                    + "OWNER = ?, " + "SORT = ?, " + "PARENT_ID = ?, " + "UPD_ACCOUNT = ?, "
                    + "UPD_DATE = ?" + " WHERE " + "CAT_ID = ?";
            Category parent = loadCategory(parentId);
            Long owner = category.getOwner();
            // The same parent and owner rules as for inserts apply here before the node's own row
            // is rewritten.
            if (parentId != 0 && parent == null) {
                throw new IllegalArgumentException("parentId " + parentId + " is not a valid category ID");
            }
            if (owner == null && parent != null) {
                owner = parent.getOwner();
            } else if (owner == null && parent == null) { // the top level
                owner = (long) mid;
            }
            int upd_cnt = queryRunner.update(sql, category.getName(), owner, newSortLevel, parentId, mid, updDate, categoryId);
            // A zero count becomes an SQLException, and saveCategory rolls back on it when it owns
            // the transaction.
            if (upd_cnt == 0) {
                log.error("could not find category " + categoryId + " for update");
                throw new SQLException("could not find category " + categoryId + " for update");
            }
        }
    }

    /**
     * Given a sort level, determine the exclusive upper bound of the SORT keys of the node and all nodes that directly or indirectly descend from it.
     */
    private String getSearchLimit(String sortLevel) {
        // keys moved aside with the "u" prefix get their limit in the "u" range as well
        if (StringUtils.startsWith(sortLevel, "u")) {
            // For "uab" the limit of "Xab" is computed and moved into the u range by toRangeStart.
            // A limit of "Y" becomes "v", the single letter after "u", so it lies above every key
            // that starts with "u".
            return toRangeStart(getSearchLimit("X" + sortLevel.substring(1)));
        }
        String stopKey = sortLevelParser.getNextSortLevel(sortLevel);
        if (stopKey == null) {
            // "Y" serves as the limit when the parser gives no next level; it sorts above every
            // key that starts with "X".
            stopKey = "Y";
        }
        return stopKey;
    }

    private String toRangeStart(String sortLevel) {
        // A one-character limit can only be the "Y" fallback from getSearchLimit. Longer keys keep
        // their tail and get "u" as the first character.
        if (sortLevel.length() == 1) {               // special case!
            if ("Y".equals(sortLevel)) {
                return "v";
            } else {
                throw new IllegalArgumentException(sortLevel);   // not possible
            }
        }
        return "u" + sortLevel.substring(1);
    }

    private void updateSortLevels(TransactionRunner transactionRunner, String[] oldValues, String[] newValues, String min, String max) throws SQLException {
        assert oldValues.length == newValues.length && oldValues.length > 0;

        // move these rows aside by replacing the first character of their key with "u", then give them their new keys
        transactionRunner.update("update tbl_hbk_category set sort = concat('u', substr(sort, 2)) " + " where sort >= ? and sort < ?", min, getSearchLimit(max));

        SqlUpdateStatement sql = new SqlUpdateStatement(" update tbl_hbk_category "
                + " set sort = concat(?, substr(sort, ?)) "
                + "where sort >= ? and sort < ?");
        for (int i = 0; i < oldValues.length; i++) {
            // Each old sibling's u-range subtree gets its new prefix. The suffix is cut at the new
            // key's length, so each newValues[i] must be as long as oldValues[i] for descendants
            // to keep their tails.
            sql.addToBatch(new Object[]{newValues[i], newValues[i].length() + 1, toRangeStart(oldValues[i]), toRangeStart(getSearchLimit(oldValues[i]))});
        }
        // The renames run as one atomic batch, so the subtrees end up either all re-keyed or not
        // re-keyed at all.
        transactionRunner.updateAtomically(new SqlUpdateStatement[]{sql});
    }

    /**
     * Find appropriate sort level based on the siblings of the specified node; also updates sort keys of the siblings, as needed.
     * The specified node is either new or moved.
     * @param transactionRunner
     * @param category
     * @param user
     * @throws UnsupportedOperationException if the spot is not found.
     * @throws SQLException 
     */
    private void adjustSortLevel(TransactionRunner transactionRunner, Category category, Integer user) throws SQLException {

        // collect all the siblings
        List<String> wheres = Lists.newArrayList();
        // Siblings are collected with no DEL_FLAG filter: deleted rows still hold keys, and a new
        // key must not collide with them.
        List<Object> binds = Lists.newArrayList();
        wheres.add("parent_id = ?");
        binds.add(category.getParentId());
        // Excluding the node itself means its old key is not treated as an occupied spot when it
        // moves within the same parent.
        if (category.getId() != null) {    // exclude self from the list
            wheres.add("cat_id != ?");
            binds.add(category.getId());
        }
        String sql = String.format("select sort from tbl_hbk_category where %s order by 1", StringUtils.join(wheres, " and "));
        List<String> otherNodes = transactionRunner.query(sql, ImprovedScalarListHandler.stringListHandler, binds.toArray());
        if (otherNodes.isEmpty()) { // no siblings: the node becomes the first child
            Long parentId = category.getParentId();
            String newSortLevel;
            if (parentId == null || parentId == 0) {
                // A root-level node, or the first child of a parent, gets a first-node key derived
                // from the parent's key, or from null at the root.
                newSortLevel = sortLevelParser.getSortLevelForFirstNode(null);
            } else {
                String sortLevel = transactionRunner.query("select sort from tbl_hbk_category where cat_id = ?", ImprovedScalarHandler.stringHandler, parentId);
                // 子カテゴリとして登録する場合
                newSortLevel = sortLevelParser.getSortLevelForFirstNode(sortLevel);
            }
            updateSortLevel(transactionRunner, category, newSortLevel, user);
            return;
        }
        int wantedPos = convertSortPosition(transactionRunner, category);
        // we need to move the node in the middle or at the end - some nodes must be re-sorted in this case
        String[] old = otherNodes.toArray(new String[otherNodes.size()]);
        // A null key means the parser found no free key at that position. The siblings are then
        // given fresh keys and the node goes between two of those.
        String newSortLevel = sortLevelParser.getPosition(old, wantedPos);
        String[] allNew;
        if (newSortLevel == null) {              // resort the items under this parent
            allNew = sortLevelParser.rehash(old);
            // wantedPos is clamped to 1..n+1, so the -1 from convertSortPosition places the node
            // first. Example: with three rehashed keys and wantedPos 2, the node goes between
            // allNew[0] and allNew[1]; with wantedPos 4 it goes after allNew[2], with null as the
            // upper neighbour.
            wantedPos = wantedPos < 1 ? 1 : wantedPos;
            wantedPos = wantedPos > allNew.length + 1 ? allNew.length + 1 : wantedPos;
            String before = wantedPos >= 2 ? allNew[wantedPos - 2] : null;
            String after = wantedPos > allNew.length ? null : allNew[wantedPos - 1];
            newSortLevel = sortLevelParser.getMiddle(before, after);
            if (newSortLevel == null) {
                throw new UnsupportedOperationException("cannot insert the category " + category + ", the parent node is full!");
            }
            // free-up the range of the siblings and the current element
            log.info("running sortlevel rehash for " + allNew.length + " categories");
            // When the node is already stored under this parent, its current key joins the range,
            // so its row and subtree are pushed aside with the siblings; updateSortLevel then finds
            // it by ID under its "u" key and moves it to newSortLevel.
            List<String> rangeSortKeys = Lists.newArrayList(old);
            String ownSortLevel = getCurrentSortLevel(transactionRunner, category);
            if (StringUtils.isNotEmpty(ownSortLevel)) {
                rangeSortKeys.add(ownSortLevel);
            }
            // Sorting yields the lowest and highest key in the block, and updateSortLevels moves
            // everything between them aside, subtrees included.
            Collections.sort(rangeSortKeys);
            String min = rangeSortKeys.get(0);
            String max = rangeSortKeys.get(rangeSortKeys.size() - 1);
            updateSortLevels(transactionRunner, old, allNew, min, max);
        }
        // now actually insert the child
        updateSortLevel(transactionRunner, category, newSortLevel, user);
    }

    /**
     * カテゴリ情報の保存
     *
     * @param db DBセッション
     * @param user 更新ユーザ
     * @param category 保存するカテゴリー
     */
    void saveCategory(DatabaseSession db, Account user, Category category) throws SQLException, InterruptedException {
        // The category's sortOrder is its requested 1-based position among live siblings. It
        // decides below whether a plain update is enough.
        Long parentId = category.getParentId();
        Long categoryId = category.getId();
        String categoryName = category.getName();
        Long owner = category.getOwner();
        Integer mid = user.getId();
        String updDate = DateUtil.serializeDate(new Date());
        String sql = "";
        // begin the write transaction for Hibiki SmartDB
        boolean hasParentTransaction = !db.getAutoCommit();
        if (!hasParentTransaction) {
            db.beginTransaction();
        }
        // lock the category nodes until commit
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("tbl_hbk_category");
        try {
            TransactionRunner transactionRunner = new TransactionRunner(db);
            // lock the category tree for writing
            lock.writeLock();
            lock.lock();
            // 新規の場合Sort Orderが指定されていないため、最大値を設定する。
            if (category.isNewCategory() && category.getSortOrder() == null) {
                Category p = category.getParent();
                if (p != null) {
                    category.setSortOrder(p.getChildren().size() + 1);
                } else {
                    // ルートに登録する場合
                    category.setSortOrder(1);
                }
            }
            // New, reparented and repositioned categories need a SORT key. All other saves update
            // the title, owner and parent without touching SORT.
            if (isNewCategoryOrCategoryMoved(transactionRunner, category)) {
                adjustSortLevel(transactionRunner, category, mid);
            } else {
                // 既存カテゴリの移動以外の処理の場合
                log.info("updating " + category.toString());
                sql = "UPDATE " + TBL_HBK_CATEGORY + " SET "
                        + "TITLE = ?," + "OWNER = ?," + "PARENT_ID=?, " + "UPD_ACCOUNT = ?, "
                        + "UPD_DATE = ?" + " WHERE " + "CAT_ID = ?";
                int upd_cnt = transactionRunner.update(sql, categoryName, owner, parentId, mid, updDate, categoryId);
                if (upd_cnt == 0) {
                    log.error("could not find category " + categoryId + " for update");
                    throw new SQLException("could not find category " + categoryId + " for update");
                }
            }
            if (!hasParentTransaction) {
                db.commit();
            }
        } catch (SQLException e) {
            if (!hasParentTransaction) {
                db.rollback();
            }
            throw e;
        } catch (RuntimeException e) {
            if (!hasParentTransaction) {
                db.rollback();
            }
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 新規カテゴリもしくはカテゴリの位置が移動があるかないかを判断
     * カテゴリがDBに登録されていない場合は、新規カテゴリと見なす。
     * @param transactionRunner
     * @param category
     * @return
     * @throws SQLException 
     */
    private boolean isNewCategoryOrCategoryMoved(TransactionRunner transactionRunner, Category category) throws SQLException {
        // A null key covers both new categories and those whose parent changed in memory, since
        // the lookup also matches the parent ID.
        String currentSortLevel = getCurrentSortLevel(transactionRunner, category);
        if (currentSortLevel == null) {
            // 新規カテゴリの場合
            return true;
        }
        // 移動判断
        int currentSortPosition = getNiceSortPositionBySortLevel(transactionRunner, category.getParentId(), currentSortLevel);
        // Example: two live siblings with smaller keys give position 3, so a sortOrder of 3 means
        // unmoved. An existing category must carry a non-null sortOrder.
        return currentSortPosition != category.getSortOrder().intValue();
    }

    /**
     * カテゴリ削除 削除するカテゴリー（フォルダ）とその配下のカテゴリに対して削除フラグの設定を行う
     *
     * @param db DBセッション
     * @param user 更新ユーザ
     * @param category 削除するカテゴリー
     *
     * */
    void deleteCategory(DatabaseSession db, Account user, Category category) throws SQLException, InterruptedException {
        // Deletion is logical: rows keep their SORT keys. That is why convertSortPosition adds
        // deleted siblings back into positions.
        SqlUpdateStatement deleteSQL = new SqlUpdateStatement("UPDATE " + TBL_HBK_CATEGORY + " SET "
                + "DEL_FLAG = '1', UPD_ACCOUNT = ?, UPD_DATE = ? WHERE " + "CAT_ID = ?");
        String updDate = DateUtil.serializeDate(new Date());
        Integer mid = user.getId();
        // カテゴリツリーにロックを与える
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("tbl_hbk_category");
        try {
            // lock the category tree for writing
            lock.writeLock();
            lock.lock();
            // 論理削除
            delete(deleteSQL, updDate, mid, category);
            // 論理削除を実行
            TransactionRunner transactionRunner = new TransactionRunner(db);
            transactionRunner.updateAtomically(new SqlUpdateStatement[]{
                        deleteSQL
                    });
        } finally {
            lock.unlock();
        }
    }

    // Adds the category and all of its descendants to the logical-delete batch.
    private void delete(SqlUpdateStatement batch, String updDate, Integer mid, Category category) throws SQLException {
        // Depth -1 takes the whole live subtree in one query. Rows already deleted are left
        // untouched, and the category itself is added last.
        List<Category> children = getChildren(category, -1);
        // 子配下すべて論理削除対象
        for (int i = 0; i < children.size(); i++) {
            batch.addToBatch(new Object[]{
                mid,
                updDate,
                children.get(i).getId()
            });
        }
        // 自身を論理削除
        batch.addToBatch(new Object[]{
            mid,
            updDate,
            category.getId()
        });
    }

    List<Category> getCategoryList(String keyword, Category searchRoot) throws SQLException {
        try {
            // The keyword is escaped for LIKE, matching the ESCAPE '$' clause below, so wildcard
            // characters in it match themselves.
            keyword = SqlUtil.escapeSqlConditionalString(keyword); // LIKE検索用にエスケープ
            StringBuilder sql = new StringBuilder();
            List<Object> binds = new ArrayList<Object>();
            sql.append("SELECT * FROM ");
            sql.append(TBL_HBK_CATEGORY);
            sql.append(" WHERE TITLE LIKE ? ESCAPE '$'");

            binds.add("%" + keyword + "%");  // カテゴリ名を単語で部分一致検索
            sql.append(" and del_flag = 0");
            // Keys strictly above the root's key and below its search limit are exactly its
            // descendants, without the root itself. A root with no key adds no range filter.
            if (searchRoot != null) {
                String top = searchRoot.getSortStr();
                if (top != null) {
                    sql.append(" and sort > ? and sort < ? ");
                    binds.add(top);
                    binds.add(getSearchLimit(top));
                }
            }
            sql.append(" order by sort ");
            List<Category> children = new DatabaseSessionQueryRunner().query(sql.toString(), new CategoryListHandler(), binds.toArray());
            // 親カテゴリーが割り振られていない場合は、検索の起点カテゴリを設定
            for (Category child : children) {
                child.setParentIfBlank(searchRoot);
            }
            return children;
        } catch (Exception e) {
            // Any failure, including a query error, surfaces to the caller as a plain
            // SQLException.
            throw new SQLException();
        }
    }

    /*
     * カテゴリの取得
     * (内部用メソッド。削除済み・存在しないカテゴリは含まれない。)
     */
    private List<Category> loadCategoriesFromDB(List<Long> categoryIds) throws SQLException {
        // IDs of deleted or missing categories are dropped. The result follows SORT order, not the
        // order of the given IDs.
        if (categoryIds == null || categoryIds.isEmpty()) {
            return ImmutableList.of();
        }
        List<String> wheres = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();

        // 存在するカテゴリのみ取得
        wheres.add("del_flag=0");

        if (categoryIds.size() == 1) {
            wheres.add("CAT_ID=?");
            binds.addAll(categoryIds);
        } else {
            // For several IDs, WhereinClipper builds the IN condition and appends its own bind
            // values to binds.
            wheres.add(WhereinClipper.singleton.makeSQL(categoryIds, "CAT_ID", binds));
        }

        String sql = String.format("select * from %s where %s order by sort", TBL_HBK_CATEGORY, StringUtils.join(wheres, " and "));
        return new DatabaseSessionQueryRunner().query(sql, new CategoryListHandler(), binds.toArray());
    }

    /**
     * Counts the non-deleted children of each child of the given category.
     */
    Map<Long/* parent id */, Integer/* number of children */> getGrandchildrenCounts(long catId) throws SQLException {
        // The subquery takes every child of catId, deleted ones included. Counts cover only live
        // grandchildren, and a child with none gets no map entry: children 5 and 6 with two and
        // zero live children give {5=2}.
        List<TwoScalars<Long/* parent id */, Integer/* children count */>> data = new DatabaseSessionQueryRunner().query("select parent_id, count(*) "
                + "from tbl_hbk_category where del_flag = 0 "
                + " and parent_id in (select cat_id from tbl_hbk_category where parent_id = ?) group by parent_id", ImprovedScalarListHandler.longIntegerListHandler, catId);
        Map<Long/* parent id */, Integer/* children count */> result = new HashMap<Long, Integer>();
        for (TwoScalars<Long, Integer> id_count : data) {
            result.put(id_count.getScalar1(), id_count.getScalar2());
        }
        return result;
    }

    /**
     * Whether the category worktable is used; always false.
     */
    static boolean useCategoryWorktable() {
        return false;
    }

    /**
     * カテゴリ権限マップの取得
     *
     * @param categoryIds カテゴリーID
     * @param account ログインユーザ
     * @return authorityMap カテゴリ権限マップ
     */
    private Map<Long, CategoryAdminAuthority> getCategoryAuthorityMap(List<Long> categoryIds, Account account) throws Exception {
        Map<Long, CategoryAdminAuthority> authorityMap = Maps.newHashMap();
        List<Category> categories;
        try {
            categories = loadCategoriesFromDB(categoryIds);
        } catch (SQLException e) {
            // 例外が発生した場合でも、AuthMapを返却する。
            log.error("Failed to get categories", e);
            return authorityMap;
        }
        // CAT_ID is the primary key, so uniqueIndex never meets a duplicate ID here.
        ImmutableMap<Long, Category> map = Maps.uniqueIndex(categories, new Function<Category, Long>() {
            @Override
            public Long apply(Category input) {
                return input.getId();
            }
        });
        // キャッシュに追加できるよう、mapからコピーして使用する
        Map<Long, Category> cache = Maps.newHashMap(map);
        // The setting defaults to true, in which case account membership is tested indirectly
        // rather than by direct list membership.
        boolean isExpandConfig = Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.category.authority.expand-project", true);
        AccountList administrators = BRD.getSystemAdministrators().getAdministrators();
        AccountManager accountManager = Application.getHibikiApplication().getAccountManager();

        for (Long categoryId : categoryIds) {
            Category category = cache.get(categoryId);
            if (category == null) {
                // IDs missing from the live query, such as 0 or deleted categories, are retried
                // through loadCategory(Long). Only a null result skips the ID, which then gets no
                // map entry.
                category = loadCategory(categoryId);
                if (category == null) {
                    continue;
                }
            }
            // itemがなくとも、トップフォルダの場合は権限を返却する
            CategoryAdminAuthority categoryAuthority = new CategoryAdminAuthority();
            final AccountList parentOwners = accountManager.createAccountList();
            final AccountList owners = accountManager.createAccountList();
            // A top category is creatable by system administrators only. It gets no parent owners,
            // so it is never editable or deletable.
            if (category.isTopCategory()) {
                owners.addAll(administrators); // トップのみ自分がシステム管理者の場合は作成権限を付与
            } else {
                Category parent;
                if (cache.containsKey(category.getParentId())) {
                    parent = cache.get(category.getParentId());
                } else {
                    parent = category.getParent();
                    if (parent != null) {
                        // Fetched parents are cached so siblings requested together load their
                        // parent once.
                        cache.put(parent.getId(), parent);
                    }
                }
                // Editing and deleting belong to the parent's owner, or to administrators under
                // the top; creating a child belongs to the category's own owner.
                if (parent.isTopCategory()) {
                    parentOwners.addAll(administrators); // トップのみ自分がシステム管理者の場合は更新・削除権限を付与
                } else {
                    parentOwners.add(parent.getOwner().intValue());
                }
                owners.add(category.getOwner().intValue());
            }

            if (includes(parentOwners, account, isExpandConfig)) {
                categoryAuthority.setEditable(true);
                categoryAuthority.setDeletable(true);
            } else {
                categoryAuthority.setEditable(false);
                categoryAuthority.setDeletable(false);
            }

            if (includes(owners, account, isExpandConfig)) {
                categoryAuthority.setCreatable(true);
            } else {
                categoryAuthority.setCreatable(false);
            }
            // Keyed by the category's ID, so an ID requested twice gives a single entry.
            authorityMap.put(category.getId(), categoryAuthority);
        }
        return authorityMap;
    }

    private boolean includes(AccountList owners, Account account, boolean expand) throws Exception {
        if (owners == null) {
            return false;
        }
        if (expand) {
            // Expanded mode asks whether the account is contained indirectly, while the other mode
            // needs direct membership.
            return owners.indirectlyContainsAccount(account);
        } else {
            return owners.contains(account);
        }
    }

    /**
     * 権限マップ取得
     *
     * @param categoryIds カテゴリーID
     * @param account
     * @return カテゴリ権限マップ
     */
    // カテゴリ権限マップを作成し、拡張ポイントで調整する
    Map<Long, CategoryAdminAuthority> getAuthMap(List<Long> categoryIds, Account account) throws Exception {

        Map<Long, CategoryAdminAuthority> authMap = getCategoryAuthorityMap(categoryIds, account);
        // Extensions receive the finished map and modify it in place, so their changes are part of
        // what is returned.
        callExtensionPoint(authMap, account);

        return authMap;
    }

    Map<Long, CategoryAdminAuthority> getAuthMap(Long categoryId, Account account) throws Exception {
        return getAuthMap(ImmutableList.of(categoryId), account);
    }

    private void callExtensionPoint(Map<Long, CategoryAdminAuthority> authMap, Account account) {
        List<ExtensionProperty> extensionProperty = ExtensionPoints.getExtensionPoints().getExtensions(CategoryAdminAuthorityExtensionPoints.class.getName());

        // One API object, bound to the requesting account, is shared by every extension.
        SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));

        for (ExtensionProperty extesions : extensionProperty) {
            try {
                // Each extension class named in the registry is constructed with the API. A null
                // constructor is skipped; reflection failures, including exceptions thrown by the
                // constructor, are logged and the loop goes on with the next extension. Later
                // extensions see earlier changes.
                Constructor<CategoryAdminAuthorityExtensionPoints> constructor = ServerService.getSingleParamConstructor(extesions.getValue(), CategoryAdminAuthorityExtensionPoints.class, SmartdbAPI.class);
                if (constructor != null) {
                    constructor.newInstance(api).modifyCategoryAuthority(authMap);
                }
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | ClassNotFoundException | InvocationTargetException e) {
                log.error("Failed to execute ExtensionPoint.", e);
            }
        }
    }

    /*
     * カテゴリの取得
     */
    public List<Category> loadCategories(List<Long> categoryIds) throws SQLException {
        List<Category> result = loadCategoriesFromDB(categoryIds);
        // ID 0 has no row, since the ID sequence starts at 1, so it is served by a fresh Category
        // inserted first, ahead of the sort-ordered rows.
        if (categoryIds != null && categoryIds.contains(0L)) {
            result.add(0, new Category(0L));
        }
        return result;
    }
}
