package jp.co.fenritia.hibiki.genlink;

/**
 * declares a graph link adaptor: this one has got a single source and target node type 
 *
 * @param <T> the node type
 */
public abstract class GraphLinkAdaptor <T> extends LinkAdaptor<T, T> 
{

	/*
	 * default constructor
	 */
	public GraphLinkAdaptor ()	{
	}
}
