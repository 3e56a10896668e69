/*
 * Copies a workflow API proxy setting into a bean that JAXB serializes through its fields. The
 * constructor takes the id, the enabled flag, the owning account, each proxy account and the begin
 * and end dates. Read-only getters expose these values.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An absence proxy setting: who acts for the account, and when.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ProxySetting extends BaseBean {
    private boolean enabled;
    private Account account;
    /**
     * Each proxy in the list is written as its own repeated "proxy" element, not as one wrapped
     * list.
     */
    @XmlElement(name = "proxy")
    private List<Account> proxies;
    private Date beginDate;
    private Date endDate;

    /**
     * JAXB needs this no-argument constructor to build an instance when it unmarshals. It leaves
     * every field unset.
     */
    public ProxySetting() {
    }

    public ProxySetting(jp.co.fenritia.hibiki.api.workflow.ProxySetting setting) {
        setId(setting.getId());
        this.enabled = setting.isEnabled();
        this.account = new Account(setting.getAccount());
        // The list is a new one, so adding to it or removing from it does not touch the API
        // setting's own proxy list.
        this.proxies = new ArrayList<Account>();
        for (jp.co.fenritia.hibiki.api.common.account.Account proxy : setting.getProxies()) {
            this.proxies.add(new Account(proxy));
        }
        this.beginDate = setting.getBeginDate();
        this.endDate = setting.getEndDate();
        // The updating account is set only when the API setting has one. The update date on the
        // next line is copied either way and may be null.
        if (setting.getUpdAccount() != null) {
            setUpdated(setting.getUpdAccount());
        }
        this.updated_at = setting.getUpdDate();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Account getAccount() {
        return account;
    }

    public List<Account> getProxies() {
        return proxies;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
