/*
 * Hooks the mobile redirect filter into the application at add-on start-up: init creates a
 * MobileFilter, initialises it with a ServletFilterConfig built on the application's servlet
 * context, then hands it to AddOnFilter.registFilter, while terminate does nothing.
 */
package jp.co.fenritia.hibiki.smartdb.mobile;

import javax.servlet.Filter;
import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.smartdb.mobile.filter.MobileFilter;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.filters.AddOnFilter;
import jp.co.fenritia.insuite.system.filters.ServletFilterConfig;

/**
 * Mobile用Addon
 *
 */
public class Mobile {
	public void init() throws Exception {
		Filter filter = new MobileFilter();
		ServletContext context = Application.getHibikiApplication().getServletContext();
		ServletFilterConfig fc = new ServletFilterConfig(context);
		filter.init(fc);
		AddOnFilter.registFilter(filter);
	}
	
	public void terminate() {
		
	}
}
