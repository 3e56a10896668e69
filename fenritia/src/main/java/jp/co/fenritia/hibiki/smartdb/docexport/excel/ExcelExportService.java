/*
 * Fills a spreadsheet template with one data record's values and writes the result to a file. The
 * export entry loads the binder, the record and the export definition, then opens the stored
 * template with Apache POI. Two expansion passes follow, one for list-type markers and one for
 * workflow-history markers. Each repeats a marked row group once per data row and rewrites its
 * markers to indexed ${handle$n} or ${root.field$n} form. A last pass replaces ${...} and %{...}
 * string cells with data, blanks cells the request account may not see, and re-evaluates formulas.
 * Two public helpers turn a single marker into a string.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.excel;

import com.google.common.base.Joiner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.category.CategoryData;
import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.hibiki.smartdb.docexport.beans.WorkflowHistoryDisplayData;
import jp.co.fenritia.hibiki.smartdb.docexport.definition.DocExportDefinition;
import jp.co.fenritia.hibiki.smartdb.docexport.definition.DocExportDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.docexport.excel.utils.ExcelExportDataUtils;
import jp.co.fenritia.hibiki.smartdb.docexport.excel.utils.ExcelExportWorkflowHistoryUtils;
import jp.co.fenritia.hibiki.smartdb.docexport.excel.utils.PoiUtil;
import jp.co.fenritia.hibiki.smartdb.item.binderlink.BinderLinkData;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.hibiki.smartdb.itemcontrol.DisplayControlData;
import jp.co.fenritia.hibiki.smartdb.itemcontrol.ItemControlUtil;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem.ActivityRowInfo;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem.AskedCommentRowInfo;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem.AskedCommentRowInfo.CommentType;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem.WorkflowHistoryItemDisplayData;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorData;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.cab.DocLinkData;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.NumberFormatter;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.smartcab.impl.LabelItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RichTextData;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excelファイルテンプレートのエクスポート
 */
public class ExcelExportService {

	private static Log log = LogFactory.getLog(ExcelExportService.class);

	/**
	 * Minute-precision pattern shared by basic dates, asked-comment dates and date cells that
	 * carry a non-General format. Each use builds a new SimpleDateFormat set to the request time
	 * zone.
	 */
	private static final String date_format = "yyyy/MM/dd HH:mm";
	
	/**
	 * 明細型のデータタイプ定義
	 */
	public static final String SIMPLE_TYPE_DESCRIPTOR = "SimpleLayoutBlock";

	/**
	 * リスト型のデータタイプ定義
	 */
	public static final String LIST_TYPE_DESCRIPTOR = "ListTypeLayoutBlock";
	/**
	 * ワークフロー履歴表示のデータタイプ定義
	 */
	public static final String WORKFLOW_HISTORY_TYPE_DESCRIPTOR = "WorkflowHistory";

	/**
	 * カスタムアイテムの先頭文字
	 */
	public static final String ITEM_PRE = "$";
	/**
	 * カスタムアイテムの開始文字
	 */
	public static final String HANDEL_START = "${";
	/**
	 * カスタムアイテムの終了文字
	 */
	public static final String HANDEL_END = "}";
	/**
	 * 基本アイテムの開始文字
	 */
	public static final String BASIC_HANDEL_START = "%{";
	
	/**
	 * 出力の起点行番号
	 */
	public static final int DISTANT_ROW_NUM = 100;


	/**
	 * Excelファイルエクスポート
	 * @param binderId ドキュメントの所属バインダID
	 * @param recordId ドキュメントID
	 * @param docExportDefinitionId 帳票定義のID
	 * @param exportFile 出力先
	 * @param currentPage currentPage
	 * 
	 * @throws BinderException バインダ
	 */
	public static void exportDocToExcelByDefinitionId(long binderId, long recordId, int docExportDefinitionId, File exportFile,String currentPage) throws BinderException {

		// A failure to load the record is only logged, and the method goes on with a null value.
		// A failure to load the binder or the definition ends the export with an exception.
		Binder binder = null;
		DataRecordImpl refRecord = null;
		DocExportDefinition docExportDefinition = null;
		// ベーステンプレートFileのディレクトリ
		String baseDirectory = null;

		// The cabinet's base directory found here is where the definition's template file is later
		// read from.
		try {
			binder = BRD.getBinderFactory().loadBinder(binderId);
			baseDirectory = binder.getSmartCabinet().getBaseDirectory();
		} catch (BinderException e) {
			log.error("対象のバインダ（バインダID：" + binderId + "）が存在しません。");
			// The error is rethrown unchanged after logging, so the caller sees the
			// BinderException this method declares.
			throw e;
		}

//		1. 書き込むdataRecord
		Account viewer = SessionValidator.getRequestAccount();
		try {
			refRecord = (DataRecordImpl) binder.getSmartCabinet().getDatabase().get(recordId, viewer, null, null,true);
		} catch (Exception e) {
			log.error("failed to load doc record" + recordId);
		}

		try {
			// A definition that fails to load ends the export before any stream is opened, so the
			// output file is not created in that case.
			docExportDefinition = DocExportDefinitionDAO.loadDefinitionFromBase(binder, docExportDefinitionId);
		} catch (SmartCabinetException e) {
			log.error("failed to load doc export definition" + docExportDefinitionId);
			throw new IllegalStateException("failed to load doc export definition" + docExportDefinitionId, e);
		}

		// The template path is the normalized export directory of the cabinet joined with the
		// definition's generated base template filename. A missing file surfaces as an exception
		// caught below and rethrown as IllegalStateException.
		String defTemplateFileDir = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory) + "/" + DocExportDefinitionDAO.generateBaseTemplateFilename(docExportDefinition.getId());
		File defTemplateFile = new File(defTemplateFileDir);

		FileInputStream in = null;
		FileOutputStream out = null;

		// The output stream is opened before the template is parsed, so the export file is created
		// or truncated even when parsing or filling fails later.
		try {
//			2. 「テンプレートファイル」
			in = new FileInputStream(defTemplateFile);
//			3. 「出力ファイル」
			out = new FileOutputStream(exportFile);

//			4. 「テンプレートファイル」workbook
			Workbook templateWorkbook = WorkbookFactory.create(in);

			//マルチのデータを転記するために、テンプレートExcelの形式を修正する
			transformTemplateForListTypeData(binder,refRecord, docExportDefinition, templateWorkbook, templateWorkbook);
			// The same workbook is passed as source and target, so rows and styles are copied
			// within it. The history pass runs on rows the list pass has already expanded. Both
			// passes must run before setWorkbookValue, which resolves the indexed markers they
			// write.
			transformTemplateForWorkflowHistoryData(binder,refRecord, docExportDefinition, templateWorkbook, templateWorkbook);

			//テンプレートを転記する
			setWorkbookValue(templateWorkbook, binder, refRecord, currentPage);

			// Any exception above is logged and rethrown, so the caller does not get a normal
			// return when nothing was written.
			templateWorkbook.write(out);
		} catch (Exception e) {
			log.error("Failed to write file when exporting document.", e);
			throw new IllegalStateException("Failed to write file when exporting document.", e);
		} finally {
			// Both streams are closed here whether or not the export succeeded. A close failure is
			// only logged and never replaces an exception thrown above.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				log.error("io close warn.", e);
			}
		}
	}

	/**
	 * リストタイプのアイテムかどうかを判定する
	 *
	 * @param cell  チェック対象のCell
	 * @return boolean
	 */
	private static boolean isListItem(SmartCabinet cabinet, Cell cell) {
		if(cell==null){
			return false;
		}

		// Callers hand in string cells. The value is trimmed before the format and handle checks.
		String cellvalue = StringUtils.trimToEmpty(cell.getStringCellValue());

		// Any dot marks the workflow-history form ${root.field}, so dotted markers are never list
		// items.
		if(cellvalue.contains(".")){
			return false;
		}
		// Example: "${amount}" gives handle "amount". It counts only if the form item exists and
		// its block, not the item itself, has the ListTypeLayoutBlock descriptor.
		if (isCustomFormItemVariableFormat(cellvalue)){
			String cellHandle = getFormItemHandle(cellvalue);

			if (cellHandle != null && !cellHandle.contains(".") && checkHandle(cellHandle)) {
				AbstractFormItem formItem = (AbstractFormItem) cabinet.getForm().findItem(cellHandle);
				if ((formItem != null) && (formItem.getBlock() != null) && LIST_TYPE_DESCRIPTOR.equals(formItem.getBlock().getTypeDescriptor())) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * ワークフロー履歴表示のアイテムかどうかを判定する
	 *
	 * @param cell  チェック対象のCell
	 * @return boolean
	 */
	private static boolean isWorkflowHistoryItem(SmartCabinet cabinet, Cell cell) {
		if(cell==null){
			return false;
		}

		String cellvalue = StringUtils.trimToEmpty(cell.getStringCellValue());

		// Requires both the ${...} shape and a dot. Example: "${hist.executor}" gives handle
		// "hist.executor" and root "hist". The result is true when the root item's own type
		// descriptor is WorkflowHistory; the part after the dot is not checked here.
		if (isCustomFormItemVariableFormat(cellvalue) && cellvalue.contains(".")){

			String cellHandle = getFormItemHandle(cellvalue);
			String[] strArray = StringUtils.split(cellHandle, '.');
			// StringUtils.split drops empty tokens, so a handle made only of dots yields an empty
			// array.
			if(strArray.length==0){
				return false;
			}
			String rootHandle = strArray[0];
			if (checkHandle(rootHandle)) {
				AbstractFormItem formItem = (AbstractFormItem) cabinet.getForm().findItem(rootHandle);
				if ((formItem != null) && WORKFLOW_HISTORY_TYPE_DESCRIPTOR.equals(formItem.getTypeDescriptor())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rejects blank handles. A handle starting with a digit must parse as a whole int: "12"
	 * passes, while "1ab" and "12$0" fail with a warning. A handle starting with anything else,
	 * such as "ab1", passes with no further check.
	 */
	private static boolean checkHandle(String handle){
		if(StringUtils.isBlank(handle)){
			return false;
		}
		else{
			if(Character.isDigit(handle.charAt(0))){
				try{
					Integer.valueOf(handle);
				}catch(Exception e){
					log.warn("The item key is illegal: ${" + handle + "}");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * リストタイプのアイテムが存在するシートかどうかを判定する
	 * @param sheet この Sheet
	 * @return リストタイプのアイテムが存在するシート→true
	 */
	private static boolean isSheetContainListItem(SmartCabinet cabinet, Sheet sheet) {
		// Scans every cell of every row in the used range and stops at the first list marker. Only
		// string cells are tested, and rows with no cells report -1 as last cell number and are
		// skipped.
		for (int rowNum = sheet.getFirstRowNum(); rowNum <= sheet.getLastRowNum(); rowNum++) {
			Row row = sheet.getRow(rowNum);

			if ((row == null) || (row.getLastCellNum() == -1)) {
				continue;
			}
			for (int n = 0; n < row.getLastCellNum(); n++) {
				Cell cell = row.getCell(n);
				if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
					if (isListItem(cabinet, cell)) {
						return true;
					}
				}
			}

		}
		return false;
	}
	/**
	 * ワークフロー履歴表示のアイテムが存在するシートかどうかを判定する
	 * @param sheet この Sheet
	 * @return ワークフロー履歴表示のアイテムが存在するシート→true
	 */
	private static boolean isSheetContainWorkflowHistoryItem(SmartCabinet cabinet, Sheet sheet) {
		// Same scan as the list version, but for workflow-history markers. It decides whether the
		// history pass reshapes this sheet at all.
		for (int rowNum = sheet.getFirstRowNum(); rowNum <= sheet.getLastRowNum(); rowNum++) {
			Row row = sheet.getRow(rowNum);

			if ((row == null) || (row.getLastCellNum() == -1)) {
				continue;
			}
			for (int n = 0; n < row.getLastCellNum(); n++) {
				Cell cell = row.getCell(n);
				if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
					if (isWorkflowHistoryItem(cabinet, cell)) {
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * Rowがリスト型項目項目を含むかどうかを判定する
	 *
	 * @param row
	 *            Row行
	 * @return Rowにリスト型のアイテムを含む→true
	 */
	private static boolean isRowContainListItem(SmartCabinet cabinet, Row row) {
		// A missing row counts as having no list marker, so the expansion copies it as an ordinary
		// row.
		if (cabinet == null || row == null)
			return false;
		for (int n = 0; n < row.getLastCellNum(); n++) {
			Cell cell = row.getCell(n);
			if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
				if (isListItem(cabinet, cell)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Rowがワークフロー履歴アイテムを含むかどうか判定する
	 *
	 * @param row
	 *            Row行
	 * @return Rowにワークフロー履歴アイテムを含む→true
	 */
	private static boolean isRowContainWorkflowHistoryItem(SmartCabinet cabinet, Row row) {
		// Used by getTotalNum and transformTemplate to choose between a one-to-one copy and a
		// repeated group, with the same null-row rule as the list version.
		if (cabinet == null || row == null)
			return false;
		for (int n = 0; n < row.getLastCellNum(); n++) {
			Cell cell = row.getCell(n);
			if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
				if (isWorkflowHistoryItem(cabinet, cell)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * リストタイプのアイテムデータをテンプレートに転記するように形式を変更する
	 *
	 * @param binder
	 *            binder
	 * @param record
	 *            record
	 * @param docExportDefinition
	 *            ユーザーによって設定されたエクスポート設定定義
	 * @param sourceWorkbook
	 *            sourceWorkbook テンプレートExcelファイルのWorkBook
	 * @param targetWorkbook
	 *            targetWorkbook 中間ファイルのSheetを格納するWorkBook
	 * @throws Exception
	 */
	private static void transformTemplateForListTypeData(Binder binder, DataRecordImpl record,
			DocExportDefinition docExportDefinition, Workbook sourceWorkbook, Workbook targetWorkbook) throws Exception {
		// List pass. Only sheets with at least one list marker have their rows reshaped, though
		// the sheet protection step runs for every sheet.
		transformTemplate(binder, record, docExportDefinition, sourceWorkbook, targetWorkbook,LIST_TYPE_DESCRIPTOR);
	}
	//ワークフロー履歴の項目をテンプレートに転記するように形式を変形する
	private static void transformTemplateForWorkflowHistoryData(Binder binder, DataRecordImpl record,
			DocExportDefinition docExportDefinition, Workbook sourceWorkbook, Workbook targetWorkbook) throws Exception {
		// History pass. It runs after the list pass, so any list groups are already expanded when
		// history groups are searched.
		transformTemplate(binder, record, docExportDefinition, sourceWorkbook, targetWorkbook,WORKFLOW_HISTORY_TYPE_DESCRIPTOR);
	}
	/**
	 * テンプレートのデータ形式を変換する
	 * @param binder
	 * @param record
	 * @param docExportDefinition
	 * @param sourceWorkbook テンプレートExcel中のワークシート
	 * @param targetWorkbook
	 * @param itemType 項目のタイプ
	 * @throws Exception
	 */
	private static void transformTemplate(Binder binder, DataRecordImpl record,
			DocExportDefinition docExportDefinition, Workbook sourceWorkbook, Workbook targetWorkbook,String itemType)
			throws Exception {
		// A cabinet load failure is logged and cabinet stays null. The item checks below all look
		// up items through it.
		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e) {
			log.error("failed to load cabinet." + "The binderId is"
					+ binder.getId());
		}
		// Each sheet is processed on its own. Row numbers below are sheet-local and zero based.
		for (int sheetNum = 0; sheetNum < sourceWorkbook.getNumberOfSheets(); sheetNum++) {
			Sheet sheet = sourceWorkbook.getSheetAt(sheetNum);
			// Protection depends only on the definition flag. It is applied in both passes, with
			// the same password, before the empty-sheet check.
			if (!docExportDefinition.isFileEdited()) {
				// シートのロック
				sheet.protectSheet(docExportDefinition.getExcelPassWord());
			}
			int firstSourceRowNum = sheet.getFirstRowNum();
			int lastSourceRowNum = sheet.getLastRowNum();
			// A sheet with no rows is skipped, and the sheets after it are still processed in
			// this pass.
			if (firstSourceRowNum == -1 || lastSourceRowNum == -1 || lastSourceRowNum < firstSourceRowNum) {
				continue;
			}
			// Combined gate: in the list pass the sheet needs a list marker, and in the history
			// pass a history marker. Any other itemType value would pass both tests.
			if(!LIST_TYPE_DESCRIPTOR.equals(itemType)||isSheetContainListItem(cabinet,sheet)){
				if((!WORKFLOW_HISTORY_TYPE_DESCRIPTOR.equals(itemType))||isSheetContainWorkflowHistoryItem(cabinet,sheet))	{
					// Merged regions lying inside the used row range are remembered before all
					// regions are removed. The rows are about to be moved, and each region is
					// re-added at its new rows.
					List<CellRangeAddress> sourceMergedRegions = new ArrayList<CellRangeAddress>();
					int sourceMergedReNum = sheet.getNumMergedRegions();
					for (int j = 0; j < sourceMergedReNum; j++) {
						CellRangeAddress region = sheet.getMergedRegion(j);
						if ((region.getFirstRow() >= firstSourceRowNum)
								&& (region.getLastRow() <= lastSourceRowNum)) {
							sourceMergedRegions.add(region);
						}
					}
					// Removing from the highest index down keeps the lower indexes valid while the
					// loop runs.
					for (int j = sourceMergedReNum - 1; j >= 0; j--) {
						sheet.removeMergedRegion(j);
					}
					// テンプレートを中継するシート
					Sheet tmpSheet = sheet;
					// テンプレートのリスト(マルチ)型項目データをコピー(項目在りの場合)
					int totalNum = getTotalNum(cabinet, record, tmpSheet,sourceMergedRegions,itemType);
					int j = 0;
					// 遠い位置に退避しておく
					int distantRowNum = DISTANT_ROW_NUM+totalNum;

					// Every template row, missing ones included, is copied to the parking area.
					// distantRowNum is incremented before copyMergedRegion, so that call gets the
					// target row plus one, as its minus-one offset expects. Example: row 2 goes to
					// 132, and its regions shift by 133 - 1 - 2 = 130.
					for (int rowNum = 0; rowNum <= lastSourceRowNum; rowNum++) {
						Row rowFrom = sheet.getRow(rowNum);
						Row rowTo = sheet.createRow(distantRowNum++);
						// 行の高さを保持する
						if (null != rowFrom) {
							rowTo.setHeight(rowFrom.getHeight());
							rowTo.setHeightInPoints(rowFrom.getHeightInPoints());
						}
						PoiUtil.copyRow(rowTo, rowFrom, targetWorkbook, sourceWorkbook);
						// A fresh list per row means hadMerged falls back to the sheet's current
						// merged regions until the first region for this row is added.
						List<CellRangeAddress> _mergedRegions = new ArrayList<CellRangeAddress>();
						copyMergedRegion(rowFrom, sourceMergedRegions,rowNum, sheet, distantRowNum,_mergedRegions);
					}
					//処理された項目を含むSheetから、セル範囲を取得する（リスト項目を含むセルがセル範囲にだけ、処理）
					List<CellRangeAddress> mediuMergedRegions = new ArrayList<CellRangeAddress>();
					for (j = 0; j < sheet.getNumMergedRegions(); j++) {
						CellRangeAddress region = sheet.getMergedRegion(j);
						if ((region.getFirstRow() >= sheet.getFirstRowNum())
								&& (region.getLastRow() <= sheet
										.getLastRowNum())) {
							mediuMergedRegions.add(region);
						}
					}
					int newNum = sheet.getNumMergedRegions();
					for (j = newNum - 1; j >= 0; j--) {
						sheet.removeMergedRegion(j);
					}
					// エクセル出力設定のリスト行数に合わせて、テンプレートExcel行をコピーする
					HashMap<Integer,CellStyle> cellStylesMap=new HashMap<Integer, CellStyle>();    //テンプレートファイルの各行のスタイルを保存しておく
					int cellStylesRowCount=0;
					// targetRowNum is the next output row. Output starts at row 0 and overwrites
					// the original template rows in place.
					int targetRowNum = 0;
					// Shared across the whole output, so a region spanning several template rows
					// is added once per copy rather than once per row.
					List<CellRangeAddress> rangehadMerged = new ArrayList<CellRangeAddress>();
					// Walks the parked copy. rowNum is also advanced inside the loop to skip a
					// group's remaining rows.
					for (int rowNum = DISTANT_ROW_NUM+totalNum; rowNum < distantRowNum; rowNum++) {
						Row copyOfSourceRow = sheet.getRow(rowNum);
						// Rows without a marker of the current kind, including missing rows, are
						// copied one to one and keep their zero-height flag and height.
						if (( LIST_TYPE_DESCRIPTOR.equals(itemType) && !isRowContainListItem(cabinet, copyOfSourceRow))
								||( WORKFLOW_HISTORY_TYPE_DESCRIPTOR.equals(itemType) &&  !isRowContainWorkflowHistoryItem(cabinet, copyOfSourceRow))) {

							Row targetRow = sheet.createRow(targetRowNum++);
							// 行の高さを保持する
							if (null != copyOfSourceRow) {
								targetRow.setZeroHeight(copyOfSourceRow.getZeroHeight());
								targetRow.setHeight(copyOfSourceRow.getHeight());
								targetRow.setHeightInPoints(copyOfSourceRow.getHeightInPoints());
							}
							PoiUtil.copyRow(targetRow, copyOfSourceRow, targetWorkbook, sourceWorkbook);
							// Here the offset targetRowNum - 1 - rowNum is negative: it moves
							// regions from parked rows up to the output row.
							copyMergedRegion(copyOfSourceRow, mediuMergedRegions, rowNum,sheet, targetRowNum,rangehadMerged);
							// 各未処理の行の書式を保持する
							recordEachTargetRowStyles(copyOfSourceRow, cellStylesMap,targetRowNum - 1);
						} else {
							// リスト項目を含む場合、リスト項目の範囲の行を取る
							HashMap<Integer, List<Integer>> listRows = getListOrHistoryTypeItemRows(cabinet, sheet,rowNum, mediuMergedRegions,itemType);
							List<Integer> lineNums = new ArrayList<Integer>();
							Iterator it = listRows.keySet().iterator();
							while (it.hasNext()) {
								lineNums.add((Integer) it.next());
							}
							// HashMap key order is not defined, so the keys are sorted to get the
							// first and last row. Every row between them, marker or not, belongs
							// to the repeated span.
							Collections.sort(lineNums, new Comparator<Integer>() {
								@Override
								public int compare(Integer first, Integer second) {
									return  first.compareTo(second);
								}
							});

							int listRowFromNum = lineNums.get(0);
							int listRowToNum = lineNums.get(lineNums.size() - 1);
							if( LIST_TYPE_DESCRIPTOR.equals(itemType)){
								//エクセルデータの表の上から下に並べる
								ListTypeData firstlistTypeItemData = getFirstListTypeItemData(cabinet, record,copyOfSourceRow);
								// リスト項目を含む場合、リスト項目の範囲の行を取る
								AbstractFormItem fisrtListTypeItem = getFirstListTypeItem(cabinet, record,copyOfSourceRow);
								List<ListTypeItemDataRow> listTypeItemDataRowList = firstlistTypeItemData.getDataRecordRowList();
								// With no data rows the span still takes up its rows. Rows between
								// that are not in the group are copied, and group rows become
								// empty rows.
								if(listTypeItemDataRowList.size()==0){
									for (int lineNum = listRowFromNum; lineNum <= listRowToNum; lineNum++) {
										if(listRows.get(lineNum)==null){
											Row targetRow = sheet.createRow(targetRowNum++);
											Row containsunListItemRow = sheet.getRow(lineNum);
											if (null != containsunListItemRow) {
												targetRow.setZeroHeight(containsunListItemRow.getZeroHeight());
												targetRow.setHeight(containsunListItemRow.getHeight());
												targetRow.setHeightInPoints(containsunListItemRow.getHeightInPoints());
											}
											PoiUtil.copyRow(targetRow, containsunListItemRow, targetWorkbook, sourceWorkbook);
											copyMergedRegion(containsunListItemRow, mediuMergedRegions, lineNum, sheet, targetRowNum, rangehadMerged);

										}else{
											sheet.createRow(targetRowNum++);
										}
									}
								}
								// Sort type 1 walks data rows from index 0 upward, and sort type 2
								// from the last index down. With any other value whileFlag stays
								// false and nothing more is emitted for the group.
								ListTypeLayoutBlock listLayoutBlock = (ListTypeLayoutBlock)fisrtListTypeItem.getBlock();
								int listdataSize = 0;
								boolean whileFlag = false;
								if(listLayoutBlock.getSortType()==1){
									listdataSize = 0;
									whileFlag = (listdataSize < listTypeItemDataRowList.size()) ? true : false;
								}else if(listLayoutBlock.getSortType()==2){
									listdataSize = listTypeItemDataRowList.size()-1;
									whileFlag = (listdataSize >= 0) ? true : false;
								}
								while (whileFlag) {
									// Each pass emits the whole span once, with markers indexed by
									// listdataSize. Example: 3 data rows and a span of 2 template
									// rows under sort type 1 give 6 output rows with indexes
									// 0,0,1,1,2,2. Sort type 2 gives 2,2,1,1,0,0.
									for (int lineNum = listRowFromNum; lineNum <= listRowToNum; lineNum++) {
										Row containsListItemRow = sheet.getRow(lineNum);
										// 行を挿入するのと同じ状態
										Row targetRow = sheet.createRow(targetRowNum++);
										if (containsListItemRow != null
												&& containsListItemRow.getRowStyle() != null) {
											targetRow.setRowStyle(containsListItemRow.getRowStyle());
										}
										if (containsListItemRow != null) {
											targetRow.setHeight(containsListItemRow.getHeight());
											targetRow.setZeroHeight(containsListItemRow.getZeroHeight());
											targetRow.setHeightInPoints(containsListItemRow.getHeightInPoints());
										}
										if ((containsListItemRow != null) && (containsListItemRow.getLastCellNum() != -1)) {
											// A failed cell rewrite is only logged. The target row
											// keeps whatever cells were copied before the failure.
											try {
												copyRowContainsListTypeItems(cabinet,fisrtListTypeItem, targetRow, containsListItemRow,
														targetWorkbook, sourceWorkbook, listdataSize);
											} catch (Exception e) {
												log.warn("Error occurred when copy list which contains listyype items: "
														+ e.getMessage());
											}
											// Merged regions are re-added per repetition, each
											// shifted to the rows of that copy.
											copyMergedRegion(containsListItemRow, mediuMergedRegions, lineNum,sheet, targetRowNum, rangehadMerged);
											recordEachTargetRowStyles(containsListItemRow, cellStylesMap, targetRowNum - 1);
										}
									}
									if(listLayoutBlock.getSortType()==1){
										listdataSize++;
										whileFlag = (listdataSize < listTypeItemDataRowList.size()) ? true : false;
									}else if(listLayoutBlock.getSortType()==2){
										--listdataSize;
										whileFlag = (listdataSize >= 0) ? true : false;
									}

								}
								// Skips the rest of the span, and the loop's own increment then
								// moves past it. Example: span 131-132 reached at 131 sets rowNum
								// to 132, and the next row read is 133.
								rowNum = rowNum + (listRowToNum - listRowFromNum);
							}else {
								// History groups repeat the span once per display entry, always in
								// ascending order. With no entries the span emits no rows.
								int historyDataSize = 0;
								List<WorkflowHistoryDisplayData> historyListData = getFirstWorkflowHistoryItemData(cabinet, record,copyOfSourceRow);
								while (historyDataSize < historyListData.size()) {
									for (int lineNum = listRowFromNum; lineNum <= listRowToNum; lineNum++) {
										Row containsWorkflowHistoryItemRow = sheet.getRow(lineNum);
										// 行を挿入するのと同じ状態
										Row targetRow = sheet.createRow(targetRowNum++);
										if (containsWorkflowHistoryItemRow != null&& containsWorkflowHistoryItemRow.getRowStyle() != null) {
											targetRow.setRowStyle(containsWorkflowHistoryItemRow.getRowStyle());
										}
										if (containsWorkflowHistoryItemRow != null) {
											targetRow.setHeight(containsWorkflowHistoryItemRow.getHeight());
											targetRow.setZeroHeight(containsWorkflowHistoryItemRow.getZeroHeight());
											targetRow.setHeightInPoints(containsWorkflowHistoryItemRow.getHeightInPoints());
										}
										if ((containsWorkflowHistoryItemRow != null) && (containsWorkflowHistoryItemRow.getLastCellNum() != -1)) {
											// The group's history item is taken from the row that
											// started the group, not from the row being copied, so
											// every row of the span indexes against the same root.
											AbstractFormItem firstWorkflowHistoryItem = getFirstWorkflowHistoryItem(cabinet, record,copyOfSourceRow);
											try {
													copyRowContainsWorkflowHistoryItems(cabinet,firstWorkflowHistoryItem, targetRow, containsWorkflowHistoryItemRow,
														targetWorkbook, sourceWorkbook, historyDataSize);
											} catch (Exception e) {
												log.warn("Error occurred when copy list which contains listyype items: "
														+ e.getMessage());
											}
											copyMergedRegion(containsWorkflowHistoryItemRow, mediuMergedRegions, lineNum,sheet, targetRowNum, rangehadMerged);
											recordEachTargetRowStyles(containsWorkflowHistoryItemRow, cellStylesMap, targetRowNum - 1);
										}
									}
									historyDataSize++;
								}
								// Same span skip as for list groups.
								rowNum = rowNum + (listRowToNum - listRowFromNum);
							}
						}
					}
					//コピーされたテンプレートExcel行:DISTANT_ROW_NUM行以降
					for(int n=0;n<=lastSourceRowNum;n++){
						PoiUtil.removeRow(sheet,DISTANT_ROW_NUM+totalNum);
					}
					// 行の書式を設定する
					cellStylesRowCount = targetRowNum;
					for (int n = 0; n < cellStylesRowCount; n++) {
						if (cellStylesMap.get(n) != null) {
							sheet.getRow(n).setRowStyle(cellStylesMap.get(n));
						} else {
							if ((sheet.getRow(n) != null)
									&& (sheet.getRow(n).getRowStyle() != null)) {
								CellStyle cellStyle = sourceWorkbook.createCellStyle();
								sheet.getRow(n).setRowStyle(cellStyle);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Predicts the expanded row count with the same grouping rules as transformTemplate: one row
	 * per non-marker row, and span height times data count per group. Example: 10 rows with one
	 * list group on rows 3-4 and 3 data rows give 3 + 6 + 5 = 14.
	 */
	private static int getTotalNum(SmartCabinet cabinet, DataRecordImpl record,Sheet tmpSheet, List<CellRangeAddress> rangehadMerged,String itemType) {
		int totalRowNum=0;
		for (int rowNum = 0; rowNum <= tmpSheet.getLastRowNum(); rowNum++) {
			Row row = tmpSheet.getRow(rowNum);
			if ((LIST_TYPE_DESCRIPTOR.equals(itemType) && !isRowContainListItem(cabinet, row))
					|| (WORKFLOW_HISTORY_TYPE_DESCRIPTOR.equals(itemType) && !isRowContainWorkflowHistoryItem(cabinet, row))) {
				totalRowNum++;
			} else {
				// リスト項目を含む場合、リスト項目の範囲の行を取る
				HashMap<Integer, List<Integer>> listRows = getListOrHistoryTypeItemRows(cabinet, tmpSheet,rowNum, rangehadMerged,itemType);
				List<Integer> lineNums = new ArrayList<Integer>();
				Iterator it = listRows.keySet().iterator();
				while (it.hasNext()) {
					lineNums.add((Integer) it.next());
				}
				Collections.sort(lineNums, new Comparator<Integer>() {
					@Override
					public int compare(Integer first, Integer second) {
						return  first.compareTo(second);
					}
				});

				int listRowFromNum = lineNums.get(0);
				int listRowToNum = lineNums.get(lineNums.size() - 1);

				if( LIST_TYPE_DESCRIPTOR.equals(itemType)){
					// リスト型項目を含む場合

					// 数:リスト型データ件数
					ListTypeData firstlistTypeItemData = getFirstListTypeItemData(cabinet,record, row);
					List<ListTypeItemDataRow> listTypeItemDataRowList = firstlistTypeItemData
							.getDataRecordRowList();
					// A list group with no data rows adds nothing here, though its span is still
					// skipped.
					for (int listdataSize = 0; listdataSize < listTypeItemDataRowList.size(); listdataSize++) {
						for (int lineNum = listRowFromNum; lineNum <= listRowToNum; lineNum++) {
							totalRowNum++;
						}
					}
					rowNum = rowNum + (listRowToNum - listRowFromNum);
				}else if(WORKFLOW_HISTORY_TYPE_DESCRIPTOR.equals(itemType)){
					List<WorkflowHistoryDisplayData> historyDataList = getFirstWorkflowHistoryItemData(cabinet, record,row);
					for (int listdataSize = 0; listdataSize < historyDataList.size(); listdataSize++) {
						for (int lineNum = listRowFromNum; lineNum <= listRowToNum; lineNum++) {
							totalRowNum++;
						}
					}
					rowNum = rowNum + (listRowToNum - listRowFromNum);
				}
			}
		}
		return totalRowNum;
	}

	/**
	 * 行の書式を記録する
	 */
	private static void recordEachTargetRowStyles(Row rowFrom,
			HashMap<Integer, CellStyle> cellStylesMap, int cellStylesRowCount) {
		// Null is stored explicitly for rows without a style. The styling pass treats that entry
		// like an unrecorded row.
		if (rowFrom.getRowStyle() != null) {
			cellStylesMap.put(cellStylesRowCount++, rowFrom.getRowStyle());
		} else {
			cellStylesMap.put(cellStylesRowCount++, null);
		}
	}

	/**
	 * Copies every region from regionList that touches sourceRow, shifted by midTemplateStartRow -
	 * 1 - rowNum rows, with columns unchanged. Callers pass the target index already incremented,
	 * which the minus one undoes. Example: parked row 130 copied to output row 3 is called with 4,
	 * giving a shift of -127.
	 */
	private static void copyMergedRegion(Row sourceRow, List<CellRangeAddress> regionList, int rowNum,Sheet tmpSheet, int midTemplateStartRow, List<CellRangeAddress> rangehadMerged) {
		if ((sourceRow == null) || (sourceRow.getLastCellNum() == -1)) {
			return;
		}
		// Starts at getLastCellNum, one past the last cell, so the first lookup finds no cell and
		// no region.
		for (int i = sourceRow.getLastCellNum(); i >= sourceRow.getFirstCellNum(); i--) {
			Cell targetCell = sourceRow.getCell(i);
			CellRangeAddress region = getCellRangeAddressByCell(targetCell,regionList);
			if (region != null) {
				int rowDValue = midTemplateStartRow - 1 - rowNum; // 計算とコピーの行差は1
				CellRangeAddress newRange = region.copy();
				newRange.setFirstRow(newRange.getFirstRow() + rowDValue);
				newRange.setLastRow(newRange.getLastRow() + rowDValue);
				// Consecutive rows of one region compute the same shifted range, so only the first
				// adds it. A repeated span gets a new shift and therefore a new region.
				if (!hadMerged(rangehadMerged, newRange, tmpSheet)) {
					tmpSheet.addMergedRegion(newRange);
					rangehadMerged.add(newRange);
				}
			}
		}
	}

	/**
	 * 既にコピーしたセルを判断する
	 * @param rangehadMerged 既にコピーしたセル範囲のリスト
	 * @param region 判断対象セル範囲
	 * @param tmpSheet 中間ファイルのワークシート
	 */
	private static boolean hadMerged(List<CellRangeAddress> rangehadMerged,
			CellRangeAddress region, Sheet tmpSheet) {
		// An empty record list is replaced by the sheet's current merged regions for the
		// comparison. Equality needs all four bounds to match.
		if (rangehadMerged.isEmpty()) {
			rangehadMerged = tmpSheet.getMergedRegions();
		}
		for (CellRangeAddress range : rangehadMerged) {
			if (range.getFirstColumn() == region.getFirstColumn()
					&& range.getLastColumn() == region.getLastColumn()
					&& range.getFirstRow() == region.getFirstRow()
					&& range.getLastRow() == region.getLastRow()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first region in list order that contains the cell. Returns null for a null cell
	 * or no match.
	 */
	private static CellRangeAddress getCellRangeAddressByCell(Cell cell,
			List<CellRangeAddress> regionList) {
		if (cell == null) {
			return null;
		}
		int rowIndex = cell.getRowIndex();
		int columnIndex = cell.getColumnIndex();
		for (CellRangeAddress region : regionList) {
			if ((region.getFirstRow() <= rowIndex)
					&& (region.getLastRow() >= rowIndex)
					&& (region.getFirstColumn() <= columnIndex)
					&& (region.getLastColumn() >= columnIndex)) {
				return region;
			}
		}
		return null;
	}

	/**
	 * リスト型データを含むRowをコピーする
	 * @param cabinet cabinet
	 * @param tempRow 元の Row
	 * @param newRow 新しい Row
	 * @param middleTemplateWorkbook 中継するテンプレートファイルの workbook
	 * @param templateWorkbook テンプレートファイルのworkbook
	 * @param listdataSize 中間ファイルのデータ件数
	 */
	private static void copyRowContainsListTypeItems(SmartCabinet cabinet,
			AbstractFormItem fisrtListTypeItem, Row newRow, Row tempRow, Workbook middleTemplateWorkbook,
			Workbook templateWorkbook, int listdataSize) {
		// Walks the template row's columns. Markers of simple-layout items or labels are copied
		// unchanged for the value pass, and markers in a list block go through copyListTypeCell.
		// Any other cell is copied as it is.
		for (int colNum = 0; colNum < tempRow.getLastCellNum(); colNum++) {
			Cell cell = tempRow.getCell(colNum);

			if ((cell != null) && (cell.getCellType() == Cell.CELL_TYPE_STRING)) {
				if(isCustomFormItemVariableFormat(cell.getStringCellValue())){
					if (isCustomFormItemVariableFormat(cell.getStringCellValue())) {
						String cellvalue = StringUtils.trimToEmpty(cell.getStringCellValue());
						String cellHandle = getFormItemHandle(cellvalue);
						if(checkHandle(cellHandle)){
							AbstractFormItem formItem = (AbstractFormItem) cabinet.getForm().findItem(cellHandle);
							if ( (formItem !=null && (formItem.getBlock() != null) && SIMPLE_TYPE_DESCRIPTOR.equals(formItem.getBlock().getTypeDescriptor()))
								|| (formItem != null && formItem instanceof LabelItem) ) {
								PoiUtil.copyCell(newRow, tempRow, colNum, middleTemplateWorkbook,
										templateWorkbook);
							} else if ((formItem !=null) && (formItem.getBlock() != null) && LIST_TYPE_DESCRIPTOR.equals(formItem.getBlock().getTypeDescriptor())
										) {
								// Only markers of the group's own block get the row index. Markers
								// of another list block are copied without one, and a warning is
								// logged.
								if(fisrtListTypeItem.getBlock().getId()!= formItem.getBlock().getId()){
									copyListTypeCell(newRow, tempRow, colNum, listdataSize, middleTemplateWorkbook, templateWorkbook,false);
								}else{
									copyListTypeCell(newRow, tempRow, colNum, listdataSize, middleTemplateWorkbook, templateWorkbook,true);
								}
							} else {
								PoiUtil.copyCell(newRow, tempRow, colNum, middleTemplateWorkbook,templateWorkbook);
							}
						}else{
							PoiUtil.copyCell(newRow, tempRow, colNum, middleTemplateWorkbook, templateWorkbook);
						}
					}
				}
				else{
					PoiUtil.copyCell(newRow, tempRow, colNum, middleTemplateWorkbook, templateWorkbook);
				}
			}else{
				PoiUtil.copyCell(newRow, tempRow, colNum, middleTemplateWorkbook, templateWorkbook);
			}
		}
	}
	/**
	 * Rowをコピーする
	 * @param cabinet cabinet
	 * @param tempRow 元の Row
	 * @param newRow 新しい Row
	 * @param middleTemplateWorkbook 中継するテンプレートファイルの workbook
	 * @param templateWorkbook テンプレートファイルのworkbook
	 * @param listdataSize 中間ファイルのデータ件数
	 */
	private static void copyRowContainsWorkflowHistoryItems(SmartCabinet cabinet,
			AbstractFormItem firstListTypeItem, Row newRow, Row tempRow, Workbook middleTemplateWorkbook,
			Workbook templateWorkbook, int listdataSize) {
		// History markers whose root item is the group's item get the entry index. Markers of
		// another history item are copied without one, and non-marker cells are copied as they
		// are.
		for (int colNum = 0; colNum < tempRow.getLastCellNum(); colNum++) {
			Cell cell = tempRow.getCell(colNum);
			if(isWorkflowHistoryItem(cabinet,cell)){
				String cellvalue = StringUtils.trimToEmpty(cell.getStringCellValue());
				String cellHandle = getFormItemHandle(cellvalue);
				String[] strArray = StringUtils.split(cellHandle, '.');
				AbstractFormItem formItem = (AbstractFormItem) cabinet.getForm().findItem(strArray[0]);
				if(firstListTypeItem.getId()!= formItem.getId()){
					copyListTypeCell(newRow, tempRow, colNum, listdataSize, middleTemplateWorkbook, templateWorkbook,false);
				}else{
					copyListTypeCell(newRow, tempRow, colNum, listdataSize, middleTemplateWorkbook, templateWorkbook,true);
				}

			}
		else{
				PoiUtil.copyCell(newRow, tempRow, colNum, middleTemplateWorkbook, templateWorkbook);
			}
		}
	}

	/**
	 * ListTypeのセルをコピーします。 colNum
	 * 指定された列のコピーされるセルのセル。 sourceRow セルのソース。
	 * @param targetRow セルのターゲット。
	 * @param targetWork テンプレートExcel
	 * @param sourceWork 中継用テンプレートExcel
	 * @param listTypeDataIndex リスト行のデータ件数
	 */
	private static void copyListTypeCell(Row targetRow, Row sourceRow, int colNum, int listTypeDataIndex,
			Workbook targetWork, Workbook sourceWork, boolean dealListItem) {
		// Copies the style, type, comment and value of one cell. For a string cell of the group it
		// rebuilds the marker with the index. Example: "${amount}" with index 2 becomes
		// "${amount$2}", and "${hist.executor}" with index 0 becomes "${hist.executor$0}".
		Cell sourceCell = sourceRow.getCell(colNum);
		Cell targetCell = targetRow.getCell(colNum);
		if (sourceCell != null) {
			// A target cell is created when absent, so the null check below only fires for a null
			// workbook.
			if (targetCell == null) {
				targetCell = targetRow.createCell(colNum);
			}

			if ((targetCell == null) || (sourceCell == null) || (targetWork == null) || (sourceWork == null)) {
				throw new IllegalArgumentException("targetCell、sourceCell、targetWork、sourceWork cannot be null.");

			}
			targetCell.setCellStyle(sourceCell.getCellStyle());

			int cellType = sourceCell.getCellType();
			// The cell type is set before the value, so the setter that follows matches it.
			targetCell.setCellType(cellType);
			if (sourceCell.getCellComment() != null) {
				targetCell.setCellComment(sourceCell.getCellComment());
			}
			switch (sourceCell.getCellType()) {
				case Cell.CELL_TYPE_BLANK: break;
				case Cell.CELL_TYPE_BOOLEAN:
					targetCell.setCellValue(sourceCell.getBooleanCellValue());
					break;
				case Cell.CELL_TYPE_FORMULA:
					targetCell.setCellFormula(sourceCell.getCellFormula());
					break;
				case Cell.CELL_TYPE_ERROR:
					targetCell.setCellErrorValue(sourceCell.getErrorCellValue());
					break;
				case Cell.CELL_TYPE_NUMERIC:
					targetCell.setCellValue(sourceCell.getNumericCellValue());
					break;

				case Cell.CELL_TYPE_STRING:
					if(dealListItem){
						String cellValue = StringUtils.trimToEmpty(sourceCell.getStringCellValue());
						String cellHandle = getFormItemHandle(cellValue);
						// ${リストタイプコントロールのKEY}$1→$1：データの件数
						cellValue = HANDEL_START + cellHandle + ITEM_PRE + listTypeDataIndex + HANDEL_END;
						targetCell.setCellValue(cellValue);
					}else{
						// Markers of another block keep their trimmed text without an index.
						String cellValue = StringUtils.trimToNull(sourceCell.getStringCellValue());
						targetCell.setCellValue(cellValue);
						log.warn("Illegal Item : The list type item is between another list type items of other Block. The key is "+ sourceCell.getStringCellValue());

					}
					break;
			}
		}
	}

	/**
	 * Appends one display entry per activity info row. When the item shows sub-process details, it
	 * also adds a title entry per sub-process followed by that sub-process's entries, built
	 * recursively with deep + 1.
	 */
	private static void addInfoToHistoryDisplay(List<WorkflowHistoryDisplayData> historyDataList,WorkflowHistoryItemDisplayData data,WorkflowHistoryItem item,int deep) throws Exception {

		Map<Integer, List<ActivityRowInfo>> infoMap = data.getInfo();
		HibikiMessageTool tool = new HibikiMessageTool();
		ProcessTool processTool = new ProcessTool();
		if (infoMap != null) {
			for (List<ActivityRowInfo> rowList : infoMap.values()) {
				for (ActivityRowInfo info : rowList) {
					WorkflowHistoryDisplayData displayData = new WorkflowHistoryDisplayData();
					String actvTitle = "";
					// Indentation is one full-width space per level: deep 0 adds none, and deep 1
					// adds one.
					for (int i = 1; i <= deep; i++) {
						actvTitle += "　";
					}
					actvTitle += data.getActivityTitle();
					displayData.setActvTitle(actvTitle);
					displayData.setExecDate(info.getExecDate());
					displayData.setExecutingType(info.getExecutingType());
					displayData.setComment(info.getComment());
					displayData.setAction(info.getAction());
					displayData.setStandPoint(info.getStandPoint());
					displayData.setOwnerGroup(info.getOwnerGroup() != null ? info.getOwnerGroup().getName() : null);
					displayData.setRetentionTime(info.getRetentionTime());
					// Finished rows show the executor, taken from the instance name or else the
					// raw executor value. Open rows list all principals' names joined with commas.
					if (info.isHistory()) {
						String executorName = info.getExecutorInstance() != null ? info.getExecutorInstance().getName() : info.getExecutor() != null ? info.getExecutor() : null;
						//Proxy表記
						if (executorName != null && (info.getExecutingType() != null
								&& !info.getExecutingType().equals(tool.get("activity.definition.handleButton.executingType.skip", "Wf")))) {
							// Proxy marking is skipped when the executing type equals the
							// localized skip label. Otherwise a source principal appends the proxy
							// label and a source staff the add-step label; for example "A" becomes
							// "A[label]".
							if (info.getSourcePrincipal() != null) {
								executorName = String.format("%s[%s]", executorName, tool.get("jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.PROXY2.label", "Wf"));
							} else if (info.getSourceStaff() != null) {
								executorName = String.format("%s[%s]", executorName, tool.get("jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.addStep.label", "Wf"));
							}
						}
						displayData.setExecutor(executorName);
					} else {
						AccountList principals = info.getPrincipals();
						if (principals != null) {
							List<String> names = new ArrayList<>();
							for (Account a : principals.getObjectList()) {
								names.add(a.getName());
							}
							displayData.setExecutor(Joiner.on(",").join(names));
						}
					}
					historyDataList.add(displayData);

					//子プロセスの情報も取得する
					if (item.isShowSubProcessDetails()) {

						List<List<WorkflowHistoryItemDisplayData>> displayDataList = null ;
						// Sub-processes are found through the started activity of this info row.
						// No such activity means no sub-process entries.
						WfStartedActivity actInstance = ProcessUtil.getStartedActivity(info.getActivityId());
						if (actInstance != null) {
							List<WfStartedProcess> subProcesses = processTool.getSubprocesses(actInstance);
							// When the item hides them, finished sub-processes without an executor
							// are removed before listing.
							if (item.isHideNoExecutorSubprocess()) {
								new ProcessTool().removeFinishedNoExecutorProcesses(subProcesses);
							}
							// The id list is cleared and refilled for each sub-process, so
							// loadDisplayData loads one process at a time. Only the first list of
							// its result is used.
							List<Long> pid = new ArrayList<>();
							for (WfStartedProcess p : subProcesses) {
								pid.clear();
								pid.add(p.getId());

								displayDataList = ExcelExportWorkflowHistoryUtils.loadDisplayData(item, pid);
								List<WorkflowHistoryItemDisplayData> lastDisplayDataList  = null;
								if(displayDataList!=null && displayDataList.size()>0){
									lastDisplayDataList = displayDataList.get(0);
								}else{
									lastDisplayDataList = new ArrayList<WorkflowHistoryItemDisplayData>();
								}
								WorkflowHistoryDisplayData subProcessTitleData = new WorkflowHistoryDisplayData();
								actvTitle = "";
								// The sub-process title loop runs from 0 to deep, one space more
								// than this level's activities. At deep 0 the title gets one
								// space, the same as the deep 1 activities under it.
								for (int i = 0; i <= deep; i++) {
									actvTitle += "　";
								}
								// The title text is the process title followed by its status label
								// in parentheses. The label key is built from the lower-cased
								// status name.
								actvTitle += String.format("%s(%s)", p.getTitle(), tool.get("process.status." + p.getStatus().toString().toLowerCase(), "Wf"));
								subProcessTitleData.setActvTitle(actvTitle);
								historyDataList.add(subProcessTitleData);
								// For each sub-process activity, its asked comments come before
								// its info rows, the same order as at the top level.
								for (WorkflowHistoryItemDisplayData dData : lastDisplayDataList) {
									addCommentToHistoryDisplay(historyDataList, dData);
									addInfoToHistoryDisplay(historyDataList, dData, item, deep + 1);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends one entry per asked-comment row. The first entry's title is the type label, and
	 * later ones are indented by one full-width space.
	 */
	private static void addCommentToHistoryDisplay(List<WorkflowHistoryDisplayData> historyDataList,WorkflowHistoryItemDisplayData data) {

		Map<Integer, List<AskedCommentRowInfo>> commentMap = data.getAskedComment();
		HibikiMessageTool tool = new HibikiMessageTool();
		DateFormat df = new SimpleDateFormat(date_format);
		df.setTimeZone(SessionValidator.getRequestTimeZone());

		if (commentMap != null) {
			boolean isFirstComment = true;
			for (List<AskedCommentRowInfo> rowList : commentMap.values()) {
				for (AskedCommentRowInfo info : rowList) {
					WorkflowHistoryDisplayData displayData = new WorkflowHistoryDisplayData();
					String name = null;
					if(info.getType() != null) {
						// Waiting rows carry only a title of the form "label[count person-label]".
						// Their other fields stay unset.
						if (CommentType.WAITING.equals(info.getType())) {
							name = String.format("%s[%d%s]", tool.get("workflowHistoryItem.askedForComment.waiting.label", "Wf"),
									info.getWaitingCommenterCount(), tool.get("app.person", "IMP"));
						} else {
							if (CommentType.ASK.equals(info.getType())) {
								displayData.setOwnerGroup(info.getOwnerGroup() != null ? info.getOwnerGroup().getName() : null);
								name = tool.get("workflowHistoryItem.askedForComment.ask.label", "Wf");
							} else if (CommentType.ANSWER.equals(info.getType())) {
								name = tool.get("workflowHistoryItem.askedForComment.answer.label", "Wf");
							}
							displayData.setAction(name);
							// The stored comment date is parsed by DateUtil and shown in the
							// request time zone with minute precision.
							displayData.setExecDate(info.getCommentDate() != null ? df.format(DateUtil.parseDateString(info.getCommentDate())) : null);
							// Both ask and answer rows get the ask label as their executing type.
							displayData.setExecutingType(tool.get("workflowHistoryItem.askedForComment.ask.label", "Wf"));
							displayData.setComment(info.getComment());
							displayData.setStandPoint(info.getStandPoint());
							displayData.setExecutor(info.getCommenter() != null ? info.getCommenter().getName() : null);
						}
					}
					// isFirstComment is set once per call, so only the first row across all lists
					// of the map gets the unindented title.
					if (isFirstComment) {
						isFirstComment = false;
						displayData.setActvTitle(name);
					} else {
						displayData.setActvTitle("　" + name);
					}
					historyDataList.add(displayData);
				}
			}
		}
	}
	/**
	 * ワークフロー履歴項目の最初の表示項目のデータを取得する
	 * @param cabinet cabinet
	 * @param record レコード
	 * @param row 行
	 * @return historyDataList ワークフロー履歴の表示データのリスト
	 */
	private static List<WorkflowHistoryDisplayData> getFirstWorkflowHistoryItemData(SmartCabinet cabinet, DataRecordImpl record,Row row){
		// Builds the display list for the first workflow-history marker in row, so row must
		// contain one. Returns an empty list when the item's block is hidden for the account or
		// not shown on the detail view, and null when the root handle fails checkHandle. An
		// exception while loading is printed and rethrown. Entry
		// n of this list is what ${root.field$n} refers to.
		Account account = SessionValidator.getRequestAccount();
		List<WorkflowHistoryDisplayData> historyDataList = new ArrayList<WorkflowHistoryDisplayData>();
		Cell firstWorkflowHistoryCell = null;
		// Stops at the first string cell that is a history marker. Its root handle picks the item.
		for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
			Cell cell = row.getCell(c);
			if ((cell != null) && (cell.getCellType() == Cell.CELL_TYPE_STRING)) {
				if (isWorkflowHistoryItem(cabinet, cell)) {
					firstWorkflowHistoryCell = cell;
					break;
				}
			}
		}

		String cellvalue = StringUtils
				.trimToEmpty(firstWorkflowHistoryCell.getStringCellValue());
		String cellHandle = getFormItemHandle(cellvalue);
		String[] strArray = StringUtils.split(cellHandle, '.');
		String rootHandle = strArray[0];

		if (checkHandle(rootHandle)) {
			WorkflowHistoryItem workflowHistoryItem = (WorkflowHistoryItem) cabinet
					.getForm().findItem(rootHandle);
 			// The binder id, resolved from the cabinet's id, and the record id select the
 			// processes linked to this document.
 			Long binderId = BRD.getBinderDAO().getBinderIdFromDbId(
					cabinet.getId());

 			List<List<WorkflowHistoryItemDisplayData>> displayDataList = null;
 			try {
				if(workflowHistoryItem!= null){
					FormBlock block = workflowHistoryItem.getBlock();
					if (!block.canDisplayIt(account, cabinet, record)||!block
							.isDisplayableFor(FormBlock.DisplayView.DETAIL)) {
						return historyDataList;
					}
				}
 				List<Long> pids = LinkTables.getLinkedProcessIds(binderId,
 						record.getRecordId());
				displayDataList = ExcelExportWorkflowHistoryUtils.loadDisplayData(workflowHistoryItem, pids);
				List<WorkflowHistoryItemDisplayData> lastDisplayDataList = null;
				// Only the first list from loadDisplayData is used. No result gives an empty list.
				if(displayDataList!=null && displayDataList.size()>0){
					lastDisplayDataList = displayDataList.get(0);
				}else{
					lastDisplayDataList = new ArrayList<WorkflowHistoryItemDisplayData>();
				}
				// Comments are added before info rows for each activity. This order fixes the
				// index n that markers use.
				for (WorkflowHistoryItemDisplayData data : lastDisplayDataList) {
					addCommentToHistoryDisplay(historyDataList, data);
					addInfoToHistoryDisplay(historyDataList, data, workflowHistoryItem, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException("failed to load workflow history", e);
			}
 			return historyDataList;
		}
	 return null;
	}
	/**
	 * リスト型項目の最初の表示項目のデータを取得する
	 * @param cabinet cabinet
	 * @param record レコード
	 * @param row 行
	 * @return listTypeItemData リスト型項目のデータ
	 */
	private static ListTypeData getFirstListTypeItemData(SmartCabinet cabinet, DataRecordImpl record,Row row) {

		// The row must hold a list marker. The first one found decides the item, and its block's
		// container data is returned.
		Cell fisrtListCell = null;
		for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
			Cell cell = row.getCell(c);
			if ((cell != null) && (cell.getCellType() == Cell.CELL_TYPE_STRING)) {
				if (isListItem(cabinet, cell)) {
					fisrtListCell = cell;
					break;
				}
			}
		}
		String cellvalue = StringUtils.trimToEmpty(fisrtListCell.getStringCellValue());
		String key = getFormItemHandle(cellvalue);
		// An invalid handle gives null, and getListTypeItemData also gives null for an item whose
		// block has no container.
		if(checkHandle(key)){
			AbstractFormItem listTypeItem = (AbstractFormItem) cabinet.getForm().findItem(key);
			ListTypeData listTypeItemData = getListTypeItemData(record, listTypeItem);
			return listTypeItemData;
		}
	 return null;
	}
	/**
	 * リスト型項目の最初の表示項目のオブジェクトを取得する
	 * @param cabinet cabinet
	 * @param record レコード
	 * @param row 行
	 * @return formItem ファームアイテムのオブジェクト
	 */
	private static AbstractFormItem getFirstListTypeItem(SmartCabinet cabinet, DataRecordImpl record,Row row) {

		// Same search as getFirstListTypeItemData, returning the form item instead of its data.
		// Callers use its block for the sort type and the block id.
		Cell fisrtListCell = null;
		for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
			Cell cell = row.getCell(c);
			if ((cell != null) && (cell.getCellType() == Cell.CELL_TYPE_STRING)) {
				if (isListItem(cabinet, cell)) {
					fisrtListCell = cell;
					break;
				}
			}
		}
		String cellvalue = StringUtils.trimToEmpty(fisrtListCell.getStringCellValue());
		String key = getFormItemHandle(cellvalue);
		if(checkHandle(key)){
			AbstractFormItem listTypeItem = (AbstractFormItem) cabinet.getForm().findItem(key);
			return listTypeItem;
		}
	 return null;
	}
	/**
	 * ワークフロー履歴項目の最初の表示項目のオブジェクトを取得する
	 * @param cabinet cabinet
	 * @param record レコード
	 * @param row 行
	 * @return formItem ファームアイテムのオブジェクト
	 */
	private static AbstractFormItem getFirstWorkflowHistoryItem(SmartCabinet cabinet, DataRecordImpl record,Row row){
		// Returns the root item of the row's first history marker. Returns null when the root is
		// missing or fails checkHandle.
		Cell fisrtListCell = null;
		for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
			Cell cell = row.getCell(c);
			if ((cell != null) && (cell.getCellType() == Cell.CELL_TYPE_STRING)) {
				if (isWorkflowHistoryItem(cabinet, cell)) {
					fisrtListCell = cell;
					break;
				}
			}
		}

		String cellvalue = StringUtils.trimToEmpty(fisrtListCell.getStringCellValue());
		String cellHandle = getFormItemHandle(cellvalue);
		String[] strArray = StringUtils.split(cellHandle, '.');
		if(strArray.length==0){
			return null;
		}
		String rootHandle = strArray[0];

		if (checkHandle(rootHandle)) {
			AbstractFormItem workflowHistoryItem = (AbstractFormItem) cabinet
					.getForm().findItem(rootHandle);

			return workflowHistoryItem;
		}
		return null;
	}

	/**
	 * 現在の行（リスト型項目）が セルコピーのため含むこと
	 * 何行目、サイズを取得
	 * @param cabinet cabinet
	 * @param tmpSheet tmpSheet エクスポートテンプレートExcel中のワークシート
	 * @param rowNum rowNum 処理対象行番号
	 * @param rangehadMerged rangehadMerged
	 * @return map リスト型項目のキーと列のリストを保存
	 */
	private static HashMap<Integer, List<Integer>> getListOrHistoryTypeItemRows(SmartCabinet cabinet, Sheet tmpSheet,
			int rowNum, List<CellRangeAddress> rangehadMerged,String itemType) {
		// Scans from rowNum to the sheet's last row, and the first marker found fixes the group. A
		// later row joins when it has a marker of the same block or root, or a cell whose merged
		// region equals that of the same column in a row already in the map. Rows that do not join
		// are passed over, and scanning continues to the end.
		HashMap<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
		Cell firstListCell = null;
		int lastrow = tmpSheet.getLastRowNum();
		for (int m = rowNum; m <= lastrow; m++) {
			Row row = tmpSheet.getRow(m);
			if(null == row){
				continue;
			}
			List<Integer> list = new ArrayList<Integer>();
			boolean isSameRegion = false;
			for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
				Cell cell = row.getCell(c);
				if(cell!=null){
					CellRangeAddress region = getCellRangeAddressByCell(cell,rangehadMerged);
					// The merge test compares against rows already accepted, so it applies only
					// after the start row.
					if(m!=rowNum){
						for (int n : map.keySet()) {
							Row upRow = tmpSheet.getRow(n);
							if(upRow==null){
								continue;
							}
							Cell upRowCell = upRow.getCell(c);
							CellRangeAddress upRegion = getCellRangeAddressByCell(upRowCell, rangehadMerged);
							if(region!=null && upRegion!=null
									&& region.getFirstColumn() == upRegion.getFirstColumn()
									&& region.getFirstRow() == upRegion.getFirstRow()
									&& region.getLastColumn() == upRegion.getLastColumn()
									&& region.getLastRow() == upRegion.getLastRow()){
								isSameRegion = true;
							}
						}
					}
					if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
						if(LIST_TYPE_DESCRIPTOR.equals(itemType)){
							// Example: ${a} on row 131 and ${b} of the same block on row 133 give
							// keys 131 and 133, each with its marker columns. The caller then
							// treats 131-133 as the span.
							if (isListItem(cabinet, cell)&& firstListCell == null) {
								firstListCell = cell;
								list.add(Integer.valueOf(c));
							}
							// リスト項目（ランダム状態）:どのリストのグループに分ける
							if(firstListCell != null && firstListCell != cell
									&& isCellItemSameListBlock(cabinet,firstListCell, cell)){
								list.add(Integer.valueOf(c));
							}
						}else if(WORKFLOW_HISTORY_TYPE_DESCRIPTOR.equals(itemType)){
							if (isWorkflowHistoryItem(cabinet, cell)&& firstListCell == null) {
								firstListCell = cell;
								list.add(Integer.valueOf(c));
							}
							if(firstListCell != null && firstListCell != cell
									&& isCellItemSameWorkflowHistoryItem(cabinet,firstListCell, cell)){
								list.add(Integer.valueOf(c));
							}
						}
					}
				}
			}
			// Rows joined only by a merged region get an empty column list but still widen the
			// span.
			if(list.size()>0 ||isSameRegion){
				map.put(m, list);
			}
		}
		return map;
	}
	/**
	 * リスト項目のグループ判断
	 * @param cabinet cabinet
	 * @param fisrtListCell 最初の項目のセルオブジェクト
	 * @param cell セルオブジェクト
	 */
	private static boolean isCellItemSameListBlock(SmartCabinet cabinet,
			Cell fisrtListCell,Cell cell) {
		// Reads the first cell's block id, or 0 when that cell is not a list item. Accepts cell
		// only if it is an undotted list marker of that same block.
		if(cell==null){
			return false;
		}
		int blockId = 0;
		String firstCellvalue = StringUtils.trimToEmpty(fisrtListCell.getStringCellValue());
		if (firstCellvalue.contains(".")) {
			return false;
		}
		if (isCustomFormItemVariableFormat(firstCellvalue)) {
			String firstCellHandle = getFormItemHandle(firstCellvalue);
			if(checkHandle(firstCellHandle)){
				AbstractFormItem formItem = (AbstractFormItem) cabinet.getForm().findItem(firstCellHandle);
				if ((formItem !=null &&(formItem.getBlock() != null)) && LIST_TYPE_DESCRIPTOR.equals(formItem.getBlock().getTypeDescriptor())) {
					blockId = formItem.getBlock().getId();
				}
			}
		}
		String cellvalue = StringUtils.trimToEmpty(cell.getStringCellValue());
		if (cellvalue.contains(".")) {
			return false;
		}
		if (isCustomFormItemVariableFormat(cellvalue)) {
			String cellHandle = getFormItemHandle(cellvalue);
			if(checkHandle(cellHandle)){
				AbstractFormItem formItem = (AbstractFormItem) cabinet.getForm().findItem(cellHandle);
				if (formItem !=null &&(formItem.getBlock() != null) && LIST_TYPE_DESCRIPTOR.equals(formItem.getBlock().getTypeDescriptor()) && formItem.getBlock().getId() == blockId) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * ワークフロー項目の同じ親項目判断
	 * @param cabinet cabinet
	 * @param firstListCell 最初の項目のセルオブジェクト
	 * @param cell セルオブジェクト
	 */
	private static boolean isCellItemSameWorkflowHistoryItem(SmartCabinet cabinet, Cell firstListCell, Cell cell) {
		// Compares root handles as text: "${hist.executor}" and "${hist.comment}" share root
		// "hist". Only the second cell is validated as a history marker here.
		if(cell==null){
			return false;
		}
		if (!isWorkflowHistoryItem(cabinet, cell)) {
			return false;
		}
		String firstCellvalue = StringUtils.trimToEmpty(firstListCell.getStringCellValue());
		String firstCellHandle = getFormItemHandle(firstCellvalue);
		String[] strArray1 = StringUtils.split(firstCellHandle, '.');
		if(strArray1.length==0){
			return false;
		}
		String cellvalue = StringUtils.trimToEmpty(cell.getStringCellValue());
		String cellHandle = getFormItemHandle(cellvalue);
		String[] strArray2 = StringUtils.split(cellHandle, '.');
		if(strArray2.length==0){
			return false;
		}
		return strArray1[0].equals(strArray2[0]);
	}


	private static void setWorkflowHistoryItemCellValue(
			WorkflowHistoryDisplayData data, Cell cell, String type) {
		// The field name after the dot picks the display value. An unknown name writes a null
		// value.
		String value = null;
		if ("actvTitle".equals(type)) {
			value = data.getActvTitle();
		} else if ("executor".equals(type)) {
			value = data.getExecutor();
		} else if ("execDate".equals(type)) {
			value = data.getExecDate();
		} else if ("comment".equals(type)) {
			value = data.getComment();
		} else if ("standPoint".equals(type)) {
			value = data.getStandPoint();
		} else if ("action".equals(type)) {
			value = data.getAction();
		} else if ("executingType".equals(type)) {
			value = data.getExecutingType();
		} else if ("ownerGroup".equals(type)) {
			value = data.getOwnerGroup();
		} else if ("retentionTime".equals(type)) {
			value = data.getRetentionTime();
		}
		cell.setCellValue(value);
	}

	/**
	 * テンプレートのカスタム項目と基本項目をデータに置き換える
	 *
	 * @param workbook テンプレートファイルのworkbook
	 * @param binder binder
	 * @param record record
	 * @throws IOException IO例外
	 * @throws NotFoundException 例外
	 * @throws BinderException 例外
	 */
	private static void setWorkbookValue(Workbook workbook, Binder binder,
			DataRecordImpl record, String currentPage) throws IOException, NotFoundException,
			BinderException {
		// The cabinet is loaded once for the whole workbook. A failure is logged and leaves it
		// null.
		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e) {
			log.error("failed to load cabinet." + "The binderId is"
					+ binder.getId());
		}
		// noAuthority starts with the blocks that item control hides. checkPermissions adds
		// further refused blocks, so later cells reuse the outcome.
		List<FormBlock> noAuthority = new ArrayList<FormBlock>();
		addItemControlBlocksToNoAuthMap(record, cabinet, noAuthority);

		// Collects items refused for the account, shared across all sheets.
		List<AbstractFormItem> noAuthorityItems = new ArrayList<AbstractFormItem>();
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet sheet = workbook.getSheetAt(i);

			int firstrow = sheet.getFirstRowNum();
			int lastrow = sheet.getLastRowNum();
			// History data is cached per sheet and reloaded only when the root handle changes.
			// Example: "${h.executor$0}", "${h.comment$0}" and "${h.executor$1}" load it once.
			String tempWorkflowHistoryItemKey = null;
			List<WorkflowHistoryDisplayData> historyDataList = null;
			for (int rowNum = firstrow; rowNum <= lastrow; rowNum++) {
				Row row = sheet.getRow(rowNum);
				if (row == null) {
					continue;
				}

				for (int colNum = 0; colNum < row.getLastCellNum(); colNum++) {
					Cell cell = row.getCell(colNum);

					if ((cell != null) && (cell.getCellType() == Cell.CELL_TYPE_STRING)) {
						String cellvalue = StringUtils.trimToEmpty(cell.getStringCellValue());
						if (isCustomFormItemVariableFormat(cellvalue)) {
							String cellHandle = getFormItemHandle(cellvalue);
							// A "$" in the handle means an indexed marker from the expansion
							// passes. A dot then means history, otherwise list.
							if (cellHandle != null && cellHandle.contains(ITEM_PRE)) {
								// リスト型
								if (cellHandle.contains(".")) {
									// ワークフロー型
									String[] strArray = StringUtils.split(cellHandle, '.');
									// Example: "hist.executor$3" splits into "hist" and
									// "executor$3", then into field "executor" and index 3.
									String[] handleAndIndex = strArray[1].split("\\$");
									if(tempWorkflowHistoryItemKey == null
											  || !strArray[0].equals(tempWorkflowHistoryItemKey)){
										tempWorkflowHistoryItemKey = strArray[0];
										// The list is built from the first history marker found on
										// the current row.
										historyDataList = getFirstWorkflowHistoryItemData(binder.getSmartCabinet(), record,row);
									}
									WorkflowHistoryDisplayData data = historyDataList.get(Integer.valueOf(handleAndIndex[1]));
									setWorkflowHistoryItemCellValue(data, cell, handleAndIndex[0]);
								}else{
									//リスト型
									String[] handleAndIndex = cellHandle.split("\\$");
									String _key = handleAndIndex[0];
									// A marker with nothing before the "$", such as "${$1}", is
									// left unchanged.
									if(StringUtils.trimToNull(_key)==null){
										continue;
									}
									if(checkHandle(_key)){
										AbstractFormItem listTypeItem = (AbstractFormItem) cabinet.getForm().findItem(_key);
										ListTypeData listTypeItemData = getListTypeItemData(record, listTypeItem);
										List<ListTypeItemDataRow> dataRecordRowList = listTypeItemData.getDataRecordRowList();
										ListTypeItemDataRow dataRecordRow = dataRecordRowList.get(Integer.valueOf(handleAndIndex[1]));

										// Refused cells are cleared to an empty string rather than
										// left as marker text.
										if (!checkPermissions(cabinet, record,listTypeItem,cell, _key, noAuthority, noAuthorityItems,currentPage)) {
											cell.setCellValue("");
										}else{
											// listItemNumber＝handleAndIndex[1]
											setCellValueByItemData(workbook,sheet,cell, _key,listTypeItem, listTypeItemData.getMemberData(dataRecordRow.getMemberId(), listTypeItem.getId()));
										}
									}
								}
							}else if( checkHandle(cellHandle)&&!cellHandle.contains(".")){
								AbstractFormItem formItem = (AbstractFormItem) cabinet.getForm().findItem(cellHandle);

								if(formItem != null){
									setCellValueByCustomItem(cell,  binder,record, formItem,	noAuthority, noAuthorityItems,currentPage);
								}
							}
						} else if (isBasicFormItemVariableFormat(cellvalue)) {
							// Basic %{key} markers are filled from record metadata, with no
							// permission check.
							setCellValueByBasicItem(cell, binder, record);
						}
					} else {
						continue;
					}
				}
			}
		}
		// Formulas are evaluated after all values are written, so they see the filled data.
		// Workbooks of neither POI type are not evaluated, and an IllegalArgumentException is only
		// logged.
		try {
			if (workbook instanceof HSSFWorkbook) {
				HSSFFormulaEvaluator.evaluateAllFormulaCells((HSSFWorkbook) workbook);
			} else if (workbook instanceof XSSFWorkbook) {
				XSSFFormulaEvaluator.evaluateAllFormulaCells((XSSFWorkbook) workbook);
			}
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage());
		}
	}
	/**
	 * 指定された書式と，カスタムアイテムの書式が整合しているかを判定
	 */
	private static boolean isCustomFormItemVariableFormat(String value) {
		// Checks the untrimmed value, so callers trim first. "${}" passes here but yields an empty
		// handle.
		if (StringUtils.trimToNull(value) == null) {
			return false;
		}
		if ((value.startsWith(HANDEL_START))
				&& (value.endsWith(HANDEL_END))) {
			return true;
		}
		return false;
	}
	/**
	 * カスタムアイテムのハンドルを取得する
	 */
	private static String getFormItemHandle(String value) {
		// Strips a two-character prefix and a one-character suffix without checking them, so it
		// serves both the ${ and %{ forms. Example: "${ab}" gives "ab". Values shorter than four
		// characters give "".
		String _value = StringUtils.trimToEmpty(value);
		int len = _value.length();

		if (_value != null && len >= 4) {
			return _value.substring(2, len - 1);
		}
		return "";
	}
	/**
	 * 指定された書式と，基本アイテムの書式が整合しているかを判定
	 */
	private static boolean isBasicFormItemVariableFormat(String value) {
		// Same rule as the custom check, for the %{...} basic marker.
		if (StringUtils.trimToNull(value) == null) {
			return false;
		}
		if ((value.startsWith(BASIC_HANDEL_START))
				&& (value.endsWith(HANDEL_END))) {
			return true;
		}
		return false;
	}
	/**
	 * アイテムコントロールして表示されないブロックを追加
	 *
	 * @param record record
	 * @param cabinet cabinet
	 * @param noAuthority noAuthority
	 */
	private static void addItemControlBlocksToNoAuthMap(DataRecordImpl record,
			SmartCabinet cabinet, List<FormBlock> noAuthority) {
		// Passes all block ids of the form to ItemControlUtil with this record, account and
		// session. The "hideBlockIds" entry of the result names the blocks to treat as not
		// permitted.
		Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<String, List<Integer>>();
		Account account = SessionValidator.getRequestAccount();
		Session session = SessionValidator.getRequestSession();
		SmartForm form = cabinet.getForm();

		List<Integer> blockIds = new ArrayList<>();
		for (FormBlock block : form.getBlockList().getList()) {
			blockIds.add(block.getId());
		}
		List<DisplayControlData> itemControlDataList = null;
		try {
			// A failure here is only logged, and the null list is passed on to the next call.
			itemControlDataList = ItemControlUtil.getAvailableItemControlDataList(cabinet);
		} catch (SmartCabinetException e1) {
			log.error("failed to get item control data");
		}
		try {
			itemControlBlockIdsMap = ItemControlUtil.getItemControlBlocks(null, cabinet, session, record, account, blockIds, itemControlDataList);
		} catch (SmartCabinetException e) {
			log.error("failed to get item control blocks");
		}
		List<Integer> hideBlockIds = itemControlBlockIdsMap.get("hideBlockIds");
		for (int blockId : hideBlockIds) {
			// Ids are looked up as strings, and ids with no block are ignored.
			FormBlock block = form.findBlock(String.valueOf(blockId));
			if (block != null) {
				noAuthority.add(block);
			}
		}
	}

	/**
	 * ユーザ権限があるか
	 *
	 * @param cabinet cabinet
	 * @param record record
	 * @param _key _key
	 * @param noAuthority noAuthority
	 * @param noAuthorityItems noAuthorityItems
	 */
	private static boolean checkPermissions(SmartCabinet cabinet, DataRecordImpl record, AbstractFormItem item, Cell cell,String _key,
			List<FormBlock> noAuthority, List<AbstractFormItem> noAuthorityItems,String currentPage) {

		// Returns false when the form or the item for _key is missing, or when the item's block is
		// null or invisible.
		if (cabinet != null
				&& cabinet.getForm(true) != null
				&& cabinet.getForm(true).findItem(_key) != null) {
			FormBlock block = ((AbstractFormItem) cabinet.getForm(true).findItem(_key)).getBlock();
			if(block==null){
				return false;
			}
			if(block.isInvisibleBlock()){
				return false;
			}
			// currentPage selects the display view to check: detail, add_receipt or edit_receipt.
			// Any other value skips the view check.
			switch (currentPage) {
			case "detail":
				if(!block.isDisplayableFor(FormBlock.DisplayView.DETAIL)){
					return false;
				}
				break;
			case "add_receipt":
				if(!block.isDisplayableFor(FormBlock.DisplayView.ADD_RECEIPT)){
					return false;
				}
				break;
			case "edit_receipt":
				if(!block.isDisplayableFor(FormBlock.DisplayView.EDIT_RECEIPT)){
					return false;
				}
				break;

			default:
				break;
			}
			// Blocks already refused, by item control or an earlier check, are refused without
			// asking again.
			if (noAuthority.contains(block))
 {
				return false;
			}

 // A block the account cannot see is cached in noAuthority, so later markers in it return at once.
 if (!block.canDisplayIt(
					SessionValidator.getRequestAccount(), cabinet)) {
				noAuthority.add(block);
				return false;
			}
 if (noAuthorityItems.contains(block))
 {
				return false;
			}

			// The item itself is checked last against account, cabinet and record. A refused item
			// is recorded in noAuthorityItems.
			if (!item.canDisplayIt(SessionValidator.getRequestAccount(),cabinet, record)) {
				noAuthorityItems.add(item);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * The item's block is cast to ListTypeLayoutBlock, so the item must sit in a list block.
	 * Returns the record's data for the block's container item, or null when the item is null or
	 * the container id is 0.
	 */
	private static ListTypeData getListTypeItemData(DataRecordImpl refRecord,AbstractFormItem formItem) {
		if (formItem == null) {
			return null;
		}

		ListTypeLayoutBlock listTypeLayout = (ListTypeLayoutBlock) formItem
				.getBlock();
		if (listTypeLayout.getContainerItemId() != 0) {
			ListTypeItem listItem = (ListTypeItem) listTypeLayout.getContainerItem();
			return (ListTypeData) refRecord.getData(listItem.getId());
		}
		return null;
	}

	/**
	 * 基本アイテムの値をExcelセルに設定する
	 *
	 * @param cell
	 *            所属セル
	 * @param binder
	 *            binder
	 * @param record
	 *            書き込むrecord
	 */
	private static void setCellValueByBasicItem(Cell cell, Binder binder,
			DataRecordImpl record) {
		// Handles docId, docTitle, regAccount, regDate, lastUpdAccount and lastUpdDate; any other
		// key leaves the marker text. Dates use the minute pattern in the request time zone.
		String key = getFormItemHandle((cell.getStringCellValue()));
		DateFormat df = new SimpleDateFormat(date_format);
		df.setTimeZone(SessionValidator.getRequestTimeZone());

		if ("docId".equals(key)) {
			// The record id is written as a numeric cell value, not as text.
			cell.setCellValue(record.getRecordId());
		}
		if ("docTitle".equals(key)) {
			FormItem titleItem = ExcelExportDataUtils.getTitleItem(binder);
			if (titleItem == null) {
				cell.setCellValue("");
			}
			FormItemData data = record.getData(titleItem);
			// A blank title falls back to "binder name #record id", for example "Orders #42". A
			// title not stored as TextData leaves the marker.
			if (data != null && data instanceof TextData) {
				String value = ((TextData) data).getValue();
				if (value != null && value.length() > 0) {
					cell.setCellValue(value);
				} else {
					cell.setCellValue(binder.getName() + " #"
							+ record.getRecordId());
				}
			}
		}
		if ("regAccount".equals(key)) {
			cell.setCellValue(record.getRegAccount().getName());
		}
		if ("regDate".equals(key)) {
			cell.setCellValue(df.format(record.getRegDate()));
		}
		if ("lastUpdAccount".equals(key)) {
			cell.setCellValue(record.getLastUpdAccount().getName());
		}
		if ("lastUpdDate".equals(key)) {
			cell.setCellValue(df.format(record.getLastUpdDate()));
		}
	}

	/**
	 * カスタムアイテムの値をExcelセルに設定する
	 *
	 * @param cell
	 *            所属セル
	 * @param binder
	 *            binder
	 * @param refRecord
	 *            書き込むrecord
	 * @param noAuthority
	 *            noAuthority
	 * @param noAuthorityItems
	 *            noAuthorityItems
	 */
	private static void setCellValueByCustomItem(Cell cell, Binder binder,
			DataRecordImpl refRecord, AbstractFormItem formItem,List<FormBlock> noAuthority, List<AbstractFormItem> noAuthorityItems,String currentPage) {
		String key = getFormItemHandle((cell.getStringCellValue())); // ${handle}

		// The cell is left unchanged when the cabinet or form is missing or the handle fails
		// checkHandle. Any exception below is only logged.
		try {
			SmartCabinet cabinet = binder.getSmartCabinet();
			if (cabinet == null || cabinet.getForm(true) == null||!checkHandle(key)) {
				return ;
			}

			// A refused item clears the cell instead of writing data.
			if(!checkPermissions(cabinet, refRecord ,formItem ,cell,key, noAuthority, noAuthorityItems,currentPage)){
				cell.setCellValue("");
				return;
			}
				Sheet sheet = cell.getSheet();
				Workbook wb = sheet.getWorkbook();
				FormItemData itemData = refRecord.getData(formItem);
				setCellValueByItemData(wb,sheet,cell,key,formItem,itemData);
		} catch (Exception e) {
			log.warn("Error occurred when setting cell value by custom item :"+cell.getStringCellValue());
		}
	}
	/**
	 * Excelセルに設定する
	 *
	 * @param cell
	 *            所属セル
	 * @param key
	 *             handle
	 * @param formItem
	 * 			  formItem
	 * @param itemData
	 * 			  itemData
	 */
	private static void setCellValueByItemData(Workbook wb,Sheet sheet, Cell cell ,String key, FormItem formItem, FormItemData itemData)
			throws IOException, NotFoundException, BinderException{
		// カスタムアイテムのデータタイプを判断し、Excelのセルへ元データオブジェクトを設定する
		if(formItem == null||itemData==null){
			// Nothing is written when the item or its data is null, so the marker text stays.
			return;
		}
		// The type descriptor must name an ItemTypes constant. Otherwise Enum.valueOf throws
		// IllegalArgumentException, which setCellValueByCustomItem catches and logs.
		ItemTypes t = ItemTypes.valueOf(formItem.getTypeDescriptor());
		switch (t) {
			case Text: //テキスト
			case LongText: //長文
			case SelectInput: //セレクト積み上げ型項目
			case CheckBox: //チェックボックス
			case Radio: //ラジオボタン
			case Select: //セレクト
			case Counter://カウンター
			case Link://リンク
				// These types are written as their data's toString text.
				cell.setCellValue(itemData.toString());
				break;
			case DynaChangeableLabel: //動的変換ラベル
				DynaChangeableLabelItem dynaItem=(DynaChangeableLabelItem)formItem;
				//文字列型の場合、文字列で出力
				//数字型の場合、書式設定がある場合、書式通りで出力
				if(dynaItem.getDataType() == 2)
				{
					// Data type 2 is written as text. Any other data type is treated as
					// NumberData.
					cell.setCellValue(itemData.toString());
				}
				else
				{
					NumberData dynaNumberData=(NumberData)itemData;
					// 書式
					String numberFormat = dynaItem.getNumberFormat();
					// 標準書式の場合
					if(cell.getCellStyle().getDataFormat() == 0 && StringUtils.isNotEmpty(numberFormat)){
						// 書式化の文字列を取得
						String valueStr = NumberFormatter.format(dynaNumberData.getValue(), numberFormat, SessionValidator.getRequestLocale(), log);
						// Data format 0 is Excel's General format. Only with General and a number
						// format set is the formatted text written; otherwise the numeric value
						// keeps the template's cell format, and a null value writes an empty
						// string.
						cell.setCellValue(valueStr);
					}
					else{
						if (dynaNumberData.getValue() != null)
						{
							cell.setCellValue(dynaNumberData.getValue().doubleValue());
						}
						else
						{
							cell.setCellValue("");
						}
					}
				}
				break;
			case Number: //数値
				NumberItem numberItem=(NumberItem)formItem;
				NumberData numberData=(NumberData)itemData;
				String unitStringLeft=numberItem.getUnitStringLeft();
				String unitStringRight=numberItem.getUnitStringRight();
				String numberFormat = numberItem.getNumberFormat();
				// 標準書式の場合
				if(cell.getCellStyle().getDataFormat() == 0 &&
						( StringUtils.isNotEmpty(unitStringLeft) ||
						StringUtils.isNotEmpty(unitStringRight) ||
						StringUtils.isNotEmpty(numberFormat) )
				){
					// 書式化の文字列を取得
					String valueStr = NumberFormatter.format(numberData.getValue(), numberFormat, SessionValidator.getRequestLocale(), log);
					// With the General format and any unit or number format set, the cell gets
					// text: left unit, formatted value, right unit. Otherwise the raw double is
					// written, so the template's own number format applies.
					cell.setCellValue(unitStringLeft + valueStr + unitStringRight);
				}
				else
				{
					// 数値型の設定
					if (numberData.getValue() != null)
					{
						cell.setCellValue(numberData.getValue().doubleValue());
					}
					else
					{
						cell.setCellValue("");
					}
				}
				break;
			case Date: //日付
				DateItem dateItem=(DateItem)formItem;
				DateData dateData=(DateData)itemData;
				// 標準書式の場合
				if(cell.getCellStyle().getDataFormat() == 0)
				{
					// With the General format the date is written as text in the item's display
					// format. Otherwise it is written as a Date value below.
					cell.setCellValue(dateData.format(dateItem.getDisplayFormat().getFormat()));
				}
				else
				{
					DateFormat df = new SimpleDateFormat(date_format);
					df.setTimeZone(SessionValidator.getRequestTimeZone());

					try{
						// Formatting in the request time zone and parsing back in the JVM default
						// zone yields a Date whose wall-clock fields equal the request-zone time,
						// truncated to minutes. That Date is the value Excel stores. A parse
						// failure is logged and the cell keeps its marker text.
						cell.setCellValue(new SimpleDateFormat(date_format).parse(df.format(dateData.getDateValue())));
					}catch(Exception e){
						log.warn("Error occurred when setting date value. The key is " + key, e);
					}
				}
				break;
			case RichText:
				RichTextData richTextData=(RichTextData)itemData;
				// Rich text is written as plain text taken from its HTML.
				cell.setCellValue(richTextData.getTextFromHtml());
				break;
			case Label:
				// A label writes the item's title, not record data.
				cell.setCellValue(formItem.getTitle());
				break;
			case Category:
				CategoryData categorytData=(CategoryData)itemData;
				// The category path is built for the request account.
				String path= categorytData.getCategoryClassPath((CategoryItem)formItem, SessionValidator.getRequestAccount());
				cell.setCellValue(path);
				break;
			case AccountChoice:
			case AccountList:
				AccountListData accountListData=(AccountListData)itemData;
				AccountList acList=new AccountList();
				acList=accountListData.getAccountDataList();
				List<String> accountListStr=new ArrayList<>();
				for(int i=0;i<acList.size();i++){
					Account account=acList.getAccount(i);
					accountListStr.add(account.getName());
				}
				// Account names are joined with commas in list order.
				cell.setCellValue(StringUtils.join(accountListStr, ","));
				break;
			case Image:
				// The marker text is cleared first, so a missing image leaves an empty cell.
				cell.setCellValue("");
				ImageData imageData =(ImageData)itemData;
				BufferedImage bufferImg=ExcelExportDataUtils.getBufferedImage(imageData);
				if(bufferImg == null){
					break;
				}
				// The image is re-encoded into memory, and the bytes are added to the workbook
				// once encoding is done.
				ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();

				String fileName = imageData.getClientFilename();
				// The extension is taken after the last dot and lower-cased. A name without a dot
				// uses the whole name. Any extension not listed is written as PNG.
				String type = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
				int pictureType = Workbook.PICTURE_TYPE_PNG;
				switch(type){
				case "jpg":
					ImageIO.write(bufferImg, "jpg", byteArrayOut);
					pictureType = Workbook.PICTURE_TYPE_JPEG;
					break;
				case "gif":
					ImageIO.write(bufferImg, "png", byteArrayOut);
					break;
				case "png":
					ImageIO.write(bufferImg, "png", byteArrayOut);
					break;
				case "bmp":
					ImageIO.write(bufferImg, "png", byteArrayOut);
					break;
				case "jpeg":
					ImageIO.write(bufferImg, "jpeg", byteArrayOut);
					pictureType = Workbook.PICTURE_TYPE_JPEG;
					break;
				default:
					ImageIO.write(bufferImg, "png", byteArrayOut);
					break;
				}
				// Each image uses the sheet's drawing and is anchored over the merged region
				// holding the cell, or over the cell alone.
				Drawing patriarch = sheet.createDrawingPatriarch();
				List<CellRangeAddress> list = getCombineCell(sheet);

				CellRangeAddress ca = getCombineCell(list, cell,sheet);
				if(ca!=null){
					 ClientAnchor anchor = null;
					 if(wb instanceof HSSFWorkbook){
						 // The anchor runs from the region's first column and row to one past its
						 // last, so the picture fills the region. Example: columns 2-3 and rows
						 // 5-6 give corners (2,5) and (4,7).
						 anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) ca.getFirstColumn(), ca.getFirstRow(), (short)(ca.getLastColumn()+1), ca.getLastRow()+1);
					 }else if(wb instanceof XSSFWorkbook){
						 anchor = new XSSFClientAnchor(0, 0, 0, 0, (short) ca.getFirstColumn(), ca.getFirstRow(), (short)(ca.getLastColumn()+1), ca.getLastRow()+1);
					 }
					patriarch.createPicture(anchor,wb.addPicture(byteArrayOut.toByteArray(), pictureType));//画像を追加
					anchor.setAnchorType(ClientAnchor.AnchorType.byId(3));
					break;
				}
				 ClientAnchor anchor = null;
				 if(wb instanceof HSSFWorkbook){
					 // Without a merged region the picture covers one cell, from (column, row) to
					 // (column + 1, row + 1).
					 anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) cell.getColumnIndex(), cell.getRowIndex(), (short)(cell.getColumnIndex()+1), cell.getRowIndex()+1);
				 }else if(wb instanceof XSSFWorkbook){
					 anchor = new XSSFClientAnchor(0, 0, 0, 0, (short) cell.getColumnIndex(), cell.getRowIndex(), (short)(cell.getColumnIndex()+1), cell.getRowIndex()+1);
				 }
				patriarch.createPicture(anchor,wb.addPicture(byteArrayOut.toByteArray(), pictureType));//画像を追加
				anchor.setAnchorType(ClientAnchor.AnchorType.byId(3));
				break;
			case FileFolder:
				StringBuilder builder = new StringBuilder();
				FileFolderData fileFolder = (FileFolderData)itemData;
				int index = 1;
				// Original client file names are written one per line.
				for (FileFolderData.FileEntry file: fileFolder.getFileList()) {
					if (index++ > 1) {
						builder.append("\n");
					}
					builder.append(file.getOriginalFilename());
				}
				cell.setCellValue(builder.toString());
				break;
			case DocLink://ドキュメントリンク項目
				StringBuilder builderDocLink = new StringBuilder();
				DocLinkData docLinkData = (DocLinkData)itemData;
				int indexDocLink = 1;
				// Linked document titles are written one per line.
				for (DocLinkData.DocLink d: docLinkData.getDocLinkList()) {
					if (indexDocLink++ > 1) {
						builderDocLink.append("\n");
					}
					builderDocLink.append(d.getTitle());
				}

				cell.setCellValue(builderDocLink.toString());
				break;
			case BinderLink: // バインダリンク
				BinderLinkData binderLinkData = (BinderLinkData) itemData;
				// Linked binder names are written as the data's own string form.
				cell.setCellValue(binderLinkData.binderNameToString());
				break;
			case DataRecordSelector:
				DataRecordSelectorData dataRecordSelectorData = (DataRecordSelectorData) itemData;

				DataRecordSelectorItem recordSelectorItem = (DataRecordSelectorItem)formItem;
				// The selected record lives in the binder the selector item names. It is read as
				// the request account, and its default document title is written. With a null
				// record id nothing is written.
				Long binderId = recordSelectorItem.getBinderId();
				Long value = dataRecordSelectorData.getValue();
				Long recordId =  value != null ? value : null;
				Account viewer = SessionValidator.getRequestAccount();
				// A failure to load the referenced binder propagates as BinderException.
				Binder binder = BRD.getBinderFactory().loadBinder(binderId);
				DataRecord record = null;
				try {
					record =  binder.getSmartCabinet().getDatabase().get(recordId, viewer, null);
				} catch (Exception e) {
					log.error("Can not get the doc record. The recordId is : " + recordId);
				}
				if (recordId != null && binder != null && binder.getSmartCabinet() != null) {
					String title = BinderService.singleton.getDefaultDocumentTitle(binder, record);
					cell.setCellValue(title);
				}
				break;
			default:
				// Unsupported types only log a warning, so the marker text stays in the cell.
				log.warn("Unsupported item type : " + t + ". The key is "
						+ cell.getStringCellValue() + ".");
				break;
		}
	}

	/**
	 * シートの結合セルの一覧を取得する
	 *
	 * @param sheet 処理しているシート
	 * @return 結合セルのセルリスト
	 */
	private static List<CellRangeAddress> getCombineCell(Sheet sheet) {
		// Returns the sheet's merged regions in index order, read once per image.
		List<CellRangeAddress> list = new ArrayList<CellRangeAddress>();
		int sheetmergerCount = sheet.getNumMergedRegions();
		for (int i = 0; i < sheetmergerCount; i++) {
			CellRangeAddress ca = sheet.getMergedRegion(i);
			list.add(ca);
		}
		return list;
	}

	/**
	 * セルの取得
	 *
	 * @param listCombineCell     結合セルリスト
	 * @param cell     セルリスト
	 * @param sheet   シート
	 * @return 結合セルたちにあるセルを含む場合、その結合セルのCellRangeAddressを取得します。
	 */
	private static CellRangeAddress getCombineCell(List<CellRangeAddress> listCombineCell,
			Cell cell, Sheet sheet) {
		// Returns the first region whose rows and columns include the cell, or null.
		int firstC = 0;
		int lastC = 0;
		int firstR = 0;
		int lastR = 0;
		for (CellRangeAddress ca : listCombineCell) {

			// 開始、終了列番号
			firstC = ca.getFirstColumn();
			lastC = ca.getLastColumn();
			firstR = ca.getFirstRow();
			lastR = ca.getLastRow();
			if (cell.getColumnIndex() <= lastC && cell.getColumnIndex() >= firstC) {
				if (cell.getRowIndex() <= lastR && cell.getRowIndex() >= firstR) {
					return ca;
				}
			}
		}
		return null;
	}

	/**
	 * 帳票出力機能用
	 * カスタムアイテムのデータをReplace文字列に変換する
	 * @param binder バインダ
	 * @param refRecord レコード
	 * @param pattern パターン handle
	 * @return return
	 */
	public static String getReplaceValueOfCustom(Binder binder, DataRecordImpl refRecord,
			String pattern) {
		// String form of a ${handle} marker for report output. Every failure path returns an empty
		// string, and exceptions are logged.
		String cellHandle = getFormItemHandle(pattern);
		try {
			SmartCabinet cabinet = binder.getSmartCabinet();
			if (cabinet == null || cabinet.getForm(true) == null || !checkHandle(cellHandle)) {
				return "";
			}

			AbstractFormItem formItem = (AbstractFormItem) cabinet.getForm().findItem(cellHandle);
			FormItemData itemData = refRecord.getData(formItem);
			if(formItem == null||itemData==null){
				return "";
			}
			// カスタムアイテムのデータタイプを判断し、文字列に変換する
			ItemTypes t = ItemTypes.valueOf(formItem.getTypeDescriptor());
			// Types not listed here, LongText and Link among them, log a warning and give an empty
			// string.
			switch (t) {
				case Text: //テキスト
				case SelectInput: //セレクト積み上げ型項目
				case CheckBox: //チェックボックス
				case Radio: //ラジオボタン
				case Select: //セレクト
				case Counter://カウンター
				case DynaChangeableLabel://動的変換ラベル
					return itemData.toString();

				case Number://数値
					NumberItem numberItem = (NumberItem) formItem;
					NumberData numberData = (NumberData) itemData;
					String unitStringLeft = numberItem.getUnitStringLeft();
					String unitStringRight = numberItem.getUnitStringRight();
					// Unlike the cell writer, the number format comes from the data, and units are
					// always added.
					String valueStr = NumberFormatter.format(numberData.getValue(), numberData.getNumberFormat(), SessionValidator.getRequestLocale(), log);
					return unitStringLeft + valueStr + unitStringRight;

				case Date://日付
					DateItem dateItem = (DateItem) formItem;
					DateData dateData = (DateData) itemData;
					// Dates use the item's display format.
					return dateData.format(dateItem.getDisplayFormat().getFormat());

				case Label://ラベル
					return formItem.getTitle();

				case Category://カテゴリマルチ項目
					CategoryData categorytData = (CategoryData) itemData;
					String path = categorytData.getCategoryClassPath((CategoryItem) formItem, SessionValidator.getRequestAccount());
					return path;

				case AccountChoice://ユーザ選択項目（単独）
				case AccountList://ユーザ選択項目（複数）
					AccountListData accountListData = (AccountListData) itemData;
					AccountList acList = new AccountList();
					acList = accountListData.getAccountDataList();
					List<String> accountListStr = new ArrayList<String>();
					for (int i = 0; i < acList.size(); i++) {
						Account account = acList.getAccount(i);
						accountListStr.add(account.getName());
					}
					return StringUtils.join(accountListStr, ",");
				default:
					log.warn("Unsupported item type : " + t + ". The key is " + pattern + ".");
					break;
			}
		} catch (Exception e) {
			log.warn("Error occurred when converting custom item : " + pattern, e);
		}
		return "";
	}

	/**
	 * 帳票出力機能用
	 * 基本データをReplace文字列に変換する
	 * @param binder バインダ
	 * @param record レコード
	 * @param pattern パターン
	 * @return return
	 */
	public static String getReplaceValueOfBasic(Binder binder, DataRecordImpl record, String pattern) {
		// String counterpart of setCellValueByBasicItem, with the same keys, date pattern and time
		// zone. Unknown keys and a title not stored as TextData give an empty string.
		String key = getFormItemHandle((pattern));
		DateFormat df = new SimpleDateFormat(date_format);
		df.setTimeZone(SessionValidator.getRequestTimeZone());
		// 基本的なアイテム（レコードID、ドキュメントタイトル、登録者アカウント、登録日、最終更新者アカウント、最終更新日）のデータを文字列に変換する
		if ("docId".equals(key)) {
			// The record id is returned as its decimal text.
			return String.valueOf(record.getRecordId());
		}
		if ("docTitle".equals(key)) {
			FormItem titleItem = ExcelExportDataUtils.getTitleItem(binder);
			if (titleItem == null) {
				return "";
			}
			FormItemData data = record.getData(titleItem);
			if (data != null && data instanceof TextData) {
				String value = ((TextData) data).getValue();
				if (value != null && value.length() > 0) {
					return value;
				} else {
					return binder.getName() + " #" + record.getRecordId();
				}
			}
		}
		if ("regAccount".equals(key)) {
			return record.getRegAccount().getName();
		}
		if ("regDate".equals(key)) {
			return df.format(record.getRegDate());
		}
		if ("lastUpdAccount".equals(key)) {
			return record.getLastUpdAccount().getName();
		}
		if ("lastUpdDate".equals(key)) {
			return df.format(record.getLastUpdDate());
		}
		return "";
	}
}
