/*
 * Provides static entry points that create, save, load and search saved search criteria. Each
 * criteria type names a class that is built by reflection, and that instance supplies the DAO
 * doing the SQL work. Each operation comes in two forms: one runs on a session the caller passes
 * in, and one opens its own session, delegates to the first and closes the session. Exceptions are
 * logged and swallowed, so callers see null or an empty list instead of an error.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteria;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchCriteriaDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MySearchCriteriaManager {

    private static final Log log = LogFactory.getLog(MySearchCriteriaManager.class);

    /**
     * Builds the class named by the type through its public no-arg constructor; a missing class, a
     * missing constructor or a failed cast is logged and yields null.
     */
    public static MySearchCriteria create(MySearchCriteria.MySearchCriteriaType type) {
        MySearchCriteria resutl = null;
        try {
            resutl = (MySearchCriteria) Class.forName(type.getClassName()).getConstructor().newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return resutl;
    }

    /**
     * The DAO of the first element saves the whole list, so every element is expected to share one
     * type. A null or empty list does nothing. SQL errors are logged only, and the caller's
     * session is left open for the caller to close.
     */
    public static void save(DatabaseSession db, List<MySearchCriteria> data, Account account) {
        if (data != null && data.size() > 0) {
            MySearchCriteriaDAO dao = data.get(0).getDAO();
            try {
                DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
                dao.save(q, data, account);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Opens its own session and closes it in the finally block, even when saving fails.
     */
    public static void save(List<MySearchCriteria> data, Account account) {
        if (data != null && data.size() > 0) {
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                save(db, data, account);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    public static void delete(long criteriaId) {

    }

    /**
     * The DAO comes from a throwaway instance of the type, and that lookup sits outside the try,
     * so a failure there reaches the caller. A failure inside the query returns null.
     */
    public static MySearchCriteria load(DatabaseSession db, MySearchCriteria.MySearchCriteriaType type,
                                        long criteriaId,
                                        boolean withCriteriaParams) {
        MySearchCriteriaDAO dao = create(type).getDAO();
        MySearchCriteria criteria = null;
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            criteria = dao.load(q, type, criteriaId, withCriteriaParams);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return criteria;
    }

    /**
     * Runs on a session it opens itself and closes afterwards; returns null when loading fails.
     */
    public static MySearchCriteria load(MySearchCriteria.MySearchCriteriaType type,
                                        long criteriaId,
                                        boolean withCriteriaParams) {
        DatabaseSession db = null;
        MySearchCriteria criteria = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            criteria = load(db, type, criteriaId, withCriteriaParams);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return criteria;
    }

    /**
     * Returns null only if an exception escapes the inner find, for example while getting the
     * session. A failed query instead yields the empty list that the inner find returns.
     */
    public static List<MySearchCriteria> find(long binderId, int ownerId,
                                              MySearchCriteria.MySearchCriteriaType type,
                                              boolean checkAvaliable, boolean withCriteriaParams) {
        DatabaseSession db = null;
        List<MySearchCriteria> results = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            results = find(db, binderId, ownerId, type, checkAvaliable, withCriteriaParams);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return results;
    }

    public static List<MySearchCriteria> find(DatabaseSession db, long binderId,
                                              int ownerId,
                                              MySearchCriteria.MySearchCriteriaType type,
                                              boolean checkAvaliable,
                                              boolean withCriteriaParams) {
        // The list is created before the query, so a failed query still returns an empty, non-null
        // list.
        List<MySearchCriteria> results = new ArrayList<>();
        MySearchCriteriaDAO dao = create(type).getDAO();
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            results.addAll(dao.find(q, binderId, ownerId, type, checkAvaliable, withCriteriaParams));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return results;
    }

}
