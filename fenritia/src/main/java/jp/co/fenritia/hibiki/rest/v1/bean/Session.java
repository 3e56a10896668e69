package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A login session: its id, its account, the cookie that carries it and the token that a client
 * sends as csrfToken with each call other than GET.
 */
@XmlRootElement
public class Session extends BaseBean {
    private Account account;
    private Cookie cookie;
    private String csrfToken;

    public Session() {
    }

    public Session(jp.co.fenritia.insuite.common.session.Session session, Cookie cookie) throws Exception {
        setId(session.getSessionId());
        this.account = new Account(session.getOwner());
        this.cookie = cookie;
        this.csrfToken = session.getCSRFToken();
    }

    @XmlElement(name = "account")
    public Account getAccount() {
        return account;
    }

    @XmlElement(name = "cookie")
    public Cookie getCookie() {
        return cookie;
    }

    @XmlElement(name = "csrfToken")
    public String getCsrfToken() {
        return csrfToken;
    }
}
