/*
 * Editable proxy setting for one account: its listed proxy accounts, begin and end dates, enabled
 * flag, and who last updated it when.
 */
package jp.co.fenritia.hibiki.api.workflow;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface ProxySetting {

    int getId();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    Account getAccount();

    List<Account> getProxies();

    void setProxies(List<Account> proxies);

    Date getBeginDate();

    void setBeginDate(Date beginDate);

    Date getEndDate();

    void setEndDate(Date endDate);

    Date getUpdDate();

    Account getUpdAccount();
}
