/*
 * A graph node, seen through a numeric id, a type string and string attributes looked up by key.
 */
package jp.co.fenritia.hibiki.genlink;

public interface Node {

    public String getAttribute(String s);

	public long getId();

	public String getType();
}
