/*
 * Serializable holder pairing a list of sanction levels with a PrincipalAndProxy; it runs no
 * checks, and both fields stay null until set.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;

public class SanctionDelegInfoHead implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<SanctionLevel> levels = null;
	private PrincipalAndProxy pp= null;
	public List<SanctionLevel> getLevels()
	{
		return levels;
	}
	public void setLevels(List<SanctionLevel> levels)
	{
		this.levels = levels;
	}
	public PrincipalAndProxy getPp()
	{
		return pp;
	}
	public void setPp(PrincipalAndProxy pp)
	{
		this.pp=pp;
	}

}
