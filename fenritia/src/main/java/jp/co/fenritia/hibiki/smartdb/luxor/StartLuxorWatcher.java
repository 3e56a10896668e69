/*
 * Web-application listener that, outside stand-alone mode and only when the full-text search
 * service is the Luxor one, tells that LuxorService at startup that Tomcat has started.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.WebApplicationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Webアプリケーション起動時にLuxorWatcherへTomcatの起動を通知する
 * 
 */
public class StartLuxorWatcher implements WebApplicationListener {
	private static Log log = LogFactory.getLog(StartLuxorWatcher.class);
	
	public void webApplicationInitialized(ServletContext context) {
		if (!Application.getHibikiApplication().isStandAlone()) {
			// The cast below is guarded by this check, so other service types are never cast.
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				((LuxorService)FullTextSearchExecutor.getInstance().getService()).tomcatHasStarted();
				log.info("Notify LuxorWatcher background thread to build luxor full text search index.");
			}
		}
	}
	
	/**
	 * Nothing happens on shutdown.
	 */
	public void webApplicationDestroyed(ServletContext context) {
		// do nothing
	}
}
