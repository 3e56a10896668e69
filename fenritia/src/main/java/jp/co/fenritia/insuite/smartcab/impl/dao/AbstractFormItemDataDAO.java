/*
 * Reads and writes form item values in a versioned data table whose rows are keyed by record,
 * item, index (INDX) and version (VER), with ver=0 as the current value and older values moved to
 * higher version numbers. Single reads prefer a RawDataRecord already cached on the database
 * object, or master data, over a query; batch reads bind up to 100 targets in an IN list and map
 * results back onto the target objects. Writes follow a fixed order: lock ver=0 and record the
 * next version, compare, move old rows, insert new ones. Bulk loading uses callback objects that
 * hold prepared inserts on one connection and reserve record ids in blocks. The class also builds
 * table and index definitions and sums values across records.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.hibiki.smartdb.master.MasterViewColumn;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord.RawItemData;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord.RawParams;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.ArrayDataDAO.FormItemTableRowWithDataType;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractFormItemDataDAO implements FormItemDataDAO {

	/**
	 * Written into param1/param2 in place of null or empty strings: getUpdatedVer0Row, the
	 * FormItemTableRow constructor and the bulk setParams methods all substitute it, and the
	 * PARAM1/PARAM2 columns defined below are not nullable.
	 */
	public static final String NULL_STRING = "NULL";

	private static final Log log = LogFactory.getLog(AbstractFormItemDataDAO.class);

	protected static final String CAB = "CAB";

	/**
	 * Width used for the PARAM1 and PARAM2 columns in the data and member table definitions.
	 */
	static protected final int maxParam1Length = 480;

	/**
	 * Boxed 0, bound as VER for new current rows and used as the default index and param3 in bulk
	 * setParams.
	 */
	static public final Integer zero = 0;

	public static final BigDecimal bigZero = BigDecimal.ZERO;

	/**
	 * Index type set on the Lucene batch queuer by BasicBulkLoaderCallbacks.
	 */
	public static final String INDEX_QUEUE_TYPE_FORM_ITEM_DATA = "FormItemData";

	/**
	 * Returns the index-0 row of one item value, or null when none is found. With defId 0 it
	 * tries, in order, the member table (memberId > 0), a cached RawDataRecord, master data for
	 * items not in normal mode, and finally the data table at the target's data version.
	 */
	protected FormItemTableRow loadRow(QueryRunner q, SmartDatabaseImpl db, AbstractFormItemData target) throws SQLException {
		// The target's data version is bound as VER, so this can read an older version as well as
		// the current ver=0 row.
		Integer version = new Integer(target.getDataVersion());

		if(target.getDefId() == 0) {
			FormItemTableRow row = null;

			// A record id of 0 skips every lookup, and the method returns null.
			if(target.getRecordId() != 0) {
				// Member rows live in the table name plus "_M", which createMemberDataTable
				// defines with no DB_ID or VER column; the query therefore matches on member,
				// record and item and ignores the version.
				if(target.getMemberId() > 0) {
					// 表データ
					row = (FormItemTableRow) q.query("select * from " + getTableName(db, target) + "_M where member_id=? and record_id=? and item_id=? and indx=0",
						new BeanHandler(ArrayDataDAO.MemberTableRow.class),
						new Object[] { new Long(target.getMemberId()), new Long(target.getRecordId()), new Integer(target.getItemId()) });
				} else {
					// The RawDataRecord is looked up on the database object. When this item is
					// marked loaded, the row is built from memory and no query runs. A loaded item
					// with no data returns null rather than falling through to the query.
					RawDataRecord rawDataRecord = db.getRawDataRecord(target.getRecordId());
					if(rawDataRecord != null && rawDataRecord.isItemLoaded(target.getItemId())) {
						// 適切なRawDataRecordが読み込み済みの場合は、クエリを発行せずにデータを取得
						RawItemData rawData = rawDataRecord.get(target.getItemId());
						if(rawData != null) {
							row = new FormItemTableRow(rawData.getParam1(), rawData.getParam2(), rawData.getParam3());
							row.setReg_account(rawData.getRegAccount());
							row.setReg_date(rawData.getRegDate());
							row.setUpd_account(rawData.getUpdAccount());
							row.setUpd_date(rawData.getUpdDate());
							return row;
						} else {
							return null;
						}
					} else {
						// Items not in normal mode take their value from master data. A failure
						// there is only logged as a warning and gives null, so the data table
						// query further down is reached only for normal-mode items.
						if (!SmartdbUtil.isNormalModeItem(db, target.getItemId())) {
							RawItemData rawData = null;
							try {
								RawDataRecordDAO dao = new RawDataRecordDAO(db);
								rawData = dao.loadMasterData(q, target.getRecordId(), target.getItemId());
							} catch (Exception e) {
								log.warn("failed to get master data." + e.getMessage());
							}
							if (rawData != null) {
								row = new FormItemTableRow(rawData.getParam1(), rawData.getParam2(), rawData.getParam3());
								row.setReg_account(rawData.getRegAccount());
								row.setReg_date(rawData.getRegDate());
								row.setUpd_account(rawData.getUpdAccount());
								row.setUpd_date(rawData.getUpdDate());
								return row;
							} else {
								return null;
							}
						}
						// SmartDB テーブル
						row = (FormItemTableRow) q.query("select * from " + getTableName(db, target) + " where db_id=? and record_id=? and item_id=? and indx=0 and ver=?",
								new BeanHandler(FormItemTableRow.class),
								new Object[] { db.getId_(), new Long(target.getRecordId()), new Integer(target.getItemId()), version });
					}
				}
			}
			return row;
		} else {
			return (FormItemTableRow) q.query("select * from " + getTableName(db, target) + " where db_id=? and record_id=? and indx=0 and ver=?", new BeanHandler(FormItemTableRow.class),
						new Object[] { db.getId_(), new Long(target.getRecordId()), version });
		}
	}

	/**
	 * 現在のFormItemTableRowを全部読み込む
	 * 
	 * @param q
	 * @param tableName
	 * @param targets
	 * @return FormItemDatum -> FormItemTableRow
	 * @throws SQLException
	 */
	protected Hashtable<Object, Object> loadRow(QueryRunner q, String tableName, Collection<? extends AbstractFormItemData> targets) throws SQLException {
		// The table is filled in two passes. First each record id (Long) maps to its target; then
		// each target that has a row also maps to that row. Callers look rows up by the target
		// object (see simpleCollectionLoad); a target without a row gives null.
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();

		// An empty collection returns at once. This also matters for the branch for more than 100
		// targets, whose iter.next() would throw NoSuchElementException on an empty collection.
		if(targets.size() == 0) {
			return result;
		}

		List<Object> binds = new ArrayList<Object>();

		StringBuilder sql = new StringBuilder("select record_id, param1, param2, param3, upd_date, upd_account, reg_date, reg_account from ");
		sql.append(tableName);

		// Up to 100 targets are bound one by one in an IN list. Larger sets drop the record_id
		// condition and read every current index-0 row of the database and item; the join step
		// below then ignores rows of other records.
		if(targets.size() <= 100) {
			for(AbstractFormItemData element : targets) {
				// db_id and item_id come from the first target only, so every target must share
				// the same database and item for the result to be complete.
				if(binds.size() == 0) {
					binds.add(element.getDatabaseId());
					binds.add(element.getItemId());
				}

				Long id = element.getRecordId();
				binds.add(id);
				result.put(id, element);
			}

			sql.append(" where db_id =? and item_id =? and indx = 0 and ver=0 and record_id in (?");
			// binds holds 2 + n values and the first "?" is already written, so n - 1 more are
			// appended. With 3 targets, binds has size 5, the loop runs 2 times, and the list is
			// "(?,?,?)".
			for(int i = 0; i < binds.size() - 3; i++)
				sql.append(",?");
			sql.append(")");
		} else {
			Iterator<? extends AbstractFormItemData> iter = targets.iterator();
			AbstractFormItemData element = iter.next();

			sql.append(" where db_id =? and item_id =? and indx = 0 and ver=0 ");
			binds.add(element.getDatabaseId());
			binds.add(element.getItemId());

			iter = targets.iterator();
			while(iter.hasNext()) {
				element = iter.next();
				Long id = element.getRecordId();
				result.put(id, element);
			}
		}

		// SELECT実行
		List<FormItemTableRowWithRecordId> rows =
			(List<FormItemTableRowWithRecordId>)q.query(sql.toString(), new BeanListHandler(FormItemTableRowWithRecordId.class), binds.toArray());

		// Datumと結合
		for(FormItemTableRowWithRecordId element : rows) {
			// A row whose record id matches no target (possible when the record filter is dropped)
			// is skipped. The remove targets a key that is already absent.
			FormItemData data = (FormItemData) result.get(element.record_id);
			if(data == null) {
				result.remove(element.record_id);
				continue;
			}
			// This adds target → row next to the existing id → target entry. If two targets share
			// a record id, only the later one survives the first pass.
			result.put(data, element);
		}

		return result;
	}

	/**
	 * 現在のFormItemTableRowを全部読み込む
	 * 
	 * @param q
	 * @param tableName
	 * @param targets
	 * @return FormItemDatum -> FormItemTableRow
	 * @throws SQLException
	 */
	protected Hashtable<Object, Object> loadRowDefItem(QueryRunner q, String tableName, Collection<? extends AbstractFormItemData> targets) throws SQLException {
		// Works like the batch loadRow but keys on db_id: one current index-0 row per database,
		// with no item or record condition. simpleCollectionLoad passes a per-definition table
		// here.
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();

		if(targets.size() == 0) {
			return result;
		}

		List<Object> binds = new ArrayList<Object>();

		StringBuilder sql = new StringBuilder("select db_id, param1, param2, param3, upd_date, upd_account, reg_date, reg_account from ");
		sql.append(tableName);

		if(targets.size() <= 100) {
			for(AbstractFormItemData element : targets) {
				Long id = element.getDatabaseId();
				binds.add(id);
				result.put(id, element);
			}

			sql.append(" where indx = 0 and ver=0 and db_id in (?");
			// Only db ids are bound here, so n - 1 extra placeholders follow the first. Four
			// targets give "(?,?,?,?)".
			for(int i = 0; i < targets.size() - 1; i++)
				sql.append(",?");
			sql.append(")");
		} else {
			Iterator<? extends AbstractFormItemData> iter = targets.iterator();
			AbstractFormItemData element = iter.next();

			// With more than 100 targets there is no bind value at all; every current index-0 row
			// of the table is read, and non-matching db ids are dropped in the join step.
			sql.append(" where indx = 0 and ver=0 ");

			iter = targets.iterator();
			while(iter.hasNext()) {
				element = iter.next();
				Long id = new Long(element.getDatabaseId());
				result.put(id, element);
			}
		}

		// SELECT実行
		List<FormItemTableRowWithRecordId> rows =
			(List<FormItemTableRowWithRecordId>)q.query(sql.toString(), new BeanListHandler(FormItemTableRowWithRecordId.class), binds.toArray());

		// Datumと結合
		for(FormItemTableRowWithRecordId element : rows) {
			FormItemData data = (FormItemData) result.get(element.db_id);
			if(data == null) {
				result.remove(element.db_id);
				continue;
			}
			result.put(data, element);
		}

		return result;
	}

	/**
	 * 現在のchoicesを全部読み込む
	 * 
	 * @return FormItemDatum -> List<FormItemTableRowWithIndex>
	 */
	protected Hashtable<Object, Object> loadChoices(QueryRunner q, String tableName, Collection<? extends AbstractFormItemData> targets) throws SQLException {
		// Works like the batch loadRow but returns every index of the current version. Each target
		// maps to a list of its rows, ordered by indx.
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();

		if(targets.size() == 0) {
			return result;
		}

		List<Object> binds = new ArrayList<Object>();

		StringBuilder sql = new StringBuilder("select record_id, indx, param1, param2, param3, upd_date, upd_account, reg_date, reg_account from ");
		sql.append(tableName);

		// The placeholder arithmetic matches the batch loadRow: 2 + n binds and n - 1 extra "?"
		// marks.
		if(targets.size() <= 100) {
			for(AbstractFormItemData element : targets) {
				if(binds.size() == 0) {
					binds.add(element.getDatabaseId());
					binds.add(element.getItemId());
				}

				Long id = element.getRecordId();
				binds.add(id);
				result.put(id, element);
			}

			sql.append(" where db_id =? and item_id =? and ver=0 and record_id in (?");
			for(int i = 0; i < binds.size() - 3; i++)
				sql.append(",?");
			sql.append(")");
		} else {
			Iterator<? extends AbstractFormItemData> iter = targets.iterator();
			AbstractFormItemData element = iter.next();

			sql.append(" where db_id =? and item_id =?  and ver=0 ");
			binds.add(new Long(element.getDatabaseId()));
			binds.add(new Integer(element.getItemId()));

			iter = targets.iterator();
			while(iter.hasNext()) {
				element = iter.next();
				Long id = new Long(element.getRecordId());
				result.put(id, element);
			}
		}

		// Ordering by record_id, then indx, is what lets the loop below start a new group whenever
		// record_id changes. Without it, one record's rows could be split, and a later group would
		// replace the earlier one in the table.
		sql.append(" order by record_id, indx");

		// SELECT実行
		List<FormItemTableRowWithIndex> rows =
			(List<FormItemTableRowWithIndex>)q.query(sql.toString(), new BeanListHandler(FormItemTableRowWithIndex.class), binds.toArray());

		// Datumと結合
		Long currentRecId = null;
		List<FormItemTableRowWithIndex> currentGroup = null;
		for(FormItemTableRowWithIndex element : rows) {
			// The first row of each record creates a new list and stores it under the target.
			// Later rows of the same record append to that same list object, which is already in
			// the table.
			if(!element.record_id.equals(currentRecId)) {
				currentGroup = new ArrayList<FormItemTableRowWithIndex>();
				currentRecId = element.record_id;
				FormItemData data = (FormItemData) result.get(element.record_id);
				// When the record has no target, the first row is skipped. The following rows of
				// that record still append to currentGroup, but that list was never stored, so
				// they are dropped too.
				if(data == null) {
					result.remove(element.record_id);
					continue;
				}
				result.put(data, currentGroup);
			}
			currentGroup.add(element);
		}

		return result;
	}

	/**
	 * 現在のchoicesを全部読み込む
	 * 
	 * @return FormItemDatum -> List<FormItemTableRowWithIndex>
	 */
	protected Hashtable<Object, Object> loadChoicesDefItem(QueryRunner q, String tableName, Collection<? extends AbstractFormItemData> targets) throws SQLException {
		// Grouped form of loadRowDefItem: each target maps to the list of all current rows of its
		// database, ordered by indx, with no item or record condition.
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();

		if(targets.size() == 0) {
			return result;
		}

		List<Object> binds = new ArrayList<Object>();

		StringBuilder sql = new StringBuilder("select db_id, indx, param1, param2, param3, upd_date, upd_account, reg_date, reg_account from ");
		sql.append(tableName);

		if(targets.size() <= 100) {
			for(AbstractFormItemData element : targets) {
				Long id = new Long(element.getDatabaseId());
				binds.add(id);
				result.put(id, element);
			}

			sql.append(" where ver=0 and db_id in (?");
			for(int i = 0; i < targets.size() - 1; i++)
				sql.append(",?");
			sql.append(")");
		} else {
			Iterator<? extends AbstractFormItemData> iter = targets.iterator();
			AbstractFormItemData element = iter.next();

			sql.append(" where ver=0 ");

			iter = targets.iterator();
			while(iter.hasNext()) {
				element = iter.next();

				Long id = new Long(element.getDatabaseId());
				result.put(id, element);
			}
		}

		// Ordering by db_id, then indx, keeps each database's rows next to each other for the
		// grouping loop below.
		sql.append(" order by db_id, indx");

		// SELECT実行
		List<FormItemTableRowWithIndex> rows =
			(List<FormItemTableRowWithIndex>)q.query(sql.toString(), new BeanListHandler(FormItemTableRowWithIndex.class), binds.toArray());

		// Datumと結合
		Long currentDbId = null;
		List<FormItemTableRowWithIndex> currentGroup = null;
		for(FormItemTableRowWithIndex element : rows) {
			if(!element.db_id.equals(currentDbId)) {
				currentGroup = new ArrayList<FormItemTableRowWithIndex>();
				currentDbId = element.db_id;
				FormItemData data = (FormItemData) result.get(element.db_id);
				if(data == null) {
					result.remove(element.db_id);
					continue;
				}
				result.put(data, currentGroup);
			}
			currentGroup.add(element);
		}

		return result;
	}

	/**
	 * 現在のchoicesを全部読み込む
	 * 
	 * @param q
	 * @param db
	 * @param target
	 * @param rowBeanClass 行を格納するBeanのクラス
	 * @return List<FormItemTableRowWithIndex>
	 * @throws SQLException
	 */
	protected <T> List loadChoices(QueryRunner q, SmartDatabase db, AbstractFormItemData target, Class<T> rowBeanClass) throws SQLException {
		// Returns every index row of one item value, ordered by indx, as beans of rowBeanClass.
		// The lookup order is the same as the single loadRow. The database id comes from getId_
		// for SmartDatabaseImpl; otherwise it is boxed from getId.
		Long dbId;
		if(db instanceof SmartDatabaseImpl) {
			dbId = ((SmartDatabaseImpl)db).getId_();
		} else {
			dbId = new Long(db.getId());
		}
		int defId = target.getDefId();
		long recordId = target.getRecordId();
		if(defId == 0) {
			List rows;

			// A record id of 0 returns an empty list. Unlike the master-data branch, it does not
			// return null.
			if(recordId != 0) {
				int itemId = target.getItemId();

				if(target.getMemberId() > 0) {
					// 表データ
					rows = (List) q.query("select * from " + getTableName(db, target) + "_M where member_id=? and record_id=? and item_id=? and indx >= 0 order by indx",
						new BeanListHandler(ArrayDataDAO.MemberTableRow.class),
						new Object[] {Long.valueOf(target.getMemberId()), Long.valueOf(recordId), Integer.valueOf(itemId)});
				} else {
					// This branch casts db to SmartDatabaseImpl, so a non-member call with another
					// SmartDatabase type throws ClassCastException.
					RawDataRecord rawDataRecord = ((SmartDatabaseImpl)db).getRawDataRecord(recordId);
					if(rawDataRecord != null && rawDataRecord.isItemLoaded(itemId)) {
						// 適切なRawDataRecordが読み込み済みの場合は、クエリを発行せずにデータを生成して返却
						RawItemData rawData = rawDataRecord.get(itemId);
						if(rawData != null) {
							// The requested bean class decides which in-memory row type is built,
							// so callers get the same element type the query would have produced.
							if(rowBeanClass.equals(ArrayDataDAO.FormItemTableRowWithDataType.class)) {
								return genItemTableRowsWithDataType(recordId, dbId, rawData);
							} else {
								return genItemTableRowsWithIndex(recordId, dbId, rawData);
							}
						} else {
							return new ArrayList<Object>();
						}
					} else {
						if (!SmartdbUtil.isNormalModeItem(db, itemId)) {
							RawItemData rawData = null;
							try {
								RawDataRecordDAO dao = new RawDataRecordDAO((SmartDatabaseImpl)db);
								rawData = dao.loadMasterData(q, recordId, itemId);
							} catch (Exception e) {
								log.warn("failed to get master data." + e.getMessage());
							}
							// Missing master data returns null here, whereas a cached item without
							// data returns an empty list. loadSingleChoice handles both.
							if (rawData == null) {
								return null;
							} else {
								if(rowBeanClass.equals(ArrayDataDAO.FormItemTableRowWithDataType.class)) {
									return genItemTableRowsWithDataType(recordId, dbId, rawData);
								} else {
									return genItemTableRowsWithIndex(recordId, dbId, rawData);
								}
							}
						}
						// SmartDB テーブル
						rows = (List) q.query(
							"select * from " + getTableName(db, target) + " where db_id=? and record_id=? and item_id=? and ver=? and indx >= 0 order by indx",
							new BeanListHandler(rowBeanClass),
							new Object[] {dbId, Long.valueOf(recordId), Integer.valueOf(itemId), Integer.valueOf(target.getDataVersion())});
					}
				}
			} else {
				rows = new ArrayList<Object>();
			}

			return rows;
		} else {
			// When defId is not 0, rows are matched by database, record and version only, with no
			// item_id condition.
			return (List) q.query("select * from " + getTableName(db, target) + " where db_id=? and record_id=? and ver=? and indx >= 0 order by indx",
					new BeanListHandler(rowBeanClass), 
					new Object[]{dbId, Long.valueOf(recordId), Integer.valueOf(target.getDataVersion())});
		}
	}

	/**
	 * RawItemDataからリスト(FormItemTableRowWithDataType)を生成する
	 * 
	 * @param recordId
	 * @param dbId
	 * @param rawData
	 * @return
	 */
	private List<FormItemTableRowWithDataType> genItemTableRowsWithDataType(long recordId, Long dbId, RawItemData rawData) {
		// Builds one row per RawParams entry. Index, data type and params come from the entry; the
		// audit fields come from the item-level RawItemData, so every row shares them. A null raw
		// list gives an empty list.
		List<FormItemTableRowWithDataType> rows = new ArrayList<FormItemTableRowWithDataType>();

		if(rawData.getRawList() != null) {
			for(RawParams params : rawData.getRawList()) {
				FormItemTableRowWithDataType row = new FormItemTableRowWithDataType();
				row.setData_Type(params.getDataType());
				row.setIndx(params.getIndx());
				row.setParam1(params.getParam1());
				row.setParam2(params.getParam2());
				row.setParam3(params.getParam3());
				row.setDb_id(dbId);
				row.setRecord_id(recordId);
				row.setReg_account(rawData.getRegAccount());
				row.setReg_date(rawData.getRegDate());
				row.setUpd_account(rawData.getUpdAccount());
				row.setUpd_date(rawData.getUpdDate());
				rows.add(row);
			}
		}

		return rows;
	}

	/**
	 * RawItemDataからリスト(FormItemTableRowWithIndex)を生成する
	 * 
	 * @param recordId
	 * @param dbId
	 * @param rawData
	 * @return
	 */
	private List<FormItemTableRowWithIndex> genItemTableRowsWithIndex(long recordId, Long dbId, RawItemData rawData) {
		List<FormItemTableRowWithIndex> rows = new ArrayList<FormItemTableRowWithIndex>();

		if(rawData.getRawList() != null) {
			for(RawParams params : rawData.getRawList()) {
				// This constructor turns null or empty param1/param2 into NULL_STRING and a null
				// param3 into zero. The data-type variant above stores the values through setters
				// as given.
				FormItemTableRowWithIndex row = new FormItemTableRowWithIndex(params.getIndx(), params.getParam1(), params.getParam2(), params.getParam3());
				row.setDb_id(dbId);
				row.setRecord_id(recordId);
				row.setReg_account(rawData.getRegAccount());
				row.setReg_date(rawData.getRegDate());
				row.setUpd_account(rawData.getUpdAccount());
				row.setUpd_date(rawData.getUpdDate());
				rows.add(row);
			}
		}

		return rows;
	}

	/**
	 * 現在のchoicesを全部読み込む
	 * 
	 * @param q
	 * @param db
	 * @param target
	 * @return List<FormItemTableRowWithIndex>
	 * @throws SQLException
	 */
	protected List<FormItemTableRowWithIndex> loadChoices(QueryRunner q, SmartDatabaseImpl db, AbstractFormItemData target) throws SQLException {
		return loadChoices(q, db, target, FormItemTableRowWithIndex.class);
	}

	/**
	 * choices部分から、先頭のrowを読み込む
	 * 
	 * @return FormItemTableRowWithIndex
	 */
	protected FormItemTableRowWithIndex loadSingleChoice(QueryRunner q, SmartDatabaseImpl db, AbstractFormItemData target) throws SQLException {
		// Returns the lowest-index row, or null when loadChoices returned null or an empty list.
		List<FormItemTableRowWithIndex> l = loadChoices(q, db, target);
		if(l == null || l.size() == 0) {
			return null;
		}

		return l.get(0);
	}

	/**
	 * choices（List）のデータを、ver=0をロック的にSELECTして取得する。
	 * 
	 * @param q
	 * @param tableName
	 * @param target
	 * @return List<FormItemTableRow>
	 * @throws SQLException
	 */
	protected <T extends FormItemTableRow> List<T> lockVer0Choices(QueryRunner q, String tableName, AbstractFormItemData target, Class<T> rowBeanClass) throws SQLException {
		// SELECT ... FOR UPDATE locks every ver=0 row of the item, so another transaction writing
		// the same item waits until this one ends. A record id of 0 locks nothing and gives an
		// empty list.
		List<T> rows;
		if(target.getRecordId() != 0) {
			rows = (List) q.query("select * from " + tableName + " where db_id=? and record_id=? and item_id=? and ver=0 for update",
						new BeanListHandler(rowBeanClass),
						new Object[] {target.getDatabaseId(), Long.valueOf(target.getRecordId()), Integer.valueOf(target.getItemId())});
		} else {
			rows = new ArrayList<T>();
		}

		// previousVersion is used to carry the version number that the current rows will move to.
		// It stays 0 when there are no rows, in which case callers skip moveVer0Rows.
		target.setPreviousVersion(0);
		if (rows != null) {
			for(FormItemTableRow row : rows) {
				// 既存行の登録日時・登録者を引き継ぐ
				if(row.reg_date != null)
					target.setRegDate(DateUtil.parseDateString(row.reg_date));
				if(row.reg_account > 0)
					target.setRegAccountId(row.reg_account);

				// MAX(VER)+1 over every version of the item. If versions 0, 1 and 2 exist, this
				// gives 3. The same value is fetched once for each locked row.
				int nextVer = nextVersionNumber(q, tableName, target);
				target.setPreviousVersion(nextVer);
			}
		}

		return rows;
	}

	/**
	 * choices（List）のデータを、ver=0をロック的にSELECTして取得する。
	 * 
	 * @param q
	 * @param tableName
	 * @param target
	 * @return List<FormItemTableRowWithIndex>
	 * @throws SQLException
	 */
	protected List<FormItemTableRowWithIndex> lockVer0Choices(QueryRunner q, String tableName, AbstractFormItemData target) throws SQLException {
		return lockVer0Choices(q, tableName, target, FormItemTableRowWithIndex.class);
	}

	/**
	 * 現在のver0のRowを読み込む。次のバージョン番号を取得する。（まだインクリメントはしない）
	 * 
	 * @param q
	 * @param tableName
	 * @param target
	 * @return
	 * @throws SQLException
	 */
	protected FormItemTableRow lockVer0Row(QueryRunner q, String tableName, AbstractFormItemData target) throws SQLException {
		// Single-row form of lockVer0Choices: it locks the ver=0, index-0 row through
		// selectVer0RowForUpdate, carries over its registration data, and stores MAX(VER)+1 in
		// previousVersion.
		FormItemTableRow row = selectVer0RowForUpdate(q, tableName, target);

		target.setPreviousVersion(0);
		if (row != null) {
			// 既存行の登録日時・登録者を引き継ぐ
			if(row.reg_date != null)
				target.setRegDate(DateUtil.parseDateString(row.reg_date));
			if(row.reg_account > 0)
				target.setRegAccountId(row.reg_account);

			// The version is only recorded here. moveVer0Rows performs the move later, in the same
			// transaction.
			int nextVer = nextVersionNumber(q, tableName, target);
			target.setPreviousVersion(nextVer);
		}

		return row;
	}

	/**
	 * 現在のver0のRowを読み込む。次のバージョン番号を取得する。（まだインクリメントはしない）
	 * 
	 * @param q
	 * @param db
	 * @param target
	 * @return
	 * @throws SQLException
	 */
	protected FormItemTableRow lockVer0Row(QueryRunner q, SmartDatabaseImpl db, AbstractFormItemData target) throws SQLException {
		return lockVer0Row(q, getTableName(db, target), target);
	}

	/**
	 * 指定した情報で更新された新Rowを取得する
	 * 
	 * @param old
	 * @param updateDate
	 * @param updateAccount
	 * @param param1
	 * @param param2
	 * @param param3
	 * @return FormItemTableRow。変更がない場合はnull
	 */
	protected FormItemTableRow getUpdatedVer0Row(FormItemTableRow old, Date updateDate, int updateAccount, String param1, String param2, BigDecimal param3) {
		// The inputs are normalized the same way the stored row was, so null, "" and "NULL" all
		// compare as equal. For example, param1 "" against an old param1 "NULL" counts as no
		// change.
		param1 = StringUtils.defaultString(param1, NULL_STRING);
		param2 = StringUtils.defaultString(param2, NULL_STRING);
		param3 = param3 != null ? param3 : bigZero;
		if(param1.length() == 0)
			param1 = NULL_STRING;
		if(param2.length() == 0)
			param2 = NULL_STRING;

		// param3 is compared through BigDecimalUtil.valueEquals rather than BigDecimal.equals.
		// Returning null tells callers to undo the version they reserved.
		if(old != null && param1.equals(old.param1) && param2.equals(old.param2) && BigDecimalUtil.valueEquals(param3, old.param3))
			return null;	// 差がない為、追加不要

		// The new row carries the updater and the update date. Registration data is copied from
		// the old row so the original creator survives a new version. With no old row, the fields
		// stay 0/null and insertVer0Row fills them from the update values.
		FormItemTableRow r = new FormItemTableRow();
		r.param1 = param1;
		r.param2 = param2;
		r.param3 = param3;
		r.upd_account = updateAccount;
		r.upd_date = DateUtil.serializeDate(updateDate);

		if(old != null) {
			r.reg_account = old.reg_account;
			r.reg_date = old.reg_date;
		}

		return r;
	}

	/**
	 * 指定した選択肢をリストに追加する
	 * 
	 * @param target
	 * @param idx
	 * @param param1
	 * @param param2
	 * @param param3
	 * @return 引数として受け取ったリスト
	 */
	protected List<FormItemTableRowWithIndex> addChoiceToList(List<FormItemTableRowWithIndex> target, int idx, String param1, String param2, BigDecimal param3) {
		return addChoiceToList(target, new FormItemTableRowWithIndex(idx, param1, param2, param3));
	}

	/**
	 * 指定した選択肢をidx順となる位置でリストに追加する
	 * 
	 * @param target
	 * @param entry
	 * @return 引数として受け取ったリスト
	 */
	protected <T extends FormItemTableRowWithIndex> List<T> addChoiceToList(List<T> target, T entry) {
		// The entry goes before the first element with a strictly greater idx, so equal indexes
		// keep their insertion order. With [1, 3], entry 2 lands at position 1, giving [1, 2, 3];
		// another entry 3 is appended after the existing 3. Setting entry to null marks it as
		// placed.
		for(int i = 0; i < target.size(); i++) {
			T s = target.get(i);

			if(s.idx > entry.idx) {
				target.add(i, entry);
				entry = null;
				break;
			}
		}

		if(entry != null) {
			target.add(entry);
		}

		return target;
	}

	/**
	 * Marker row written in place of an empty choice list. getUpdatedVer0Choices compares an old
	 * single row against its params and idx to tell that the list is already empty.
	 */
	static final FormItemTableRowWithIndex NULL_CHOICE = new FormItemTableRowWithDataType(-1, null);

	/**
	 * Cached result of the Oracle check in safeBigDecimal; it stays null until the first
	 * BigDecimal with scale 5 or more is bound.
	 */
	private static Boolean isOracle;

	/**
	 * Member table name; the %s is filled with a binder id in createMemberDataTable.
	 */
	private static final String TABLENAME_MEMBERTABLE_PATTERN = "TBL_BRD_DATA_%s_M";

	/**
	 * 指定した選択肢で更新された新choicesを取得する
	 * 
	 * @return 変更がない場合はnull。空の場合はNULL_CHOICEのみのリスト
	 */
	protected <T extends FormItemTableRowWithIndex> List<T> getUpdatedVer0Choices(List<? extends FormItemTableRowWithIndex> old, Date updateDate, int updateAccount, List<T> news) {
		// List equality uses the row equals methods, which compare class, params and idx but not
		// the audit fields, so an unchanged list returns null. Rows of a different bean class
		// never compare equal.
		if(news.equals(old))
			return null;

		// An empty new list becomes a single NULL_CHOICE so the item keeps a ver=0 row. If the old
		// list is already only that marker, null is returned. When old is null and news is empty,
		// the empty list is returned unchanged.
		if(news.isEmpty() && old != null) {
			if(old.size() == 1) {
				FormItemTableRowWithIndex o1 = old.get(0);
				if(NULL_CHOICE.param1.equals(o1.param1) && NULL_CHOICE.param2.equals(o1.param2)
						&& BigDecimalUtil.valueEquals(NULL_CHOICE.param3, o1.param3) && NULL_CHOICE.idx == o1.idx)
					return null;	// 既にNULL_CHOICEのみ
			}
			news = new ArrayList<T>(1);
			((List) news).add(NULL_CHOICE);
		}

		// Registration data of the first old row is applied to every new row. The rows in news are
		// changed in place and returned.
		FormItemTableRow oldie = null;
		if(old != null && old.size() > 0)
			oldie = old.get(0);

		String strDate = DateUtil.serializeDate(updateDate);
		for(FormItemTableRowWithIndex r : news) {
			r.upd_account = updateAccount;
			r.upd_date = strDate;
			if(oldie != null) {
				r.reg_account = oldie.reg_account;
				r.reg_date = oldie.reg_date;
			}
		}

		return news;
	}

	/**
	 * Wraps one choice in a list and returns the first row that getUpdatedVer0Choices yields, or
	 * null when nothing changed.
	 */
	protected FormItemTableRowWithIndex getSingleUpdatedVer0Choice(List<FormItemTableRowWithIndex> old, Date updateDate, int updateAccount, int idx, String param1, String param2, BigDecimal param3) {
		List<FormItemTableRowWithIndex> l = new ArrayList<FormItemTableRowWithIndex>();
		addChoiceToList(l, idx, param1, param2, param3);
		l = getUpdatedVer0Choices(old, updateDate, updateAccount, l);
		if(l == null || l.size() == 0) {
			return null;
		}

		return l.get(0);
	}

	/**
	 * ver0の行を、lockVer0Row/lockVer0Choicesで取得済みのバージョン番号へ移す
	 * 
	 * @return 移動先のバージョン番号
	 */
	public static int moveVer0Rows(QueryRunner q, String tableName, AbstractFormItemData target) throws SQLException {
		// Uses the version that lockVer0Row or lockVer0Choices stored earlier, so it must run
		// after one of them in the same transaction. Every index row of ver 0 moves together: if
		// the lock found MAX(VER) 2, the ver=0 rows become ver 3.
		int nextVer = target.getPreviousVersion();

		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("UPDATE ");
		sqlbuf.append(tableName);
		sqlbuf.append(" SET VER=? WHERE DB_ID=? AND RECORD_ID=? AND ITEM_ID=? AND VER=0");

		q.update(sqlbuf.toString(), new Object[] {new Integer(nextVer), new Long(target.getDatabaseId()), new Long(target.getRecordId()), new Integer(target.getItemId())});

		return nextVer;
	}

	/**
	 * Oracleの場合、小数部が5桁以上のBigDecimalは文字列として渡す
	 */
	private static Object safeBigDecimal(BigDecimal d) {
		// Only values with scale 5 or more trigger the check. If the check fails, the database is
		// treated as not Oracle. On Oracle, 1.23456 (scale 5) is bound as the string "1.23456";
		// 1.2345 (scale 4) is bound as a BigDecimal.
		if(d != null && d.scale() >= 5) {
			if(isOracle == null) {
				try {
					// The connection is opened just for the product check and closed in finally,
					// even when the check throws.
					Connection conn = Application.getHibikiApplication().getDBConnection();
					try {
						isOracle = DatabaseSessionJDBC.isOracle(conn);
					} finally {
						conn.close();
					}
				} catch(Exception e) {
					log.error("failed to check for Oracle", e);
					isOracle = false;
				}
			}
			if(!isOracle) {
				return d;
			}
			return d.toString();
		}
		return d;
	}

	protected static void insertVer0Row(QueryRunner q, String tableName, Long databaseId, Long recordId, Integer itemId, Integer dataType, Integer indx, FormItemTableRow fields) throws SQLException {
		// Missing fields get defaults first: upd_date becomes now, reg_date becomes upd_date,
		// reg_account becomes upd_account, and param3 becomes zero. This changes the caller's
		// fields object. param1 and param2 are bound as given.
		if(fields.upd_date == null)
			fields.upd_date = DateUtil.serializeDate(new Date());
		if(fields.reg_date == null)
			fields.reg_date = fields.upd_date;
		if(fields.reg_account == 0)
			fields.reg_account = fields.upd_account;
		if(fields.param3 == null)
			fields.param3 = bigZero;

		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("INSERT INTO ");
		sqlbuf.append(tableName);
		sqlbuf.append("(DB_ID,RECORD_ID,ITEM_ID,DATA_TYPE,INDX,VER,");
		sqlbuf.append("PARAM1,PARAM2,PARAM3,");
		sqlbuf.append("UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)");
		sqlbuf.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,0)");

		// Only this insert passes param3 through safeBigDecimal; insertVer0Choices binds it
		// directly.
		q.update(sqlbuf.toString(), new Object[] {databaseId, recordId, itemId, dataType, indx, zero,
				fields.param1, fields.param2, safeBigDecimal(fields.param3),
				new Integer(fields.upd_account), fields.upd_date, new Integer(fields.reg_account), fields.reg_date});
	}

	protected static void insertVer0Choices(DatabaseSessionQueryRunner q, String tableName, Long databaseId, Long recordId, Integer itemId, Integer dataType, List<FormItemTableRowWithIndex> choices) throws SQLException {
		// An empty list writes nothing. getUpdatedVer0Choices turns an empty list into NULL_CHOICE
		// before it reaches this point.
		if(choices.size() == 0)
			return;

		// 更新・登録情報は先頭の要素のものを全件に利用する
		FormItemTableRow fields = choices.get(0);
		String upd_date = fields.upd_date;
		if(upd_date == null)
			upd_date = DateUtil.serializeDate(new Date());
		String reg_date = fields.reg_date;
		if(reg_date == null)
			reg_date = upd_date;
		int reg_account = fields.reg_account;
		if(reg_account == 0)
			reg_account = fields.upd_account;

		Integer upd = new Integer(fields.upd_account);
		Integer reg = new Integer(reg_account);

		// Thirteen binds per row match the 13 placeholders; DEL_FLAG is the literal 0 in the
		// VALUES list.
		Object[][] binds = new Object[choices.size()][13];
		for(int i = 0; i < choices.size(); i++) {
			FormItemTableRowWithIndex f = choices.get(i);
			binds[i][0] = databaseId;
			binds[i][1] = recordId;
			binds[i][2] = itemId;
			binds[i][3] = dataType;
			binds[i][4] = new Integer(f.idx);
			binds[i][5] = zero;
			binds[i][6] = f.param1;
			binds[i][7] = f.param2;
			binds[i][8] = f.param3;
			binds[i][9] = upd;
			binds[i][10] = upd_date;
			binds[i][11] = reg;
			binds[i][12] = reg_date;
		}

		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("INSERT INTO ");
		sqlbuf.append(tableName);
		sqlbuf.append("(DB_ID,RECORD_ID,ITEM_ID,DATA_TYPE,INDX,VER,");
		sqlbuf.append("PARAM1,PARAM2,PARAM3,");
		sqlbuf.append("UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)");
		sqlbuf.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,0)");

		q.batch(sqlbuf.toString(), binds);
	}

	/**
	 * Copies the target's audit values into a row and delegates. A zero registration account is
	 * then replaced by the update account inside the insert.
	 */
	public static void insertVer0Row(QueryRunner q, String tableName, AbstractFormItemData target, int dataType, int index, String param1, String param2, BigDecimal param3) throws SQLException {
		FormItemTableRow fields = new FormItemTableRow();
		fields.param1 = param1;
		fields.param2 = param2;
		fields.param3 = param3;
		fields.upd_date = DateUtil.serializeDate(target.getUpdDate());
		fields.reg_date = DateUtil.serializeDate(target.getRegDate());
		fields.upd_account = target.getUpdAccountId();
		fields.reg_account = target.getRegAccountId();

		insertVer0Row(q, tableName, new Long(target.getDatabaseId()), new Long(target.getRecordId()), new Integer(target.getItemId()), new Integer(dataType), new Integer(index), fields);
	}

	/**
	 * NULL値の行をver0として登録する
	 * 
	 * @return 登録した場合はtrue。変更がない場合はfalse
	 */
	protected boolean insertVer0NullRow(QueryRunner q, String tableName, AbstractFormItemData target) throws SQLException {
		// Runs the full write sequence with a null value: lock, compare against ("NULL", "NULL",
		// 0), move the old row, then insert at ver 0 with index 0.
		FormItemTableRow ver0 = lockVer0Row(q, tableName, target);
		FormItemTableRow updated = getUpdatedVer0Row(ver0, target.getUpdDate(), target.getUpdAccountId(), null, null, bigZero);
		if(updated == null) {
			// updated is null only when a ver=0 row existed, so this takes previousVersion from
			// MAX(VER)+1 back to MAX(VER).
			target.setPreviousVersion(target.getPreviousVersion() - 1);
			return false;
		}

		// The move runs only when an old row exists; otherwise there is nothing at ver 0 to free
		// up.
		if(ver0 != null)
			moveVer0Rows(q, tableName, target);

		insertVer0Row(q, tableName, new Long(target.getDatabaseId()), new Long(target.getRecordId()), new Integer(target.getItemId()), new Integer(getType()), zero, updated);
		return true;
	}

	protected boolean insertVer0NullRow(QueryRunner q, SmartDatabaseImpl db, AbstractFormItemData target) throws SQLException {
		return insertVer0NullRow(q, getTableName(db, target), target);
	}

	/**
	 * 単一行のver0を更新する。変更がある場合は旧ver0を退避して新しい行を登録する
	 * 
	 * @return 登録した場合はtrue。変更がない場合はfalse
	 */
	protected boolean simpleVer0Update(QueryRunner q, String tableName, AbstractFormItemData target, boolean isNull, String param1, String param2, BigDecimal param3) throws SQLException {
		// Profiling spans wrap each step. Every return path closes prof, so a new exit must also
		// call finishProf.
		DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "AbstractFormItemDataDAO.simpleVer0Update");
		if(isNull) {
			DAProf child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " insertVer0NullRow");
			// insertVer0NullRow takes its own lock, which is why the null path returns before the
			// lockVer0Row below.
			boolean inserted = insertVer0NullRow(q, tableName, target);
			CABHelper.finishProf(child);
			CABHelper.finishProf(prof);
			return inserted;
		}

		DAProf child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " lockVer0Row");
		FormItemTableRow ver0 = lockVer0Row(q, tableName, target);
		CABHelper.finishProf(child);

		child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " getUpdatedVer0Row");
		FormItemTableRow updated = getUpdatedVer0Row(ver0, target.getUpdDate(), target.getUpdAccountId(), param1, param2, param3);
		CABHelper.finishProf(child);
		// As in insertVer0NullRow, a null result means a ver=0 row existed, so the decrement
		// returns previousVersion to MAX(VER).
		if(updated == null) {
			target.setPreviousVersion(target.getPreviousVersion() - 1);
			CABHelper.finishProf(prof);
			return false;
		}

		if(ver0 != null) {
			child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " moveVer0Rows");
			moveVer0Rows(q, tableName, target);
			CABHelper.finishProf(child);
		}

		child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " insertVer0Row");
		insertVer0Row(q, tableName, new Long(target.getDatabaseId()), new Long(target.getRecordId()), new Integer(target.getItemId()), new Integer(getType()), zero, updated);
		CABHelper.finishProf(child);
		CABHelper.finishProf(prof);
		return true;
	}

	protected boolean simpleVer0Update(QueryRunner q, SmartDatabaseImpl database, AbstractFormItemData target, boolean isNull, String param1, String param2, BigDecimal param3) throws SQLException {
		return simpleVer0Update(q, getTableName(database, target), target, isNull, param1, param2, param3);
	}

	/**
	 * Callers run this only after finding a ver=0 row, so MAX(VER) is not null. The result counts
	 * every stored version of the item, whatever its del_flag.
	 */
	public static int nextVersionNumber(QueryRunner q, String tableName, AbstractFormItemData target) throws SQLException {
		StringBuilder sqlbuf = new StringBuilder();
		sqlbuf.append("SELECT MAX(VER)+1 FROM ");
		sqlbuf.append(tableName);
		sqlbuf.append(" WHERE DB_ID=? AND RECORD_ID=? AND ITEM_ID=?");

		Integer nextVer = (Integer) q.query(sqlbuf.toString(), ImprovedScalarHandler.integerHandler,
				new Object[] {new Long(target.getDatabaseId()), new Long(target.getRecordId()), new Integer(target.getItemId())});
		return nextVer;
	}

	/**
	 * Audit values are copied from the row only when the target already has an update date;
	 * otherwise the target is left as it is.
	 */
	protected void setCommonFields(AbstractFormItemData target, FormItemTableRow fields) {
		if(target.getUpdDate() != null) {
			target.setUpdAccountId(fields.upd_account);
			target.setUpdDate(DateUtil.parseDateString(fields.upd_date));
			target.setRegAccountId(fields.reg_account);
			target.setRegDate(DateUtil.parseDateString(fields.reg_date));
		}
	}

	/**
	 * This and the next three interface methods throw UnsupportedOperationException, naming the
	 * concrete class, unless a subclass overrides them.
	 */
	@Override
	public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public String toString(FormItem formItem, FormItemData data, Account account) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public void fromString(FormItem formItem, FormItemData data, Account account, String value) throws Exception {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm) throws Exception {
		throw new UnsupportedOperationException(getClass().getName());
	}

	//////////////////////////////////////////////////////
	// FormItemDatum Row Operations
	//////////////////////////////////////////////////////

	public static class FormItemTableRow {
		/**
		 * dbutils bean handlers fill these public fields from columns of the same names through
		 * the setters below. A no-argument constructor is needed for that.
		 */
		public String param1;			// (480)
		public String param2;			// (480)
		public BigDecimal param3;

		public String upd_date;			// (19)
		public int upd_account;			// 4

		public String reg_date;			// (19)
		public int reg_account;			// 4

		public FormItemTableRow() {
		}

		/**
		 * Normalizes like getUpdatedVer0Row, so a row built from new input compares equal to a
		 * stored one. (null, "", null) becomes ("NULL", "NULL", 0).
		 */
		protected FormItemTableRow(String param1, String param2, BigDecimal param3) {
			param1 = StringUtils.defaultString(param1, NULL_STRING);
			param2 = StringUtils.defaultString(param2, NULL_STRING);
			param3 = param3 != null ? param3 : bigZero;
			if(param1.length() == 0)
				param1 = NULL_STRING;
			if(param2.length() == 0)
				param2 = NULL_STRING;

			this.param1 = param1;
			this.param2 = param2;
			this.param3 = param3;
		}

		/**
		 * @param param1 the param1 to set
		 */
		public void setParam1(String param1) {
			this.param1 = param1;
		}

		/**
		 * @param param2 the param2 to set
		 */
		public void setParam2(String param2) {
			this.param2 = param2;
		}

		/**
		 * @param param3 the param3 to set
		 */
		public void setParam3(BigDecimal param3) {
			this.param3 = param3;
		}

		/**
		 * @param reg_account the reg_account to set
		 */
		public void setReg_account(int reg_account) {
			this.reg_account = reg_account;
		}

		/**
		 * @param reg_date the reg_date to set
		 */
		public void setReg_date(String reg_date) {
			this.reg_date = reg_date;
		}

		/**
		 * @param upd_account the upd_account to set
		 */
		public void setUpd_account(int upd_account) {
			this.upd_account = upd_account;
		}

		/**
		 * @param upd_date the upd_date to set
		 */
		public void setUpd_date(String upd_date) {
			this.upd_date = upd_date;
		}

		/**
		 * Requires exactly the same class, so a FormItemTableRowWithIndex never equals a plain
		 * FormItemTableRow. upsertFormItemDataRow and getUpdatedVer0Choices depend on this
		 * comparison.
		 */
		@Override
		public boolean equals(Object o) {
			if(o == null)
				return false;
			if(!o.getClass().equals(getClass()))
				return false;

			FormItemTableRow r = (FormItemTableRow) o;

			if(!r.param1.equals(param1))
				return false;
			if(!r.param2.equals(param2))
				return false;
			if(!BigDecimalUtil.valueEquals(r.param3, param3))
				return false;

			// upd_accountとupd_dateは検査対象外

			return true;
		}
	}

	/**
	 * Adds the record and database ids that the batch loaders read back to match rows to targets.
	 */
	public static class FormItemTableRowWithRecordId extends FormItemTableRow {
		Long record_id;
		Long db_id;

		public FormItemTableRowWithRecordId() {
			super();
		}

		protected FormItemTableRowWithRecordId(String param1, String param2, BigDecimal param3) {
			super(param1, param2, param3);
		}

		public Long getRecord_id() {
			return record_id;
		}

		public void setRecord_id(Long record_id) {
			this.record_id = record_id;
		}

		/**
		 * The Object overload takes whatever numeric type the JDBC driver returns and converts it
		 * with LongSet.convertToLong. A value that cannot be converted throws
		 * IllegalArgumentException instead of leaving a null id.
		 */
		public void setRecord_id(Object record_id) {
			this.record_id = LongSet.convertToLong(record_id);
			if(this.record_id == null) {
				throw new IllegalArgumentException("cannot get record_id from " + record_id);
			}
		}

		/**
		 * There is only this Object form for db_id, so Long arguments from the row builders above
		 * also pass through the conversion.
		 */
		public void setDb_id(Object db_id) {
			this.db_id = LongSet.convertToLong(db_id);
			if(this.db_id == null) {
				throw new IllegalArgumentException("cannot get db_id from " + db_id);
			}
		}
	}

	public static class FormItemTableRowWithIndex extends FormItemTableRowWithRecordId {
		/**
		 * Filled from the INDX column by setIndx, because the field name differs from the column
		 * name.
		 */
		public int idx;					// 4

		public FormItemTableRowWithIndex() {
			super();
		}

		protected FormItemTableRowWithIndex(int idx, String param1, String param2, BigDecimal param3) {
			super(param1, param2, param3);
			this.idx = idx;
		}

		/**
		 * Accepts a Number, or a String that parses as an int. Anything else, including null,
		 * throws IllegalArgumentException.
		 */
		public void setIndx(Object idx) {
			if(idx instanceof Number) {
				this.idx = ((Number) idx).intValue();
			} else if(idx instanceof String) {
				this.idx = Integer.parseInt((String) idx);
			} else {
				throw new IllegalArgumentException("cannot get indx from " + idx);
			}
		}

		/**
		 * The cast is valid because the base equals has already required the exact same class.
		 */
		@Override
		public boolean equals(Object o) {
			boolean s = super.equals(o);
			if(s == false)
				return false;

			FormItemTableRowWithIndex r = (FormItemTableRowWithIndex) o;

			return r.idx == idx;
		}
	}

	//////////////////////////////////////////////////////
	// Data Storage Filename
	//////////////////////////////////////////////////////

	protected static String getStoreFilename(String prefix, String ext, long dbId, int itemId, long recordId, int idx, int verNum) {
		// Builds "/" + record directory + prefix_db_item_record_idx_ver.ext. With prefix "F", ext
		// "dat", db 5, item 7, record 42, idx 0 and version 3, the name part is
		// "F_5_7_42_0_3.dat".
		StringBuilder buf = new StringBuilder();
		buf.append("/");
		buf.append(AbstractFormItemData.getRecordDirectory(recordId));
		buf.append(prefix);
		buf.append("_");
		buf.append(dbId);
		buf.append("_");
		buf.append(itemId);
		buf.append("_");
		buf.append(recordId);
		buf.append("_");
		buf.append(idx);
		buf.append("_");
		buf.append(verNum);
		buf.append(".");
		buf.append(ext);
		return buf.toString();
	}

	/**
	 * Same layout with the member id in place of the version, so deleteAllStoredFiles matches both
	 * kinds of file.
	 */
	protected static String getStoreMemberFilename(String prefix, String ext, long dbId, int itemId, long recordId, int idx, long memberId) {
		StringBuilder buf = new StringBuilder();
		buf.append("/");
		buf.append(AbstractFormItemData.getRecordDirectory(recordId));
		buf.append(prefix);
		buf.append("_");
		buf.append(dbId);
		buf.append("_");
		buf.append(itemId);
		buf.append("_");
		buf.append(recordId);
		buf.append("_");
		buf.append(idx);
		buf.append("_");
		buf.append(memberId);
		buf.append(".");
		buf.append(ext);
		return buf.toString();
	}

	/**
	 * 指定したディレクトリ内にある指定したレコードに属するファイルをすべて削除する<br>
	 * <br>
	 * ファイル保管先パターン：<br>
	 * DESIGNATED_DIR / RECORD_DIRECTORY_NAME / PREFIX_(dbid)_(itemid)_(recordid)_(index)_(...).EXT<br>
	 * <br>
	 * 
	 * @param baseDirectory 保管先ベースディレクトリ形式
	 * @param prefix ファイルプレフィックス名
	 * @param ext 拡張子
	 * @param dbId 対象のSMART DBのシステムIDを指定
	 * @param itemId 対象のアイテムシステムIDを指定
	 * @param recordId 対象のレコードシステムIDを指定
	 */
	protected void deleteAllStoredFiles(String baseDirectory, String prefix, String ext, long dbId, int itemId, long recordId) {
		// Timing is measured only when trace logging is enabled.
		long beginTime = 0;
		if (log.isTraceEnabled()) beginTime = System.currentTimeMillis();
		try {
			// 対象のディレクトリが存在するか否かを確認し、該当ディレクトリ以下のファイルを探索する
			StringBuilder recordBaseDir = new StringBuilder();
			recordBaseDir.append(Application.getHibikiApplication().getDataDirectory());
			recordBaseDir.append("/");
			recordBaseDir.append(baseDirectory);
			recordBaseDir.append("/");
			recordBaseDir.append(AbstractFormItemData.getRecordDirectory(recordId));
			File dir = new File(recordBaseDir.toString());
			if (! dir.exists()) {
				if (log.isTraceEnabled()) log.trace("Specified directory is not found. " + recordBaseDir.toString());
				return;
			}
			if (! dir.isDirectory()) {
				log.error("'" + recordBaseDir.toString() + "' is not a directory.");
				return;
			}

			// prefix and ext are inserted into the pattern as regex text. With F, 5, 7, 42 and
			// dat, the pattern is F_5_7_42_(.*)\.dat, which matches F_5_7_42_0_3.dat but not
			// F_5_7_420_0_3.dat.
			String regex = prefix
					+ "_" + String.valueOf(dbId)
					+ "_" + String.valueOf(itemId)
					+ "_" + String.valueOf(recordId)
					+ "_(.*)\\." + ext;
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.getName().matches(regex)) {
					// 対象ファイルを削除する
					file.delete();
					log.info("Purge file: '" + file.getName() + "'");
				}
			}
		} finally {
			if (log.isTraceEnabled()) log.trace("#deleteAllStoredFiles() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
		}
	}

	/**
	 * Delegates to FileDAO with the given ids; nothing else happens here.
	 */
	protected void deleteFilesById(String... fileIds) {
		// データベースレコード及びファイルを削除する
		FileDAO.getInstance().deleteSmartDBLocalFile(fileIds);
	}

	//////////////////////////////////////////////////////
	// FormItemData methods implements
	//////////////////////////////////////////////////////

	@Override
	public void load(Collection<? extends DataRecord> records, QueryRunner q, FormItem formItem, Account loadAccount) {
		// 未実装
		log.debug("Collection-loading not implemented for " + formItem);
	}

	/**
	 * Creates one cleared data object per record, in iteration order. simpleCollectionLoad relies
	 * on that order to pair the objects back with their records.
	 */
	protected List<AbstractFormItemData> makeBlankDataObjects(Collection<DataRecordImpl> records, FormItem formItem) {
		List<AbstractFormItemData> blankDataObjects = new ArrayList<AbstractFormItemData>();

		int formId = formItem.getId();
		int formDefId = formItem.getDefId();

		for(DataRecordImpl element : records) {
			SmartDatabaseImpl database = element.getDatabase();
			AbstractFormItemData data = (AbstractFormItemData) formItem.createNewDataObject(database);
			data.clear();
			data.setSignature(database.getId(), element.getRecordId(), formId, formDefId);
			data.setBaseDirectory(database.getBaseDirectory());
			blankDataObjects.add(data);
		}

		return blankDataObjects;
	}

	/**
	 * Called by simpleCollectionLoad once per data object with its row, which is null when no row
	 * was found. The default throws, so subclasses that use simpleCollectionLoad override it.
	 */
	protected void load(QueryRunner q, FormItemData target, FormItemTableRow row) throws Exception {
		throw new UnsupportedOperationException(getClass().getName());
	}

	protected void simpleCollectionLoad(Collection<DataRecordImpl> records, QueryRunner q, FormItem formItem, Account loadAccount) {
		Iterator<DataRecordImpl> iter = records.iterator();
		if(!iter.hasNext())
			return;
		// The first record's database supplies the table name, so every record passed in must
		// belong to that database.
		SmartDatabaseImpl database = iter.next().getDatabase();

		// blank dataobjectの生成
		List<AbstractFormItemData> blankDataObjects = makeBlankDataObjects(records, formItem);

		// 現在値のロード
		try {
			Hashtable<Object, Object> rows;
			// Defined items are read from a per-definition table keyed by db_id; other items are
			// read from the database table keyed by record id.
			if(formItem.getDefId() > 0) {
				// データオブジェクトのベースロード
				String tableName = "TBL_CAB_DEFITEM_DATA_" + formItem.getDefId();
				rows = loadRowDefItem(q, tableName, blankDataObjects);
			} else {
				rows = loadRow(q, database.getTableName(), blankDataObjects);
			}
			for(FormItemData element : blankDataObjects) {
				// 個別要素特有のロード
				load(q, element, (FormItemTableRow) rows.get(element));
			}

			// add to record
			int i = 0;
			// Records and data objects are paired by position; this works because
			// makeBlankDataObjects kept the iteration order.
			for(Iterator<DataRecordImpl> iter2 = records.iterator(); iter2.hasNext();) {
				DataRecordImpl element = iter2.next();
				AbstractFormItemData itemData = (AbstractFormItemData) blankDataObjects.get(i++);
				// For defined items, the signature is reset to record id 1, with the definition id
				// as both item id and defId, before the data object is attached.
				if(formItem.getDefId() > 0) {
					long dbId = itemData.getDatabaseId();
					long recordId = 1;
					int itemId = itemData.getDefId();
					int defId = itemData.getDefId();
					itemData.setSignature(dbId, recordId, itemId, defId);
				}
				element.putData(itemData);
			}

		} catch(Exception e) {
			log.error("failed to Collection-load " + formItem.getTypeDescriptor(), e);
		}
	}

	/**
	 * function is inserted verbatim as the SELECT expression. null recordIds aggregates over the
	 * whole item; an empty collection returns null. Up to 200 ids give one scalar. More ids are
	 * split into blocks of 200 and a List of per-block results is returned, so 450 ids give a list
	 * of three values (200, 200 and 50 ids).
	 */
	protected Object aggregateAcrossRecordId(String function, QueryRunner q, String tableName,
		Collection<?> recordIds, Long dbId, Integer itemId, boolean isForDeletedDocView) throws SQLException {
		StringBuilder sql = new StringBuilder("select ");
		sql.append(function);
		sql.append(" from ");
		sql.append(tableName);
		sql.append(" where db_id =?  and item_id = ? and indx = 0 and ver=0 and ");
		sql.append(" del_flag=");
		sql.append( isForDeletedDocView ? 1 : 0 );
		sql.append(" ");

		if(recordIds == null) {
			return q.query(sql.toString(), new ScalarHandler(), new Object[] {dbId, itemId});
		}

		if(recordIds.size() == 0)
			return null;
		if(recordIds.size() <= 200) {
			List<Object> binds = new ArrayList<Object>();
			sql.append(" and record_id in (");
			binds.add(dbId);
			binds.add(itemId);
			for(Iterator<? extends Object> iter = recordIds.iterator(); iter.hasNext();) {
				Object element = iter.next();
				// Elements may be DataRecord objects or plain id values; records are reduced to
				// their id.
				if(element instanceof DataRecord) {
					DataRecord dbrec = (DataRecord) element;
					element = new Long(dbrec.getRecordId());
				}
				sql.append("?,");
				binds.add(element);
			}

			// Removes the trailing comma left by the "?," loop.
			sql.deleteCharAt(sql.length() - 1);
			sql.append(")");

			return q.query(sql.toString(), new ScalarHandler(), binds.toArray());
		} else {
			List<Object> batch = new ArrayList<Object>();
			List<Object> results = new ArrayList<Object>();

			for(Iterator<?> iter = recordIds.iterator(); iter.hasNext();) {
				Object name = iter.next();
				batch.add(name);
				if(batch.size() == 200) {
					results.add(aggregateAcrossRecordId(function, q, tableName, batch, dbId, itemId, isForDeletedDocView));
					batch.clear();
				}
			}
			if(batch.size() > 0) {
				results.add(aggregateAcrossRecordId(function, q, tableName, batch, dbId, itemId, isForDeletedDocView));
			}

			return results;
		}
	}

	/**
	 * レコードをまたいだ合計を算出する
	 * 
	 * @param q
	 * @param item 該当アイテム
	 * @param database 該当バインダー
	 * @param recordIdSql サブクエリで取得したレコードID
	 * @param recordIdBinds サブクエリのbind
	 * @param account 未使用
	 * @param isForDeletedDocView 削除済み文書を対象とする場合はtrue
	 * @return 合計値
	 * @throws SQLException 例外
	 */
	public BigDecimal aggregateAcrossRecordId(QueryRunner q, FormItem item, SmartDatabase database,
			String recordIdSql, List<? extends Object> recordIdBinds, Account account, boolean isForDeletedDocView) throws SQLException {
		// Sums one item across records. Mode 1 sums a master view column, restricted by the main
		// master item's stored values. Mode 2 sums the referred master column, restricted by the
		// refer button item. Any other mode sums param3 of current rows. When the mode's master
		// setup is unusable, or no row matches, it returns zero.
		long start = System.currentTimeMillis();
		List<Object> binds = Lists.newArrayList();
		List<String> parts = Lists.newArrayList();
		String aggregateCol = null;
		String tableName = null;
		if (item.getMode() == 1) {
			// マスター登録されている場合
			Long binderId = BRD.getBinderDAO().getBinderIdFromDbId(database.getId());
			Binder binder = BRD.getBinderDAO().findById(binderId);

			String privateType = null;
			SmartForm form = null;
			try {
				form = binder.getSmartCabinet().getForm();
			} catch (BinderException e) {
				log.error("failed when loading SmartForm for binder " + binder + ", ignored", e);
			}
			MasterView masterView = null;
			if (Master.isEnabled()) {
				try {

					masterView = binder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + binder + ", ignored", e);
				}
			}
			// The result is zero when the form, the master view or the main item cannot be
			// resolved; load errors for the form or view are logged and lead here.
			FormItem mainItem = (form == null || masterView == null) ? null : form.findItemByMasterItemKey(masterView.getMasterPrimaryItemKey());
			if (mainItem == null) {
				return bigZero;
			}
    		// The subquery selects param3 for a NumberItem main item and param1 otherwise, and
    		// compares it with the master primary key column.
    		if (mainItem instanceof NumberItem) {
    			privateType = "param3";
    		} else {
    			privateType = "param1";
    		}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(item.getMasterItemKey());
			aggregateCol = masterView.getMasterViewColumn(item.getMasterItemKey()).getColumnNameWithTableAlias();

			// The FROM clause is the master view's table phrases joined with " left join ".
			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, false), " left join ");
			// Without recordIdSql, the condition is "1=1" and the sum covers every row of the
			// joined view.
			if (recordIdSql != null) {
				MasterViewColumn masterColumn = masterView.getPrimaryMasterViewColumn();
				String primaryKey = masterColumn.getColumnNameWithTableAlias();
				// メインのマスター区分キーに紐づくレコードID群を取得
				parts.add(String.format(
						"%s in (select %s from %s where item_id = ? and ver=0 and %s and record_id in (%s))", //
						primaryKey, //
						privateType, //
						database.getTableName(), //
						isForDeletedDocView ? "del_flag=1" : "del_flag=0", //
						recordIdSql));
				binds.add(mainItem.getId());
				binds.addAll(recordIdBinds);
			} else {
				parts.add("1=1");
			}
		} else if (item.getMode() == 2) {
			// マスター参照が設定されている場合
			MasterReferItemWrapper refItemW = MasterReferItemWrapper.instance(item);
			if (! refItemW.isValid()) {
				// マスター参照設定にエラーがある場合は 0
				return bigZero;
			}

			DataRecordSelectorItem referButtonItem = refItemW.getReferButtonItem();
			Binder binder  = referButtonItem.getBinder();
			MasterView masterView = null;
			if (Master.isEnabled()) {
				try {
					masterView = binder.getMasterSuperView();
				} catch (SQLException e) {
					log.error("failed when loading MasterSuperView for binder " + binder + ", ignored", e);
				}
			}

			List<String> targetItemKeys = new ArrayList<String>();
			targetItemKeys.add(refItemW.getReferedMasterItem().getItem().getMasterItemKey());
			// targetItemKeys is built before this check, but without a master view the result is
			// zero anyway.
			if (masterView == null) {
				return bigZero;
			}
			aggregateCol = masterView.getMasterViewColumn(refItemW.getReferedMasterItem().getItem().getMasterItemKey()).getColumnNameWithTableAlias();

			tableName = StringUtils.join(masterView.getTableLeftJoinPhrases(targetItemKeys, false), " left join ");
			if (recordIdSql != null) {
				MasterViewColumn masterColumn = masterView.getPrimaryMasterViewColumn();
				String primaryKey = masterColumn.getColumnNameWithTableAlias();
				String searchType;
				// A string primary key is compared with param1 as is; a numeric key with
				// to_number(param1); any other type returns zero.
				if (masterColumn.isString()) {
					searchType = "param1";
				} else if (masterColumn.isNumber()) {
					searchType = "to_number(param1) as param1";
				} else {
					// タイプが数値または文字列ではない場合は 0 を返す
					return bigZero;
				}
				// メインのマスター区分キーに紐づくレコードID群を取得
				parts.add(String.format(
						"%s in (select %s from %s where item_id = ? and ver=0 and del_flag=%d and param3<>0 and record_id in (%s))", //
						primaryKey, //
						searchType, //
						database.getTableName(), //
						isForDeletedDocView ? 1 : 0,
						recordIdSql));
				binds.add(referButtonItem.getId());
				binds.addAll(recordIdBinds);
			} else {
				parts.add("1=1");
			}
		} else {
			aggregateCol = "param3";
			tableName = database.getTableName();
			parts.add("item_id=?");
			binds.add(item.getId());
			parts.add("ver=0");
			if(isForDeletedDocView) {
				parts.add("del_flag=1");
			} else {
				parts.add("del_flag=0");
			}
			if (recordIdSql != null) {
				parts.add(String.format("record_id in (%s)", recordIdSql));
				binds.addAll(recordIdBinds);
			}
		}
		// In the plain mode with item 12, the SQL is "select sum(param3) from T where item_id=?
		// and ver=0 and del_flag=0 and record_id in (...)", with binds [12] followed by
		// recordIdBinds.
		String sql = String.format("select sum(%s) from %s where %s",
				aggregateCol, tableName, Joiner.on(" and ").join(parts));
		BigDecimal num = (BigDecimal) q.query(sql, new ImprovedScalarHandler(BigDecimal.class), binds.toArray());
		// SUM over no rows gives null, which is turned into zero.
		if (num == null)
			num = bigZero;
		if (log.isTraceEnabled()) {
			long end = System.currentTimeMillis();
			log.trace(String.format("Aggregate %s [%d ms]: %s", item, end - start, CABHelper.fillSql(sql, binds)));
		}

		return num;
	}

	/**
	 * Logical delete: sets DEL_FLAG=1 on every version and index of the item in that record, and
	 * returns the number of rows updated.
	 */
	public static int delete(QueryRunner q, String tableName, long dbId, long recordId, int itemId) throws SQLException {
		return q.update("UPDATE " + tableName + " SET DEL_FLAG=1 WHERE DB_ID=? AND RECORD_ID=? AND ITEM_ID=?", new Object[] {new Long(dbId), new Long(recordId), new Integer(itemId)});
	}

	/**
	 * Physical counterpart of delete: removes every version and index of the item in that record.
	 */
	public static int purge(QueryRunner q, String tableName, long dbId, long recordId, int itemId) throws SQLException {
		return q.update("DELETE FROM " + tableName + " WHERE DB_ID=? AND RECORD_ID=? AND ITEM_ID=?", new Object[] {new Long(dbId), new Long(recordId), new Integer(itemId)});
	}

	/**
	 * @return LuceneのIndex別KEYを返す
	 */
	public static final String getFullTextIndexKey(long dbId, long recordId, long itemId) {
		// dbId 5, record 42 and item 7 give "5,42,7". BasicBulkLoaderCallbacks uses this key for
		// Lucene queue entries.
		return dbId + "," + recordId + "," + itemId;
	}

	public static class DataRecordRowProcessor extends BasicRowProcessor {
		/**
		 * Ignores the requested type and builds a DataRecordImpl from the DB_ID and RECORD_ID
		 * columns.
		 */
		public <T> T toBean(ResultSet rs, Class<? extends T> type) throws SQLException {
			return (T) new DataRecordImpl(rs.getLong("DB_ID"), rs.getLong("RECORD_ID"));
		}
	}

	/**
	 * @param q
	 * @param db
	 * @param itemId
	 * @return NULLのレコード系以外（実際に入力がある）のレコード全て
	 */
	@Override
	public Collection<Long> getNotNullRecordIds(QueryRunner q, SmartDatabaseImpl db, Integer itemId) throws SQLException {
		// Returns each distinct record id that has any row for the item in this database. The
		// query sets no condition on version, del_flag or parameter values.
		return (Collection) q.query("select distinct record_id from " + db.getTableName() + " where item_id = ? and db_id = ?",
				 ImprovedScalarListHandler.longListHandler, new Object[] {itemId, db.getId_()});
	}

	/**
	 * Defined-Item用テーブルには未対応。
	 */
	public static String getTableName(SmartDatabase db, AbstractFormItemData data) {
		// A positive defId throws UnsupportedOperationException; otherwise the database's own
		// table name is returned.
		int defId = data.getDefId();
		if(defId > 0) {
			throw new UnsupportedOperationException("Defined Items not supported by SmartDB, defId = " + defId);
		}
		return db.getTableName();
	}

	public static String getTableName(SmartCabinet cabinet, int defId) {
		if(defId > 0) {
			throw new UnsupportedOperationException("Defined Items not supported by SmartDB, defId = " + defId);
		}
		return cabinet.getDatabase().getTableName();
	}

	//////////////////////////////////////////////////////////////////////
	// Bulk-load
	//////////////////////////////////////////////////////////////////////

	public interface BulkLoaderCallbacks {

		/**
		 * カラムをセットする。
		 * 
		 * @param index null許容
		 */
		public void setParams(Integer index, String param1, String param2, Number param3) throws SQLException;

		/**
		 * カラムをセットする。
		 */
		public void setParams(int index, String param1, String param2, long param3) throws SQLException;

		/**
		 * setParamsでセットしたパラメータを、インサートとしてバッチに追加する
		 */
		public void doInsert() throws SQLException;

		public SmartDatabaseImpl getSmartDatabase();

		/**
		 * 拡張BulkLoaderCallbacksの取得
		 */
		public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks();

		/**
		 * In BasicBulkLoaderCallbacks this is the id last issued by startNewRecord; in
		 * NullBulkLoaderCallbacks it is the running counter.
		 */
		public long getRecordId();

		public Account getLoadAccount();

	}

	/**
	 * As BasicBulkLoaderCallbacks implements it, a load calls startNewRecord, then
	 * setItemIdAndType and setParams followed by doInsert for each value, finishRecord per record,
	 * and finally commit or rollback.
	 */
	public interface InternalBulkLoaderCallbacks extends BulkLoaderCallbacks {
		/**
		 * @param dataType Data typeパラメータにセットする値を渡します
		 */
		public void setItemIdAndType(int itemId, int dataType) throws SQLException;

		/**
		 * レコードに関する処理を開始する。
		 * 	内部的にレコードIDを（予測して）インクリメント対応する。
		 * 
		 * @return セットされたレコードID
		 */
		public long startNewRecord() throws Exception;

		/**
		 * レコードに関する処理を開始する。
		 * 	この時点でレコードIDが既知である前提となる
		 */
		public void setRecordId(long recordId) throws Exception;

		/**
		 * Both implementations treat the value as the database id despite the parameter name.
		 */
		public void setDbId(long recordId) throws Exception;

		/**
		 * レコードに関する処理を終了する。
		 */
		public void finishRecord() throws SQLException;

		/**
		 * ベースからJUnitテストを行う場合にのみ利用する
		 */
		public Connection junit_getInternalConnection();

		public void executeBatch() throws SQLException;

		/**
		 * コミットしてインスタンスの破棄
		 */
		public void commit() throws SQLException;

		/**
		 * ロールバックしてインスタンスの破棄
		 */
		public void rollback();

		public void close();

		/**
		 * 拡張クラスはDAOに依存するので生成時に参照を受け取る。
		 * 
		 * @param dao 実装されたDAO本体
		 * @return 拡張がある場合はラッパー、ない場合は自身
		 */
		public InternalBulkLoaderCallbacks createWrapperForExtendedBulkLoaderCallbacks(FormItemDataDAO dao) throws SQLException;

	}

	/**
	 * Adds the member id used for member (table) data.
	 */
	public interface MemberTableBulkLoaderCallbacks extends InternalBulkLoaderCallbacks {
		public void setMemberId(long id) throws Exception;
		public long getMemberId();
	}

	/**
	 * 何も書き込まないBulkLoaderCallbacks。レコードIDの採番のみ行う
	 */
	public static class NullBulkLoaderCallbacks implements InternalBulkLoaderCallbacks, MemberTableBulkLoaderCallbacks {
		/**
		 * Counts records only: startNewRecord moves rowNumber from 0 to 1, 2, and so on, and
		 * setRecordId replaces it.
		 */
		private long rowNumber = 0;
		private final SmartDatabaseImpl target;
		private final Account loadAccount;
		private long memberId;

		public NullBulkLoaderCallbacks(SmartDatabaseImpl target, Account loadAccount) {
			this.target = target;
			this.loadAccount = loadAccount;
		}

		@Override
		public long getRecordId() {
			return rowNumber;
		}

		@Override
		public void setParams(Integer index, String param1, String param2, Number param3) {
		}

		@Override
		public void setParams(int index, String param1, String param2, long param3) {
		}

		@Override
		public void doInsert() {
		}

		@Override
		public void setItemIdAndType(int itemId, int dataType) {
		}

		@Override
		public long startNewRecord() {
			return ++rowNumber;
		}

		@Override
		public void setRecordId(long recordId) {
			rowNumber = recordId;
		}

		@Override
		public void setDbId(long recordId) {
		}

		@Override
		public void finishRecord() {
		}

		@Override
		public void commit() throws SQLException {
		}

		@Override
		public void rollback() {
		}

		@Override
		public Connection junit_getInternalConnection() {
			return null;
		}

		@Override
		public void executeBatch() {
		}

		public Object getExtraCallbacks() {
			return null;
		}

		@Override
		public InternalBulkLoaderCallbacks createWrapperForExtendedBulkLoaderCallbacks(FormItemDataDAO dao) {
			return this;
		}

		@Override
		public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
			return null;
		}

		@Override
		public SmartDatabaseImpl getSmartDatabase() {
			return target;
		}

		@Override
		public Account getLoadAccount() {
			return loadAccount;
		}

		@Override
		public void close() {
		}

		@Override
		public long getMemberId() {
			return memberId;
		}

		@Override
		public void setMemberId(long memberId) throws Exception {
			this.memberId = memberId;
		}
	}

	/**
	 * Owns one connection and two prepared inserts: a 14-column data row and a 7-column row in the
	 * table name plus "_r". Fixed values (version, audit fields, delete flag) are bound once in
	 * the constructor, and each call changes only the positions it owns. Record ids are reserved
	 * in blocks, and batches are flushed every hundred ids.
	 */
	protected static class BasicBulkLoaderCallbacks implements InternalBulkLoaderCallbacks {

		private Connection conn;
		private PreparedStatement sql;
		private PreparedStatement sql_r;
		private IndexWatcher.BatchedQueuer luceneIndexerQueue;

		private final String updateDate;
		private final Account updateAccount;
		private final SmartDatabaseImpl targetDatabase;
		private long recId;
		private long dbId;
		private boolean needToAddToLuceneBatch;
		private final int recordIdBatchSize;
		/**
		 * The highest record id reserved so far; -1 forces a reservation on the first
		 * startNewRecord.
		 */
		private long recordIdsObtainedUntil = -1;

		/**
		 * 通常利用。
		 * 
		 * レコードIDはrecordIdBatchSize件ずつまとめて採番する。
		 * 
		 * @param target
		 * @param updateAccount
		 * @throws Exception
		 */
		protected BasicBulkLoaderCallbacks(SmartDatabaseImpl target, Account updateAccount, int recordIdBatchSize) throws Exception {
			this(target, null, updateAccount, recordIdBatchSize, null);
		}

		/**
		 * 既存のコネクションを利用する場合。コネクションはauto-commitでないこと。
		 */
		protected BasicBulkLoaderCallbacks(SmartDatabaseImpl target, Account updateAccount, int recordIdBatchSize, Connection connection) throws Exception {
			this(target, null, updateAccount, recordIdBatchSize, connection);
		}

		private BasicBulkLoaderCallbacks(SmartDatabaseImpl target, String tableName, Account updateAccount, int recordIdBatchSize, Connection connection) throws Exception {
			this.targetDatabase = target;
			// A block size below 1 is raised to 1, so reservation always yields at least one id.
			this.recordIdBatchSize = recordIdBatchSize < 1 ? 1 : recordIdBatchSize;

			// One timestamp is shared by every row of this load.
			updateDate = DateUtil.serializeDate(new java.util.Date());		// 現在時刻で更新
			this.updateAccount = updateAccount;

			try {
			// An own connection is switched to manual commit. A supplied one must already be in
			// manual-commit mode, or construction fails.
			if(connection == null) {
				conn = Application.getHibikiApplication().getDBConnection();
				conn.setAutoCommit(false);
			} else {
				conn = connection;
				if(conn.getAutoCommit()) {
					throw new SQLException("The connection must not be in auto-commit mode");
				}
			}

			if(tableName == null)
				tableName = targetDatabase.getTableName();

			// The insert has no column list, so the numbered positions must match the table's
			// physical column order: 1 db_id, 2 record_id, 3 item_id, 4 data_type, 5 indx, 6 ver,
			// 7 to 9 params, 10 to 13 audit fields, 14 del_flag.
			sql = conn.prepareStatement("insert into " + tableName + " values "
				+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// 0固定値（6）
			sql.setInt(6, 0);			// ver
			// upd_account（10）
			sql.setInt(10, updateAccount.getId());
			// upd_date（11）
			sql.setString(11, updateDate);
			// reg_account（12）
			sql.setInt(12, updateAccount.getId());
			// reg_date（13）
			sql.setString(13, updateDate);
			// del_flag（14）
			sql.setInt(14, 0);

			if(targetDatabase != null) {
				// One row per record goes into the "_r" table: db_id (1) and record_id (2), which
				// change per record, plus fixed audit fields and the delete flag. finishRecord
				// adds it to the batch.
				sql_r = conn.prepareStatement("insert into " + targetDatabase.getTableName() + "_r" + " values " + "(?,?,?,?,?,?,?) ");
				// updateAccount（3）
				sql_r.setInt(3, updateAccount.getId());
				// updateDate（4）
				sql_r.setString(4, updateDate);
				// updateAccount（5）
				sql_r.setInt(5, updateAccount.getId());
				// updateDate（6）
				sql_r.setString(6, updateDate);
				// del_flag（7）
				sql_r.setInt(7, 0);
			}

			if(targetDatabase != null) {
				setDbId(targetDatabase.getId());
			}

			// Luceneインデックス登録
			if(FullTextSearchExecutor.getInstance().isLuceneService()) {
				luceneIndexerQueue = new IndexWatcher.BatchedQueuer(conn);
				luceneIndexerQueue.setIndexType(INDEX_QUEUE_TYPE_FORM_ITEM_DATA);
			}
			} catch(Exception e) {
				// On failure, an own connection is closed. With a supplied connection, only the
				// statements and the queue are closed, leaving the caller's connection open.
				if(connection == null) close(); else closeBatch();
				throw e;
			}
		}

		

		@Override
		public void setDbId(long dbId) throws Exception {
			this.dbId = dbId;
			sql.setLong(1, dbId);
			if(sql_r != null) {
				sql_r.setLong(1, dbId);
			}
		}

		
		/**
		 * @param index null許容
		 */
		@Override
		public void setParams(Integer index, String param1, String param2, Number param3) throws SQLException {
			// Nulls are replaced before binding: params become NULL_STRING, param3 becomes 0 and
			// index becomes 0.
			if(param1 == null)
				param1 = NULL_STRING;
			if(param2 == null)
				param2 = NULL_STRING;
			if(param3 == null)
				param3 = zero;

			// index
			if(index == null)
				index = zero;
			sql.setInt(5, index);
			// param1~3
			sql.setString(7, param1);
			sql.setString(8, param2);
			if(param3 instanceof BigDecimal) {
				sql.setBigDecimal(9, (BigDecimal) param3);
			} else {
				// Numbers other than BigDecimal are bound through longValue, so a Double 2.7 is
				// stored as 2.
				sql.setLong(9, param3.longValue());
			}
		}

		@Override
		public void setParams(int index, String param1, String param2, long param3) throws SQLException {
			if(param1 == null)
				param1 = NULL_STRING;
			if(param2 == null)
				param2 = NULL_STRING;

			// index
			sql.setInt(5, index);
			// param1~3
			sql.setString(7, param1);
			sql.setString(8, param2);
			sql.setLong(9, param3);
		}

		@Override
		public void doInsert() throws SQLException {
			// Prepared statement parameters persist between rows, so positions not set again carry
			// over to the next row. A Lucene entry is added only once after each setItemIdAndType,
			// so several index rows of one item give one queue entry.
			sql.addBatch();
			if(FullTextSearchExecutor.getInstance().isLuceneService() && needToAddToLuceneBatch) {
				luceneIndexerQueue.addToBatch();
				needToAddToLuceneBatch = false;
			}
		}

		@Override
		public long startNewRecord() throws Exception {
			// With a block size of 50 and a reservation that returns 150, the ids issued are 101
			// through 150; the next call reserves again. This relies on getNextRecordIdBatch
			// returning the last id of the reserved block.
			if(recId < recordIdsObtainedUntil) {
				recId++;
			} else {
				recordIdsObtainedUntil = targetDatabase.getNextRecordIdBatch(recordIdBatchSize);
				recId = recordIdsObtainedUntil - recordIdBatchSize + 1;
			}
			sql.setLong(2, recId);
			if(sql_r != null) {
				sql_r.setLong(2, recId);
			}
			return recId;
		}

		@Override
		public void setRecordId(long recordId) throws Exception {
			// Only the data insert's record id changes here. recId, the "_r" insert, the Lucene
			// key and the flush timing all keep using the value from startNewRecord.
			sql.setLong(2, recordId);
		}

		@Override
		public long getRecordId() {
			return recId;
		}

		@Override
		public void setItemIdAndType(int itemId, int dataType) throws SQLException {
			sql.setInt(3, itemId);
			sql.setInt(4, dataType);
			if(FullTextSearchExecutor.getInstance().isLuceneService()) {
				// The key is built from recId, so this call must follow startNewRecord for the
				// right record.
				luceneIndexerQueue.setIndexKey(AbstractFormItemDataDAO.getFullTextIndexKey(dbId, recId, itemId));
				needToAddToLuceneBatch = true;
			}
		}

		@Override
		public void finishRecord() throws SQLException {
			if(sql_r != null) {
				sql_r.addBatch();
			}

			// Flushes whenever recId ends in 99 modulo 100; with consecutive ids 101 to 199, the
			// flush happens after record 199.
			if(recId % 100 == 99) {
				if(sql_r != null)
					sql_r.executeBatch();
				sql.executeBatch();
				if(FullTextSearchExecutor.getInstance().isLuceneService() && luceneIndexerQueue != null) {
					luceneIndexerQueue.executeBatch();
				}
			}
		}

		@Override
		public void commit() throws SQLException {
			if(conn == null)
				return;

			try {
				// executeBatch skips its flush when recId % 100 is 99, the case in which
				// finishRecord has just flushed.
				executeBatch();
				closeBatch();
				if(conn != null)
					conn.commit();
			} finally {
				// The connection is closed and every reference cleared even on failure, including
				// a connection supplied by the caller; a second commit returns at the null check.
				try {
					conn.close();
				} catch(Exception e) {
					// ignore
				}
				conn = null;
				sql = null;
				sql_r = null;
				luceneIndexerQueue = null;
			}
		}

		@Override
		public void rollback() {
			// Closes both statements, cancels the pending Lucene batch, then rolls back and closes
			// the connection; errors at each step are ignored.
			if(sql != null) {
				try {
					sql.close();
					sql = null;
				} catch(Exception e) {
					// ignore
				}
			}

			if(sql_r != null) {
				try {
					sql_r.close();
					sql_r = null;
				} catch(Exception e) {
					// ignore
				}
			}

			if(FullTextSearchExecutor.getInstance().isLuceneService() && luceneIndexerQueue != null) {
				luceneIndexerQueue.cancel();
				luceneIndexerQueue.close();
				luceneIndexerQueue = null;
			}

			if(conn != null) {
				try {
					conn.rollback();
					conn.close();
					conn = null;
				} catch(Exception e) {
					// ignore
				}
			}
		}

		@Override
		public Connection junit_getInternalConnection() {
			return conn;
		}

		@Override
		public void executeBatch() throws SQLException {
			if(sql != null && recId % 100 != 99)
				sql.executeBatch();
			if(sql_r != null && recId % 100 != 99)
				sql_r.executeBatch();
			if(FullTextSearchExecutor.getInstance().isLuceneService() && luceneIndexerQueue != null && recId % 100 != 99) {
				luceneIndexerQueue.executeBatch();
			}
		}

		@Override
		public InternalBulkLoaderCallbacks createWrapperForExtendedBulkLoaderCallbacks(FormItemDataDAO dao) throws SQLException {
			// Asks the DAO for an extension; without one, this instance is used unchanged.
			ExtendedBulkLoaderCallbacks extended = dao.getExtendedBulkLoaderCallbacks();
			if(extended == null) {
				return this;
			}
			return new ExtendedBulkLoaderCallbacksWrapper(this, extended);
		}

		@Override
		public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
			return null;
		}

		@Override
		public SmartDatabaseImpl getSmartDatabase() {
			return targetDatabase;
		}

		@Override
		public Account getLoadAccount() {
			return updateAccount;
		}

		@Override
		public void close() {
			closeBatch();

			if(conn != null) {
				try { if(!conn.isClosed()) conn.close(); } catch(Exception e) {
					// ignore
				}
				conn = null;
			}
		}

		/**
		 * Closes the statements and the Lucene queue but leaves the connection open.
		 */
		private void closeBatch() {
			if(sql != null) {
				try {
					sql.close();
				} catch(Exception e) {
					// ignore
				}
				sql = null;
			}

			if(sql_r != null) {
				try {
					sql_r.close();
				} catch(Exception e) {
					// ignore
				}
				sql_r = null;
			}

			if(FullTextSearchExecutor.getInstance().isLuceneService() && luceneIndexerQueue != null) {
				luceneIndexerQueue.close();
				luceneIndexerQueue = null;
			}
		}

	}

	/**
	 * Forwards every call to the basic callbacks. The extension is initialized with the basic
	 * connection, account and update date, so its writes share the same transaction.
	 */
	private static class ExtendedBulkLoaderCallbacksWrapper implements InternalBulkLoaderCallbacks {
		private final InternalBulkLoaderCallbacks basic;
		private final ExtendedBulkLoaderCallbacks extended;

		private ExtendedBulkLoaderCallbacksWrapper(BasicBulkLoaderCallbacks basic, ExtendedBulkLoaderCallbacks extended) throws SQLException {
			this.basic = basic;
			this.extended = extended;
			extended.initialize(basic.conn, basic.updateAccount, basic.updateDate);
		}

		@Override
		public void commit() throws SQLException {
			// The extension is closed before the commit, and likewise before rollback; close
			// instead closes the basic side first.
			extended.close();
			basic.commit();
		}

		@Override
		public InternalBulkLoaderCallbacks createWrapperForExtendedBulkLoaderCallbacks(FormItemDataDAO dao) {
			// Wrappers cannot be nested; the extension is attached only once, by
			// BasicBulkLoaderCallbacks.
			throw new UnsupportedOperationException("cannot wrap again");
		}

		@Override
		public void doInsert() throws SQLException {
			basic.doInsert();
		}

		@Override
		public void finishRecord() throws SQLException {
			basic.finishRecord();
		}

		@Override
		public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
			return extended;
		}

		@Override
		public Connection junit_getInternalConnection() {
			return basic.junit_getInternalConnection();
		}

		@Override
		public void executeBatch() throws SQLException {
			basic.executeBatch();
		}

		@Override
		public void rollback() {
			extended.close();
			basic.rollback();
		}

		@Override
		public void setItemIdAndType(int itemId, int dataType) throws SQLException {
			basic.setItemIdAndType(itemId, dataType);
		}

		@Override
		public void setParams(Integer index, String param1, String param2, Number param3) throws SQLException {
			basic.setParams(index, param1, param2, param3);
		}

		@Override
		public void setParams(int index, String param1, String param2, long param3) throws SQLException {
			basic.setParams(index, param1, param2, param3);
		}

		@Override
		public long startNewRecord() throws Exception {
			return basic.startNewRecord();
		}

		@Override
		public void setRecordId(long recordId) throws Exception {
			basic.setRecordId(recordId);
		}

		@Override
		public void setDbId(long recordId) throws Exception {
			basic.setDbId(recordId);
		}

		@Override
		public SmartDatabaseImpl getSmartDatabase() {
			return basic.getSmartDatabase();
		}

		@Override
		public long getRecordId() {
			return basic.getRecordId();
		}

		@Override
		public Account getLoadAccount() {
			return basic.getLoadAccount();
		}

		@Override
		public void close() {
			basic.close();
			extended.close();
		}

	}

	/**
	 * 拡張時のJAVA実装はこちらを重ねる
	 */
	public interface ExtendedBulkLoaderCallbacks {
		/**
		 * @param conn {@link BulkLoaderCallbacks}とcommit-rollbackを共にするコネクション
		 * @param loadAccount このbulk-loadにおいて利用されるaccount
		 * @param updateDate このbulk-loadにおいて利用される一貫のupdate date
		 * @throws SQLException 例外が発生した場合は、呼出元のbulkloadも同様にコミット前ならば失敗とすること
		 */
		void initialize(Connection conn, Account loadAccount, String updateDate) throws SQLException;

		/**
		 * 拡張元の {@link BulkLoaderCallbacks}系が動作を止めたときに<b>必ず</b>実行される。
		 * commit-rollback共にcloseするため、複数回呼ばれても問題無いようにすること。
		 * 
		 * @see BulkLoaderCallbacks
		 */
		void close();
	}

	//////////////////////////////////////////////////////////////////////
	// Bulk-load methods implements
	//////////////////////////////////////////////////////////////////////

	/**
	 * メンバーデータ（表）用テーブルが存在しない場合に作成する
	 * 
	 * @param binderId
	 */
	public static void createMemberDataTable(long binderId) throws Exception {
		// Creates the per-binder member table only if it is missing. Unlike the data table, it has
		// no DB_ID, VER or common columns, and its key is member, record, item and index. Index
		// creation is handed to BRD.executeTableIndexerService as a Runnable.
		String tableName = String.format(TABLENAME_MEMBERTABLE_PATTERN, binderId);
		if (TableUtils.tableExists(tableName)) {
			return;
		}

		TableDefinition tbl = new TableDefinition(tableName);
		tbl.addColumn("MEMBER_ID", "NUMBER(18)", false);
		tbl.addColumn("RECORD_ID", "NUMBER(18)", false);
		tbl.addColumn("ITEM_ID", "NUMBER(18)", false);
		tbl.addColumn("DATA_TYPE", "NUMBER(10)", false);
		tbl.addColumn("INDX", "NUMBER(10)", false, 0);

		tbl.addColumn("PARAM1", "VARCHAR2(" + maxParam1Length + ")", false);
		tbl.addColumn("PARAM2", "VARCHAR2(" + maxParam1Length + ")", false);

		// MySQL gets DECIMAL(65,27) for PARAM3; other databases get NUMBER. getDataTableDefinition
		// makes the same choice.
		if(DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName())) {
			tbl.addColumn("PARAM3", "DECIMAL(65,27)", false, 0);
		} else {
			tbl.addColumn("PARAM3", "NUMBER", false, 0);
		}
		tbl.setPrimaryKey(new String[] { "MEMBER_ID", "RECORD_ID", "ITEM_ID", "INDX" });

		TableUtils.requireTable(tbl);

		// インデックスの作成
		BRD.executeTableIndexerService(new MemberTableIndexGenerator(tbl));

		// info-log
		if (log.isInfoEnabled()) {
			log.info("Create new SmartDatabase table '" + tableName + "'");
		}
	}

	/**
	 * メンバーデータ（表）用テーブルのインデックスを生成するジェネレータ。<br>
	 * CREATE TABLE後に実行される。
	 */
	private static class MemberTableIndexGenerator implements Runnable {

		private static Log log = LogFactory.getLog(MemberTableIndexGenerator.class);
		private TableDefinition memberTable = null;

		private MemberTableIndexGenerator(TableDefinition memberTable) {
			this.memberTable = memberTable;
		}

		@Override
		public void run() {
			// Builds two indexes on the member table: one for searches on param2/param1 and one
			// for numeric aggregation on param1/param3.
			long beginTime = System.currentTimeMillis();
			if (log.isInfoEnabled()) log.info("MemberTableIndexGenerator is started.");
			String tname = memberTable.getName().toUpperCase();
			// "TBL_BRD_DATA_7_M" gives the prefix "IDX_BRD_DATA_7_M", so the indexes are named
			// ..._1 and ..._2. Names without "TBL_" use the absolute hash code plus the start
			// time.
			String idxName = tname.startsWith("TBL_") ? tname.replaceFirst("TBL_", "IDX_") :
				"I" + String.valueOf(Math.abs(tname.hashCode())) + "_" + String.valueOf(beginTime);
			int idx = 1;
			try {
				// 検索用（PARAM2,PARAM1,RECORD_ID,MEMBER_ID）
				TableUtils.requireIndex(memberTable, StringUtils.split("item_id param2 param1 record_id member_id".toUpperCase()),
						idxName + "_" + idx++);
				// 数値集計用（PARAM1,PARAM3,RECORD_ID,MEMBER_ID）
				TableUtils.requireIndex(memberTable, StringUtils.split("item_id param1 param3 record_id member_id".toUpperCase()),
						idxName + "_" + idx++);

				// info-log
				if (log.isInfoEnabled()) log.info("Indexes for '" + tname + "' are successfully generated.");

			} catch (Exception e) {
				// A failure is only logged; the table stays usable but without these indexes.
				log.fatal("Failed to create indexes.", e);
			}
			if (log.isTraceEnabled()) log.trace("MemberTableIndexGenerator thread took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms].");
		}
	}

	/**
	 * 指定したレコードIDのデータを物理削除する<br>
	 * Formを問わず画一的にDATAテーブルからレコードID配下のデータを削除するメソッド。<br>
	 * <br>
	 * 
	 * @param q QueryRunner
	 * @param tableName 対象のテーブル名
	 * @param recordId 処理対象のレコードID
	 * @return 削除件数
	 * @throws SQLException 処理失敗時に発生
	 */
	public static int purge(QueryRunner q, String tableName, long recordId) throws SQLException {
		// Removes every item, version and index row of the record in the given table.
		return q.update("DELETE FROM " + tableName + " WHERE RECORD_ID=?", Long.valueOf(recordId));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Create-Table Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	public static TableDefinition getRecordTableDefinition(String tableName) {
		// Record table keyed by RECORD_ID alone; its name is derived from the data table name by
		// AbstractFormItemData.
		String recTableName = AbstractFormItemData.getRecordTableName(tableName);
		TableDefinition recTable = new TableDefinition(recTableName);
		recTable.addColumn("DB_ID", "NUMBER(18)", false);
		recTable.addColumn("RECORD_ID", "NUMBER(18)", false);
		recTable.addCommonColumns();
		recTable.setPrimaryKey(new String[] { "RECORD_ID" });
		return recTable;
	}

	public static TableDefinition getDelTableDefinition(String delTableName) {
		TableDefinition table = new TableDefinition(delTableName);
		table.addColumn("RECORD_ID", "NUMBER(18)", false);
		table.addColumn("DEL_ACCOUNT", "NUMBER(10)", false);
		table.addColumn("DEL_DATE", "VARCHAR2(19)", false);
		table.setPrimaryKey("RECORD_ID");
		return table;
	}

	/**
	 * The key is record, item, version and index, so each index of each version of an item value
	 * is one row; DB_ID is not part of the key.
	 */
	public static TableDefinition getDataTableDefinition(String tableName) throws SQLException {
		TableDefinition table = new TableDefinition(tableName);
		table.addColumn("DB_ID", "NUMBER(18)", false);
		table.addColumn("RECORD_ID", "NUMBER(18)", false);
		table.addColumn("ITEM_ID", "NUMBER(18)", false);
		table.addColumn("DATA_TYPE", "NUMBER(10)", false);

		table.addColumn("INDX", "NUMBER(10)", false, 0);
		table.addColumn("VER", "NUMBER(10)", false, 0);

		table.addColumn("PARAM1", "VARCHAR2(" + maxParam1Length + ")", false);
		table.addColumn("PARAM2", "VARCHAR2(" + maxParam1Length + ")", false);

		if(DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName())) {
			table.addColumn("PARAM3", "DECIMAL(65,27)", false, 0);
		} else {
			table.addColumn("PARAM3", "NUMBER", false, 0);
		}
		table.addCommonColumns();
		table.setPrimaryKey(new String[] { "RECORD_ID", "ITEM_ID", "VER", "INDX" });
		return table;
	}

	/**
	 * Suffixes _1 to _4 here, _5 to _9 for the record table and _10 and _11 for the delete table
	 * keep names distinct when the tables share a prefix.
	 */
	public static TableDefinition.IndexDefinition[] getDataTableIndices(String tableName, long beginTime) {
		String idxName = getIndexPrefix(tableName, beginTime);
		TableDefinition.IndexDefinition[] indices = new TableDefinition.IndexDefinition[4];
		indices[0] = new TableDefinition.IndexDefinition(idxName + "_1", StringUtils.split("item_id param2 param1 record_id ver del_flag".toUpperCase()), false);
		indices[1] = new TableDefinition.IndexDefinition(idxName + "_2", StringUtils.split("item_id indx record_id ver del_flag".toUpperCase()), true);
		indices[2] = new TableDefinition.IndexDefinition(idxName + "_3", StringUtils.split("item_id param1 param3 record_id ver del_flag".toUpperCase()), false);
		indices[3] = new TableDefinition.IndexDefinition(idxName + "_4", StringUtils.split("item_id indx del_flag ver param3 record_id".toUpperCase()), true);
		return indices;
	}

	public static TableDefinition.IndexDefinition[] getRecordTableIndices(String tableName, long beginTime) {
		String idxName = getIndexPrefix(tableName, beginTime);
		TableDefinition.IndexDefinition[] rIndices = new TableDefinition.IndexDefinition[5];
		rIndices[0] = new TableDefinition.IndexDefinition(idxName + "_5", StringUtils.split("upd_account record_id del_flag".toUpperCase()), true);
		rIndices[1] = new TableDefinition.IndexDefinition(idxName + "_6", StringUtils.split("upd_date record_id del_flag".toUpperCase()), true);
		rIndices[2] = new TableDefinition.IndexDefinition(idxName + "_7", StringUtils.split("reg_account record_id del_flag".toUpperCase()), true);
		rIndices[3] = new TableDefinition.IndexDefinition(idxName + "_8", StringUtils.split("reg_date record_id del_flag".toUpperCase()), true);
		rIndices[4] = new TableDefinition.IndexDefinition(idxName + "_9", StringUtils.split("record_id del_flag".toUpperCase()), true);		// delフラグ
		return rIndices;
	}

	public static TableDefinition.IndexDefinition[] getDelTableIndices(String tableName, long beginTime) {
		String idxName = getIndexPrefix(tableName, beginTime);
		TableDefinition.IndexDefinition[] rIndices = new TableDefinition.IndexDefinition[2];
		rIndices[0] = new TableDefinition.IndexDefinition(idxName + "_10", new String[] {"DEL_DATE"}, false);
		rIndices[1] = new TableDefinition.IndexDefinition(idxName + "_11", "DEL_ACCOUNT,DEL_DATE".split(","), false);
		return rIndices;
	}

	/**
	 * インデックス名のプレフィックスを生成する
	 * 
	 * @param tableName
	 * @param beginTime
	 * @return index-names
	 */
	private static String getIndexPrefix(String tableName, long beginTime) {
		// "tbl_cab_data_3" becomes "IDX_CAB_DATA_3"; a name without the "TBL_" prefix gets "I" +
		// abs(hashCode) + "_" + beginTime.
		String tname = tableName.toUpperCase();
		String idxName = tname.startsWith("TBL_") ? tname.replaceFirst("TBL_", "IDX_") :
			"I" + String.valueOf(Math.abs(tname.hashCode())) + "_" + String.valueOf(beginTime);
		return idxName;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Upsert-Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	protected FormItemTableRow selectVer0RowForUpdate(QueryRunner q, String tableName, AbstractFormItemData data) throws SQLException {
		// Locks the current index-0 row by record and item; DB_ID is not part of the condition.
		String sql = String.format("select * from %s where record_id=? and item_id=? and indx=0 and ver=0 for update", tableName);
		return (FormItemTableRow) q.query(sql, new BeanHandler(FormItemTableRow.class), new Object[] { Long.valueOf(data.getRecordId()), Integer.valueOf(data.getItemId()) });
	}

	/**
	 * Column list and placeholders are built from the same list, so adding a field keeps them in
	 * step. Registration account and date fall back to the update values. Exceptions propagate,
	 * which upsertFormItemDataRow relies on to detect a concurrent insert.
	 */
	protected boolean insertRow(QueryRunner q, String tableName, AbstractFormItemData data, int type, String param1, String param2, BigDecimal param3) throws SQLException {
		List<String> fields = new ArrayList<String>();
		List<Object> binds = new ArrayList<Object>();

		fields.add("DB_ID");
		binds.add(Long.valueOf(data.getDatabaseId()));
		fields.add("RECORD_ID");
		binds.add(Long.valueOf(data.getRecordId()));
		fields.add("ITEM_ID");
		binds.add(Integer.valueOf(data.getItemId()));
		fields.add("DATA_TYPE");
		binds.add(Integer.valueOf(type));
		fields.add("INDX");
		binds.add(Integer.valueOf(0));
		fields.add("VER");
		binds.add(Integer.valueOf(0));
		fields.add("PARAM1");
		binds.add(param1);
		fields.add("PARAM2");
		binds.add(param2);
		fields.add("PARAM3");
		binds.add(param3);
		fields.add("UPD_ACCOUNT");
		binds.add(Integer.valueOf(data.getUpdAccountId()));
		fields.add("UPD_DATE");
		binds.add(DateUtil.serializeDate(data.getUpdDate()));
		fields.add("REG_ACCOUNT");
		binds.add(Integer.valueOf(data.getRegAccountId() != 0 ? data.getRegAccountId() : data.getUpdAccountId()));
		fields.add("REG_DATE");
		binds.add(DateUtil.serializeDate(data.getRegDate() != null ? data.getRegDate() : data.getUpdDate()));
		fields.add("DEL_FLAG");
		binds.add(Integer.valueOf(0));

		// StringUtils.repeat("?", ",", 14) gives fourteen "?" marks separated by commas.
		q.update(
			String.format("insert into %s (%s) values (%s)", tableName, StringUtils.join(fields, ','), StringUtils.repeat("?", ",", fields.size())),
			binds.toArray());
		return true;
	}

	/**
	 * Overwrites the current row in place without creating a version. The update account and date
	 * are set only when present, and the registration fields are left untouched.
	 */
	protected void updateRow(QueryRunner q, String tableName, AbstractFormItemData data, String param1, String param2, BigDecimal param3) throws SQLException {
		List<String> values = new ArrayList<String>();
		List<Object> binds = new ArrayList<Object>();

		values.add("PARAM1=?");
		binds.add(param1);
		values.add("PARAM2=?");
		binds.add(param2);
		values.add("PARAM3=?");
		binds.add(param3);
		if(data.getUpdAccountId() != 0) {
			values.add("UPD_ACCOUNT=?");
			binds.add(data.getUpdAccountId());
		}
		if(data.getUpdDate() != null) {
			values.add("UPD_DATE=?");
			binds.add(DateUtil.serializeDate(data.getUpdDate()));
		}

		List<String> wheres = new ArrayList<String>();
		wheres.add("RECORD_ID=?");
		binds.add(Long.valueOf(data.getRecordId()));
		wheres.add("ITEM_ID=?");
		binds.add(Integer.valueOf(data.getItemId()));
		wheres.add("VER=0");
		wheres.add("INDX=0");

		String sql = String.format("update %s set %s where %s", tableName, StringUtils.join(values, ','), StringUtils.join(wheres, " and "));
		q.update(sql, binds.toArray());
	}

	/**
	 * Locks the current row, then updates it if the values differ or inserts it when it is
	 * missing; returns whether anything was written. The comparison uses the normalized copy o,
	 * but the raw arguments are what get written.
	 */
	protected boolean upsertFormItemDataRow(QueryRunner q, String table, AbstractFormItemData data, String param1, String param2, BigDecimal param3) throws SQLException {
		boolean result;
		FormItemTableRow row = selectVer0RowForUpdate(q, table, data);
		if (row != null) {
			FormItemTableRow o = new FormItemTableRow(param1, param2, param3);
			if (row.equals(o)) {
				result = false;
			} else {
				updateRow(q, table, data, param1, param2, param3);
				result = true;
			}
		} else {
			try {
				insertRow(q, table, data, getType(), param1, param2, param3);
				result = true;
			} catch (SQLException e) {
				// A unique-key violation means another transaction inserted the row first. The
				// retry then finds it through the locking select and takes the update path.
				if (DatabaseSessionJDBC.isUniqueConstraintViolatedError(e)) {
					// 他で同時に登録された場合は、改めて更新を試みる
					result = upsertFormItemDataRow(q, table, data, param1, param2, param3);
				} else {
					throw e;
				}
			}
		}
		return result;
	}

}
