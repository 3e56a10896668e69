/*
 * Converts between a domain type and graph Nodes in both directions. Subclasses supply init,
 * fromNode and toNode. Each list and set helper maps element by element through the filter objects
 * n2t and t2n, which call those abstract methods. A checked exception from either conversion is
 * rethrown wrapped in a RuntimeException, so the bulk helpers declare none.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

@SuppressWarnings("unchecked")
public abstract class Adaptor<T> {

    /** should be called only once by the system upon initialization */
    public abstract void init() throws Exception;
    
    public abstract T fromNode(Node n) throws Exception;
    
    public T fromNode(long nodeId) throws Exception {
    	// Wraps the bare id in a SimpleNode, so a subclass only has to implement the Node
    	// overload.
    	return fromNode(new SimpleNode(nodeId));    	
    }
    
    public abstract Node toNode(T node) throws Exception;
    
    public List<Node> toNodes(List<T> nodes) {
    	return t2n.map(nodes);
    }
    
    public List<T> fromNodes(List<Node> nodes) {
    	return n2t.map(nodes);
    }
    
    public List<T> fromNodes(List<Node> nodes, DatabaseSession dbSession) {
    	return n2t.map(nodes);
    }

    public Set<Node> toNodes(Set<T> things) {
        // The result is a new HashSet built from the mapped collection, not the collection
        // returned by map.
        return new HashSet(t2n.map(things));
    }

    private ObjectFilterCondition<Node,T> n2t = new ObjectFilterCondition.AbstractFilterCondition<Node,T>() {
    	public T filter(Node in) {
    		try {
    			return fromNode(in);
    		} catch(Exception e) {
    			throw new RuntimeException(e);
    		}
    	}
    };
    
    private ObjectFilterCondition<T,Node> t2n = new ObjectFilterCondition.AbstractFilterCondition<T,Node>() {
    	public Node filter(T in) {			
    		try {
    			return toNode(in);
    		} catch(Exception e) {
    			throw new RuntimeException(e);
    		}
    	}
    };

	 
}
