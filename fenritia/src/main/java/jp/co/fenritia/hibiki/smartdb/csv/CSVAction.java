/*
 * Serves the browser endpoints for moving a binder's documents in and out as CSV. These cover a
 * single-file import, a multi-file import or update (a zip or several uploads holding main,
 * list-type, subform and hierarchy CSVs), the export dialog and download, template download and an
 * attachment-size check. Each import is a chain of requests: a settings step saves the upload into
 * the session's temporary area, a confirm step loads it in test mode, and a final step loads again
 * and commits. State passes between the steps through session files and attributes: the column
 * mapping, the okay and error files, the import-csv directory and the selected common-key indexes.
 * A Boolean session attribute keyed by getAnotherProcessKey marks an import in progress for each
 * binder, and the steps that see it refuse to start. In the multi-file flow the main CSV is loaded
 * first and its common-key values become a MainRecordIdMapping, which the other files use to find
 * the document each row belongs to.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIListTypeDataRow;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentSearch;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.hibiki.smartdb.csv.background.CSVService;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocSearchUtils;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.hookpoints.CSVExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeCSVDumper;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.hibiki.smartdb.lookfeel.BinderAttributeUtil;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormCSVDumper;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormCSVImport;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormGenLinkDAO;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.CSVExportInfo;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.FileDownloadAction;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.helper.ColumnMappingController;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeDataManager;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractSmartCabinetUpdater;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoadError;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoader;
import jp.co.fenritia.insuite.smartcab.impl.dao.CSVLoader;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListTypeDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.SmartCabinetLoader;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.LoggingExceptionHandler;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.ZipCreator;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;

/** CSVの入出力をおこなうActionです。
 */
public class CSVAction extends _BRDDispatchAction {
    /**
     * 添付ファイル型のFormItemを判定する述語
     */
    private static final Predicate<Object> attachmentItemPredicate = Predicates.or(Predicates.instanceOf(FileFolderItem.class), Predicates.instanceOf(ImageItem.class));

	/**
	 * Charset of the okay file: dataImportConfirm writes accepted rows with it and doDataImport
	 * reads them back with it, so the user's chosen charset applies only to the uploaded file and
	 * the error file.
	 */
	private final static Charset utf8 = Charset.forName("UTF-8");
	/**
	 * Locales whose localized prefixes and column names are accepted in title rows. Every prefix
	 * array in the multi-file import is sized to this array and filled in the same order, so
	 * adding a locale here widens what a title row may contain.
	 */
	private final static Locale[] availableLocales = new Locale[] {
		Locale.JAPANESE,
		Locale.ENGLISH, 
		Locale.CHINESE,
	};
	
	public final static String REQ_CSV_FILENAME = "csvFilename";
	
	/**
	 * Per-instance export context. When it is set through setCSVExportInfo, setAttribute and
	 * getAttribute use it instead of the request. It is also passed to CSVExporter, and
	 * getBlockInfo uses it to decide whether the extra-file rules apply.
	 */
	private CSVExportInfo csvExportInfo = null;
	
    private static Log log = LogFactory.getLog(CSVAction.class);
    
    /**
     * Shows the import start screen. It refuses when the form is missing, another import of this
     * binder is running, the account lacks bulk permission, an extension checker denies, or the
     * lock check fails. It then works out whether insert, update or both are offered. Other steps
     * call it to redraw this screen after they save errors.
     */
    public ActionForward dataImport(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {
    	CSVForm actionForm = (CSVForm) form;
    	// A GET is the first display, so the title-row box starts ticked; a redraw after an error
    	// arrives as a POST and keeps what the user chose.
    	if ("GET".equals(request.getMethod())) {
    		actionForm.setFirstLineHasTitles(true);
    	}
        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        // フォームが設定されていない場合はエラー画面を表示する
        if(binder.getSmartCabinet().getForm() == null){
        	request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
        	return mapping.findForward("error-page-import");
        }
        // Reads the per-binder session flag that doDataImport and doDataImport2 set while they
        // load.
        if (isAnotherProcessRunning(binder.getId())) {
        	throw new ActionErrorException("Binder.CSV.message.anotherProcessIsRunning", "BRD");
        }
           
        // 一括操作の権限が無い場合はエラーとする
        BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
        if (!checker.isBulkOperationEnabled()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        
        // Runs after the built-in bulk check, so both the binder authority and the registered
        // extension checkers must allow bulk work.
        checkExtAuthority(account, binder);        

        // ロック状態のチェック
		BinderService.singleton.checkBinderLock(request, binder, account);
        
        // Built with no titles or sample rows, only to learn which form items can be mapped; the
        // last argument selects insert (false) or update (true) rules.
        ColumnMappingController forInsert = new ColumnMappingController(
        		null,
        		null,
        		binder.getSmartCabinet(),
        		account,
        		false);
        ColumnMappingController forUpdate = new ColumnMappingController(
        		null,
        		null,
        		binder.getSmartCabinet(),
        		account,
        		true);
        // When neither mode has a mappable item there is nothing to import, so the error page is
        // shown before any mode is chosen.
        if (forInsert.getItemList().isEmpty() && forUpdate.getItemList().isEmpty()) {
        	request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("BulkLoadError.noItemsAvailable", "CAB"));
        	return mapping.findForward("error-page-import");
        }
        // Insert is offered only when insertable items exist and the account may create documents;
        // update needs only updatable items.
        boolean canDoDataImport;
        if (forInsert.getItemList().isEmpty()) {
        	canDoDataImport = false;
        }
        else {
        	// 文書作成権限がある場合のみデータインポート可
        	BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
        	canDoDataImport = bac.isDocumentCreatable();
        }
        boolean canDoDataUpdate;
        if (forUpdate.getItemList().isEmpty()) {
        	canDoDataUpdate = false;
        }
        else {
        	canDoDataUpdate = true;
        }
        // Both flags are false when items exist but insert is barred by permission and update has
        // no items; this case gets the same error page.
        if (!canDoDataImport && !canDoDataUpdate) {
        	request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("BulkLoadError.noItemsAvailable", "CAB"));
        	return mapping.findForward("error-page-import");
        }
        // Preselects insert when it is allowed and falls back to update otherwise. For example, a
        // user without create permission but with updatable items starts in update mode.
        if (canDoDataImport) {
        	actionForm.setUpdateOperation(false);
        }
        else { // (!canDoDataImport)
        	actionForm.setUpdateOperation(true);
        }
        request.setAttribute("canDoDataImport", canDoDataImport);
        request.setAttribute("canDoDataUpdate", canDoDataUpdate);

        // リスト型、サブフォーム情報をセット
        SmartForm smartForm = binder.getSmartCabinet().getForm();
        // Splits the form's blocks by type descriptor so the screen can offer an upload field for
        // each list-type and subform block; other block types are ignored.
        List<FormBlock> blockList = smartForm.getBlockList().getList();
        List<FormBlock> subFormList = new ArrayList<FormBlock>();
        List<FormBlock> listTypeList = new ArrayList<FormBlock>();
        for(FormBlock block : blockList) {
            if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
                listTypeList.add(block);
            } else if ("SubForm".equals(block.getTypeDescriptor())) {
                subFormList.add(block);
            }
        }
        request.setAttribute("listTypeList", listTypeList);
        request.setAttribute("subFormList", subFormList);
        
        // 階層情報
        HierarchyInfo hInfo = setHierarchyInfoToRequest(request, smartForm);
        // Equivalent to hInfo == null || !hInfo.isEnable(). Without an enabled hierarchy and with
        // no list-type or subform blocks, the single-document screen (type 1) is chosen; otherwise
        // the form keeps its current importBinderType.
        if ((hInfo != null && !hInfo.isEnable()) || hInfo == null){
            // 単一文書用のインポート画面を表示するかどうかを決めるフラグを設定
        	if(listTypeList.size() == 0 && subFormList.size() == 0) {
        		actionForm.setImportBinderType(1);
        	}
        }
        
        // The update mapper is exposed to the page only when it has items.
        if (!forUpdate.getItemList().isEmpty()) {
	        request.setAttribute("updater", forUpdate);
        }
        
        return mapping.findForward("dataImport");
    }

	/**
	 * Asks each registered DenyFirstDocumentAuthorityChecker whether bulk work on this binder is
	 * denied. The flag starts true, each checker overwrites it, and the loop stops at the first
	 * checker that returns true. The call therefore passes only when at least one checker is
	 * registered and every checker returns false; otherwise it throws accessDenied.
	 */
	private void checkExtAuthority(Account account, Binder binder) {
		boolean bulkOperatableDenied = true;
        for (DenyFirstDocumentAuthorityChecker ext: ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
        	bulkOperatableDenied = ext.isBulkOperatableDenied(binder.getId(), account);
        	if (bulkOperatableDenied) {
        		break;
        	}
        }
        if (bulkOperatableDenied) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
	}

	/**
	 * ＜概要＞ 関連文書の階層情報をリクエストに保持します
	 * <p>＜機能＞
	 * <ul>
	 * <li>関連文書の階層情報をリクエストに保持します</li>
	 * <li>階層機能が無効な場合は、何も保持せずにnullを返します</li>
	 * </ul>
	 * </p>
	 * @param request ServletRequest
	 * @param smartForm SmartForm
	 * @return 階層情報
	 * @throws Exception
	 */
	private HierarchyInfo setHierarchyInfoToRequest(HttpServletRequest request, SmartForm smartForm) throws Exception {
	    // With the hierarchy feature off this returns null and leaves the request untouched;
	    // dataImport treats null like a disabled hierarchy.
	    if (BinderService.singleton.isHierarchyFeatureOn()) {
	    	// 階層情報ブロックを検索
	    	HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock)smartForm.findBlock(String.valueOf(8000));
	        // 存在しない場合は初期化
	        HierarchyInfo hInfo = block != null ? block.getHierarchyInfo(): new HierarchyInfo();		    	
			// Goes through setAttribute, so in export runs with csvExportInfo set the values land
			// there; hblock is stored even when it is null.
			setAttribute("hinfo", hInfo, request);
			setAttribute("hblock", block, request);
			return hInfo;
	    }
	    return null;
	}

    /**
     * Settings step of the single-file import. It saves the upload, optionally reshaped by CSV
     * extension points, to a per-binder temporary file and reads the first one or two rows. It
     * then builds or restores the ColumnMappingController that the settings page edits. A retry
     * reuses both the saved file and the mapping held in the session.
     */
    public ActionForward dataImportSettings(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {
    	CSVForm actionForm = (CSVForm) form;
        Account account = SessionValidator.getAccount(request);
        Session session = SessionValidator.getRequestSession();
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);

        // ロック状態のチェック
		BinderService.singleton.checkBinderLock(request, binder, account);

        // Fixed for each binder, e.g. binder 42 uses csv_upload_42.csv, so a retry request finds
        // the file the first request saved.
        File uploadedFile = session.getTemporaryFile("csv_upload_" + binder.getId() + ".csv");

		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		if(actionForm.isUpdateOperation()){
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkUpdateSettings", "BRD");
		}else{
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkInsertSettings", "BRD");
		}
        
        try {
        	// On a fresh upload the old copy is removed first, so a failed copy cannot leave the
        	// previous upload in place.
        	if (!actionForm.isRetry()) {
        		uploadedFile.delete();

        		FormFile up = actionForm.getUploadFile();
        		// A missing part and a zero-byte file both stop here. A file name with zero bytes
        		// reports emptyFile, no name reports noFile, and the start screen is redrawn with
        		// the error.
        		if (up == null || up.getFileSize() == 0) {
        			ActionErrors errs = new ActionErrors();
        			if (up != null && !StringUtils.isEmpty(up.getFileName())) {
        				// 空
        				errs.add("file", new ActionError("CSVAction.error.emptyFile"));
        			}
        			else {
        				// ファイル無し
        				errs.add("file", new ActionError("CSVAction.error.noFile"));
        			}
        			saveErrors(request, errs);
        			return dataImport(mapping, form, request, response);
        		}
        		// The extension check ignores case, so "data.CSV" passes and "data.txt" is
        		// rejected before anything is copied.
        		if (!"csv".equalsIgnoreCase(FilenameUtils.getExtension(up.getFileName()))) {
        			ActionErrors errs = new ActionErrors();
        			errs.add("file", new ActionError("CSVAction.error.cannotParseFile"));
        			saveErrors(request, errs);
        			return dataImport(mapping, form, request, response);
        		}
        		// Copy the uploaded file to the temporary file
        		InputStream input = null;
        		try {
        			ExtensionPointTool tool = new ExtensionPointTool();
        			tool.init(null);
        			// Each CSV extension point is offered the upload under its original name, and
        			// the stream it returns for that name replaces the previous one, so the last
        			// point wins. If no point is registered, or the last one returns no entry, the
        			// raw upload is used.
        			List<CSVExtensionPoints> points = tool.getInstances(CSVExtensionPoints.class);
        			if (points!=null && points.size()>0) {
        				Map<String, InputStream> importFile = new HashMap<String, InputStream>();
        				importFile.put(up.getFileName(), up.getInputStream());
        				for (CSVExtensionPoints csvExtensionPoints : points) {
        					input = csvExtensionPoints.formatImportFiles(actionForm.getBinderId(), importFile, CSVExtensionPoints.ImportType.BINDER_IMPORT_CSV).get(up.getFileName());
        				}
        			}
        			if (input==null) {
        				input = up.getInputStream();
        			}
        			// Copies into the per-binder file; later steps and retries read only this
        			// copy.
        			FileUtil.copyFileFromInputStream(input, uploadedFile);
        		}
        		finally {
        			// Releases the multipart storage once the upload has been copied.
        			up.destroy();
        			input.close();
        		}
        	}

        	// Continue from saved file...
        	boolean useTitleRow = actionForm.isFirstLineHasTitles();
        	String charset = actionForm.getCharset();
			CSVReader csv = new CSVReader(uploadedFile, charset);
        	// read the first line to determine number of items
        	String[] firstLine;
        	String[] secondLine;
        	try {
        		firstLine = csv.readLine();
        		// With a title row, the second row is the first data row. Without one, both names
        		// point to the first row, so that row also serves as the sample data.
        		secondLine = useTitleRow? csv.readLine() : firstLine;
        	} finally {
        		csv.close();
        	}
        	// For delimited files, makes the sample row as wide as the first row by cutting extra
        	// cells and filling missing ones with "". With a 5-cell first row, a 3-cell sample
        	// gets two empty cells and a 7-cell sample is cut to 5.
        	if (!actionForm.useFixedWidth() && secondLine != null && firstLine != null) {
        		if (secondLine.length > firstLine.length) {
        			secondLine = (String[]) ArrayUtils.subarray(secondLine, 0, firstLine.length);
        		}
        		while(secondLine.length < firstLine.length) {
        			secondLine = (String[]) ArrayUtils.add(secondLine, "");
        		}
        	}
        	// Cleared only after the width fix above, which needed the first row as its reference;
        	// the controller then sees no titles.
        	if (!useTitleRow) {
        		firstLine = null;
        	}

        	SmartCabinet cabinet = binder.getSmartCabinet();
        	ColumnMappingController c = null;
        	// On retry, the mapping the user already edited is restored; a failure to restore is
        	// ignored and a fresh mapping is built below.
        	if (actionForm.isRetry()) {
        		try {
					c = ColumnMappingController.getFromSession(session, binder, account);
				} catch (Exception e) {
					// ignore
				}
        	}
        	if (c == null) {
        		boolean update = actionForm.isUpdateOperation();
        		if (update) {
					// Update mappings are keyed on the document key item chosen on the form;
					// insert mappings pass false for the update flag.
					c = new ColumnMappingController(firstLine, secondLine, cabinet, account, actionForm.getDocKeyId());
        		}
        		else {
		        	c = new ColumnMappingController(firstLine, secondLine, cabinet, account, false);
        		}
	        	// Only new mappings receive the charset and title flag; a restored mapping keeps
	        	// the values it was saved with.
	        	c.setCharset(charset);
	        	c.setUseTitleRow(useTitleRow);
        	}
        	request.setAttribute("mapper", c);
        	// Stored before the checks below, so a retry after one of those errors still finds
        	// this mapping in the session.
        	c.storeToSession(session, binder);
        	
        	// カラム数をチェックする
        	if (c.getColumnCount() == 0) {
        		// Zero columns means the first row held nothing usable.
        		throw new ActionErrorException("CSVAction.error.firstRowNoData", "BRD");
        	}
        	// After the width fix the rows can differ only in fixed-width mode, where a data row
        	// narrower than the title row is rejected.
        	if (firstLine != null && secondLine != null && firstLine.length > secondLine.length) {
        		throw new ActionErrorException("CSVAction.error.lackOfFirstLineData", "BRD");
        	}
        	// Column numbers are 1-based. Requesting each title and sample once makes the
        	// controller parse them now, so a bad file fails in this step rather than on the page.
        	for (int i = 0; i < c.getColumnCount(); ++i) {
        		// force parse
        		c.getCSVTitle(i + 1, null);
        		c.getSampleData(i + 1);
        	}
        	if (AuditUtil.isCsvImpDetails("BRD")) {
        		// CSVインポート結果の詳細を残す：インポートファイル情報をセットする
	        	List<String> auditTargetInfo = new ArrayList<String>();
	        	// On a retry the form holds no upload, so the saved file's name and size go into
	        	// the audit record instead.
	        	if(actionForm.getUploadFile() != null){
	        		auditTargetInfo.add("fileName:" + actionForm.getUploadFile().getFileName());
		        	auditTargetInfo.add("fileSize:" + actionForm.getUploadFile().getFileSize());
	        	}else{
		        	auditTargetInfo.add("fileName:" + uploadedFile.getName());
		        	auditTargetInfo.add("fileSize:" + uploadedFile.length());
	        	}
	        	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, "{" + StringUtils.join(auditTargetInfo, ", ") + "}", "BRD");
	    	}
	    	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		} catch (BinderException e) {
			// Binder lookup errors, a missing temporary file and any other read error each become
			// a message key; other exception types pass through unchanged.
			throw new ActionErrorException("CSVAction.error.failedFindSmartCabinet", "BRD");
		} catch (FileNotFoundException e) {
			throw new ActionErrorException("CSVAction.error.noFile", "BRD");
		} catch (IOException e) {
			log.info("failed to parse CSV upload file", e);
			throw new ActionErrorException("CSVAction.error.cannotParseFile", "BRD");
		}
        return mapping.findForward("dataImportSettings");
    }
    
    /**
     * Chooses the backend by the mapping's mode: an updater built from the mapping for update, or
     * a plain bulk loader for insert.
     */
    private BulkLoader getLoaderBackend(Binder binder, ColumnMappingController c) throws BinderException {
    	if (c.isUpdateOperation()) {
    		return BinderService.singleton.createBinderBulkUpdater(binder, c);
    	}
    	else {
    		return BinderService.singleton.createBinderBulkLoader(binder);
    	}
    }

    /**
     * Dry run of the single-file import. It applies the column choices from the request, loads the
     * saved upload in test mode and rolls back. The loader is given an error writer in the user's
     * charset and an okay writer in UTF-8; doDataImport later loads the okay file. The errors are
     * also kept in the session for errorLogDownload.
     */
    public ActionForward dataImportConfirm(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {
    	CSVForm actionForm = (CSVForm) form;
        Account account = SessionValidator.getAccount(request);
        Session session = SessionValidator.getRequestSession();
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        
        // ロック状態のチェック
		BinderService.singleton.checkBinderLock(request, binder, account);
        
        boolean useTitleRow = actionForm.isFirstLineHasTitles();
        String charset = actionForm.getCharset();

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		if(actionForm.isUpdateOperation()){
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkUpdateSettings", "BRD");
		}else{
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkInsertConfirm", "BRD");
		}
        
        File uploadedFile = session.getTemporaryFile("csv_upload_" + binder.getId() + ".csv");
        // Without a mapping in the session, e.g. when the settings step never ran, the settings
        // view is shown again.
        ColumnMappingController c =	ColumnMappingController.getFromSession(session, binder, account);
        if (c == null) {
        	return mapping.findForward("dataImportSettings");
        }
        // The user's column choices arrive as request parameters, and the updated mapping is saved
        // back so doDataImport uses the same choices.
        c.setSelection(request);
    	c.storeToSession(session, binder);
    	request.setAttribute("mapper", c);

    	// Both files are per binder. errorDataDownload serves the error file and doDataImport
    	// reads the okay file.
    	File errorFile = session.getTemporaryFile("csv_load_errors_" + binder.getId() + ".csv");
    	File okayFile =  session.getTemporaryFile("csv_load_okay_" + binder.getId() + ".csv");
    	FileOutputStream errorStream = new FileOutputStream(errorFile);
    	FileOutputStream okayStream = new FileOutputStream(okayFile);
    	Writer errors = new OutputStreamWriter(errorStream, charset);
    	Writer okay = new OutputStreamWriter(okayStream, utf8); // just UTF-8
    	BulkLoader backend = null;
    	try {
    		try {
	    		backend = getLoaderBackend(binder, c);
	    		CSVLoader loader = new CSVLoader(backend);
	    		// Form-item validation is turned off for CSV loads; every loader in this class
	    		// repeats this rule.
	    		loader.enableFormItemValidation(false); // CSVはバリデーション必須としない
	    		if (!actionForm.useFixedWidth()) {
	    			// For delimited files, each row is padded or cut to the number of selected
	    			// items, e.g. with 4 selected items a row of 6 cells keeps its first 4.
	    			loader.setPadMissingColumns(c.getSelectedItems().length);
	    			loader.setTrimExtraColumns(c.getSelectedItems().length);
	    		}
	    		// Test mode; the rollback below discards whatever the run wrote.
	    		loader.beginLoadTest(account, c.getSelectedItems());
	    		loader.setSkipFirstLine(useTitleRow);
	    		loader.setErrorWriter(errors);
	    		loader.setOkayWriter(okay);
	    		loader.loadRecordsFromReader(new InputStreamReader(new FileInputStream(uploadedFile), charset));
	    		// The writers are closed here so their files are complete before the page offers
	    		// them; closing them again in finally has no effect.
	    		loader.rollback();
	    		loader.close();
	    		errors.close();
	    		okay.close();
	    		// Keyed by binder id so that errorLogDownload can show this list later in the same
	    		// session.
	    		session.setAttribute("csv_load_errors_" + binder.getId(), loader.getErrors());
	    		request.setAttribute("loader", loader);
	    		request.setAttribute("loadErrors", loader.getErrors());
	    		request.setAttribute("errorFormat", new BulkLoadErrorMessageFormatter());
	    		int notChanged = 0;
	    		// Only updaters count rows that matched an existing document unchanged. That count
	    		// is shown on the page and added to the audit row total.
	    		if (backend instanceof AbstractSmartCabinetUpdater) {
	    			notChanged = ((AbstractSmartCabinetUpdater) backend).getIdenticalRecordsCount();
	    			request.setAttribute("csv_update_not_changed", notChanged);
	    		}
	    		if (AuditUtil.isCsvImpDetails("BRD")) {
	        		// CSVインポート結果の詳細を残す：インポート項目数等情報をセットする
	    			List<String> auditTargetInfo = new ArrayList<String>();
	    			auditTargetInfo.add("csvColumnNum:" + c.getColumnCount());
	    			// The row total is imported plus failed plus unchanged, e.g. 10 + 2 + 3 = 15.
	    			auditTargetInfo.add("csvRowNum:" + (loader.getImportedRecords().size() + loader.getErrors().size() + notChanged ));
	    			auditTargetInfo.add("docNum:" + loader.getImportedRecords().size());
	    			auditTargetInfo.add("selectedItems:" + Arrays.toString(c.getSelectedItems()));
	    			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, "{" + StringUtils.join(auditTargetInfo, ", ") + "}", "BRD");
	        	}
	        	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
	    		return mapping.findForward("dataImportConfirm");
    		}
    		catch (Exception e) {
    			// CAB section can throw an exception that has BRD exception as a cause, this exception should be propagated
    			Throwable t = e.getCause();
    			// Rethrows the cause instead of the wrapper, so an ActionErrorException wrapped by
    			// the loader reaches the handler below; an exception without a cause is rethrown
    			// as it is.
    			if (t != null) {
    				throw (Exception) t;
    			}
    			else {
    				throw e;
    			}
    		}
    	}
    	catch (ActionErrorException e) {
    		// Shows the message against the mapping field and returns to settings, with the
    		// mapping still in the session.
    		ActionErrors errs = new ActionErrors();
			e.addToActionErrorsForProperty(errs, "mapping");
			saveErrors(request, errs);
			return mapping.findForward("dataImportSettings");
    	}
    	catch (Exception e) {
    		// Any other failure becomes a generic parse error under a separate property.
    		log.info("failed to read CSV file", e);
    		ActionErrors errs = new ActionErrors();
    		errs.add("mapping2", new ActionError("CSVAction.error.cannotParseFile"));
			saveErrors(request, errs);
			return mapping.findForward("dataImportSettings");
    	}
    	finally {
    		// Each resource is closed here whether or not the load succeeded; writers already
    		// closed above are closed again without effect.
    		if (backend != null) {
    			backend.close();
    		}
    		if (errors != null) {
    			errors.close();
    		}
    		if (okay != null) {
    			okay.close();
    		}
    		if (errorStream != null) {
    			errorStream.close();
    		}
    		if (okayStream != null) {
    			okayStream.close();
    		}
    	}
    }

	/**
	 * ＜概要＞ 別のCSVインポート処理が実行中かをチェックします
	 * <p>＜機能＞
	 * <ul>
	 * <li>CSVインポート処理の同時実行を防止するため、別のインポート処理が実行されていないかをチェックします</li>
	 * </ul>
	 * </p>
	 * @param binderId 対象文書集合ID
	 * @return 実行中の場合はtrue
	 */
	private boolean isAnotherProcessRunning(long binderId) {
        Session session;
		try {
			session = SessionValidator.getRequestSession();
	        // Null and false both mean no import is running; an error while reading the session is
	        // logged and also treated as not running.
	        Boolean b = (Boolean) session.getAttribute(getAnotherProcessKey(binderId));
			if (b != null && b.booleanValue()) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			log.warn(null, e);
			return false;
		}
	}

	/**
	 * ＜概要＞ 別のCSVインポート処理が実行中かをチェックするためのキーを生成します
	 * @param binderId 対象文書集合ID
	 * @return 生成したキー文字列
	 */
	private String getAnotherProcessKey(long binderId) {
		// For binder 42 the key is "CSVAction.doDataImport.42".
		return ANOTHER_PROCESS_KEY + "." + String.valueOf(binderId);
	}

	final static String ANOTHER_PROCESS_KEY = "CSVAction.doDataImport";
	
	/**
	 * Name prefixes of the files in the import-csv directory. A file name is prefix + id or key +
	 * ".csv", e.g. main_42.csv or list_12.csv, and later steps find files by these patterns.
	 */
	static enum CSV_PREFIX {
		main_,
		subform_,
		list_,
		hierarchy_, // 階層情報用CSV
		;
	}
	
	/**
	 * Copy all uploaded files to base directory (import-csv)
	 * @param mapping
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @return base directory
	 * @throws Exception
	 */
	private File copyUploadFilesToSession(
			ActionMapping mapping,
			CSVForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response,
			Session session) throws Exception {
		// The extension points are collected once but used only in the zip branch.
		ExtensionPointTool tool = new ExtensionPointTool();
		tool.init(null);
		List<CSVExtensionPoints> points = tool.getInstances(CSVExtensionPoints.class);
		
		// Every multi-file step uses this directory under the session's temporary area, and its
		// old contents are deleted before new files are written.
		File baseDir = new File(session.getTemporaryDirname(), "import-csv");
		List<String> fileNames = new ArrayList<String>();
		// Type 0 is a single zip upload that is unpacked; any other type takes every file field of
		// the multipart request.
		if (actionForm.getImportFileType() == 0) {
			FormFile file = actionForm.getUploadFile();
			fileNames.add(file.getFileName());
			// The zip is first copied to a per-binder file outside import-csv, so deleting and
			// refilling that directory cannot remove it.
			String tmpFilename = session.getTemporaryDirname() + "/.CSV-import" + actionForm.getBinderId() + ".zip";
			InputStream input = null;
			try {
				// Same rule as the single-file import: each point may replace the stream under the
				// original name, and the last one wins.
				if (points!= null && points.size()>0) {
					Map<String, InputStream> importFile = new HashMap<String, InputStream>();
					importFile.put(file.getFileName(), file.getInputStream());
					for (CSVExtensionPoints csvExtensionPoints : points) {
						input = csvExtensionPoints.formatImportFiles(
								actionForm.getBinderId(), importFile,
								CSVExtensionPoints.ImportType.BULK_IMPORT_ZIP)
								.get(file.getFileName());
					}
				}
				if (input == null) {
					input = file.getInputStream();
				}
				FileUtil.copyFileFromInputStream(input, new File(tmpFilename));
			}
			finally {
				file.destroy();
				input.close();
			}
			try {
				// Uses up to three tries; a directory left holding only NFS placeholder files
				// counts as deleted.
				CSVAction.deleteDirectory(baseDir);
			} catch (IOException e) {
				log.warn("Failed to delete file.", e);
				throw new ActionErrorException("CSV.dataImport.error.deleteTempDirectoryFailed", "BRD_CSV");
			}
			// A zero length covers both an empty upload and an extension point that returned an
			// empty stream.
			if (new File(tmpFilename).length() == 0) {
				throw new ActionErrorException("CSV.dataImport.noFile.error", "BRD_CSV");
			}
			try {
				// Any unzip failure, such as an upload that is not a zip, becomes the zip-format
				// message.
				FileUtil.unzip(new File(tmpFilename), baseDir, true);
			} catch (Exception e) {
				log.warn("invalid format. " + e.getMessage());
				throw new ActionErrorException("CSV.dataImport.zipFormat.error", "BRD_CSV");
			}
			request.setAttribute("fileNames", fileNames);
			return baseDir;
		}
        // Multi-file branch: without a multipart handler there are no files to read.
        MultipartRequestHandler multipart = actionForm.getMultipartRequestHandler();
		if (multipart == null) {
             throw new ActionErrorException("CSV.dataImport.noFile.error", "BRD_CSV");
		}
        Map<String, FormFile> files = multipart.getFileElements();
        try {
            CSVAction.deleteDirectory(baseDir);
        } catch (IOException e) {
            log.warn("Failed to delete file.", e);
            throw new ActionErrorException("CSV.dataImport.error.deleteTempDirectoryFailed", "BRD_CSV");
        }
        // Recreated after the delete, because the copies below write into it directly.
        baseDir.mkdirs();
        boolean isFileExist = false;
        try {
            for (Map.Entry<String, FormFile> f : files.entrySet()) {
                String targetFileName = f.getValue().getFileName();
                // File inputs left empty arrive with a blank name; they are released and skipped.
                if (StringUtils.isBlank(targetFileName)) {
                    f.getValue().destroy();
                    continue;
                }
                // ファイルがcsvかチェックする
                if ( ! "csv".equalsIgnoreCase(FilenameUtils.getExtension(targetFileName))) {
                	// All subform inputs report under one shared key, so the page shows their
                	// error in one place; other inputs report under their own field name.
                	request.setAttribute("errorKey", f.getKey().startsWith("subFormUploadFile")? "subFormUploadFile": f.getKey());
                    throw new ActionErrorException("CSVAction.error.cannotParseFile", "BRD_CSV");
                }
                fileNames.add(targetFileName);
                isFileExist = true;
                // Main and hierarchy uploads are renamed by binder id, and list uploads by the
                // text after the first "_" of their field name, e.g. field listUploadFile_12
                // becomes list_12.csv. Subform uploads keep their own file names.
                if ("mainBinderUploadFile".equals(f.getKey())) {
                    targetFileName = CSV_PREFIX.main_.name() + actionForm.getBinderId() + ".csv";
                }
                
                if ("hierarchyUploadFile".equals(f.getKey())) {
                    targetFileName = CSV_PREFIX.hierarchy_.name() + actionForm.getBinderId() + ".csv";
                }

                if (f.getKey().startsWith("listUploadFile_")) {
                    targetFileName = CSV_PREFIX.list_.name() + StringUtils.substringAfter(f.getKey(), "_") + ".csv";
                } 
                
                File targetFile = new File(baseDir, targetFileName);
                // Keeps every copy inside baseDir: a name that resolves outside it, such as
                // "../x.csv", is refused with the parse error.
                if (!targetFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                	request.setAttribute("errorKey", f.getKey().startsWith("subFormUploadFile")? "subFormUploadFile": f.getKey());
                    throw new ActionErrorException("CSVAction.error.cannotParseFile", "BRD_CSV");
                }
                FileUtil.copyFileFromInputStream(f.getValue().getInputStream(), targetFile);
                f.getValue().destroy();
            }
        } finally {
            // Releases the multipart request's temporary storage even when a check above throws.
            multipart.finish();
        }
        // This stays false only when all inputs were blank, or there were none.
        if (!isFileExist){
        	throw new ActionErrorException("CSV.dataImport.noFile.error", "BRD_CSV");
        }
        request.setAttribute("fileNames", fileNames);
		return baseDir;
	}

	/**
	 * Three tries in all; see the overload below.
	 */
	private static void deleteDirectory(File dir) throws IOException {
		deleteDirectory(dir, 3);
	}

	/**
	 * On failure it stops quietly if the directory is gone or holds only NFS placeholder entries;
	 * otherwise it counts down and waits before the next try. Starting at 3, the first failure
	 * leaves 2 and waits 500 ms, the second leaves 1 and waits 1000 ms, and the third reaches 0
	 * and rethrows the last IOException.
	 */
	private static void deleteDirectory(File dir, int retryCount) throws IOException {
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			dir = FileUtil.getSafeFile(dir);
			if (!dir.exists()) {
				return;
			}
			if (dir.listFiles(withoutNfs).length == 0) {
				return; // count .filename, ".nfs" are ignored
			}
			if (--retryCount <= 0) {
				throw e;
			}
			log.trace("failed to delete " + dir + ", will retry", e);
			try {
				Thread.sleep(1000 / retryCount);
			} catch (InterruptedException e1) {
				// ignore
			}
			deleteDirectory(dir, retryCount);
		}
	}

	/**
	 * Hides entries whose names start with ".nfs", which NFS creates for files deleted while still
	 * open, so such entries do not count as content.
	 */
	private static final FilenameFilter withoutNfs = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			if (name.startsWith(".nfs")) {
				return false;
			}
			return true;
		}
	};

	/**
	 * 認識できなかったアップロードファイル(Excelファイルとか)を返します
	 * 
	 * 
	 * @param baseDir 現在cleanupされてるかもしれないディレクトリ
	 * @param knownFiles 認識されたファイルのリスト
	 * @return 認識できなかったアップロードファイルのリスト
	 */
	private List<File> getUnknownUploadFiles(File baseDir, File[] knownFiles) {
		List<File> result = new ArrayList<File>();
		// Reports each top-level entry that is not a known file. A directory contributes every
		// file inside it and also itself, since a directory is never among the known files. Known
		// files are compared with File equality, which compares paths, so they must be built from
		// the same baseDir.
		for (File r: baseDir.listFiles(withoutNfs)) { // top-level only, may have .nfs00001000xx00000001
			if (r.isDirectory()) {
				result.addAll(FileUtils.listFiles(r, null, true));
			}
			if (!ArrayUtils.contains(knownFiles, r)) {
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * ファイルに対するエラーを作成して、バリデーションで発生したエラーがあれば、
	 * そのエラーメッセージを詳細に含めて投げます
	 * 
	 * @param file エラーが発生したファイル
	 * @param cause エラー元となった例外
	 */
	private void fireActionErrorForFile(File file, Throwable cause) {
		// Never returns: it always throws an error that names the file. A validation message found
		// anywhere in the cause chain becomes the detail; otherwise the cause's toString is used
		// and the cause is logged.
		ActionErrorException e = ActionErrorException.extractActionErrorException(cause);
		if (e != null) {
			// found exception
			
			throw new ActionErrorException("CSV.dataImport.error.inFile", "BRD_CSV", file.getName(), e.getMessage());
		}
		else {
			log.info("error in CSV file " + file, cause);
			throw new ActionErrorException("CSV.dataImport.error.inFile", "BRD_CSV", file.getName(), cause.toString());
		}
	}
	
    /**
     * マッピング情報を設定します
     */
    public ActionForward doDataImportSettings2(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {
    	// Settings step of the multi-file import. It copies the uploads into import-csv and hands
    	// update runs to confirmComplexUpdate. For an insert it collects the columns that could
    	// serve as a common key in every uploaded file, plus the main file's key candidates, for
    	// the key-selection page.
    	Session session = SessionValidator.getRequestSession();
    	Account account = SessionValidator.getRequestAccount();
    	CSVForm actionForm = (CSVForm) form;
    	
    	// 文書集合を取得
        Binder binder = loadBinder(actionForm.getBinderId(), SessionValidator.getRequestAccount(), request);

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		if(actionForm.isUpdateOperation()){
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkUpdateSettings", "BRD");
		}else{
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkInsertSettings", "BRD");
		}
        
        File baseDir = null;
        try {
        	// A copy failure redraws the start screen, with the message under the field named in
        	// errorKey when one was set.
        	baseDir = copyUploadFilesToSession(mapping, actionForm, request, response, session);
        }
        catch (ActionErrorException e) {
        	ActionErrors errs = new ActionErrors();
			if (request.getAttribute("errorKey") != null && StringUtils.isNotEmpty((String)request.getAttribute("errorKey"))) {
				errs.add((String)request.getAttribute("errorKey"), e.getError());
			} else {
				errs.add("file", e.getError());
			}
			saveErrors(request, errs);
			// リスト型、サブフォーム情報をセット
			
			return dataImport(mapping, form, request, response);
        }
        
        try {
	        // The session lock spans the running check and all file reads; it is released in
	        // finally, including on the early returns.
	        session.lock();
	    
	        if (isAnotherProcessRunning(binder.getId())) {
				ActionMessages actionMessages = new ActionMessages();
	        	actionMessages.add("error", new ActionMessage("Binder.CSV.message.anotherProcessIsRunning"));
	            saveMessages(request, actionMessages);
	            return mapping.findForward("doDataImport");
	        }
	        
	        // The update route returns from inside the try, so the lock is still released.
	        if (actionForm.isUpdateOperation()) {
	        	// 更新場合は、新処理に移動
	        	return confirmComplexUpdate(mapping, actionForm, request, response, binder, baseDir);
	        }
    
			// Column titles, in every supported locale, that are always offered as keys (record id
			// titles) and those never offered (common columns).
			List<String> keyableColumns = new ArrayList<String>();
			String[] excludeColumnNames = ComplexCSVImport.getCommonColumnNames(availableLocales);
			String[] includeColumnNames = ComplexCSVImport.getRecordIdColumnNames(availableLocales);
			// 本文ソース
			File mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getId() + ".csv");
			// The main file is looked up by binder id first and by binder key second, e.g.
			// main_42.csv and then main_sales.csv for key "sales"; every later step uses the same
			// fallback.
			if (!mainCsvFile.exists()) {
				if (StringUtils.isNotBlank(binder.getKey())) {
					mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getKey() + ".csv");
				}
			}
			if (!mainCsvFile.exists()) {
				ActionErrors errs = new ActionErrors();
				errs.add("file", new ActionError("CSV.dataImport.noFile.error"));
				saveErrors(request, errs);
				// リスト型、サブフォーム情報をセット
				return dataImport(mapping, form, request, response);
			}
			// Always true here, because a missing main file already returned above.
			if (mainCsvFile.exists()) {
				// A null result means the main file yielded nothing to analyse. Its keyable
				// columns seed the list that the other files then narrow.
				ColumnMappingForSettingController c = ComplexCSVImport.getColumnMappingForSetting(
						binder, account, mainCsvFile, actionForm.getCharset(), null, includeColumnNames, excludeColumnNames);
				if ( c == null) {
					throw new ActionErrorException("CSV.error.noMainData", "BRD_CSV");
				}
				keyableColumns.addAll(c.getKeyableItemIds());
				
				request.setAttribute("commonKeyCandidates", c.getCommonKeyCandidates());
			}

			// The WildcardFileFilter is cast to FilenameFilter to pick the listFiles overload;
			// list_*.csv matches every list-type upload.
			File[] listCsvFiles = baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.list_.name()+"*.csv"));
			String[] listTypePrefixes = new String[availableLocales.length];
			for(int j=0; j<listTypePrefixes.length; j++) {
				listTypePrefixes[j] = ListTypeCSVDumper.getCommonKeyPrefix(availableLocales[j]);
			}
			for(File listCsvFile : listCsvFiles) {
				ColumnMappingForSettingController c = ComplexCSVImport.getColumnMappingForSetting(binder, account, listCsvFile, actionForm.getCharset(), listTypePrefixes, includeColumnNames, excludeColumnNames);
				if (c != null) {
					// Keeps only columns that are keyable in every file, e.g. main {"101","102"}
					// and list {"101","205"} leave {"101"}. A list file that yields no mapping
					// does not narrow the list.
					keyableColumns.retainAll(c.getKeyableItemIds());
				}
			}
			File[] subFormCsvFiles = baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.subform_.name()+"*.csv"));
	        Binder[] subBinders = ComplexCSVImport.getSubFormBinders(subFormCsvFiles);
	        // Replaces subform entries the main binder does not allow with null in both arrays.
	        // The removals below drop those nulls from each array, so the arrays stay aligned by
	        // index.
	        ignoreInvalidSubFormBinders(binder, request, subBinders, subFormCsvFiles);
			// remove null
			subBinders = ArrayUtil.removeAll(subBinders, null);
			subFormCsvFiles = ArrayUtil.removeAll(subFormCsvFiles, null);
	        String[] subFormPrefixes = new String[availableLocales.length];
	        for(int j=0; j<subFormPrefixes.length; j++) {
	        	subFormPrefixes[j] = SubFormCSVDumper.getCommonKeyPrefix(availableLocales[j]);
	        }
	        for(File subFormCsvFile : subFormCsvFiles) {
				ColumnMappingForSettingController c = ComplexCSVImport.getColumnMappingForSetting(binder, account, subFormCsvFile, actionForm.getCharset(), subFormPrefixes, includeColumnNames, excludeColumnNames);
				// Subform files narrow the key list in the same way as list-type files.
				keyableColumns.retainAll(c.getKeyableItemIds());
			}
	        
	        // 階層情報
	        File hierarchyCSVFile = null;
	        if (BinderService.singleton.isHierarchyFeatureOn()) {
				// The hierarchy file is considered only when the feature is on.
				hierarchyCSVFile = HierarchyLoader.checkHierachyFiles(baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.hierarchy_.name() + "*.csv")), binder, log);
	    	}
	        
	        // A hierarchy row holds a parent key and a child key, so the file is analysed once per
	        // prefix set and both results narrow the key list.
	        if (hierarchyCSVFile != null) {
	        	String[] parentPrefixes = new String[availableLocales.length];
				String[] childPrefixes = new String[availableLocales.length];
				for(int i=0; i<parentPrefixes.length; i++) {
					parentPrefixes[i] = HierarchyLoader.getParentConmmonKeyPrefix(availableLocales[i]);
					childPrefixes[i] = HierarchyLoader.getChildConmmonKeyPrefix(availableLocales[i]);
				}
				ColumnMappingForSettingController p = ComplexCSVImport.getColumnMappingForSetting(binder, account, hierarchyCSVFile, actionForm.getCharset(), parentPrefixes, includeColumnNames, excludeColumnNames);
				keyableColumns.retainAll(p.getKeyableItemIds());
				ColumnMappingForSettingController c = ComplexCSVImport.getColumnMappingForSetting(binder, account, hierarchyCSVFile, actionForm.getCharset(), childPrefixes, includeColumnNames, excludeColumnNames);
				keyableColumns.retainAll(c.getKeyableItemIds());
	        }
			request.setAttribute("keyableColumns", keyableColumns);

			if (AuditUtil.isCsvImpDetails("BRD")) {
				// CSVインポート結果の詳細を残す：インポートファイル情報をセットする
				List<String> auditTargetInfo = new ArrayList<String>();
				// Type 0 audits the zip; otherwise every non-empty file input is listed.
				if(actionForm.getImportFileType() == 0){
					//ZIPファイル処理の場合
					auditTargetInfo.add("fileName:" + actionForm.getUploadFile().getFileName());
		        	auditTargetInfo.add("fileSize:" + actionForm.getUploadFile().getFileSize());
				}else{
					//複数ファイル処理の場合
					MultipartRequestHandler multipart = actionForm.getMultipartRequestHandler();
		            Map<String, FormFile> files = multipart.getFileElements();
		            for(FormFile f : files.values()){
		            	if(!"".equals(f.getFileName())){
		            		auditTargetInfo.add("fileName:" + f.getFileName());
		            		auditTargetInfo.add("fileSize:" + f.getFileSize());
		            	}
		            }
				}
	        	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, "{" + StringUtils.join(auditTargetInfo, ", ") + "}", "BRD");
	    	}
	    	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

            SmartForm smartForm = binder.getSmartCabinet().getForm();
			// Turns the common keys configured on the form into item ids so the page can preselect
			// them; keys that no longer resolve to an item of the form are skipped.
			List<String> commonKeys = BinderService.singleton.loadBinderCommonItemKeyList(smartForm);
			
			if (commonKeys != null && commonKeys.size() > 0){
				List<Integer> settedCommonKeyItemIds = new ArrayList<Integer>();
				
				Map<Integer, FormItem> itemMap = smartForm.getItemMap();
				for(String key : commonKeys){
					FormItem item = smartForm.findItem(key);
					if(item != null && itemMap.containsKey(item.getId())){
						settedCommonKeyItemIds.add(item.getId());
					}
				}
				request.setAttribute("commonKeyItemIds", settedCommonKeyItemIds);
			}
	        
        } finally {
        	session.unlock();
        }
        
        request.setAttribute("actionForm", actionForm);
        return mapping.findForward("dataImportSelectKeys");
    }
    
	/**
     * マッピング情報を確認します
     */
    public ActionForward doDataImportInsertConfirm(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {
    	// Confirm step of the multi-file insert. It loads the files in test mode, in the order
    	// main, hierarchy, list-type, subform, and reports errors per file. The selected key
    	// indexes are then stored in the session for doDataImport2.
    	Session session = SessionValidator.getRequestSession();
    	Account account = SessionValidator.getRequestAccount();
    	CSVForm actionForm = (CSVForm) form;
    	// 文書集合を取得
        Binder binder = loadBinder(actionForm.getBinderId(), SessionValidator.getRequestAccount(), request);

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkInsertConfirm", "BRD");

        List<String> auditTargetInfo = new ArrayList<String>();
        
        try {
	    	// Same lock rule as the settings step; the lock is released in finally.
	    	session.lock();
	    	File baseDir = new File(session.getTemporaryDirname(), "import-csv");
			// 本文CSV情報の取得
	    	File mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getId() + ".csv");
			if (!mainCsvFile.exists()) {
				if (StringUtils.isNotBlank(binder.getKey())) {
					mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getKey() + ".csv");
				}
			}
			if (!mainCsvFile.exists()) {
				ActionErrors errs = new ActionErrors();
				errs.add("file", new ActionError("CSV.dataImport.noFile.error"));
				saveErrors(request, errs);
				// リスト型、サブフォーム情報をセット
				return dataImport(mapping, form, request, response);
			}
			
			Map<String, List<BulkLoadError>> errorsInFiles = new HashMap<String, List<BulkLoadError>>();
			Map<String, ColumnMappingController> mappersForFiles = new HashMap<String, ColumnMappingController>();
	        MainRecordIdMapping recordIdMapping = null;
	        SmartForm smartForm = binder.getSmartCabinet().getForm();
	        
	    	// Column indexes into the main file, as picked on the key-selection page.
	    	int[] selectedCommonKeys = actionForm.getSelectedCommonKeys();
	    	
	    	// Turns those indexes into item ids or titles, which are then looked up in each other
	    	// file's own title row.
	    	String[] commonKeyColumns = getSelectedCommonColumns(actionForm, mainCsvFile, smartForm,
					selectedCommonKeys);
	    	
			// 本文ソース
			FileInputStream csvFileInputStream = null;
			InputStreamReader csvInputStreamReader = null;
			BulkLoader backend = null;
			try {
				// Built from the main file itself, with the chosen key indexes attached so the
				// wrapper below can capture those cells.
				ColumnMappingController c = ComplexCSVImport.getColumnMapping(binder, account, mainCsvFile, actionForm.getCharset());
				c.setSelectedCommonKeys(selectedCommonKeys);
				backend = getLoaderBackend(binder, c);
				// CSVの共通キーの値を保存するCabinetLoaderでwrapする
				PreserveBulkLoadedColumn getCommonKey = new PreserveBulkLoadedColumn(backend, c.getSelectedCommonKeys(), true);

				// The loader reads through the wrapper, which records the common-key cells of each
				// loaded row. That list, together with the loader's imported ids, becomes the
				// record id mapping.
				CSVLoader loader = new CSVLoader(getCommonKey);
				File csvFile = mainCsvFile;
				csvFileInputStream = new FileInputStream(csvFile);
				csvInputStreamReader = new InputStreamReader(csvFileInputStream, actionForm.getCharset());
				loader.beginLoadTest(account, c.getSelectedItems());
				loader.enableFormItemValidation(false); // CSVはバリデーション必須としない
				if (!actionForm.useFixedWidth()) {
					// 行の長さを揃える
					loader.setPadMissingColumns(c.getSelectedItems().length);
					loader.setTrimExtraColumns(c.getSelectedItems().length);
				}
				loader.setSkipFirstLine(c.isUseTitleRow());
				loader.loadRecordsFromReader(csvInputStreamReader);
				// Main-file errors are collected for the page instead of stopping the step; the
				// mapping is kept so the page can show column names.
				if (loader.hasErrors()) {
					errorsInFiles.put(mainCsvFile.getName(), loader.getErrors());
					mappersForFiles.put(mainCsvFile.getName(), c);
				}
				// Test run only; nothing from the main file is kept.
				loader.rollback();
				loader.close();
				
				request.setAttribute("loader", loader);
				
				auditTargetInfo.add(mainCsvFile.getName() + ":{" + "csvColumnNum:" + c.getColumnCount());
				auditTargetInfo.add("csvRowNum:" + (loader.getImportedRecords().size() + loader.getErrors().size()));
				auditTargetInfo.add("docNum:" + loader.getImportedRecords().size());
				auditTargetInfo.add("selectedItems:" + Arrays.toString(c.getSelectedItems()) + "}");
				
				// The mapping is built only from an error-free run; with a null mapping, the
				// hierarchy and list-type checks below are skipped.
				if (!loader.hasErrors()) {
					recordIdMapping = new MainRecordIdMapping(binder.getId(), loader.getImportedRecords(), getCommonKey.getList());
				}
			} catch (Exception e) {
				fireActionErrorForFile(mainCsvFile, e);
			} finally {
				if (backend != null) {
					backend.close();
				}
				if (csvInputStreamReader != null) {
					csvInputStreamReader.close();
				}
				if (csvFileInputStream != null) {
					csvFileInputStream.close();
				}
			}
			
			// An invalid mapping reports the duplicate-key count first, then the count of
			// documents with missing keys, then a generic message. Each call throws, so only the
			// first case that applies reaches the user.
			if (recordIdMapping != null && !recordIdMapping.isValid()) {
				Collection<Object> dupes = recordIdMapping.getDuplicateKeys();
				if (dupes != null && dupes.size() > 0) {
					fireActionErrorForFile(mainCsvFile, new ActionErrorException(
							"CSV.dataImport.mappingkeydata.incorrect.error.duplicate", "BRD_CSV", dupes.size()));
				}
				Collection<Long> missing = recordIdMapping.getRecordIdsWithMissingKeys();
				if (missing != null && missing.size() > 0) {
					fireActionErrorForFile(mainCsvFile, new ActionErrorException(
							"CSV.dataImport.mappingkeydata.incorrect.error.missing", "BRD_CSV", missing.size()));
				}
				fireActionErrorForFile(mainCsvFile, new ActionErrorException(
						"CSV.dataImport.mappingkeydata.incorrect.error", "BRD_CSV"));
			}
			
			// 階層情報
	        File hierarchyCSVFile = HierarchyLoader.checkHierachyFiles(baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.hierarchy_.name() + "*.csv")), binder, log);
	        // Unlike the settings step, this step picks the hierarchy file without checking the
	        // feature flag.
	        if (hierarchyCSVFile != null) {
				CSVReader hcsv = new CSVReader(hierarchyCSVFile, actionForm.getCharset());
				String[] titleLine;
				try {
					// Only the title row is read here, to locate the parent and child key columns.
					titleLine = hcsv.readLine();
				} finally {
					hcsv.close();
				}
				// 共通キー項目の定義名を取得
				String[] parentPrefixes = new String[availableLocales.length];
				String[] childPrefixes = new String[availableLocales.length];
				for(int i=0; i<parentPrefixes.length; i++) {
					parentPrefixes[i] = HierarchyLoader.getParentConmmonKeyPrefix(availableLocales[i]);
					childPrefixes[i] = HierarchyLoader.getChildConmmonKeyPrefix(availableLocales[i]);
				}
				
				// Each array holds, for each chosen common key, the index of the column whose
				// title carries that prefix.
				int[] parentMappingColumnIndex = ComplexCSVImport.getMappingColumnIndex(titleLine, parentPrefixes, smartForm, commonKeyColumns);
				int[] childMappingColumnIndex = ComplexCSVImport.getMappingColumnIndex(titleLine, childPrefixes, smartForm, commonKeyColumns);
				
				ColumnMappingController parentMappingController = ComplexCSVImport.getColumnMapping(binder, account, hierarchyCSVFile, actionForm.getCharset());
				parentMappingController.setSelectedCommonKeys(parentMappingColumnIndex);
				ColumnMappingController childMappingController = ComplexCSVImport.getColumnMapping(binder, account, hierarchyCSVFile, actionForm.getCharset());
				childMappingController.setSelectedCommonKeys(childMappingColumnIndex);
				
				if (recordIdMapping != null) {
					CSVReader csv = new CSVReader(hierarchyCSVFile, actionForm.getCharset());
					try {
						// Skips the title row.
						String[] line = csv.readLine();
						// 複数の親を参照する場合や、親子関係がループする場合はエラー
						List<Map<Long, Long>> list = new ArrayList<Map<Long, Long>>();
						while((line = csv.readLine()) != null) {
							try {
								ArrayList<Object> parentCommonKeyList = new ArrayList<Object>();
								ArrayList<Object> childCommonKeyList = new ArrayList<Object>();
								// Collects the row's parent and child key cells in key order and
								// resolves them through the mapping built from the main file. A
								// row too short for an index, or a NoSuchElementException from the
								// lookup, is reported as a mapping error.
								for (int selectedCommonKey : parentMappingController.getSelectedCommonKeys()) {
									parentCommonKeyList.add(line[selectedCommonKey]);
								}
								for (int selectedCommonKey : childMappingController.getSelectedCommonKeys()) {
									childCommonKeyList.add(line[selectedCommonKey]);
								}
								long pid = recordIdMapping.getMainRecordId(parentCommonKeyList);
								long cid = recordIdMapping.getMainRecordId(childCommonKeyList);
								// The multiple-parent check sees only the pairs from earlier rows.
								// The loop check runs after this pair is added, so it sees the new
								// pair as well; either failure throws for the hierarchy file.
								if (HierarchyLoader.checkMultipleParent(new long[] {pid, cid}, list)) {
									fireActionErrorForFile(hierarchyCSVFile, new ActionErrorException("CSV.dataImport.hierarchy.multipleParent.error", "BRD_CSV"));
								}
								// Each pair is kept as a one-entry map from parent id to child id.
								Map<Long, Long> m = new HashMap<Long, Long>();
								m.put(pid, cid);
								list.add(m);
								if (HierarchyLoader.checkErrorLoop(pid, cid, list) ){
									fireActionErrorForFile(hierarchyCSVFile, new ActionErrorException("CSV.dataImport.hierarchy.loop.error", "BRD_CSV"));
								}    								
								
								auditTargetInfo.add(hierarchyCSVFile.getName() + ":{" + "csvColumnNum:" + parentMappingController.getColumnCount());
								// getFileLineNumber counts the lines of the whole file, title row
								// included.
								auditTargetInfo.add("csvRowNum:" + getFileLineNumber(hierarchyCSVFile));
								auditTargetInfo.add("docNum:" + list.size() + "}");
								
							} catch(NoSuchElementException | ArrayIndexOutOfBoundsException e) {
								fireActionErrorForFile(hierarchyCSVFile, new ActionErrorException("CSV.dataImport.hierarchy.maping.error", "BRD_CSV"));
							}
						}
					} finally {
						csv.close();
					}
				}
			}

			File[] listCsvFiles = baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.list_.name() + "*.csv"));
			String[] listTypePrefixes = new String[availableLocales.length];
			for (int j = 0; j < listTypePrefixes.length; j++) {
				listTypePrefixes[j] = ListTypeCSVDumper.getCommonKeyPrefix(availableLocales[j]);
			}
			// Returns one item per list file, in the same order, which the loop below relies on.
			ListTypeItem[] listItems = ComplexCSVImport.getListItems(binder, listCsvFiles);
			if (recordIdMapping != null) {
				for (int i = 0; i < listCsvFiles.length; i++) {
					CSVReader listcsv = new CSVReader(listCsvFiles[i], actionForm.getCharset());
					String[] titleLine;
					try {
						titleLine = listcsv.readLine();
					} finally {
						listcsv.close();
					}

					// 共通キー項目の項目番号を取得
					int[] listMappingColumnIndex = ComplexCSVImport.getMappingColumnIndex(
							titleLine, listTypePrefixes, smartForm,
							commonKeyColumns);
					
					ListTypeItem listItem = listItems[i];
					int containerItemId = listItem.getId();
					ColumnMappingController listColumnMapping = ComplexCSVImport.getColumnMapping(binder, account, listCsvFiles[i], actionForm.getCharset());
					
					listColumnMapping.setSelectedCommonKeys(listMappingColumnIndex);
					FileInputStream listCsvFileInputStream = null;
                	InputStreamReader listCsvInputStreamReader = null;
					try {
						listCsvFileInputStream = new FileInputStream(listCsvFiles[i]);
						listCsvInputStreamReader = new InputStreamReader(listCsvFileInputStream, actionForm.getCharset());
						
						int[] itemIds = listColumnMapping.getSelectedItems();
						// Created with no database connection here, unlike doComplexImport, and
						// used with test mode below.
						ListTypeCSVBulkLoader listLoader = new ListTypeCSVBulkLoader(binder.getSmartCabinet(), recordIdMapping, listColumnMapping.getSelectedCommonKeys(), containerItemId, null);
						CSVLoader csvLoader = new CSVLoader(listLoader);
						// List-type files are always read as having a title row.
						csvLoader.setSkipFirstLine(true);
						csvLoader.enableFormItemValidation(false); // CSVはバリデーション必須としない
						csvLoader.beginLoadTest(account, itemIds);
						csvLoader.loadRecordsFromReader(listCsvInputStreamReader);
						csvLoader.flush();
						
						// Unlike main and subform files, a list-type error stops the step at once
						// through toActionError.
						if (csvLoader.hasErrors()) {
							log.info("Unexpected errors during CSV bulk load phase :" + listCsvFiles[i]);
							log.info(csvLoader.getErrors());
							throw toActionError(csvLoader);
						}
						
						auditTargetInfo.add(listCsvFiles[i].getName() + ":{" + "csvColumnNum:" + listColumnMapping.getColumnCount());
						auditTargetInfo.add("csvRowNum:" + getFileLineNumber(listCsvFiles[i]));
						auditTargetInfo.add("docNum:" + csvLoader.getImportedRecords().size());
						auditTargetInfo.add("selectedItems:" + Arrays.toString(itemIds) + "}");
					} catch (Exception e) {
						// Any failure, including the one thrown just above, is reported against
						// this file.
						fireActionErrorForFile(listCsvFiles[i], e);
					} finally {
						listCsvFileInputStream.close();
						listCsvInputStreamReader.close();
					}
				}
			}
			
			File[] subFormCsvFiles = baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.subform_.name()+"*.csv"));
	        Binder[] subBinders = ComplexCSVImport.getSubFormBinders(subFormCsvFiles);
	        ignoreInvalidSubFormBinders(binder, request, subBinders, subFormCsvFiles);
	        // find null and remove it;
			subBinders = ArrayUtil.removeAll(subBinders, null);
	        subFormCsvFiles = ArrayUtil.removeAll(subFormCsvFiles, null);
			
			ColumnMappingController[] subBinderControllers = ComplexCSVImport.getColumnMappings(subBinders, account, subFormCsvFiles, actionForm.getCharset());
			String defaultSubFormBlockKey = ComplexCSVImport.getDefaultSubFormKey(binder, subBinders);
	        String[] subFormPrefixes = new String[availableLocales.length];
	        for(int j=0; j<subFormPrefixes.length; j++) {
	        	subFormPrefixes[j] = SubFormCSVDumper.getCommonKeyPrefix(availableLocales[j]);
	        }
	        String[] subFormBlockKeyTitle = new String[availableLocales.length];
	        for(int j=0; j<subFormBlockKeyTitle.length; j++) {
	        	subFormBlockKeyTitle[j] = SubFormCSVDumper.getSubformBlockKeyTitle(availableLocales[j]);
	        }
	        
	        if (subBinders.length > 0) {
	        	// One loader serves all subform files. No database is passed and the last argument
	        	// is true, as in the other confirm step; errors are collected per file.
	        	SubFormCSVLoader subl = new SubFormCSVLoader();
	        	SmartCabinet cabinet = binder.getSmartCabinet();
	        	for (int i=0; i<subBinders.length; i++) {
	        		CSVReader subCsv = new CSVReader(subFormCsvFiles[i], actionForm.getCharset());
					try {
						String[] titleLine = subCsv.readLine();
		    			int[] subFormMappingColumnIndex = ComplexCSVImport.getMappingColumnIndex(
		    					titleLine, subFormPrefixes, smartForm,
								commonKeyColumns);

						subBinderControllers[i].setSelectedCommonKeys(subFormMappingColumnIndex);
						
	        			int[] itemIds  = subBinderControllers[i].getSelectedItems();
	        			// Finds the subform block key column by its localized titles.
	        			subBinderControllers[i].setSubformBlockKeyIdx(cabinet, account, subFormBlockKeyTitle);
	        			int[] commonKeyIndexes = subBinderControllers[i].getSelectedCommonKeys();
	        			CSVLoader cl = subl.loadSubFormRecords(null, recordIdMapping, commonKeyIndexes, subBinderControllers[i].getSubformBlockKeyIdx(), subCsv, subBinders[i], account, itemIds, -1, defaultSubFormBlockKey, true);
	        			if (cl.hasErrors()) {
							errorsInFiles.put(subFormCsvFiles[i].getName(), cl.getErrors());
							mappersForFiles.put(subFormCsvFiles[i].getName(), subBinderControllers[i]);
						}
	        			

						auditTargetInfo.add(subFormCsvFiles[i].getName() + ":{" + "csvColumnNum:" + subBinderControllers[i].getColumnCount());
						auditTargetInfo.add("csvRowNum:" + getFileLineNumber(subFormCsvFiles[i]));
						auditTargetInfo.add("docNum:" + cl.getImportedRecords().size());
						auditTargetInfo.add("selectedItems:" + Arrays.toString(itemIds) + "}");
					} catch (Exception e) {
						fireActionErrorForFile(subFormCsvFiles[i], e);
					} finally {
						subCsv.close();
					}
				}
	        }
	        // Everything this step recognised. Anything else in the directory, e.g. a stray
	        // spreadsheet in the zip, is listed on the page as unknown.
	        File[] knownFiles = (File[])ArrayUtils.addAll(listCsvFiles, ArrayUtils.add(subFormCsvFiles, mainCsvFile));
	        if (hierarchyCSVFile != null) {
	        	knownFiles = (File[])ArrayUtils.add(knownFiles, hierarchyCSVFile);
	        }
	        List<File> unknown = getUnknownUploadFiles(baseDir, knownFiles);
	        if (!unknown.isEmpty()) {
	        	request.setAttribute("unknownFiles", unknown);
	        	request.setAttribute("knownFiles", Arrays.asList(knownFiles));
	        }
			if (errorsInFiles.size() > 0) {
				request.setAttribute("errorsInFiles", errorsInFiles);
				request.setAttribute("mappersForFiles", mappersForFiles);
				request.setAttribute("errorFormat", new BulkLoadErrorMessageFormatter());
			}
					
			if (AuditUtil.isCsvImpDetails("BRD")) {
        		// CSVインポート結果の詳細を残す：インポート項目数等情報をセットする
	        	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, "{" + StringUtils.join(auditTargetInfo, ", ") + "}", "BRD");
	    	}
	    	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");	
        } finally {
        	session.unlock();
        }
        // Stored after the lock is released; doComplexImport reads it back when doDataImport2
        // commits.
        session.setAttribute("csvImportSelecttedKeyIndexs", actionForm.getSelectedCommonKeys());
        return mapping.findForward("bulkDataImportConfirm");
    }
    
	/**
	 * Reads the main file's title row and turns each selected index into a key name. The first
	 * whitespace-separated word, with "[" and "]" removed, is looked up on the form; if it
	 * resolves to a real item, that item's id is used, otherwise the whole title is kept. For
	 * "[101] Amount" the word looked up is "101".
	 */
	private String[] getSelectedCommonColumns(CSVForm actionForm,
			File mainCsvFile, SmartForm smartForm, int[] selectedCommonKeys)
			throws FileNotFoundException, UnsupportedEncodingException,
			IOException {
		CSVReader csv = new CSVReader(mainCsvFile, actionForm.getCharset());
		String[] firstLine;
		try {
			firstLine = csv.readLine();
		} finally {
			csv.close();
		}
		

		// Output is parallel to selectedCommonKeys, e.g. indexes {0,3} give two names in that
		// order.
		String[] commonKeyColumns = new String[selectedCommonKeys.length];
		int count = 0;
		for(int selectedCommonKey : selectedCommonKeys){
			String[] firstWord = StringUtils.split(firstLine[selectedCommonKey]);
			firstWord[0] = StringUtils.remove(firstWord[0], "[");
			firstWord[0] = StringUtils.remove(firstWord[0], "]");
			FormItem item = smartForm.findItem(firstWord[0]);
			if(item != null && !(item instanceof NullItem)){
				commonKeyColumns[count] = String.valueOf(item.getId());
			}else{
				commonKeyColumns[count] = firstLine[selectedCommonKey];
			}
			count++;
		}
		
		return commonKeyColumns;
	}
    
	private void ignoreInvalidSubFormBinders(Binder mainBinder,
			HttpServletRequest request, Binder[] subFormBinders,
			File[] subFormFiles) throws BinderException {
		// Does nothing when there are no subform files. When the main binder's allowed set is
		// available, entries outside it are set to null in both arrays, in place, and their file
		// names are shown to the user; callers must strip the nulls afterwards.
		if (subFormFiles.length > 0) {
			Set<Long> allowed = SubFormCSVImport.getAllowableSubFormBinders(mainBinder);
			if (allowed == null) {
				// 許可された文書集合が取得できない場合は、チェック対象外にする
				return;
			}
			List<String> ignoredFiles = new ArrayList<String>();
			for (int i=0; i<subFormBinders.length; ++i) {
				if (!allowed.contains(subFormBinders[i].getId())) {
					subFormBinders[i] = null;
					ignoredFiles.add(subFormFiles[i].getName());
					subFormFiles[i] = null;
				}
			}
			if (!ignoredFiles.isEmpty()) {
				request.setAttribute("invalidSubFormFiles", ignoredFiles);
			}
		}
	}

    /**
     * Prefers a block's handle and falls back to its numeric id, e.g. a block with no handle and
     * id 7 gives "7".
     */
    private String getHandleOrId(FormBlock block) {
		String r = block.getHandle();
		if (StringUtils.isNotBlank(r)) {
			return r;
		}
		else {
			return String.valueOf(block.getId());
		}
	}
    
    /**
     * CSV更新画面から遷移し、マッピングのチェックを行います。
     * 
     * @param mapping
     * @param actionForm
     * @param request
     * @param response
     * @param binder
     * @param baseDir
     * @return
     * @throws Exception
     */
    private ActionForward confirmComplexUpdate(ActionMapping mapping, CSVForm actionForm, HttpServletRequest request, HttpServletResponse response,
    		Binder binder,
    		File baseDir) throws Exception {
        // Confirm step of the multi-file update, run inside one transaction that finally rolls
        // back. It test-loads the main file and tries the subform updates. It writes each
        // list-type file as a checked copy named .checked_list_<item id> and tries that copy, and
        // it writes the hierarchy file as .checked_hierarchy. doComplexUpdate later reads those
        // checked copies, not the uploads.
        Account account = SessionValidator.getAccount(request);
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkUpdateSettings", "BRD");
		
        List<String> auditTargetInfo = new ArrayList<String>();
		if(actionForm.getImportFileType() == 0){
			//ZIPファイル処理の場合
			auditTargetInfo.add("fileName:" + actionForm.getUploadFile().getFileName());
			auditTargetInfo.add("fileSize:" + actionForm.getUploadFile().getFileSize());
		}else{
			//複数ファイル処理の場合
			MultipartRequestHandler multipart = actionForm.getMultipartRequestHandler();
            Map<String, FormFile> files = multipart.getFileElements();
            for(FormFile f : files.values()){
            	if(!"".equals(f.getFileName())){
            		auditTargetInfo.add("fileName:" + f.getFileName());
            		auditTargetInfo.add("fileSize:" + f.getFileSize());
            	}
            }
		}
        
        try {
	    	// Every check below runs in this transaction, which the finally block rolls back
	    	// whatever the outcome.
	    	db.beginTransaction();
	        // A set, so a document touched by several files is counted once.
	        Set<Long> updatedRecordIds = new HashSet<Long>(2000);

			// 本文ソース
			File mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getId() + ".csv");
			if (!mainCsvFile.exists()) {
				if (StringUtils.isNotBlank(binder.getKey())) {
					mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getKey() + ".csv");
				}
			}
			
			Map<String, List<BulkLoadError>> errorsInFiles = new HashMap<String, List<BulkLoadError>>();
			Map<String, ColumnMappingController> mappersForFiles = new HashMap<String, ColumnMappingController>();
			// The main file is optional for an update; list, subform and hierarchy files may be
			// sent alone.
			if (mainCsvFile.exists()) {
				try {
					ColumnMappingController c = ComplexCSVImport.getColumnMappingForUpdate(binder, account, mainCsvFile, actionForm.getCharset());
					BulkLoader backend = BinderService.singleton.createBinderBulkUpdater(binder, c, db);
					CSVLoader loader = new CSVLoader(backend);
					loader.enableFormItemValidation(false); // CSVはバリデーション必須としない
					if (!actionForm.useFixedWidth()) {
						loader.setPadMissingColumns(c.getSelectedItems().length);
						loader.setTrimExtraColumns(c.getSelectedItems().length);
					}
					loader.beginLoadTest(account, c.getSelectedItems()); // start in the test mode
					// Update files are always read as having a title row.
					loader.setSkipFirstLine(true);
					loader.loadRecordsFromReader(new InputStreamReader(new FileInputStream(mainCsvFile), actionForm.getCharset()));
		        	request.setAttribute("loader", loader);
		    		request.setAttribute("loadErrors", loader.getErrors());
		    		request.setAttribute("errorFormat", new BulkLoadErrorMessageFormatter());

		    		int notChanged = 0;
		    		// The same unchanged-row count as in the single-file confirm, added to the
		    		// audit row total.
		    		if (backend instanceof AbstractSmartCabinetUpdater) {
		    			notChanged =((AbstractSmartCabinetUpdater) backend).getIdenticalRecordsCount();
		    			request.setAttribute("csv_update_not_changed", notChanged);
		    		}
		    		
					if (loader.hasErrors()) {
						errorsInFiles.put(mainCsvFile.getName(), loader.getErrors());
						mappersForFiles.put(mainCsvFile.getName(), c);
					}

					updatedRecordIds.addAll(loader.getImportedRecords());
					
					auditTargetInfo.add(mainCsvFile.getName() + ":{" + "csvColumnNum:" + c.getColumnCount());
					auditTargetInfo.add("csvRowNum:" + (loader.getImportedRecords().size() + loader.getErrors().size() + notChanged));
					auditTargetInfo.add("docNum:" + loader.getImportedRecords().size());
					auditTargetInfo.add("selectedItems:" + Arrays.toString(c.getSelectedItems()) + "}");
					
				} catch (Exception e) {
					fireActionErrorForFile(mainCsvFile, e);
				} 
	        }

			File[] subFormCsvFiles = baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.subform_.name()+"*.csv"));
			Binder[] subBinders = ComplexCSVImport.getSubFormBinders(subFormCsvFiles);
			{
		        String defaultSubFormBlockKey = null;
				ColumnMappingController[] subBinderControllers = ComplexCSVImport.getColumnMappings(subBinders, account, subFormCsvFiles, actionForm.getCharset());

				if (subBinders.length > 0) {
					// The form must have a subform block. With exactly one, its handle or id
					// becomes the default block key passed to the loader; with several, the
					// default stays null.
					List<FormBlock> subFormBlocks = BeanFilter.getterResultEquals(FormBlock.class, "getTypeDescriptor", "SubForm").grep(binder.getSmartCabinet().getForm().getBlockList().getList());
					if (subFormBlocks.size() == 1) {
						defaultSubFormBlockKey = getHandleOrId(subFormBlocks.get(0));
					}
					if (subFormBlocks.isEmpty()) {
						throw new ActionErrorException("CSV.dataImport.error.noSubFormDefined", "BRD_CSV");
					}
					SubFormCSVLoader l = new SubFormCSVLoader();
					for (int i = 0; i < subFormCsvFiles.length; i++) {
						CSVReader subCsv = new CSVReader(subFormCsvFiles[i], actionForm.getCharset());
						try {
							String[] titleLine = subCsv.readLine();
							int[] itemIds = subBinderControllers[i].getSelectedItems();
							SmartCabinet cabinet = binder.getSmartCabinet();
							// Titles and prefixes in English, Japanese and Chinese, used to find
							// the block key column and the main record id column.
							String[] blockKeyTitles = new String[] {
								SubFormCSVDumper.getSubformBlockKeyTitle(Locale.ENGLISH),
								SubFormCSVDumper.getSubformBlockKeyTitle(Locale.JAPANESE),
								SubFormCSVDumper.getSubformBlockKeyTitle(Locale.CHINESE),
							};
							String[] mainRecordIdPrefixes = new String[] {
								SubFormCSVDumper.getMainRecordIdPrefix(Locale.ENGLISH),
								SubFormCSVDumper.getMainRecordIdPrefix(Locale.JAPANESE),
								SubFormCSVDumper.getMainRecordIdPrefix(Locale.CHINESE),
							};
							// Same call order as doComplexUpdate: block key column, then record id
							// column, then the subform record id column.
							subBinderControllers[i].setSubformBlockKeyIdx(cabinet, account, blockKeyTitles);
							subBinderControllers[i].setRecordIdColumnForUpdate(cabinet, account, mainRecordIdPrefixes);
							subBinderControllers[i].setSubformRecordIdIdx();

							// The last argument is true in both confirm steps and false in the
							// committing steps.
							CSVLoader cl = l.updateSubFormRecords(db, binder.getId(), subBinderControllers[i].getSubformBlockKeyIdx(), subBinderControllers[i].getSubformRecordIdIdx(), subCsv, subBinders[i], account, itemIds, -1,
									defaultSubFormBlockKey, true);
							if (cl.hasErrors()) {
								errorsInFiles.put(subFormCsvFiles[i].getName(), cl.getErrors());
								mappersForFiles.put(subFormCsvFiles[i].getName(), subBinderControllers[i]);
							}
							updatedRecordIds.addAll(cl.getImportedRecords());

							auditTargetInfo.add(subFormCsvFiles[i].getName() + ":{" + "csvColumnNum:" + subBinderControllers[i].getColumnCount());
							auditTargetInfo.add("csvRowNum:" + getFileLineNumber(subFormCsvFiles[i]));
							auditTargetInfo.add("docNum:" + cl.getImportedRecords().size());
							auditTargetInfo.add("selectedItems:" + Arrays.toString(itemIds) + "}");
						}
						catch (Exception e) {
							fireActionErrorForFile(subFormCsvFiles[i], e);
						}
						finally {
							subCsv.close();
						}
					}
				}
			}

			File[] listCsvFiles = baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.list_.name()+"*.csv"));
			ListTypeItem[] listItems = ComplexCSVImport.getListItems(binder, listCsvFiles);
			ColumnMappingController[] listControllers = ComplexCSVImport.getColumnMappings(binder, account, listCsvFiles, actionForm.getCharset());
			if (listCsvFiles.length > 0) {
				// Loops over listItems, which getListItems builds in file order, so index i pairs
				// each item with its file and controller.
				for (int i = 0; i < listItems.length; i++) {
					CSVReader csv = new CSVReader(listCsvFiles[i], actionForm.getCharset());
					log.trace("1.Start, check update listTypeItem. FileName:"+listCsvFiles[i].getName()+", Charset:"+actionForm.getCharset());
					String[] titleLine = null;
					try {
						titleLine = csv.readLine();
						log.trace("2.Get titleLine. TitleLine:"+ArrayUtils.toString(titleLine));
						ListTypeItem listItem = listItems[i];
						// The name depends on the list item id, e.g. item 305 gives
						// .checked_list_305, and doComplexUpdate opens the same name. The old copy
						// is deleted first so nothing from an earlier run remains.
						File output = new File(baseDir, ".checked_list_"+listItem.getId());
						output.delete();
						int[] itemIds = listControllers[i].getSelectedItems();
						listControllers[i].setRecordIdColumnForUpdate(binder.getSmartCabinet(), account, null);
						log.trace("3.SetColumnForUpdate, ColumnId:"+ArrayUtils.toString(listControllers[i].getSelectedItems()));
						// Writes the upload's rows, checked against existing list members, into
						// the checked copy. That copy is then read back and tried as an update,
						// with true as the last argument.
						ListTypeCSVUpdate.findExistingMemberIds(db, account, csv, binder, listItem, itemIds, new CSVWriter(new OutputStreamWriter(new FileOutputStream(output), actionForm.getCharset())));
						CSVReader checkedCsv = new CSVReader(output, actionForm.getCharset());
						log.trace("4.Format csv file, make a temporary file. File:"+output.getAbsolutePath()+", Charset:"+actionForm.getCharset());						
						updatedRecordIds.addAll(ListTypeCSVUpdate.updateDataRecords(db, account, checkedCsv, binder, listItem, itemIds, true));
						
						auditTargetInfo.add(listCsvFiles[i].getName() + ":{" + "csvColumnNum:" + listControllers[i].getColumnCount());
						auditTargetInfo.add("csvRowNum:" + getFileLineNumber(output));
						// The document count is the running size of updatedRecordIds, which
						// already holds ids from the main and subform files.
						auditTargetInfo.add("docNum:" + updatedRecordIds.size());
						auditTargetInfo.add("selectedItems:" + Arrays.toString(itemIds) + "}");
						
						// Set only after success, so the catch below still names and copies the
						// uploaded file.
						listCsvFiles[i] = output;
						log.trace("5.End, check update listTypeItem. UpdatedRecordIds:"+ArrayUtils.toString(updatedRecordIds));
					} catch (Exception e) {
						// Debug setting: a failed list file is copied under the data directory
						// into a folder named by the current time, and its charset, item ids and
						// title row are logged.
						if (Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.debug.csvImport.noDocId", false)) {
							// DEBUGのため、失敗したファイルを保存しておく
							String path = Application.getHibikiApplication().getDataDirectory() + "/import-csv-failed-files/" + System.currentTimeMillis();
							log.info("Csv Import Failed. Charst:" + actionForm.getCharset() + " ItemIds:" + ArrayUtils.toString(listControllers[i].getSelectedItems()) + " CsvFilePath:" + path + "/" + listCsvFiles[i].getName() + " CsvTitleLine:" + ArrayUtils.toString(titleLine) + " CsvOriginalLine:" + csv.getOriginalLine());
							FileUtil.copyFileToDir(listCsvFiles[i], path);
						}
						fireActionErrorForFile(listCsvFiles[i], e);
					} finally {
						csv.close();
					}
				}
			}
	        
			// 階層情報
	        if (BinderService.singleton.isHierarchyFeatureOn()) {
				File hierarchyCSVFile =	HierarchyLoader.checkHierachyFiles(baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.hierarchy_.name() + "*.csv")), binder, log);
		        if (hierarchyCSVFile != null) {
					try {
						File output = new File(baseDir, ".checked_hierarchy");
						output.delete();
						// Writes the checked rows to .checked_hierarchy and returns the count
						// shown on the page.
						int count = HierarchyLoader.checkUpdateFile(db, hierarchyCSVFile, actionForm.getCharset(), output, binder);
						request.setAttribute("updatedHierarchyRecords", count);
						
						auditTargetInfo.add(hierarchyCSVFile.getName() + ":{" + "csvColumnNum:" + ComplexCSVImport.getColumnMapping(binder, account, hierarchyCSVFile, actionForm.getCharset()).getColumnCount());
						auditTargetInfo.add("csvRowNum:" + getFileLineNumber(output));
						auditTargetInfo.add("docNum:" + count + "}");
						
						// The upload is deleted. The checked copy replaces it only when it has
						// content, and doComplexUpdate skips the hierarchy when the copy is empty.
						hierarchyCSVFile.delete();
						hierarchyCSVFile = null;
						if (output.length() > 0) {
							hierarchyCSVFile = output;
						}
					} catch (Exception e) {
						fireActionErrorForFile(hierarchyCSVFile, e);
					}
		        }
		    }
			
			request.setAttribute("updatedRecordIds", updatedRecordIds);
			if (errorsInFiles.size() > 0) {
				request.setAttribute("errorsInFiles", errorsInFiles);
				request.setAttribute("mappersForFiles", mappersForFiles);
				request.setAttribute("errorFormat", new BulkLoadErrorMessageFormatter());
			}
        } finally {
        	// Rolls back every change the checks made, on success and failure alike.
        	db.rollback();
        	db.close();
        }
        if (AuditUtil.isCsvImpDetails("BRD")) {
    		// CSVインポート結果の詳細を残す：インポート項目数等情報をセットする
        	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, "{" + StringUtils.join(auditTargetInfo, ", ") + "}", "BRD");
    	}
    	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
        return mapping.findForward("bulkDataUpdateConfirm");
    }
    

	/**
	 * Counts line breaks by reading to the end: "a\nb\nc" gives 2 and "a\nb\nc\n" gives 3, and the
	 * title row is included in the count.
	 */
	private int getFileLineNumber(File f) throws Exception{
		LineNumberReader rf = null;
		int lines = 0;
		try {
			rf = new LineNumberReader(new FileReader(f));
			rf.skip(Long.MAX_VALUE);
			lines = rf.getLineNumber();
		} finally{
			if(rf != null){
				rf.close();
			}
		}
		return lines;

	}

	/**
     * 一括更新を行います
     */
    private ActionForward doComplexUpdate(
    		ActionMapping mapping,
    		CSVForm actionForm,
    		HttpServletRequest request,
    		HttpServletResponse response,
    		Binder binder,
    		File baseDir) throws Exception {
        // Commit step of the multi-file update, called from doDataImport2 under its lock and
        // running flag. In one transaction it applies the hierarchy copy, the main file, each
        // checked list copy and the subform files. It stops at the first error and commits only
        // when everything succeeds.
        Account account = SessionValidator.getAccount(request);
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkUpdate", "BRD");
		
        try {
	    	db.beginTransaction();
	    	// 階層情報
			File hierarchyCSVFile = new File(baseDir, ".checked_hierarchy");
			// length() is also 0 for a missing file, so no hierarchy copy means no hierarchy
			// update.
			if (hierarchyCSVFile.length() > 0) {
				request.setAttribute("updatedHierarchyRecords", HierarchyLoader.updateFromFile(db, hierarchyCSVFile));
			}
	        
			// 本文ソース
			File mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getId() + ".csv");
			if (!mainCsvFile.exists()) {
				if (StringUtils.isNotBlank(binder.getKey())) {
					mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getKey() + ".csv");
				}
			}
			Set<Long> updatedRecordIds = new HashSet<Long>(2000);
			if (mainCsvFile.exists()) {
				// 本文情報の取得
				ColumnMappingController c = ComplexCSVImport.getColumnMappingForUpdate(binder, account, mainCsvFile, actionForm.getCharset());
				BulkLoader backend = BinderService.singleton.createBinderBulkUpdater(binder, c, db);
				
				CSVLoader loader = new CSVLoader(backend);
				// A real load; -1 means no row-count estimate.
				loader.beginLoad(account, c.getSelectedItems(), -1); 
				// rowCountEstimateは使用しない
				loader.enableFormItemValidation(false); // CSVはバリデーション必須としない
				if (!actionForm.useFixedWidth()) {
					loader.setPadMissingColumns(c.getSelectedItems().length);
					loader.setTrimExtraColumns(c.getSelectedItems().length);
				}
	    		loader.setSkipFirstLine(c.isUseTitleRow());
	    		CSVReader mainCsv = new CSVReader(mainCsvFile, actionForm.getCharset());
	    		try {
	    			loader.loadRecordsFromReader(mainCsv);
	    		} finally {
	    			mainCsv.close();
	    		}
	        	// Any main-file error aborts the whole update before the loader flushes, and the
	        	// catch below rolls back.
	        	if (loader.hasErrors()) {
					throw toActionError(loader);
				}
	        	loader.flush();
				// Search indexes are updated with the same database session as the data.
				FullTextSearchExecutor.getInstance().updateDocumentIndexes(db, binder, loader.getImportedRecords());
				updatedRecordIds.addAll(loader.getImportedRecords());
			}
			
			File[] listCsvFiles = baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.list_.name()+"*.csv"));
			ListTypeItem[] listItems = ComplexCSVImport.getListItems(binder, listCsvFiles);
			ColumnMappingController[] listControllers = ComplexCSVImport.getColumnMappings(binder, account, listCsvFiles, actionForm.getCharset());
			// Swaps each list upload for its checked copy from confirmComplexUpdate, matched by
			// list item id; the original uploads are not read again.
			for (int i=0;i<listItems.length;i++) {
				ListTypeItem listItem = listItems[i];
				File output = new File(baseDir, ".checked_list_"+listItem.getId());
				listCsvFiles[i] = output;
			}
			if (listCsvFiles.length > 0) {
				for (int i=0; i<listItems.length; i++) {
					ListTypeItem listItem = listItems[i];
					int[] itemIds = listControllers[i].getSelectedItems();
					listControllers[i].setRecordIdColumnForUpdate(binder.getSmartCabinet(), account, null);
					CSVReader csv = new CSVReader(listCsvFiles[i], actionForm.getCharset());
					// False makes this a real update, unlike in the confirm step.
					Set<Long> updateRecordIds = ListTypeCSVUpdate.updateDataRecords(db, account, csv, binder, listItem, itemIds, false);
					FullTextSearchExecutor.getInstance().updateDocumentIndexes(db, binder, ImmutableList.copyOf(updateRecordIds));
					updatedRecordIds.addAll(updateRecordIds);
				}
			}
			
			// サブフォーム情報
			File[] subFormCsvFiles = baseDir.listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.subform_.name()+"*.csv"));
			Binder[] subBinders = ComplexCSVImport.getSubFormBinders(subFormCsvFiles);
	        String defaultSubFormBlockKey = null;
			ColumnMappingController[] subBinderControllers = ComplexCSVImport.getColumnMappings(subBinders, account, subFormCsvFiles, actionForm.getCharset());
	        
			// Same subform block rule as the confirm step.
			if (subBinders.length > 0) {
				List<FormBlock> subFormBlocks = BeanFilter.getterResultEquals(FormBlock.class, "getTypeDescriptor", "SubForm").grep(binder.getSmartCabinet().getForm().getBlockList().getList());
		        if (subFormBlocks.size() == 1) {
		        	defaultSubFormBlockKey = getHandleOrId(subFormBlocks.get(0));
		        }
		        if (subFormBlocks.isEmpty()) {
					throw new ActionErrorException("CSV.dataImport.error.noSubFormDefined", "BRD_CSV");
				}
		        
		        SubFormCSVLoader l = new SubFormCSVLoader();
	        	for (int i=0; i<subFormCsvFiles.length; i++) {
	        		CSVReader subCsv = new CSVReader(subFormCsvFiles[i], actionForm.getCharset());
					try {
						String[] titleLine = subCsv.readLine();
		    			int[] itemIds  = subBinderControllers[i].getSelectedItems();
		    			SmartCabinet cabinet = binder.getSmartCabinet();
		    			String[] blockKeyTitles = new String[] {
		    				SubFormCSVDumper.getSubformBlockKeyTitle(Locale.ENGLISH),
		    				SubFormCSVDumper.getSubformBlockKeyTitle(Locale.JAPANESE),
		    				SubFormCSVDumper.getSubformBlockKeyTitle(Locale.CHINESE),
		    			};
						String[] mainRecordIdPrefixes = new String[] {
								SubFormCSVDumper.getMainRecordIdPrefix(Locale.ENGLISH),
								SubFormCSVDumper.getMainRecordIdPrefix(Locale.JAPANESE),
								SubFormCSVDumper.getMainRecordIdPrefix(Locale.CHINESE),
							};
						subBinderControllers[i].setSubformBlockKeyIdx(cabinet, account, blockKeyTitles);
						subBinderControllers[i].setRecordIdColumnForUpdate(cabinet, account, mainRecordIdPrefixes);
						subBinderControllers[i].setSubformRecordIdIdx();
						// Last argument false: the rows are written, and the first error aborts.
						CSVLoader cl = l.updateSubFormRecords(db, binder.getId(), subBinderControllers[i].getSubformBlockKeyIdx(), subBinderControllers[i].getSubformRecordIdIdx(), subCsv, subBinders[i], account, itemIds, -1, defaultSubFormBlockKey, false);
	    				if (cl.hasErrors()) {
	    					throw toActionError(cl);
	    				}
	    				updatedRecordIds.addAll(cl.getImportedRecords());
					}
					finally {
						subCsv.close();
					}
				}
	        }
	    	// The single commit point: hierarchy, main, list and subform changes are committed
	    	// together.
	    	db.commit();
	    	
	    	request.setAttribute("updatedRecordIds", updatedRecordIds);
			if (AuditUtil.isCsvImpDetails("BRD")) {
	    		// CSVインポート結果の詳細を残す：インポートERIDのセット 
				String[] ids = AuditUtil.dataRecordSetToTargets(Lists.newArrayList(updatedRecordIds));
	    		// The audit lists every updated document id across all files.
	    		if (ids != null && ids.length>0) {
	    			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids, "BRD");
	    		}
	    	}
	    	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
	        return mapping.findForward("dataUpdateResult");
        }
        catch (Exception e) {
        	// Rolls back, then rethrows the ActionErrorException found in the cause chain, or the
        	// original exception when none is found.
        	db.rollback();
        	ActionErrorException ae = ActionErrorException.extractActionErrorException(e);
        	if (ae == null) {
        		throw e;
        	}
        	else {
        		throw ae;
        	}
        }
        finally {
        	db.close();
        }
	}

    /**
     * 一括インポートを実行します
     */
    public ActionForward doDataImport2(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {
    	// Final step of the multi-file import, run after one of the confirm pages. Under the
    	// session lock it sets the binder's running flag, sends updates to doComplexUpdate, and
    	// otherwise runs doComplexImport in a transaction. The flag is removed and the lock
    	// released in finally.
    	Session session = SessionValidator.getRequestSession();
    	CSVForm actionForm = (CSVForm) form;
    	
    	// 文書集合を取得
        Binder binder = loadBinder(actionForm.getBinderId(), SessionValidator.getRequestAccount(), request);
	    
	    try {
		    session.lock();

	        if (isAnotherProcessRunning(binder.getId())) {
				ActionMessages actionMessages = new ActionMessages();
	        	actionMessages.add("error", new ActionMessage("Binder.CSV.message.anotherProcessIsRunning"));
	            saveMessages(request, actionMessages);
	            return mapping.findForward("doDataImport");
	        }
	        
	        // Set before any file is read; the finally below clears it on every path, including
	        // the update route.
	        session.setAttribute(getAnotherProcessKey(binder.getId()), Boolean.TRUE, false);
	        
	    	// The same import-csv directory that the settings step filled.
	    	String baseDir = session.getTemporaryDirname() + "/import-csv";
	    	
	        if (actionForm.isUpdateOperation()) {
	        	// 更新場合は、新処理に移動
	        	return doComplexUpdate(mapping, actionForm, request, response, binder, new File(baseDir));
	        }
	
	    	// 本文ソース
	    	File mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getId() + ".csv");
			if (!mainCsvFile.exists()) {
				if (StringUtils.isNotBlank(binder.getKey())) {
					mainCsvFile = new File(baseDir, CSV_PREFIX.main_.name() + binder.getKey() + ".csv");
				}
			}

			File[] subformCsvFiles = new File(baseDir).listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.subform_.name()+"*.csv"));
			File[] hierarchyCSVFiles = new File(baseDir).listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.hierarchy_.name()+"*.csv"));
			File[] listCsvFiles = new File(baseDir).listFiles((FilenameFilter)new WildcardFileFilter(CSV_PREFIX.list_.name()+"*.csv"));
			
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
	    	try {
	    		db.beginTransaction();
				// All inserts share db; commit runs only if doComplexImport returns normally.
				doComplexImport(db, actionForm, request, binder, mainCsvFile, subformCsvFiles, listCsvFiles, hierarchyCSVFiles);
				db.commit();
			} finally {
		    	if(db != null){
		    		db.close();
		    	}
			}
	    }
        finally {
        	session.removeAttribute(getAnotherProcessKey(binder.getId()));
            session.unlock();
        }
        return mapping.findForward("doDataImport");
    }


	/**
	 * 
	 * @param b error will be extracted from this BulkLoader
	 * @return ActionErrorException converted from the first error of the loader
	 */
	private ActionErrorException toActionError(BulkLoader b) {
		// Uses only the loader's first error, so callers call this only when hasErrors is true. A
		// wrapped ActionErrorException is returned as it is; otherwise the error message becomes a
		// message key of the CAB bundle.
		BulkLoadError e = b.getErrors().get(0);
		Exception ex = e.getException();
		if (ex == null) {
			return new ActionErrorException(e.getMessage(), "CAB");
		}
		else {
			ActionErrorException t = ActionErrorException.extractActionErrorException(ex);
			if (t != null) {
				return t;
			}
			else {
				return new ActionErrorException(e.getMessage(), "CAB");
			}
		}
	}

	private void doComplexImport(DatabaseSession db, CSVForm actionForm,
			HttpServletRequest request, Binder mainBinder,
			File mainCsvFile, File[] subFormCsvFiles,
			File[] listCsvFiles, File[] hierarchyCSVFiles) throws Exception {
    	// Performs the real multi-file insert in the caller's transaction, in this order: main
    	// file, subform files, the first hierarchy file, list-type files. Each stage throws on its
    	// first error, so the caller reaches its commit only when every stage succeeded.
    	Session session = SessionValidator.getRequestSession();

		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		if(actionForm.isUpdateOperation()){
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkUpdate", "BRD");
		}else{
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkInsert", "BRD");
		}
		
		Account account = SessionValidator.getAccount(request);
		
		Binder binder = mainBinder;
		SmartForm smartForm = binder.getSmartCabinet().getForm();
		// Set by doDataImportInsertConfirm; this step relies on that step having run in the same
		// session.
		int[] selectedCommonKeys = (int[]) session.getAttribute("csvImportSelecttedKeyIndexs");
		// Resolved from the main file's title row, so each other file can locate the same keys in
		// its own titles.
		String[] commonKeyColumns = getSelectedCommonColumns(actionForm, mainCsvFile, smartForm, selectedCommonKeys);
		
	    // リスト型情報
		ListTypeItem[] listItems = ComplexCSVImport.getListItems(binder, listCsvFiles);
		
		// サブフォーム情報
		Binder[] subBinders = ComplexCSVImport.getSubFormBinders(subFormCsvFiles);
		ColumnMappingController[] subBinderControllers = ComplexCSVImport.getColumnMappings(subBinders, account, subFormCsvFiles, actionForm.getCharset());
        String defaultSubFormBlockKey = ComplexCSVImport.getDefaultSubFormKey(binder, subBinders);
		
		// インポート権限があるかチェックする
		ComplexCSVImport.checkBinderImportPermission(binder, account, request);

		// 本文情報の取得
		ColumnMappingController c = ComplexCSVImport
				.getColumnMapping(binder, account, mainCsvFile, actionForm.getCharset());
		// The same indexes the confirm step used, so the captured key values match what that step
		// checked.
		c.setSelectedCommonKeys(selectedCommonKeys);
		// Bound to db, so the main rows join the caller's transaction.
		SmartCabinetLoader cabLoader = BinderService.singleton.createBinderBulkLoader(binder, db);
		// CSVの共通キーの値を保存するCabinetLoaderでwrapする
		PreserveBulkLoadedColumn getCommonKey = new PreserveBulkLoadedColumn(cabLoader, c.getSelectedCommonKeys(), true);

		CSVLoader loader = new CSVLoader( getCommonKey );
		FileInputStream csvFileInputStream = null;
		InputStreamReader csvInputStreamReader = null;
		File csvFile = mainCsvFile;
		try {
			csvFileInputStream = new FileInputStream(csvFile);
			csvInputStreamReader = new InputStreamReader(csvFileInputStream, actionForm
					.getCharset());
			loader.enableFormItemValidation(false);
			if (!actionForm.useFixedWidth()) {
				loader.setPadMissingColumns(c.getSelectedItems().length);
				loader.setTrimExtraColumns(c.getSelectedItems().length);
			}
			// The form's row-count estimate is passed on to the loader.
			loader.beginLoad(account, c.getSelectedItems(), actionForm.getRowCountEstimate());
			loader.setSkipFirstLine(c.isUseTitleRow());
			loader.loadRecordsFromReader(csvInputStreamReader);
			
			// Any error aborts before flush, and the first error is reported.
			if(loader.hasErrors()) {
				log.info("Unexpected errors during CSV bulk load phase");
				log.info(loader.getErrors());
				throw toActionError(loader);
			}
			loader.flush();
			// Indexes the new main documents.
			FullTextSearchExecutor.getInstance().insertDocumentIndexes(db, binder, loader.getImportedRecords());
			
			// build id mapping for multiple form types
			MainRecordIdMapping recordIdMapping = new MainRecordIdMapping(mainBinder.getId(), loader.getImportedRecords(), getCommonKey.getList());
			// An invalid mapping stops the whole import with one generic message, without the
			// duplicate and missing-key breakdown that the confirm step gives.
			if (!recordIdMapping.isValid()) {
				// IDマッピング情報が正しくないため取り込むことができません。
				throw new ActionErrorException(
						"CSV.dataImport.mappingkeydata.incorrect.error", "BRD_CSV");
			}
			
			
			// サブフォーム情報
			if(subBinders.length > 0) {
		        String[] subFormPrefixes = new String[availableLocales.length];
		        for(int j=0; j<subFormPrefixes.length; j++) {
		        	subFormPrefixes[j] = SubFormCSVDumper.getCommonKeyPrefix(availableLocales[j]);
		        }
				String[] subFormBlockKeyTitle = new String[availableLocales.length];
				for(int j=0; j<subFormBlockKeyTitle.length; j++) {
					subFormBlockKeyTitle[j] = SubFormCSVDumper.getSubformBlockKeyTitle(availableLocales[j]);
				}
				SubFormCSVLoader subl = new SubFormCSVLoader();
				// Index i pairs each subform binder with its file and controller.
				for (int i=0; i<subBinders.length; i++) {
					CSVReader subCsv = new CSVReader(subFormCsvFiles[i], actionForm.getCharset());
					try {
						String[] titleLine = subCsv.readLine();
		    			int[] mappingColumnIndex = ComplexCSVImport.getMappingColumnIndex(
								titleLine, subFormPrefixes, smartForm,
								commonKeyColumns);
		    			int[] itemIds  = subBinderControllers[i].getSelectedItems();
		    			SmartCabinet cabinet = binder.getSmartCabinet();
		    			subBinderControllers[i].setSelectedCommonKeys(mappingColumnIndex);
		    			subBinderControllers[i].setSubformBlockKeyIdx(cabinet, account, subFormBlockKeyTitle);
		    			int[] commonKeyIndexes = subBinderControllers[i].getSelectedCommonKeys();
						// Last argument false, as in every committing step.
						CSVLoader cl = subl.loadSubFormRecords(db, recordIdMapping, commonKeyIndexes,
								subBinderControllers[i].getSubformBlockKeyIdx(), subCsv,
								subBinders[i], account, itemIds, -1,
								defaultSubFormBlockKey, false);
	    				if (cl.hasErrors()) {
	    					log.info("Unexpected errors during CSV bulk load phase :" + subFormCsvFiles[i]);
	    					log.info(cl.getErrors());
	    					throw toActionError(cl);
	    				}
	    				// Indexed under the subform binder, not the main binder.
	    				FullTextSearchExecutor.getInstance().insertDocumentIndexes(db, subBinders[i], cl.getImportedRecords());
					} finally {
						subCsv.close();
					}
				}
			}
			
			// 階層情報の登録
			if(hierarchyCSVFiles.length > 0) {
				String[] parentPrefixes = new String[availableLocales.length];
				String[] childPrefixes = new String[availableLocales.length];
				for(int i=0; i<parentPrefixes.length; i++) {
					parentPrefixes[i] = HierarchyLoader.getParentConmmonKeyPrefix(availableLocales[i]);
					childPrefixes[i] = HierarchyLoader.getChildConmmonKeyPrefix(availableLocales[i]);
				}

				// Only the first hierarchy file is read; any others are ignored.
				CSVReader hcsv = new CSVReader(hierarchyCSVFiles[0], actionForm.getCharset());
				String[] titleLine;
				try {
					titleLine = hcsv.readLine();
				} finally {
					hcsv.close();
				}

				int[] parentMappingColumnIndex = ComplexCSVImport.getMappingColumnIndex(titleLine, parentPrefixes, smartForm,
						commonKeyColumns);
				int[] childMappingColumnIndex = ComplexCSVImport.getMappingColumnIndex(titleLine, childPrefixes, smartForm,
						commonKeyColumns);

				ColumnMappingController parentMappingController = ComplexCSVImport.getColumnMapping(binder, account, hierarchyCSVFiles[0], actionForm.getCharset());
				parentMappingController.setSelectedCommonKeys(parentMappingColumnIndex);
				ColumnMappingController childMappingController = ComplexCSVImport.getColumnMapping(binder, account, hierarchyCSVFiles[0], actionForm.getCharset());
				childMappingController.setSelectedCommonKeys(childMappingColumnIndex);

				CSVReader hierarchyCSV = new CSVReader(hierarchyCSVFiles[0], actionForm.getCharset());
				try {
					// Skips the title row.
					String[] line = hierarchyCSV.readLine();
					while ((line = hierarchyCSV.readLine()) != null) {
						long binderId = recordIdMapping.getMainBinderId();
						try {
							ArrayList<Object> parentCommonKeyList = new ArrayList<Object>();
							ArrayList<Object> childCommonKeyList = new ArrayList<Object>();
							for (int selectedCommonKey : parentMappingController.getSelectedCommonKeys()) {
								parentCommonKeyList.add(line[selectedCommonKey]);
							}
							for (int selectedCommonKey : childMappingController.getSelectedCommonKeys()) {
								childCommonKeyList.add(line[selectedCommonKey]);
							}
							long pid = recordIdMapping.getMainRecordId(parentCommonKeyList);
							long cid = recordIdMapping.getMainRecordId(childCommonKeyList);

							// Parent and child are both documents of the main binder.
							BinderService.singleton.saveParentDoc(db, binderId, pid, binderId, cid);
						} catch (NoSuchElementException e) {
							// A NoSuchElementException is reported as a mapping error; any other
							// failure, including a row too short for an index, becomes the generic
							// bulk-load error.
							throw new ActionErrorException("CSV.dataImport.hierarchy.maping.error", "BRD_CSV");
						} catch (Exception ex) {
							log.info("Unexpected errors during import hierarchy file :" + ex);
							throw new ActionErrorException("BulkLoadError.exception", "CAB");
						}
					}
				} finally {
					hierarchyCSV.close();
				}
			}
						
			// listItems comes from getListItems in file order, so index i pairs each item with its
			// file.
			for (int i=0; i<listCsvFiles.length; i++) {
				ListTypeItem listItem = listItems[i];
				int containerItemId = listItem.getId();
				ColumnMappingController listColumnMapping = ComplexCSVImport.getColumnMapping(binder, account, listCsvFiles[i], actionForm.getCharset());
				// リスト型の共通キー項目の定義名を取得
				String[] prefixes = new String[availableLocales.length];
				for( int j=0; j<prefixes.length; j++) {
					prefixes[j] = ListTypeCSVDumper.getCommonKeyPrefix(availableLocales[j]);
				}
				CSVReader listcsv = new CSVReader(listCsvFiles[i], actionForm.getCharset());
				String[] titleLine;
				try {
					titleLine = listcsv.readLine();
				} finally {
					listcsv.close();
				}

				int[] listMappingColumnIndex = ComplexCSVImport.getMappingColumnIndex(
						titleLine, prefixes,
						smartForm, commonKeyColumns);
				listColumnMapping.setSelectedCommonKeys(listMappingColumnIndex);
				
				FileInputStream listCsvFileInputStream = null;
            	InputStreamReader listCsvInputStreamReader = null;
				try {
					listCsvFileInputStream = new FileInputStream(listCsvFiles[i]);
					listCsvInputStreamReader = new InputStreamReader(listCsvFileInputStream, actionForm
							.getCharset());
					int[] itemIds = listColumnMapping.getSelectedItems();
					// Uses db's connection so the list rows join the caller's transaction.
					ListTypeCSVBulkLoader listLoader = new ListTypeCSVBulkLoader(binder.getSmartCabinet(), recordIdMapping, listColumnMapping.getSelectedCommonKeys(), containerItemId, db.getConnection());
					CSVLoader csvLoader = new CSVLoader(listLoader);
					// List-type files are always read as having a title row.
					csvLoader.setSkipFirstLine(true);
					csvLoader.enableFormItemValidation(false);
					csvLoader.beginLoad(account, itemIds, actionForm.getRowCountEstimate());
					csvLoader.loadRecordsFromReader(listCsvInputStreamReader);
					csvLoader.flush();
					
					if (csvLoader.hasErrors()) {
						log.info("Unexpected errors during CSV bulk load phase :" + listCsvFiles[i]);
    					log.info(csvLoader.getErrors());
						throw toActionError(csvLoader);
					}
					
					FullTextSearchExecutor.getInstance().insertDocumentIndexes(db, binder, loader.getImportedRecords());
					
				} finally {
					listCsvFileInputStream.close();
					listCsvInputStreamReader.close();
				}
			}

			// The audit lists only the main documents' ids.
			if (AuditUtil.isCsvImpDetails("BRD")) {
        		// CSVインポート結果の詳細を残す：インポートID等情報をセットする
				List<Long> importedRecords = loader.getImportedRecords();
				String[] ids = AuditUtil.dataRecordSetToTargets((importedRecords));
	    		if (ids != null && ids.length>0) {
	    			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids, "BRD");
	    		}
		    }
	    	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		} catch (Exception e) {
			// Rethrows the ActionErrorException from the cause chain, or the original exception.
			ActionErrorException ae = ActionErrorException.extractActionErrorException(e);
			if (ae == null) {
        		throw e;
        	}
        	else {
        		throw ae;
        	}
		}
		finally {
			csvInputStreamReader.close();
			csvFileInputStream.close();
		}
    	// Set only after a successful run, for the result page.
    	request.setAttribute("loader", loader);
		request.setAttribute("loadErrors", loader.getErrors());
    	
    }


    /**
     * インポートを行います
     */
    public ActionForward doDataImport(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {
    	// Commit step of the single-file import. It reloads the okay file written by
    	// dataImportConfirm, using the mapping from the session, and commits. It then adds the new
    	// documents to the search index, with the binder's running flag set throughout.
    	CSVForm actionForm = (CSVForm) form;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		if(actionForm.isUpdateOperation()){
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkUpdate", "BRD");
		}else{
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkInsert", "BRD");
		}
        
        Account account = SessionValidator.getAccount(request);
        Session session = SessionValidator.getRequestSession();

        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
        // 一括操作の権限が無い場合はエラーとする
        if (!checker.isBulkOperationEnabled()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        
        // ロック状態のチェック（ロックされていたらdataImportConfirmに戻す。何もせず終了）
		if (!BinderService.singleton.checkBinderLock(request, binder, account)) {
			// A false lock check sends the user back through dataImportConfirm, which reruns the
			// dry run.
			return dataImportConfirm(mapping, form, request, response);
		}
		// Another import of this binder is running, so the confirm page is shown with a message
		// instead.
		if (isAnotherProcessRunning(binder.getId())) {
			ActionMessages actionMessages = new ActionMessages();
        	actionMessages.add("error", new ActionMessage("Binder.CSV.message.anotherProcessIsRunning"));
            saveMessages(request, actionMessages);
			return mapping.findForward("dataImportConfirm");
		}

		FileInputStream csvFileInputStream = null;
		InputStreamReader csvInputStreamReader = null;
		// Reads the okay file that dataImportConfirm wrote, not the original upload.
		File csvFile = session.getTemporaryFile("csv_load_okay_" + binder.getId() + ".csv");
		CSVLoader loader = null;
		try {
			// Set inside the try so the finally always clears it.
			session.setAttribute(getAnotherProcessKey(binder.getId()), Boolean.TRUE, false);
			ColumnMappingController c = ColumnMappingController.getFromSession(session, binder, account);
			loader = new CSVLoader(getLoaderBackend(binder, c));
			csvFileInputStream = new FileInputStream(csvFile);
			// UTF-8, to match the writer that produced the okay file.
			csvInputStreamReader = new InputStreamReader(csvFileInputStream, utf8);
			loader.enableFormItemValidation(false);
			if (!actionForm.useFixedWidth()) {
				loader.setPadMissingColumns(c.getSelectedItems().length);
				loader.setTrimExtraColumns(c.getSelectedItems().length);
			}
			loader.beginLoad(account, c.getSelectedItems(), actionForm.getRowCountEstimate());
			loader.setSkipFirstLine(c.isUseTitleRow());
			loader.loadRecordsFromReader(csvInputStreamReader);
			if(loader.hasErrors()) {
				log.info("Unexpected errors during CSV bulk load phase");
				log.info(loader.getErrors());
				// Unlike the multi-file steps, any load error here gives one generic message; the
				// individual errors are only logged.
				throw new ActionErrorException("BulkLoadError.exception", "CAB");
			}
			loader.commit();
			// Indexing uses a separate database session, closed right after, and runs on the
			// committed ids.
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				FullTextSearchExecutor.getInstance().insertDocumentIndexes(db, binder, loader.getImportedRecords());
			} finally {
				db.close();
			}
			if (AuditUtil.isCsvImpDetails("BRD")) {
	    		// CSVインポート結果の詳細を残す：インポートID等情報をセットする
				List<Long> importedRecords = loader.getImportedRecords();
				String[] ids = AuditUtil.dataRecordSetToTargets((importedRecords));
	    		if (ids != null && ids.length>0) {
	    			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids, "BRD");
	    		}
		    }
	    	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		}
		catch (Exception e) {
    		// CAB section can throw an exception that has BRD exception as a cause, this exception should be propagated
    		Throwable t = e.getCause();
    		// Same unwrapping as in the confirm step.
    		if (t != null) {
    			throw (Exception) t;
    		}
    		else {
    			throw e;
    		}
    	}
		finally {
			if (csvInputStreamReader != null) {
				csvInputStreamReader.close();
			}
			if (csvFileInputStream != null) {
				csvFileInputStream.close();
			}
			if (loader != null) {
				loader.close();
			}
			session.removeAttribute(getAnotherProcessKey(binder.getId()));
		}
    	// Reached only after success; the result page reads the loader and its errors.
    	request.setAttribute("loader", loader);
    	request.setAttribute("loadErrors", loader.getErrors());
    	
    	return mapping.findForward("doDataImport");
    }

    /**
     * エクスポート画面を表示します
     */
    public ActionForward dataExport(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {
        // Shows the export dialog, or the background-export dialog when exports run as jobs. It
        // first checks the form, the permissions, the optional view and that documents exist.
        CSVForm actionForm = (CSVForm) form;
        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        SmartCabinet cabinet = binder.getSmartCabinet();
        // フォームが設定されていない場合は、エクスポート確認ダイアログを表示させずにエラーメッセージを出して終了させる
        if(cabinet.getForm() == null){
        	request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
        	return mapping.findForward("error-page-export");
        }
        // CSV出力の権限が無い場合はエラーとする
        BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
        // Parsed as (no bulk and no list export) or no visible documents. Bulk off with list
        // export on and visible documents is allowed; bulk on with no visible documents is
        // refused.
        if (! checker.isBulkOperationEnabled() && ! CSVService.getInstance().isCSVExportEnableFromDocumentList(binder, request) || !checker.canHaveVisibleDocuments()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        checkExtAuthority(account, binder);

        // 既に設定されたビューを読み込んで設定する
        int viewId = actionForm.getViewId();
        // ビューが削除文書を対象とするか
        boolean withDeletedDocument = false;
        TableView view = null;
		// A view id of 0 or less means no view. A deleted-documents view makes the count below
		// include deleted documents.
		if (viewId > 0) {
			view = cabinet.getManager().getTableViewFactory().load(cabinet, viewId);
			if (view == null) {
				log.info("View's definition can not loaded. Maybe View definition was deleted.");
				throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
			}
			withDeletedDocument = view.isDeletedGroup();
		}
        
		// With zero documents in scope, the error page is shown instead of the dialog.
		if (cabinet.getDatabase().getNumberOfRecords(withDeletedDocument) == 0) {
			request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("CSV.dataExport.noDocument", "BRD"));
			return mapping.findForward("error-page-export");
		}
		
		// A transaction id names a selection of record ids saved in the session as
		// csvExport_<transaction id>.
		if(StringUtils.isNotBlank(actionForm.getTransactionId())) {
			request.setAttribute("exportRecordIds", SessionValidator.getSession(request).getAttribute("csvExport_" + actionForm.getTransactionId())); 
		}
		// false means dialog mode, so the attachment flag is computed and nothing is dumped.
		getBlockInfo(request, binder, view, account, false, actionForm.getFrom());
		
		boolean isBackground = CSVExportService.isBackground();
		if(isBackground) {
			request.setAttribute("msgMaxLength", 150);
			request.setAttribute("requestDate", new Date());
			return mapping.findForward("dataExportBackground");
		}

        return mapping.findForward("dataExport");
    }
    
    /**
     * Gathers what an export may contain: the CSV-exportable list-type and subform blocks the
     * account may export, subform counts and binders, hierarchy info, and the download and
     * password flags. It is called with doCSVDump false for the dialog and true just before a zip
     * dump. Everything goes through setAttribute, so csvExportInfo receives it when set.
     */
    private void getBlockInfo(HttpServletRequest request, Binder binder,
    		TableView tableView,
    		Account account,
    		boolean doCSVDump, String from) throws Exception {

		SmartCabinet cabinet = binder.getSmartCabinet();

		SmartForm smartForm = cabinet != null ? cabinet.getForm(): null;
		boolean enableIndividualDownload = MetaBlockUtil.isEnableIndividualDownload(smartForm.findMetaBlock());
		setAttribute("enableIndividualDownload", enableIndividualDownload, request);
		setAttribute("enableZipPassword", MetaBlockUtil.isEnableZipPassword(smartForm.findMetaBlock()), request);
		
		List<FormBlock> blockList = smartForm.getBlockList().getList();

		List<FormBlock> subFormList = new ArrayList<FormBlock>();
		List<FormBlock> listTypeList = new ArrayList<FormBlock>();

		// CSV出力可能なブロックのみを対象とする
		for (FormBlock block : blockList) {
			// A block must be shown for the CSV view and be exportable by the account.
			if(!block.isDisplayableFor(FormBlock.DisplayView.CSV)) {
				continue;
			}
			if(!block.canCsvExportIt(account, cabinet)) {
				continue;
			}
			if ("ListTypeLayoutBlock".equals(block
					.getTypeDescriptor())) {
				listTypeList.add(block);
			} else if ("SubForm".equals(block.getTypeDescriptor())) {
				subFormList.add(block);
			}
		}

		// The attachment option is worked out only for the dialog.
		if (!doCSVDump){
		    // 添付ファイルの出力フラグの設定
		    request.setAttribute("enableFileAttachment", CSVExporter.enableFileAttachment(cabinet, tableView, account));
		}

		setAttribute("listTypeList", listTypeList, request);
		setAttribute("subFormList", subFormList, request);

		// The extra-file rules apply to view exports with export info, to selected-record exports
		// without it, and to background exports started from the document list.
		boolean isBackgroundFromDocumentList = CSVExportService.isBackground() && "documentList".equals(from);
		if ((csvExportInfo != null && csvExportInfo.getIsView())
			|| (csvExportInfo == null && getAttribute("exportRecordIds", request) != null)
			|| isBackgroundFromDocumentList) {
			// 補助ファイルを出力できるか判定
			boolean enableCSVExtraFiles = MetaBlockUtil.isEnableCSVExtraFiles(smartForm.findMetaBlock()) 
					// 削除文書ビューの場合は補助ファイルを出力しない
					&& (tableView == null || !tableView.isDeletedGroup());
			// CSVダウンロード処理のバックグランド実行の場合はメタブロックの「複数ファイル保存」設定有無をリクエストに格納
			if(CSVExportService.isBackground()) {
				setAttribute("isEnableCSVExtraFiles", enableCSVExtraFiles, request);
			}
			// In those cases, list-type and subform CSVs are dropped and an empty hierarchy info
			// is stored unless three things hold: extra files are enabled for the form, the view
			// is not a deleted-documents view, and the files have a destination (individual
			// download, a zip dump or a background job). E.g. with extra files on, individual
			// download off, in dialog mode and in the foreground, both lists are cleared and the
			// method returns.
			if(!enableCSVExtraFiles ||
					!(enableIndividualDownload || doCSVDump || CSVExportService.isBackground())) {
				// 補助ファイルをディレクトリ階層の対応するディレクトリに収めない仕様または個別ダウンロード不可の場合
				// リスト型、サブフォームのCSV出力は不可(ZIPに出力しないため)
				listTypeList.clear();
				subFormList.clear();
				setAttribute("hinfo", new HierarchyInfo(), request);
				return;
			}
		}

		if(!subFormList.isEmpty()) {
			Map<Long, Integer> subFormCounts = null;
			// Counts cover all main documents, or only the selected ones when ids were given.
			if(getAttribute("exportRecordIds", request) == null) {
				subFormCounts = SubFormGenLinkDAO.getSubFormCountsForMainBinder(binder);
			} else {
				@SuppressWarnings("unchecked")
				List<Long> mainRecordIds = (List<Long>)getAttribute("exportRecordIds", request);
				subFormCounts = SubFormGenLinkDAO.getSubFormCountsForMainBinder(binder, mainRecordIds);
			}
			if(subFormCounts.isEmpty()) {
				subFormList.clear();
			} else {
				Map<Long, Binder> subFormBinders = new HashMap<Long, Binder>();
				Iterator<Long> binderIt = subFormCounts.keySet().iterator();
				// Binders that cannot be loaded are also removed from the count map, so both maps
				// end up with the same keys.
				while(binderIt.hasNext()) {
					Long binderId = binderIt.next();
					Binder subBinder = ServerService.getBinder(binderId);
					if(subBinder != null) {
						subFormBinders.put(binderId, subBinder);
					}else{
						binderIt.remove();
					}
				}
				setAttribute("subFormCounts", subFormCounts, request);
				setAttribute("subFormBinders", subFormBinders, request);
			}
		}

		// Hierarchy info is stored too, through the same attribute routing.
		setHierarchyInfoToRequest(request, smartForm);
    }
    
    
    /**
     * エクスポートのダウンロードを行います
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward doDataExport(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response)
    throws Exception {

    	// Serves the export itself. After the view and permission checks it either queues a
    	// background job or streams to the response. Type "all" writes a zip of every CSV, with
    	// attachments when asked, and other types write one CSV. It returns null because the
    	// response is written directly.
    	CSVForm actionForm = getCSVForm(form, request);
    	Account account = SessionValidator.getAccount(request);

		String type = request.getParameter("type");
		// Profiling node taken from the request; it is finished in finally.
		DAProf prof = ((DAProf)request.getAttribute("StrutsDAProf")).child("doDataExport type=" + type, false).start();
        try {

			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "bulkExport", "BRD");
    		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
    		if (actionForm.getViewId() > 0) {
        		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.view, String.valueOf(actionForm.getViewId()), "BRD");	
        	}
    		
        	Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        	SmartCabinet cabinet = binder.getSmartCabinet();
			String blockId = request.getParameter("blockId");
			List<Long> exportRecordIds = null;
	        // 既に設定されたビューを読み込んで設定する
	        Session session = SessionValidator.getSession(request);
	        if(StringUtils.isNotBlank(actionForm.getTransactionId())) {
	        	// Null when there is no transaction id.
	        	exportRecordIds = (List<Long>)session.getAttribute("csvExport_" + actionForm.getTransactionId());
	        }
	        TableViewImpl view = null;
			if (actionForm.getViewId() > 0) {
				TableViewFactory tvf = cabinet.getManager()
						.getTableViewFactory();
				view = (TableViewImpl) tvf.load(cabinet, actionForm.getViewId());
				ViewDisplayTool vdt = new ViewDisplayTool(binder, view);
				
				// Viewの定義が読み込めない場合
				if (view == null) {
					log.info("View's definition can not loaded. Maybe View definition was deleted.");
					throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
				}
				// ビューのCSV出力の権限チェック
				if (!vdt.isDisplayCSVExportButton()) {
					log.info("Have no permission to access CSVDownload,so can not download data.");
					throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
				}
				// ビューの読取権限チェック
				if (!binder.getAuthorityChecker(account).isBasicInfoEditable() &&
					!view.isVisible(account, cabinet.getGroupExpressionParser()) ) {
					log.info("Have no permission to access View, so can not download data.");
					throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
				}
			}

    		// Re-checks a selection against what the account can see while keeping the user's
    		// order: requested [30, 10, 20], with 20 no longer visible, gives [30, 10]. Every
    		// filtered id comes from the requested list, so Ordering.explicit knows each one.
    		// Deleted-document views keep the selection as given.
    		if (exportRecordIds != null && !exportRecordIds.isEmpty() && (view == null || !view.isDeletedGroup())) {
    			DataRecordFinderCriteria criteria = cabinet.getDatabase().newCriteria();
    			criteria.setRecordIds(new HashSet<Long>(exportRecordIds));
				List<Long> filteredRecordIds = DataRecordSetDumper.getRecordIds(cabinet, criteria, account);
				// IDリストの順序はユーザが指定した並び順に準拠
				// ユーザが指定した並び順に含まれていないID(他のユーザで削除されたなど)はここでは無視。
				exportRecordIds = Ordering.explicit(exportRecordIds).sortedCopy(filteredRecordIds);
    		}
    		// Extension checkers run on every export path, after the view checks.
    		checkExtAuthority(account, binder);
			
    		boolean isBackground = CSVExportService.isBackground();
    		if(isBackground) {
    			CSVService csvService = CSVService.getInstance();
    			try {
					// When DocSearchUtils reports its search mode, a selection is passed as a
					// query finder saved under csvExportDocumentQueryFinder_<transaction id>, and
					// a missing finder raises invalidSession. Without that mode, the id list,
					// possibly null, is passed instead.
					if (DocSearchUtils.isEnableTigerSearch()) {					
						if (StringUtils.isNotBlank(actionForm.getTransactionId())) {
							DocumentQueryFinder finder = (DocumentQueryFinder) session.getAttribute(
									"csvExportDocumentQueryFinder_" + actionForm.getTransactionId());
							if(finder == null){
								throw new ActionErrorException("CSVAction.error.invalidSession", "BRD_CSV");
							}
							csvService.insert(actionForm, account, request, finder, binder);
						} else {
							csvService.insert(actionForm, account, request, binder);
						}
					} else {
						csvService.insert(actionForm, account, request, exportRecordIds, binder);                                
					}
				} catch (Exception e) {
					// A queueing error shows the exception's message when it is an
					// ActionErrorException and a generic message otherwise.
					log.error(e.getMessage(), e);
					if (e instanceof ActionErrorException) {
						request.setAttribute("errorMessage", e.getMessage());
					} else {
						request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("error.message.exception", "HBK"));
					}
					return mapping.findForward("error-page-export");
				}
				request.setAttribute("jobTitle", request.getParameter("title"));
				request.setAttribute("jobDescription", request.getParameter("description"));
				request.setAttribute("jobType", JobManager.JobType.CSV_EXPORT.intValue());
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
        		return mapping.findForward("dataExportAcceptance");
    		}
    		
    		// The zip is named by binder id plus "_allfile.zip", e.g. 42_allfile.zip; the headers
    		// are flushed before the dump starts.
    		if ("all".equals(type)) {
    			String fileName = binder.getId() + "_allfile.zip";
    			FileDownloadAction.setupFileDownloadResponseHeader(request,
    					response, fileName);
    			response.setContentType("application/octet-stream");
    			request.setAttribute("password", actionForm.getPassword());
    			response.flushBuffer();
    			
    			// Stored before getBlockInfo, which reads it back to choose the selected-record
    			// rules and the subform counts.
    			setAttribute("exportRecordIds", exportRecordIds, request);
        		getBlockInfo(request, binder, view, account, true, actionForm.getFrom());
        		
    			// ZIPを出力
    			CSVExporter.csvDumpAll(response.getOutputStream(), actionForm.getPassword(), binder, view, exportRecordIds, csvExportInfo, (List<FormBlock>)request.getAttribute("listTypeList"),
    					(Map<Long, Binder>)request.getAttribute("subFormBinders"),
    					(HierarchyInfo)request.getAttribute("hinfo"),
    					account, actionForm.getCharset(), actionForm.isIncludeFileAttachment());
    		} else {
    			// Exporting without a selection, i.e. the whole binder, needs bulk permission and
    			// visible documents.
    			if (exportRecordIds == null){
    				// 全件CSV出力権限の確認
    				BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
					if (!bac.isBulkOperationEnabled() || ! bac.canHaveVisibleDocuments()) {
						throw new ActionErrorException("Error.message.accessDenied", "BRD");
					}
    			}
    			String fileName = CSVExporter.genCsvFileName(type, blockId, binder);
    			FileDownloadAction.setupFileDownloadResponseHeader(request,
    					response, fileName);
				response.setContentType("text/csv");
    			
    			try {
					// The writer is closed when the dump ends, which also closes the response
					// stream.
					try (Writer o = new OutputStreamWriter(response.getOutputStream(), actionForm.getCharset())) {
						CSVExporter.csvDump(type, blockId, binder, account, o, exportRecordIds, view, csvExportInfo, null);
					}
				} catch (Exception e) {
					log.warn("unexpected error while already writing CSV file "+fileName, e);
					// A client that disconnects mid-download is only logged; other errors are
					// rethrown, even though part of the file may already have been sent.
					if (!LoggingExceptionHandler.CLIENT_ABORT_EXCEPTION.equals(e.getClass().getName())) { // クライアント切断の場合は例外を投げない
						throw e;
					}
				}
    		}
    		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
    		return null;
        } finally {
			prof.finish();
		}
    }


	/**
	 * A form stored in the request under "CSVForm" takes precedence over the one passed in.
	 */
	private CSVForm getCSVForm(ActionForm _actionForm, HttpServletRequest request) {
		CSVForm actionForm = (CSVForm)request.getAttribute("CSVForm");
		return actionForm!=null ? actionForm : (CSVForm)_actionForm;
	}



	/**
	 * Analyses one CSV title row and one sample row against a binder's form for the key-selection
	 * page. It finds which columns map to form items, which of those are common-key candidates,
	 * and which unmapped columns may still serve as keys.
	 */
	public static class ColumnMappingForSettingController implements Serializable {
		
		private static final long serialVersionUID = -4278411475222424160L;

		// 1行目または2行目
		private String[] csvTitles;
		/**
		 * The second row, or the same row as the titles when the file has none.
		 */
		private String[] sampleData;

		/**
		 * Localized prefixes stripped from a title's first word before matching; null for the main
		 * file.
		 */
		private String[] prefixes;
		
		/**
		 * Titles offered as key candidates before the exclusion list is consulted.
		 */
		private String[] includeColumnNames;
		/**
		 * Titles never offered as key candidates unless they are also in includeColumnNames.
		 */
		private String[] excludeColumnNames;
		
		/**
		 * Rebuilt by initializeMaps and not serialized.
		 */
		private transient Map<Integer, FormItem> itemMap;
		private transient ArrayList<FormItem> itemList;
		
		/**
		 * Holds item ids as strings for mapped columns and raw titles for unmapped ones; stays
		 * null when there is no title row.
		 */
		private List<String> keyableColumns;
		/**
		 * Column indexes already matched to a form item; the second pass skips them.
		 */
		private final List<Integer> foundItemColumnNumbers = new ArrayList<Integer>();
		
		/**
		 * Keyed by column index, so one column gives at most one candidate.
		 */
		private final Map<Integer, CommonKeyCandidate> commonKeyCandidates = new HashMap<Integer,CommonKeyCandidate>();

		public Map<Integer, CommonKeyCandidate> getCommonKeyCandidates() {
			return commonKeyCandidates;
		}
		
		public List<String> getKeyableItemIds() {
			return keyableColumns;
		}

		ColumnMappingForSettingController(String[] titles, String[] csv, String[] prefixes, String[] includeColumnNames, String[] excludeColumnNames, SmartCabinet cabinet, Account viewer)
				throws Exception {
			// With sample data but no titles, csvTitles becomes an array of nulls of the same
			// width, which the matching skips. sampleData is set to csv whenever csv is not null.
			csvTitles = titles;
			if (csv != null) {
				if (titles == null) {
					csvTitles = new String[csv.length];
				}
				sampleData = (csv == null) ? csvTitles : csv;
			}
			if (prefixes!=null) {
				this.prefixes = prefixes;
			}
			if (includeColumnNames != null) {
				this.includeColumnNames = includeColumnNames;
			}
			if (excludeColumnNames != null){
				this.excludeColumnNames = excludeColumnNames;
			}
			initializeMaps(cabinet, viewer);
		}
		
		  /**
		   * マップを初期化します。CSV連携で使用可能なアイテムを抽出し、
		   * タイトル行から共通キー候補を設定します。
		   *
		   */
		  private void initializeMaps(SmartCabinet cabinet, Account viewer) {
		    // A binder without a form cannot be mapped.
		    SmartForm form = cabinet.getForm();
		    if (form == null) {
		      throw new ActionErrorException("Document.message.noForm", "BRD");
		    }
		    // itemIdのセットの生成
		    itemMap = form.getItemMap();
		    // Items are checked in ascending id order, and each item takes the first column that
		    // names it.
		    List<Integer> itemIdList = new ArrayList<Integer>(itemMap.keySet());
		    Collections.sort(itemIdList);
		    itemList = new ArrayList<FormItem>();
		    // 「タイトル」項目を使用するかどうかを判定する
		    FormItem item = BinderService.singleton.getTitleItem(form);
		    // The document title item is mapped only when it is the form's chosen title item.
		    boolean useCustomTitle = item != null && item.getId() == Binder.DOCUMENT_TITLE_ITEM_ID;
		    for(Integer id : itemIdList) {
		    	FormItem f = itemMap.get(id);
	    		// CSV連携不可の項目、タイトル以外の内部項目、使用しないタイトル項目は除外する
				if (!f.isCSVExportable() ||
					(id < Binder.RESERVED_ITEM_ID_MAX && id != Binder.DOCUMENT_TITLE_ITEM_ID)
					||
					(id == Binder.DOCUMENT_TITLE_ITEM_ID && !useCustomTitle)) {
					// Skips items not exportable to CSV, reserved ids below RESERVED_ITEM_ID_MAX
					// other than the document title, and the document title item when it is not in
					// use.
					continue;
				}
		    	itemList.add(f);
		    }

		    // Without a title row there is nothing to match, and keyableColumns stays null.
		    if (csvTitles == null) {
		    	// タイトル行はない場合は、何もチェックせず終了
		    	return;
		    }
		    
		    // columnとitemの対応関係を推定してカラムマッピングを自動設定
		    keyableColumns = new ArrayList<String>();
		    for (FormItem f : itemList) {
		    	int id = f.getId();
		    	String title = null;
		    	if (id == Binder.DOCUMENT_TITLE_ITEM_ID) {
		    		title = f.getLocalizedTitle();
		    	}
		    	else {
		    		title = f.getTitle();
		    	}
		    	if (title == null) {
		    		title = f.getTypeDescriptor();
		    	}
		    	for (int i = 0; i < csvTitles.length; ++i) {
		    		if (csvTitles[i] == null) {
		    			continue;
		    		} else {
						// Only the first whitespace-separated word of a title is matched, e.g.
						// "[101] Amount" gives "[101]".
						String[] firstWord = StringUtils.split(csvTitles[i]);
						if (firstWord == null || firstWord.length == 0) {
							continue;
						}
						
						// The first prefix that starts the word is removed, together with all
						// brackets; a word that starts with no prefix is compared with its
						// brackets. Without prefixes, brackets are simply removed, so "[101]"
						// becomes "101".
						if (prefixes != null && prefixes.length > 0) {
							for(String prefix: prefixes) {
								if (!StringUtils.isEmpty(prefix) && firstWord[0].startsWith(prefix)) {
									firstWord[0] = StringUtils.removeStart(firstWord[0], prefix);
									firstWord[0] = StringUtils.remove(firstWord[0], "[");
									firstWord[0] = StringUtils.remove(firstWord[0], "]");
									break;
								}
							}
						}else {
							firstWord[0] = StringUtils.remove(firstWord[0], "[");
							firstWord[0] = StringUtils.remove(firstWord[0], "]");
						}
		    			// A column matches an item by id string or by handle: item 101 with handle
		    			// "amount" matches "[101] Amount" or "amount".
		    			if (String.valueOf(f.getId()).equals(firstWord[0]) || (f.getHandle() != null && f.getHandle().equals(firstWord[0]))) {
		    				foundItemColumnNumbers.add(i);
		    				// Only keyable items become candidates, with the item id as the key; a
		    				// sample row shorter than the title row fails here.
		    				if (BinderAttributeUtil.keyableFormItem(f)) {
		    					if (sampleData.length <= i) {
		    						throw new ActionErrorException("CSVAction.error.lackOfDataInFile", "BRD_CSV");
    							} else {
	    							commonKeyCandidates.put(i, new CommonKeyCandidate(i, id + "", 
	    									csvTitles[i], sampleData != null ? sampleData[i] : ""));
	    							keyableColumns.add(id + "");
    							}
		    				}
		    				// Stops at the first matching column, so a second column naming the
		    				// same item is treated as unmapped in the pass below.
		    				break;
		    			}
		    		}
		    	}
		    }
		    // 項目と対応付かないカラムに対応するカラムID設定
		    for (int i = 0; i < csvTitles.length; ++i) {
		    	// Second pass over the columns no item claimed. A title in includeColumnNames
		    	// becomes a candidate, a title in excludeColumnNames is skipped, and any other
		    	// non-empty title also becomes a candidate. So a title in both lists is still a
		    	// candidate, and the include list matters only for titles that are also excluded.
		    	if (csvTitles[i] == null || StringUtils.isEmpty(csvTitles[i])) {
		    		continue;
		    	}
		    	if (foundItemColumnNumbers.contains(i)) {
		    		continue;
		    	}
		    	if(this.includeColumnNames != null && this.includeColumnNames.length > 0) {
					boolean match = false;
					for(String includeColumnName: includeColumnNames) {
						if(StringUtils.isEmpty(includeColumnName)) {
							continue;
						}
						if(StringUtils.equals(csvTitles[i], includeColumnName)) {
		    				keyableColumns.add(csvTitles[i]);
	    					if (sampleData.length <= i) {
	    						throw new ActionErrorException("CSVAction.error.lackOfDataInFile", "BRD_CSV");
							} else {
								// The title serves as both the id and the title of the candidate.
								commonKeyCandidates.put(i, new CommonKeyCandidate(i, 
										csvTitles[i], csvTitles[i], sampleData != null ? sampleData[i] : ""));
								match = true;
							}
							break;
						}
					}
					if(match){
						continue;
					}
		    	}
		    	if(excludeColumnNames != null && excludeColumnNames.length > 0) {
					boolean match = false;
					for(String excludeColumnName: excludeColumnNames) {
						if(StringUtils.isEmpty(excludeColumnName)) {
							continue;
						}
						if(StringUtils.equals(csvTitles[i], excludeColumnName)) {
							match = true;
							break;
						}
					}
					if(match){
						continue;
					}
				}
		    	keyableColumns.add(csvTitles[i]);
				if (sampleData.length <= i) {
					throw new ActionErrorException("CSVAction.error.lackOfDataInFile", "BRD_CSV");
				} else {
					commonKeyCandidates.put(i, new CommonKeyCandidate(i, csvTitles[i],
							csvTitles[i], sampleData != null ? sampleData[i] : ""));
				}
		    	
		    }
		  }
		
	}
	
	/**
	 * Value shown for each key candidate: the column index, the id used to match it (an item id or
	 * a title), the column title and the sample cell.
	 */
	public static class CommonKeyCandidate {
		private final int index;
		private final String itemId;
		private final String title; // same as itemId, when no context is given
		private final String sampleData;

		public CommonKeyCandidate(int index, String itemId, String title, String sampleData) {
			this.index = index;
			this.itemId = itemId;
			this.title = title;
			this.sampleData = sampleData;
		}

		public int getIndex() {
			return index;
		}

		public String getItemId() {
			return itemId;
		}

		public String getTitle() {
			return title;
		}

		public String getSampleData() {
			return sampleData;
		}
	}

    /**
     * Serves the error rows that dataImportConfirm wrote for this binder, named error_data.csv,
     * through the download forward.
     */
    public ActionForward errorDataDownload(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) {
        CSVForm actionForm = (CSVForm) form;
        Account account = SessionValidator.getAccount(request);
        Session session = SessionValidator.getRequestSession();
    	Binder binder = loadBinder(actionForm.getBinderId(), account, request);
    	TargetFile f = new TargetFile();
    	f.setOriginalFilename("error_data.csv");
    	f.setRepositoryFileId(session.getTemporaryFile("csv_load_errors_" + binder.getId() + ".csv").getAbsolutePath());
    	request.setAttribute("targetFile", f);
    	request.setAttribute("isOctetStream", Boolean.TRUE);
    	return mapping.findForward("download");
    }

    public ActionForward errorLogDownload(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) throws Exception {
        CSVForm actionForm = (CSVForm) form;
        Account account = SessionValidator.getAccount(request);
        Session session = SessionValidator.getRequestSession();
    	Binder binder = loadBinder(actionForm.getBinderId(), account, request);
    	// The mapper is read from csv_upload_<binder id>_mapper, and the error list is the one
    	// saved by dataImportConfirm; either is null if nothing was stored.
    	request.setAttribute("mapper", session.getAttribute("csv_upload_" + binder.getId() + "_mapper"));
    	request.setAttribute("loadErrors", session.getAttribute("csv_load_errors_" + binder.getId()));
    	request.setAttribute("errorFormat", new BulkLoadErrorMessageFormatter());
    	return mapping.findForward("dataImportErrorLog");
    }

    /**
     * CSVひな形ダウンロードを行います
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception 
     */
    public ActionForward csvTemplateDownload(
    		ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) throws Exception {
    	// Sends empty CSV templates and needs bulk permission. When importBinderType is 0 it sends
    	// a zip of main, list-type, subform and hierarchy templates; otherwise it sends a single
    	// main-form CSV, with the common title column when that applies.
    	CSVForm actionForm = (CSVForm) form;
        
        Account account = SessionValidator.getAccount(request);
        DAProf prof = ((DAProf)request.getAttribute("StrutsDAProf")).child("csvTemplateDownload", false).start();
        try {
	        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
			// 一括操作権限の確認
			BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
			if (!bac.isBulkOperationEnabled()) {
				throw new ActionErrorException("Error.message.accessDenied", "BRD");
			}
	
	        // Charset.forName throws for an unknown name; name() gives the canonical name used for
	        // the zip dump.
	        Charset charset = Charset.forName(actionForm.getTemplateCharset());
	        if (actionForm.getImportBinderType() == 0) {
	            String fileName = "binder_" + binder.getId() + "_template.zip";
	            FileDownloadAction.setupFileDownloadResponseHeader(request, response, fileName);
	            response.setContentType("application/octet-stream");
	            // ファイル一式をzipにして出力する
	            // 本文CSV、リスト型CSV、サブフォームCSV、階層情報CSV
	            List<File> files = csvDumpAllTemplate(prof, binder, account, charset.name());
	            try(ZipCreator zipper = new ZipCreator(response.getOutputStream(), charset.name(), null)) {
	                for (File file : files) {
	                    zipper.addFile(file);
	                }
	            }
	        } else {
	            response.setContentType("text/csv");
	            // The file is named after the binder id, e.g. binder_42_template.csv.
	            response.addHeader("Content-Disposition", "attachment; filename=\"" + "binder_" + binder.getId() + "_template.csv\"");
	            Writer o = new OutputStreamWriter(response.getOutputStream(), charset);
	            CSVWriter csv = new CSVWriter(o);
	            DataRecordSetDumper.csvSchemaDump(binder.getSmartCabinet(), account, csv, getCommonColumns(binder));
	            // Flushing pushes the buffered template to the response; the writer itself is not
	            // closed here.
	            o.flush();
	        }
        } finally {
        	prof.finish();
        }
        return null;
    }

    /**
     * 共通系データの出力カラムリストを返す。共通のタイトル項目を使用しない場合はnullを返す
     * 
     * @param binder
     * @return 共通系データの出力カラムリスト
     * @throws BinderException 
     * @throws SmartCabinetException 
     */
    private List<TableViewColumn> getCommonColumns(Binder binder) throws BinderException, SmartCabinetException{
        // Returns the common "title" column only when the form uses the shared document title
        // item. The list is empty if the factory has no such column; null means no common columns
        // at all.
        FormItem titleItem = BinderService.singleton.getTitleItem(binder);
        if(titleItem != null && titleItem.getId() == Binder.DOCUMENT_TITLE_ITEM_ID){
            List<TableViewColumn> columns = new ArrayList<TableViewColumn>();
            TableViewFactory tableViewFactory = binder.getSmartCabinet().getManager().getTableViewFactory();
            // 共通のタイトル項目を取得して、リストに含める.
            TableViewColumn titleColumn = tableViewFactory.getCommonColumnsMap().get("title");
            if(titleColumn != null){
                columns.add(titleColumn);
            }
            return columns;
        }
        return null;
    }
    
    /**
     * Builds template files in a fixed order: main form, then all list-type blocks, then all
     * subform blocks, then the hierarchy when enabled. Two block passes keep list-type templates
     * ahead of subforms in the zip, and a null from any dump is skipped.
     */
    private List<File> csvDumpAllTemplate(DAProf prof, Binder binder, Account account, String charset) throws Exception {
        List<File> files = new ArrayList<File>();
        
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        
        File mainFormTemplate = CSVExporter.dumpMainFormTemplate(binder, account, charset, csvExportInfo);
        if (mainFormTemplate != null) {
            files.add(mainFormTemplate);
        }
        
        for (FormBlock block : smartForm.getBlockList().getList()) {
			if (!block.isDisplayableFor(FormBlock.DisplayView.CSV))
				continue;
            if (!block.canCsvExportIt(account, cabinet))
                continue;
            if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
	            File listTypeTemplate = CSVExporter.dumpListTypeTemplate(binder, block, account, charset, csvExportInfo);
	            if (listTypeTemplate != null) {
	                files.add(listTypeTemplate);
	            }
            }
        }
        
        for(FormBlock block : smartForm.getBlockList().getList()) {
			if (!block.isDisplayableFor(FormBlock.DisplayView.CSV))
				continue;
            if (!block.canCsvExportIt(account, cabinet))
                continue;
            if ("SubForm".equals(block.getTypeDescriptor())) {
	            File subFormTemplate = CSVExporter.dumpSubFormTemplate(binder, block, account, charset, csvExportInfo);
	            if (subFormTemplate != null) {
	                files.add(subFormTemplate);
	            }
            }
        }
        
        if (BinderService.singleton.isHierarchyFeatureOn()) {
			// 階層情報ブロックを検索
			HierarchyInfoBlockFactory.HierarchyInfoBlock hblock = (HierarchyInfoBlockFactory.HierarchyInfoBlock) smartForm.findBlock(String.valueOf(8000));
			// 存在しない場合は初期化
			HierarchyInfo hInfo = hblock != null ? hblock.getHierarchyInfo() : new HierarchyInfo();
			// A hierarchy template is made only when the form's hierarchy info is enabled; a form
			// without the block gets a default info.
			if (hInfo.isEnable()) {
				File parentChildTemplate = CSVExporter.dumpParentChildTemplate(binder, hblock, account, charset, csvExportInfo);
	            if (parentChildTemplate != null) {
	                files.add(parentChildTemplate);
	            }
			}
		}

        return files;
    }
    
    public void setCSVExportInfo(CSVExportInfo csvExportInfo) {
    	this.csvExportInfo = csvExportInfo;
    }
    
    /**
     * Writes to csvExportInfo when it is set and to the request otherwise; with both null, the
     * value is dropped.
     */
    private void setAttribute(String key, Object value, HttpServletRequest request) {
    	if(csvExportInfo != null) {
    		csvExportInfo.setAttribute(key, value);
    	} else if(request != null) {
    		request.setAttribute(key, value);
        }
    }

    /**
     * Reads from the same place setAttribute writes to.
     */
    private Object getAttribute(String key, HttpServletRequest request) {
    	if(csvExportInfo != null) {
    		return csvExportInfo.getAttribute(key);
    	} else if(request != null) {
    		return request.getAttribute(key);
        }
    	return null;
    }
    
    /**
	 * 連携対象の文書に含まれる添付ファイルの合計サイズが総ファイルサイズ上限を超えていないかをチェックし、
	 * 結果をJSON形式で返す。
	 * 
	 * @param mapping
	 * @param _form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
    public ActionForward checkFileSizeJSON(
    		ActionMapping mapping,
    		ActionForm _form,
    		HttpServletRequest request,
    		HttpServletResponse response) throws Exception {
    	// Answers, as JSON, whether the attachments in an export stay within the form's total-size
    	// limit. It sums file and image item sizes over the documents in scope and adds list-type
    	// attachments when those would be exported. It reports status OK or NG with a localized
    	// message.
    	Account account = SessionValidator.getAccount(request);
    	CSVForm actionForm = getCSVForm(_form, request);
        long binderId = actionForm.getBinderId();
        int viewId = actionForm.getViewId();
        HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());

        // バインダー情報
        Binder binder = loadBinder(binderId, account, request);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabaseImpl database = (SmartDatabaseImpl) cabinet.getDatabase();

        // 保存ビューのチェック
        TableViewImpl view = null;
        // A deleted-documents view switches the size query to deleted documents.
        DelFlag delFlag = DelFlag.ACTIVE;
        if (viewId > 0) {
            TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
            view = (TableViewImpl) tvf.load(cabinet, viewId);
            // Viewの定義が読み込めない場合
            if (view == null) {
                log.info("View's definition can not loaded. Maybe View definition was deleted.");
                // View problems are answered as JSON errors; a missing form or an extension denial
                // below still throws.
                return sendErrorJson(response, text, "EditView.message.noView", "BRD_EditView");
            }
            if (view.getGroup() == TableView.ViewGroup.DELETED_DOC_VIEW) {
                delFlag = DelFlag.DELETED;
            }
            // ビューのCSV出力の権限チェック
            ViewDisplayTool vdt = new ViewDisplayTool(binder, view);
            if (!vdt.isDisplayCSVExportButton()) {
                log.info("Have no permission to access CSVDownload, so can not download data.");
                return sendErrorJson(response, text, "error.message.noPermissionToAccess", "HBK");
            }
            // ビューの読取権限チェック
            if (!binder.getAuthorityChecker(account).isBasicInfoEditable() && !view.isVisible(account, cabinet.getGroupExpressionParser())) {
                log.info("Have no permission to access View, so can not download data.");
                return sendErrorJson(response, text, "error.message.noPermissionToAccess", "HBK");
            }
        }
        
        SmartForm smartForm = cabinet != null ? cabinet.getForm(): null;
        // フォームが未設定の場合
        if(smartForm == null){
            throw new ActionErrorException("Document.message.noForm", "BRD");
        }
        checkExtAuthority(account, binder);
        
        List<Long> exportRecordIds = null;
        if(StringUtils.isNotBlank(actionForm.getTransactionId())) {
            Session session = SessionValidator.getSession(request);
            exportRecordIds = (List<Long>)session.getAttribute("csvExport_" + actionForm.getTransactionId());
        }
        // Same selection filter as in doDataExport, keeping the user's order.
        if (exportRecordIds != null && !exportRecordIds.isEmpty() && (view == null || !view.isDeletedGroup())) {
            DataRecordFinderCriteria criteria = cabinet.getDatabase().newCriteria();
            criteria.setRecordIds(new HashSet<Long>(exportRecordIds));
            List<Long> filteredRecordIds = DataRecordSetDumper.getRecordIds(cabinet, criteria, account);
            // IDリストの順序はユーザが指定した並び順に準拠
            // ユーザが指定した並び順に含まれていないID(他のユーザで削除されたなど)はここでは無視。
            exportRecordIds = Ordering.explicit(exportRecordIds).sortedCopy(filteredRecordIds);
        }
        if (exportRecordIds == null) {
            // Without a selection, every document the account can find in the binder is counted.
            exportRecordIds = DocumentSearch.getAllRecordIdList(binder, account);
        }
        
        // ファイル型アイテムのリスト
        List<FormItem> attachmentItems = getFileItems(binder, view, account);
        long totalSize = getTotalFileSize(database, attachmentItems, exportRecordIds, account, delFlag);
        
        // リスト型項目の添付ファイルは、メタブロックの「複数ファイル保存」設定に依存して出力される
        boolean enableCSVExtraFiles = MetaBlockUtil.isEnableCSVExtraFiles(smartForm.findMetaBlock());
        // ビュー未指定または「複数ファイル保存」が有効な場合、リスト型ブロックのファイル型アイテムもチェックする
        if (viewId == 0 || enableCSVExtraFiles) {
	        // Counted when no view is chosen or extra files are on; the blocks must be
	        // CSV-displayable, exportable and visible to the account.
	        List<FormBlock> listTypeList = Lists.newArrayList();
	        for(FormBlock block : cabinet.getForm().getBlockList().getList()){
				if(!block.isDisplayableFor(FormBlock.DisplayView.CSV)) {
					continue;
				}
	    		if(!block.canCsvExportIt(account, cabinet)) {
	    			continue;
	    		}
				if(!block.canDisplayIt(account, cabinet)){
				    continue;
				}
				if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
					listTypeList.add(block);
				}
	        }
	        for (FormBlock block : listTypeList) {
	        	totalSize += getTotalFileSizeForListType(binder, cabinet, block, account, exportRecordIds);
	        }
        }

        String sizeLimit = MetaBlockUtil.getMaxCSVTotalFileSize(cabinet.getForm().findMetaBlock());
        if (StringUtils.isEmpty(sizeLimit)) {
            // Default limit used when the form sets none.
            sizeLimit = "1G";
        }

        // 合計サイズ上限の入力文字列に含まれる単位をチェックし、出力サイズのフォーマットに利用する
        long maxTotalFileSize = StringUtil.parseHumanReadableCapacity(sizeLimit, 'K'); // デフォルトKB
        JSONObject result = new JSONObject();
        // Both numbers are formatted in the limit's last character when it is one of E P T G M K
        // B, ignoring case, and in K otherwise: "500M" formats in M, "2048" formats in K.
        char sizeLimitUnit = sizeLimit.charAt(sizeLimit.length() - 1);
        if ("EPTGMKB".indexOf(Character.toUpperCase(sizeLimitUnit)) < 0) {
            // 単位が未設定の場合、KBとして扱う
            sizeLimitUnit = 'K';
        }
        String totalFileSizeStr = StringUtil.formatHumanReadableCapacity(totalSize, sizeLimitUnit);
        String maxTotalFileSizeStr = StringUtil.formatHumanReadableCapacity(maxTotalFileSize, sizeLimitUnit); 
        // The limit itself is allowed, so equal sizes give OK.
        if (totalSize <= maxTotalFileSize) {
            result.put("status", "OK");
            result.put("message", text.get("CSVAction.message.totalAttachmentFileSize", "BRD", totalFileSizeStr));
        } else {
            result.put("status", "NG");
            result.put("message", text.get("CSVAction.error.maxTotalFileSizeExceeded", "BRD", new Object[] { totalFileSizeStr, maxTotalFileSizeStr }));
        }
        response.setContentType("application/json");
        // Written as UTF-8 and flushed; the method returns null because the response is complete.
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        o.write(result.toString());
        o.flush();
        return null;
    }

    /**
     * リスト型ブロックのファイル型項目の総サイズを算出して返す
     * @param binder
     * @param cabinet
     * @param block
     * @param loadAccount
     * @param recordIds
     * @return ファイル型項目の総サイズ
     */
	private static long getTotalFileSizeForListType(final Binder binder,
			final SmartCabinet cabinet, final FormBlock block,
			final Account loadAccount, final List<Long> recordIds) throws Exception {
        // Sums the attachment sizes of one list-type block over the given documents. Empty ids, a
        // block without a container item, or a block with no file or image items give 0.
        if (CollectionUtils.isEmpty(recordIds)) {
        	return 0;
        }
        // ブロックに属する リスト型フォーム項目を取得
        FormItem listItem = ((ContainerItem) block).getContainerItem();
        if (listItem == null) {
        	return 0;
        }
		// Keeps only the block's file and image items, whose sizes are read from each list row.
		ImmutableList<FormItem> items = FluentIterable.from(block.getFormItems()).filter(attachmentItemPredicate).toList();
		if (items.isEmpty()) {
			return 0;
		}
		long totalSize = 0;
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            DocumentManager man = SmartdbAPI.getServerSmartdbAPI().getDocumentManager();
            SmartDatabaseImpl database = (SmartDatabaseImpl) cabinet.getDatabase();
            // 文書ID集合を適度なサイズでパーティションする
            List<List<Long>> partition = Lists.partition(recordIds, 1000);
            // Loads list data 1000 documents at a time, e.g. 2500 ids make batches of 1000, 1000
            // and 500.
            for (List<Long> ids : partition) {
	            Map<Long, ListTypeData> listTypeDataMap = ListTypeDAO.singleton.load(db, database, ids, listItem);
	            for (ListTypeData listItemData : listTypeDataMap.values()) {
	                List<APIItemDataMap> rows = ListTypeDataManager.getListTypeDataRows(man, binder.getId(), block.getId(), listItemData);
	                // Documents whose list has no rows add nothing.
	                if (rows == null || rows.isEmpty()) {
	                	continue;
	                }
					for (APIItemDataMap row : rows) {
						for (FormItem item : items) {
							// Rows are read as ServerAPIListTypeDataRow to get item data by id.
							FormItemData itemData = ((ServerAPIListTypeDataRow) row).getItemData(item.getId());
							totalSize += getAttachmentFileSize(itemData);
						}

	                }
	            }
            }
        }
        return totalSize;
    }

	/**
	 * Same JSON shape as the success answer, with status NG and the localized message for the key.
	 */
	private ActionForward sendErrorJson(HttpServletResponse response, HibikiMessageTool text, String key, String bundle) throws UnsupportedEncodingException, IOException {
		response.setContentType("application/json");
		JSONObject result = new JSONObject();
		result.put("status", "NG");
		result.put("message", text.get(key, bundle));
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        o.write(result.toString());
        o.flush();
        return null;
	}

	/**
	 * Returns the file and image items whose attachments an export would include. With a view it
	 * uses the visible custom-data columns; without one, the form's outer items. Either way, only
	 * items from CSV-displayable, exportable, visible, non-subform blocks survive, and with a view
	 * and extra files on, list-type block attachments are added.
	 */
	private static List<FormItem> getFileItems(Binder binder, TableView view, Account account) throws BinderException, SmartCabinetException {
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm form = cabinet.getForm();
		List<FormItem> attachmentItems = Lists.newArrayList();
		if (view != null) {
			// 選択されたビューからCSV連携できない見えないフォーム項目を除外する
            List<TableViewColumn> columns = view.getColumnList();
            Predicate<TableViewColumn> visibility = BinderService.singleton.getVisibleTableViewColumnsPredicate(binder, account, true, true, null);
            if (visibility != null) {
                // Drops columns the account may not see before they are read.
                Iterables.removeIf(columns, Predicates.not(visibility));
            }
			for (TableViewColumn column : columns) {
				if (column.getType() == TableViewColumn.CUSTOM_DATA) {
					if (column.getFormItem() != null) {
						FormItem item = form.findItem(column.getFormItem().getId());
						if (attachmentItemPredicate.apply(item)) {
							attachmentItems.add(item);
						}
					}
				}
			}
		} else {
			// FluentIterable.toList gives an immutable list; the add below requires a view, so it
			// never runs on this list.
			attachmentItems = FluentIterable.from(CABHelper.getOuterItemList(form)).filter(attachmentItemPredicate).toList();
		}
		
		// CSV出力可能なブロックに属するファイル型項目のみを対象とする
		List<Integer> canCSVOutputAttachmentItemIds = new ArrayList<>();
		boolean enableCSVExtraFiles = MetaBlockUtil.isEnableCSVExtraFiles(form.findMetaBlock());
        for (FormBlock block : cabinet.getForm().getBlockList().getList()) {
            if (!block.isDisplayableFor(FormBlock.DisplayView.CSV))
                continue;
            if (!block.canCsvExportIt(account, cabinet))
                continue;
            if (!block.canDisplayIt(account, cabinet))
                continue;
            // サブフォーム内のファイル型項目は常に CSV出力しない
            if ("SubForm".equals(block.getTypeDescriptor()))
                continue;
            for (FormItem item : block.getFormItems()) {
                if (!(item instanceof FileFolderItem) && !(item instanceof ImageItem)) {
                    continue;
                }
                // Records every file or image item of an allowed block, whatever attachmentItems
                // holds.
                canCSVOutputAttachmentItemIds.add(item.getId());
                // ビュー指定時、「複数ファイル保存」が有効ならリスト型ブロックのファイル型項目も対象とする
                if (enableCSVExtraFiles && view != null && "ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
                	attachmentItems.add(item);
                }
            }
        }
        // Filters by id, in attachmentItems order; items outside allowed blocks, e.g. inside a
        // subform, are dropped.
        List<FormItem> result = Lists.newArrayList();
        for (FormItem item : attachmentItems) {
        	if (canCSVOutputAttachmentItemIds.contains(item.getId())) {
        		result.add(item);
        	}
        }
		return result;
	}

	/**
	 * 文書のファイル型項目の総サイズを算出して返す。
	 * @param database
	 * @param items
	 * @param recordIds
	 * @param account
	 * @param delFlag
	 * @return 総ファイルサイズ
	 */
	private static long getTotalFileSize(final SmartDatabaseImpl database,
			final List<FormItem> items,
			final List<Long> recordIds, final Account account,
			final DelFlag delFlag) {
		// Null or empty ids give 0 without querying.
		if (recordIds == null || recordIds.isEmpty()) {
			return 0;
		}
		long totalSize = 0;
		// 10000件ずつに分割
		List<List<Long>> partitions = Lists.partition(recordIds, 10000);
		// Loads 10000 documents at a time, with only the attachment items, e.g. 25000 ids make
		// three batches.
		for (List<Long> recordIdList : partitions) {
			List<DataRecord> data = database.loadDataRecords(recordIdList, items, account, delFlag);
	        for (DataRecord rec : data) {
				for (FormItem item : items) {
					FormItemData itemData = rec.getData(item);
					// A document with no data for an item adds nothing.
					if (itemData == null) {
						continue;
					}
					totalSize += getAttachmentFileSize(itemData);
				}
			}
		}
		return totalSize;
	}

	/**
	 * 添付ファイルの総サイズを算出して返す
	 * @param itemData ファイル型項目のFormItemData
	 * @return ファイルの総サイズ
	 */
	private static long getAttachmentFileSize(FormItemData itemData) {
		// Sums every file entry of a file folder, e.g. sizes 100, 200 and 300 give 600. An image
		// adds its single size, and any other data gives 0.
		long totalSize = 0;
    	if (itemData instanceof FileFolderData) {
    		FileFolderData fileFolderData = (FileFolderData) itemData;
    		final List<FileFolderData.FileEntry> flist = fileFolderData.getRawFileList();
    		if (CollectionUtils.isNotEmpty(flist)) {
    			for (FileFolderData.FileEntry file: flist) {
    				totalSize += file.getFileSize();
    			}
    		}
    	} else if ((itemData instanceof ImageData)) {
    		ImageData imageData = (ImageData) itemData;
    		totalSize = imageData.getFileSize();
    	}
		return totalSize;
	}

}
