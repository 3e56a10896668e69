package jp.co.fenritia.hibiki.genlink;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * interface to the building and traversal of a directed graph (with nodes representing the link end points
 * and the edges being the actual links). This adds link traversal to GenLink (with respect to
 * a given graph). 
 * One can retrieve
 * 
 * <ul>
 *   <li> paths and shortest path between any 2 nodes of a graph at a given point in time </li>
 *   <li> paths from any given node to any other node in the graph at any given point in time </li>
 *   <li> paths from a given node </li>
 *   <li> paths to a given node </li>
 * </ul>
 *
 * @param <T> the node type for the graph given by links originating at some nodes and ending at others; 
 * both start and end nodes are assumed to the the same type T. 
 */
public interface GraphLinkManager<T> extends LinkManager<T, T> {
	
	/**
	 * find all paths along links from a given source to a given target node, independent of the point in time.
	 * 
	 * @param from the node where paths are to originate from
	 * @param to the node where paths are to be terminate
	 * 
	 * @return possibly empty set of all paths between 'from' and 'to' (independent of when they existed).
	 * @throws Exception 
	 */
	Set<Path<T>> findPaths (T from, T to) throws Exception ; 
	
	/**
	 * retrieve all paths terminating at the given node
	 * @param terminus the node for which to find all connecting paths
	 * @return
	 * @throws Exception 
	 */
	Set<Path<T>> findPathsTo(T terminus) throws Exception ; 
	
	/**
	 * Counterpart of findPathsTo: returns all paths starting at the given node.
	 */
	Set<Path<T>> findPathsFrom(T origin) throws Exception ; 

	/**
	 * find the shortest path between 2 nodes. 
	 * 
	 * @param from
	 * @param to
	 * @return the shortest path between the nodes (or null if none exists)
	 */
	Path<T> findShortestPath (T from, T to); 
	
	/**
	 * find all paths (all links thus) between 2 nodes for a given point in time (the nodes
	 * must not have been deleted.)
	 * 
	 * @param at the time at which a link must have existed in order to be a member of a path found
	 * @param from the starting node
	 * @param to the ending node
	 * @return possibly empty set of paths
	 */
	Set<Path<T>> findPaths(Date at, T from, T to);

	/**
	 * find the shortest path between 2 nodes at a given point in time. 
	 * 
	 * @param moment the point in time for which the path is to be found
	 * @param from the node where paths are to originate from
	 * @param to the node where paths are to be terminate
	 * @return the shortest path between the nodes (or null if none exists)
	 */
	Path<T> findShortestPath (Date moment, T from, T to); 

	/**
	 * find all links rooted at some node
	 * 
	 * @param root the node at which the graph traversal begins
	 * @return
	 * @throws Exception in case of a database error
	 */
	GraphNode<T> findGraphRootedAt (T root) throws Exception;
	
    /**
     * Nested in an interface, so implicitly public and static. Equality compares the value and,
     * recursively, the whole successor set.
     */
    class GraphNode<T>
{
    	private T value;
    	private Set<GraphNode<T>> successors = new HashSet<GraphNode<T>>();
    	
    	public GraphNode (T value)
    	{
    		this.value = value;
    	}
    	
    	public GraphNode (T value, GraphNode<T>... successors)
    	{
    		this.value = value;
    		
    		// Successors that are equal collapse into one entry.
    		for (GraphNode<T> succNode : successors) this.successors.add(succNode);
    	}

    	public GraphNode (T value, Set<GraphNode<T>> successors)
    	{
    		this.value = value;
    		
    		// A null set keeps the empty default. A given set is used as is, not copied.
    		if (successors != null) this.successors = successors;
    	}

    	public T getValue() { return value; }
    	
    	public Set<GraphNode<T>> getDirectSuccessors() { return successors; }

    	@Override
    	public boolean equals (Object o)
    	{
    		if (o instanceof GraphNode)
    		{
    			@SuppressWarnings("unchecked")
				GraphNode<T> that = (GraphNode<T>)o;
    			
    			// A node with a null value is never equal to anything, itself included.
    			if (that.value == null || value == null) return false;
    			
    			if (! that.value.equals(value)) return false;
    			
    			Set<GraphNode<T>> thisSuccs = successors;
    			Set<GraphNode<T>> thatSuccs = that.successors;
    			
    			if (thisSuccs == null && thatSuccs == null) return true;
    			if (thisSuccs == null || thatSuccs == null) return false;

    			return thisSuccs.equals(thatSuccs);
    		}
    		else
    		{
    			return false;
    		}
    	}
    	
    	@Override
    	public int hashCode() 
    	{
    		// The hash covers the whole subtree and needs a non-null value. A node must not be
    		// changed through getDirectSuccessors while it sits in a hashed set.
    		return value.hashCode() + successors.hashCode();
    	}

    	@Override
    	public String toString()
    	{
    		return "{value: " + value + ", succs: " + successors + "}";
    	}
    }

}
