/*
 * Link whose source and target are plain database node ids rather than node objects, as read from
 * the link tables by the DAO. Attributes live in a map filled through setAttribute, and
 * getAttribute returns null for any name not set.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.Date;
import java.util.HashMap;

public class InternalLink implements Link<Long, Long>  {

	private long id;
	private long a;
	private long b ;
	private Date creationDateGMT ;
	private Date deletionDate ;
	/**
	 * Package-visible and filled by GenLinkDAO.fillInAttributes; it stays empty for links created
	 * by GenLinkDAO.createLink.
	 */
	HashMap <String, String> attribs = new HashMap<String, String> () ; 
	
	public InternalLink (long linkId, long aNodeId, long bNodeId, Date creationDate, Date deletionDate) {
		id = linkId;
		a = aNodeId ;
		b = bNodeId;
		creationDateGMT = creationDate; 
		// Null for links read from or created in the current-links table.
		this.deletionDate = deletionDate ; 
		
	}
	
	@Override public String getAttribute(String key) {
		return attribs.get(key);
	}

	@Override public Date getCreationTime() {return creationDateGMT;}
	@Override public Date getDeletionTime() {return deletionDate;}

	@Override
	public long getId() {
		return id ; 
	}

	@Override
	public Long getSource()	{
		return a ; 
	}

	@Override 
	public Long getTarget()	{
		return b; 
	}

	@Override
	public String getType() { return null; }

	void setAttribute(String attrName, String value) { attribs.put(attrName, value) ; } 
}
