/*
 * Gives group accounts their own type and root element name while reusing every Account
 * conversion. Each constructor only delegates to the matching Account one.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A group account (organization, project or role).
 */
@XmlRootElement
@SuppressWarnings("serial")
public class Group extends Account {

    public Group() {
    }

    public Group(jp.co.fenritia.hibiki.api.common.account.Account account) {
        super(account);
    }

    public Group(jp.co.fenritia.insuite.common.account.Account account) {
        super(account);
    }

    public Group(int id) throws Exception {
        super(id);
    }
}
