/*
 * Implements the approval route manager: read calls hand a fresh DatabaseSessionQueryRunner
 * straight to the route DAO, and write calls open a DatabaseSession from the application, check
 * that the screen is not stale, delegate to the DAO and close the session in a finally block. The
 * stale check compares seven latest update dates read from the database with the seven the screen
 * was loaded with, and isOtherUserUpd reports the first slot that differs. Each write method
 * chooses which slots block it: modifySanctionRoute rejects any difference, while the other writes
 * reject only level or category changes. The generation overwrite methods run on a query runner
 * the caller supplies, so the caller owns that session.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionCategoryDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteProcessDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProcess;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.OtherUsedParam;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 承認経路Manager実装クラス
 * </p>
 * 
 */
public class SanctionRouteHierarchyManagerImpl implements
    SanctionRouteHierarchyManager {

    /**
     * 承認階層更新確認:ポジション0
     */
    public static final int IDX_LEVEL_UPDDATE                   = 0;    
    
    /**
     * 承認カテゴリ更新確認:ポジション1
     */
    public static final int IDX_CATEGORY_UPDDATE                = 1;

    /**
     * 承認経路更新確認:ポジション2
     */
    public static final int IDX_ROUTE_UPDDATE                   = 2;

    /**
     * 承認経路枝番更新確認:ポジション3
     */
    public static final int IDX_ROUTE_BRANCH_UPDDATE            = 3;

    /**
     * 承認経路枝番詳細更新確認:ポジション4
     */
    public static final int IDX_ROUTE_BRANCH_DETAIL_UPDDATE     = 4;

    /**
     * 承認経路-階層紐付け更新確認:ポジション5
     */
    public static final int IDX_ROUTE_LEVEL_UPDDATE             = 5;

    /**
     * 承認経路-階層詳細紐付け更新確認:ポジション6
     */
    public static final int IDX_ROUTE_LEVEL_DETAIL_UPDDATE      = 6;
    
    /**
     * Returned by isOtherUserUpd when none of the seven slots, 0 through 6, differ; every other
     * return value is one of the slot constants above.
     */
    public static final int NO_CHANGE                           = -1;

	/**
	 * The logger category is the route DAO class, so warnings from this manager appear under that
	 * class's name; overWriteRoute logs through its own local logger under this class instead.
	 */
	private static Log log = LogFactory.getLog(SanctionRouteHierarchyDAO.class);

	/**
	 * 承認経路DAO
	 */
	private SanctionRouteHierarchyDAO dao = SanctionRouteHierarchyDAO.getInstance();

	/**
	 * 承認階層DAO
	 */
	private SanctionHierarchyDAO shdao = SanctionHierarchyDAO.getInstance();

	/**
     * 承認-ルートプロセス 
     */
    private SanctionRouteProcessDAO srpdao = SanctionRouteProcessDAO.getInstance();
    
    /**
     * カテゴリ DAO
     */
    private SanctionCategoryDAO scdao = SanctionCategoryDAO.getInstance();
	
    /**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#getSanctionRoute
     *      (long, int)
     */
    @Override
    public SanctionRoute getSanctionRoute(long routeId, int generationId) throws SanctionException {
        // Passes no query runner, unlike the other reads, so the DAO has to resolve its own
        // database access for this call.
        return dao.getSanctionRoute(routeId, generationId);
    }

	/**
	 * (non-Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager
	 * #getSanctionRouteHierarchy(int, int, java.lang.Long[], long, int)
	 */
	@Override
	public SanctionRouteHierarchy getSanctionRouteHierarchy(int generationId,
			int sortType, Long[] categoryIds, long levelId,int pageNum) throws SanctionException{

		// Each call builds a new runner that is not tied to a DatabaseSession opened here, so
		// nothing has to be closed in this method.
		return dao.getSanctionRouteHierarchy(new DatabaseSessionQueryRunner(),
                generationId, sortType, categoryIds, levelId,pageNum);
	}
	
	/**
	 * (non-Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager
	 *#getSanctionRouteHierarchy(long, int)
	 */
	@Override
	public SanctionRouteHierarchy getSanctionRouteHierarchy(long routeId, int generationId)
            throws SanctionException {
		// Delegates to the same DAO method as the three-argument overload, with depth fixed at 1.
		return dao.getSanctionRouteHierarchy(
                new DatabaseSessionQueryRunner(), routeId, 1, generationId);
	}

	/**
	 * (non-Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager
	 * #getSanctionRouteHierarchy(long, int, int)
	 */
	@Override
	public SanctionRouteHierarchy getSanctionRouteHierarchy(long routeId,
			int depth, int generationId) throws SanctionException {
		// The depth argument is passed through unchanged; its meaning is defined by the DAO query.
		return dao.getSanctionRouteHierarchy(
                new DatabaseSessionQueryRunner(), routeId, depth, generationId);
	}
	
	/**
	 * (non-Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager
	 * #getSanctionRouteName(long, int)
	 */
    @Override
    public String getSanctionRouteName(long routeId, int generationId) throws SanctionException {
        // Reads the name from the same DAO query that deleteRoute uses to build its error
        // parameters.
        return dao.getSanctionRouteName(new DatabaseSessionQueryRunner(), routeId, generationId);
    }

	/**
     * 
	 * (non-Javadoc)
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager
     * #getDistinctLevels(long, int)
     */
    @Override
    public List<SanctionLevel> getDistinctLevels(long routeId, int generationId)
            throws SanctionException {

        // One runner is shared by both queries, so the child ids and the level lookup go through
        // the same runner.
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// The child ids of the route in this generation are the input for the level lookup that
		// follows.
		List<Long> childIds = dao
		        .getSanctionChildIds(q, routeId, generationId);
		// A null or empty id list never reaches the level DAO, so a query is never built from an
		// empty id set.
		if (childIds != null && childIds.size() > 0) {
			// The DAO works out which levels are distinct, based on the child ids.
			return shdao.getDistinctLevels(q, childIds, generationId);
		} else {
			// A route with no children gives a new empty mutable list, not null, so callers can
			// iterate without a null check.
			return new ArrayList<SanctionLevel>();
		}
	}

    /**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#newSanctionRoute
     *      (jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute,
     *      jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch,
     *      java.util.List, int, java.lang.String[])
     */
    @Override
    public long newSanctionRoute(SanctionRoute route, 
        SanctionRouteBranch routeBranch, 
        List<SanctionRouteBranchDetail> routeBranchDetails, 
        int generationId, String[] maxUpdDatesFromView) throws SanctionException {
        // This session is owned by the method and is closed in the finally block whether the route
        // is created or an exception is thrown.
        DatabaseSession db = Application.getHibikiApplication()
        .getDatabaseSession();
        // Holds the exception to throw for whichever check fails below.
        SanctionException e;
        
        try {
             /*
             * 裡部更新
             * （１）更新日付を取得
             * （２）他のユーザ更新チェック
             *       他のユーザに更新されてると、エラー
             * （３）カテゴリチェック（カテゴリを選択する場合のみ）
             *       他ユーザによるカテゴリ更新をチェック
             *       カテゴリが更新されている場合、エラー
             * （４）承認階層が未作成の場合、エラー
              */
            int updStatic;
            // DBから取得した更新日付を取得
            String[] maxUpdDatesFromDB  = dao.getMaxUpdDate(db.getConnection(), generationId);
            // The view array must hold the seven dates in slot order 0..6, matching the IDX_
            // constants, or the indexed reads in isOtherUserUpd fail.
            updStatic = isOtherUserUpd(maxUpdDatesFromDB, maxUpdDatesFromView);
            
            // Creation is blocked only by level or category changes, or by a chosen category (a
            // non-zero id) that no longer exists in this generation. For example, if only slot 2
            // (routes) changed, the result 2 lets creation continue.
            if(updStatic == IDX_LEVEL_UPDDATE || updStatic == IDX_CATEGORY_UPDDATE 
                    || (0 != route.getCategoryId() && !scdao.isCategoryExist(new DatabaseSessionQueryRunner(db), route.getCategoryId(), generationId))) {
                // 他ユーザによる中間テーブル更新をチェック
                e = new SanctionException(-6);
                // Only the log line names the cause; callers receive code -6, the same code used
                // for every stale-view rejection in this class.
                log.warn("Category or Level has modified by other user! please insert route after fresh the window again!");
                // Thrown inside try, so the finally block still closes the session.
                throw e;
            }
            // Runs after the staleness checks, so a stale screen is reported as -6 even when no
            // level exists.
            if (!shdao.hasLevels(new DatabaseSessionQueryRunner(db), generationId)) {
                // Code -9 is used only here, which lets callers tell a missing level setup apart
                // from a stale screen.
                e = new SanctionException(-9);
                // Logged before the throw so the refusal is recorded even if the caller discards
                // the exception.
                log.warn("Level had not been created,so can not create route!");
                throw e;
            } 
            // Returns the id value produced by the DAO insert; route, branch and details are
            // written through the same session that did the checks.
            return dao.newSanctionRoute(db, route, routeBranch,
                    routeBranchDetails);
        } finally {
            // Runs on success and on every thrown exception, so the session is released on all
            // paths.
            db.close();
        }
    }

	/**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager
     * #modifySanctionRoute
     * (jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute,
     *  jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch,
     *  java.util.List, int, java.lang.String[])
     */
    @Override
    public void modifySanctionRoute(SanctionRoute route, 
            SanctionRouteBranch routeBranch, 
            List<SanctionRouteBranchDetail> routeBranchDetails, 
            int generationId, 
            String[] maxUpdDatesFromView) throws SanctionException {
        
        // Opened per call and released in finally; the DAO write below uses this same session.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        // Set only just before a throw.
        SanctionException e;
        // Any exception from the date lookup or the category check still reaches the close in
        // finally.
        try{
            /*
             * 裡部更新
             * （１）更新日付を取得
             * （２）他のユーザ更新チェック
             *       他のユーザに更新されてると、エラー
             * （３）カテゴリチェック（カテゴリを選択する場合のみ）
             *       他ユーザによるカテゴリ更新をチェック
             *       カテゴリが更新されている場合、エラー
              */
            int updStatic;
            //DBから取得した更新日付を取得
            String[] maxUpdDatesFromDB = dao.getMaxUpdDate(db.getConnection(), generationId);
            // Only -1 (NO_CHANGE) lets a modification go ahead; any slot index stops it.
            updStatic = isOtherUserUpd(maxUpdDatesFromDB, maxUpdDatesFromView);
            
            // Stricter than the other writes: a change in any of the seven slots, including
            // routes, branches, branch details and level links, blocks the edit. So a view whose
            // route date is older than the database's (result 2) fails here, even though it would
            // pass newSanctionRoute.
            if(updStatic != NO_CHANGE || (0 != route.getCategoryId() && !scdao.isCategoryExist(new DatabaseSessionQueryRunner(db), route.getCategoryId(), generationId))) {
                // 他ユーザによる中間テーブル更新をチェック
                e = new SanctionException(-6);
                // The message lists every slot because any of them can trigger this branch.
                log.warn("Category/Level/Route/RouteBranch/RouteBranchDetail/Confirm info has modified by other user! please insert route after fresh the window again!");
                // Thrown before the DAO modify, so no part of the route is written when the view
                // is stale.
                throw e;
            }
            // Route, branch and branch details are passed together in one DAO call on this
            // session.
            dao.modifySanctionRoute(db, route, routeBranch, routeBranchDetails);
        } finally {
            // Closes the session on every path.
            db.close();
        }
    }
    /**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#updateRouteStatic
     * (jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute, int, java.lang.String[])
     */
    @Override
    public int updateRouteStatic(SanctionRoute route, int generationId, 
            String[] maxUpdDatesFromView) throws SanctionException {

        // Opened here and released in finally.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        // Set only just before the throw.
        SanctionException e;
        // Covers the lookup and the update so the session is always closed.
        try{
        
            /*
             * 裡部更新
             * （１）更新日付を取得
             * （２）他のユーザ更新チェック
             *       他のユーザに更新されてると、エラー
              */
            int updStatic;
            //DBから取得した更新日付を取得
            String[] maxUpdDatesFromDB = dao.getMaxUpdDate(db.getConnection(), generationId);
            // Only slots 0 and 1 are acted on below; route and branch slot changes are ignored by
            // this method.
            updStatic = isOtherUserUpd(maxUpdDatesFromDB, maxUpdDatesFromView);
            
            // A change found only in route slots (2 to 6) lets this update continue.
            if(updStatic == IDX_LEVEL_UPDDATE || updStatic == IDX_CATEGORY_UPDDATE) {
                // 他ユーザによる中間テーブル更新をチェック
                e = new SanctionException(-6);
                // Logged before the throw.
                log.warn("Category or Level has modified by other user! please update route static after fresh the window again!");
                // Thrown before anything is written.
                throw e;
            }
            
            // Overwrites the route object's generation with the argument, so the DAO update
            // targets the generation that was checked. The caller's object is changed as a side
            // effect.
            route.setGenerationId(generationId);
            // Returns the int that the DAO update yields.
            return dao.updateRouteStatic(db, route);
        } finally {
            // Closes the session on every path.
            db.close();
        }
    }

    /**
     * 
     * (non-Javadoc)
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager
     * #deleteRoute(long, int, java.lang.String[])
     */
    @Override
    public void deleteRoute(long routeId, int generationId, 
            String[] maxUpdDatesFromView)  throws SanctionException {
    	// This session is shared by the usage check, the name lookup and the delete, and is closed
    	// in finally.
    	DatabaseSession db = Application.getHibikiApplication()
		.getDatabaseSession();
        // Set only just before a throw.
        SanctionException e;
        // Both rejection paths below throw inside this try, so the session is still closed.
        try {
            /*
             * 裡部更新
             * （１）更新日付を取得
             * （２）他のユーザ更新チェック
             *       他のユーザに更新されてると、エラー
              */
            int updStatic;
            //DBから取得した更新日付を取得
            String[] maxUpdDatesFromDB = dao.getMaxUpdDate(db.getConnection(), generationId);
            // As in updateRouteStatic, only level and category changes are acted on.
            updStatic = isOtherUserUpd(maxUpdDatesFromDB, maxUpdDatesFromView);
            
            // Slots 2 to 6 are not checked, so a route changed elsewhere can still be deleted.
            if(updStatic == IDX_LEVEL_UPDDATE || updStatic == IDX_CATEGORY_UPDDATE) {
                // 他ユーザによる中間テーブル更新をチェック
                e = new SanctionException(-6);
                // Logged before the throw.
                log.warn("Category or Level has modified by other user! please delete route after fresh the window again!");
                // Thrown before the usage check runs.
                throw e;
            }
            // Gets the DAO from getInstance again, and inside this method it hides the field of
            // the same name.
            SanctionRouteProcessDAO srpdao = SanctionRouteProcessDAO.getInstance();
            // Stays false unless the DAO reports that the route is in use.
            boolean pUsed = false;
            // Built only when the route is in use.
            OtherUsedParam params = null;
            // Handed to the usage query; its contents later become the detail names in the error.
            List<String> beUsedObjsName = new ArrayList<String>();
            // 他のものにより参照されてる場合、例外を発生する
            pUsed = srpdao.isRouteUsedByProcessIncludeInstance(new DatabaseSessionQueryRunner(db), routeId, beUsedObjsName);
            // Deletion is refused while anything uses the route.
            if (pUsed) {
                params = new OtherUsedParam();
                // The route's own name is read in this generation so the error can name what is
                // being used.
                params.setBeUsedObjName(new Object[]{dao.getSanctionRouteName(new DatabaseSessionQueryRunner(db),
                        routeId, generationId)});
                // These type values are message keys, not display text, so the caller resolves
                // them when formatting.
                params.setUseObjType("Message.object.type.process");
                params.setBeUsedDetailObjsName(beUsedObjsName.toArray());
                params.setBeUsedObjType("Message.object.type.route");
                
                // Code -7 carries the usage details through setOtherUsedParam, unlike the -6
                // rejections.
                e = new SanctionException(-7);
                e.setOtherUsedParam(params);
                // Thrown before deleteRouteHierarchy, so a route in use is left as it is.
                throw e;
            }
            // Reached only after both checks pass; removes the route hierarchy for this route id
            // and generation.
            dao.deleteRouteHierarchy(db, routeId, generationId);
    	} finally {
    		// Closes the session on every path.
    		db.close();
    	}
    }

    /**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager
     * #saveSanctionRouteLevel(java.util.List, int, java.lang.String[])
     */
    @Override
    public Map<String, Long> saveSanctionRouteLevel(
            List<SanctionRouteLevel> confirms, int generationId, 
            String[] maxUpdDatesFromView) throws SanctionException {
        // Opened per call and closed in finally.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        // Set only just before the throw.
        SanctionException e;
        // The session is released even if the DAO save throws.
        try{
            
            /*
             * 裡部更新
             * （１）更新日付を取得
             * （２）他のユーザ更新チェック
             *       他のユーザに更新されてると、エラー
              */
            int updStatic;
            //DBから取得した更新日付を取得
            String[] maxUpdDatesFromDB = dao.getMaxUpdDate(db.getConnection(), generationId);
            // Only slots 0 and 1 affect the decision below.
            updStatic = isOtherUserUpd(maxUpdDatesFromDB, maxUpdDatesFromView);
            
            // Changes in the route-level link slots (5 and 6) do not block this save.
            if(updStatic == IDX_LEVEL_UPDDATE || updStatic == IDX_CATEGORY_UPDDATE) {
                // 他ユーザによる中間テーブル更新をチェック
                e = new SanctionException(-6);
                // Logged before the throw.
                log.warn("Category or Level has modified by other user! please save route level after fresh the window again!");
                // Thrown before any link row is written.
                throw e;
            }
            
            // Returns the Map<String, Long> produced by the DAO save for the given list in this
            // generation.
            return dao.saveSanctionRouteLevel(db, confirms, generationId);
        } finally{
        	// Closes the session on every path.
        	db.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#
     * getTopRoute(long, int)
     */
    @Override
    public SanctionRoute getTopRoute(long routeId, int generationId) throws SanctionException{
        // Starts at the requested route and is replaced by its parent on each step.
        SanctionRoute route;
        // Loads all routes of the generation once, keyed by id, so walking the parents needs no
        // further queries.
        Map<Long, SanctionRoute> routeMap = dao.getSanctionRoutes(
                new DatabaseSessionQueryRunner(), generationId);
        // The requested id must be a key in the map for the loop below to start.
        route = routeMap.get(routeId);
        // A parent id of 0 marks the top of the chain. For example, 12 with parent 5, and 5 with
        // parent 0, returns route 5 after one step.
        while (route.getParentId() != 0) {
            route = routeMap.get(route.getParentId());
        }
        // The returned route always has parent id 0.
        return route;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#
     * getMaxUpdDate(int)
     */
    @Override
    public String[] getMaxUpdDate(int generationId) throws SanctionException{
        // Opened only for this read and closed in finally.
        DatabaseSession db = Application.getHibikiApplication()
                .getDatabaseSession();
        try {
            // Gives the array that write callers pass back later as maxUpdDatesFromView, with
            // slots in IDX_ order.
            return dao.getMaxUpdDate(db.getConnection(), generationId);
        }finally {
            // Closes the session on every path.
            db.close();
        }
    }
    
    /**
     * マスタ画面で他のユーザによる情報更新しているかをチェック
     *
     * @param updDateFromDB DBから取得した情報
     * @param updDateFormView 画面からのもの
     * @return 最初に違うとこのナンバー（ナンバー：この実装の先頭コメント部分を参照） 
     *       もしくは-1（他での更新はなし）
     */
    @Override
    public int isOtherUserUpd(String[] updDateFromDB, String[] updDateFormView){
        // 承認階層更新のチェック
        if (SanctionDAO.isOtherUserUpdate(updDateFromDB[0], updDateFormView[0])) {
            // The slots are checked in index order and the first difference wins. So if both the
            // level date (0) and the route date (2) differ, the result is 0. Both arrays need at
            // least seven entries.
            return IDX_LEVEL_UPDDATE;
        }

        // 承認カテゴリ更新のチェック
        if (SanctionDAO.isOtherUserUpdate(updDateFromDB[1], updDateFormView[1])) {
            // Reached only when slot 0 matched.
            return IDX_CATEGORY_UPDDATE;
        }
        // 承認経路更新のチェック
        if (SanctionDAO.isOtherUserUpdate(updDateFromDB[2], updDateFormView[2])) {
            // This and the later slots are the ones modifySanctionRoute rejects on but the other
            // writes accept.
            return IDX_ROUTE_UPDDATE;
        }

        // 承認経路枝番更新のチェック
        if (SanctionDAO.isOtherUserUpdate(updDateFromDB[3], updDateFormView[3])) {
            return IDX_ROUTE_BRANCH_UPDDATE;
        }

        // 承認経路枝番詳細更新のチェック
        if (SanctionDAO.isOtherUserUpdate(updDateFromDB[4], updDateFormView[4])) {
            return IDX_ROUTE_BRANCH_DETAIL_UPDDATE;
        }
        
        // 承認経路-階層紐付け更新のチェック
        if (SanctionDAO.isOtherUserUpdate(updDateFromDB[5], updDateFormView[5])) {
            return IDX_ROUTE_LEVEL_UPDDATE;
        }
        // 承認経路-階層詳細紐付け更新のチェック
        if (SanctionDAO.isOtherUserUpdate(updDateFromDB[6], updDateFormView[6])) {
            return IDX_ROUTE_LEVEL_DETAIL_UPDDATE;
        }
        // All seven pairs compared equal under SanctionDAO.isOtherUserUpdate.
        return NO_CHANGE;
    }
    /**
     * マスタ画面で他のユーザによる情報更新しているかをチェック
     *
     * @param updDateFormView 画面からのもの
     * @return true（他での更新はなし）またはfalse（他での更新が存在する）
     */
    @Override
    public boolean isOtherUserUpd(String[] updDateFormView, int generationId) throws SanctionException{
        // Starts as null so the finally block can reference it.
        DatabaseSession db = null; 
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // Reads the current dates and compares them with the view through the array overload
            // in a single step.
            int updStatic = isOtherUserUpd(dao.getMaxUpdDate(db.getConnection(), generationId),
                    updDateFormView);
            // The result is inverted from the name: false means some slot differs, true means the
            // view is current.
            if (updStatic != NO_CHANGE) {
                return false;
            }
            // Reached only when all seven slots match.
            return true;
        }
        finally {
            // Closes the session on every path.
            db.close();
        }
    }
    /**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#overWriteRoute
     * (DatabaseSessionQueryRunner q, int fromGenID, int toGenID)
     */
    @Override
    public void overWriteRoute(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException{
        // Collects at most 20 route names for the exception detail.
        List<String> routeNames = new ArrayList<String>();
        // A null result means the DAO reported no differing routes, so the route copy can go ahead
        // with no dependency check.
        List<Long> routeIds = dao.getDiffRouteIds(q, fromGenID, toGenID);
        // 経路は無いので、経路とプロセスに対してのコピーは不要
        if (routeIds == null) {
            //経路を更新。
            dao.overWriteRoute(q, fromGenID, toGenID);
        }else {
            // インスタンスがあるプロセスが選択された経路に依存してるかを確認
            List<SanctionRouteProcess> routeProcess = srpdao.getSanctionRouteProcessList(routeIds, -1L);
            // インスタンスがあるプロセスが経路に依存してる場合、エラー
            if (routeProcess != null && routeProcess.size() > 0) {
                // The list is reused to hold each affected route id once, in the order the
                // processes list them.
                routeIds = new ArrayList<Long>();
                // This local logger, under this class, hides the static field inside this block.
                Log log = LogFactory.getLog(SanctionRouteHierarchyManagerImpl.class);
                // Built by appending each name followed by a comma; the last comma is removed
                // afterwards.
                String routeNameStr = "";
                // Used only as a set of ids already added, so a route shared by several processes
                // is listed once.
                Map<Long, String> rMap = new HashMap<Long, String>();
                
                // For example, processes on routes 7, 7 and 9 give routeIds [7, 9].
                for (SanctionRouteProcess srp : routeProcess) {
                    // A null lookup means this route id has not been seen yet.
                    if (rMap.get(srp.getRouteId()) == null) {
                       // The empty string is only a marker, since just the key's presence matters.
                       rMap.put(srp.getRouteId(), "");
                       routeIds.add(srp.getRouteId());
                    }
                }
                // Element 1 of each returned row is read as the route name below; route data is
                // read from the target generation.
                List<Object[]> routes = dao.getSanctionRouteData(q, 0, routeIds, toGenID);
                // エラーメッセージ表示は20個までで
                for (int i = 0; i< (routes.size() > 20 ? 20 : routes.size()); i++) {
                    // Kept as a list so the names can go to the exception as detail objects.
                    routeNames.add(routes.get(i)[1].toString());
                    // Builds the same names into one string for the log.
                    routeNameStr += routes.get(i)[1].toString() + ",";
                }
                // Removes the final comma, so A, B and C give "A,B,C".
                routeNameStr = routeNameStr.substring(0, routeNameStr.length() - 1);
                
                // The log line carries the full joined name list.
                log.warn("There are routes used by some processes which are not in the selected generation. The routes:[" + routeNameStr + "].");
                // Code -11 is thrown and the copy is not done, leaving the target generation
                // untouched.
                SanctionException e = new SanctionException(-11);
                // The capped name list becomes the exception's detail objects.
                e.setDetailObjs(routeNames.toArray());
                // Thrown before dao.overWriteRoute in this branch.
                throw e;
            }else {
                //経路を更新。
                dao.overWriteRoute(q, fromGenID, toGenID);
            }
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#overWriteConfirm
     * (DatabaseSessionQueryRunner q, int fromGenID, int toGenID)
     */
    @Override
    public void overWriteConfirm(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException{
        // Delegates with the caller's runner; no session is opened or closed here.
        dao.overWriteConfirm(q, fromGenID, toGenID);
    }
    
    /**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#overWriteRouteBranch
     * (DatabaseSessionQueryRunner q, int fromGenID, int toGenID)
     */
    @Override
    public void overWriteRouteBranch(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException{
        // The caller's runner is used, so this copy shares whatever transaction the caller
        // manages.
        dao.overWriteRouteBranch(q, fromGenID, toGenID);
    }
    
    /**
     * (non-Javadoc)
     * 
     * @see jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager#overWriteRouteBranchDetail
     * (DatabaseSessionQueryRunner q, int fromGenID, int toGenID)
     */
    @Override
    public void overWriteRouteBranchDetail(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException{
        // Delegates directly, with none of the staleness or usage checks that overWriteRoute
        // applies.
        dao.overWriteRouteBranchDetail(q, fromGenID, toGenID);        
    }
}
