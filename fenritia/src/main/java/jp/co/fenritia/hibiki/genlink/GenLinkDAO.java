/*
 * Stores GenLink links in relational tables, where each link adaptor named e.g. FOO owns four
 * tables: TBL_BRD_FOO for current links, TBL_BRD_FOO_ATT for their attributes, and
 * TBL_BRD_FOO_ARCH and TBL_BRD_FOO_ATT_ARCH for removed ones. registerLinkAdaptor builds the four
 * table definitions and passes each to TableUtils.requireTable. Queries come from generateQuery
 * (ConditionsToSQL) joined to a SELECT built by getSQLTemplate, and findLinks runs them;
 * removeLinks and the recursive findGraphRootedAt build on findLinks. removeLinks copies rows to
 * the archive tables before deleting them, and both it and createLink take their timestamp from
 * the session's transaction begin date when one exists.
 */
package jp.co.fenritia.hibiki.genlink;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a class that interfaces with the database underlying GenLink
 */
class GenLinkDAO {
	
	/**
	 * Column names shared by table creation, the SELECT template and the row handler in findLinks,
	 * so a change here must stay consistent across all three.
	 */
	private static final String COL_ANODE_ID = "ANODE_ID";
	private static final String COL_BNODE_ID = "BNODE_ID";
	private static final String COL_LINK_ID = "LINK_ID";
	private static final String COL_REG_DATE = "REG_DATE";
	private static final String COL_DEL_DATE = "DEL_DATE" ; 
	
	private static final String prefixTblName = "TBL_BRD_";
	private static final String surfixAttTblName = "_ATT";
	private static final String surfixArchiveTblName = "_ARCH";

	private static Log log = LogFactory.getLog(GenLinkDAO.class) ; 

	/**
	 * register a link adaptor with GenLink: this means that its assocaited tables and indexes
	 * are checked/constructed
	 */
	<A,B> void registerLinkAdaptor(LinkAdaptor<A, B> linkAdaptor) {
        // Boolean.valueOf yields true only for the text "true" in any letter case, so the check
        // runs when the property is unset and is skipped for any other value.
        if (!Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup","true")))
        {
            log.info("skip GenLink database schema check on startup") ;
            return ; 
        }
        
		String name = linkAdaptor.getName();
		try {
			// create 2 tables, one for active links, another for deleted ones
			requireLinkTable(name);
			
			requireLinkAttributeTable(linkAdaptor);
		} catch (Exception e) {
			// requireTable already wraps its own failure in a RuntimeException, so such a failure
			// arrives here wrapped twice.
			throw new RuntimeException ("failed to check database tables", e) ; 
		}
	}
	
	private void requireLinkTable(String linkAdaptorName) throws Exception {
		String name = getTblName(linkAdaptorName);
		requireTable(name, linkAdaptorName);
	
		// also a archive table
		String archiveTblName = getArchiveTblName(linkAdaptorName);
		// The index base gets an "_ARCH" suffix so the archive indexes (IDX_BRD_FOO_ARCH_1/_2) do
		// not clash with those of the current table (IDX_BRD_FOO_1/_2).
		requireArchiveTable(archiveTblName, linkAdaptorName + "_ARCH");
	}
	
	private String getArchiveTblName(String linkAdaptorName) {
		return prefixTblName + linkAdaptorName + surfixArchiveTblName;
	}
	
	private String getArchiveAttributeTblName(String linkAdaptorName) {
		return getAttributeTblName(linkAdaptorName) + surfixArchiveTblName;
	}

	/**
	 * Defines the current-links table: link id as primary key, both node ids each with its own
	 * index for lookups by source or target, and the registration date as a string.
	 */
	private void requireTable (String tblName, String indxName) {
		TableDefinition tbl = new TableDefinition(tblName);
		tbl.addColumn(COL_LINK_ID, "NUMBER(18)", false);
		tbl.addColumn(COL_ANODE_ID, "NUMBER(18)", false);
		tbl.addColumn(COL_BNODE_ID, "NUMBER(18)", false);
		tbl.addColumn(COL_REG_DATE, "VARCHAR2(19)", false);
		tbl.addIndex(new String[]{COL_ANODE_ID}, "IDX_BRD_" + indxName + "_1");
		tbl.addIndex(new String[]{COL_BNODE_ID}, "IDX_BRD_" + indxName + "_2");
		tbl.setPrimaryKey(new String[]{COL_LINK_ID});
		try {
			TableUtils.requireTable(tbl);
		} catch (Exception e) {
			throw new RuntimeException ("failed to check table " + tblName, e) ;
		}
	}

	/**
	 * Same columns and order as requireTable plus DEL_DATE last; removeLinks relies on this order,
	 * since it copies with "select x.*, ?" and puts the deletion date in the final column.
	 */
	private void requireArchiveTable (String tblName, String indxName) throws Exception {
		TableDefinition tbl = new TableDefinition(tblName);
		tbl.addColumn(COL_LINK_ID, "NUMBER(18)", false);
		tbl.addColumn(COL_ANODE_ID, "NUMBER(18)", false);
		tbl.addColumn(COL_BNODE_ID, "NUMBER(18)", false);
		tbl.addColumn(COL_REG_DATE, "VARCHAR2(19)", false);
		tbl.addColumn(COL_DEL_DATE, "VARCHAR2(19)", false);
		tbl.addIndex(new String[]{COL_ANODE_ID}, "IDX_BRD_" + indxName + "_1");
		tbl.addIndex(new String[]{COL_BNODE_ID}, "IDX_BRD_" + indxName + "_2");
		tbl.setPrimaryKey(new String[]{COL_LINK_ID});
		TableUtils.requireTable(tbl);
	}

	/**
	 * The attribute table and its archive copy are built from the same attribute name lists, so
	 * their columns match one for one, which the "select *" copy in removeLinks needs.
	 */
	private <A,B> void requireLinkAttributeTable(LinkAdaptor<A,B> linkAdaptor) throws Exception {
		String name = getAttributeTblName(linkAdaptor.getName());
		TableDefinition tbl = new TableDefinition(name);
		tbl.addColumn(COL_LINK_ID, "NUMBER(18)", false);
		addNumberTypeColumns(tbl, linkAdaptor.getNumberAttrribNames());
		addStringTypeColumns(tbl, linkAdaptor.getStringAttrribNames());
		addDateTypeColumns(tbl, linkAdaptor.getDateAttribNames());
		tbl.setPrimaryKey(new String[]{COL_LINK_ID});
		
		TableUtils.requireTable(tbl);
		
		// create archive table 
		String name1 = getArchiveAttributeTblName(linkAdaptor.getName());
		TableDefinition tbl1 = new TableDefinition(name1);
		tbl1.addColumn(COL_LINK_ID, "NUMBER(18)", false);
		addNumberTypeColumns(tbl1, linkAdaptor.getNumberAttrribNames());
		addStringTypeColumns(tbl1, linkAdaptor.getStringAttrribNames());
		addDateTypeColumns(tbl1, linkAdaptor.getDateAttribNames());
		tbl1.setPrimaryKey(new String[]{COL_LINK_ID});

		TableUtils.requireTable(tbl1);

	}
	
	/**
	 * Attribute columns are added nullable (true), so a link may omit any attribute; dates use the
	 * same 19-character string type as REG_DATE.
	 */
	private void addDateTypeColumns(TableDefinition tbl, String[] colNames) {
		for (String colName : colNames) {
			tbl.addColumn(colName, "VARCHAR2(19)", true);
		}
	}

	private void addStringTypeColumns(TableDefinition tbl, String[] colNames) {
		for (String colName : colNames) {
			tbl.addColumn(colName, "VARCHAR2(2000)", true);
		}
	}

	private void addNumberTypeColumns(TableDefinition tbl, String[] colNames) {
		for (String colName : colNames) {
			tbl.addColumn(colName, "NUMBER", true);
		}
	}

	private String getAttributeTblName(String linkAdaptorName) {
		return prefixTblName + linkAdaptorName + surfixAttTblName;
	}

	private String getTblName(String linkAdaptorName) {
		return prefixTblName + linkAdaptorName;
	}

	private String getArchiveTblName (LinkAdaptor<?,?> la) {
		return getArchiveTblName(la.getName());
	}
	
	private String getAttributeTblName(LinkAdaptor<?,?> la) {
		return getAttributeTblName(la.getName());
	}

	private String getArchiveAttributeTblName(LinkAdaptor<?,?> la) {
		return getArchiveAttributeTblName(la.getName());
	}

	private String getTblName(LinkAdaptor<?,?> la) {
		return getTblName(la.getName());
	}
	
	/**
	 * Returns the SELECT and FROM part only; findLinks appends the WHERE clause. For a current
	 * query on FOO without attributes it gives "SELECT TBL_BRD_FOO.LINK_ID, TBL_BRD_FOO.ANODE_ID,
	 * TBL_BRD_FOO.BNODE_ID, TBL_BRD_FOO.REG_DATE, NULL DEL_DATE FROM TBL_BRD_FOO".
	 */
	private String getSQLTemplate(Condition condition, LinkAdaptor<?, ?> la) {
		/*
		 * row returned by this query:
		 * LINK_ID/ANODE_ID/BNODE_ID/REG_DATE/DEL_DATE (DEL_DATE is NULL for current links)
		 */
		boolean isHistoryQuery = condition instanceof Historical; 
		
		final String tableName = isHistoryQuery? getArchiveTblName(la) : getTblName(la.getName());
		// The attribute table is joined on LINK_ID only when the condition asks for it; a
		// historical condition joins the archived attribute table.
		final String attrTableName = condition.needsAttributeTable()? (isHistoryQuery? getArchiveAttributeTblName(la): getAttributeTblName(la)) : null;
		// Current tables have no DEL_DATE, so a literal NULL aliased DEL_DATE keeps the result
		// columns identical for both kinds of query and the row handler can read them by name.
		String [] fields = new String[] {
				tableName + "." + COL_LINK_ID, 
				tableName + "." + COL_ANODE_ID, 
				tableName + "." + COL_BNODE_ID, 
				tableName + "." + COL_REG_DATE,
				isHistoryQuery? (tableName + "." + COL_DEL_DATE) : "NULL " + COL_DEL_DATE
				}; 
		return "SELECT " + StringUtils.join(fields, ", ") + " FROM " + tableName 
		+ ((attrTableName != null)? (" JOIN " + attrTableName + " ON (" + tableName + "." + COL_LINK_ID + " = " + attrTableName + "." + COL_LINK_ID + ")") : ""); 
	}



	/**
	 * for a given condition and a given linkadaptor, determine what (or which) db tables to use: historical
	 * conditions are run against the archive tables, all others against the tables of current links.
	 */
	<B, A> SQLQuery generateQuery(Condition condition, LinkAdaptor<A, B> la) throws Exception {
		if (condition instanceof Historical) {
			final String tableName = getArchiveTblName(la);
			final String linkAttribTableName = getArchiveAttributeTblName(la);
			return new ConditionsToSQL(tableName, linkAttribTableName).getQuery(condition); 
		}
		
		else
		{
			final String tableName = getTblName(la); 
			final String linkAttribTableName = getAttributeTblName(la);
			return new ConditionsToSQL(tableName, linkAttribTableName).getQuery(condition);
		}
	}
	
	<B, A> SQLQuery runQuery(final LinkSet<A, B> ls) 
	throws Exception 
	{
		// Only builds the query for the link set's condition and adaptor; nothing is executed
		// here.
		final Condition condition = ls.getCondition() ;
		final LinkAdaptor<A, B> la = ls.getLinkAdaptor();
		return generateQuery(condition, la);
	}

	/**
	 * given a list of links without attribute information, fill in the attribute info by running 
	 * a single SQL query that retrieves the attributes of all given links at once.
	 */
	List<InternalLink> fillInAttributes (final DatabaseSession dbs, final List<InternalLink> iLinks, final LinkAdaptor<?,?> la,
			                             final boolean useArchiveTable) throws SQLException {

		// Filled as a side effect of the id mapping below, so each result row can be matched back
		// to its link object by id.
		final HashMap<Long, InternalLink> hash = new HashMap <Long, InternalLink> ();
		
		final List<Long> ids = (new ObjectFilterCondition.AbstractFilterCondition<InternalLink, Long> (){
		
			@Override public Long filter(InternalLink in) {
				hash.put(in.getId(), in) ;
				return in.getId() ; 
			}
			
		}).map(iLinks) ; 
		
		// Only string attributes are fetched; with none, the query selects LINK_ID alone and the
		// loop sets nothing.
		final String[] attrNames = la.getStringAttrribNames() ;
		
		final StringBuilder sb = new StringBuilder ().append ("SELECT " + COL_LINK_ID
		                                    + (attrNames.length > 0? ", " : "") 
		                                    + StringUtils.join(attrNames, ", ")
		                                    + " FROM " + (useArchiveTable ? getArchiveAttributeTblName(la): getAttributeTblName(la))
				                            + " WHERE " + WhereinClipper.singleton.makeSQL(ids, COL_LINK_ID)
				                            ) ;
		// The given list is returned with its elements updated in place; a link without an
		// attribute row keeps an empty attribute map.
		return qr(dbs).query(sb.toString(), new ResultSetHandler<List<InternalLink>>(){
			@Override
			public List<InternalLink> handle(ResultSet rs) throws SQLException {
				while (rs.next())
				{
					long id = rs.getLong(1) ;
					InternalLink il = hash.get(id) ;
					
					assert (il != null) ;
					
					for (String attrName: attrNames) il.setAttribute (attrName, rs.getString(attrName)) ;
				}
				return iLinks ; 
			}});
	}

	/**
	 * remove all links that qualify according to the condition definition and the linkAdaptor named.
	 * this also moves removed links into an archive table so that one can later query historic links.
	 */
	int removeLinks(final DatabaseSession dbs, final Condition condition, final LinkAdaptor<?, ?> la) throws Exception {
		
		// Links are looked up first, so the archive copies and deletes act on exactly these ids,
		// and the result count equals the number found.
		final List<InternalLink>  toDelete = findLinks (dbs, condition, la) ;
		
		if (toDelete.isEmpty()) return 0 ; 
		
		final Connection conn = dbs.getConnection() ;
		
		final QueryRunner q = qr(dbs);
		
        // All four statements below must commit or roll back together; with auto-commit a failure
        // midway could leave links copied but not deleted.
        if (conn.getAutoCommit()) throw new SQLException ("connection must not be in auto-commit mode!") ; 
        
        // Every link removed in one call gets the same deletion date.
        final String delDate = DateUtil.serializeDate(getCurrentDate(dbs));
		
        final List<Long> linkIds = new ArrayList<Long>(toDelete.size()) ; 
        for (InternalLink l : toDelete) linkIds.add (l.getId()) ;
        
        // insert into the archive table: 
        SQLQuery.whereIn("insert into " + getArchiveTblName(la) + " select x.*, ? from " + getTblName(la) + " x where ", new Object[]{delDate}, COL_LINK_ID, linkIds).update(q);
        SQLQuery.whereIn("insert into " + getArchiveAttributeTblName(la) + " select * from " + getAttributeTblName(la) + " where ", COL_LINK_ID, linkIds).update(q);
        
        // delete the links:
		SQLQuery.whereIn ("delete from " + getAttributeTblName(la) + " where ", COL_LINK_ID, linkIds).update(q) ; 
		SQLQuery.whereIn ("delete from " + getTblName(la) + " where ", COL_LINK_ID, linkIds).update(q) ; 
		
		// Returns the number of links found, e.g. 3 when the condition matched three links, not
		// the row counts of the updates.
		return linkIds.size() ; 
	}

	/**
	 * retrieve all links that qualify according to the condition definition and the linkAdaptor named.
	 */
	List<InternalLink> findLinks (final DatabaseSession dbs, final Condition condition, final LinkAdaptor<?,?> la) throws Exception {
		
		final SQLQuery q = generateQuery (condition, la) ; 
		
        // The template supplies SELECT and FROM, the generated query supplies the condition text
        // and its bind values.
        String sql = getSQLTemplate(condition, la) + " WHERE " + q.getSql();
        
        return qr(dbs).query(sql, new ResultSetHandler<List<InternalLink>>(){

			@Override public List<InternalLink> handle(ResultSet rs) throws SQLException {
                List<InternalLink> loil = new ArrayList<InternalLink>();
				while(rs.next()){
					long linkId = rs.getLong(COL_LINK_ID);
					long aNodeId = rs.getLong(COL_ANODE_ID);
					long bNodeId = rs.getLong(COL_BNODE_ID);
					String dateStr = rs.getString(COL_REG_DATE);
					Date creationDate = DateUtil.parseDateString(dateStr);
					// For a current-links query this column is the literal NULL from the template.
					dateStr = rs.getString(COL_DEL_DATE);
					Date delDate = DateUtil.parseDateString(dateStr);

					loil.add(new InternalLink (linkId, aNodeId, bNodeId, creationDate, delDate));
				}
				return loil;
			}}, q.getBinds());
	}
	
    /**
     * Starts the traversal with an empty path set.
     */
    GraphLinkManager.GraphNode<Node> findGraphRootedAt(DatabaseSession dbs, Node root, LinkAdaptor<?,?> linkAdaptor) 
	throws Exception
	{
		return findGraphRootedAt(dbs, root, linkAdaptor, new HashSet<Long>());
	}

	/**
	 * Depth-first: each node issues one findLinks query for links whose source is that node and
	 * recurses into every target.
	 */
	private GraphLinkManager.GraphNode<Node> findGraphRootedAt(DatabaseSession dbs, Node root, LinkAdaptor<?,?> linkAdaptor, Set<Long> path)
	throws Exception
	{
		// A HashSet collapses successor subtrees that compare equal, since GraphNode equality
		// covers the value and all successors.
		Set<GraphLinkManager.GraphNode<Node>> successors = new HashSet<GraphLinkManager.GraphNode<Node>>();
		
		// A node already on the current path is returned without successors, so cycles end here.
		if (!path.add(root.getId())) return new GraphLinkManager.GraphNode<Node>(root, successors);
		
		List<InternalLink> links = findLinks(dbs, new Source(root), linkAdaptor) ;

		for (InternalLink il : links)
		{
			Node successor = new SimpleNode(il.getTarget()) ;
			
			successors.add(findGraphRootedAt (dbs, successor, linkAdaptor, path));
		}
		
		// The id leaves the path on return, so a node reached through two branches is expanded in
		// both; only a node repeated on a single path is cut. For A→B and B→A the result is
		// A{B{A{}}}.
		path.remove(root.getId());
		return new GraphLinkManager.GraphNode<Node>(root, successors);
	}

	/**
	 * create a link given its source, target and linkadaptor. The map parameter may contain
	 * attribute key-value pairs that will be added.
	 */
	InternalLink createLink(DatabaseSession dbSess, LinkAdaptor <?,?> la, Node a, Node b, Map<String, String> props) 
	throws SQLException 
	{
		
		long aId = a.getId();
	    long bId = b.getId() ;
       	
		Date nowDate = getCurrentDate(dbSess) ;  
		
		// Link ids come from the application-wide sequence "genlink_link_id", so ids are not
		// reused across adaptors or between current and archived links.
		long linkId = Application.getHibikiApplication().getNextSequentialNumber("genlink_link_id");
		
		String sql = String.format ("INSERT INTO %s (%s, %s, %s, %s) " + " VALUES (?, ?, ?, ?)",
			                        getTblName(la), COL_LINK_ID, COL_ANODE_ID, COL_BNODE_ID, COL_REG_DATE) ;

		String now = DateUtil.serializeDate(nowDate);
		
		// The link row is written before the attribute names are checked, so an unknown name
		// throws after this insert within the same session.
		qr(dbSess).update(sql, linkId, aId, bId, now);
		
		// insert the attributes:
		if (props != null && !props.isEmpty()) {
			
			// Only string attribute names are accepted; number and date attribute columns cannot
			// be set through this method.
			Set<String> knownAttribs = new HashSet<String> (Arrays.asList(la.getStringAttrribNames())) ;
			
			for (String attrName : props.keySet()) {
				if (!knownAttribs.contains(attrName)) {
					throw new IllegalArgumentException (attrName); 
				} 
			}
			
			// Column names and bind values both come from this one keys array, so they stay in the
			// same order. For props {color=red} the statement is "INSERT INTO TBL_BRD_FOO_ATT
			// (LINK_ID, color)  VALUES (?, ?)" with binds [linkId, "red"].
			String [] keys = props.keySet().toArray(new String[0]) ;	
			
			String [] qs = new String [keys.length] ;
			Arrays.fill(qs, "?");
			String sqlAttr = String.format ("INSERT INTO %s (%s, %s) " + " VALUES (?, %s)", 
			                               getAttributeTblName(la), COL_LINK_ID, StringUtils.join(keys, ","), StringUtils.join(qs, ",")) ;
			
			Object [] binds = new Object[keys.length + 1] ; 
			binds [0] = linkId ; 
			
			int i = 1 ; 
			for (String key: keys) {
				binds[i++] = props.get(key) ; 
			}
			qr(dbSess).update(sqlAttr, binds) ;
		}
		
        // The returned link has a null deletion date and an empty attribute map; the stored
        // attributes are not copied into it.
        return new InternalLink(linkId, aId, bId, nowDate, null) ; 
	}

	/**
	 * A new runner wraps the session on each call.
	 */
	private DatabaseSessionQueryRunner qr (DatabaseSession session) {
		return new DatabaseSessionQueryRunner(session) ;

	}

	/**
	 * use the begin date of the session's transaction if there is one,
	 * otherwise the current system time.
	 */
	private static Date getCurrentDate (DatabaseSession db) {
		// Using the transaction's begin date gives every link created or removed in one
		// transaction the same timestamp.
		Date d = db.getBeginTransactionDate();
		if (d == null) return new Date() ; 
		return d ; 
	}
}
