/*
 * Builds a Comparator over DataRecords that orders each record by the set of values its item
 * holds, in one direction fixed at construction. createRestrictedComparator wraps the given SQL so
 * that DB_ID, RECORD_ID and MYVAL come back sorted. SubsetResultSetHandler then joins each
 * record's MYVAL ids into one "_"-separated key, sorts the ids inside each key by their
 * comparables, ranks the distinct keys and returns a comparator that looks up the ranks of both
 * records. Comparables come from customOrderMap when it is given, else from sortHelper, else from
 * the ids themselves. setSorter instead passes the item id and the direction to a
 * DocumentQueryFinder.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.impl.finder.SortHelper;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubsetDataSorter implements DataRecordSorter {

	protected static final Log log = LogFactory.getLog(SubsetDataSorter.class);

	protected boolean order;//true=DESC,false=ASC, 
	protected String sql;

	protected Object[] binds;

	/**
	 * When set, this map supplies the comparable for every id and sortHelper is not consulted.
	 * getComparables also fills it with an identity map when no other source answers, and that map
	 * is then returned on every later call.
	 */
	private Map<Long,Comparable> customOrderMap = null;
	
	//customOrderMapがnullでない時に、SubsetQueryは単純に同じリストを返す
	protected SortHelper sortHelper = null;

	private int itemId;
	
	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}	
	
	public SubsetDataSorter(String sql, Object[] binds, boolean order) {
		this.sql = sql;
		this.binds = binds;
		this.order = order;
	}

	public SubsetDataSorter(String sql, Object[] binds, boolean order, Map<Long,Comparable> orderMap) {
		this.sql = sql;
		this.binds = binds;
		this.order = order;
		this.customOrderMap = orderMap;
	}

	public SubsetDataSorter(String sql, Object[] binds, boolean order, SortHelper manager) {
		this.sql = sql;
		this.binds = binds;
		this.order = order;
		this.sortHelper = manager;
	}

	private class SubsetResultSetHandler implements ResultSetHandler<Comparator<DataRecord>> {

		private final DatabaseSession db;
		private SubsetResultSetHandler(DatabaseSession db) {
			super();
			this.db = db;
		}

		public Comparator<DataRecord> handle(ResultSet rset) throws SQLException {
			
			long beginTime=0;
			if ( log.isTraceEnabled() ) {
				beginTime = System.currentTimeMillis();
			}
			try {
			StringBuilder valBuffer = null;
			long lastDbId = 0;
			long lastRecordId = 0;
			HashMap<String,String> dataRecords = new HashMap<String,String>();//that key is db+"_"+rec, 
			HashSet<String> distinctVals = new HashSet<String>();//if that value is more than one, separated by _
			
			Set<Long> idss = new HashSet<Long>();
			boolean isMultiValued = false;

			int count = 0;
			long beginSection = 0;
			if ( log.isTraceEnabled() ) {
				beginSection = System.currentTimeMillis();
			}
			while (rset.next()) {
				long dbId = rset.getLong("DB_ID");
				long recId = rset.getLong("RECORD_ID");
				long myVal = rset.getLong("MYVAL");
				// Rows arrive ordered by DB_ID, RECORD_ID and MYVAL, so a record's rows are
				// contiguous. A change in either id ends the previous record, whose joined ids are
				// stored under the key "dbId_recordId". The lastDbId > 0 test skips the flush
				// before the first row and relies on DB_ID being positive.
				if ( dbId != lastDbId || recId != lastRecordId ) {
					// now, new data is coming
					// save last fetched one

					// save last fetched(flush)
					if ( lastDbId > 0 ) {
						String val = valBuffer.toString();
						distinctVals.add(val);
						dataRecords.put(String.valueOf(lastDbId)+"_"+String.valueOf(lastRecordId), val);						
					}

					// reset for new value
					valBuffer = new StringBuilder();
					lastDbId = dbId;
					lastRecordId = recId;
				}
				// Example: a record with MYVAL 4 and then 9 builds "4_9". A second value on any
				// one record marks the whole batch as multi-valued.
				if ( valBuffer.length() > 0 ) {
					isMultiValued = true;
					valBuffer.append("_");
				}
				valBuffer.append(myVal);//separated by "_"
				idss.add(myVal);
				count++;
			}
			if ( log.isTraceEnabled() ) {
				log.trace("iterate " + String.valueOf(count) + " ResultSet took " + String.valueOf(System.currentTimeMillis() - beginSection) + "[ms]" );
			}				

			// Flushes the final record, which no later row would end.
			if ( lastDbId > 0 ) {
				String val = valBuffer.toString();
				distinctVals.add(val);
				dataRecords.put(lastDbId + "_" + lastRecordId,val);
			}

			// requre metainfo
			Map<Long,Comparable> comparablesById = getComparables(idss, db);
			// A null map is replaced by an empty one, so no id then has a comparable.
			if ( comparablesById == null ) {
				log.warn("getComparables() returned null");
				comparablesById = new HashMap<Long,Comparable>();
			}
			// a copy of the map is also keyed by the string form of each id
			final Map<String,Comparable> comparables = new HashMap(comparablesById);
			// The loop adds the string keys to the copy only, so the given map keeps its Long keys.
			List<Long> longs = new ArrayList<Long>(comparablesById.keySet());
			for (Iterator iterator = longs.iterator(); iterator.hasNext();) {
				Long long1 = (Long) iterator.next();
				comparables.put(long1.toString(),comparablesById.get(long1));
			}

// map comparableleSet values of single.
// if orderSensitive, compare the first. 
			Map<String,String[]> sortedVals = new HashMap<String,String[]>(distinctVals.size());
			// Each distinct key maps to an array of its ids in value order followed by the key
			// itself; a single-valued key becomes {key, key}.
			if (isMultiValued) {

				// sort the distinct values in this scope
				for (String val : distinctVals) {
					String[] vv = StringUtils.split(val,"_");
					if ( vv.length > 1 ) {
						Comparable ids[] = new Comparable[vv.length];
						for ( int i = 0; i < ids.length; i++ ) {
							ids[i] = comparables.get(vv[i]);
						}
						// sort id groups by its comparables with Hash Backing
						Arrays.sort(vv, new Comparator<String>() {
							public int compare(String o1, String o2) {
								Comparable c1 = comparables.get(o1);
								Comparable c2 = comparables.get(o2);
								if ( c1 == c2 ) return 0;
								if ( c1 == null ) return 1;
								if ( c2 == null ) return -1;
								return c1.compareTo(c2);
							}
						});

						// drop trailing ids that have no comparable
						int new_len = vv.length;
						for ( ; 0 < new_len ; new_len-- ) 
							if ( comparables.get(vv[new_len-1]) != null ) 
								break;
						if ( new_len != vv.length ) {
							vv = (String[])ArrayUtils.subarray(vv,0,new_len);
						}
						sortedVals.put(val, (String[])ArrayUtils.add(vv,val));

					} else {
						sortedVals.put(val, new String[]{val,val});
					}
				}
			} else {
				for (String val : distinctVals) {
					//last element is flag. separated by _
					sortedVals.put(val, new String[]{val,val});
				}
			}
			
			List<String[]> sVals = new ArrayList<String[]>( sortedVals.values() );

			// sort the distinct values in this scope
			Collections.sort(sVals, new Comparator<String[]>() {
				public int compare(String[] o1, String[] o2) {
					if ( o1.length == 1 && o2.length == 1 ) {
						return 0;
					}
					if ( o1.length == 1 ) {
						return order ? -1 : 1;
					}
					if ( o2.length == 1 ) {
						return order ? 1 : -1;
					}
					for ( int i = 0; i < o1.length-1; i++ ) {
						// o2 has no id at position i, so o1, which has an equal prefix and more
						// ids, sorts after it.
						if ( o2.length-1 -1 < i ) {
							return 1;
						}
						
						Comparable c1 = comparables.get(o1[i]);
						Comparable c2 = comparables.get(o2[i]);
						if ( c1 == c2 ) continue;
						if ( c1 == null ) {
							return order ? -1 : 1;
						}
						if ( c2 == null ) {
							return order ? 1 : -1;
						}
						int r = c1.compareTo(c2);
						if ( r != 0 ) {
							return r;
						}
					}
					// here, some elements are equals
					// until will be terminated.
					// so, o1 is smaller lengthy - earlier
					return o1.length < o2.length ? -1 : 0;
				}
			});
			// Ranks each key by its position in the list: ascending gives 0, 1, 2 and descending
			// gives 0, -1, -2, so the first key in the list sorts last when descending. Keys that
			// compared equal still get distinct consecutive ranks.
			HashMap<String,Integer> orderMap = new HashMap<String,Integer>(sVals.size());
			int i = 0;
			for (Iterator iterator = sVals.iterator(); iterator
					.hasNext();) {
				String[] vals = (String[]) iterator.next();
				// The last element of each array is its original key, which is how the values in
				// dataRecords find their rank.
				orderMap.put( vals[vals.length-1], i );
				if ( order ) {//Descending
					i--;
				} else {//Ascending
					i++;
				}
			}
			
			/* ソート済みのソートキーおよびdb_idとrec_idを基準にマップを生成したので、
			それを参照するdataRecordsを用いてDataRecord単位に比較できるようにする。
			 */
			return new Comparator<DataRecord>() {
				//DataRecordについて、その前後関係のみを返す。
				public int compare(DataRecord o1, DataRecord o2) {
					// Records absent from the query result sort after all others, and two absent
					// records compare equal.
					String d1=o1.getDbId() + "_" + o1.getRecordId();
					String d2=o2.getDbId() + "_" + o2.getRecordId();
					String val1 = dataRecords.get(d1);
					String val2 = dataRecords.get(d2);
					if ( val1 == val2 ) return 0;
					if ( val1 == null ) return 1;
					if ( val2 == null ) return -1;
					return orderMap.get(val1).compareTo(orderMap.get(val2));
				}};
			}finally{
				if ( log.isTraceEnabled() ) {
					log.trace("#handle() took " + String.valueOf(System.currentTimeMillis()-beginTime) + "[ms]" );
				}
			}
		}
	}

	/**
	 * Returns the comparable for one id from the same sources as getComparables, falling back to
	 * the id itself.
	 */
	protected Comparable getComparable(Long id, DatabaseSession db) throws Exception{
		if ( customOrderMap == null ) {
			if (sortHelper == null) {
				return id;
			} 
			return sortHelper.getComparable(id, db);
		} else {
			return customOrderMap.get(id);
		}
	}
	
	// always return MAP
	protected Map<Long,Comparable> getComparables(Set<Long> ids, DatabaseSession db){
		// A successful sortHelper result is returned as it is and is not kept. After a helper
		// failure, or when there is no helper, an identity map of the given ids is built and
		// stored in customOrderMap, so later calls return that same map whatever ids they ask for.
		if ( customOrderMap == null ) {
			if ( sortHelper != null ) {
				try {
					return sortHelper.getComparables(
							ids, db != null ? 
								new DatabaseSessionQueryRunner(db)
								: new DatabaseSessionQueryRunner());
								
				} catch ( Exception oops ) {
					log.error("failed to get comparable order map", oops);
				}
			}

			Map<Long,Comparable> result = new HashMap<Long, Comparable>();
			for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
				Long id = (Long) iterator.next();
				result.put(id, id);
			}
			customOrderMap = result;
		}
		
		return customOrderMap;
	}

	public Comparator<DataRecord> createRestrictedComparator(DatabaseSession db,
			FormItemFinderResult needOnly) {
		// With no SQL, or after any failure below, records are compared by their natural order.
		if ( sql == null ) {
			return ComparatorUtils.NATURAL_COMPARATOR;
		}
		try {
			StringBuilder sqlbuf = new StringBuilder("SELECT DB_ID, RECORD_ID, MYVAL FROM (\n");
			sqlbuf.append(sql);
			// RECORD_ID > 0 keeps only rows with a positive record id, and ORDER BY 1,2,3 keeps
			// each record's rows together and in MYVAL order, as the handler requires.
			sqlbuf.append("\n) BOO WHERE RECORD_ID > 0 ");
			
			sqlbuf.append(" ORDER BY 1,2,3 \n");

			QueryRunner q = db != null ? new DatabaseSessionQueryRunner(db) : new DatabaseSessionQueryRunner();
			return (Comparator)q.query(sqlbuf.toString() ,  new SubsetResultSetHandler(db) , binds ); 

		} catch ( Exception oops ) {
			log.error("failed to create the order map" , oops);
		}
		return ComparatorUtils.NATURAL_COMPARATOR;
	}

	/**
	 * Built on the first compare without a session and kept for the sorter's lifetime, so data
	 * changes after that first call are not reflected.
	 */
	private Comparator<DataRecord> workerComp = null;
	public int compare(DataRecord o1, DataRecord o2) {
		if ( workerComp == null ) {
			workerComp = createRestrictedComparator(null, null);
		}
		return workerComp.compare(o1, o2);
	}
	/**
	 * Passes the sort to the finder by item id, descending when order is true.
	 */
	public void setSorter(DocumentQueryFinder finder) {
		finder.orderBy(String.valueOf(getItemId()), this.order ? HbkCriteria.SortType.DESC : HbkCriteria.SortType.ASC);
	}
}//END OF CLASS
