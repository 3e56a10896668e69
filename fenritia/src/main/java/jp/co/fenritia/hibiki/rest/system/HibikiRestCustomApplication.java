/*
 * Jersey resource configuration for the custom REST endpoints. It reads a comma-separated package
 * list from the system defaults and logs each entry. It then scans those packages and registers
 * Jettison JSON support, multipart support and RestExceptionMapper.
 */
package jp.co.fenritia.hibiki.rest.system;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class HibikiRestCustomApplication extends ResourceConfig {
    private static Log logger = LogFactory.getLog(HibikiRestCustomApplication.class);
    /**
     * Scans the packages named in hibiki.rest.custom.packages, or
     * jp.co.fenritia.hibiki.rest.custom if that setting is absent.
     */
    public HibikiRestCustomApplication(){
        String[] packages = null;
        //jp.co.fenritia.hibiki.rest.custom/* のJAVA ResourceをScan.
        String packagesXml = Application.getHibikiApplication().getSystemDefault().defaultString("hibiki.rest.custom.packages", "jp.co.fenritia.hibiki.rest.custom");
        // Entries are split on commas without trimming, so "a, b" yields " b", with a leading
        // space, as the second package name.
        packages = packagesXml.split(",");
        if(logger.isInfoEnabled()) {
            for (String p : packages) {
                logger.info("Loading custom packages for Restful API, package is: " + p);
            }
        }

        packages(packages)
        .register(JettisonFeature.class)
        .register(MultiPartFeature.class)
        .register(RestExceptionMapper.class);
    }
}
