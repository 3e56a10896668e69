/*
 * Holds fixed lookup tables that map upper-case item keys to short lower-case item names, with one
 * table for each kind of process list: in progress, started by me, startable, handled by me in the
 * past, and history. It also provides a switch, read from system settings, that decides whether
 * process titles are shown as links. The tables are filled once by the static initializer when the
 * class loads. The switch is read from settings on every call, so a changed setting applies to the
 * next call.
 */
package jp.co.fenritia.hibiki.smartdb.processlist;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.system.Application;

public class ProcessListUtil {
	// 进行中
	public static final Map<String, String> ITEM_NAME_MAP = new HashMap<String, String>();
	// 自分が起票した
	public static final Map<String, String> ITEM_NAME_MAP_MY_STARTED;
	// 起票可能
	public static final Map<String, String> ITEM_NAME_MAP_STARTABLE;
	// 過去 自分が担当した
	public static final Map<String, String> ITEM_NAME_MAP_MY_DONE;
	// 履歴
	public static final Map<String, String> ITEM_NAME_MAP_HISTORY;
	static {
		// These maps are HashMaps, so iterating them does not follow the order of these put calls,
		// and a caller that needs a column order must get it elsewhere. A repeated put with the
		// same key would overwrite the earlier value.
		ITEM_NAME_MAP.put("ACTIVITY_TITLE", "actv_title");
		ITEM_NAME_MAP.put("PROCESS_INSTANCE_TITLE", "iprc_title");
		ITEM_NAME_MAP.put("ACTIVITY_START_DATE", "iactv_start_date");
		ITEM_NAME_MAP.put("PROCESS_TITLE", "prc_title");
		ITEM_NAME_MAP.put("STARTER", "starter");
		ITEM_NAME_MAP.put("STARTER_GROUP", "starter_group");
		ITEM_NAME_MAP.put("OWNER", "owner");
		ITEM_NAME_MAP.put("PRINCIPAL_OWNER", "princ_owner");
		ITEM_NAME_MAP.put("START_DATE", "start_date");
		ITEM_NAME_MAP.put("DATE_LIMIT", "date_limit");
		ITEM_NAME_MAP.put("PRIORITY", "priority");

		// 自分が起票した
		ITEM_NAME_MAP_MY_STARTED = new HashMap<String, String>();
		ITEM_NAME_MAP_MY_STARTED.put("PROCESS_TITLE", "prc_title");
		ITEM_NAME_MAP_MY_STARTED.put("PROCESS_INSTANCE_TITLE", "iprc_title");
		ITEM_NAME_MAP_MY_STARTED.put("ACTIVITY_TITLE", "actv_title");
		ITEM_NAME_MAP_MY_STARTED.put("ACTIVITY_START_DATE", "iactv_start_date");
		ITEM_NAME_MAP_MY_STARTED.put("OWNER", "owner");
		ITEM_NAME_MAP_MY_STARTED.put("PRINCIPAL_OWNER", "princ_owner");
		ITEM_NAME_MAP_MY_STARTED.put("START_DATE", "start_date");
		ITEM_NAME_MAP_MY_STARTED.put("END_DATE", "end_date");
		ITEM_NAME_MAP_MY_STARTED.put("REUSE", "reuse");

		// 起票可能
		ITEM_NAME_MAP_STARTABLE = new HashMap<String, String>();
		// Unlike the other four tables, the startable table has no owner, starter or start-date
		// entries. Its keys name actions and process-level fields such as start, document list,
		// memo and favorite.
		ITEM_NAME_MAP_STARTABLE.put("PROCESS_START", "prc_start");
		ITEM_NAME_MAP_STARTABLE.put("DOCUMENT_LIST", "doc_list");
		ITEM_NAME_MAP_STARTABLE.put("PROCESS_TITLE", "prc_title");
		ITEM_NAME_MAP_STARTABLE.put("MEMO", "memo");
		ITEM_NAME_MAP_STARTABLE.put("FAVORITE", "favorite");
		ITEM_NAME_MAP_STARTABLE.put("UPDATE_DATE", "update_date");

		// 過去 自分が担当した
		ITEM_NAME_MAP_MY_DONE = new HashMap<String, String>();
		ITEM_NAME_MAP_MY_DONE.put("PROCESS_TITLE", "prc_title");
		ITEM_NAME_MAP_MY_DONE.put("PROCESS_INSTANCE_TITLE", "iprc_title");
		ITEM_NAME_MAP_MY_DONE.put("PROCESS_INSTANCE_ACTIVITY","actv_title");
		ITEM_NAME_MAP_MY_DONE.put("ACTIVITY_START_DATE","iactv_start_date");
		ITEM_NAME_MAP_MY_DONE.put("OWNER", "owner");
		ITEM_NAME_MAP_MY_DONE.put("PRINCIPAL_OWNER", "princ_owner");
		ITEM_NAME_MAP_MY_DONE.put("STARTER", "starter");
		ITEM_NAME_MAP_MY_DONE.put("START_DATE", "start_date");
		ITEM_NAME_MAP_MY_DONE.put("END_DATE", "end_date");
		
		// 履歴
		ITEM_NAME_MAP_HISTORY = new HashMap<String, String>();
		ITEM_NAME_MAP_HISTORY.put("PROCESS_TITLE", "prc_title");
		ITEM_NAME_MAP_HISTORY.put("PROCESS_INSTANCE_TITLE", "iprc_title");
		ITEM_NAME_MAP_HISTORY.put("ACTIVITY_TITLE", "actv_title");
		ITEM_NAME_MAP_HISTORY.put("ACTIVITY_START_DATE",
				"iactv_start_date");
		ITEM_NAME_MAP_HISTORY.put("OWNER", "owner");
		ITEM_NAME_MAP_HISTORY.put("PRINCIPAL_OWNER",
				"princ_owner");
		ITEM_NAME_MAP_HISTORY.put("START_DATE", "start_date");
		ITEM_NAME_MAP_HISTORY.put("END_DATE", "end_date");
		ITEM_NAME_MAP_HISTORY.put("STARTER", "starter");

	}
	
	/**
	 * 判断プロセスタイトルをリンク付きで表示するか
	 * @return  true:     リンク付き
	 *          false:    リンクなし
	 */
	public static boolean displayProcessTitleWithLink() {
		// The second argument is the fallback value, so when the setting is absent, titles are
		// shown with links.
		boolean displayWithLink = Application.getHibikiApplication().getSystemDefault()
				.defaultBoolean("hibiki.process.new-ui-setting.displayProcessTitleWithLink", true);
		return displayWithLink;
	}
}
