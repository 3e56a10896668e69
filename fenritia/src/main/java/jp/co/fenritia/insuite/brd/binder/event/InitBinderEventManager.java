/*
 * Web application listener that creates BinderEventManager when the application starts and
 * terminates its instance when the application is destroyed.
 */
package jp.co.fenritia.insuite.brd.binder.event;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.brd.binder.BinderEventManager;
import jp.co.fenritia.insuite.system.WebApplicationListener;

/**
 * Binderのイベント処理マネージャーを初期化します。
 */
public class InitBinderEventManager implements WebApplicationListener {

	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.system.WebApplicationListener#webApplicationInitialized(javax.servlet.ServletContext)
	 */
	@Override
	public void webApplicationInitialized(ServletContext context) {
		BinderEventManager.init();
	}

	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.system.WebApplicationListener#webApplicationDestroyed(javax.servlet.ServletContext)
	 */
	@Override
	public void webApplicationDestroyed(ServletContext context) {
		// Shutdown reaches the manager through getInstance, so it relies on the instance that init
		// created at startup.
		BinderEventManager.getInstance().terminate();
	}

}
