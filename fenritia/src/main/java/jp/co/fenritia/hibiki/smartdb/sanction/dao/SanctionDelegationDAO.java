/*
 * Reads and writes delegation data kept in two tables: TBL_SAC_DELEGATION rows carry a group,
 * delegate account, level, valid flag and period, and TBL_SAC_DELEG_DETAIL rows attach routes to a
 * delegation through DELEG_ID. The public write entries, save and rebuildDelegHierarchy, begin
 * their own transaction only when the session is in auto-commit mode, obtain locks named after
 * both tables, and pass a DatabaseSessionQueryRunner to private helpers. In those helpers each
 * DTO's UPDATE_FLG selects insert, delete or update. Delegations must be saved before details, so
 * that temporary negative delegation IDs can be mapped to sequence-issued ones. On the read side,
 * one left-join query feeds both the DTO builder and the nested
 * route-to-level-to-group-to-accounts map. The cleanup deletes here are logical: they set
 * DEL_FLAG=1 and stamp the request account and the current time.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegation;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

/**
 * Holds no state apart from the logger and the instance reference. Every method takes its
 * connection, session or runner from the caller.
 */
public class SanctionDelegationDAO {
	//	ログ出力クラス
	private static Log log = LogFactory.getLog(SanctionDelegationDAO.class);

	/**
	 * Created lazily by getInstance and kept for the life of the class.
	 */
	private static SanctionDelegationDAO instance = null;
	
	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private SanctionDelegationDAO(){
		
	}
	
	/**
	 * Synchronized so that concurrent first calls still create just one instance.
	 */
	public static synchronized SanctionDelegationDAO getInstance(){
		if(instance == null){
			instance = new SanctionDelegationDAO();
		}
		return instance;
	}
	
	/**
	 *   代理テーブルと代理明細テーブルの最大更新日付を取得する
	 * @param con  DBコネクション
	 * @param gid   グループID
	 * @param levelId  代理階層
	 * @param generationId  世代ID
	 * @return   String[]  {"代理系情報標題の最大更新日付","代理系明細テーブルの最大更新日付"}
	 * @throws SanctionException
	 */
	public String[] getMaxUpdDate(Connection con, int gid, long levelId, int generationId) throws SanctionException {
		// Slot 0 receives the newest delegation UPD_DATE for this group and level, and slot 1 the
		// newest UPD_DATE among their detail rows.
		String[] dates = new String[2];
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("GID", Integer.valueOf(gid));
		condition.put("LEVEL_ID", Long.valueOf(levelId));
		
		// generationId goes to SanctionDAO separately from the condition map, which holds only the
		// GID and LEVEL_ID equality keys.
		dates[0] = SanctionDAO.getMaxUpdDate(con, "TBL_SAC_DELEGATION", condition, generationId);
		dates[1] = getDelegDetailMaxUpdDate(con, gid, levelId, generationId);
		
		return dates;
	}
	
	/**
	 * 代理系明細テーブルの最大更新日付を取得する
	 * @param con
	 * @param gid
	 * @param levelId
	 * @param generationId
	 * @return
	 * @throws SanctionException
	 */
	private String getDelegDetailMaxUpdDate(Connection con, int gid, long levelId, int generationId) throws SanctionException {
		// Joins details to their delegation because the group and level filters exist only on
		// TBL_SAC_DELEGATION. The generation is filtered on both tables.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");	
		sql.append("MAX(TBL_SAC_DELEG_DETAIL.UPD_DATE) UPD_DATE FROM ");
		sql.append("TBL_SAC_DELEGATION,");
		sql.append("TBL_SAC_DELEG_DETAIL ");		
		sql.append("WHERE ");
		sql.append("TBL_SAC_DELEGATION.DELEG_ID = TBL_SAC_DELEG_DETAIL.DELEG_ID AND ");
		sql.append("TBL_SAC_DELEGATION.GID = ? AND ");
		sql.append("TBL_SAC_DELEGATION.LEVEL_ID = ? AND ");
		sql.append("TBL_SAC_DELEGATION.GENERATION_ID = ? AND ");
		sql.append("TBL_SAC_DELEG_DETAIL.GENERATION_ID = ? ");
		
		// Parameters follow the placeholder order: group, level, generation for the delegation,
		// then generation for the detail.
		String maxUpdDate = SanctionDAO.query(con
				, sql.toString()
				, (Object[]) new Object[]{Integer.valueOf(gid), Long.valueOf(levelId), Integer.valueOf(generationId), Integer.valueOf(generationId)}
				, new ResultSetHandler<String>(){

					@Override
					public String handle(ResultSet rs) throws SQLException {
						String maxUpdDate = null;
						
						// A MAX query returns one row even when nothing matches, with SQL NULL as
						// the value. Either that or a missing row ends as an empty string.
						if(rs.next()){
							maxUpdDate = rs.getString("UPD_DATE");
						}
						
						//空文字を返す
						if(maxUpdDate == null){
							maxUpdDate = "";
						}
						return maxUpdDate;
					}
			
			});

		
		//空文字を返す
		if(maxUpdDate == null){
			// Maps a null result from SanctionDAO.query to an empty string too, so the second slot
			// of getMaxUpdDate is never null.
			maxUpdDate = "";
		}
		return maxUpdDate;		
	}
	
	/**
	 * 使われない（無効の申請経路や課レベルが）の代理データを削除する。
	 * @param db  DatabaseSession
	 * @param gid  グループID
	 * @throws SanctionException
	 */
	public void rebuildDelegHierarchy(DatabaseSession db, int gid, int generationId) throws SanctionException {
		SanctionHierarchyDAO shdao = SanctionHierarchyDAO.getInstance();
		SanctionRouteHierarchyDAO srhdao = SanctionRouteHierarchyDAO.getInstance();
		List<SanctionLevel> levels = null;
		List<Long> levelIds = null;
		List<Long> routeAllIds = null;
		List<Long> routeIds = null;
		// Auto-commit being off is read as a caller already holding a transaction. In that case
		// this method neither begins, commits nor rolls back.
		boolean hasParentTransaction = db.getAutoCommit() ? false : true;
		ReadWriteLock[] locks = new ReadWriteLock[]{ null, null};
		// Both table locks are released in the finally block on every path. An
		// InterruptedException while unlocking is rethrown as SanctionException(-1).
		locks[0] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_DELEGATION");
		locks[1] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_DELEG_DETAIL");
		if (!hasParentTransaction) db.beginTransaction();

		try{					
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			//  グループにより、課レベルリストを取得
			levels = shdao.getLevelsByGid(q, gid, generationId);
			//  グループにより、代理テーブルから課レベルリストを取得
			levelIds =  getLevelIdFromDelegByGroup( q, gid);
			// Set difference: removes each level still defined for the group, leaving level IDs
			// that live delegations use but the hierarchy no longer has. For example, hierarchy
			// levels {10, 20} and delegation levels {10, 30} leave {30}.
			if(levels != null && levels.size() > 0){				
				for(SanctionLevel l : levels){
					if(levelIds.contains(Long.valueOf(l.getLevelId()))){
						// Passing a Long object makes this call List.remove(Object) and not
						// remove(int index), so a value is removed, not a position.
						levelIds.remove(Long.valueOf(l.getLevelId()));
					}
				}
			}
			//そのデータを削除する。
			for(long l : levelIds){
				// Flags the orphaned level's details and delegations for this group, working on
				// generation 0.
				deleteDelegationHierarchyByLevel(q, gid, l, 0);
			}
			
			//有効な全申請経路IDを取得
			routeAllIds = srhdao.getSanctionChildIds(q, 0L, Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId());
			//グループにより、代理テーブルから申請経路IDを取得
			routeIds =  getRouteIdFromDelegByGroup( q, gid);
			// Same set difference as for levels: what remains are routes used by the group's live
			// details but absent from the active route list.
			for(long l : routeAllIds){
				if(routeIds.contains(Long.valueOf(l))){
					routeIds.remove(Long.valueOf(l));
				}
			}
			//そのデータを削除する。
			for(long l : routeIds){
				// Flags live details on this route and its child routes, then any delegation left
				// without a live detail.
				deleteDelegDetailByRoute(q, l, 0);
			}
			
			
			//--コミット			
			if (!hasParentTransaction) db.commit();
		}
		catch(SanctionException e){
			// Only a SanctionException triggers the rollback. It is logged and rethrown unchanged.
			if (!hasParentTransaction) db.rollback();
			
			log.error("failed to rebuild sanction deleg hierarch ", e);
			
			throw e;	
		}
		finally{
			//--ロック解放
			for(ReadWriteLock l : locks){
				if(l != null){
					try {
						l.unlock();
					} catch (InterruptedException e) {
						throw new SanctionException(-1, e);
					}
				}
			}			
		}			

		
	}	
	
	/**
	 *  代理データの更新日付を現在時間に更新する。
	 * @param q  DatabaseSessionQueryRunner
	 * @param delegId  代理データNO
	 * @throws SanctionException
	 */
	private int updateDelegUpdDateByDelegId(DatabaseSessionQueryRunner q, long delegId,int generationId)
		throws SanctionException {
		int upd_cnt = 0;
		String sLog = "update sanction deleg "+String.valueOf(delegId);
		// The value map stays empty, so no column is set from here. Any change to the row comes
		// from SanctionDAO.update itself, keyed only by DELEG_ID.
		Map<String, Object> updObj = new HashMap<String, Object>();

		// キーオブジェクトの作成
		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("DELEG_ID", Long.valueOf(delegId));
		upd_cnt = SanctionDAO.update(q, "TBL_SAC_DELEGATION", updObj, keyObj,generationId);
		
		// A zero count means no matching row. It is only traced, not treated as an error.
		if(upd_cnt == 0){
			log.trace("could not find sanction deleg "+String.valueOf(delegId)+"for update");
		}
		else{
			log.trace(sLog+" sucess!");
		}
		
		return upd_cnt;
	}	
	
	/**
	 *   代理階層ＤＴＯをテーブルに保存する。
	 * @param db   DatabaseSession
	 * @param delegs  代理階層ＤＴＯリスト
	 * @throws SanctionException
	 */

	public int save(DatabaseSession db, List<SanctionDelegation> delegs
			, List<SanctionDelegDetail> details,int generationId) throws SanctionException {
		// With nothing to write, returns 1 without locking or opening a transaction. A completed
		// write returns result, which stays 0.
		if((delegs == null || delegs.size() == 0)
				&&(details == null || details.size() == 0)){
			log.trace("no sanction deleg hierarch data can be saved.");
			return 1;
		}
		
		int result = 0;

		boolean hasParentTransaction = db.getAutoCommit() ? false : true;
		ReadWriteLock[] locks = new ReadWriteLock[]{ null, null};
		// Unlike rebuildDelegHierarchy, the transaction begins before the locks are obtained. Both
		// methods release the locks in finally.
		if (!hasParentTransaction) db.beginTransaction();
		
		locks[0] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_DELEGATION");
		locks[1] = Application.getHibikiApplication().getLockManager().getLock("TBL_SAC_DELEG_DETAIL");
		Map<Long, Long> delegIdMap = null;
		try{					
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			//代理階層を保存する
			delegIdMap = saveDelegs(q, delegs, generationId); 
			saveDelegDetails(q, details, generationId, delegIdMap);
			
			log.trace("save sanction deleg hierarch sucess!");
			
			//--コミット
			if (!hasParentTransaction) db.commit();
			
			return result;
		}
		catch(SanctionException e){	
			
			//--ロールバック
			if (!hasParentTransaction) db.rollback();
			
			log.error("failed to save sanction deleg hierarch ", e);
			
			throw e;	
		}
		finally{
			//--ロック解放
			for(ReadWriteLock l : locks){
				if(l != null){
					try {
						l.unlock();
					} catch (InterruptedException e) {
						throw new SanctionException(-1, e);
					}
				}
			}				
		}
		
	}

	//代理DTOを書き込む。
	private Map<Long, Long> saveDelegs(DatabaseSessionQueryRunner q, List<SanctionDelegation> delegs,int generationId) throws SanctionException {
		// Only inserted delegations add entries. For example, a new delegation sent with ID -1
		// that receives 5001 from the sequence adds -1 → 5001.
		Map<Long, Long> delegIdMap = new HashMap<Long, Long>();
		if(delegs == null) return delegIdMap;
		for(SanctionDelegation d : delegs){
			// Each DTO is stamped with the target generation before dispatch, and both the insert
			// fields and the update key read it from the DTO.
			d.setGenerationId(generationId);
			// UPDATE_FLG 1 inserts, 2 deletes, and 3 updates the delegation row only. Any other
			// value falls through the switch and writes nothing.
			switch(d.getUpdateFlg()){
			case 1:
				//追加
				delegIdMap.put(Long.valueOf(d.getDelegId()), Long.valueOf(insertSanctionDelegation(q, d)));
				break;
			case 2:
				//削除
				deleteDelegation(q, d.getDelegId(), d.getLevelId(), generationId);
				break;
			case 3:
				//更新
				updateSanctionDelegation(q, d);
				break;
			}
		}
		return delegIdMap;
	}

	//代理明細DTOを書き込む。
	private void saveDelegDetails(DatabaseSessionQueryRunner q, List<SanctionDelegDetail> details,int generationId,
			Map<Long, Long> delegIdMap) throws SanctionException {
		if(details == null) return;
		for(SanctionDelegDetail d : details){
			d.setGenerationId(generationId);
			// A negative delegation ID marks a detail whose parent is inserted in the same save.
			// Each such ID must be a key of delegIdMap, meaning its delegation was passed in this
			// call with UPDATE_FLG 1.
			if(d.getDelegId() < 0){
				d.setDelegId(delegIdMap.get(Long.valueOf(d.getDelegId())).longValue());	
			}
			// Flag 1 inserts the detail and flag 2 deletes it, and both then touch the parent
			// delegation row through updateDelegUpdDateByDelegId. Other flags are skipped.
			switch(d.getUpdateFlg()){
			case 1:
				insertSanctionDelegDetail(q, d);
				//代理テーブルの更新日付更新
				updateDelegUpdDateByDelegId(q, d.getDelegId(), generationId);
				break;
			case 2:
				// When routeId is 0 or less, deleteDelegDetail keys only on DELEG_ID, so every
				// detail of that delegation is deleted.
				deleteDelegDetail(q, d.getDelegId(), d.getRouteId(), generationId);
				//代理テーブルの更新日付更新
				updateDelegUpdDateByDelegId(q, d.getDelegId(), generationId);
				break;
			}
		}
	}	
	
	/**
	 * すべて有効エントリーの代理系階層マップデータを取得する。
	 * @param q
	 * @return  Map<Long(申請経路ID), Map<Long(課レベル), Map<Integer(グループID) , AccountList（権限者名）>>> 
	 * @throws SanctionException
	 */
	public Map<Long, Map<Long, Map<Integer, AccountList>>> getDelegAccountHieraychy(DatabaseSessionQueryRunner q,int generationId) throws SanctionException{
		//Map<申請経路ID,Map<課レベル,Map<グループID,権限者>>>
		Map<Long, Map<Long, Map<Integer, AccountList>>> result = new HashMap<Long, Map<Long, Map<Integer, AccountList>>>();
		// A null list skips its filter, and -1 skips the group and account filters, so every live
		// delegation and detail of the generation is read.
		List<Object[]> rows = getSanctionDelegAndDetailData(q, null, -1, null, -1,generationId);
		if(rows != null && rows.size() > 0){
			long routeId = 0;
			long levelId = 0;
			int gid = 0;
			int accountId = 0;
			SanctionRouteHierarchyDAO srDao = SanctionRouteHierarchyDAO.getInstance();
			// The active route data is loaded once and turned into a parent-to-children map, and
			// the child lookups in the loop read from that map.
			List<Object[]> routeDatas = srDao.getActiveSanctionRouteData(q, 0, null);
			Map<Long, List<Long>> pcRelationMap = srDao.getRouteParentChildRelationMap(routeDatas);
			Map<Long, Map<Integer, AccountList>> levelAccountMap = null;
			Map<Integer, AccountList> groupAccountMap = null;
			AccountList accountList = null;
			// One timestamp is taken before the loop, so every row is judged against the same
			// moment.
			String now = DateUtil.serializeDate();
			for (Object[] fields : rows) {
				// Missing bounds become "0" and "9". The period check is a plain string
				// comparison, so it follows time order only while stored bounds and the current
				// date share one fixed-width serialized format.
				String startDate = fields[10] == null ? "0" : fields[10].toString();
				String endDate = fields[11] == null ? "9" : fields[11].toString();
				boolean inPeriod = now.compareTo(startDate) >= 0 && now.compareTo(endDate) <= 0;
				// Only rows with VALID_FLAG 1 whose period contains now are mapped. Column indexes
				// follow getSanctionDelegAndDetailData: 1 GID, 2 GELEG_UID, 3 ROUTE_ID, 4
				// LEVEL_ID.
				if(LongSet.convertToLong(fields[5]).intValue() == 1 && inPeriod){
					gid = LongSet.convertToLong(fields[1]).intValue();
					accountId = LongSet.convertToLong(fields[2]).intValue();	
					routeId = LongSet.convertToLong(fields[3]);
					levelId = LongSet.convertToLong(fields[4]);
					//指定申請経路の全子申請経路IDを取得
					List<Long> childIds = srDao.getSanctionChildIds(pcRelationMap, routeId);
					for(long l : childIds){
						// Each of the three map levels is created on first use. Once they exist,
						// the account is appended only if no listed account has the same ID, so
						// repeated rows add a delegate once.
						levelAccountMap = result.get(Long.valueOf(l));
						if(levelAccountMap != null){
							groupAccountMap = levelAccountMap.get(Long.valueOf(levelId));
							if(groupAccountMap != null){
								accountList = groupAccountMap.get(Integer.valueOf(gid));
								if(accountList != null){
									boolean isAccountSame = false;
									for(int i = 0; i < accountList.size(); i++){
										Account a = accountList.getAccount(i);
										if(a.getId() == accountId) {
											isAccountSame = true;
											break;
										}
									}
									if(!isAccountSame){
										accountList.add(accountId);
									}
								}
								else{
									accountList = new AccountList();
									accountList.add(accountId);
									//グループマップに登録
									groupAccountMap.put(Integer.valueOf(gid), accountList);
								}
							}
							else{
								groupAccountMap = new HashMap<Integer, AccountList>();
								accountList = new AccountList();
								accountList.add(accountId);
								groupAccountMap.put(Integer.valueOf(gid), accountList);	
								//レベルマップに登録
								levelAccountMap.put(Long.valueOf(levelId), groupAccountMap);
							}
						}
						else{
							levelAccountMap = new HashMap<Long, Map<Integer, AccountList>>();
							groupAccountMap = new HashMap<Integer, AccountList>();
							accountList = new AccountList();
							accountList.add(accountId);
							groupAccountMap.put(Integer.valueOf(gid), accountList);
							levelAccountMap.put(Long.valueOf(levelId), groupAccountMap);
							result.put(Long.valueOf(l), levelAccountMap);						
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * グループにより、代理テーブルから課レベルIDリストを取得する
	 * @param q  DatabaseSessionQueryRunner
	 * @param gid  グループID
	 * @return  課レベルIDリスト
	 * @throws SanctionException
	 */
	public List<Long> getLevelIdFromDelegByGroup(DatabaseSessionQueryRunner q, int gid) throws SanctionException{
		List<Long> levelIds = new ArrayList<Long>();
		
		// GENERATION_ID is bound to 0, not taken as a parameter, and only rows with DEL_FLAG=0
		// count. DISTINCT gives one entry per level.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");	
		sql.append("DISTINCT LEVEL_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_DELEGATION");
		sql.append(" WHERE ");
		sql.append("GID=? AND ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("DEL_FLAG=0 ");
		
		try {
			List<Object[]> rows = (List<Object[]>)q.query(sql.toString()
					, new ArrayListHandler()
					, new Object[]{Integer.valueOf(gid), Integer.valueOf(0)});
			// Returns an empty list, never null, when nothing matches. rebuildDelegHierarchy calls
			// contains and remove on the result without a null check.
			if(rows != null && rows.size() != 0){
				for(Object[] o : rows){
					levelIds.add(LongSet.convertToLong(o[0]));
				}
			}
		} catch (SQLException e) {
			log.error("failed to load sanction delegation .", e);
			throw new SanctionException(-1, e);		
		}
		
		return levelIds;
	}
	
	//グループにより、代理明細テーブルから申請経路IDリストを取得する
	public List<Long> getRouteIdFromDelegByGroup(DatabaseSessionQueryRunner q, int gid) throws SanctionException{
		List<Long> routeIds = new ArrayList<Long>();
		
		// Unlike the level query, no generation filter applies. A route counts if any live detail
		// of a live delegation in the group uses it.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");	
		sql.append("DISTINCT TBL_SAC_DELEG_DETAIL.ROUTE_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_DELEGATION");
		sql.append(", ");
		sql.append("TBL_SAC_DELEG_DETAIL");
		sql.append(" WHERE ");
		sql.append(" TBL_SAC_DELEGATION.DELEG_ID=TBL_SAC_DELEG_DETAIL.DELEG_ID AND ");
		sql.append(" TBL_SAC_DELEGATION.GID=? AND ");
		sql.append(" TBL_SAC_DELEGATION.DEL_FLAG=0 AND ");
		sql.append(" TBL_SAC_DELEG_DETAIL.DEL_FLAG=0  ");
		
		try {
			List<Object[]> rows = (List<Object[]>)q.query(sql.toString()
					, new ArrayListHandler()
					, new Object[]{Integer.valueOf(gid)});
			// Returns an empty list, not null, when no row matches.
			if(rows != null && rows.size() != 0){
				for(Object[] o : rows){
					routeIds.add(LongSet.convertToLong(o[0]));
				}
			}
		} catch (SQLException e) {
			log.error("failed to load sanction delegation .", e);
			throw new SanctionException(-1, e);		
		}
		return routeIds;
	}
	
	//指定条件をもとにして代理・代理明細データを取得する
	private List<Object[]> getSanctionDelegAndDetailData(DatabaseSessionQueryRunner q, List<Long> routeIds, int gid, List<Long> levelIds,
			int accountId, int generationId) throws SanctionException {
		StringBuilder sql = new StringBuilder();
		String sLog = "getting sanction delegation ";
		List<Object> params = new ArrayList<Object>();
		
		log.trace(sLog);

		// Column positions used by every reader: 0 DELEG_ID, 1 GID, 2 GELEG_UID, 3 ROUTE_ID, 4
		// LEVEL_ID, 5 VALID_FLAG, 6 and 7 the delegation's UPD_ACCOUNT and UPD_DATE, 8 and 9 the
		// detail's, 10 DELEG_START, 11 DELEG_END.
		sql.append("SELECT ");	
		sql.append("A.DELEG_ID, ");
		sql.append("A.GID, ");
		sql.append("A.GELEG_UID,");
		sql.append("B.ROUTE_ID,");
		sql.append("A.LEVEL_ID,");
		sql.append("A.VALID_FLAG,");
		sql.append("A.UPD_ACCOUNT,");
		sql.append("A.UPD_DATE,");
		sql.append("B.UPD_ACCOUNT,");
		sql.append("B.UPD_DATE, ");
		sql.append("A.DELEG_START, ");
		sql.append("A.DELEG_END ");
		sql.append("FROM ");
		sql.append("TBL_SAC_DELEGATION");
		// The left join keeps delegations without a live detail in this generation, as one row
		// whose B columns are null. The detail filters sit in the ON clause so they do not drop
		// those delegations.
		sql.append(" A left join ");
		sql.append("TBL_SAC_DELEG_DETAIL");
		sql.append(" B on A.DELEG_ID=B.DELEG_ID AND ");
		// Parameters are added in placeholder order: generation for the join, then gid and
		// accountId when used, then generation for the delegation. The two IN lists are written
		// into the SQL text by WhereinClipper and take no parameters.
		params.add(Integer.valueOf(generationId));
		sql.append("B.GENERATION_ID=? AND ");
		sql.append("B.DEL_FLAG=0 ");
		sql.append("WHERE ");
		// Each optional filter is skipped when its argument is null or not positive. Each one ends
		// with AND, which the fixed GENERATION_ID condition after them completes.
		if(levelIds != null){
			sql.append(WhereinClipper.singleton.makeSQL(levelIds, "A.LEVEL_ID"));
			sql.append(" AND ");
		}
		if(gid > 0){
			params.add(Integer.valueOf(gid));
			sql.append("A.GID=? AND ");
		}
		if(accountId > 0){
			params.add(Integer.valueOf(accountId));
			sql.append("A.GELEG_UID=? AND ");
		}
		// Filtering routes in WHERE drops delegations that have no matching detail, since their
		// B.ROUTE_ID is null.
		if(routeIds != null){
			sql.append(WhereinClipper.singleton.makeSQL(routeIds, "B.ROUTE_ID"));
			sql.append(" AND ");
		}
		params.add(Integer.valueOf(generationId));
		sql.append("A.GENERATION_ID=? AND ");
		sql.append("A.DEL_FLAG=0 ");
		// Rows are ordered by group, delegate and route, not by DELEG_ID, so the rows of one
		// delegation need not be adjacent.
		sql.append("ORDER BY ");
		sql.append("A.GID, ");
		sql.append("A.GELEG_UID,");
		sql.append("B.ROUTE_ID");
		
		try {
			List<Object[]> rows = (List<Object[]>)q.query(sql.toString()
					, new ArrayListHandler()
					, params.toArray());
			if(rows != null && rows.size() != 0){
				log.trace(sLog+" sucess!");
			}
			else{
				log.trace("there is not sanction delegation.");
			}
			return rows;
		} catch (SQLException e) {
			log.error("failed to load sanction delegation .", e);
			throw new SanctionException(-1, e);		
		}
	}
	
	/**
	 *  代理・代理明細データ情報を取得する
	 * @param q  DatabaseSessionQueryRunner
	 * @param gid  グループID
	 * @param levelId  課レベル
	 * @param accountId  アカウントID
	 * @return  代理・代理明細データ情報リスト
	 * @throws SanctionException
	 */	
	public List<SanctionDelegation> getSanctionDelegAndDetail(DatabaseSessionQueryRunner q, int gid, long levelId, int accountId, int generationId) throws SanctionException{
		List<Long> levelIds = null;
		// A levelId of 0 or less means no level filter, and no route list is passed, so routes are
		// not filtered either.
		if(levelId > 0){
			levelIds = new ArrayList<Long>();
			levelIds.add(Long.valueOf(levelId));
		}
		
		return getSanctionDelegAndDetail(q, null, gid, levelIds, accountId,generationId);	
	}
	
	//代理・代理明細データ情報を取得する
	public List<SanctionDelegation> getSanctionDelegAndDetail(DatabaseSessionQueryRunner q, List<Long> routeIds, int gid, List<Long> levelIds,
			int accountId, int generationId) throws SanctionException {
		
		List<Object[]> rows = getSanctionDelegAndDetailData(q, routeIds, gid,levelIds, accountId, generationId);
		// Returns null, not an empty list, when no row matches, so callers must check for null.
		if(rows != null && rows.size() > 0){
			return makeSanctionDelegHierarchyFromFields(rows, generationId);			
		}
		
		return null;
	}
	
	/**
	 *   DBテーブルで代理(TBL_SAC_DELEGATION)データを作成する。
	 * @param q   DatabaseSessionQueryRunner
	 * @param deleg  代理ＤＴＯ
	 * @return　　　作成した代理ID
	 * @throws SanctionException
	 */
	private long insertSanctionDelegation(DatabaseSessionQueryRunner q, SanctionDelegation deleg) throws SanctionException
	{ 		
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;
		
		// 必須フィールドのチェック
		if (! deleg.isValid()) {
			SanctionException e = new SanctionException(-2);
			log.error("insert sanction deleg by deleg is "+deleg.getDelegId()+" error!",e);
			throw e;	
		}
		
		// Draws a new DELEG_ID and KEY_ID when UPDATE_FLG is 1 and writes them back into the DTO,
		// so the caller sees the new ID afterwards.
		fields = makeFieldsFromSanctionDelegation(deleg);

		sql.append("INSERT INTO ");
		sql.append("TBL_SAC_DELEGATION");
		// A positional INSERT with no column list: the 14 values must follow the table's column
		// order as laid out by makeFieldsFromSanctionDelegation.
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		log.trace("insert sanction deleg "+fields[0].toString());
		
		try {
			q.update(sql.toString(), fields);
		} catch (SQLException e) {
			log.error("insert sanction deleg by deleg is "+deleg.getDelegId()+" error!",e);
	
			throw new SanctionException(-1,e);
		}
		
		log.trace("insert sanction deleg "+fields[0].toString()+" sucess!");
		
		// Returns fields[1], the DELEG_ID, which saveDelegs stores against the temporary ID.
		return LongSet.convertToLong(fields[1]);
	}

	/**
	 *  DBテーブルで代理明細(TBL_SAC_DELEG_DETAIL)データを作成する。
	 * @param q   DatabaseSessionQueryRunner
	 * @param detail  代理明細ＤＴＯ
	 * @return　　　代理ID
	 * @throws SanctionException
	 */
	private long insertSanctionDelegDetail(DatabaseSessionQueryRunner q, SanctionDelegDetail detail) throws SanctionException
	{ 		
		StringBuffer sql = new StringBuffer();
		Object[] fields = null;
		
		// 必須フィールドのチェック
		if (! detail.isValid()) {
			SanctionException e = new SanctionException(-2);
			log.error("insert sanction deleg detail by  key id is "+detail.getKeyId()+" error!",e);
			throw e;	
		}
		
		// Draws a new KEY_ID for flags 1 and 4. The DELEG_ID must already be final, because
		// saveDelegDetails resolves negative IDs before calling here.
		fields = makeFieldsFromSanctionDelegDetail(detail);

		sql.append("INSERT INTO ");
		sql.append("TBL_SAC_DELEG_DETAIL");
		// Nine positional values, in the table's column order, as built by
		// makeFieldsFromSanctionDelegDetail.
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");
		
		log.trace("insert sanction deleg detail "+fields[0].toString());

		try {
			q.update(sql.toString(), fields);

		} catch (SQLException e) {
			log.error("insert sanction deleg detail by  key id is "+detail.getKeyId()+" error!",e);
	
			throw new SanctionException(-1,e);
		}

		log.trace("insert sanction deleg detail "+fields[0].toString()+" sucess!");
		
		// Returns the parent DELEG_ID, not the new KEY_ID. saveDelegDetails does not use the
		// value.
		return LongSet.convertToLong(fields[1]);
	}	
	
	/**
	 * 課レベルを使用して、代理明細・代理テーブルから該当データを削除する
	 * @param q  DatabaseSessionQueryRunner
	 * @param levelId  課レベル
	 * @throws SanctionException
	 */
	private void deleteDelegationHierarchyByLevel(DatabaseSessionQueryRunner q, int gid, long levelId, int generationId) throws SanctionException {
		// Details are flagged first because the EXISTS subquery matches only parents with
		// DEL_FLAG=0. Flagging the delegations first would leave their details live.
		StringBuffer sql = new StringBuffer();
		
		sql.append("UPDATE ");
		sql.append("TBL_SAC_DELEG_DETAIL");
		sql.append(" SET ");
		sql.append("DEL_FLAG=1,");
		sql.append("UPD_DATE=?, ");
		sql.append("UPD_ACCOUNT=? ");
		sql.append("WHERE ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("EXISTS( ");
		sql.append("SELECT 1 ");
		sql.append("FROM ");
		sql.append("TBL_SAC_DELEGATION");
		sql.append(" WHERE ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GID=? AND ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("TBL_SAC_DELEG_DETAIL.DELEG_ID=TBL_SAC_DELEGATION.DELEG_ID AND ");
		sql.append("LEVEL_ID=?)");
		
		// The updater comes from the current request, so this needs a request account in scope.
		Account upder = SessionValidator.getRequestAccount();
		int updCnt = 0;
		
		try {
			// Binds in placeholder order: now, updater ID, generation 0 for the detail, group,
			// generation 0 for the delegation, level.
			updCnt = q.update(sql.toString()
					, new Object[]{DateUtil.serializeDate(), Integer.valueOf(upder.getId()), Integer.valueOf(0), Integer.valueOf(gid), Integer.valueOf(0),  Long.valueOf(levelId)});
		} catch (SQLException e) {
			log.error(e);
			throw new SanctionException(-1, e);
		}		
		
		// The delegation rows for this level are flagged even when no detail row was flagged.
		if(updCnt == 0){
			log.trace("no sanction deleg detail flagged for level "+levelId);
		}
		
		sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append("TBL_SAC_DELEGATION");
		sql.append(" SET ");
		sql.append("DEL_FLAG=1,");
		sql.append("UPD_DATE=?, ");
		sql.append("UPD_ACCOUNT=? ");
		sql.append("WHERE ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GENERATION_ID=? AND ");
		sql.append("LEVEL_ID=? AND ");
		sql.append("GID=? ");
		
		try {
			// Flags every live generation-0 delegation of this group and level, the parents whose
			// details were just flagged.
			updCnt = q.update(sql.toString()
					, new Object[]{DateUtil.serializeDate(), Integer.valueOf(upder.getId()), Integer.valueOf(0), Long.valueOf(levelId), Integer.valueOf(gid)});
		} catch (SQLException e) {
			log.error(e);
			throw new SanctionException(-1, e);
		}
	}
	
	private void deleteDelegDetailByRoute(DatabaseSessionQueryRunner q, long routeId, int generationId) throws SanctionException {
		StringBuffer sql = new StringBuffer();
		//指定ルートの下ルートID
		SanctionRouteHierarchyDAO srhdao = SanctionRouteHierarchyDAO.getInstance();
		// Child route IDs are resolved in the active account generation. This list fills each
		// ROUTE_ID IN clause below.
		List<Long> childIds = srhdao.getSanctionChildIds(q, routeId, Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId());
		
		//対象ルートを持つ有効な代理IDを取得する
		sql.append("SELECT ");
		sql.append("DISTINCT TBL_SAC_DELEGATION.DELEG_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_DELEGATION");
		sql.append(",");
		sql.append("TBL_SAC_DELEG_DETAIL");
		sql.append(" WHERE ");
		sql.append(WhereinClipper.singleton.makeSQL(childIds, "ROUTE_ID"));
		sql.append(" AND ");
		sql.append("TBL_SAC_DELEGATION");
		sql.append(".DEL_FLAG = 0 AND ");
		sql.append("TBL_SAC_DELEG_DETAIL");
		sql.append(".DEL_FLAG = 0 AND ");
		sql.append("TBL_SAC_DELEGATION");
		sql.append(".DELEG_ID = ");
		sql.append("TBL_SAC_DELEG_DETAIL");
		sql.append(".DELEG_ID ");
		
		List<Object[]> rows = null;
		try {
			rows = (List<Object[]>) q.query(sql.toString()
					, new ArrayListHandler());
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}

		//有効な代理明細データが存在しない場合
		if(rows == null || rows.size() == 0){	
			return;			
		}
		//有効な代理IDリスト
		List<Long> delegIds = new ArrayList<Long>();
		for(Object[] o : rows){
			delegIds.add(LongSet.convertToLong(o[0]));
		}
		
		sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append("TBL_SAC_DELEG_DETAIL");
		sql.append(" SET ");
		sql.append("DEL_FLAG=1,");
		sql.append("UPD_DATE=?, ");
		sql.append("UPD_ACCOUNT=? ");
		sql.append("WHERE ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GENERATION_ID=? AND ");
		// Flags every live generation-0 detail on these routes, with no group or delegation
		// condition.
		sql.append(WhereinClipper.singleton.makeSQL(childIds, "ROUTE_ID"));
		
		Account upder = SessionValidator.getRequestAccount();
		
		try {
			q.update(sql.toString()
					, new Object[]{DateUtil.serializeDate(), Integer.valueOf(upder.getId()), Integer.valueOf(0)});
		} catch (SQLException e) {
			log.error(e);
			throw new SanctionException(-1, e);
		}		
		
		
		//有効な代理データが存在できるため
		sql = new StringBuffer();
		// Finds which collected delegations still have a live detail on some other route. Those
		// delegations stay live.
		sql.append("SELECT ");
		sql.append("DISTINCT DELEG_ID ");
		sql.append("FROM ");
		sql.append("TBL_SAC_DELEG_DETAIL");
		sql.append(" WHERE ");
		sql.append(WhereinClipper.singleton.makeSQL(delegIds, "DELEG_ID"));
		sql.append(" AND ");
		sql.append("DEL_FLAG = 0 ");
		
		try {
			rows = (List<Object[]>) q.query(sql.toString()
					, new ArrayListHandler());
		} catch (SQLException e) {
			throw new SanctionException(-1, e);
		}

		
		// Removes each still-used ID from delegIds. For example, collected [5, 6] with 6 still
		// holding a detail elsewhere leaves [5], so only delegation 5 is flagged.
		if(rows == null || rows.size() > 0){	
			for(Object[] o : rows){
				for(int i =0; i < delegIds.size(); i++){
					long delegId = delegIds.get(i);
					if(delegId == LongSet.convertToLong(o[0]).longValue()){
						// Breaking right after remove(i) stops the scan before a shifted index is
						// read. Each DISTINCT ID matches at most once.
						delegIds.remove(i);
						break;
					}
				}
			}
		}
		
		//無効代理データ
		if(delegIds.size() == 0){
			return;
		}
		
		sql = new StringBuffer();
		sql.append("UPDATE ");
		sql.append("TBL_SAC_DELEGATION");
		sql.append(" SET ");
		sql.append("DEL_FLAG=1, ");
		sql.append("UPD_DATE=?, ");
		sql.append("UPD_ACCOUNT=? ");
		sql.append("WHERE ");
		sql.append("DEL_FLAG=0 AND ");
		sql.append("GENERATION_ID=? AND ");
		sql.append(WhereinClipper.singleton.makeSQL(delegIds, "DELEG_ID"));
		
		try {
			q.update(sql.toString()
					, new Object[]{DateUtil.serializeDate(), Integer.valueOf(upder.getId()), Integer.valueOf(0)});
		} catch (SQLException e) {
			log.error(e);
			throw new SanctionException(-1, e);
		}		
	}	
	
	/**
	 * 代理テーブル(TBL_SAC_DELEGATION)から該当データを削除する。
	 * @param q  DatabaseSessionQueryRunner
	 * @param delegId  代理NO
	 * @throws SanctionException
	 */
	private int deleteDelegation(DatabaseSessionQueryRunner q, long delegId, long levelId, int generationId) throws SanctionException {
		int upd_cnt = 0;
		String sLog = "delete sanction deleg "+String.valueOf(delegId);

		// キーオブジェクトの作成
		Map<String, Object> keyObj = new HashMap<String, Object>();
		// The delete is keyed on both DELEG_ID and LEVEL_ID, so a row whose level differs from the
		// DTO's is not matched.
		keyObj.put("DELEG_ID", Long.valueOf(delegId));
		keyObj.put("LEVEL_ID", Long.valueOf(levelId));
		
		upd_cnt = SanctionDAO.delete(q, "TBL_SAC_DELEGATION", keyObj, generationId);
		// A zero count is traced, not raised, and is returned to the caller.
		if(upd_cnt == 0){
			log.trace("could not find sanction deleg "+
					String.valueOf(delegId)+" for delete.");
		}
		else{
			log.trace(sLog+" sucess!");
		}
		
		return upd_cnt;
	}
	
	/**
	 * 代理明細テーブルから該当データを削除する。
	 * @param q  DatabaseSessionQueryRunner
	 * @param delegId  代理NO
	 * @param routeId 申請経路ID
	 * @throws SanctionException
	 */
	private int deleteDelegDetail(DatabaseSessionQueryRunner q, long delegId, long routeId, int generationId) throws SanctionException {
		int upd_cnt = 0;
		String sLog = "delete sanction deleg detail by deleg is "
		+String.valueOf(delegId)+" route is "
		+routeId;
		// キーオブジェクトの作成
		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("DELEG_ID", Long.valueOf(delegId));
		// With routeId 0 or less only DELEG_ID is keyed, which widens the delete to every detail
		// of the delegation in the generation.
		if(routeId > 0){
			keyObj.put("ROUTE_ID", Long.valueOf(routeId));
		}
		
		upd_cnt = SanctionDAO.delete(q, "TBL_SAC_DELEG_DETAIL", keyObj, generationId);
		if(upd_cnt == 0){
			log.trace("could not find sanction deleg  detail by deleg is "
					+ String.valueOf(delegId)+" route is " 
					+ routeId + " for update");
		}
		else{
			log.trace(sLog+" sucess!");
		}
		
		return upd_cnt;
	}

	//代理データのみ更新
	private int updateSanctionDelegation(DatabaseSessionQueryRunner q, SanctionDelegation deleg) throws SanctionException {
		
		String sLog = "update sanction deleg "+String.valueOf(deleg.getDelegId());
		// 必須フィールドのチェック
		if (! deleg.isValid()) {
			SanctionException e = new SanctionException(-2);
			log.error(sLog+" error!",e);
			throw e;	
		}

		int upd_cnt = 0;

		// Only the delegate, valid flag and period are written. Group, level and details are left
		// as they are.
		Map<String, Object> updObj = new HashMap<String, Object>();
		updObj.put("GELEG_UID", Integer.valueOf(deleg.getDelegAccount().getId()));
		updObj.put("VALID_FLAG", Integer.valueOf(deleg.getValidFlg()));
		// Period dates are serialized from the selectors' chosen dates, the same conversion the
		// insert uses.
		updObj.put("DELEG_START", DateUtil.serializeDate(deleg.getDelegStartSelector().getSelectedDate()));
		updObj.put("DELEG_END", DateUtil.serializeDate(deleg.getDelegEndSelector().getSelectedDate()));

		// キーオブジェクトの作成
		Map<String, Object> keyObj = new HashMap<String, Object>();
		keyObj.put("DELEG_ID", Long.valueOf(deleg.getDelegId()));

		upd_cnt = SanctionDAO.update(q, "TBL_SAC_DELEGATION", updObj, keyObj, deleg.getGenerationId());
		
		if(upd_cnt == 0){
			log.trace("could not find sanction deleg "+
					String.valueOf(deleg.getDelegId())+"for update");
		}
		else{
			log.trace(sLog+" sucess!");
		}
		
		return upd_cnt;
	}
	
	private Object[] makeFieldsFromSanctionDelegDetail(SanctionDelegDetail detail) throws SanctionException{
		Object[] fields = null;
		// キーはシーケンスで採番
		if(detail.getUpdateFlg() == 1
				|| detail.getUpdateFlg() == 4){

			fields = new Object[9];
			// シーケンステーブルから採番
			try {
				long keyId = Application.getHibikiApplication().getNextSequentialNumber("sac_deleg_detail_key_no");
				detail.setKeyId(keyId);
			}
			catch (SQLException e) {
				throw new SanctionException(-1, e);
			}	
		}
		else{
			fields = new Object[7];
		}

		// Slot order: key, DELEG_ID, ROUTE_ID, generation, creator account, creator date. For
		// flags 0, 1 and 4, slots 6 and 7 copy the creator values as updater, and slot 8 is delete
		// flag 0.
		fields[0] = Long.valueOf(detail.getKeyId());
		fields[1] = Long.valueOf(detail.getDelegId());
		fields[2] = Long.valueOf(detail.getRouteId());
		fields[3] = Integer.valueOf(detail.getGenerationId());

		//作成・更新情報を登録する
		Account upder = SessionValidator.getRequestAccount();
		fields[4] = Integer.valueOf(upder.getId());
		fields[5] = DateUtil.serializeDate();
		
		//作成・変更	
		switch(detail.getUpdateFlg()){
		case 0:
		case 1:
		case 4:
			//作成・更新情報を登録する
			fields[6] = fields[4];
			fields[7] = fields[5];
			fields[8] = Integer.valueOf(0);		
			break;
		// For flag 2, slot 6 is set to 1, and for flag 3 to 0, so in these layouts slot 6 holds a
		// delete flag, not an updater.
		case 2:
			//論理削除
			fields[6] = Integer.valueOf(1);
			break;
		case 3:
			fields[6] = Integer.valueOf(0);
			break;
		}

		return fields;
	}
	
	/**
	 *  代理(TBL_SAC_DELEGATION)テーブルに書き込むフィールド配列を作成する。
	 * @param deleg  代理
	 * @return　　　フィールド配列
	 * @throws SanctionException
	 */
	private Object[] makeFieldsFromSanctionDelegation(SanctionDelegation deleg) throws SanctionException
	{
		Object[] fields = null;
		// キーはシーケンスで採番
		if(deleg.getUpdateFlg() == 1
				|| deleg.getUpdateFlg() == 4){
			fields = new Object[14];
			
			// シーケンステーブルから採番
			try {	
				// Flag 1 draws both a new DELEG_ID and a new KEY_ID. Flag 4 draws only a KEY_ID
				// and keeps the DTO's existing DELEG_ID.
				if(deleg.getUpdateFlg() == 1){
					long delegId = Application.getHibikiApplication().getNextSequentialNumber("sac_deleg_no");	
					deleg.setDelegId(delegId);
				}
				long keyId = Application.getHibikiApplication().getNextSequentialNumber("sac_deleg_key_no");	
				deleg.setKeyId(keyId);	
			}
			catch (SQLException e) {
				throw new SanctionException(-1, e);
			}	
		}
		else{
			fields = new Object[12];
		}
		
		//------------- ベースの項目
    	fields[0] = Long.valueOf(deleg.getKeyId());
		// Slots 0 to 8: key, DELEG_ID, group ID, delegate ID, LEVEL_ID, start, end, VALID_FLAG,
		// generation. Slots 9 and 10 are the creator account and the current date from the
		// request.
		fields[1] = Long.valueOf(deleg.getDelegId());
		fields[2] = Integer.valueOf(deleg.getGroup().getId());
		fields[3] = Integer.valueOf(deleg.getDelegAccount().getId());
		fields[4] = Long.valueOf(deleg.getLevelId());
		fields[5] = DateUtil.serializeDate(deleg.getDelegStartSelector().getSelectedDate());
		fields[6] = DateUtil.serializeDate(deleg.getDelegEndSelector().getSelectedDate());
		fields[7] = Integer.valueOf(deleg.getValidFlg());
		fields[8] = Integer.valueOf(deleg.getGenerationId());

		//作成・更新情報を登録する
		Account upder = SessionValidator.getRequestAccount();
		fields[9] = Integer.valueOf(upder.getId());
		fields[10] = DateUtil.serializeDate();
		
		//作成・変更	
		switch(deleg.getUpdateFlg()){
		case 0:
		case 1:
		case 4:
			//作成・更新情報を登録する
			fields[11] = fields[9];
			fields[12] = fields[10];
			fields[13] = Integer.valueOf(0);		
			break;
		case 2:
			//論理削除
			fields[11] = Integer.valueOf(1);
			break;
		case 3:
			fields[11] = Integer.valueOf(0);
			break;
		}
		
		return fields;
	}
	
	private SanctionDelegation getSameDelegFromDelegList(long delegId, List<SanctionDelegation> list){
		// Linear search by DELEG_ID, returning null for a null list or no match. Building from n
		// rows therefore costs up to n scans of the result list.
		if(list == null) return null;
		
		for(SanctionDelegation deleg : list){
			if(deleg.getDelegId() == delegId){
				return deleg;
			}
		}
		
		return null;
	}
	
	/**
	 *  代理・代理明細データ（テーブルに参照）から代理DTOを構築する。
	 * @param rows  代理代理明細データ
	 * @return  代理リスト
	 * @throws SanctionException
	 */	
	private List<SanctionDelegation> makeSanctionDelegHierarchyFromFields(List<Object[]> rows, int generationId) throws SanctionException {
		SanctionDelegation deleg = null;
		SanctionDelegDetail detail = null;
		List<SanctionDelegDetail> details = null;
		List<SanctionDelegation> result = new ArrayList<SanctionDelegation>();
		for (Object[] fields : rows) {
			// The ORDER BY can scatter one delegation's rows, so each row looks up an already
			// built DTO by DELEG_ID instead of comparing with the previous row.
			deleg = getSameDelegFromDelegList(LongSet.convertToLong(fields[0]), result);
			if(deleg == null){
				deleg = new SanctionDelegation();

				deleg.setDelegId(LongSet.convertToLong(fields[0]));
				//アカウント情報を取得する
				try {
					// Group and delegate are resolved through the account manager of the given
					// generation. Any failure aborts the whole build as SanctionException(-4).
					Account group = Sanction.getAccountManager(generationId).getAccountInstance(LongSet.convertToLong(fields[1]).intValue());
					deleg.setGroup(group);
				} catch (Exception e) {
					log.error("get insuite account error!", e);
					throw new SanctionException(-4, e);
				}
				try {
					Account account = Sanction.getAccountManager(generationId).getAccountInstance(LongSet.convertToLong(fields[2]).intValue());
					deleg.setDelegAccount(account);
				} catch (Exception e) {
					log.error("get insuite account error!", e);
					throw new SanctionException(-4, e);
				}			


				//フィールド代入
				deleg.setLevelId(LongSet.convertToLong(fields[4]));
				deleg.setValidFlg(LongSet.convertToLong(fields[5]).intValue());
				// Stored dates are parsed and re-serialized in the request's time zone. Null or
				// empty period bounds leave the DTO's start or end unset.
				if(fields[10] != null && !StringUtil.isEmpty(fields[10].toString())){
					deleg.setDelegStart(DateUtil.serializeDate(DateUtil.parseDateString(fields[10].toString()), SessionValidator.getRequestTimeZone()));				
				}
				if(fields[11] != null && !StringUtil.isEmpty(fields[11].toString())){
					deleg.setDelegEnd(DateUtil.serializeDate(DateUtil.parseDateString(fields[11].toString()), SessionValidator.getRequestTimeZone()));
				}
				deleg.setUpdAccount(LongSet.convertToLong(fields[6]).intValue());
				// The delegation's UPD_DATE (column 7) is converted without a null check, so it
				// must be present. The detail's update columns 8 and 9 are not read.
				deleg.setUpdDate(DateUtil.serializeDate(DateUtil.parseDateString(fields[7].toString()), SessionValidator.getRequestTimeZone()));
				deleg.setGenerationId(generationId);
							
				//代理明細が存在する場合
				if(fields[3] != null){
					detail = new SanctionDelegDetail();	
					details = new ArrayList<SanctionDelegDetail>();
					
					detail.setDelegId(LongSet.convertToLong(fields[0]));
					detail.setRouteId(LongSet.convertToLong(fields[3]));
					detail.setGenerationId(generationId);
					details.add(detail);
					deleg.setDetails(details);
				}
				result.add(deleg);
			}
			else{
				detail = new SanctionDelegDetail();
				detail.setDelegId(LongSet.convertToLong(fields[0]));
				// Each later row of the same delegation appends one detail. A null route is stored
				// as -1.
				Long routeId = fields[3] == null ? -1L : LongSet.convertToLong(fields[3]).longValue();
				detail.setRouteId(routeId.longValue());
				detail.setGenerationId(generationId);
				deleg.getDetails().add(detail);
			}	
		}
		
		return result;
	}
}
