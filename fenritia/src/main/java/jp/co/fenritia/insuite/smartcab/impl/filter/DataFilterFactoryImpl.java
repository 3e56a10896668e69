/*
 * Creates, loads, saves and deletes data filters for a cabinet. Storage and key lookups are
 * delegated to the static DataFilterDAO methods, and incoming filters are cast to DataFilterImpl
 * before being acted on. It also supplies search records: the fixed common and document-lock
 * records are built once per factory instance on first request, guarded by synchronizing on the
 * factory. createCommonRecord builds a fresh record for a known key. Filter keys are checked for
 * uniqueness against existing filters before use.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.lock.DocLockFilterRecordAccount;
import jp.co.fenritia.insuite.smartcab.lock.DocLockFilterRecordDate;
import jp.co.fenritia.insuite.smartcab.lock.DocLockFilterRecordStatus;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * {@link DataFilterFactory} の実装クラス。
 *
 */
public class DataFilterFactoryImpl  implements DataFilterFactory {

	/**
	 * システム共通の検索レコードの一覧。
	 */
	private List<DataFilterRecord> commonRecords;

	/**
	 * 文書ロック情報に関する検索レコードの一覧。
	 */
	private List<DataFilterRecord> documentLockRecords;

	/**
	 * @param cabinet SmartCabinet
	 * @return availableFilterList
	 */
	@Override
	public List<? extends DataFilter> getFiltersWithoutDelTypeRecord(
			SmartCabinet cabinet) throws SmartCabinetException {

		// Filters that contain a deleted-info column are dropped; an empty DAO result is returned
		// as it is.
		List<DataFilterImpl> availableFilterList = DataFilterDAO
				.getAllFilters(cabinet);

		if (availableFilterList.isEmpty()) {
			return availableFilterList;
		} else {

			// Iterables.filter gives a lazy view, so it is copied into a new list before
			// returning.
			return Lists.newArrayList(Iterables.filter(availableFilterList,
					new Predicate<DataFilterImpl>() {

						@Override
						public boolean apply(DataFilterImpl input) {
							return !input.containsDeletedInfoColumn();
						}
					}));

		}
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	@Deprecated
	public List<? extends DataFilter> getAvailableFilters(
			final SmartCabinet cabinet, final Account account) throws SmartCabinetException {
		// The account is not used; the result is the same as getFiltersWithoutDelTypeRecord.
		return this.getFiltersWithoutDelTypeRecord(cabinet);
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public DataFilter load(
			final SmartCabinet cabinet, final int filterId) throws SmartCabinetException {
		// Loads by ID without the definition fallback of the three-argument overload.
		return DataFilterDAO.getFilter(cabinet, filterId);
	}

	/**
	 *  {@inheritDoc}
	 */	
	@Override
	public DataFilter load(
			 SmartCabinet cabinet,  int filterId,  DataFilter.DataFilterDefinition param) throws SmartCabinetException {
		
		// A positive ID always means a stored filter. Zero or negative falls back to the
		// definition, and with no definition the result is null.
		if (filterId > 0) {
			return DataFilterDAO.getFilter(cabinet, filterId);
		}
		
		if (param == null) {
			return null;
		}
		
		try {
			// Any failure while building from the definition is wrapped in SmartCabinetException.
			return param.getInstance(cabinet);
		} catch (final Exception e) {
			// 必要があればユースケースや業務に即した例外の種類を挟む
			throw new SmartCabinetException(e);
		}
	}
	
	/**
	 * {@inheritDoc DataFilterFactory#load(SmartCabinet,String)}
	 */
	@Override
	public DataFilter load(
			final SmartCabinet cabinet, final String absoluteFilename) throws SmartCabinetException {
		return DataFilterDAO.loadDataFilter(cabinet, absoluteFilename);
	}
	
	/**
	 *  {@inheritDoc}
	 */	
	@Override
	public void save(final DataFilter _dataFilter, final Account updAccount) throws SmartCabinetException {
		
		// Only DataFilterImpl instances can be saved; another implementation fails the cast with
		// ClassCastException, and a null filter is ignored without error.
		final DataFilterImpl dataFilter = (DataFilterImpl) _dataFilter;
		
		if (dataFilter != null) {
			dataFilter.save(updAccount);
		}		
	}

	/**
	 * {@inheritDoc DataFilterFactory#save(DataFilter,String,Account)}
	 */
	@Override
	public void save(final DataFilter _dataFilter, final String absoluteFilename, final Account updAccount) throws SmartCabinetException {
		
		final DataFilterImpl dataFilter = (DataFilterImpl) _dataFilter;
		
		if (dataFilter != null) {
			dataFilter.save(absoluteFilename, updAccount);
		}		
	}	

	/**
	 *  {@inheritDoc}
	 */	
	@Override
	public void delete(final SmartCabinet cabinet, final DataFilter _dataFilter, final Account updAccount) throws SmartCabinetException {
		
		final DataFilterImpl dataFilter = (DataFilterImpl) _dataFilter;
		if (dataFilter != null) {
			try {
				// SmartCabinetException passes through unchanged; any other exception is wrapped
				// in one.
				dataFilter.delete(cabinet, updAccount);
			} catch (final Exception e) {
				if (!(e instanceof SmartCabinetException)) {
					throw new SmartCabinetException(e);
				}
				throw (SmartCabinetException) e;
			}
		}		
	}
	
	/**
	 * {@inheritDoc DataFilterFactory#isUsingInView(SmartCabinet,DataFilter,Account)}
	 */
	@Override
	public boolean isUsingInView(final SmartCabinet cabinet, final DataFilter _dataFilter, final Account updAccount) throws SmartCabinetException {
		
		final DataFilterImpl dataFilter = (DataFilterImpl) _dataFilter;
		if (dataFilter != null) {
			try {
				// The filter is reported as in use when it is null or a SmartCabinetException
				// occurs, so callers see true rather than an error; other exceptions are wrapped
				// and thrown.
				return dataFilter.isUsingInView(cabinet, updAccount);
			} catch (final Exception e) {
				if (!(e instanceof SmartCabinetException)) {
					throw new SmartCabinetException(e);
				}
				
				return true;
			}
		}		
		return true;
	}

	/**
	 *  {@inheritDoc}
	 */	
	@Override
	public DataFilter create(final SmartCabinet cabinet) {
		return new DataFilterImpl(cabinet);
	}

	/**
	 * {@inheritDoc DataFilterFactory#getCommonRecords()}
	 */
	@Override
	public List<DataFilterRecord> getCommonRecords()
			throws SmartCabinetException {
		
		// The list is built only once per factory; the lock keeps two first callers from building
		// it twice.
		synchronized (this) {
			if (commonRecords == null) {
				
				commonRecords = new ArrayList<DataFilterRecord>();
				
				DataFilterRecord record = null;
				
				// These shared instances have no cabinet; createCommonRecord is the way to get one
				// bound to a cabinet.
				record = new CommonFilterRecordRecordId(null);
				commonRecords.add(record);
				
				record = new CommonFilterRecordRegAccount(null);
				commonRecords.add(record);
				
				record = new CommonFilterRecordUpdAccount(null);
				commonRecords.add(record);
				
				record = new CommonFilterRecordUpdDate(null);
				commonRecords.add(record);
				
				record = new CommonFilterRecordRegDate(null);
				commonRecords.add(record);
				
				record = new CommonFilterRecordDelAccount(null);
				commonRecords.add(record);
				
				record = new CommonFilterRecordDelDate(null);
				commonRecords.add(record);
			}
		}
			
		// Callers get a copy, so reordering or removing entries does not change the cached list;
		// the record objects themselves are shared.
		return new ArrayList<DataFilterRecord>(commonRecords);
	}
	
	/**
	 * {@link DataFilterFactory#createCommonRecord(String, SmartCabinet)} オーバーライドメソッド。<br>
	 * 個別に定義するレコードクラスの追加時は、修正が必要。
	 * @param key レコードキー
	 * @param cabinet 所属するキャビネット
	 * @return 検索レコードのインスタンス
	 */
	@Override
	public DataFilterRecord createCommonRecord(
			final String key, final SmartCabinet cabinet) {
		
		DataFilterRecord record = null;
		
		// Eleven keys are recognised, including the lock and full-text records that are not in
		// getCommonRecords; any other key, or null, yields null.
		if (CommonFilterRecordRecordId.KEY.equals(key)) {
			record = new CommonFilterRecordRecordId(cabinet);
		} else if (CommonFilterRecordRegAccount.KEY.equals(key)) {
			record = new CommonFilterRecordRegAccount(cabinet);
		} else if (CommonFilterRecordUpdAccount.KEY.equals(key)) {
			record = new CommonFilterRecordUpdAccount(cabinet);
		} else if (CommonFilterRecordUpdDate.KEY.equals(key)) {
			record = new CommonFilterRecordUpdDate(cabinet);
		} else if (CommonFilterRecordRegDate.KEY.equals(key)) {
			record = new CommonFilterRecordRegDate(cabinet);
		} else if ("delAccount".equals(key)) {
			record = new CommonFilterRecordDelAccount(cabinet);
		} else if ("delDate".equals(key)) {
			record = new CommonFilterRecordDelDate(cabinet);
		} else if ("lockStatus".equals(key)) {
			record = new DocLockFilterRecordStatus(cabinet);
		} else if ("lockAccount".equals(key)) {
			record = new DocLockFilterRecordAccount(cabinet);
		} else if ("lockDate".equals(key)) {
			record = new DocLockFilterRecordDate(cabinet);
		} else if ("fullTextSearch".equals(key)) {
			record = new CommonFilterRecordFullTextSearch(cabinet);
		}
		
		return record;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public DataFilterRecord createRecordInstance(final FormItem item, final SmartCabinet cabinet) {
		
		// Only AbstractFormItem knows how to create its record; other FormItem types get null.
		if (item instanceof AbstractFormItem) {
			return ((AbstractFormItem) item).createDataFilterRecordInstance(cabinet);
		}
		
		return null;
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public boolean isAvailableItem(final FormItem item) {
		
		// A null item is not available; otherwise the item's searchable flag decides.
		return item != null ? item.isSearchable() : false;
	}

	/**
	 * {@inheritDoc DataFilterFactory#getDocumentLockRecords()}
	 */
	@Override
	public List<DataFilterRecord> getDocumentLockRecords() throws SmartCabinetException {

		synchronized (this) {
			if (documentLockRecords == null) {
				
				documentLockRecords = new ArrayList<DataFilterRecord>();
				
				DataFilterRecord record = null;
				
				record = new DocLockFilterRecordStatus(null);
				documentLockRecords.add(record);
				
				record = new DocLockFilterRecordAccount(null);
				documentLockRecords.add(record);
				
				record = new DocLockFilterRecordDate(null);
				documentLockRecords.add(record);
			}	
			
			// Unlike getCommonRecords, this returns the cached list itself rather than a copy.
			return documentLockRecords;
		}
	}

	@Override
	public DataFilter getFilter(SmartCabinet cabinet, String key)
			throws SmartCabinetException {
		
		// A key that StringUtil.isIntegerString accepts is taken as a filter ID, so "12" loads
		// filter 12; anything else is looked up as a filter key.
		if (StringUtil.isIntegerString(key)) {
			return DataFilterDAO.getFilter(cabinet, Integer.parseInt(key));
		}
		
		return DataFilterDAO.getFilter(cabinet, key);
	}

	@Override
	public Integer findFilterIdByKey(SmartCabinet cabinet, String key)
			throws SmartCabinetException {
		return DataFilterDAO.findFilterIdByKey(cabinet, key);
	}

	@Override
	public String checkKey(int id, String key, SmartCabinet cabinet) throws SmartCabinetException, IllegalArgumentException {
		
		// The key is first passed through CABHelper.checkKey; a null result is returned at once
		// without the uniqueness check.
		key = CABHelper.checkKey(key);
		
		if (key == null) {
			return key;
		}
		
		Integer existsId = this.findFilterIdByKey(cabinet, key);
		if (existsId != null) {
			// existsId is unboxed for this comparison, so IDs compare by value. A filter that
			// already owns the key, such as filter 5 keeping its own key, passes, while another
			// filter's ID throws with the keyDuplicate message attached.
			if (existsId != id) {
				throw new IllegalArgumentException(
						"The filter key must be unique, but there is already a key called '"
								+ key + "' used in another filter."
						, new ActionErrorException("EditFilter.message.keyDuplicate", "BRD"));
			}
		}
		
		return key;
	}

	@Override
	public Map<String, Integer> getKeys(SmartCabinet cabinet) {
		return DataFilterDAO.getKeys(cabinet);
	}

	@Override
	public void saveFilterKeys(SmartCabinet cabinet,
			Map<String, Integer> filterKeyIdMap) throws SmartCabinetException {
		// Saving the key map goes through the DAO's locking variant.
		DataFilterDAO.saveFilterKeysWithLock(cabinet, filterKeyIdMap);
	}

	@Override
	public void saveTemporaryKey(DataFilter filter, String filename)
			throws SmartCabinetException {
		DataFilterDAO.saveTemporaryKey(filter, filename);
	}

	@Override
	public String loadTemporaryKey(String fileName) {
		return DataFilterDAO.loadTemporaryKey(fileName);
	}

	@Override
	public List<? extends DataFilter> getAllFilters(SmartCabinet cabinet) {
		// Unlike getFiltersWithoutDelTypeRecord, filters with a deleted-info column are included.
		return DataFilterDAO.getAllFilters(cabinet);
	}
}
