/*
 * Describes the record store behind a cabinet. It reads whole records or single item values and
 * inserts and updates records. It deletes records, which getDeletedRecord and recover can still
 * reach, and purges them for good. It also runs criteria searches and lists record versions.
 * Several operations come in pairs with and without a DatabaseSession, and the session-less update
 * and delete forms are deprecated.
 */
package jp.co.fenritia.insuite.smartcab;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * スマートデータベース・インターフェイス
 * 
 *
 */
public interface SmartDatabase
{
	public long			getId();
	public void			setId(long id);
	public SmartCabinet	getCabinet();
	public void		setTableName(String name) throws Exception;
	public String	getTableName();
	public long		getNumberOfRecords(boolean delFlag);
	public long		getStorageSize();
	/**
	 * The get overloads form a ladder: each step appends a version and then a calculation flag,
	 * both with and without an explicit session.
	 */
	public DataRecord	get(long recId,Account user,DatabaseEventHandler handler) throws Exception;
	public DataRecord	get(long recId,Account user,DatabaseEventHandler handler,DataRecordVersion version) throws Exception;
	public DataRecord	get(long recId,Account user,DatabaseEventHandler handler,DataRecordVersion version,boolean calcFlag) throws Exception;
	public DataRecord	get(DatabaseSession db,long recId,Account user,DatabaseEventHandler handler) throws Exception;
	public DataRecord	get(DatabaseSession db,long recId,Account user,DatabaseEventHandler handler,DataRecordVersion version) throws Exception;
	public DataRecord	get(DatabaseSession db,long recId,Account user,DatabaseEventHandler handler,DataRecordVersion version,boolean calcFlag) throws Exception;

	/**
	 * The widest read adds two more booleans and a set of target definition ids after the
	 * calculation flag.
	 */
	public DataRecord	get(DatabaseSession db,long recId,Account user,DatabaseEventHandler handler,DataRecordVersion version,boolean calcFlag,boolean withTempRDIT, boolean withFileList, Set<Integer> targetDefIds) throws Exception;
	public DataRecord	getDeletedRecord(long recId,Account user) throws Exception;
	/**
	 * Reads one item's value by record, definition id, item id and tag name; the overload with an
	 * int also takes a version.
	 */
	public FormItemData	getItemData(DatabaseSession db,long recId,int defId,int itemId,String tagName) throws Exception;
	public FormItemData	getItemData(DatabaseSession db,long recId,int defId,int itemId,String tagName,int version) throws Exception;
	//コンテナ項目用にtagNameは使用しないメソッド
	public FormItemData	getItemData(DatabaseSession db,long recId,FormItem formItem) throws Exception;
	//コンテナ項目用にtagNameは使用しないメソッド（version付き）
	public FormItemData	getItemData(DatabaseSession db,long recId,FormItem formItem,int version) throws Exception;

	public void		insert(DatabaseSession db,DataRecord rec,Account user) throws Exception;
	public void		update(DatabaseSession db,DataRecord rec,Account user) throws Exception;
	public void		update(DatabaseSession db,DataRecord rec,Account user,boolean appendDummyEventItem) throws Exception;
	public void		update(DatabaseSession db,DataRecord rec,Account user,boolean appendDummyEventItem,boolean withCalculation,Set<Integer> defIds) throws Exception;
	/**
	 * @deprecated
	 */
	@Deprecated
	public void		update(DataRecord rec,Account user) throws Exception;
	public void		delete(DatabaseSession db, long recId, Account user) throws Exception;
	/**
	 * @deprecated
	 */
	@Deprecated
	public void		delete(long recId, Account user) throws Exception;
	/**
	 * Bulk delete declares only SQLException, whereas single-record delete declares Exception, so
	 * callers need different catch clauses.
	 */
	public void		delete(DatabaseSession db, Collection<Long> recId, Account user) throws SQLException;
	/**
	 * @deprecated
	 */
	@Deprecated
	public void		delete(Collection<Long> recId, Account user) throws SQLException;
	public void		recover(DatabaseSession db, long recId, Account user) throws SQLException;
	public void		recover(DatabaseSession db, Collection<Long> recId, Account user) throws SQLException;
	/**
	 * Criteria come from newCriteria and are passed to findRecord, which also takes the acting
	 * user and a locale.
	 */
	public DataRecordFinderCriteria newCriteria();
	public DataRecordSet  findRecord(DatabaseSession db,DataRecordFinderCriteria cond,Account user,Locale locale) throws Exception;
	// レコードのバージョン一覧を取得する
	public List<DataRecordVersion> getVersionMap(long recId) throws Exception;
	// 物理削除する
	public void purge(DatabaseSession db,Collection<Long> recIdList) throws Exception;
}
