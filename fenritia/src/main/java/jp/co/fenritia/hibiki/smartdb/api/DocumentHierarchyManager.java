/*
 * Abstract base that binds HierarchyManager to APIDocument and redeclares the inherited operations
 * marked @Override as abstract, so every concrete subclass must implement them. It adds lookups
 * that take ids instead of a loaded document: getParent by document id with a binder id or binder
 * key, and getRootsInBinder by binder id or key.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;

public abstract class DocumentHierarchyManager implements HierarchyManager<APIDocument> {
	@Override
	public abstract APIDocument getParent(APIDocument doc) throws Exception;
	/**
	 * Both parameters are long, so swapping document id and binder id still compiles; the key
	 * overload takes the binder first and the document id second.
	 */
	public abstract APIDocument getParent(long docId, long docBinderId) throws Exception;
	public abstract APIDocument getParent(String binderKey, long docId) throws Exception;
	@Override
	public abstract List<APIDocument> getChildren(APIDocument doc) throws Exception; 
	@Override
	public abstract List<APIDocument> getDescendants(APIDocument doc) throws Exception;
	@Override
	public abstract List<APIDocument> getDescendants(APIDocument doc, int depth) throws Exception;
	@Override
	public abstract List<APIDocument> getDescendantsAt(APIDocument doc, int depth) throws Exception; 
	@Override
	public abstract List<APIDocument> getAnscestors(APIDocument doc) throws Exception;
	@Override
	public abstract APIDocument getRoot(APIDocument doc) throws Exception;
	public abstract List<APIDocument> getRootsInBinder(long binderId) throws Exception;
	public abstract List<APIDocument> getRootsInBinder(String binderKey) throws Exception;
	@Override
	public abstract void saveChild(APIDocument parent, APIDocument child) throws Exception;
	@Override
	public abstract void saveChildren(APIDocument parent, List<APIDocument> child) throws Exception;
	/**
	 * deleteChild and deleteChildren each take two boolean flags by position, and their flag lists
	 * differ, so argument order must match each signature.
	 */
	@Override
	public abstract void deleteChild(APIDocument parent, APIDocument child, boolean cascade, boolean allowIgnoringErrors) throws Exception;
	@Override
	public abstract void deleteChildren(APIDocument parent, boolean allowIgnoringErrors, boolean preventReparent) throws Exception;
	@Override
	public abstract boolean isRoot(APIDocument doc) throws Exception;
	@Override
	public abstract boolean isLeaf(APIDocument doc) throws Exception;
	@Override
	public abstract boolean isAncestorOf(APIDocument leaf, APIDocument target, boolean checkLeaf) throws Exception;
	@Override
	public abstract boolean isDescendantOf(APIDocument target, APIDocument root, boolean checkRoot) throws Exception;
}
