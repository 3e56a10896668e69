/*
 * Converts between graph nodes and APIDocument objects by way of the node table that
 * DocumentNodeDAO keeps. init stores the instance in a static field and builds the DAO, so the
 * static getters work only after it has run. toNode finds or creates the node row for a document.
 * The fromNode methods read binder and record ids by node id and load documents through the server
 * API. When no document comes back, they fall back to a LinkDocument that holds only those two
 * ids.
 */
package jp.co.fenritia.hibiki.smartdb.doclink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.genlink.Adaptor;
import jp.co.fenritia.hibiki.genlink.Node;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentNodeAdaptor extends Adaptor<APIDocument> {

	private static Log log = LogFactory.getLog(DocumentNodeAdaptor.class);

	/**
	 * Stays null until init runs; getTheInstance then logs a fatal message and returns null.
	 */
	private static DocumentNodeAdaptor theInstance = null;

	private DocumentNodeDAO dao;

	public static DocumentNodeDAO getDao() {
		return getTheInstance().dao;
	}

	public static DocumentNodeAdaptor getTheInstance() {
		if (theInstance != null) {
			return theInstance;
		}
		log.fatal("DocumentNodeAdaptor is not available!");
		return null;
	}

	@Override
	public APIDocument fromNode(Node v) throws Exception {
		// An id that has no row in the node table gives null.
		DocumentNode _node = getDao().getNodeFromTable(v.getId());
		if (_node != null) {
			APIDocument emptyDoc = SmartdbAPI.getServerSmartdbAPI().loadEmptyDocument(
					_node.getBinderId(), _node.getRecordId());
			if(emptyDoc == null) {
				return new LinkDocument(_node.getBinderId(), _node.getRecordId());
			}
			return emptyDoc;
		}
		return null;
	}

	@Override
	public DocumentNode toNode(APIDocument t) {
		return getDao().getNodeFromTable(t);
	}

	@Override
	public List<APIDocument> fromNodes(List<Node> nodes, DatabaseSession dbSession) {
		// Keyed by node id so the results can be put back in the order of the input nodes.
		Map<Long, APIDocument> docs = new HashMap<Long, APIDocument>();
		if (nodes != null && !nodes.isEmpty()) {
			List<Long> ids = new ArrayList<Long>();
			for (Node node : nodes) {
				ids.add(node.getId());
			}
			// nodesのnode_id以外のデータを取得
			List<DocumentNode> _nodes = getDao().getNodesFromTable(dbSession, ids);
			if (_nodes != null) {

				// An exception stops the loop; documents loaded before it are kept, and the
				// remaining nodes come back as null entries.
				try {
					SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
					for (DocumentNode documentNode : _nodes) {
						APIDocument lazyDoc = api.loadEmptyDocument(documentNode.getBinderId(),
								documentNode.getRecordId());
						if(lazyDoc == null) {
							lazyDoc = new LinkDocument(documentNode.getBinderId(),
									documentNode.getRecordId());
						}
						docs.put(documentNode.getNodeId(), lazyDoc);
					}
				} catch (Exception e) {
					log.warn("error when fromNodes ", e);
				}

				// The list has one entry per input node, with null for any id missing from the
				// node table.
				List<APIDocument> returnDocs = new ArrayList<APIDocument>();
				for (Node node : nodes) {
					returnDocs.add(docs.get(node.getId()));
				}
				return returnDocs;
			} else {
				// Null here means the DAO query failed; a null or empty input gives an empty list
				// instead.
				return null;
			}
		}
		return new ArrayList<APIDocument>();
	}

	/**
	 * Loads all records with one search instead of one load per node. It takes the binder of the
	 * first node row and searches that binder's cabinet for every collected record id, using the
	 * request account and its locale. Nodes that end up without a document are left out, so the
	 * result can be shorter than the input.
	 */
	public List<APIDocument> fromNodes_PerformanceTuned(List<Node> nodes,
			DatabaseSession dbSession) {
		Map<Long, APIDocument> docs = new HashMap<Long, APIDocument>();
		if (nodes != null && !nodes.isEmpty()) {
			List<Long> ids = new ArrayList<Long>();
			for (Node node : nodes) {
				ids.add(node.getId());
			}
			// nodesのnode_id以外のデータを取得
			List<DocumentNode> _nodeDocs = getDao().getNodesFromTable(dbSession, ids);
			if (_nodeDocs == null || _nodeDocs.isEmpty()) {
				return new ArrayList<APIDocument>();
			} else {
				Set<Long> recordIds = new HashSet<Long>();
				for (DocumentNode doc : _nodeDocs) {
					recordIds.add(doc.getRecordId());
				}

				Binder binder = BinderService.singleton.findById(_nodeDocs.get(0).getBinderId());
				if (binder == null) {
					return new ArrayList<APIDocument>();
				} else {
					Account account = SessionValidator.getRequestAccount();
					try {
						SmartCabinet cabinet = binder.getSmartCabinet();
						DataRecordFinderCriteriaImpl criteria = (DataRecordFinderCriteriaImpl) BinderService.singleton
								.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
						criteria.setRecordIds(recordIds);
						DataRecordSet resultSet = cabinet.getDatabase().findRecord(dbSession,
								criteria, account, account.getLocale());
						Collection<DataRecord> records = resultSet.getCollection();
						SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
						for (DataRecord r : records) {
							// Each found record is filed under the node id of the first node row
							// with the same record id, or under 0 if no row matches.
							docs.put(getNodeId(_nodeDocs, r.getRecordId()), new ServerAPIDocument(
									api.getDocumentManager(), binder, r));
						}

						// Node rows whose record the search did not return get a LinkDocument.
						for (DocumentNode doc : _nodeDocs) {
							if (!existDoc(doc, records)) {
								docs.put(doc.getId(),
										new LinkDocument(doc.getBinderId(), doc.getRecordId()));
							}
						}

					} catch (Exception e) {
						// The exception is only printed; documents gathered before it are still
						// returned.
						e.printStackTrace();
					}

				}

			}

			List<APIDocument> returnDocs = new ArrayList<APIDocument>();
			for (Node node : nodes) {
				if(docs.containsKey(node.getId())){
					returnDocs.add(docs.get(node.getId()));
				}
			}
			return returnDocs;
		}
		return new ArrayList<APIDocument>();
	}

	@Override
	public List<APIDocument> fromNodes(List<Node> nodes) {
		DatabaseSession dbSession = null;
		try {
			// Opens its own session and closes it in the finally block, even when conversion
			// throws.
			dbSession = Application.getHibikiApplication().getDatabaseSession();
			return fromNodes(nodes, dbSession);
		} finally {
			if (dbSession != null) {
				dbSession.close();
			}
		}
	}

	/**
	 * Linear scan; with n node rows and m records, the check above costs n times m comparisons.
	 */
	private boolean existDoc(DocumentNode doc, Collection<DataRecord> records) {
		for (DataRecord r : records) {
			if (doc.getRecordId() == r.getRecordId()) {
				return true;
			}
		}
		return false;
	}

	private long getNodeId(List<DocumentNode> nodes, long recordId) {
		for (DocumentNode node : nodes) {
			if (node.getRecordId() == recordId) {
				return node.getNodeId();
			}
		}
		return 0;
	}

	@Override
	public void init() throws Exception {
		// The instance is published before the DAO is assigned and its table ensured.
		theInstance = this;
		dao = new DocumentNodeDAO();
		dao.init();
	}
}
