/*
 * Contract for a saved search condition: who owns it, which binder it belongs to, its display
 * order, its edit, sort and delete flags, and the search parameters held as JSON, along with the
 * usual registration and update stamps. It is Comparable, so lists of criteria can be sorted, by
 * an order each implementation defines. It builds itself from an HTTP request through
 * parseHttpParams, and getDAO gives the MySearchCriteriaDAO that stores and loads it.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

/**
 * 検索条件
 *
 */
public interface MySearchCriteria extends Comparable<MySearchCriteria> {
	
	Date getUpdDate();
	
	void setUpdDate(Date updDate);
	
	int getUpdAccountId();
	
	void setUpdAccountId(int updAccountId);

	Date getRegDate();
	
	void setRegDate(Date regDate);
	
	int getRegAccountId();
	
	void setRegAccountId(int regAccountId);
	
	boolean isDeleteFlag();
	
	void setDeleteFlag(boolean deleteFlag);
	
	MySearchCriteriaType getType();
	
	/**
	 * Each constant names a class by its fully qualified name, through getClassName; DOC_LIST is
	 * the only type.
	 */
	enum MySearchCriteriaType {
		
		DOC_LIST {
			
			@Override
			public String getClassName() {
				return "jp.co.fenritia.hibiki.smartdb.documentlist.mysearch.DocumentListMySearchCriteria";
			}
		};
		
		public abstract String getClassName();
	}	
	
	void setType(MySearchCriteriaType type);

	int getOwnerId();
	
	void setOwnerId(int ownerId);
	
	String getName();
	
	void setName(String name);
	
	String getDesc();
	
	void setDesc(String desc);

	long getId();
	
	void setId(long id);

	int getSortOrder();
	
	void setSortOrder(int sortOrder);
	
	boolean isAvailable();
	
	void setAvailable(boolean available);
	
	JSONObject getSearchParams();
	
	void setSearchParams(JSONObject searchParams);
	
	MySearchCriteriaDAO getDAO();
	
	void setEditFlag(boolean editFlag);
	boolean isEditFlag();
	void setBinderId(long binderId);
	long getBinderId();
	void setSortFlag(boolean sortFlag);
	boolean isSortFlag();
	
	/**
	 * バインダメニュー用JavaScriptのデータ部分
	 * @return
	 */
	JSONObject getMenuDataJSON();
	

	/**
	 * Fills this object from request parameters, and may throw any exception when they cannot be
	 * used.
	 */
	void parseHttpParams(HttpServletRequest request) throws Exception;
	
}
