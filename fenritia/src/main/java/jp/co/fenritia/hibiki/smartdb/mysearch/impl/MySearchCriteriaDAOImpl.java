/*
 * Reads and writes rows of TBL_BRD_MYSEARCH_CRITERIA. find lists one owner's criteria for a binder
 * and type, and load fetches one row by id; both skip rows with DEL_FLAG set and read
 * CRITERIA_PARAMS only on request, mapping each row through parseResultSetToMySearchCriteria. save
 * puts each item into one bucket, then runs delete, insert, info update, sort update and criteria
 * update in that order. Deletion is logical: rows are flagged, not removed.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteria;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteria.MySearchCriteriaType;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteriaDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * マイサーチ条件 DAO 実装
 * 
 */
public class MySearchCriteriaDAOImpl implements MySearchCriteriaDAO {

  /**
   * Returns an empty list when nothing matches; checkAvaliable adds AVAILABLE = 1, and the type is
   * bound as the enum's string form.
   */
  @Override
  public List<MySearchCriteria> find(DatabaseSessionQueryRunner q, long binderId, int ownerId, MySearchCriteriaType type, boolean checkAvaliable, boolean withCriteriaParams)
      throws Exception {

    // 指定のバインダーでの自分のマイサーチ条件を取得
    StringBuilder sql = new StringBuilder();
    sql.append(
        "SELECT CRITERIA_ID,OWNER_ID,BINDER_ID,TYPE,NAME,DESCRIPTION,AVAILABLE,SORT_ORDER,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE");
    // The column is selected only when withCriteriaParams is true, and
    // parseResultSetToMySearchCriteria reads it under the same flag, so both must agree.
    if (withCriteriaParams) {
      sql.append(",CRITERIA_PARAMS");
    }
    sql.append(" FROM TBL_BRD_MYSEARCH_CRITERIA WHERE BINDER_ID = ? AND OWNER_ID = ? AND TYPE = ? AND DEL_FLAG = 0");
    if(checkAvaliable){
      sql.append(" AND AVAILABLE = 1");
    }
    // Higher SORT_ORDER comes first and ties go by ascending CRITERIA_ID; e.g. (sort 5, id 9),
    // (sort 5, id 3), (sort 2, id 1) come back as ids 3, 9, 1.
    sql.append(" ORDER BY SORT_ORDER DESC , CRITERIA_ID");

    List<MySearchCriteria> result = q.query(sql.toString(), getHandlerList(withCriteriaParams, type),
        new Object[] { binderId, ownerId, type.toString() });

    return result;
  }

  /**
   * Filters by id only, not by owner or TYPE column; type just sets the created object's type.
   * Returns null when no undeleted row has this id.
   */
  @Override
  public MySearchCriteria load(DatabaseSessionQueryRunner q, MySearchCriteriaType type, long criteriaId, boolean withCriteriaParams) throws Exception {
    // 指定IDのマイサーチ条件を取得
    StringBuilder sql = new StringBuilder();
    sql.append(
        "SELECT CRITERIA_ID,OWNER_ID,BINDER_ID,TYPE,NAME,DESCRIPTION,AVAILABLE,SORT_ORDER,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE");
    if (withCriteriaParams) {
      sql.append(",CRITERIA_PARAMS");
    }
    sql.append(" FROM TBL_BRD_MYSEARCH_CRITERIA WHERE CRITERIA_ID = ? AND DEL_FLAG = 0");

    return q.query(sql.toString(), getHandlerSingle(withCriteriaParams, type),
        new Object[] { criteriaId });
  }

  private ResultSetHandler<MySearchCriteria> getHandlerSingle(final boolean withCriteriaParams, final MySearchCriteriaType type) {
    return new ResultSetHandler<MySearchCriteria>() {
      @Override
      public MySearchCriteria handle(ResultSet rset) throws SQLException {
        // Only the first row is mapped; without a row the handler yields null.
        if (rset.next()) {
          return (parseResultSetToMySearchCriteria(rset, withCriteriaParams, type));
        }
        return null;
      }
    };
  }
  
  private ResultSetHandler<List<MySearchCriteria>> getHandlerList(final boolean withCriteriaParams, final MySearchCriteriaType type) {
    return new ResultSetHandler<List<MySearchCriteria>>() {
      @Override
      public List<MySearchCriteria> handle(ResultSet rset) throws SQLException {
        List<MySearchCriteria> result = new ArrayList<MySearchCriteria>();
        while (rset.next()) {
          result.add(parseResultSetToMySearchCriteria(rset, withCriteriaParams, type));
        }
        return result;
      }
    };
  }
  
  /**
   * The type comes from the argument, not from the TYPE column, and the dates are parsed from
   * string columns with DateUtil.
   */
  private MySearchCriteria parseResultSetToMySearchCriteria(ResultSet rset, boolean withCriteriaParams, MySearchCriteriaType type) throws SQLException {
    MySearchCriteria data = MySearchCriteriaManager.create(type);
    // 条件取得時のみ条件解析
    if (withCriteriaParams) {
      data.setSearchParams(JSONObject.fromString(rset.getString("CRITERIA_PARAMS")));
    }
    data.setId(rset.getLong("CRITERIA_ID"));
    data.setBinderId(rset.getLong("BINDER_ID"));
    // Any AVAILABLE value other than 1 counts as unavailable.
    data.setAvailable(rset.getInt("AVAILABLE") == 1);
    data.setDesc(rset.getString("DESCRIPTION"));
    data.setName(rset.getString("NAME"));
    data.setOwnerId(rset.getInt("OWNER_ID"));
    data.setSortOrder(rset.getInt("SORT_ORDER"));
    data.setRegAccountId(rset.getInt("REG_ACCOUNT"));
    data.setRegDate(DateUtil.parseDateString(rset.getString("REG_DATE")));
    data.setUpdAccountId(rset.getInt("UPD_ACCOUNT"));
    data.setUpdDate(DateUtil.parseDateString(rset.getString("UPD_DATE")));
    data.setType(type);
    return data;
  }
  
  /**
   * Each item goes into at most one bucket by first match: delete flag, then id 0, then edit flag,
   * then sort flag, then non-empty search params; others are skipped. E.g. an item with edit and
   * sort flags lands in updateInfo, which also writes AVAILABLE and SORT_ORDER.
   */
  @Override
  public void save(DatabaseSessionQueryRunner q,List<MySearchCriteria> data,Account account) throws Exception{

    List<MySearchCriteria> delete = new ArrayList<MySearchCriteria>();
    List<MySearchCriteria> insert = new ArrayList<MySearchCriteria>();
    List<MySearchCriteria> updateInfo = new ArrayList<MySearchCriteria>();
    List<MySearchCriteria> updateSort = new ArrayList<MySearchCriteria>();
    List<MySearchCriteria> updateCriteria = new ArrayList<MySearchCriteria>();
    
    // One timestamp is shared by every item stamped in this call.
    Date now = new Date();
    
    for(MySearchCriteria mySearchCriteria : data){
      if(mySearchCriteria.isDeleteFlag()){
        // 削除
        setUpDate(mySearchCriteria,account,now);
        delete.add(mySearchCriteria);
        continue;
      }
      
      if(mySearchCriteria.getId() == 0){
        // 新規作成
        mySearchCriteria.setId(Application.getHibikiApplication().getNextSequentialNumber("BRD_CRITERIA_ID"));
        setUpDate(mySearchCriteria,account,now);
        insert.add(mySearchCriteria);
        continue;
      }

      if(mySearchCriteria.isEditFlag()){
        // 既存データ管理情報編集
        setUpDate(mySearchCriteria,account,now);
        updateInfo.add(mySearchCriteria);
        continue;
      }
      
      // Sort-only changes leave UPD_ACCOUNT and UPD_DATE unchanged.
      if(mySearchCriteria.isSortFlag()){
        // ソート順
        updateSort.add(mySearchCriteria);
        continue;
      }
      
      // A null or empty JSON object means there are no criteria to write.
      if(mySearchCriteria.getSearchParams() != null && mySearchCriteria.getSearchParams().length()>0){
        // 検索条件編集
        setUpDate(mySearchCriteria,account,now);
        updateCriteria.add(mySearchCriteria);
        continue;
      }
    }
    
    // Each empty bucket skips its statement.
    if(!delete.isEmpty()){
      delete(q,delete);
    }
    
    if(!insert.isEmpty()){
      insert(q,insert);
    }
    
    if(!updateInfo.isEmpty()){
      updateInfo(q,updateInfo);
    }
    
    if(!updateSort.isEmpty()){
      updateSort(q,updateSort);
    }
    
    if(!updateCriteria.isEmpty()){
      updateCriteria(q,updateCriteria);
    }
    
  }
  
  /**
   * One batch row per item; getSearchParams is non-null here, as the bucket check requires.
   */
  private void updateCriteria(DatabaseSessionQueryRunner q,List<MySearchCriteria> update) throws Exception{
    String sqlUpdateSearchParams = "UPDATE TBL_BRD_MYSEARCH_CRITERIA SET CRITERIA_PARAMS = ? , UPD_ACCOUNT = ? , UPD_DATE = ? WHERE CRITERIA_ID = ?";
    Object[][] bindsUpdate = new Object[update.size()][4];
    int i = 0;
    for(MySearchCriteria data : update){
      bindsUpdate[i][0]=data.getSearchParams().toString();
      bindsUpdate[i][1]=data.getUpdAccountId();
      bindsUpdate[i][2]=DateUtil.serializeDate(data.getUpdDate());
      bindsUpdate[i][3]=data.getId();
      i++;
    }
    q.batch(sqlUpdateSearchParams, bindsUpdate);
  }
  
  /**
   * Writes only AVAILABLE and SORT_ORDER, without update stamps.
   */
  private void updateSort(DatabaseSessionQueryRunner q,List<MySearchCriteria> update) throws SQLException{
    String sqlUpdate = "UPDATE TBL_BRD_MYSEARCH_CRITERIA SET AVAILABLE = ? , SORT_ORDER = ? WHERE CRITERIA_ID = ?";
    Object[][] bindsUpdate = new Object[update.size()][3];
    int i = 0;
    for(MySearchCriteria data : update){
      bindsUpdate[i][0]=data.isAvailable() ? 1 : 0;
      bindsUpdate[i][1]=data.getSortOrder();
      bindsUpdate[i][2]=data.getId();
      i++;
    }
    q.batch(sqlUpdate, bindsUpdate);
  }
  
  private void updateInfo(DatabaseSessionQueryRunner q,List<MySearchCriteria> update) throws SQLException{
    String sqlUpdate = "UPDATE TBL_BRD_MYSEARCH_CRITERIA SET NAME = ? , DESCRIPTION = ? , AVAILABLE = ? , SORT_ORDER = ? , UPD_ACCOUNT = ? , UPD_DATE = ? WHERE CRITERIA_ID = ?";
    Object[][] bindsUpdate = new Object[update.size()][7];
    int i = 0;
    for(MySearchCriteria data : update){
      bindsUpdate[i][0]=data.getName();
      bindsUpdate[i][1]=data.getDesc();
      bindsUpdate[i][2]=data.isAvailable() ? 1 : 0;
      bindsUpdate[i][3]=data.getSortOrder();
      bindsUpdate[i][4]=data.getUpdAccountId();
      bindsUpdate[i][5]=DateUtil.serializeDate(data.getUpdDate());
      bindsUpdate[i][6]=data.getId();
      i++;
    }
    q.batch(sqlUpdate, bindsUpdate);
  }
  
  /**
   * Runs one statement per item instead of a batch; getSearchParams must be non-null, because
   * toString is called on it.
   */
  private void insert(DatabaseSessionQueryRunner q,List<MySearchCriteria> insert) throws SQLException{
    String sqlInsert = "INSERT INTO TBL_BRD_MYSEARCH_CRITERIA (CRITERIA_ID,OWNER_ID,BINDER_ID,TYPE,NAME,DESCRIPTION,AVAILABLE,SORT_ORDER,CRITERIA_PARAMS,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    // マイサーチ条件の登録
    for(MySearchCriteria data : insert){
      List<Object> bindsInsert = new ArrayList<Object>();;
        bindsInsert.add(data.getId());
        bindsInsert.add(data.getOwnerId());
        bindsInsert.add(data.getBinderId());
        bindsInsert.add(data.getType().toString());
        bindsInsert.add(data.getName());
        bindsInsert.add(data.getDesc());
        bindsInsert.add(data.isAvailable() ? 1 : 0);
        bindsInsert.add(data.getSortOrder());
        bindsInsert.add(data.getSearchParams().toString());
        bindsInsert.add(data.getUpdAccountId());
        bindsInsert.add(DateUtil.serializeDate(data.getUpdDate()));
        // REG_ACCOUNT and REG_DATE get the same values as the update stamp set in save.
        bindsInsert.add(data.getUpdAccountId());
        bindsInsert.add(DateUtil.serializeDate(data.getUpdDate()));
      q.update(sqlInsert, bindsInsert.toArray());
    }
  }
  
  /**
   * Sets DEL_FLAG to 1 and stamps the update, so find and load skip these rows while the data
   * stays in the table.
   */
  private void delete(DatabaseSessionQueryRunner q,List<MySearchCriteria> deleted) throws SQLException{
    // 削除
    String sqlDeleted = "UPDATE TBL_BRD_MYSEARCH_CRITERIA SET DEL_FLAG = 1 , UPD_ACCOUNT = ? , UPD_DATE = ? WHERE CRITERIA_ID = ?";
    Object[][] bindsDeleted = new Object[deleted.size()][3];
    int i = 0;
    for(MySearchCriteria deletedCriteria : deleted){
      bindsDeleted[i][0]=deletedCriteria.getUpdAccountId();
      bindsDeleted[i][1]=DateUtil.serializeDate(deletedCriteria.getUpdDate());
      bindsDeleted[i][2]=deletedCriteria.getId();
      i++;
    }
    q.batch(sqlDeleted, bindsDeleted);
  }
  
  /**
   * Stamps the account id and time that the SQL methods later bind as UPD_ACCOUNT and UPD_DATE.
   */
  private void setUpDate(MySearchCriteria mySearchCriteria, Account updAccount, Date updDate){
    mySearchCriteria.setUpdAccountId(updAccount.getId());
    mySearchCriteria.setUpdDate(updDate);
  }
  
}
