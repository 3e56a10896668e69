/*
 * Static helpers that create, save and load search settings. Each operation has a form that uses a
 * caller's session and a form that opens and closes its own session. Exceptions are logged and
 * never rethrown.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.impl;

import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchSettings;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MySearchSettingsManager {

    private static final Log log = LogFactory.getLog(MySearchSettingsManager.class);

    /**
     * Instantiates the class named by the type through its no-arg constructor and returns null on
     * any failure.
     */
    public static MySearchSettings create(MySearchSettings.MySearchSettingsType type) {
        MySearchSettings resutl = null;
        try {
            resutl = (MySearchSettings) Class.forName(type.getClassName()).getConstructor().newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return resutl;
    }

    /**
     * The settings object supplies its own DAO, which picks insert or update itself.
     */
    public static void save(DatabaseSession db, MySearchSettings setting, Account account) {
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            setting.getDAO().save(q, setting, account);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The session opened here is closed in finally, whatever the outcome.
     */
    public static void save(MySearchSettings setting, Account account) {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            save(db, setting, account);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns null both when no row matches and when loading fails, so the two cases cannot be
     * told apart here.
     */
    public static MySearchSettings load(DatabaseSession db, long binderId,
                                        int ownerId,
                                        MySearchSettings.MySearchSettingsType type) {
        MySearchSettings result = null;
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            result = create(type).getDAO().load(q, binderId, ownerId, type);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    public static MySearchSettings load(long binderId, int ownerId, MySearchSettings.MySearchSettingsType type) {
        MySearchSettings result = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            result = load(db, binderId, ownerId, type);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }
}
