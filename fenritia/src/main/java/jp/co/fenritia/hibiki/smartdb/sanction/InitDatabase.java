/*
 * Describes the sanction database schema as fifteen table definitions and eighteen named
 * sequences, and asks the platform utilities to make sure they exist. Each private builder returns
 * a new TableDefinition with its columns and primary key, and for seven of the tables an index on
 * GENERATION_ID. init passes every definition to TableUtils.requireTable and then every sequence
 * name to SequentialNumber.requireSequence. deleteEmptyTables walks the same fifteen table names
 * and drops the existing ones only if none of them holds rows. The table names are listed
 * separately in init and in deleteEmptyTables, so a new table has to be added to both.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

/**
 * This is a class which defines database structure for Sanction services.
 */
public class InitDatabase {
	
	//Tables
	public static final String TBL_SAC_LEVEL = "TBL_SAC_LEVEL";
	public static final String TBL_SAC_CATEGORY = "TBL_SAC_CATEGORY";
	public static final String TBL_SAC_ROUTE = "TBL_SAC_ROUTE";
	public static final String TBL_SAC_LEVEL_GROUP = "TBL_SAC_LEVEL_GROUP";
	public static final String TBL_SAC_ROUTE_LEVEL = "TBL_SAC_ROUTE_LEVEL";
	public static final String TBL_SAC_ROUTE_LEVEL_DETAIL = "TBL_SAC_ROUTE_LEVEL_DETAIL";
	public static final String TBL_SAC_ROUTE_BRANCH= "TBL_SAC_ROUTE_BRANCH";
	public static final String TBL_SAC_ROUTE_BRANCH_DETAIL = "TBL_SAC_ROUTE_BRANCH_DETAIL";
	public static final String TBL_SAC_ROUTE_APPROVAL = "TBL_SAC_ROUTE_APPROVAL";
	public static final String TBL_SAC_ROUTE_OPTIONS = "TBL_SAC_ROUTE_OPTIONS";
	public static final String TBL_SAC_ROUTE_PROCESS = "TBL_SAC_ROUTE_PROCESS";
	public static final String TBL_SAC_ROUTE_IPRC = "TBL_SAC_ROUTE_IPRC";
	public static final String TBL_SAC_DELEGATION = "TBL_SAC_DELEGATION";
	public static final String TBL_SAC_DELEG_DETAIL= "TBL_SAC_DELEG_DETAIL";
	/**
	 * The constant name spells out PROCESS_TEMPLATE, but the table name actually used for creating
	 * and dropping is the shorter TBL_SAC_PRC_TEMPLATE_SETTINGS, so search the database for that
	 * string.
	 */
	public static final String TBL_SAC_PROCESS_TEMPLATE_SETTINGS = "TBL_SAC_PRC_TEMPLATE_SETTINGS";
	
	/**
	 * Builds a new definition on each call, with init as its caller here. Only LEVEL_KEY_ID is the
	 * primary key, so nothing in this definition stops rows from repeating a LEVEL_ID, for example
	 * once per GENERATION_ID. The same split between an 18-digit key and a 10-digit ID appears in
	 * the category, route and delegation tables.
	 */
	private static TableDefinition getSanctionLevelTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_LEVEL);
		table.addColumn("LEVEL_KEY_ID", "NUMBER(18)", false);// 內部索引鍵ID
		table.addColumn("LEVEL_ID", "NUMBER(10)", false);// ID
		table.addColumn("LEVEL_SORT", "NUMBER(3)", false);// 表示順
		table.addColumn("LEVEL_TITLE", "VARCHAR2(300)", false);// 承認経路タイトル
		table.addColumn("TYPE", "NUMBER(1)", false);// 種類
		// GID is a 2000-character text column here, while the level group and delegation tables
		// declare GID as NUMBER(10). Code that moves values between these tables has to convert
		// between text and number.
		table.addColumn("GID", "VARCHAR2(2000)", true);// ログイン名（区切り文字つき）
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("LEVEL_KEY_ID");
		// The level, level group, category, route, route branch, branch detail and route level
		// tables get this kind of GENERATION_ID index. The other tables get no addIndex call at
		// all.
		table.addIndex("GENERATION_ID", "IDX_SAC_LEVEL_GENID");
		return table;
	}
	
	private static TableDefinition getSanctionLevelGroupTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_LEVEL_GROUP);
		table.addColumn("LEVEL_GROUP_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("GID" , "NUMBER(10)", false);// グループID
		table.addColumn("LEVEL_ID", "NUMBER(10)", false);// 承認経路ID
		// PARENT_ID is declared with true, unlike the other columns of this table, so it is the
		// one column here that differs in that flag.
		table.addColumn("PARENT_ID", "NUMBER(10)", true);// 上位のグループID
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("LEVEL_GROUP_ID");
		table.addIndex("GENERATION_ID", "IDX_SAC_LEVEL_GROUP_GENID");
		return table;
	}
	
	private static TableDefinition getSanctionCategoryTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_CATEGORY);
		table.addColumn("CATEGORY_KEY_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("CATEGORY_ID", "NUMBER(10)", false);// カテゴリID
		table.addColumn("CATEGORY_TITLE", "VARCHAR2(300)", false);// フォルダタイトル
		table.addColumn("PARENT_ID", "NUMBER(10)", false);// 親フォルダ
		table.addColumn("SORT", "NUMBER(3)", false);// 表示順
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("CATEGORY_KEY_ID");
		table.addIndex("GENERATION_ID", "IDX_SAC_CATEGORY_GENID");
		return table;
	}
	
	/**
	 * Links to the category table through CATEGORY_ID and to another route through PARENT_ID. Both
	 * are plain NUMBER(10) columns; this definition declares no foreign key.
	 */
	private static TableDefinition getSanctionRouteTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE);
		table.addColumn("ROUTE_KEY_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("ROUTE_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("ROUTE_TITLE", "VARCHAR2(300)", false);// 承認経路タイトル
		table.addColumn("STATUS", "NUMBER(1)", false);// 強制上書き状態
		table.addColumn("CATEGORY_ID", "NUMBER(10)", false);// カテゴリID
		table.addColumn("PARENT_ID", "NUMBER(10)", false);// 親経路ID
		table.addColumn("OPTION_TYPE", "NUMBER(1)", false);// 親経路利用方法
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("ROUTE_KEY_ID");
		table.addIndex("GENERATION_ID", "IDX_SAC_ROUTE_GENID");
		return table;
	}
	
	private static TableDefinition getSanctionRouteBranchTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE_BRANCH);
		table.addColumn("BRANCH_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("ROUTE_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("TYPE", "NUMBER(1)", false);// 分岐タイプ
		table.addColumn("TITLE", "VARCHAR2(300)", true);// 分岐タイトル
		table.addColumn("DEFAULT_ROUTE_ID", "NUMBER(10)", false);// 初期承認経路
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("BRANCH_ID");
		table.addIndex("GENERATION_ID", "IDX_SAC_ROUTE_BRANCH_GENID");
		return table;
	}
	
	/**
	 * The detail rows carry ROUTE_ID but no BRANCH_ID column. A detail row can therefore be tied
	 * only to a route, and SORT gives the order of its rows.
	 */
	private static TableDefinition getSanctionRouteBranchDetailTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE_BRANCH_DETAIL);
		table.addColumn("DETAIL_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("ROUTE_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("PARAM1", "VARCHAR2(300)", true);// 分岐条件パラメータ1
		table.addColumn("PARAM2", "VARCHAR2(300)", true);// 分岐条件パラメータ2
		table.addColumn("SORT", "NUMBER(3)", false);// 表示順
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("DETAIL_ID");
		table.addIndex("GENERATION_ID", "IDX_SAC_ROUTE_DETAIL_GENID");
		return table;
	}
	
	private static TableDefinition getSanctionRouteLevelTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE_LEVEL);
		table.addColumn("ROUTE_LEVEL_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("ROUTE_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("LEVEL_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("CONFIRM_TYPE", "NUMBER(1)", false);// 確認タイプ
		// ALLORONE is the only column in this class added with the four-argument addColumn, with 0
		// as the extra value. Every other column uses the three-argument form.
		table.addColumn("ALLORONE", "NUMBER(1)", false, 0);// 全員それとも１名承認か？
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("ROUTE_LEVEL_ID");		
		table.addIndex("GENERATION_ID", "IDX_SAC_ROUTE_LEVEL_GENID");
		return table;
	}
	
	/**
	 * It has no GENERATION_ID index, unlike the route level table it sits beside. SPECGID is a
	 * 2000-character text column like GID in the level table.
	 */
	private static TableDefinition getSanctionRouteLevelDetailTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE_LEVEL_DETAIL);
		table.addColumn("DETAIL_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("ROUTE_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("LEVEL_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("SPECCONFIRMTITLE", "VARCHAR2(300)", true);// 確認タイトル
		table.addColumn("SPECGID", "VARCHAR2(2000)", false);// ID
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("DETAIL_ID");		
		return table;
	}
	
	private static TableDefinition getSanctionRouteApprovalTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE_APPROVAL);
		table.addColumn("APPROVAL_KEY_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("ROUTE_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("APPROVAL_TYPE", "NUMBER(1)", false);// 承認方法
		table.addColumn("SELF_APPROVAL", "NUMBER(1)", false);// 申請者が承認者になった場合承認する
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("APPROVAL_KEY_ID");
		return table;
	}
	
	/**
	 * The ten OPTION columns are generic 300-character text slots, and the schema gives them no
	 * meaning. What each slot holds is decided entirely by the code that reads and writes this
	 * table.
	 */
	private static TableDefinition getSanctionRouteOptionsTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE_OPTIONS);
		table.addColumn("OPTIONS_KEY_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("ROUTE_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("OPTION1", "VARCHAR2(300)", true); // OPTIONS1
		table.addColumn("OPTION2", "VARCHAR2(300)", true); // OPTIONS
		table.addColumn("OPTION3", "VARCHAR2(300)", true); // OPTIONS
		table.addColumn("OPTION4", "VARCHAR2(300)", true); // OPTIONS
		table.addColumn("OPTION5", "VARCHAR2(300)", true); // OPTIONS
		table.addColumn("OPTION6", "VARCHAR2(300)", true); // OPTIONS
		table.addColumn("OPTION7", "VARCHAR2(300)", true); // OPTIONS
		table.addColumn("OPTION8", "VARCHAR2(300)", true); // OPTIONS
		table.addColumn("OPTION9", "VARCHAR2(300)", true); // OPTIONS
		table.addColumn("OPTION10", "VARCHAR2(300)", true); // OPTIONS10
		table.addColumn("GENERATION_ID", "NUMBER(10)", false);// 世代ID
		table.addCommonColumns();
		table.setPrimaryKey("OPTIONS_KEY_ID");
		return table;
	}

	/**
	 * There is no GENERATION_ID or index here. PROCESS_ID is NUMBER(19) and ACTV_ID is NUMBER(20).
	 * Both ranges reach past Long.MAX_VALUE (9223372036854775807, which has 19 digits): for
	 * example, 9999999999999999999 fits NUMBER(19) but not a Java long.
	 */
	private static TableDefinition getSanctionRouteProcessTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE_PROCESS);
		table.addColumn("ROUTE_PROCESS_ID", "NUMBER(18)", false);// 内部索引鍵ID
		table.addColumn("ROUTE_ID", "NUMBER(10)", false);// 承認経路ID
		table.addColumn("PROCESS_ID", "NUMBER(19)", false);// プロセスID
		table.addColumn("ACTV_ID", "NUMBER(20)", false);// 文書選択を取得するための値
		table.addCommonColumns();
		table.setPrimaryKey("ROUTE_PROCESS_ID");
		return table;
	}

	/**
	 * This is the only table built without addCommonColumns. It also has no GENERATION_ID, and its
	 * key IPRC_ID is NUMBER(20). None of the sequences required in init has a bound of that width.
	 */
	private static TableDefinition getSanctionRouteIPCTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_ROUTE_IPRC);
		table.addColumn("IPRC_ID", "NUMBER(20)", false);// 通知設定ID
		table.addColumn("START_GID", "NUMBER(10)", false);// 需要グルー
		table.addColumn("PARAM1", "VARCHAR2(120)", true);
		table.addColumn("PARAM2", "VARCHAR2(120)", true);
		table.setPrimaryKey("IPRC_ID");
		return table;
	}
	
    /**
     * It records a delegation from the GID column to the GELEG_UID column for one LEVEL_ID. The
     * validity window is held as two text columns of up to 19 characters each, not as a date type.
     * VALID_FLAG is a separate one-digit state column.
     */
    private static TableDefinition getSanctionDelegationTable() {
        TableDefinition table = new TableDefinition(TBL_SAC_DELEGATION);
        table.addColumn("DELEG_KEY_ID", "NUMBER(18)", false);	// 内部索引鍵ID
        table.addColumn("DELEG_ID", "NUMBER(10)", false);		// 委任ID
        table.addColumn("GID", "NUMBER(10)", false);			// 委任者
        table.addColumn("GELEG_UID", "NUMBER(10)", false);		// 被委任者
		table.addColumn("LEVEL_ID", "NUMBER(10)", false);		// 承認経路ID
        table.addColumn("DELEG_START", "VARCHAR2(19)", true);	// 委任期限（開始）
        table.addColumn("DELEG_END", "VARCHAR2(19)", true);		// 委任期限（終了）
        table.addColumn("VALID_FLAG", "NUMBER(1)", false);		// 有効／無効状態
        table.addColumn("GENERATION_ID", "NUMBER(10)", false);	// 世代ID
        table.addCommonColumns();
        table.setPrimaryKey("DELEG_KEY_ID");
		return table;
	}
    
    /**
     * Each row ties one DELEG_ID to one ROUTE_ID, so a delegation covering several routes takes
     * several rows. All of them share that DELEG_ID and differ in DELEG_DETAIL_ID.
     */
    private static TableDefinition getSanctionDelegationDetailTable() {
        TableDefinition table = new TableDefinition(TBL_SAC_DELEG_DETAIL);
        table.addColumn("DELEG_DETAIL_ID", "NUMBER(18)", false);	// 内部索引鍵ID
        table.addColumn("DELEG_ID", "NUMBER(10)", false);			// 委任ID
        table.addColumn("ROUTE_ID", "NUMBER(10)", false);			// 承認経路ID
        table.addColumn("GENERATION_ID", "NUMBER(10)", false);		// 世代ID
        table.addCommonColumns();
        table.setPrimaryKey("DELEG_DETAIL_ID");
        return table;
    }
    
    /**
     * Template data goes in a CLOB column, and MEMO allows up to 4000 characters. Like the process
     * table, it has no GENERATION_ID column.
     */
    private static TableDefinition getSanctionPrcTltSettingsTable() {
		TableDefinition table = new TableDefinition(TBL_SAC_PROCESS_TEMPLATE_SETTINGS);
		table.addColumn("SETTINGS_ID", "NUMBER(18)", false);		// 内部索引鍵ID
		table.addColumn("TEMPLATE_NAME", "VARCHAR2(300)", false);	// タイトル
		table.addColumn("FILE_NAME", "VARCHAR2(300)", false);		// ファイル名
		table.addColumn("MEMO", "VARCHAR2(4000)", true);			// メモ
		table.addColumn("TEMPLATE_DATA", "CLOB", false);			// テンプレートデータ
		table.addColumn("DEFAULT_FLAG", "NUMBER(1)", false);		// 初期状態
		table.addCommonColumns();
		table.setPrimaryKey("SETTINGS_ID");
		return table;
	}
	
	/**
	 * Sequence names are lowercase strings. Nothing in this class ties a sequence to a table
	 * column; that pairing lives wherever the numbers are drawn.
	 */
	public static final String SEQ_SAC_LEVEL_KEY_ID = "sac_level_key_no";
	public static final String SEQ_SAC_LEVEL_ID = "sac_level_no";
	public static final String SEQ_SAC_LEVEL_GROUP_ID = "sac_level_group_no";
	public static final String SEQ_ROUTE_KEY_ID = "sac_route_key_no";
	public static final String SEQ_ROUTE_ID = "sac_route_no";
	public static final String SEQ_BRANCH_ID = "sac_branch_no";
	public static final String SEQ_DETAIL_ID = "sac_detail_no";
	public static final String SEQ_ROUTE_LEVEL_ID = "sac_route_level_no";
	public static final String SEQ_ROUTE_LEVEL_DETAIL_ID = "sac_route_level_detail_no";
	public static final String SEQ_ROUTE_APPROVAL_KEY_ID = "sac_route_approval_key_no";
	public static final String SEQ_SAC_ROUTE_OPTIONS_KEY_ID = "sac_route_options_key_no";
	public static final String SEQ_SAC_CATEGORY_KEY_ID = "sac_category_key_no";
	public static final String SEQ_SAC_CATEGORY_ID = "sac_category_no";
	public static final String SEQ_SAC_ROUTE_PROCESS_ID = "sac_route_process_no";
	public static final String SEQ_SAC_DELEG_KEY_ID = "sac_deleg_key_no";
	public static final String SEQ_SAC_DELEG_ID = "sac_deleg_no";
	public static final String SEQ_SAC_DELEG_DETAIL_KEY_ID = "sac_deleg_detail_key_no";
	public static final String SEQ_SAC_PRC_TLT_KEY_ID = "sac_prc_tlt_key_no";
	
	
	/**
	 * Calls run strictly in order, all tables first and then all sequences. If any call throws,
	 * the exception propagates and every later table or sequence in the list is not attempted
	 * during that call.
	 */
	public static void init() throws Exception {
		TableUtils.requireTable(getSanctionLevelTable());
		TableUtils.requireTable(getSanctionLevelGroupTable());
		TableUtils.requireTable(getSanctionCategoryTable());
		TableUtils.requireTable(getSanctionRouteTable());
		TableUtils.requireTable(getSanctionRouteLevelTable());
		TableUtils.requireTable(getSanctionRouteLevelDetailTable());
		TableUtils.requireTable(getSanctionRouteBranchTable());
		TableUtils.requireTable(getSanctionRouteBranchDetailTable());
		TableUtils.requireTable(getSanctionRouteApprovalTable());
		TableUtils.requireTable(getSanctionRouteOptionsTable());
		TableUtils.requireTable(getSanctionRouteProcessTable());
		TableUtils.requireTable(getSanctionRouteIPCTable());
		TableUtils.requireTable(getSanctionDelegationTable());
		TableUtils.requireTable(getSanctionDelegationDetailTable());
        TableUtils.requireTable(getSanctionPrcTltSettingsTable());
		// Every sequence gets the same arguments apart from its name and upper bound. The bound
		// matches the width of the column it fills: eighteen nines (999999999999999999) for
		// NUMBER(18) keys, and ten nines for NUMBER(10) IDs.
		SequentialNumber.requireSequence(SEQ_SAC_LEVEL_KEY_ID, 1, 999999999999999999L, 1, false);
		// The bound 9999999999 is larger than Integer.MAX_VALUE (2147483647), so the literal needs
		// the L suffix. IDs from this sequence therefore have to be held in a long, not an int.
		SequentialNumber.requireSequence(SEQ_SAC_LEVEL_ID, 1, 9999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_CATEGORY_KEY_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_CATEGORY_ID, 1, 9999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_LEVEL_GROUP_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_ROUTE_LEVEL_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_ROUTE_LEVEL_DETAIL_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_ROUTE_APPROVAL_KEY_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_ROUTE_OPTIONS_KEY_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_ROUTE_KEY_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_ROUTE_ID, 1, 9999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_BRANCH_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_DETAIL_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_ROUTE_PROCESS_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_DELEG_KEY_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_DELEG_ID, 1, 9999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_DELEG_DETAIL_KEY_ID, 1, 999999999999999999L, 1, false);
		SequentialNumber.requireSequence(SEQ_SAC_PRC_TLT_KEY_ID, 1, 999999999999999999L, 1, false);
	}

    /**
     * It uses its own fifteen-name list instead of the builders, so it works from names alone.
     * isDeleteTables starts true and is set to false only when a table with rows is found.
     * deleteTables collects the names that are actually present.
     */
    public static void deleteEmptyTables() throws Exception {
    	List<String> allSanctionTables = new ArrayList<String>();
    	List<String> deleteTables = new ArrayList<String>();
    	boolean isDeleteTables = true;
    	allSanctionTables.add(TBL_SAC_LEVEL);
    	allSanctionTables.add(TBL_SAC_CATEGORY);
    	allSanctionTables.add(TBL_SAC_ROUTE);
    	allSanctionTables.add(TBL_SAC_LEVEL_GROUP);
    	allSanctionTables.add(TBL_SAC_ROUTE_LEVEL);
    	allSanctionTables.add(TBL_SAC_ROUTE_LEVEL_DETAIL);
    	allSanctionTables.add(TBL_SAC_ROUTE_BRANCH);
    	allSanctionTables.add(TBL_SAC_ROUTE_BRANCH_DETAIL);
    	allSanctionTables.add(TBL_SAC_ROUTE_APPROVAL);
    	allSanctionTables.add(TBL_SAC_ROUTE_OPTIONS);
    	allSanctionTables.add(TBL_SAC_ROUTE_PROCESS);
    	allSanctionTables.add(TBL_SAC_ROUTE_IPRC);
    	allSanctionTables.add(TBL_SAC_DELEGATION);
    	allSanctionTables.add(TBL_SAC_DELEG_DETAIL);
    	allSanctionTables.add(TBL_SAC_PROCESS_TEMPLATE_SETTINGS);

    	// Tables are dropped only when every existing sanction table is empty
    	for (String tableName : allSanctionTables) {
			// A table that does not exist is skipped instead of counted as non-empty. This lets a
			// partly created schema still be removed.
			if (!TableUtils.tableExists(tableName)) {
				continue;
			}
			// As soon as one existing table has data, the loop stops and the collected names are
			// discarded. For example, if TBL_SAC_LEVEL is empty and TBL_SAC_CATEGORY has rows,
			// TBL_SAC_LEVEL is collected first, then the list is cleared at TBL_SAC_CATEGORY.
			// Nothing is dropped, not even the empty level table.
			if (TableUtils.dataExistsInTable(tableName)) {
				isDeleteTables = false;
				deleteTables.clear();
				break;
			} else {
				deleteTables.add(tableName);
			}
    	}

		// When no sanction table exists at all, the flag stays true and dropTables is still
		// called, with an empty list.
		if (isDeleteTables) {
			TableUtils.dropTables(deleteTables, true);
		}
    }
}
