/*
 * Decides once per JVM which fail-over mode this server uses for master sync, from the system
 * default setting "system.master.fail-over", and caches the result in a static singleton.
 * getInstance has to run before the static getters getFailOverMode and getServer, because they
 * read the cached instance directly.
 */
package jp.co.fenritia.hibiki.smartdb.master.sync;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.FailOver;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * マスタ更新サービスFail-over設定クラス<br>
 */
public class MasterSyncConf {

	/**
	 * マスタ更新サービスFail-over設定クラスのSinglton
	 */
	private static MasterSyncConf syncMasterConfigSinglton;

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(MasterSyncConf.class);

	/**
	 * マスタ更新サービスFail-over設定パラメータ
	 */
	private static String CONFIG_MASTER_QUEUE_FAIL_OVER = "system.master.fail-over";

	/**
	 * サーバ<br>
	 * ホスト名称
	 */
	private String server;

	/**
	 * FailOverモード
	 */
	private FailOver.FailOverMode mode;

	public static MasterSyncConf getInstance() {
		return getFailOverConfig();
	}

	private MasterSyncConf() {
	}

	/**
	 * Synchronized, so concurrent first callers build a single instance. Later calls return the
	 * cached one unchanged.
	 */
	private synchronized static MasterSyncConf getFailOverConfig() {
		if (syncMasterConfigSinglton != null) {
			return syncMasterConfigSinglton;
		}

		InetAddress ia = null;
		try {
			// If the local host cannot be resolved, the default configuration is used.
			ia = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			log.info(
					"No IP address for this server could be found, use Master data sync. OFF mode.",
					e);
			syncMasterConfigSinglton = setDefaultFailOverConfig();
			return syncMasterConfigSinglton;
		}

		Configuration config = Application.getHibikiApplication()
				.getSystemDefault();
		try {
			String masterFailOver = config
					.getString(CONFIG_MASTER_QUEUE_FAIL_OVER);

			if (masterFailOver == null) {
				syncMasterConfigSinglton = setDefaultFailOverConfig();
				return syncMasterConfigSinglton;
			}

			// The value is a comma-separated list of "host mode" entries, each split on whitespace
			// into at most four parts. With "srv1 PRIMARY, srv2 SECONDARY", host srv2 gets
			// SECONDARY. Blank entries and entries with a single token are skipped.
			String[] serverList = masterFailOver.split(",");
			for (String server : serverList) {
				server = StringUtils.stripToNull(server);
				if (server == null)
					continue;
				String[] setting = server.split("\\s+", 4);
				if (setting.length < 2) {
					continue;
				}
				String host = setting[0];
				String value = setting[1];
				// An entry matches when its host equals either this machine's host name or its IP
				// address text.
				if (!ia.getHostName().equals(host)
						&& !ia.getHostAddress().equals(host))
					continue;
				// The first matching entry wins. The mode starts as OFF, so a name that valueOf
				// does not accept (it is case-sensitive) leaves this server OFF.
				syncMasterConfigSinglton = new MasterSyncConf();
				syncMasterConfigSinglton.server = host;
				syncMasterConfigSinglton.mode = FailOver.FailOverMode.OFF;
				try {
					syncMasterConfigSinglton.mode = FailOver.FailOverMode
							.valueOf(value);
				} catch (IllegalArgumentException e) {
					log.warn(String
							.format("Invalied fail-over mode \"%s\" for server %s, use one of %s%s%s. FailOver setting on server %s was ignored.",
									new Object[] { value, host,
											FailOver.FailOverMode.PRIMARY,
											FailOver.FailOverMode.SECONDARY,
											FailOver.FailOverMode.OFF, host }));
				}

				return syncMasterConfigSinglton;
			}
			// When no entry matches, the default configuration is used.
			log.info(String
					.format("FailOver settings not found for this server %s/%s, use OFF mode.",
							new Object[] { ia.getHostName(),
									ia.getHostAddress() }));

			syncMasterConfigSinglton = setDefaultFailOverConfig();
		} catch (Exception e) {
			// Any failure while reading the setting also falls back to the default.
			log.info("Cannot read default.xml for "
					+ CONFIG_MASTER_QUEUE_FAIL_OVER + ", use OFF mode.", e);
			syncMasterConfigSinglton = setDefaultFailOverConfig();
		}
		return syncMasterConfigSinglton;
	}

	/**
	 * The default is PRIMARY on "localhost", so a server without a setting acts as primary.
	 */
	private static MasterSyncConf setDefaultFailOverConfig() {
		MasterSyncConf conf = new MasterSyncConf();
		conf.server = "localhost";
		conf.mode = FailOver.FailOverMode.PRIMARY;
		return conf;
	}

	/**
	 * Reads the cached instance, so getInstance must have run first.
	 */
	public static FailOver.FailOverMode getFailOverMode() {
		return syncMasterConfigSinglton.mode;
	}

	public static String getServer() {
		return syncMasterConfigSinglton.server;
	}
}
