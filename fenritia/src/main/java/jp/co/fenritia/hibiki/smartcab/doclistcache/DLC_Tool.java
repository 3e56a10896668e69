/*
 * Command-line tool that fills one column of a document cache table from the matching data table.
 * The data table name is the cache table name upper-cased, with "_DOC_" replaced by "_DATA_".
 * _main matches the arguments word by word against a fixed sentence of ArgParser steps, then
 * dispatches on the item type. Category, radio and date items are copied with a single correlated
 * UPDATE. Checkbox and account items are grouped per record into value sets; getSetId gives each
 * set an integer id in a list table, and that id is written into the cache column. Every update
 * method opens its own connection and closes it in a finally block.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DLC_Tool {
	
	/**
	 * One step of the argument grammar: parse receives a single command-line word and returns
	 * false to reject it. Implementations that capture a value keep it in their own field, and
	 * _main reads it after parsing.
	 */
	private interface ArgParser {
		boolean parse(String in);
	}

	private static class Constant implements ArgParser{
		private String expected;
		
		private Constant(String expected) {
			this.expected = expected;
		}
		
		@Override
		public boolean parse(String in) {
			// Keywords match case-insensitively, so "UPDATE" and "update" both pass.
			return expected.equalsIgnoreCase(in);
		}
	}

	private static class VariableString implements ArgParser{
		private String value;
		
		@Override
		public boolean parse(String in) {
			// Accepts any word, including one that looks like a keyword, so the table and column
			// positions never fail.
			value = in;
			return true;
		}
	}

	private static class StringOption implements ArgParser{
		private String[] options;
		private String value;
		private StringOption(String...options) {
			this.options = options;
		}
		@Override
		public boolean parse(String in) {
			for (String o : options) {
				if (o.equalsIgnoreCase(in)) {
					// Stores the spelling from the options rather than the input, so the equals
					// checks in _main can compare against lower-case literals.
					value = o;
					return true;
				}
			}
			System.err.println("<*>"+in+"<*> is not a valid option ("+Arrays.toString(options)+") ");
			return false;
		}
	}

	private static class VariableInteger implements ArgParser{
		private int value;
		
		@Override
		public boolean parse(String in) {
			try {
				value = Integer.parseInt(in);
				return true;
			}catch(NumberFormatException e){
				System.err.println("<*>"+in+"<*> is not a number");
				return false;
			}
		}
	}
	
	/**
	 * Sentinel placed in the grammar where the sentence may legally end. The loop compares it by
	 * identity and never calls parse, so the exception only marks misuse.
	 */
	private static final ArgParser OptionalEnd = new ArgParser(){
		@Override
		public boolean parse(String in) {
			throw new UnsupportedOperationException("just a marker");
		}
	}; 
	
	
	public static void main(String[] args) throws Exception{
		// A zero result falls through without System.exit, so the JVM ends normally; usage errors
		// give exit code 1.
		int rc = _main(args);
		if (rc != 0)
			System.exit(rc);
	}
	
	private static int _main(String[] args) throws Exception{
		
		if (args.length == 0)
			return usage();
		
		VariableString docTable = new VariableString();
		VariableString listTable = new VariableString();
		VariableInteger itemId = new VariableInteger();
		VariableString colName = new VariableString();
		StringOption itemType = new StringOption("account", "checkbox", "category", "radio", "date");
		StringOption subSelect = new StringOption("select");
		// Word positions are update(0) table(1) set(2) column(3) to(4) type(5) item(6) id(7), then
		// optionally using(8) list(9), then optionally for(10) records(11) in(12) select(13).
		// Words after index 13 are not matched by this grammar.
		ArgParser[] parse = new ArgParser[]{
				new Constant("update"),
				docTable,
				new Constant("set"),
				colName,
				new Constant("to"),
				itemType,
				new Constant("item"),
				itemId,
				OptionalEnd,
				new Constant("using"),
				listTable,
				OptionalEnd,
				new Constant("for"),
				new Constant("records"),
				new Constant("in"),
				subSelect
		};
		int i = 0;
		for (ArgParser p : parse) {
			if (p == OptionalEnd) {
				// Stopping is allowed only here, and only when every word has been consumed. If
				// words remain, matching continues: eight words end after the item id, while nine
				// words go on to require a list table name.
				if (args.length == i) {
					break;
				}
			} else {
				// Running out of words anywhere else is reported by echoing the accepted prefix
				// followed by a MISSING EXPRESSION marker.
				if (i>=args.length) {
					for (int j=0; j<i; j++) {
						System.err.print(args[j]);
						System.err.print(" ");
					}
					System.err.print("<*>");
					System.err.print("MISSING EXPRESSION");
					System.err.println("<*>");
					return usage();
				}
				if (!p.parse(args[i])){
					for (int j=0; j<i; j++) {
						System.err.print(args[j]);
						System.err.print(" ");
					}
					System.err.print("<*>");
					System.err.print(args[i]);
					System.err.println("<*>");
					return usage();
				}
				// i advances only for real parsers, so OptionalEnd markers consume no word.
				i++;
			}
		}
		
		String select = null;
		if (subSelect.value != null) {
			// Index 13 is the "select" keyword itself, so the sub-query passed on is "select ..."
			// rebuilt from the remaining words joined by single spaces.
			select = StringUtils.join(ArrayUtils.subarray(args, 13, args.length), ' ');
		}
		// Only the set-valued types need a list table; category, radio and date ignore one if
		// given.
		if (("checkbox".equals(itemType.value) || "account".equals(itemType.value)) && listTable.value == null) {
			System.err.println("<*>MISSING using <list table><*>");
			return usage();
		}
		if ("checkbox".equals(itemType.value))
			return updateCheckboxList(docTable.value, colName.value, itemId.value, listTable.value, select);
		else if ("account".equals(itemType.value))
			return updateAccountList(docTable.value, colName.value, itemId.value, listTable.value, select);
		else if ("category".equals(itemType.value))
			return updateCategory(docTable.value, colName.value, itemId.value);
		else if ("radio".equals(itemType.value))
			return updateRadio(docTable.value, colName.value, itemId.value);
		else if ("date".equals(itemType.value))
			return updateDate(docTable.value, colName.value, itemId.value);
		else
			throw new IllegalArgumentException("unsupported item type " + itemType.value); // weird, should have been checked already
	}
	
	private static int updateCategory(String docTable, String colName, int iid) throws Exception{
		// For example, "tbl_brd_doc_123" becomes "TBL_BRD_DATA_123". The replace is
		// case-sensitive, so it must run after upper-casing.
		String dataTable = docTable.toUpperCase().replace("_DOC_","_DATA_");
		
		Connection conn = Application.getHibikiApplication().getDBConnection(); 
		try{
			QueryRunner q = new QueryRunner();
			// The correlated sub-query sets every cache row at once. A record with no live
			// (del_flag=0, ver=0) data row for the item gets null, because an empty scalar
			// sub-query yields null in SQL.
			q.update(conn, "update "+docTable+" set "+colName+" = ( select param3 from "+dataTable+" where del_flag=0 and ver=0 and item_id="+iid+" and record_id = "+docTable+".record_id)");
			return 0;
		} finally {
			conn.close();
		}
		
	}
	
	
	private static int updateRadio(String docTable, String colName, int iid) throws Exception{
		String dataTable = docTable.toUpperCase().replace("_DOC_","_DATA_");
		
		Connection conn = Application.getHibikiApplication().getDBConnection(); 
		try{
			QueryRunner q = new QueryRunner();
			// Same correlated copy as updateCategory, but takes the choice index and considers
			// only rows whose indx is above zero.
			q.update(conn, "update "+docTable+" set "+colName+" = ( select indx from "+dataTable+" where del_flag=0 and ver=0 and item_id="+iid+" and indx>0 and  record_id = "+docTable+".record_id)");
			return 0;
		} finally {
			conn.close();
		}
		
	}

	private static int updateDate(String docTable, String colName, int iid) throws Exception{
		String dataTable = docTable.toUpperCase().replace("_DOC_","_DATA_");
		
		Connection conn = Application.getHibikiApplication().getDBConnection(); 
		try{
			QueryRunner q = new QueryRunner();
			// Takes param1 from the indx=0 row, skipping rows whose param1 holds the literal text
			// null in either case, so those records end up null.
			q.update(conn, "update "+docTable+" set "+colName+" = ( select param1 from "+dataTable+" where del_flag=0 and ver=0 and item_id="+iid+" and indx=0  AND PARAM1!='null'  AND PARAM1!='NULL' and record_id = "+docTable+".record_id)");
			return 0;
		} finally {
			conn.close();
		}
		
	}
	
	private static int updateCheckboxList(String docTable, String colName, int iid, String listTable, String recordIdSelect) throws Exception{
		String dataTable = docTable.toUpperCase().replace("_DOC_","_DATA_");
		
		Connection conn = Application.getHibikiApplication().getDBConnection();
		
		int count = 0;
		try{
			// Maps set ids to their sorted members for the whole run, so repeated sets can be
			// answered without querying the list table.
			HashMap<Integer, List<Long>> idCache = new HashMap<Integer, List<Long>>(2000);
			
			if (recordIdSelect == null) {
				// Without a sub-query the filter is always true, so both the clearing update and
				// the data query cover every record.
				recordIdSelect = " 1=1";
			} else {
				recordIdSelect = " record_id in ("+recordIdSelect+") ";
			}
			
			QueryRunner q = new QueryRunner();

			// Clearing first leaves records with no selected value as null, since commitLastMids
			// is only called for records that appear in the rows.
			q.update(conn, "update "+docTable+" set "+colName+" = null where "+recordIdSelect);
			@SuppressWarnings("unchecked")
			List<Object[]> rows = (List<Object[]>) q.query(conn, "select indx, record_id from "+dataTable+" where del_flag=0 and ver=0 and item_id="+iid+" and indx > 0 and "+recordIdSelect+" order by record_id", new ArrayListHandler());
			// -1 stands for "no record yet", so the first row opens a new group.
			long lastRecId = -1;
			Set<Long> lastMids = null; 
			for (Object[] r : rows) {
				long recId = LongSet.convertToLong(r[1]);
				
/*
 * call commitLastMids when changing record_id.
 */				
				if (recId != lastRecId) {
					// lastMids is null only before the first row. Afterwards the same set is
					// committed and then cleared for reuse; getSetId copies it into a new sorted
					// list before caching.
					if (lastMids != null) {
						commitLastMids (conn, lastRecId, docTable, colName, lastMids, listTable, idCache);
						count++;
					} else {
						lastMids = new HashSet<Long>(10);
					}
					lastMids.clear();
					lastRecId = recId;
				}
				// The HashSet drops duplicate indx values within one record.
				lastMids.add(LongSet.convertToLong(r[0]));
			}
/*
 * call commitLastMids after loop terminates.				
 */
			if (lastMids != null) {
				commitLastMids (conn, lastRecId, docTable, colName, lastMids, listTable, idCache);
				count++;
			}
			
			System.out.println(count + " records done.");
			return 0;
		} finally {
			conn.close();
		}
		
	}
	
	private static int updateAccountList(String docTable, String colName, int iid, String listTable, String recordIdSelect) throws Exception{
		String dataTable = docTable.toUpperCase().replace("_DOC_","_DATA_");
		
		Connection conn = Application.getHibikiApplication().getDBConnection();
		
		int count = 0;
		try{
			HashMap<Integer, List<Long>> idCache = new HashMap<Integer, List<Long>>(2000);
			
			if (recordIdSelect == null) {
				recordIdSelect = " 1=1";
			} else {
				recordIdSelect = " record_id in ("+recordIdSelect+") ";
			}
			
			QueryRunner q = new QueryRunner();

			q.update(conn, "update "+docTable+" set "+colName+" = null where "+recordIdSelect);
			@SuppressWarnings("unchecked")
			List<Object[]> rows = (List<Object[]>) q.query(conn, "select param3, record_id from "+dataTable+" where del_flag=0 and ver=0 and item_id="+iid+" and "+recordIdSelect+" order by record_id", new ArrayListHandler());
			long lastRecId = -1;
			Set<Long> lastMids = null; 
			for (Object[] r : rows) {
				long recId = LongSet.convertToLong(r[1]);
				
/*
 * call commitLastMids when changing record_id.
 */				
				if (recId != lastRecId) {
					if (lastMids != null) {
						commitLastMids (conn, lastRecId, docTable, colName, lastMids, listTable, idCache);
						count++;
					} else {
						lastMids = new HashSet<Long>(10);
					}
					lastMids.clear();
					lastRecId = recId;
				}
				lastMids.add(LongSet.convertToLong(r[0]));
			}
/*
 * call commitLastMids after loop terminates.				
 */
			if (lastMids != null) {
				commitLastMids (conn, lastRecId, docTable, colName, lastMids, listTable, idCache);
				count++;
			}
			
			System.out.println(count + " records done.");
			return 0;
		} finally {
			conn.close();
		}
		
	}

	private static int getSetId(Connection conn, List<Long> sorted, String tablename) throws SQLException {
		// The list's hashCode is only the first candidate id; collisions are resolved by probing
		// upward one at a time. For example, if list_id H already holds [2,5] and sorted is [1,3],
		// H+1 is tried next. Increments past Integer.MAX_VALUE wrap to negative ids.
		int hash = sorted.hashCode();
		String sql = "insert into "+tablename+" (list_id, value) values (?,?)"; 
		QueryRunner q = new QueryRunner();
		while (true) {
			List<Long> ext = q.query(conn, "select value from "+tablename+" where list_id = ?", 
					ImprovedScalarListHandler.longListHandler, new Object[]{hash});
			// An unused id is claimed by inserting one row per member, all with that list_id; for
			// an empty list nothing is inserted.
			if (ext.isEmpty()) {
				for (Long l : sorted) {
					q.update(conn, sql, new Object[]{ hash, l });
				}
				return hash;
			}
			// The query does not order the rows, so they are sorted before comparing with the
			// caller's sorted list.
			Collections.sort(ext);
			if (ext.equals(sorted)) {
				return hash;
			}
			hash ++;
		}
	}
	
	private static int getSetId(Connection conn, Set<Long>mids, String tablename, HashMap<Integer, List<Long>> idCache) throws SQLException {
		// sorted is a new list, so the caller may clear mids afterwards without touching the
		// cached copy.
		List<Long> sorted = new ArrayList<Long>(mids);
		Collections.sort(sorted);
		int hash = mids.hashCode();
		List<Long> existing;
		// Probes the cache upward from the set's hash, returning a key only when its cached list
		// equals sorted. On a miss, the database lookup decides the id, and the list is then
		// cached under that id.
		while ((existing = idCache.get(hash)) != null) {
			if (existing.equals(sorted))
				return hash;
			hash ++;
		}
		
		hash = getSetId(conn, sorted, tablename);
				
		idCache.put(hash, sorted);
		return hash;
	}

	private static void commitLastMids(Connection conn, long lastRecId, String docTable, String colName, Set<Long> mids, String listTableName, HashMap<Integer, List<Long>> idCache) throws SQLException {
		// Records with no values are left untouched, which after the clearing update means null.
		if (mids==null || mids.isEmpty()) 
			return;
		
		int hash = getSetId(conn, mids, listTableName, idCache);
		QueryRunner q = new QueryRunner();
		// Writes the set id into the record's cache row. Zero updated rows means the record came
		// from the data table but has no row in the cache table; this is only reported.
		int updated = q.update(conn, "update "+docTable+" set "+colName+" = ? where record_id = ?", new Object[]{hash, lastRecId});
		if (0 == updated)
			System.out.println("WARN: record_id "+lastRecId+" is not in "+docTable);
	}


	/**
	 * Prints the accepted sentence shape to stdout and returns 1, which main turns into the
	 * process exit code.
	 */
	private static int usage(){
		System.out.println("USAGE:");
		System.out.println("  update tbl_brd_doc_xxxxx set <columnName> to [account/checkbox/category/radio/date] item <itemId> [using tbl_brd_account_lists_xxxxx] [for records in select ... ]");
		return 1;
	}
	
}
