/*
 * Creates, loads, saves and deletes cabinets through SmartCabinetImpl, all bound to one manager.
 * Each load, save and delete exists in two forms: one runs on a session the caller supplies, and
 * one opens its own session from the application. The save and delete forms that open their own
 * session wrap the work in a transaction that commits on success, rolls back on failure and always
 * closes the session. Whether the sequential-number table exists is checked once per class load
 * and shared by every instance.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.impl.seq.SequentialRecordNumber;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmartCabinetFactoryImpl implements SmartCabinetFactory {

	private static Log log = LogFactory.getLog(SmartCabinetFactoryImpl.class);

	/** 採番用テーブルを使用するかどうか */
	private static boolean hasSequentialNumberTableFlag = false;

	private final SmartCabinetManagerImpl manager;

    // データベースに採番用テーブルが存在するかを、クラスロード時に一度だけチェックする。
	static {
		try {
		    // Any failure of the check, including a runtime error, leaves the flag false, so class
		    // initialization itself never fails here.
		    hasSequentialNumberTableFlag = SequentialRecordNumber.checkSequentialNumberTable();
		} catch (Exception e) {
			hasSequentialNumberTableFlag = false;
		}
	}


	/**
	 * ファクトリークラスのコンストラクター
	 */
	SmartCabinetFactoryImpl(SmartCabinetManagerImpl man) {
	    manager = man;
	}


	/**
	 * 採番用テーブルを使用するかどうか返す
	 * @return 採番用テーブルを使用する場合は<code>true</code>、そうでない場合は<code>false</code>。
	 */
	protected boolean hasSequentialNumberTable() {
		return(hasSequentialNumberTableFlag);
	}


	@Override
	public SmartCabinet createInstance() {
	    if (log.isTraceEnabled()) {
            log.trace("create new SmartCabinet instance");
	    }
		return(new SmartCabinetImpl(manager));
	}

	//-------------- loadCabinet
	@Override
	public SmartCabinet loadCabinet(long cabinetId) throws Exception {
	    return(loadCabinet(null, cabinetId));
	}

	@Override
	public SmartCabinet loadCabinet(DatabaseSession _db, long cabinetId) throws Exception {
	    SmartCabinetImpl cabinet = (SmartCabinetImpl)createInstance();
	    DatabaseSession db = _db;
	    boolean localDbSession = false;

	    try {
		    // A session is opened here only when the caller passes none. Only that session is
		    // closed in finally, and a caller's session stays open.
		    if (db == null) {
		    	db = Application.getHibikiApplication().getDatabaseSession();
		    	localDbSession = true;
		    }
			try {
			    cabinet.load(db, cabinetId);
			} catch (Exception e) {
			    if (log.isTraceEnabled()) {
			        log.trace("Failed to load cabinet: cabinetId=" + cabinetId);
			    }
			    // Load failures are swallowed and logged only at trace level, so callers get null
			    // and must check for it.
			    cabinet = null;
			}
			return(cabinet);

		} finally {
			if (localDbSession && db != null) {
				db.close();
			}
		}
	}


	//-------------- saveCabinet
	@Override
	public long saveCabinet(DatabaseSession db, SmartCabinet _cabinet, Account updAccount) throws Exception {
	    // The cabinet must be a SmartCabinetImpl, or the cast throws ClassCastException.
	    SmartCabinetImpl cabinet = (SmartCabinetImpl)_cabinet;

	    cabinet.save(db, updAccount);

	    // The id is read after save has run.
	    return(cabinet.getId());
	}

	@Override
	public long saveCabinet(SmartCabinet cabinet, Account updAccount) throws Exception {
		DatabaseSession db = null;
		try {
    		db = Application.getHibikiApplication().getDatabaseSession();
    		db.beginTransaction();
    		long ret = saveCabinet(db, cabinet, updAccount);
    		db.commit();
    		return(ret);
		} catch (Exception e) {
		    if (db != null) {
		        // The rollback runs before the exception is rethrown unchanged. The session is
		        // closed in finally either way.
		        db.rollback();
		    }
		    throw e;
		} finally {
		    if (db != null) {
		        db.close();
		    }
		}
	}


	//-------------- deleteCabinet
	@Override
	public void deleteCabinet(SmartCabinet cabinet, Account updAccount) throws SmartCabinetException {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
            db.beginTransaction();
			deleteCabinet(db, cabinet, updAccount);
			db.commit();
		} catch (Exception e) {
		    if (db != null) {
		        db.rollback();
		    }
		    // Exceptions are translated in order: a SmartCabinetException is rethrown as is, an
		    // SQLException is wrapped, a runtime exception passes through, and any other checked
		    // exception is wrapped in RuntimeException.
		    if (e instanceof SmartCabinetException) {
		        throw (SmartCabinetException)e;
		    }
		    if (e instanceof SQLException) {
		        throw new SmartCabinetException((SQLException)e);
		    }
		    if (e instanceof RuntimeException) {
		        throw (RuntimeException)e;
		    }
		    throw new RuntimeException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	@Override
	public void deleteCabinet(DatabaseSession db, SmartCabinet _cabinet, Account updAccount) throws SmartCabinetException {
		try {
		    SmartCabinetImpl cabinet = (SmartCabinetImpl)_cabinet;
		    // A null cabinet is a no-op, and the outer overload then commits an empty transaction.
		    if (cabinet != null) {
		        cabinet.delete(db, updAccount);
		    }
		} catch (SQLException e) {
		    throw new SmartCabinetException(e);
		}
	}
}
