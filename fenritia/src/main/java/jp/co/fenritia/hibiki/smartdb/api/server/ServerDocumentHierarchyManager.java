/*
 * Keeps parent-to-child links between documents as a directed graph in a GraphLinkManager, and
 * uses it to navigate, test and edit document hierarchies. Each public method gets a database
 * session, obtains a link manager bound to it, runs a private worker with the underscore prefix,
 * and then commits or closes as needed. When built with a session, that session and the link
 * manager made in the constructor are reused by every call, and the caller still owns closing it.
 * Otherwise each call opens its own session with a started transaction and builds a fresh link
 * manager. Documents are matched by binder id and record id, and where several graph paths reach a
 * document only the first path returned is used.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.genlink.GraphLinkManager;
import jp.co.fenritia.hibiki.genlink.Link;
import jp.co.fenritia.hibiki.genlink.LinkManagerFactory;
import jp.co.fenritia.hibiki.genlink.LinkManagerFactoryImpl;
import jp.co.fenritia.hibiki.genlink.LinkSet;
import jp.co.fenritia.hibiki.genlink.Path;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.DocumentHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.doclink.DocumentNodeAdaptor;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.doclink.ParentChildDocLinkAdaptor;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * ドキュメント階層の親子ドキュメントの関連のManager
 *
 */
public class ServerDocumentHierarchyManager extends DocumentHierarchyManager {

	private final APIDocument dummyDoc = null;
	
	private final List<APIDocument> _dummyList = Arrays.asList(dummyDoc);
			
	/**
	 * ロガー
	 */
	private static final Log log = LogFactory
			.getLog(ServerDocumentHierarchyManager.class);
	
	/** SmartdbAPI */
	private final SmartdbAPI api;
	
	/** GraphLinkManager  */
	private GraphLinkManager<APIDocument> linkManager;
	
	/**
	 * Set only by the constructor that takes a session.
	 */
	private LinkManagerFactory factory;
	
	/**
	 * Session supplied by the caller; when null, getDatabaseSession opens an inner session for
	 * each operation.
	 */
	private DatabaseSession dbSession;
	
	/** 内部で使用するデータベースセッション */
	private DatabaseSession innerDbSession;
	
	/**
	 * Shared adaptor instance obtained once per manager.
	 */
	private final DocumentNodeAdaptor docNodeAdaptor = DocumentNodeAdaptor.getTheInstance();
	
	/**
	 * Leaves dbSession null, so every operation opens, uses and closes its own session.
	 */
	public ServerDocumentHierarchyManager(SmartdbAPI api) {
		this.api = api;
	}

	/**
	 * グラフリンクマネージャーを取得
	 *
	 * @return グラフリンクマネージャー
	 */
	private GraphLinkManager<APIDocument> getLinkManager(DatabaseSession db) {
		// Without an external session a new manager is built on the given session on each call;
		// with one, the manager made in the constructor is returned and the db argument is not
		// used.
		if (dbSession == null) {
			ParentChildDocLinkAdaptor la = new ParentChildDocLinkAdaptor();
			LinkManagerFactory factory = new LinkManagerFactoryImpl(db);
			return factory.getLinkManager(la);
		} else {
			return this.linkManager;
		}
	}
	
	/**
	 * Builds the link manager once, bound to the supplied session, so getLinkManager can hand back
	 * the same instance for every later call.
	 */
	public ServerDocumentHierarchyManager(SmartdbAPI api,
			DatabaseSession dbSession) {
		this.api = api;
		this.dbSession = dbSession;
		// グラフライブラリのセットアップ
		// マッピングの設定
		ParentChildDocLinkAdaptor la = new ParentChildDocLinkAdaptor();
		// リポジトリの準備
		this.factory = new LinkManagerFactoryImpl(this.dbSession);
		this.linkManager = factory.getLinkManager(la);
	}

	/**
	 * Depth-first: when recursive, the subtree under child is unlinked (and deleted) before the
	 * parent-to-child link itself, so each link is removed while both its ends still exist; for
	 * R→A→B, deleting A removes A→B and B first, then R→A and A.
	 */
	private void _deleteChild(GraphLinkManager<APIDocument> linkManager,
			APIDocument parent, APIDocument child, boolean deleteRelationOnly,
			boolean recursive) throws Exception {
		if (recursive) {
			List<APIDocument> children = getChildren(child);
			if (!children.isEmpty()) {
				for (APIDocument c : children) {
					_deleteChild(linkManager, child, c, deleteRelationOnly, recursive);
				}
			}
			// 葉
			linkManager.removeLink(parent, child);
		} else {
			linkManager.removeLink(parent, child);
		}
		// Runs after the link is removed, so when deleteRelationOnly is false the child's record
		// is deleted only once nothing links to it from this parent.
		if (!deleteRelationOnly) {
			api.deleteDocument(child.getBinderId(), child.getRecordId());
		}
	}
	
	@Override
	public void deleteChild(APIDocument parent, APIDocument child,
			boolean deleteRelationOnly, boolean recursive) throws Exception {
		// Commits only its own work; an injected session is committed here but left open for its
		// owner to close.
		DatabaseSession db = this.getDatabaseSession();
		try {
			this.linkManager = getLinkManager(db);
			_deleteChild(this.linkManager, parent, child, deleteRelationOnly,
					recursive);
			if (db != null) {
				db.commit();
			}
		} finally {
			if (this.dbSession == null) {
				db.close();
			}
		}
	}

	private void _deleteChildren(GraphLinkManager<APIDocument> linkManager,
			APIDocument parent, boolean deleteRelationOnly, boolean recursive)
			throws Exception {
		if (recursive) {
			// Every path starting at parent is walked, so shared prefixes repeat links: for paths
			// R→A→B and R→A→C the link R→A appears twice.
			Set<Path<APIDocument>> paths = linkManager.findPathsFrom(parent);
			List<Link<APIDocument, APIDocument>> removed = new ArrayList<Link<APIDocument, APIDocument>>();
			for (Path<APIDocument> path : paths) {
				for (Link<APIDocument, APIDocument> link : path) {
					// The removed list skips links already seen on an earlier path, so each link
					// is removed and each target document deleted only once.
					if (isLinkIn(link, removed)) {
						continue;
					}
					removed.add(link);
					linkManager.removeLink(link);
					if (!deleteRelationOnly) {
						APIDocument target = link.getTarget();
						api.deleteDocument(target.getBinderId(),
								target.getRecordId());
					}
				}
			}
		} else {
			// Non-recursive: only direct children are unlinked, each through _deleteChild with
			// recursive false.
			List<APIDocument> children = getChildren(parent);
			for (APIDocument child : children) {
				_deleteChild(linkManager, parent, child,
						deleteRelationOnly, recursive);
			}
		}
	}

	@Override
	public void deleteChildren(APIDocument parent, boolean deleteRelationOnly,
			boolean recursive) throws Exception {
		DatabaseSession db = this.getDatabaseSession();
		try {
			this.linkManager = getLinkManager(db);
			_deleteChildren(this.linkManager, parent, deleteRelationOnly,
					recursive);
			if (db != null) {
				db.commit();
			}
		} finally {
			if (this.dbSession == null) {
				db.close();
			}
		}
	}
	
	private boolean isYouAreMe(APIDocument you, APIDocument me) {
		// Identity is by binder id plus record id, not by object reference, so a LinkDocument stub
		// and a loaded document with the same ids count as the same.
		return (you.getBinderId() == me.getBinderId() && you.getRecordId() == me.getRecordId());
	}

	private boolean isLinkIn(Link<APIDocument, APIDocument> link,
			List<Link<APIDocument, APIDocument>> links) {
		// Linear scan using id equality on both ends of the link.
		for (Link<APIDocument, APIDocument> l : links) {
			if (isYouAreMe(l.getSource(), link.getSource())
					&& isYouAreMe(l.getTarget(), link.getTarget())) {
				return true;
			}
		}
		return false;
	}

	private List<APIDocument> _getAnscestors(
			GraphLinkManager<APIDocument> linkManager, APIDocument document)
			throws Exception {
		// 親ディレクトリのリストを作成
		Set<Path<APIDocument>> paths = linkManager.findPathsTo(document);
		// No path to the document means it has no parent, so there are no ancestors.
		if (paths.isEmpty()) {
			return new ArrayList<APIDocument>();
		} else {
			List<APIDocument> result = new ArrayList<APIDocument>();
			if (paths.size() > 1) {
				log.warn("One root with multiple paths has not supported yet!");
			}
			Path<APIDocument> path = paths.iterator().next();
			// Collects the source of each link along the first path, in the order the path
			// iterates its links.
			for (Iterator<Link<APIDocument, APIDocument>> it = path.iterator(); it
					.hasNext();) {
				Link<APIDocument, APIDocument> link = it.next();
				result.add(link.getSource());
			}
			return result;
		}
	}
	
	@Override
	public List<APIDocument> getAnscestors(APIDocument document)
			throws Exception {
		DatabaseSession db = getDatabaseSession();
		GraphLinkManager<APIDocument> linkManager = null;
		try {
			linkManager = getLinkManager(db);
			return _getAnscestors(linkManager, document);
		} finally {
			// Closes only an inner session; an injected session stays open.
			closeDatabaseSession();
		}
	}
	
	/**
	 * 子ディレクトリのリストを返す
	 * 
	 * @param linkManager
	 * @param document
	 * @return 子ディレクトリのリスト
	 */
	private List<APIDocument> _getChildren(GraphLinkManager<APIDocument> linkManager, APIDocument document) throws Exception {

		List<APIDocument> childs = new ArrayList<APIDocument>();
		LinkSet<APIDocument, APIDocument> set = linkManager.findLinks()
				.withSource(document);
		try {
			// Null links are skipped; any failure while listing is logged and the children
			// gathered so far are returned rather than thrown.
			for (Link<APIDocument, APIDocument> link : set.list()) {
				if (link != null) {
					childs.add(link.getTarget());
				}
			}
		} catch (Exception e) {
			log.warn("failed to getChildren ", e);
		}
		return childs;
	}

	@Override
	public List<APIDocument> getChildren(APIDocument document)
			throws Exception {
		DatabaseSession db = getDatabaseSession();
		try {
			this.linkManager = getLinkManager(db);
			return _getChildren(this.linkManager, document);
		} finally {
			closeDatabaseSession();
		}
	}
	
	/**
	 * 子孫を取得
	 * 
	 * @param document
	 * @return
	 */
	@Override
	public List<APIDocument> getDescendants(APIDocument document) throws Exception {
		List<APIDocument> result = new ArrayList<APIDocument>();
		// Pre-order: each child is followed at once by its own descendants, and every getChildren
		// call opens its own session when none was injected.
		for (APIDocument child : getChildren(document)) {
			result.add(child);
			result.addAll(getDescendants(child));
		}
		
		return result;
	}
	
	public int getDocHierarchyDepthFromRoot(DatabaseSession db, long binderId, long recordId) throws Exception {
		
		APIDocument document = api.loadDocument(binderId, recordId);
		// A record that cannot be loaded is still looked up in the graph through a stub holding
		// only its ids.
		if (document == null) {
			document = new LinkDocument(binderId, recordId);
		}
		linkManager = getLinkManager(db);
		Set<Path<APIDocument>> paths = linkManager.findPathsTo(document);
		
		// A document with no incoming path is a root, at depth 1.
		if (paths.isEmpty()) {
			return 1;
		}
		
		if (paths.size() > 1) {
			log.warn("One root with multiple paths has not supported yet!");
		}
		
		Path<APIDocument> path = paths.iterator().next();
		Iterator<Link<APIDocument, APIDocument>> doc = path.iterator();
		// Depth is 1 plus the number of links on the first path, so for R→A→B the path to B has
		// two links and B is at depth 3.
		int depth = 1;
		while(doc.hasNext()) {
			depth++;
			doc.next();
		}
		return depth;
	}
	
	public int getBinderHierarchyDepth(long binderId) throws Exception {
		// Uses the server-side API's binder manager, not the api instance held by this manager.
		BinderManager binderManager = SmartdbAPI.getServerSmartdbAPI().getBinderManager();
		return binderManager.getBinderHierarchyDepth(binderId);
	}
	
	/**
	 * 明示的に子ドキュメントの生成が許可されているかを階層に応じて調べる
	 * @param db
	 * @param binderId
	 * @param recordId
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isDocChildCreateable(DatabaseSession db, long binderId, long recordId) throws Exception {
		// A binder hierarchy depth of 0 means no depth limit.
		if (getBinderHierarchyDepth(binderId) == 0) {
			return true;
		}
		// The binder depth must exceed the document's depth: with binder depth 3, a root (depth 1)
		// or its child (depth 2) may get children, but a grandchild (depth 3) may not.
		if (getBinderHierarchyDepth(binderId) > getDocHierarchyDepthFromRoot(db, binderId, recordId)) {
			return true;
		}
		return false;
	}
	
	public int getDocHierarchyDepthFromRoot(long binderId, long recordId) throws Exception {
		DatabaseSession db = getDatabaseSession();
		try {
			return getDocHierarchyDepthFromRoot(db, binderId, recordId);
		} finally {
			closeDatabaseSession();
		}
	}

	private List<APIDocument> _getDescendants(
			GraphLinkManager<APIDocument> linkManager, APIDocument document, int depth) throws Exception {
		// A HashSet merges documents reached by several paths, so the result holds no duplicates
		// as judged by APIDocument equality, and its order is unspecified.
		Set<APIDocument> set = new HashSet<APIDocument>();

		Set<Path<APIDocument>> paths = linkManager.findPathsFrom(document);

		for (Path<APIDocument> path : paths) {
			int count = 1;
			for (Link<APIDocument, APIDocument> link : path) {
				// Depth 0 takes every link; otherwise only the first depth links of each path
				// count, so depth 2 on R→A→B→C yields A and B.
				if (depth == 0
						|| (depth != 0 && count++ <= depth)) {
					set.add(link.getTarget());
				} else {
					break;
				}
			}
		}
		List<APIDocument> result = new ArrayList<APIDocument>();
		result.addAll(set);
		return result;
	}

	@Override
	public List<APIDocument> getDescendants(APIDocument document,
			int depth) throws Exception {
		// A negative depth yields an empty list without opening a session.
		if (depth < 0) {
			return new ArrayList<APIDocument>();
		}
		DatabaseSession db = getDatabaseSession();
		try {
			this.linkManager = getLinkManager(db);
			return _getDescendants(this.linkManager, document, depth);
		} finally {
			closeDatabaseSession();
		}
	}

	private List<APIDocument> _getDescendantsAt(
			GraphLinkManager<APIDocument> linkManager, APIDocument document, int level) throws Exception {
		Set<APIDocument> set = new HashSet<APIDocument>();

		Set<Path<APIDocument>> paths = linkManager.findPathsFrom(document);

		for (Path<APIDocument> path : paths) {
			int count = 1;
			for (Link<APIDocument, APIDocument> link : path) {
				// Level 1 is the direct children; level 2 on R→A→B yields B.
				if (count++ == level) {
					set.add(link.getTarget());
				}
			}
		}
		List<APIDocument> result = new ArrayList<APIDocument>();
		result.addAll(set);
		return result;
	}

	@Override
	public List<APIDocument> getDescendantsAt(APIDocument document,
			int level) throws Exception {
		// Levels start at 1, so zero or negative gives an empty list.
		if (level <= 0) {
			return new ArrayList<APIDocument>();
		}
		DatabaseSession db = getDatabaseSession();
		try {
			this.linkManager = getLinkManager(db);
			return _getDescendantsAt(this.linkManager, document, level);
		} finally {
			closeDatabaseSession();
		}
	}
	
	/**
	 * 指定したドキュメントの親ドキュメントを返す
	 * 
	 * @param child ドキュメント
	 * @return 親ドキュメント。親が存在しない場合はnull
	 */
	private APIDocument _getParent(GraphLinkManager<APIDocument> linkManager, APIDocument child)
			throws Exception {

		// If several links target the child, the first one returned decides the parent.
		LinkSet<APIDocument, APIDocument> lset = linkManager.findLinks()
				.withTarget(child);

		if (lset.first() == null) {
			return null;
		}

		return lset.first().getSource();
	}
	
	@Override
	public APIDocument getParent(APIDocument child) throws Exception {
		DatabaseSession db = getDatabaseSession();
		try {
			this.linkManager = getLinkManager(db);
			return _getParent(this.linkManager, child);
		} finally {
			closeDatabaseSession();
		}
	}
	
	public APIDocument getParent(long binderId, long recordId) throws Exception {
		APIDocument child = api.loadDocument(binderId, recordId);
		if (child == null) {
			// A record that cannot be loaded falls back to a stub with only its ids, so its parent
			// can still be found from the graph.
			child = new LinkDocument(binderId, recordId);
		}
		return getParent(child);
	}
	
	/**
	 * 祖先の一番上のドキュメントを返す
	 * 
	 * @param document ドキュメント
	 * @return 祖先の一番上のドキュメント
	 */
	private APIDocument _getRoot(GraphLinkManager<APIDocument> linkManager, APIDocument document)
			throws Exception {
		docNodeAdaptor.toNode(document);
		// 親ディレクトリのリストを作成
		Set<Path<APIDocument>> paths = linkManager.findPathsTo(document);

		// A document with no incoming path is its own root.
		if (paths.isEmpty()) {
			// 親ドキュメントがないのでドキュメント自身
			return document;
		} else {
			if (paths.size() > 1) {
				log.warn("One root with multiple paths has not supported yet!");
			}
			Path<APIDocument> path = paths.iterator().next();
			// The source of the first link on the first path is taken as the root.
			return path.iterator().next().getSource();
		}
	}
	
	@Override
	public APIDocument getRoot(APIDocument document) throws Exception {
		DatabaseSession db = getDatabaseSession();
		try {
			this.linkManager = getLinkManager(db);
			return _getRoot(this.linkManager, document);
		} finally {
			closeDatabaseSession();
		}

	}
	
	/**
	 * 内部で使用するデータベースセッションを取得します。 外部から渡されているセッションがある場合はそちらを使います。
	 * 
	 * @return データベースセッション
	 */
	private DatabaseSession getDatabaseSession() {
		// The inner session is stored in a field so closeDatabaseSession can close it; only one
		// inner session is tracked at a time, so a later call replaces the reference before the
		// earlier one is closed.
		if (dbSession == null) {
			// 内部で使用するデータベースセッション
			innerDbSession = Application.getHibikiApplication().getDatabaseSession();
			// Each inner session starts its own transaction, and that transaction ends when
			// closeDatabaseSession closes the session.
			innerDbSession.beginTransaction();
			return innerDbSession;
		} else {
			return dbSession;
		}
	}
	
	/**
	 * 内部で使用するデータベースセッションをクローズします。
	 */
	private void closeDatabaseSession() {
		if (innerDbSession != null) {
			innerDbSession.close();
			innerDbSession = null;
		}
	}
	
	public List<APIDocument> getRootsInBinder(long binderId) throws Exception {
		return _dummyList;
	}
	
	/**
	 * parentがchildの先祖かどうかを調べる
	 * 
	 * @param parent 親とするドキュメント
	 * @param child 子とするドキュメント
	 * @return parentがchildの先祖ならtrue それ以外はfalse
	 */

	private boolean _isAncestorOf(
			GraphLinkManager<APIDocument> linkManager, APIDocument parent, APIDocument child, boolean recursive) throws Exception {
		// True when parent appears as the source or target of any link on any path reaching child;
		// recursive is not consulted here.
		Set<Path<APIDocument>> paths = linkManager.findPathsTo(child);
		for (Path<APIDocument> path : paths) {
			for (Link<APIDocument, APIDocument> link : path) {
				if (isYouAreMe(link.getSource(), parent) || isYouAreMe(link.getTarget(), parent)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isAncestorOf(APIDocument parent, APIDocument child,
			boolean recursive) throws Exception {
		
		// Recursive checks walk whole paths in the graph; a non-recursive check only compares
		// parent's direct children with child.
		if (recursive) {
			DatabaseSession db = getDatabaseSession();
			try {
				this.linkManager = getLinkManager(db);
				return _isAncestorOf(this.linkManager, parent, child, recursive);
			} finally {
				closeDatabaseSession();
			}
		}
		
		List<APIDocument> children = getChildren(parent);
		return isMeInYourPath(child, children);
	}

	private boolean isMeInYourPath(APIDocument child, List<APIDocument> children) {
		for (APIDocument c : children) {
			if (isYouAreMe(c, child)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isDescendantOf(APIDocument child, APIDocument parent,
			boolean recursive) throws Exception {
		// Swaps the arguments so both questions share one implementation.
		return isAncestorOf(parent, child, recursive);
	}

	private boolean _isLeaf(GraphLinkManager<APIDocument> linkManager, APIDocument document)
			throws Exception {
		// A leaf has no outgoing links, whether or not it has a parent.
		return linkManager.findLinks().withSource(document).list().size() == 0;
	}
	
	@Override
	public boolean isLeaf(APIDocument document) throws Exception {
		DatabaseSession db = getDatabaseSession();
		GraphLinkManager<APIDocument> linkManager = null;
		try {
			linkManager = getLinkManager(db);
			return _isLeaf(linkManager, document);
		} finally {
			closeDatabaseSession();
		}
	}

	@Override
	public boolean isRoot(APIDocument document) throws Exception {
		// getRoot returns the document itself when nothing links to it, so this compares the two
		// by ids.
		APIDocument root = getRoot(document);
		return isYouAreMe(root, document);
	}
	
	/**
	 * ドキュメントのリンクを保存します
	 * 
	 * @param parent 親ドキュメント
	 * @param child 子ドキュメント
	 */
	private void _saveChild(GraphLinkManager<APIDocument> linkManager, APIDocument parent, APIDocument child) throws Exception {
		
		APIDocument parentCheck =  _getParent(linkManager, child);
		
		// No current parent: link it. A different parent: move it by removing the old link before
		// creating the new one. The same parent: nothing changes.
		if(parentCheck == null) {
			// child have no parent.
			linkManager.createLink(parent, child);
		}else if (!isYouAreMe(parent, parentCheck)) {
			// parent was modified.
			linkManager.removeLink(parentCheck, child);
			linkManager.createLink(parent, child);
		}
	}
	
	@Override
	public void saveChild(APIDocument parent, APIDocument child)
			throws Exception {
		DatabaseSession db = getDatabaseSession();
		boolean createable = false;
		try {
			// Allowed when parent is already on a path to child or when the parent's depth permits
			// children; if this check throws, createable stays false and an inner session is
			// closed.
			createable = isAncestorOf(parent, child, true) || isDocChildCreateable(db, parent.getBinderId(), parent.getRecordId());
		} finally {
			// On refusal an inner session is closed here, since the else branch throws without
			// reaching the later close.
			if (!createable && this.dbSession == null) {
				db.close();
			}
		}
		if (createable) {
			try {
				this.linkManager = getLinkManager(db);
				_saveChild(this.linkManager, parent, child);
				db.commit();
			} catch(Exception ex) {
				// Rolls back on any failure, then rethrows after logging the ids.
				db.rollback();
				log.error("save child failed binderId=" + parent.getBinderId() + " parentRecordId=" +
				parent.getRecordId() + " childRecordId=" + child.getRecordId());
				throw ex;
			} finally {
				if (this.dbSession == null) {
					db.close();
				}	
			}			
		} else {
			throw new Exception("save child failed binderId=" + parent.getBinderId() + " parentRecordId=" +
					parent.getRecordId() + " childRecordId=" + child.getRecordId());
		}
	}
	
	private boolean saveChild(APIDocument parent, APIDocument child, boolean restrict) throws Exception {
		// The depth limit is checked only when restricted and parent is not already on a path to
		// child; the public saveChild then runs its own checks again.
		if (restrict && !isAncestorOf(parent, child, true)) {
			DatabaseSession db = getDatabaseSession();
			try {
				if (!isDocChildCreateable(db, parent.getBinderId(), parent.getRecordId())) {
					// cannot create children under this record
					return false;
				}
			} finally {
				closeDatabaseSession();
			}
		}
		saveChild(parent, child);
		return true;
	}
	

	private void saveChildren(APIDocument parent, List<APIDocument> children, boolean restrict)
			throws Exception {
		for (APIDocument child : children) {
			// The result of each saveChild call is not checked.
			saveChild(parent, child, restrict);
		}
	}
	
	@Override
	public void saveChildren(APIDocument parent, List<APIDocument> children)
			throws Exception {
		for (APIDocument child : children) {
			// Each child is saved and committed on its own, so a failure part-way leaves the
			// earlier children linked.
			saveChild(parent, child);
		}
	}
	
	public APIDocument getParent(String binderKey, long recordId) throws Exception {
		// Resolves the binder key to an id before the id-based lookup.
		long binderId = ServerService.findBinderIdByKey(binderKey);
		return getParent(binderId, recordId);
	}

	public List<APIDocument> getRootsInBinder(String binderKey) throws Exception {
		long binderId = ServerService.findBinderIdByKey(binderKey);
		return getRootsInBinder(binderId);
	}

}
