package jp.co.fenritia.hibiki.genlink;

import java.util.Date;

/**
 * represents a link between 2 nodes as held by a graph. 
 * So in a graph with nodes as values (objects) A and B
 * a link represents a path along an edge from some node A (source)
 * to some other node B (target) of the graph. 
 * 
 * Links in 'real life' are persistent and they exist detached 
 * from the in-memory graph.
 * They therefore can be deleted (this way they become historical), 
 * can have an associated type (actually java class)
 * can be attributed and can get queried subject to various criteria: 
 *  <ul>
 *  <li> what type, </li>
 *  <li> what nodes (source or target) </li>
 *  <li> what attributes in combination with some type </li>
 * </ul>
 * 
 * @param A the source-object/node's type; 
 * at read time the object will be found in the database of the parent object model and inflated
 * @param B the target-object/node's type; 
 * at read time the object will be found in the database of the parent object model and inflated
 * 
 */

public interface Link<A,B> {
	
	/**
	 * get the object that represents the node / start point of this edge
	 * @return
	 */
	A getSource ();
	
	/**
	 * get the object that represents the end point of this edge. 
	 * The node/object is the foot point of the transition represented by this link
	 *  
	 * @return
	 */
	B getTarget () ;
	
	/**
	 * retrieves a type associated with this link. In fact this is what 
	 * class to bind to load the attributes for this link. 
	 * <i> Note: 'type' is actually the name of just any class. It can be edited and thus may be arbitrary. 
	 * Just think 'string type' and all bets are off. It does not serve semantic purposes (such as what Collections 
	 * may promise). Seriously: keep it simple. </i> 
	 * @return an classname with python style package name, i.e. packages separated by '.'
	 */
	String getType () ;

	/**
	 * 
	 * The point in time where this link was created. 
	 * 
	 * @return the time point at which this link got created 
	 */
	Date getCreationTime ();

	/**
	 * 
	 * @return null if the link has not been deleted, the time point where deletion occured otherwise
	 */
	Date getDeletionTime () ; 

	/**
	 * 
	 * note: only level2 types supported, we have no natural way to store lists or other complex objects.
	 * 
	 * @param key the attribute's unique name 
	 * @return the attribute's value if the link has an attribute with that name; null otherwise
	 */
	String getAttribute(String key);
	
	/**
	 * 
	 * @return a link-id that's unique over any time and any point in time, so deleted
	 * links also have one (that is not shared with any other in their lifetime)
	 */
	long getId ();
}
