/*
 * Base class for workers that search the data records of one form item in a single data table.
 * Callers first choose the table: setDefId picks the per-definition table, while setSmartCabinet
 * takes the cabinet database's table and is paired with setItemId to narrow the rows. Whichever of
 * the two setters runs last decides tableName. Subclasses implement the ranged find, and
 * simpleFind adds the shared filters to their WHERE fragment and runs the query into a
 * DataRecordSetImpl. Both matches and the two-argument find reduce to that ranged find.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.BeanCollectorHandler;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.dbutils.QueryRunner;

public abstract class FormItemFinderWorkerImpl implements FormItemFinderWorker {
	
	private String tableName = null;
	private int itemId = 0;
	private int itemDefId = 0;
	private SmartCabinet targetCabinet;
	/**
	 * The locale is read once, when the class loads, from the application's system locale. coll is
	 * declared after the static block, so it is built with that locale already set.
	 */
	protected static Locale locale;
	static {
		locale = Application.getHibikiApplication().getSystemLocale();
	}
	static Collator coll = Collator.getInstance(locale);
	
	@Override
	public void setDefId(int defId) {
		this.itemDefId = defId;
		// For example, defId 12 gives the table "tbl_cab_defitem_data_12".
		this.tableName = "tbl_cab_defitem_data_"+defId;
	}

	@Override
	public int getDefId() {
		return this.itemDefId;
	}

	@Override
	public void setSmartCabinet(SmartCabinet sc) {
		targetCabinet = sc;
		SmartDatabase sdb = sc.getDatabase();
		// This replaces any table name set earlier by setDefId.
		tableName = sdb.getTableName();

	}

	protected SmartCabinet getSmartCabinet() {
		return targetCabinet;
	}
	
	protected String getTableName() {
		return tableName;
	}

	@Override
	public void setItemId(int itemId) {
		this.itemId = itemId;

	}
	
	public int getItemId() {
		return itemId;
	}

	@Override
	public boolean matches(DatabaseSession db, DataRecord rec, Account account) throws SmartCabinetException {
		// The record's own id is used as both range bounds, so the search covers only that record,
		// and it matches when the result contains it.
		Long rec_id = new Long(rec.getRecordId());
		return find(account, db, rec_id, rec_id, null).contains(rec);
	}

	
	public abstract void setQueryCondition(DocumentQueryCondition qc);

	
	public abstract FormItemFinderResult find(Account account,DatabaseSession db,
			Long fromRecordId,Long toRecordId,DelFlag isForDelete) throws SmartCabinetException;
	
	@Override
	public FormItemFinderResult find(Account account,DatabaseSession db) throws SmartCabinetException {
		// The null bounds drop the record-id range. simpleFind turns the null delete flag into
		// DEL_FLAG 0.
		return find(account,db,(Long)null,(Long)null,null);
	}

	
	protected void setRecordTableValue(DatabaseSession db, DataRecordImpl result) throws SQLException {
		SmartDatabaseImpl.setRecordTableValue(db,result,tableName);
	}

	
	/**
	 * BeanCollectorHandler collects each row, mapped by DataRecordRowProcessor, into the new set.
	 */
	protected DataRecordSetImpl find(QueryRunner q,String sql,Object [] binds) throws SQLException {
		DataRecordSetImpl result = new DataRecordSetImpl();
		q.query(sql,new BeanCollectorHandler(result,new AbstractFormItemDataDAO.DataRecordRowProcessor(),DataRecord.class), binds);
		return result;
	}
	
	protected DataRecordSetImpl simpleFind(QueryRunner q,Integer dataType,String sqlWhere,ArrayList<Object> binds,
			Long fromRecordId,Long toRecordId,DelFlag delFlag)  throws SQLException {
		StringBuilder sqlbuf = new StringBuilder(200);
		sqlbuf.append("SELECT DB_ID,RECORD_ID FROM ");
		sqlbuf.append(getTableName());
		sqlbuf.append(" WHERE VER=0 AND DEL_FLAG= ");
		// Only DelFlag.DELETED selects DEL_FLAG 1; any other value, null included, selects 0.
		sqlbuf.append(delFlag==DelFlag.DELETED?1:0);
		// these binds precede the ones already in the list for sqlWhere
		int index = 0;
		// Example: with dataType and a nonzero item id, they are inserted at positions 0 and 1,
		// ahead of sqlWhere's binds, which matches the order of the placeholders in the SQL.
		if(dataType != null) {
			sqlbuf.append(" AND DATA_TYPE=? ");
			binds.add(index++, dataType);
		}

		// An item id of 0, as for workers set up by setDefId, adds no item filter.
		if(getItemId() != 0) {
			sqlbuf.append(" AND ITEM_ID = ? ");
			binds.add(index++, getItemId());
		}

		if(fromRecordId != null) {
			sqlbuf.append(" AND RECORD_ID >= ? ");
			binds.add(index++, fromRecordId);
		}
		if(toRecordId != null) {
			sqlbuf.append(" AND RECORD_ID <= ? ");
			binds.add(index++, toRecordId);
		}
		// The fragment is appended as is, so it must bring its own leading space and connector.
		// The caller's binds list is changed in place by the inserts above.
		sqlbuf.append(sqlWhere);
		return find(q,sqlbuf.toString(),binds.toArray());
	}

}
