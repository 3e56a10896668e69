/*
 * A plain list of roles, as getAuthorityRoleList returns.
 */
package jp.co.fenritia.insuite.common.role;

import java.util.ArrayList;

public class RoleList extends ArrayList<Role> {

	private static final long serialVersionUID = 1L;
}
