/*
 * Permission check for master settings on a binder, mapped as a Hibernate joined subclass of the
 * resource permission. check denies access when the master feature is off or the user can't edit
 * the binder's setting filter. Past those checks, master administrators are granted access. Other
 * users are granted access only when the binderId parameter names a binder that already has a
 * master. Failures during the lookups are logged and treated as a denial.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import java.sql.SQLException;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.AbstractBinderPermission;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * バインダー単位の管理権限に紐づく権限。
 *
 * @hibernate.joined-subclass
 *   extends = "jp.co.fenritia.insuite.common.role.ResourcePermission"
 *   lazy = "false"
 * @hibernate.joined-subclass-key
 *   column = "ID"
 */
public class MasterAccessPermission extends AbstractBinderPermission {

	/**
	 * 権限チェックを行う。
	 *
	 * @param context PermissionContext
	 * @return true：有効権限、false：無効権限
	 */
	@Override
	public boolean check(PermissionChecker.PermissionContext context) {

		if (!Master.isEnabled()) {
			return false;
		}

		BinderAuthorityChecker checker = getAuthorityChecker(context);

		// 設定権限がある時のみ、実施可。
		if (!checker.isSettingFilterEditable()) {
			return false;
		}

		try {
			// Administrators are granted access even when no binder or master exists yet, so this
			// test comes before the binder lookup.
			boolean isAdmin = MasterAdministrators.getInstance().isAdministrator(context.getUserAccount());
			if (isAdmin) {
				return true;
			}

			Binder binder = this.getBinder(context);
			return binder != null && binder.getMaster() != null;

		} catch (RoleException e) {
			log.error("Failed to get master administrators", e);
		} catch (NumberFormatException | BinderException e) {
			log.error("Failed to get binder " + context.getParameter("binderId"), e);
		} catch (SQLException e) {
			log.error("Failed to get master for binder " + context.getParameter("binderId"), e);
		}

		return false;
	}

	/**
	 * {@link PermissionChecker.PermissionContext} から {@link Binder} エンティティを取得する。
	 *
	 * @param context
	 *            {@link PermissionChecker.PermissionContext} エンティティ
	 * @return {@link Binder} エンティティ
	 * @throws NumberFormatException
	 * @throws BinderException
	 */
	private Binder getBinder(PermissionChecker.PermissionContext context)
			throws NumberFormatException, BinderException {
		// A missing binderId yields null and so denies access to non-administrators. A non-numeric
		// value throws NumberFormatException, which check logs before denying.
		String strBinderId = (String) context.getParameter("binderId");
		if (strBinderId == null) {
			return null;
		}
		return BRD.getBinderFactory().loadBinder(Long.parseLong(strBinderId));
	}
}
