/*
 * Stands in for the top of every binder path. A single shared instance with id 0 and type 2
 * reports a localized name and the BRD system administrators as its admins. Its configuration,
 * master data and interface accessors return null or do nothing, and copying it throws a
 * BinderException.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.master.Interface;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

/**
 * 登録すべき上位バインダがない場合に上位パスにこのルートバインダを登録します。
 *
 */
public class RootBinder extends AbstractDummyBinder implements Binder {
  protected String unsupportedMessage = "Root binder cannot be modified.";

  /**
   * Created when the class loads; the private constructor keeps other code from making further
   * instances, and ParentPath detects it with instanceof.
   */
  public static final RootBinder singleton = new RootBinder();

  private RootBinder() {
  }

  /**
   * ルートバインダのインスタンスを取得します。
   *
   * @return ルートバインダです。
   */
  public static RootBinder getInstance() {
    return singleton;
  }

  @Override
  public long getId() {
    return 0L;
  }

  @Override
  public int getType() {
    return 2;
  }

  @Override
  public String getName() {
    // The name follows the request locale; if the lookup throws, the fixed text "Root" is
    // returned.
    try {
      HibikiMessageTool msgUtil = new HibikiMessageTool(SessionValidator.getRequestLocale());
      return msgUtil.get("Binder.root.name", "BRD");
    } catch (Exception e) {
      return "Root";
    }
  }

  @Override
  public String getDescription() {
    return "Root binder";
  }

  @Override
  public AccountList getAdminList() {
    // A RoleException is logged and an empty list returned, so callers always get a list.
    try {
      return BRD.getSystemAdministrators().getAdministrators();
    } catch (RoleException e) {
      log.error("failed to get list of BRD system admins", e);
      return new AccountList();
    }
  }

  @Override
  public String getPhoneticName() {
    return "Root";
  }

  @Override
  public CopiedBinder copy(Locale locale) throws BinderException {
    throw new BinderException("Cannot make a copy of the root binder!");
  }

  @Override
  public String getClSystem() {
    return null;
  }

  /**
   * Setters for the classification system, properties and key do nothing, so values set on the
   * root are not kept.
   */
  @Override
  public void setClSystem(String clSystem) {

  }

  @Override
  public String getProperty(String name) {
    return null;
  }

  @Override
  public String getProperty(String name, String defaultValue) {
    // Returns null even when a default value is supplied.
    return null;
  }

  @Override
  public void setProperty(String name, String value) {

  }

  @Override
  public String getKey() {
    return null;
  }

  @Override
  public void setKey(String key) {

  }

  @Override
  public Master getMaster() throws SQLException {
    // Master data and interface lookups return null rather than empty results, so callers must
    // check for null.
    return null;
  }

  @Override
  public List<Interface> getInterfaces() throws SQLException {
    return null;
  }

  @Override
  public Interface getInterface(int intfId) throws SQLException, IOException {
    return null;
  }

  @Override
  public MasterView getMasterSuperView() throws SQLException {
    return null;
  }

  @Override
  public List<Interface> getImportedInterfaces() {
    return null;
  }

  @Override
  public String getFileStoreType() {
    return null;
  }

}
