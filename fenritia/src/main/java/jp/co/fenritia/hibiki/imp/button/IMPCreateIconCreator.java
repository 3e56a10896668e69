/*
 * Supplies the template for a binder-detail button and decides whether to show it: the button
 * appears only when IMP is enabled and the user is a SmartDB administrator.
 */
package jp.co.fenritia.hibiki.imp.button;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.app.AppAuthorityChecker;
import jp.co.fenritia.hibiki.imp.app.AppAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.action.BinderDetailIconCreator;
import jp.co.fenritia.insuite.common.account.Account;

public class IMPCreateIconCreator implements BinderDetailIconCreator {

	@Override
	public String getVelocityTemplateName() {
		return "/template/button/createfrombinder/view.vm";
	}

	public boolean isButtonDisplayable(Account user) {
		AppAuthorityChecker checker = new AppAuthorityCheckerImpl(user);
		// isEnabled is evaluated first, so the administrator check is skipped when IMP is off.
		return IMP.getInstance().isEnabled() && checker.isSmartDBAdministrator(user);
	}
}
