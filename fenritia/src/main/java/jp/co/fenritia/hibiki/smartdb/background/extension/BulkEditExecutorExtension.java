/*
 * An extension hook for bulk edit jobs that receives the form, the job bean and a lock. Its body
 * is empty, so a call has no effect unless a subclass overrides it.
 */
package jp.co.fenritia.hibiki.smartdb.background.extension;

import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.struts.action.ActionForm;

public class BulkEditExecutorExtension {

    public void execute(ActionForm form, BulkOperationBean job, ReadWriteLock lock) throws Exception {
    }

}
