/*
 * An extension hook for CSV export jobs that receives the form, the job bean and a lock. Its empty
 * body means a call has no effect unless it is overridden.
 */
package jp.co.fenritia.hibiki.smartdb.background.extension;

import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.struts.action.ActionForm;

public class CSVExportExecutorExtensionPoints {
	public void execute(ActionForm form, CSVExportBean job, ReadWriteLock lock) throws Exception {
    }

}
