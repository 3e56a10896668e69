/*
 * Looks up lists of App records for an account and attaches each one's definition before returning
 * them. Every public method follows one path: build a query runner (a timing DAProfQueryRunner
 * when a DAProf was given, a plain DatabaseSessionQueryRunner otherwise), ask a new AppDAO for
 * rows scoped to the account's id and a set of related account ids, then fill in definitions
 * through getAppDefinition. The only shared state is the optional profiler fixed at construction.
 */
package jp.co.fenritia.hibiki.imp.app;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.dao.AppDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * App を検索する処理を扱うクラス。
 */
public class AppSearcher {

	private static final Log log = LogFactory.getLog(AppSearcher.class);

    /**
     * Optional profiler; null turns off all timing, both per query and around definition loading.
     */
    private final DAProf prof;

    /**
     * AppSearcher のコンストラクタ。
     */
    public AppSearcher(DAProf prof) {
        this.prof = prof;
    }

    public List<? extends App> getMyAppList(Account account) throws SQLException,
	    Exception {

		List<? extends App> result = Collections.emptyList();
		AppDAO dao = new AppDAO();
		try {
		    // Built on each call, so that when profiling is on each SQL statement is timed as a
		    // child of prof.
		    DatabaseSessionQueryRunner q = prof != null ? new DAProfQueryRunner(
			    prof) : new DatabaseSessionQueryRunner();
		    // The scope ids come from getSuperiorIds, so the account's own id is always in the set
		    // along with its superordinates.
		    result = dao.getMyAppList(q, getSuperiorIds(account),
			    account.getId());
		    // Changes the App objects in place; the list returned is the same one the DAO
		    // returned.
		    getAppDefinition(result);
		    return result;
		} catch (SQLException e) {
		    throw e;
		}

    }

    public List<? extends App> getRecentUsedAppList(Account account)
	    throws SQLException, Exception {
		List<? extends App> result = Collections.emptyList();
		AppDAO dao = new AppDAO();
		try {
		    DatabaseSessionQueryRunner q = prof != null ? new DAProfQueryRunner(
			    prof) : new DatabaseSessionQueryRunner();
		    result = dao.getRecentUsedAppList(q, getSuperiorIds(account),
			    account.getId());
		    getAppDefinition(result);
		    return result;
		} catch (SQLException e) {
		    throw e;
		}
    }

    public List<? extends App> getAppListByCategory(Account account,
	    String categoryId) throws Exception {
		List<? extends App> result = Collections.emptyList();
		AppDAO dao = new AppDAO();
	    DatabaseSessionQueryRunner q = prof != null ? new DAProfQueryRunner(
		    prof) : new DatabaseSessionQueryRunner();
		// Filters by categoryId and passes REG_DATE with false; the popular and latest lists reuse
		// this DAO call with a null category and other strings and flag.
		result = dao.getAppListByCategory(q, getSuperiorIds(account), account
			.getId(), categoryId, "REG_DATE", false);
		getAppDefinition(result);
		return result;
    }

    public List<? extends App> getPopularAppList(Account account) throws SQLException,
	    Exception {

		List<? extends App> result = Collections.emptyList();
		AppDAO dao = new AppDAO();
		try {
		    DatabaseSessionQueryRunner q = prof != null ? new DAProfQueryRunner(
			    prof) : new DatabaseSessionQueryRunner();
		    result = dao.getAppListByCategory(q, getSuperiorIds(account), account
			    .getId(), null, "MYLIST_COUNT", true);
		    getAppDefinition(result);
		    return result;
		} catch (SQLException e) {
		    throw e;
		}

    }

    public List<? extends App> getLatestAppList(Account account) throws SQLException,
	    Exception {

		List<? extends App> result = Collections.emptyList();
		AppDAO dao = new AppDAO();
		try {
		    DatabaseSessionQueryRunner q = prof != null ? new DAProfQueryRunner(
			    prof) : new DatabaseSessionQueryRunner();
		    result = dao.getAppListByCategory(q, getSuperiorIds(account), account
			    .getId(), null, "LAST_MTIME", true);
		    getAppDefinition(result);
		    return result;
		} catch (SQLException e) {
		    throw e;
		}

    }

    public List<? extends App> getEditableAppList(Account account) throws SQLException,
	    Exception {

		List<? extends App> result = Collections.emptyList();
		AppDAO dao = new AppDAO();
		AppAuthorityChecker checker = IMP.getInstance().getAppManager().createAppAuthorityChecker(account);
		Set<Integer> ids ;
		// Administrators pass null in place of the id set, so no account scope is sent from here;
		// everyone else is scoped the same way as the other lists.
		if(checker.isSmartDBAdministrator(account)){
			ids = null;
		} else {
			ids = getSuperiorIds(account);
		}
		try {
	        DatabaseSessionQueryRunner q = prof != null ? new DAProfQueryRunner(prof) : new DatabaseSessionQueryRunner();
	        result = dao.getEditableAppList(q, ids, account.getId());
            getAppDefinition(result);
	        return result;
		} catch (SQLException e) {
		    throw e;
		}

    }

    /**
     * Loads each app's definition through a new AppManagerImpl, passing null as the second
     * argument. Any exception stops the loop and is only logged, so apps after the failing one
     * keep no definition and the caller still gets the list: a failure on the second of five apps
     * leaves apps three to five untouched. When profiling, the whole loop is timed as one child
     * entry whose name includes the list size.
     */
    private List<? extends App> getAppDefinition(List<? extends App> apps) throws SQLException {
        DAProf p = null;
        if (this.prof != null) {
            p = this.prof.child(
                    "getAppDefinition for " + apps.size() + " apps");
            p.start();
        }
        AppManager manager = new AppManagerImpl();
        try {
            for (App app : apps) {
                app.setAppDefinition(manager.loadDefinition(app.getId(),
                        null));
            }
        } catch (Exception e) {
            log.error("failed to get App definition.", e);
        } finally {
            // Runs even after a failure, so the profiler entry started above is always closed.
            if (p != null)
                p.finish();
        }
        return apps;
    }
    
    /**
     * Takes the ids of superordinate accounts from getSuperordinateAccountList(0) and adds the
     * account's own id; because this is a set, the own id appears once even if it was already
     * there.
     */
    private static Set<Integer> getSuperiorIds(Account account)
            throws Exception {
        Set<Integer> result = account.getSuperordinateAccountList(0).getIdSet();
        result.add(account.getId());
        return result;
    }

}
