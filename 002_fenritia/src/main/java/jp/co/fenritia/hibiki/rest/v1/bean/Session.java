package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A login session: its id, its account and the cookie that carries it.
 */
@XmlRootElement
public class Session extends BaseBean {
    private Account account;
    private Cookie cookie;

    public Session() {
    }

    public Session(jp.co.fenritia.insuite.common.session.Session session, Cookie cookie) throws Exception {
        setId(session.getSessionId());
        this.account = new Account(session.getOwner());
        this.cookie = cookie;
    }

    @XmlElement(name = "account")
    public Account getAccount() {
        return account;
    }

    @XmlElement(name = "cookie")
    public Cookie getCookie() {
        return cookie;
    }
}
