/*
 * Holds one sanction category node: its id, title, parent id and sort order, plus nested child
 * categories and attached route beans. isValid applies the inherited SanctionData checks, then
 * field ranges, then validates each child recursively. equals compares two trees field by field
 * and child by child in list order.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.hibiki.smartdb.sanction.dwr.SanctionRemote;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

public class SanctionCategory extends SanctionData implements Serializable
{
	private static final long serialVersionUID = -4522872009828575560L;

	/**
	 * Child categories in list order; for equals, a null list and an empty list do not match.
	 */
	private List<SanctionCategory> children = null;
	private long keyId = 0;
	private long categoryId =0;
	private String categoryTitle = null;
	private long parentId = 0;
	private int sort = 0;
	private List<SanctionRemote.JSRouteBean> routes = null;
	
	public long getKeyId()
	{
		return keyId;
	}
	public void setKeyId(long keyId)
	{
		this.keyId = keyId;
	}
	public long getCategoryId()
	{
		return categoryId;
	}
	public void setCategoryId(long categoryId)
	{
		this.categoryId = categoryId;
	}
	public String getCategoryTitle()
	{
		return categoryTitle;
	}
	public void setCategoryTitle(String categoryTitle)
	{
		// The title is stored after StringUtil.wtrim, so getCategoryTitle returns the processed
		// value rather than the raw input.
		this.categoryTitle = StringUtil.wtrim(categoryTitle);
	}
	public long getParentId()
	{
		return parentId;
	}
	public void setParentId(long parentId)
	{
		this.parentId = parentId;
	}
	public int getSort()
	{
		return sort;
	}
	public void setSort(int sort)
	{
		this.sort = sort;
	}
	public List<SanctionCategory> getChildren()
	{
		return children;
	}
	public void setChildren(List<SanctionCategory> children)
	{
		this.children = children;
	}
	/**
	 * Compares categoryId, title, parentId, sort and children. keyId and routes are ignored, so
	 * nodes with different keys or routes can still match.
	 */
	public boolean equals(SanctionCategory data)
	{
		if(data.getCategoryId() != this.getCategoryId() ||
		   !StringUtils.equals(data.getCategoryTitle(),this.getCategoryTitle()) ||
		   data.getParentId() != this.getParentId() ||
		   data.getSort() != this.getSort() ||
		   !_equalsChildren(this.getChildren(), data.getChildren()))return false;
		return true;
	}
	
	private boolean _equalsChildren(List<SanctionCategory> c1,
									List<SanctionCategory> c2)
	{
		if(c1 == null && c2 == null)
			return true;
		
		if(c1 != null && c2 != null)
		{
			// Children are compared pairwise by position, so the same children in another order do
			// not match; the recursion covers the whole subtree.
			if(c1.size()!=c2.size())return false;
			for(int i = 0; i<c1.size(); i++)
			{
				SanctionCategory data1 = c1.get(i);
				SanctionCategory data2 = c2.get(i);
				if(!data1.equals(data2))
					return false;
			}
			return true;
		}
		return false;
	}
	
	public boolean isValid()
	{
		if(!super.isValid())
			return false;
		
		if(getUpdateFlg() != 1)
			//更新フラグが1の場合は、カテゴリIDのチェックを行わない
			if(categoryId < 1 ||
			   categoryId > 9999999999L)
				return false;
		
		if(categoryTitle ==null)
			return false;
		// Length is counted in UTF-8 bytes, so the 300 limit admits fewer characters for multibyte
		// titles, and an empty title fails.
		int len = StringUtil.getUtf8Length(categoryTitle);
		if(len == 0 || len > 300)
			return false;
		
		// Unlike categoryId, parentId may be 0; the upper bound is 9999999999.
		if(parentId < 0 ||
		   parentId > 9999999999L)
			return false;
		
		if(sort < 0 ||
		   sort > 999)
			return false;
		
		// Each child runs its full isValid, including the inherited checks and its own children.
		if(!isChildrenDataValid(children))
			return false;
		return true;
	}

	private boolean isChildrenDataValid(List<SanctionCategory> children)
	{
		if(children!=null){
			for(SanctionCategory c : children)
				if(!c.isValid())return false;
			
		}
		return true;
	}
	public void setRoutes(List<SanctionRemote.JSRouteBean> routes)
	{
		this.routes=routes;
	}
	public List<SanctionRemote.JSRouteBean> getRoutes()
	{
		return routes;
	}
}
