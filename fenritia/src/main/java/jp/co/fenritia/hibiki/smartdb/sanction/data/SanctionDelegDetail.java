/*
 * Links one delegation to one route and bounds-checks both ids after the inherited checks.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;

public class SanctionDelegDetail extends SanctionData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long		keyId			= 0;
	private long		delegId			= 0;
	private long		routeId			= 0;
	
	public long getKeyId()
	{
		return keyId;
	}
	public void setKeyId(long keyId)
	{
		this.keyId = keyId;
	}
	public long getDelegId()
	{
		return delegId;
	}
	public void setDelegId(long delegId)
	{
		this.delegId = delegId;
	}
	public long getRouteId()
	{
		return routeId;
	}
	public void setRouteId(long routeId)
	{
		this.routeId = routeId;
	}
	
	public boolean isValid()
	{
		if(!super.isValid())
			return false;
		
		// delegId must lie between 1 and 999999999999999999.
		if(delegId < 1 ||
		   delegId > 999999999999999999L)
			return false;
		
		// routeId has only an upper bound of 9999999999, so 0 passes.
		if(routeId > 9999999999L)
			return false;
		
		return true;
	}	
}
