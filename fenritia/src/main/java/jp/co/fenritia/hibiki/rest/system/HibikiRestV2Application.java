/*
 * Jersey resource configuration for the version 2 REST API; it scans both the v1 and v2 resource
 * packages, so v1 resources are served by this application as well.
 */
package jp.co.fenritia.hibiki.rest.system;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class HibikiRestV2Application extends ResourceConfig{
    private static Log logger = LogFactory.getLog(HibikiRestV2Application.class);

    public HibikiRestV2Application(){
        //jp.co.fenritia.hibiki.rest.v1/* のJAVA ResourceをScan.
        //jp.co.fenritia.hibiki.rest.v2/* のJAVA ResourceをScan.
        String[] packages = {
                "jp.co.fenritia.hibiki.rest.v1",
                "jp.co.fenritia.hibiki.rest.v2"
        };
        if(logger.isInfoEnabled()) {
            for (String p : packages) {
                logger.info("Loading V2 packages for Restful API, package is: " + p);
            }
        }

        // Registers the same features and exception mapper as HibikiRestCustomApplication, so
        // errors from either application are rendered by RestExceptionMapper.
        packages(packages)
        .register(JettisonFeature.class)
        .register(MultiPartFeature.class)
        .register(RestExceptionMapper.class);
    }
}
