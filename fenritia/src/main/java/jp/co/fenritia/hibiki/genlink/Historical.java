package jp.co.fenritia.hibiki.genlink;

/**
 * condition that can be used for a graph query: it indicates that the query is to be run
 * against the archive tables holding the deleted links.
 */
class Historical extends Condition {
	/**
	 * The wrapped condition does the filtering; Historical only switches the query to the archive
	 * tables.
	 */
	final Condition otherConditions ; // this condition is simply wrapped by an 
										// 'all_links_past_and_present'-type of query
	
	/**
	 * create a historical condition from another condition
	 * 
	 * @param c the other condition which one want to 'embed' in the historical query
	 */
	Historical (Condition c) {
		otherConditions = c ;
	}
	
	/**
	 * Delegates, so the join is added only if the wrapped condition needs it.
	 */
	@Override
	boolean needsAttributeTable() { return otherConditions.needsAttributeTable(); }
	
}
