/*
 * Turns the screen-side ListItemData entries for one account into header rows
 * (WfAbsenceProxyDefinition) and detail rows (WfAbsenceProxyDetailDefinition), then writes them
 * through the DAO inside one Hibernate transaction. A public save calls mergeListItemDate, which
 * compares the input with the stored rows and asks makeListItemDataToProxyData to build each row
 * with an insert, update or delete flag. The matching private save then commits the rows. The
 * shared proxyNo field is reset at the start of each merge and counts down to give new headers
 * temporary negative ids, so both merges are synchronized on the single instance. Every database
 * method opens its own session and closes it in finally; the class also offers lookups and sends
 * the notification mail.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.MailException;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class WfAbsenceProxyDefinitionManager {

  /**
   * Created on the first getInstance call and returned by every later call.
   */
  private static WfAbsenceProxyDefinitionManager manager = null;

  WfAbsenceProxyDefinitionDAO dao = WfAbsenceProxyDefinitionDAO.getInstance();

  private static Log log = LogFactory.getLog(WfAbsenceProxyDefinitionManager.class);

  /**
   * Results returned by the save methods: written, nothing to write, or stopped because another
   * user changed the tables first.
   */
  public static final int SAVE_SUCESS = 0;

  public static final int SAVE_NOTHING = 1;

  public static final int OTHER_SAVED = 2;

  /**
   * Temporary id for headers built in one merge: -1 for the first new header, then -2, -3 and so
   * on. Each new header's detail rows carry the same number, which keeps them matched to it within
   * the save.
   */
  private long proxyNo = -1;

  private Session getSession() {
    return Workflow.getSession();
  }

  /**
   * インスタンス取得.
   *
   * @return インスタンス
   */
  public static WfAbsenceProxyDefinitionManager getInstance() {
    // Lazily creates the single instance that holds the dao reference and the proxyNo counter.
    if (manager == null) {
      manager = new WfAbsenceProxyDefinitionManager();
    }
    return manager;
  }

  /**
   * DBから更新用オブジェクトの変換 複数レコード対応
   *
   * @param user
   * @param itemList
   * @param proxyList
   * @param detailList
   * @throws Exception
   */
  private synchronized void mergeListItemDate(Account user, List<ListItemData> itemList,
          List<WfAbsenceProxyDefinition> proxyList, List<WfAbsenceProxyDetailDefinition> detailList)
          throws Exception {
    // Restart temporary numbering so the first new header of every merge gets -1.
    proxyNo = -1;
    // Without stored rows, every screen item becomes an insert.
    List<ListItemData> dblist = list(user);
    if (dblist == null || dblist.size() == 0) {
      if (itemList != null) {
        for (ListItemData itemdata : itemList) {
          WfAbsenceProxyDefinition proxy = new WfAbsenceProxyDefinition();
          List<WfAbsenceProxyDetailDefinition> details = new ArrayList<WfAbsenceProxyDetailDefinition>();
          makeListItemDataToProxyData(user, itemdata, null, proxy, details);
          proxyList.add(proxy);
          detailList.addAll(details);
        }
      }
    } else {
      // 画面から内容をnullの場合、全部削除
      if (itemList == null || itemList.size() == 0) {
        // The screen sent nothing, so every stored header and all of its proxy accounts are
        // flagged for deletion.
        for (ListItemData itemdata : dblist) {
          WfAbsenceProxyDefinition proxy = new WfAbsenceProxyDefinition();
          List<WfAbsenceProxyDetailDefinition> details = new ArrayList<WfAbsenceProxyDetailDefinition>();
          makeListItemDataToProxyData(user, null, itemdata, proxy, details);
          proxyList.add(proxy);
          detailList.addAll(details);
        }
      } else {
        // Stored rows are indexed by id, and each one matched by a screen item is removed below.
        // Example: stored ids {5, 7} and screen ids {-1, 5}: -1 becomes an insert with temporary
        // id -1, 5 is compared with the stored row, and 7 is left over and deleted.
        Map<Integer, ListItemData> mapDBItemData = new HashMap<Integer, ListItemData>();
        for (ListItemData itemdata : dblist) {
          mapDBItemData.put(itemdata.getId(), itemdata);
        }
        WfAbsenceProxyDefinition proxy = null;
        List<WfAbsenceProxyDetailDefinition> details = null;
        // A negative screen id marks an entry that has never been stored.
        for (ListItemData itemdata : itemList) {
          // 新規登録するか？
          if (itemdata.getId() < 0) {
            proxy = new WfAbsenceProxyDefinition();
            details = new ArrayList<WfAbsenceProxyDetailDefinition>();
            makeListItemDataToProxyData(user, itemdata, null, proxy, details);
            proxyList.add(proxy);
            detailList.addAll(details);
          } else {
            proxy = new WfAbsenceProxyDefinition();
            details = new ArrayList<WfAbsenceProxyDetailDefinition>();
            // dbdata is null when the positive id is not among the stored rows; the entry is then
            // built as a new header.
            ListItemData dbdata = mapDBItemData.get(itemdata.getId());
            makeListItemDataToProxyData(user, itemdata, dbdata, proxy, details);

            // A header is kept only when it was given a positive id because its main fields
            // changed, or when it was built as new. An unchanged header is dropped, but its detail
            // changes are still kept.
            if (proxy != null && (proxy.getProxyId() > 0L || dbdata == null)) {
              proxyList.add(proxy);
            }
            if (details != null && details.size() > 0) {
              detailList.addAll(details);
            }
            mapDBItemData.remove(itemdata.getId());
          }
        }
        // Anything still in the map is absent from the screen, so it is flagged for deletion with
        // all of its proxy accounts.
        if (mapDBItemData.size() > 0) {
          Iterator iter = mapDBItemData.entrySet().iterator();
          while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            proxy = new WfAbsenceProxyDefinition();
            details = new ArrayList<WfAbsenceProxyDetailDefinition>();
            makeListItemDataToProxyData(user, null, (ListItemData) entry.getValue(), proxy, details);
            proxyList.add(proxy);
            detailList.addAll(details);
          }
        }
      }
    }

  }

  /**
   * DBから更新用オブジェクトの変換 一つレコード対応
   *
   * @param user
   * @param itemData
   * @param proxyList
   * @param detailList
   * @throws Exception
   */
  private synchronized void mergeListItemDate(Account user, ListItemData itemData,
          List<WfAbsenceProxyDefinition> proxyList, List<WfAbsenceProxyDetailDefinition> detailList)
          throws Exception {
    // updFlg 1 builds a new header and 3 compares the entry with the stored row fetched by id. Any
    // other value adds nothing, so the caller finds both lists empty.
    proxyNo = -1;
    if (itemData.getUpdFlg() == 1) {
      WfAbsenceProxyDefinition proxy = new WfAbsenceProxyDefinition();
      List<WfAbsenceProxyDetailDefinition> details = new ArrayList<WfAbsenceProxyDetailDefinition>();
      makeListItemDataToProxyData(user, itemData, null, proxy, details);
      proxyList.add(proxy);
      detailList.addAll(details);
    } else if (itemData.getUpdFlg() == 3) {
      ListItemData dbData = getProxy(itemData.getId());
      WfAbsenceProxyDefinition proxy = null;
      List<WfAbsenceProxyDetailDefinition> details = null;
      proxy = new WfAbsenceProxyDefinition();
      details = new ArrayList<WfAbsenceProxyDetailDefinition>();
      makeListItemDataToProxyData(user, itemData, dbData, proxy, details);
      // Same rule as the list merge: an unchanged header is left out and only its detail rows go
      // on.
      if (proxy != null && (proxy.getProxyId() > 0L || dbData == null)) {
        proxyList.add(proxy);
      }
      if (details != null && details.size() > 0) {
        detailList.addAll(details);
      }
    }
  }

  /**
   * ListItemDataからWfAbsenceProxyDefinitionとWfAbsenceProxyDetailDefinitionへ変換
   *
   * @param user
   * @param itemData
   * @param dbData
   * @param proxy
   * @param detailList
   */
  private void makeListItemDataToProxyData(Account user, ListItemData itemData,
          ListItemData dbData, WfAbsenceProxyDefinition proxy,
          List<WfAbsenceProxyDetailDefinition> detailList) {
    AccountList proxyList = null;
    AccountList dbProxyList = null;
    WfAbsenceProxyDetailDefinition detail = null;
    Account group = null;
    // 削除のケース
    if (itemData == null) {
      // Delete: the header takes flag 2 and the stored id, and each stored proxy account gets an
      // ACTION_DEL detail under that id.
      proxy.setProxyId(dbData.getId());
      proxy.setUpdateFlg(2);
      proxyList = dbData.getProxyList();
      for (int i = 0; i < proxyList.size(); i++) {
        group = proxyList.getAccount(i);
        detail = new WfAbsenceProxyDetailDefinition();
        detail.setProxyId(dbData.getId());
        detail.setPMid(group.getId());
        detail.setUpdateFlg(WfAbsenceProxyDetailDefinition.ACTION_DEL);
        detailList.add(detail);
      }
    } else if (dbData == null) {
      // 新規
      proxy.setProxyId(proxyNo);
      // New: the header takes flag 1, belongs to user, and uses the current proxyNo as its id.
      proxy.setMid(user.getId());
      proxy.setStartDate(itemData.getBeginDate() == null ? null : DateUtil.serializeDate(itemData
              .getBeginDate()));
      proxy.setEndDate(itemData.getEndDate() == null ? null : DateUtil.serializeDate(itemData
              .getEndDate()));
      proxy.setValidFlg(itemData.isValid() ? 1 : 0);
      proxy.setUpdateFlg(1);
      // Each proxy account on the screen becomes an ACTION_INSERT detail with the same temporary
      // id.
      proxyList = itemData.getProxyList();
      for (int i = 0; i < proxyList.size(); i++) {
        group = proxyList.getAccount(i);
        detail = new WfAbsenceProxyDetailDefinition();
        detail.setProxyId(proxyNo);
        detail.setPMid(group.getId());
        detail.setUpdateFlg(WfAbsenceProxyDetailDefinition.ACTION_INSERT);
        detailList.add(detail);
      }
      // Moving the counter on gives the next new header in this merge a different id.
      proxyNo--;
    } else {
      // Header and proxy accounts are compared separately, so a change in only one of them
      // produces rows for only that one.
      boolean isMainSame = itemData.equalsMain(dbData);
      boolean isProxyListSame = itemData.equalsProxyList(dbData.getProxyList());

      // Changed main fields give an update header with flag 3 under the stored id. Otherwise
      // setProxyId is not called at all.
      if (!isMainSame) {
        proxy.setProxyId(itemData.getId());
        proxy.setMid(user.getId());
        proxy.setStartDate(itemData.getBeginDate() == null ? null : DateUtil.serializeDate(itemData
                .getBeginDate()));
        proxy.setEndDate(itemData.getEndDate() == null ? null : DateUtil.serializeDate(itemData
                .getEndDate()));
        proxy.setValidFlg(itemData.isValid() ? 1 : 0);
        proxy.setUpdateFlg(3);
      }
      /*
       * 代理者の更新対象は、新しいリストと従来リストを比較して決める。 1.従来なかったが、これから追加したものは追加する。
       * 2.新しいリストと従来リストに両方存在するものは更新しない。 3.従来のリストには存在するが、新しくなくなったものは削除する。
       */
      if (!isProxyListSame) {
        // Example: screen [A, B], stored [B, C]. A is not stored and gets ACTION_INSERT; B is
        // removed from the stored list; C remains and is deleted by the next loop.
        proxyList = itemData.getProxyList();
        dbProxyList = dbData.getProxyList();
        for (int i = 0; i < proxyList.size(); i++) {
          group = proxyList.getAccount(i);
          if (dbProxyList.contains(group)) {
            dbProxyList.remove(group);// 同じもの、従来のリストに同じものが存在し、更新しない
          } else {
            detail = new WfAbsenceProxyDetailDefinition();
            detail.setProxyId(itemData.getId());
            detail.setPMid(group.getId());
            detail.setUpdateFlg(WfAbsenceProxyDetailDefinition.ACTION_INSERT);
            detailList.add(detail);
          }
        }
        // After the first loop, the stored list holds only the accounts missing from the screen.
        for (int i = 0; i < dbProxyList.size(); i++) {
          group = dbProxyList.getAccount(i);
          detail = new WfAbsenceProxyDetailDefinition();
          detail.setProxyId(dbData.getId());
          detail.setPMid(group.getId());
          detail.setUpdateFlg(WfAbsenceProxyDetailDefinition.ACTION_DEL);
          detailList.add(detail);
        }
      }

    }
  }

  /**
   * 代理情報を登録します。
   *
   */
  private int save(WfAbsenceProxyDefinition proxy, List<WfAbsenceProxyDetailDefinition> detailList,
          Account destAccount) throws SQLException {
    // Saves one header with its details. The id that dao.save returns is written back to proxy so
    // that the caller can read the real id of a new header.
    Session session = getSession();
    Transaction t = null;
    try {
      t = session.beginTransaction();
      long proxyId = dao.save(session, proxy, detailList);
      proxy.setProxyId(proxyId);
      t.commit();
      return SAVE_SUCESS;
    } catch (SQLException e) {
      log.error("failed to save proxy hierarch ", e);
      // Any SQLException rolls back the transaction and is rethrown; the session is closed in
      // every case.
      t.rollback();
      throw e;
    } finally {
      session.close();
    }
  }

  /**
   * 代理情報を登録します。
   *
   * @param proxyList 代理情報リスト
   * @param detailList 代理者リスト
   * @return 保存結果
   */
  private int save(List<WfAbsenceProxyDefinition> proxyList,
          List<WfAbsenceProxyDetailDefinition> detailList, Account destAccount,
          String[] maxUpdDatesFromView) throws SQLException {
    // Returns before any session is opened when there is no header and no detail to write.
    if ((proxyList == null || proxyList.size() == 0)
            && (detailList == null || detailList.size() == 0)) {
      return SAVE_NOTHING;
    }
    Session session = getSession();
    Transaction t = null;
    try {
      t = session.beginTransaction();
      // Optimistic check: element 0 and element 1 of the stored update dates for the account are
      // compared with those the screen was built from. If either differs, nothing is written and
      // the result is OTHER_SAVED. A null array skips the check.
      if (maxUpdDatesFromView != null) {
        String[] maxUpdDate = dao.getMaxUpdDate(session, destAccount.getId());
        if (ToolDAO.isOtherUserUpdate(maxUpdDate[0], maxUpdDatesFromView[0])
                || ToolDAO.isOtherUserUpdate(maxUpdDate[1], maxUpdDatesFromView[1])) {
          log
                  .warn("other user change proxy  hierarch tables ,so can not save proxy hierarch ");
          t.rollback();
          return OTHER_SAVED;
        }
      }
      dao.save(session, proxyList, detailList);
      t.commit();
      return SAVE_SUCESS;
    } catch (SQLException e) {
      log.error("failed to save proxy hierarch ", e);
      t.rollback();
      throw e;
    } finally {
      session.close();
    }
  }

  /**
   * 代理情報すべて登録します。
   *
   * @param itemList ListItemData Listオブジェクト(内部にProxyListを含む)
   * @param destAccount 変更対象アカウント
   * @param maxUpdDatesFromView
   * @return 保存結果
   * @throws Exception
   */
  public int save(List<ListItemData> itemList, String[] maxUpdDatesFromView, Account destAccount)
          throws Exception {
    List<WfAbsenceProxyDefinition> proxyList = new ArrayList<WfAbsenceProxyDefinition>();
    List<WfAbsenceProxyDetailDefinition> detailList = new ArrayList<WfAbsenceProxyDetailDefinition>();
    // Builds the rows from the whole screen list and writes them in one transaction, with the
    // concurrency check applied when maxUpdDatesFromView is given.
    mergeListItemDate(destAccount, itemList, proxyList, detailList);
    return save(proxyList, detailList, destAccount, maxUpdDatesFromView);
  }

  /**
   * 1件の代理情報を登録します。
   *
   * @param data ListItemDataオブジェクト(内部にProxyListを含む)
   * @return 保存結果
   * @throws Exception
   */
  public int save(ListItemData data, Account destAccount) throws Exception {

    List<WfAbsenceProxyDefinition> proxyList = new ArrayList<WfAbsenceProxyDefinition>();
    List<WfAbsenceProxyDetailDefinition> detailList = new ArrayList<WfAbsenceProxyDetailDefinition>();

    mergeListItemDate(destAccount, data, proxyList, detailList);
    // No header means the header was unchanged or updFlg was neither 1 nor 3. Only the detail rows
    // are saved, without the update-date check, and the result is SAVE_NOTHING if there are none.
    if (proxyList.size() == 0) {
      // No header to write: the updater and the update date are those of the stored header.
      int result = save(proxyList, detailList, destAccount, null);
      // The updater and update date shown for the entry are refreshed from the stored header; they
      // are left unchanged if the row is not found.
      ListItemData stored = getProxy(data.getId());
      if (stored != null) {
        data.setUpdAccount(stored.getUpdAccount());
        data.setUpdDate(stored.getUpdDate());
      }
      return result;
    }
    // The single-item merge adds at most one header, so the first element is the only one.
    WfAbsenceProxyDefinition proxy = proxyList.get(0);

    // After the save, proxy holds its stored id, which is copied to data as an int. For a new
    // entry this replaces the negative id.
    int result = save(proxy, detailList, destAccount);
    // 戻り新規の場合、data情報はproxyIdを設定する必要があり、更新日時の更新
    data.setId((int) proxy.getProxyId());
    // The updater and update date come from the saved header and are copied back into data.
    Account upder = Application.getHibikiApplication().getAccountManager().getAccountInstance(
            proxy.getUpdMid());
    data.setUpdAccount(upder);
    data.setUpdDate(DateUtil.parseDateString(proxy.getUpdDate()));
    return result;
  }

  /**
   * 代理情報を削除します。
   *
   * @param proxyId 代理ID
   */
  public void deleteProxyWithDetail(long proxyId) throws SQLException {
    Session session = getSession();
    Transaction t = null;
    try {
      t = session.beginTransaction();
      // The header and its detail rows are deleted in one transaction; on SQLException the
      // transaction is rolled back and the exception rethrown.
      dao.deleteProxyWithDetail(session, proxyId);
      t.commit();
    } catch (SQLException e) {
      log.error("failed to detail proxy hierarch ", e);
      t.rollback();
      throw e;
    } finally {
      session.close();
    }
  }

  /**
   * 代理情報一覧を取得します。
   *
   * @param user
   * @return 代理情報一覧
   *
   * @throws Exception
   */
  public List<ListItemData> list(Account user) throws Exception {
    Session session = getSession();
    try {
      // This is also what mergeListItemDate compares the screen list against.
      return dao.getProxyDefintionlist(session, user);
    } finally {
      session.close();
    }
  }

  /**
   * 代理情報を取得します。
   *
   * @param proxyId 代理ID
   * @return 代理情報
   * @throws Exception
   */
  public ListItemData getProxy(int proxyId) throws Exception {
    Session session = getSession();
    try {
      // Returns the first row found for the id, or null when there is none.
      List<ListItemData> list = dao.getProxyDefintion(session, proxyId);
      if (list.size() <= 0) {
        return null;
      }
      return list.get(0);
    } finally {
      session.close();
    }
  }

  public List<ListItemData> getProxyIn(int accountId) throws Exception {
    Session session = getSession();
    try {
      return dao.getProxyIn(session, accountId);
    } finally {
      session.close();
    }
  }

  public String[] getMaxUpdDate(int accountId) throws SQLException {
    Session session = getSession();
    try {
      // Two dates, one for each proxy table, in the order that the list save checks them.
      return dao.getMaxUpdDate(session, accountId);
    } finally {
      session.close();
    }
  }

  /**
   * メールを送信します。
   *
   * @param destAccountId 変更対象アカウントID
   * @param _recipients 受信者IDのリスト
   * @param mailMessage メールメッセージ内容
   * @return エラーコード
   * @throws Exception
   */
  public int sendAbsenceProxyMail(int destAccountId, int[] _recipients, String mailMessage)
          throws Exception {
    // Returns 0 once the mail manager accepts the message and -1 on MailException. Other
    // exceptions reach the caller.
    AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
    Account destAccount = accountManager.getAccountInstance(destAccountId);
    Account sender = SessionValidator.getRequestAccount();
    // 受信者生成
    AccountList recipients = accountManager.createAccountList();
    // Recipients are added by account id as given, with no check for duplicates.
    for (int account : _recipients) {
      recipients.add(account);
    }

    // メール本文置換文字設定
    Map<String, Object> params = new HashMap<String, Object>();
    // These keys are placeholders filled into the WfAbsenceProxyNotify template.
    params.put("destAccountName", destAccount.getName());
    params.put("message", mailMessage);

    // メールのリンク設定
    String contextUrl = Application.getHibikiApplication().getConfigurations().getSystemConfig()
            .getContextUrl();
    // The link opens the proxy management screen under the configured context URL.
    params.put("url", contextUrl + "WfAbsenceProxyManage.do?func=proxyManage");

    // 不在代理通知メール送信
    try {
      Mail mail = Application.getHibikiApplication().getMailManager();
      boolean sendMyself = true;
      mail.sendMessage("WfAbsenceProxyNotify", params, recipients, sender,
              sendMyself);
    } catch (MailException mailException) {
      log.error("failed to send AbsenceProxyNotify mail message.", mailException);
      return -1;
    }
    return 0;
  }

  /**
   * プロキシ情報を取得する。
   *
   * @param user - プロキシ設定者
   * @return プロキシアカウント
   * @throws SQLException
   */
  public AccountList getAbsenceProxies(Account user) throws SQLException {
    Session session = getSession();
    try {
      // Finds the proxy accounts that this user has set up, through the DAO in its own session.
      return dao.getProxyAccountList(session, user);
    } finally {
      session.close();
    }
  }

  /**
   * プロキシ情報を取得する。
   *
   * @param principals - プロキシ設定者
   * @return プロキシアカウント
   */
  public AccountList getAbsenceProxies(AccountList principals) throws Exception {
    Session session = getSession();
    try {
      // Same lookup for several principals at once, returned as one AccountList.
      return dao.getProxyAccountList(session, principals);
    } finally {
      session.close();
    }
  }

}
