/*
 * Rebuilds the local account tables and the alice cache from the account source, and runs either
 * as a Quartz job through execute or as a standalone program through main. Both entry points go
 * through sync. execute passes false, so a run is skipped when the remote last-modified value
 * equals the stored one; main forces a full rebuild. sync holds a lock named by the class name
 * while it builds accounts, builds the alice cache from them, swaps tables with expose, and, when
 * not forced, records the remote value. When execute learns that tables changed, it signals cache
 * expiration.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;

import jp.co.fenritia.insuite.common.account.SyncAccounts;
import jp.co.fenritia.insuite.common.account.cache.AccountLastModifiedDAO;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.client.InsuiteApiUtil;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

public class SynchronizeAccountJob implements SyncAccounts, Job {

    private static final Log log = LogFactory
            .getLog(SynchronizeAccountJob.class);

    private static final String ID = SynchronizeAccountJob.class
            .getSimpleName();

    /**
     * Every call to sync looks up the lock manager with this same key, so overlapping runs in one
     * application contend for one lock.
     */
    private static final String LOCK_SYNC_ACCOUNT_TABLES = SynchronizeAccountJob.class
            .getName();

    public static void main(String[] args) {

        long t1 = System.currentTimeMillis();
        try {
            // Initialization runs first; any failure prints the trace and exits with status -1
            // before a sync is attempted.
            Application.init1();
            log.info(String.format("framework1 started took %d ms",
                    System.currentTimeMillis() - t1));

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

        t1 = System.currentTimeMillis();

        log.info(String.format("Program %s started", ID));
        SynchronizeAccountJob me = new SynchronizeAccountJob();
        boolean forceSync = false;
        // The value is overwritten to true, so the command-line run always skips the last-modified
        // comparison and never writes the stored last-modified value.
        forceSync = true;
        try {
            // The boolean result is ignored here, and unlike execute no cache expiration is
            // signalled after a rebuild.
            me.sync(forceSync);
        } catch (SQLException e) {
            log.error("Failed to synchronize accounts " + ID, e);
            System.exit(-1);
        } catch (InterruptedException e) {
            log.error("Failed to synchronize accounts " + ID, e);
            System.exit(-1);
        }
        log.info(String.format("Program %s ended took %d ms", ID, System
                .currentTimeMillis()
                - t1));

        // Status 0 is also returned when sync did nothing because alice is off or another run held
        // the lock.
        System.exit(0);
    }

    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        long t1 = System.currentTimeMillis();
        Trigger trigger = ctx.getTrigger();
        try {
            log.info(String.format("Job %s started", trigger.getJobKey()));
            // Unforced, so the run is skipped unless the remote and stored last-modified values
            // differ.
            boolean modified = this.sync(false);

            // touch trigger file so the account cache expires
            if (modified) {
                try {
                    // Reached only when sync reports a rebuild; an IOException here fails the job
                    // even though the new tables are already exposed.
                    CacheExpirationCheckerImpl.getInstance().notifyExpiration();
                } catch (IOException e) {
                    log
                            .error(
                                    "Failed to touch trigger file, AccountCache may be out of date",
                                    e);
                    throw new JobExecutionException(e);
                }
            }

            log.info(String.format("Job %s ended took %d ms", trigger
                    .getJobKey(), System.currentTimeMillis() - t1));
        } catch (SQLException e) {
            log.error(String.format("Failed to execute job %s", trigger
                    .getJobKey()), e);
            // Both checked failures are wrapped so Quartz records the job as failed; runtime
            // exceptions from sync propagate unwrapped.
            throw new JobExecutionException(e);
        } catch (InterruptedException e) {
            log.error(String.format("Failed to execute job %s", trigger
                    .getJobKey()), e);
            throw new JobExecutionException(e);
        }
    }

    /* (非 Javadoc)
     * @see
     * jp.co.fenritia.insuite.common.account.SyncAccounts#sync(boolean)
     */
    public boolean sync(boolean forceSync) throws SQLException,
            InterruptedException {

        // Checked before any remote call or locking; false tells callers nothing changed.
        if (!isAliceEnabled()) {
            log
                    .info("alice is off, synchronize accounts ignored.");
            return false;
        }

        String iseValue = null;
        if (!forceSync) {
            // get iSet last-modified
            iseValue = InsuiteApiUtil.getInsuiteAccountLastModified();
            // A null remote value aborts an unforced run; in a forced run iseValue stays null and
            // is never read.
            if (iseValue == null) {
                log
                        .error("getInsuiteAccountLastModified() returns null, synchronize accounts ignored");
                return false;
            }
        }

        HibikiApplication app = Application.getHibikiApplication();
        ReadWriteLock lock = app.getLockManager().getLock(
                LOCK_SYNC_ACCOUNT_TABLES);
        lock.writeLock(); // lock scope (write) : myself
        boolean lockedByMe = false;
        try {

            // tryLock does not wait: if another run holds the lock, sync returns false at once,
            // and lockedByMe stays false so the finally block does not release a lock this call
            // never got.
            lockedByMe = lock.tryLock();
            if (!lockedByMe) {
                log
                        .warn("Synchronize accounts is under going, skip.");
                return false;
            }

            // check last-modified schema
            AccountLastModifiedDAO.checkSchema();

            // get Hibiki last-modified
            if (!forceSync) {

                // check schema first
                if (app.isStandAlone() && Boolean.valueOf(System.getProperty(
                        "hibiki.system.database.check-schema-on-startup", "true"))) {
                    // The schema was already checked just above; this second check runs only for
                    // unforced standalone runs whose property is absent or equals "true" ignoring
                    // case, since Boolean.valueOf gives false for any other text.
                    AccountLastModifiedDAO.checkSchema();
                }

                // get last modified
                String hbkValue = AccountLastModifiedDAO.getHibikiAccountLastModified();
                // StringUtils.equals is null-safe; iseValue is non-null here, so a null stored
                // value counts as different. Example: remote "B" and stored "A" lead on to a
                // rebuild, while "A" and "A" skip it.
                if (StringUtils.equals(iseValue, hbkValue)) {
                    log
                            .info("Account tables are already synchronized");
                    return false;
                }
            }

            // synchronization begin
            log
                    .info("Synchronize accounts starting...");

            // synchronize account tables
            AccountTables at = new AccountTables();

            // check schemas first
            at.checkSchema(forceSync);

            // do lock (strong)
            lock.update();

            // build up accounts
            Collection<TinyAcct> accts = at.synchronizeAccount(lock);

            // build up alice cache
            at.synchronizeAlice(lock, accts);

            // switch tables (current <-> update)
            at.expose();

            // update hibiki last modified with iSet modified (forceSync = false)
            if (!forceSync) {
                // Written only after expose succeeds, so an exception in any earlier step leaves
                // the old stored value and the next unforced run compares and rebuilds again.
                AccountLastModifiedDAO.updateHibikiAccountLastModified(
                        iseValue);
                log
                        .info("HibikiAccountLastModified updated");
            }

            // synchronization done
            return true; // updated

        } finally {
            // Runs on every exit after a successful tryLock, including the already-synchronized
            // return and exceptions from the build steps.
            if (lockedByMe) {
                lock.unlock();
                log
                        .info("Synchronize accounts finished.");
            }
        }

    }

    private boolean isAliceEnabled() {
        HibikiApplication hibikiApp = Application.getHibikiApplication();
        // Standalone installs read the system default setting, which is true when absent;
        // otherwise the application is cast to HibikiApplicationImpl and its account manager
        // decides.
        if (hibikiApp.isStandAlone()) {
            Configuration conf = hibikiApp.getSystemDefault();
            return conf.defaultBoolean("system.account.enable-alice", true);
        } else {
            InsuiteAccountManager iam = ((HibikiApplicationImpl) hibikiApp)
                    .findInsuiteAccountManager();
            return iam.isAliceEnabled();
        }
    }
}
