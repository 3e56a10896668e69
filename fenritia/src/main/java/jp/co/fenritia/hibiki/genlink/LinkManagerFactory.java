package jp.co.fenritia.hibiki.genlink;

/**
 * the link managers must be created via a factory method. This is an interface to get them
 * for a given link adaptor.
 */
public interface LinkManagerFactory {

	/**
	 * get the linkmanager bound to the given adaptor.
	 * 
	 * @param linkAdaptor the linkadaptor for which the linkManager is responsible
	 * @return the linkmanager for the given adaptor
	 */
	<A, B> LinkManager<A, B> getLinkManager(LinkAdaptor<A, B> linkAdaptor);

	/**
 	 * get a graph linkmanager
	 *
	 * @param <T> the node type of a uniform graph: a node has only one associated 
	 * type (T); start and end node are of the same type 
	 * @param linkAdaptor the graph linkadaptor for which the linkManager is responsible
	 * @return the graph linkmanager for the given adaptor
	 */
	<T> GraphLinkManager<T> getLinkManager(GraphLinkAdaptor<T> linkAdaptor) ;
}
