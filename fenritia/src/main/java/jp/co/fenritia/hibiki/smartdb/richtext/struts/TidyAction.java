/*
 * Tidies the HTML sent in the "html" request parameter and writes the result straight back as
 * UTF-8 plain text. RichTextUtil.tidyHtml reports its problems through a StringBuilder, and those
 * problems are only logged. A RuntimeException from tidying is logged and its message is written
 * to the body instead.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.struts;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.richtext.helper.RichTextUtil;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TidyAction extends HibikiDispatchAction {
	
	private static Log log = LogFactory.getLog(TidyAction.class);
	
	public String defaultFunctionName(){
		return "tidify";
	}
	
	public ActionForward tidify(
			ActionMapping mapping, 
			ActionForm aForm, 
			HttpServletRequest request, 
			HttpServletResponse response) throws IOException {

		String html = request.getParameter("html");
		
        // the charset must be set before the writer is obtained to take effect
        response.setContentType("text/plain;charset=utf-8");
        // nosniff keeps browsers from guessing the content type, so the returned markup is not
        // rendered as HTML.
        response.setHeader("X-Content-Type-Options", "nosniff");
        Writer out = response.getWriter();
        StringBuilder errmsg = new StringBuilder();
        String tidifiedHtml = null;
        try {
			tidifiedHtml = RichTextUtil.tidyHtml(html, errmsg);
			// Reported problems do not stop the tidied output from being written below.
			if( errmsg.length() > 0 ) {
			      log.info("HTML Tidy errors " + errmsg);
			}
        	out.write(tidifiedHtml);
        } catch( RuntimeException ex ) {
        	// The failure text goes out in the same plain-text body with no distinct status, so a
        	// caller can only spot it by its "HTML Tidy errors" prefix.
        	out.write("HTML Tidy errors " + ex.getMessage());
        	log.warn("Tidy failed to cleanup HTML", ex);
        }
        out.close();
        
        // Returning null tells Struts that the response has already been written, so no forward is
        // done.
        return null;
		
	}

}
