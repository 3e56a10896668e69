/*
 * Keeps the catalog of executing-type codes that activity definitions use, each paired with a
 * message key, and turns codes into display labels through Workflow.MESSAGE_TOOL with the "Wf"
 * bundle. The constructor fills an ordered list of code/key maps once. The code-list methods read
 * that list in insertion order, and getLabel scans it. SKIP is never stored in the list, so
 * getLabel checks for it before the scan. The class also describes the IEXECTYPE master table for
 * schema creation.
 */
package jp.co.fenritia.hibiki.workflow.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;

import org.apache.commons.lang.StringUtils;

/**
 * 実施区分ユーティリティークラス.
 */
public class ExecutingTypeUtil {
	/** EXECUTINGTYPEのシングルトンインスタンス */
	private static ExecutingTypeUtil singleton = new ExecutingTypeUtil();

	/**
	 * EXECUTINGTYPEのシングルトンインスタンスを返す.
	 * @return ExecutingTypeUtilのシングルトンインスタンス
	 */
	public static ExecutingTypeUtil getInstance() { return singleton; }

	/** 実施区分：なしを表すタイプコード */
	public final static String NONE_CODE = "NONE";
	/** 実施区分：なしを表すメッセージキー */
	public final static String NONE_MESSAGEKEY = "activity.definition.handleButton.executingType.none";

	/** 実施区分：スキップを表すタイプコード */
	public final static String SKIP_CODE = "SKIP";
	/** 実施区分：スキップを表すメッセージキー */
	public final static String SKIP_MESSAGEKEY = "activity.definition.handleButton.executingType.skip";

	/** 実施区分：申請を表すタイプコード */
	public final static String APPLY_CODE = "APPLY";
	/** 実施区分：申請を表すメッセージキー */
	public final static String APPLY_MESSAGEKEY = "activity.definition.handleButton.executingType.APPLY";

	/** 実施区分：承認を表すタイプコード */
	public final static String APPROVE_CODE = "APPROVE";
	/** 実施区分：承認を表すメッセージキー */
	public final static String APPROVE_MESSAGEKEY = "activity.definition.handleButton.executingType.approve";

	/** 実施区分：否認を表すタイプコード */
	public final static String DENY_CODE = "DENY";
	/** 実施区分：否認を表すメッセージキー */
	public final static String DENY_MESSAGEKEY = "activity.definition.handleButton.executingType.deny";

	/** 実施区分：確認を表すタイプコード */
	public final static String CONFIRM_CODE = "CONFIRM";
	/** 実施区分：確認を表すメッセージキー */
	public final static String CONFIRM_MESSAGEKEY = "activity.definition.handleButton.executingType.confirm";

	/** 実施区分：コメントを表すタイプコード */
	public final static String COMMENT_CODE = "COMMENT";
	/** 実施区分：コメントを表すメッセージキー */
	public final static String COMMENT_MESSAGEKEY = "activity.definition.executingType.comment";

	/** 実施区分：再取得を表すタイプコード */
	public final static String REGAIN_CODE = "REGAIN";
	/** 実施区分：再取得を表すメッセージキー */
	public final static String REGAIN_MESSAGEKEY = "activity.definition.handleButton.executingType.regain";

	/** 実施区分：ターンダウンを表すタイプコード */
	public final static String TURNDOWN_CODE = "TURNDOWN";
	/** 実施区分：ターンダウンを表すメッセージキー */
	public final static String TURNDOWN_MESSAGEKEY = "activity.definition.handleButton.executingType.TURNDOWN";

	/** 実施区分：(稟議)回議を表すタイプコード */
	public final static String SANCTION_CODE = "SANCTION";
	/** 実施区分：(稟議)回議を表すメッセージキー */
	public final static String SANCTION_MESSAGEKEY = "activity.definition.handleButton.executingType.sanction";

	/**
	 * 実施区分のリスト定義
	 */
	private final List<Map<String,String>> executingTypeList = new ArrayList<Map<String,String>>();
	/**
	 * Builds the list in pulldown order. The shared instance is created when the class
	 * initializes, so the COMMENT check reads the setting only once, at that time; instances built
	 * later read it again. The code and key constants are compile-time constants, so they already
	 * hold their values even though the singleton field is declared above them.
	 */
	public ExecutingTypeUtil() {
		addToExecutingTypeList(NONE_CODE, NONE_MESSAGEKEY);

		addToExecutingTypeList(APPLY_CODE, APPLY_MESSAGEKEY);
		addToExecutingTypeList(APPROVE_CODE, APPROVE_MESSAGEKEY);
		addToExecutingTypeList(DENY_CODE, DENY_MESSAGEKEY);
		addToExecutingTypeList(CONFIRM_CODE, CONFIRM_MESSAGEKEY);
		addToExecutingTypeList(TURNDOWN_CODE, TURNDOWN_MESSAGEKEY);
		addToExecutingTypeList(REGAIN_CODE, REGAIN_MESSAGEKEY);

		addToExecutingTypeList(SANCTION_CODE, SANCTION_MESSAGEKEY);


		// コメントは設定で有効化されている場合のみ追加する
		if (Workflow.isEnabledAskedForComment()) {
			addToExecutingTypeList(COMMENT_CODE, COMMENT_MESSAGEKEY);
		}
	}

	/**
	 * Each entry is a fresh map with the keys "code" and "messageKey", and the other methods read
	 * entries by exactly these keys. Duplicate codes are not rejected.
	 */
	private void addToExecutingTypeList(String colValue, String messageKey) {
		Map<String, String> map = new HashMap<String,String>();
		map.put("code", colValue );
		map.put("messageKey", messageKey);
		executingTypeList.add(map);
	}

	/**
	 * プルダウンメニューに表示するための実施区分タイプのコード(messageKeyは除く)のリストを返す.
	 * @return プルダウンメニューに表示する実施区分タイプのコードのリスト
	 */
	public List<String> getExecutingTypeCodeList(){
		// Copies the codes in insertion order into a new list, so callers may change the result
		// without touching the catalog.
		List<String> list = new ArrayList<String>();
		for( Map<String,String> executingType : executingTypeList ) {
			list.add(executingType.get("code"));
		}
		return list;
	}

	/**
	 * コメントの実施区分以外のタイプコード(messageKeyは除く)のリストを返す.
	 * @return プルダウンメニューに表示する実施区分タイプのコードのリスト
	 */
	public List<String> getExecutingTypeCodeListExceptComment(){
		List<String> list = new ArrayList<String>();
		for( Map<String,String> executingType : executingTypeList ) {
			// SKIP is tested as well, although the constructor never stores it. With COMMENT
			// enabled, the result is the full code list minus its last entry, because COMMENT is
			// added last.
			if ( COMMENT_CODE.equals(executingType.get("code")) || SKIP_CODE.equals(executingType.get("code")) ) continue;
			list.add(executingType.get("code"));
		}
		return list;
	}

	/**
	 * スキップボタンを選択可能な実施区分リスト.
	 * @return スキップボタンの実施区分リスト
	 */
	public List<String> getExecutingTypeCodeListForSkipButton()  {
		// A fixed set that does not depend on the catalog or on the COMMENT setting; a new list is
		// built on every call.
		return Lists.newArrayList(NONE_CODE, APPLY_CODE, APPROVE_CODE, CONFIRM_CODE, SANCTION_CODE);
	}

	/**
	 * 指定されたコードに対応するラベルを取得する.
	 * @param executingCode プロセス定義HTMLに定義された実施区分コード
	 * @return 実施区分コードに対応するラベル。ラベルが無い場合は引数のコードをそのまま返す。
	 */
	public String getLabel(String executingCode) {
		// A null or blank code is treated as NONE, so "" yields the label of NONE_MESSAGEKEY.
		if ( StringUtils.isBlank(executingCode) ) executingCode = NONE_CODE;
		if ( executingCode.equals(SKIP_CODE) ) 	return Workflow.MESSAGE_TOOL.get(SKIP_MESSAGEKEY, "Wf");
		for( Map<String,String> executingType : executingTypeList  ){
			// The first matching entry wins. An unknown code such as "FOO" falls through the loop
			// and is returned unchanged as its own label.
			if ( executingType.get("code").equals(executingCode) ) {
				return Workflow.MESSAGE_TOOL.get(executingType.get("messageKey"), "Wf");
			}
		}
		return executingCode;	// エラーを抑制しておく
	}


	/**
	 * 実施区分マスタテーブル定義
	 * @return 実施区分
	 */
	public static TableDefinition getTableDefinition() {
		// IEXEC_ID is the primary key, and the index leads with IEXECTYPE_CODE so that lookups by
		// code can use it.
		TableDefinition tbl = new TableDefinition("IEXECTYPE");
		tbl.addColumn("IEXEC_ID", "NUMBER(20)", false);
		tbl.setPrimaryKey("IEXEC_ID");
		tbl.addColumn("IEXECTYPE_CODE", "VARCHAR2(255)", true);
		tbl.addIndex(new String[] {"IEXECTYPE_CODE", "IEXEC_ID"}, "IDX_WF_IEXECTYPE_CODE");	// ユニークでない
		return tbl;
	}


}
