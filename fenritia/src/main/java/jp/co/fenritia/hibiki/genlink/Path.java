/*
 * A path within one node type T, iterated as links whose source and target are both T.
 */
package jp.co.fenritia.hibiki.genlink;

public interface Path<T> extends Iterable<Link<T,T>> {

}
