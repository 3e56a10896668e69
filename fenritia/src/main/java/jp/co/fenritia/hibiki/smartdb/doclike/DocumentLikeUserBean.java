/*
 * Pairs an account with the date on which it added a like. getDocumentLikeUser fills it, and
 * accounts are resolved through the application's account manager.
 */
package jp.co.fenritia.hibiki.smartdb.doclike;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

public class DocumentLikeUserBean {
	
	private Account user;
	private Date date;
	
	public Account getUser() {
		return user;
	}
    /**
     * Looks up the primary assigned account again on every call; user must already be set.
     */
    public Account getPrimaryAccount()throws Exception {
        return Application.getHibikiApplication().getAccountManager().getAccountInstance(user.getPrimaryAssignedAccount());
    }
	public void setUser(Account user) {
		this.user = user;
	}

    /**
     * If the account manager throws, user keeps its previous value.
     */
    public void setUser(int userId) throws Exception{
        this.user = Application.getHibikiApplication().getAccountManager().getAccountInstance(userId);
    }
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
}
