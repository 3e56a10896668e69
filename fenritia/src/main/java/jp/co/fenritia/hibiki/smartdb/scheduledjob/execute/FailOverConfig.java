/*
 * Works out, once per class load, the fail-over mode of the scheduled job executor on this host,
 * and exposes that mode and the matched server name through two static getters. The first getter
 * call reads a comma-separated setting from the system defaults and matches its entries against
 * the local host name or address. It then caches the resulting instance in a static field under a
 * class lock, so later calls return the same values without reading the setting again.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.execute;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.FailOver.FailOverMode;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FailOverConfig {
    /** FailOver设置的配置键 */
    private static final String CONFIG_JOB_EXECUTOR_FAIL_OVER = "hibiki.brd.scheduledJob.job-executor.fail-over";
    
    /** 默认的FailOver模式 */
    private static final FailOverMode DEFAULT_FAILOVER_MODE = FailOverMode.OFF;
    
    /** FailOver设置内容 */
    private static FailOverConfig conf;
    
    /** fail-over服务器 */
    private String server;
    
    /** fail-over模式 */
    private FailOverMode mode;
    
    private static final Log log = LogFactory.getLog(FailOverConfig.class);
    
    /** 取得FailOver设置 */
    private static synchronized FailOverConfig getFailOverConfig() {
        // Only the first call builds the config, and every branch below assigns conf before
        // leaving, so even a fallback result is kept for all later calls.
        if (conf == null) {
            InetAddress ia = null;
            
            try {
                // 取得服务器的IP
                ia = InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                // 取不到IP则为OFF模式
                log.info("No IP address for this server could be found, use OFF mode.", ex);
                // Without a resolvable local host no entry could be matched, so the OFF default is
                // cached.
                return conf = getDefaultFailOverConfig();
            }
            
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            String servers;
            
            try {
                // 从配置文件中读取 fail-over 设置
                servers = config.getString(CONFIG_JOB_EXECUTOR_FAIL_OVER);
                
                // A missing key yields PRIMARY, whereas a present key with no entry for this host
                // yields OFF further down.
                if (servers == null) {
                    log.info("No FailOver settings, use PRIMARY mode.");
                    return conf = getGlobalFailOverConfig();
                }
                
                // fail-over设置的分解循环
                for (String server: servers.split(",")) {
                    // Blank entries, such as one left by a trailing comma, strip to null and are
                    // skipped.
                    server = StringUtils.stripToNull(server);
                    
                    if (server != null) {
                        // 分解fail-over设置项目
                        String[] setting = server.split("\\s+", 4);

                        // An entry such as "srv1 SECONDARY" gives host srv1 and mode SECONDARY;
                        // single-token entries are skipped and tokens after the second are
                        // ignored.
                        if (setting.length >= 2) {
                            String host = setting[0];
                            String value = setting[1];

                            // The host token may be this machine's host name or its textual IP
                            // address; the first matching entry wins.
                            if (ia.getHostName().equals(host) || ia.getHostAddress().equals(host)) {
                                conf = new FailOverConfig();
                                
                                conf.server = host;
                                
                                try {
                                    // valueOf needs the exact constant name, so "primary" in
                                    // lowercase falls into the OFF branch, while the server name
                                    // is still recorded.
                                    conf.mode = FailOverMode.valueOf(value);
                                } catch (IllegalArgumentException e) {
                                    // 当fail-over模式设置错误
                                	conf.mode = DEFAULT_FAILOVER_MODE;
                                	log.warn(String.format("Invalid fail-over mode \"%s\" for server %s, use one of %s/%s/%s. FailOver setting on server %s was ignored.",
                                			value, host, 
                                			FailOverMode.PRIMARY,
                                			FailOverMode.SECONDARY,
                                			FailOverMode.OFF,
                                			host));
                                }
                                
                                return conf;
                            }
                        }
                    }
                }
                
                // 没有找到fail-over设置
                log.info(String.format("FailOver settings not found for this server %s/%s, use OFF mode.", ia.getHostName(), ia.getHostAddress()));
                conf = getDefaultFailOverConfig();
            } catch (Exception e) {
                // 当取不到配置文件的设置时
                log.info("Cannot read default.xml for " + CONFIG_JOB_EXECUTOR_FAIL_OVER + ", use OFF mode.", e);
                // Any failure while reading or parsing the setting also caches OFF.
                conf = getDefaultFailOverConfig();
            }
        }
        
        return conf;
    }
    
    /** 默认FailOver设置 */
    private static FailOverConfig getDefaultFailOverConfig() {
        FailOverConfig config = new FailOverConfig();
        // Both fallbacks report "localhost" as the server; only their modes differ.
        config.server = "localhost";
        config.mode = FailOverMode.OFF;
        return config;
    }
    
    /** 全局设置 */
    private static FailOverConfig getGlobalFailOverConfig() {
        FailOverConfig config = new FailOverConfig();
        config.server = "localhost";
        config.mode = FailOverMode.PRIMARY;
        return config;
    }
    
    /**
     * Whichever getter is called first performs the host lookup and configuration read.
     */
    public static String getServer() {
        return getFailOverConfig().server;
    }    

    public static FailOverMode getFailOverMode() {
        return getFailOverConfig().mode;
    }
}
