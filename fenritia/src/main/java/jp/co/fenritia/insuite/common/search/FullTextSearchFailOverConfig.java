/*
 * Works out how this server takes part in full-text search fail-over by matching its host name or
 * IP address against the comma-separated server specs in the system setting
 * system.fullTextSearch.fail-over. The synchronized getFailOverConfig builds the result once and
 * caches it in the static conf field. Every public accessor reads through it, so the first call
 * fixes the server name, mode, optimize flag and optional external lock for later calls. An absent
 * setting gives PRIMARY with optimizing on, while an unknown host, an unmatched server or a read
 * error gives OFF.
 */
package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.FailOver.FailOverMode;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 索引检索追加设置。
 * 
 * <pre>
 * system.fullTextSearch.fail-over で、サーバーごとの設定をカンマ区切りで指定すること。
 * </pre>
 */
public class FullTextSearchFailOverConfig {
    private static final String CONFIG_QUEUE_LISTENER_FAIL_OVER = "system.fullTextSearch.fail-over";
    private static final FailOverMode DEFAULT_FAILOVER_MODE = FailOverMode.OFF;
    private static final boolean DEFAULT_OPTIMIZE_ENABLED = true;

    private static Log log = LogFactory.getLog(FullTextSearchFailOverConfig.class);
    /**
     * Once non-null this is returned as is; it is package-visible, so resetting it to null makes
     * the next accessor parse the setting again.
     */
    static FullTextSearchFailOverConfig conf;

    private String server;
    private FailOverMode mode;
    private boolean optimizeEnabled;
    private FileLock lock;

    private static synchronized FullTextSearchFailOverConfig getFailOverConfig() {
        if (conf == null) {
            InetAddress ia = null;
            try {
                ia = InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                log.info("No IP address for this server could be found, use OFF mode.", ex);
                // Without a local address no spec can be matched, so OFF is cached at once and the
                // setting is never read.
                return conf = getDefaultFailOverConfig();
            }
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            try {
                String servers = config.getString(CONFIG_QUEUE_LISTENER_FAIL_OVER);
                if (servers == null) {
                    log.info("No FailOver settings, use PRIMARY mode.");
                    return conf = getGlobalFailOverConfig();
                }
                // Blank specs are skipped. Example: "host-a PRIMARY no-optimize
                // /var/lock/fts.lock, host-b SECONDARY" on host-a gives mode PRIMARY, optimizing
                // off and a lock named fts.lock in /var/lock.
                for (String server : servers.split(",")) {
                    server = StringUtils.stripToNull(server);
                    if (server == null) {
                        continue;
                    }
                    // server spec ::= serverName mode optimizeMode? LockPath?
                    // and
                    // optimizeMode ::= optimize | no-optimize
                    String[] setting = server.split("\\s+", 4);
                    // A spec needs at least a host and a mode. The split limit of 4 keeps any
                    // further text in the fourth element, so a lock path placed after an optimize
                    // token may contain spaces.
                    if (setting.length < 2) {
                        continue;
                    }
                    String host = setting[0];
                    String value = setting[1];
                    // The first spec whose host equals the local host name or textual IP address
                    // wins, and later specs are not examined.
                    if (ia.getHostName().equals(host) || ia.getHostAddress().equals(host)) {
                        conf = new FullTextSearchFailOverConfig();
                        conf.server = host;
                        conf.mode = DEFAULT_FAILOVER_MODE;
                        // valueOf is case-sensitive; an unknown mode leaves OFF in place, but the
                        // optimize token and lock path that follow are still applied.
                        try {
                            conf.mode = FailOverMode.valueOf(value);
                        } catch (IllegalArgumentException e) {
                            log.warn(String
                                .format(
                                    "Invalid fail-over mode \"%s\" for server %s, use one of %s/%s/%s. FailOver setting on server %s was ignored.",
                                    value, host, FailOverMode.PRIMARY, FailOverMode.SECONDARY,
                                    FailOverMode.OFF, host));
                        }
                        conf.optimizeEnabled = DEFAULT_OPTIMIZE_ENABLED;
                        String lockFile = null;
                        if (setting.length > 2) {
                            // matches() needs the whole token to match, so only exactly "optimize"
                            // or "no-optimize" count. Any other third token is taken as the lock
                            // path, and a fourth token is then dropped.
                            if (setting[2].matches("^optimize|no-optimize$")) {
                                if (setting[2].equals("no-optimize")) {
                                    conf.optimizeEnabled = false;
                                }
                                if (setting.length > 3) {
                                    lockFile = setting[3];
                                }
                            } else {
                                lockFile = setting[2];
                            }
                        }

                        if (lockFile != null) {
                            try {
                                File f = new File(lockFile);
                                File dir = f.getParentFile();
                                String name = f.getName();
                                // For a bare name such as "fts.lock", getParentFile returns null
                                // and that null is passed as the directory.
                                conf.lock = new FileLock(dir, name, null);
                            } catch (IOException e) {
                                log.info(
                                    String
                                        .format("I/O error when create external lock \"%s\", ignore lock.",
                                            lockFile), e);
                            }
                        }
                        return conf;
                    }
                }
                log.info(String.format(
                    "FailOver settings not found for this server %s/%s, use OFF mode.",
                    ia.getHostName(), ia.getHostAddress()));
                conf = getDefaultFailOverConfig();
            } catch (Exception e) {
                log.info(
                    "Cannot read default.xml for " + CONFIG_QUEUE_LISTENER_FAIL_OVER
                            + ", use OFF mode.", e);
                // Any other exception while reading or parsing replaces whatever was built so far
                // with OFF.
                conf = getDefaultFailOverConfig();
            }
        }
        return conf;
    }

    /**
     * OFF fallback: server reported as "localhost", optimizing off, no lock.
     */
    private static FullTextSearchFailOverConfig getDefaultFailOverConfig() {
        FullTextSearchFailOverConfig config = new FullTextSearchFailOverConfig();
        config.server = "localhost";
        config.mode = FailOverMode.OFF;
        config.optimizeEnabled = false;
        return config;
    }

    private static FullTextSearchFailOverConfig getGlobalFailOverConfig() {
        FullTextSearchFailOverConfig config = new FullTextSearchFailOverConfig();
        config.server = "localhost";
        config.mode = FailOverMode.PRIMARY;
        config.optimizeEnabled = true;
        return config;
    }

    /**
     * このサーバーの名前を取得する
     * 
     * @return 設定されたサーバー名、設定がなければ"localhost"
     */
    public static String getServer() {
        return getFailOverConfig().server;
    }

    /**
     * 最適化が有効かどうか
     */
    public static boolean isOptimizeEnabled() {
        // Both PRIMARY mode and the flag are needed, so "host-b SECONDARY optimize" still returns
        // false.
        return (getFailOverConfig().mode == FailOverMode.PRIMARY)
                && getFailOverConfig().optimizeEnabled;
    }

    /**
     * システム設定を返す
     * 
     * @return 無効ならOFFモード
     */
    public static FailOverMode getFailOverMode() {
        return getFailOverConfig().mode;
    }

    /**
     * 索引検索リスナーのために、外部ロックを提供する
     * 
     * @return 設置されていなければnull
     */
    public static FileLock getExternalLock() {
        // Null unless this host's spec named a lock path and creating the FileLock did not fail.
        return getFailOverConfig().lock;
    }
}
