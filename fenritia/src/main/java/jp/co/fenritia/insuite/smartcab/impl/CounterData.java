package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 番号採番項目用値格納クラス
 */
public class CounterData extends TextData {
  private static final long serialVersionUID = -5597338687979360158L;

  private static Log log = LogFactory.getLog(CounterData.class);
  
  @Override
  public int getType() {
    return COUNTER;
  }
  
  /* (非 Javadoc)
   * @see jp.co.fenritia.insuite.smartcab.impl.TextData#_save(jp.co.fenritia.insuite.system.rdb.DatabaseSession, jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl, jp.co.fenritia.insuite.smartcab.FormItem, jp.co.fenritia.insuite.common.account.Account, java.util.Date)
   */
  protected boolean _save(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account updAccount, Date updDate) throws Exception {
    CounterItem item = (CounterItem)formItem;
    ExtensionPointTool tool = new ExtensionPointTool();
    tool.init(null);
    @SuppressWarnings("unchecked")
    List<CounterExtensionPoints> pointList = tool.getInstances(CounterExtensionPoints.class);
    // For each hook, the value is cleared before beforeCounter, and lastNumber receives the previous
    // value. A false return, or an exception, restores the previous value. afterCounter runs only
    // after the save and sees the saved value. With no hooks the value is saved unchanged.
    for(CounterExtensionPoints point : pointList){
      boolean isEscape = false;
      String backup = this.value;
      
      this.clear();
      
      try {
        isEscape = point.beforeCounter(database, this.getRecordId(), item.getId(), backup);
      } catch (Exception e) {
        log.error(null, e);
      }
      
      if(!isEscape){
        this.value = backup;
      }
    }

    // Saving proceeds even when hooks failed, since their exceptions are only logged.
    boolean result = super._save(db, database, formItem, updAccount, updDate);

    for(CounterExtensionPoints point : pointList){
      try {
        point.afterCounter(database, this.getRecordId(), item.getId(), this.value);
      } catch (Exception e) {
        log.error(null, e);
      }
    }
    return result;
  }
}
