/*
 * A list of authorities with a shortcut that adds one by id alone, without a name.
 */
package jp.co.fenritia.insuite.common.role;

import java.util.ArrayList;

public class AuthorityList extends ArrayList<Authority> {

	private static final long serialVersionUID = 1L;

	public boolean add(int authorityId) {
		return add(new Authority(authorityId));
	}
}
