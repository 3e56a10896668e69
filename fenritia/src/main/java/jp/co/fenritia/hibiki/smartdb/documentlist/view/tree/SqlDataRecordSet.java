/*
 * Wraps a SQL query as a read-only record set whose contents load on first read. Each read method
 * calls materialize, which runs the query once through DatabaseSessionQueryRunner with the given
 * collector and then answers from the wrapped DataRecordSetImpl. Instead of loading, appendWhere
 * can splice the query into a caller's SQL as a record_id subquery. toImpl turns either kind of
 * set into its backing implementation, loading a SQL set with the caller's session, and every
 * mutating method throws UnsupportedOperationException.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.view.tree;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.system.rdb.BeanCollectorHandler;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlDataRecordSet implements DataRecordSet {

	private static final Log log = LogFactory.getLog(SqlDataRecordSet.class);

	/**
	 * Backing set that read methods delegate to; its isUnfiltered flag also decides whether
	 * appendWhere adds anything.
	 */
	private final DataRecordSetImpl data;
	private final BeanCollectorHandler collector;
	private final String sql;
	private final Object[] binds;

	private boolean materialized;
	/**
	 * Session kept for reads that arrive without one; set to null once the query has run, after
	 * which materialize returns before using it.
	 */
	private DatabaseSession db;

	public SqlDataRecordSet(DatabaseSession db, String sql, Object[] binds,
			BeanCollectorHandler collector, DataRecordSetImpl data) {
		super();
		this.sql = sql;
		this.binds = binds;
		this.collector = collector;
		this.data = data;
		this.db = db;
		this.materialized = false;
	}

	/**
	 * Appends a condition starting with AND, so the caller's SQL must already have a WHERE clause,
	 * and adds binds after those already listed. Example: query "select record_id from r where f =
	 * ?" with binds [5] appends " AND record_id in ( select record_id from (select record_id from
	 * r where f = ?)drs ) " and adds 5. Nothing is appended when the backing set is unfiltered.
	 */
	public void appendWhere(StringBuilder sql, List<Object> binds) {
		if (data.isUnfiltered()) {
			return;
		}
		sql.append(" AND record_id in ( select record_id from (");
		sql.append(this.sql);
		sql.append(")drs ) ");
		for(Object b: this.binds){
			binds.add(b);
		}
	}

	/**
	 * Used by the collection-style read methods, which have no session parameter; the warning is
	 * logged on every such call, even when the set is already loaded.
	 */
	private void materialize() {
		log.warn("call to materialize without database session, using the session from when the set was created.");
		materialize(db);
	}

	/**
	 * Runs the query at most once. A SQLException is logged and thrown to the reader wrapped in
	 * a RuntimeException; the set is then not marked materialized, so the next read runs the
	 * query again. The session is released after a successful run.
	 */
	private void materialize(DatabaseSession db) {
		if (materialized) {
			return;
		}
		QueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			q.query(sql, collector, binds);
		} catch (SQLException e) {
			log.error("failed to find data records",e);
			throw new RuntimeException(e);
		}
		materialized = true;
		this.db = null;
	}

	/**
	 * Accepts only DataRecordSetImpl, returned as is, or SqlDataRecordSet, loaded with the given
	 * session before its backing set is returned; any other type throws IllegalArgumentException.
	 */
	public static DataRecordSetImpl toImpl(DatabaseSession db, DataRecordSet in) {
		if (in instanceof DataRecordSetImpl) {
			return (DataRecordSetImpl) in;
		}
		if (in instanceof SqlDataRecordSet) {
			SqlDataRecordSet sin = (SqlDataRecordSet) in;
			sin.materialize(db);
			return sin.data;
		}
		throw new IllegalArgumentException("cannot handle " + in.getClass());
	}

	@Override
	public boolean add(DataRecord dbrec) {
		throw new UnsupportedOperationException(
				"cannot modify a finder result");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException(
				"cannot modify a finder result");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException(
				"cannot modify a finder result");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(Object o) {
		materialize();
		return data.contains(o);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean containsAll(Collection c) {
		materialize();
		return data.containsAll(c);
	}

	/**
	 * A same-instance comparison returns before loading; any other loads the query first.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		materialize();
		return data.equals(obj);
	}

	@Override
	public Collection<DataRecord> getCollection() {
		materialize();
		return data.getCollection();
	}

	@Override
	public Map<DataRecord, Comparable> getOrderMap() {
		throw new UnsupportedOperationException(
				"this should not be called...");
	}

	@Override
	public int hashCode() {
		materialize();
		return data.hashCode();
	}

	@Override
	public boolean isEmpty() {
		materialize();
		return data.isEmpty();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException(
				"cannot modify a finder result");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeAll(Collection c) {
		throw new UnsupportedOperationException(
				"cannot modify a finder result");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean retainAll(Collection c) {
		throw new UnsupportedOperationException(
				"cannot modify a finder result");
	}

	@Override
	public int size() {
		materialize();
		return data.size();
	}

	@Override
	public Object[] toArray() {
		materialize();
		return data.toArray();
	}

	/**
	 * Does not load the query, so it returns Object's default text rather than the records.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public Iterator<DataRecord> iterator() {
		materialize();
		return data.iterator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object[] toArray(Object[] a) {
		materialize();
		return data.toArray(a);
	}

}
