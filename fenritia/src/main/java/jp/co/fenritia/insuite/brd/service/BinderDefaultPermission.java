/*
 * Supplies the role names given create, read, update, delete and bulk-operation rights by default
 * on a new binder. The constructor reads the system default configuration once, and a
 * comma-separated value under brd.binder.default-permission. plus the right name replaces that
 * right's built-in list. A failure while reading is logged and keeps whatever lists were set
 * before it.
 */
package jp.co.fenritia.insuite.brd.service;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * バインダーを発行する場合のデフォルトアクセス権をセットするサービス実装クラス。
 *
 */
public class BinderDefaultPermission {

	private static final Log log = LogFactory.getLog(BinderDefaultPermission.class);

	private static final String CONF_DEFAULT_PERMISSION = "brd.binder.default-permission.";
	private static final String CONF_KEY_CREATE = "create";
	private static final String CONF_KEY_READ = "read";
	private static final String CONF_KEY_UPDATE = "update";
	private static final String CONF_KEY_DELETE = "delete";
	private static final String CONF_KEY_BULK_OPERATION = "bulk-operation";

	/**
	 * Built-in defaults; a configured value replaces the whole array rather than adding to it.
	 */
	private String[] permitCreate = {
			"BinderReader",
			"FormDesigner",
			"DocManager",
			"DocCreator"
		};
	private String[] permitRead= {
			"BinderReader",
			"FormDesigner",
			"DocManager",
			"DocReader",
			"DocRegAccount",
		};
	private String[] permitUpdate= {
			"DocManager",
			"FormDesigner",
			"DocRegAccount",
		};
	private String[] permitDelete= {
			"DocManager",
			"FormDesigner",
			"DocRegAccount",
		};
	/**
	 * Empty by default, so no role gets bulk-operation rights unless configured.
	 */
	private String[] permitBulkOperation= new String[0];




	/**
	 * コンストラクター。システム設定からデフォルトのアクセス権を読み込む。
	 */
	protected BinderDefaultPermission() {
		try {
			loadDefaultXml();
		} catch (Exception e) {
			log.error("Failed to load default permittion.", e);
		}
	}

	@SuppressWarnings("deprecation")
	private void loadDefaultXml() throws Exception {
		// Each key is the prefix plus a right name, for example
		// brd.binder.default-permission.read.
		Configuration conf =
				Application.getHibikiApplication().getSystemDefault();
		String val = null;

		val = conf.getString(CONF_DEFAULT_PERMISSION + CONF_KEY_CREATE);
		// Only a present key overrides; a missing one keeps the built-in list.
		if (val != null) {
			permitCreate = parsePermissions(val);
			val = null;
		}

		val = conf.getString(CONF_DEFAULT_PERMISSION + CONF_KEY_READ);
		if (val != null) {
			permitRead = parsePermissions(val);
			val = null;
		}

		val = conf.getString(CONF_DEFAULT_PERMISSION + CONF_KEY_UPDATE);
		if (val != null) {
			permitUpdate = parsePermissions(val);
			val = null;
		}

		val = conf.getString(CONF_DEFAULT_PERMISSION + CONF_KEY_DELETE);
		if (val != null) {
			permitDelete = parsePermissions(val);
			val = null;
		}

		val = conf.getString(CONF_DEFAULT_PERMISSION + CONF_KEY_BULK_OPERATION);
		if (val != null) {
			permitBulkOperation = parsePermissions(val);
			val = null;
		}

	}

	private String[] parsePermissions(String value) {
		if (value == null) {
			return null;
		}
		List<String> permissions = new ArrayList<String>();
		// Each piece is trimmed, so " DocManager , DocReader" gives DocManager and DocReader, and
		// "a,,b" keeps an empty string between them.
		String[] toks = value.split(",");
		for (String token : toks) {
			token = token.trim();
			permissions.add(token);
		}
		String[] result = new String[permissions.size()];
		for (int i = 0 ; i < permissions.size() ; i++) {
			result[i] = (String)permissions.get(i);
		}
		return result;
	}

	/**
	 * Each getter returns the held array itself, so a caller's change to it shows in later reads.
	 */
	protected String[] getPermitCreate() {
		return permitCreate;
	}

	protected String[] getPermitRead() {
		return permitRead;
	}

	protected String[] getPermitUpdate() {
		return permitUpdate;
	}

	protected String[] getPermitDelete() {
		return permitDelete;
	}

	protected String[] getPermitBulkOperation() {
		return permitBulkOperation;
	}

}
