/*
 * Finds the records whose multi-valued item holds a set of ids that matches the ids in selected,
 * and can order those records by that set. find lets the subclass write the SQL and binds, runs
 * them, and passes each row of DB_ID, RECORD_ID and MYVAL to SubsetResultSetHandler. The handler
 * groups each record's MYVAL ids into a ComparableSet of Baby entries, each pairing an id with the
 * value getComparable gives for it. A record is kept when matchSetConditions accepts its set under
 * the current method, and it becomes a DataRecordWithSortKey that carries the set as its sort key.
 * Calling setSortOrder before find makes the result a sorted set; otherwise it is an unsorted
 * DataRecordSetImpl.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SubsetDataFinder extends FormItemFinderWorkerImpl {

	protected static final Log log = LogFactory.getLog(SubsetDataFinder.class);


	// selectpanelから選択されたorder_desを保持
	protected Set<Long> selected =new LinkedHashSet<>();//selectedの順番をも保持(ソートのため）

	public static final String METHOD_OR = "OR";
	public static final String METHOD_AND = "AND";
	public static final String METHOD_NONE = "NONE";
	public static final String METHOD_EMPTY = "EMPTY";
	/**
	 * A null value means no sorting; true sorts descending and false ascending, as find maps it.
	 */
	protected Boolean order = null;


	/**
	 * Stores the id in the Long form LongSet gives, so it can be compared with the Long ids read
	 * from rows; a repeated id keeps its first position in the set.
	 */
	public void setSelected(Number id) {
		selected.add(LongSet.convertToLong(id));
	}
	public void setSelected(Long id) {
		selected.add(id);
	}

	/**
	 * Reads the threshold from the system configuration once, with double-checked locking on the
	 * class, into the static maxSelected that every instance shares; the default is 200. When the
	 * configuration is absent or reading it throws, maxSelected stays null, this call returns
	 * Integer.MAX_VALUE and the next call tries again.
	 */
	protected int getMaxSelected() {
		if ( maxSelected == null ) {
			synchronized (SubsetDataFinder.class) {
				if ( maxSelected == null ) {
					Configuration config = Application.getHibikiApplication().getSystemDefault();
					if ( config != null ) {
						try {
							maxSelected = config.getInteger(CONF_SUBSET_DATA_FINDER_THRESHOLD, DEFAULT_MAX_SELECTED);
						} catch ( Exception oops ) {
							log.error(null,oops);
						}
					}
				}
			}
		}
		return maxSelected != null ? maxSelected.intValue() : Integer.MAX_VALUE;
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.FormItemFinderWorker#find(jp.co.fenritia.insuite.common.account.Account, jp.co.fenritia.insuite.system.rdb.DatabaseSession, java.lang.Long, java.lang.Long, jp.co.fenritia.hibiki.smartdb.api.DelFlag)
	 */
	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {


		DataRecordSet result = null;

		// With a sort order the result is a sorted set ordered by each record's ComparableSet;
		// with none it is the plain set.
		if ( order != null ) {
			// one-to-one用
			final boolean ascending = !order;
			final boolean hashBacking = true;

			if ( log.isTraceEnabled() ) {
			}
			result = new DataRecordSetImpl(
				new Comparator<DataRecord>() {
					public int compare(DataRecord o1, DataRecord o2) {
						int retval = 0;
						// When both sort keys are present, records are ordered by their value
						// sets; otherwise, and on a tie, the record's own compareTo decides, so
						// two records with equal value sets are still told apart.
						Comparable<Object> key1 = ((DataRecordWithSortKey)o1).sortKey;
						Comparable<Object> key2 = ((DataRecordWithSortKey)o2).sortKey;
						if ( key1 != null && key2 != null ) {
							retval = key1.compareTo(key2);
						} else {
							retval = ((DataRecordWithSortKey)o1).compareTo(o2);
						}
						if (retval == 0 ) retval = ((DataRecordWithSortKey)o1).compareTo(o2);
						// The sign is flipped last, so with order true the whole ordering,
						// fallback included, runs descending.
						if (!ascending ) retval = -retval;
						return retval;
					}
				},
				hashBacking
			);
		} else {
			result = new DataRecordSetImpl();
		}

		try {
			StringBuilder sql = new StringBuilder();
			ArrayList<Object> binds = new ArrayList<Object>();
			// The subclass must append the whole SQL to sql and its parameters to binds; the query
			// must yield the DB_ID, RECORD_ID and MYVAL columns, which the handler reads by name.
			prepareSqlAndBindsForQueryRunner(sql, binds, fromRecId, toRecId, delFlag);
			DatabaseSessionQueryRunner runner = db != null ? new DatabaseSessionQueryRunner(db) : new DatabaseSessionQueryRunner();
			DataRecordSetImpl dataSet;
			// An empty bind list runs the query without parameters.
			if ( binds.size() > 0 ) {
				dataSet = (DataRecordSetImpl)runner.query(sql.toString(), new SubsetResultSetHandler(result, db), binds.toArray());
			} else {
				dataSet = (DataRecordSetImpl)runner.query(sql.toString(), new SubsetResultSetHandler(result, db));
			}
			return dataSet;
		} catch ( Exception e ) {
			throw new SmartCabinetException(e);
		}
	}

	protected abstract void prepareSqlAndBindsForQueryRunner(
			StringBuilder sql, List<Object> binds, Long fromRecId, Long toRecId,
			DelFlag delFlag);


	/**
	 * A new handler is made for each find call; its babyMap holds one Baby per MYVAL id, so an id
	 * shared by many records goes through getComparable only once per query.
	 */
	private class SubsetResultSetHandler implements ResultSetHandler<DataRecordSet> {

		private final DataRecordSet result;
		private final Map<Long, Baby> babyMap = new HashMap<Long, Baby>();
		private final DatabaseSession db; // NULLABLE

		private SubsetResultSetHandler(DataRecordSet target, DatabaseSession db) {
			this.result = target;
			this.db = db;
		}

		public DataRecordSet handle(ResultSet rset) throws SQLException {
			long start=System.currentTimeMillis();
			MultiValueMap babyBundle = new MultiValueMap();
			while (rset.next()) {
				// Rows of one record share a CompositeKey, so MultiValueMap collects all their
				// Baby entries under it; a SQL NULL in MYVAL reads as 0 through getLong and is
				// looked up as id 0.
				CompositeKey key = new CompositeKey(rset.getLong("DB_ID"), rset.getLong("RECORD_ID"));
				Baby baby = createFromId(new Long(rset.getLong("MYVAL")), db);
				// Ids for which getComparable gives null are left out of the record's set.
				if ( baby != null ) {
					babyBundle.put( key, baby );
				}
			}
			for (Iterator itr = babyBundle.keySet().iterator(); itr.hasNext();) {
				CompositeKey key = (CompositeKey) itr.next();
				Collection<Baby> coll = babyBundle.getCollection(key);
				if (coll == null || coll.isEmpty()) {
					continue;
				}
				ComparableSet babies = new ComparableSet();
				babies.addAll(coll);
				if ( matchSetConditions(babies, selected) ) {
					result.add(new DataRecordWithSortKey(key, babies));
				}
			}
			if ( log.isTraceEnabled() ) {
				log.trace("SubsetDataFinder.handle() took " + (System.currentTimeMillis()-start) + " [ms]" );
			}

			return result;
		}

		/**
		 * NONE accepts every record. AND needs every selected id among the set's ids, so an empty
		 * selection passes. Any other method, OR included, needs at least one selected id to be
		 * present when some are selected. With nothing selected, EMPTY rejects the record and any
		 * other method accepts it. Example: with selected {3,5} and record ids {5,9}, AND fails
		 * and OR passes.
		 */
		private boolean matchSetConditions(ComparableSet babies, Set selected) {

			// method is null, order is not null --> inapplicable to method
			if ( method == null && order != null )
				return true;

			boolean retval;
			if ( babies.isEmpty() || METHOD_NONE.equals(method) ) {
				retval = true;
			}
			else if( METHOD_AND.equals(method) ) {
				// 検索指定値を含むレコードだけ
				retval = babies.includes(selected);
			}
			else if ( !selected.isEmpty() ) {
				// 検索指定値を含んでいるレコードだけ。
				// 複数選んでいるが、どれかは含んでいればtrue.
				retval = babies.intersected(selected);
			} else if( METHOD_EMPTY.equals(method) ) {
				retval = false;
			} else {
				retval = true;
			}
			return retval;
		}

		//キャッシュのみ。キャッシュがそもそも肥大化する。スレッドがたくさん動くとヒープが誇張してしまい、OutOfMemory吐きそう。
		private Baby createFromId(Long id, DatabaseSession db) {
			try {
				Baby b = null;
				Object o = babyMap.get(id);
				if ( o != null ) {
					b = (Baby)o;
					return b;
				}
				Comparable c = getComparable(id,db);
				if ( c != null ) {
					b = new Baby(id, c);
					babyMap.put(id,b);
					return b;
				}
			} catch ( Exception oops ) {
				log.error("failed to createFromId",oops);
				throw new RuntimeException(oops.getMessage());
			}
			return null;
		}

	}

	// upper-TreeSet can't compare inserted value
	// and TreeSet for Baby compares IDs (not ordering)
	private class ComparableSet extends TreeSet<Baby> implements Comparable{
		protected static final long serialVersionUID = 1L;
		/**
		 * Every id passed to add is recorded here, including one whose value compares equal to an
		 * element already held and therefore is not stored in the tree; includes and intersected
		 * test against these ids.
		 */
		private final HashSet<Long> babyIds = new HashSet<Long>();
		@Override
		public boolean add(Baby b) {
			babyIds.add(b.id);
			return super.add(b);
		}
		public ComparableSet() {
			// Elements are ordered by value: two strings go through the collator coll, anything
			// else through its own compareTo.
			super( new Comparator<Baby>() {
				Collator col = coll;
				public int compare(Baby b1, Baby b2) {
					if ( b1.c instanceof String && b2.c instanceof String )
						return col.compare(b1.c,b2.c);
					else
						return ((Comparable)b1.c).compareTo(b2.c);
				} }
			);
		}
		/**
		 * Walks both sets side by side in value order, and the first pair with differing values
		 * decides; a pair whose id fields are the same reference is passed over. When one set runs
		 * out first, the longer set is greater: {A,B} against {A} gives 1.
		 */
		public int compareTo(Object o) {
			ComparableSet that = (ComparableSet) o;
			Iterator<Baby> thatI = that.iterator();
			Iterator<Baby> thisI = this.iterator();

			while ( thatI.hasNext() && thisI.hasNext() ) {
				Baby thisBaby = (Baby) thisI.next();
				Baby thatBaby = (Baby) thatI.next();
				if ( thisBaby.id != thatBaby.id ) {
					int diff=0;
					if ( thisBaby.c instanceof String && thatBaby.c instanceof String )
						diff = coll.compare(thisBaby.c, thatBaby.c);
					else
						diff = thisBaby.c.compareTo(thatBaby.c);
					if ( diff != 0 ) {
						return diff;
					}
				}
			}
			// here, all elements are equals, until will be terminated.
			// the rest of the set in both sides
			if ( thisI.hasNext() ) {
				return 1;
			}
			if ( thatI.hasNext() ) {
				return -1;
			}
			return 0;
		}
		@Override
		public void clear() {
			super.clear();
			// Emptying babyIds as well keeps includes and intersected in step with the now empty
			// tree.
			babyIds.clear();
		}
		public boolean includes(Set<?> set) {
			return babyIds.containsAll(set);
		}
		public boolean intersected(Set<Long> set) {
			return CollectionUtils.containsAny(babyIds, set);
		}
	}//END OF CLASS ComparableSet
	public void setSortOrder(boolean order) {
		this.order = new Boolean(order);
	}


	protected abstract Comparable getComparable(Long id, DatabaseSession db) throws Exception;

	/**
	 * Groups rows by the pair of DB_ID and RECORD_ID; equals and hashCode both use the two fields,
	 * as the MultiValueMap lookup requires.
	 */
	private class CompositeKey {
		private final long db_id;
		private final long record_id;
		public CompositeKey(long db_id, long record_id) {
			this.db_id = db_id;
			this.record_id = record_id;
		}
		@Override
		public boolean equals(Object o) {
			boolean retval = false;
			if ( o instanceof CompositeKey ) {
				CompositeKey that = (CompositeKey)o;
				retval = that.db_id == this.db_id && that.record_id == this.record_id;
			}
			return retval;
		}
		@Override
		public int hashCode() {
			return Long.valueOf(db_id).hashCode() ^ Long.valueOf(record_id).hashCode();
		}
	}

	private class Baby {
		private final Long id;
		private final Comparable c;
		//すっぽんぽんのソート補助情報と、そのレコードの実際の値のペア
		private Baby(Long id, Comparable c) {
			this.id = id;
			this.c = c;
		}
		@Override
		public String toString() {
			return "[BABY: "+id +", " + c + " ]";
		}
	}

	private static final String CONF_SUBSET_DATA_FINDER_THRESHOLD = "cab.subset.finder-threshold";
	/**
	 * The match method defaults to OR; matchSetConditions treats any string other than NONE, AND
	 * and EMPTY, null included, the same way as OR.
	 */
	private String method = SubsetDataFinder.METHOD_OR;
	private static final Integer DEFAULT_MAX_SELECTED = 200;
	private static Integer maxSelected = null;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * The sort key is the record's ComparableSet, held as a Comparable so find's comparator can
	 * order records by their value sets.
	 */
	private static class DataRecordWithSortKey extends DataRecordImpl {
		Comparable<Object> sortKey;
		private DataRecordWithSortKey(CompositeKey key, Comparable<Object> sortKey) {
			super(key.db_id, key.record_id);
			this.sortKey = sortKey;
		}
		public String toString() {
			return super.toString() + "[ " + sortKey.toString() + " ]";
		}
	}

	/**
	 * Returns the live set itself, so changes made through it affect later matching.
	 */
	public Set<Long> getSelected() {
		return selected;
	}
}//END OF CLASS
