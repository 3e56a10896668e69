/*
 * Loads reindex settings from full_text_search.xml in the application configuration directory into
 * static fields, and exposes them through one lazily created instance. If the file is missing or
 * cannot be parsed, the fields keep their initial values: the per-run reindex count stays 0, the
 * diff-delete count stays 1000 and continueWhenException stays false. resettingLuxorInfo copies
 * the configured server URL and credentials into LuxorConfig, but only when a URL was read.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.io.File;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorConfig;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.conf.impl.XmlConfiguration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReindexSettingsConfig {
	private static Log log = LogFactory.getLog(ReindexSettingsConfig.class);
	private static ReindexSettingsConfig settings = null;

	private static String luxorServerUrl = null;
	private static String luxorServerUserName = null;
	private static String luxorServerPwd = null;

	//各種インデックスを一回に更新できる件数
	private static int reindexCountOneTime = 0;

	//差分インデックスを一回に削除できる件数
	private static int delDiffIndexCountOneTime = 1000;

	/**
	 * 全文検索エンジン（Luxor）へのリクエストでエラーが起きても処理を継続するかどうか
	 * デフォルトはfalse
	 */
	private static boolean continueWhenException = false;

	private ReindexSettingsConfig(){
	}

	/**
	 * The instance is published only after loadSettings returns. If loading throws, settings stays
	 * null and the next call tries again.
	 */
	public static ReindexSettingsConfig getInstance(){
		if(settings == null){
			ReindexSettingsConfig loaded = new ReindexSettingsConfig();
			loaded.loadSettings();
			settings = loaded;
		}
		return settings;
	}

	private void loadSettings() {
		HibikiApplication hibiki = Application.getHibikiApplication();
		// Returns null when the file does not exist or fails to parse; in that case no setting is
		// read here.
		Configuration conf = getReindexSettings(hibiki.getConfDirectory(), "full_text_search.xml");
		if(conf != null){
			try{
				luxorServerUrl = conf.getString("luxor.reindex-settings.server.contextUrl");

				luxorServerUserName = conf.getString("luxor.reindex-settings.server.auth.username", "luxor");
				luxorServerPwd = conf.getString("luxor.reindex-settings.server.auth.password", "PASSWORD_PLACEHOLDER");
				// The 1000 default applies only when the file exists but lacks the key. Without
				// the file, the field stays 0.
				reindexCountOneTime = conf.getInteger("luxor.reindex-settings.reindexcountonetime", 1000);
				delDiffIndexCountOneTime = conf.defaultInt("luxor.reindex-settings.deldiffindexcountonetime", 1000);
				// The key is read exactly as spelled here, so the XML element name must match this
				// spelling.
				continueWhenException = conf.getBoolean("luxor.reindex-settings.continueWhenExecption", false);
			}catch(Exception e){
				log.error("an error occured in loading reindex settings", e);
				// Any read error surfaces from getInstance as an IllegalStateException.
				throw new IllegalStateException("failed to load reindex settings", e);
			}
		}
	}

	/**
	 * Luxorサーバの設定を取得しているかどうか
	 */
	public boolean isReindexConfSetting() {
		// Only the context URL is required, because username and password fall back to defaults
		// when absent.
		if(StringUtils.isEmpty(luxorServerUrl)){
			//luxor server接続先のコンテキストUrlは必須
			return false;
		}
		return true;
	}

	public void resettingLuxorInfo() {
		// When no URL was configured this does nothing, and LuxorConfig keeps its existing server
		// settings.
		if(isReindexConfSetting()){
			LuxorConfig.getInstance().getLuxorServer().setContextUrl(luxorServerUrl);
			LuxorConfig.getInstance().getLuxorServer().getAuth().setUsername(luxorServerUserName);
			LuxorConfig.getInstance().getLuxorServer().getAuth().setPassword(luxorServerPwd);
		}
	}

	private Configuration getReindexSettings(File hibikiDir, String fileName) {
		XmlConfiguration configuration = null;
		File file = new File(hibikiDir, fileName);
		if(file.exists()){
			try {
				configuration = new XmlConfiguration(file);

			} catch (Exception e) {
				log.error("an error occured in parsing XML file(" + file + ")", e);
			}
		}
		// Null here means the file was absent or its parse error was logged.
		return (Configuration)configuration;
	}


	public int getReindexCountOneTime() {
		return reindexCountOneTime;
	}

	public int getDelDiffIndexCountOneTime() {
		return delDiffIndexCountOneTime;
	}

	public boolean isContinueWhenException() {
		return continueWhenException;
	}
}
