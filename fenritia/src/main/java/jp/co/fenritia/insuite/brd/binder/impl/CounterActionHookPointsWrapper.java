/*
 * Bridges a SmartDatabase's counter extension points to a per-binder CounterActionHookPoints class
 * named in a binder property. prepareDataRecord parks the record in a thread-local. The first
 * beforeCounter or afterCounter call runs init, which moves that record into this instance, finds
 * the binder for the cabinet, and builds the hook through its constructor with the server API.
 * Later calls reuse the cached record, binder and hook, and both callbacks do nothing unless both
 * a hook and a record are present.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.lang.reflect.Constructor;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.hookpoints.CounterActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.CounterExtensionPoints;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CounterActionHookPointsWrapper implements CounterExtensionPoints {
  private static Log log = LogFactory.getLog(CounterActionHookPointsWrapper.class);
  private DataRecord recordCache;
  private Binder binder;
  private CounterActionHookPoints hp;
  /**
   * Per-thread handoff between prepareDataRecord and init; init removes it, so a record prepared
   * later on the same thread is not taken by this instance.
   */
  private static ThreadLocal<DataRecord> counterRecord = new ThreadLocal<DataRecord>();

  @Override
  public void prepareDataRecord(DataRecord record) {
    // Only the first record set on a thread is kept until init consumes it.
    if (counterRecord.get() == null) {
      counterRecord.set(record);
    }
  }

  private void init(long cabinetId, SmartDatabase database, long recordId) {
    // When no record was prepared, recordCache stays null, so each later callback calls init
    // again.
    if (counterRecord.get() != null) {
      recordCache = counterRecord.get();
      counterRecord.remove();
    }
    long binderId = BRD.getBinderDAO().getBinderIdFromDbId(cabinetId);
    try {
      binder = BRD.getBinderFactory().loadBinder(binderId);
    } catch (BinderException e) {
      log.error("Failed to load binder." + binderId, e);
    }
    // binder stays null if loading failed, and then no hook is created.
    if (binder != null) {
      String className = binder.getProperty(
          CounterActionHookPoints.class.getName());
      if (className != null) {
        @SuppressWarnings("unchecked")
        Constructor<CounterActionHookPoints> constructor
        = ServerService.getCounterHookPointsConstructor(binder, className);
        if (constructor != null) {
          try {
            SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
            // The hook constructor is invoked with the SmartdbAPI as its single argument; any
            // failure is logged and leaves hp null.
            hp = constructor.newInstance(api);
          } catch (Exception e) {
            log.error(null, e);
          }
        }
      }
    }
  }

  @Override
  public boolean beforeCounter(SmartDatabase database, long recordId, int itemId, String value) {
    // init runs lazily on the first callback that finds no cached record.
    if (recordCache == null) {
      init(database.getCabinet().getId(), database, recordId);
    }
    if (hp != null && recordCache != null) {
      try {
        APIDocument doc = new ServerAPIDocument(hp.getApi()
            .getDocumentManager(), binder.getId(), recordCache);
        ReturnType ret = hp.beforeCounter(doc, itemId, value);
        // Only ESCAPE yields true; any other return value, a missing hook, a missing record or a
        // BinderException yields false.
        if (ret != ReturnType.ESCAPE) {
          return false;
        } else {
          return true;
        }
      } catch (BinderException e) {
        log.error("Failed to run counter hook.", e);
        return false;
      }
    }
    return false;
  }

  @Override
  public void afterCounter(SmartDatabase database, long recordId, int itemId, String value) {
    if (recordCache == null) {
      init(database.getCabinet().getId(), database, recordId);
    }
    if (hp != null && recordCache != null) {
      try {
        // Same document construction as beforeCounter; a BinderException is logged and the
        // callback returns normally.
        APIDocument doc = new ServerAPIDocument(hp.getApi()
            .getDocumentManager(), binder.getId(), recordCache);
        hp.afterCounter(doc, itemId, value);
      } catch (BinderException e) {
        log.error("Failed to run counter hook.", e);
      }
    }
  }

}
