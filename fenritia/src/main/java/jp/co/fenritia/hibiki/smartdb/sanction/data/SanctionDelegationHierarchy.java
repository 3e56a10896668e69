/*
 * Serializable holder for sanction routes keyed by Long id and a list of delegations; it runs no
 * checks, and both fields stay null until set.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SanctionDelegationHierarchy implements Serializable
{
	private static final long serialVersionUID = 1L;
	private Map<Long, SanctionRoute> routes = null;
	private List<SanctionDelegation> delegs = null;

	public Map<Long, SanctionRoute> getRoutes()
	{
		return routes;
	}
	public void setRoutes(Map<Long, SanctionRoute> routes)
	{
		this.routes = routes;
	}
	public List<SanctionDelegation> getDelegs()
	{
		return delegs;
	}
	public void setDelegs(List<SanctionDelegation> delegs)
	{
		this.delegs = delegs;
	}
	
	
}
