/*
 * Exposes the workflow proxy settings to the REST layer. Each method gets the ProcessManager from
 * the server SmartdbAPI, then fetches, creates, updates or deletes the workflow ProxySetting and
 * wraps the result in the REST ProxySetting bean. Insert and update read their input through
 * RestParamContext and apply it in a fixed order: validate the account or target, apply the
 * optional fields, parse the proxy list, then save. Each failure in this file is reported as a
 * RestErrorException with status 404.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.v1.bean.ProxySetting;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxySettingUtil {

  private static Log log = LogFactory.getLog(ProxySettingUtil.class);

  /**
   * Returns the proxy setting with the given id.
   * 
   * @param proxyId
   *            --:proxy setting id
   * 
   * @return ProxySetting
   * 
   * @throws Exception
   */
  public static ProxySetting getProxySetting(int proxyId)
          throws Exception {
    SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
    ProcessManager manager = api.getProcessManager();
    jp.co.fenritia.hibiki.api.workflow.ProxySetting data = manager
            .getProxySetting(proxyId);

    // An unknown id is reported as 404 rather than returned as null.
    if (data == null) {
      throw new RestErrorException(404,
              "Not found proxy setting by id " + proxyId);
    }

    return new ProxySetting(data);
  }

  /**
   * Returns the proxy settings of the given account.
   * 
   * @param accountId
   *            --:account id
   * 
   * @return List<ProxySetting>
   * 
   * @throws Exception
   */
  public static List<ProxySetting> getProxySettings(int accountId)
          throws Exception {
    List<ProxySetting> settings = new ArrayList<ProxySetting>();
    SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
    ProcessManager manager = api.getProcessManager();
    List<jp.co.fenritia.hibiki.api.workflow.ProxySetting> list = null;
    // Any IllegalArgumentException raised while resolving the account or listing its settings is
    // reported as 404 for that account id.
    try {
      list = manager
              .getProxySettings(SmartdbAPI.getAccount(accountId));
    } catch (IllegalArgumentException e) {
      log.error("invalid account id:" + accountId);
      throw new RestErrorException(404,
              "invalid account id:" + accountId);
    }

    // An account with no settings is an error, not an empty result, so callers never receive an
    // empty list.
    if (list == null || list.size() == 0) {
      throw new RestErrorException(404,
              "Not found proxy setting by account:" + accountId);
    }
    for (jp.co.fenritia.hibiki.api.workflow.ProxySetting data : list) {

      settings.add(new ProxySetting(data));

    }
    return settings;
  }

  /**
   * Creates a proxy setting from the request parameters.
   * 
   * @return ProxySetting --:proxy setting
   * 
   * @throws Exception
   */
  public static ProxySetting insertProxySetting(HttpServletRequest req)
          throws Exception {
    SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
    ProcessManager manager = api.getProcessManager();

    String sAccountId = RestParamContext.getParamStringValue("account");
    // Short-circuit order matters: Integer.valueOf runs only after the id is non-empty and all
    // digits, so "abc" and "-1" are rejected before parsing. An all-digit id beyond int range,
    // such as "99999999999", still throws NumberFormatException instead of producing the 404.
    if (!(StringUtils.isNotEmpty(sAccountId) && StringUtils.isNumeric(sAccountId) && SmartdbAPI
            .getAccount(Integer.valueOf(sAccountId)) != null)) {
      log.error("invalid account id:" + sAccountId);
      throw new RestErrorException(404,
              "invalid account id:" + sAccountId);
    }
    // Resolves the same id that passed the check above.
    jp.co.fenritia.hibiki.api.workflow.ProxySetting data = manager
            .newProxySetting(SmartdbAPI.getAccount(Integer
                    .valueOf(sAccountId)));
    String beginDate = RestParamContext
            .getParamStringValue("beginDate");
    // Each optional parameter is applied only when present, so an omitted field keeps the value
    // newProxySetting gave it.
    if (beginDate != null) {
      data.setBeginDate(APIUtil.parseDate(beginDate));
    }
    String endDate = RestParamContext.getParamStringValue("endDate");
    if (endDate != null) {
      data.setEndDate(APIUtil.parseDate(endDate));
    }
    String sEnabled = RestParamContext.getParamStringValue("enabled");
    if (sEnabled != null) {
      // Boolean.valueOf yields true only for "true" in any case; any other value, such as "1" or
      // "yes", sets the setting to disabled.
      data.setEnabled(Boolean.valueOf(sEnabled));
    }
    String sProxies = RestParamContext
            .getParamStringValue("proxies");
    if (sProxies != null) {
      if (sProxies.length() == 0) {
        log.error("param proxies cann't be empty.");
        throw new RestErrorException(404,
                "param proxies cann't be empty.");
      }

      // Parses a comma-separated list of account ids. "12,34" gives two accounts, and "12,,34" is
      // rejected because of its empty element. "12," passes as a single id because split drops
      // trailing empty strings.
      String[] arr = sProxies.split(",");

      List<Account> proxies = new ArrayList<Account>();
      // A single non-numeric or unknown id rejects the whole request before anything is saved.
      for (String sId : arr) {
        if (sId.length() == 0 || !StringUtils.isNumeric(sId)) {
          log.error("invalid param proxies:" + sProxies);
          throw new RestErrorException(404,
                  "invalid param proxies:" + sProxies);
        } else {
          Account a = SmartdbAPI.getAccount(Integer.valueOf(sId));
          if (a == null) {
            log.error("invalid param proxies:" + sProxies);
            throw new RestErrorException(404,
                    "invalid param proxies:" + sProxies);
          }
          proxies.add(a);
        }
      }
      data.setProxies(proxies);
    }
    // Saves only after every supplied parameter has been validated, and the returned bean wraps
    // the saved object.
    manager.saveProxySetting(data);
    return new ProxySetting(data);
  }

  /**
   * Updates the proxy setting with the given id from the request parameters.
   * 
   * @param proxyId
   *            --:proxy setting id
   * 
   * @return ProxySetting --:proxy setting
   * 
   * @throws Exception
   */
  public static ProxySetting updateProxySetting(int proxyId,
          HttpServletRequest req) throws Exception {
    SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
    ProcessManager manager = api.getProcessManager();
    // Unlike insert, the target must already exist; the parameters then patch it, so omitted ones
    // keep their stored values.
    jp.co.fenritia.hibiki.api.workflow.ProxySetting data = manager
            .getProxySetting(proxyId);

    if (data == null) {
      log.error("proxy setting not found. " + proxyId);
      throw new RestErrorException(404,
              "Not found proxy setting by id " + proxyId);
    }
    String beginDate = RestParamContext
            .getParamStringValue("beginDate");
    if (beginDate != null) {
      data.setBeginDate(APIUtil.parseDate(beginDate));
    }
    String endDate = RestParamContext.getParamStringValue("endDate");
    if (endDate != null) {
      data.setEndDate(APIUtil.parseDate(endDate));
    }
    String sEnabled = RestParamContext.getParamStringValue("enabled");
    if (sEnabled != null) {
      data.setEnabled(Boolean.valueOf(sEnabled));
    }
    String sProxies = RestParamContext
            .getParamStringValue("proxies");
    if (sProxies != null) {
      if (sProxies.length() == 0) {
        log.error("param proxies cann't be empty.");
        throw new RestErrorException(404,
                "param proxies cann't be empty.");
      }

      // Follows the same proxy list rules as insertProxySetting: comma-separated numeric ids, each
      // of which must resolve to an account.
      String[] arr = sProxies.split(",");
      List<Account> proxies = new ArrayList<Account>();
      for (String sId : arr) {
        if (sId.length() == 0 || !StringUtils.isNumeric(sId)) {
          log.error("invalid param proxies:" + sProxies);
          throw new RestErrorException(404,
                  "invalid param proxies:" + sProxies);
        } else {
          Account a = SmartdbAPI.getAccount(Integer.valueOf(sId));
          if (a == null) {
            log.error("invalid param proxies:" + sProxies);
            throw new RestErrorException(404,
                    "invalid param proxies:" + sProxies);
          }
          proxies.add(a);
        }
      }
      data.setProxies(proxies);
    }
    manager.saveProxySetting(data);
    return new ProxySetting(data);
  }

  /**
   * Deletes the proxy setting with the given id.
   * 
   * @param proxyId
   *            --:proxy setting id
   * 
   * @return ProxySetting --:proxy setting
   * 
   * @throws Exception
   */
  public static ProxySetting deleteProxySetting(int proxyId)
      throws Exception {

    SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
    ProcessManager manager = api.getProcessManager();
    // Fetched before deletion so that an unknown id gets a 404 and the returned bean describes the
    // setting as it was.
    jp.co.fenritia.hibiki.api.workflow.ProxySetting data = manager
            .getProxySetting(proxyId);

    if (data == null) {
      log.error("proxy setting not found. " + proxyId);
      throw new RestErrorException(404,
              "Not found proxy setting by id " + proxyId);
    }
    manager.deleteProxySetting(proxyId);
    return new ProxySetting(data);
  }

}
