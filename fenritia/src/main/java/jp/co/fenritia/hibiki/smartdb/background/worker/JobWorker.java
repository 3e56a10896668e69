package jp.co.fenritia.hibiki.smartdb.background.worker;

import jp.co.fenritia.hibiki.smartdb.background.bean.JobBean;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * This class aims to execute one related job. Cumulative capture of information
 * and analysis; update the corresponding job data information.
 *
 */
public class JobWorker implements Runnable {

    /** Logger. */
    private static final Log log = LogFactory
            .getLog(JobWorker.class);

    /**
     * run job.
     */
    @Override
    public void run() {
    }

    /**
     * Set error message.
     * @param job job bean
     */
    protected void setErrorMsg(JobBean job) {
        HibikiMessageTool tool = new HibikiMessageTool();
        AccountManager accountMgr = Application
                .getHibikiApplication().getAccountManager();
        // If the account or message cannot be resolved, this is logged and the error message stays
        // unchanged.
        try {
            Account account = accountMgr.getAccountInstance(job.getAccountId());
            // Appends the job ID, e.g. "<localized text>(42)".
            job.setErrorMsg(tool.get("error.message.exception",
                            "HBK",
                            account.getLocale())
                    + "(" + job.getJobId() + ")");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * check terminated.
     * @return true if app stopped.
     */
    boolean isAppServiceTerminated(){
    	// A missing S2 container is taken as application shutdown; workers then skip persisting
    	// and notifying.
    	return !SingletonS2ContainerFactory.hasContainer();
    }
}
