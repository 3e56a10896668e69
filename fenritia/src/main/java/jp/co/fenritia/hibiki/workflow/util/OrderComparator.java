/*
 * Sorts workflow records by a sort key of the form "TABLE.column". The constructor maps the table
 * prefix to a record class and uses reflection to find the public compare_ method named after the
 * whole key. compare() handles identity and nulls, calls that method on the two records (or on one
 * element of each when they are arrays), and scales the result by the order factor. Each compare_
 * method reads one field from both records and compares it, with null values sorting first.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.commons.lang.builder.CompareToBuilder;

public class OrderComparator implements Comparator {

  /**
   * Multiplies every result that comes from a compare_ method: 1 keeps that method's order and -1
   * reverses it.
   */
  private final int order;
  /**
   * Index of the element to compare when each sorted item is an array; -1 means the items are
   * compared directly.
   */
  private int objIndex = -1;

  /**
   * The compare_ method chosen by the constructor; every call of compare() invokes it.
   */
  private Method compare_func = null;

  public OrderComparator(String key, int order, int objIndex) {
    this.order = order;
    this.objIndex = objIndex;
    Class<?> clazz = null;
    // Only the first dot separates the table name, but every dot is replaced when the method name
    // is built below.
    int pos = key.indexOf('.');
    if (pos == -1) {
      throw new IllegalArgumentException("name of sort key is incorrect");
    }
    String tableName = key.substring(0, pos);

    // Matching ignores case, and two tables share the WfStartedActivity class.
    if (tableName.equalsIgnoreCase("TBL_WF_DEF_PRC")) {
      clazz = jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition.class;
    } else if (tableName.equalsIgnoreCase("TBL_WF_DEF_ACTV")) {
      clazz = jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition.class;
    } else if (tableName.equalsIgnoreCase("TBL_WF_IPRC")) {
      clazz = jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess.class;
    } else if (tableName.equalsIgnoreCase("TBL_WF_WORKLIST_ACCOUNTS")) {
      clazz = jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity.class;
    } else if (tableName.equalsIgnoreCase("TBL_WF_IEXEC")) {
      clazz = jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow.class;
    } else if (tableName.equalsIgnoreCase("TBL_WF_IACTV")) {
      clazz = jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity.class;
    } else {
      throw new IllegalArgumentException("name of sort key is incorrect: " + key);
    }

    try {
      // For example, "TBL_WF_DEF_PRC.PRC_TITLE" becomes compare_tbl_wf_def_prc_prc_title with two
      // WfProcessDefinition parameters. getMethod finds only public methods whose parameter types
      // exactly match clazz, so a key for a column with no such method fails here.
      compare_func = this.getClass().getMethod("compare_" + key.replace('.', '_').toLowerCase(), clazz, clazz);
    } catch (NoSuchMethodException ex) {
      throw new IllegalArgumentException("name of sort key is incorrect: " + key);
    }
  }

  public int compare(Object o1, Object o2) {
    // These early returns are not multiplied by order, so null items sort first even in a reversed
    // sort.
    if (o1 == o2) {
      return 0;
    }
    if (o1 == null) {
      return -1;
    }
    if (o2 == null) {
      return 1;
    }

    int return_value = 0;
    try {
      if (compare_func != null) {
        Object ret = null;
        if (objIndex != -1) {
          // Array.get requires both items to be arrays; the element at objIndex, which may be
          // null, is passed to the compare_ method.
          ret = compare_func.invoke(this, Array.get(o1, objIndex), Array.get(o2, objIndex));
        }
        else {
          ret = compare_func.invoke(this, o1, o2);
        }
        // Exceptions from reflection or from the compare_ method are wrapped in a
        // RuntimeException, which ends the surrounding sort.
        return_value = (Integer) ret;
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // For example, order -1 with a method result of 3 returns -3.
    return return_value * order;
  }

  public int compare_tbl_wf_def_prc_prc_title(WfProcessDefinition p1, WfProcessDefinition p2) {
    CompareToBuilder builder = new CompareToBuilder();
    // Sorts by the phonetic title, not the displayed title. CompareToBuilder puts a null value
    // before a non-null one.
    builder.append(p1.getPhoneticTitle(), p2.getPhoneticTitle());
    return builder.toComparison();
  }

  public int compare_tbl_wf_def_actv_actv_title(WfActivityDefinition<?> a1, WfActivityDefinition<?> a2) {
    CompareToBuilder builder = new CompareToBuilder();
    builder.append(a1.getTitle(), a2.getTitle());
    return builder.toComparison();
  }

  public int compare_tbl_wf_def_prc_reg_mid(WfProcessDefinition p1, WfProcessDefinition p2) {
    // Loads Accounts from the stored account ids and compares them through their Comparable
    // ordering.
    Account a1 = WfAccountUtil.getAccountInstance(p1.getRegMid());
    Account a2 = WfAccountUtil.getAccountInstance(p2.getRegMid());
    return compareObject(a1, a2);
  }

  /**
   * Dates are held as Strings, so they are compared character by character.
   */
  public int compare_tbl_wf_def_prc_reg_date(WfProcessDefinition p1, WfProcessDefinition p2) {
    String v1 = p1.getRegDate();
    String v2 = p2.getRegDate();
    CompareToBuilder builder = new CompareToBuilder();
    builder.append(v1, v2);
    return builder.toComparison();
  }

  public int compare_tbl_wf_def_prc_upd_mid(WfProcessDefinition p1, WfProcessDefinition p2) {
    Account a_1 = WfAccountUtil.getAccountInstance(p1.getUpdMid());
    Account a_2 = WfAccountUtil.getAccountInstance(p2.getUpdMid());
    return compareObject(a_1, a_2);
  }

  public int compare_tbl_wf_iexec_iexec_executor(WfStartedExecutingRow p1, WfStartedExecutingRow p2) {
    Account a1 = p1.getExecutor();
    Account a2 = p2.getExecutor();
    return compareObject(a1, a2);
  }

  public int compare_tbl_wf_iexec_iexec_exec_date(WfStartedExecutingRow p1, WfStartedExecutingRow p2) {
    // A null row is treated as a null date, which sorts first.
    String v1 = p1 == null ? null : p1.getExecDate();
    String v2 = p2 == null ? null : p2.getExecDate();
    CompareToBuilder builder = new CompareToBuilder();
    builder.append(v1, v2);
    return builder.toComparison();
  }

  public int compare_tbl_wf_def_prc_upd_date(WfProcessDefinition p1, WfProcessDefinition p2) {
    String v1 = p1.getUpdDate();
    String v2 = p2.getUpdDate();
    CompareToBuilder builder = new CompareToBuilder();
    builder.append(v1, v2);
    return builder.toComparison();
  }

  public int compare_tbl_wf_worklist_accounts_owner_mid(WfStartedActivity a1, WfStartedActivity a2) {
    AccountList[] pp1 = getAllWaitingPrincipalsAndProxies(a1);
    AccountList[] pp2 = getAllWaitingPrincipalsAndProxies(a2);
    // Index 0 holds the principals and index 1 holds the proxies. Principals decide the order, and
    // proxies break a tie.
    AccountList owner1 = pp1[0];
    AccountList owner2 = pp2[0];
    int result = owner1.compareTo(owner2);
    if (result == 0) {
      AccountList proxy1 = pp1[1];
      AccountList proxy2 = pp2[1];
      result = proxy1.compareTo(proxy2);
    }
    return result;
  }

  /**
   * Merges the principals and proxies from every entry of the waiting map into two lists, so
   * entries are not compared one by one. An empty map gives two empty lists.
   */
  private AccountList[] getAllWaitingPrincipalsAndProxies(WfStartedActivity a) {
    AccountList principals = new AccountList();
    AccountList proxies = new AccountList();
    Map<Integer, PrincipalAndProxy> map = a.getWaitingPrincipalAndProxy();
    for (PrincipalAndProxy pp : map.values()) {
      principals.addAll(pp.getPrincipals());
      proxies.addAll(pp.getProxies());
    }
    AccountList[] result = new AccountList[2];
    result[0] = principals;
    result[1] = proxies;
    return result;
  }

  public int compare_tbl_wf_iprc_iprc_starter(WfStartedProcess p1, WfStartedProcess p2) {
    // A missing starter sorts before any process that has one; two missing starters are equal.
    if (p1.getStarter() == null) {
      if (p2.getStarter() == null) {
        return 0;
      } else {
        return -1;
      }
    }
    if (p2.getStarter() == null) {
      return 1;
    }
    return p1.getStarter().compareTo(p2.getStarter());
  }

  public int compare_tbl_wf_iactv_iactv_end_date(WfStartedActivity a1, WfStartedActivity a2) {
    return compareObject(a1.getEndDate(), a2.getEndDate());
  }

  public int compare_tbl_wf_iactv_iactv_id(WfStartedActivity a1, WfStartedActivity a2) {
    return compareObject(a1.getId(), a2.getId());
  }

  // compareTo
  private int compareObject(Comparable e1, Comparable e2) {
    if (e1 == e2) {
      return 0;
    }
    if (e1 == null) {
      return -1;
    }
    if (e2 == null) {
      return 1;
    }
    return e1.compareTo(e2);
  }
}
