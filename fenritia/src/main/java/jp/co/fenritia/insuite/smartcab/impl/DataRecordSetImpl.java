/*
 * Keeps a set of DataRecords as the keys of a map whose values give each record's position, and
 * tracks the lowest and highest record id added. With a comparator the map is a TreeMap,
 * optionally one that can build a position map in sort order. Without one it is a LinkedHashMap
 * whose values are insertion indices. The set also serves as a finder result that can be
 * intersected, united and negated. It offers bulk preloading of form item and basic data for a
 * record collection, using the collection's first record to resolve form items and their DAOs.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.NumberDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.RawDataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Set membership comes from the map's keys. Duplicates are decided by the comparator for
 * tree-backed sets and by equals/hashCode for the insertion-ordered one.
 */
public class DataRecordSetImpl implements DataRecordSet,
        FormItemFinderResult
{
    private static Log log =
        LogFactory.getLog(DataRecordSetImpl.class);

    // True when the records are kept sorted by a comparator.
    private boolean hasComparator;

    /**
     * Smallest and largest record ids seen by add. intersectRecordIdRange and
     * deleteRecordsOutsideOfRange may narrow them, but removals never recompute them from the
     * records left, so they bound the ids rather than match them exactly.
     */
    private Long fromRecordId = null;
    private Long toRecordId = null;

    /**
     * Kept apart from size(); within this class it is only changed through setTotal.
     */
    private Integer total;

    public boolean hasComparator()
    {
        return hasComparator;
    }
    
    /**
     * Within this class it is read only by calculateNumberItemSum, where it replaces the set
     * argument with null.
     */
    protected boolean createdByFinderWithoutFiltering;
    
	/**
	 * Keys are the records; values are Integer positions assigned by add from lastIndex.
	 */
	private Map<DataRecord, Comparable> dataRecordMap;

    /**
     * Next position handed out by add; it grows even when add rejects a duplicate, and only clear
     * resets it.
     */
    private int lastIndex = 0;

    /**
     * Returns the live key view, so removing through its iterator removes records from this set,
     * as deleteRecordsOutsideOfRange relies on.
     */
    @Override
    public Collection<DataRecord> getCollection()
    {
        return dataRecordMap.keySet();
    }

    /**
     * Uses a plain TreeMap, so getOrderMap returns null for sets built this way.
     */
    protected DataRecordSetImpl(final Comparator<DataRecord> sortComparator)
    {
        this(sortComparator, false);
    }

    /**
     * Records are ordered by sortComparator first; the common-info sorter is applied only to break
     * ties.
     */
    protected DataRecordSetImpl(final Comparator<DataRecord> sortComparator, final boolean hashBacked)
    {
        super();
        hasComparator = true;
        // Need a comparator that guarantees a deterministic ordering no matter what sort item we order the DataRecords with.
        // This is to ensure that TreeSets and TreeMaps treat satisfy the Set and Map contracts. 
        MultiKeyDataRecordSorter sorter = new MultiKeyDataRecordSorter();
        sorter.addSorter(sortComparator);
        sorter.addSorter(DataRecordFinderCriteriaImpl.createCommonInfoSorter(10, null, true));
        // Only the hash-backed variant can hand out a position map through getOrderMap.
        if (hashBacked)
        	dataRecordMap = new HashBackedTreeMap(sorter);
        else
        	dataRecordMap = new TreeMap<DataRecord, Comparable>(sorter);
    }

    /**
     * No comparator: records iterate in insertion order and hasComparator stays false.
     */
    public DataRecordSetImpl()
    {
        super();
        dataRecordMap = new LinkedHashMap<DataRecord, Comparable>();
    }

    @Override
    public boolean add(DataRecord dbrec)
    {
        // The Record Id range is updated before the record is put into the map.
        long newId = dbrec.getRecordId();

        if (fromRecordId == null || fromRecordId > newId)
            fromRecordId = Long.valueOf(newId);
        if (toRecordId == null || toRecordId < newId)
            toRecordId = Long.valueOf(newId);

        // A non-null previous value means the record was already present; its value is overwritten
        // with the new index and false is returned, though the range has already been updated.
        if (dataRecordMap.put(dbrec, Integer.valueOf(lastIndex++)) != null)
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends DataRecord> c)
    {
        // True if at least one record was newly added.
        boolean flag = false;

        for (DataRecord dr : c)
        {
            if (add(dr))
            {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void clear()
    {
        // Resetting lastIndex and the range makes the set behave as freshly built.
        dataRecordMap.clear();
        fromRecordId = null;
        toRecordId = null;
        lastIndex = 0;
    }

    @Override
    public boolean contains(Object dbrec)
    {
        // Any argument that is not a DataRecord fails the cast with a ClassCastException.
        return contains((DataRecord) dbrec);
    }

    @Override
    public boolean contains(DataRecord dbrec)
    {
        return dataRecordMap.containsKey(dbrec);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        // The argument must be a DataRecordSetImpl; every record is checked, with no early exit on
        // the first miss.
        DataRecordSetImpl list = (DataRecordSetImpl) c;

        boolean flag = true;

        for (DataRecord dr : list)
        {
            if (dataRecordMap.containsKey(dr) == false)
            {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public boolean isEmpty()
    {
        return dataRecordMap.isEmpty();
    }

    @Override
    public Iterator<DataRecord> iterator()
    {
        return dataRecordMap.keySet().iterator();
    }

    @Override
    public boolean remove(Object o)
    {
        DataRecord dbrec = (DataRecord) o;
        // The record id range is not shrunk here.
        return dataRecordMap.remove(dbrec) != null;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        // The argument must be a DataRecordSetImpl; its keys are removed by this map's own key
        // matching.
        DataRecordSetImpl list = (DataRecordSetImpl) c;
        return dataRecordMap.keySet().removeAll(list.dataRecordMap.keySet());
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        DataRecordSetImpl list = (DataRecordSetImpl) c;
        // The range is narrowed to the overlap of both ranges before the records themselves are
        // intersected.
        intersectRecordIdRange(list.fromRecordId, list.toRecordId);
        return dataRecordMap.keySet().retainAll(list.dataRecordMap.keySet());
    }

    @Override
    public int size()
    {
        return dataRecordMap.size();
    }

    @Override
    public Object[] toArray()
    {
        return dataRecordMap.keySet().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        return dataRecordMap.keySet().toArray(a);
    }

    @Override
    public String toString()
    {
        return dataRecordMap.toString();
    }

    /**
     * Returns null for an empty collection, which each preload method treats as nothing to do.
     */
    private DataRecord getFirstMember(Collection<? extends DataRecord> records)
    {
        Iterator<? extends DataRecord> iter = records.iterator();
        if (!iter.hasNext())
        {
            return null;
        }
        return iter.next();
    }

    /**
     * For every CUSTOM_DATA column of the view, the column's form item is resolved through the
     * first record and its data DAO loads the values for all records at once.
     */
    public void preloadData(TableView tv,
            Collection<? extends DataRecord> records, Account loadAccount)
    {
        // Uses the first member as the source of the form items.
        DataRecordImpl element = (DataRecordImpl) getFirstMember(records);
        if (element == null)
        {
            return;
        }

        try
        {
            TableViewColumn column;

            for (Iterator<TableViewColumn> iter = tv.getColumnList().iterator(); iter
                    .hasNext();)
            {
                column = (TableViewColumn) iter.next();

                // type 1: form item column
                if (column.getType() == TableViewColumn.CUSTOM_DATA)
                {
                    int id = column.getFormItem().getId();
                    try
                    {
                        // A failure for one column is logged and the remaining columns are still
                        // loaded.
                        FormItem item = element.getFormItem(id);

                        FormItemDataDAO dao = element.getDataDAO(item);
                        if (dao == null)
                        {
                            // no data DAO for this item; nothing to preload
                            continue;
                        }
                        // Each DAO call gets its own query runner rather than a shared session.
                        dao.load(
                                records,
                                new DatabaseSessionQueryRunner(), // Will obtain
                                                                  // new
                                // DatabaseSession.
                                item, loadAccount);
                    }
                    catch (Exception e)
                    {
                        log.error(
                                "failed to preload data [" + column.getFormItem().getClass() + " " + id + "]", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures outside a single column, such as reading the column list, end the preload
            // and are only logged.
            log.error("failed to preload data ", e);
        }
    }

    public void preloadDataWithBasicInfo(
            TableView tv,
            Collection<? extends DataRecord> records,
            Account loadAccount)
    {
        // Only records whose last update date is still null are kept, so records that already have
        // basic info are not reloaded.
        DataRecordSet set = new DataRecordSetImpl();
        for (DataRecord record : records)
        {
            if (record.getLastUpdDate() != null)
            {
                continue;
            }
            set.add(record);
        }
        if (set.isEmpty())
        {
            return;
        }
        // A session is opened only when at least one record needs loading, and the finally block
        // closes it even if preloading throws.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

        try
        {
            // No extra item ids; the view's columns alone decide which items are loaded.
            preloadData(tv, null, set, loadAccount, db);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * 画面上に表示するために必要なフォーム/ビューコラムデータの一括ロード処理.
     * 
     * @param extraItemIds TableViewにないアイテムのロードにも対応
     */
    public void preloadData(
            TableView tv,
            Collection<Integer> extraItemIds,
            Collection<? extends DataRecord> records,
            Account loadAccount,
            DatabaseSession db)
    {
        // Uses the first member as the source of the form items.
        DataRecordImpl firstDataRecord = (DataRecordImpl) getFirstMember(records);
        // An empty collection returns at once. Item ids come from the view's CUSTOM_DATA columns
        // plus extraItemIds, and all errors are logged rather than thrown.
        if (firstDataRecord == null)
        {
            return;
        }

        // A set, so an id named by both a column and extraItemIds is loaded once.
        Set<Integer> itemIds = new HashSet<Integer>();
        if (extraItemIds != null)
            itemIds.addAll(extraItemIds);

        try
        {
            boolean needBasicInfo = true;
            List<Integer> items = new ArrayList<Integer>();
            List<AbstractFormItem> itemList = new ArrayList<AbstractFormItem>();
            List<DocumentLikeBean> likeList = Lists.newArrayList();

            // ----------------------------------------------------------------
            // 1.TableViewCoulumnのリストからキャッシュ対象のアイテムID抽出
            // ----------------------------------------------------------------
            for (TableViewColumn column : tv.getColumnList())
            {
                // Columns keyed recordId, parent or child, in any case, carry no form data and add
                // nothing, not even like data.
                if (column.getKey().equalsIgnoreCase("recordId")
                        || column.getKey().equalsIgnoreCase("parent")
                        || column.getKey().equalsIgnoreCase("child")
                        )
                {
                    // 上記のケースではフォームデータなし
                    continue;
                }

                // Like data is gathered before the type check, so COMMON_INFO columns also
                // contribute it.
                if (column.getDocumentLike() != null)
                    likeList.add(column.getDocumentLike());

                // type 0: basic info column
                if (column.getType() == TableViewColumn.COMMON_INFO)
                {
                    continue;
                }

                // type 1: form item column
                if (column.getType() == TableViewColumn.CUSTOM_DATA)
                {
                    itemIds.add(column.getFormItem().getId());
                }
            }

            // ----------------------------------------------------------------
            // 2.アイテムIDからフォームアイテムを取得
            // ----------------------------------------------------------------
            for (Integer itemId : itemIds)
            {
                try
                {
                    // An item that cannot be resolved is logged and skipped, so items and itemList
                    // stay aligned index for index.
                    AbstractFormItem item = (AbstractFormItem) firstDataRecord.getFormItem(itemId);
                    if (!items.contains(itemId))
                    {
                        items.add(itemId);
                        itemList.add(item);
                    }
                }
                catch (Exception e)
                {
                    log.error("failed to preload data, itemId is [ " + itemId + "]", e);
                }
            }

            // Decided from the first record only; the whole collection is assumed to share that
            // state.
            needBasicInfo = needBasicInfo && (firstDataRecord.getLastUpdDate() == null);

            // The bulk load runs only when basic info or at least one item is needed, and reads
            // deleted records when the view belongs to the deleted-document group.
            SmartDatabaseImpl database = firstDataRecord.getDatabase();

            // bulkLoadItemDataで同じロジックの処理があるが、修正時は両方注意
            if (needBasicInfo || !itemList.isEmpty())
                preloadData(records, database, items, itemList, needBasicInfo, loadAccount, db,
                        TableView.ViewGroup.DELETED_DOC_VIEW.equals(tv.getGroup()) ? DelFlag.DELETED : DelFlag.ACTIVE);
            
            // Main record identifiers and like data are each loaded only when the view asks for
            // them, using the binder id mapped from the database id.
            if (BinderService.singleton.containsMainRecordColumn(tv))
            {
                Long binderId = BRD.getBinderDAO().getBinderIdFromDbId(database.getId());
                BinderService.singleton.loadMainRecordIdentifiers(db, binderId, records);
            }
            
            if (!likeList.isEmpty()) {
                Long binderId = BRD.getBinderDAO().getBinderIdFromDbId(database.getId());
                DocumentLikeUtils.loadDocumentLikeData(db, binderId, loadAccount.getId(), records, likeList);
            }
        }
        catch (Exception e)
        {
            log.error("failed to preload data ", e);
        }
    }

    /**
     * データセットレコードのフォームデータの一括ロード処理
     * 
     * @param delFlag 削除済みフラグ
     * @throws Exception
     */
    public void preloadData(
            Collection<? extends DataRecord> records,
            SmartDatabaseImpl database,
            List<Integer> items,
            List<AbstractFormItem> itemList,
            boolean needBasicInfo,
            Account loadAccount,
            DatabaseSession db,
            DelFlag delFlag) throws Exception
    {
        // Delegates directly to doBulkLoad; unlike the view-based overloads, exceptions reach the
        // caller.
        doBulkLoad(records, items, itemList, needBasicInfo, loadAccount, db, database, delFlag);
    }

    public void bulkLoadItemData(
            Collection<? extends DataRecord> records,
            Set<Integer> itemIds,
            Account loadAccount,
            DatabaseSession db) throws Exception
    {
        // records must hold at least one record: the first is dereferenced without a null check.
        DataRecordImpl firstDataRecord = (DataRecordImpl) getFirstMember(records);
        List<Integer> items = new ArrayList<Integer>();
        List<AbstractFormItem> itemList = new ArrayList<AbstractFormItem>();
        for (Integer itemId : itemIds)
        {
            try
            {
                AbstractFormItem item = (AbstractFormItem) firstDataRecord.getFormItem(itemId);
                if (!items.contains(itemId))
                {
                    items.add(itemId);
                    itemList.add(item);
                }
            }
            catch (Exception e)
            {
                log.error("failed to preload data, itemId is [ " + itemId + "]", e);
            }
        }

        // As in the view-based preload, the first record alone decides whether basic info is
        // loaded.
        boolean needBasicInfo = (firstDataRecord.getLastUpdDate() == null);

        // Returns early when there is neither basic info nor an item to load, avoiding an empty
        // query.
        if (!needBasicInfo && itemList.isEmpty())
            return;

        SmartDatabaseImpl database = firstDataRecord.getDatabase();

        // preloadDataで同じロジックの処理があるが、修正時は両方注意
        doBulkLoad(records, items, itemList, needBasicInfo, loadAccount, db, database, DelFlag.ACTIVE);
    }

    private void doBulkLoad(
            Collection<? extends DataRecord> records,
            List<Integer> items,
            List<AbstractFormItem> itemList,
            boolean needBasicInfo,
            Account loadAccount,
            DatabaseSession db,
            SmartDatabaseImpl database,
            DelFlag delFlag) throws Exception
    {
        // One DAO call loads raw data for every record, keyed by record id.
        RawDataRecordDAO dao = new RawDataRecordDAO(database);
        Map<Long, RawDataRecord> rawDataMap = dao.load(db, records, items, needBasicInfo, delFlag);

        for (Iterator<? extends DataRecord> iter = records.iterator(); iter.hasNext();)
        {
            DataRecordImpl record = (DataRecordImpl) iter.next();
            RawDataRecord raw = rawDataMap.get(Long.valueOf(record.getRecordId()));
            // Records with no raw entry in the result are left unchanged.
            if (raw != null)
                database.setRawDataRecordToDataRecord(db, record, raw, itemList, needBasicInfo, loadAccount);
        }
    }

    /**
     * Same per-item DAO loading as the view-based overload, but driven by an explicit id array;
     * each failing id is logged and skipped.
     */
    public void preloadData(
            int[] itemIds,
            Collection<? extends DataRecord> records,
            Account loadAccount)
    {
        // Uses the first member as the source of the form items.
        DataRecordImpl element = (DataRecordImpl) getFirstMember(records);
        if (element == null)
        {
            return;
        }

        for (int id : itemIds)
        {
            try
            {
                FormItem item = element.getFormItem(id);

                FormItemDataDAO dao = element.getDataDAO(item);
                if (dao != null)
                {
                    dao.load(
                            records,
                            new DatabaseSessionQueryRunner(), // Will obtain new
                                                              // DatabaseSession.
                        item,
                        loadAccount);
                }
            }
            catch (Exception e)
            {
                log.error(
                        "failed to preload data ["+id+"]", e);
            }
        }
    }

    public BigDecimal calculateNumberItemSum(
            int itemId,
            SmartDatabase database,
            Account loadAccount,
            boolean isForDeletedDocView) throws Exception
    {
        // Wraps the call with a new query runner that obtains its own session.
        return calculateNumberItemSum(
                new DatabaseSessionQueryRunner(),
                itemId,
                database,
                loadAccount,
                isForDeletedDocView);
    }

    public BigDecimal calculateNumberItemSum(
            DatabaseSessionQueryRunner q,
            int itemId,
            SmartDatabase database,
            Account loadAccount,
            boolean isForDeletedDocView) throws Exception
    {
        // An empty set returns zero without touching the database.
        DataRecordImpl element = (DataRecordImpl) getFirstMember(this);
        if (element == null)
        {
            return new BigDecimal(0);
        }

        FormItem item = element.getFormItem(itemId);
        // The item must be a number item: its DAO is cast to NumberDataDAO.
        NumberDataDAO dao = (NumberDataDAO) element.getDataDAO(item);

        // The sum is computed in the database by the DAO, with null passed in place of this set
        // when createdByFinderWithoutFiltering is set.
        return dao.sumAcrossRecordId(
                q, database.getTableName(),
                createdByFinderWithoutFiltering ? null : this, database.getId(), itemId, isForDeletedDocView);
    }

	@Override
	public Map<DataRecord, Comparable> getOrderMap()
	{
		// The insertion-ordered map is returned live, so its values are the insertion indices.
		if (dataRecordMap instanceof LinkedHashMap)
			return dataRecordMap; 
		// A tree-backed set builds a new HashMap of positions in sort order.
		if (dataRecordMap instanceof HashBackedTreeMap)
			return ((HashBackedTreeMap) dataRecordMap).hashBackingMap();
		// A plain TreeMap offers no position map.
		return null;
	}

	/**
	 * A TreeMap that can also export its sort order as a HashMap from record to position.
	 */
	private class HashBackedTreeMap extends TreeMap<DataRecord, Comparable>
	{
		private static final long serialVersionUID = 7555863968460766870L;
		/**
		 * This counter is a field, so positions keep counting up across calls; only their relative
		 * order within one returned map follows the sort order.
		 */
		private int lastIndex = 0;

		public HashBackedTreeMap(Comparator<DataRecord> sortComparator) {
			super(sortComparator);
		}
		
		private HashMap<DataRecord, Comparable> hashBackingMap()
		{
			HashMap<DataRecord, Comparable> backing = new HashMap<DataRecord, Comparable>();
			for (DataRecord dr: keySet())
				backing.put(dr, lastIndex++);
			return backing;
		}
	}

	@Override
	public Long getFirstRecordIdInRange()
	{
		return fromRecordId;
	}

	@Override
	public Long getLastRecordIdInRange() 
	{
		return toRecordId;
	}

	/**
	 * Removes records whose ids fall below from or above to, and sets the matching range bound to
	 * the given value. For ids 5..20 with from 10 and to null, ids 5..9 are dropped and the lower
	 * bound becomes 10.
	 */
	public void deleteRecordsOutsideOfRange(Long from, Long to)
	{
		// We cannot delete anything if nothing is specified. 
		if (from == null && to == null)
			return;
		// A non-empty set has had add called, so both range fields are non-null below.
		if (isEmpty())
			return;
		// We'd need the intersection lower that is outside of the 
		// previous range. Otherwise, there is nothing to do.
		if (from != null && fromRecordId.compareTo(from) < 0)
		{
			// This is safe to do even when 'from' is greater than toRecordId,
			// since in that case all elements will be removed from this set.
			// We do need a long because getRecordId() would returns a long.
			long f = from;
			for (Iterator<DataRecord> it = getCollection().iterator(); it.hasNext();)
			{
				DataRecord dr = it.next();
				if (dr.getRecordId() < f)
					it.remove();
			}
			// The bound becomes the requested value, not the smallest id left.
			fromRecordId = from;
		}
		if (to != null && toRecordId.compareTo(to) > 0)
		{
			// This is safe to do even when 'to' is smaller than fromRecordId,
			// since in that case all elements will be removed from this set.
			// We do need a long because getRecordId() would returns a long.
			long t = to;
			for (Iterator<DataRecord> it = getCollection().iterator(); it.hasNext();)
			{
				DataRecord dr = it.next();
				if (dr.getRecordId() > t)
					it.remove();
			}
			// The bound becomes the requested value, not the largest id left.
			toRecordId = to;
		}
	}

	/**
	 * Only ever narrows: each bound moves inward or fills a null, and a null argument leaves its
	 * bound unchanged. For range 3..9 and arguments 5 and null, the range becomes 5..9.
	 */
	public void intersectRecordIdRange(Long anotherFrom, Long anotherTo)
	{
		if (anotherFrom != null)
		{
			if (fromRecordId == null || fromRecordId < anotherFrom)
				fromRecordId = anotherFrom;
		}
		if (anotherTo != null)
		{
			if (toRecordId == null || toRecordId > anotherTo)
				toRecordId = anotherTo;
		}
	}

	@Override
	public FormItemFinderResult intersect(FormItemFinderResult anotherResult) 
	{
		// Another record set is intersected in place through retainAll, so it must be a
		// DataRecordSetImpl, and this set is changed and returned.
		if (anotherResult instanceof DataRecordSet)
		{
			retainAll((DataRecordSet) anotherResult);
			return this;
		}
		// An empty set stays empty whatever the other result is, so no delegation is needed.
		if (isEmpty())
			return this;
		// Other result types handle the intersection themselves, with this set as the argument.
		return anotherResult.intersect(this);
	}

	@Override
	public FormItemFinderResult negate() 
	{
		// Wraps this set rather than copying it.
		return new NegatedDataRecordSet(this);
	}

	@Override
	public FormItemFinderResult union(FormItemFinderResult anotherResult) 
	{
		// Another record set is merged in place through addAll, which also widens the range; this
		// set is returned.
		if (anotherResult instanceof DataRecordSet)
		{
			addAll((DataRecordSet) anotherResult);
			return this;
		}
		// Other result types handle the union themselves.
		return anotherResult.union(this);
	}


    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getTotal() {
        return total;
    }
}
