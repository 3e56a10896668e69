/*
 * Declares parent-child navigation and upkeep for documents of a generic type T. Callers can move
 * up to the parent, ancestors and root, or down to children and to descendants, either limited by
 * levels or taken at one level. Children can be saved and deleted, and root, leaf and ancestry
 * relations tested. The two depth queries take binder and record ids instead of a T.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;

public interface HierarchyManager<T> {

	T getParent(T doc) throws Exception;

	List<T> getChildren(T parent) throws Exception;

	List<T> getDescendants(T ancestor) throws Exception;

	List<T> getDescendants(T ancestor, int levels) throws Exception;

	int getDocHierarchyDepthFromRoot(long binderId, long recordId) throws Exception;

	int getBinderHierarchyDepth(long binderId) throws Exception;

	List<T> getDescendantsAt(T ancestor, int level) throws Exception;

	List<T> getAnscestors(T descendant) throws Exception;

	T getRoot(T doc) throws Exception;

	void saveChild(T parent, T child) throws Exception;

	void saveChildren(T parent, List<T> children) throws Exception;

	void deleteChild(T parent, T child, boolean purge, boolean sync) throws Exception;

	void deleteChildren(T parent, boolean purge, boolean sync) throws Exception;

	boolean isRoot(T node) throws Exception;

	boolean isLeaf(T node) throws Exception;

	boolean isAncestorOf(T ancestor, T descendant, boolean immediateOnly) throws Exception;

	boolean isDescendantOf(T descendant, T ancestor, boolean immediateOnly) throws Exception;
}
