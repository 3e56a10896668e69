/*
 * Keeps the node table that maps each node id to a binder id and record id pair. init defines the
 * table with NODE_ID as primary key and an index on binder and record, then requires it. The
 * document lookup returns the existing row or inserts one with an id from the "genlink_node_id"
 * sequence. Id lookups cover one node or a list. The public lookups log SQLExceptions and return
 * null.
 */
package jp.co.fenritia.hibiki.smartdb.doclink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentNodeDAO {

	private static final String tblName = "TBL_BRD_DOC_NODE";
	private Log log = LogFactory.getLog(DocumentNodeDAO.class);

	public void init() {
		TableDefinition tbl = new TableDefinition(tblName);
		tbl.addColumn("NODE_ID", "NUMBER(18)", false);
		tbl.addColumn("BINDER_ID", "NUMBER(18)", false);
		tbl.addColumn("RECORD_ID", "NUMBER(18)", false);
		tbl.setPrimaryKey(new String[] { "NODE_ID" });
		tbl.addIndex(new String[]{"BINDER_ID", "RECORD_ID"}, "IDX_BRD_DOC_NODE");

		try {
			TableUtils.requireTable(tbl);
		} catch (Exception e) {
			// A failure to create the table is only printed, and init still returns normally.
			e.printStackTrace();
		}
	}

	public Long getNodeId(DatabaseSession db, long binderId, long recordId) throws SQLException {
		String sql = "select node_id from " + tblName + " where binder_id = ? and record_id = ?";
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// Gives the node_id of the pair, and getNodeFromTable reads a null result as "no row yet".
		return q.query(sql, new ImprovedScalarHandler<Long>(long.class), binderId, recordId);
	}

	/**
	 * Uses its own session, closed in finally; an SQLException is logged and null is returned.
	 */
	public Long getNodeId(long binderId, long recordId) {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return getNodeId(db, binderId, recordId);
		} catch (SQLException e) {
			log.error("get node_id has error: " + e);
			return null;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public DocumentNode getNodeFromTable(APIDocument t) {
		// The lookup, insert and session close run under one lock so that only one node row
		// is created for a binder/record pair.
		synchronized (DocumentNodeDAO.class) {
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				Long nodeId = getNodeId(db, t.getBinderId(), t.getRecordId());
				if (nodeId != null) {
					DocumentNode node = new DocumentNode(nodeId, t.getBinderId(), t.getRecordId());
					node.setNodeId(nodeId);
					return node;
				}
				// With no row for the pair, the insert runs in the same session under the lock.
				return requireNode(db, t.getBinderId(), t.getRecordId());
			} catch (SQLException e) {
				log.error("get getNodeFromTable has error: " + e);
				return null;
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	public List<DocumentNode> getNodesFromTable(DatabaseSession dbSession, List<Long> ids) {
		String sql = "select node_id, binder_id, record_id from " + tblName 
				+ " where " + WhereinClipper.singleton.makeSQL(ids, "node_id");
		try {
			DatabaseSessionQueryRunner qr = new DatabaseSessionQueryRunner(dbSession);
			return qr.query(sql, new ResultSetHandler<List<DocumentNode>>() {
				@Override
				public List<DocumentNode> handle(ResultSet rs) throws SQLException {
					List<DocumentNode> nodes = new ArrayList<DocumentNode>();
					while (rs.next()) {
						nodes.add(new DocumentNode(rs.getLong("node_id"), rs.getLong("binder_id"),
								rs.getLong("record_id")));
					}
					return nodes;
				}
				
			});
		} catch (SQLException e) {
			log.error("get getNodesFromTable has error: " + e);
			return null;
		} 
	}
	
	private DocumentNode requireNode(DatabaseSession db, long binderId, long recordId)
			throws SQLException {
		// The next value of the "genlink_node_id" sequence becomes the new node id.
		long nodeId = Application.getHibikiApplication().getNextSequentialNumber(
				"genlink_node_id");
		// The insert gives no column names, so the values must follow the table's column order of
		// NODE_ID, BINDER_ID, RECORD_ID.
		String sql = "insert into " + tblName + " values( " + nodeId + "," + binderId + ","
				+ recordId + ")";
		new DatabaseSessionQueryRunner(db).update(sql);
		DocumentNode node = new DocumentNode(nodeId, binderId, recordId);
		return node;
	}

	public DocumentNode getNodeFromTable(long id) {
		String sql = "select node_id, binder_id, record_id from " + tblName + " where node_id = ?";
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			DatabaseSessionQueryRunner qr = new DatabaseSessionQueryRunner(db);
			return qr.query(sql, new ResultSetHandler<DocumentNode>() {
				@Override
				public DocumentNode handle(ResultSet rs) throws SQLException {
					// Since NODE_ID is the primary key, at most one row matches; no row gives
					// null.
					return rs.next() ? new DocumentNode(rs.getLong("node_id"),
							rs.getLong("binder_id"), rs.getLong("record_id")) : null;
				}
			} , id);
		} catch (SQLException e) {
			log.error("get getNodeFromTable has error: " + e);
			return null;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
