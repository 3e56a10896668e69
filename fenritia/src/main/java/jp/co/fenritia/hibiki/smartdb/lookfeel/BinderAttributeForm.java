/*
 * Holds the settings edited on a binder's look-and-feel attribute screen, on top of
 * _BRDActionForm. These cover the binder id, feature enable flags, force-display and display
 * flags, and account lists that restrict printing and CSV export. They also cover CSV key items,
 * size limits, and the nested hierarchy and read-aloud definitions. Almost every member is an
 * independent getter/setter pair, so the bean keeps no rule linking one field to another. The only
 * logic reads likeData, a JSON string that getLikeDataList and getLikeDataNextIndex parse afresh
 * on every call without caching the result.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.common.account.AccountList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class BinderAttributeForm extends _BRDActionForm {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so a binder id that was never set reads as 0, not null.
	 */
	private long binderId;
	
	private boolean allowPrintBinder = false;

	// 各ルック＆フィール
	private boolean enablePrinter = false;
	private boolean enableInfo = false;
	private boolean enableGraph = false;
	private boolean enableBulkOperation = false;
	/**
	 * Each force-display flag matches an enable flag above by name (printer, graph, info, bulk
	 * operation). The bean stores the two separately and never derives one from the other.
	 */
	private boolean forceDisplayPrinter = false;
	private boolean forceDisplayGraph = false;
	private boolean forceDisplayInfo = false;
	private boolean forceDisplayBulkOperation = false;

	/**
	 * Plain display toggles, all false until a setter runs; none of them depends on the enable or
	 * force-display flags.
	 */
	private boolean displayPrinter = false;
	private boolean displayInfo = false;
	private boolean displayLock = false;
	private boolean displayHistory = false;
	private boolean displayReuse = false;
	private boolean displayRecalc = false;
	
	private boolean enableCSVExport = false;
	private boolean enableCSVExtraFiles = false;
	private boolean forceDisplayCSVExport = false;
	private boolean enableCSVExportRestrictAccount = false;
	/**
	 * Starts as an empty AccountList rather than null, so the getter returns a usable list before
	 * any setter runs. The setter can still replace it with null.
	 */
	private AccountList csvExportRestrictAccountList = new AccountList();
	private boolean enablePrinterRestrictAccount = false;
	/**
	 * Same default as the CSV list: empty, not null, until setPrinterRestrictAccountList replaces
	 * it.
	 */
	private AccountList printerRestrictAccountList = new AccountList();
	/**
	 * Has no initializer, so getCommonKeyItems returns null until set; callers must handle null as
	 * well as an empty array.
	 */
	private String[] commonKeyItems;
	
	private boolean displayDocExport = false;
	
	private boolean enableRecycleBin = false;       // ゴミ箱機能の有効・無効
	private boolean openedRecycleBin = false;       // ゴミ箱の情報参照
	/**
	 * Starts as a fresh HierarchyInfo so getParentChildDefns is non-null by default;
	 * setParentChildDefns accepts any value, null included.
	 */
	private HierarchyInfo parentChildDefns = new HierarchyInfo();   // 親子バインダー情報の指定

	private boolean enableMySearch = false;

	/**
	 * Defaults to the empty string rather than null, so callers can compare it without a null
	 * check until a setter stores null.
	 */
	private String transactionId = "";

	private boolean openedCsvExport = false;    //csv出力パネルを開いたか
	private boolean openedParentChild = false;  //親子バインダーパネルを開いたか
	
	public boolean isEnableZipPassword() {
		return enableZipPassword;
	}

	public void setEnableZipPassword(boolean enableZipPassword) {
		this.enableZipPassword = enableZipPassword;
	}

	public boolean isEnableIndividualDownload() {
		return enableIndividualDownload;
	}

	public void setEnableIndividualDownload(boolean enableIndividualDownload) {
		this.enableIndividualDownload = enableIndividualDownload;
	}

	/**
	 * Both zip-related flags have no initializer and so start false, like the explicitly
	 * initialised flags above; the accessors above read them even though they are declared later.
	 */
	private boolean enableZipPassword;
	private boolean enableIndividualDownload;

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public boolean isAllowPrintBinder() {
		return allowPrintBinder;
	}

	public void setAllowPrintBinder(boolean allowPrintBinder) {
		this.allowPrintBinder = allowPrintBinder;
	}

	public boolean isEnablePrinter() {
		return enablePrinter;
	}

	public void setEnablePrinter(boolean enablePrinter) {
		this.enablePrinter = enablePrinter;
	}

	public boolean isEnableInfo() {
		return enableInfo;
	}

	public void setEnableInfo(boolean enableInfo) {
		this.enableInfo = enableInfo;
	}

	public boolean isEnableGraph() {
		return enableGraph;
	}

	public void setEnableGraph(boolean enableGraph) {
		this.enableGraph = enableGraph;
	}

	public boolean isEnableBulkOperation() {
		return enableBulkOperation;
	}

	public void setEnableBulkOperation(boolean enableBulkOperation) {
		this.enableBulkOperation = enableBulkOperation;
	}


	public boolean isForceDisplayPrinter() {
		return forceDisplayPrinter;
	}

	public void setForceDisplayPrinter(boolean forceDisplayPrinter) {
		this.forceDisplayPrinter = forceDisplayPrinter;
	}

	public boolean isForceDisplayGraph() {
		return forceDisplayGraph;
	}

	public void setForceDisplayGraph(boolean forceDisplayGraph) {
		this.forceDisplayGraph = forceDisplayGraph;
	}

	public boolean isForceDisplayInfo() {
		return forceDisplayInfo;
	}

	public void setForceDisplayInfo(boolean forceDisplayInfo) {
		this.forceDisplayInfo = forceDisplayInfo;
	}

	public boolean isForceDisplayBulkOperation() {
		return forceDisplayBulkOperation;
	}

	public void setForceDisplayBulkOperation(boolean forceDisplayBulkOperation) {
		this.forceDisplayBulkOperation = forceDisplayBulkOperation;
	}

	public boolean isDisplayPrinter() {
		return displayPrinter;
	}

	public void setDisplayPrinter(boolean displayPrinter) {
		this.displayPrinter = displayPrinter;
	}

	public boolean isDisplayInfo() {
		return displayInfo;
	}

	public void setDisplayInfo(boolean displayInfo) {
		this.displayInfo = displayInfo;
	}

	public boolean isDisplayLock() {
		return displayLock;
	}

	public void setDisplayLock(boolean displayLock) {
		this.displayLock = displayLock;
	}

	public boolean isDisplayHistory() {
		return displayHistory;
	}

	public void setDisplayHistory(boolean displayHistory) {
		this.displayHistory = displayHistory;
	}

	public boolean isDisplayReuse() {
		return displayReuse;
	}

	public void setDisplayReuse(boolean displayReuse) {
		this.displayReuse = displayReuse;
	}

	public boolean isDisplayRecalc() {
		return displayRecalc;
	}

	public void setDisplayRecalc(boolean displayRecalc) {
		this.displayRecalc = displayRecalc;
	}

	public void setParentChildDefns(HierarchyInfo parentChildDefns) {
		this.parentChildDefns = parentChildDefns;
	}

	public HierarchyInfo getParentChildDefns() {
		return parentChildDefns;
	}
	
	/**
	 * トランザクション
	 * 
	 * @param transactionId
	 *            トランザクション
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * トランザクション
	 * 
	 * @return transactionId トランザクション
	 */
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * CSV出力機能を有効にするかどうかを設定する。
	 * 
	 * @param enableCSVExport
	 *            　CSV出力機能を有効にするかどうか
	 */
	public void setEnableCSVExport(boolean enableCSVExport) {
		this.enableCSVExport = enableCSVExport;
	}
	/**
	 * CSV出力機能を有効にするかどうかを返す。
	 * 
	 * @return
	 *          CSV出力機能を有効にするかどうか
	 */
	public boolean isEnableCSVExport() {
		return enableCSVExport;
	}

	/**
	 * CSV出力時に参照アイテムを展開するかどうかを返す。
	 * 
	 * @return
	 *          CSV出力時に参照アイテムを展開するかどうか
	 */
	public boolean isEnableCSVExtraFiles() {
		return enableCSVExtraFiles;
	}
	/**
	 * CSV出力時に参照アイテムを展開するかどうかを設定する。
	 * 
	 * @param enableCSVExtraFiles
	 *            CSV出力時に参照アイテムの内容、添付ファイルを展開するかどうか
	 */
	public void setEnableCSVExtraFiles(boolean enableCSVExtraFiles) {
		this.enableCSVExtraFiles = enableCSVExtraFiles;
	}
	/**
	 * CSV出力時の共通ID項目を設定する。
	 * 
	 * @param commonKeyItems
	 *            CSV出力時の共通ID項目
	 */
	public void setCommonKeyItems(String[] commonKeyItems) {
		// Stores the caller's array reference without copying, so later changes to that array show
		// through getCommonKeyItems.
		this.commonKeyItems = commonKeyItems;
	}
	/**
	 * CSV出力時の共通ID項目を返す。
	 * 
	 * @return
	 * 			CSV出力時の共通ID項目
	 */
	public String[] getCommonKeyItems() {
		// Returns the stored reference itself, so a caller that edits the returned array changes
		// this form's state.
		return commonKeyItems;
	}
	
	public void setForceDisplayCSVExport(boolean forceDisplayCSVExport) {
		this.forceDisplayCSVExport = forceDisplayCSVExport;
	}
	public boolean isForceDisplayCSVExport() {
		return forceDisplayCSVExport;
	}

	public boolean isEnablePrinterRestrictAccount() {
		return enablePrinterRestrictAccount;
	}
	public void setEnablePrinterRestrictAccount(boolean enablePrinterRestrictAccount) {
		this.enablePrinterRestrictAccount = enablePrinterRestrictAccount;
	}
	
	public AccountList getPrinterRestrictAccountList() {
		return printerRestrictAccountList;
	}
	public void setPrinterRestrictAccountList(
			AccountList printerReqestrictAccountList) {
		// Replaces the default empty list outright; passing null makes
		// getPrinterRestrictAccountList return null.
		this.printerRestrictAccountList = printerReqestrictAccountList;
	}

	public boolean isEnableCSVExportRestrictAccount() {
		return enableCSVExportRestrictAccount;
	}
	public void setEnableCSVExportRestrictAccount(
			boolean enableCSVExportRestrictAccount) {
		this.enableCSVExportRestrictAccount = enableCSVExportRestrictAccount;
	}
	
	public AccountList getCSVExportRestrictAccountList() {
		return csvExportRestrictAccountList;
	}
	public void setCSVExportRestrictAccountList(
			AccountList csvExportRestrictAccountList) {
		// Replaces the default empty list; passing null makes the getter return null.
		this.csvExportRestrictAccountList = csvExportRestrictAccountList;
	}
	public void setEnableMySearch(boolean enableMySearch) {
		this.enableMySearch = enableMySearch;
	}

	public boolean isEnableMySearch() {
		return enableMySearch;
	}

	public boolean isOpenedCsvExport() {
		return openedCsvExport;
	}

	public void setOpenedCsvExport(boolean openedCsvExport) {
		this.openedCsvExport = openedCsvExport;
	}

	/**
	 * @return the openedParentChild
	 */
	public boolean isOpenedParentChild() {
		return openedParentChild;
	}

	/**
	 * @param openedParentChild
	 *            the openedParentChild to set
	 */
	public void setOpenedParentChild(boolean openedParentChild) {
		this.openedParentChild = openedParentChild;
	}

	/**
	 * Like parentChildDefns, starts as a new instance, so getReadDefns is non-null until
	 * setReadDefns stores something else.
	 */
	private DocumentReadDefinition readDefns = new DocumentReadDefinition();    //読み上げ機能設定
	/**
	 * No initializer, so it starts false like the other opened flags.
	 */
	private boolean openedRead ;                                // 読み上げパネルを開いたか
	public DocumentReadDefinition getReadDefns() {
		return readDefns;
	}

	public void setReadDefns(DocumentReadDefinition readDefns) {
		this.readDefns = readDefns;
	}

	public boolean isOpenedRead() {
		return openedRead;
	}

	public void setOpenedRead(boolean openedRead) {
		this.openedRead = openedRead;
	}
	
	public boolean isDisplayDocExport() {
		return displayDocExport;
	}

	public void setDisplayDocExport(boolean displayDocExport) {
		this.displayDocExport = displayDocExport;
	}

	/**
	 * @return the enableRecycleBin
	 */
	public boolean isEnableRecycleBin() {
		return enableRecycleBin;
	}

	/**
	 * @param enableRecycleBin the enableRecycleBin to set
	 */
	public void setEnableRecycleBin(boolean enableRecycleBin) {
		this.enableRecycleBin = enableRecycleBin;
	}

	/**
	 * @return the openedRecycleBin
	 */
	public boolean isOpenedRecycleBin() {
		return openedRecycleBin;
	}

	/**
	 * @param openedRecycleBin the openedRecycleBin to set
	 */
	public void setOpenedRecycleBin(boolean openedRecycleBin) {
		this.openedRecycleBin = openedRecycleBin;
	}


	private boolean enableCSVAttachment;    //CSVへの添付ファイル付加機能の有効・無効

	public boolean isEnableCSVAttachment() {
		return enableCSVAttachment;
	}

	public void setEnableCSVAttachment(boolean enableCSVAttachment) {
		this.enableCSVAttachment = enableCSVAttachment;
	}

	/**
	 * Kept as a String and never parsed here; it is null until set, and any numeric check happens
	 * outside this bean.
	 */
	private String maxCSVTotalFileSize; //CSV添付ファイルの合計ファイルサイズ上限

	
	public String getMaxCSVTotalFileSize() {
		return maxCSVTotalFileSize;
	}

	public void setMaxCSVTotalFileSize(String maxCSVTotalFileSize) {
		this.maxCSVTotalFileSize = maxCSVTotalFileSize;
	}
	
	private boolean enableSubForm;          //サブフォーム機能の有効・無効
	private boolean openedSubForm;          //サブフォーム情報の参照
	private boolean enableMainRecord;
	
	public boolean isEnableSubForm() {
		return enableSubForm;
	}

	public void setEnableSubForm(boolean enableSubForm) {
		this.enableSubForm = enableSubForm;
	}

	public boolean isOpenedSubForm() {
		return openedSubForm;
	}

	public void setOpenedSubForm(boolean openedSubForm) {
		this.openedSubForm = openedSubForm;
	}
	
	public boolean isEnableMainRecord() {
		return enableMainRecord;
	}

	public void setEnableMainRecord(boolean enableMainRecord) {
		this.enableMainRecord = enableMainRecord;
	}

	private boolean enableDownloadItemAttachFile;
	private boolean openedDownloadAttachFile = false;
	public boolean isOpenedDownloadAttachFile() {
		return openedDownloadAttachFile;
	}

	public void setOpenedDownloadAttachFile(boolean openedDownloadAttachFile) {
		this.openedDownloadAttachFile = openedDownloadAttachFile;
	}

	public boolean isEnableDownloadItemAttachFile() {
		return enableDownloadItemAttachFile;
	}

	public void setEnableDownloadItemAttachFile(boolean enableDownloadItemAttachFile) {
		this.enableDownloadItemAttachFile = enableDownloadItemAttachFile;
	}
	
	/**
	 * Also a String with no parsing or range check, null until setMaxAttachFileSize runs.
	 */
	private String maxAttachFileSize;

	public void setMaxAttachFileSize(String maxAttachFileSize) {
		this.maxAttachFileSize = maxAttachFileSize;
	}

	public String getMaxAttachFileSize() {
		return maxAttachFileSize;
	}
	
	/**
	 * Raw JSON text. The getters below expect an object whose "data" holds an array of objects and
	 * whose "next-data-index" holds a number.
	 */
	private String likeData;
	/**
	 * Returns the unparsed text exactly as set, null included.
	 */
	public String getlikeData() {
		return this.likeData;
	}
	
	/**
	 * Builds a new list on every call by parsing likeData twice: once as an object, then its
	 * "data" value as an array. Returns null, not an empty list, when likeData was never set. For
	 * example, {"data":[{...},{...}],"next-data-index":3} yields two DocumentLikeBean objects in
	 * array order.
	 */
	public List<DocumentLikeBean> getLikeDataList() {
		if(likeData != null){
			// optString turns the "data" value back into JSON text, which fromString then parses
			// into an array. Malformed likeData makes these parse calls throw instead of returning
			// null.
			JSONArray array = JSONArray.fromString(new JSONObject(likeData).optString("data"));
			List<DocumentLikeBean> list = new ArrayList<DocumentLikeBean>();
			for(int i = 0; i < array.length(); i++){
				// Every array element must be a JSON object; getJSONObject throws on any other
				// element type.
				JSONObject json = array.getJSONObject(i);
				list.add(new DocumentLikeBean(json));
			}
			
			return list;
		}
		return null;
	}
	
	/**
	 * Reads "next-data-index" with optInt, so {"next-data-index":21} gives 21. If likeData is
	 * present but lacks the key or holds a non-numeric value, optInt returns 0.
	 */
	public int getLikeDataNextIndex(){
		if(likeData != null){
			return new JSONObject(likeData).optInt("next-data-index");
		}
		// With no likeData at all, the next index defaults to 1, not 0, so this differs from the
		// missing-key case.
		return 1;
	}

	/**
	 * Stores the text without validation; malformed JSON only surfaces when one of the getters
	 * above parses it.
	 */
	public void setLikeData(String likeData) {
		this.likeData = likeData;
	}
	
	private boolean openedLike;
	public boolean isOpenedLike() {
		return openedLike;
	}

	public void setOpenedLike(boolean openedLike) {
		this.openedLike = openedLike;
	}
	
	private boolean enableLike;
	public boolean isEnableLike() {
		return enableLike;
	}

	public void setEnableLike(boolean enableLike) {
		this.enableLike = enableLike;
	}
}
