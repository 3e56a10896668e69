/*
 * Builds a DocumentListParamsFilter when init is called, initializes it with a ServletFilterConfig
 * wrapping the application's servlet context, and registers it through AddOnFilter; terminate does
 * nothing.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist;

import javax.servlet.Filter;
import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.smartdb.documentlist.filter.DocumentListParamsFilter;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.filters.AddOnFilter;
import jp.co.fenritia.insuite.system.filters.ServletFilterConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentList {
	
	private static Log log = LogFactory.getLog(DocumentList.class);

	public DocumentList() {
    }
    
    public void init() throws Exception {
    	Filter filter = new DocumentListParamsFilter();
				
		ServletContext context = Application.getHibikiApplication().getServletContext();
		ServletFilterConfig fc = new ServletFilterConfig(context);
		// init runs before registFilter, so the filter already holds its config when it is
		// registered.
		filter.init(fc);
		
		AddOnFilter.registFilter(filter);
    }
    
    public void terminate() {
    }
}
