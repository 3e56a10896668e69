/*
 * Contract for per-binder, per-owner processing settings stored as a JSON object, with an edit
 * flag and registration and update stamps. An object is filled from a request through
 * parseHttpParams and persisted through the MySearchSettingsDAO returned by getDAO.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

/**
 * 処理設定
 *
 */
public interface MySearchSettings {

	MySearchSettingsType getType();
		
	void setType(MySearchSettingsType type);
	
	/**
	 * 種類
	 *
	 */
	enum MySearchSettingsType {
	
		/**
		 * DOC_LIST is the only kind; getClassName gives a fully qualified class name for it.
		 */
		DOC_LIST {
			
			@Override
			public String getClassName() {
				return "jp.co.fenritia.hibiki.smartdb.documentlist.mysearch.DocumentListMySearchSettings";
			}
		};
		
		public abstract String getClassName();
	}
	
	long getBinderId();
	
	void setBinderId(long binderId);
	
	int getOwnerId();
	
	void setOwnerId(int ownerId);
		
	JSONObject getSettingParams();
	
	void setSettingParams(JSONObject settingParams);
	
	boolean isEditFlag();
	
	void setEditFlag(boolean editFlag);

	Date getUpdDate();
	
	void setUpdDate(Date updDate);
	
	int getUpdAccountId();
	
	void setUpdAccountId(int updAccountId);
	
	Date getRegDate();
	
	void setRegDate(Date regDate);
	
	int getRegAccountId();
	
	void setRegAccountId(int regAccountId);
	
	/**
	 * Reads the settings from request parameters, and may throw any exception on input it cannot
	 * use.
	 */
	void parseHttpParams(HttpServletRequest req) throws Exception;
	
	MySearchSettingsDAO getDAO();
	
}
