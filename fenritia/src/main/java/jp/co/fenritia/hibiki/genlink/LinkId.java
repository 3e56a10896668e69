package jp.co.fenritia.hibiki.genlink;

/**
 * private condition that is solely used for a sql query where the links id (i.e. the unique link-id)
 * has a particular value. This results in an index search on  the link table.The result is either
 * empty (no link) or a single link
 */
class LinkId extends Condition {
	
		long Id ; 
		
		public LinkId (long id)
		{
			Id = id ; 
		}
		
		/**
		 * Filters on LINK_ID only, so the attribute table is never joined.
		 */
		@Override boolean needsAttributeTable() { return false; }
}
