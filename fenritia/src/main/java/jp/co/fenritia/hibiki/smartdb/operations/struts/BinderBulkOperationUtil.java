package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class BinderBulkOperationUtil
{

  /**
   * Read data records from DB using the given view.
   * @param idList List of id of a data record
   * @param cabinet Smart Cabinet
   * @param viewId id of the table view
   * @return List of DataRecord
   * @throws Exception
   */
  public static List<DataRecord> loadDataRecordList(Collection<Long> idList, SmartCabinet cabinet, int viewId) throws Exception
  {
    return bulkLoadDataRecordList(idList, cabinet, viewId);
  }

  /**
   * Read data records from DB.
   * @param idList List of id of a data record
   * @param cabinet Smart Cabinet
   * @param delFlag existence of the deleted data
   * @return Data record
   * @throws Exception
   */
  public static List<DataRecord> loadDataRecordList(Collection<Long> idList, SmartCabinet cabinet, boolean delFlag) throws Exception
  {
    Account viewer = SessionValidator.getRequestAccount();

    DatabaseSession db = null;
    try
    {
      // Opened for the whole loop and always closed in finally.
      db = Application.getHibikiApplication().getDatabaseSession();

      List<DataRecord> docList = new ArrayList<DataRecord>(idList.size());
      SmartDatabase database = cabinet.getDatabase();

      for (long recordId : idList)
      {
        DataRecord rec;
        if (database instanceof SmartDatabaseImpl)
        {
          if (delFlag)
          {
            rec = ((SmartDatabaseImpl) database).getDeletedRecord(recordId, viewer);
          }
          else
          {
            rec = ((SmartDatabaseImpl) database).getLazyLoadingRecord(recordId, null, false);
          }
        }
        else
        {
          rec = database.get(db, recordId, viewer, null);
        }
        // Missing records and ids not above 0 are skipped, so the result can be shorter than
        // idList; input order is kept.
        if (rec != null && rec.getRecordId() > 0)
        {
          docList.add(rec);
        }
      }

      return docList;
    } finally
    {
      if (db != null)
      {
        db.close();
      }
    }
  }

  /**
   * Read data records from DB.
   * @param idList List of id of a data record
   * @param cabinet SmartCabinet
   * @return List of DataRecord
   * @throws Exception
   */
  public static List<DataRecord> bulkLoadDataRecordList(Collection<Long> idList, SmartCabinet cabinet, int viewId) throws Exception
  {
    TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
    // The cast requires the factory to return a TableViewImpl.
    TableViewImpl tableView = (TableViewImpl) tvf.load(cabinet, viewId);
    if (tableView != null)
    {
      SmartDatabaseImpl sdbImpl = (SmartDatabaseImpl) cabinet.getDatabase();
      List<DataRecord> records = new ArrayList<DataRecord>();
      for (long recordId : idList)
      {
        records.add(new DataRecordImpl(sdbImpl, recordId));
      }

      DatabaseSession db = null;
      try
      {
        db = Application.getHibikiApplication().getDatabaseSession();

        DataRecordSetImpl recSet = new DataRecordSetImpl();
        recSet.preloadData(tableView, null, records, SessionValidator.getRequestAccount(), db);
        return records;
      } finally
      {
        if (db != null)
        {
          db.close();
        }
      }
    }
    return loadDataRecordList(idList, cabinet, false);
  }

  /**
   * Stores a localized locked message naming the locking account and lock date, and echoes the
   * carrier parameter back.
   */
  public static void setBinderLockErrorInfoToRequest(PickupBinder binderLock, HttpServletRequest request)
  {
    HibikiMessageTool msgTool = new HibikiMessageTool(SessionValidator.getRequestLocale());
    String errorMsg = msgTool.get("Binder.message.locked", "BRD", new Object[]
    { binderLock.getAccount().getName(), binderLock.getDate() });
    request.setAttribute("errorMsg", errorMsg);
    request.setAttribute("carrier", request.getParameter("carrier"));
    
  }
}
