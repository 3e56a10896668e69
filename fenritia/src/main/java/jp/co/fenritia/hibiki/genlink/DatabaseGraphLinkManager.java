/*
 * Link manager for links whose source and target share one type, adding path and graph queries
 * over the database link store. findPathsTo and findPathsFrom walk links depth first through
 * findLinks, carrying a set of node ids already on the current path so that each branch stops at a
 * cycle. findPaths filters the backward walk from dest down to the paths that start at src.
 * findGraphRootedAt fetches a Node graph from the DAO and turns its Nodes into domain objects with
 * one batched fromNodes call.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class DatabaseGraphLinkManager<T> extends DatabaseLinkManager<T, T> implements GraphLinkManager<T> {
	
	public DatabaseGraphLinkManager(LinkAdaptor<T, T> linkAdaptor, DatabaseSession databaseSession, GenLinkDAO dao) {
		super(linkAdaptor, databaseSession, dao);
	}	
	
	
	/**
	 * Keeps the paths into dest whose first link starts at src. The walk back from dest takes src
	 * as already on the path, so it stops there even when src has incoming links.
	 */
	@Override public Set<Path<T>> findPaths(T src, T dest) throws Exception {
		Set<Object> onPath = new HashSet<Object>();
		long srcId = linkAdaptor.getSourceAdaptor().toNode(src).getId();
		// with src as dest, the walk must start, and then it stops on coming back to src
		if (srcId != linkAdaptor.getSourceAdaptor().toNode(dest).getId())
			onPath.add(srcId);
		Set<Path<T>> allToDest = this.findPathsTo(dest, onPath);
		// we've got all the reverse possible paths from the destination, 
		// now let's keep the paths coming from the source
		
		HashSet<Path<T>> result = new HashSet<Path<T>>();
		Adaptor<T> adaptor = linkAdaptor.getSourceAdaptor();
		// Example: with links a->b, b->c and x->b, findPaths(a,c) walks back from c to b->c, then
		// to a->b and x->b. That gives [a->b,b->c] and [x->b,b->c], and only the first is kept.
		for (Path<T> path : allToDest) {
			// get the source of the first link
			Link<T, T> l = path.iterator().next();
			// Matches by node id, so equals on T plays no part.
			if (adaptor.toNode(l.getSource()).getId() == adaptor.toNode(src).getId())
				result.add(path);
		}
		
		return result;
	}
	
	@Override public Set<Path<T>> findPaths(Date when, T src, T dest) {
		return null;
	}
	
	public Set<Path<T>> findPathsFrom(T src) throws Exception {
		return findPathsFrom(src, new HashSet<Object>());
	}
	
	private Set<Path<T>> findPathsFrom(T src, Set<Object> onPath) throws Exception {
		//todo: handle history...
		Set<Object> seen = new HashSet<Object>(onPath);
		// Each call copies onPath, so sibling branches don't see each other's nodes. A node
		// already on the current path yields an empty set, which the caller treats as a dead end.
		if (!seen.add(linkAdaptor.getSourceAdaptor().toNode(src).getId()))
			return new HashSet<Path<T>>();
		
		Set<Link<T,T>> links = findLinks().withSource(src).asSet();
		
		HashSet<Path<T>> result = new HashSet<Path<T>>();
		
		for (Link<T,T> link : links) {
		
			Set<Path<T>> pathsFromTarget = findPathsFrom(link.getTarget(), seen);
			// When the target leads nowhere new, the single link is itself a path. Example: from a
			// with a->b and b->a, the call for a at depth two returns empty, so [b->a] is kept and
			// then extended to [a->b,b->a].
			if (pathsFromTarget == null || pathsFromTarget.isEmpty())
				result.add(new DBPath(link));
			
			for (Path<T> path : pathsFromTarget) {
				result.add(new DBPath(link,path));
			}
			
		}
				
		return result;
	
	}
	
	public Set<Path<T>> findPathsTo(T dest) throws Exception {
		return findPathsTo(dest, new HashSet<Object>());
	}
	
	private Set<Path<T>> findPathsTo(T dest, Set<Object> onPath) throws Exception {
		//todo: handle history...
		Set<Object> seen = new HashSet<Object>(onPath);
		if (!seen.add(linkAdaptor.getSourceAdaptor().toNode(dest).getId()))
			return new HashSet<Path<T>>();
		
		Set<Link<T,T>> links = findLinks().withTarget(dest).asSet();
		
		HashSet<Path<T>> result = new HashSet<Path<T>>();
		
		for (Link<T,T> link : links) {
		
			Set<Path<T>> pathsToSrc = findPathsTo(link.getSource(), seen);
			if (pathsToSrc == null || pathsToSrc.isEmpty())
				result.add(new DBPath(link));
			
			for (Path<T> path : pathsToSrc) {
				// Earlier links come first, so each path lists its links in order from its first
				// source to dest.
				result.add(new DBPath(path,link));
			}
			
		}
				
		return result;
	
	}
	
	// just a very naive implem of the path
	private class DBPath implements Path<T> {
		
		/**
		 * Links in path order; iterator follows this list.
		 */
		private List<Link<T,T>> list = new ArrayList<Link<T,T>>();
		
		public DBPath(Link<T,T> link) {
			list.add(link);
		}
		
		public DBPath(Path<T> path, Link<T,T> link) {
			for (Link<T,T> l : path) {
				list.add(l);
			}
			list.add(link);
		}
		
		public DBPath(Link<T,T> link, Path<T> path) {
			list.add(link);
			for (Link<T,T> l : path) {
				list.add(l);
			}
		}
		
		
		@Override public Iterator<Link<T, T>> iterator() {
			return list.iterator();
		}
		
	}
	
    public Path<T> findShortestPath(T vs, T vt) {
    	throw new UnsupportedOperationException("not implemented");
    }
    
    public  Path<T> findShortestPath(Date climax, T vs, T vt) {
    	throw new UnsupportedOperationException("not implemented");	
    }
    
    private GraphNode<T> transformGraph(GraphNode<Node> nodeGraph) {
    	
    	List<Node> allNodes = collectAllNodes(nodeGraph);
    	// fromNodes maps the flattened list in order, so things.get(i) is paired with
    	// allNodes.get(i); this needs exactly one result per node.
    	List<T> things = linkAdaptor.getSourceAdaptor().fromNodes(allNodes);
    	assert(things.size() == allNodes.size());
    	
    	HashMap<Node,T> nodeToThing = new HashMap<Node,T>();
    	int i= 0;
    	for (Node n : allNodes) {
    		nodeToThing.put(n, things.get(i));
    		i++;
    	}
    	
    	return transformGraph(nodeGraph,nodeToThing);
    }
      
    private GraphNode<T> transformGraph(GraphNode<Node> nodeGraph, HashMap<Node,T> nodeToThing) {
    	
       	// Rebuilds the tree recursively, looking up each GraphNode's Node in the map built from
       	// the batch conversion.
       	T        value = nodeToThing.get(nodeGraph.getValue());
        Set<GraphNode<T>> successors = new HashSet<GraphNode<T>>();
        
        for (GraphNode<Node> gn : nodeGraph.getDirectSuccessors()) 
            successors.add(transformGraph(gn,nodeToThing));
                
        return new GraphNode<T>(value,successors);
    	
    }
    
    private List<Node> collectAllNodes(GraphNode<Node> nodeGraph) {
    	ArrayList<Node> nodes = new ArrayList<Node>();
    	
    	// Pre-order flattening; a Node reached through two branches is listed twice.
    	nodes.add(nodeGraph.getValue());
    	for (GraphNode<Node> gn : nodeGraph.getDirectSuccessors())
    		nodes.addAll(collectAllNodes(gn));
    	
    	return nodes;
    }


	@Override
	public GraphNode<T> findGraphRootedAt(T root) throws Exception {
		GraphNode<Node> nodeGraph = dao.findGraphRootedAt(databaseSession,linkAdaptor.getSourceAdaptor().toNode(root),linkAdaptor);
		return transformGraph(nodeGraph);
	}

}
