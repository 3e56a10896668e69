/*
 * Contract for supplying sort values for records, either one record at a time through a database
 * session or as a map over many record ids through a query runner.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.util.Collection;
import java.util.Map;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.dbutils.QueryRunner;

public interface SortHelper {

    Comparable getComparable(long recordId, DatabaseSession db) throws Exception;

    Map<Long, Comparable> getComparables(Collection<Long> recordIds, QueryRunner runner) throws Exception;

}
