/*
 * Holds the value of a document-selector form item: the id of a chosen document in a reference
 * binder, plus a cached copy of that document's primary-key value. Setting the id through setValue
 * or setGenericValue looks the chosen document up in the reference binder's cabinet and caches the
 * text of its master primary-key item. getPrimaryKey retries that lookup whenever the cache is
 * empty or holds "NULL". Loading and saving go through the shared DataRecordSelectorDAO, and
 * toJSONObject exposes both the id and the key. An id of zero or null means nothing is selected
 * and clears the cached key.
 */
package jp.co.fenritia.insuite.brd;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordSelectorDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.NativeJavaObject;

/**
 * ドキュメント選択項目の項目データ
 */
public class DataRecordSelectorData extends AbstractFormItemData{
	private static final long serialVersionUID = -4515664991688835289L;
	private static final Log log = LogFactory.getLog(DataRecordSelectorData.class);

	/** 参照DB（選択項目）の主キー */
	private String primaryKey;

	/** 選択されたドキュメントのrefRecordId */
	private Long refRecordId;

	/** 参照バインダの元バインダ */
	private final Binder refBinder;

	/**
	 * 参照DB（選択項目）構成情報を設定
	 *
	 * @param refBinder BRDバインダ
	 */
	public DataRecordSelectorData(Binder refBinder) {
		// The reference binder is fixed for the object's life; cloneData passes this same instance
		// to the copy.
		this.refBinder = refBinder;
	}

	/**
	 * Delegates to the shared DAO with a query runner wrapped around the given session, passing
	 * this object, the database and the loading account.
	 */
	@Override
	protected void _load(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account loadAccount) throws SQLException{
		((DataRecordSelectorDAO)getDAO()).load(this, new DatabaseSessionQueryRunner(db), database, loadAccount);
	}

	@Override
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account updAccount, Date updDate) throws SQLException {
		// Returns the DAO's result unchanged; the form item and the update account and date are
		// passed straight through.
		return ((DataRecordSelectorDAO) getDAO()).save(this, new DatabaseSessionQueryRunner(db), database, formItem, updAccount, updDate);
	}

	public void clear() {
		// Clearing goes through setValue, so the cached primary key is reset as well.
		setValue(null);
	}

	public DataRecordSelectorData cloneData() {
		final DataRecordSelectorData obj = new DataRecordSelectorData(getRefBinder());
		super.copy(obj);
		// The copy gets its id through setValue rather than a field copy, so it repeats the
		// primary-key lookup instead of copying the cached key.
		obj.setValue(getValue());
		return obj;
	}

	@Override
	public FormItemDataDAO getDAO() {
		// Every instance uses the same DAO singleton; the casts in _load, _save and set depend on
		// it being a DataRecordSelectorDAO.
		return DataRecordSelectorDAO.singleton;
	}

	/**
	 * value に対応したドキュメントの参照項目にある主キーの値を取得
	 *
	 * @return ドキュメントの主キー（参照DB主キー）
	 */
	public String getPrimaryKey() {
		// The cache counts as empty when it is null, empty or the text "NULL" in any case. The key
		// is then reloaded from the current id, and a failure is logged and yields null. For
		// example, with no id set, getValue gives 0 and loadPrimaryKey returns null without any
		// lookup.
		if (StringUtils.equalsIgnoreCase("NULL", primaryKey)
			|| StringUtils.isEmpty(primaryKey)) {
			// value（=refRecordId）から主キーの値をロード
			long targetRecordId = getValue();
			try {
				return loadPrimaryKey(targetRecordId);
			} catch (Exception e) {
				log.error("Faild to get PrimaryKey");
				return null;
			}
		}
		return primaryKey;
	}

	/**
	 * targetRecordId に対応したドキュメントの参照項目にある主キーの値を取得
	 *
	 * @return ドキュメントの主キー（参照DB主キー）
	 */
	private String loadPrimaryKey(long targetRecordId) throws Exception {
		// Each guard returns null: no selection (id 0), no reference binder, or a binder without a
		// master.
		if (targetRecordId == 0) {
			return null;
		}

		if (getRefBinder() == null) {
			return null;
		}

		if (getRefBinder().getMaster() == null) {
			return null;
		}

		// 主キー項目のキーを取得
		String masterItemKey = getRefBinder().getMasterSuperView().getMasterPrimaryItemKey();

		// The key of the primary item comes from the master super view and is matched within the
		// cabinet's form; a missing cabinet or form falls through to the final null.
		SmartCabinet cabinet = getRefBinder().getSmartCabinet();
		if (cabinet != null && cabinet.getForm() != null) {
			// リポジトリデータの項目を取得
			FormItem item = getRefBinder().getSmartCabinet().getForm().findItemByMasterItemKey(masterItemKey);
			if (item == null) {
				return null;
			}

			// 対象ドキュメントを取得
			DataRecord dataRecord = getRefBinder().getSmartCabinet()
				.getDatabase()
				.get(targetRecordId, SessionValidator.getRequestAccount(), null);
			// The document is read as the current request account, so a document that is not
			// returned for that account also gives null.
			if (dataRecord == null) {
				return null;
			}

			// 主キーの値を使用する項目データを取得
			FormItemData data = dataRecord.getData(item);
			// The item's text form is the key, and empty or "NULL" text counts as no key. A key
			// that is found is also cached, so later getPrimaryKey calls skip this lookup.
			if (StringUtils.isEmpty(data.toString()) || StringUtils.equalsIgnoreCase(data.toString(), "NULL")) {
				return null;
			}

			setPrimaryKey(data.toString());

			return data.toString();
		}
		return null;

	}

	/**
	 * value に対応したドキュメントの参照項目名をロード
	 *
	 * @param binderId 参照項目を取得するバインダのID
	 * @return ドキュメントの参照項目名
	 */
	public String getRecordTitle(long binderId) {
		// Uses the binder with the given id rather than the reference binder. It reads the
		// selected document as the request account and returns the text of item 9001 only when
		// that item is a non-empty TextData. A missing binder, a missing or mismatched item, or
		// any exception gives null.
		try {
			// 今のユーザーを取得
			Account viewer = SessionValidator.getRequestAccount();
			// BRDバインダを取得
			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			if (binder == null) {
				if (log.isInfoEnabled()) {
					log.info("Specified binderId(" + String.valueOf(binderId) + ") is not found.");
				}
				return null;
			}

			// リポジトリよりデータ取得
			DataRecord record = binder
					.getSmartCabinet()
					.getDatabase()
					.get(getValue(), viewer, null);

			// 参照項目データを取得
			DynaChangeableLabelData data = (DynaChangeableLabelData) record.getData(9001);
			if (null == data || !(data instanceof TextData)) {
				return null;
			}

			String value = ((TextData) data).getValue();
			if (null != value && value.length() > 0) {
				return value;
			}
		} catch (Exception e) {
			log.error("An error occurred during getRecordTitle()", e);
		}
		return null;
	}

	public int getType() {
		return BINDER_REFERENCE_DATARECORDSELECTOR;
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#getValue()
	 */
	public Long getValue() {
		// An unset id reads as 0, never null; 0 is the no-selection value that setValue,
		// loadPrimaryKey and isEmpty test for.
		return (refRecordId != null) ?
				refRecordId : Long.valueOf(0L);
	}

	public void setPrimaryKey(String primaryKey) {
		// Blank text and "NULL" in any case are stored as null, so the field holds either null or
		// a real value; setPrimaryKey("null") stores null.
		if (StringUtils.equalsIgnoreCase("NULL", primaryKey)
			|| StringUtils.isBlank(primaryKey)) {
			this.primaryKey = null;
		} else {
			this.primaryKey = primaryKey;
		}
	}
	/**
	 * 選択されたドキュメントのrefRecordIdを設定
	 */
	public void setValue(Long targetRecordId) {

		// refRecordIdに新しいrefRecordIdセット
		refRecordId =targetRecordId;

		// A non-zero id triggers an immediate key lookup. A failed lookup keeps the new id but
		// clears the key, so the key never belongs to an earlier selection.
		if(refRecordId != null && refRecordId != 0) {
			try {
				// refRecordIdから主キー取得
				String priKey = loadPrimaryKey(targetRecordId);
				setPrimaryKey(priKey);
			} catch (Exception e) {
				setPrimaryKey(null);
				log.error("Faild to set PrimaryKey");
			}

		} else {

			// refRecordId=0もしくはnull=選択解除
			// 前のref主キーを削除
			setPrimaryKey(null);
		}
	}

	public Binder getRefBinder(){
		return refBinder;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObj = super.toJSONObject();
		jsonObj.put("value", getValue());
		// Reading the key here may trigger the lazy lookup in getPrimaryKey; "value" is 0 when
		// nothing is selected.
		jsonObj.put("mainMasterPKValue", getPrimaryKey());
		return jsonObj;
	}
	@Override
	public String toString(){
		// Prints the id, giving "0" when nothing is selected.
		return String.valueOf(getValue());
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData#isEmpty()
	 */
	public boolean isEmpty() {
		// Empty only when no id is set and no key can be found; because getPrimaryKey may look up
		// a document, this check can read from the reference cabinet.
		return (getValue() == 0 && getPrimaryKey() == null);
	}

	/** {@inheritDoc} */
	@Override
	public void setGenericValue(Object value) {
		// Accepts numbers, numeric strings and Rhino wrappers around either. For example, 42 or
		// "42" select id 42, "" leaves the current value unchanged, and "abc" or any other type
		// clears the selection and logs an error.
		if (value == null) {
			clear();
			return;
		}
		if (value instanceof NativeJavaObject) {
			value = ((NativeJavaObject) value).unwrap();
		}

		if (value instanceof Number) {
			try {
				setValue(((Number) value).longValue());
			} catch (Exception e) {
				clear();
				log.error("Invalid refRecord (" + value + ") parameter.");
				return;
			}
		} else if (value instanceof String) {
			try {
				if (StringUtils.isNotEmpty((String) value))
					setValue(Long.parseLong((String) value));
			} catch (NumberFormatException e) {
				clear();
				log.error("Invalid refRecord (" + value + ") parameter.");
				return;
			}
		} else {
			clear();
			log.error("Invalid PrimaryKey (" + value.toString() + ") parameter.");
			return;
		}
	}

	@Override
	public void set(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> list)
			throws Exception {
		// Only the first row of the list goes to the DAO; a null list leaves the object unchanged.
		if (list == null) return;
		((DataRecordSelectorDAO)getDAO()).set(this,
				new DatabaseSessionQueryRunner(db), list.get(0));
	}


}
