/*
 * Loads, builds and writes the approval route data of one generation: routes, their parent and
 * child tree, branch conditions and branch details, per-level confirm settings, and the approval
 * and options rows of each route. Read paths run SQL through a DatabaseSessionQueryRunner and turn
 * rows, which are Object arrays in a fixed column order, into data objects with the
 * make...FromFields helpers. They group the rows by parent id, link the trees with
 * mergeSanctionRoute, and then resort and label sub routes from their branch details. Write paths
 * (new, modify, delete and save) start a transaction only when the session is in auto-commit mode,
 * take named table locks, call the private insert, update and delete helpers, and then commit or
 * roll back. The makeFields... helpers draw sequence keys and stamp the updater and the date. The
 * overWrite... methods copy the rows of one generation into another with update flag 4, which
 * keeps the original updater.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionConfig;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteApproval;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteOptions;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * Holds no per-call state beyond the shared logger and the lazily created singleton, so callers
 * reuse one instance through getInstance. Methods that take a runner or a session work through it
 * and join its transaction. getSanctionRoute, isLevelUsedByRoute and the level-filtered page
 * search build their own DatabaseSessionQueryRunner instead.
 */
public class SanctionRouteHierarchyDAO {

    /**
     * Bit values that add up to the sort codes read by getSanctionRouteData. 5 is SORT_ASC plus
     * SORT_TYPE_REGDATE, registration order. 6 is SORT_DESC plus SORT_TYPE_REGDATE. 9 is SORT_ASC
     * plus SORT_TYPE_TITLE and 10 is SORT_DESC plus SORT_TYPE_TITLE. 8 on its own sorts titles
     * descending, and any other code falls back to title ascending.
     */
    public static final int SORT_ASC = 1;
    public static final int SORT_DESC = 2;
    public static final int SORT_TYPE_REGDATE = 4;
    public static final int SORT_TYPE_TITLE = 8;

    private static Log log = LogFactory.getLog(SanctionRouteHierarchyDAO.class);
    /**
     * Created on the first call to getInstance and never replaced afterwards.
     */
    private static SanctionRouteHierarchyDAO instance = null;

    private SanctionRouteHierarchyDAO() {
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance; later
     * calls just return the stored one.
     */
    public synchronized static SanctionRouteHierarchyDAO getInstance() {
        if ( instance == null ) {
            instance = new SanctionRouteHierarchyDAO();
        }

        return instance;
    }

    /**
     * Collects the latest update stamp of the seven route-related tables for one generation, one
     * per slot in a fixed order: level, category, route, branch, branch detail, route level and
     * route level detail. Callers compare the arrays slot by slot, so this order cannot change
     * unless they change with it.
     */
    public String[] getMaxUpdDate(Connection con,int generationId) throws SanctionException{
        String[] dates = new String[7];
        dates[0]=SanctionDAO.getMaxUpdDate(con, "TBL_SAC_LEVEL",generationId);
        dates[1]=SanctionDAO.getMaxUpdDate(con,"TBL_SAC_CATEGORY",generationId);
        dates[2]=SanctionDAO.getMaxUpdDate(con, "TBL_SAC_ROUTE",generationId);
        dates[3]=SanctionDAO.getMaxUpdDate(con, "TBL_SAC_ROUTE_BRANCH",generationId);
        dates[4]=SanctionDAO.getMaxUpdDate(con, "TBL_SAC_ROUTE_BRANCH_DETAIL",generationId);
        dates[5]=SanctionDAO.getMaxUpdDate(con, "TBL_SAC_ROUTE_LEVEL",generationId);
        dates[6]=SanctionDAO.getMaxUpdDate(con, "TBL_SAC_ROUTE_LEVEL_DETAIL",generationId);
        return dates;
    }

    /**
     * Fills the caller's branchs list and details map for the route and every descendant instead
     * of returning them. Branches are appended in the breadth-first order of getSanctionChildIds.
     * Detail lists are stored under the parent route id of each detail's route and replace any
     * list the caller already had under that key. When no ids come back, both outputs are left
     * untouched.
     */
    public void getSanctionRouteBranchAndDetail(DatabaseSessionQueryRunner q, long routeId, int generationId,
                List<SanctionRouteBranch> branchs, Map<Long,List<SanctionRouteBranchDetail>> details) throws SanctionException{
        List<Long> routeIds  = null;
        log.trace("get branch and detail by route is " + routeId + " generation is " + generationId);
        // 対象ルートのIDとその子ルートIDを取得
        routeIds = getSanctionChildIds(q, routeId, generationId);
        // With a non-zero route id the list always starts with that id, so an empty result can
        // only come from route id 0 in a generation without routes.
        if ( routeIds == null || routeIds.size() == 0 ) {
            log.warn("no branch and detail by route is " + routeId + " generation is " + generationId);
            return;
        }
        // ルート分岐条件を取得
        Map<Long,SanctionRouteBranch> branchMap = getSanctionRouteBranch(q,routeIds,generationId);
        // Walking routeIds instead of the HashMap keeps the parent-first order; ids without a
        // branch row are skipped.
        for (Long rId : routeIds) {
            if ( branchMap.get(rId) != null ) {
                branchs.add(branchMap.get(rId));
            }
        }
        // Column 0 of each route row is the route id and column 4 is its parent id, the layout
        // fixed by getSanctionRouteData.
        List<Object[]> routeDatas = getSanctionRouteData(q,0, routeIds,generationId);
        // ルートIDより、親IDのマッピング
        Map<Long,Long> routeMap = new HashMap<Long,Long>();
        // The child-to-parent map lets getSanctionRouteBranchDetail file each detail under the
        // branching route that owns it, because a detail row carries only its sub route's id.
        for ( Object[] o : routeDatas ){
            routeMap.put(LongSet.convertToLong(o[0]), LongSet.convertToLong(o[4]));
        }
        // ルート分岐詳細を取得
        Map<Long,List<SanctionRouteBranchDetail>> detailstemp = getSanctionRouteBranchDetail(q,routeMap, routeIds,generationId);
        // Copies every grouped list into the caller's map; keys already present there are
        // replaced.
        Iterator iter = detailstemp.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            Long rId = (Long) entry.getKey();
            List<SanctionRouteBranchDetail> ds = (List<SanctionRouteBranchDetail>) entry.getValue();
            details.put(rId, ds);
        }
        log.trace("get branch and detail by route is " + routeId + " generation is " + generationId + " sucess!");
    }

    /**
     * Builds the tree for one route: all levels of the generation, the route with its descendants
     * as one root, the confirm settings, the branches and the branch details. It then resorts
     * children by branch detail order and sets each sub route's comment. The depth argument is the
     * depth number given to the root, and each level below is one higher. Returns an empty
     * hierarchy when the generation has no levels or no routes, but null when the route itself is
     * not among the rows.
     */
    public SanctionRouteHierarchy getSanctionRouteHierarchy(DatabaseSessionQueryRunner q, long routeId, int depth,int generationId) throws SanctionException{
        SanctionRouteHierarchy srh = new SanctionRouteHierarchy();
        List<SanctionRoute> routes = null;
        List<Long> routeIds  = null;
        List<Object[]> routeDatas = null;
        log.trace("get route hierarchy by route is " + routeId + " generation is " + generationId);
        // 全部階層リストを取得
        List<SanctionLevel> levels = SanctionHierarchyDAO.getInstance().getSanctionLevelList(q,generationId);
        // Levels are checked first, so without levels nothing else is loaded, not even the routes.
        if ( levels == null  || levels.size() == 0 ) {
            log.warn("no level by generation is " + generationId);
            return srh;
        }
        srh.setLevels(levels);
         // 対象ルートのIDとその子ルートIDを取得
        routeIds = getSanctionChildIds(q, routeId, generationId);
        if ( routeIds == null || routeIds.size() == 0 ) {
            log.warn("no route by generation is " + generationId + " route is " + routeId);
            return srh;
        }
        routeDatas = getSanctionRouteData(q,0, routeIds,generationId);
        routes = new ArrayList<SanctionRoute>();
        // filterRoutes takes the row whose id equals routeId as the root and links the remaining
        // descendant rows beneath it.
        SanctionRoute filterRoute = filterRoutes(routeId, routeDatas,depth,generationId);
        if (filterRoute == null) {
            log.warn("no route by generation is " + generationId + " route is " + routeId);
            return null;
        }
        // Pushes the newest update date and updater found in the subtree up to each ancestor, so
        // the root shows the latest edit anywhere below it.
        resetRouteMaxUpdDate(filterRoute);
        routes.add(filterRoute);
        srh.setRoutes(routes);
        // The count is always 1 here, since only one root tree is returned.
        srh.setRouteCount(routes.size());
        // ルートIDより、親IDのマッピング
        Map<Long,Long> routeMap = new HashMap<Long,Long>();
        for ( Object[] o : routeDatas ){
            routeMap.put(LongSet.convertToLong(o[0]), LongSet.convertToLong(o[4]));
        }
        // 決裁情報を取得
        Map<Long,Map<Long,SanctionRouteLevel>> confirmInfos = getConfirmInfo(q,routeIds,generationId);
        srh.setConfirmInfo(confirmInfos);
        // ルート分岐条件を取得
        long parentId = routes.get(0).getParentId();
        // The parent is added so that its branch row is loaded too. The root's own label comes
        // from its parent's branch, which addCommentToRoute looks up by the route's parent id.
        List<Long> routeIdsTmp = new ArrayList<Long>();
        routeIdsTmp.addAll(routeIds);
        // A parent id of 0 marks a top-level route, which has no parent branch to load.
        if ( parentId > 0 ) {
            routeIdsTmp.add(parentId);
        }
        // Branches are keyed by their owning route id; a route appears only if it has a branch
        // row.
        Map<Long,SanctionRouteBranch> branch = getSanctionRouteBranch(q,routeIdsTmp,generationId);
       srh.setBranchs(branch);
        // ルート分岐詳細を取得
       Map<Long,List<SanctionRouteBranchDetail>> details = getSanctionRouteBranchDetail(q,routeMap, routeIds,generationId);
       // Detail lists are keyed by parent route id, which for the root's own detail is the parent
       // added above.
       srh.setBranchDetails(details);
       // ルート分岐詳細でリソート
       for(SanctionRoute r : srh.getRoutes() ) {
           // Starting from each root, child order is replaced by the SORT values of the matching
           // branch details.
           routeResort(r.getRouteId(),r.getChildren(), details);
       }
       // A sub route root carries a branch label from its parent, so labeling starts at the root.
       // A top-level root has none, so labeling starts at its children.
       if ( parentId > 0 ) {
            addCommentToRoute(q,srh.getRoutes(),branch, details);
       } else {
            addCommentToRoute(q,srh.getRoutes().get(0).getChildren(),branch, details);
       }
       log.trace("get route hierarchy by route is " + routeId + " generation is " + generationId + " sucess!");
        return srh;
    }

    /**
     * Sets each child's sort value from the detail whose route id matches, then orders the list by
     * SanctionRoute's natural ordering. Details are looked up under the parent's id, the same key
     * getSanctionRouteBranchDetail uses. Deeper levels are visited only through children of a
     * parent that has details. A list under a parent without details is still sorted, but its
     * children's subtrees are not revisited.
     */
    private void routeResort(long routeParentId,List<SanctionRoute> routeChildren, Map<Long,List<SanctionRouteBranchDetail>> details){
        if ( routeChildren == null ) {
            return;
        }
        List<SanctionRouteBranchDetail> ds = details.get(routeParentId);
       if ( ds != null ) {
            for (SanctionRoute r :routeChildren ) {
               for (SanctionRouteBranchDetail d : ds){
                   // Route ids are compared as primitive longs, and the first matching detail
                   // wins.
                   if ( r.getRouteId() == d.getRouteId() ) {
                       r.setSort(d.getSort());
                       break;
                   }
               }
               routeResort(r.getRouteId(),r.getChildren(), details);
           }
       }
       Collections.sort(routeChildren);
    }

    /**
     * Returns every non-deleted route of the generation as a flat map keyed by route id, with no
     * children linked; the query order is lost in the HashMap.
     */
    public Map<Long,SanctionRoute> getSanctionRoutes(DatabaseSessionQueryRunner q, int generationId) throws SanctionException{
        SanctionRoute route = null;
        Map<Long,SanctionRoute> routes = new HashMap<Long,SanctionRoute>();
        List<Object[]> datas = getSanctionRouteData(q,0,null,generationId);
        if ( datas != null ) {
            for (Object[] fields : datas) {
                route = makeSanctionRouteFromFields(fields);
                route.setGenerationId(generationId);
                routes.put(route.getRouteId(), route);
            }
        }
        return routes;
    }
    /**
     * Same as the four-argument form, with deleted rows excluded.
     */
    public Map<Long,SanctionRoute> getSanctionRoutesByIds(DatabaseSessionQueryRunner q, List<Long> routeIds, int generationId)
    throws SanctionException {
        return this.getSanctionRoutesByIds(q, routeIds, generationId, false);
    }
    /**
     * With withDelete set, rows that carry a delete flag in the route, approval or options tables
     * are included as well. A null routeIds list means every route of the generation.
     */
    public Map<Long,SanctionRoute> getSanctionRoutesByIds(DatabaseSessionQueryRunner q, List<Long> routeIds, int generationId, boolean withDelete)
    throws SanctionException{
        SanctionRoute route = null;
        Map<Long,SanctionRoute> routes = new HashMap<Long,SanctionRoute>();
        List<Object[]> datas = getSanctionRouteData(q,0,routeIds,generationId, withDelete);
        if ( datas != null ) {
            for (Object[] fields : datas) {
                route = makeSanctionRouteFromFields(fields);
                route.setGenerationId(generationId);
                routes.put(route.getRouteId(), route);
            }
        }
        return routes;
    }

   /**
    * Builds one page of top-level route trees for the given categories. Routes are read in
    * sortType order, and the top-level routes of the listed categories are kept, optionally only
    * those whose subtree uses the level given by levelId. The requested page is cut out with its
    * descendants attached, and only the ids on that page drive the confirm, branch and detail
    * lookups. categoryIds[0] is read for logging, so the array must not be empty. A levelId that
    * matches no level turns the level filter off.
    */
   public SanctionRouteHierarchy getSanctionRouteHierarchy(DatabaseSessionQueryRunner q,int generationId, int sortType,Long[] categoryIds,long levelId,int pageNum) throws SanctionException{
        List<SanctionRoute> routes = null;
       List<Long> routeIds  = new ArrayList<Long>();
        List<Object[]> routeDatas = null;
        SanctionRouteHierarchy srh = new SanctionRouteHierarchy();
        SanctionLevel level = null;
        log.trace("get route hierarchy by category is " + categoryIds[0] + " generation is " + generationId);
        // 全部階層リストを取得
        List<SanctionLevel> levels = SanctionHierarchyDAO.getInstance().getSanctionLevelList(q,generationId);
        if ( levels == null  || levels.size() == 0 ) {
            log.warn("no level by generation is " + generationId);
            return srh;
        }
        srh.setLevels(levels);
        // Resolves levelId to its SanctionLevel; level stays null when no level of the generation
        // has that id.
        for (SanctionLevel l : levels) {
            if ( l.getLevelId() == levelId ) {
                level = l;
                break;
            }
        }
        routes = new ArrayList<SanctionRoute>();
        String pntotal = null;
        Map<Long,Long> routeMap = new HashMap<Long,Long>();
        routeDatas = getSanctionRouteData(q,sortType,null,generationId);
        // filterRoutes fills routes with the page's top-level trees and routeIds with every id in
        // those trees. It returns "page/total", and the page number may have been moved back to
        // the last page.
        pntotal = filterRoutes(routeDatas,categoryIds,routeIds, level, pageNum, routes,generationId);
        // routes was created above, so only the size check matters here.
        if ( routes == null  || routes.size() == 0 ) {
            log.warn("no route by category is " + categoryIds[0] + "generation is " + generationId);
            return srh;
        }
        // Splits the "page/total" string; for "2/37", pagenum is 2 and total is 37.
        int pagenum = LongSet.convertToLong(pntotal.split("/")[0]).intValue();
        int total = LongSet.convertToLong(pntotal.split("/")[1]).intValue();
        for (SanctionRoute route : routes) {
            resetRouteMaxUpdDate(route);
        }
        srh.setRoutes(routes);
        // The count is the number of matching top-level routes across all pages, not the size of
        // this page.
        srh.setRouteCount(total);
        srh.setRoutePageNum(pagenum);
       // ルートIDより、親IDのマッピング
        for ( Object[] o : routeDatas ){
            // The child-to-parent map covers every route of the generation, not only the page's
            // trees.
            routeMap.put(LongSet.convertToLong(o[0]), LongSet.convertToLong(o[4]));
        }
        // 決裁情報を取得
        Map<Long,Map<Long,SanctionRouteLevel>> confirmInfos = getConfirmInfo(q,routeIds,generationId);
        srh.setConfirmInfo(confirmInfos);
       // ルート分岐条件を取得
        Map<Long,SanctionRouteBranch> branch = getSanctionRouteBranch(q,routeIds,generationId);
       srh.setBranchs(branch);
       // ルート分岐詳細を取得
       Map<Long,List<SanctionRouteBranchDetail>> details = getSanctionRouteBranchDetail(q,routeMap, routeIds,generationId);
       srh.setBranchDetails(details);
       // ルート分岐詳細でリソート
       for(SanctionRoute r : srh.getRoutes() ) {
           // Top-level routes get no comment of their own because they have no parent branch; only
           // their descendants are resorted and labeled.
           routeResort(r.getRouteId(),r.getChildren(), details);
           addCommentToRoute(q,r.getChildren(),branch, details);
       }
       log.trace("get route hierarchy by category is " + categoryIds[0] + " generation is " + generationId + " sucess!");
        return srh;
    }

   /**
    * Returns "date,account" for the newest update in the route's subtree and writes that pair onto
    * the route, so afterwards every route in the subtree carries its subtree's latest stamp.
    * Children are handled first, in post-order. After each child the route keeps whichever is
    * later, its current date or the child's subtree date, so the comparison builds up across
    * siblings. Dates are compared as strings, so the result depends on the serialized date format
    * sorting in time order.
    */
   private String resetRouteMaxUpdDate(SanctionRoute route) {
       String maxUpdDateAndAccount="";
       long maxUpdAccount =0;
       String maxUpdDate = null;
       List<SanctionRoute>  children = route.getChildren();
       if ( children != null && children.size() > 0 ) {
           for(SanctionRoute r : children) {
               maxUpdDateAndAccount = resetRouteMaxUpdDate(r);
               // The account is a long, so the comma can only be the separator.
               String[] temp = maxUpdDateAndAccount.split(",");
               maxUpdDate = temp[0];
               maxUpdAccount = Long.parseLong(temp[1]);
               // When the child's date is older, the route keeps its own pair; on equal dates the
               // child's account is taken.
               if ( maxUpdDate.compareTo(route.getUpdDate()) < 0 ) {
                   maxUpdDate = route.getUpdDate();
                   maxUpdAccount = route.getUpdAccount();
               }
               route.setUpdDate(maxUpdDate);
               route.setUpdAccount(maxUpdAccount);
           }
       } else {
           // A leaf simply reports its own stamp.
           maxUpdDate = route.getUpdDate();
           maxUpdAccount = route.getUpdAccount();
       }
       return maxUpdDate + "," + maxUpdAccount;
   }

    /**
     * ルートにコメントを加える
     * @param q
     * @param routes
     * @param branchMap
     * @param detailsMap
     * @throws SanctionException
     */
    private void addCommentToRoute(DatabaseSessionQueryRunner q,List<SanctionRoute> routes,Map<Long,SanctionRouteBranch> branchMap, Map<Long,List<SanctionRouteBranchDetail>> detailsMap) throws SanctionException {
        // Sets each route's comment to its branch condition text, found through the detail list
        // stored under its parent's id and through that parent's branch. Labels are built without
        // the 80-character limit, so an arbitrary-condition branch gives "title:value" rather than
        // the bare value stored as the sub route title. The method recurses into a route's
        // children only when that route's parent has details.
        if ( routes == null ) {
            return;
        }
        for( SanctionRoute r : routes ) {
            List<SanctionRouteBranchDetail> details = detailsMap.get(r.getParentId());
            if ( details != null ) {
                for (SanctionRouteBranchDetail d : details){
                    if (r.getRouteId() == d.getRouteId()) {
                        // The parent's branch supplies the type and title used to word the label;
                        // a matching detail assumes that branchMap holds this branch.
                        String strSubRouteName = getSubRouteName(q, branchMap.get(r.getParentId()), d, false);
                        r.setComment(strSubRouteName);
                        break;
                    }
                }
                addCommentToRoute(q,r.getChildren(),branchMap, detailsMap);
            }
        }
    }
    /**
     * Delegates to SanctionDAO.getDiffIds for the ROUTE_ID values of TBL_SAC_ROUTE between the two
     * generations.
     */
    public List<Long> getDiffRouteIds(DatabaseSessionQueryRunner q,int fromGenId,int toGenId) throws SanctionException{
        return  SanctionDAO.getDiffIds(q,"TBL_SAC_ROUTE","ROUTE_ID",fromGenId,toGenId);
    }

    /**
     * Groups the non-deleted top-level routes with status 1 by category id, each list in route
     * title order. The query returns only the first six columns, so makeSanctionRouteFromFields
     * sets no updater, date, approval or options on these objects.
     */
    public Map<Long,List<SanctionRoute>> getTopSanctionRoute(DatabaseSessionQueryRunner q,int generationId) throws SanctionException{
        Map<Long,List<SanctionRoute>> topRoutes = new HashMap<Long, List<SanctionRoute>>();
        List<SanctionRoute> list = null;
        StringBuffer sql = new StringBuffer();

        String sLog = "getting sanction route data by generationid is " + generationId;
        log.trace(sLog);
        List<Object[]> rows = null;
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("ROUTE_ID, "); //0
        sql.append("ROUTE_TITLE, "); //1
        sql.append("STATUS, "); //2
        sql.append("CATEGORY_ID,");//3
        sql.append("PARENT_ID,");//4
        sql.append("OPTION_TYPE ");//5
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE");
        sql.append(" WHERE ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("DEL_FLAG=0 AND ");
        sql.append("PARENT_ID=0 AND ");
        sql.append("STATUS=? ");
        sql.append("ORDER BY ROUTE_TITLE");
        // データベースアクセス処理
        try {

            // ルートデータ取得
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{generationId,1});
            // An empty result still returns the empty map, not null.
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction route by generation " + generationId);
            } else {
                for( Object[] o : rows ) {
                    SanctionRoute sr =makeSanctionRouteFromFields(o);
                    sr.setGenerationId(generationId);
                    list = topRoutes.get(sr.getCategoryId());
                    if ( list != null ) {
                        list.add(sr);
                    } else {
                        list = new ArrayList<SanctionRoute>();
                        list.add(sr);
                        topRoutes.put(sr.getCategoryId(), list);
                    }
                }
                log.trace(sLog + " sucess!");
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction route by generation " +generationId,e);
            throw new SanctionException(-1, e);
        }
        return topRoutes;
    }
    /**
     * Turns route rows into a map from parent id to a list of child ids, children in row order.
     * Rows with parent id 0 are top-level and never appear as children. Example: rows (1, parent
     * 0), (2, parent 1), (3, parent 1) and (4, parent 2) give {1:[2,3], 2:[4]}.
     */
    public Map<Long,List<Long>> getRouteParentChildRelationMap(List<Object[]> datas) {
        Map<Long, List<Long>> pcRelationMap = new HashMap<Long, List<Long>>();
        if ( datas != null && datas.size() > 0) {
            for (Object[] r : datas) {
                long routeId = LongSet.convertToLong(r[0]);
                long pId = LongSet.convertToLong(r[4]);
                if ( pId > 0 ) {
                    List list = pcRelationMap.get(pId);
                    if ( list == null ) {
                        list = new ArrayList<Long>();
                        list.add(routeId);
                        pcRelationMap.put(pId, list);
                    } else {
                        list.add(routeId);
                    }
                }
            }
        }
        return pcRelationMap;
    }

    /**
     *  親ID配下の子ＩＤ一覧を取得
     * @param pcRelationMap
     * @param parentId
     * @throws SanctionException
     */
    public List<Long> getSanctionChildIds(Map<Long, List<Long>> pcRelationMap,long parentId) throws SanctionException{
        // Lists parentId and all its descendants breadth-first, parent first. The loop reads by
        // index while it appends to the same list, so each newly added child is expanded in turn.
        // With {1:[2,3], 2:[4]} and parent 1 the result is [1,2,3,4], and an id with no children
        // gives just [parentId]. It relies on the parent links forming a tree, since a cycle would
        // keep appending.
        List<Long> childIds = null;
        List<Long> result = new ArrayList<Long>();
        result.add(parentId);
        for (int i=0;i<result.size();i++) {
            long id = result.get(i);
            childIds = pcRelationMap.get(id);
            if ( childIds != null ) {
                result.addAll(childIds);
            }
        }
        return result;
    }
    
    /**
     * 指定したルートの子ルートIDs配列を取得する。<br>
     * @param q データベースクエリーランナー。
     * @param parentId 親ID。
     * @param generationId 世代ID。
     * @return 指定したルートの子ルートIDs配列。
     * @throws SanctionException 稟議登録中に、エラーが発生した場合。
     */
    public List<Long> getSanctionChildIds(DatabaseSessionQueryRunner q,long parentId,int generationId) throws SanctionException{
        // 世代内のルート全部取得
        List<Object[]> datas = getSanctionRouteData(q,0,null, generationId);
        // Reads every route of the generation. A parent id of 0 stands for the whole generation
        // and returns every route id in query order, which is title ascending. Any other id
        // returns that route and its descendants through the relation map, even when the id is
        // absent from the rows.
        if (parentId == 0) {
        	List<Long> routeIds = new ArrayList<>();
        	for (Object[] o : datas) {
        		routeIds.add(LongSet.convertToLong(o[0]));
        	}
        	return routeIds;
        }
        Map<Long, List<Long>> pcRelationMap = getRouteParentChildRelationMap(datas);
        return getSanctionChildIds(pcRelationMap,parentId);
    }

    /**
     * 階層関係を持つルートマップを返す<br>
     * @param q 系統クエリランナー
     * @param generationId 世代ID
     * @return Map<ルートID,SanctionRoute>
     * @throws SanctionException　例外
     */
    public Map<Long,SanctionRoute> getSanctionRouteMapWithHierarchy(DatabaseSessionQueryRunner q,List<Long> routeIds,int generationId) throws SanctionException{
        // For each requested id, returns that route with its descendants linked through
        // setChildren. Route rows are read twice: once for the parent-child map and once through
        // getSanctionRoutes. The objects come from one shared map, so a route that is requested
        // directly and also reached as a descendant is the same instance. Nothing is added to the
        // result when the generation has no routes.
        Map<Long,SanctionRoute> result = new HashMap<Long,SanctionRoute>();
        List<Object[]> datas =getSanctionRouteData(q,0,null,generationId);
        if ( datas != null && datas.size() > 0) {
            Map<Long, List<Long>> pcRelationMap = getRouteParentChildRelationMap(datas);
            Map<Long,SanctionRoute> routeMap = getSanctionRoutes(q,generationId);
            for (long routeId : routeIds) {
                result.put(routeId, getSanctionRouteWithHierarchy(routeMap, pcRelationMap,routeId));
            }
        }
        return result;
    }
    /**
     * 階層関係を持つルート情報を返す<br>
     * @param routeMap
     * @param pcRelationMap
     * @param routeId
     * @return
     * @throws SanctionException
     */
    private SanctionRoute getSanctionRouteWithHierarchy(Map<Long,SanctionRoute> routeMap,  Map<Long, List<Long>> pcRelationMap, long routeId) throws SanctionException{
        // Works depth-first: children are built before they are attached, in relation-map order.
        SanctionRoute route = routeMap.get(routeId);
        List<Long> childIds = pcRelationMap.get(routeId);
        if ( childIds != null ) {
            List<SanctionRoute> children = new ArrayList<SanctionRoute>();
            for (long id : childIds) {
                children.add(getSanctionRouteWithHierarchy(routeMap,pcRelationMap,id));
            }
            route.setChildren(children);
        }
        return route;
    }
    /**
     * 稟議ルート名称を取得する<br>
     * @param routeId ルートID
     * @param generationId 世代ID
     * @throws SanctionException 例外
     */
    public String getSanctionRouteName(DatabaseSessionQueryRunner q,long routeId,int generationId) throws SanctionException{
        // Reads the title without a delete-flag filter, so deleted routes still resolve. Returns
        // null when no row matches and otherwise uses only the first row.
        StringBuffer sql = new StringBuffer();
        String sLog = "getting sanction route name  by generationid is " + generationId + " routeId is " + routeId;
        List<Object[]> rows = null;
        log.trace(sLog);
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("ROUTE_TITLE ");
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE");
        sql.append(" WHERE ");
        sql.append("ROUTE_ID=? AND ");
        sql.append("GENERATION_ID=? ");
        // データベースアクセス処理
        try {

            // ルートデータ取得
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{routeId,generationId});
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction route by generation " + generationId + " routeId is " + routeId);
                return null;
            } else {
                log.trace(sLog + " sucess!");
                return rows.get(0)[0].toString();
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction route by generation" +generationId + " routeId is " + routeId,e);
            throw new SanctionException(-1, e);
        }
    }

    /**
     * 稟議ルート情報を取得する<br>
     * @param routeId ルートID
     * @param generationId 世代ID
     * @throws SanctionException 例外
     */
    public SanctionRoute getSanctionRoute(long routeId,int generationId) throws SanctionException{
        // Uses a new DatabaseSessionQueryRunner rather than a caller's session. Returns the single
        // route without children, or null when it is absent.
        List<Long> routeIds  = new ArrayList<Long>();
        SanctionRoute result = null;
        List<Object[]> rows = null;
        DatabaseSessionQueryRunner  q = new DatabaseSessionQueryRunner();
        // ルートデータ取得
        routeIds.add(routeId);
        // Reads through getSanctionRouteData, so a deleted route counts as absent.
        rows = getSanctionRouteData(q,0,routeIds,generationId);
        if ( rows != null && rows.size() > 0) {
            result = makeSanctionRouteFromFields(rows.get(0));
            result.setGenerationId(generationId);
        }
        return result;
    }

    /**
     * 有効な稟議ルートデータの取得
     * @param q
     * @return ルートデータ
     * @throws SanctionException
     */
    public List<Object[]> getActiveSanctionRouteData(DatabaseSessionQueryRunner q, int sortType,List<Long> routeIds ) throws SanctionException{
    	// Runs the same query as getSanctionRouteData for the generation that the account
    	// generation manager reports as active.
    	int generationid = Sanction.getInstance().
        getAccountGenerationManager().getActiveAccountGenerationId();

    	return getSanctionRouteData(q,sortType,routeIds,generationid);
    }


    /**
     * Excludes deleted rows; see the five-argument form.
     */
    public List<Object[]> getSanctionRouteData(DatabaseSessionQueryRunner q, int sortType,List<Long> routeIds, int generationId) throws SanctionException{
    	return this.getSanctionRouteData(q, sortType, routeIds, generationId, false);
    }
    /**
     * Main route query: the route columns plus each route's approval flags and options. Column
     * positions are fixed for makeSanctionRouteFromFields and for callers that read index 0 and 4.
     * Both joins are left joins, so a route without an approval or options row still appears, with
     * nulls in columns 8 to 10. A null routeIds list reads the whole generation.
     */
    public List<Object[]> getSanctionRouteData(DatabaseSessionQueryRunner q, int sortType,List<Long> routeIds, int generationId, boolean withDelete) throws SanctionException{
        StringBuffer sql = new StringBuffer();
        String orderBy = null;
        String sLog = "getting sanction route data by generationid is " + generationId;
        List<Object[]> rows = null;
        log.trace(sLog);
        // Codes 5, 6, 8, 9 and 10 match the SORT_ constants added together as described there; 0
        // and every unlisted code sort by title, then registration date, ascending.
        switch ( sortType ) {
        case 5: // 登録順
            orderBy = "A.REG_DATE ASC,A.ROUTE_TITLE ASC";
            break;
        case 6: // 登録逆順
            orderBy = "A.REG_DATE DESC,A.ROUTE_TITLE DESC";
            break;
        case 8: // 名称逆順
            orderBy = "A.ROUTE_TITLE DESC";
            break;
        case 9: // 名称順
            orderBy = "A.ROUTE_TITLE ASC,A.REG_DATE ASC";
            break;
        case 10: // 名称逆順
            orderBy = "A.ROUTE_TITLE DESC,A.REG_DATE DESC";
            break;
            // 名称順
        default:
            orderBy = "A.ROUTE_TITLE ASC,A.REG_DATE ASC";
            break;
        }
        // SQL文字列作成
        sql.append("SELECT ");
        // The index comments give the positions that later code relies on.
        sql.append("A.ROUTE_ID, "); //0
        sql.append("A.ROUTE_TITLE, "); //1
        sql.append("A.STATUS, "); //2
        sql.append("A.CATEGORY_ID,");//3
        sql.append("A.PARENT_ID,");//4
        sql.append("A.OPTION_TYPE,");//5
        sql.append("A.UPD_ACCOUNT,");//6
        sql.append("A.UPD_DATE,");//7
        sql.append("B.APPROVAL_TYPE,");//8
        sql.append("B.SELF_APPROVAL, ");//9
        sql.append("C.OPTION1, ");//10
        sql.append("A.DEL_FLAG ");//11
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE");
        sql.append(" A ");
        sql.append(" left join ");
        sql.append("TBL_SAC_ROUTE_APPROVAL");
        sql.append(" B ON ");
        sql.append("A.ROUTE_ID=B.ROUTE_ID AND ");
        // The generation condition sits in the join, not in WHERE, so an approval row of another
        // generation leaves the columns null instead of dropping the route.
        sql.append("B.GENERATION_ID=? ");
        // The delete filters are added per table, so with withDelete none of the three tables is
        // filtered by DEL_FLAG.
        if (!withDelete) {
            sql.append("AND B.DEL_FLAG=0 ");
        }
        sql.append(" left join ");
        sql.append("TBL_SAC_ROUTE_OPTIONS");
        sql.append(" C ON ");
        sql.append("A.ROUTE_ID=C.ROUTE_ID AND ");
        sql.append("C.GENERATION_ID=? ");
        if (!withDelete) {
            sql.append("AND C.DEL_FLAG=0 ");
        }
        sql.append(" WHERE ");
        sql.append("A.GENERATION_ID=? ");
        if (!withDelete) {
            sql.append("AND A.DEL_FLAG=0 ");
        }

        // WhereinClipper builds the IN condition on A.ROUTE_ID from the id list.
        if ( routeIds != null ) {
        	sql.append("AND ");
        	sql.append(WhereinClipper.singleton.makeSQL(routeIds, "A.ROUTE_ID"));
        }
        sql.append("ORDER BY ");
        sql.append(orderBy);
        // データベースアクセス処理
        try {
            // ルートデータ取得
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{generationId,generationId,generationId});
            // Both branches only log; an empty list is returned as it is.
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction route by generation " + generationId);
            }else {
                log.trace(sLog + " sucess!");
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction route by generation " +generationId,e);
            throw new SanctionException(-1, e);
        }
        return rows;
    }

    /*
    * ルートフィルター
    * @param routeId 取得するルートID
    * @param routes　現在階層のルート
    * @param depth 階層深さ
    * @param generationId 世代ID
   * @return SanctionRoute 戻り情報
    */
    private SanctionRoute filterRoutes(long routeId,List<Object[]> routes,int depth,int generationId) throws SanctionException {
        // Splits the rows into the root, found by routeId, and lists of the other rows keyed by
        // parent id. It then links those lists onto the root with mergeSanctionRoute, starting at
        // the given depth. No ids are collected, because routeIds is passed as null. Returns null
        // when routeId is not among the rows; if several rows match, only the first becomes the
        // result.
        Map<Long,List<SanctionRoute>> tempRoutes = new LinkedHashMap<Long,List<SanctionRoute>>();
        SanctionRoute route = null;
        SanctionRoute result = null;
        List<SanctionRoute> topRouteList = new ArrayList<SanctionRoute>();
        List<SanctionRoute> list = null;
        for (Object[] fields : routes) {
            route = makeSanctionRouteFromFields(fields);
            route.setGenerationId(generationId);
            // A LinkedHashMap keeps children in row order, which is the query's title order until
            // routeResort reorders them.
            if ( routeId != route.getRouteId() ) {
                list = tempRoutes.get(route.getParentId());
                if ( list != null ) {
                    list.add(route);
                } else {
                    list = new ArrayList<SanctionRoute>();
                    list.add(route);
                    tempRoutes.put(route.getParentId(), list);
                }
            } else {
                topRouteList.add(route);
            }
        }

        mergeSanctionRoute(topRouteList,tempRoutes, null, depth);
        if ( topRouteList.size() > 0 ) {
            result = topRouteList.get(0);
        }
        return result;
    }

   /*
    * ルートフィルター
    * @param routes　全ルートデータ
    * @param categoryIds カテゴリーID配列
    * @param routeIds 対象ルートIDの格納先
    * @param level 階層
    * @param pageNum ページ番号
    * @param topRoutesList 最上位ルートの格納先
    * @param generationId 世代ID
   * @return ページ番号/総件数
    */
    private String filterRoutes(List<Object[]> routes,Long[] categoryIds, List<Long> routeIds,
    		SanctionLevel level,int pageNum,List<SanctionRoute> topRoutesList,int generationId) throws SanctionException {
        // Picks the top-level routes of the requested categories, counts them, and keeps those up
        // to the end of the requested page. It then cuts the page out and links each kept route's
        // descendants. With a level given, a top-level route counts only if some route in its
        // subtree has a route-level row at that level, or if the level has type 0 and a subtree
        // route has principal approval. The page number may be moved back to the last page, and
        // the result is "page/total".
        Map<Long,Object> topRoutes = new LinkedHashMap<Long,Object>();
        Map<Long,List<SanctionRoute>> tempRoutes = new LinkedHashMap<Long,List<SanctionRoute>>();
        SanctionRoute route = null;
        Map<Long,SanctionRoute> allRouteMap = null;
        List<SanctionRoute> list = null;
        List<SanctionRoute> topRoutesListTmp = new ArrayList<SanctionRoute>();
        int totalCount = 0;
        Map<Long, Long> confirmRouteIds = null;
        Map<Long,List<Long>> pcRelationMap = null;
        // The level path creates its own query runners for these three lookups.
        if ( level != null ){
        	 confirmRouteIds = SanctionRouteHierarchyDAO.getInstance().getConfirmRouteIdByLevel(new DatabaseSessionQueryRunner(), level.getLevelId(),generationId);
             // The relation map is built from the same rows as the loop below, so each top-level
             // route's descendants can be listed without another query.
             pcRelationMap = SanctionRouteHierarchyDAO.getInstance().getRouteParentChildRelationMap(routes);
             allRouteMap = SanctionRouteHierarchyDAO.getInstance().getSanctionRoutes(new DatabaseSessionQueryRunner(), generationId);
        }
        // The map serves as a set of category ids; its values are placeholders that are only
        // tested for null.
        for (long id : categoryIds) {
            topRoutes.put(id,new Object());
        }
        for (Object[] fields : routes) {
            route = makeSanctionRouteFromFields(fields);
            route.setGenerationId(generationId);
            // Sub routes are only grouped here; whether they appear depends on their top-level
            // ancestor being chosen.
            if ( route.getParentId() > 0 ) {
                list = tempRoutes.get(route.getParentId());
                if ( list != null ) {
                    list.add(route);
                }  else {
                    list = new ArrayList<SanctionRoute>();
                    list.add(route);
                    tempRoutes.put(route.getParentId(), list);
                }
            } else {
                Object o = topRoutes.get(route.getCategoryId());
                if ( o != null ){
                	if (level != null ) {
                		// The subtree list starts with the top-level route itself.
                		List<Long> childIds = SanctionRouteHierarchyDAO.getInstance().getSanctionChildIds(pcRelationMap,route.getRouteId());
                		for (long id : childIds) {
	                		 // A route qualifies through the first subtree member that passes
	                		 // either test; allRouteMap holds the same generation's non-deleted
	                		 // routes.
	                		 if (confirmRouteIds.get(id) != null ||
	                    			(level.getType() == 0 && allRouteMap.get(id).getRouteApproval().isPrincipalApproval())) {
	                			 totalCount++;
	                			 // Once the temporary list holds pageNum pages, further matches
	                			 // are still counted but not kept, so the total stays right
	                			 // without building later pages.
	                			 if (pageNum >= 1 && topRoutesListTmp.size() >= pageNum * SanctionConfig.getDefaultRoutePageSize() ) {
	                				 break;
	                			 }
	                        	 topRoutesListTmp.add(route);
	                        	 // Breaks after the first qualifying subtree member, so each
	                        	 // top-level route is counted at most once.
	                        	 break;
	                		 }
                		}
                	} else {
                		totalCount++;
                		// The same cap as above, without the level test; continue skips the add,
                		// but the count has already gone up.
                		if (pageNum >= 1 && topRoutesListTmp.size() >= pageNum * SanctionConfig.getDefaultRoutePageSize() ) {
               				 continue;
               		    }
                    	topRoutesListTmp.add(route);
                	}
            	}
            	
            }
        }
        // Paging runs only when something matched; otherwise routeIds and topRoutesList stay
        // empty.
        if ( totalCount > 0 ) {
        	int idx = 0;
        	int idx2 = 0;
        	if (pageNum > 0) {
        		// Example with a page size of 10: 37 matches and page 5 give 50 >= 37 with a
        		// remainder, so idx is 30 and the page becomes 4. 40 matches and page 5 leave no
        		// remainder, which also gives idx 30 and page 4. 8 matches and page 3 give idx 0
        		// and page 1. 37 matches and page 2 take the else branch with idx 10.
        		if (pageNum * SanctionConfig.getDefaultRoutePageSize() >= totalCount) {
        			if (totalCount <= SanctionConfig.getDefaultRoutePageSize()) {
        				
        				idx = 0;
        				pageNum = 1;
        			} else if (totalCount % SanctionConfig.getDefaultRoutePageSize() != 0){
        				idx = (totalCount / SanctionConfig.getDefaultRoutePageSize()) * SanctionConfig.getDefaultRoutePageSize();
        				pageNum = (totalCount / SanctionConfig.getDefaultRoutePageSize()) + 1;
        			} else {
        				idx = (totalCount / SanctionConfig.getDefaultRoutePageSize() - 1) * SanctionConfig.getDefaultRoutePageSize();
        				pageNum = (totalCount / SanctionConfig.getDefaultRoutePageSize());
        			}
        		}else{
        			idx = (pageNum- 1) * SanctionConfig.getDefaultRoutePageSize();
        		}
	        	// The end index stops at the total: for 37 matches it is 37 when idx is 30 and 20
	        	// when idx is 10. The capped temporary list always reaches idx2, because it was
	        	// filled up to pageNum pages or up to the total.
	        	idx2 = idx + SanctionConfig.getDefaultRoutePageSize() >= totalCount ?
	        			totalCount : idx + SanctionConfig.getDefaultRoutePageSize();
        	} else {
        		// A page number of 0 or less returns every match.
        		idx = 0;
        		idx2 = totalCount;
        	}
        	for(int i = idx; i<idx2;i++) {
        		topRoutesList.add(topRoutesListTmp.get(i));
        	}
        	// Depth 1 marks top-level routes, and routeIds receives only the ids of the page's
        	// trees, in pre-order.
        	mergeSanctionRoute(topRoutesList,tempRoutes, routeIds, 1);
        }
        // A page number below 1 is reported as 1.
        return (pageNum > 0 ? pageNum : 1) + "/" + totalCount;
    }

    /**
     * Works depth-first. It sets each route's depth and appends its id to routeIds when that list
     * is given. It then attaches the child list found under the route's id in map, the same list
     * object, and repeats one depth lower. Routes with no entry in map keep their children
     * unchanged.
     */
    private void mergeSanctionRoute(List<SanctionRoute> routes,Map<Long,List<SanctionRoute>> map, List<Long> routeIds, int depth){
        List<SanctionRoute> list = null;
        for (SanctionRoute c : routes) {
            c.setDepth(depth);
            if ( routeIds != null ) {
                routeIds.add(Long.valueOf(c.getRouteId()));
            }
            list = map.get(c.getRouteId());
            if ( list != null ) {
                mergeSanctionRoute(list,map,routeIds,depth+1);
                c.setChildren(list);
            }
        }
    }
    /**
     * 該当した階層詳細を現すgid配列ﾘｽﾄを返す
     * @param levelId 階層ID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    public String[] getGroupListInSpecLevel(DatabaseSessionQueryRunner q, long levelId, int generationId)
    throws SanctionException {
        // Collects the SPECGID values of every non-deleted route level detail of the level, across
        // all routes. The values are joined with commas and split again, so any commas inside a
        // value also separate entries: "3,5" and "7" give ["3","5","7"]. Duplicates are kept, and
        // null is returned when there are no rows.
        String[] gList = null;
        List<Object[]> rows = null;
        String sLog = "getting sanction confirm data by generation is " + generationId;
        // SQL文字列作成
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append("SPECGID ");
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE_LEVEL_DETAIL");
        sql.append(" WHERE ");
        sql.append("LEVEL_ID=? AND ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("DEL_FLAG=0 ");
        // データベースアクセス処理
        try {
        	String gids = "";
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{levelId,generationId});
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction confirm data  by generation " + generationId);
            } else {
            	int i = 0;
            	for(Object[] o : rows ) {
            		if (i >0 ) {
            			gids += ",";
            		}
            		gids += o[0].toString();
            		i++;
            	}
            	// The split happens only when rows exist, so gList stays null otherwise.
            	gList = gids.split(",");
                log.trace(sLog + " sucess!");
            }

        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction confirm by generation is " + generationId,e);
            throw new SanctionException(-1,e);
        }
        return gList;
    }

    /**
     * 決裁情報を取得する
     * @param q
     * @param routeIds
     * @param generationId
     * @return
     * @throws SanctionException
     */
    private List<Object[]> getConfirmInfoData(DatabaseSessionQueryRunner q, List<Long> routeIds,int generationId) throws SanctionException{
        // Joins each non-deleted route level to its level row, which drops route levels whose
        // level is deleted or absent from the generation. The detail is left-joined, so columns 7
        // and 8 are null when no detail exists. The column order matches
        // makeSanctionRouteLevelFromFields. A null routeIds list reads the whole generation, as
        // overWriteConfirm does.
        String sLog = "getting sanction confirm data by generation is " + generationId;
        List<Object[]> rows = null;
        StringBuffer sql = new StringBuffer();
        log.trace(sLog);
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("A.ROUTE_LEVEL_ID, "); //0
        sql.append("A.ROUTE_ID, "); //1
        sql.append("A.LEVEL_ID, "); //2
        sql.append("L.TYPE, "); //3
        sql.append("A.CONFIRM_TYPE, ");//4
        sql.append("A.ALLORONE, ");//5
        sql.append("A.UPD_ACCOUNT, ");//6
        sql.append("B.SPECCONFIRMTITLE, ");//7
        sql.append("B.SPECGID ");//8
        sql.append("FROM ");
        sql.append("TBL_SAC_LEVEL");
        sql.append(" L,");
        sql.append("TBL_SAC_ROUTE_LEVEL");
        sql.append(" A LEFT JOIN ");
        sql.append("TBL_SAC_ROUTE_LEVEL_DETAIL");
        sql.append(" B ON ");
        sql.append("A.ROUTE_ID=B.ROUTE_ID AND ");
        sql.append("A.LEVEL_ID=B.LEVEL_ID AND ");
        sql.append("B.GENERATION_ID=? AND ");
        sql.append("B.DEL_FLAG=0 ");
        sql.append(" WHERE ");
        sql.append("A.GENERATION_ID=? AND ");
        sql.append("A.DEL_FLAG=0 AND ");
        sql.append("A.LEVEL_ID=L.LEVEL_ID AND ");
        sql.append("L.GENERATION_ID=? AND ");
        sql.append("L.DEL_FLAG=0 ");
        if ( routeIds != null  ) {
        	sql.append("AND ");
        	sql.append(WhereinClipper.singleton.makeSQL(routeIds, "A.ROUTE_ID"));
        }

       // データベースアクセス処理
        try {
           // Binds the generation for the detail join, the route level and the level, in that
           // order.
           rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{generationId,generationId,generationId});
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction confirm data  by generation " + generationId);
            } else {
                log.trace(sLog + " sucess!");
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction confirm by generation is " + generationId,e);
            throw new SanctionException(-1,e);
        }
        return rows;
    }

    /**
     * 指定されたルートの階層詳細情報を取得する<br>
     * @param routeIds ルートＩＤ配列
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
     private List<Object[]> getConfirmDetailInfoData(DatabaseSessionQueryRunner q,List<Long> routeIds,int generationId)
     throws SanctionException {
        // Plain read of non-deleted route level detail rows: detail id, route id, level id, title
        // and group ids.
        String sLog = "getting sanction confirm detail data by generation is " + generationId;
        List<Object[]> rows = null;
        StringBuffer sql = new StringBuffer();
        log.trace(sLog);
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("DETAIL_ID, "); //0
        sql.append("ROUTE_ID, "); //1
        sql.append("LEVEL_ID, "); //2
        sql.append("SPECCONFIRMTITLE, ");//3
        sql.append("SPECGID ");//4
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE_LEVEL_DETAIL");
        sql.append(" WHERE ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("DEL_FLAG=0 ");
        if ( routeIds != null ) {
        	sql.append("AND ");
        	sql.append(WhereinClipper.singleton.makeSQL(routeIds, "ROUTE_ID"));
        }

        // データベースアクセス処理
        try {
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{generationId,generationId,generationId});
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction confirm detail data  by generation " + generationId);
            } else {
                log.trace(sLog + " sucess!");
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction confirm detail by generation is " + generationId,e);
            throw new SanctionException(-1,e);
        }
        return rows;
     }
     
     /**
      * Returns the ids of routes that have a non-deleted route-level row at the level. The map is
      * used as a set, with each route id as both key and value, so that filterRoutes can test
      * membership with get.
      */
     public Map<Long,Long> getConfirmRouteIdByLevel(DatabaseSessionQueryRunner q, long levelId,int generationId)
     throws SanctionException {
    	Map<Long,Long> routeIds = new HashMap<Long,Long>();
        String sLog = "getting sanction confirm route ids by generation is " + generationId;
        List<Object[]> rows = null;
        StringBuffer sql = new StringBuffer();
        log.trace(sLog);
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("ROUTE_ID ");
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE_LEVEL");
        sql.append(" WHERE ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("DEL_FLAG=0 AND ");
        sql.append("LEVEL_ID=? ");

        // データベースアクセス処理
        try {
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{generationId,levelId});
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction confirm route ids  by generation " + generationId);
            } else {
                log.trace(sLog + " sucess!");
                for(Object[] o : rows) {
                	// Key and value are the same id.
                	routeIds.put(LongSet.convertToLong(o[0]), LongSet.convertToLong(o[0]));
                }
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction confirm by generation is " + generationId,e);
            throw new SanctionException(-1,e);
        }
        return routeIds;
     }

    /**
     * 指定された稟議ルートＩＤを持つ稟議ルート決裁情報を取得する<br>
     * @param generationId 世代ID
     */
    public Map<Long,Map<Long,SanctionRouteLevel>> getConfirmInfo(DatabaseSessionQueryRunner q,List<Long> routeIds,int generationId) throws SanctionException{
          // Nests route levels as route id to level id to SanctionRouteLevel. Returns null rather
          // than an empty map when nothing matches, so callers must check for null. When the joins
          // yield several rows for one route and level, the last one read replaces the others.
          Map<Long,Map<Long,SanctionRouteLevel>> confirmInfos = null;
          Map<Long,SanctionRouteLevel> confirmDetail = null;
          List<Object[]> rows = null;
          try {
              rows = getConfirmInfoData(q,routeIds,generationId);
          } catch (SanctionException e) {
              log.error("failed to load Sanction confirm info by generation" +generationId,e);
              throw e;
          }

          if ( rows != null && rows.size() > 0 ) {
              confirmInfos = new HashMap<Long,Map<Long,SanctionRouteLevel>>();
              for (Object[] fields : rows) {
              	SanctionRouteLevel routeLevel = makeSanctionRouteLevelFromFields(fields);
              	routeLevel.setGenerationId(generationId);
              	// The first level of a route creates its inner map; later levels are added to it.
              	confirmDetail = confirmInfos.get(routeLevel.getRouteId());
                if ( confirmDetail == null ) {
                	confirmDetail = new HashMap<Long,SanctionRouteLevel>();
                	confirmDetail.put(routeLevel.getLevelId(), routeLevel);
                    confirmInfos.put(routeLevel.getRouteId(), confirmDetail);
                }
                else {
                	confirmDetail.put(routeLevel.getLevelId(),routeLevel);
                }
              }
          }

         return confirmInfos;
    }

    /**
     * 稟議ルート分岐情報を取得する<br>
     * @param q イータベースクエリーランナー
     * @param routeIds ルートID配列
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private List<Object[]> getSanctionRouteBranchData(DatabaseSessionQueryRunner q,List<Long> routeIds,int generationId)
    throws SanctionException{
        // Positions 0 to 4 are route id, type, title, default route id and updater, as read by
        // makeSanctionRouteBranchFromFields. A null routeIds list reads every branch of the
        // generation.
        String sLog = "getting sanction route branch data by generationid is " + generationId;
        List<Object[]> rows = null;
        StringBuffer sql = new StringBuffer();
        log.trace(sLog);
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("ROUTE_ID, "); //1
        sql.append("TYPE, "); //2
        sql.append("TITLE, "); //3
        sql.append("DEFAULT_ROUTE_ID,");//4
        sql.append("UPD_ACCOUNT ");//5
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE_BRANCH");
        sql.append(" WHERE ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("DEL_FLAG=0 ");
        if ( routeIds != null ) {
        	sql.append("AND ");
        	sql.append(WhereinClipper.singleton.makeSQL(routeIds, "ROUTE_ID"));
        }
        // データベースアクセス処理
        try {
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{generationId});
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction route branch data  by generation " + generationId);
            } else {
                log.trace(sLog + " sucess!");
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction route branch by generation " +generationId ,e);
            throw new SanctionException(-1, e);
        }
        return rows;
    }

    /**
     * Builds one branch per owning route id, each tagged with the generation; a later row for the
     * same route replaces an earlier one.
     */
    private Map<Long, SanctionRouteBranch> getSanctionRouteBranch(DatabaseSessionQueryRunner q,List<Long> routeIds,int generationId)
    throws SanctionException{
          Map<Long, SanctionRouteBranch> routeBranch = new HashMap<Long, SanctionRouteBranch>();
          List<Object[]> rows = null;
          rows = getSanctionRouteBranchData(q,routeIds,generationId);
          SanctionRouteBranch branch = null;
          for( Object[] b : rows ) {
              branch =makeSanctionRouteBranchFromFields(b);
              branch.setGenerationId(generationId);
              routeBranch.put(branch.getRouteId(), branch);
          }
          return routeBranch;
     }

    /**
     * 稟議ルート分岐詳細情報を取得する<br>
     * @param q イータベースクエリーランナー
     * @param routeIds ルートID配列
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private List<Object[]> getSanctionRouteBranchDetailData(DatabaseSessionQueryRunner q,List<Long> routeIds,int generationId)
    throws SanctionException{
        // Ordered by SORT, so each parent's detail list later comes out in sort order. A null
        // routeIds list reads every detail of the generation.
        String sLog = "getting sanction route branch detail data by generationid is " + generationId;
        List<Object[]> rows = null;
        log.trace(sLog);
        StringBuffer sql = new StringBuffer();
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("ROUTE_ID, "); //1
        sql.append("PARAM1, "); //2
        sql.append("PARAM2, "); //3
        sql.append("SORT,");//4
        sql.append("UPD_ACCOUNT ");//5
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE_BRANCH_DETAIL");
        sql.append(" WHERE ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("DEL_FLAG=0 ");
        if ( routeIds != null ) {
        	sql.append("AND ");
        	sql.append(WhereinClipper.singleton.makeSQL(routeIds, "ROUTE_ID"));
        }
        sql.append(" ORDER BY SORT");
        // データベースアクセス処理
        try {
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{generationId});
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction route branch detail data  by generation " + generationId);
            } else {
                log.trace(sLog + " sucess!");
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction route branch detail by generation " +generationId,e);
            throw new SanctionException(-1, e);
        }
        return rows;
    }

    /**
     * Groups branch details by the parent of each detail's route, using the child-to-parent map
     * passed as route. Every detail's route id must be a key of that map, because the Long it
     * finds is unboxed. Example: route 10 branches into sub routes 11 and 12, and their detail
     * rows give {10:[d11,d12]}, in SORT order.
     */
    private Map<Long,List<SanctionRouteBranchDetail>> getSanctionRouteBranchDetail(DatabaseSessionQueryRunner q,
            Map<Long,Long> route,
            List<Long> routeIds,
            int generationId)
    throws SanctionException{
        Map<Long,List<SanctionRouteBranchDetail>> details = new HashMap<Long,List<SanctionRouteBranchDetail>>();
        List<Object[]> rows = getSanctionRouteBranchDetailData(q,routeIds,generationId);
        SanctionRouteBranchDetail detail = null;
        for( Object[] d : rows ) {
            detail = makeSanctionRouteBranchDetailFromFields(d);
            detail.setGenerationId(generationId);
            // Looks up the branching route that owns this detail's sub route.
            long parentID = route.get(detail.getRouteId());
            List<SanctionRouteBranchDetail> list = details.get(parentID);
            if ( list != null ) {
                list.add(detail);
            } else {
                list = new ArrayList<SanctionRouteBranchDetail>();
                list.add(detail);
                details.put(parentID, list);
            }
        }
        return details;
     }

    /**
     * 稟議ルートを新規作成する<br>
     * @param db データベースセッション
     * @param route ルートデータ
     * @param branch 分岐ルートデータ
     * @param details 分岐詳細データリスト
     * @throws SanctionException 例外
     */

    public long newSanctionRoute(DatabaseSession db,SanctionRoute route,SanctionRouteBranch branch,List<SanctionRouteBranchDetail> details)
        throws SanctionException {
        // Inserts a route. For a branching route it also creates one sub route per detail, inserts
        // each detail against its new sub route, and finally inserts the branch. It runs its own
        // transaction only when the session is in auto-commit mode; otherwise it joins the
        // caller's transaction and neither commits nor rolls back. The details and branch passed
        // in are changed: each detail's route id becomes the new sub route id, and the branch gets
        // the new route id and default id.
        boolean hasParentTransaction = !db.getAutoCommit();
        ReadWriteLock[] locks = null;
        long routeId =0;
        SanctionRoute subRoute = null;
        log.trace("new sanction route");
        // Lock
        if ( !hasParentTransaction ) {
            // Begins only after the check, so that a caller-owned transaction is not nested.
            db.beginTransaction();
        }
        try {

            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            // 分岐なしルート
            if ( route.getOptionType() == 0 ) {
                // A route without branches needs only the route table locked.
                locks = new ReadWriteLock[1];
                locks[0] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE");
                //新ルート登録
                routeId = insertSanctionRoute(q,route);
            } else {
                // A branching route also writes branch and detail rows, so their tables are locked
                // as well.
                locks = new ReadWriteLock[3];
                locks[0] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE");
                locks[1] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE_BRANCH");
                locks[2] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE_BRANCH_DETAIL");
                //新ルート登録
                routeId = insertSanctionRoute(q,route);
                String subRouteName = null;
                long subRouteId = 0;
                Map<Long,Long> routeIds = new HashMap<Long,Long>();
                for( SanctionRouteBranchDetail d :details ){
                    // The sub route title is the condition text, cut to 80 characters.
                    subRouteName = getSubRouteName(q, branch, d,true);
                    subRoute = new SanctionRoute();
                    // Id -1 with update flag 1 makes makeFieldsFromSanctionRoute draw a real route
                    // id from the sequence.
                    subRoute.setRouteId(-1);
                    subRoute.setRouteTitle(subRouteName);
                    subRoute.setParentId(routeId);
                    subRoute.setGenerationId(route.getGenerationId());
                    subRoute.setUpdateFlg(1);
                    subRouteId = insertSanctionRoute(q, subRoute );
                    // Maps the id the detail arrived with to the new sub route id, so the branch's
                    // default route, given by that original id, can be translated below.
                    routeIds.put(d.getRouteId(),subRouteId);
                    // The detail now points at the real sub route before it is inserted.
                    d.setRouteId(subRouteId);
                    insertSanctionRouteBranchDetail(q, d);
                }
                // 分岐ルートデータを設定し、登録する
                branch.setRouteId(routeId);
                // The default route id must be one of the details' original ids; otherwise the
                // lookup returns null and unboxing fails.
                branch.setDefaultRouteId(routeIds.get(branch.getDefaultRouteId()));
                insertSanctionRouteBranch(q,branch);
            }
            log.trace("new sanction route sucess!");
            // Commits only a transaction begun here.
            if ( !hasParentTransaction ) {
                db.commit();
            }

        }
        catch ( SanctionException e ) {
            log.error("fail to new sanction route !",e);
            // Only a SanctionException triggers this rollback; other exceptions pass through with
            // just the lock release.
            if ( !hasParentTransaction )
                db.rollback();
            throw e;
        }
        finally {
            // Locks are released whatever the outcome. An InterruptedException during unlock
            // becomes a SanctionException that replaces any exception already propagating.
            if ( locks != null ) {
                for (ReadWriteLock l : locks ) {
                    if ( l != null ) {
                        try {
                            l.unlock();
                        } catch (InterruptedException e) {
                            throw new SanctionException(-1,e);
                        }
                    }
                }
            }

        }
        return routeId;
    }

    /**
     * Applies an edited route. For a route without branches, principal approval moves the confirm
     * settings via changeApprovalToConfirm, the route row and its approval and options are
     * updated, and a passed branch is deleted together with every detail's sub route subtree. A
     * branching route loses its approval and options rows; each detail and then the branch is
     * created, deleted or updated by its update flag, and route flag 3 removes the confirm rows
     * and updates the route row. Transaction and lock handling match newSanctionRoute, with the
     * approval table locked as well.
     */
    public void modifySanctionRoute(DatabaseSession db,SanctionRoute route,SanctionRouteBranch branch,List<SanctionRouteBranchDetail> details) throws SanctionException {
        boolean hasParentTransaction = !db.getAutoCommit();
        ReadWriteLock[] locks = null;
        Map<Long,Long> routeIds = new HashMap<Long,Long>();
        log.trace("modify sanction route");
        if ( !hasParentTransaction ) {
            db.beginTransaction();
        }
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            locks = new ReadWriteLock[4];
            locks[0] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE");
            locks[1] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE_BRANCH");
            locks[2] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE_BRANCH_DETAIL");
            locks[3] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE_APPROVAL");
            // 分岐なしルート
            if ( route.getOptionType() == 0 ) {
            	// Checked on the incoming route, before updateSanctionRoute writes the new
            	// approval state.
            	if ( route.getRouteApproval().isPrincipalApproval() ) {
                	changeApprovalToConfirm(q, route.getRouteId(), route.getGenerationId());
                }

                // ターミナルルートデータを更新する
                updateSanctionRoute(q,route) ;
                // 分岐ルートのデータを削除する
                if ( branch != null ) {
                    // A branch passed for a route that now has no branches is removed, together
                    // with every sub route subtree that the details name.
                    deleteRouteBranch(q,branch.getRouteId(), branch.getGenerationId());
                    // 分岐詳細ルートのデータを削除する
                    for( SanctionRouteBranchDetail d :details ){
                        // 階層ルートデータを削除する
                        deleteRouteHierarchy(q,d.getRouteId(), d.getGenerationId());
                    }
                }
            } else {
            	// A branching route carries no approval or options rows.
            	deleteRouteApp(q,route.getRouteId(), route.getGenerationId());
                deleteRouteOptions(q,route.getRouteId(), route.getGenerationId());
            	//　分岐詳細ルートのデータを更新する
                String subRouteName = null;
                long subRouteId = 0;
                SanctionRoute subRoute = null;
                for( SanctionRouteBranchDetail d :details ){
                    // Flag 1 creates a sub route and its detail, flag 2 deletes the detail's sub
                    // route subtree, and flag 3 updates the detail; any other flag leaves it
                    // unchanged.
                    switch ( d.getUpdateFlg() ) {
                    case 1:
                        // サブルートの作成
                        subRouteName = getSubRouteName(q, branch, d,true);
                        subRoute = new SanctionRoute();
                        subRoute.setRouteId(-1);
                        subRoute.setRouteTitle(subRouteName);
                        subRoute.setParentId(route.getRouteId());
                        subRoute.setGenerationId(route.getGenerationId());
                        subRoute.setUpdateFlg(1);
                        subRouteId = insertSanctionRoute(q, subRoute );
                        // Records the new sub route under the detail's original id so that the
                        // branch's default route can be translated.
                        routeIds.put(d.getRouteId(),subRouteId);
                        d.setRouteId(subRouteId);
                        insertSanctionRouteBranchDetail(q, d);
                        break;
                    case 2:
                        deleteRouteHierarchy(q,d.getRouteId(), d.getGenerationId());
                        break;
                    case 3:
                        updateSanctionRouteBranchDetail(q,d);
                        break;
                    default:
                        break;
                    }
                }
                // Branch flags follow the same scheme: 1 inserts, 2 deletes, 3 updates.
                switch ( branch.getUpdateFlg() ) {
                case 1: // 分岐ルートデータ登録
                    branch.setRouteId(route.getRouteId());
                    // A newly inserted branch always takes its default from the sub routes created
                    // in this call.
                    branch.setDefaultRouteId(routeIds.get(branch.getDefaultRouteId()));
                    insertSanctionRouteBranch(q,branch);
                    break;
                case 2: // 分岐ルートデータ削除
                    deleteRouteBranch(q,branch.getRouteId(), branch.getGenerationId());
                    break;
                case 3: // 分岐ルート更新
                    // A negative default route id is looked up among the sub routes created in
                    // this call; other values are written unchanged.
                    if ( branch.getDefaultRouteId() < 0 ) {
                        branch.setDefaultRouteId(routeIds.get(branch.getDefaultRouteId()));
                    }
                    updateSanctionRouteBranch(q,branch);
                    break;
                default:
                    break;
                }
                // Route flag 3 clears the route's confirm rows before the route row is rewritten.
                if ( route.getUpdateFlg() == 3 ) {
                    deleteConfirmbyRouteID(q, route.getRouteId(),route.getGenerationId());
                    updateSanctionRoute(q,route) ;
                }
           }
            if ( !hasParentTransaction ) {
                db.commit();
            }
           log.trace("modify sanction route sucess");
        }
        catch ( SanctionException e ) {
            if ( !hasParentTransaction )
                db.rollback();
            // Error number -7 is logged without the stack trace; other errors include it.
            if ( e.getErrNo() != -7) {
                log.error("fail to modify sanction route",e);
            } else {
                log.error("fail to modify sanction route");
            }

            throw e;
        }
        finally {
           if ( locks != null ) {
               for (ReadWriteLock l : locks ) {
                   if ( l != null ) {
                       try {
                           l.unlock();
                       } catch (InterruptedException e) {
                           throw new SanctionException(-1,e);
                       }
                   }
               }
           }
        }
    }

    /**
     * ＧＩＤリストから指定稟議ルートのレベルIDを取得する
     * @param gids
     * @return
     * @throws SanctionException
     */
    public Map<Long,Long> getRouteIdAndLevelIdByGid(DatabaseSessionQueryRunner q,List<Integer> gids,int generationId)
	throws SanctionException{
    	// For the groups in gids, finds routes whose route-level row at the group's level has
    	// confirm type 0 and returns route id to level id. When a route matches several levels,
    	// the last row read wins. A null gids list drops the group filter.
    	String sLog = "getting routeId and levelId generationid is " + generationId;
    	Map<Long,Long> rlMap = new HashMap<Long, Long>();
    	List<Object[]> rows = null;
        log.trace(sLog);
        // SQL文字列作成
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append("B.ROUTE_ID, "); //0
        sql.append("B.LEVEL_ID ");//1
        sql.append("FROM ");
        sql.append("TBL_SAC_LEVEL_GROUP");
        sql.append(" A,");
        sql.append("TBL_SAC_ROUTE_LEVEL");
        sql.append(" B ");
        sql.append(" WHERE ");
        sql.append("B.CONFIRM_TYPE=? AND ");
        sql.append("A.LEVEL_ID=B.LEVEL_ID AND ");
        sql.append("A.GENERATION_ID=? AND ");
        sql.append("B.GENERATION_ID=? AND ");
        sql.append("A.DEL_FLAG=0 AND ");
        sql.append("B.DEL_FLAG=0 ");
        if ( gids != null  ) {
        	sql.append("AND ");
        	sql.append(WhereinClipper.singleton.makeSQL(gids, "A.GID"));
        }
        // データベースアクセス処理
        try {
           // CONFIRM_TYPE is bound to 0, and both generation conditions to generationId.
           rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),new Object[]{0,generationId,generationId});
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not routeId and levelId  by generation " + generationId);
            } else {
                log.trace(sLog + " sucess!");
                for (Object[] r : rows ) {
                	rlMap.put(LongSet.convertToLong(r[0]), LongSet.convertToLong(r[1]));
                }
            }
        }
        catch ( SQLException e ) {
            log.error("failed to get routeId and levelId by generation " + generationId,e);
            throw new SanctionException(-1,e);
        }
        return rlMap;
   }
    /**
     * ルート分岐名称より、サブルート名称を取得する<br>
     * @param q データベースクエリーランナー
     * @param branch ルート分岐データ(タイプ指定チェック用）
     * @param d 情報ラベル
     * @param islimitLen 長さ制限フラグ
     * @throws SanctionException 例外
     */
    private String getSubRouteName(DatabaseSessionQueryRunner q,SanctionRouteBranch branch,SanctionRouteBranchDetail d,boolean islimitLen) throws SanctionException{
        // サブルート名称の設定
        String subRouteName = null;

        // Builds a sub route's display text from the branch type and the detail's parameters. Type
        // 0 gives param1≦title<param2 with empty parts left out: params "100" and "500" with title
        // "Amount" give "100≦Amount<500", and only "500" gives "Amount<500". Type 1 gives param1
        // alone when islimitLen is set and "title:param1" otherwise. Type 2 builds an
        // applicant-role message in the request locale. With islimitLen set, the result is cut to
        // 80 characters.
        int type = branch.getType();

        switch ( type ) {
        case 0: // 範囲条件
            subRouteName = branch.getTitle();
            if (!StringUtils.isEmpty(d.getParam1()) ) {
                subRouteName = d.getParam1() + "≦" +subRouteName;
            }
            if (!StringUtils.isEmpty(d.getParam2()) ) {
                subRouteName = subRouteName + "<" +d.getParam2();
            }
            break;
        case 1: // 任意条件
            if ( islimitLen ) {
                subRouteName = d.getParam1();
            } else {
                subRouteName = branch.getTitle()+":"+d.getParam1();
            }
            break;
        case 2: // 申請者役職
            MessageResources resources =(new HibikiMessageTool()).getMessageResources("BRD_Sanction");
            Locale locale = SessionValidator.getRequestLocale();
            // A negative level parameter selects the "others" message and skips the level and role
            // lookup.
            if ( LongSet.convertToLong(d.getParam1())<0)
                subRouteName = resources.getMessage(locale, "SanctionRoute.title.applicantroleothers");
            else {
            // 稟議階層名称を取得
                SanctionHierarchyDAO hdao =SanctionHierarchyDAO.getInstance();
                // A level parameter of 0 means all levels; any other value is resolved to that
                // level's name in the branch's generation.
                String levelName = LongSet.convertToLong(d.getParam1())==0 ? resources.getMessage(locale, "SanctionRoute.title.leveltypeall") :hdao.getSanctionLevelName(q,LongSet.convertToLong(d.getParam1()),branch.getGenerationId());
                // 申請者役職名称設定
                String roleName = null;
                // Role parameters 0 to 3 choose a role message; any other value leaves roleName
                // null in the formatted message.
                switch (LongSet.convertToLong(d.getParam2()).intValue() ){
                case 0:
                    roleName =  resources.getMessage(locale, "SanctionRoute.title.roletypeall");
                    break;
                case 1:
                    roleName =  resources.getMessage(locale, "SanctionRoute.title.roletypegeneraluser");
                    break;
                case 2:
                    roleName =  resources.getMessage(locale, "SanctionRoute.title.roletypeleader");
                    break;
                case 3:
                    roleName =  resources.getMessage(locale, "SanctionRoute.title.roletypeleaderacting");
                    break;
                default:
                    break;
                }
                // The level name and role name fill the applicant-role message's placeholders in
                // that order.
                subRouteName = resources.getMessage(locale, "SanctionRoute.title.applicantrole",new Object[] {levelName,roleName});
            }
            break;
        default:
        }

        // Truncation applies only when the name is about to become a stored route title.
        if ( islimitLen ) {
            if ( subRouteName.length() > 80 ) {
                subRouteName = subRouteName.substring(0, 80);
            }
        }
        return subRouteName;
    }

    /**
     * 稟議ルートの新規登録を行う<br>
     * @param q データベースクエリーランナー
     * @param route ルートデータ
     */
    private long insertSanctionRoute(DatabaseSessionQueryRunner q,SanctionRoute route) throws SanctionException {
        // Validates the route and builds its column array, drawing ids as update flag 1 or 4
        // requires, then inserts the route row by position. An approval row follows only when
        // principal or self approval is set, and an options row only when spec level ids are
        // present. Returns the route id stored in column 1, which is the newly drawn id for flag
        // 1.
        StringBuffer sql = new StringBuffer();
        Object[] fields = null;

        //データバリード
        if ( !route.isValid() ) {
            // Error number -2 marks data that failed isValid.
            SanctionException e = new SanctionException(-2);
            log.error("insert sanction route by generation is " + route.getGenerationId()+ " route is " + route.getRouteId() + " error!",e);
            throw e;
        }
        fields = makeFieldsFromSanctionRoute(route);

        sql.append("INSERT INTO ");
        sql.append("TBL_SAC_ROUTE");
        // Values are positional, so the array order from makeFieldsFromSanctionRoute must match
        // the table's column order.
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
        log.trace("insert sanction route "+ fields[0].toString());
        try {
            q.update(sql.toString(), fields);
        } catch (SQLException e) {
            throw new SanctionException(-1, e);
        }
        log.trace("insert sanction route "+ fields[0].toString() + " sucess!");
        //承認情報
        if ( route.getRouteApproval().isPrincipalApproval() ||route.getRouteApproval().isSelfApproval() ) {
            // The approval and options rows are tied to the route id just written, which for a new
            // route is known only after the column array was built.
            route.getRouteApproval().setRouteId(LongSet.convertToLong(fields[1]));
            route.getRouteApproval().setGenerationId(route.getGenerationId());
            insertSanctionRouteApp(q,route.getRouteApproval());
        }
        //オプション情報
        if ( route.getRouteOptions().getApprovalSpecLevelIdList().size() > 0 ) {
        	route.getRouteOptions().setRouteId(LongSet.convertToLong(fields[1]));
        	route.getRouteOptions().setGenerationId(route.getGenerationId());
        	insertSanctionRouteOptions(q,route.getRouteOptions());
        }
        return LongSet.convertToLong(fields[1]);
    }

    /**
     * 稟議ルートオプション情報の新規登録を行う<br>
     * @param q データベースクエリーランナー
     * @param approval ルートオプションデータ
     */
    private long insertSanctionRouteOptions(DatabaseSessionQueryRunner q,SanctionRouteOptions approval) throws SanctionException {
        StringBuffer sql = new StringBuffer();
        Object[] fields = null;
        fields = makeFieldsFromSanctionRouteOptions(approval);
        // 稟議ルートオプション登録SQL文
        sql.append("INSERT INTO ");
        sql.append("TBL_SAC_ROUTE_OPTIONS");
        sql.append("(OPTIONS_KEY_ID,ROUTE_ID,OPTION1,GENERATION_ID,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)");
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");
        log.trace("insert sanction route options "+ fields[0].toString());
        try {
            q.update(sql.toString(), fields);
        } catch (SQLException e) {
            throw new SanctionException(-1, e);
        }
        log.trace("insert sanction route options "+ fields[0].toString() + " sucess!");
        return LongSet.convertToLong(fields[0]);
    }


    /**
     * 稟議ルート承認区分情報の新規登録を行う<br>
     * @param q データベースクエリーランナー
     * @param approval ルート承認区分データ
     */
    private long insertSanctionRouteApp(DatabaseSessionQueryRunner q,SanctionRouteApproval approval) throws SanctionException {
        StringBuffer sql = new StringBuffer();
        Object[] fields = null;
        fields = makeFieldsFromSanctionRouteApp(approval);
        // 稟議ルート承認区分登録SQL文
        sql.append("INSERT INTO ");
        sql.append("TBL_SAC_ROUTE_APPROVAL");
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?)");
        log.trace("insert sanction route approval "+ fields[0].toString());
        try {
            q.update(sql.toString(), fields);
        } catch (SQLException e) {
            throw new SanctionException(-1, e);
        }
        log.trace("insert sanction route approval "+ fields[0].toString() + " sucess!");
        return LongSet.convertToLong(fields[0]);
    }
    /**
     * 稟議ルートのカテゴリーを更新する。<br>
     * @param q 稟議ルートデータの更新クエリランナー
     * @param routeId ルートID
     * @param categoryId カテゴリーID
     * @param generationId 世代ID
     * @throws SanctionException 例外
     */
    public int updateRouteCategoryId(DatabaseSessionQueryRunner q,long routeId,long categoryId,int generationId) throws SanctionException {
        // Changes only the route's CATEGORY_ID in the generation and returns the row count; 0
        // means no such route and is logged as a warning.
        Map<String,Object> updObj = new HashMap<String,Object>();
        log.trace("update the category id of route by route is " + routeId + " generation is " + generationId + " category is " + categoryId);
        updObj.put("CATEGORY_ID", categoryId);
        // keyを準備
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", routeId);
        // データを更新
        int upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE", updObj, keyObj,generationId );
        if (  upd_cnt == 0  ) {
            log.warn("could not find sanction catory id  by route is " + routeId + "generation is " + generationId + " category is "+ categoryId + "for update");
        } else {
            // LOG
            log.trace("update the category id of route by route is " + routeId + " generation is " + generationId + " category is " + categoryId + " sucess!");
        }
        return upd_cnt;
    }
    /**
     * ルートのステータスを更新します。<br>
     * @param db データーベース接続セッション。
     * @param route さんていルート。
     * @return 更新された件数。
     * @throws SanctionException 稟議ルートのステータスを更新中に、エラーが発生した場合。
     */
    public int updateRouteStatic(DatabaseSession db,SanctionRoute route) throws SanctionException{
    	// Wraps the status update in a transaction when the session is in auto-commit mode and
    	// holds the TBL_SAC_LEVEL_GROUP lock throughout; the lock is released in finally.
    	boolean hasParentTransaction = !db.getAutoCommit();
        ReadWriteLock lock = null;
        if ( !hasParentTransaction ) {
            db.beginTransaction();
        }
        //glock
        lock = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_LEVEL_GROUP");
        try {
        	int result = this.updateRouteStatic(new DatabaseSessionQueryRunner(db), route);
        	if ( !hasParentTransaction ) {
                db.commit();
            }
        	return result;
        } catch(SanctionException e) {
        	if ( !hasParentTransaction ) {
                db.rollback();
            }
        	throw e;
        } finally {
         // unlock
            if ( lock != null ) {
                try {
                    lock.unlock();
                } catch (InterruptedException e) {
                    throw new SanctionException(-1,e);
                }
            }
        }
    }

    /**
     * ルートのステータスを更新します。<br>
     * @param q ルート更新のデータベースクエリランナー。
     * @param route 稟議ルート。
     * @return 更新された件数。
     * @throws SanctionException 稟議ルートのステータスを更新中に、エラーが発生した場合。
     */
    private int updateRouteStatic(DatabaseSessionQueryRunner q,SanctionRoute route) throws SanctionException {
        // Writes only STATUS, keyed by route id within the route's generation.
        Map<String,Object> updObj = new HashMap<String,Object>();
        log.trace("update the static  of route by route is " + route.getRouteId() + " generation is " + route.getGenerationId());
        updObj.put("STATUS", route.getStatus());
        // keyを準備
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", route.getRouteId());
        // データを更新
        int upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE", updObj, keyObj,route.getGenerationId() );
        if (  upd_cnt == 0  ) {
            log.warn("could not find the static of route by generation is " + route.getGenerationId() + "rout is "+ route.getRouteId() + "for update");
        } else {
            // LOG
            log.trace("update the static  of route by route is " + route.getRouteId() + " generation is " + route.getGenerationId() + " sucess!");
        }
        return upd_cnt;
    }
    /**
     * 稟議ルート共０層、階層、ルート分岐、（子階層）ルートを削除する<br>
     * @param db　データベースセッション
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    public void deleteRouteHierarchy(DatabaseSession db,long routeId,int generationId) throws SanctionException{
        // Lock
        boolean hasParentTransaction = !db.getAutoCommit();
        // All four route tables are locked before the transaction starts, and they are released in
        // finally.
        ReadWriteLock[] locks = new ReadWriteLock[4];
        locks[0] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE");
        locks[1] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE_BRANCH");
        locks[2] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE_BRANCH_DETAIL");
        locks[3] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_ROUTE_APPROVAL");
        // トランザクションの開始
        if ( !hasParentTransaction ) {
            db.beginTransaction();
        }

        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            deleteRouteHierarchy(q,routeId,generationId);
            if ( !hasParentTransaction ) {
                //正常とみなす
                db.commit();
            }

        }
        catch ( SanctionException e ) {
            //データアクセス処理が失敗
            if ( !hasParentTransaction ) {
                //異常を発生分
                db.rollback();
            }
            throw e;
        }
        finally {
            if ( locks != null ) {
                for (ReadWriteLock l : locks ) {
                    if ( l != null ) {
                        try {
                            l.unlock();
                        } catch (InterruptedException e) {
                            throw new SanctionException(-1,e);
                        }
                    }
                }
            }
        }
    }

    /**
     * 稟議ルート及至ルート階層分岐の削除<br>
     * @param q データベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private void deleteRouteHierarchy(DatabaseSessionQueryRunner q,long routeId,int generationId) throws SanctionException{
        // Removes the route and its descendants, listed breadth-first by getSanctionChildIds. For
        // each id it deletes the route with its approval and options, its branch, its branch
        // details and its confirm rows through SanctionDAO.delete. For a non-zero id the list
        // starts with routeId itself; an id of 0 lists every route of the generation.
        log.trace("delete route hierarchy by route is " + routeId + " generation is " + generationId);
         //子ルートIDを取得
        List<Long> childIds = getSanctionChildIds(q,routeId, generationId);
        if (  childIds != null ) {
            for (long l : childIds ){
                deleteRoute(q, l, generationId);
                deleteRouteBranch(q,l, generationId);
                deleteRouteBranchDetail(q,l, generationId);
                //confirm
                deleteConfirmbyRouteID(q, l,generationId);
            }
            log.trace("delete route hierarchy by route is " + routeId + " generation is " + generationId + " sucess!");
        }
    }

    /**
     * 稟議ルートの削除<br>
     * @param q データベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private int deleteRoute(DatabaseSessionQueryRunner q,long routeId,int generationId) throws SanctionException{
        // The approval and options rows go first, then the route row. The returned count covers
        // the route table only, and 0 is logged as a warning.
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", routeId);
        log.trace("delete route by route is " + routeId + " generation is " + generationId);
        //承認区分
        deleteRouteApp(q,routeId, generationId);
        deleteRouteOptions(q,routeId,generationId);
        // データを削除
        int upd_cnt = SanctionDAO.delete(q, "TBL_SAC_ROUTE", keyObj, generationId);
        if (  upd_cnt == 0  ) {
            log
                    .warn("could not find sanction route by generation is " + generationId + " route is " + routeId + "for update");
        } else {
            log.trace("delete route by route is " + routeId + " generation is " + generationId + " sucess!");
        }
        return upd_cnt;
    }

    /**
     * 稟議ルート承認区分情報の削除<br>
     * @param q データベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private int deleteRouteApp(DatabaseSessionQueryRunner q,long routeId, int generationId) throws SanctionException{
    	 // A count of 0 is expected when the route has no approval row; the count is returned so
    	 // updateSanctionRouteApp can report it.
    	 Map<String,Object> keyObj = new HashMap<String,Object>();
         keyObj.put("ROUTE_ID", routeId);
         log.trace("delete route approval by route is "+ routeId + " generation is " + generationId);
         // データを削除
         int upd_cnt = SanctionDAO.delete(q, "TBL_SAC_ROUTE_APPROVAL", keyObj, generationId);
         if (  upd_cnt >= 0  ) {
             log.trace("delete route by route approval is "+ routeId + " generation is " + generationId + " sucess!");
         }
         return upd_cnt;
    }

    /**
     * 稟議ルートオプション情報の削除<br>
     * @param q データベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private int deleteRouteOptions(DatabaseSessionQueryRunner q,long routeId,int generationId) throws SanctionException{
    	 // Works like deleteRouteApp, for the options table.
    	 Map<String,Object> keyObj = new HashMap<String,Object>();
         keyObj.put("ROUTE_ID", routeId);
         log.trace("delete route options by route is "+ routeId + " generation is " + generationId);
         // データを削除
         int upd_cnt = SanctionDAO.delete(q, "TBL_SAC_ROUTE_OPTIONS", keyObj, generationId);
         // LOG
         if (  upd_cnt >= 0  ) {
        	 log.trace("delete route options by route is "+ routeId + " generation is " + generationId + " sucess!");
         }
         return upd_cnt;
    }

    /**
     * 稟議ルートの最終更新者・最終更新時刻を更新<br>
     * @param q データベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private int updateSanctionRouteUpdater(DatabaseSessionQueryRunner q,long routeId, int generationId) throws SanctionException{

        // The only column named is ROUTE_ID, set to its current value, so the row is touched
        // through SanctionDAO.update; any other column changes come from that helper.
        // saveSanctionRouteLevel calls this after saving confirm rows.
        Map<String,Object> updObj = new HashMap<String,Object>();
        // オブジェクトにルートデータ設定
        updObj.put("ROUTE_ID", routeId);
        // keyを準備
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", routeId);
        // データを更新
        int upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE", updObj, keyObj, generationId);
        // LOG
        if (  upd_cnt == 0  ) {
            log.warn("could not find sanction route   by generation id" + generationId  + "keyid " + routeId + "for update");
        } else {
            log.trace("update sanction route by generation is " + generationId + " route is "+routeId + " sucess!");
        }
        return upd_cnt;
    }
    /**
     * 稟議ルート共０層、階層、ルート分岐、（子階層）ルートを更新<br>
     * @param q データベースクエリーランナー
     * @param route 稟議ルート
     * @throws SanctionException 例外
     */
    private int updateSanctionRoute(DatabaseSessionQueryRunner q,SanctionRoute route) throws SanctionException{
        //データバリード
        if ( !route.isValid() ) {
            // Invalid data stops the update with error number -2 before any table is touched.
            SanctionException e = new SanctionException(-2);
            log.error("update sanction route by generation is " + route.getGenerationId()+ " route is " + route.getRouteId() + " error!",e);
            throw e;
        }
        // オブジェクトにルートデータ設定
        Map<String,Object> updObj = new HashMap<String,Object>();
        // Writes title, category, parent and option type, but not status. The approval and options
        // rows are then brought in line, each helper choosing insert, update or delete. The
        // returned count covers the route table only.
        updObj.put("ROUTE_TITLE",route.getRouteTitle());
        updObj.put("CATEGORY_ID",route.getCategoryId());
        updObj.put("PARENT_ID",route.getParentId());
        updObj.put("OPTION_TYPE",route.getOptionType());
        updObj.put("CATEGORY_ID",route.getCategoryId());
        // keyを準備
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", route.getRouteId());
        // データを更新
        int upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE", updObj, keyObj, route.getGenerationId());
        // LOG
        if (  upd_cnt == 0  ) {
            log.warn("could not find sanction route   by generation id" + route.getGenerationId()  + "keyid " + route.getRouteId() + "for update");
        } else {
            log.trace("update sanction route by generation is " + route.getGenerationId() + " route is "+route.getRouteId() + " sucess!");
        }
        // 承認区分情報の更新
        updateSanctionRouteApp(q,route.getRouteApproval());
        // オプション情報の更新
        updateSanctionRouteOptions(q,route.getRouteOptions());


        return upd_cnt;
    }

    /**
     * 稟議ルート承認区分情報を取得する<br>
     * @param q イータベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private List<Object[]> getSanctionRouteAppData(DatabaseSessionQueryRunner q,long routeId,int generationId)
    throws SanctionException{
        // With a route id of 0 or less, the route condition is left out and every approval row of
        // the generation is read. Parameters are collected in the same order as the placeholders.
        String sLog = "getting sanction route approval data by generationid is " + generationId;
        List<Object[]> rows = null;
        List<Object> vars = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();
        log.trace(sLog);
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("APPROVAL_KEY_ID,");//0
        sql.append("ROUTE_ID,");//1
        sql.append("APPROVAL_TYPE, ");//2
        sql.append("SELF_APPROVAL,");//3
        sql.append("UPD_ACCOUNT ");//4
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE_APPROVAL");
        sql.append(" WHERE ");
        if (routeId > 0) {
            vars.add(routeId);
            sql.append("ROUTE_ID=? AND ");
        }
        sql.append("GENERATION_ID=? AND ");
        vars.add(generationId);
        sql.append("DEL_FLAG=0 ");
        // データベースアクセス処理
        try {
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),vars.toArray());
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction route approval data by generation " + generationId);
            } else {
                log.trace(sLog + " sucess!");
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction route approval by generation " +generationId,e);
            throw new SanctionException(-1, e);
        }
        return rows;
    }

    /**
     * 稟議ルート承認区分情報を更新する<br>
     * @param q データベースクエリーランナー
     * @param approval 稟議ルート承認区分
     * @throws SanctionException 例外
     */
    private int updateSanctionRouteApp(DatabaseSessionQueryRunner q,SanctionRouteApproval approval) throws SanctionException{
        // Chooses the operation from whether a row exists and whether either flag is set. An
        // existing row with both flags off is deleted, and an existing row with a flag on gets
        // both flags updated. With no row, a flag on causes an insert with a count of 1, and both
        // flags off do nothing and return 0.
        List<Object[]> approvals = getSanctionRouteAppData(q, approval.getRouteId(), approval.getGenerationId());
        int upd_cnt = 0;
        if ( approvals !=null && approvals.size() > 0 ) {
            if ( !approval.isPrincipalApproval() && !approval.isSelfApproval() ) {
                upd_cnt = deleteRouteApp(q, approval.getRouteId(), approval.getGenerationId());
            } else {
            	 Map<String,Object> updObj = new HashMap<String,Object>();
                 // オブジェクトにルートデータ設定
                 updObj.put("APPROVAL_TYPE",(approval.isPrincipalApproval() ? 1 : 0) );
                 updObj.put("SELF_APPROVAL",(approval.isSelfApproval() ? 1 : 0) );
                 // keyを準備
                 Map<String,Object> keyObj = new HashMap<String,Object>();
                 keyObj.put("ROUTE_ID", approval.getRouteId());
                 // データを更新
                 upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE_APPROVAL", updObj, keyObj, approval.getGenerationId());
                 // LOG
                 if (  upd_cnt == 0  ) {
                     log.warn("could not find sanction route approval  by generation id" + approval.getGenerationId()  + "keyid " + approval.getRouteId() + "for update");
                 } else {
                     log.trace("update sanction route approval by generation is " + approval.getGenerationId()  + " route is " + approval.getRouteId() + " sucess!");
                 }
            }
        } else {
            //新規登録
            if ( approval.isPrincipalApproval() || approval.isSelfApproval() ) {
            	 insertSanctionRouteApp(q,approval);
                 upd_cnt = 1;
            }
        }
        return upd_cnt;
    }

    /**
     * 稟議ルートオプション情報を取得する<br>
     * @param q イータベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private List<Object[]> getSanctionRouteOptionsData(DatabaseSessionQueryRunner q,long routeId,int generationId)
    throws SanctionException{
        // Same shape as getSanctionRouteAppData, for the options table.
        String sLog = "getting sanction route options by generationid is " + generationId;
        List<Object[]> rows = null;
        List<Object> vars = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();
        log.trace(sLog);
        // SQL文字列作成
        sql.append("SELECT ");
        sql.append("OPTIONS_KEY_ID,");//0
        sql.append("ROUTE_ID,");//1
        sql.append("OPTION1, ");//2
        sql.append("UPD_ACCOUNT ");//3
        sql.append("FROM ");
        sql.append("TBL_SAC_ROUTE_OPTIONS");
        sql.append(" WHERE ");
        if (routeId > 0) {
            vars.add(routeId);
            sql.append("ROUTE_ID=? AND ");
        }
        sql.append("GENERATION_ID=? AND ");
        vars.add(generationId);
        sql.append("DEL_FLAG=0 ");
        // データベースアクセス処理
        try {
            rows = (List<Object[]>) q.query(sql.toString(), new ArrayListHandler(),vars.toArray());
            if ( rows == null || rows.size() == 0 ) {
                log.trace("there is not sanction route options data by generation " + generationId);
            } else {
                log.trace(sLog + " sucess!");
            }
        }
        catch ( SQLException e ) {
            log.error("failed to load Sanction route options by generation " +generationId,e);
            throw new SanctionException(-1, e);
        }
        return rows;
    }

    /**
     * 稟議ルートオプション情報を更新する<br>
     * @param q イータベースクエリーランナー
     * @param sOptions 稟議ルートオプション
     * @throws SanctionException 例外
     */
    private int updateSanctionRouteOptions(DatabaseSessionQueryRunner q,SanctionRouteOptions sOptions) throws SanctionException{
        // Mirrors updateSanctionRouteApp using the spec level id list. A non-empty list updates
        // OPTION1 or inserts a row; an empty list deletes an existing row or does nothing.
        List<Object[]> options = getSanctionRouteOptionsData(q, sOptions.getRouteId(), sOptions.getGenerationId());
        int upd_cnt = 0;
        if ( options !=null && options.size() > 0 ) {
            if ( sOptions.getApprovalSpecLevelIdList().size() > 0 ) {
            	 Map<String,Object> updObj = new HashMap<String,Object>();
                 // オブジェクトにルートデータ設定
                 updObj.put("OPTION1",sOptions.getApprovalSpecLevelIds());
                 // keyを準備
                 Map<String,Object> keyObj = new HashMap<String,Object>();
                 keyObj.put("ROUTE_ID", sOptions.getRouteId());
                 // データを更新
                 upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE_OPTIONS", updObj, keyObj, sOptions.getGenerationId());
                 // LOG
                 if (  upd_cnt == 0  ) {
                     log.warn("could not find sanction route options  by generation id" + sOptions.getGenerationId()  + "keyid " + sOptions.getRouteId() + "for update");
                 } else {
                     log.trace("update sanction route options by generation is " + sOptions.getGenerationId()  + " route is " + sOptions.getRouteId() + " sucess!");
                 }
            } else {
            	upd_cnt = deleteRouteOptions(q, sOptions.getRouteId(), sOptions.getGenerationId());
            }
        } else {
            //新規登録
            if ( sOptions.getApprovalSpecLevelIdList().size() > 0 ) {
            	 insertSanctionRouteOptions(q,sOptions);
                 upd_cnt = 1;
            }
        }
        return upd_cnt;
    }

    /**
     * 稟議ルート階層詳細情報を保存する<br>
     * @param db データベースセッション
     * @param confirms 稟議ルート階層詳細リスト
     * @throws SanctionException 例外
     */
    public Map<String,Long> saveSanctionRouteLevel(DatabaseSession db,List<SanctionRouteLevel> confirms,int generationid)
    throws SanctionException{
        // Transaction and TBL_SAC_LEVEL_GROUP lock handling as in updateRouteStatic; returns the
        // keys of newly inserted route levels.
        boolean hasParentTransaction = !db.getAutoCommit();
        ReadWriteLock lock = null;
        if ( !hasParentTransaction ) {
            db.beginTransaction();
        }
        //glock
        lock = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_LEVEL_GROUP");
        try {

            Map<String,Long> result =	saveSanctionRouteLevel(new DatabaseSessionQueryRunner(db), confirms, generationid);
            if ( !hasParentTransaction ) {
                db.commit();
            }
            return result;

        } catch ( SanctionException e ) {
            if ( !hasParentTransaction )
                db.rollback();
            throw e;
        } finally {
            // unlock
            if ( lock != null ) {
                try {
                    lock.unlock();
                } catch (InterruptedException e) {
                    throw new SanctionException(-1,e);
                }
            }
        }
    }


    /**
     * 稟議ルート階層詳細情報を保存する<br>
     * @param q データベースクエリーランナー
     * @param confirms 稟議ルート階層詳細リスト
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private Map<String,Long> saveSanctionRouteLevel(DatabaseSessionQueryRunner q,List<SanctionRouteLevel> confirms,int generationId)
    throws SanctionException {
    	// Dispatches each confirm by update flag and confirm type. Flag 1 inserts, but is skipped
    	// when the type is -1; flag 2 or type -1 deletes; anything else updates. New route level
    	// ids are returned under "routeId_levelId", for example "15_3". The first confirm's route
    	// is then touched, on the expectation that the list belongs to one route.
    	Map<String,Long> insertRLId = new HashMap<String,Long>();
        for (SanctionRouteLevel c : confirms) {
            c.setGenerationId(generationId);
            // 更新フラグで処理を変更
            if ( c.getUpdateFlg() == 1 ) {
                // 新規登録
                if ( c.getConfirmType() != -1 ) {
                	insertRLId.put(c.getRouteId()+"_"+c.getLevelId(), insertSanctionRouteLevel(q,c));
                }
            } else if (c.getUpdateFlg() == 2
                    || c.getConfirmType() == -1){
                // データを削除
                deleteConfirm(q,c);
            } else {
                // データを更新
                updateSanctionRouteLevel(q,c);
            }
        }
       // Nothing is touched for an empty list.
       if ( confirms.size() > 0 ) {
            //TBL_SAC_ROUTEの最終更新者・最終更新時刻を更新する
            //1つの稟議ルートは1つの階層詳細データを対応している
           updateSanctionRouteUpdater(q, confirms.get(0).getRouteId(), generationId);
       }
       return insertRLId;
    }

    /**
     * 　稟議ルート階層詳細情報を新規登録<br>
     * @param q データベースクエリーランナー
     * @param confirm 稟議ルート階層詳細
     * @throws SanctionException 例外
     */
    private long insertSanctionRouteLevel(DatabaseSessionQueryRunner q,SanctionRouteLevel confirm)
    throws SanctionException {
        // Validates, fills an empty SPECGID of a spec level from the level's groups, and then
        // inserts the route level row plus, for a spec level, the detail row built alongside it.
        // Returns the route level id, newly drawn for flags 1 and 4.
        StringBuffer sql = new StringBuffer();
        //データバリード
        if ( !confirm.isValid() ) {
            SanctionException e = new SanctionException(-2);
            log.error("insert sanction confirm by generation is " + confirm.getGenerationId()+ " confirm is " + confirm.getRouteLevelId() + " error!",e);
            throw e;
        }
        if (confirm.isSpecLevel()) {
            // A null or empty group list is filled before the row values are built.
            if ( confirm.getSpecGid() == null || confirm.getSpecGid().length() == 0 ) {
                confirm.setSpecGid(SanctionHierarchyDAO.getInstance().getGidInSanctionLevel(q, confirm.getLevelId(), confirm.getGenerationId()));
            }
        }
        List<Object[]> list = makeFieldsFromSanctionRouteLevel(confirm);
        // 稟議ルート階層詳細登録SQL文
        try {
            sql.append("INSERT INTO ");
            sql.append("TBL_SAC_ROUTE_LEVEL");
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
            log.trace("insert sanction confirm " + list.get(0)[0].toString());
            q.update(sql.toString(), list.get(0));
            // The second array exists only for spec levels, as built by
            // makeFieldsFromSanctionRouteLevel.
            if ( list.size() == 2 ) {
                sql = new StringBuffer();
                sql.append("INSERT INTO ");
                sql.append("TBL_SAC_ROUTE_LEVEL_DETAIL");
                sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
                log.trace("insert sanction confirm detail " + list.get(1)[0].toString());
                q.update(sql.toString(), list.get(1));
            }
        }
        catch ( SQLException e ) {
            log.error("Failed to insertSanctionRouteLevel",e);
            throw new SanctionException(-1,e);
        }
        log.trace("insert sanction confirm " + list.get(0)[0].toString() + " sucess!");
        return LongSet.convertToLong(list.get(0)[0]);
    }

    /**
     * 稟議ルート階層詳細の更新<br>
     * @param q データベースクエリーランナー
     * @param confirm 稟議ルート階層詳細
     * @throws SanctionException 例外
     */
    private int updateSanctionRouteLevel(DatabaseSessionQueryRunner q,SanctionRouteLevel confirm) throws SanctionException{
        //データバリード
        if ( !confirm.isValid() ) {
            SanctionException e = new SanctionException(-2);
            log.error("update sanction confirm by generation is " + confirm.getGenerationId()+ " confirm is " + confirm.getRouteLevelId() + " error!",e);
            throw e;
        }
        // Updates CONFIRM_TYPE and ALLORONE by route level id. Only when a row changed and the
        // level is a spec level is the detail row's title and group list rewritten, keyed by route
        // and level. An empty group list is filled from the level's groups before the second
        // SPECGID put, which replaces the first.
        Map<String,Object> updObj = new HashMap<String,Object>();
        // オブジェクトにルートデータ設定

        updObj.put("CONFIRM_TYPE",confirm.getConfirmType());
        updObj.put("ALLORONE",confirm.getSpecConfirmFlg());

        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_LEVEL_ID", confirm.getRouteLevelId());
        // データを更新
        int upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE_LEVEL", updObj, keyObj, confirm.getGenerationId());
        // LOG
        if (  upd_cnt == 0  ) {
            log
                .warn("could not find sanction confirm by generation id" + confirm.getGenerationId()  + "keyid " + confirm.getRouteLevelId() + "for update");
        } else if ( confirm.isSpecLevel() ){
            updObj = new HashMap<String,Object>();
            updObj.put("SPECCONFIRMTITLE",confirm.getSpecConfirmTitle());
            updObj.put("SPECGID",confirm.getSpecGid());
            if ( confirm.getSpecGid() == null || confirm.getSpecGid().length() == 0 ) {
                confirm.setSpecGid(SanctionHierarchyDAO.getInstance().getGidInSanctionLevel(q, confirm.getLevelId(), confirm.getGenerationId()));
            }
            updObj.put("SPECGID",confirm.getSpecGid());
            keyObj = new HashMap<String,Object>();
            keyObj.put("ROUTE_ID", confirm.getRouteId());
            keyObj.put("LEVEL_ID", confirm.getLevelId());
            SanctionDAO.update(q, "TBL_SAC_ROUTE_LEVEL_DETAIL", updObj, keyObj, confirm.getGenerationId());
            log.trace("update sanction confirm by generation is " + confirm.getGenerationId()  + " confirm is " + confirm.getRouteLevelId() + " sucess!");
        }
        return upd_cnt;
    }

    /**
     * 管理者承認→決裁 承認関係で設定「承認」が変更、「決裁」の設定を変更する
     * @param q データベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private void changeApprovalToConfirm(DatabaseSessionQueryRunner q,long routeId,int generationId)
    throws SanctionException {
    	// Runs two updates on one route's confirm rows, both stamping the current time and the
    	// request account. First, rows with confirm type 0 at levels of type 1 are set to confirm
    	// type 1. Then every row at a level of type 0 gets delete flag 1. modifySanctionRoute
    	// calls this for a route without branches that has principal approval.
    	StringBuffer sql = new StringBuffer();
    	sql.append("UPDATE ");
        sql.append("TBL_SAC_ROUTE_LEVEL");
        sql.append(" SET ");
        sql.append("CONFIRM_TYPE=?, ");//1
        sql.append("UPD_DATE=?, ");//2
        sql.append("UPD_ACCOUNT=? ");//3
        sql.append("WHERE ");
        sql.append("ROUTE_ID=? AND ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("CONFIRM_TYPE=? AND ");
        sql.append("DEL_FLAG=0 AND ");
        sql.append("EXISTS( ");
        sql.append("SELECT 1 ");
        sql.append("FROM ");
        sql.append("TBL_SAC_LEVEL");
        sql.append(" WHERE ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("TBL_SAC_LEVEL.LEVEL_ID=TBL_SAC_ROUTE_LEVEL.LEVEL_ID AND ");
        sql.append("TYPE=? AND ");
        sql.append("DEL_FLAG=0) ");
        Account upder =SessionValidator.getRequestAccount();
        try {
            // Values follow the placeholder order: new type 1, date, account, route, generation,
            // old type 0, level generation, level type 1.
            q.update(sql.toString(),new Object[]{1,DateUtil.serializeDate(),upder.getId(),routeId,generationId,0,generationId,1});
        }catch ( SQLException e ) {
            log.error(e);
            throw new SanctionException(-1,e);
        }
        sql = new StringBuffer();
        sql.append("UPDATE ");
        sql.append("TBL_SAC_ROUTE_LEVEL");
        sql.append(" SET ");
        sql.append("DEL_FLAG=?, ");//1
        sql.append("UPD_DATE=?, ");//2
        sql.append("UPD_ACCOUNT=? ");//3
        sql.append("WHERE ");
        sql.append("ROUTE_ID=? AND ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("DEL_FLAG=0 AND ");
        sql.append("EXISTS( ");
        sql.append("SELECT 1 ");
        sql.append("FROM ");
        sql.append("TBL_SAC_LEVEL");
        sql.append(" WHERE ");
        sql.append("GENERATION_ID=? AND ");
        sql.append("TBL_SAC_LEVEL.LEVEL_ID=TBL_SAC_ROUTE_LEVEL.LEVEL_ID AND ");
        sql.append("TYPE=? AND ");
        sql.append("DEL_FLAG=0) ");
        try {
            // Values follow the placeholder order: delete flag 1, date, account, route,
            // generation, level generation, level type 0.
            q.update(sql.toString(), new Object[]{1,DateUtil.serializeDate(),upder.getId(),routeId,generationId,generationId,0});
        }catch ( SQLException e ) {
            log.error(e);
            throw new SanctionException(-1,e);
        }
    }

    /**
     * 稟議ルートIDより、稟議ルート階層詳細の削除<br>
     * @param q データベースクエリーランナー
     * @param routeId ルートID
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private int deleteConfirmbyRouteID(DatabaseSessionQueryRunner q,long routeId,int generationId)
    throws SanctionException {
        // Detail rows are deleted only when route level rows were found. A 0 count is expected for
        // routes without confirm rows, so it is only traced.
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", routeId);
        log.trace("delete sanction confirm by generation is " + generationId + " route is "+routeId);

        // データを削除
        int upd_cnt = SanctionDAO.delete(q, "TBL_SAC_ROUTE_LEVEL", keyObj, generationId);
        //detail
        if (  upd_cnt == 0  ) {
            log.trace("could not find sanction confirm by generation is " + generationId + "route is " + routeId + "for update");
        } else {
            SanctionDAO.delete(q, "TBL_SAC_ROUTE_LEVEL_DETAIL", keyObj,generationId);
            log.trace("delete sanction confirm by generation is " + generationId + " route is "+routeId  + " sucess!");
        }
        return upd_cnt;
    }

    /**
     * 稟議ルート階層詳細の削除<br>
     * @param q データベースクエリーランナー
     * @param confirm 稟議ルート階層詳細
     * @throws SanctionException 例外
     */
    private int deleteConfirm(DatabaseSessionQueryRunner q,SanctionRouteLevel confirm)
    throws SanctionException {
        // Deletes one route and level pair and, when it existed, its detail row; a missing row is
        // logged as a warning.
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", confirm.getRouteId());
        keyObj.put("LEVEL_ID", confirm.getLevelId());
        log.trace("delete sanction confirm by generation is " + confirm.getGenerationId() + " route is "+confirm.getRouteId() + " level is "+ confirm.getLevelId());

        // データを削除
        int upd_cnt = SanctionDAO.delete(q, "TBL_SAC_ROUTE_LEVEL", keyObj, confirm.getGenerationId());
        //detail
        if (  upd_cnt == 0  ) {
            log
                .warn("could not find sanction confirm by generation is " + confirm.getGenerationId() + "route is " + confirm.getRouteId() +" level is "+ confirm.getLevelId() + "for update");
        } else {
            SanctionDAO.delete(q, "TBL_SAC_ROUTE_LEVEL_DETAIL", keyObj,confirm.getGenerationId());
            log.trace("delete sanction confirm by generation is " + confirm.getGenerationId() + " route is "+confirm.getRouteId() + " level is "+ confirm.getLevelId() + " sucess!");
        }
        return upd_cnt;
    }

    /**
     * 稟議ルート分岐条件データを登録する<br>
     * @param q データベースクエリーランナー
     * @param branch 分岐条件
     * @throws SanctionException 例外
     */
    private long insertSanctionRouteBranch(DatabaseSessionQueryRunner q,SanctionRouteBranch branch)
    throws SanctionException {
        // Validates, builds the columns with a new branch id for flags 1 and 4, and inserts them
        // by position; returns the branch id.
        StringBuffer sql = new StringBuffer();
        Object[] fields = null;
        //データバリード
        if ( !branch.isValid() ) {
            SanctionException e = new SanctionException(-2);
            log.error("insert sanction branch by generation is " + branch.getGenerationId()+ " branch is " + branch.getBranchId() + " error!",e);
            throw e;
        }
        fields = makeFieldsFromSanctionRouteBranch(branch);
        sql.append("INSERT INTO ");
        sql.append("TBL_SAC_ROUTE_BRANCH");
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
        log.trace("insert sanction route branch " + fields[0].toString());
        try {
            q.update(sql.toString(), fields);
        } catch (SQLException e) {
            throw new SanctionException(-1,e );
        }
        log.trace("insert sanction route branch " + fields[0].toString() +" sucess!" );
        return LongSet.convertToLong(fields[0]);
    }

    /**
     * 稟議ルート分岐条件データを更新する<br>
     * @param q データベースクエリーランナー
     * @param branch 分岐条件
     * @throws SanctionException 例外
     */
    private int updateSanctionRouteBranch(DatabaseSessionQueryRunner q,SanctionRouteBranch branch) throws SanctionException{
        //データバリード
        if ( !branch.isValid() ) {
            SanctionException e = new SanctionException(-2);
            log.error("route branch data is valid!",e);
            throw e;
        }
        // Keyed by the owning route id, so every branch row of that route in the generation gets
        // the new type, title and default.
        Map<String,Object> updObj = new HashMap<String,Object>();
        // オブジェクトにルートデータ設定
        updObj.put("TYPE",branch.getType());
        updObj.put("TITLE",branch.getTitle());
        updObj.put("DEFAULT_ROUTE_ID",branch.getDefaultRouteId());
        // keyを準備
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", branch.getRouteId());
        // データを更新
        int upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE_BRANCH", updObj, keyObj, branch.getGenerationId());
        // LOG
        if (  upd_cnt == 0  ) {
            log.warn("could not find sanction route branch by generation id" + branch.getGenerationId()  + "keyid " + branch.getRouteId() + "for update");
        } else {
            log.trace("update sanction route branch by generation id" + branch.getGenerationId()  + "keyid " + branch.getRouteId() + " sucess!");
        }
        return upd_cnt;
    }

    /**
     * 稟議ルート分岐情報を削除する<br>
     * @param q データベースクエリーランナー
     * @param routeId 参考ルートid
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private int deleteRouteBranch(DatabaseSessionQueryRunner q,long routeId, int generationId)
    throws SanctionException {
        // Called for every route of a deleted subtree, and a route need not have a branch, so a 0
        // count is only traced.
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", routeId);
        // データを削除
        int upd_cnt = SanctionDAO.delete(q, "TBL_SAC_ROUTE_BRANCH", keyObj, generationId);
        if (  upd_cnt == 0  ) {
            log.trace("could not find sanction route branch by generation is " + generationId + " route is " + routeId + " for delete");
        } else {
            log.trace("update sanction route branch by generation is " + generationId + " route is "+routeId + " sucess!");
         }
        return upd_cnt;
    }

    /**
     * 稟議ルート分岐条件詳細データを登録する<br>
     * @param q データベースクエリーランナー
     * @param detail 分岐条件
     * @throws SanctionException 例外
     */
    private long insertSanctionRouteBranchDetail(DatabaseSessionQueryRunner q,SanctionRouteBranchDetail detail)
    throws SanctionException {
        // Follows the same pattern as insertSanctionRouteBranch, logged at info level.
        StringBuffer sql = new StringBuffer();
        Object[] fields = null;
        //データバリード
        if ( !detail.isValid() ) {
            SanctionException e = new SanctionException(-2);
            log.error("insert sanction branch detail by generation is " + detail.getGenerationId()+ " branch is " + detail.getRouteId() + " error!",e);
            throw e;
        }
        fields = makeFieldsFromSanctionRouteBranchDetail(detail);
        sql.append("INSERT INTO ");
        sql.append("TBL_SAC_ROUTE_BRANCH_DETAIL");
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
        log.info("insert sanction route branch detail " + fields[0].toString());
        try {
            q.update(sql.toString(), fields);
        } catch (SQLException e) {
            throw new SanctionException(-1,e );
        }
        log.info("insert sanction route branch detail " + fields[0].toString() +" sucess!" );
        return LongSet.convertToLong(fields[0]);
    }

    /**
     * 稟議ルート分岐条件詳細データを更新する<br>
     * @param q データベースクエリーランナー
     * @param detail 分岐条件詳細
     * @throws SanctionException 例外
     */
    private int updateSanctionRouteBranchDetail(DatabaseSessionQueryRunner q,SanctionRouteBranchDetail detail)
    throws SanctionException {
        //データバリード
        if ( !detail.isValid() ) {
            SanctionException e = new SanctionException(-2);
            log.error("branch data is not valid!",e);
            throw e;
        }
        // オブジェクトにルートデータ設定
        Map<String,Object> updObj = new HashMap<String,Object>();
        // Keyed by the detail's sub route id; writes both parameters and the sort value.
        updObj.put("PARAM1",detail.getParam1());
        updObj.put("PARAM2",detail.getParam2());
        updObj.put("SORT",detail.getSort());
        // keyを準備
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", detail.getRouteId());
        // データを更新
        int upd_cnt = SanctionDAO.update(q, "TBL_SAC_ROUTE_BRANCH_DETAIL", updObj, keyObj, detail.getGenerationId());

        if (  upd_cnt == 0  ) {
            log.warn("could not find sanction route branch detail by generation is " + detail.getGenerationId() + " route is " + detail.getRouteId()  + " for update");
        } else {
            log.trace("update sanction route branch detail by generation is " + detail.getGenerationId() + " route is "+detail.getRouteId()
                    + " sucess!");
        }
        return upd_cnt;
    }

    /**
     * 稟議ルート分岐詳細情報を削除する<br>
     * @param q データベースクエリーランナー
     * @param routeId 参考ルートid
     * @param generationId 世代id
     * @throws SanctionException 例外
     */
    private int deleteRouteBranchDetail(DatabaseSessionQueryRunner q,long routeId, int generationId)
    throws SanctionException {
        // As in deleteRouteBranch, a 0 count is only traced.
        Map<String,Object> keyObj = new HashMap<String,Object>();
        keyObj.put("ROUTE_ID", routeId);
        // データを削除
        int upd_cnt = SanctionDAO.delete(q, "TBL_SAC_ROUTE_BRANCH_DETAIL", keyObj, generationId);

        if (  upd_cnt == 0  ) {
            log.trace("could not find sanction route branch detail by generation is " + generationId + " route is " + routeId + " for update");
        } else {
            log.trace("delete sanction route branch detail by generation is " + generationId + " route is "+routeId + " sucess!");
        }
        return upd_cnt;
    }

    /**
     * フィールド情報より、稟議ルート情報を作成<br>
     * @param fields フィールド一覧
     * @return 該当する稟議ルート情報
     */
    private SanctionRoute makeSanctionRouteFromFields(Object[] fields) {
        // Always reads the first six columns. The updater, date, approval and options columns are
        // read only when the row is longer than six, as rows from getSanctionRouteData are, and
        // the delete flag only when there are at least twelve. Approval flags are set only when
        // column 8 is non-null, meaning the left join found a row, and options only when column 10
        // is. The approval and options objects are attached only for the long rows, and the update
        // flag starts at 0.
        SanctionRoute route = new SanctionRoute();
        SanctionRouteApproval approval = new SanctionRouteApproval();
        SanctionRouteOptions options = new SanctionRouteOptions();
        route.setRouteId(LongSet.convertToLong(fields[0]));
        route.setRouteTitle(fields[1].toString());
        route.setStatus(LongSet.convertToLong(fields[2]).intValue());
        route.setCategoryId(LongSet.convertToLong(fields[3]));
        route.setParentId(LongSet.convertToLong(fields[4]));
        route.setOptionType(LongSet.convertToLong(fields[5]).intValue());
        route.setUpdateFlg(0);
        if ( fields.length > 6) {
            route.setUpdAccount(LongSet.convertToLong(fields[6]));
            // Parsing and reserializing puts the date into DateUtil's serialized form, the form
            // that resetRouteMaxUpdDate compares.
            route.setUpdDate(DateUtil.serializeDate(DateUtil.parseDateString(fields[7].toString())));
            approval.setRouteId(route.getRouteId());
            options.setRouteId(route.getRouteId());
            if ( fields[8] !=null ) {
            	approval.setPrincipalApproval(LongSet.convertToLong(fields[8]).intValue() == 1 );
                approval.setSelfApproval(LongSet.convertToLong(fields[9]).intValue() == 1 );
                approval.setUpdAccount(route.getUpdAccount());
            }
            if ( fields[10] !=null ) {
            	options.setApprovalSpecLevelIds(fields[10].toString());
            	options.setUpdAccount(route.getUpdAccount());
            }
            if ( fields.length >= 12 ) {
            	int delFlg = LongSet.convertToLong(fields[11]).intValue();
            	route.setDelFlg(delFlg);
            }
            route.setRouteApproval(approval);
            route.setRouteOptions(options);
        }
        return route;
    }
    /**
     * 取得フィールド情報より、稟議ルート階層詳細作成<br>
     * @param fields フィールド一覧
     * @return 該当する稟議ルート階層詳細
     */
    private SanctionRouteLevel makeSanctionRouteLevelFromFields(Object[] fields) {
    	// A non-zero level type in column 3 marks a spec level; the detail title and group ids in
    	// columns 7 and 8 may be null from the left join.
    	SanctionRouteLevel routelevel = new SanctionRouteLevel();
    	routelevel.setRouteLevelId(LongSet.convertToLong(fields[0]));
    	routelevel.setRouteId(LongSet.convertToLong(fields[1]));
    	routelevel.setLevelId(LongSet.convertToLong(fields[2]));
    	if (LongSet.convertToLong(fields[3]).intValue() == 0 ) {
    		routelevel.setSpecLevel(false);
    	}else {
    		routelevel.setSpecLevel(true);
    	}
    	routelevel.setConfirmType(LongSet.convertToLong(fields[4]).intValue());
    	routelevel.setSpecConfirmFlg(LongSet.convertToLong(fields[5]).intValue());
    	routelevel.setUpdAccount(LongSet.convertToLong(fields[6]));
    	routelevel.setSpecConfirmTitle(fields[7] == null ? null : fields[7].toString());
    	routelevel.setSpecGid(fields[8] == null ? null : fields[8].toString());
    	routelevel.setUpdateFlg(0);
        return routelevel;
    }
    /**
     * フィールド情報より、稟議ルート分岐情報を作成<br>
     * @param fields フィールド一覧
     * @return 該当する稟議ルート分岐情報
     */
    private SanctionRouteBranch makeSanctionRouteBranchFromFields(Object[] fields) {
        // Type 2 (applicant role) branches have no title, so column 2 is not read for them.
        SanctionRouteBranch branch = new SanctionRouteBranch();
        branch.setRouteId(LongSet.convertToLong(fields[0]));
        branch.setType(LongSet.convertToLong(fields[1]).intValue());
        // 申請者役職分岐はタイトルを持たない
        if ( branch.getType() != 2) {
            branch.setTitle(fields[2].toString());
        }
        branch.setDefaultRouteId(LongSet.convertToLong(fields[3]));
        branch.setUpdAccount(LongSet.convertToLong(fields[4]));
        branch.setUpdateFlg(0);
        return branch;
    }

    /**
     * フィールド情報より、稟議ルート分岐詳細情報を作成<br>
     * @param fields フィールド一覧
     * @return 該当する稟議ルート分岐詳細情報
     */
    private SanctionRouteBranchDetail makeSanctionRouteBranchDetailFromFields(Object[] fields) {
        // Null parameters are left unset, while sort and updater are always read.
        SanctionRouteBranchDetail detail = new SanctionRouteBranchDetail();
        detail.setRouteId(LongSet.convertToLong(fields[0]));
        if ( fields[1] != null ) {
            detail.setParam1(fields[1].toString());
        }
        if ( fields[2] != null ) {
            detail.setParam2(fields[2].toString());
        }
        detail.setSort(LongSet.convertToLong(fields[3]).intValue());
        detail.setUpdAccount(LongSet.convertToLong(fields[4]));
        detail.setUpdateFlg(0);
        return detail;
    }

    /**
        * 稟議ルート情報→DB挿入フィールド配列に変換<br>
        * @param route 稟議ルート情報
        * @return フィールド配列
        */
        private Object[] makeFieldsFromSanctionRoute(SanctionRoute route) throws SanctionException{
            // Builds the 13 insert values for update flags 1 and 4: key, route id, title, status,
            // category, parent, option type, generation, updater, update date, register account,
            // register date and delete flag 0. Flag 1 draws a new route id and key. Flag 4 keeps
            // the route id, as when a route is copied into another generation, but still takes a
            // new key. Flag 4 keeps the stored updater while other flags use the request account,
            // and the register pair copies the update pair.
            Object[] fields = null;
            if ( route.getUpdateFlg() == 1
            	 || route.getUpdateFlg() == 4) {
                // 初登録
            	fields = new Object[13];
            	long keyId ;
                try {
                	// Only flag 1 draws a route id; flag 4 keeps the id the route already has.
                	if (route.getUpdateFlg() == 1) {
	                    long routeId = Application.getHibikiApplication().getNextSequentialNumber(
	                            "sac_route_no");
	                    route.setRouteId(routeId);
	                }
                    keyId = Application.getHibikiApplication().getNextSequentialNumber(
                            "sac_route_key_no");
                } catch (SQLException e) {
                    throw new SanctionException(-1, e);
                }
                route.setKeyId(keyId);
            }
            else {
            	fields = new Object[11];
            }
            fields[0] = route.getKeyId();//0
            fields[1] = route.getRouteId();//1
            fields[2] = route.getRouteTitle();//2
            fields[3] = route.getStatus();//3
            fields[4] = route.getCategoryId();//4
            fields[5] = route.getParentId();//5
            fields[6] = route.getOptionType();//6
            fields[7] = route.getGenerationId();//7
            // 世代登録時は元の更新者を引き継ぐ
            if (route.getUpdateFlg() == 4) {
            	// Copies keep the account of the last editor in the source generation.
            	fields[8] = route.getUpdAccount();//8
            } else {
	            Account upder =SessionValidator.getRequestAccount();
	            fields[8] = upder.getId();//8
            }
            fields[9] = DateUtil.serializeDate();//9
            // For flags 2 and 3, index 10 receives 1 or 0 in place of the register columns.
            switch (route.getUpdateFlg()) {
	            case  0:
	            case  1:
	            case  4:
	            	fields[10] = fields[8];//10
	            	fields[11] = fields[9];//11
	            	fields[12] = 0 ;		//12
	                break;
	            case  2:
	            	fields[10]  =1;
	                break;
	            case  3:
	            	fields[10] =0;
	                break;
            }
            return fields;
        }

        /**
         * 稟議ルートオプション情報→DB挿入フィールド配列に変換<br>
         * @param options 稟議ルートオプション情報
         * @return フィールド配列
         */
         private Object[] makeFieldsFromSanctionRouteOptions(SanctionRouteOptions options) throws SanctionException{
                 // Always draws a new options key. The order matches the column list in
                 // insertSanctionRouteOptions, and flag 4 keeps the stored updater.
                 Object[] fields = new Object[9];
                 long keyId ;
                 try {
                     keyId = Application.getHibikiApplication().getNextSequentialNumber(
                             "sac_route_options_key_no");
                 } catch (SQLException e) {
                     throw new SanctionException(-1, e);
                 }
                 fields[0] = keyId; //0
                 fields[1] = options.getRouteId();//1
                 fields[2] = options.getApprovalSpecLevelIds();//2
                 fields[3] = options.getGenerationId();//3
                 if (options.getUpdateFlg() == 4) {
                 	fields[4] = options.getUpdAccount();//4
                 } else {
                     Account upder =SessionValidator.getRequestAccount();
                     fields[4] = upder.getId();//4
                 }
                 fields[5] = DateUtil.serializeDate();//5
                 fields[6] = fields[4];
                 fields[7] = fields[5];
                 fields[8] = 0 ;
                 return fields;
           }


        /**
         * 稟議ルート承認情報→DB挿入フィールド配列に変換<br>
         * @param approval 稟議ルート承認情報
         * @return フィールド配列
         */
        private Object[] makeFieldsFromSanctionRouteApp(SanctionRouteApproval approval) throws SanctionException{
                // The values in table order: key, route id, the two approval flags as 1 or 0,
                // generation, updater, date, register account, register date and delete flag 0.
                Object[] fields = new Object[10];
                long keyId ;
                try {
                    keyId = Application.getHibikiApplication().getNextSequentialNumber(
                            "sac_route_approval_key_no");
                } catch (SQLException e) {
                    throw new SanctionException(-1, e);
                }
                fields[0] = keyId; //0
                fields[1] = approval.getRouteId();//1
                fields[2] = approval.isPrincipalApproval() ? 1 : 0;//2
                fields[3] = approval.isSelfApproval() ? 1 : 0;//3
                fields[4] = approval.getGenerationId();//4
                if (approval.getUpdateFlg() == 4) {
                	fields[5] = approval.getUpdAccount();//5
                } else {
                    Account upder =SessionValidator.getRequestAccount();
                    fields[5] = upder.getId();//5
                }
                fields[6] = DateUtil.serializeDate();//6
                fields[7] = fields[5];
                fields[8] = fields[6];
                fields[9] = 0 ;
                return fields;
          }

        /**
        * 稟議ルート階層詳細情報→DB挿入フィールド配列に変換（２つの配列）<br>
        * @param routeLevel 稟議ルート階層詳細情報
        * @return フィールド配列
        */
        private List<Object[]> makeFieldsFromSanctionRouteLevel(SanctionRouteLevel routeLevel) throws SanctionException{
        	// Returns one array for the route level row and, for a spec level, a second array for
        	// its detail row. Flags 1 and 4 draw new ids for both, so a copied route level gets a
        	// new id, and flag 4 keeps the stored updater. For other flags the detail id stays 0,
        	// and index 8 holds 1 for flag 2 or 0 for flag 3.
        	List<Object[]> list = new ArrayList<Object[]>();
            Object[] fields = null;
            if ( routeLevel.getUpdateFlg() == 1
            		|| routeLevel.getUpdateFlg() == 4) {
                // 初登録
            	fields = new Object[11];
                long routeLevelID ;
                try {
                    routeLevelID = Application.getHibikiApplication().getNextSequentialNumber(
                            "sac_route_level_no");
                } catch (SQLException e) {
                    throw new SanctionException(-1, e);
                }
                routeLevel.setRouteLevelId(routeLevelID);
            }
            else {
            	fields = new Object[9];
            }
            fields[0] = routeLevel.getRouteLevelId();//0
            fields[1] = routeLevel.getRouteId();//1
            fields[2] = routeLevel.getLevelId();//2
            fields[3] = routeLevel.getConfirmType();//3
            fields[4] = routeLevel.getSpecConfirmFlg();//4
            fields[5] = routeLevel.getGenerationId();//5
            if (routeLevel.getUpdateFlg() == 4) {
            	fields[6] = routeLevel.getUpdAccount();//6
            } else {
	            Account upder =SessionValidator.getRequestAccount();
	            fields[6] = upder.getId();//6
            }
            fields[7] = DateUtil.serializeDate();//7
            switch (routeLevel.getUpdateFlg()) {
            case  0:
            case  1:
            case  4:
            	fields[8] = fields[6];//8
            	fields[9] = fields[7];//9
            	fields[10] = 0 ;
                break;
            case  2:
            	fields[8] = 1;
                break;
            case  3:
            	fields[8] = 0;
                break;
            }
            list.add(fields);

            // The detail array is built only for spec levels.
            if ( routeLevel.isSpecLevel() ) {
            	long detailId = 0;
            	 if (routeLevel.getUpdateFlg() == 1
                 		|| routeLevel.getUpdateFlg() == 4) {
                      try {
                     	 detailId = Application.getHibikiApplication().getNextSequentialNumber(
                                  "sac_route_level_detail_no");
                      } catch (SQLException e) {
                          throw new SanctionException(-1, e);
                      }
                      fields = new Object[11];
                  } else {
                	  fields = new Object[9];
                  }
                  fields[0] = detailId;
                  fields[1] = routeLevel.getRouteId();
                  fields[2] = routeLevel.getLevelId();
                  fields[3] = routeLevel.getSpecConfirmTitle();
                  fields[4] = routeLevel.getSpecGid();
                  fields[5] = routeLevel.getGenerationId();
                  if (routeLevel.getUpdateFlg() == 4) {
                 	fields[6] = routeLevel.getUpdAccount();//6
                  } else {
     	            Account upder =SessionValidator.getRequestAccount();
     	            fields[6] = upder.getId();//6
                  }
                  fields[7] = DateUtil.serializeDate();
                  switch (routeLevel.getUpdateFlg()) {
                  case  0:
                  case  1:
                  case  4:
                  	fields[8] = fields[6];
                  	fields[9] = fields[7];
                  	fields[10] = 0 ;
                      break;
                  case  2:
                  	fields[8] = 1;
                      break;
                  case  3:
                  	fields[8] = 0;
                      break;
                  }
                  list.add(fields);
            }
            return list;
        }

        /**
         * 稟議ルート分岐条件情報→DB挿入フィールド配列に変換<br>
         * @param branch 稟議ルート分岐条件情報
         * @return フィールド配列
         */
        private Object[] makeFieldsFromSanctionRouteBranch(SanctionRouteBranch branch) throws SanctionException{
            // Same layout rules for a branch: a new branch id on flags 1 and 4, and the stored
            // updater on flag 4.
            Object[] fields = null;
            if ( branch.getUpdateFlg() == 1
            		|| branch.getUpdateFlg() == 4) {
                // 初登録
                fields = new Object[11];
                long branchId ;
                try {
                    branchId = Application.getHibikiApplication().getNextSequentialNumber(
                            "sac_branch_no");
                } catch (SQLException e) {
                    throw new SanctionException(-1, e);
                }
                branch.setBranchId(branchId);
            }
            else {
            	fields = new Object[9];
            }
            fields[0] = branch.getBranchId();//0
            fields[1] = branch.getRouteId();//1
            fields[2] = branch.getType();//2
            fields[3] = branch.getTitle();//3
            fields[4] = branch.getDefaultRouteId();//4
            fields[5] = branch.getGenerationId();//5
            if (branch.getUpdateFlg() == 4) {
            	fields[6] = branch.getUpdAccount();//6
            } else {
	            Account upder =SessionValidator.getRequestAccount();
	            fields[6] = upder.getId();//6
            }
            fields[7] = DateUtil.serializeDate();//7
            switch (branch.getUpdateFlg()) {
            case  0:
            case  1:
            case  4:
            	fields[8] = fields[6];//8
            	fields[9] = fields[7];//9
            	fields[10] = 0 ;
                break;
            case  2:
            	fields[8] = 1;
            	break;
            case  3:
            	fields[8] = 0;
            	break;
            }
            return fields;
        }

        /**
         * 稟議ルート分岐詳細条件情報→DB挿入フィールド配列に変換<br>
         * @param detail 稟議ルート分岐詳細条件情報
         * @return フィールド配列
         */
        private Object[] makeFieldsFromSanctionRouteBranchDetail(SanctionRouteBranchDetail detail) throws SanctionException{
            // Same layout rules for a branch detail, with the key drawn from the detail sequence.
            Object[] fields = null;
            if ( detail.getUpdateFlg() == 1
            		|| detail.getUpdateFlg() == 4) {
                // 初登録
            	fields = new Object[11];
            	long detailId ;
                try {
                	detailId = Application.getHibikiApplication().getNextSequentialNumber("sac_detail_no");
                } catch (SQLException e) {
                    throw new SanctionException(-1, e);
                }
                detail.setKeyId(detailId);
            }
            else {
            	fields = new Object[9];
            }
            fields[0] = detail.getKeyId();//0
            fields[1] = detail.getRouteId();//1
            fields[2] = detail.getParam1();//2
            fields[3] = detail.getParam2();//3
            fields[4] = detail.getSort();//4
            fields[5] = detail.getGenerationId();//5
            if (detail.getUpdateFlg() ==  4) {
            	fields[6] = detail.getUpdAccount();//6
            } else {
	            Account upder =SessionValidator.getRequestAccount();
	            fields[6] = upder.getId();//6
            }
            fields[7] = DateUtil.serializeDate();//7
            switch (detail.getUpdateFlg()) {
            case  0:
            case  1:
            case  4:
            	fields[8] = fields[6];//8
            	fields[9] = fields[7];//9
            	fields[10] = 0 ;
                break;
            case  2:
            	fields[8] = 1;
            	break;
            case  3:
            	fields[8] = 0;
            	break;
            }
            return fields;
        }
    /**
     * 稟議ルートを上書きする。
     * @param q データベースセッション。
     * @param fromGenID 転送元の世代。
     * @param toGenID 転送先の世代。
     */
    public void overWriteRoute(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException {
        // Copies routes from one generation into another. SanctionDAO.overWrite is applied to the
        // target's route, approval and options tables, and then every non-deleted source route is
        // reinserted with the target generation and flag 4. Flag 4 keeps route ids and original
        // updaters while taking new keys, and approval and options rows follow whenever the source
        // row had them.
        log.trace("change route generation from " + fromGenID + " to " + toGenID);
        // UPDATE AND INSERT
        SanctionRoute route = null;
        SanctionDAO.overWrite(q, "TBL_SAC_ROUTE", toGenID);
        SanctionDAO.overWrite(q, "TBL_SAC_ROUTE_APPROVAL", toGenID);
        SanctionDAO.overWrite(q, "TBL_SAC_ROUTE_OPTIONS", toGenID);
        List<Object[]> datas = getSanctionRouteData(q, 0, null, fromGenID);
        if (datas != null && datas.size() > 0) {
            for (Object[] r : datas) {
                route = makeSanctionRouteFromFields(r);
                route.setGenerationId(toGenID);
                // Flag 4 is also set on the approval and options, so their inserts keep the stored
                // updater.
                route.setUpdateFlg(4);
                if (route.getRouteApproval() != null) {
                	route.getRouteApproval().setUpdateFlg(4);
                }
                if ( route.getRouteOptions() != null ) {
                	route.getRouteOptions().setUpdateFlg(4);
                }
                insertSanctionRoute(q, route);
            }
        }

        log.trace("change route generation from " + fromGenID + " to " + toGenID + " sucess!");
    }

    /**
     * 稟議ルート決裁を上書きする。
     * @param q データベースセッション。
     * @param fromGenID 転送元の世代。
     * @param toGenID 転送先の世代。
     */
    public void overWriteConfirm(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException {
        // Makes the same copy for route levels and their details, drawing new route level ids.
        // Because of the level join, only rows whose level exists in the source generation are
        // copied.
        log.trace("change confirm generation from " + fromGenID + " to " + toGenID);
        // UPDATE AND INSERT
        SanctionRouteLevel confirm = null;
        SanctionDAO.overWrite(q, "TBL_SAC_ROUTE_LEVEL", toGenID);
        SanctionDAO.overWrite(q, "TBL_SAC_ROUTE_LEVEL_DETAIL", toGenID);
        List<Object[]> datas = getConfirmInfoData(q, null, fromGenID);

        if (datas != null && datas.size() > 0) {
            for (Object[] c : datas) {
            	confirm = makeSanctionRouteLevelFromFields(c);
            	confirm.setGenerationId(toGenID);
            	confirm.setUpdateFlg(4);
            	this.insertSanctionRouteLevel(q, confirm);
            }
        }
        log.trace("change confirm generation from " + fromGenID + " to " + toGenID + " sucess!");
    }

    /**
     * ルートブランチを上書きする。
     * @param q データベースセッション。
     * @param fromGenID 転送元の世代。
     * @param toGenID 転送先の世代。
     */
    public void overWriteRouteBranch(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException {
        // Branch rows are copied with flag 4, and each gets a new branch id.
        log.trace("change branch generation from " + fromGenID + " to " + toGenID);
        // UPDATE AND INSERT
        SanctionRouteBranch branch = null;
        SanctionDAO.overWrite(q, "TBL_SAC_ROUTE_BRANCH", toGenID);
        List<Object[]> datas = this.getSanctionRouteBranchData(q, null, fromGenID);
        if (datas != null && datas.size() > 0) {
            for (Object[] b : datas) {
                branch = makeSanctionRouteBranchFromFields(b);
                branch.setGenerationId(toGenID);
                branch.setUpdateFlg(4);
                this.insertSanctionRouteBranch(q, branch);
            }
        }

        log.trace("change branch generation from " + fromGenID + " to " + toGenID + " sucess!");
    }

    /**
     * ルートブランチ詳細を上書きする。
     * @param q データベースセッション。
     * @param fromGenID 転送元の世代。
     * @param toGenID 転送先の世代。
     */
    public void overWriteRouteBranchDetail(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException {
        // Branch detail rows are copied with flag 4, and each gets a new key.
        log.trace("change branch detail generation from " + fromGenID + " to " + toGenID);
        // UPDATE AND INSERT
        SanctionRouteBranchDetail detail = null;
        SanctionDAO.overWrite(q, "TBL_SAC_ROUTE_BRANCH_DETAIL", toGenID);
        List<Object[]> datas = getSanctionRouteBranchDetailData(q, null, fromGenID);
        if (datas != null && datas.size() > 0) {
            for (Object[] d : datas) {
                detail = makeSanctionRouteBranchDetailFromFields(d);
                detail.setGenerationId(toGenID);
                detail.setUpdateFlg(4);
               this.insertSanctionRouteBranchDetail(q, detail);
            }
        }

        log.trace("change branch detail generation from " + fromGenID + " to " + toGenID + " sucess!");
    }
	/**
	 * 階層は経路に使われるかどうかをチェックする
	 * @param q データベースクエリランナー
	 * @param levelId 階層ID
	 * @param generationId 世代ID
	 * @param objNames 参考オブジェクト名(true)
	 * @return 使われるか(true/false)
	 * @throws SanctionException DBｴﾗｰ場合
	 */
	public  boolean isLevelUsedByRoute(DatabaseSessionQueryRunner q, long levelId,int generationId,List<String> objNames )
    throws SanctionException {
		 // Reports whether any non-deleted route of the generation lists the level among its
		 // options' spec level ids, and appends each such route's title to objNames. It reads
		 // through its own runner rather than q, and compares the id as its decimal string.
		 boolean isUsed = false;
		    Map<Long,SanctionRoute> routes = getSanctionRoutes(new DatabaseSessionQueryRunner(), generationId);
		    for( SanctionRoute r : routes.values() ) {
		    	if ( r.getRouteOptions().getApprovalSpecLevelIdList().contains(String.valueOf(levelId)) ) {
		    		objNames.add(r.getRouteTitle());
		    		isUsed = true;
		    	}
		    }
		return isUsed;
	}
}
