/*
 * Creates binder local groups and converts a map of them to and from a comma-separated string.
 * serializeToString joins each group's toString(), for example
 * "ROLE:BinderAdmin,FORMITEM:12,ACCOUNT:3,ACCOUNT:7". parseSerializedString reads such a string
 * back: it makes one role or form-item group per token and gathers every ACCOUNT token into a
 * single account-list group stored under "AccountList". Both methods time themselves only when
 * trace logging is on.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinderLocalGroupFactoryImpl implements BinderLocalGroupFactory {

	/** ログ */
	private static Log log = LogFactory.getLog(BinderLocalGroupFactoryImpl.class);

	@Override
	public BinderLocalGroup createNewGroup_Role(String type) throws BinderException {
		return new BinderLocalGroup_RoleImpl(type);
	}

	@Override
	public BinderLocalGroup createNewGroup_AccountList() throws BinderException {
		// This type string matches the map key that parseSerializedString stores the group under
		// and that BinderLocalGroup_AccountListImpl.getAccountListData reads.
		return new BinderLocalGroup_AccountListImpl("AccountList");
	}

	@Override
	public BinderLocalGroup createNewGroup_FormItem(String id) throws BinderException {
		return new BinderLocalGroup_FormItemImpl(id);
	}

	public Map<String, BinderLocalGroup> parseSerializedString(String str) throws BinderException {
		if (str == null) {
			return new HashMap<String, BinderLocalGroup>();
		}

		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			HashMap<String, BinderLocalGroup> resultMap = new HashMap<String, BinderLocalGroup>();

			String trimmed = StringUtil.wtrim(str);
			if (trimmed != null && (trimmed.length() > 0)) {
				String[] tokens = trimmed.split(",");

				AccountList accountListGroupMember = new AccountList();

				for (int i = 0; i < tokens.length; ++i) {
					String token = StringUtil.wtrim(tokens[i]);

					// LoginUser は読み飛ばす
					if ("LoginUser".equals(token)) {
						continue;
					}

					// split drops trailing empty strings, so "5:" yields one part and is handled
					// like "5". By contrast ":5" yields two parts with an empty class and is
					// skipped below.
					String[] buff = token.split(":");
					// パータンの定義は次の通り
					// tokenにclassを意味する文字列の格納が無い場合、
					// 次のルールに従う
					//
					// 1. "数字:"の場合ACCOUNT
					//
					// 2. 上記以外の場合には、ROLE
					//
					// Format
					// (Class):(parameter)
					if (buff.length != 2) {

						// Worked cases: "12" becomes ACCOUNT with 12, while "BinderAdmin" and
						// "a:b:c" become ROLE with their first part. An empty token, such as one
						// between two adjacent commas, becomes ROLE with an empty parameter and is
						// then dropped by the emptiness check.
						if (buff[0].length() > 0) {
							try {
								int accountId = Integer.parseInt(buff[0]);

								// 数値フォーマットとしてパースに成功した場合
								// ACCOUNTとする
								buff = new String[] { BinderLocalGroup_AccountListImpl.CLAZZ,
										String.valueOf(accountId) };
							} catch (NumberFormatException e) {
								buff = new String[] { BinderLocalGroup_RoleImpl.CLAZZ, buff[0] };
							}
						} else {

							buff = new String[] { BinderLocalGroup_RoleImpl.CLAZZ, buff[0] };
						}
					}

					String clazz = buff[0];
					String param = buff[1];

					if (StringUtils.isEmpty(clazz) || StringUtils.isEmpty(param)) {
						continue;
					}

					// Role groups are keyed by role name, so a repeated role replaces the earlier
					// entry. Form-item groups are keyed by their toString(), for example
					// "FORMITEM:12", so each item id gets its own entry. A two-part token with any
					// other class is dropped without logging.
					if (clazz.equals(BinderLocalGroup_RoleImpl.CLAZZ)) {
						// role
						resultMap.put(param,
								createNewGroup_Role(param));

					} else if (clazz.equals(BinderLocalGroup_FormItemImpl.CLAZZ)) {
						// item id
						BinderLocalGroup group = createNewGroup_FormItem(param);
						resultMap.put(group.toString(), group);

					} else if (clazz.equals(BinderLocalGroup_AccountListImpl.CLAZZ)) {
						// account id
						try {
							// A non-numeric account id is logged and skipped, and parsing
							// continues with the next token.
							int accountId = Integer.parseInt(param);
							accountListGroupMember.add(accountId);
						} catch (NumberFormatException e) {
							log.error("Invalid number format for accountId", e);
						}

					}
				}

				// The account-list group is built after the loop so that all ACCOUNT tokens land
				// in one group. It is added only if at least one account id parsed.
				if (accountListGroupMember.size() > 0) {
					BinderLocalGroup accountListGroup = createNewGroup_AccountList();
					accountListGroup.setMember(accountListGroupMember);
					resultMap.put("AccountList", accountListGroup);
				}
			}
			return resultMap;
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#parseSerializedString() took " + new Long(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	public String serializeToString(Map<String, BinderLocalGroup> binderLocalGroupMap) throws BinderException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			StringBuffer result = new StringBuffer();

			// The map must not be null. Output order follows the map's value iteration. Values
			// that are not BinderLocalGroupImpl, including null, are logged and left out, and a
			// comma is written only between entries that were written.
			for (Iterator<?> it = binderLocalGroupMap.values().iterator(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof BinderLocalGroupImpl) {
					BinderLocalGroupImpl group = (BinderLocalGroupImpl) o;

					if (result.length() > 0) {
						result.append(",");
					}
					result.append(group.toString());

				} else {
					log.error("Invalid BinderLocalGroup class type: " + (o != null ? o.getClass().getName() : "null"));
				}
			}

			return result.toString();
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#serializeToString() took " + new Long(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}

	}
}
