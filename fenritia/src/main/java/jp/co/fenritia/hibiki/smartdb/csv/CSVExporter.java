/*
 * Exports a binder's records as CSV: the main form, list-type blocks, sub-form binders and the
 * parent-child hierarchy, each written by its own dumper, plus header-only template files for each
 * kind. csvDumpAll writes each CSV to a temp file, closes it, and adds it to a zip stream. It then
 * adds the attachment files that were collected in a map shared with the main-form and list-type
 * dumps. csvDump writes one chosen kind straight to a caller's writer. getCriteria is the
 * permission gate before whole-binder exports, and the temp-file helpers pick a directory and
 * record every path on the CSVExportInfo.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.service.DocumentSearch;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeCSVDumper;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormCSVDumper;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.CSVExportInfo;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData.FileEntry;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.utils.ZipCreator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVExporter {
	
	private static final Log log = LogFactory.getLog(CSVExporter.class);
	
	/**
	 * True only for ImageItem or FileFolderItem instances, the item kinds whose files can travel
	 * with an export.
	 */
	private static final Predicate<FormItem> includeFileAttachmentItemPredicate = new Predicate<FormItem>() {
		public boolean apply(FormItem input) {
			return input instanceof ImageItem || input instanceof FileFolderItem;
		}
	};
	/**
	 * True when any item of the block passes the item predicate; a block with no items gives
	 * false, since Iterables.any on an empty iterable is false.
	 */
	private static final Predicate<FormBlock> blockIncludeFileAttachmentItemPredicate = new Predicate<FormBlock>() {
		@Override
		public boolean apply(FormBlock input) {
			return Iterables.any(input.getFormItems(), CSVExporter.includeFileAttachmentItemPredicate);
		}
	};
	
	/**
	 * The visibility predicate comes from BinderService for this account. fileIds is handed to the
	 * record dumper unchanged, and csvDumpAll later reads whatever entries it holds.
	 */
	static void dumpMainForm(Binder binder, TableView view, List<Long> recordIds, Account account, CSVExportInfo csvExportInfo, Writer o, Map<String, FileEntry> fileIds)
			throws BinderException, Exception, IOException {
		SmartCabinet cabinet = binder.getSmartCabinet();
		Predicate<TableViewColumn> visibility = BinderService.singleton.getVisibleTableViewColumnsPredicate(binder, account, true, true, null);
		CSVWriter csv = new CSVWriter(o);
		// A null id list means every record DocumentSearch returns for this account.
		if (recordIds == null) {
			recordIds = DocumentSearch.getAllRecordIdList(binder, account);
		}
		DataRecordSetDumper.csvDump(recordIds, cabinet, view, account, csv, visibility, csvExportInfo, fileIds);
		// Only flushes; the writer belongs to the caller, who closes it.
		o.flush();
	}
	
	static void dumpListType(Binder binder, FormBlock block, List<Long> mainRecordIds, Account account, CSVExportInfo csvExportInfo, Writer o, Map<String, FileEntry> fileIds)
			throws BinderException, Exception, IOException {
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet != null ? cabinet.getForm() : null;
		if (smartForm == null) {
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}

		// Criteria are always built, which also runs the permission check, but they are only used
		// on the null-ids branch below; explicit ids are passed as they are.
		DataRecordFinderCriteria criteria = getCriteria(binder, account, mainRecordIds);
		
		if (mainRecordIds == null) {
			// The block is identified to ListTypeCSVDumper by its numeric id as a string, not by
			// its handle.
			ListTypeCSVDumper.csvDump(binder, cabinet, String.valueOf(block.getId()), account, new CSVWriter(o)
					, criteria, csvExportInfo, fileIds);
		} else {
			ListTypeCSVDumper.csvDump(binder, cabinet, String.valueOf(block.getId()), account, new CSVWriter(o)
					, mainRecordIds, csvExportInfo, fileIds);
		}
		o.flush();
	}

	/**
	 * Builds the leading key columns that tie each sub-form row to its parent record: binder id,
	 * record id, sub-form key, then one column per common item of the parent form, in key order.
	 */
	static void dumpSubForm(Binder binder, Binder subBinder, List<Long> mainRecordIds, Account account, CSVExportInfo csvExportInfo, Writer o)
			throws BinderException, Exception, SmartCabinetException, IOException {
		DataRecordFinderCriteria criteria = getCriteria(binder, account, mainRecordIds);
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		List<String> commonKeys = BinderService.singleton.loadBinderCommonItemKeyList(cabinet.getForm());
		List<TableViewColumn> commonColumns = new ArrayList<>();
		TableView view = cabinet.getManager().getTableViewFactory().create(cabinet);
		commonColumns.add(DataRecordSetDumper.binderIdColumn());
		commonColumns.add(cabinet.getManager().getTableViewFactory().getCommonColumnsMap().get("recordId"));
		commonColumns.add(SubFormCSVDumper.subFormKeyColumn());
		// Each common key gets a fresh column created on a view of the parent cabinet and bound to
		// the matching parent form item.
		for(String s: commonKeys){
			FormItem f = cabinet.getForm().findItem(s);
			TableViewColumn tvc = view.createNewColumn();
			tvc.setFormItem(f);
			tvc.setType(1);
			commonColumns.add(tvc);
		}

		// Visibility is computed against the sub-form binder, so which of its columns are exported
		// follows that binder's permissions for the account.
		Predicate<TableViewColumn> visibility = BinderService.singleton.getVisibleTableViewColumnsPredicate(subBinder, account, true, true, null);
		if (mainRecordIds == null) {
			SubFormCSVDumper.subFormCsvDump(binder, subBinder, account, o, visibility, criteria, csvExportInfo, commonColumns.toArray(new TableViewColumn[0]));
		} else {
			SubFormCSVDumper.subFormCsvDump(binder, subBinder, account, o, visibility, mainRecordIds, csvExportInfo, commonColumns.toArray(new TableViewColumn[0]));
		}
		o.flush();
	}

	static void dumpParentChild(Binder binder, List<Long> mainRecordIds, Account account, CSVExportInfo csvExportInfo, Writer o)
			throws BinderException, Exception, IOException {
		// getCriteria throws before anything is written when ids are null and bulk export is not
		// allowed.
		DataRecordFinderCriteria criteria = getCriteria(binder, account, mainRecordIds);
		CSVWriter csv = new CSVWriter(o);
		if (mainRecordIds == null) {
			HierarchyLoader.csvHierarchyDump(binder, account, csv, criteria, csvExportInfo);
		} else {
			HierarchyLoader.csvHierarchyDump(binder, account, csv, mainRecordIds, csvExportInfo);
		}
		o.flush();
	}
	
	/**
	 * Header-only file with the same leading columns as dumpSubForm minus the sub-form key, plus
	 * the title column when getCommonColumns supplies one. With binder key "orders" the file is
	 * main_orders_template.csv.
	 */
	static File dumpMainFormTemplate(Binder binder, Account account, String charset, CSVExportInfo csvExportInfo)throws Exception {
		File file = getTempFile(binder, csvExportInfo, "main_%s_template.csv");
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		List<String> commonKeys = BinderService.singleton.loadBinderCommonItemKeyList(cabinet.getForm());
		List<TableViewColumn> commonColumns = new ArrayList<>();
		TableView view = cabinet.getManager().getTableViewFactory().create(cabinet);
		commonColumns.add(DataRecordSetDumper.binderIdColumn());
		commonColumns.add(cabinet.getManager().getTableViewFactory().getCommonColumnsMap().get("recordId"));
		for(String s: commonKeys){
			FormItem f = cabinet.getForm().findItem(s);
			TableViewColumn tvc = view.createNewColumn();
			tvc.setFormItem(f);
			tvc.setType(1);
			commonColumns.add(tvc);
		}
		List<TableViewColumn> commonClmns = getCommonColumns(binder);
		if(commonClmns != null){
			commonColumns.addAll(commonClmns);
		}
		// An unknown charset makes the PrintWriter constructor throw. Every failure is logged with
		// the binder id and rethrown, and try-with-resources closes the file before the caller
		// gets it.
		try(PrintWriter o = new PrintWriter(file, charset)) {
			DataRecordSetDumper.csvSchemaDump(cabinet, account, new CSVWriter(o),commonColumns);
			o.flush();
		}catch(Exception e){
			log.error("failed to dump csv schema for binder " + binder.getId() + "(type:mainForm)", e);
			throw e;
		}
		return file;
	}
	
	/**
	 * Returns a list holding the common "title" column only when the binder's title item is the
	 * built-in document title item. That list is empty if the column map has no "title", and the
	 * method returns null otherwise, which the caller checks.
	 */
	private static List<TableViewColumn> getCommonColumns(Binder binder) throws BinderException, SmartCabinetException {
		FormItem titleItem = BinderService.singleton.getTitleItem(binder);
		if(titleItem != null && titleItem.getId() == Binder.DOCUMENT_TITLE_ITEM_ID){
			List<TableViewColumn> columns = new ArrayList<>();
			TableViewFactory tableViewFactory = binder.getSmartCabinet().getManager().getTableViewFactory();
			TableViewColumn titleColumn = tableViewFactory.getCommonColumnsMap().get("title");
			if (titleColumn != null) {
				columns.add(titleColumn);
			}
			return columns;
		}else{
			return null;
		}
	}

	static File dumpListTypeTemplate(Binder binder, FormBlock block, Account account, String charset, CSVExportInfo csvExportInfo) throws Exception{
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet != null ? cabinet.getForm() : null;
		if (smartForm == null) {
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}

		// The name uses the block handle, or the block id when the handle is blank.
		File file = getTempFile(block, csvExportInfo, "list_%s_template.csv");
		try(PrintWriter o = new PrintWriter(file, charset)) {
			ListTypeCSVDumper.csvSchemaDump(cabinet, String.valueOf(block.getId()), account, new CSVWriter(o));
			o.flush();
		}catch(Exception e){
			log.error("failed to dump csv schema for binder " + binder.getId() + "(type:listType)", e);
			throw e;
		}
		
		return file;
	}
	
	static File dumpSubFormTemplate(Binder binder, FormBlock block, Account account, String charset, CSVExportInfo csvExportInfo) throws Exception{
		// The name contains no key, so every call with the same export directory targets the same
		// path.
		File file = getTempFile(csvExportInfo, "subform_template.csv");
		
		try (PrintWriter o = new PrintWriter(file, charset)) {
			SubFormCSVDumper.subFormCsvSchemaDump(binder, account, new CSVWriter(o));
			o.flush();
		} catch(Exception e){
			log.error("failed to dump csv schema for binder " + binder.getId() + "(type:subForm)", e);
			throw e;
		}
		return file;
	}
	
	static File dumpParentChildTemplate(Binder binder, HierarchyInfoBlockFactory.HierarchyInfoBlock hblock, Account account, String charset, CSVExportInfo csvExportInfo) throws Exception{
		// Named from the binder key or id, like the main-form template.
		File file = getTempFile(binder, csvExportInfo, "hierarchy_%s_template.csv");
		try (PrintWriter o = new PrintWriter(file, charset)){
			HierarchyLoader.csvHierarchySchemaDump(binder, new CSVWriter(o), csvExportInfo);
			o.flush();
		}catch(Exception e){
			log.error("failed to dump csv schema for binder " + binder.getId() + "(type:parentChild)", e);
			throw e;
		}
		
		return file;
	}

	public static void csvDumpAll(OutputStream output, String password
			, Binder binder, TableView view, List<Long> exportRecordIds, CSVExportInfo csvExportInfo
			, List<? extends FormBlock> listBlocks, Map<Long, Binder> subFormBinders, HierarchyInfo hInfo
			, Account account, String charset, final boolean includeFileAttachment) throws Exception {
		// The zip is closed by try-with-resources after all entries are added, including when a
		// dump throws. Temp files are not deleted here; their paths are recorded on csvExportInfo.
		try (ZipCreator zip = new ZipCreator(output, charset, password)) {
			// A null map turns attachment collection off. LinkedHashMap keeps the order in which
			// dumpers add entries, and each key later becomes the entry name in the zip.
			Map<String, FileEntry> fileIds = includeFileAttachment? Maps.<String, FileEntry>newLinkedHashMap(): null;
			File mainFile = getTempFile(binder, csvExportInfo, "main_%s.csv");
			// The writer is closed before addFile so the CSV is complete on disk when it is
			// zipped. The main file is added even when empty.
			try (PrintWriter o = new PrintWriter(mainFile, charset))  {
				dumpMainForm(binder, view, exportRecordIds, account, csvExportInfo, o, fileIds);
			}
			zip.addFile(mainFile);
			
			if (CollectionUtils.isNotEmpty(listBlocks)) {
				for (FormBlock block: listBlocks) {
					File file = getTempFile(block, csvExportInfo, "list_%s.csv");
					try (PrintWriter o = new PrintWriter(file, charset)) {
						dumpListType(binder, block, exportRecordIds, account, csvExportInfo, o, fileIds);
					}
					// An empty file, from a dumper that wrote nothing, is left out of the zip.
					if (file.length() > 0) {
						zip.addFile(file);
					}
				}
			}
			
			if (MapUtils.isNotEmpty(subFormBinders)) {
				// Only the map's values are used. Null binders are skipped without creating a
				// file.
				for(Binder subBinder: subFormBinders.values()) {
					if (subBinder == null) continue;
					File file = getTempFile(subBinder, csvExportInfo, "subform_%s.csv");
					try (PrintWriter o = new PrintWriter(file, charset))  {
						dumpSubForm(binder, subBinder, exportRecordIds, account, csvExportInfo, o);
					}
					if (file.length() > 0) {
						zip.addFile(file);
					}
				}
			}
			
			// The hierarchy CSV is produced only when hierarchy info exists and is enabled.
			if (hInfo != null && hInfo.isEnable()) {
				File file = getTempFile(binder, csvExportInfo, "hierarchy_%s.csv");
				try (PrintWriter o = new PrintWriter(file, charset)) {
					dumpParentChild(binder, exportRecordIds, account, csvExportInfo, o);
				}
				if (file.length() > 0) {
					zip.addFile(file);
				}
			}
			
			// Attachments are added last under their collected names. An entry whose repository
			// file cannot be resolved is skipped silently.
			if(fileIds != null){
				for(Map.Entry<String, FileEntry> entry: fileIds.entrySet()){
					FileEntry file = entry.getValue();
					File target = FileDAO.getInstance().getRepositoryFile(file.getRepositoryFileId());
					if(target != null){
						zip.addFile(target, entry.getKey());
					}
				}
			}
		}
	}

	/**
	 * typeに応じたCSVを出力する。
	 */
	public static void csvDump(String type, String blockId,
			Binder binder, Account account, Writer o, List<Long> mainRecordIds,
			TableView tableView, CSVExportInfo csvExportInfo, Map<String, FileEntry> fileIds) throws Exception {
		// 権限チェック
		getCriteria(binder, account, mainRecordIds);
		// getCriteria above throws before any output when ids are null and bulk export is not
		// allowed. A type matching none of the four strings writes nothing.
		if ("mainForm".equals(type)) {
			dumpMainForm(binder, tableView, mainRecordIds, account, csvExportInfo, o, fileIds);
		} else if ("parentChild".equals(type)) {
			dumpParentChild(binder, mainRecordIds, account, csvExportInfo, o);
		} else if ("subForm".equals(type)) {
			// blockId must be numeric here, or Long.parseLong throws NumberFormatException. The
			// string lookup on the next line replaces this result.
			Binder subBinder = ServerService.getBinder(Long.parseLong(blockId));
			subBinder = ServerService.getBinder(blockId);
			// A missing sub-form binder returns quietly and leaves the writer untouched.
			if (subBinder == null) return;
			dumpSubForm(binder, subBinder, mainRecordIds, account, csvExportInfo, o);
		} else if ("listType".equals(type)) {
			// The block is looked up by the blockId string on the main form.
			FormBlock block = binder.getSmartCabinet().getForm().findBlock(blockId);
			dumpListType(binder, block, mainRecordIds, account, csvExportInfo, o, fileIds);
		}
	}
	
	private static DataRecordFinderCriteria getCriteria(Binder binder, Account account,	List<Long> mainRecordIds)
			throws BinderException, Exception {
		// 権限チェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		// Explicit ids skip this check. A null list (export everything) needs both bulk operation
		// rights and the ability to see documents, or access is denied.
		if (mainRecordIds == null && !(bac.isBulkOperationEnabled() && bac.canHaveVisibleDocuments())) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		DataRecordFinderCriteria criteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
		// The authority checker narrows the criteria for this account before they are returned.
		bac.modifyCriteria(2, criteria);
		return criteria;
	}
	
	/**
	 * The %s in the format gets the binder key, or the id when the key is blank. For example,
	 * blank key, id 42 and "main_%s.csv" give "main_42.csv". setFilePath is overwritten on each
	 * call, so it holds the last file created, while addTempFile accumulates every path.
	 */
	private static File getTempFile(Binder binder, CSVExportInfo csvExportInfo, String format){
		File tmpdir = getTempDir(csvExportInfo);
		String fileName = String.format(format, StringUtils.defaultIfBlank(binder.getKey(),String.valueOf(binder.getId())));
		File file = new File(tmpdir, fileName);
		if(csvExportInfo != null){
			csvExportInfo.setFilePath(file.getPath());
			csvExportInfo.addTempFile(file.getPath());
		}
		return file;
	}
	
	/**
	 * Same as the binder variant, but the name comes from the block handle or block id.
	 */
	private static File getTempFile(FormBlock block, CSVExportInfo csvExportInfo, String format){
		File tmpdir = getTempDir(csvExportInfo);
		String fileName = String.format(format, StringUtils.defaultIfBlank(block.getHandle(),String.valueOf(block.getId())));
		File file = new File(tmpdir, fileName);
		if(csvExportInfo != null){
			csvExportInfo.setFilePath(file.getPath());
			csvExportInfo.addTempFile(file.getPath());
		}
		return file;
	}
	
	/**
	 * Uses the file name as given, with no substitution.
	 */
	private static File getTempFile(CSVExportInfo csvExportInfo, String fileName){
		File tmpdir = getTempDir(csvExportInfo);
		File file = new File(tmpdir, fileName);
		if(csvExportInfo != null){
			csvExportInfo.setFilePath(file.getPath());
			csvExportInfo.addTempFile(file.getPath());
		}
		return file;
	}
	
	/**
	 * Directory precedence: the export info's directory, then the current request session's
	 * temporary directory, then the JVM's java.io.tmpdir.
	 */
	private static File getTempDir(CSVExportInfo csvExportInfo){
		File tmpdir;
		if(csvExportInfo != null){
			tmpdir = new File(csvExportInfo.getFileDirectory());
		}else if( SessionValidator.getRequestSession() != null ){
			tmpdir = new File(SessionValidator.getRequestSession().getTemporaryDirname());
		}else{
			tmpdir = new File(System.getProperty("java.io.tmpdir"));
		}
		return tmpdir;
	}

	/**
	 * ファイル添付可非可判定
	 */
	private static boolean hasAnyFileAttachmentItem(SmartCabinet cabinet, TableView tableView, Account account){
		SmartForm smartForm = cabinet.getForm();
		List<FormBlock> blockList = smartForm.getBlockList().getList();
		List<FormBlock> listTypeList = new ArrayList<>();
		List<FormBlock> plainBlocks = new ArrayList<>();
		List<TableViewColumn> csvCanDisplayColList = new ArrayList<>();

		// Only blocks shown in the CSV view and exportable by this account count. List-type blocks
		// are kept separately; other blocks are kept whole when there is no view, otherwise only
		// through the view columns bound to their items.
		for (FormBlock block: blockList) {
			if (block.isDisplayableFor(FormBlock.DisplayView.CSV) && block.canCsvExportIt(account, cabinet)) {
				if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
					// tableView指定時はExtraFileが有効な場合のみListTypeブロックを判定対象にする
					boolean enableCSVExtraFiles = MetaBlockUtil.isEnableCSVExtraFiles(smartForm.findMetaBlock());
					// With a view, list-type blocks count only when CSV extra files are enabled in
					// the meta block.
					if (tableView != null && !enableCSVExtraFiles) continue;
					listTypeList.add(block);
				} else if (tableView == null) {
					plainBlocks.add(block);
				} else {
					// Columns are matched to block items by item id. The inner break adds a column
					// at most once per block, but another block with the same item id can add it
					// again.
					for (TableViewColumn col: tableView.getColumnList()) {
						if (col.getFormItem() != null) {
							for (FormItem item: block.getFormItems()) {
								if (col.getFormItem().getId() == item.getId()) {
									csvCanDisplayColList.add(col);
									break;
								}
							}
						}
					}
				}
			}
		}
		boolean hasAnyFileAttachmentItem;
		// With a view, only items behind the collected columns are tested, with unbound columns
		// filtered out; without a view, whole blocks are tested.
		if (tableView != null) {
			hasAnyFileAttachmentItem = FluentIterable.from(csvCanDisplayColList)
					.transform(new Function<TableViewColumn, FormItem>() {
						@Override
						public FormItem apply(TableViewColumn input) {
							return input.getFormItem();
						}
					})
					.filter(Predicates.notNull())
					.anyMatch(CSVExporter.includeFileAttachmentItemPredicate);
		} else {
			hasAnyFileAttachmentItem = FluentIterable.from(plainBlocks)
					.anyMatch(CSVExporter.blockIncludeFileAttachmentItemPredicate);
		}
		
		// ListTypeBlock判定
		hasAnyFileAttachmentItem = hasAnyFileAttachmentItem
				|| FluentIterable.from(listTypeList).anyMatch(CSVExporter.blockIncludeFileAttachmentItemPredicate);
		
		return hasAnyFileAttachmentItem;
	}

	/**
	 * type及びblockIdに応じたCSVファイル名を生成する。
	 * @throws ActionErrorException フォームが存在しない場合スローする
	 */
	public static String genCsvFileName(String type, String blockId,
			Binder binder) throws Exception {
		BinderDAO dao = new BinderDAO();
		// The key is read through a new BinderDAO by binder id, falling back to the id when the
		// stored key is blank.
		String suffix = StringUtils.defaultIfBlank(dao.findBinderKey(binder.getId()), String.valueOf(binder.getId()));
		if ("mainForm".equals(type)) {
			return "main_" + suffix + ".csv";
		} else if ("parentChild".equals(type)) {
			return "hierarchy_" + suffix + ".csv";
		} else if ("subForm".equals(type)) {
			// For sub-forms blockId is the sub-form binder's id, so a non-numeric value makes
			// Long.valueOf throw NumberFormatException.
			String subBinderKey = dao.findBinderKey(Long.valueOf(blockId));
			return String.format("subform_%s.csv", StringUtils.defaultIfBlank(subBinderKey, blockId));
		} else if ("listType".equals(type)) {
			SmartCabinet cabinet = binder.getSmartCabinet();
			SmartForm smartForm = cabinet != null ? cabinet.getForm() : null;
			if (smartForm == null) {
				throw new ActionErrorException("Document.message.noForm", "BRD");
			}
			FormBlock block = smartForm.findBlock(blockId);
			// The list name uses the block handle, or blockId when the handle is blank, matching
			// the names csvDumpAll gives its entries.
			return String.format("list_%s.csv", StringUtils.defaultIfBlank(block.getHandle(), blockId));
		}
		// Any other type gets a filefolder name, for example "filefolder_42.csv" for a binder with
		// blank key and id 42.
		return "filefolder_" + suffix + ".csv";
	}

	public static boolean enableFileAttachment(SmartCabinet cabinet
			, TableView tableView, Account account) {
		// メタブロック判定
		MetaBlock metaBlock = cabinet.getForm().findMetaBlock();
		// The meta-block setting is checked first, so the block scan is skipped when CSV
		// attachments are off. Both this setting and at least one attachment item are needed for
		// true.
		if(!MetaBlockUtil.isEnableCSVAttachment(metaBlock)) return false;
		
		if (!hasAnyFileAttachmentItem(cabinet, tableView, account)) return false;
		
		return true;
	}
}
