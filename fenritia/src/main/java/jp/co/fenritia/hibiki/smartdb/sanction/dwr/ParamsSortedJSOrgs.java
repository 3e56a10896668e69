/*
 * Bundles the four arguments of one sort request, the organisations and added ids as strings plus
 * the parent and level ids, so that several requests can travel in one call.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dwr;

/**
 * Arguments of one getSortedJSOrgs call, passed by DWR in getMultiSortedJSOrgs.
 */
public class ParamsSortedJSOrgs {
	private String strOrgs;
	private String addOrgIds;
	private int parentId;
	private long levelId;

	public String getStrOrgs() {
		return strOrgs;
	}

	public void setStrOrgs(String strOrgs) {
		this.strOrgs = strOrgs;
	}

	public String getAddOrgIds() {
		return addOrgIds;
	}

	public void setAddOrgIds(String addOrgIds) {
		this.addOrgIds = addOrgIds;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public long getLevelId() {
		return levelId;
	}

	public void setLevelId(long levelId) {
		this.levelId = levelId;
	}
}
