/*
 * Manages workflow process categories stored as rows with a parent id and a per-parent SORT
 * position, the per-role account lists attached to each category, and the link from a process
 * definition to its category. Insert, update and delete shift sibling SORT values so positions
 * stay contiguous, then rewrite the trigger file so every JVM rebuilds its cached tree. loadTree
 * groups the live rows by parent, links them below a synthetic root with id 0, and assigns depths
 * and vertical-line columns before caching. Bulk methods copy one category's role lists onto
 * descendant categories, onto the draft or latest revision of each linked process, or both.
 */
package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.workflow.process.ProcessCategory.ProcessAuth;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition.RevisionStatus;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps one built category tree per JVM as serialized bytes, plus the trigger file's time read
 * when the build began. Every write path rewrites a timestamp file under the data directory, and
 * the file's modification time tells each JVM sharing that directory to rebuild.
 */
public class ProcessCategoryManager {
    private static final Log log = LogFactory.getLog(ProcessCategoryManager.class);
    /**
     * Stays null until the first loadTree call; load and the bulk methods reach the cache only
     * through loadTree.
     */
    private static byte[] serializedRoot = null;
    /**
     * Holds the trigger file's modification time read just before the last build, not the time the
     * build finished.
     */
    private static long serializedTime = 0;



    /**
     * delete category.
     */
    public static void delete(List<Long> categoryIds, Account account) {
        // Soft delete: the rows stay, but loadAll reads only DEL_FLAG = 0, so they leave the tree.
        // Their children are not touched, yet they drop out too, because makeChildren reaches a
        // row only through its parent's id. Sibling SORT values are not closed up.
        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            String sql = "UPDATE TBL_WF_CATEGORY SET DEL_FLAG = 1, UPD_ACCOUNT=?, UPD_DATE=?  WHERE ID = ?";
            String now = DateUtil.serializeDate(new Date());
            List<Object[]> params = new ArrayList<Object[]>();
            for (long id : categoryIds) {
                Object[] binds = {account.getId(), now, id};
                params.add(binds);
            }
            // One batch with one parameter row per id; every row gets the same UPD_DATE text. No
            // transaction is begun here.
            q.batch(sql, params.toArray(new Object[0][]));
            //write the update bcFile of tree.
            updateTimestampFile();
        } catch (Exception e) {
            // The exception is rethrown unchecked, so callers see a failure even when the batch
            // has already run and only the trigger-file write failed.
            log.error("error occurred when delete, categoryIds:" + StringUtils.join(categoryIds, ","), e);
            throw new RuntimeException(e);
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * update category.
     */
    public static void update(ProcessCategory category, Account account, long oldParentId, int oldSort, int maxSort) {
        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            session.beginTransaction();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            // Clamps the requested position into 1..maxSort, e.g. 0 becomes 1 and 12 with maxSort
            // 10 becomes 10; the clamped value is used for both the shifts and the final row.
            int newSort = category.getSort();
            if (newSort > maxSort) {
                newSort = maxSort;
            } else if (newSort <= 0) {
                newSort = 1;
            }

            // Every shift below runs before the category's own row is rewritten, and each WHERE
            // leaves that row out: it still has the old parent and oldSort, which neither
            // condition selects. If the row were written first, it would be shifted along with its
            // siblings.
            if (oldParentId != category.getParentId()) {
                //Parent change
                //minus 1 between oldPosition and maxPosition of oldParent
                String addSortSQL = "UPDATE TBL_WF_CATEGORY SET SORT = SORT - 1 WHERE SORT > ? AND PARENT_ID = ?";
                // Closes the gap in the old parent, e.g. siblings 1..4 with the moved row at 2:
                // rows 3 and 4 become 2 and 3.
                q.update(addSortSQL, oldSort, oldParentId);
                //plus 1 between newPosition and maxPosition of newParent
                String addSortSQL2 = "UPDATE TBL_WF_CATEGORY SET SORT = SORT + 1 WHERE SORT >= ? AND PARENT_ID = ?";
                // Opens a slot in the new parent, e.g. siblings 1..3 and newSort 2: rows 2 and 3
                // become 3 and 4, so the moved row can take 2.
                q.update(addSortSQL2, newSort, category.getParentId());
            } else {
                //parent not change
                if (newSort > oldSort) {
                    //minus 1 between oldPosition and newPosition
                    String addSortSQL = "UPDATE TBL_WF_CATEGORY SET SORT = SORT - 1 WHERE SORT > ? AND SORT <= ? AND PARENT_ID = ?";
                    // Moving down, e.g. oldSort 2 and newSort 4: rows 3 and 4 become 2 and 3, and
                    // the moved row takes 4.
                    q.update(addSortSQL, oldSort, newSort, category.getParentId());
                }
                // Moving up, e.g. oldSort 4 and newSort 2: rows 2 and 3 become 3 and 4. When
                // newSort equals oldSort neither branch runs.
                if (newSort < oldSort) {
                    //plus 1 between newPosition and oldPosition
                    String addSortSQL = "UPDATE TBL_WF_CATEGORY SET SORT = SORT + 1 WHERE SORT >= ? AND SORT < ? AND PARENT_ID = ?";
                    q.update(addSortSQL, newSort, oldSort, category.getParentId());
                }
            }

            String sql = "UPDATE TBL_WF_CATEGORY SET TITLE=?, PARENT_ID=?, SORT=?, UPD_ACCOUNT=?, UPD_DATE=? WHERE ID = ?";
            String now = DateUtil.serializeDate(new Date());
            Object[] binds = {category.getTitle(), category.getParentId(), newSort, account.getId(), now, category.getId()};
            // Written with the clamped newSort, not category.getSort(), so the stored position
            // matches the slot the shifts opened.
            q.update(sql, binds);
            //insert process authority list
            updateProcessAuth(q, category.getProcessAuth(), category.getId(), true);
            // Commit comes before the trigger file, so a JVM that rebuilds on the new file time
            // reads the committed rows.
            session.commit();
            //write the update bcFile of tree.
            updateTimestampFile();
        } catch (Exception e) {
            // The rollback undoes the sibling shifts as well as the row and authority changes,
            // because they all share this transaction.
            if (session != null) session.rollback();
            log.error("error occurred when update category, id:" + category.getId(), e);
            throw new RuntimeException(e);
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * insert category.
     */
    public static void insert(ProcessCategory category, Account account, int maxSort) {
        // Same clamp as in update: the position ends up in 1..maxSort.
        int sort = category.getSort();
        if (sort > maxSort) {
            sort = maxSort;
        } else if (sort <= 0) {
            sort = 1;
        }

        // When sort equals maxSort the new row goes last and no sibling moves; e.g. maxSort 5:
        // sort 5 shifts nothing, sort 3 moves rows 3 and up by one.
        boolean updateSort = sort < maxSort;

        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            session.beginTransaction();

            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            if (updateSort) {
                //update all sort who >= newSort to sort + 1
                String addSortSQL = "UPDATE TBL_WF_CATEGORY SET SORT = SORT + 1 WHERE SORT >= ? AND PARENT_ID = ?";
                // Binds the requested sort rather than the clamped one. They differ only when the
                // request was 0 or less; then every sibling at or above that value moves up.
                q.update(addSortSQL, category.getSort(), category.getParentId());
            }

            // Positional VALUES, so the bind order must match the table's column order: id, title,
            // parent, sort, then the common columns. The trailing 0 keeps the row visible to
            // loadAll's DEL_FLAG = 0 filter.
            String sql = "INSERT INTO TBL_WF_CATEGORY VALUES (?,?,?,?,?,?,?,?,?)";
            String now = DateUtil.serializeDate(new Date());

            // The id comes from the wf_category_id sequence that requireProcessCategoryTable
            // creates, and is used again below for the authority rows.
            long newId = Application.getHibikiApplication().getNextSequentialNumber("wf_category_id");
            Object[] binds = {newId, category.getTitle(), category.getParentId(), sort, account.getId(), now, account.getId(), now, 0 };
            q.update(sql, binds);
            //insert process authority list
            updateProcessAuth(q, category.getProcessAuth(), newId, false);
            session.commit();
            //write the update bcFile of tree.
            updateTimestampFile();
        } catch (Exception e) {
            if (session != null) session.rollback();
            log.error("error occurred when insert category", e);
            throw new RuntimeException(e);
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * Writes one row per account for each of the five roles, keyed by category id, role id and
     * account id. The parameter holds the category id in both the insert and the update case. auth
     * must not be null, but any of its lists may be; a null list adds no rows.
     */
    private static void updateProcessAuth(DatabaseSessionQueryRunner q, ProcessAuth auth, long newId, boolean update) throws SQLException {
        if (update) {
            // In update mode the old rows go first, so the lists replace the stored ones instead
            // of adding to them. Since the primary key covers all three columns, an account listed
            // twice under one role makes the batch fail and the caller roll back.
            q.update("DELETE FROM TBL_WF_CATEGORY_PROCESS_AUTH WHERE CATEGORY_ID = ?", newId);
        }
        String insertProcessAuthSql = "INSERT INTO TBL_WF_CATEGORY_PROCESS_AUTH VALUES (?,?,?)";
        List<Object[]> authBinds = new ArrayList<>();
        if (auth.getViewer() != null) {
            for (int id : auth.getViewer()) {
                Object[] b = {newId, ProcessDefinitionRole.VIEWER.getId(), id};
                authBinds.add(b);
            }
        }
        if (auth.getAdmin() != null) {
            for (int id : auth.getAdmin()) {
                Object[] b = {newId, ProcessDefinitionRole.ADMIN.getId(), id};
                authBinds.add(b);
            }
        }
        if (auth.getInstanceAdmin() != null) {
            for (int id : auth.getInstanceAdmin()) {
                Object[] b = {newId, ProcessDefinitionRole.INSTANCE_ADMIN.getId(), id};
                authBinds.add(b);
            }
        }
        if (auth.getStarter() != null) {
            for (int id : auth.getStarter()) {
                Object[] b = {newId, ProcessDefinitionRole.STARTER.getId(), id};
                authBinds.add(b);
            }
        }
        if (auth.getExtraViewer() != null) {
            for (int id : auth.getExtraViewer()) {
                Object[] b = {newId, ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER.getId(), id};
                authBinds.add(b);
            }
        }
        // All roles are inserted in one batch; if every list is null or empty, the batch has no
        // rows.
        q.batch(insertProcessAuthSql, authBinds.toArray(new Object[0][]));
    }

    /**
     * load all processCategory from DB.
     * @return result
     */
    private static List<ProcessCategory> loadAll() {
        // Returns null when the query fails: the error is logged and the still-unassigned list is
        // returned after the session closes.
        List<ProcessCategory> list = null;
        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            // ORDER BY SORT matters: loadTree appends rows to their parent's list in read order,
            // so each child list comes out sorted by position.
            String sql = "SELECT * FROM TBL_WF_CATEGORY WHERE DEL_FLAG = 0 ORDER BY SORT";
            list = q.query(sql, new ResultSetHandler<List<ProcessCategory>>() {
                @Override
                public List<ProcessCategory> handle(ResultSet rs) throws SQLException {
                    List<ProcessCategory> list = new ArrayList<>();
                    while (rs.next()){
                        ProcessCategory pc = new ProcessCategory();
                        pc.setId(rs.getLong("ID"));
                        pc.setTitle(rs.getString("TITLE"));
                        pc.setParentId(rs.getLong("PARENT_ID"));
                        pc.setSort(rs.getInt("SORT"));
                        list.add(pc);
                    }
                    return list;
                }
            });

        } catch (Exception e) {
            log.error("error occurred when load category tree", e);
            return list;
        } finally {
            if (session != null) session.close();
        }
        return list;
    }

    /**
     * load processCategory auth from DB.
     */
    public static ProcessAuth loadCategoryProcessAuth(long categoryId) throws Exception {
        // Opens its own session, so when a bulk method calls this inside its transaction, the read
        // runs outside that transaction.
        DatabaseSession session = Application.getHibikiApplication().getDatabaseSession();
        try {
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

        String sql = "SELECT * FROM TBL_WF_CATEGORY_PROCESS_AUTH WHERE CATEGORY_ID = ?";
        ProcessAuth auth = q.query(sql, new ResultSetHandler<ProcessAuth>() {
            @Override
            public ProcessAuth handle(ResultSet rs) throws SQLException {
                ProcessAuth auth = new ProcessAuth();
                // Groups account ids by the TYPE column, which holds the role id written by
                // updateProcessAuth.
                ArrayListMultimap<Integer, Integer> map = ArrayListMultimap.create();

                while (rs.next()) {
                    int type = rs.getInt("TYPE");
                    int accountId = rs.getInt("ACCOUNT_ID");
                    map.put(type, accountId);
                }

                // The loop body does not depend on type, so it only matters whether there is at
                // least one row. With rows, a role with none of its own gets the empty list the
                // multimap returns for a missing key. With no rows, all five lists stay as a new
                // ProcessAuth has them.
                for (int type : map.keySet()) {
                    auth.setAdmin(map.get(ProcessDefinitionRole.ADMIN.getId()));
                    auth.setStarter(map.get(ProcessDefinitionRole.STARTER.getId()));
                    auth.setInstanceAdmin(map.get(ProcessDefinitionRole.INSTANCE_ADMIN.getId()));
                    auth.setExtraViewer(map.get(ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER.getId()));
                    auth.setViewer(map.get(ProcessDefinitionRole.VIEWER.getId()));
                    List<Integer> ids = map.get(type);
                }

                return auth;
            }
        }, categoryId);

        return auth;
        } finally {
            session.close();
        }
    }
    
    /**
     * load processCategory by categoryId.
     * @return result
     */
    public static ProcessCategory load(long categoryId) {
        // Passing null opens nothing. Each call deserializes a fresh copy, so changes made to the
        // returned category never reach the cache.
        ProcessCategory tree = loadTree(null);
        return tree.getViewableMap().get(categoryId);
    }

    /**
     * makeChildren.
     */
    private static void makeChildren(ProcessCategory category, Map<Long, List<ProcessCategory>> link, int depth) {
        // Depth counts from the root: 0 for the root, 1 for top-level categories, 2 below them.
        // Rows whose parent chain never reaches id 0 get no depth and no place in the tree.
        category.setDepth(depth);
        depth++;
        // The children list is the same list object held in the link map. A category with no rows
        // under it keeps whatever children value it started with.
        if (link.get(category.getId()) != null && link.get(category.getId()).size() > 0) {
            category.setChildren(link.get(category.getId()));
            for (ProcessCategory c : link.get(category.getId())) {
                makeChildren(c, link, depth);
            }
        }
    }

    /**
     * makeOpened.
     */
    private static void makeOpened(List<ProcessCategory> list, String openedIds) {
        // Null leaves every flag as it was serialized; the root is still opened because makeRoot
        // sets it. Flags are only ever set true here, never cleared.
        if (openedIds != null) {
            List<Long> ids = new ArrayList<>();
            for (String s : openedIds.split(",")) {
                if (StringUtils.isNotBlank(s)) {
                    // Blank pieces are skipped, so "3,,7" gives ids 3 and 7; a piece that is not a
                    // number throws NumberFormatException to the caller.
                    ids.add(Long.valueOf(s));
                }
            }
            for (ProcessCategory c : list) {
                if (ids.contains(c.getId())) {
                    c.setOpened(true);
                }
            }
        }
    }

    /**
     * makeVline.
     */
    private static void makeVline(ProcessCategory category) {
        // Walks the viewable list from last to first. lpos holds the depths whose line must
        // continue past the current row; leaving a deeper level removes depth+1, and each row then
        // adds its own depth.
        List<ProcessCategory> viewableList = category.getViewableList();
        int idx = viewableList.size();
        HashSet<Integer> lpos = new HashSet<>();
        // Example in list order root(0), A(1), A1(2), B(1): B gets {} and lpos becomes {1}; A1
        // gets {1} and lpos becomes {1,2}; A drops 2 and gets {1}; root drops 1 and gets {}.
        for (; idx>0 ; idx--) {
            ProcessCategory e = viewableList.get(idx-1);
            Integer depth = e.getDepth();
            Integer prev = depth + 1;
            if (lpos.contains(prev)) {
                lpos.remove(prev);
            }
            // The set is cloned because lpos keeps changing as the walk goes on; without the copy
            // every row would share one final set.
            e.setVlineColumns((Set<Integer>)lpos.clone());
            if (!lpos.contains(depth)) {
                lpos.add(depth);
            }
        }
    }

    /**
     * write the bcFile time.
     */
    private static void updateTimestampFile() throws IOException {
        // The path must match the one in getTimestamp. Only the file's modification time is read
        // back; the millisecond text written is never parsed.
        String filename = Application.getHibikiApplication().getDataDirectory() + "/tmp/.ProcessCategoryTree/" + "tree-trigger.dat";
        FileUtil.mkdirs(filename);
        File file = new File(filename);
        FileOutputStream o = new FileOutputStream(file, false);
        try {
            long now = System.currentTimeMillis();
            // The file is truncated and rewritten, which moves its modification time forward for
            // every JVM that reads the same data directory.
            o.write(String.valueOf(now).getBytes());
            o.flush();
        } catch (Exception e) {
            // Write errors are logged and swallowed, while an error opening the stream is thrown
            // as an IOException to the write path.
            log.warn("error occured when write the bcFile, time:" + new Date(), e);
            return;
        } finally {
            o.close();
        }
    }

    /**
     * gets the bcFile timestamp.
     */
    private static long getTimestamp() {
        // Same path as updateTimestampFile; the two strings must stay equal or rebuilds will never
        // be triggered.
        String filename = Application.getHibikiApplication().getDataDirectory() + "/tmp/.ProcessCategoryTree/" + "tree-trigger.dat";
        File timestampFile = FileUtil.getSafeFile(filename);
        FileUtil.getNfsSafeFileByForce(timestampFile);
        // A missing file is created on first use, so a fresh data directory still yields a usable
        // time.
        if (!timestampFile.exists()) {
            try {
                updateTimestampFile();
            } catch (IOException e) {
                log.warn("error occured when read the bcFile, time:" + new Date(), e);
            }
        }
        // File.lastModified returns 0 when the file is missing or unreadable, so if creation fails
        // the cached tree is never treated as stale.
        return timestampFile.lastModified();
    }
    /**
     * build category tree.
     */
    public static ProcessCategory loadTree(String opendIds) {
        // The tree is rebuilt when nothing is cached yet, or when the trigger file was touched
        // after the last build began. A file time equal to serializedTime does not trigger a
        // rebuild.
        if (serializedRoot == null || getTimestamp() > serializedTime) {
            // Read before the rows are loaded: a write that commits during the build touches the
            // file later than this, so the next call rebuilds. Reading it after loadAll could hide
            // such a write.
            long buildTime = getTimestamp();
            //make root
            ProcessCategory root = makeRoot();

            //make map
            Map<Long, List<ProcessCategory>> link = new HashMap<>();
            // Builds a parent-id to child-list map in SORT order, e.g. rows (5, parent 0), (6,
            // parent 5), (7, parent 0) give 0 → [5, 7] and 5 → [6].
            List<ProcessCategory> list = loadAll();
            for (ProcessCategory c : list) {
                long parentId = c.getParentId();
                if (link.get(parentId) == null) {
                    List<ProcessCategory> children = new ArrayList<>();
                    children.add(c);
                    link.put(parentId, children);
                } else {
                    link.get(parentId).add(c);
                }
            }
            //make tree
            makeChildren(root, link, 0);
            //set vline columns
            makeVline(root);
            //serialized the tree
            serializedRoot = SerializationUtils.serialize(root);
            // Kept as bytes so each caller deserializes its own copy, and makeOpened's per-request
            // flags never leak into the cache or to other callers.
            serializedTime = buildTime;
        }

        ProcessCategory c = (ProcessCategory) SerializationUtils.deserialize(serializedRoot);
        //set opened id
        makeOpened(c.getViewableList(), opendIds);
        return c;
    }

    /**
     * get category by processDefId.
     * @return result
     */
    protected static long getCategoryId(long processDefId) {
        // Returns 0 when no link row exists and also when the query fails; 0 is also the root's
        // id.
        DatabaseSession session = null;
        long categoryId = 0;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            String sql = "SELECT CATEGORY_ID FROM TBL_WF_CATEGORY_LINK WHERE DEF_PRC_ID = ?";
            categoryId = q.query(sql, new ResultSetHandler<Long>() {
                @Override
                public Long handle(ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        return rs.getLong("CATEGORY_ID");
                    }
                    return 0L;
                }
            }, processDefId);
        } catch (Exception e) {
            log.error("error occurred when get category by processDefId, processDefId:" + processDefId, e);
            return categoryId;
        } finally {
            if (session != null) session.close();
        }
        return categoryId;
    }

    /**
     * insert or update categoryLink.
     */
    protected static void saveCategoryLink(long processDefId, long categoryId) {
        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            // Delete, then insert, with no transaction begun, keeping at most one link per process
            // definition because DEF_PRC_ID is the primary key. The trigger file is not touched,
            // since the tree is built only from category rows. Errors are logged and swallowed.
            String delete = "DELETE FROM TBL_WF_CATEGORY_LINK WHERE DEF_PRC_ID = ?";
            q.update(delete, processDefId);
            String sql = "INSERT INTO TBL_WF_CATEGORY_LINK VALUES (?,?)";
            Object[] binds = {processDefId, categoryId };
            q.update(sql, binds);
        } catch (Exception e) {
            String msg = String.format("error occurred when save the link of category:%d and process:%d.", categoryId, processDefId);
            log.error(msg, e);
            return;
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * The root has id 0, so a category with PARENT_ID 0 is top level. Parent id -1 and sort -1
     * keep the root out of every sibling list. It starts opened.
     */
    private static ProcessCategory makeRoot() {
        ProcessCategory root = new ProcessCategory();
        root.setId(0L);
        HibikiMessageTool messages = new HibikiMessageTool();
        root.setTitle(messages.get("process.category.top.title", "Wf"));
        root.setOpened(true);
        root.setSort(-1);
        root.setParentId(-1L);
        root.setDepth(0);
        return root;
    }

    private static TableDefinition getProcessCategoryTable() {
        TableDefinition def = new TableDefinition("TBL_WF_CATEGORY");
        def.addColumn("ID", "NUMBER(18)", false);
        def.addColumn("TITLE", "VARCHAR2(255)", false);
        def.addColumn("PARENT_ID", "NUMBER(18)", false);
        // SORT is NUMBER(3), so it holds at most 999 positions per parent.
        def.addColumn("SORT", "NUMBER(3)", false);
        def.addCommonColumns();
        def.setPrimaryKey("ID");
        return def;
    }

    private static TableDefinition getProcessCategoryAuthTable() {
        TableDefinition tbl = new TableDefinition("TBL_WF_CATEGORY_PROCESS_AUTH");
        tbl.addColumn("CATEGORY_ID", "NUMBER(18)", false);
        tbl.addColumn("TYPE", "NUMBER(3)", false);
        tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        // The three-column key lets an account appear once per role per category; the table is
        // index-organized on that key.
        tbl.setPrimaryKey(new String[]{"CATEGORY_ID", "TYPE", "ACCOUNT_ID"});
        tbl.setOrganizationIndex(true);
        return tbl;
    }

    private static TableDefinition getProcessCategoryLinkTable() {
        TableDefinition def = new TableDefinition("TBL_WF_CATEGORY_LINK");
        def.addColumn("DEF_PRC_ID", "NUMBER(19)", false);
        def.addColumn("CATEGORY_ID", "NUMBER(18)", false);
        def.setPrimaryKey("DEF_PRC_ID");
        // The CATEGORY_ID index serves the bulk queries that join links by category.
        def.addIndex("CATEGORY_ID", "IDX_WF_CATEGORY_LINK_1");
        return def;
    }

    /**
     * create table if not exists.
     */
    public static void requireProcessCategoryTable() throws Exception {
        TableUtils.requireTable(getProcessCategoryTable());
        // The upper bound has 18 digits, matching the NUMBER(18) ID column the sequence fills.
        SequentialNumber.requireSequence("wf_category_id", 1l, 999999999999999999l,1, false);
        TableUtils.requireTable(getProcessCategoryLinkTable());
        TableUtils.requireTable(getProcessCategoryAuthTable());
    }

    /**
     * bulk update process authority.
     */
    public static void bulkUpdateAuth(long categoryId, int type, Account account, Map<String, List<Long>> result) throws Exception {
        // Any other type value does nothing and leaves result unchanged. Handlers put updated ids
        // into result under "category" and/or "process".
        switch (type) {
            // process
            case 0:
                bulkUpdateProcess(categoryId, account, result);
                break;
            // childCategory
            case 1:
                bulkUpdateCategory(categoryId, account, result);
                break;
            // subordinate categories and processes
            case 2:
                bulkUpdateSubordinate(categoryId, account, result);
                break;
            // subordinate categories
            case 3:
                bulkUpdateSubordinateCategory(categoryId, account, result);
                break;
        }
    }

    /**
     * make all children ids.
     */
    private static void makeAllChildren(ProcessCategory c, List<Long> ids) {
        // Depth-first, parent before children, excluding c itself: target → A(A1), B gives [A, A1,
        // B]. c must not be null, so the category passed to the bulk methods must be in the tree.
        if (c.getChildren() != null) {
            for (ProcessCategory child : c.getChildren()) {
                ids.add(child.getId());
                makeAllChildren(child, ids);
            }
        }
    }

    /**
     * bulk update all subordinate categories.
     */
    private static void bulkUpdateSubordinateCategory(long categoryId, Account account, Map<String, List<Long>> result) throws Exception {
        // Takes the tree from the cache, not the database, so descendants come from the last
        // build.
        ProcessCategory target = load(categoryId);
        List<Long> childIds = new ArrayList<>();
        makeAllChildren(target, childIds);

        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            session.beginTransaction();
            // The target's own authority rows are copied unchanged onto every descendant; the
            // target itself is not rewritten.
            ProcessAuth auth = loadCategoryProcessAuth(categoryId);
            for (long id : childIds) {
                //update childCategory authority
                updateProcessAuth(q, auth, id, true);
            }
            session.commit();
            // Filled only after the commit; on failure the changes are rolled back, the error is
            // logged, and result gets no "category" entry.
            result.put("category", childIds);
            updateTimestampFile();
        } catch (Exception e) {
            if (session != null) session.rollback();
            log.error("error occurred when bulk update auth of category, categoryId:" + categoryId, e);
            return;
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * bulk update subordinate categories and their processes.
     */
    private static void bulkUpdateSubordinate(long categoryId, Account account, Map<String, List<Long>> result) throws Exception {
        ProcessCategory target = load(categoryId);
        List<Long> childIds = new ArrayList<>();
        makeAllChildren(target, childIds);

        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            session.beginTransaction();
            // Same category step as bulkUpdateSubordinateCategory: it commits before any process
            // is touched.
            ProcessAuth auth = loadCategoryProcessAuth(categoryId);
            for (long id : childIds) {
                //update childCategory authority
                updateProcessAuth(q, auth, id, true);
            }
            session.commit();
            result.put("category", childIds);
            updateTimestampFile();

            // The target is added here so its own linked processes are updated along with the
            // descendants' processes.
            List<Long> all = new ArrayList<Long>(childIds);
            all.add(categoryId);

            //update process authority
            List<Object> selectBinds = Lists.newArrayList();
            // DISTINCT PRC_NO because one process number may have several revisions linked; only
            // drafts and latest revisions count.
            StringBuilder select = new StringBuilder("SELECT DISTINCT PRC_NO FROM TBL_WF_DEF_PRC P , TBL_WF_CATEGORY_LINK C WHERE P.DEF_PRC_ID = C.DEF_PRC_ID AND ");
            WhereinClipper.singleton.makeSQL(all, "C.CATEGORY_ID", select, selectBinds);
            select.append(" AND ");
            List<String> status = Lists.newArrayList();
            status.add(RevisionStatus.DRAFT.toString());
            status.add(RevisionStatus.LATEST.toString());
            WhereinClipper.singleton.makeSQL(status, "P.prc_rev_status", select, selectBinds);
            @SuppressWarnings("unchecked")
            List<Integer> nums = q.query(select.toString(),
                    ImprovedScalarListHandler.integerListHandler,
                    selectBinds.toArray()
            );

            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            List<Long> process = new ArrayList<>();
            for (int num : nums) {
                if (updateProcessByNum(num, auth, account, man, q)) {
                    process.add(Long.valueOf(num));
                }
            }
            result.put("process", process);
        } catch (Exception e) {
            // No rollback: the category rows are already committed, so a failure in the process
            // step leaves them changed, with "category" in result but no "process".
            log.error("error occurred when bulk update auth of process and category, categoryId:" + categoryId, e);
            return;
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * bulk update child category.
     */
    private static void bulkUpdateCategory(long categoryId, Account account, Map<String, List<Long>> result) throws Exception {
        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            ProcessAuth auth = loadCategoryProcessAuth(categoryId);

            // Only direct children, read from the database instead of the cached tree; this query
            // runs before the transaction begins.
            String select = "SELECT ID FROM TBL_WF_CATEGORY WHERE DEL_FLAG = 0 AND PARENT_ID = ?";
            List<Long> ids = q.query(select, ImprovedScalarListHandler.longListHandler, categoryId);
            session.beginTransaction();
            for (long id : ids) {
                //update childCategory authority
                updateProcessAuth(q, auth, id, true);
            }
            session.commit();
            updateTimestampFile();
            result.put("category", ids);
        } catch (Exception e) {
            // Errors are logged and swallowed without a rollback; result gets no "category" entry.
            log.error("error occurred when bulk update auth of childCategory, categoryId:" + categoryId, e);
            return;
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * bulk update process.
     */
    private static void bulkUpdateProcess(long categoryId, Account account, Map<String, List<Long>> result) throws Exception {
        DatabaseSession session = null;
        try {
            session = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(session);

            ProcessAuth auth = loadCategoryProcessAuth(categoryId);

            List<Object> binds = Lists.newArrayList();
            // Only processes linked directly to categoryId; the id is bound first so its bind
            // comes before the status values.
            StringBuilder select = new StringBuilder("SELECT DISTINCT PRC_NO FROM TBL_WF_DEF_PRC P , TBL_WF_CATEGORY_LINK C WHERE P.DEF_PRC_ID = C.DEF_PRC_ID AND CATEGORY_ID = ? AND ");
            binds.add(categoryId);
            List<String> status = Lists.newArrayList();
            status.add(RevisionStatus.DRAFT.toString());
            status.add(RevisionStatus.LATEST.toString());
            WhereinClipper.singleton.makeSQL(status, "P.prc_rev_status", select, binds);

            @SuppressWarnings("unchecked")
            List<Integer> nums = q.query(select.toString(),
                    ImprovedScalarListHandler.integerListHandler,
                    binds.toArray()
            );

            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            List<Long> updated = new ArrayList<>();
            for (int num : nums) {
                if (updateProcessByNum(num, auth, account, man, q)) {
                    updated.add(Long.valueOf(num));
                }
            }
            result.put("process", updated);
        } catch (Exception e) {
            log.error("error occurred when bulk update auth of process, categoryId:" + categoryId, e);
            return;
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * update the authority of the process with the given number.
     */
    private static boolean updateProcessByNum(int num, ProcessAuth auth, Account account,
            WfProcessDefinitionManager man, DatabaseSessionQueryRunner q) {
        // A process with no draft gets one copied from its latest revision; after editing, that
        // copy is saved back as latest. Returns false only when neither revision exists.
        WfProcessDefinition def = man.loadDraftedRevision(num);
        boolean noDraft = false;
        if (def == null) {
            def = man.loadLatestRevision(num);
            if (def == null) {
                return false;
            }
            man.saveAsDraftedRevision(def, account);
            noDraft = true;
        }
        WfProcessDefinitionFacade process = man.loadFacade(def);
        // Each role is cleared before being set, so a null list in auth leaves that role empty on
        // the process instead of keeping its old accounts.
        process.setAccountList(ProcessDefinitionRole.VIEWER, null);
        if (auth.getViewer() != null) {
            process.setAccountList(ProcessDefinitionRole.VIEWER, new AccountList(auth.getViewer()));
        }
        process.setAccountList(ProcessDefinitionRole.ADMIN, null);
        if (auth.getAdmin() != null) {
            process.setAccountList(ProcessDefinitionRole.ADMIN, new AccountList(auth.getAdmin()));
        }
        process.setAccountList(ProcessDefinitionRole.INSTANCE_ADMIN, null);
        if (auth.getInstanceAdmin() != null) {
            process.setAccountList(ProcessDefinitionRole.INSTANCE_ADMIN, new AccountList(auth.getInstanceAdmin()));
        }
        process.setAccountList(ProcessDefinitionRole.STARTER, null);
        if (auth.getStarter() != null) {
            process.setAccountList(ProcessDefinitionRole.STARTER, new AccountList(auth.getStarter()));
        }
        process.setAccountList(ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER, null);
        if (auth.getExtraViewer() != null) {
            process.setAccountList(ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER, new AccountList(auth.getExtraViewer()));
        }

        // Existing drafts stay drafts; only a draft made here from the latest revision is saved as
        // latest.
        if (noDraft) {
            man.saveAsLatestRevision(process, account);
        } else {
            man.saveAsDraftedRevision(process, account);
        }
        return true;
    }

    /**
     * system setting default value.
     * @return the enable
     */
    public static boolean enableCategory() {
        // Off unless the system setting turns it on.
        return Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.process.category.enable", false);
    }

    /**
     * system setting default value.
     * @return the max-size
     */
    public static int categoryMaxSize() {
        // Falls back to 5000 when the system setting is absent.
        return Application.getHibikiApplication().getSystemDefault().defaultInt("hibiki.process.category.max-size", 5000);
    }


}
