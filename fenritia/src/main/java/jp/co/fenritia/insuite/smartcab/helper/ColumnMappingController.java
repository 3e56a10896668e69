/*
 * Maps the columns of an uploaded CSV onto the data items of a smart cabinet form so that an
 * import knows which item each column fills. The constructor stores the header row and one sample
 * row, then initializeMaps builds the mappable item list and pre-selects items whose id or handle
 * matches each header. In update mode a column holding the record id can also be mapped. The
 * instance is kept in the session between requests; its item map and list are transient, so
 * getFromSession rebuilds them against the current form before the object is used again.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.FileUploadItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.LabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoadError;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.struts.MessageTool;
import org.jfree.util.Log;

/**
 * CSVデータから予め定義されているフォームの各項目へのマッピングを制御する。
 */
public class ColumnMappingController implements Serializable {

	protected static final long serialVersionUID = 1L;

	// CSV_ROW
	private String[] csvTitles;
	
	// SmartCabinet
	private transient Map<Integer, FormItem> itemMap;
	
	// SmartCabinet
	private transient ArrayList<FormItem> itemList;
	
	/**
	 * Same length as csvTitles and indexed by zero-based column; each entry is the mapped item id,
	 * 0 for an unmapped column, or RECORD_ID_AS_ITEMID for the record id column.
	 */
	private int[] selectedItems; // <-> csvTitles

	/**
	 * サブフォームのブロックキー用
	 */
	private int[] selectedCommonKeys; // <-> csvTitles

	/**
	 * サブフォームのブロックキーのcsvTittleのカラム番号
	 */
	private int subformBlockKeyIdx=-1;

	/**
	 * サブフォームのRecordIdすべてのcsvTittleのカラム番号
	 */
	private int subformRecordIdIdx=-1;

	// CSV_ROW
	private String[] sampleData; // <-> csvTitles

	/**
	 * 表題行を有効にするオプション
	 */
	private boolean useTitleRow;

	/**
	 * 文字列文字コードセットIDを示す。
	 */
	private String charset;

	/**
	 * Fixed at construction; in update mode the permission filter uses edit rights instead of
	 * create rights, and record id mapping becomes possible.
	 */
	private final boolean isUpdateOperation;
	
	/**
	 * Serves both as the docKeyId value meaning records are keyed by record id and as the
	 * selectedItems entry marking the column that holds the record id; the select boxes use the
	 * same -1 as the option value.
	 */
	private static final int RECORD_ID_AS_ITEMID = -1;

	/**
	 * Id of the key item for update imports, or RECORD_ID_AS_ITEMID; in update mode the item with
	 * this id stays mappable even without edit rights.
	 */
	private final int docKeyId;

	private File okayFile;

	public File getOkayFile() {
		return okayFile;
	}

	public void setOkayFile(File okayFile) {
		this.okayFile = okayFile;
	}


	public int[] getSelectedItems() {
		return selectedItems;
	}

	public String getCharset() {
		return charset;
	}

	public void setSelectedCommonKeys(int[] subFormMappingColumnIndex) {
		selectedCommonKeys = subFormMappingColumnIndex;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	public void storeToSession(Session session, Binder binder) throws Exception {
		// The key contains the binder id, so each binder keeps its own pending mapping, and
		// getFromSession reads it back with the same key.
		session.setAttribute("csv_upload_" + binder.getId() + "_mapper", this);
	}
	
	public static ColumnMappingController getFromSession(Session session, Binder binder, Account viewer) throws Exception {
		ColumnMappingController m = (ColumnMappingController) session.getAttribute("csv_upload_" + binder.getId() + "_mapper");
		// The transient itemMap and itemList come back empty from the session, so they are rebuilt
		// here; selectedItems survives, so the earlier selection is kept.
		m.initializeMaps(binder.getSmartCabinet(), viewer);
		return m;
	}

	/**
	 * Rebuilds itemMap and itemList from the cabinet's form, then, only when no selection exists
	 * yet and a header row is present, fills selectedItems by matching headers. Throws
	 * ActionErrorException when the cabinet has no form.
	 */
	private void initializeMaps(SmartCabinet cabinet, Account viewer) throws Exception {
		SmartForm form = cabinet.getForm();
		if(form == null) {
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}
		
		itemMap = form.getItemMap();
		
		List<Integer> itemIdList = new ArrayList<Integer>(itemMap.keySet());
		// Sorted ids give itemList ascending id order, which is both the order of the select box
		// options and the order in which items claim columns below.
		Collections.sort(itemIdList);
		
		itemList = new ArrayList<FormItem>();
		
		// マッピングを許可するのは、データ項目のみ
		FormItem item = BinderService.singleton.getTitleItem(form);
		// True only when the form's title item has id 9002; otherwise the item with that id is
		// skipped by the check further down.
		boolean useCustomTitle = item != null && item.getId() == 9002;
		for(Integer id : itemIdList) {
			FormItem f = itemMap.get(id);
			if(f instanceof FileUploadItem ||
					f instanceof ImageItem ||
					f instanceof LabelItem ||
					f.isStaticItem() ||
					f instanceof CounterItem ||
					f instanceof FileFolderItem ||
					 f.getMode() != 0 ||
					// 値を複数持つplugin項目を除外
					ReferenceUtil.isRealtimeAutoCalculateItem(f)) {
				continue;
			}
			// Ids below 10000 are never mappable, except 9002, which the next check admits only
			// together with useCustomTitle.
			if(id < 10000 && id != 9002) {
				continue; // システム定義済みはカバーしない。来歴とかタイトルとか
			}
			if(id == 9002 && !useCustomTitle) {
				continue; // ユーザー定義タイトルだけマッピングを許諾する。
			}
			// With checkPermission false, every item that passed the filters above is offered.
			if(!checkPermission) {
				itemList.add(f);
			} else {
				// 更新時は編集権限（またはキー項目）、新規時は作成権限のある項目のみ
				if(isUpdateOperation
		                ? f.canEditIt(viewer, cabinet) || f.getId() == docKeyId
		        		: f.canCreateIt(viewer, cabinet)) {
					itemList.add(f);
				}
			}
		}
		
		// A selection already made, from an earlier call, setSelectedItems or the session, is
		// kept; only the item list is refreshed.
		if(selectedItems != null) {
			return;
		}
		if(csvTitles == null) {
			// CSVファイルの属性プロパティを読み込むフェイズで初期化されるので、そうでなければ処理を抜ける
			return;
		}
		
		// 行は、項目IDで始まっているはず。
		selectedItems = new int[csvTitles.length];
		
		// Each item claims at most one column: the leftmost still-unmapped column whose first
		// whitespace-separated header word, with brackets removed, equals the item id or handle.
		// Example: header "[10005] Name" gives the word "10005", so item 10005 gets that column.
		for(FormItem f: itemList ) {
			int id = f.getId();
			String title = null;
			if(id == 9002) {
				// タイトル項目だけ、マルチリンガルタイトルを合致させる
				title = f.getLocalizedTitle();
			} else {
				// それ以外の項目は、フォーム構造定義タイトルを合致させる
				title = f.getTitle();
			}
			if(title == null) {
				title = f.getTypeDescriptor();
			}
			
			for(int i=0;i<csvTitles.length;i++) {
				if(selectedItems[i] == 0 && csvTitles[i] != null) {
					// まだ選択されていないなら
					String[] firstWord = StringUtils.split(csvTitles[i]);
					if(firstWord==null||firstWord.length == 0) {
						continue;
					}
					// Brackets are removed anywhere in the word, so "[10005]" and "10005" match
					// the same item.
					firstWord[0] = StringUtils.remove(firstWord[0], "[");
					firstWord[0] = StringUtils.remove(firstWord[0], "]");
					if(String.valueOf(f.getId()).equals(firstWord[0])
							|| (f.getHandle() != null && f.getHandle().equals(firstWord[0]))) {
						selectedItems[i] = id;
						break;
					}
				}
			}
		}

		// The record id pass below runs only for updates whose key is the record id.
		if (!isUpdateOperation){
			return;
		}

		// RecordIDを項目としてマッピングする
		if (docKeyId == RECORD_ID_AS_ITEMID){
			// Only the first unmapped column whose first word equals the record id label in
			// English, Japanese or Chinese, ignoring case, is marked; later matching columns stay
			// unmapped.
			for(int i=0;i<csvTitles.length;i++) {
				if(selectedItems[i] == 0 && csvTitles[i] != null) {
					// まだ選択されていないなら
					String[] firstWord = StringUtils.split(csvTitles[i]);
					if(firstWord==null||firstWord.length == 0) {
						continue;
					}
					if(firstWord[0].equalsIgnoreCase(recordId_english)
							|| firstWord[0].equalsIgnoreCase(recordId_japanese)
							|| firstWord[0].equalsIgnoreCase(recordId_chinese)) {
						selectedItems[i] = RECORD_ID_AS_ITEMID;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 更新のインポートにおけるRecordId項目のスマートキャビネット定義の取得
	 */
	public void setRecordIdColumnForUpdate(SmartCabinet cabinet, Account viewer, String[] prefixes) throws Exception {
		if (csvTitles == null) {
			initializeMaps(cabinet, viewer);
		}
		// Works like the record id pass in initializeMaps, but the first word must start with one
		// of the given prefixes, which is removed before comparing. An empty prefix accepts the
		// word unchanged, and a null array skips the prefix check. Example: with prefix "A_", the
		// word "A_x" becomes "x" before it is compared with the labels.
		for (int i = 0; i < csvTitles.length; i++) {
			if(selectedItems[i] == 0 && csvTitles[i] != null) {
				// まだ選択されていないなら
				String[] firstWord = StringUtils.split(csvTitles[i]);
				if(firstWord==null||firstWord.length == 0) {
					continue;
				}
				if (prefixes != null) {
					boolean isMatched = false;
					for (String prefix : prefixes) {
						if (StringUtils.isEmpty(prefix)) {
							isMatched = true;
							break;
						}
						if (firstWord[0].startsWith(prefix)) {
							firstWord[0] = StringUtils.removeStart(firstWord[0], prefix);
							isMatched = true;
							break;
						}
					}
					if (!isMatched){
						continue;
					}
				}
				if(firstWord[0].equalsIgnoreCase(recordId_english)
						|| firstWord[0].equalsIgnoreCase(recordId_japanese)
						|| firstWord[0].equalsIgnoreCase(recordId_chinese)) {
					selectedItems[i] = RECORD_ID_AS_ITEMID;
					// Only the first matching column is marked.
					break;
				}
			}
		}
	}

	/**
	 * サブフォーム ブロックキー列
	 * @throws Exception 
	 */
	public void setSubformBlockKeyIdx(SmartCabinet cabinet, Account viewer, String[] titles) throws Exception {

		 //csvTitles からサブフォームのブロックキー列を取得
		for (int i = 0; i < csvTitles.length; i++) {
			if(csvTitles[i] != null) {
				if (ArrayUtils.contains(titles, csvTitles[i])) {
					// The loop does not stop at a match, so when several headers appear in titles,
					// the last such column wins.
					subformBlockKeyIdx = i;
				}
			}
		}
	}

	/**
	 * サブフォーム RecordId列
	 */
	public void setSubformRecordIdIdx() {

		// The labelled block lets the inner loop leave both loops at the first match. Each
		// candidate is the subform prefix followed by the record id label, tried in Japanese,
		// English and Chinese order. Headers are trimmed before comparing, null headers never
		// match, and the index stays -1 when nothing matches.
		in_recordid: {
			subformRecordIdIdx = -1;
			Locale[] locales = {Locale.JAPANESE, Locale.ENGLISH, Locale.CHINESE};
			for (Locale locale: locales) {
				HibikiMessageTool tool = new HibikiMessageTool(locale);
				String subRecordIdTitle = tool.get("SubForm.sub", "BRD_SubForm")
						+ tool.get("DocumentList.Common.recordId.label", "CAB");

				//csvTitles からサブフォームのRecordID列を取得
				for (int i = 0; i < csvTitles.length; i++) {
					if(subRecordIdTitle.equals((StringUtils.trim(csvTitles[i])))) {
						subformRecordIdIdx = i;
						break in_recordid;
					}
				}
			}
		}
	}
	/**
	 * Record id labels are read once at class load and used by both record id matching loops,
	 * which compare first header words against them ignoring case.
	 */
	private static final HibikiMessageTool messageTool = new HibikiMessageTool();
	private static final String recordId_english = messageTool.get(Locale.ENGLISH, "DocumentList.Common.recordId.label", "BRD");
	private static final String recordId_japanese = messageTool.get(Locale.JAPANESE, "DocumentList.Common.recordId.label", "BRD");
	private static final String recordId_chinese = messageTool.get(Locale.CHINESE, "DocumentList.Common.recordId.label", "BRD");

	/**
	 * Each constructor assigns this explicitly; initializeMaps reads it.
	 */
	private boolean checkPermission = true;

	/**
	 * コンストラクタ
	 * @param updateOperation 
	 * @throws Exception 
	 */
	private ColumnMappingController(String[] titles, String[] csv, SmartCabinet cabinet, Account viewer, boolean updateOperation, int docKeyId, boolean checkPermission) throws Exception {
		// CSVデータが到着したので、マッピング
		// インスタンスのライフサイクルを通じて、ここで取れる文字列配列はいずれも同じ長さ。
		csvTitles = titles;
		// Without a header row, csvTitles becomes an array of nulls the same length as the data
		// row, so no column is pre-selected and each one is shown with the column-number label.
		if(csv != null) {
			if(titles == null) {
				csvTitles = new String[csv.length];
			}
			// sampleData is set only when a data row is given; otherwise getSampleData returns
			// null.
			sampleData = csv != null ? csv : csvTitles;
		}
		isUpdateOperation = updateOperation;
		this.docKeyId = docKeyId;
		this.checkPermission = checkPermission;
		// initializeMaps reads isUpdateOperation, docKeyId and checkPermission, so it must run
		// after they are assigned.
		initializeMaps(cabinet, viewer);
	}

	/**
	 * コンストラクタ
	 * @param updateOperation 
	 * @throws Exception 
	 */
	public ColumnMappingController(String[] titles, String[] csv, SmartCabinet cabinet, Account viewer, boolean updateOperation, boolean checkPermission) throws Exception {
		// Keys the import by record id.
		this(titles, csv, cabinet, viewer, updateOperation, RECORD_ID_AS_ITEMID, checkPermission);
	}
	
	/**
	 * コンストラクタ
	 * @throws Exception 
	 */
	public ColumnMappingController(String[] titles, String[] csv, SmartCabinet cabinet, Account viewer, boolean updateOperation) throws Exception {
		// Permission checks are on.
		this(titles, csv, cabinet, viewer, updateOperation, true);
	}
	
	/**
	 * コンストラクタ（更新系オペレーション用）
	 * @throws Exception 
	 */
	public ColumnMappingController(String[] titles, String[] csv, SmartCabinet cabinet, Account viewer, int docKeyId) throws Exception {
		// Always an update operation, keyed by the given item id, with permission checks on.
		this(titles, csv, cabinet, viewer, true, docKeyId, true);
	}
	
	// JSPから取り出しながら設定するべきか
	public void setSelection(HttpServletRequest request) {
		// Parameter names are one-based (import_1 fills column 0), matching the names set by
		// getItemSelect. A missing parameter leaves the entry unchanged; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		for(int i=0;i<selectedItems.length;i++) {
			String p = request.getParameter("import_" + (i+1));
			if(p != null) {
				selectedItems[i] = Integer.parseInt(p);
			}
		}
	}
	
	public int getColumnCount() {
		return csvTitles.length;
	}
	
	/** CSV列フィールド */
	public String getCSVTitle(int column,MessageTool text) {
		// column is one-based.
		int c = column - 1;
		if(csvTitles[c] != null) {
			return csvTitles[c];
		}
		// CSV表題を伴っていない列の表示は「列<colno>」
		if(text==null) {
			return "";
		}
		return text.get("CSV.dataImport.columnNumber", "BRD", new Object[] {new Integer(column)});
	}

	/** CSV列フィールド */
	public String getCSVTitle(int column) {
		int c = column - 1;
		return csvTitles[c];
	}

	/** CSV列フィールド サンプルデータ */
	public String getSampleData(int column) {
		if(sampleData == null) {
			return null;
		}
		// column is one-based, like getCSVTitle.
		return sampleData[column-1];
	}

	/**
	 * csv項目IDと項目名とマッピングするためのコンボボックスOptions
	 * @return 項目一覧
	 */
	public List<FormItem> getItemList() {
		return itemList;
	}

	public HtmlSelectElement getItemSelect(int column,MessageTool text) {
		// The "not used" entry is a String option whose value is "0", the same value that marks an
		// unmapped column, so posting it clears the mapping through setSelection.
		HtmlSelectElement e = new HtmlSelectElement() {
			protected String getOptionValue(Object option) {
				if(option instanceof String) {
					return "0";
				} else {
					return String.valueOf(((FormItem)option).getId());
				}
			}
			
			@Override
			protected String getOptionDisplayLabel(Object option) {
				if(option instanceof String) {
					return (String)option;
				} else if(option instanceof FormItem) {
					FormItem f = (FormItem)option;
					if(f.getId()==9002) {
						return f.getLocalizedTitle();
					}
					else if(f.getId()==-1) {
						// The record id option is a NullItem with id -1 whose title is set below.
						return f.getTitle();
					}
				}
				return super.getOptionDisplayLabel(option);
			}
		};
		
		e.setName("import_" + column);

		String notUsed = text.get("CSV.dataImport.notUsed", "BRD");
		// Falls back to English text when no message is found.
		if(notUsed==null) {
			notUsed = "not used";
		}
		e.addOption(notUsed);
		
		NullItem recordId = null;
	    // Offered only when updating by record id; its id -1 equals RECORD_ID_AS_ITEMID, so
	    // choosing it stores -1 for the column.
	    if (isUpdateOperation && this.docKeyId == RECORD_ID_AS_ITEMID) {
	    	recordId = NullItem.createInstance();
	    	recordId.setId(-1); // マイナスのIDの項目は通常存在しないので、ネゲイティブに取り出しでき、従ってRecordID識別を可能とする
        	// If the label lookup fails, the option is still added, just without a title.
        	try {
        		recordId.setTitle(text.get("DocumentList.Common.recordId.label", "BRD"));
        	} catch(Exception e1) {
        		// ignore
        	}
        	e.addOption(recordId);
	    }
		e.addOptions(getItemList());
		
		// Pre-selects the current mapping for this one-based column, or "not used" when the entry
		// is 0.
		if(selectedItems[column-1] != 0) {
			// 合致項目があった
			if(selectedItems[column-1] == RECORD_ID_AS_ITEMID) {
				e.setSelected(recordId);
			} else {
				e.setSelected(itemMap.get(new Integer(selectedItems[column-1])));
			}
		} else {
			e.setSelected(notUsed);
		}

		return e;
	}
	
	/** エラー項目（インポートのエラーにて） */
	public String getErrorColumnName(BulkLoadError e,MessageTool text) {
		// Unlike getCSVTitle, the error's column number is zero-based; -1 means the error is not
		// tied to a column. The fallback label uses c + 1 so that the user sees a one-based
		// number.
		int c = e.getColumnNumber();
		if(c == -1) {
			return "";
		}
		if(csvTitles[c] != null) {
			return csvTitles[c];
		}
		// CSV表題を伴っていない列の表示は「列<colno>」
		return text.get("CSV.dataImport.columnNumber", "BRD", new Object[] {new Integer(c + 1)});
	}

	/**
	 * @return useTitleRow 表題行を有効化するオプション
	 */
	public boolean isUseTitleRow() {
		return useTitleRow;
	}

	/**
	 * @param useTitleRow セットする useTitleRow 表題行を有効化するオプション
	 */
	public void setUseTitleRow(boolean useTitleRow) {
		this.useTitleRow = useTitleRow;
	}

	/**
	 * @return subformBlockKeyIdx サブフォームのブロックキー用のコラムインデックス
	 */
	public int getSubformBlockKeyIdx() {
		return subformBlockKeyIdx;
	}

	/**
	 * @param subformBlockKeyIdx セットする subformBlockKeyIdx サブフォームのブロックキー用のコラムインデックス
	 */
	public void setSubformBlockKeyIdx(int subformBlockKeyIdx) {
		this.subformBlockKeyIdx = subformBlockKeyIdx;
	}

	/**
	 * @return subformRecordIdIdx
	 */
	public int getSubformRecordIdIdx() {
		return subformRecordIdIdx;
	}

	/**
	 * @param subformRecordIdIdx セットする subformRecordIdIdx
	 */
	public void setSubformRecordIdIdx(int subformRecordIdIdx) {
		this.subformRecordIdIdx = subformRecordIdIdx;
	}

	/**
	 * @return selectedCommonKeys
	 */
	public int[] getSelectedCommonKeys() {
		return selectedCommonKeys;
	}

	/**
	 * @param selectedItems セットする selectedItems
	 */
	public void setSelectedItems(int[] selectedItems) {
		this.selectedItems = selectedItems;
	}

	/**
	 * @return isUpdateOperation
	 */
	public boolean isUpdateOperation() {
		return isUpdateOperation;
	}
	
	public int getDocKeyId() {
		return this.docKeyId;
	}

	/**
	 * コンボボックス
	 *
	 * @param docKeyId 選択中のキー項目ID
	 * @param text メッセージツール
	 */
	public HtmlSelectElement getDocKeySelect(int docKeyId, MessageTool text) {
		// Every option here is a FormItem, including the record id NullItem, so each option value
		// is an item id.
		HtmlSelectElement e = new HtmlSelectElement() {
			protected String getOptionValue(Object option) {
				return String.valueOf(((FormItem)option).getId());
			}
			
			@Override
			protected String getOptionDisplayLabel(Object option) {
				FormItem f = (FormItem)option;
				if(f.getId()==9002) {
					return f.getLocalizedTitle();
				}
				else if(f.getId()==-1) {
					return f.getTitle();
				}
				return super.getOptionDisplayLabel(option);
			}
		};

		e.setName("docKeyId");
		
		// FormItemインスタンス
		// 選択可能フィールドに絞り込む
		List<FormItem> items = Lists.newArrayList();
		for (final FormItem item : itemMap.values()) {
			
			// Mode 2 items are never offered as keys.
			if (item.getMode() == 2) {
				continue;
			}
	    	
            // 同一ID内に複数のデータ値を持つ項目はキーとして使用できない
        	if(ReferenceUtil.isRealtimeAutoCalculateItem(item)) continue;
		
			// A mode 1 item stays only when it is the form item matching its binder's master view
			// primary key; if that lookup throws, a warning is logged and the item is dropped.
			if(item.getMode() == 1) {
				boolean isMainItem = false;
				try {
					Binder binder = SmartdbUtil.getBinderByFormItem(((AbstractFormItem)item));
					if (binder != null) {
						MasterView masterView = binder.getMasterSuperView();
						if (masterView != null) {
							FormItem mainItem = binder.getSmartCabinet().getForm()
									.findItemByMasterItemKey(masterView.getMasterPrimaryItemKey());
							if (mainItem != null && mainItem.getId() == item.getId()) {
								isMainItem = true;
							}
						}
					}
				} catch (Exception e1) {
					Log.warn("failed to check master main item." + e1.getMessage());
				}
				if (!isMainItem){
					continue;
				}
			}

			// 文字列項目と、数値項目にのみインポートキー選択を許可
			if ("Text".equals(item.getTypeDescriptor())) {
				items.add(item);
			} else if("Number".equals(item.getTypeDescriptor()) && ((NumberItem) item).getRestriction() == 1) {
				items.add(item);
		    } else if (item.getMode() == 1) {
		    	// マスタ検索キーの場合も項目IDリストに追加
		    	items.add(item);
		    }
		}
		
		// ID順にリストを並べ替え
		List<FormItem> docKeyItems = Ordering.from(new Comparator<FormItem>(){
			@Override
			public int compare(FormItem o1, FormItem o2) {
				return o1.getId() - o2.getId();
			}
		}).sortedCopy(items);
		
		// The record id option is always present and always listed first.
		NullItem recordId = NullItem.createInstance();
		recordId.setId(-1); // マイナスのIDの項目は通常存在しないので、ネゲイティブに取り出しでき、従ってRecordID識別を可能とする
        recordId.setTitle(text.get("DocumentList.Common.recordId.label", "BRD"));
        e.addOption(recordId);
		e.addOptions(docKeyItems);

		// The docKeyId parameter, not the field, decides the selection; zero or any negative value
		// selects the record id option.
		if (docKeyId <= 0){
			e.setSelected(recordId);
		} else {
			e.setSelected(itemMap.get(docKeyId));
		}
		return e;
	}
	
	public String getDocKeyTitle(MessageTool text){
		// docKeyIdと一致するFormItemのタイトルを返す。RecordIDの場合はそのラベル
		if (docKeyId == RECORD_ID_AS_ITEMID) {
			return text.get("DocumentList.Common.recordId.label", "BRD");
		} else {
			// The key item is looked up in itemMap, which initializeMaps fills from the form.
			FormItem f = itemMap.get(docKeyId);
			if (f.getId()==9002) {
				return f.getLocalizedTitle();
			}
			return f.toString();
		}
	}
	
	public FormItem getDocKeyItem(MessageTool text){
		// Builds a new NullItem with id -1 on each call for the record id key; otherwise returns
		// the form item from itemMap, which is null when the id is not there.
		if (docKeyId == RECORD_ID_AS_ITEMID) {
			NullItem recordId = NullItem.createInstance();
			recordId.setId(-1);
			recordId.setTitle(text.get("DocumentList.Common.recordId.label", "BRD"));
			return recordId;
		} else {
			return itemMap.get(docKeyId);
		}
	}

}
