/*
 * Holds search criteria as named values in three maps, one each for Boolean, String and
 * AccountList values. putValue chooses the map by the value's runtime type. The typed putters
 * store numbers as Strings, and their getters parse them back. A key can hold a value in more than
 * one map at once.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.util.HashMap;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 検索条件.
 */
public class SearchCondition {

  private static final Log log = LogFactory.getLog(SearchCondition.class);

  private static final String SEARCH_TITLE = "searchTitle";

  private final HashMap<String, Boolean> booleanValues;
  private final HashMap<String, String> stringValues;
  private final HashMap<String, AccountList> accountListValues;

  public SearchCondition() {
    booleanValues = new HashMap<>();
    stringValues = new HashMap<>();
    accountListValues = new HashMap<>();
  }

  /**
   * Returns null when the key was never stored as a Boolean.
   */
  public Boolean getBoolean(String key) {
    return booleanValues.get(key);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Boolean b = booleanValues.get(key);
    if (b == null)
      return defaultValue;
    else
      return b;
  }

  public void putValue(String key, Object val) {
    // Values of any other type are only logged and are not stored.
    if (val instanceof Boolean) {
      booleanValues.put(key, (Boolean) val);
    } else if (val instanceof String) {
      stringValues.put(key, (String) val);
    } else if (val instanceof AccountList) {
      accountListValues.put(key, (AccountList) val);
    } else if (val == null) {
      // dummyでデフォルト値にしておく.
      booleanValues.put(key, false);
      stringValues.put(key, null);
      accountListValues.put(key, null);
    } else {
      log.error(val.getClass().getName() + " is not implemented");
    }
  }

  public void putExecutingTypeCode(String code) {
    putValue("executingTypeCode", code);
  }

  public String getExecutingTypeCode() {
    return getString("executingTypeCode");
  }

  public void putSearchTitle(String title) {
    putValue(SEARCH_TITLE, title);
  }

  public String getSearchTitle() {
    return getString(SEARCH_TITLE);
  }

  public void putProcessInstanceId(Long iprcId) {
    // Stored as the decimal String, so getProcessInstanceId reads it back with getString.
    putValue("iprcId", iprcId == null ? null : String.valueOf(iprcId));
  }

  public Long getProcessInstanceId() {
    return LongSet.convertToLong(getString("iprcId"));
  }

  public void putProcessDefinitionNumber(Integer number) {
    putValue("prcNo", number == null ? null : String.valueOf(number));
  }

  public Integer getProcessDefinitionNumber() {
    String n = getString("prcNo");
    // Integer.parseInt only fails on a non-numeric value stored directly under "prcNo" with
    // putValue.
    if (n == null)
      return null;
    else
      return Integer.parseInt(n);
  }

  public String getString(String key) {
    return stringValues.get(key);
  }

  public AccountList getAccountList(String key) {
    return accountListValues.get(key);
  }

}
