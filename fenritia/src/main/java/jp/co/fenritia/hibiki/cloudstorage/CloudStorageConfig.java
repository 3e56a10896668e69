/*
 * Holds the cloud-storage settings that init reads from the system defaults: an enable flag that
 * defaults to false and a storage type that defaults to "Azure". Before init runs, instance is
 * null, so isConfigEnabled reports false and getCloudStorageType cannot be used yet.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

public class CloudStorageConfig {
    private static final String CONF_CLOUD_STORAGE_ENABLE = "hibiki.cloudStorage.enable";
    private static final String CONF_CLOUD_STORAGE_TYPE = "hibiki.cloudStorage.type";

    private static final String DEFAULT_CLOUD_STORAGE_TYPE = "Azure";

    private boolean configEnabled;

    private static CloudStorageConfig instance;

    /** Cloud Storage 種別 */
    private String cloudStorageType;
    
	public static boolean isConfigEnabled() {
		return instance != null && instance.configEnabled;
	}
	
	/**
	 * Each call builds a fresh instance, so calling it again rereads both settings.
	 */
	static void init() {
		Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
		instance = new CloudStorageConfig();
		instance.configEnabled = systemDefault.defaultBoolean(CONF_CLOUD_STORAGE_ENABLE, false);
		instance.cloudStorageType = systemDefault.defaultString(CONF_CLOUD_STORAGE_TYPE, DEFAULT_CLOUD_STORAGE_TYPE);
	}
	static String getCloudStorageType() {
	    return instance.cloudStorageType;
	}
	
	private CloudStorageConfig() {
	}
}
