/*
 * Reads, builds, checks and saves the approval hierarchy of one generation: its levels (段) and the
 * group orgs assigned to them. Most reads and writes are handed to SanctionHierarchyDAO and
 * SanctionRouteHierarchyDAO. getInsuiteMasterHierarchy instead builds a hierarchy from the account
 * tree under a root group. It walks subordinate groups recursively through mergeAccounttoOrgs and
 * pads the level list with dummy levels when the tree needs more slots than are stored. The
 * recursion reports depth through the instance field maxLevelSort, which that method resets first.
 * save guards writes with an update-date comparison against the dates the screen loaded and with
 * usage checks on the levels being changed.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionOrg;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.OtherUsedParam;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * 承認階層Managerクラス
 */
public class SanctionHierarchyManagerImpl implements SanctionHierarchyManager{
	
    /**
     * Singletons fetched once in the constructor; level and org queries go through dao, and the
     * route-side usage check in isLevelUsedByOthers goes through routeDao.
     */
    private final SanctionHierarchyDAO dao;
    private final SanctionRouteHierarchyDAO routeDao;
    
    /** 組織の階層の最大段数 */
    private int maxLevelSort = 1;
    
    private static DateFormat DATE_TIME_FORMAT;
	
    /**
     * DataAccessObjectを初期化する。
     */
    public SanctionHierarchyManagerImpl () {
        dao = SanctionHierarchyDAO.getInstance();
        routeDao = SanctionRouteHierarchyDAO.getInstance();
    }
    
    /**
     * 現在世代の承認階層情報を読み込む。
     * @return　現在世代の承認階層情報
     * @throws jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException 例外
     */
    public SanctionHierarchy getActiveSanctionHierarchy() throws SanctionException{
    	return dao.getActiveSanctionHierarchy();
    }
    
    /**
     * 指定世代の承認階層情報を読み込む。
     * @param generationId 世代ID
     * @return　承認階層情報
     * @throws jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException 例外
     */
    public SanctionHierarchy getSanctionHierarchy(int generationId) throws SanctionException{
        SanctionHierarchy sh = dao.getSanctionHierarchy(generationId);
        
        return sh;
    }
    
    /**
     * 該当レベルは他の箇所に指定されていないか
     * @param levelId レベルID
     * @param generationId 世代ID
     * @param objName フローとレベルが両方存在している場合、フロー名称のリスト
     * @return 結果
     * @throws SanctionException 例外
     */
    public boolean isLevelUsedByOthers(long levelId,int generationId,List<String> objName) throws SanctionException {
        // One query runner is shared by the three checks. They run in the order confirm, route
        // role, route and stop at the first that reports a use, so objName holds only names added
        // by the checks that actually ran.
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        boolean isUsed = dao.isLevelUsedByConfirm(q,levelId, generationId, objName);
        if ( !isUsed ) {
            isUsed = dao.isLevelUsedByRouteRole(q,levelId, generationId, objName);
        }
        if ( !isUsed ) {
            isUsed = routeDao.isLevelUsedByRoute(q,levelId, generationId, objName);
        }
        return isUsed;
    }
    
    /**
     * 階層管理に必要な組織階層を取得する。
     * @param rootId 現在処理中のルート組織アカウントID
     * @param generationId 世代ID
     * @return　組織階層情報
     * @throws jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException 例外
     */
    public SanctionHierarchy getInsuiteMasterHierarchy
    (int rootId, int generationId)
    throws SanctionException{
    	SanctionOrg org1 = new SanctionOrg();    	
    	List <SanctionLevel> levels = new ArrayList <SanctionLevel>();
    	List <SanctionOrg> orgs = new ArrayList <SanctionOrg>();
        SanctionHierarchy sh = new SanctionHierarchy() ;
        // Index, in the stored order, of the non-type-1 level the root is placed on; it stays -1
        // when there are no levels or every level has type 1.
        int firstNormalLevelIdx = -1;
        
        // Reset before the recursive walk, which raises it to the number of level slots the
        // deepest group needs; the dummy-level padding below reads it.
        maxLevelSort = 1;
    	
    	Account account;
        try {
			account = Sanction.getAccountManager(generationId)
                                    .getAccountInstance(rootId);
		} catch (Exception e) {
			// A failed root lookup is wrapped as code -4, the same code mergeAccounttoOrgs uses
			// for subordinate lookups.
			throw new SanctionException(-4,e);
		}
    	
        // テーブル台帳階層の取り出し
        List <SanctionLevel> oldlevels = dao.getSanctionLevelList(new DatabaseSessionQueryRunner(), generationId);
        
        // 段を逆の並び順にする
        if (oldlevels != null){
            // Walks the stored list from its end, so levels holds it reversed, and the first
            // non-type-1 level met is the one with the highest stored index. For example, stored
            // types [0,0,1] give firstNormalLevelIdx 1, which sits at reversed index 1.
            for(int i=oldlevels.size()-1 ; i > -1 ; i--){
    			levels.add(oldlevels.get(i));
                
                if (firstNormalLevelIdx < 0 && oldlevels.get(i).getType() != 1 ) {
                    firstNormalLevelIdx = i;
                }
    		}
        } else {
            oldlevels = new ArrayList<SanctionLevel>();
        }
        
        org1.setParentId(0);
    	org1.setAccount(account);
        // The root takes the first non-type-1 level of the reversed list. With no stored levels it
        // gets -1, and when every level has type 1 it gets -1 - size, the same -1 - index
        // placeholder form used for groups placed past the stored levels.
        if ( oldlevels.size() > 0 && firstNormalLevelIdx > -1) {
            org1.setLevelId(oldlevels.get(firstNormalLevelIdx).getLevelId());
        } else if ( oldlevels.size() == 0 ) {
            org1.setLevelId(-1L);
        } else{
            org1.setLevelId(-1 - oldlevels.size() );
        }
    	// The merge below starts child groups at reversed index size - firstNormalLevelIdx, one
    	// past the root's slot. With 3 stored levels and firstNormalLevelIdx 2, the root sits at
    	// index 0 and its children search from index 1; when firstNormalLevelIdx is -1 they start
    	// at size + 1.
    	org1.setUpdateFlg(1);    		
    	
    	// 得られたルートアカウントをゴールにして、組織階層を取得する
    	mergeAccounttoOrgs(org1, account,oldlevels.size() - firstNormalLevelIdx, levels);
    	orgs.add(org1);
        
        // 組織のテーブル台帳では段数が足りない場合、ダミー段を追加
        if (oldlevels.size() < maxLevelSort){
            // Dummy titles come from the BRD_Sanction resources in the request locale.
            MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Sanction");
            Locale locale = SessionValidator.getRequestLocale();
            // Dummies fill reversed indexes size to maxLevelSort - 1, each with id -1 - index (the
            // id a group placed on that slot got) and sort index + 1. With 2 stored levels and
            // maxLevelSort 4, they get ids -3 and -4, sorts 3 and 4, and title arguments 2 and 1.
            for (int i = 0 ; i < maxLevelSort - oldlevels.size() ; i++){
    			SanctionLevel l = new SanctionLevel();
    			l.setLevelId(-1 - i - oldlevels.size());
                l.setSort(i + oldlevels.size() + 1);
                String levelTitle = resources.getMessage(locale, "SanctionLevelTitle.dummy",
                        new Object[]{Integer.valueOf(maxLevelSort - oldlevels.size() -i)});
                l.setLevelTitle(levelTitle);
    			l.setUpdateFlg(1);
    			levels.add(l);
    		}    		
    	}        
    	
        sh.setSanctionLevels(levels);
        sh.setSanctionOrgs(orgs);
        
        return sh;
    }
    
    /**
     * Opens a fresh query runner; the overload below lets a caller run the query on a runner it
     * already holds.
     */
    public List<SanctionLevel> getSanctionLevelList(int generationId) throws SanctionException {
        return getSanctionLevelList(new DatabaseSessionQueryRunner(),generationId);
    }
    public List<SanctionLevel> getSanctionLevelList(DatabaseSessionQueryRunner q,int generationId) throws SanctionException {
        return dao.getSanctionLevelList(q,generationId);
    }
    


    /**
     * アカウントクラスの部下ツリーを組織階層に追加する。
     * @param org 指定した組織階層
     * @param account　追加対象の（部下を持つ）アカウント
     * @param levelsort 部下に割り当てる段の開始位置
     * @param levels 階層管理の段
     * @throws jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException 例外
     */
    private void mergeAccounttoOrgs(SanctionOrg org, Account account,int levelsort, List<SanctionLevel> levels) 
    throws SanctionException{
    	AccountList accountlist=null;
    	List <Account> list = null;
    	ArrayList <SanctionOrg> orgs = null;
    	SanctionOrg so = null;
  
        try{
        	// Subordinates are fetched with argument 1, and the recursion below descends through
        	// each group found. Fetch failures are wrapped as code -4, like the root lookup.
        	accountlist = account.getSubordinateGroupAccountList(1);
        } catch(Exception e){
        	throw new SanctionException(-4,e);
        }
    	
        // With no subordinates the org's children are left unset; with subordinates but none of
        // group type, it gets an empty list.
        if(!accountlist.isEmpty()){
        	accountlist.setSorted(true);	
        	list = accountlist.getObjectListStrict();
        	orgs = new ArrayList <SanctionOrg>();
	    	
	        for (Account a: list){
	        	// Only group accounts become orgs; other subordinate types are skipped together
	        	// with anything under them.
	        	if(a.getType() == Acct.TYPE_GROUP){
	        		so = new SanctionOrg();
	        		so.setParentId(account.getId());
	        		so.setAccount(a);
	        		
	        		// Searches from levelsort for the first level whose type is not 1, advancing
	        		// levelsort past each type-1 level. Because levelsort is the parameter itself,
	        		// later siblings resume from the advanced position. E.g. reversed types
	        		// [0,1,0] with levelsort 1 skip index 1 and place the group on index 2,
	        		// leaving levelsort at 2.
	        		if (levels.size() > levelsort){
	        		    for(int i = levelsort ; i < levels.size() ; i++){
	        		        if ( levels.get(i).getType() != 1 ) {
	        		            so.setLevelId(levels.get(i).getLevelId());
	        		            break;
	        		        }
	        		        levelsort ++;
	        		    }
	        		    
	        		    // Every remaining level had type 1, so the group gets the placeholder id
	        		    // -1 - levelsort, as does a group whose start is already past the list in
	        		    // the else branch.
	        		    if ( levelsort == levels.size() ) {
	        		        so.setLevelId(- 1 - levelsort );
	        		    }
	        		} else {
	        		    so.setLevelId(- 1 - levelsort );
	        		}
	        		so.setUpdateFlg(1);
	        		// Grandchildren search from the slot after this group's. In the [0,1,0]
	        		// example, children of the group on index 2 start at 3 and, since 3 is not
	        		// below the list size 3, get id -4.
	        		mergeAccounttoOrgs(so, a,levelsort + 1, levels);
	        		// Raised after the recursion so it ends as the highest slot used plus one; the
	        		// grandchild at slot 3 in the example lifts it to 4.
	        		if (this.maxLevelSort < levelsort + 1){
	        		    this.maxLevelSort = levelsort + 1;
	        		}
	        		orgs.add(so);
	        	}
	        }       
	        org.setChildren(orgs);
        }    	
    }
    
    /**
     * 指定したグループは指定した世代の階層テーブルで他の箇所に使用されているか
     * @param gidStr 固定的に指定したグループのID列
     * @param levelId 階層のレベルID
     * @param generationId 世代ID
     * @param groupName 固定的に指定したもの以外のグループがある場合、それらの表示名のリストを返す
     * @return 他の箇所にあるか
     * @throws SanctionException 例外
     */
    public boolean isSpecGroupUsedByConfirm (String gidStr,long levelId, int generationId,List<String> groupName) throws SanctionException {
        // Ids listed in gidStr are the fixed ones; any other group found in the level counts as a
        // use, and its display name is reported.
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        // 指定レベルのグループIDリストを取得する。
        String[] gids = SanctionRouteHierarchyDAO.getInstance().getGroupListInSpecLevel(q, levelId, generationId );
        // A null result from the DAO is treated as no groups, so false is returned.
        if ( gids != null ) {
            Account group = null;
            Map<String,String> mergeGroupMap = new HashMap<String,String>();
            Map<String,String> specGidMap = new HashMap<String,String>();
            // gidStr is split on commas into a lookup map, so ids are matched as exact strings
            // against those returned by the DAO.
            for ( String specgid : gidStr.split(",")) {
                specGidMap.put(specgid, specgid);
            }
            
            // 固定的に指定したアカウント以外のリスト
            for ( String gid : gids ) {
                // Each unlisted id is parsed as an int and resolved in the given generation's
                // account manager; parse or lookup failures become code -4.
                if ( specGidMap.get(gid) == null ) {
                    try {
                        group = Sanction.getAccountManager(generationId).getAccountInstance(Integer.parseInt(gid));
                    } catch (Exception e) {
                        throw new SanctionException(-4,e);
                    }
                    // Keying by id drops duplicate ids in the DAO result, so each group name is
                    // reported once.
                    mergeGroupMap.put(gid, group.getName());
                }
            }
            
            // 使用されている場合
            if ( mergeGroupMap.size() > 0 ) {
                // Names are appended to the caller's list in HashMap iteration order, not in the
                // DAO's order.
                Iterator iter = mergeGroupMap.entrySet().iterator();
                while(iter.hasNext() ){
                    Map.Entry entry = (Map.Entry) iter.next();
                    groupName.add(entry.getValue().toString());
                }
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 階層情報を保存する。
     * @param generationId 世代ID
     * @param loadType 階層種別
     * @param h 保存対象の階層情報オブジェクト
     * @param maxUpdDatesFromView 画面で読み込んだテーブルの最大更新日付
     * @return 結果CODE
     * @throws jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException 例外
     */
    public int save(int generationId,int loadType, SanctionHierarchy h,String[] maxUpdDatesFromView) throws SanctionException{
        Log log = LogFactory.getLog(SanctionHierarchyManagerImpl.class);
        // Returns 1 without touching the database when both lists are null or empty.
        if (
                (h.getSanctionLevels() != null && h.getSanctionLevels().size() != 0)
                ||
                (h.getSanctionOrgs() != null && h.getSanctionOrgs().size() != 0)
        ){
            DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
            try {
                // Optimistic check: the current max update dates of the level table [0] and the
                // org table [1] are compared with the dates the screen loaded. A change in either
                // returns 2, and nothing is saved.
                String[] maxUpdDate = dao.getMaxUpdDate(db.getConnection(),generationId);
                if (
                        SanctionDAO.isOtherUserUpdate(maxUpdDate[0],maxUpdDatesFromView[0])
                        || SanctionDAO.isOtherUserUpdate(maxUpdDate[1],maxUpdDatesFromView[1])) {
                    log.warn("other user change sanction hierarch tables ,so can not save sanction hierarch ");
                    return 2; 
                }
                
                // 保存予定のレベルは使用されている場合、使用不可にする
                if ( h.getSanctionLevels() != null && h.getSanctionLevels().size() > 0 ) {
                    for (SanctionLevel l : h.getSanctionLevels()){
                        // Levels with update flag 2 are rejected when a confirm, route-role or
                        // route setting still refers to them. The exception carries code -7 and an
                        // OtherUsedParam naming the level and the routes found.
                        if (l.getUpdateFlg() == 2){
                            List<String> objName = new ArrayList<String>();
                            // The usage checks run on a new DatabaseSessionQueryRunner, not on the
                            // session db opened above.
                            if ( isLevelUsedByOthers(l.getLevelId(),generationId, objName) ) {
                                OtherUsedParam params = new OtherUsedParam();
                                params.setBeUsedObjName(new Object[]{l.getLevelTitle()});
                                params.setUseObjType("Message.object.type.route");
                                params.setBeUsedDetailObjsName(objName.toArray());
                                params.setBeUsedObjType("Message.object.type.level");
                                
                                SanctionException e = new SanctionException(-7);
                                e.setOtherUsedParam(params);
                                
                                String routeNameStr = "";
                                for(String rn : objName){
                                    routeNameStr += rn + ",";
                                }
                                // Drops the trailing comma before logging the route names.
                                routeNameStr = routeNameStr.substring(0,routeNameStr.length()-1);
                                log.warn("The level is used by some routes. detail routes are [" + routeNameStr + "].");
                                
                                throw e; 
                            }
                        } else if (l.getUpdateFlg() == 3 
                                && l.getType() == 1) {
                            // Type-1 levels with update flag 3 are rejected when their level holds
                            // groups beyond the ids in getSpecAccount. Here the group names go
                            // into the used-object list and the level title into the detail list,
                            // the reverse of the route case.
                            List<String> groupName = new ArrayList<String>();
                            if ( isSpecGroupUsedByConfirm(l.getSpecAccount(),l.getLevelId(),generationId, groupName)) {
                                OtherUsedParam params = new OtherUsedParam();
                                params.setBeUsedObjName(groupName.toArray());
                                params.setUseObjType("Message.object.type.confirm");
                                params.setBeUsedDetailObjsName(new Object[]{l.getLevelTitle()});
                                params.setBeUsedObjType("Message.object.type.level");
                                
                                SanctionException e = new SanctionException(-7);
                                e.setOtherUsedParam(params);
                                
                                String groupNameStr = "";
                                for(String rn : groupName){
                                    groupNameStr += rn + ",";
                                }
                                groupNameStr = groupNameStr.substring(0,groupNameStr.length()-1);
                                log.warn("The group in specal level is used by confim. these groups are [" + groupNameStr + "].");
                                
                                throw e; 
                            }                            
                        }
                        
                    }
                    
                }
                // Once every level passes, the DAO writes the hierarchy on the same session, and
                // its result code is returned.
                return dao.save(db,generationId, loadType,h);
            } finally {
                // The session is closed on every path, including the early return of 2 and the -7
                // exceptions.
                db.close();
            }
        } else {
            return 1;
        }
        
    }
    
    public void overWriteLevel(DatabaseSessionQueryRunner q,int fromGenID, int toGenID) throws SanctionException{
        // Both overwrite methods only delegate to the DAO, using the caller's query runner so they
        // can run alongside the caller's other work on it.
        dao.overWriteLevel(q,fromGenID, toGenID);
    }
    
    public void overWriteOrg(DatabaseSessionQueryRunner q,int fromGenID, int toGenID) throws SanctionException{
        dao.overWriteOrg(q,fromGenID, toGenID);
    }
    /**
     * レベルテーブル・組織Orgテーブルの最大更新日付を取得する。
     * @param generationId 世代ID
     * @return 最大更新日付 配列{レベルテーブルの最大更新日付,組織Orgテーブルの最大更新日付}
     * @throws jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException 例外
     */
    public String[] getMaxUpdDate(int generationId) throws SanctionException {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            // The session opened here is closed in finally whether the read succeeds or throws.
            return dao.getMaxUpdDate(db.getConnection(),generationId);
        } finally {
            db.close();
        }
    }
    
    /**
     * 階層登録最終ユーザ情報を取得する。
     * @param generationId 世代ID
     * @return 階層登録最終時間、階層登録最終ユーザ情報アカウントID 配列{階層登録最終時間,階層登録最終ユーザ情報アカウント}
     * @throws jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException 例外
     */
    public String[] getMaxUpdDateAndAccountId(int generationId) throws SanctionException{
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            // Same session handling as getMaxUpdDate; the layout of the returned array is set by
            // the DAO.
            return dao.getMaxUpdDateAndAccountId(db.getConnection(),generationId);
        } finally {
            db.close();
        }
    }
    
    /**
     * 最大更新日付を表示用の文字列に変換する。
     * @param maxUpdDateArr 更新日付の配列
     * @param account メッセージリソースのロケールを持つアカウント
     * @return リソースの書式で整形した日付文字列
     * @throws jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException 例外
     */
    public String getMaxUpdDateString(String[] maxUpdDateArr,Account account) throws SanctionException {
        // A null or empty array yields an empty string.
        if ( maxUpdDateArr != null && maxUpdDateArr.length > 0 ) {
            String max = maxUpdDateArr[0];
            for ( String s : maxUpdDateArr ) {
                // Picks the greatest entry by string comparison; the result is empty only when
                // every entry is empty, and then an empty string is returned instead of a
                // formatted date.
                if( s.compareTo(max) > 0 ) {
                    max = s;
                }
            }
            if (StringUtils.isEmpty(max)) {
                return "";
            }
            
            //メッセージリソースを把握する。
            HibikiMessageTool text = new HibikiMessageTool(account.getLocale());
            // The pattern comes from the BRD_Sanction resources in the account's locale, and a new
            // SimpleDateFormat is built on each call.
            String formatString = text.get(
                    "SanctionHierarchy.format.date.MaxUpdate",
                    "BRD_Sanction");
            DateFormat dateTimeFormat = new SimpleDateFormat(formatString);
            //日付文字列をDate型に解析する。
            Date maxDate = DateUtil.parseDateString(max);
            //リクエストのタイムゾーンで出力する。
            dateTimeFormat.setTimeZone(SessionValidator.getRequestTimeZone());
            return dateTimeFormat.format(maxDate);
        } else {
            return "";
        }
    }


}
