/*
 * Turns a bulk-load error into display text: if an ActionErrorException can be extracted from the
 * error's exception, its localized message is used; otherwise the error's message key is looked up
 * in the CAB resources.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoadError;

import org.apache.velocity.tools.struts.ActionMessagesTool;
import org.apache.velocity.tools.struts.MessageTool;

public class BulkLoadErrorMessageFormatter {

    public String format(BulkLoadError e, MessageTool text, ActionMessagesTool errors) {
        Exception ex = e.getException();
        if (ex == null) {
            return text.get(e.getMessage(), "CAB");
        }
        ActionErrorException t = ActionErrorException.extractActionErrorException(ex);
        if (t != null) {
            return t.getLocalizedMessage();
        }
        return  text.get(e.getMessage(), "CAB");
    }
}
