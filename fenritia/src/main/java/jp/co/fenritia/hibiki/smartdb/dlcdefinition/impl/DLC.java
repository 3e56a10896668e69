package jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl;

import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to provide functions of database cache(document list cache).<br>
 * Documents into the database according to column definition. They can be retrieved here.
 */
public class DLC {

  /**
   * ログ.
   */
  private static Log log = LogFactory.getLog(DLC.class);

  /**
   * インタスタンス.
   */
  private static DLC theInstance;
  
  /**
   * Manager for document list cache.
   */
  private DLCDefinitionManager manager;
  
  /**
   * flag:whether document list cache is available.
   */
  private boolean available;

  /**
   * インタスタンス生成.
   */
  public void init() throws Exception {

    theInstance = this;

    boolean isOracle = DatabaseSessionJDBC.isOracle(Application.getHibikiApplication()
        .getDatabaseProductName());

    boolean enabled = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.brd.document-list-cache.enable", false);

    if (isOracle && enabled) {
      available = true;

      // 管理起動
      manager = new DLCDefinitionManager();
      
      if (Application.getHibikiApplication().getServletContext() != null) {
        // BRDバインダ管理配下へ下記のカテゴリを追加
        // DB設定
        SideMenuManager smm = Application.getHibikiApplication().getSideMenuManager();
        SideMenuImpl extra = new SideMenuImpl(DLC.class.getResourceAsStream("BRD-BINDER.xml"));
        SideMenuImpl brd = (SideMenuImpl)smm.getSideMenu(extra.getKey());
        for (SideMenuItemCluster c : extra.getClusterList())
          brd.addCluster(c);
        smm.loadMenu(brd);
      }
    }

  }

  /**
   * @return true:document list cache is available<br>
   *           false: document list cache is not availables
   */
  public boolean isDLCDefinitionModuleAvaliable() {
    return available;
  }

  /**
   * インタスタンス取得.
   * 
   * @return インタスタンス（未初期化の場合は null）
   */
  public static DLC getInstance() {
    if (theInstance != null) {
      return theInstance;
    }

    log.fatal("DLCDefinition module not available! ");

    return null;
  }

  /**
   * 中間テーブル定義管理.
   * 
   * @return manager
   */
  public DLCDefinitionManager getManager() {
    return manager;
  }
}
