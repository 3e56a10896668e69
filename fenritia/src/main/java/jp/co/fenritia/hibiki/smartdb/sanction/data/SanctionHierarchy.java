/*
 * Holds the levels and organizations of one sanction hierarchy and reports whether it has content.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;

public class SanctionHierarchy extends SanctionData implements Serializable {

	private static final long serialVersionUID = -6786596232746745967L;

	private List<SanctionLevel> levels = null;
	
	private List<SanctionOrg> orgs = null;
	
	public List<SanctionLevel> getSanctionLevels() {
		return levels;
	}
	
	public void setSanctionLevels(List<SanctionLevel> l) {
		this.levels = l;
	}
	
	public List<SanctionOrg> getSanctionOrgs() {
		return orgs;
	}
	
	public void setSanctionOrgs(List<SanctionOrg> o) {
		this.orgs = o;
	}
	
	/**
	 * Empty when either list is null, or when both lists are empty; one empty list beside a
	 * non-empty one is not empty, so no levels but two orgs gives false.
	 */
	public boolean isEmpty() {
		if(orgs == null || levels == null){
			return true;
		}else{
			if(levels.size() == 0 && orgs.size() == 0)
				return true;
		}
		return false;
	}
	
}
