/*
 * Looks up the links that match a Condition.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.List;

interface Finder<A, B> {

	public abstract List<Link<A, B>> find(Condition condition) throws Exception;

}
