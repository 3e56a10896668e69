package jp.co.fenritia.hibiki.genlink;

/**
 * the linkadaptor, is belonging to a given adaptor as a component (it can only work for the adaptors it is bound to
 *
 * @param <A> see {@link Link}
 * @param <B> see {@link Link}
 */
public abstract class LinkAdaptor <A, B>
{
    /**
     * override this method if the LinkAdaptor's source or target adaptors need to be initialized.
     */
    public abstract void init() throws Exception; 
    
	abstract public Adaptor<A> getSourceAdaptor ();
	
	abstract public Adaptor<B> getTargetAdaptor ();
	
	/**
	 * The name becomes part of table and index names ("FOO" gives TBL_BRD_FOO), so it must be
	 * usable in an SQL identifier.
	 */
	abstract public String getName ();
	
	/**
	 * labels (string/level2 types) are typically strings; if however one wants to 
	 * allows them to get aggregated one might want them to be Numbers. This is what this 
	 * for. 
	 * 
	 * @return an empty array: no columns of type Number are used; otherwise a list of names of (potential)
	 * columns of type Number
	 */
	public String[] getNumberAttrribNames() {
		// Each default returns an empty array, so the attribute tables get only LINK_ID.
		return new String [] {} ; 
	}
	
	/**
	 * by default links have no atributes at all
     *
     * @return a bunch of attributes-names that at least a link of the given type may have. The
     * names must be unique over a given adaptor.
	 */
	public String[] getStringAttrribNames() {
		return new String [] {} ; 
	}
	
	public String[] getDateAttribNames() {
		return new String [] {} ; 
	}
	
	/**
	 * register this linkAdaptor 
	 */
	public void register() {		
		// Registration creates or checks this adaptor's four tables, unless the schema check is
		// switched off.
		GenLink.getDAO().registerLinkAdaptor(this) ; 
	}
	
	/**
	 * call to avoid generic declarations: use the links source/type/target adaptors 
	 * to compute a hashcode 
	 */
	@Override public int hashCode() {
		// Built from the name, a space, then both adaptor class names with no separator between
		// them.
		String me = getName() + " " + getSourceAdaptor().getClass().getCanonicalName() + getTargetAdaptor().getClass().getCanonicalName(); 
	    return me.hashCode(); 
	}
}
