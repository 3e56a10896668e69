/*
 * Reads and writes the approval hierarchy of one account generation, kept as level rows in
 * TBL_SAC_LEVEL and organisation rows in TBL_SAC_LEVEL_GROUP that point at a level and a parent
 * organisation. Read methods build SQL as text, run it through a DatabaseSessionQueryRunner with
 * an ArrayListHandler, and turn each Object[] row into a SanctionLevel or SanctionOrg.
 * getSanctionHierarchy left-joins the two tables and rebuilds the organisations as a tree rooted
 * at parent id 0. save applies each item's update flag (1 insert, 2 delete, 3 update) and must
 * write levels before organisations, because new organisations can point at new levels by a
 * negative temporary id that is swapped for the newly numbered one. overWriteLevel and
 * overWriteOrg copy one generation into another with flag 4. SQL failures become SanctionException
 * code -1, failed account lookups -4, and items failing isValid -2.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionOrg;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 稟議階層データ用のDAO<br>
 *
 */
public class SanctionHierarchyDAO {

	/**
	 * ログ
	 */
	private static Log log = LogFactory.getLog(SanctionHierarchyDAO.class);
	
	/**
	 * インスタンス
	 */
	private static SanctionHierarchyDAO instance = null;

	/**
	 * コンストラクター
	 */
	private SanctionHierarchyDAO() {}

	/**
	 * インスタンスを取得します。<br>
	 *
	 * @return インスタンス
	 */
	public static synchronized SanctionHierarchyDAO getInstance() {
		// Created lazily under the class lock, so concurrent first calls still share one instance;
		// the object has no instance fields, so every caller uses the same stateless DAO.
		if (instance == null) {
			instance = new SanctionHierarchyDAO();
		}
		return instance;
	}

	/**
	 * 稟議階層のテーブルから、最大の更新日付を取得します。<br>
	 *
	 * @param con {@link Connection}
	 * @param generationId 世代
	 * @return 稟議階層テーブルから、最大の更新日付
	 * @throws SanctionException 稟議関連例外
	 */
	public String[] getMaxUpdDate(Connection con, int generationId) throws SanctionException {
		// Index 0 always holds the level table's value and index 1 the group table's; callers
		// depend on this fixed order.
		String[] dates = new String[2];
		dates[0] = SanctionDAO.getMaxUpdDate(con, "TBL_SAC_LEVEL", generationId);
		dates[1] = SanctionDAO.getMaxUpdDate(con, "TBL_SAC_LEVEL_GROUP", generationId);
		return dates;
	}

	/**
	 * 稟議階層のテーブルから、最大の更新日付とアカウントを取得します。<br>
	 *
	 * @param con {@link Connection}
	 * @param generationId 世代
	 * @return 稟議階層テーブルから、最大の更新日付とアカウント
	 * @throws SanctionException 稟議関連例外
	 */
	public String[] getMaxUpdDateAndAccountId(Connection con, int generationId) throws SanctionException {
		// Same fixed order as getMaxUpdDate: level table first, group table second.
		String[] dateAndAccountId = new String[2];
		dateAndAccountId[0] = SanctionDAO.getMaxUpdDateAndAccount(con, "TBL_SAC_LEVEL", generationId);
		dateAndAccountId[1] = SanctionDAO.getMaxUpdDateAndAccount(con, "TBL_SAC_LEVEL_GROUP", generationId);
		return dateAndAccountId;
	}

	/**
	 * 世代の間の差分のレベルIDの一覧を取得します。<br>
	 *
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param fromGenId 世代1
	 * @param toGenId 世代2
	 * @return 差分があるレベルIDの一覧
	 * @throws SanctionException 稟議関連例外
	 */
	public List<Long> getDiffLevelIds(DatabaseSessionQueryRunner q, int fromGenId, int toGenId) throws SanctionException {
		// Only the level table is compared, keyed on LEVEL_ID; differences in organisation rows
		// are not reported here.
		return SanctionDAO.getDiffIds(q, "TBL_SAC_LEVEL", "LEVEL_ID", fromGenId, toGenId);
	}

	/**
	 * アクティブ世代のデータから、稟議の階層構造を取得します。<br>
	 *
	 * @return アクティブ世代から取得した稟議の階層構造のデータ
	 * @throws SanctionException 稟議関連例外
	 */
	public SanctionHierarchy getActiveSanctionHierarchy() throws SanctionException {
		log.trace("getting active generation id");
		// The generation comes from the account generation manager at call time, so two calls can
		// read different generations if the active one changes in between.
		int generationid = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
		log.trace("active generation id is " + generationid);
		return getSanctionHierarchy(generationid);
	}

	/**
	 * 稟議の階層構造を取得します。<br>
	 *
	 * @param generationId 世代
	 * @return 稟議の階層構造
	 * @throws SanctionException 稟議関連例外
	 */
	public SanctionHierarchy getSanctionHierarchy(int generationId) throws SanctionException {
		// Builds a new query runner for each call instead of taking one from the caller.
		return getSanctionHierarchy(new DatabaseSessionQueryRunner(), generationId);
	}

	/**
	 * レベル名を取得します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param levelId レベルID
	 * @param generationId 世代
	 * @return レベル名
	 * @throws SanctionException 稟議関連例外
	 */
	public String getSanctionLevelName(DatabaseSessionQueryRunner q, long levelId, int generationId) throws SanctionException {
		// Stays null only until the query succeeds; a missing or deleted level leaves rows empty,
		// so rows.get(0) fails with an unchecked exception, not a SanctionException.
		String levelName = null;
		StringBuilder sql = new StringBuilder();
		log.trace("getting level name by generation is " + generationId + " level is " + levelId);
		sql.append("SELECT ");
		sql.append("LEVEL_TITLE ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL");
		sql.append(" WHERE ");
		sql.append("LEVEL_ID=? AND ");
		sql.append("DEL_FLAG=0 AND ");	
		sql.append("GENERATION_ID=? ");
		try {
			List<?> rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{levelId, generationId});
			// Only the first row is read; the level and generation filters are expected to match
			// at most one live row.
			Object[] fields = (Object[]) rows.get(0);
			levelName = fields[0].toString();
			log.trace("getting level name by generation is " + generationId + " level is " + levelId + "sucess!");
		} catch (SQLException e) {
			log.error("failed to get Level name by level is " + levelId + " generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
		return levelName;
	}
	
	/**
	 * レベル名を取得します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param levelIds レベルIDリスト
	 * @param generationId 世代
	 * @return レベル名
	 * @throws SanctionException 稟議関連例外
	 */
	public String[] getSanctionLevelNames(DatabaseSessionQueryRunner q, List<Long> levelIds, int generationId) throws SanctionException {
		StringBuilder sql = new StringBuilder();
		log.trace("getting level name by generation is " + generationId);
		sql.append("SELECT ");
		sql.append("LEVEL_TITLE ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL");
		sql.append(" WHERE ");
		// A null list adds no LEVEL_ID filter, so every live level of the generation is returned;
		// the fragment from WhereinClipper carries the ids inside the SQL text.
		if(levelIds!=null){
			sql.append(WhereinClipper.singleton.makeSQL(levelIds, "LEVEL_ID"));
			sql.append(" AND ");
		}
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GENERATION_ID=? ");
		try {
			// Only the generation is bound as a parameter, because the level ids are already part
			// of the SQL text.
			List<?> rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{generationId});
			// The array has one slot per returned row, so deleted or unknown ids make it shorter
			// than levelIds; with no ORDER BY, its order need not follow levelIds.
			String[] levelNames = new String[rows.size()];
			for(int i=0;i<rows.size();i++){
				Object[] fields = (Object[]) rows.get(i);
				levelNames[i] = fields[0].toString();
			}
			log.trace("getting level name by generation is " + generationId + "sucess!");
			return levelNames;	
		} catch (SQLException e) {
			log.error("failed to get Level name by  generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
	}

	/**
	 * 稟議レベルのデータが存在するかをチェックします。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param generationId 世代
	 * @return 稟議レベルが1件以上存在する場合true
	 * @throws SanctionException 稟議処理時の例外
	 */
	public boolean hasLevels(DatabaseSessionQueryRunner q, int generationId) throws SanctionException {
		StringBuilder sql = new StringBuilder();
		String sLog = "getting the sum of sanction level list by generationid is " + generationId;
		log.trace(sLog);
		sql.append("SELECT ");
		sql.append("COUNT(*) ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL");
		sql.append(" WHERE ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("DEL_FLAG=0 ");
		try {
			List<?> rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{generationId});
			log.trace(sLog  + " sucess!");
			
			// COUNT(*) always yields one row, even when no level matches, so the first row can be
			// read without a size check.
			Object[] fields = (Object[]) rows.get(0);
			
			// The count is converted to Long before comparing; zero gives false and any positive
			// count gives true.
			if(LongSet.convertToLong(fields[0])<=0){
				return false;
			}else{
				return true;
			}
			
		} catch (SQLException e) {
			log.error("failed to load Sanction Level list by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
	}

	/**
	 * 稟議レベルに対応するgidを取得します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param levelId レベルID
	 * @param generationId 世代
	 * @return 稟議レベルのgid（存在しない場合null）
	 * @throws SanctionException 稟議処理時の例外
	 */
	public String getGidInSanctionLevel(DatabaseSessionQueryRunner q, long levelId, int generationId) throws SanctionException {
		StringBuilder sql = new StringBuilder();
		String sLog = "getting gid in sanction level by generationid is " + generationId;
		String gid = null;
		log.trace(sLog);
		sql.append("SELECT ");
		sql.append("GID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL");
		sql.append(" WHERE ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("LEVEL_ID=? AND ");
		sql.append("DEL_FLAG=0 ");
		try {
			List<?> rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{generationId, levelId});
			// No matching row leaves gid null, which is the documented "not found" result; with
			// several rows only the first is used.
			if (rows == null || rows.size() == 0) {
				log.trace("there is not gid in sanction level by generation is " + generationId);
			} else {
				log.trace(sLog  + " sucess!");
				Object[] fields = (Object[]) rows.get(0);
				gid = fields[0].toString();
			}
		} catch (SQLException e) {
			log.error("failed to load gid in Sanction Level by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
		return gid;
	}



	/**
	 * 稟議レベルのデータを取得します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param generationId 世代
	 * @return 稟議レベルのデータ（SanctionLevel）のList
	 * @throws SanctionException 稟議処理時の例外
	 */
	public List<SanctionLevel> getSanctionLevelList(DatabaseSessionQueryRunner q, int generationId) throws SanctionException {
		// Stays null when the generation has no live levels, so callers must check for null
		// (overWriteLevel does) instead of expecting an empty list.
		List<SanctionLevel> levels = null;
		StringBuilder sql = new StringBuilder();
		String sLog = "getting sanction level list by generationid is " + generationId;
		log.trace(sLog);
		sql.append("SELECT ");
		sql.append("LEVEL_ID, ");
		sql.append("LEVEL_SORT, ");
		sql.append("LEVEL_TITLE, ");
		sql.append("TYPE, ");
		sql.append("GID,");
		sql.append("GENERATION_ID,");
		sql.append("UPD_ACCOUNT ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL");
		sql.append(" WHERE ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("DEL_FLAG=0 ");
		// The level with the highest LEVEL_SORT comes first in the list.
		sql.append("ORDER BY LEVEL_SORT DESC ");	
		try {
			List<?> rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{generationId});
			if (rows == null || rows.size() == 0) {
				log.trace("there is not sanction level by generation is " + generationId);
			} else {
				levels = new ArrayList<SanctionLevel>();
				SanctionLevel level = null;
				for(Object obj:rows){
					Object[] fields = (Object[]) obj;	
					level = makeSanctionLevelFromFields(fields);
					levels.add(level);
				}
				log.trace(sLog  + " sucess!");
			}
		} catch (SQLException e) {
			log.error("failed to load Sanction Level list by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
		return levels;
	}


	/**
	 * 稟議経路で利用されている稟議レベルを全部取得します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param routeIds ルートID
	 * @param generationId 世代
	 * @return 稟議レベルのデータ（SanctionLevel）のList
	 * @throws SanctionException 稟議処理時の例外
	 */
	public List<SanctionLevel> getDistinctLevels(DatabaseSessionQueryRunner q, List<Long> routeIds, int generationId) throws SanctionException {
		// Starts as an empty list, so unlike getSanctionLevelList this method returns an empty
		// list, never null, when nothing matches.
		List<?> rows = null;
		String sLog = "getting sanction level by generation is " + generationId;
		List<SanctionLevel> levels = new ArrayList<SanctionLevel>();
		StringBuffer sql = new StringBuffer();
		log.trace(sLog);
		sql.append("SELECT ");
		sql.append("LEVEL_ID, ");
		sql.append("LEVEL_SORT, ");
		sql.append("LEVEL_TITLE, ");
		sql.append("TYPE, ");
		sql.append("GID,");
		sql.append("GENERATION_ID,");
		sql.append("UPD_ACCOUNT ");	
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL");
		sql.append(" WHERE ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GENERATION_ID=? AND ");
		// The subquery keeps only levels that a live route-level row of the same generation uses,
		// excluding rows whose CONFIRM_TYPE equals the bound -1.
		sql.append("LEVEL_ID IN (");
		sql.append("SELECT ");
		sql.append("DISTINCT LEVEL_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE_LEVEL");
		sql.append(" WHERE ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("CONFIRM_TYPE<>? AND ");
		sql.append("DEL_FLAG=0 ");
		// A null routeIds list leaves out the ROUTE_ID filter, so levels used by any route in the
		// generation are returned.
		if(routeIds!=null){
			sql.append("AND ");
			sql.append(WhereinClipper.singleton.makeSQL(routeIds, "ROUTE_ID"));
		}
		sql.append(") ");
		sql.append("ORDER BY LEVEL_SORT DESC");
		
		try {
			rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{generationId,generationId,-1});
			if (rows == null || rows.size() == 0) {
				log.warn("there is not sanction level  by generation " + generationId);
			} else {
				log.trace(sLog  + " sucess!");
				for (Object obj : rows) {
					Object[] fields = (Object[]) obj;
					levels .add(makeSanctionLevelFromFields(fields));
				}
			}
		} catch (SQLException e) {
			log.error("failed to load Sanction level by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
		return levels;
	}


	/**
	 * 稟議レベルはルールで使わるかどうかをチェックします。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param levelId 稟議レベルID
	 * @param generationId 世代
	 * @param objNames 使用しているルートのタイトルを追加するList
	 * @return 稟議レベルはルールで使わるかどうかのフラグ
	 * @throws SanctionException　稟議の階層処理時の例外
	 */
	public boolean isLevelUsedByRouteRole(DatabaseSessionQueryRunner q,
								   long levelId,
								   int generationId, 
								   List<String> objNames) throws SanctionException {
		// Finds titles of live routes A that have a live child route B, where B has a
		// branch-detail row whose PARAM1 is this level id and whose route C has a parent that is a
		// branch row of TYPE 2.
		List<?> rows = null;
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("ROUTE_TITLE ");
		//ルートデータを取得
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE A");
		sql.append(" WHERE ");
		sql.append("GENERATION_ID=? AND ");
		//削除フラグが０
		sql.append("DEL_FLAG=0 AND ");
		//親ルートが存在
		sql.append("EXISTS ");
		sql.append("(SELECT ");
		sql.append("PARENT_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE B");
		sql.append(" WHERE ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("A.ROUTE_ID=PARENT_ID AND ");
		//分岐ルートで使用されている
		sql.append("EXISTS ");
		sql.append("(SELECT ");
		sql.append("ROUTE_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE_BRANCH_DETAIL");
		sql.append(" WHERE ");
		// PARAM1 is compared with text, which is why the level id is bound with String.valueOf
		// below.
		sql.append("PARAM1=? AND ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("B.ROUTE_ID=ROUTE_ID AND ");
		//分岐ルート取得
		sql.append("EXISTS ");
		sql.append("(SELECT ");
		sql.append("ROUTE_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE C");
		sql.append(" WHERE ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("DEL_FLAG=0 AND ");
		
		sql.append("TBL_SAC_ROUTE_BRANCH_DETAIL");
		sql.append(".ROUTE_ID=ROUTE_ID AND ");
		//分岐ルートで分岐条件で分岐の場合
		sql.append("EXISTS ");
		sql.append("(SELECT ");
		sql.append("ROUTE_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE_BRANCH");
		sql.append(" WHERE ");
		sql.append("TYPE=? AND ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("DEL_FLAG = 0 AND ");
		// Inside the innermost EXISTS, the unqualified ROUTE_ID belongs to TBL_SAC_ROUTE_BRANCH,
		// so C.PARENT_ID is matched against a branch row's id.
		sql.append("C.PARENT_ID=ROUTE_ID))))");

		try {
			// Seven bindings in placeholder order: generation for A and for B, the level id text
			// for PARAM1, generation for the detail and for C, 2 for the branch TYPE, and
			// generation for the branch.
			rows = (List<?>)q.query(sql.toString(),
					   			    new ArrayListHandler(),
					   			    new Object[]{generationId,generationId,
					   			    			 String.valueOf(levelId),
					   			    			 generationId,generationId,2,
					   			    			 generationId});
			// Titles are appended to the caller's list without clearing it, so passing the same
			// list to isLevelUsedByConfirm gathers the titles of both checks.
			for(Object obj :rows){
				Object[] o = (Object[]) obj;	
				objNames.add(o[0].toString());
			}
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}
		// The result is true as soon as at least one route title was found.
		if(rows==null || rows.size()==0 ){
			return false;
		}else{
			return true;
		}
		
	}

	/**
	 * 稟議レベルは稟議経路の決裁者の所に割り当てられるどうかをチェックします。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param levelId 稟議レベルID
	 * @param generationId 世代
	 * @param objNames 使用しているルートのタイトルを追加するList
	 * @return 稟議レベルがルートの決裁に使用されているかチェック結果
	 * @throws SanctionException　稟議処理時の例外
	 */
	public boolean isLevelUsedByConfirm(DatabaseSessionQueryRunner q,
			   long levelId,
			   int generationId, 
			   List<String> objNames) throws SanctionException {
		// Finds titles of live routes in the generation that have a live route-level row pointing
		// at this level.
		List<?> rows = null;
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("ROUTE_TITLE ");
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE");
		sql.append(" WHERE ");
		//ルートの世代
		sql.append("GENERATION_ID = ? AND ");
		//ルートフラグ
		sql.append("DEL_FLAG = 0 AND ");
		sql.append("EXISTS( ");
		sql.append("SELECT ");
		sql.append("ROUTE_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_ROUTE_LEVEL");
		sql.append(" WHERE ");
		//レベル条件
		sql.append("LEVEL_ID = ?  AND ");
		sql.append("GENERATION_ID = ? AND ");
		sql.append("TBL_SAC_ROUTE");
		sql.append(".ROUTE_ID=ROUTE_ID AND ");
		//レベルフラグ
		sql.append("DEL_FLAG = 0) ");
		try {
			rows = (List<?>)q.query(sql.toString(),
			 				new ArrayListHandler(),
						 			new Object[]{generationId, levelId, generationId});
			// Appends to the caller's list without clearing it, as isLevelUsedByRouteRole does.
			for(Object obj :rows){
				Object[] o = (Object[]) obj;	
				objNames.add(o[0].toString());
			}
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}
		// True when at least one route uses the level.
		if(rows==null || rows.size()==0 ){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * 稟議の階層構造を保存します。<br>
	 *
	 * @param db {@link DatabaseSession}
	 * @param generationId 世代
	 * @param loadType ロードの方法
	 * @param h {@link SanctionHierarchy}
	 * @return 保存した場合0、保存対象がない場合1
	 * @throws SanctionException 稟議関連例外
	 */
	public int save(DatabaseSession db, int generationId, int loadType, SanctionHierarchy h) throws SanctionException {
		// Both lists are read up front; when both are null or empty the method returns 1 without
		// opening a transaction or touching any lock.
		List<SanctionLevel> levels = h.getSanctionLevels();
		List<SanctionOrg> orgs = h.getSanctionOrgs();
		log.trace("save sanction hierarch.");
		// Auto-commit off means a caller already runs a transaction, so this method then neither
		// begins, commits nor rolls back and leaves those steps to that caller.
		boolean hasParentTransaction = !db.getAutoCommit();
		Map<Long, Long> levelIdMap = null;
		ReadWriteLock[] locks = new ReadWriteLock[2];
		int result = 0;
		if ((levels == null || levels.size() == 0) 
				&& (orgs == null || orgs.size() == 0)) {
			log.trace("no sanction hierarch data can be saved.");
			result = 1;
		} else {
			if (!hasParentTransaction) {
				db.beginTransaction();
			}
			String[] hierarchyTables = new String[2];
			hierarchyTables[0] = "TBL_SAC_LEVEL";
			hierarchyTables[1] = "TBL_SAC_LEVEL_GROUP";
			// Locks are looked up by table name; the finally block below calls unlock on each
			// non-null one whether saving succeeds or throws.
			locks[0] = Application.getHibikiApplication().getLockManager().getLock(hierarchyTables[0]);
			locks[1] = Application.getHibikiApplication().getLockManager().getLock(hierarchyTables[1]);
			try {
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
				//ロード方法が1の場合、レベル階層関係情報を削除して新規保存
				if (loadType == 1) {
					// Only the organisation table is cleared for load type 1; level rows are still
					// applied one by one according to their update flags.
					SanctionDAO.overWrite(q, "TBL_SAC_LEVEL_GROUP", generationId);
				}
				// Levels must be saved first: saveOrgs needs the map from temporary negative level
				// ids to the ids drawn for new levels.
				levelIdMap = saveLevels(q, generationId, levels);
				saveOrgs(q, generationId, orgs, levelIdMap);
				result = 0;
				log.trace("save sanction hierarch sucess!");
				if (!hasParentTransaction) {
					db.commit();
				}
			} catch (SanctionException e) {
				// Rollback happens only when this method began the transaction; inside a caller's
				// transaction the exception is just logged and rethrown.
				if (!hasParentTransaction) {
					db.rollback();
				}
				log.error("failed to save sanction hierarch ", e);
				throw e;
			} finally {
				for (ReadWriteLock l : locks) {
					if (l != null) {
						try {
							l.unlock();
						} catch (InterruptedException e) {
							throw new SanctionException(-1, e);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 稟議の階層構造の稟議レベルを保存します。<br>
	 *
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param generationId 世代
	 * @param levels 稟議レベルのList
	 * @return 元のレベルIDと新規採番したレベルIDのMap
	 * @throws SanctionException 稟議関連例外
	 */
	private Map<Long, Long> saveLevels(DatabaseSessionQueryRunner q, int generationId, List<SanctionLevel> levels) throws SanctionException {
		//レベルIDと保存対象ID（新規追加の場合、新しく採番するので)mapを用意
		Map<Long, Long> levelIdMap = new HashMap<Long, Long>();
		// Each level is stamped with the target generation before its flag is handled, so inserts
		// and updates write to that generation.
		for (SanctionLevel l : levels) {
			l.setGenerationId(generationId);
			switch (l.getUpdateFlg()) {
			case 1:
				// The map key is read before insertSanctionLevel swaps in a new id, so it holds
				// the incoming temporary id; for example level -3 that draws 57 adds the entry -3
				// to 57.
				levelIdMap.put(l.getLevelId(), insertSanctionLevel(q, l));
				break;
			case 2:
				// Deletion is by level id and generation only; organisation rows that point at the
				// level are not touched here.
				deleteLevel(q, l.getLevelId(), generationId);
				break;
			case 3:
				updateSanctionLevel(q, l);
				break;
			// Flag 0 marks an unchanged item, and any other value is skipped in the same way.
			case 0:
				break;
			default:
				break;
			}
		}
		return levelIdMap;
	}

	/**
	 * 稟議の階層構造の稟議組織を保存します。<br>
	 *
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param generationId 世代
	 * @param orgs 稟議組織のList
	 * @param levelIdMap レベルIDと保存対象ID（新規追加の場合、新しく採番するので)map
	 * @return レベルIDと新規採番した稟議組織IDのMap
	 * @throws SanctionException 稟議関連例外
	 */
	private Map<Long, Long> saveOrgs(DatabaseSessionQueryRunner q, int generationId, List<SanctionOrg> orgs,
			Map<Long, Long> levelIdMap) throws SanctionException {
		Map<Long, Long> orgIdMap = new HashMap<Long, Long>();
		for (SanctionOrg org : orgs) {
			// Organisations are stamped with the target generation before being written, as levels
			// are in saveLevels.
			org.setGenerationId(generationId);
			//レベルIDが負の場合
			if(org.getLevelId() < 0){
				//レベルの更新情報で、levelIdを設定
				org.setLevelId(levelIdMap.get(org.getLevelId()));
			}
			switch (org.getUpdateFlg()) {
			case 1:
				// The returned map is keyed by level id, so several new organisations on one level
				// leave only the last organisation id for that level.
				orgIdMap.put(org.getLevelId(), insertSanctionOrg(q, org));
				break;
			case 2:
				// Deletion is keyed by the organisation's account id (GID) and generation, not by
				// the organisation row id.
				deleteOrg(q, org.getAccount().getId(), generationId);
				break;
			case 3:
				updateSanctionOrg(q, org);
				break;
			case 0:
				break;
			default:
				break;
			}
		}
		return orgIdMap;
	}

	/**
	 * 稟議の階層構造の稟議組織のデータを取得します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param generationId 世代
	 * @return 稟議の階層に定義されている稟議組織のデータSanctionOrg）のList
	 * @throws SanctionException 稟議処理時の例外
	 */
	private List<SanctionOrg> getSanctionOrgList(DatabaseSessionQueryRunner q, int generationId) throws SanctionException {
		// Returns null, not an empty list, when the generation has no live organisation rows;
		// overWriteOrg checks for this.
		List<SanctionOrg> orgs = null;
		StringBuilder sql = new StringBuilder();
		String sLog = "getting sanction org list by generationid is " + generationId;
		log.trace(sLog);
		sql.append("SELECT ");
		sql.append("LEVEL_GROUP_ID, ");
		sql.append("GID, ");
		sql.append("LEVEL_ID, ");
		sql.append("PARENT_ID, ");
		sql.append("GENERATION_ID,");
		sql.append("UPD_ACCOUNT ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL_GROUP");
		sql.append(" WHERE ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GENERATION_ID=? ");
		try {
			List<?> rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{generationId});
			if (rows == null || rows.size() == 0) {
				log.trace("there is not sanction org by generation is " + generationId);
			} else {
				orgs = new ArrayList<SanctionOrg>();
				SanctionOrg org = null;
				for(Object obj:rows){
					Object[] fields = (Object[]) obj;	
					org = makeSanctionOrgFromFields(fields);
					orgs.add(org);
				}
				log.trace(sLog  + " sucess!");
			}
		} catch (SQLException e) {
			log.error("failed to load Sanction org by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
		return orgs;
	}

	/**
	 * 稟議の階層構造のデータを取得します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param generationId 世代
	 * @return 取得した稟議の階層構造の情報
	 * @throws SanctionException 稟議処理時の例外
	 */
	private SanctionHierarchy getSanctionHierarchy(DatabaseSessionQueryRunner q, int generationId) throws SanctionException {
		// Starts as an empty hierarchy so that a generation with no levels still returns an
		// object; the generation id is set on it in every successful path.
		SanctionHierarchy result = new SanctionHierarchy();
		StringBuilder sql = new StringBuilder();
		String sLog = "getting sanction hierarchy by generationid is " + generationId;
		log.trace(sLog);
		sql.append("SELECT ");
		sql.append("TBL_SAC_LEVEL.LEVEL_ID,");
		sql.append("TBL_SAC_LEVEL.LEVEL_SORT,");
		sql.append("TBL_SAC_LEVEL.LEVEL_TITLE,");
		sql.append("TBL_SAC_LEVEL.TYPE,");
		sql.append("TBL_SAC_LEVEL.GID,");
		sql.append("TBL_SAC_LEVEL_GROUP.GID,");
		sql.append("TBL_SAC_LEVEL_GROUP.PARENT_ID ");
		// The left join yields one row for each organisation of a level, and a single row with
		// null group columns for a level without organisations; the first placeholder is the
		// join's generation.
		sql.append("FROM TBL_SAC_LEVEL left join TBL_SAC_LEVEL_GROUP on TBL_SAC_LEVEL.LEVEL_ID =  TBL_SAC_LEVEL_GROUP.LEVEL_ID and TBL_SAC_LEVEL_GROUP.GENERATION_ID = ? and TBL_SAC_LEVEL_GROUP.DEL_FLAG = 0");
		sql.append(" WHERE ");		
		sql.append("TBL_SAC_LEVEL.DEL_FLAG = 0 AND ");		
		sql.append("TBL_SAC_LEVEL.GENERATION_ID = ?  ");
		// Ordering by LEVEL_SORT keeps one level's rows adjacent when sort values differ between
		// levels, which the level detection in makeSanctionHierarchyFromFields relies on.
		sql.append("ORDER BY TBL_SAC_LEVEL.LEVEL_SORT ASC , TBL_SAC_LEVEL_GROUP.PARENT_ID ASC");
		try {
			List<?> rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{generationId, generationId});
			if (rows == null || rows.size() == 0) {
				log.trace("there is not sanction hierarchy by generation is " + generationId);
			} else {
				result = makeSanctionHierarchyFromFields(rows, generationId);
				log.trace(sLog  + " sucess!");
			}
		} catch (SQLException e) {
			log.error("failed to load sanction hierarchy by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		} catch (SanctionException e) {
			throw e;
		}
		result.setGenerationId(generationId);
		return result;
	}

	/**
	 * 稟議組織に組織の上位組織IDを取得する<br>
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param gid ユーザーID
	 * @param generationId 世代
	 * @return gid上位組織ID
	 * @throws SanctionException 稟議関連例外
	 */
	public int getGroupParentId(DatabaseSessionQueryRunner q,int gid, int generationId) throws SanctionException {
		// Stays 0 when no row matches, so a missing GID reads the same as a root organisation.
		int parentId = 0;
		List<?> rows = null;
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("PARENT_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL_GROUP");
		sql.append(" WHERE ");		
		sql.append("GID = ? AND ");
		sql.append("GENERATION_ID = ? AND ");	
		sql.append("DEL_FLAG = 0  ");
		try {
			rows = (List<?>) q.query(sql.toString(),
							new ArrayListHandler(),
							new Object[]{gid, generationId});
		
			if (rows == null || rows.size() == 0) {
				log.warn("there is not sanction level  by generation " + generationId);
			} else {		
				// Only the first matching row is used, and the stored value is narrowed to int.
				Object[] fields = (Object[]) rows.get(0);
				parentId = LongSet.convertToLong(fields[0]).intValue();
			}
		} catch (SQLException e) {
			log.error("failed to load Sanction level by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
		return parentId;
	
	}
	
	/**
	 * gidが加わった稟議レベルのデータを取得します。<br>
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param gid 組織ID
	 * @param generationId 世代
	 * @return 稟議レベルのデータ（SanctionLevel）のList
	 * @throws SanctionException 稟議処理時の例外
	 */
	public List<SanctionLevel> getLevelsByGid(DatabaseSessionQueryRunner q,int gid, int generationId) throws SanctionException {
		// Type 0 levels that gid belongs to through group rows come first, ordered by sort. Type 1
		// levels are appended after them, unsorted, when one of the numbers in their GID column
		// text equals gid.
		List<SanctionLevel> levels = new ArrayList<SanctionLevel>();
		List<?> rows = null;
		StringBuffer sql = new StringBuffer();
		//組織加わったレベルを取得
		sql.append("SELECT ");
		sql.append("TBL_SAC_LEVEL.LEVEL_ID,");
		sql.append("TBL_SAC_LEVEL.LEVEL_SORT,");
		sql.append("TBL_SAC_LEVEL.LEVEL_TITLE,");
		sql.append("TBL_SAC_LEVEL.TYPE, ");
		sql.append("TBL_SAC_LEVEL.GID,");
		sql.append("TBL_SAC_LEVEL.GENERATION_ID,");
		sql.append("TBL_SAC_LEVEL.UPD_ACCOUNT ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL,TBL_SAC_LEVEL_GROUP ");
		sql.append("WHERE ");
		// The first query returns type 0 levels linked to gid through an organisation row, in
		// ascending LEVEL_SORT, unlike the descending order used elsewhere.
		sql.append("TBL_SAC_LEVEL.LEVEL_ID =  TBL_SAC_LEVEL_GROUP.LEVEL_ID AND "); 
		sql.append("TBL_SAC_LEVEL.TYPE = 0 AND "); 
		sql.append("TBL_SAC_LEVEL.GENERATION_ID = ? AND ");
		sql.append("TBL_SAC_LEVEL.DEL_FLAG = 0 AND ");
		sql.append("TBL_SAC_LEVEL_GROUP.GENERATION_ID = ? AND ");
		sql.append("TBL_SAC_LEVEL_GROUP.DEL_FLAG = 0 AND ");
		sql.append("TBL_SAC_LEVEL_GROUP.GID = ? ");
		sql.append("ORDER BY TBL_SAC_LEVEL.LEVEL_SORT ");
		
		try {
			rows = (List<?>) q.query(sql.toString(),
						new ArrayListHandler(),
						new Object[]{generationId,generationId,gid});
	
			if (rows == null || rows.size() == 0) {
				log.trace("there is not sanction level  by generation " + generationId);
			} else {
				for(Object obj:rows){
					Object[] fields = (Object[]) obj;	
					levels.add(makeSanctionLevelFromFields(fields));
				}
			}
		} catch (SQLException e) {
			log.error("failed to load Sanction level by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
		
		//固定のレベルを取得
		sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("LEVEL_ID,");
		sql.append("LEVEL_SORT,");
		sql.append("LEVEL_TITLE,");
		sql.append("TYPE,");
		sql.append("GID,");
		sql.append("GENERATION_ID,");
		sql.append("UPD_ACCOUNT ");
		sql.append("FROM ");
		sql.append("TBL_SAC_LEVEL ");
		sql.append("WHERE ");
		sql.append("TYPE = 1 AND ");
		sql.append("GENERATION_ID = ? AND ");
		sql.append("DEL_FLAG = 0  ");
		
		try {
			// The second query reads every live type 1 level of the generation; gid is matched
			// against each level's GID text in Java below.
			rows = (List<?>) q.query(sql.toString(),
						new ArrayListHandler(),
						new Object[]{generationId});
			if (rows == null || rows.size() == 0) {
				log.trace("there is not sanction level  by generation " + generationId);
			} else {
				
				for(Object obj:rows){
					Object[] fields = (Object[]) obj;	
					// The GID text is split on runs of non-digits and compared as whole numbers;
					// "12,345" gives "12" and "345", so gid 345 matches but gid 34 does not.
					if(fields[4].toString()!=null && Arrays.asList(fields[4].toString().split("\\D+")).contains(Integer.toString(gid))){
						levels.add(makeSanctionLevelFromFields(fields));
					}
				}
			}
		} catch (SQLException e) {
			log.error("failed to load Sanction level by generation is " + generationId ,e);
			throw new SanctionException(-1, e);
		}
		
		return levels;
	
	}



	/**
	 * 取得しデータから稟議の階層構造を構築します。<br>
	 * 
	 * @param rows 取得しデータ
	 * @param generationId 世代
	 * @return 取得データから構築した稟議の階層構造
	 * @throws SanctionException 稟議処理時の例外
	 */
	private SanctionHierarchy makeSanctionHierarchyFromFields(List rows, int generationId) throws SanctionException {
		// Expects the seven columns of getSanctionHierarchy's join in order: level id, sort,
		// title, type, level GID, organisation GID, parent id; the generation is not in the row
		// and is passed separately.
		SanctionHierarchy sh = new SanctionHierarchy();
		SanctionLevel level = null;
		SanctionOrg org = null;
		List<SanctionLevel> levels = new ArrayList<SanctionLevel>();
		List<SanctionOrg> orgs = null;
		Object[] fields;
		Map<Integer, List<SanctionOrg>> map = new HashMap<Integer, List<SanctionOrg>>();
		// レベルID
		long curid = -1;

		// A new SanctionLevel starts whenever the level id differs from the previous row's; curid
		// begins at -1, so the first row always starts one.
		for (Object tmp : rows) {
			fields = (Object[]) tmp;
			//取得した１データは新しいレベル
			//さらに、同じレベルの複数の稟議組織は、別々のデータとして表示されるためレベルの設定部分
			if (curid != LongSet.convertToLong(fields[0])) {
				level = new SanctionLevel();
				level.setLevelId(LongSet.convertToLong(fields[0]));
				level.setSort(LongSet.convertToLong(fields[1]).intValue());
				level.setLevelTitle(fields[2].toString());
				level.setType(LongSet.convertToLong(fields[3]).intValue());
				// For type 1 the level's own GID text becomes the specific account, and such
				// levels never get organisation children below.
				if (level.getType() == 1) {
					level.setSpecAccount(fields[4].toString());
				}
				level.setUpdateFlg(0);
				// 世代IDの設定
				level.setGenerationId(generationId);
				curid = LongSet.convertToLong(fields[0]);
				
				levels.add(level);
			}

			// 稟議組織領域に値があり、且つ、タイプが1以外の場合
			if (fields[5] != null && LongSet.convertToLong(fields[3]).intValue() != 1) {

				org = new SanctionOrg();

				org.setLevelId(LongSet.convertToLong(fields[0]));
				// 取得した組織IDから、稟議組織データに対応のインスユーの組織を設定
				try {
					// The account is resolved through the account manager of the same generation;
					// any failure is rethrown as code -4 and stops the build.
					Account account = Sanction.getAccountManager(generationId).getAccountInstance(LongSet.convertToLong(fields[5]).intValue());
					org.setAccount(account);
				} catch (Exception e) {
					log.error("get insuite account error!", e);
					throw new SanctionException(-4, e);
				}
				// 親組織ID：NULLの場合、0
				if (fields[6] == null) {
					// A null parent id is stored as 0, which places the organisation among the
					// roots.
					org.setParentId(0);
				} else {
					org.setParentId(LongSet.convertToLong(fields[6]).intValue());
				}
				// 世代IDの設定
				org.setGenerationId(generationId);
				// 親組織IDごとの組織情報のMap
				orgs = map.get(org.getParentId());
				if (orgs == null) {
					orgs = new ArrayList<SanctionOrg>();
					orgs.add(org);
					map.put(org.getParentId(), orgs);
				} else {
					orgs.add(org);
				}
			}
		}

		// Only organisations reachable from parent 0 end up in the result; one whose parent id
		// matches no listed account id is not attached to the tree.
		orgs = map.get(0);
		
		if(orgs != null){
			// ソート
			Collections.sort(orgs);
			// 上位とその下の組織情報のマージ
			mergeSanctionOrg(orgs, map);
		}else{
			// No roots gives an empty list rather than null, so callers can always iterate the
			// organisations.
			orgs = new ArrayList<SanctionOrg>();
		}
		sh.setSanctionLevels(levels);
		sh.setSanctionOrgs(orgs);
		return sh;
	}

	/**
	 * 稟議の階層の組織とその上位組織情報をマージします。<br>
	 * 
	 * @param orgs 稟議の階層の組織
	 * @param map 全体の稟議の階層に定義されている組織
	 */
	private void mergeSanctionOrg(List<SanctionOrg> orgs, Map<Integer, List<SanctionOrg>> map) {
		List<SanctionOrg> list = null;
		for (SanctionOrg o : orgs) {
			// Children are found by using this organisation's account id as the parent key; each
			// child list is merged recursively first and then sorted by SanctionOrg's own
			// ordering.
			list = (List<SanctionOrg>) map.get(o.getAccount().getId());
			if (list != null) {
				mergeSanctionOrg(list, map);
				Collections.sort(list);
				o.setChildren(list);
			}
		}
	}

	/**
	 * 稟議レベルデータに保存します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param level 稟議レベルデータ
	 * @return 稟議レベルテーブルに新規に入れったデータのレベルID
	 * @throws SanctionException 稟議処理時の例外
	 */
	private long insertSanctionLevel(DatabaseSessionQueryRunner q, SanctionLevel level) throws SanctionException {
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;
		String sLog = null;
		// Validation runs before any sequence number is drawn, so an invalid level uses no id.
		if (!level.isValid()) {
			SanctionException e = new SanctionException(-2);
			log.error("fail to insert sanction level by generation is " + level.getGenerationId() + " level is " + level.getLevelId() , e);
			throw e;
		}
		fields = makeFieldsFromSanctionLevel(level);
		sql.append("INSERT INTO ");
		sql.append("TBL_SAC_LEVEL");
		// The twelve positional placeholders must match the twelve-element array built for flags 1
		// and 4, in the table's column order.
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
		sLog = "insert sanction level " + fields[0].toString();
		log.trace(sLog);
		try {
			q.update(sql.toString(), fields);
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}
		log.trace("insert sanction level by level is " + fields[0].toString() + " sucess!");
		
		// Returns fields[1], the level id: the newly drawn one for flag 1, or the copied one for
		// flag 4.
		return LongSet.convertToLong(fields[1]);
	}

	/**
	 * 稟議レベルオブジェクトから、データベースに保存可能なフィールドJava Object配列に変換<br>
	 * 稟議レベルの更新処理種類に沿って、フィールドが異なります。<br>
	 * 新しい稟議レベルの場合、新規で各IDは採番し、保存用のフィールドを作成<br>
	 * 稟議レベル削除の場合、削除フラグを持つフィールドを作成<br>
	 * 稟議レベル更新の場合、更新内容を持ったフィールドを作成<br>
	 * 
	 * @param level 稟議レベル
	 * @return データベースに保存可能なフィールドJava Object配列
	 * @throws SanctionException 稟議処理時の例外
	 */
	private Object[] makeFieldsFromSanctionLevel(SanctionLevel level) throws SanctionException {
		Object[] fields = null;
		long levelId;
		long keyId;
		// 新規追加(1)またはコピー(4)の場合、キーIDを採番
		if (level.getUpdateFlg() == 1 || level.getUpdateFlg() == 4) {
			fields = new Object[12];
			try {
				if (level .getUpdateFlg() == 1) {
					levelId = Application.getHibikiApplication().getNextSequentialNumber("sac_level_no");
					level.setLevelId(levelId);
				}
				keyId = Application.getHibikiApplication().getNextSequentialNumber("sac_level_key_no");
				level.setKeyId(keyId);
			} catch (SQLException e) {
				throw new SanctionException(-1, e);
			}
		} else {
			// For the other flags a ten-element array is built.
			fields = new Object[10];
		}
		fields[0] = level.getKeyId();						//レベルキーID
		fields[1] = level.getLevelId();						//レベルID						
		fields[2] = level.getSort();						//レベルソート
		fields[3] = level.getLevelTitle();					//レベルタイトル
		fields[4] = level.getType();						//レベルタイプ
		if (level.getSpecAccount() == null) {
			fields[5] = null;								//アカウント（特定部門の場合)
		} else {
			fields[5] = level.getSpecAccount();							
		}
		fields[6] = level.getGenerationId();															//世代ID

		// 処理ユーザーの設定
		if (level.getUpdateFlg() == 4) {
			// A copy keeps the updater stored on the source row; every other flag records the
			// account of the current request.
			fields[7] = level.getUpdAccount();
		} else {
			Account upder = SessionValidator.getRequestAccount();
			fields[7] = upder.getId();
		}
		// 登録日時／更新日時の設定
		fields[8] = DateUtil.serializeDate();
		// 登録ユーザー／更新ユーザーの設定
		switch (level.getUpdateFlg()) {
		case 1:
		case 4:
		case 0:
			// For inserts and copies, positions 9 and 10 repeat the updater and timestamp of 7 and
			// 8, so registering and updating user and time start equal, and position 11 is set to
			// 0.
			fields[9] = fields[7];
			fields[10] = fields[8];
			fields[11] = 0;
			break;
		case 2:
			fields[9] = 1;
			break;
		case 3:
			fields[9] = 0;
			break;
		default:
			break;
		}
		return fields;
	}

	/** 稟議組織データに保存します。<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param org 稟議組織
	 * @return 稟議組織テーブルに新規に入れった稟議組織ID
	 * @throws SanctionException 稟議処理時の例外
	 */
	private long insertSanctionOrg(DatabaseSessionQueryRunner q, SanctionOrg org) throws SanctionException {
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;
		String sLog = null;
		// Validation happens before the organisation id is drawn, so an invalid organisation uses
		// no sequence number.
		if (!org.isValid()) {
			SanctionException e = new SanctionException(-2);
			log.error("fail to insert sanction org by generation is " + org.getGenerationId() + " org is " + org.getOrgId() , e);
			throw e;
		}
		fields = makeFieldsFromSanctionOrg(org);
		sql.append("INSERT INTO ");
		sql.append("TBL_SAC_LEVEL_GROUP");
		// Ten positional placeholders match the ten-element array that makeFieldsFromSanctionOrg
		// builds for flags 1 and 4.
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?)");
		sLog = "insert sanction org " + fields[0].toString();
		log.trace(sLog);
		try {
			q.update(sql.toString(), fields);
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}
		log.trace(sLog  + " sucess!");
		// Returns the organisation id just drawn; flag 4 copies also draw a new one, so copied
		// organisations never reuse their source id.
		return LongSet.convertToLong(fields[0]);
	}

	/**
	 * 組織データの更新 <br>
	 * 指定のGIDの組織の上位組織ID、レベルIDを世代を含んで更新する<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param org 更新された稟議組織
	 * @return 更新件数
	 * @throws SanctionException 稟議処理時の例外
	 */
	private int updateSanctionOrg(DatabaseSessionQueryRunner q, SanctionOrg org) throws SanctionException {
		String sLog = null;
		if (!org.isValid()) {
			SanctionException e = new SanctionException(-2);
			// Invalid organisations are rejected with code -2 before any SQL is built.
			log.error("fail to update sanction org by generation is " + org.getGenerationId() + " gid is " + org.getAccount().getId() , e);
			throw e;
		}
		int upd_cnt = 0;
		Map<String, Object> updObj = new HashMap<String, Object>();
		// Only LEVEL_ID and PARENT_ID change, matched by the account's GID within the
		// organisation's generation.
		updObj.put("LEVEL_ID", org.getLevelId());
		updObj.put("PARENT_ID", org.getParentId());
		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("GID", org.getAccount().getId());
		sLog = "update sanction org by generation is " + org.getGenerationId() + " gid is " + org.getAccount().getId();
		log.trace(sLog);
		upd_cnt = SanctionDAO.update(q, "TBL_SAC_LEVEL_GROUP", updObj, 
				keyObj, org.getGenerationId());
		// Zero updated rows only logs a warning; the count is returned and no exception is raised.
		if (upd_cnt == 0) {
			log.warn("could not find sanction org  by generation is " + org.getGenerationId() + " gid is " + org.getAccount().getId() + "for update");
		} else {
			log.trace(sLog + " sucess!");
		}

		return upd_cnt;
	}

	/**
	 * Deletes the organisation rows with this GID in the generation through SanctionDAO.delete;
	 * zero deleted rows only logs a warning.
	 */
	private int deleteOrg(DatabaseSessionQueryRunner q, int gId, int generationId) throws SanctionException {
		String sLog = null;
		int upd_cnt = 0;

		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("GID", gId);
		sLog = "delete sanction org by generation is " + generationId + " gid is " + gId;
		log.trace(sLog);

		upd_cnt = SanctionDAO.delete(q, "TBL_SAC_LEVEL_GROUP", keyObj, generationId);
		if (upd_cnt == 0) {
			log.warn("could not find sanction org by generation id" + generationId + "gid " + gId + " for update");
		} else {
			log.trace(sLog + " sucess!");
		}
		return upd_cnt;
	}

	/**
	 * 稟議組織オブジェクトから、データベースに保存可能なフィールドJava Object配列に変換<br>
	 * 稟議組織の更新処理種類に沿って、フィールドが異なります。<br>
	 * 新しい稟議組織の場合、新規で各IDは採番し、保存用のフィールドを作成<br>
	 * 稟議組織削除の場合、削除フラグを持つフィールドを作成<br>
	 * 稟議組織更新の場合、更新内容を持ったフィールドを作成<br>
	 * 
	 * @param org 稟議組織
	 * @return データベースに保存可能なフィールドJava Object配列
	 * @throws SanctionException 稟議関連例外
	 */
	private Object[] makeFieldsFromSanctionOrg(SanctionOrg org) throws SanctionException {
		Object[] fields = null;
		// 新規追加(1)またはコピー(4)の場合、稟議組織IDを採番
		if (org.getUpdateFlg() == 1 || org.getUpdateFlg() == 4) {
			fields = new Object[10];
			long orgID;
			try {
				orgID = Application.getHibikiApplication().getNextSequentialNumber("sac_level_group_no");
			} catch (SQLException e) {
				throw new SanctionException(-1, e);
			}

			org.setOrgId(orgID);
		} else {
			fields = new Object[8];
		}
		fields[0] = org.getOrgId();							//稟議組織キーID
		// The GID column takes the id of the organisation's account object.
		fields[1] = org.getAccount().getId();				//ユーザーID												
		fields[2] = org.getLevelId();						//レベルID
		fields[3] = org.getParentId();						//親組織 id			
		fields[4] = org.getGenerationId();					//世代ID
		// 処理ユーザーの設定
		if (org.getUpdateFlg() == 4) {
			// A copy keeps the source row's updater; other flags use the account of the current
			// request.
			fields[5] = org.getUpdAccount();
		} else {
			Account upder = SessionValidator.getRequestAccount();
			fields[5] = upder.getId();
		}
		// 登録日時／更新日時の設定
		fields[6] = DateUtil.serializeDate();
		// 登録ユーザー／更新ユーザーの設定
		switch (org.getUpdateFlg()) {
		case 1:
		case 4:
		case 0:
			// For inserts and copies, positions 7 and 8 repeat the updater and timestamp, and
			// position 9 is set to 0.
			fields[7] = fields[5];
			fields[8] = fields[6];
			fields[9] = 0;
			break;
		case 2:
			fields[7] = 1;
			break;
		case 3:
			fields[7] = 0;
			break;
		default:
			break;
		}
		return fields;
	}

	/**
	 * レベルデータの更新 <br>
	 * 以下のフィールドを指定のレベルIDより更新する <br>
	 * - タイトル <br>
	 * - ソート順 <br>
	 * - アカウント（特定の部門の場合） <br>
	 * - タイプ <br>
	 * 世代を含んで更新する<br>
	 * 
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param level 更新されるレベル
	 * @return 更新件数
	 * @throws SanctionException 稟議処理時の例外
	 */
	private int updateSanctionLevel(DatabaseSessionQueryRunner q, SanctionLevel level) throws SanctionException {
		String sLog = null;
		if (!level.isValid()) {
			SanctionException e = new SanctionException(-2);
			log.error("fail to update sanction level by generation is " + level.getGenerationId() + " level is " + level.getLevelId() , e);
			throw e;
		}

		int upd_cnt = 0;
		Map<String, Object> updObj = new HashMap<String, Object>();
		// Sort, title and type are always overwritten, keyed by LEVEL_ID within the level's
		// generation.
		updObj.put("LEVEL_SORT", level.getSort());
		updObj.put("LEVEL_TITLE", level.getLevelTitle());
		updObj.put("TYPE", level.getType());

		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("LEVEL_ID", level.getLevelId());

		// GID is always a key of the update map, set to null when the level has no specific
		// account.
		if (level.getSpecAccount() == null) {
			updObj.put("GID", null);
		} else {
			updObj.put("GID", level.getSpecAccount());
		}

		sLog = "update sanction level by generation is " + level.getGenerationId() + " level is " + level.getLevelId();
		log.trace(sLog);
		upd_cnt = SanctionDAO.update(q, "TBL_SAC_LEVEL", updObj, 
				keyObj, level.getGenerationId());
		// Zero matched rows only logs a warning, as in updateSanctionOrg.
		if (upd_cnt == 0) {
			log.warn("could not find sanction level   by generation id" + level.getGenerationId() + "keyid " + level.getLevelId() + " for update");
		} else {
			log.trace(sLog + " sucess!");
		}

		return upd_cnt;
	}

	/**
	 * Deletes by LEVEL_ID and generation through SanctionDAO.delete and returns the count; zero
	 * only logs a warning.
	 */
	private int deleteLevel(DatabaseSessionQueryRunner q, long levelId, int generationId) throws SanctionException {
		String sLog = null;
		int upd_cnt = 0;
		Map<String, Object> keyObj = new HashMap<String, Object>();
		sLog = "delete sanction level by generation is " + generationId + " level is " + levelId;
		log.trace(sLog);
		keyObj.put("LEVEL_ID", levelId);
		upd_cnt = SanctionDAO.delete(q, "TBL_SAC_LEVEL", keyObj, generationId);
		if (upd_cnt == 0) {
			log.warn("could not find sanction level by generation id" + generationId + "keyid " + levelId + "for update");
		} else {
			log.trace(sLog + " sucess!");
		}
		return upd_cnt;
	}

	/**
	 * データベースから読み込ませたデータから<br>
	 * "稟議階層"を構築するのに必要な"稟議レベル"のデータオブジェクトを組み立てます<br>
	 * 
	 * @param fields データベースから読み込ませたデータ
	 * @return 稟議階層の稟議レベル
	 * @throws SanctionException 稟議処理時の例外
	 */
	private SanctionLevel makeSanctionLevelFromFields(Object[] fields) throws SanctionException {
		// Expects the seven-column order LEVEL_ID, LEVEL_SORT, LEVEL_TITLE, TYPE, GID,
		// GENERATION_ID, UPD_ACCOUNT used by the level SELECTs in this class; the generation comes
		// from the row itself.
		SanctionLevel level = new SanctionLevel();
		level.setLevelId(LongSet.convertToLong(fields[0]));					//レベルID
		level.setSort(LongSet.convertToLong(fields[1]).intValue());			//レベルソート			
		level.setLevelTitle(fields[2].toString());							//レベルタイトル
		level.setType(LongSet.convertToLong(fields[3]).intValue());			//タイプ
		level.setGenerationId(LongSet.convertToLong(fields[5]).intValue());	//世代ID
		// Only type 1 levels read the GID text, as their specific account; other types leave it
		// unset.
		if (level.getType() == 1) {
			try {
				level.setSpecAccount(fields[4].toString());			//各ユーザーID
			} catch (Exception e) {
				log.error("get insuite account error!", e);
				throw new SanctionException(-4, e);
			}
		}
		level.setUpdAccount(LongSet.convertToLong(fields[6]));												//更新ユーザ
		// 稟議レベルの更新処理種類：続行
		level.setUpdateFlg(0);
		return level;
	}

	/**
	 * データベースから読み込ませたデータから<br>
	 * "稟議階層"を構築するのに必要な"稟議組織"のデータオブジェクトを組み立てます。<br>
	 * 
	 * @param fields データベースから読み込ませたデータ
	 * @return 稟議階層の稟議組織
	 * @throws SanctionException 稟議処理時の例外
	 */
	private SanctionOrg makeSanctionOrgFromFields(Object[] fields) throws SanctionException {
		// Expects the column order LEVEL_GROUP_ID, GID, LEVEL_ID, PARENT_ID, GENERATION_ID,
		// UPD_ACCOUNT from getSanctionOrgList.
		SanctionOrg org = new SanctionOrg();
		org.setOrgId(LongSet.convertToLong(fields[0]));
		org.setGenerationId(LongSet.convertToLong(fields[4]).intValue());
		Account account;
		try {
			// The generation is set first because the account is resolved with that generation's
			// account manager; lookup failures become code -4.
			account = Sanction.getAccountManager(org.getGenerationId()).getAccountInstance(LongSet.convertToLong(fields[1]).intValue());
		} catch (Exception e) {
			log.error("get insuite account error!", e);
			throw new SanctionException(-4, e);
		}
		org.setAccount(account);
		org.setLevelId(LongSet.convertToLong(fields[2]));
		org.setParentId(LongSet.convertToLong(fields[3]).intValue());
		org.setUpdAccount(LongSet.convertToLong(fields[5]));
		// 稟議組織の更新処理種類：続行
		org.setUpdateFlg(0);
		return org;
	}


	/**
	 * 
	 * 稟議のレベルデータを以前の世代から次の世代へコピーして、インポートすることができる<br>
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param fromGenID 以前の世代
	 * @param toGenID 次の世代
	 * @throws SanctionException 稟議処理時の例外
	 */
	public void overWriteLevel(DatabaseSessionQueryRunner q, int fromGenID,
			int toGenID) throws SanctionException {
		// Begins no transaction and takes no lock itself, so it runs inside whatever session the
		// caller's runner uses.
		List<SanctionLevel> levels;
	
		//次の世代levelのレコードを削除
		SanctionDAO.overWrite(q, "TBL_SAC_LEVEL", toGenID);
		
		// The target generation is cleared before the source is read, so an empty source leaves
		// the target with no levels.
		levels = getSanctionLevelList(q, fromGenID);
		if (levels != null) {
			for (SanctionLevel l : levels) {
				l.setGenerationId(toGenID);
				// Flag 4 makes insertSanctionLevel keep each level id and stored updater while
				// drawing a new key id; the generation is switched to the target first.
				l.setUpdateFlg(4);
				insertSanctionLevel(q, l);
			}
		}
		
	}

	/**
	 * 
	 * 稟議の組織ーデータを以前の世代から次の世代へコピーして、インポートすることができる<br>
	 * @param q {@link DatabaseSessionQueryRunner}
	 * @param fromGenID 以前の世代
	 * @param toGenID 次の世代
	 * @throws SanctionException 稟議処理時の例外
	 */
	public void overWriteOrg(DatabaseSessionQueryRunner q, int fromGenID,int toGenID) throws SanctionException {
		List<SanctionOrg> orgs;
		String sLog;
	
		sLog = "change org generation from " + fromGenID + " to " + toGenID;
		log.trace(sLog );
		//次の世代groupのレコードを削除
		SanctionDAO.overWrite(q, "TBL_SAC_LEVEL_GROUP", toGenID);
		
		// Organisations are read with their accounts resolved in the source generation, then
		// inserted with new organisation ids but unchanged level ids.
		orgs = getSanctionOrgList(q, fromGenID);
		if (orgs != null) {
			for (SanctionOrg org : orgs) {
				org.setGenerationId(toGenID);
				// Flag 4 keeps the stored updater and draws a new organisation id for each copy.
				org.setUpdateFlg(4);
				insertSanctionOrg(q, org);
			}
		}
		
		log.trace(sLog + " sucess!");
	}

}
