/*
 * Holds one comment record: owner ids, an index, title, content, and who created and last updated
 * it, and when. Id and index setters take Number and narrow it, and the date setters parse a
 * String with DateUtil. The registering and updating Account objects are looked up by id only when
 * first requested, then cached.
 */
package jp.co.fenritia.hibiki.imp.parts;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

public class Comment {

  private long appId = 0;
  private long accountId = 0;
  private int index = 0;
  private String title = null;
  private String content = null;
  private int updAccountId = 0;
  private Date updDate = null;
  private int regAccountId = 0;
  private Date regDate = null;
  /**
   * Cached Account objects, filled on first call to getRegAccount or getUpdAccount from the
   * matching id field.
   */
  private Account regAccount;
  private Account updAccount;

  public Account getUpdAccount() throws Exception {
    // An id of 0 means no updater, so null is returned without any lookup; otherwise the account
    // is fetched once through the application's account manager and reused on later calls.
    if (updAccount == null && updAccountId != 0) {
      updAccount = Application.getHibikiApplication().getAccountManager()
          .getAccountInstance(updAccountId);
    }
    return updAccount;
  }

  public Account getRegAccount() throws Exception {
    if (regAccount == null && regAccountId != 0) {
      regAccount = Application.getHibikiApplication().getAccountManager()
          .getAccountInstance(regAccountId);
    }
    return regAccount;
  }

  public long getAppId() {
    return appId;
  }

  public void setAppId(long appId) {
    this.appId = appId;
  }

  /**
   * Takes any Number and narrows it with longValue, so the argument must not be null.
   */
  public void setApp_Id(Number appId) {
    this.appId = appId.longValue();
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public long getAccountId() {
    return accountId;
  }

  public void setAccountId(long accountId) {
    this.accountId = accountId;
  }

  public void setAccount_Id(Number account_Id) {
    this.accountId = account_Id.longValue();
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(Number index) {
    this.index = index.intValue();
  }

  /**
   * setIndx and setIndex both write the same index field.
   */
  public void setIndx(Number indx) {
    this.index = indx.intValue();
  }

  public int getRegAccountId() {
    return regAccountId;
  }

  public void setRegAccountId(int regAccountId) {
    this.regAccountId = regAccountId;
  }

  public void setReg_account(Number mid) {
    this.regAccountId = mid.intValue();
  }

  public Date getRegDate() {
    return regDate;
  }

  public void setRegDate(Date regDate) {
    this.regDate = regDate;
  }

  /**
   * Text form of setRegDate; the string is converted by DateUtil.parseDateString before it is
   * stored.
   */
  public void setReg_date(String date) {
    this.regDate = DateUtil.parseDateString(date);
  }

  public int getUpdAccountId() {
    return updAccountId;
  }

  public void setUpd_account(Number mid) {
    this.updAccountId = mid.intValue();
  }

  public void setUpdAccountId(int updAccountId) {
    this.updAccountId = updAccountId;
  }

  public Date getUpdDate() {
    return updDate;
  }

  public void setUpd_date(String date) {
    this.updDate = DateUtil.parseDateString(date);
  }

  public void setUpdDate(Date updDate) {
    this.updDate = updDate;
  }

  /**
   * True when the registering account id equals the viewer's id, so viewer must be non-null; with
   * regAccountId left at 0 it matches only a viewer whose id is 0.
   */
  public boolean isRegAccount(Account viewer) {
    return this.regAccountId == viewer.getId();
  }

}
