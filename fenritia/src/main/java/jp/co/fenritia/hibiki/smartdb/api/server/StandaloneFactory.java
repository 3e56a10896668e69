/*
 * Runs the API outside a web request. The constructor starts the application, initContext fills in
 * the user, locale and time zone that a runtime context lacks, and syncContext copies the context
 * into SessionValidator. Each missing value is taken first from a hibiki.* system property, then
 * from the current request's values, then from a system default. clearThreadLocalValues undoes
 * what syncContext set.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIRuntimeContext;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandaloneFactory extends ServerFactory {
  private static Log log = LogFactory.getLog(StandaloneFactory.class);

  public StandaloneFactory() throws Exception {
    try {
      // A failure is logged and rethrown, so no factory is created without an initialized
      // application.
      Application.init(null);
    } catch (Exception e) {
      log.error("Application initialize was failed.", e);
      throw e;
    }
  }

  @Override
  public void initContext(APIRuntimeContext context) throws Exception {
    if (context == null) return;

    if (context.getUser() == null) {
      Account account = null;
      String user = System.getProperty("hibiki.user");
      // A digits-only value means an account id: hibiki.user=15 looks up account 15. Any other
      // non-empty value, including "-15", is treated as a login id.
      if (StringUtils.isNotEmpty(user) && StringUtils.isNumeric(user)) {
        // ID 指定 
        account = SmartdbAPI.getAccount(Integer.parseInt(user));

      } else if (StringUtils.isNotEmpty(user)) {
        // ユーザーID 指定 
        account = SmartdbAPI.getAccountByLoginId(user);
      } else if (SessionValidator.getRequestAccount() != null) {
        account = SmartdbAPI.getAccount(SessionValidator.getRequestAccount().getId());
      } else {
        // When there is no property and no request account, the system administrator becomes the
        // user.
        account = SmartdbAPI.getSysAdminAccount();
      }

      context.setUser(account);
    }
    if (context.getLocale() == null) {
      Locale locale = null;
      String loc = System.getProperty("hibiki.locale");
      if (loc != null) {
        // The whole value becomes the language part, so a value like "ja_JP" yields no separate
        // country.
        locale = new Locale(loc);
      } else if (SessionValidator.getRequestLocale() != null) {
        locale = SessionValidator.getRequestLocale();
      } else {
        locale = Application.getHibikiApplication().getSystemLocale();
      }
      context.setLocale(locale);
    }
    TimeZone timezone = context.getTimezone();
    if (timezone == null) {
      String tz = System.getProperty("hibiki.timezone");
      if (tz != null) {
        // TimeZone.getTimeZone returns GMT for an unknown ID rather than failing.
        timezone = TimeZone.getTimeZone(tz);
      } else if (SessionValidator.getRequestTimeZone() != null) {
        timezone = SessionValidator.getRequestTimeZone();
      } else {
        timezone = Application.getHibikiApplication().getSystemTimeZone();
      }
      context.setTimezone(timezone);
    }
  }

  @Override
  public void syncContext(APIRuntimeContext context) throws Exception {
    if (context == null) return;

    // Null fields are skipped, so SessionValidator keeps whatever it held before for them.
    if (context.getUser() != null) {
      try {
        SessionValidator.setRequestAccount(ServerService.getInsuiteAccount(context.getUser()));
      } catch (Exception e) {
        // The error is logged with the context user and rethrown, and the locale and time zone are
        // left unsynced.
        log.error("syncContext(context) failed at getInsuiteAccount: " + context.getUser());
        throw e;
      }
    }
    if (context.getLocale() != null) {
      SessionValidator.setApiLocale(context.getLocale());
    }
    if (context.getTimezone() != null) {
      SessionValidator.setApiTimeZone(context.getTimezone());
    }
  }

  @Override
  public void clearThreadLocalValues() {
    SessionValidator.clearThreadLocalValues();
    SessionValidator.setApiLocale(null);
    SessionValidator.setApiTimeZone(null);
  }
}
