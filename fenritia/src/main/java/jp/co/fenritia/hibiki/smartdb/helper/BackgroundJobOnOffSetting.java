/*
 * Reads two on/off settings for background jobs, bulk operation and CSV export, from the
 * application's system default configuration into a singleton that is created when the class
 * loads. Static getters expose the settings. The CSV getter also requires TigerSearch to be
 * enabled, and that check runs on each call. If reading a setting throws, the failure is logged at
 * info level and that flag keeps the field default false.
 */
package jp.co.fenritia.hibiki.smartdb.helper;

import jp.co.fenritia.hibiki.smartdb.docsearch.DocSearchUtils;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * システムファイルのbackgroundEnableの設定に基づいて、バックグランド処理の有効非有効を取得するクラス
 */
public class BackgroundJobOnOffSetting {

	/**
	 * ログ
	 */
	private static final Log log = LogFactory.getLog(BackgroundJobOnOffSetting.class);

	/**
	 * システムファイルの参考項目名：一括処理 バックグランド処理有効非有効
	 */
	private static final String CONF_BACKGROUND_BULK_OPERATION_ENABLE = "hibiki.brd.background.bulkOperation.backgroundEnable";

	/**
	 * システムファイルの参考項目名：CSV一括エクスポート処理 バックグランド処理有効非有効
	 */
	private static final String CONF_BACKGROUND_CSV_EXPORT_ENABLE = "hibiki.brd.background.csvExport.backgroundEnable";

	/**
	 * 一括処理のシステムファイルの設定データが存在しなければ返る値
	 */
	private static final boolean DEFAULT_BACKGROUND_BULK_OPERATION_ENABLE = false;

	/**
	 * CSV一括エクスポート処理のシステムファイルの設定データが存在しなければ返る値
	 */
	private static final boolean DEFAULT_BACKGROUND_CSV_EXPORT_ENABLE = false;

	/**
	 * 有効　true, 非有効 false
	 */
	private boolean csvBackgroundEnabled, bulkBackgroundEnabled;

	/**
	 * シングルトンのインスタンス
	 */
	private static BackgroundJobOnOffSetting singleton = new BackgroundJobOnOffSetting();

	/**
	 * システムファイルから設定を読み込むコンストラクタ
	 */
	private BackgroundJobOnOffSetting() {

		// The settings are read only in this constructor, and the singleton is never replaced, so
		// a later change to the system file does not reach the getters.
		Configuration config = Application.getHibikiApplication().getSystemDefault();

		// Each setting has its own try block, so a failure reading the bulk flag does not stop the
		// CSV flag from being read.
		try {

			bulkBackgroundEnabled = config.getBoolean(CONF_BACKGROUND_BULK_OPERATION_ENABLE, DEFAULT_BACKGROUND_BULK_OPERATION_ENABLE);

		} catch (Exception e) {

			log.info("Error occured while getting the hibiki.brd.background.bulkOperation.backgroundEnable setting, using default value false",e);

		}

		try {
			// CSV
			csvBackgroundEnabled = config.getBoolean(CONF_BACKGROUND_CSV_EXPORT_ENABLE, DEFAULT_BACKGROUND_CSV_EXPORT_ENABLE);

		} catch (Exception e) {

			log.info("Error occured while getting the hibiki.brd.background.csvExport.backgroundEnable setting, using default value false", e);

		}

	}

	/**
	 * TigerSearchが有効・システムファイルのcsvExport background Enableが
	 * trueなっている場合に、trueが返る。有効・非有効かを確認するメソッド(クラスメソッド)
	 * 
	 * @return true:有効/false:非有効
	 */
	public static boolean isCsvBackgroundEnabled() {
		
		// Because of short-circuit evaluation, TigerSearch is consulted only when the CSV flag is
		// true. The result can change between calls if the search setting changes.
		return singleton.csvBackgroundEnabled && DocSearchUtils.isEnableTigerSearch();
	}

	/**
	 * システムファイルのbulkOperation background Enableが有効になっている場合、trueが返る。 有効・非有効かを確認するメソッド(クラスメソッド）
	 * 
	 * @return true:有効/false:非有効
	 */
	public static boolean isBulkOperationBackgroundEnabled() {
		
		// Unlike the CSV getter, this one depends only on the configured flag.
		return singleton.bulkBackgroundEnabled;
	}
}
