/*
 * Holds the rows of a list-type form item, where each ListTypeItemDataRow maps inner item ids to
 * their own data objects. _load asks ListTypeDAO to fill the rows, then builds and loads data for
 * every inner item of each row and sets the row's display, edit and delete state from the layout
 * block; _save hands the whole object to the same DAO. Rows draw ids from one shared counter,
 * curDatabaseId, which starts at DATABASE_ID_BEGIN, is reset by clear and is carried over by
 * cloneData. For array storage each row is reduced to its member id in the third parameter of a
 * ParamsDataBean.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.dao.ArrayData;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListTypeDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.ParamsDataBean;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class ListTypeData extends ArrayData<ParamsDataBean> implements CacheableFormItemData, ContainerData,Indexable{

	private static final long serialVersionUID = -3318683021705213390L;

	/**
	 * Base of the per-row id counter; since the counter is pre-incremented, the first row numbered
	 * after a clear or on a fresh instance gets 100001.
	 */
	public static final long DATABASE_ID_BEGIN = 100000;

	/**
	 * Single index entry standing for one inner item across all rows: it takes type, directory and
	 * locale from the first row's data, uses the container's index key, and folds later rows'
	 * index info into its own.
	 */
	private static final class ListTypeIndexable implements Indexable {

		private final IndexInfo indexInfo;
		private final String indexKey;
		private final String indexableType;
		private final String indexDirname;
		private final Locale locale;

		ListTypeIndexable(Indexable indexable , String indexKey) throws Exception {
			this.indexInfo = indexable.getIndexInfo();
			this.indexKey = indexKey;
			this.indexableType = indexable.getIndexableType();
			this.indexDirname = indexable.getIndexDirname();
			this.locale = indexable.getLocale();
		}

		public IndexInfo getIndexInfo() {
			return indexInfo;
		}

		public String getIndexDirname() {
			return indexDirname;
		}

		public String getIndexKey() {
			return indexKey;
		}

		public Locale getLocale() {
			return locale;
		}

		@Override
		public String getIndexableType() {
			return indexableType;
		}

		/**
		 * Adds into the held IndexInfo object, so the instance taken from the first row's data is
		 * itself extended rather than replaced.
		 */
		public void merge(Indexable indexable) throws Exception {
			this.indexInfo.addIndexInfo(indexable.getIndexInfo());
		}
	}

	/**
	 * Shared by _load and createEmptyRow; each pre-increments it, so row ids stay distinct within
	 * one instance until clear resets it.
	 */
	private long curDatabaseId = DATABASE_ID_BEGIN;
	private final List<ListTypeItemDataRow> rowList = new ArrayList<ListTypeItemDataRow>();

	public List<ListTypeItemDataRow> getDataRecordRowList() {
		return rowList;
	}

	/**
	 * Member ids in row order; getMemberData relies on this order matching rowList index for
	 * index.
	 */
	public List<Long> getMemberIdList() {
		return (List<Long>) CollectionUtils.collect(rowList,new Transformer(){
			public Object transform(Object input) {
				ListTypeItemDataRow row = (ListTypeItemDataRow)input;
				return row.getMemberId();
			}
		});
	}

	public long getCurDatabaseId() {
		return curDatabaseId;
	}

	public void setCurDatabaseId(long curDatabaseId) {
		this.curDatabaseId = curDatabaseId;
	}

	@Override
	protected void _load(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, Account loadAccount) throws Exception {

		// The cast needs the item's block to be a ListTypeLayoutBlock; its inner form items define
		// the columns of every row.
		ListTypeLayoutBlock containerBlock = (ListTypeLayoutBlock)((AbstractFormItem)formItem).getBlock();

		((ListTypeDAO)getDAO()).load(this, formItem, new DatabaseSessionQueryRunner(db), database, loadAccount);

		// The rows iterated are whatever rowList holds once the DAO call returns.
		for (int i=0; i<rowList.size(); i++) {
			ListTypeItemDataRow dataRow = rowList.get(i);
			long memberId = dataRow.getMemberId();

			for (FormItem innerItem:containerBlock.getFormItems()) {
				// NullItem and static items carry no per-row data, so they get no entry in the
				// row's map.
				if ((!(innerItem instanceof NullItem))&& !innerItem.isStaticItem()) {
					AbstractFormItemData innerData = (AbstractFormItemData)innerItem.createNewDataObject(database);
					// Each inner value is tied to this record and inner item with index 0; the row
					// it belongs to is told apart by the member id set next.
					innerData.setSignature(database.getId(), getRecordId(), innerItem.getId(), 0);
					innerData.setBaseDirectory(getBaseDirectory());
					innerData.setMemberId(memberId);

					innerData._load(db, database, innerItem, loadAccount);

					dataRow.getDataMap().put(innerItem.getId(), innerData);
				}
			}

			// Row ids follow list order after loading, so three rows on a fresh counter get
			// 100001, 100002 and 100003.
			dataRow.setDatabaseId(++curDatabaseId);

			// 表示モード
			switch (containerBlock.getDisplayType()) {
			case 1 :
				dataRow.setDisplayMode(ListTypeItemDataRow.DISPLAY_MODE.edit.name());
				break;
			case 2 :
				if (rowList.indexOf(dataRow) == rowList.size()-1) {
					dataRow.setDisplayMode(ListTypeItemDataRow.DISPLAY_MODE.edit.name());
				} else {
					dataRow.setDisplayMode(ListTypeItemDataRow.DISPLAY_MODE.view.name());
				}
				break;
			default :
				dataRow.setDisplayMode(ListTypeItemDataRow.DISPLAY_MODE.view.name());
			}
			// 編集可
			if (containerBlock.isAllowEdit()) {
				switch (containerBlock.getEditType()) {
				case 1 :
					dataRow.setEditable(true);
					break;
				case 2 :
					if (i == rowList.size()-1) {
						dataRow.setEditable(true);
					} else {
						dataRow.setEditable(false);
					}
					break;
				default :
					dataRow.setEditable(false);
				}
			}
			// 削除可
			if (containerBlock.isAllowDelete()) {
				switch (containerBlock.getDeleteType()) {
				case 1 :
					dataRow.setDeletable(true);
					break;
				case 2 :
					if (i == rowList.size()-1) {
						dataRow.setDeletable(true);
					} else {
						dataRow.setDeletable(false);
					}
					break;
				default :
					dataRow.setDeletable(false);
				}
			}
		}
	}

	@Override
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database,FormItem formItem, Account updAccount, Date updDate) throws Exception {

		// Whether anything was written is decided by ListTypeDAO.save and passed back unchanged.
		return ((ListTypeDAO)getDAO()).save(this, new DatabaseSessionQueryRunner(db), database, formItem,updAccount,updDate);

	}

	@Override
	public FormItemDataDAO getDAO() {
		return ListTypeDAO.singleton;
	}

	@Override
	protected void fromString(FormItem formItem, Account account, String value)throws Exception {
		ArrayList<ParamsDataBean> data = new ArrayList<ParamsDataBean>(rowList.size());

		for (ListTypeItemDataRow row : rowList) {
			long memberId = row.getMemberId();
			String strMemberId = (memberId == 0) ? String.valueOf(memberId) : null;
			data.add(new ParamsDataBean(strMemberId, null, new BigDecimal(0)));
		}

	}

	/**
	 * Each row becomes a bean holding only its member id as a BigDecimal in the third parameter; a
	 * row created empty yields 0.
	 */
	@Override
	public List<ParamsDataBean> getArrayData(FormItem formItem) {

		ArrayList<ParamsDataBean> data = new ArrayList<ParamsDataBean>(this.getDataRecordRowList().size());
		for (ListTypeItemDataRow row : rowList) {
			Long memberId = row.getMemberId();
			data.add(new ParamsDataBean(null, null, new BigDecimal(memberId!=null?memberId:0)));
		}

		return data;
	}

	@Override
	protected void setArrayData(ArrayList<ParamsDataBean> data, FormItem formItem) {
		// Replaces all rows and resets the id counter; rebuilt rows get only a member id, with an
		// empty data map and database id 0.
		clear();
		for (ParamsDataBean params : data) {
			Long memberId = params.getParam3()!=null?new Long(params.getParam3().longValue()):null;
			this.rowList.add(new ListTypeItemDataRow(memberId.longValue()));
		}
	}

	@Override
	protected String toString(FormItem item, Account account) {
		return null;
	}

	/**
	 * Also resets the counter, so the next row id starts again at 100001.
	 */
	public void clear() {
		curDatabaseId = DATABASE_ID_BEGIN;
		rowList.clear();
	}

	public int getRowCount() {
		return rowList.size();
	}

	@Override
	public IndexInfo getIndexInfo() {
		return null;
	}

	/**
	 * Collects every Indexable inner value, grouped by inner item id across rows, and merges each
	 * group into one entry, so three rows with an indexable column give one entry for that column.
	 * A group starts afresh while the gathered index info is null. With no indexable inner data,
	 * the container itself is returned as the only entry.
	 */
	@Override
	public List<Indexable> getIndexableList() throws Exception {
		ListMultimap<Integer, AbstractFormItemData> indexMap = ArrayListMultimap.create();
		for (ListTypeItemDataRow row : rowList) {
			for (Integer itemId :row.getDataMap().keySet()) {
				AbstractFormItemData data = (AbstractFormItemData) row.getDataMap().get(itemId);
				if (data instanceof Indexable) {
					indexMap.put(itemId, data);
				}
			}
		}

		List<Indexable> indexList = Lists.newArrayList();
		for (Integer itemId : indexMap.keySet()) {
			ListTypeIndexable listIndexable = null;
			for (AbstractFormItemData data : indexMap.get(itemId)) {
				if (listIndexable == null || listIndexable.getIndexInfo() == null) {
					listIndexable = new ListTypeIndexable((Indexable)data, getIndexKey());
				} else {
					listIndexable.merge((Indexable) data);
				}
			}
			indexList.add(listIndexable);
		}

		if (indexList.size() == 0) {
			indexList.add(this);
		}

		return indexList;
	}

	/**
	 * 明細行の追加のみ
	 */
	public void addEmptyRow(ListTypeItem item, SmartDatabase database) {
		ListTypeItemDataRow dataRow = createEmptyRow(item,database);
		rowList.add(dataRow);
	}

	/**
	 * 空のListTypeItemDataRowを作成して返す
	 */
	public ListTypeItemDataRow createEmptyRow(ListTypeItem item, SmartDatabase database) {
		// Member id 0 marks a row with no stored member yet; the row draws a fresh id from the
		// shared counter whether or not the caller adds it to rowList.
		ListTypeItemDataRow dataRow = new ListTypeItemDataRow(0);
		dataRow.setDatabaseId(++curDatabaseId);

		ListTypeLayoutBlock containerBlock = (ListTypeLayoutBlock)item.getBlock();
		for (FormItem innerItem : containerBlock.getFormItems()) {
			if ((!(innerItem instanceof NullItem)) && !innerItem.isStaticItem()) {
				// Inner data objects are created blank, without the signature, base directory or
				// member id that _load sets.
				FormItemData itemData = innerItem.createNewDataObject(database);
				dataRow.getDataMap().put(innerItem.getId(), (AbstractFormItemData)itemData);
			}
		}

		// 表示を編集状態にする
		dataRow.setEditable(true);
		// A new row is editable, deletable and in edit mode whatever the block's display, edit and
		// delete types say.
		dataRow.setDeletable(true);
		dataRow.setDisplayMode(ListTypeItemDataRow.DISPLAY_MODE.edit.name());

		return dataRow;
	}
	@Override
	public FormItemData getMemberData(long memberId, int itemId) {
		AbstractFormItemData data = null;

		// 指定したmemberIdのデータを返却
		int index = getMemberIdList().indexOf(memberId);
		// indexOf finds the first row with that member id, so when several unsaved rows share
		// member id 0 the first one's data is returned; the result is null when no row matches or
		// the row has no data for the item.
		if (index >= 0) {
			ListTypeItemDataRow dataRow = rowList.get(index);
			data = dataRow.getDataMap().get(itemId);
		}
		return data;
	}

	@Override
	public void setReuseData(SmartDatabase database,FormItem item, ContainerData orgData,Account account) {

		// Prepares this record's rows as a copy of another: every row's member id is reset to 0,
		// and inner data is set up only when the block is a ContainerItem.
		FormBlock block = ((AbstractFormItem)item).getBlock();
		ListTypeData orgInsertData = (ListTypeData)orgData;

		if ((block instanceof ContainerItem)) {

			for (int i=0;i<rowList.size();i++) {
				ListTypeItemDataRow row = rowList.get(i);
				row.setMemberId(0);

				Map<Integer,AbstractFormItemData> dataMap = row.getDataMap();

				for (FormItem innerItem : block.getFormItems()) {
					AbstractFormItem _innerItem = (AbstractFormItem) innerItem;
					String reuseProperty = _innerItem.getProperty("smartdb-button-reuse-reuseFlag");
					boolean reuseflag = Boolean.parseBoolean(reuseProperty);

					// Items without the reuse property take the original row's data object itself,
					// not a copy; past the original's last row an editable DynaChangeableLabelItem
					// takes the original's first row, and anything else gets a new data object.
					if(!reuseflag){
						AbstractFormItemData data = null;
						//list 明細にて、明細数分の値のみ複写
						if(orgInsertData != null && i < orgInsertData.getDataRecordRowList().size()){
							data = (AbstractFormItemData) orgInsertData.getDataRecordRowList().get(i).getDataMap().get(_innerItem.getId());
						}else if(orgInsertData != null && orgInsertData.getDataRecordRowList().size() >= 1
								&&  ((innerItem instanceof DynaChangeableLabelItem) && ((DynaChangeableLabelItem)innerItem).isAllowEdit())){

							//out-of-indexになる場合、複写元の動的ラベルは一行目の値を使う
							data = (AbstractFormItemData) orgInsertData.getDataRecordRowList().get(0).getDataMap().get(_innerItem.getId());
						}else{

							//それ以外は新規にdataObjectを作成
							data = _innerItem.createNewDataObject(database,account);
						}


						dataMap.put(_innerItem.getId(), data);

					} else {
						//既存データを更新対象にする
						AbstractFormItemData rd =row.getDataMap().get(_innerItem.getId());
						// Reused items keep this row's own data and are marked dirty so it is
						// saved again; an item with no data in the row is skipped.
						if(rd!=null){
							rd.setDirtyFlag(true);
						}
					}
				}
			}
		}
	}

	@Override
	public void beforePurge(DatabaseSession db, String tableName) {
		// Removal of the stored rows is handed to ListTypeDAO before the record is purged.
		ListTypeDAO.singleton.purge(db, tableName, this);
	}

	@Override
	public ListTypeData cloneData() {
		ListTypeData obj = new ListTypeData();
		super.copy(obj);

		// Copying the counter lets rows added to the clone continue numbering after the original's
		// ids; each row is copied through cloneItemDataRow.
		obj.curDatabaseId = curDatabaseId;

		for (ListTypeItemDataRow row : rowList) {
			obj.rowList.add(row.cloneItemDataRow());
		}

		return obj;
	}
}
