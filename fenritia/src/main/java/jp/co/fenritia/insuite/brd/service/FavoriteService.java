/*
 * Reads and changes the favourite binders of the account bound to the current request. It goes
 * through the shared PickupDAO, passing 0 as the leading argument in each call, and uses a
 * FavoriteDAO for the bulk insert. Methods that take a DatabaseSession leave its lifecycle to the
 * caller; only isExist(long) opens and closes its own. When trace logging is on, the list, update
 * and lookup methods log how long they took.
 */
package jp.co.fenritia.insuite.brd.service;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.FavoriteDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.PickupDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FavoriteService {

  private static Log log = LogFactory.getLog(FavoriteService.class);
  private FavoriteDAO favorite_dao;

  public FavoriteService() {
    favorite_dao = new FavoriteDAO();
  }

  public List<PickupBinder> findByAccount() {
    // The clock is read only when trace logging is enabled.
    long t = 0;
    if (log.isTraceEnabled()) {
      t = System.currentTimeMillis();
    }

    try {
      Account account = SessionValidator.getRequestAccount();
      // The DAO result goes through filterVisible before it is returned. Any failure is wrapped in
      // an unchecked DAOException.
      return PickupBinder.filterVisible(PickupDAO.singleton.findByAccount(0, account));
    } catch (Exception e) {
      throw new DAOException("failed to get the pickup binder list", e);
    } finally {
      if (log.isTraceEnabled()) {
        log.trace("#findByAccount() took " + String.valueOf(System.currentTimeMillis() - t) + "[ms]");
      }
    }
  }

  public void update(DatabaseSession db, BinderList list) throws SQLException {

    long t = 0;
    if (log.isTraceEnabled()) {
      t = System.currentTimeMillis();
    }

    try {
      Account account = SessionValidator.getRequestAccount();
      // Replaces the whole set: all of the account's entries are deleted, then the given list is
      // inserted, both on the caller's session.
      PickupDAO.singleton.deleteAll(new DatabaseSessionQueryRunner(db), 0, account);
      favorite_dao.insert(db, account, account, list);
    } finally {
      if (log.isTraceEnabled()) {
        log.trace("#update() took " + String.valueOf(System.currentTimeMillis() - t) + "[ms]");
      }
    }
  }

  public boolean isExist(DatabaseSession db, long binderid) {

    long t = 0;
    if (log.isTraceEnabled()) {
      t = System.currentTimeMillis();
    }

    try {
      Account account = SessionValidator.getRequestAccount();
      return PickupDAO.singleton.isExist(new DatabaseSessionQueryRunner(db), 0, account, binderid);
    } catch (SQLException e) {
      log.error(null, e);
      // The SQLException is logged and rethrown unchecked, so callers get no false result on a
      // database error.
      throw new DAOException(e);
    } finally {
      if (log.isTraceEnabled()) {
        log.trace("#isExist() took " + String.valueOf(System.currentTimeMillis() - t) + "[ms]");
      }
    }
  }

  public boolean isExist(long binderId) {
    DatabaseSession db = null;
    try {
      db = Application.getHibikiApplication().getDatabaseSession();
      return isExist(db, binderId);
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  public void insertFavoriteBinder(DatabaseSession db, Binder binder) {
    Account account = SessionValidator.getRequestAccount();
    // PickupBinderを新規作成
    PickupBinder pickup = new PickupBinder(0, binder.getId(), account.getId());
    PickupDAO.singleton.insert(db, account, pickup);
  }

  public void deleteFavoriteBinder(DatabaseSession db, Binder binder) throws SQLException {
    Account account = SessionValidator.getRequestAccount();
    // Built the same way as in insertFavoriteBinder, so the delete targets the entry created
    // there.
    PickupBinder pickup = new PickupBinder(0, binder.getId(), account.getId());
    PickupDAO.singleton.delete(new DatabaseSessionQueryRunner(db), account, pickup);
  }
}
