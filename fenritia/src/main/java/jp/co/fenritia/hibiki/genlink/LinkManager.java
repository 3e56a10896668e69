package jp.co.fenritia.hibiki.genlink;

import java.util.Map;

/**
 * manages the creation and selection of links between A and 'B' object 
 * graph nodes. The interface extends some API for interacting with the internals of generic link building/maintenance/querying.
 * 
 * The point of a LinkManager is that it must answer queries concerned with links and be also able to
 * respond with database links for any query related to either of its link endpoints: no link shall ever be orphaned and one
 * ought to be able to navigate any link from either of its endpoints.
 */
public interface LinkManager<A,B>{

	/**
	 * a returned {@link LinkSet} knows the database as well as 
	 * the link-type etc.: the links *must* be persisted between 
	 * begin and end transaction time in order to see any modifications,
	 * including modification by the LinkSet itself. 
     * The linkset cannot be moved to another database session: it is by default modifiable
     * in terms of its Where clause: once created the linkset has a non-empty/non
     * null where-condition. The connection is set
     * at creation time and will not get saved at any time. This implies that 
     * you will loose any non-persistent changes changes made to the linkset
     * if you close the db-connection without commit. Alas it also implies
     * that changes made to this linkset and persisted will be visible
     * to anyone 'inside the global persistence concept'. <ul>
     * <li>Note that this includes even auto-commit </li>
     * <li>if hibiki auto-commit is on the changes are instantly visible to anyone! </li>
     * </ul>
     *
     * @return a link set with the connection already being set
	 */
	LinkSet<A,B> findLinks();

	/**
	 * creates a new link from the given blueprint.
	 * 
	 * @param link the blueprint for the link to be persisted.
     * @return null: link could not get persisted for some reason
	 * @throws Exception serious database error
	 */
	Link<A, B> createLink (Link<A, B> link) throws Exception ; 
	
    /**
     * creates a *persistent* link between objects a and b. Attributes can also be added
     * with plenty of static help (see {@link GenLinkUtils#Attribs()} utility method)
     *
     * @param a the nodes (LinkAdaptor {@link LinkAdaptor}) source point 
     * @param b the nodes (LinkAdaptor {@link LinkAdaptor}) target point 
     * @return the link created
     * @throws Exception serious db error
     */
	Link<A, B> createLink (A a, B b) throws Exception ; 
	
	/**
	 * creates a link between a and b carrying the given attributes: an attribute can be more 
	 * then a relationship, because attributes can for example tell you *when* 
	 * you were connected to a and/or b (a validity period).
	 * 
     * @param a other node as defined by the link-adaptor
	 * @param b other node as defined by the link-adaptor
	 * @param props a map of name value pairs for the referred link's attributes
	 * @return the link created
	 * @throws Exception in case of database errors
	 */
	Link<A, B> createLink (A a, B b, Map<String, String> props) throws Exception ; 
	
	/**
	 * have the given link deleted. The link is no longer seen by the finders
	 * once the transaction has committed. The underlying deletion is a copy of the link to another table and then the real deletion
	 * from the link table. 
	 * 
	 * @param link the link to delete that has been retrieved via the consequent/proper selection criterion and currently 
	 * exists in the database 
	 */
	void removeLink (Link<A, B> link) throws Exception;
	
	/**
	 * have the links for the given combination (a, b) deleted.
	 * 
	 * @param a a link-adaptor endpoint of the link 
	 * @param b another endpoint
	 * @return the number of links removed
	 */
	int removeLink (A a, B b) throws Exception;
    
    /**
     * the link adaptor that is bound to this linkmanager: the linkadaptor knows
     * about the link's adaptors, and thus binds the linkset to the appropriate
     * implementation for these.
     *
     * @return the link adaptor bound to this link manager
     */
	LinkAdaptor<A, B> getLinkAdaptor () ;

	/**
	 * HistoricalLinkSet uses this finder to query the archive tables.
	 */
	Finder<A, B> getFinder ();
}
