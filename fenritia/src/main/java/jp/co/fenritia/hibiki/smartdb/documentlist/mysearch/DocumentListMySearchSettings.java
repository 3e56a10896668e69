/*
 * Stores two search-behaviour settings from the request as raw strings in a JSON object and reads
 * them back as booleans. Both readers default to true only when no settings object exists. Once
 * one exists, any value other than "true" (ignoring case), including a missing one, reads as
 * false.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.mysearch;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.mysearch.impl.AbstractMySearchSettings;

import net.sf.json.JSONObject;

/**
 * 一覧画面 - マイ検索 - 設定
 * 
 *
 */
public class DocumentListMySearchSettings extends AbstractMySearchSettings{

	public static final String KEY_SEARCHING_ACTION = "setting_searchingAction";
	public static final String KEY_DIF_DISPALY = "setting_diffrenceDisplay";
	
	@Override
	public void parseHttpParams(HttpServletRequest request) throws Exception {
			JSONObject settingParams = new JSONObject();
			// Values are copied as strings without checks; request.getParameter gives null when
			// the parameter is absent.
			settingParams.put(KEY_SEARCHING_ACTION, request.getParameter(KEY_SEARCHING_ACTION));
			settingParams.put(KEY_DIF_DISPALY, request.getParameter(KEY_DIF_DISPALY));
			setSettingParams(settingParams);
	}
	
	/**
	 * １度実行したら次回以降も自動的にこの検索を実行するかを取得します。
	 * @return 1度実行したら次回以降も自動的にこの検索を実行するかどうか
	 */
	public boolean isSearchingAction(){
		boolean result = true;
		if( this.getSettingParams()!=null ){
			result = Boolean.valueOf(this.getSettingParams().optString(KEY_SEARCHING_ACTION));
		}
		return result;
	}
	
	/**
	 * 差分表示フラグを取得します
	 * @return 差分表示フラグ
	 */
	public boolean isDiffrenceDisplay() {
		boolean result = true;
		if (this.getSettingParams() != null) {
			result = Boolean.valueOf(this.getSettingParams().optString(
					KEY_DIF_DISPALY));
		}
		return result;
	}
}
