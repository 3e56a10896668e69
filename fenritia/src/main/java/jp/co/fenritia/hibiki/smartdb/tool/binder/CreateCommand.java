/*
 * Implements the create binder console command. The arguments after the word binder are name:value
 * pairs, each name limited to a fixed set, and they are collected into a map in which a later
 * duplicate replaces an earlier one. After the database is initialised, each value is validated in
 * turn and copied onto a new APIBinder from the BinderManager. The first failure prints a message
 * and returns without saving. Only when every check passes is the binder saved and its new id
 * printed.
 */
package jp.co.fenritia.hibiki.smartdb.tool.binder;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jline.ArgumentCompletor;
import jline.Completor;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class CreateCommand implements Command {

	/**
	 * These are the accepted property names; any other text before the colon is rejected, and
	 * getCompletions offers the same names with a trailing colon.
	 */
	private static final String[] PROPERTY_NAMES = { "name", "phoneticName",
			"key", "parentId", "owner", "adminList" };

	@Override
	public void execute(Console console, String[] args) {
		if (args.length == 0) {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		// At least one property must follow binder. ArrayUtils.subarray clamps the end of 10000 to
		// the array length, so [binder, name:A] becomes [name:A].
		if (args.length > 1 && "binder".equals(args[0])) {
			args = (String[]) ArrayUtils.subarray(args, 1, 10000);
		} else {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		Map<String, String> params = Maps.newHashMap();
		for (String property : args) {
			// Only the first colon splits the pair, so a value may itself contain colons, e.g.
			// key:a:b gives key with value a:b.
			int i = property.indexOf(':');
			if (i == -1) {
				console.message("create.binder.error.property.invalid", property);
				console.println();
				usage(console);
				return;
			}

			String pName = property.substring(0, i);
			if (!ArrayUtils.contains(PROPERTY_NAMES, pName)) {
				console.message("create.binder.error.property.invalid", property);
				console.println();
				usage(console);
				return;
			}

			String pValue = property.substring(i + 1);
			params.put(pName, pValue);
		}

		if (!Tool.initSmartDB(console))
			return;

		try {
			SmartdbAPI api = SmartdbAPI.getStandaloneSmartdbAPI();
			BinderManager bm = api.getBinderManager();
			APIBinder binder = bm.newBinder();

			String name = params.get("name");
			if (StringUtils.isEmpty(name)) {
				console.message("create.binder.error.name.empty");
				return;
			} else if (StringUtil.getUtf8Length(name) > 480) {
				console.message("create.binder.error.name.tooLong", name);
				return;
			}
			binder.setName(name);

			String phoneticName = params.get("phoneticName");
			if (StringUtils.isEmpty(phoneticName)) {
				console.message("create.binder.error.phoneticName.empty");
				return;
			} else if (StringUtil.getUtf8Length(phoneticName) > 480) {
				console.message("create.binder.error.phoneticName.tooLong", phoneticName);
				return;
			}
			binder.setPhoneticName(phoneticName);

			String owner = params.get("owner");
			if (StringUtils.isEmpty(owner)) {
				console.message("create.binder.error.owner.empty");
				return;
			} else if (!isInteger(owner)) {
				console.message("create.binder.error.owner.notNumeric", owner);
				return;
			} else {
				Account ownerAccount = SmartdbAPI.getAccount(Integer
						.parseInt(owner));
				// The owner must exist, be valid and have isUser false, whereas the admin entries
				// below only need to exist and be valid.
				if (ownerAccount == null || ownerAccount.isUser()
						|| !ownerAccount.isValid()) {
					console.message("create.binder.error.owner.notFound", owner);
					return;
				}
				binder.setOwner(ownerAccount);
			}

			String adminList = params.get("adminList");
			if (StringUtils.isEmpty(adminList)) {
				console.message("create.binder.error.adminList.empty");
				return;
			} else {
				// split drops trailing empty strings, so 1,2, yields two ids, while an empty
				// middle entry as in 1,,2 fails isInteger.
				String[] adminArr = adminList.split(",");
				List<Account> adminAccounts = Lists.newArrayList();
				for (String adminIdStr : adminArr) {
					if (!isInteger(adminIdStr)) {
						console.message("create.binder.error.adminList.notNumeric", adminIdStr);
						return;
					}
					Account adminAccount = SmartdbAPI.getAccount(Integer
							.parseInt(adminIdStr));
					if (adminAccount == null || !adminAccount.isValid()) {
						console.message("create.binder.error.adminList.notFound", adminIdStr);
						return;
					}
					adminAccounts.add(adminAccount);
				}
				// This is reached when the value is only commas, e.g. a single comma splits to an
				// empty array.
				if (adminAccounts.isEmpty()) {
					console.message("create.binder.error.adminList.empty");
					return;
				}
				binder.setAdminList(adminAccounts);
			}

			String key = params.get("key");
			if (!StringUtils.isEmpty(key)) {
				try {
					// The value returned by checkKey replaces the raw key for the duplicate check
					// and for saving. On rejection, the cause's message is printed when there is
					// one.
					key = CABHelper.checkKey(key);
				} catch (IllegalArgumentException e) {
					console.message("create.binder.error.key.invalid", key);
					if (e.getCause() != null) {
						console.println(e.getCause().getMessage());
					} else {
						console.println(e.getMessage());
					}
					return;
				}

				// キー重複チェック
				try {
					// If this lookup returns normally, the key is taken. Any exception it throws
					// is read as the key being free, so setBinderKey runs only in the catch.
					bm.findBinderIdByKey(key);
					console.message("create.binder.error.key.duplicated", key);
					return;
				} catch (Exception e) {
					binder.setBinderKey(key);
				}
			}

			String parentId = params.get("parentId");
			if (!StringUtils.isEmpty(parentId)) {
				if(!isInteger(parentId)) {
					console.message("create.binder.error.parentId.notNumeric", parentId);
					return;
				}
				// The value passed isInteger, so it is parsed as a long but never exceeds the int
				// range.
				long numParentId = Long.parseLong(parentId);
				// 0はルート
				if (numParentId != 0) {
					// A non-zero parent must be an existing binder of cabinet type; zero skips
					// this and setParentId is not called.
					Binder cabinet = BRD.getBinderDAO().findById(numParentId);
					if (cabinet == null
							|| cabinet.getType() != Binder.TYPE_CABINET) {
						console.message("create.binder.error.parentId.notFound", parentId);
						return;
					}
					binder.setParentId(numParentId);
				}
			}

			bm.saveBinder(binder);

			console.message("create.binder.message.success",
					String.valueOf(binder.getId()));

		} catch (Exception e) {
			// Any exception from lookup, validation or saving is reported with the command name
			// and its stack trace printed.
			console.error(e, "tool.error.command.error", getName());
			e.printStackTrace();
		}

	}

	@Override
	public String getName() {
		return "create";
	}

	/**
	 * Accepts exactly what Integer.parseInt accepts: a leading sign passes, while whitespace and
	 * values outside the int range fail. Null also returns false, because parseInt throws
	 * NumberFormatException for it.
	 */
	private boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	@Override
	public String getDescription() {
		return new MessageTool().get("create.binder.message", "BRD_Tool");
	}

	@Override
	public void usage(Console console) {
		console.message("create.binder.message");
		console.message("create.binder.usage");
		console.message("create.binder.usage.1");
		console.message("create.binder.usage.2");
		console.message("create.binder.usage.3");
		console.message("create.binder.usage.4");
		console.message("create.binder.usage.5");
		console.message("create.binder.usage.6");
		console.println();
	}

	@Override
	public Completor getCompletions() {
		// Offers the create and binder words followed by the six property prefixes accepted by
		// execute.
		return new jline.ArgumentCompletor(
				Tool.completors("create", "binder", "name:", "phoneticName:",
						"key:", "parentId:", "owner:", "adminList:"));
	}
}
