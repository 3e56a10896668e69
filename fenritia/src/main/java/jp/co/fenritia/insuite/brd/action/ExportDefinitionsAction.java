/*
 * Packs a binder's form and instance definitions into a zip download, unpacks an uploaded zip back
 * into a binder, and fills request attributes for the printable settings page. Export runs through
 * compressDefinitions, which copies definition files from the binder's data directory and writes
 * master, interface and job data as temporary JSON files beside them. Import comes from the
 * browser (doImport, then extractDefinitions) or from extractDefinitionsFromAPI. It extracts into
 * a work directory, validates the form, imports master tables and interfaces straight from the
 * zip, deletes the current definition files, extracts again into the binder directory and rebuilds
 * tables in refreshDefinitions. printBinder wraps the request form in the nested
 * PrintBinderFormBean and loads views, filters, notifications, linkages and master data for the
 * preview page.
 */
package jp.co.fenritia.insuite.brd.action;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.OperationButtonUtil;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemManager;
import jp.co.fenritia.hibiki.smartdb.docexport.AbstractDocExportDefinition;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionGetter;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinition;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.linkage.struts.InterfaceImportAction;
import jp.co.fenritia.hibiki.smartdb.lookfeel.BinderAttributeUtil;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.hibiki.smartdb.master.Interface;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceDAO;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceImportDAO;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterAdministrators;
import jp.co.fenritia.hibiki.smartdb.master.MasterDAO;
import jp.co.fenritia.hibiki.smartdb.master.MasterTable;
import jp.co.fenritia.hibiki.smartdb.master.MasterTree;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderDefinitionBackupData;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroup_AccountListImpl;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.CounterDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.InputLayoutDAO;
import jp.co.fenritia.insuite.brd.form.BlockProperties;
import jp.co.fenritia.insuite.brd.form.ExportDefinitionsForm;
import jp.co.fenritia.insuite.brd.form.MetaBlockProperties;
import jp.co.fenritia.insuite.brd.service.BinderDefinitionBackupUtil;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.ZipCompress;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * Each public ActionForward method is a dispatch target. Each re-loads the binder from the form's
 * binder id and throws ActionErrorException unless the viewer passes isExportAndImport, so no
 * export, import or print page is reachable without that right.
 */
public class ExportDefinitionsAction extends HibikiDispatchAction {
	/**
	 * Static so the static export and backup helpers can log through it as well as the instance
	 * import code.
	 */
	private static Log log =
            LogFactory.getLog(ExportDefinitionsAction.class);

    //
    //      ExportDefinitionsAction
    //
    
    private static final String REQ_BINDER = "binder";
    
    /**
     * Export target keys. compressDefinitions tests the requested target array for each key with
     * ArrayUtils.contains, so a key missing from the array skips that whole section of the
     * archive.
     */
    public static final String EXPORT_VIEW = "view";
    public static final String EXPORT_FILTER = "filter";
    public static final String EXPORT_NOTIFY = "notify";
    public static final String EXPORT_HISTORY_VIEW = "history-view";
    public static final String EXPORT_ITEM_STYLE = "itemStyle";
    public static final String EXPORT_ITEM_CONTROL = "itemControl";
	public static final String EXPORT_DOCUMENT_CONTROL = "documentControl";
	public static final String EXPORT_LINKAGE = "linkage";
	public static final String EXPORT_MASTER = "master";
	// 帳票連携定義
	public static final String EXPORT_DOCEXPORT = "docexport";
	//	マスタインターフェース
	public static final  String EXPORT_MASTERINTERFACE = "masterInterface";
	// ジョブ
	public static final  String EXPORT_JOB = "job";

    /**
     * Function run when the dispatch request names none: the target selection page.
     */
    @Override
    public String defaultFunctionName() {
        return "selectTarget";
    }
	
    /**
     * Writes the zip straight into the response body and returns null, so Struts forwards nowhere.
     * The audit operation and objective are set before any check, but the OK result only after
     * compressDefinitions returns; any ActionErrorException thrown by the checks below leaves the
     * result unset.
     */
    public ActionForward exportDefinitions(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception{
		Account viewer = SessionValidator.getRequestAccount();
        ExportDefinitionsForm actionForm = (ExportDefinitionsForm)_actionForm;
        AuditUtil.setAuditValueToRequest(request,
                                         AuditConfig.AuditField.operation,
                                         "binderExport",
                                         "BRD");
        AuditUtil.setAuditValueToRequest(request,
                                         AuditConfig.AuditField.objective,
                                         String.valueOf(actionForm.getBinderId()),
                                         "BRD");
		Binder binder = getBinder(actionForm, request);
		if (binder == null) {
			throw new ActionErrorException("ExportDefinitions.message.noBinder", "BRD");
		}
		
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		if (!bac.isExportAndImport()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			throw new ActionErrorException("ExportDefinitions.message.noForm", "BRD");
		}
		SmartForm form = cabinet.getForm();
		if (form == null) {
			throw new ActionErrorException("ExportDefinitions.message.noForm", "BRD");
		}
        
		// Headers must be set before compressDefinitions starts writing to the output stream,
		// since they cannot change once the body is committed.
		setupHeadersForDownload(request, response);
		// MimeUtility.encodeText returns pure ASCII text unchanged, so for binder 42 the header
		// becomes attachment; filename="binder-42.zip"; B-encoding would only apply to non-ASCII
		// characters.
		String expFilename = MimeUtility.encodeText("binder-"+String.valueOf(binder.getId())+".zip", "UTF-8", "B");
		String cb = "attachment; filename=\"" + expFilename + "\"";
		response.addHeader("Content-Disposition", cb);
            
		// With exportAll set, the form's ALL_EXPORT_TARGET replaces whatever boxes were ticked.
		// The input layout and item files go into the zip whatever the target holds.
		String[] target = actionForm.getExportTarget();
		if (actionForm.isExportAll())
			target = ExportDefinitionsForm.ALL_EXPORT_TARGET;
            
		/* エクスポート処理 */
		compressDefinitions(binder, target, response.getOutputStream());
        AuditUtil.setAuditValueToRequest(request,
                                         AuditConfig.AuditField.result,
                                         AuditBean.OperationResult.OK,
                                         "BRD");
		
		return null;
			
	}

    /**
     * All twelve target keys. backupCurrentDefinitions passes this array, so a backup holds every
     * section compressDefinitions can write.
     */
    public static final String[] EXPORT_ALL = { 
        EXPORT_FILTER, EXPORT_NOTIFY,
        EXPORT_VIEW, EXPORT_HISTORY_VIEW,
        EXPORT_ITEM_STYLE, EXPORT_ITEM_CONTROL,
		EXPORT_LINKAGE, EXPORT_MASTER,EXPORT_MASTERINTERFACE,EXPORT_DOCUMENT_CONTROL,
		EXPORT_DOCEXPORT,
		EXPORT_JOB
		};
	
	/**
	 * Zip entry name for the master definition. compressDefinitions writes it,
	 * extractZippedDefinitions skips it, and refreshMasterDefinition reads it directly from the
	 * uploaded zip.
	 */
	public static final String MASTER = "master.json";
	
	/**
	 * Zip entry name for the interface base list. Like master.json it is never extracted to disk
	 * on import; refreshMasterInterface reads it from the zip.
	 */
	public static final String MASTER_INTERFACE = "MasterInterfaceAuth.json";

	/**
	 * Relative path used three ways: as the temporary file under the binder directory, as the zip
	 * entry name, and as the file importJobs looks for after extraction.
	 */
	public static final String JOB_JSON_FILE = "job/jobs.json";
    
    /**
     * 入力フォーム定義、および指定されたインスタンス定義をZip圧縮して指定のストリームに出力する。
     * 
     * @param binder
     * @param target
     * @param ostream
     * @throws IOException
     * @throws BinderException
     * @throws SmartCabinetException
     * @throws SQLException
     */
    public static void compressDefinitions(Binder binder, String[] target, OutputStream ostream)
		throws IOException, BinderException, SmartCabinetException, SQLException
	{
		// Callers must pass a binder whose cabinet and form are non-null: exportDefinitions checks
		// both, backupCurrentDefinitions checks the form. Files are added under their bare names
		// or a fixed subfolder, matching the layout extractZippedDefinitions later recreates under
		// the binder directory. zip.close() is reached only when no step threw.
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm form = cabinet.getForm();

		ZipCompress zip = new ZipCompress(ostream);
			
		// The trailing slash lets definition file names be appended directly. The form XML path
		// below is relative to the data directory, not to the binder directory.
		String binderBase = Application.getHibikiApplication().getDataDirectory()
			+ "/" + binder.getBaseDirectory() + "/";
		String formXml = Application.getHibikiApplication().getDataDirectory()
			+ "/" + form.getXmlFilename();
		zip.add(FileUtil.getSafeFile(formXml), "input-layout.xml");
			
		// Each form item adds its own files to the archive through compressFormItemHandler, given
		// the whole form as context.
		for (int i=0; i<form.getItemList().size(); i++) {
			FormItem item = form.getItemList().get(i);
			item.compressFormItemHandler(zip, form);
		}

        String extraXml = binderBase + "extrainfo.xml";
        File extraFile = FileUtil.getSafeFile(extraXml);

        // extrainfo.xml is optional; both existence and being a regular file are required.
        if(extraFile.exists() && extraFile.isFile()){
            zip.add(extraFile, "extrainfo.xml");
        }
            
		// One file per table view, stored at the zip root under the view's own definition file
		// name. default-view.xml is added only when it exists.
		if (ArrayUtils.contains(target, EXPORT_VIEW)) {
			TableViewFactory tableViewFactory
                = cabinet.getManager().getTableViewFactory();
			List<TableView> views = tableViewFactory.getAllViews(cabinet);
			for (int i=0; i<views.size(); i++) {
				TableView v = views.get(i);
                
				String filename = binderBase + v.getDefinitionFilename();
				zip.add(FileUtil.getSafeFile(filename), v.getDefinitionFilename());
			}

			String filename = binderBase + "default-view.xml";
			File defaultViewFile = FileUtil.getSafeFile(filename);
			if (defaultViewFile.exists())
				zip.add(defaultViewFile, "default-view.xml");
		}

		// Same pattern as views: each filter's definition file, then filter-keys.xml if present.
		if (ArrayUtils.contains(target, EXPORT_FILTER)) {
			DataFilterFactory dataFilterFactory
                = cabinet.getManager().getDataFilterFactory();
			List<? extends DataFilter> filters = dataFilterFactory.getAllFilters(cabinet);
			for (int i=0; i<filters.size(); i++) {
				DataFilter f = filters.get(i);
                
				String filename = binderBase + f.getDefinitionFilename();
				zip.add(FileUtil.getSafeFile(filename), f.getDefinitionFilename());
			}

			String filename = binderBase + "filter-keys.xml";
			File allFilterKeysFile = FileUtil.getSafeFile(filename);
			if (allFilterKeysFile.exists())
				zip.add(allFilterKeysFile, "filter-keys.xml");
		}

		// Only regular files directly inside notify go in, as notify/<name>; subdirectories are
		// skipped, and nothing is added when the folder is missing.
		if (ArrayUtils.contains(target, EXPORT_NOTIFY)) {
			File notifyDir = new File( binderBase + "notify");
			if (notifyDir.exists() && notifyDir.isDirectory()) {
				File[] files = notifyDir.listFiles();
				
				for (File f : files) {
					if (f.isFile()){
                        String filename = "notify/" + f.getName();
                        zip.add(FileUtil.getSafeFile(f), filename);
                    }
                        
				}
			}
		}

		if (ArrayUtils.contains(target, EXPORT_HISTORY_VIEW)) {
			String filename = binderBase + "history.tvd";
			File historyViewFile = FileUtil.getSafeFile(filename);
			if (historyViewFile.exists())
				zip.add(historyViewFile, "history.tvd");
		}

		// Every .isd file directly in the binder directory is taken, whatever its prefix; listing
		// is not recursive.
		if (ArrayUtils.contains(target, EXPORT_ITEM_STYLE)) {
			File dir = new File (binderBase);
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				
				for (File file : files)	{
					if (file.isFile() && file.getName().endsWith(".isd")) {
                        String filename = file.getName();

						File itemStyle = FileUtil.getSafeFile(binderBase + filename);
						if (itemStyle.exists())
							zip.add(itemStyle, filename);
					}
				}
			}
		}
        // Only the four item-control suffixes qualify: for example 12.display.icd and
        // 12.select.icd are added, while 12.icd or 12.other.icd are not.
        if (ArrayUtils.contains(target, EXPORT_ITEM_CONTROL)) {
			File dir = new File (binderBase);
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				
				for (File file : files)	{
					if (
                        file.isFile()
                        && (file.getName().endsWith(".display.icd")
                            || file.getName().endsWith(".mustInput.icd")
                            || file.getName().endsWith(".valueCheck.icd")
                            || file.getName().endsWith(".select.icd"))
                        ) {
                        String fileName = file.getName();

						File itemControl = FileUtil.getSafeFile(binderBase + fileName);
						if (itemControl.exists())
							zip.add(itemControl, fileName);
					}
				}
			}
		}
		// Regular files in the hooks folder go in as hooks/<name>; deleteDefinitions later removes
		// this whole folder before an import.
		if (ArrayUtils.contains(target, EXPORT_DOCUMENT_CONTROL)) {
			File notifyDir = new File( binderBase + "hooks");
			if (notifyDir.exists() && notifyDir.isDirectory()) {
				File[] files = notifyDir.listFiles();
				
				for (File f : files) {
					if (f.isFile()){
                        String filename = "hooks/" + f.getName();
                        zip.add(FileUtil.getSafeFile(f), filename);
                    }
                        
				}
			}
		}
		
		// Linkage definition files, then linkage-keys.xml and importedInterfaces.xml, each of the
		// last two only when present.
		if (ArrayUtils.contains(target, EXPORT_LINKAGE)) {
			List<? extends LinkageDefinition> linkages = LinkageDefinitionDAO.getAllLinkages(cabinet);
			for (int i=0; i<linkages.size(); i++) {
				LinkageDefinition l = linkages.get(i);
                
				String filename = binderBase + l.getDefinitionFilename();
				zip.add(FileUtil.getSafeFile(filename), l.getDefinitionFilename());
			}

			String filename = binderBase + "linkage-keys.xml";
			File allFilterKeysFile = FileUtil.getSafeFile(filename);
			if (allFilterKeysFile.exists())
				zip.add(allFilterKeysFile, "linkage-keys.xml");

			// 取込済みマスターインターフェースのExport対応
			File intfImpFile = FileUtil.getSafeFile( binderBase + "importedInterfaces.xml");
			if ( intfImpFile.exists() ) {
				zip.add( FileUtil.getSafeFile( intfImpFile ), intfImpFile.getName() );
			}
		}
		
		// 帳票連携定義
		if (ArrayUtils.contains(target, EXPORT_DOCEXPORT)) {
			// Regular files of the doc-export folder go in as doc-export/<name>.
			File notifyDir = new File( binderBase + "doc-export");
			if (notifyDir.exists() && notifyDir.isDirectory()) {
				File[] files = notifyDir.listFiles();
				
				for (File f : files) {
					if (f.isFile()){
                        String filename = "doc-export/" + f.getName();
                        zip.add(FileUtil.getSafeFile(f), filename);
                    }
				}
			}
		}
		
		// The master is serialized to a temporary master.json inside the binder directory and
		// added under the same name. The finally block deletes that file even when writing or
		// adding fails. No entry is written when there is no master or Master.isEnabled() is
		// false.
		if (ArrayUtils.contains(target, EXPORT_MASTER)) {
			File f = new File(binderBase, MASTER);
			Master includeDraftMaster = null;
			
			try {
				MasterDAO masterDao = new MasterDAO(binder.getId());
				/* 
				 マスター定義をエクスポートする際に、
				 バインダー確定前、
				 バインダー確定後の両方を出力する。
				*/
				includeDraftMaster = masterDao.loadMaster();
				if (includeDraftMaster != null && Master.isEnabled()) {
					Files.write(includeDraftMaster.toJSON().toString(), f, Charsets.UTF_8);
					zip.add(f, MASTER);
				}
			}
			finally {
				f.delete();
			}
		}
		
		// Two parts: the intf_*.json files are copied as they stand, then MasterInterfaceAuth.json
		// is built from binder.getInterfaces() to carry each interface's id, name, key and access
		// data.
		if (ArrayUtils.contains(target, EXPORT_MASTERINTERFACE)) {
			File dir = new File (binderBase);
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles(new FilenameFilter(){
					@Override
					public boolean accept(File dir, String name) {
						// Accepts names such as intf_ABC.json; intf_ABC.xml or ABC.json are left
						// out.
						return name.startsWith("intf_") && name.endsWith(".json");
					}
				});
				
				for (File file : files)	{
					String fileName = file.getName();
					File masterInterface = FileUtil.getSafeFile(binderBase + fileName);
					if (masterInterface.exists())
						zip.add(masterInterface, fileName);
				}
			}
				
			List<Interface> interfaces = binder.getInterfaces();
			if (interfaces != null && !interfaces.isEmpty()) {
				// Temporary file in the binder directory; it is written and zipped only when
				// Master.isEnabled(), and deleted in finally either way.
				File f = new File(binderBase, MASTER_INTERFACE);
				try {
					JSONObject interfaceObj = new JSONObject();
					JSONArray list = new JSONArray();
					for (final Iterator<Interface> intfIt = interfaces.iterator(); intfIt.hasNext(); ) {
						final Interface entity = intfIt.next();
						
						JSONObject tmp = new JSONObject();
						tmp.put("id", entity.getId());
						tmp.put("openFlag", entity.getOpenFlag());
						tmp.put("name", entity.getName());
						// The restricted list is written only when openFlag is not 1;
						// refreshMasterInterface copies it back only if the key is present.
						if (entity.getOpenFlag() != 1) {
							// Ints.asList joined with commas and split again turns restricted {3,
							// 7} into "3,7" and then ["3","7"], so the JSON holds strings. An
							// empty array joins to "" and splits to an empty array.
							String[] sarr = StringUtils.split(StringUtils.join(Ints.asList(entity.getRestricted()), ','), ',');
							tmp.put("restricted", JSONArray.fromArray(sarr));
						}
						tmp.put("key", entity.getKey());
						list.put(tmp);
					}
					interfaceObj.put("interfaces", list);
					if (Master.isEnabled()) {
						Files.write(interfaceObj.toString(), f, Charsets.UTF_8);
						zip.add(f, MASTER_INTERFACE);
					}
				}
				finally {
					f.delete();
				}
			}
		}
		
		// ジョブ設定JSONファイルをエクスポート
		if (ArrayUtils.contains(target, EXPORT_JOB)) {
			// Jobs come from the first JobManager extension; with no manager or an empty job list
			// no jobs.json entry is written.
			JobManager jobManager = getJobManager();
			if (jobManager != null) {
				// ジョブJSONの一覧を取得
				List<JSONObject> jobJsonList = jobManager.getJobJsonList(binder);
				
				if (!jobJsonList.isEmpty()) {
					// A stale job/jobs.json left in the binder directory is removed first, and the
					// job folder is created if missing, before the fresh list is written, zipped
					// and deleted again in finally.
					File f = new File(binderBase, JOB_JSON_FILE);
					if (f.exists()) {
						f.delete();
					}
					
					// ディレクトリがなければ作成しておく
					f.getParentFile().mkdirs();
					
					try {
						Files.write(JSONArray.fromCollection(jobJsonList).toString(), f, Charsets.UTF_8);
						zip.add(f, JOB_JSON_FILE);
					} finally {
						f.delete();
					}					
				}
			}
		}
		
		// Finishes the archive; reached only when every section above succeeded.
		zip.close();
	}
	
	/**
	 * ジョブマネージャーを取得する
	 * 
	 * @return
	 */
	private static JobManager getJobManager() {
		// Returns the first registered JobManager extension, or null when none is registered, in
		// which case export and import both skip jobs.
		ExtensionPoints
			.getExtensionPoints().getInstances(JobManager.class, null);
		List<JobManager> list = 
				ExtensionPoints.getExtensionPoints().getInstances(JobManager.class, null);
		return (list.size() > 0) ? list.get(0) : null;
	}	
	
	/**
	 * Null gives an empty list rather than null; {3, 7} gives ["3", "7"].
	 */
	private static List<String> changeToStringList(int[] ids) {
		List<String> list = Lists.newArrayList();
		if (ids == null)
			return list;
		for (int id : ids) {
			list.add(String.valueOf(id));
		}
		return list;
	}
	
    /**
     * 
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward importDefinitions(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception{
		// Shows the import page after the same binder, permission and cabinet checks used by the
		// other actions; no file is read here.
		Account viewer = SessionValidator.getRequestAccount();
        ExportDefinitionsForm actionForm = (ExportDefinitionsForm) _actionForm;
		
		Binder binder = getBinder(actionForm, request);
		if (binder == null)
			throw new ActionErrorException("ExportDefinitions.message.noBinder", "BRD");
		
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		if (!bac.isExportAndImport()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			throw new ActionErrorException("ExportDefinitions.message.noForm", "BRD");
		}
		// doImport uses the boolean from this same lock check to decide whether extraction may
		// run; here the page is only displayed.
		BinderService.singleton.checkBinderDefLock( request, binder, SessionValidator.getRequestAccount() );
		setTopMenu(request,"import", binder);
			
		return mapping.findForward("import-definitions");
	}

    /**
     * 
     * @param binder
     * 対象バインダー
     * @param zipFilename
     * 添付ファイル定義を含むzipファイル
	 * @param request
	 * @return
     * @throws Exception
     */
    private boolean refreshMasterDefinition(Binder binder,  String zipFilename, HttpServletRequest request) throws Exception {
    	// Returns true both on success and whenever the master import is skipped (no master.json,
    	// viewer not an administrator, Master disabled, or binder already has a master); false
    	// only on a failed key rename or a caught exception. Skips add a receipt message only when
    	// request is non-null, which the API path never passes.
    	final Account viewer = SessionValidator.getRequestAccount();
        ZipFile zipFile = new ZipFile(zipFilename);
        
        try {
        	// This enumeration is consumed by the search below and is not reused afterwards.
        	final Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
        	// ZipEntryからmaster.jsonファイルを取得
            final String masterTableDef = getFileFromZipToString(zipFile, enumeration, MASTER);
            // An archive without master.json, or with an empty one, counts as success so the rest
            // of the import continues.
            if (StringUtils.isEmpty(masterTableDef)) {
            	return true;
            }
            
            final JSONObject masterTableDefObj = new JSONObject(masterTableDef);
            // optBoolean yields false when the flag is missing, so an older export without it
            // imports as draft only.
            final boolean isPersisted = masterTableDefObj.optBoolean("isPersisted");
            
        	// isAdministrator may throw RoleException, which the catch below turns into a false
        	// return.
        	final boolean isAdmin = MasterAdministrators.getInstance().isAdministrator(viewer);
        	if (!isAdmin || !Master.isEnabled()) {
        		if (request != null) getActionMessages(request).add("receipt", new ActionMessage("ExportDefinitions.message.masterTableUndoImport"));
                return true;
        	} else {
        		// An existing master on the target binder is never overwritten; the import is
        		// skipped with a notice.
        		if (binder.getMaster() != null) {
        			if (request != null) getActionMessages(request).add("receipt", new ActionMessage("ExportDefinitions.message.masterTableUndoImport"));
                    return true;
        		}
        	}
			
			final Master masterFromJSON = Master.fromJSON(masterTableDefObj);
			if (masterFromJSON != null) {
				// The imported master is rebound to the target binder before any key comparison or
				// save.
				masterFromJSON.setBinderId(binder.getId());
				
				// 取込み先バインダー以外のMasterKey一覧
				Set<String> masterKeySetExceptTargetBinder = Sets.newHashSet(MasterDAO.getMasterKeySetExceptTargetBinder(binder.getId()));
				// ZipEntry(master.json)からMasterKeyのリストを取得
				Set<String> importTargetMasterKeySet = Sets.newHashSet(masterFromJSON.getAllMasterKeys());
				
				// Example: other binders own keys {A, B} and the archive has {B, C}; the
				// intersection {B} holds the keys that must be renamed.
				Sets.SetView<String> duplicateMasterKeySet =
						Sets.intersection(masterKeySetExceptTargetBinder, importTargetMasterKeySet);
				
				// 重複しているMasterKeyがある場合
				if (!duplicateMasterKeySet.isEmpty()) {
					// 重複時に新たに採番するMasterKeyの取得 
					Sets.SetView<String> unionMasterKey =
								Sets.union(masterKeySetExceptTargetBinder, importTargetMasterKeySet);
					
					// MasterKey重複時の処理
					boolean isOK = MasterDAO.renameDuplicateMasterKey(
							duplicateMasterKeySet, Sets.newHashSet(unionMasterKey), masterFromJSON);
					if (!isOK) {
						log.error("faild to import Master Table definition!");
						return false;
					}
				}
				
				// バインダーに紐づいている既存マスターを削除
				removeExistedMasterTable(binder);
				
				final MasterDAO dao = new MasterDAO(binder.getId());
				// 仮テーブル(定義、データ)を作成
				MasterDAO.saveMasterTableDefToDB(binder, viewer, masterFromJSON, dao);
				
				// 重複するMasterKeyがなく、確定されているマスターの場合
				if (duplicateMasterKeySet.isEmpty() && BooleanUtils.isTrue(isPersisted)) {
					// 本テーブル(定義、データ)も作成
					dao.persistMaster(masterFromJSON, viewer, new Date());
				}
			}
        	
            return true;
        }catch(IOException | InterruptedException | RoleException | JSONException | SQLException e){
            log.error(e.getMessage());
            return false;
        }finally{
            zipFile.close();
        }
    }
	
	/**
	 * 指定されたバインダーに対して作成されている、既存のマスターテーブルを削除する。
	 * 
	 * @param binder
	 * @throws SQLException 
	 */
    private void removeExistedMasterTable(Binder binder) throws SQLException{
    	
    	// Loads the binder's current master and deletes each of its tables by master key; no
    	// master or no tables means nothing is deleted.
    	MasterDAO dao = new MasterDAO(binder.getId());
    	Master _master = dao.loadMaster();
		if (_master != null) {
			List<MasterTable> tables = _master.getTables();
			if (tables != null && !tables.isEmpty()) {
				for (final Iterator<MasterTable> it = tables.iterator(); it.hasNext(); ) {
					MasterTable entiry = it.next();
					MasterDAO.deleteMasterTable(entiry.getMasterKey());
				}
			}
		}	
    }
	
    /**
     * 
     * @param binder
     * 対象バインダー
     * @param zipFilename
     * 添付ファイル定義を含むzipファイル
     * @param request
     * @return
     * @throws SQLException
     * @throws IOException
     */
    private boolean refreshMasterInterface(Binder binder,  String zipFilename, HttpServletRequest request) throws SQLException, IOException {
    	// Runs only after refreshMasterDefinition succeeded. Returns true on success or when
    	// skipped (no base file, no persisted master, viewer not an administrator), false after a
    	// RoleException or after a caught failure that triggered recovery.
    	final Account viewer = SessionValidator.getRequestAccount();
        ZipFile zipFile = new ZipFile(zipFilename);
        
        try {
        	Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
        	// ZipEntryからinterfaceBase定義ファイルを取得
        	String interfaceBaseDefString = getFileFromZipToString(zipFile, enumeration, MASTER_INTERFACE);
        	// An archive without MasterInterfaceAuth.json, or with an empty one, counts as
        	// success.
        	if (StringUtils.isEmpty(interfaceBaseDefString)) {
        		return true;
        	}
        	
        	boolean isAdmin = false;
    		try {
    			isAdmin = MasterAdministrators.getInstance().isAdministrator(viewer);
    		} catch (RoleException e) {
    			log.error(e.getMessage());
    			return false;
    		}
        	
    		Master master = new MasterDAO(binder.getId()).loadMaster();
    		
    		// Interfaces are imported only onto a persisted master and only by an administrator;
    		// otherwise a notice is added when a request is present.
    		if ( master == null || !master.isPersisted() || !isAdmin) {
    			if (request != null) getActionMessages(request).add("receipt", new ActionMessage("ExportDefinitions.message.masterInterfaceUndoImport"));
    			return true;
    		}else {
				// 取込みの場合、異常が発生した場合にインターフェースをリカバリするためにバックアップを取得
				masterInterFaceDBBackup(binder, viewer);
    		}
    		
			JSONObject baseObj = JSONObject.fromString(interfaceBaseDefString);
    		// A fresh enumeration is needed because the one passed to getFileFromZipToString has
    		// already been consumed.
    		Enumeration<? extends ZipEntry> entityIt = zipFile.entries();
    		while (entityIt.hasMoreElements()) {
    			final ZipEntry entry = entityIt.nextElement();
    			// Only entries at the zip root whose name starts with intf_ are considered.
    			if (entry.getName().startsWith("intf_")) {
    				// interfaceDefファイルを取得
    				String interfaceDefString = "";
    				InputStream in = zipFile.getInputStream(entry);
    				try {
    					interfaceDefString = IOUtils.toString(in, "UTF-8");
    				} finally {
    					in.close();
    				}
    				
    				// For entry intf_ABC.json the key is ABC, matched below against each base
    				// record's key ignoring case.
    				String key = StringUtils.substringBetween(entry.getName(),"intf_",".json");
    				if (!baseObj.has("interfaces")) {
    					return true;
    				}
    				JSONArray intfList = baseObj.getJSONArray("interfaces");
    				for (int index = 0 ; index < intfList.length(); index++) {
    					JSONObject baseIntf = intfList.getJSONObject(index);
    					// The entry's content is only checked for being non-empty; the inserted
    					// interface is built from the base record's id, key, name, openFlag and
    					// restricted values, bound to the target binder's id.
    					if (StringUtils.equalsIgnoreCase(baseIntf.optString("key"), key)
    							&& StringUtils.isNotEmpty(interfaceDefString)) {
    						JSONObject interfaceObj = new JSONObject();
    						interfaceObj.put("binderId", binder.getId());
    						interfaceObj.put("key", baseIntf.getString("key"));
    						interfaceObj.put("id", baseIntf.getInt("id"));
    						interfaceObj.put("name", baseIntf.getString("name"));
    						interfaceObj.put("openFlag", baseIntf.getInt("openFlag"));
    						if (baseIntf.has("restricted")) {
    							interfaceObj.put("restricted", baseIntf.getJSONArray("restricted"));
    						}
    						
    						InterfaceDAO dao = new InterfaceDAO(binder.getId());
    						dao.insertInterface(Interface.fromJSON(interfaceObj), viewer);
						}
					}
				}
			}
    		
    		// バックアップインターフェースを削除
    		deleteBackupInterface(binder);
    		
    		return true;
    	}catch(IOException | JSONException | SQLException e){
    		log.error(e.getMessage());
    		// 取込みの場合、異常が発生した場合にインターフェースをリカバリ
            masterInterFaceDBRecovery(binder, viewer);
            
            return false;
        }finally{
            zipFile.close();
        }
    }
    
    /**
     * マスターインターフェースバックアップ
     * 
     * @param binder
     * @param viewer
     * @throws SQLException
     * @throws IOException
     */
	public void masterInterFaceDBBackup(Binder binder, Account viewer)
			throws SQLException, IOException {
		// Example: key K1 with id 5 becomes key 999K1 with id -5, updated by its original key, so
		// imported interfaces can reuse K1 and id 5.
		List<Interface> intfs = binder.getInterfaces();
		if (intfs != null) {
			for (Iterator<Interface> it = intfs.iterator() ; it.hasNext();) {
				final Interface entity = it.next();
				final String orgKey = entity.getKey();
				entity.setKey("999" + entity.getKey());
				entity.setId(entity.getId() * -1);
				InterfaceDAO dao = new InterfaceDAO(binder.getId());
				dao.updateInterface(entity, orgKey, viewer);
			}
		}
	}
    
    /**
     * マスターインターフェースリカバリ
     * 
     * @param binder
     * @param viewer
     * @throws SQLException
     * @throws IOException
     */
	public void masterInterFaceDBRecovery(Binder binder, Account viewer)
			throws SQLException, IOException {
		// Reverses masterInterFaceDBBackup for rows whose key starts with 999: 999K1 with id -5
		// returns to K1 with id 5.
		List<Interface> intfs = binder.getInterfaces();
		if (intfs != null) {
			for (Iterator<Interface> it = intfs.iterator() ; it.hasNext();) {
				final Interface entity = it.next();
				final String orgKey = entity.getKey();
				// バックアップインターフェースの場合のみ元に戻す
				if (StringUtils.startsWith(orgKey, "999")) {
					String newKey =
							StringUtils.substring(orgKey, 3, orgKey.length());
					entity.setKey(newKey);
					
					// Only a negative id is flipped, so a row whose id was never negated keeps its
					// sign.
					if (entity.getId() < 0) {
						entity.setId(entity.getId() * -1);
					}
					
					InterfaceDAO dao = new InterfaceDAO(binder.getId());
					dao.updateInterface(entity, orgKey, viewer);
				}
			}
		}
	}
	
    /**
     * ZIPファイルから対象のファイル内容を文字列として取得
     * 
     * @param zipFile
     * @param enumeration
     * @param fileName
     * ファイル名
     * @return String
     * ファイル内容
     * @throws IOException
     */
	private String getFileFromZipToString(ZipFile zipFile, Enumeration<? extends ZipEntry> enumeration, String fileName)
			throws IOException {
		// Scans the rest of the given enumeration and returns the first entry whose name equals
		// fileName exactly, read as UTF-8; null when fileName is null or no entry matches. The
		// enumeration is left past the match.
		while(enumeration.hasMoreElements()){
		    final ZipEntry entry = enumeration.nextElement();
		    if (fileName != null && fileName.equals(entry.getName())) {
		    	// ファイルを取得
		    	InputStream in = zipFile.getInputStream(entry);
		    	try {
		    		return IOUtils.toString(in, "UTF-8");
		    	} finally {
		    		in.close();
		    	}
		    }
		}
		return null;
	}
    
    /**
     * バックアップインターフェースを削除
     * 
     * @param binder
     * @throws SQLException
     * @throws IOException
     */
	public void deleteBackupInterface(Binder binder) throws SQLException,
			IOException {
		// Deletes every interface row of the binder whose key starts with 999, the marker added by
		// masterInterFaceDBBackup.
		InterfaceDAO dao = new InterfaceDAO(binder.getId());
		final List<Interface> intfs = dao.loadInterfaces();
		if (intfs != null && !intfs.isEmpty()) {
			for (Interface intf : intfs) {
				if (intf.getKey().startsWith("999")) {
					dao.deleteInterface(intf.getKey());
				}
			}
		}
    }
    
    /**
     * 
     * @param binder
     * @throws Exception
     */
	public void refreshDefinitions(Binder binder)
	    throws Exception {
        // Rebuilds the binder from the freshly extracted files: parses input-layout.xml, resolves
        // the binder key, saves the form and cabinet, then recreates member, input layout and
        // counter tables and re-initialises read, like and common-item data. It must run after the
        // files have been extracted into the binder directory.
        final Account viewer = SessionValidator.getRequestAccount();
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartCabinetManager smartCabinetManager = cabinet.getManager();
		SmartFormFactory smartFormFactory = (SmartFormFactory) smartCabinetManager.getFormFactory();
		
		// Path relative to the data directory, the same form the cabinet stores through
		// setFormXmlFilename.
		String formXmlFilename = binder.getBaseDirectory() + "/input-layout.xml";
		SmartForm form = smartFormFactory.createInstance(formXmlFilename, true);
		
    	// マスターが確定済みでない場合、モード1の項目をモード0に戻す
    	if (binder.getMaster() == null || !binder.getMaster().isPersisted() || !Master.isEnabled()){
	        if( form != null){
	        	List<FormItem> itemList=form.getItemList();
	        	Iterator<FormItem> itemIt = itemList.iterator();
	        	while(itemIt.hasNext()){
	        		FormItem item = itemIt.next();
	        		if (item.getMode() == 1){
	        			item.setMode(0);
	        		}
	        	}
	        }
    	}
		
		// Runs before form.save because it may write the binder-key property into the form's meta
		// block, which must then be saved with the form.
		this.updateBinderKey(binder, viewer, form);
		
        form.save(viewer);
        cabinet.setFormXmlFilename(formXmlFilename);
		smartCabinetManager.getCabinetFactory().saveCabinet(cabinet, viewer);
		
		// Table steps use the form saved just above, so new items from the imported layout get
		// their columns and counters.
		BinderService.requireMemberTable(binder, form);
		String tableName = cabinet.getDatabase().getTableName();
		InputLayoutDAO layout = new InputLayoutDAO(form, tableName);
		layout.execInputLayoutTable();
		
		CounterDAO counterDAO = new CounterDAO(form, tableName, cabinet.getId());
		counterDAO.execCounterTable();
		
		DocumentReadUtils.initializeDocumentRead(binder, form);
		DocumentLikeUtils.initializeDocumentLike(binder, form);
		
		CommonItemManager.getFactory().updateCommonItemReference(binder, form, viewer);
	}
	
	/**
	 * Update binder key.
	 * 
	 * @param binder
	 * @param viewer
	 * @param form
	 */
	private void updateBinderKey(final Binder binder, final Account viewer,
			final SmartForm form) {
		// Reconciles the key stored for the binder with the binder-key in the imported meta block.
		// Errors are logged and swallowed, so an import never fails here, and the database session
		// is closed in finally.
		DatabaseSession db = null;
		BinderDAO dao = new BinderDAO();
		
		final MetaBlock metaBlock = form.findMetaBlock();
		try {
        	db = Application.getHibikiApplication().getDatabaseSession();
        	// 既にバインダーに設定されているバインダーキーを取得
        	String newKey = "";
        	String oldKey = dao.findPropertyValue(db, binder.getId(), "key");
        	// 帳票定義ファイルにバインダーキーを設定されている場合、生成
			if (metaBlock != null) {
				newKey = (String)metaBlock.getProperty("binder-key");
			}
			// バインダーキーが未設定の場合、処理を抜ける
			if (StringUtils.isEmpty(oldKey) && StringUtils.isEmpty(newKey)) {
				return;
			}
			
			// Only the imported form has a key: it is stored for this binder unless another binder
			// already owns it, in which case the form's key is blanked. Example: imported key K
			// owned by binder 7 while importing into binder 9 clears it.
			if (StringUtils.isEmpty(oldKey) && !StringUtils.isEmpty(newKey)) {
    			// 既に他のバインダーに追加されている場合、metaBlockにはキーを設定しない
    			Long binderId = dao.findBinderIdByKey(db, newKey);
    			if (binderId != null && binderId != binder.getId()) {
					metaBlock.setProperty("binder-key", "");
    			} else {
    				dao.insertBinderKeyAndUpdateCache(db, binder, newKey, viewer);
				}
    		} else if (!StringUtils.isEmpty(oldKey) && StringUtils.isEmpty(newKey)) {
    			// 既にあるbinderKeyを帳票定義に追加する
    			metaBlock.setProperty("binder-key", oldKey);
    		} else if (!StringUtils.isEmpty(oldKey) && !StringUtils.isEmpty(newKey)) {
				// 余計なバインダーキーは使わず、既にあるbinderKeyを帳票定義に追加する
				metaBlock.setProperty("binder-key", oldKey);
    		}
        } catch (Exception e) {
        	log.error("error on import binder key:" + e);
        } finally {
    		if (db != null) {
            	db.close();
            	db = null;
    		}
		}
	}
    
    /**
     * 
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @throws Exception
     */
    public ActionForward doImport(ActionMapping mapping,
                                ActionForm _actionForm,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
        // Handles the upload. Extraction runs only on POST and only when the definition lock check
        // passes; the page, menu and messages are set up either way.
        final Account viewer = SessionValidator.getRequestAccount();
        final ExportDefinitionsForm actionForm = (ExportDefinitionsForm) _actionForm;
        AuditUtil.setAuditValueToRequest(request,
                                         AuditConfig.AuditField.operation,
                                         "binderImport",
                                         "BRD");
        AuditUtil.setAuditValueToRequest(request,
                                         AuditConfig.AuditField.objective,
                                         String.valueOf(actionForm.getBinderId()),
                                         "BRD");
        
        final Binder binder = getBinder(actionForm, request);
        if (binder == null) {
            throw new ActionErrorException("ExportDefinitions.message.noBinder", "BRD");
        }
        
        final BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        if (!bac.isExportAndImport()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        
        final SmartCabinet cabinet = binder.getSmartCabinet();
        if (cabinet == null) {
            throw new ActionErrorException("ExportDefinitions.message.noCabinet", "BRD");
        }
        // A failed lock check skips both extraction and the audit OK result below.
        boolean lockErr = !BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());
        
        if( !lockErr && "POST".equalsIgnoreCase(request.getMethod()) ){
            extractDefinitions(actionForm, request, binder);
        }
		setTopMenu(request,"import", binder);
		// Saves every message gathered during extraction so the import page can show them.
		saveMessages(request, getActionMessages(request));
		
		if (!lockErr) {
			ActionMessages msgs = getActionMessages(request);
            if (msgs!= null && !msgs.isEmpty()) {
                ActionMessage receipt = null;
                // Only the first receipt message is inspected; the OK audit result is set when its
                // key is the success receipt added at the end of extractDefinitions.
                Iterator<?> ite = msgs.get("receipt");
                if (ite != null && ite.hasNext()) {
                    receipt = (ActionMessage) ite.next();
                }
                
                if (receipt != null && receipt.getKey().equals("ExportDefinitions.message.receiptForImport")) {
                    AuditUtil.setAuditValueToRequest(request,
                            AuditConfig.AuditField.result,
                            AuditBean.OperationResult.OK,
                            "BRD");
                }
            }
        }
		
		// When isLuxorService reports true, the binder's full-text index is refreshed after the
		// request, whatever the import's outcome.
		if (FullTextSearchExecutor.getInstance().isLuxorService()) {
        	// Luxor連携の場合、編集対象のバインダーのIndex更新
        	String indexType = "Binder";
        	FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.UPDATE, Long.valueOf(binder.getId()));
        	FullTextSearchExecutor.getInstance().index(param);
        }
        
        request.setAttribute("refreshSideMenu", true);
        return mapping.findForward("import-definitions");
    }
    
    private void extractDefinitions(ExportDefinitionsForm actionForm,
                                    HttpServletRequest request,
                                    Binder binder)
        throws Exception{
            
        // The uploaded zip is stored under a fixed name in the session's temporary directory and
        // extracted into a fixed import-binder folder there; the session lock is held around the
        // whole sequence and released in finally.
        Session session = SessionValidator.getRequestSession();
        FormFile file = actionForm.getUploadFile();
        if (file != null) {
            try {
                session.lock();
                String tmpFilename = session.getTemporaryDirname() + 
                    "/.ExportDefinition-import.zip";
                // A zero-byte upload means nothing was sent; the import stops with a notice.
                if (saveToLocalFile(file, tmpFilename) <= 0) {
                    /* 未アップロード */
                    getActionMessages(request).add(
                            "receipt",
                            new ActionMessage(
                                    "ExportDefinitions.message.noUploadFile"));
                    return;
                }
                String baseDir = session.getTemporaryDirname() +
                    "/import-binder";
                try {
                    // Clears any earlier extraction so leftover files cannot mix with this upload.
                    FileUtils.deleteDirectory(new File(baseDir));
                    extractZippedDefinitions(baseDir, tmpFilename);
                } catch(IOException e) {
                    /* 不正なファイル形式 */
                    getActionMessages(request).add(
                            "receipt",
                            new ActionMessage(
                                    "ExportDefinitions.message.invalidFormat"));
                    return;
                }
                
                // The work-directory copy exists only for this check; an unparsable
                // input-layout.xml stops the import before anything in the binder changes.
                if (!isValidDefinition(binder.getSmartCabinet(), baseDir)) {
                    /* 入力フォーム定義壊れ */
                    getActionMessages(request).add(
                            "receipt",
                            new ActionMessage(
                                    "ExportDefinitions.message.invalidFormat"));
                }else{
                	
                    /* 定義ファイルのバックアップ取得 */
                	backupCurrentDefinitions(binder, SessionValidator.getRequestAccount().getId());

                	// マスターのインポートエラーの場合
                	if (!refreshMasterDefinition(binder, tmpFilename, request)) {
                		getActionMessages(request).add("receipt", new ActionMessage("ExportDefinitions.message.masterTableFaild"));
                	// マスターインターフェースのインポートエラーの場合
                	} else if (!refreshMasterInterface(binder, tmpFilename, request)) {
                		getActionMessages(request).add("receipt", new ActionMessage("ExportDefinitions.message.masterInterfaceFaild"));
                	} else {
                    		
                        /* 定義差し替え */
                        deleteDefinitions(binder);
                        
                        String binderBaseDir = Application.getHibikiApplication().getDataDirectory()
                            + "/" + binder.getBaseDirectory();
                        // The original zip is extracted a second time, now into the binder
                        // directory; master.json and MasterInterfaceAuth.json are again left out.
                        extractZippedDefinitions(binderBaseDir, tmpFilename);
                        // Reads job/jobs.json from the newly extracted files and deletes it
                        // afterwards.
                        importJobs(binder, binderBaseDir, SessionValidator.getRequestAccount());
                        
                        /* 更新情報反映 */
    					refreshDefinitions(binder);
    					
    					getActionMessages(request).add(
    							"receipt",
    							new ActionMessage(
    									"ExportDefinitions.message.receiptForImport"));
    		
    					// 有効なスケジュール通知を無効化する
    					boolean isShowMessage = false;
    					// After an import every cron notification that is enabled is switched off
    					// and saved, and a notice is added if at least one was changed.
    					BinderNotifyService notifyService = BinderNotifyService.getInstance();
    					List<BinderNotify> list = notifyService.findAll(binder);
    					for(BinderNotify notify : list){
    						if(notify.getType().equals("cron")
    								&& notify.isEnableNotify()) {
    							notify.setEnableNotify(false);
    							notifyService.save(binder, notify);
    							isShowMessage = true;
    						}
    					}
    					if (isShowMessage) {
    						getActionMessages(request).add(
    								"receipt",
    								new ActionMessage(
    										"BinderNotify.Schedule.unableNotify.message"));					
    					}             		
                	}
                }
            } finally {
                // Runs on every path, including the early returns, releasing the upload and the
                // session lock.
                file.destroy();
                session.unlock();
            }
        }
    }
    
    /**
     * ジョブ設定をDBに取り込む
     * 
     * @param binder
     * @param binderBaseDir
     * @param account
     * @throws IOException
     */
	private void importJobs(Binder binder, String binderBaseDir, Account account) throws IOException {
		// The file is expected in the binder directory after extraction; when absent no jobs
		// change.
		final File jobFile = new File(binderBaseDir, JOB_JSON_FILE);
		if (jobFile.exists()) {
			try {
				// Content is trimmed before parsing, so surrounding whitespace is tolerated.
				final String jsonStr = Files.toString(jobFile, Charset.forName("UTF-8"));
				final JSONArray jsonArray = JSONArray.fromString(StringUtils.trim(jsonStr));
				List<JSONObject> jobJsonList = Lists.newArrayList(jsonArray.iterator());
				
				// JSONからジョブを追加
				final JobManager jobManager = getJobManager();
				if (jobManager != null) {
					jobManager.saveJobs(jobJsonList, binder, account);	
				}
			} finally {
				// The job file is deleted even when parsing or saving fails, so it never stays
				// among the binder's definition files.
				jobFile.delete();
			}
		}
	}
    
    /**
     * <p>指定されたバインダーにzip圧縮された再利用の定義を反映させる。</p>
     * <p>【注意】バインダインポート処理のAPI。</p>
     * 
     * @param binder			
     * 対象バインダー(定義の反映先)
     * @param file		
     * zip圧縮されたファイル
     * @param backup	
     * trueの場合は定義のバックアップ取得
     */
    public void extractDefinitionsFromAPI(Binder binder, File file, boolean backup) throws Exception{
        // API counterpart of extractDefinitions that throws instead of adding messages. Work
        // happens in a fresh temporary directory removed in finally. Unlike the browser path, the
        // backup is optional and taken only after the master imports, and enabled cron
        // notifications are rescheduled instead of disabled.
        File workDir = java.nio.file.Files.createTempDirectory("importDefinition").toFile();
    	try {
            String tmpFilename = workDir.getAbsolutePath() + "/.ExportDefinition-import.zip";
            
            // 不正なファイル形式([解凍ファイルが]空、またはディレクトリを指定)
            if(!file.exists() || file.isDirectory()){
            	throw new FileNotFoundException("Zip file not found.");
            }
            
            // The source file is copied into the work directory first; zero bytes means an empty
            // file.
            if (saveToLocalFile(file, tmpFilename) <= 0) {
                /* 未アップロード */
            	throw new Exception("Empty zip file.");
            }
    		
    		String baseDir = workDir.getAbsolutePath() + "/import-binder";
            try {
                FileUtils.deleteDirectory(new File(baseDir));
                extractZippedDefinitions(baseDir, tmpFilename);
            } catch(IOException e) {
                /* 不正なファイル形式 */
            	throw new Exception("Invalid file format.", e);
            }
            
            if (!isValidDefinition(binder.getSmartCabinet(), baseDir)) {
                /* 入力フォーム定義壊れ */
            	throw new Exception("Invalid file format.");
            }
    		
            // マスターのインポートエラーの場合
        	if (!refreshMasterDefinition(binder, tmpFilename, null)) {
        		throw new Exception("Faild to import Master Table definition!");
        	// マスターインターフェースのインポートエラーの場合
        	} else if (!refreshMasterInterface(binder, tmpFilename, null)) {
        		throw new Exception("Faild to import Master interface definition!");
        	}
            
            // セッションのユーザーをインポートアカウントとする
            Account account = SessionValidator.getRequestAccount();
            // With no request account the system administrator account is used as the importing
            // account.
            if(account == null){
            	// インターフェース経由の可能性
                account = Application.getHibikiApplication().getAccountManager()
                        .getAccountInstance(SmartdbAPI.getSysAdminAccount().getId());
            }
            /* 定義のバックアップ取得 */
            if(backup){
            	backupCurrentDefinitions(binder, account.getId());
            }
            
            /* 定義差し替え */
            deleteDefinitions(binder);
            
            String binderBaseDir = Application.getHibikiApplication().getDataDirectory()
                + "/" + binder.getBaseDirectory();
            extractZippedDefinitions(binderBaseDir, tmpFilename);
            
            importJobs(binder, binderBaseDir, account);
            
    		/* 更新情報反映 */
            refreshDefinitions(binder);
	        
            // Enabled cron notifications get a schedule again. The scheduler is created lazily on
            // the first such notification: a local job store connection in standalone mode, the
            // shared instance otherwise.
            boolean isStandAlone = Application.getHibikiApplication().isStandAlone();
        	Scheduler quartz = null;
        	
        	// 有効なスケジュール通知を再登録する
    		BinderNotifyService notifyService = BinderNotifyService.getInstance();
    		List<BinderNotify> list = notifyService.findAll(binder);
    		if(!list.isEmpty()){
    			try{
    				for(BinderNotify notify : list){
    					if(notify.getType().equals("cron") && notify.isEnableNotify()) {
    						if (quartz == null) {
    							if (isStandAlone) {
    								quartz = this.createLocalScheduler();
    							} else {
    								quartz = HibikiQuartz.getInstance();
    							}
    						}
    			        	notifyService.scheduleTimerBinderNotify(binder, notify, quartz);
    					}
    				}
    			}finally{
    				// Only a scheduler created locally for standalone mode is shut down; the
    				// shared instance stays running. Shutdown errors are ignored.
    				if (isStandAlone && quartz != null) {
    					try {
							quartz.shutdown();
						} catch (SchedulerException e) {
						}
    				}
    			}
    		}
    		
    		
    		if (FullTextSearchExecutor.getInstance().isLuxorService()) {
            	// Luxor連携の場合、編集対象のバインダーのIndex更新
    			String indexType = "Binder";
            	FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.UPDATE, Long.valueOf(binder.getId()));
            	FullTextSearchExecutor.getInstance().index(param);
        	}
        } finally {
        	// Removes the copied zip and the extracted work files on every path.
        	FileUtils.deleteDirectory(workDir);
        }
    }
    
    private HibikiQuartz createLocalScheduler() throws SchedulerException {
        // Builds a scheduler tied to the Hibiki job store, pointing it at the configuration file
        // named by the hibiki.conf property.
        Properties props = new Properties();
        File hibikiXml = new File(getHibikiProperties().getProperty("hibiki.conf"));
    	props.put("org.quartz.dataSource.hibikidb.xmlFile",
    			hibikiXml.getAbsolutePath());
        return HibikiQuartz.connectToHibikiJobStore(props);
    }
    
    /**
     * Loaded once by getHibikiProperties and shared by every later call.
     */
    private static Properties hibikiProps;
    
	private static synchronized Properties getHibikiProperties() {
		// Synchronized, so concurrent callers load the properties only once. The class path
		// resource /hibiki.properties is tried first; if it is missing or fails to load, the
		// application is initialised and its properties used instead.
		if (hibikiProps != null) {
			return hibikiProps;
		}

		try {
			InputStream in = Application.class.getResourceAsStream("/hibiki.properties");
			if (in != null) {
				Properties props = new Properties();
				try {
					props.load(in);
					hibikiProps = props;
					return props;
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
		}

		/*
		 * could not locate "hibiki.properties" in class path. initialize the application instead.
		 */
		try {
			// Fallback for running outside the normal startup; any failure here becomes a
			// RuntimeException.
			Application.init(null);
			hibikiProps = Application.getHibikiApplication().getProperties();
			return hibikiProps;
		} catch (Exception e) {
			throw new RuntimeException(
					"failed to start Hibiki when trying to read hibiki.properties",
					e);
		}
	}
    
    /**
     * 取り込んだ入力フォーム定義の整合性を検査する。
     * @param baseDir 取り込んだ入力フォーム定義を展開済みのディレクトリ
     */
    private boolean isValidDefinition(SmartCabinet cab, String baseDir) {
        // Succeeds only if the cabinet's form factory can build a form from
        // baseDir/input-layout.xml; a null form or any exception yields false, which callers treat
        // as an invalid archive.
        String inputLayoutXml = baseDir + "/input-layout.xml";
        SmartFormFactory formFactory
            = cab.getManager().getFormFactory();
        try {
            SmartForm form = formFactory.createInstance(inputLayoutXml, true);
            if (form != null) {
                return true;
            } else {
                log.error("Failed to create SmartForm instance.");
                return false;
            }
        } catch(Exception e) {
            log.error("Invalid definitions has been uploaded.");
            return false;
        }
    }
    
    /**
     * 
     * @param binder
     * @param accountId
     * @throws IOException
     * @throws BinderException
     * @throws SmartCabinetException
     * @throws SQLException
     */
    public static void backupCurrentDefinitions(Binder binder, int accountId)
        throws IOException, BinderException, SmartCabinetException, SQLException {
        
        // Does nothing when the binder has no form. The backup goes to the binder's bak folder,
        // and failures are logged instead of thrown, so an import continues without a backup.
        SmartForm form = binder.getSmartCabinet().getForm();
        if( form != null){
        	String[] target =  EXPORT_ALL;
            SimpleDateFormat sdf;

            sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            // Example: binder 42 backed up for account 7 gives bak/binder-42-bak-<14-digit
            // timestamp>-7.zip.
            File zipFile = new File(
                    CABHelper.getAbsoluteDataFilename(binder.getBaseDirectory())
                    + "/bak/binder-" + binder.getId()
                    + "-bak-" + sdf.format(new Date()) + "-" + accountId + ".zip");

            // Creates the bak folder when it is missing.
            FileUtil.mkdirs(zipFile);

            FileOutputStream ostream = null;
            try {
                ostream = new FileOutputStream(zipFile);
                compressDefinitions(binder, target, ostream);
                checkBackupMaxSize(binder);
            } catch(Exception e) {
                log.warn("failed to create form backup in " + zipFile.getAbsolutePath(), e);
                IOUtils.closeQuietly(ostream);
                FileUtils.forceDelete(zipFile);
            }  finally {
                if (ostream != null) {
                    ostream.close();
                }
            }
        }
    }
    
    private static void checkBackupMaxSize(Binder binder) throws IOException {
        // The limit comes from the system default for this key. Values below 0 or above 1000 are
        // treated as 0, and 0 disables pruning.
        final String key = "hibiki.brd.binder-definition-backup.max-size";
        Application app = Application.getHibikiApplication();
        int max = app.getSystemDefault().defaultInt(key, 0);
        if (max < 0 || max > 1000) {
            max = 0;
        }
        if (max > 0) {
            List<BinderDefinitionBackupData> all
                = BinderDefinitionBackupUtil.getAllBackupData(binder);
            // Example: with max 10 and 11 backups, one file is removed: the last element of the
            // list returned by getAllBackupData.
            if (all.size() > max) {
                BinderDefinitionBackupData last = all.get(all.size() - 1);
                FileUtils.forceDelete(last.getZipFile());
            }
        }
    }
    
    /**
     * 
     * @param binder
     * @throws Exception
     */
    private void deleteDefinitions(Binder binder)throws Exception{
        // Removes the binder's current definition files before the imported ones are extracted.
        // The doc-export folder, intf_ files and importedInterfaces.xml are not removed here;
        // extraction overwrites any of those with the same name.
        SmartCabinet cabinet = binder.getSmartCabinet();
        String binderBase = Application.getHibikiApplication().getDataDirectory() 
            + "/" + binder.getBaseDirectory() + "/";

        /* 入力レイアウト定義ファイル */
        SmartForm form = cabinet.getForm();
        if( form != null){
            String formXml = Application.getHibikiApplication().getDataDirectory()
                + "/" + form.getXmlFilename();
            File formFile = new File(formXml);
            if (formFile.exists() && formFile.isFile())
                formFile.delete();
        }

        String extraXml = binderBase + "extrainfo.xml";
        File extraFile = new File(extraXml);

        if(extraFile.exists() && extraFile.isFile()){
            extraFile.delete();
        }

						
        /* ビュー定義ファイル */
        TableViewFactory tableViewFactory
            = cabinet.getManager().getTableViewFactory();
        List<TableView> views = tableViewFactory.getAllViews(cabinet);
        for (int i=0; i<views.size(); i++) {
            TableView v = views.get(i);

            String filename = binderBase + v.getDefinitionFilename();
            File viewFile = new File(filename);
            if (viewFile.exists() && viewFile.isFile())
                viewFile.delete();
        }

        String defaultViewFileName = binderBase + "default-view.xml";
        File defaultViewFile = new File(defaultViewFileName);
        if(defaultViewFile.exists() && defaultViewFile.isFile())
            defaultViewFile.delete();

        /* 絞り込み定義ファイル */
        DataFilterFactory dataFilterFactory
            = cabinet.getManager().getDataFilterFactory();
        List<? extends DataFilter> filters
            = dataFilterFactory.getAllFilters(cabinet);
        for (int i=0; i<filters.size(); i++) {
            DataFilter f = filters.get(i);

            String filename = binderBase + f.getDefinitionFilename();
            File filterFile = new File(filename);
            if (filterFile.exists() && filterFile.isFile())
                filterFile.delete();
        }

        String filterKeysFileName = binderBase + "filter-keys.xml";
        File filterKeysFile = new File(filterKeysFileName);
        if(filterKeysFile.exists() && filterKeysFile.isFile()){
            filterKeysFile.delete();
        }

					
        /*  連携設定 */
        List<? extends LinkageDefinition> linkages = LinkageDefinitionDAO.getAllLinkages(cabinet);
        for (int i=0; i<linkages.size(); i++) {
            LinkageDefinition l = linkages.get(i);

            String filename = binderBase + l.getDefinitionFilename();
            File linkageFile = new File(filename);
            if (linkageFile.exists() && linkageFile.isFile()){
                linkageFile.delete();
            }
            
        }

        String linkageKeysFileName = binderBase + "linkage-keys.xml";
        File linkageKeysFile = new File(linkageKeysFileName);
        if(linkageKeysFile.exists() && linkageKeysFile.isFile()){
            linkageKeysFile.delete();
        }

        /* 通知リスト */
		boolean isStandAlone = Application.getHibikiApplication().isStandAlone();
    	// The scheduler is created only when an enabled cron notification is found, and shut down
    	// in finally only in standalone mode.
    	Scheduler quartz = null;
        File notifyDir = new File(binderBase + "notify");
        if (notifyDir.exists() && notifyDir.isDirectory()){
        	try{
        		File[] files = notifyDir.listFiles();

        		for (File f : files){       
        			if (f.isFile()) {
        				
        				// スケジュール通知の場合
        				if (StringUtils.endsWith(f.getName(), ".xml")) {
        					// Notification id is the file name up to the first dot, so 12.xml
        					// gives 12.
        					String notifyId = f.getName().substring(0, f.getName().indexOf("."));
        					BinderNotifyService notifyService = BinderNotifyService.getInstance();
        					BinderNotify notify = notifyService.find(binder, notifyId);
        					
        					// Enabled cron notifications are passed to scheduleTimerBinderNotify
        					// with their enable flag cleared; a failure is logged and deletion
        					// continues.
        					if (notify != null && notify.getType().equals("cron") && notify.isEnableNotify()) {
        						try {
        							// CronTriggerの場合
        							if (quartz == null) {
        								if (isStandAlone) {
        									quartz = this.createLocalScheduler();
        								} else {
        									quartz = HibikiQuartz.getInstance();
        								}
        							}
        							notify.setEnableNotify(false);
        							notifyService.scheduleTimerBinderNotify(binder, notify, quartz);
        						} catch (Exception e) {
        							log.error("Failed to Unscheduled a quartz job."
        									+ binder.getId() + " NotifyId: " + notify.getId(), e);
        						}
        					}
        				}
        				
        				// Every regular file in notify is deleted, including those that are not
        				// .xml.
        				f.delete();
        			}        
        		}
        	}finally{
        		if(isStandAlone && quartz != null){
        			try {
						quartz.shutdown();
					} catch (SchedulerException e) {
					}
        		}
        	}        	
        }

        /* 履歴の項目表示設定 */
        File historyViewFile = FileUtil.getSafeFile(binderBase + "history.tvd");
        if (historyViewFile.exists() && historyViewFile.isFile())
            historyViewFile.delete();
					
        /* itemStyle */
        File dir = new File (binderBase);

        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();

            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".isd")) {
                    file.delete();
                }
            }
        }
        /* hooks */
        File hooksDir = new File(binderBase + "hooks");
        // The whole hooks folder is deleted, subdirectories included, unlike the notify folder
        // where only files are removed.
        if( hooksDir.exists() ){
            FileUtils.forceDelete(hooksDir);
        }
        /* display */
        File dirForDisplayItemControl = new File(binderBase);

        // Same four item-control suffixes that compressDefinitions exports.
        if (dirForDisplayItemControl.exists() && dirForDisplayItemControl.isDirectory()) {
            File[] files = dirForDisplayItemControl.listFiles();

            for (File file : files) {
                if (file.isFile() && (
                        file.getName().endsWith(".display.icd")
                        || file.getName().endsWith(".mustInput.icd")
                        || file.getName().endsWith(".valueCheck.icd")
                        || file.getName().endsWith(".select.icd"))) {
                    file.delete();
                }
            }
        }
        
    }

    /**
     * 
     * @param file
     * @param filename
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    private long saveToLocalFile(FormFile file, String filename)
        throws FileNotFoundException, IOException {

        // Copies the upload to filename in 8192-byte chunks and returns the byte count; 0 means
        // nothing was uploaded. The explicit close lets a write error surface, and closeQuietly in
        // finally covers the failure path.
        InputStream istream = file.getInputStream();
        long fileSize = 0;

        FileOutputStream ostream = null;
        try {
            ostream = new FileOutputStream(filename);

            int bytesRead = 0;
            byte[] buf = new byte[8192];

            while ((bytesRead = istream.read(buf, 0, 8192)) != -1) {
                ostream.write(buf, 0, bytesRead);
                fileSize += bytesRead;
            }

            ostream.close();
        } finally {
            IOUtils.closeQuietly(ostream);
            istream.close();
        }

        return fileSize;
    }
    
    /**
     * Same copy for a local File, used by extractDefinitionsFromAPI.
     */
    private long saveToLocalFile(File file, String filename)
        throws FileNotFoundException, IOException {

        InputStream istream = new FileInputStream(file);
        long fileSize = 0;

        FileOutputStream ostream = null;
        try {
            ostream = new FileOutputStream(filename);

            int bytesRead = 0;
            byte[] buf = new byte[8192];

            while ((bytesRead = istream.read(buf, 0, 8192)) != -1) {
                ostream.write(buf, 0, bytesRead);
                fileSize += bytesRead;
            }

            ostream.close();
        } finally {
            IOUtils.closeQuietly(ostream);
            istream.close();
        }

        return fileSize;
    }
    
    private void extractZippedDefinitions(String baseDir, String zipFilename)
        throws IOException{
        // A trailing slash is added so entry names can be appended directly.
        if (!baseDir.endsWith("/")) {
            baseDir += "/";
        }
        FileUtil.mkdirs(baseDir);
        
        ZipFile zipFile = new ZipFile(zipFilename);

        try{
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while(enumeration.hasMoreElements()){
                ZipEntry entry = enumeration.nextElement();
                // 展開先ディレクトリの外を指すエントリは無視する
                File entryFile = new File(baseDir + entry.getName());
                if (!entryFile.getCanonicalPath().startsWith(new File(baseDir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if(entry.isDirectory()){
                    (new File(baseDir + entry.getName())).mkdirs();
                }else{
                    InputStream in = zipFile.getInputStream(entry);
                    try {
                        // マスター定義情報を除きインポートファイルに追加
                        if (in != null && !StringUtils.equals(MASTER, entry.getName())
										&& !StringUtils.equals(MASTER_INTERFACE, entry.getName()) ) {
                            // Parent folders are created for nested entries such as notify/12.xml,
                            // and an existing file of the same name is overwritten.
                            File parent = (new File(baseDir + entry.getName())).getParentFile();
                            parent.mkdirs();
    
                            FileOutputStream out = new FileOutputStream(baseDir + entry.getName());
                            try {
                                IOUtils.copy(in, out);
                            } finally {
                                out.close();
                            }
                        }
                    } finally {
                        if(in != null){ in.close(); }
                    }
                }
            }
        }finally{
            zipFile.close();
        }
        
    }
    
    /**
     * 
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
	public ActionForward selectTarget(ActionMapping mapping,
                                      ActionForm _actionForm,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws Exception{
		// Default page: after the usual checks it marks a binder without a form with noForm and
		// exposes whether Master is enabled so the page can offer the master targets.
		Account viewer = SessionValidator.getRequestAccount();
        ExportDefinitionsForm actionForm = (ExportDefinitionsForm) _actionForm;
		
		Binder binder = getBinder(actionForm, request);
		if (binder == null) {
			throw new ActionErrorException("ExportDefinitions.message.noBinder", "BRD");
		}
		
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		if (!bac.isExportAndImport()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
			
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			throw new ActionErrorException("ExportDefinitions.message.noForm", "BRD");
		}
			
		SmartForm form = cabinet.getForm();
		if( form == null){
			request.setAttribute("noForm", "true");
		}

		BinderService.singleton.checkBinderDefLock( request, binder, SessionValidator.getRequestAccount() );
		setTopMenu(request, "export",  binder);
			
		request.setAttribute("binder", binder);
		request.setAttribute("canAccessMaster", Master.isEnabled());
		return mapping.findForward("select-target");
	}
	
	/**
	 * Shared by the export, import and print pages; only the menu id differs, and binderId is
	 * passed as the menu parameter.
	 */
	private void setTopMenu(HttpServletRequest request, String menuId, Binder binder) {
		MenuManager menuManager = Application.getHibikiApplication().getMenuManager();
		Map<String, String> parameterMap = new HashMap<String, String>();
		
		parameterMap.put("binderId", String.valueOf(binder.getId()));
		menuManager.setMenuToRequestById(request, "BRDExportDefinitions", menuId, parameterMap);
	}
	
	private void setupHeadersForDownload(HttpServletRequest request, HttpServletResponse response)
	{
		/* ブラウザキャッシュの指示 */
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Transfer-Encoding", "binary");

		String ua = request.getHeader("User-Agent");
		if (ua != null && ua.matches("Mozilla/.*(MSIE|Trident).*")) {
			response.setHeader("Pragma", "");
			response.setHeader("Cache-Control", "");
		} else {
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
		}
	}
	
    /**
     * 
     * @param actionForm
     * @param request
     * @return
     */
	private Binder getBinder(ExportDefinitionsForm actionForm, 
                             HttpServletRequest request){
		// Loads the binder from the form's id and stores it in the request under REQ_BINDER. A
		// BinderException is logged and yields null, so callers throw their noBinder error.
		try {
			Binder binder 
                = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
			if (binder == null) {
				return null;
			}
			request.setAttribute(REQ_BINDER, binder);
			return binder;
		}catch (BinderException e){
			log.error(e.getMessage(), e);
			return null;
		}
	}
    
    public ActionForward printBinderSetup(ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception{
        
        // Print settings page: the form is exposed as smartForm even when it is null, along with
        // whether Master is enabled.
        ExportDefinitionsForm actionForm = (ExportDefinitionsForm) _actionForm;
		
		Binder binder = getBinder(actionForm, request);
		if (binder == null) {
			throw new ActionErrorException("ExportDefinitions.message.noBinder", "BRD");
		}
		
		final Account viewer = SessionValidator.getRequestAccount();
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		if (!bac.isExportAndImport()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
			
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			throw new ActionErrorException("ExportDefinitions.message.noForm", "BRD");
		}
		
		SmartForm smartForm = cabinet.getForm();
		request.setAttribute("smartForm", smartForm);
					
		BinderService.singleton.checkBinderDefLock( request, binder, SessionValidator.getRequestAccount() );
		setTopMenu(request, "print", binder);
		request.setAttribute("canAccessMaster", Master.isEnabled());
        return mapping.findForward("print-setup");
    }
    
    public ActionForward printBinder(ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception{
        // Builds the print preview. The request form is wrapped in PrintBinderFormBean, which
        // takes the binder id and option choices from it while holding the values loaded here; the
        // bean is published as actionForm at the end.
        ExportDefinitionsForm actionForm = (ExportDefinitionsForm) _actionForm;
        PrintBinderFormBean printForm = new PrintBinderFormBean(actionForm);
        printForm.setDoPrint(true);
        request.setAttribute("showInvalidAccount", CAB.getInstance().getShowInvalidAccount());
		Binder binder = getBinder(actionForm, request);
		if (binder == null) throw new ActionErrorException("ExportDefinitions.message.noBinder", "BRD");
		
		final Account viewer = SessionValidator.getRequestAccount();
		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		if (!bac.isExportAndImport()) throw new ActionErrorException("Error.message.accessDenied", "BRD");
		
		printForm.setBinder(binder);
		request.setAttribute("binder", binder);
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) throw new ActionErrorException("ExportDefinitions.message.noForm", "BRD");
		request.setAttribute("cabinet", cabinet);
        
        setFilterListToRequst(request, viewer, binder);
        
		SmartForm smartForm = cabinet.getForm();
		request.setAttribute("smartForm", smartForm);
		
		DateSelector validityTermBegin = new DateSelector();
		// Open and close dates are wrapped in DateSelector objects for the page.
		validityTermBegin.setSelectedDate(binder.getOpenDate()); 	
		printForm.setValidityTermBegin(validityTermBegin);
		
		DateSelector validityTermEnd = new DateSelector();
		validityTermEnd.setSelectedDate(binder.getCloseDate());
		printForm.setValidityTermEnd(validityTermEnd);
		
		LinkageUtils.setLinkageListToRequst(request, binder);
		
		// Only the first lock holder, if any, is shown; an empty list gives null.
		List<PickupBinder> pickup = BinderService.singleton.getBinderLock(binder.getId());
		request.setAttribute("lockedInfo", pickup.isEmpty() ? null : pickup.get(0));
		
		List<PickupBinder> pickupDefLock = BinderService.singleton.getBinderDefLock(binder.getId());
		request.setAttribute("defLockedInfo", pickupDefLock.isEmpty() ? null : pickupDefLock.get(0));
		
		if (smartForm != null) {
			//引き継ぎアカウントフィルタ
			List<FormItem> selectedLocalGroupItemList = smartForm.getItemList();
			// Keeps only account list and account choice items that appear in the binder's read,
			// update or delete permissions under the key FORMITEM:<id>.
			CollectionUtils.filter(selectedLocalGroupItemList, new Predicate() {
				@Override
				public boolean evaluate(Object obj) {
					FormItem item = (FormItem)obj;
					if (!(item instanceof AccountListItem) && !(item instanceof AccountChoiceItem))
						return false;
					
					String key = "FORMITEM:" + item.getId();
					return binder.getPermitRead().containsKey(key)
						|| binder.getPermitUpdate().containsKey(key)
						|| binder.getPermitDelete().containsKey(key);
				}
			});
			
			if (!selectedLocalGroupItemList.isEmpty()) {
				Collections.sort(selectedLocalGroupItemList, new Comparator<FormItem>() {
					@Override
					public int compare(FormItem item1, FormItem item2) {
						// Ascending by item id.
						return item1.getId() - item2.getId();
					}
				});
			}
			request.setAttribute("selectedLocalGroupItems", selectedLocalGroupItemList);
			
			List<FormItem> items = smartForm.getItemList();
			// Keeps only items whose id is above 10000, sorted by id below.
			CollectionUtils.filter(items, new Predicate() {
				@Override
				public boolean evaluate(Object obj) {
					FormItem item = (FormItem)obj;
					return item.getId() > 10000;
				}
			});
			
			Collections.sort(items, new Comparator<FormItem>() {
				@Override
				public int compare(FormItem o1, FormItem o2) {
					return (o1.getId() - o2.getId());
				}
			});
	        request.setAttribute("items", items);
			
	        List<FormBlock> blocks = smartForm.getBlockList().getList();
	        // Regular blocks only, meta blocks removed; the sorted result also becomes the bean's
	        // active block list.
	        CollectionUtils.filter(blocks, new Predicate() {
	            @Override
	            public boolean evaluate(Object obj) {
	                FormBlock block = (FormBlock)obj;
	                return !(block instanceof MetaBlock);
	            }
	        });
	        Collections.sort(blocks, new Comparator<FormBlock>() {
	            @Override
	            public int compare(FormBlock o1, FormBlock o2) {
	                return (o1.getId() - o2.getId());
	            }
	        });
	        request.setAttribute("blocks", blocks);
	        
			
	        List<FormBlock> metaBlocks = smartForm.getBlockList().getList();
	        CollectionUtils.filter(metaBlocks, new Predicate() {
	            @Override
	            public boolean evaluate(Object obj) {
	                FormBlock block = (FormBlock)obj;
	                return (block instanceof MetaBlock);
	            }
	        });
	        // Meta block obtained through requireMetablock; all binder attribute flags below are
	        // read from it.
	        MetaBlock metaBlock = BinderService.singleton.requireMetablock(smartForm);
	        request.setAttribute("metaBlock", metaBlock);

	        
	        
	        SmartCabinetManager manager = cabinet.getManager();
	        
	        TableViewFactory viewFactory = manager.getTableViewFactory();
	        SmartFormFactory formFactory = manager.getFormFactory();
	        
	        List<? extends DataFilter> filters = manager.getDataFilterFactory().getAllFilters(cabinet);
	        request.setAttribute("filters", filters);
	        
	        List<TableView> views = viewFactory.getAllViews(cabinet);
	        // Views split by isDeletedGroup into normal and deleted groups; the copies are
	        // immutable.
	        final List<TableView> normalGroupList = ImmutableList.copyOf(
	        		Iterators.filter(views.iterator(),
	        				new  com.google.common.base.Predicate<TableView>() {
	        			@Override
	        			public boolean apply(TableView input) {
	        				return ! input.isDeletedGroup();
	        			}
	        		}));
	        final List<TableView> delGroupList = ImmutableList.copyOf(
	        		Iterators.filter(views.iterator(),
	        				new  com.google.common.base.Predicate<TableView>() {
	        			@Override
	        			public boolean apply(TableView input) {
	        				return input.isDeletedGroup();
	        			}
	        		}));
	        request.setAttribute("views", views);
	        
	        int normalDocDefaultViewId = viewFactory.getNormalDocGroupDefaultViewId(cabinet);
	        // Example: stored default 5 while the views have ids 3 and 4, or a stored 0, falls
	        // back to the first normal group view, 3. With no normal views the stored value is
	        // kept.
	        if ( (normalDocDefaultViewId == 0 || ! isExsitView(views, normalDocDefaultViewId)) && normalGroupList.size() > 0)
	        	normalDocDefaultViewId = normalGroupList.get(0).getId();
	        
	        int delGroupDelfaultViewId = viewFactory.getDeletedDocGroupDefaultViewId(cabinet);
	        if ( (delGroupDelfaultViewId == 0 || ! isExsitView(views, delGroupDelfaultViewId)) && delGroupList.size() > 0)
	        	delGroupDelfaultViewId = delGroupList.get(0).getId();
	        
	        request.setAttribute("defaultViewId",normalDocDefaultViewId);
	        request.setAttribute("defaultViewId_normalGroup", normalDocDefaultViewId);
	        request.setAttribute("defaultViewId_deletedGroup", delGroupDelfaultViewId);
	        
	        List<String> availableItems = BRD.getInstance().getAvailableItems();
	        request.setAttribute("availableItems",availableItems);
	        request.setAttribute("smartFormFactory", formFactory);
	        
			MetaBlockProperties metaBlockProperties = new MetaBlockProperties();
			metaBlockProperties.unmarshalize(metaBlock);
			metaBlockProperties.setFormItems(smartForm);
			printForm.setMetaBlockProperties(metaBlockProperties);
			
			// リアルタイムフィルタ実行対象の項目(ファイル参照項目)取得
			Set<FormItem> useableRealtimeItems = ((SmartFormImpl)smartForm).getUseableLayoutFilterItems(cabinet);
			request.setAttribute("useableRealtimeItems",useableRealtimeItems);
			
			// 実行対象項目
			Set<Integer> layoutFilterItems = ((SmartFormImpl)smartForm).getAutoUsedLayoutFilterItemIds(cabinet);
			request.setAttribute("layoutFilterItems", layoutFilterItems);
			
			// リアルタイムフィルタ実行設定
			try {
				Application app = Application.getHibikiApplication();
				Boolean useableExecRealtimeLayoutFilterFlag = (Boolean)app.getSystemDefault().getBoolean("brd.executeRealtimeFilter", false);
				request.setAttribute("useableExecRealtimeLayoutFilterFlag", useableExecRealtimeLayoutFilterFlag);
			} catch (Exception e) {
				log.info("getSystemDefault:brd.executeRealtimeFilter",e);
			}
			
			// The binder attribute section is filled only when the binderAttributes option was
			// chosen.
			if (printForm.isOptionSelected("binderAttributes")){
				
				printForm.setEnablePrinter(MetaBlockUtil.isEnablePrinter(metaBlock));
				printForm.setEnableInfo(MetaBlockUtil.isEnableInfo(metaBlock));
				printForm.setEnableGraph(MetaBlockUtil.isEnableGraph(metaBlock));
				printForm.setEnableBulkOperation(MetaBlockUtil.isEnableBulkOperation(metaBlock));
				
				printForm.setForceDisplayGraph(MetaBlockUtil.isForceDisplayGraph(metaBlock));
				printForm.setForceDisplayInfo(MetaBlockUtil.isForceDisplayInfo(metaBlock));
				printForm.setForceDisplayPrinter(MetaBlockUtil.isForceDisplayPrinter(metaBlock));
		        printForm.setForceDisplayBulkOperation(MetaBlockUtil.isForceDisplayBulkOperation(metaBlock));
		        
		        printForm.setDisplayPrinter(MetaBlockUtil.isDisplayPrinter(metaBlock));
				printForm.setDisplayInfo(MetaBlockUtil.isDisplayInfo(metaBlock));
				printForm.setDisplayLock(MetaBlockUtil.isDisplayLock(metaBlock));
				printForm.setDisplayHistory(MetaBlockUtil.isDisplayHistory(metaBlock));
				printForm.setDisplayReuse(MetaBlockUtil.isDisplayReuse(metaBlock));
				printForm.setDisplayRecalc(MetaBlockUtil.isDisplayRecalc(metaBlock));
				
				printForm.setEnableIndividualDownload(MetaBlockUtil.isEnableIndividualDownload(metaBlock));
				printForm.setEnableZipPassword(MetaBlockUtil.isEnableZipPassword(metaBlock));
				printForm.setDisplayDocExport(MetaBlockUtil.isDisplayDocExport(metaBlock));
				printForm.setEnableRecycleBin(MetaBlockUtil.isEnableRecycleBin(metaBlock));
				printForm.setEnableMySearch(MetaBlockUtil.isEnableMySearch(metaBlock));
				
				printForm.setOpenedParentChild(true);
				// The hierarchy block is looked up by block id 8000; without one a default
				// HierarchyInfo allows the BinderAdmin and FormDesigner power groups.
				HierarchyInfoBlockFactory.HierarchyInfoBlock block= (HierarchyInfoBlockFactory.HierarchyInfoBlock) smartForm.findBlock(String.valueOf(8000));
				HierarchyInfo hInfo = null;
				if (block != null) 
					hInfo = block.getHierarchyInfo();
				else {
					hInfo = new HierarchyInfo();
					hInfo.setPermitPowerGroup(new String[] {
							"BinderAdmin",
							"FormDesigner"
					});
				}
				
				printForm.setParentChildDefns(hInfo);
				
				//サイドメニュー関連
				List<FormItem> nodeNameItems = BinderAttributeUtil.grepNodeNameableItems(smartForm);
				request.setAttribute("nodeNameItems", nodeNameItems);
				
				List<FormItem> nodeNameStyleItems = BinderAttributeUtil.grepNodeNameStyleableItems(smartForm);
				request.setAttribute("nodeNameStyleItems", nodeNameStyleItems);
				
				request.setAttribute("commonKeyItems", BinderAttributeUtil.grepCommonKeyableItems(smartForm));
				
				printForm.setEnablePrinterRestrictAccount(MetaBlockUtil.isEnablePrinterRestrictAccount(metaBlock));
				printForm.setPrinterRestrictAccountList(MetaBlockUtil.getPrinterRestrictAccountList(metaBlock));
	
				//CSVダウンロード
				printForm.setOpenedCsvExport(true);
				
				printForm.setCSVExportRestrictAccountList(MetaBlockUtil.isEnableCSVExportRestrictAccount(metaBlock));
				printForm.setCsvExportRestrictAccountList(MetaBlockUtil.getCSVExportRestrictAccountList(metaBlock));
				printForm.setEnableCSVExport(MetaBlockUtil.isEnableCSVExport(metaBlock));
				printForm.setEnableCSVExtraFiles(MetaBlockUtil.isEnableCSVExtraFiles(metaBlock));
				printForm.setForceDisplayCSVExport(MetaBlockUtil.isForceDisplayCSVExport(metaBlock));
				printForm.setEnableCSVAttachment(MetaBlockUtil.isEnableCSVAttachment(metaBlock));
				printForm.setMaxCSVTotalFileSize(MetaBlockUtil.getMaxCSVTotalFileSize(metaBlock));				
				// The common key setting is a comma-separated string: "1,2" gives ["1","2"], and a
				// null value gives a list with one empty string.
				request.setAttribute("listCommonKeyItems", Arrays.asList( StringUtils.trimToEmpty(MetaBlockUtil.getCommonKeyItem(metaBlock)).split(",")));
				List<Integer> filterIdList = new ArrayList<Integer>();
				for (int filterId : hInfo.getSelectedFilters()) {
					filterIdList.add(new Integer(filterId));
				}
				request.setAttribute("filterIdList",filterIdList);
				request.setAttribute("printBinderAttribute",true);
				// 継承可能な項目を取得
				request.setAttribute("blockMap", BinderAttributeUtil.grepInheritableItem(cabinet
				.getForm()));
				// Sets showCSVExtendFeature when the hierarchy or the form's blocks allow it.
				setCSVInfoToRequest(request, binder, hInfo);
	
				// 再利用定義
				printForm.setOpenedRead(true);
				printForm.setReadDefns(DocumentReadUtils.getReadDefns(cabinet));
				
				// サブフォーム項目区分
				boolean isEnableSubForm = MetaBlockUtil.isEnableSubForm(metaBlock);
				printForm.setEnableSubForm(isEnableSubForm);
				// 展開設定(サブフォーム)
				printForm.setOpenedSubForm(isEnableSubForm);
				// メインレコード更新時にサブフォーム変更
				boolean isEnableMainRecord = MetaBlockUtil.isEnableMainRecord(metaBlock);
				printForm.setEnableMainRecord(isEnableMainRecord);
				// フォームに添付ファイル項目区分
				printForm.setEnableDownloadItemAttachFile(MetaBlockUtil.isEnableDownloadItemAttachFiles(metaBlock));
				printForm.setMaxAttachFileSize(MetaBlockUtil.getDownloadAttachFilesMaxSize(metaBlock));
				// 展開設定(添付ファイル)
				printForm.setOpenedDownloadAttachFile(MetaBlockUtil.isEnableDownloadItemAttachFiles(metaBlock));
				// いいね機能
				printForm.setEnableLike(MetaBlockUtil.isEnableLike(metaBlock));
				printForm.setOpenedLike(MetaBlockUtil.isEnableLike(metaBlock));
				printForm.setLikeData(MetaBlockUtil.getLikeData(metaBlock));
				
			}


			printForm.setActiveBlockList(blocks);


			List<OperationButton> buttonList = OperationButtonUtil.getOperationButtonsForSetting(binder);
			request.setAttribute("operationButtonList", buttonList);

			// 以下隠しオプションの実装のため部分定義
			request.setAttribute("enableRecycleBin", MetaBlockUtil.isEnableRecycleBin(metaBlock));
			// With the recycle bin enabled, normal and deleted group views are exposed separately;
			// otherwise only normal group views from the factory.
			if (MetaBlockUtil.isEnableRecycleBin(metaBlock)) {
				request.setAttribute("allViews", normalGroupList);
				request.setAttribute("allNormalGroupViews", normalGroupList);
				request.setAttribute("allDeletedGroupViews", delGroupList);
			} else {
				request.setAttribute("allViews", viewFactory.getAllNormalGroupViews(cabinet));
			}
			request.setAttribute("enablePrinter", MetaBlockUtil.isEnablePrinter(metaBlock));
			request.setAttribute("enableInfo", MetaBlockUtil.isEnableInfo(metaBlock));
			request.setAttribute("enableGraph", MetaBlockUtil.isEnableGraph(metaBlock));
			request.setAttribute("forceDisplayPrinter", MetaBlockUtil.isForceDisplayPrinter(metaBlock));
			request.setAttribute("forceDisplayInfo", MetaBlockUtil.isForceDisplayInfo(metaBlock));
			request.setAttribute("forceDisplayGraph", MetaBlockUtil.isForceDisplayGraph(metaBlock));
			final String REQ_BINDER_SERVICE = "binderService";
			request.setAttribute(REQ_BINDER_SERVICE, BinderService.singleton);
			// Filters indexed by id for lookups on the page; a duplicate id keeps the last filter.
			Map<Integer, DataFilter> filterMap = new HashMap<Integer, DataFilter>();
			for (DataFilter filter : filters) {
				filterMap.put(filter.getId(), filter);
			}
			request.setAttribute("filterMap", filterMap);
			if (MetaBlockUtil.isEnableRecycleBin(metaBlock)) {
				final List<TableView> allViewsForDetail = Lists.newArrayList();
				allViewsForDetail.addAll(normalGroupList);
				allViewsForDetail.addAll(delGroupList);
				request.setAttribute("allViews_viewDetail", allViewsForDetail);
			} else {
				request.setAttribute("allViews_viewDetail", viewFactory.getAllNormalGroupViews(cabinet));
			}
			request.setAttribute("allFilters", filters);
			request.setAttribute("availableFilters", filters);
			BinderNotifyService notifyService = BinderNotifyService.getInstance();
			List<BinderNotify> list = notifyService.findAll(binder);
			MultiMap notifyListMap = notifyService.getOrderedNotifyListMap(list);
			request.setAttribute("notifyListMap", notifyListMap);
			request.setAttribute("notifyTypes", BinderNotifyService.notifyTypeList);
			request.setAttribute("validMessageTypes", SmartdbUtil.getBinderValidMessageTypes());
			List<FormItem> customItemList = CABHelper.allTextItems.grep(CABHelper.getOuterItemList(smartForm));
			request.setAttribute("customRecipientsFormItem", customItemList);
			List<FormItem> accountItemList = CABHelper.allAccountItems.grep(CABHelper.getOuterItemList(smartForm));
			request.setAttribute("accountListFormItem", accountItemList);
			List<FormItem> fileFolderItemList = CABHelper.allFileItems.grep(CABHelper.getOuterItemList(smartForm));
			request.setAttribute("fileFolderFormItem", fileFolderItemList);
			List<? extends LinkageDefinition> allLinkages = new ArrayList<LinkageDefinition>();
			allLinkages = LinkageDefinitionDAO.getAllLinkages(cabinet);
			request.setAttribute("allLinkages", allLinkages);
			// The first registered DocExportDefinitionGetter supplies the definitions, so at least
			// one must be registered or get(0) throws.
			List<DocExportDefinitionGetter> getters = ExtensionPoints.getExtensionPoints().getInstances(
					DocExportDefinitionGetter.class, null);
			List<AbstractDocExportDefinition> allDefinitions = getters.get(0).loadAllDefinitionsFromBase(binder);
			request.setAttribute("allDefinitions", allDefinitions);
			
			// マスターインターフェース取込みのアイテムを抽出
			request.setAttribute("masterEnabled", Master.isEnabled());
			// Master data is loaded only when Master is enabled.
			if (Master.isEnabled()) {
				// 取込みインターフェース
				InterfaceImportDAO intfImpDao = new InterfaceImportDAO(binder);
				List<InterfaceImportAction.ImportedInterfaceRow> importedIntfs = Lists.newArrayList();
				for (Interface intf : intfImpDao.getImportedInterfaces()) {
					importedIntfs.add(new InterfaceImportAction.ImportedInterfaceRow(binder, intf));
				}
				request.setAttribute("importedIntfs", importedIntfs);
				
				// Imported interfaces keyed by the binder id of the interface's source binder.
				Map<Long, Interface> importedIntfs_ = Maps.newHashMap();
				for (Interface intf : binder.getImportedInterfaces()) {
					importedIntfs_.put(intf.getBinderId(), intf);
				}
				request.setAttribute("importedIntfs_", importedIntfs_);
				
				// レコード選択可能なアイテムをチェックし、マスター参照項目を抽出
				List<FormItem> masterRefButtons = Lists.newArrayList();
				// A record selector item is shown as a master reference when its referenced binder
				// has an imported interface in that map.
				for (final FormItem item : smartForm.getItemList()) {
					if (item instanceof DataRecordSelectorItem) {
						DataRecordSelectorItem docSelector = (DataRecordSelectorItem) item;
						Binder refBinder = docSelector.getBinder();
						if (refBinder != null && importedIntfs_.get(refBinder.getId()) != null) {
							masterRefButtons.add(docSelector);
						}
					}
				}
				request.setAttribute("masterRefButtons", masterRefButtons);
				
				/*
		    	 * マスターのテーブル一覧とツリー
		    	 */
				final Master master = binder.getMaster();
				// The master tree JSON is published only when it is not empty.
				if (master != null) {
					request.setAttribute("tables", master.getTables());
					
					JSONObject masterTreeJson = new JSONObject();
					MasterTree masterTree = master.newMasterTree();
					masterTreeJson = masterTree.toJSON();
					if (!masterTreeJson.isEmpty()) {
						request.setAttribute("masterTreeJson", masterTreeJson);
					}
				}
			}
				
			// ジョブの準備
			if (actionForm.isOptionSelected(EXPORT_JOB)) {
				// Jobs prepare their own print data when the job option was chosen and a
				// JobManager is registered.
				JobManager jobManager = getJobManager();
				if (jobManager != null) {
					jobManager.preparePrint(request, binder);
				}
			}			

        }
		request.setAttribute("actionForm",printForm);
		return mapping.findForward("print-preview");
        
    }
    
    @SuppressWarnings("unchecked")
    private void setFilterListToRequst(HttpServletRequest request, Account account, Binder binder) throws BinderException, SmartCabinetException {
        // Publishes the filters available to the given account as filterList.
        SmartCabinet cabinet = binder.getSmartCabinet();
        List<? extends DataFilter> filterList = new ArrayList<DataFilter>();
        filterList =cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, account);
        
        request.setAttribute("filterList", filterList);
    }

    
    private boolean isExsitView(final List<TableView> views, final int viewId) {
    	// Linear search for a view with the given id; a null list counts as not found.
    	if (views == null)
    		return false;
		for (final TableView view : views) {
			if (viewId == view.getId()) {
				return true;
			}
		}
		return false;
    }
    
	/**
	 * Request bean for the print preview. It delegates getBinderId and isOptionSelected to the
	 * wrapped form and holds the item, block, notification and binder attribute values that
	 * printBinder loads.
	 */
	public static final class PrintBinderFormBean extends ExportDefinitionsForm{
		
		private static final long serialVersionUID = 1L;
		
		private MetaBlockProperties metaBlockProperties;
		/**
		 * Wrapped request form; the source of binder id and option choices.
		 */
		private final ExportDefinitionsForm actionForm;
		private Binder binder;
		private DateSelector validityTermBegin;
		
		/**
		 * Blocks considered active by isActiveBlock; empty until printBinder sets the sorted
		 * regular blocks.
		 */
		private List<FormBlock> activeBlockList = new ArrayList<FormBlock>();

		private String treeWidth;
		private String treeHeight;
		private boolean treeInheritPath;
		
		private boolean enablePrinter = false;  
		private boolean enableInfo = false;  
		private boolean enableGraph = false;

		private boolean enableBulkOperation = false;
		// 強制表示
		private boolean forceDisplayPrinter = false;
		private boolean forceDisplayGraph = false;
		private boolean forceDisplayInfo = false;
		private boolean forceDisplayBulkOperation = false;
		// 手動表示
		private boolean displayPrinter = false;
		private boolean displayInfo = false;
		private boolean displayDocExport = false;
		private boolean displayLock = false;
		private boolean displayHistory = false;
		private boolean displayReuse = false;
		private boolean displayRecalc = false;
		
		private boolean enablePrinterRestrictAccount = false;
		private AccountList printerRestrictAccountList = new AccountList();

		//CSVダウンロード
		private boolean enableCSVExport = false;
		private boolean enableCSVExtraFiles = false;
		private boolean forceDisplayCSVExport = false;
		private boolean enableCSVExportRestrictAccount = false;
		private AccountList csvExportRestrictAccountList = new AccountList();
		private boolean enableIndividualDownload = false;
		private boolean enableZipPassword = false;

		/**
		 * Replaced in printBinder by the binder's hierarchy data or a default; the empty instance
		 * covers pages that never set it.
		 */
		private HierarchyInfo parentChildDefns = new HierarchyInfo();
		private boolean enableMySearch = false;
		private boolean openedCsvExport = false;
		private boolean openedParentChild = false;
		
		// 再利用定義
		private DocumentReadDefinition readDefns = new DocumentReadDefinition();
		// 隠しオプションの実装のため部分定義
		private boolean openedRead;
		private boolean enableRecycleBin;
		private boolean enableCSVAttachment;
		// 合計ファイルサイズ
		private String maxCSVTotalFileSize;
		private boolean enableSubForm;
		// 展開設定(サブフォーム)
		private boolean openedSubForm;
		// メインレコード更新時にサブフォーム変更
		private boolean enableMainRecord;
		// フォームに添付ファイル項目区分
		private boolean enableDownloadItemAttachFile;
		private String maxAttachFileSize;
		// 展開設定(添付ファイル)
		private boolean openedDownloadAttachFile;
		// いいね機能
		private boolean enableLike;
		private boolean openedLike;
		private String likeData;
		
		public boolean isEnablePrinter() { return enablePrinter; }
	    public void setEnablePrinter(boolean enablePrinter) { this.enablePrinter = enablePrinter; }
	    
		public boolean isEnableInfo() { return enableInfo; }
	    public void setEnableInfo(boolean enableInfo) { this.enableInfo = enableInfo; }
	    
		public boolean isEnableGraph() { return enableGraph; }
	    public void setEnableGraph(boolean enableGraph) { this.enableGraph = enableGraph; }
	    
		public boolean isEnableBulkOperation() { return enableBulkOperation; }
	    public void setEnableBulkOperation(boolean enableBulkOperation) { this.enableBulkOperation = enableBulkOperation; }
	    
		public boolean isForceDisplayPrinter() { return forceDisplayPrinter; }
		
		/* 個別文書ダウンロード */
		public boolean isEnableIndividualDownload() { return enableIndividualDownload; }
		public void setEnableIndividualDownload(boolean enableIndividualDownload) { this.enableIndividualDownload = enableIndividualDownload; }
		
		/* zipファイルパスワード */
		public boolean isEnableZipPassword() { return enableZipPassword; }
		public void setEnableZipPassword(boolean enableZipPassword) { this.enableZipPassword = enableZipPassword; }
	    
		public void setForceDisplayPrinter(boolean forceDisplayPrinter) { this.forceDisplayPrinter = forceDisplayPrinter; }
		
		public boolean isForceDisplayGraph() { return forceDisplayGraph; }
	    public void setForceDisplayGraph(boolean forceDisplayGraph) { this.forceDisplayGraph = forceDisplayGraph; }
	    
		public boolean isForceDisplayInfo() { return forceDisplayInfo; }
	    public void setForceDisplayInfo(boolean forceDisplayInfo) { this.forceDisplayInfo = forceDisplayInfo; }
	    
		public boolean isForceDisplayBulkOperation() { return forceDisplayBulkOperation; }
	    public void setForceDisplayBulkOperation(boolean forceDisplayBulkOperation) { this.forceDisplayBulkOperation = forceDisplayBulkOperation; }
	    
		public boolean isDisplayPrinter() { return displayPrinter; }
	    public void setDisplayPrinter(boolean displayPrinter) { this.displayPrinter = displayPrinter; }
	    
		public boolean isDisplayInfo() { return displayInfo; }
	    public void setDisplayInfo(boolean displayInfo) { this.displayInfo = displayInfo; }
	    
		public boolean isDisplayLock() { return displayLock; }
	    public void setDisplayLock(boolean displayLock) { this.displayLock = displayLock; }
	    
		public boolean isDisplayHistory() { return displayHistory; }
	    public void setDisplayHistory(boolean displayHistory) { this.displayHistory = displayHistory; }
	    
		public boolean isDisplayReuse() { return displayReuse; }
	    public void setDisplayReuse(boolean displayReuse) { this.displayReuse = displayReuse; }
	    
		public boolean isDisplayRecalc() { return displayRecalc; } 
	    public void setDisplayRecalc(boolean displayRecalc) { this.displayRecalc = displayRecalc; } 
	    
		public HierarchyInfo getParentChildDefns() { return parentChildDefns; }
	    public void setParentChildDefns(HierarchyInfo parentChildDefns) { this.parentChildDefns = parentChildDefns; }
	    
	    public boolean isEnableMySearch() { return this.enableMySearch; }
	    public void setEnableMySearch(boolean enableMySearch) { this.enableMySearch = enableMySearch;}
	    
	    public boolean isOpenedCsvExport() { return openedCsvExport; }
	    public void setOpenedCsvExport(boolean openedCsvExport) { this.openedCsvExport = openedCsvExport; }
	    
	    public boolean isOpenedParentChild() { return openedParentChild; }
	    public void setOpenedParentChild(boolean openedParentChild) { this.openedParentChild = openedParentChild; }
	    
	    // 再利用定義
	    public DocumentReadDefinition getReadDefns() {return readDefns;}
	    public void setReadDefns(DocumentReadDefinition readDefns) {this.readDefns = readDefns;}
	    public boolean isOpenedRead(){ return this.openedRead;}
	    public void setOpenedRead(boolean openedRead){this.openedRead = openedRead;}
	    
	    public boolean isEnablePrinterRestrictAccount() { return this.enablePrinterRestrictAccount; }
	    public void setEnablePrinterRestrictAccount(boolean enablePrinterRestrictAccount) { this.enablePrinterRestrictAccount = enablePrinterRestrictAccount;}
	    
	    public AccountList getPrinterRestrictAccountList() { return this.printerRestrictAccountList; }
	    public void setPrinterRestrictAccountList(AccountList printerRestrictAccountList) { this.printerRestrictAccountList = printerRestrictAccountList; }
	    
	    public boolean isEnableCSVExport() { return enableCSVExport; }
	    public void setEnableCSVExport(boolean enableCSVExport) { this.enableCSVExport = enableCSVExport; }
	    
	    public boolean isEnableCSVExtraFiles() { return enableCSVExtraFiles; }
	    public void setEnableCSVExtraFiles(boolean enableCSVExtraFiles) { this.enableCSVExtraFiles = enableCSVExtraFiles; }
	    
	    public boolean isForceDisplayCSVExport() { return forceDisplayCSVExport; }
	    public void setForceDisplayCSVExport(boolean forceDisplayCSVExport) { this.forceDisplayCSVExport = forceDisplayCSVExport; }
	    
	    public boolean isEnableCSVExportRestrictAccount() { return this.enableCSVExportRestrictAccount; }
	    public void setCSVExportRestrictAccountList(boolean enableCSVExportRestrictAccount) { this.enableCSVExportRestrictAccount = enableCSVExportRestrictAccount; }
	    
	    public AccountList getCSVExportRestrictAccountList() { return this.csvExportRestrictAccountList; }
		public void setCsvExportRestrictAccountList(AccountList csvExportRestrictAccountList) { this.csvExportRestrictAccountList = csvExportRestrictAccountList; }
		
		public String getTreeWidth() { return this.treeWidth; }
		public void setTreeWidth(String treeWidth) { this.treeWidth = treeWidth; }
		
		public String getTreeHeight() { return this.treeHeight; }
		public void setTreeHeight(String treeHeight) { this.treeHeight = treeHeight; }
		
		public boolean isTreeInheritPath() { return this.treeInheritPath; }
		public void setTreeInheritPath(boolean treeInheritPath) { this.treeInheritPath = treeInheritPath; }
		
		// 隠しオプションの実装のため部分定義
		public boolean isEnableRecycleBin() { return this.enableRecycleBin; }
		public void setEnableRecycleBin(boolean enableRecycleBin ) { this.enableRecycleBin = enableRecycleBin; }

		private String title = null;
		private int titleStyle = 0;
		private String description = null;
		private int descriptionStyle = 0;
		
		private String titleColor = null;
		private String descriptionColor = null;
		
		private boolean mustInput = false;
		private String bgColor = null;
		private String bgColorPreview = null;
		
		FormItemDecorator titleDecorator = new FormItemDecorator();
		FormItemDecorator descriptionDecorator = new FormItemDecorator();
		private String customType = null;

		private String handle;
		private String type;
		private int halign = -1;
		private String[] tableViewViewer = null;
		private int itemId;
		private BinderNotify notify;
		private boolean edited;
		private BlockProperties blockProperties;
		private FormBlock block;

		public int getItemId() { return itemId; }
		public void setItemId( int itemId) { this.itemId = itemId; }
		
		public String getBgColor() { return bgColor; }
		public void setBgColor(String bgColor) { this.bgColor = bgColor; }
		public String getTitleColor() { return titleColor; }
		public void setTitleColor(String titleColor) { this.titleColor = titleColor; }
	
		public String getDescription() { return description; }
		/**
		 * Blank descriptions are stored as an empty string, never null.
		 */
		public void setDescription(String description) { this.description = StringUtil.defaultIfBlank(description, ""); }

		public boolean getMustInput() { return mustInput; }
		public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

		public int getDescriptionStyle() { return descriptionStyle; }
		public void setDescriptionStyle(int showDescription) { this.descriptionStyle = showDescription; }

		public int getTitleStyle() { return titleStyle; }
		public void setTitleStyle(int showTitle) { this.titleStyle = showTitle; }

		public String getTitle() { return title; }

		/**
		 * Title is trimmed with wtrim, and a title empty after trimming is stored as null.
		 */
		public void setTitle(String title) { 
			if( title != null){
				title = StringUtil.wtrim(title);
				if( title.length() == 0 ){
					title = null;
				}
			}
			this.title = title; 
		}

		/**
		 * Returns the literal text Null when no custom type is set.
		 */
		public String getCustomType() { return (customType != null)?customType:"Null"; }
		public void setCustomType(String customType) { this.customType = customType; }

		public FormItemDecorator getTitleDecorator() { return titleDecorator; }
		public void setTitleDecorator(FormItemDecorator titleDecorator) { this.titleDecorator = titleDecorator; }

		public FormItemDecorator getDescriptionDecorator() { return descriptionDecorator; }
		public void setDescriptionDecorator(FormItemDecorator descriptionDecorator) { this.descriptionDecorator = descriptionDecorator; }

		public String getHandle() { return handle; }
		public void setHandle(String handle) { this.handle = handle; }
		
		public int getHalign() { return halign; }
		public void setHalign(int align) { this.halign = align; }
		
		public String getDescriptionColor() { return descriptionColor; }
		public void setDescriptionColor(String descriptionColor) { this.descriptionColor = descriptionColor; }
				
		public String getBgColorPreview() { return bgColorPreview; }
		public void setBgColorPreview(String bgColorPreview) { this.bgColorPreview = bgColorPreview; }
		
		public FormBlock getBlock() { return block; }
		public void setBlock(FormBlock block) { this.block = block; }
		
		private Map<String, String> columnDetails = new HashMap<String, String>();
		private DateSelector validityTermEnd;
		
		public void setColumnDetails(Map<String, String> columnDetails) { this.columnDetails = columnDetails; }
		public Map<String, String> getColumnDetails() { return this.columnDetails; }
		public String getColumnDetail(String key) { return this.columnDetails.get(key); }
		/**
		 * Falls back to defaultValue when the key is missing or mapped to null.
		 */
		public String getColumnDetail(String key, String defaultValue) { return StringUtils.defaultString(this.columnDetails.get(key), defaultValue); }
		public boolean isEdited() { return edited; }
		public void setEdited(boolean edited) { this.edited = edited; }
		public BinderNotify getNotify() { return notify; }
		public void setNotify(BinderNotify notify) { this.notify = notify; }
		public DateSelector getValidityTermBegin() { return validityTermBegin; }
		public void setValidityTermBegin(DateSelector validityTermBegin) { this.validityTermBegin = validityTermBegin; }
		public DateSelector getValidityTermEnd() { return validityTermEnd; }
		public void setValidityTermEnd(DateSelector validityTermEnd) { this.validityTermEnd = validityTermEnd; }
		/**
		 * The only constructor; the wrapped form must be non-null since getBinderId and
		 * isOptionSelected call it.
		 */
		public PrintBinderFormBean(ExportDefinitionsForm actionForm) { this.actionForm = actionForm; }
		
		@Override
		public long getBinderId() { return actionForm.getBinderId(); }
		@Override
	    public boolean isOptionSelected(String option) { return actionForm.isOptionSelected(option); }
	    public Binder getBinder() { return binder; }
	    public void setBinder(Binder binder) { this.binder = binder; }
	    public MetaBlockProperties getMetaBlockProperties() { return metaBlockProperties; }
	    
	    public void setMetaBlockProperties(MetaBlockProperties metaBlockProperties) { this.metaBlockProperties = metaBlockProperties; }
	    public void setMetaBlockProperty(String key, Object value) { metaBlockProperties.put(key,value); }
	    public Object getMetaBlockProperty(String key) { return metaBlockProperties.get(key); }
	    /**
	     * Linear scan of the active block list by id.
	     */
	    public boolean isActiveBlock(int blockId) {
	    	for (FormBlock activeBlock : activeBlockList)
	    		if (activeBlock.getId() == blockId)
	    			return true;
	    	return false;
	    }
	    public void setActiveBlockList(List<FormBlock> activeBlockList) { this.activeBlockList = activeBlockList; }
	    
	    /**
	     * Builds fresh block properties from the cabinet and block on every call, independent of
	     * the blockProperties field.
	     */
	    public BlockProperties getBlockProperties(SmartCabinet cabinet, SimpleLayoutBlock block) throws Exception{
	    	BlockProperties props = new BlockProperties();
	    	props.setProperties(cabinet, block);
			return props;
	    }
	    
	    public BlockProperties getBlockProperties() { return blockProperties; }
		public void setBlockProperties(BlockProperties blockProperties) { this.blockProperties = blockProperties; }
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		
		
		/**
		 * Turns serialized group settings into an account list for the bean's binder; parse or
		 * lookup errors are logged and an empty list is returned.
		 */
		public  AccountList getAccountList(SimpleLayoutBlock block, String groups) {
			
			AccountList list = null;
	    	BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
			try {
				Map<String,BinderLocalGroup> groupMap;
	    		groupMap = factory.parseSerializedString(groups);
	    		list = BinderLocalGroup_AccountListImpl.getAccountListData(binder, groupMap);
			} catch (Exception e) {
				log.info("Failed on getCreatableAccountList().", e);
			}
	    	
			return (list != null) ? list : new AccountList();
	    }
	    
		/**
		 * Copies an item's display settings into the bean, then lets the item read its properties
		 * from request parameters carrying its id. Returns an empty string for an item in a
		 * regular block, and disabled for an item in a meta block, a null item or an item not
		 * derived from AbstractFormItem.
		 */
		public String setItem( SmartForm smartForm, FormItem item) {
			if (item != null) {
				setTitle(item.getTitle());
				setTitleStyle(item.getTitleStyle());
				setTitleDecorator(item.getTitleDecorator());
				setDescription(item.getDescription());
				setDescriptionStyle(item.getDescriptionStyle());
				setDescriptionDecorator(item.getDescriptionDecorator());
				setMustInput(item.getMustInputFlag() != 0);
				setCustomType(item.getTypeDescriptor());
				setBgColor(item.getBgColor() != null?item.getBgColor().toString():null);
				setBgColorPreview(getBgColor());
				setHandle(item.getHandle());
				setHalign(item.getHalign() );
				setTitleColor(item.getTitleDecorator().getColor());
				setDescriptionColor(item.getDescriptionDecorator().getColor());
				HttpServletRequest request = SessionValidator.getRequestContext();
				ExtendedHttpFormParameters params = ExtendedHttpFormParameters.createInstance(request);
				params.setIntParameter("itemId", item.getId());
				item.setProperties(params, smartForm , true);
				if (item instanceof AbstractFormItem) {
					FormBlock block= ((AbstractFormItem)item).getBlock();
					return (block != null && block instanceof MetaBlock ) ? "disabled" : "" ; 
				}
			} 
			return "disabled";
		}
	    
	    /**
	     * Ancestors from the top down, excluding the root: for a binder C under B under A under
	     * the root the result is [A, B]. A null binder gives null.
	     */
	    public List<Binder> getCrumbList(Binder binder) {
	    	ArrayList<Binder> crumbList = new ArrayList<Binder>();
	    	if (binder != null) 
				for (Binder p = binder.getParent(); ! (p == null || p instanceof RootBinder); p = p.getParent())
					crumbList.add(0,p);
			else 
				return null;
			return crumbList;
	    }

		public long getLongNumber( int num ) { return (long) num; }
	    
	    public void setTableViewViewer(String[] tableViewViewer) { this.tableViewViewer = tableViewViewer; }
	    /**
	     * Null when no viewers were set; duplicate names collapse in the set.
	     */
	    public Set<String> getTableViewViewerSet() {
			if (tableViewViewer == null)
				return null;
			return new HashSet<String>(Arrays.asList(tableViewViewer));
		}
	    /**
	     * Loads a view through the binder's cabinet; null input or any exception gives null.
	     */
	    public TableView getTableView(Binder binder, Integer viewId) {
	    	if (binder == null || viewId == null)
	    		return null;
	    	try {
	    		SmartCabinet cabinet = binder.getSmartCabinet();
	    		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
	    	
	    		return tvf.load(cabinet, viewId);
	    	} catch (Exception e) {
	    		return null;
	    	}
	    }
	    
	    /**
	     * Loads a filter the same way; null input or any exception gives null.
	     */
	    public DataFilter getFilter(Binder binder, Integer filterId) {
	    	if (binder == null || filterId == null)
	    		return null;
	    	try {
	    		SmartCabinet cabinet = binder.getSmartCabinet();
	    		DataFilterFactory dff = cabinet.getManager().getDataFilterFactory();
	    	
	    		return dff.load(cabinet, filterId.intValue());
	    	} catch (Exception e) {
	    		return null;
	    	}
	    }
	    
	    /**
	     * @return displayDocExport
	     */
	    public boolean isDisplayDocExport() {
			return displayDocExport;
		}

		/**
		 * @param displayDocExport
		 */
		public void setDisplayDocExport(boolean displayDocExport) {
			this.displayDocExport = displayDocExport;
		}
	    
	    public boolean isEnableCSVAttachment() { return enableCSVAttachment; }
	    public void setEnableCSVAttachment(boolean enableCSVAttachment) { this.enableCSVAttachment = enableCSVAttachment; }
	    
	    public String getMaxCSVTotalFileSize() { return this.maxCSVTotalFileSize; }
	    public void setMaxCSVTotalFileSize(String maxCSVTotalFileSize) { this.maxCSVTotalFileSize = maxCSVTotalFileSize; }
	    
	    public boolean isEnableSubForm() { return this.enableSubForm; }
	    public void setEnableSubForm(boolean enableSubForm) { this.enableSubForm = enableSubForm; }
	    
	    // 展開設定(サブフォーム)
	    public boolean isOpenedSubForm() { return openedSubForm; }
	    public void setOpenedSubForm(boolean openedSubForm) { this.openedSubForm = openedSubForm; }
	    // メインレコード更新時にサブフォーム変更
	    public boolean isEnableMainRecord() { return enableMainRecord; }
	    public void setEnableMainRecord(boolean enableMainRecord) { this.enableMainRecord = enableMainRecord; }
	    
	    // フォームに添付ファイル項目区分
	    public boolean isEnableDownloadItemAttachFile() { return this.enableDownloadItemAttachFile; }
	    public void setEnableDownloadItemAttachFile(boolean enableDownloadItemAttachFile) { this.enableDownloadItemAttachFile = enableDownloadItemAttachFile; }
	    public String getMaxAttachFileSize() { return maxAttachFileSize; }
	    public void setMaxAttachFileSize(String maxAttachFileSize) { this.maxAttachFileSize = maxAttachFileSize; }
	    
	    // 展開設定(添付ファイル)
	    public boolean isOpenedDownloadAttachFile() { return openedDownloadAttachFile; }
	    public void setOpenedDownloadAttachFile(boolean openedDownloadAttachFile) { this.openedDownloadAttachFile = openedDownloadAttachFile; }
	    
	    // いいね機能
	    public boolean isEnableLike() { return enableLike; }
	    public void setEnableLike(boolean enableLike) {
	    	this.enableLike = enableLike;
	    }
	    
	    public boolean isOpenedLike() { return openedLike; }
	    public void setOpenedLike(boolean openedLike) {
	    	this.openedLike = openedLike;
	    }
	    
	    public String getLikeData() { return likeData; }
	    public void setLikeData(String likeData) {
	    	this.likeData = likeData;
	    }
	    
	    /**
	     * Parses the data array of the like JSON into beans; null like data gives null instead of
	     * an empty list.
	     */
	    public List<DocumentLikeBean> getLikeDataList() {
	    	if (likeData != null) {
		    	JSONArray array = JSONArray.fromString(new JSONObject(likeData).optString("data"));
		    	List<DocumentLikeBean> list = new ArrayList<DocumentLikeBean>();
		    	for (int i=0; i<array.length(); i++ ) {
		    		JSONObject json = array.getJSONObject(i);
		    		list.add(new DocumentLikeBean(json));
		    	}
		    	return list;
	    	}
	    	return null;
	    }
	    
	    /**
	     * next-data-index from the like JSON, 0 when that key is missing, and 1 when there is no
	     * like data at all.
	     */
	    public int getLikeDataNextIndex() {
	    	if (likeData != null) {
	    		return new JSONObject(likeData).optInt("next-data-index");
	    			
	    	}
	    	return 1;
	    }
	    
	    
	}
	
	/**
	 * CSV関連の設定をリクエストに設定する
	 * @param request
	 * @param binder
	 * @param hInfo
	 * @throws BinderException
	 */
	public void setCSVInfoToRequest(HttpServletRequest request,
			Binder binder, HierarchyInfo hInfo) throws BinderException {
		// Marks showCSVExtendFeature when the hierarchy is enabled or the form has a list-type
		// layout block or a SubForm block; otherwise the attribute is left unset.
		if ( hInfo.isEnable() ) {
			request.setAttribute("showCSVExtendFeature", true);
			return;
		}
		
		SmartForm smartForm = binder.getSmartCabinet().getForm();
		FormBlockList blockList = smartForm.getBlockList();
		Iterator<?> ite = blockList.getList().iterator();
		while (ite.hasNext() ) {
			FormBlock block = (FormBlock)ite.next();
			if ( block.getTypeDescriptor().equals("ListTypeLayoutBlock") 
					|| block.getTypeDescriptor().equals("SubForm") ) {
				request.setAttribute("showCSVExtendFeature", true);
				return;
			}
		}
	}
	
}
