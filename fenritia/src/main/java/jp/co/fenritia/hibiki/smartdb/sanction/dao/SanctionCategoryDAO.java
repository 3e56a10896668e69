/*
 * Reads and writes sanction categories that are stored per account generation in the
 * TBL_SAC_CATEGORY table, and turns them into a parent/child tree. Reads fetch the non-deleted
 * rows ordered by SORT and group them by PARENT_ID. They hang the groups under a synthetic root
 * with id 0, whose title comes from the BRD_Sanction message resources in the request locale.
 * Saves take a flat list edited in a view and first check an optimistic last-update stamp. They
 * then insert, update or delete each entry by its update flag, resolving negative temporary ids as
 * parents get inserted. Several steps read the current request's locale, time zone or account
 * through SessionValidator.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionCategory;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class SanctionCategoryDAO {

    private static Log log = LogFactory.getLog(SanctionCategoryDAO.class);

    /**
     * Lazily created shared instance; the DAO keeps no per-call state, so one instance serves all
     * callers.
     */
    private static SanctionCategoryDAO instance = null;

    private SanctionCategoryDAO() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SanctionCategoryDAO getInstance() {
        if (instance == null) {
            instance = new SanctionCategoryDAO();
        }
        return instance;
    }

    /**
     * The latest update stamp of this table in the given generation, as computed by SanctionDAO;
     * saveSanctionCategoryListFromView compares it with the stamp the view was built from.
     */
    public String getMaxUpdDate(Connection con,int generationId) throws SanctionException{
      return SanctionDAO.getMaxUpdDate(con,"TBL_SAC_CATEGORY", generationId);
    }
    
    /**
     * Runs on a query runner created without an explicit session, so the read is not tied to any
     * caller transaction.
     */
    public SanctionCategory getSanctionCategoryTree(int generationId)
            throws SanctionException {

        return getSanctionCategoryTree(new DatabaseSessionQueryRunner(), generationId);
    }

    /**
     * With no rows, the result is a bare root with id 0 and the localized title and no children
     * set. Otherwise the rows are assembled by makeSanctionCategoryTreeFromRows.
     */
    public SanctionCategory getSanctionCategoryTree(DatabaseSessionQueryRunner q,
        int generationId) throws SanctionException {

        List<Object[]> rows = getSanctionCategoryDatas(q,generationId, false);
        if(rows == null || rows.size() == 0){

            SanctionCategory root = new SanctionCategory();
            MessageResources resources = new HibikiMessageTool().getMessageResources(
                                            "BRD_Sanction");
            Locale locale = SessionValidator.getRequestLocale();
            String rootTile = resources.getMessage(locale,"SanctionCategory.RootTitle");

            root.setCategoryTitle(rootTile);
            root.setCategoryId(0l);

            return root;
        }
        return makeSanctionCategoryTreeFromRows(rows);
    }

    /**
     * Same tree as getSanctionCategoryTree, but for the generation that the account generation
     * manager reports as active.
     */
    public SanctionCategory getActiveSanctionCategoryTree() throws SanctionException{
        int generationid = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
        return getSanctionCategoryTree(generationid);
    }
    
    /**
     * True only if a row with this id exists in this generation and is not marked deleted
     * (DEL_FLAG 0). A database failure is logged and rethrown as SanctionException(-1).
     */
    public boolean isCategoryExist(DatabaseSessionQueryRunner q, long categoryId,int generationId)throws SanctionException{
      List<Object[]> rows = null;
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ");
      sql.append("CATEGORY_ID ");
      sql.append("FROM ");
      sql.append("TBL_SAC_CATEGORY");
      sql.append(" WHERE CATEGORY_ID = ? ");
      sql.append("AND GENERATION_ID = ? ");
      sql.append("AND DEL_FLAG = 0 ");
      try {

          rows = (List<Object[]>) q.query(sql.toString(),
                                          new ArrayListHandler(),
                                          new Object[]{categoryId,generationId});
          if(rows == null ||  rows.size() == 0)
              return false;
      } catch (SQLException e) {
          log.error("failed to load sanction category list by generation is "+generationId,e);
          throw new SanctionException(-1,e);
      }
      return true;
    }
    
    /**
     * The column order selected here is the index order that makeSanctionCategoryFromFields reads,
     * so the two must change together.
     */
    private List<Object[]> getSanctionCategoryDatas(DatabaseSessionQueryRunner q,
                    int generationId,boolean isContainDelData)throws SanctionException{

        List<Object[]> rows = null;
        StringBuilder sql = new StringBuilder();
        log.trace("get sanction route category list by generationid is "+generationId);
        sql.append("SELECT ");
        sql.append("CATEGORY_ID,");
        sql.append("CATEGORY_TITLE,");
        sql.append("PARENT_ID,");
        sql.append("SORT,");
        sql.append("GENERATION_ID,");
        sql.append("UPD_ACCOUNT,");
        sql.append("UPD_DATE,");
        sql.append("REG_ACCOUNT,");
        sql.append("REG_DATE,");
        sql.append("DEL_FLAG ");
        sql.append("FROM ");
        sql.append("TBL_SAC_CATEGORY");
        sql.append(" WHERE GENERATION_ID = ? ");
        // Deleted rows are filtered out unless the caller asks for them.
        if (!isContainDelData) {
            sql.append("AND DEL_FLAG = 0 ");
        }
        // Rows come back in SORT order. The tree builder appends children in row order, so each
        // parent's children stay sorted by SORT.
        sql.append("ORDER BY SORT ASC,PARENT_ID ASC");
        try {

            rows = (List<Object[]>) q.query(sql.toString(),new ArrayListHandler(),new Object[]{generationId});
            if(rows == null ||  rows.size() == 0){
                log.trace("there is not sanction category list by generation is "+generationId);
            } else {
                log.trace("get all sanction category list by generation is "+generationId+" sucess!");
            }

        } catch (SQLException e) {
            log.error("failed to load sanction category list by generation is "+generationId,e);
            throw new SanctionException(-1,e);
        }
        return rows;
    }
    
    /**
     * Returns the ROUTE_ID of every non-deleted route filed under the category, provided that the
     * category itself is not deleted and both rows belong to the same generation.
     */
    private List<Object[]> getSCRouteInfoById(
        DatabaseSessionQueryRunner q,int generationId, long categoryId)
        throws SanctionException{

        List<Object[]> rows = null;
        StringBuilder sql = new StringBuilder();
        log.trace("get sanction route id list by generationid is "+generationId + "category is "+categoryId);
        sql.append("SELECT ");
        sql.append("TBL_SAC_ROUTE.ROUTE_ID ");
        sql.append("FROM TBL_SAC_CATEGORY, ");
        sql.append("TBL_SAC_ROUTE ");
        // The generation id is bound twice, once for the category table and once for the route
        // table.
        sql.append("WHERE TBL_SAC_CATEGORY.CATEGORY_ID = ? ");
        sql.append("AND TBL_SAC_CATEGORY.CATEGORY_ID  = TBL_SAC_ROUTE.CATEGORY_ID ");
        sql.append("AND TBL_SAC_CATEGORY.GENERATION_ID = ? ");
        sql.append("AND TBL_SAC_ROUTE.GENERATION_ID = ? ");
        sql.append("AND TBL_SAC_CATEGORY.DEL_FLAG = 0 ");
        sql.append("AND TBL_SAC_ROUTE.DEL_FLAG = 0 ");

        try {

            rows = (List<Object[]>) q.query(sql.toString(),new ArrayListHandler(),
                new Object[]{categoryId,generationId,generationId});
            if(rows == null ||  rows.size() == 0){
                log.trace("there is not sanction route id list by generation is "+generationId + "category id is "+categoryId);
            } else {
                log.trace("get sanction route id list by generationid is "+generationId + "category is "+categoryId+" sucess!");
            }
            
        } catch (SQLException e) {
            log.error("failed to load sanction route id list by generation is " +
                generationId + "category is "+categoryId,e);
            throw new SanctionException(-1,e);
        }
        return rows;
    }

    /**
     * Maps one row from getSanctionCategoryDatas by column index. Update flag 0 marks the object
     * as unchanged, so a later save makes no database change for it.
     */
    private SanctionCategory makeSanctionCategoryFromFields(Object[] fields){

        SanctionCategory category = new SanctionCategory();

        category.setCategoryId(LongSet.convertToLong(fields[0]));
        category.setCategoryTitle(fields[1].toString());
        category.setParentId(LongSet.convertToLong(fields[2]));
        category.setSort(LongSet.convertToLong(fields[3]).intValue());
        category.setGenerationId(LongSet.convertToLong(fields[4]).intValue());

        category.setUpdateFlg(0);

        category.setUpdAccount(LongSet.convertToLong(fields[5]));
        // The stored UPD_DATE is parsed and re-serialized in the request's time zone, while
        // REG_DATE below is kept as the raw column text.
        category.setUpdDate(DateUtil.serializeDate(
            DateUtil.parseDateString(fields[6].toString()),
            SessionValidator.getRequestTimeZone()));
        category.setRegAccount(LongSet.convertToLong(fields[7]));
        category.setRegDate(fields[8].toString());

        category.setDelFlg(LongSet.convertToLong(fields[9]).intValue());

        return category;
    }

    /**
     * Groups the rows into lists keyed by parent id, then links the lists starting from parent 0.
     * For example, rows (id 5, parent 0), (id 7, parent 5) and (id 6, parent 0) give {0:[5,6],
     * 5:[7]}, so the root gets children [5,6] and 5 gets [7].
     */
    private SanctionCategory makeSanctionCategoryTreeFromRows(List<Object[]> rows){

        SanctionCategory category = null;
        // LinkedHashMap keeps the parent keys in first-seen order, and each list keeps row order.
        Map<Long,List<SanctionCategory>> map =
            new LinkedHashMap<Long,List<SanctionCategory>>();
        List<SanctionCategory> list = null;
        SanctionCategory root = new SanctionCategory();
        MessageResources resources = new HibikiMessageTool().getMessageResources(
                                        "BRD_Sanction");
        Locale locale = SessionValidator.getRequestLocale();
        String rootTile = resources.getMessage(locale,"SanctionCategory.RootTitle");

        root.setCategoryTitle(rootTile);
        root.setCategoryId(0l);
        for(Object[] fields : rows){

            category = makeSanctionCategoryFromFields(fields);
            list = map.get(category.getParentId());
            if (list == null) {
                list = new ArrayList<SanctionCategory>();
                list.add(category);
                map.put(category.getParentId(), list);
            } else {
                list.add(category);
            }
        }
        // Only categories reachable from parent id 0 end up in the tree; rows whose parent chain
        // never reaches 0 are left out.
        List<SanctionCategory> categorys = map.get(0l);
        mergeCategory(categorys,map);
        root.setChildren(categorys);
        return root;
    }

    /**
     * Depth-first: each category's own child list is linked before that list is attached to it, so
     * the whole subtree is complete once the top call returns.
     */
    private void mergeCategory(List<SanctionCategory> categorys,
            Map<Long,List<SanctionCategory>> map) {
        List<SanctionCategory> list = null;
        for(SanctionCategory c : categorys) {
            list = map.get(c.getCategoryId());
            if(list != null) {
                mergeCategory(list, map);
                c.setChildren(list);
            }
        }
    }
    
    /**
     * Returns 1 when the list is empty, 2 when another user changed the table since the view's
     * stamp, and 0 after saving. The list is consumed: every handled entry is removed, and each
     * entry's generation id is overwritten.
     */
    public int saveSanctionCategoryListFromView(DatabaseSession db,
            int generationId, List<SanctionCategory> list, String maxUpdDateFromView)
            throws SanctionException{

        // With auto-commit off, the caller owns the transaction, and this method neither begins,
        // commits nor rolls back.
        boolean hasParentTransaction = !db.getAutoCommit();
        Map<Long,Long> parentIdMap = new HashMap<Long,Long>();
        Long parentID = null;
        long id = 0;

        long cid = 0;
        ReadWriteLock lock = null;
        int result = 0;
        log.trace("save sanction category list.");
        // An empty list returns before any transaction, lock or query.
        if(list == null || list.size() == 0){
            log.trace("no sanction category data can be saved.");
            return 1;
        }
        if(!hasParentTransaction) db.beginTransaction();
        // The lock named after the table is released in the finally block below on every exit path
        // after this point.
        lock = Application.getHibikiApplication().getLockManager().getLock(
                    "TBL_SAC_CATEGORY");
        try {

            String maxUpdDate = getMaxUpdDate(db.getConnection(),generationId);
            // Optimistic check: the save proceeds only if the table's current max update stamp
            // still matches what the view was built from.
            if (!SanctionDAO.isOtherUserUpdate(maxUpdDate, maxUpdDateFromView)) {
                DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
                SanctionCategory c = null;
                // Negative ids are temporary ids from the view; a category whose parent is
                // still unsaved is skipped until the parent has been inserted.
                while(list.size() > 0){
                    // Each pass scans from the start, handles the first entry that can be handled,
                    // removes it, and then restarts the scan.
                    int sizeBeforePass = list.size();
                    for(int i = 0; i < list.size();i++ ){
                        c = list.get(i);
                        c.setGenerationId(generationId);
                        // A negative category id marks a new entry. Its temporary id is mapped to
                        // the id returned by insertSanctionCategory, so that later children with
                        // that temporary parent id can be resolved.
                        if (c.getCategoryId() < 0) {
                            cid = c.getCategoryId();
                            if (c.getParentId() >= 0) {
                                id = insertSanctionCategory(q, c);
                                parentIdMap.put(cid, id);
                            } else {
                                // The parent is also new; if it has not been inserted yet, the
                                // entry waits for a later pass.
                                parentID = parentIdMap.get(c.getParentId());
                                if (parentID == null) {
                                    continue;
                                }
                                c.setParentId(parentID);
                                id = insertSanctionCategory(q, c);
                                parentIdMap.put(cid, id);
                            }
                        } else {
                            // Existing entries keep their real ids, so they add nothing to the
                            // map, and saveSanctionCategory decides from the update flag what to
                            // write.
                            if (c.getParentId() >= 0) {
                                saveSanctionCategory(q, c);
                            } else {
                                parentID = parentIdMap.get(c.getParentId());
                                if (parentID == null) {
                                    continue;
                                }
                                c.setParentId(parentID);
                                saveSanctionCategory(q, c);
                            }
                        }
                        // Removing at i and breaking at once avoids skipping the element that
                        // shifts into position i.
                        list.remove(i);
                        break;
                    }
                    // For example, an entry whose parent is -9 when no entry in the list has id -9
                    // is never handled, so the list stops shrinking and the save fails with code
                    // -2.
                    if (list.size() == sizeBeforePass) {
                        // No entry could be handled, so a temporary parent id refers to no entry.
                        throw new SanctionException(-2);
                    }
                }
                result = 0;
                log.trace("save sanction category list sucess!");
            } else {
                result = 2;
                log.trace("other user change category table ,so can not save sanction category list ");
            }
            if(!hasParentTransaction) db.commit();
            return result;
        } catch(SanctionException e){
            if(!hasParentTransaction) db.rollback();
            log.error("failed to save sanction category list ",e);
            throw e;
        } finally {
            if (lock != null) {
                try {
                    lock.unlock();
                } catch (InterruptedException e) {
                    // An interrupt while unlocking surfaces as SanctionException(-1), taking the
                    // place of the method's own result or exception.
                    throw new SanctionException(-1, e);
                }
            }
        }
    }
    /**
     * Dispatches on the update flag: 0 does nothing, 1 inserts, 2 deletes, and 3 or any other
     * value updates.
     */
    private void saveSanctionCategory(DatabaseSessionQueryRunner q,
          SanctionCategory sanctionCategory) throws SanctionException{

        log.trace("save sanction category object.");
        switch(sanctionCategory.getUpdateFlg()){
        case 0:
            break;
        case 1:
            insertSanctionCategory(q,sanctionCategory);
            break;
        case 2:
            // Before the delete, each non-deleted route filed under this category in the same
            // generation is moved to category 0. Only routes directly in this category are moved;
            // child categories are not touched here.
            List<Object[]> rows = getSCRouteInfoById(
                                     q,
                                     sanctionCategory.getGenerationId(),
                                     sanctionCategory.getCategoryId());
            if(rows != null && rows.size() > 0){
                SanctionRouteHierarchyDAO dao = SanctionRouteHierarchyDAO.getInstance();
                for(Object[] o : rows){
                    dao.updateRouteCategoryId(q,LongSet.convertToLong(o[0]),0l,
                                               sanctionCategory.getGenerationId());
                }
            }
            // Runs after the routes have been re-filed.
            deleteSanctionCategory(q,sanctionCategory.getCategoryId(),sanctionCategory.getGenerationId());
            break;
        case 3:
            updateSanctionCategory(q,sanctionCategory);
            break;
        default:
            updateSanctionCategory(q,sanctionCategory);
            break;
        }
    }

    /**
     * Writes only the title, parent and sort, keyed by CATEGORY_ID within the category's
     * generation. It returns the row count, and 0 only logs a warning.
     */
    private int updateSanctionCategory(DatabaseSessionQueryRunner q,
            SanctionCategory category) throws SanctionException{

        log.trace("update sanction category by generation is "+
            category.getGenerationId()+" category is "+category.getCategoryId());
        // An invalid category is rejected with code -2 before any statement runs.
        if(!category.isValid()){
            SanctionException se = new SanctionException(-2);
            log.error("update sanction category by generation is "+
                category.getGenerationId()+" category is "+category.getCategoryId()+" error!",se);
            throw se;
        }
        Map<String,Object> updObj = new HashMap<String,Object>();
        updObj.put("CATEGORY_TITLE", category.getCategoryTitle());
        updObj.put("PARENT_ID", category.getParentId());
        updObj.put("SORT", category.getSort());

        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("CATEGORY_ID", category.getCategoryId());
        
        int upd_cnt = SanctionDAO.update(q, "TBL_SAC_CATEGORY",
                updObj, keyObj, category.getGenerationId());

        if(upd_cnt == 0){
            log.warn("could not find sanction category by generation is "+
                    category.getGenerationId()+" category is "+category.getCategoryId() + " for update");
        } else {
            log.trace("update sanction category by generation is "+
                    category.getGenerationId()+" category is "+category.getCategoryId()+" sucess!");
        }
        return upd_cnt;
    }

    /**
     * Removes the row through SanctionDAO.delete, keyed by CATEGORY_ID and generation, and returns
     * the affected count; 0 only logs a warning.
     */
    private int deleteSanctionCategory(DatabaseSessionQueryRunner q,
            long categoryId,int generationId) throws SanctionException{

        log.trace("delete sanction category by generation is "+
            generationId+" category is "+categoryId);
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("CATEGORY_ID", categoryId);

        int upd_cnt = SanctionDAO.delete(q,"TBL_SAC_CATEGORY",keyObj,generationId) ;
        if(upd_cnt == 0){
            log.warn("could not find sanction route by generation id"+generationId+
                 "keyid "+ categoryId+ "for update");
        } else {
            log.trace("delete sanction category by generation is "+generationId+
              " category is "+categoryId+" sucess!");
        }
        return upd_cnt;
    }

    /**
     * Validates first, so no sequence numbers are drawn for a rejected category. The return value
     * is the category id taken from the field array, which for flag 1 is the newly drawn id.
     */
    private long insertSanctionCategory(DatabaseSessionQueryRunner q,
            SanctionCategory category) throws SanctionException{

        StringBuffer sql = new StringBuffer();
        Object[] fields = null;
        if(!category.isValid()){
            SanctionException se = new SanctionException(-2);
            log.error("insert sanction category by generation is "+
                category.getGenerationId()+" category is "+category.getCategoryId()+" error!",se);
            throw se;
        }
        fields = makeFieldsFromSanctionCategory(category);
        sql.append("INSERT INTO ");
        sql.append("TBL_SAC_CATEGORY");
        // The values are positional, so the field order built by makeFieldsFromSanctionCategory
        // must match the table's column order.
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");

        log.trace("insert sanction category by generation is "+
            category.getGenerationId()+" category is "+fields[0].toString());
        try{
            q.update(sql.toString(), fields);
        } catch(SQLException e){
            throw new SanctionException(-1,e);
        }
        log.trace("insert sanction category by generation is "+
            category.getGenerationId()+" category is "+fields[0].toString()+" sucess!");
        return LongSet.convertToLong(fields[1]);
    }
    /**
     * Builds the insert values in slot order: key id, category id, title, parent, sort,
     * generation, updating account, update time, and then registering account, registering time
     * and delete flag.
     */
    private Object[] makeFieldsFromSanctionCategory(SanctionCategory category)throws SanctionException{

        Object[] fields = null;
        long keyId = 0;
        // Flags 1 and 4 get all eleven slots; the other flags get nine.
        if(category.getUpdateFlg() == 1 ||
           category.getUpdateFlg() == 4)
            fields = new Object[11];
        else
            fields = new Object[9];
           
        try{
            if (category.getUpdateFlg() == 1 ||
                    category.getUpdateFlg() == 4) {

                // Both flags 1 and 4 draw a fresh key id from the sac_category_key_no sequence, so
                // each stored row gets its own key.
                keyId = Application.getHibikiApplication().
                    getNextSequentialNumber("sac_category_key_no");
                // Only flag 1 draws a new category id. Flag 4 keeps the existing category id, so a
                // category copied to another generation keeps its id and parent links stay valid.
                if (category.getUpdateFlg() == 1) {

                    long categoryId = Application.getHibikiApplication().
                        getNextSequentialNumber("sac_category_no");
                    category.setCategoryId(categoryId);
                }
                category.setKeyId(keyId);
            }
        }catch(SQLException e){
            throw new SanctionException(-1,e);
        }
        fields[0] = category.getKeyId();
        fields[1] = category.getCategoryId();
        fields[2] = category.getCategoryTitle();
        fields[3] = category.getParentId();
        fields[4] = category.getSort();
        fields[5] = category.getGenerationId();
        // Flag 4 keeps the account that last updated the source row; any other flag records the
        // account of the current request.
        if(category.getUpdateFlg() == 4){
            fields[6] = category.getUpdAccount();
        } else {
            Account upder = SessionValidator.getRequestAccount();
            fields[6] = upder.getId();
        }
        // The update time is the current time as serialized by DateUtil.
        fields[7] = DateUtil.serializeDate();
        switch(category.getUpdateFlg()){
        case 0:
        case 1:
        case 4:
            // For flags 1 and 4, the registering account and time are the updating ones, and the
            // delete flag starts at 0.
            fields[8] = fields[6];
            fields[9] = fields[7];
            fields[10] = 0;
            break;
        // For flag 2 the ninth slot is 1, and for flag 3 it is 0.
        case 2:
            fields[8] = 1;
            break;
        case 3:
            fields[8] = 0;
            break;
        default:
        }
        return fields;
    }

    /**
     * Copies every non-deleted category of one generation into another on the caller's query
     * runner, without transaction handling of its own.
     */
    public void overWriteCategory(DatabaseSessionQueryRunner q,
            int fromGenID,int toGenID)throws SanctionException{

        log.trace("change category generation from "+fromGenID+" to "+toGenID);
        
        // SanctionDAO.overWrite acts on the table's rows in the target generation before the
        // source rows are read.
        SanctionDAO.overWrite(q, "TBL_SAC_CATEGORY",toGenID);
        
        List<Object[]> datas = getSanctionCategoryDatas(q,fromGenID,false);
        SanctionCategory category  = null;
        if(datas != null && datas.size() > 0){
            for(Object[] c : datas){
                category = makeSanctionCategoryFromFields(c);
                category.setGenerationId(toGenID);
                // Flag 4 makes the insert draw a new key id but keep the category id, parent, sort
                // and original updating account. The registering account equals that updater, and
                // the time is now.
                category.setUpdateFlg(4);
                insertSanctionCategory(q,category);
            }
        }
        log.trace("change category generation from "+fromGenID+" to "+toGenID+" sucess!");
    }
}
