/*
 * Link set for queries that include removed links. sort returns the base set's sorted current
 * links followed by those found with the same condition wrapped in Historical, which the DAO runs
 * against the archive tables. remove is rejected.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoricalLinkSet<A, B> extends LinkSet<A, B> {
	
	HistoricalLinkSet (LinkSet<A, B> base)
	{
		// Built within the package from an existing link set, reusing its condition.
		super (base, base.getCondition()); 
	}

	public HistoricalLinkSet<A, B> createdAfter(Date d) { return this ; }
	public HistoricalLinkSet<A, B> createdOn(Date d) { return this ; }
	public HistoricalLinkSet<A, B> createdBefore(Date d) { return this ; }
	public HistoricalLinkSet<A, B> deletedAfter(Date d) { return this ; }
	public HistoricalLinkSet<A, B> deletedBefore(Date d) { return this ; }
	public HistoricalLinkSet<A, B> deletedOn (Date d) { return this ; }
	public HistoricalLinkSet<A, B> existed (Date d) { return this ; }
	
	 /**
	  * it makes no sense to remove links on a historical linkset ... so this is not supported ...
	  * 
	  * @throws UnsupportedOperationException
	  */
	 @Override
	 public void remove() {
		 throw new UnsupportedOperationException ("cannot remove historical links!") ; 
	 }
	 
	@Override
	public List<Link<A, B>> sort(Sort by) throws Exception {
		List<Link<A,B>> current = super.sort(by);
		// Wrapping the condition in Historical makes the finder read the archive tables instead of
		// the current ones.
		List<Link<A,B>> historical = linkManager.getFinder().find( new Historical(getCondition()));
		List <Link<A, B>> all = new ArrayList<Link<A, B>>(current.size() + historical.size());
		all.addAll(current);
		// Archived links are appended after the sorted current ones in the order the finder
		// returns them.
		all.addAll(historical);
		return all ;
	}
}
