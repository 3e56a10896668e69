/*
 * Workflow helpers for accounts: they keep an account list held in the session sorted and apply a
 * selector's "remove" event to it, load an Account by id, and add an account to a process
 * definition's admin role.
 */
package jp.co.fenritia.hibiki.workflow.util;

import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.selector.SelectorBean;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.system.Application;

public class WfAccountUtil {

  public static AccountList getAccountList(Session session, String name, SelectorBean selector) throws Exception {
    // The list is read from the session, changed there, and stored back under the same name, even
    // when it is null.
    AccountList list = (AccountList) session.getAttribute(name);
    if (list != null) {
      list.setSorted(false);
      AccountList.sort(list, true);
      // The selector must be non-null whenever a list exists. Its param must be a numeric account
      // id, or Integer.parseInt throws.
      if (name.equals(selector.getName()) && "remove".equals(selector.getEvent())) {
        list.removeId(Integer.parseInt(selector.getParam()));
      }
    }
    session.setAttribute(name, list);
    return list;
  }

  public static Account getAccountInstance(int accountId) {
    Account account = null;
    try {
      // Any failure in the lookup comes back as an unchecked RuntimeException, so callers such as
      // the sort comparators need no throws clause.
      account = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return account;
  }

  public static void addAdminRole(WfProcessDefinitionFacade facade, Account account) {
    ProcessDefinitionRole role = ProcessDefinitionRole.ADMIN;
    AccountList list = facade.getAccountList(role);
    AccountList newList = null;
    // ロール情報が無ければ新しく作成する.
    if (list == null) {
      newList = new AccountList(new int[] { account.getId() });
      // ロール情報が合って、追加先がいなければ追加する.
    } else if (list.contains(account) == false) {
      // The new admin list starts as a copy; the facade's own list is not changed in place.
      newList = new AccountList(list);
      newList.add(account);
    }
    // 上で"新しいAccountListが作られた" = 値に変化があったと判断できる場合だけ更新する.
    if (newList != null) {
      facade.setAccountList(role, newList);
    }
  }

}
