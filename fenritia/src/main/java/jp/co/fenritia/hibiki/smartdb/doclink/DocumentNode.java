/*
 * Holds the node id, binder id and record id that tie a stored document to a graph node of type
 * "Document".
 */
package jp.co.fenritia.hibiki.smartdb.doclink;

import jp.co.fenritia.hibiki.genlink.Node;

public class DocumentNode implements Node {

	private long binderId;
	private long recordId;
	private Long nodeId;
	private DocumentNodeDAO dao;

	private static final String type = "Document";

	public DocumentNode(long nodeId, long binderId, long recordId) {
		this.nodeId = nodeId;
		this.binderId = binderId;
		this.recordId = recordId;
		// The DAO comes from the adaptor singleton, so DocumentNodeAdaptor.init must have run
		// before any node is built.
		dao = DocumentNodeAdaptor.getDao();
	}

	@Override
	public String getAttribute(String key) {
		return null;
	}

	public long getBinderId() {
		return binderId;
	}

	public long getRecordId() {
		return recordId;
	}

	@Override
	public long getId() {
		if(nodeId != null) {
			return nodeId;
		}
		return dao.getNodeId(binderId, recordId);
	}

	@Override
	public String getType() {
		return type;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public long getNodeId() {
		return nodeId;
	}
}
