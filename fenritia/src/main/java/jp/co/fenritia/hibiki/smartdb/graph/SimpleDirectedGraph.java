package jp.co.fenritia.hibiki.smartdb.graph;

import org.jgrapht.DirectedGraph;
import org.jgrapht.graph.AbstractBaseGraph;
import org.jgrapht.graph.ClassBasedEdgeFactory;

/**
 * Directed graph whose edges are created from the given edge class, with a choice of whether
 * multiple edges between two vertices and loops are allowed.
 */
public class SimpleDirectedGraph<V, E> extends AbstractBaseGraph<V, E> implements DirectedGraph<V, E> {

	private static final long serialVersionUID = 1L;

	public SimpleDirectedGraph(Class<? extends E> edgeClass, boolean allowMultipleEdges, boolean allowLoops) {
		super(new ClassBasedEdgeFactory<V, E>(edgeClass), allowMultipleEdges, allowLoops);
	}
}
