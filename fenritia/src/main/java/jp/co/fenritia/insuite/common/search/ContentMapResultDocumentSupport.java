package jp.co.fenritia.insuite.common.search;

import java.util.Collection;

/**
 * A filter that needs only some custom fields of the hits; the search then reads only those.
 */
public interface ContentMapResultDocumentSupport<T> {

	String[] getRequiredCustomFields();

	/**
	 * Adds what the hit stands for to the results when it passes.
	 *
	 * @return whether it passed
	 */
	boolean processInto(Collection<T> results, ContentMapResultDocument doc);
}
