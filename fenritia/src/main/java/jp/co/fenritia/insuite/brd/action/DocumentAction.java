/*
 * Serves the document screens of a binder as a Struts dispatch action: new, edit, view, delete,
 * check-in and check-out, recovery, hierarchy node removal, read marks and an AJAX item-control
 * refresh. Handlers put the binder, record, cabinet, form and database into named request
 * attributes through getBinder and setDataToRequest, and later helpers and the pages read them by
 * those names. doInsert, doUpdate and doDelete check authority, locks and hook points and change
 * data in one transaction. When a save is blocked they fall back to insert, update or delete,
 * which redisplay the form with errors gathered in genericValidationErrors.
 */
package jp.co.fenritia.insuite.brd.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jp.co.fenritia.hibiki.rest.v1.util.BlockUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentActionHookPointsWrapper;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.CommentAreaItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.button.ActionButton;
import jp.co.fenritia.insuite.brd.button.ActionButtonItem;
import jp.co.fenritia.insuite.brd.button.ButtonForm;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.HierarchyDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import java.io.IOException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartcab.helper.FileFolderUtil;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionButton;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionGetter;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.system.utils.DAProf;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.lookfeel.DocumentDisplayTool;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.LockDocument;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;
import java.io.OutputStreamWriter;
import java.io.Writer;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentHierarchyManager;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordHttpRequestBackedProxy;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import org.apache.struts.action.ActionMessage;
import java.util.Arrays;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import java.util.Collections;
import java.util.HashMap;
import jp.co.fenritia.hibiki.smartdb.api.server.ReadOnlyAPIDocument;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ActionButtonCustomExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.lookfeel.BinderAttributeUtil;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.insuite.brd.form.ViewPartsBean;
import jp.co.fenritia.insuite.brd.service.ItemControlService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.DatabaseEventHandler;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;
import org.apache.struts.action.ActionErrors;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.service.DocumentService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.Callable;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullData;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import com.google.common.collect.Lists;
import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDAO;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.insuite.smartcab.ValueCheckControlTargetItem;
import jp.co.fenritia.insuite.system.utils.DateUtil;


public class DocumentAction extends _BRDDispatchAction 
{

    /**
     * Shared logger for every handler. Several steps only log their failures and carry on, such as
     * notifications, item style, item control and read status, so those failures show up in this
     * log and not on screen.
     */
    private static Log log = LogFactory.getLog(DocumentAction.class);
    
    /**
     * Resolved once, when the class loads, from the CAB singleton. It is used to load sub-form
     * cabinets and trigger cabinets by id during item control and dyna calculation, where only a
     * cabinet id is at hand.
     */
    private static SmartCabinetManager smartCabinetManager = CAB.getInstance().getSmartCabinetManager();;
    
    // リクエストに格納するオブジェクトのキー名
    public static final String REQ_BINDER            = "binder";
    /**
     * Request attribute names. Many methods below set and read the same names as string literals,
     * such as "binder", "formData" and "smartForm", so renaming one means changing the constant
     * and every literal together.
     */
    public static final String REQ_CABINET           = "cabinet";
    public static final String REQ_SMART_FORM        = "smartForm";
    public static final String REQ_SMART_DATABASE    = "smartDatabase";
    
    /**
     * Keys for the loaded record and for the block lists that setItemControlBlockListMapToRequest
     * publishes. showBlockIds and hideBlockIds are copied out of the displayControlMap entry so
     * pages can read them directly.
     */
    public static final String REQ_FORM_DATA                = "formData";
    public static final String REQ_SHOW_BLOCKIDS            = "showBlockIds";
    public static final String REQ_HIDE_BLOCKIDS            = "hideBlockIds";
    public static final String REQ_ALL_BLOCKIDS             = "allBlockIds";
    public static final String REQ_DISPLAYCONTROL_MAP       = "displayControlMap";
    public static final String REQ_TRIGGER_ITEMIDS          = "triggerItemIds";
    
    public static final String REQ_ENABLE_COMMENT               = "enableComment";
    public static final String REQ_COMMENT_POSITION             = "commentPosition";
    public static final String REQ_COMMENT_ITEM                 = "commentItem";
    
    /**
     * Key under which history stores the version list after it has been reversed.
     */
    public static final String REQ_VERSION_LIST                 = "versionList";
    
    /**
     * Attribute for the button position. doInsert, doUpdate, delete and every setButton overload
     * store it from BinderService.getButtonPosition.
     */
    private static final String REQ_BUTTON_POSITION             = "buttonPosition";
    
    public static final String REQ_EDIT_BUTTON_POSITION         = "editButtonPosition";
    
    /**
     * Holds a Boolean. insert always stores false. update, doInsert and doUpdate compute it from
     * the form's meta block, and _view forces it to false when a doPrint parameter is present.
     */
    public static final String DOWNLOAD_ITEM_ATTACHFILE         = "enableDownloadItemAttachFile";
    /**
     * notifyIds receives a query fragment, not a list. It is "&notifyType=..." on insert, view and
     * delete, or "&notifyId=..." pairs on update, and it is set only when manual notifications
     * exist.
     */
    private static final String REQ_NOTIFY_IDS                    = "notifyIds";
    private static final String REQ_NOTIFY_TYPE                   = "notifyType";
    
    /**
     * docChildCreateable is set to true only when BinderService.docChildCreateable allows a child
     * under the current record. getDataInheritePopup also sets it to false. enableDataInheritable
     * is set by getDataInheritePopup.
     */
    private static final String DOC_CHILD_CREATEABLE            = "docChildCreateable";
    private static final String DOC_DATA_INHERITABLE            = "enableDataInheritable";
    
    @Deprecated
    private static final String REQ_NOTIFY                      = "notify";
    /**
     * Attribute holding a List of ActionErrorException. addGenericValidationError creates it on
     * first use, hook-point wrappers receive it by name, and doUpdate appends conflict and save
     * errors to it after the redisplay.
     */
    public static final String REQ_GENERIC_VALIDATION_ERRORS    = "genericValidationErrors";
    /**
     * Set by doUpdate, together with fromDoUpdate, when the saved record is locked or not
     * editable. update then redisplays the edit screen with this error instead of forwarding to
     * the error page.
     */
    public static final String REQ_LOCKED_ERROR                 = "lockedError";
    /**
     * Set to true by checkItemInputError when at least one item-level error is left after
     * filtering.
     */
    public static final String REQ_ITEM_INPUT_ERROR             = "itemInputError";
    
    /**
     * System default key that _view reads with a default of true. When it is true, users who
     * cannot edit the document do not see the notify button.
     */
    public static final String BRD_DOC_VIEW_NOTIFY_BUTTON_PERMIT_UPDATE = "brd.doc-view.notify-button.require-update-authority";
    
    /**
     * Request attribute read by update and by the private setButton. When it holds Boolean true
     * and no SimpleLayoutBlock is editable, update throws access denied and setButton hides the
     * edit button.
     */
    public static final String SHOW_ERROR_WHEN_NO_EDITABLE_BLOCK = "show-error-when-no-editable-block";
    
    /**
     * System default key read on most screens. When it has a value, that string is copied to the
     * fileFolderInlineOption attribute for the pages.
     */
    public static final String CONF_FILEFOLDER_INLINE_OPTION = "hibiki.brd.filefolder-item.documentview.open-in-browser";
    
    /**
     * 1000 × 100 = 100,000 ms, that is 100 seconds. doDelete's ticket check uses the same window
     * as the literal 100000L, so changing one means changing the other.
     */
    private static final long TICKET_EXPIRE_INTERVAL = 1000 * 100;
    
    /**
     * Both fields hold process-wide singletons that all requests share. Every other field is
     * static, so one action instance holds no per-request state, as Struts requires because a
     * single instance serves concurrent requests.
     */
    private final BinderService binderService = BinderService.singleton;
    private final BinderNotifyService notifyService = BinderNotifyService.getInstance();

	/**
	 * Returns the binder for the form's binderId and caches it under the binder attribute, so
	 * later calls in the same request reuse the first lookup, including doInsert falling back into
	 * insert. A binderId of 0, a missing binder or a binder of cabinet type all throw
	 * Document.message.noBinder. A cached binder is returned without checking it against the
	 * form's id again.
	 */
	protected Binder getBinder(DocumentForm actionForm, HttpServletRequest request, Account account)
		throws BinderException
	{
		Binder binder = (Binder)request.getAttribute(REQ_BINDER);
		// A binder already stored in the request wins, even if the form's binderId has changed
		// since it was stored.
		if (binder != null) return binder;
		if (actionForm.getBinderId() == 0){
			throw new ActionErrorException( "Document.message.noBinder", 
									        "BRD");
		}
		binder = binderService.findById(actionForm.getBinderId());
		if (binder != null && binder.getType() != Binder.TYPE_CABINET){
			request.setAttribute(REQ_BINDER, binder);
			return binder;
		}
		throw new ActionErrorException( "Document.message.noBinder", 
                                        "BRD");
	}	

	/** 新規ページ表示 */
	public ActionForward insert(
		ActionMapping mapping, 
		ActionForm form,
		HttpServletRequest request, 
		HttpServletResponse response ) throws Exception
	{
		// Entry for a fresh request for the new-document screen. It starts with an empty message
		// list.
		return this.insert(mapping, form, request, response, new ActionMessages());
	}
    
    /**
     * Runs before every dispatched handler and publishes two display settings from the system
     * defaults. A lookup that throws or returns null falls back to the default: useOneLineFileName
     * becomes false and useDynamicItemWidth becomes true. Only after both attributes are set is
     * the call handed to the base dispatcher, so every page can rely on them.
     */
    @Override
    protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
            HttpServletResponse response, String method) throws Exception 
    {
        Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
        Boolean useOnelineFilename = null;
        try {
            useOnelineFilename = systemDefault.getBoolean("brd.filefolder.use-oneline-filename", false);
        } catch (Exception e) {}
        if (useOnelineFilename == null) {
            useOnelineFilename = false;
        }
        request.setAttribute("useOneLineFileName", useOnelineFilename);
     
        Boolean useDynamicItemWidth = null;
        try {
            useDynamicItemWidth = systemDefault.getBoolean("brd.doc-view.use-dynamic-item-width", true);
        } catch (Exception e) {}
        if (useDynamicItemWidth == null) {
            useDynamicItemWidth = true;
        }
        request.setAttribute("useDynamicItemWidth", useDynamicItemWidth);
        
        return super.dispatchMethod(mapping, form, request, response, method); 
    }

	
	/**
	 * Builds the new-document screen. A GET, a setDefault request or a linkage call loads default
	 * values under a fresh transaction id. Any other POST is a redisplay, usually from doInsert
	 * after a failed save, and reuses formData when it is present. Both paths then add display
	 * tools, buttons, reuse and parent data and item control before forwarding to insert. A false
	 * answer from the before-insert hook returns null, which leaves the response to the hook.
	 */
	public ActionForward insert(
		ActionMapping mapping, 
		ActionForm form,
		HttpServletRequest request, 
		HttpServletResponse response,
		ActionMessages messages ) throws Exception
	{
		Account account = SessionValidator.getRequestAccount();
		Session session = SessionValidator.getRequestSession();
		
		DocumentForm actionForm = (DocumentForm)form;
		// A missing form goes to the error forward before any attribute is set.
		if (actionForm == null) return mapping.findForward("error");
		
        // スマート帳票業務画面内の遷移のとき、タイトル名を更新しない属性をセット
        request.setAttribute("resetWindowTitle", true);

        // displayView tells FormBlock display rules which screen is being drawn. doInsert replaces
        // it with ADD_RECEIPT after a successful save.
        request.setAttribute("displayView", FormBlock.DisplayView.ADD.toString());
		Binder binder = this.getBinder(actionForm, request, account);
		DataRecord dataRecord = null;
		
		//hookPoint 
		BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
		if (hookPoints != null) {
			Boolean hookResult = hookPoints.brdDocumentAction_beforeInsert(request, response, actionForm, messages, binder);
			if (hookResult != null && !hookResult) {
				return null;
			}
		}
		
		// バインダにアクセス権があるかチェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		// The authority check comes after the hook, so a hook may still take over the request. A
		// denial throws before the extension check runs.
		if (!bac.isDocumentCreatable()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		//Check flow control on extension point
		checkDocumentCreatable(account, binder);
		
		// A binder without a cabinet is handled like one without a form and gets the error page.
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet != null ? cabinet.getForm() : null;
		
		// フォームが未設定の場合はエラー
		if (smartForm == null){
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
		    return mapping.findForward("error-page");
		}
		// Forced off on the new screen. The view and edit screens read the flag from the form's
		// meta block instead.
		request.setAttribute(DOWNLOAD_ITEM_ATTACHFILE, false);

        //Check for binder lock
        BinderService.singleton.checkBinderLock(request, binder, account);

		
		request.setAttribute(REQ_SMART_FORM, smartForm);
		
		//-----------------------------------------------------
		// 連携情報取得
		//-----------------------------------------------------
        LinkageUtils.setLinkageListToRequst(request, binder);	
        
        // check if default button call using POST method
        String m = request.getMethod().toUpperCase();
        // Defaults are loaded when setDefault is set, on any GET, or when a linkageId parameter is
        // present even on a POST. Any other POST takes the redisplay branch. Other HTTP methods
        // take neither branch and leave dataRecord null.
        if (actionForm.getSetDefault() || "GET".equals(m) || request.getParameter("linkageId") != null) {
            //------------------------------------------------------------------
            // 初期データのセット
            //------------------------------------------------------------------
            SetToSessionHandler eventHandler = new SetToSessionHandler(SetToSessionHandler.issueTransactionId());
            
            // Loads the binder and the form's record into the request and binds the new
            // transaction id to the form and to the transactionId attribute. The record stored as
            // formData here is replaced by the parsed record at the end of this branch.
            setDataToRequest(actionForm, request, response, eventHandler, false);
            // The ReferenceUtil flags mark this parse as a document init. They are cleared in
            // finally, so a parse that throws does not leave them set.
            try {
                ReferenceUtil.setDocumentInit();
                ReferenceUtil.setNeedForceRecalItems();
                // Record id 0 with isFirstTime true makes the form produce a new record filled
                // with its default values.
                dataRecord = parseHttpParameters(account, binder, request, 0L, true);
            } finally {
                ReferenceUtil.clearDocumentInit();
                ReferenceUtil.clearNeedForceRecalItems();
            }
            
            // parent child
            if (actionForm.isRequireInsertParent() && actionForm.getParentRecordId() > 0) {
                // A child is being added under a parent that no longer accepts children. The
                // screen then switches to viewing the parent: func becomes view, recordId becomes
                // the parent id, and view draws it with the restriction message.
                if (!binderService.docChildCreateable(SessionValidator.getRequestSession(), binder, actionForm.getParentRecordId(), account)) {
                    //can not create event get the default data so we need to back to view instread insert
                    messages.add("hierarchyRestrictInfo", new HibikiActionMessage("Document.addChild.restrict.info", "BRD"));
                    actionForm.setFunc("view");
                    actionForm.setRecordId(actionForm.getParentRecordId());
                    
                    String fileFolderInlineOption = Application.getHibikiApplication()
                            .getSystemDefault().getString(CONF_FILEFOLDER_INLINE_OPTION);
                    if (fileFolderInlineOption != null) {
                        request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
                    }
                                        
                    request.setAttribute("func", actionForm.getFunc());
                    return this.view(mapping, actionForm, request, response, messages);
                }
            }
        
            // The defaultData hook may change values in dataRecord. When a JAR or simple
            // defaultData hook exists, updateSessionData replays postLoad for every item, so the
            // session-held values match what the hook produced.
            DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
            //hook point defaultData
            hp.defaultData(dataRecord, REQ_GENERIC_VALIDATION_ERRORS);
            if (hp.existJarHookPoint() || hp.existSimpleHookPoint("defaultData")) {
                updateSessionData(actionForm, smartForm, dataRecord);
            }
            
            request.setAttribute(REQ_FORM_DATA, dataRecord);
            request.setAttribute("func", actionForm.getFunc());
            
        } else if ("POST".equals(m)) {
            //-----------------------------------------------------
            // データ取得、フォーム項目からの入力情報を取得
            //-----------------------------------------------------
            dataRecord = (DataRecord)request.getAttribute(REQ_FORM_DATA);
            // formData is already present when doInsert falls back here after a failed save, so
            // the submitted values are shown again without a second parse.
            if (dataRecord == null) {
                setDataToRequest(actionForm, request, response, null, false);
                dataRecord = parseHttpParameters(account, binder, request, actionForm.getRecordId(), false);
                request.setAttribute(REQ_FORM_DATA, dataRecord);
            }
            //Validation違反の場合
            if(!dataRecord.isValid()) {
                //エラーメッセージを設定
                Exception validationException = dataRecord.getValidationException();
                // The exception of an invalid record is turned into per-item action messages.
                // checkItemInputError then flags item-level errors, and the exception stored under
                // key 9002 joins the generic list when it is an ActionErrorException.
                if(validationException instanceof SmartFormException) {
                    SmartFormException smartFormException = (SmartFormException)validationException;
                    cabinet.getManager().convertSmartFormException(cabinet, messages, smartFormException);
                    
                    //項目入力に違反の場合
                    checkItemInputError(dataRecord, smartFormException, request);
                    
                    //共通のエラーメッセージを取得
                    Exception generic = (Exception)smartFormException.get(9002);
                    if(generic instanceof ActionErrorException) {
                        addGenericValidationError(request, (ActionErrorException)generic);
                    }
                }
                
            }
            // refreshData lets hooks adjust the redisplayed record and add errors to the generic
            // list.
            DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
            //hook point refreshData
            hp.refreshData(dataRecord, REQ_GENERIC_VALIDATION_ERRORS);
            request.setAttribute("func", actionForm.getFunc());
        }

        setDisplayToolToRequest(request, binder);
        
        // Pages use this value to place the edit buttons. It comes from the form's settings.
        request.setAttribute(REQ_EDIT_BUTTON_POSITION, BinderService.singleton.getEditButtonPosition(smartForm));
        
        saveMessages(request, messages);
        ///////////////////////////////////////////////////
        //ButtonReuse対応
        if ("buttonReuse".equals(actionForm.getFunc())
                || actionForm.isFromReuse()) {
            // Button reuse gives the window the reuse title and marks the form as reused. When the
            // hierarchy feature is on and no reuse error was flagged earlier, the new document is
            // linked to the source document's parent, provided that parent is a real document and
            // still accepts children.
            HibikiMessageTool tool = new HibikiMessageTool(account.getLocale());
            request.setAttribute("appTitle", tool.get("jp.co.fenritia.hibiki.smartdb.button.reuse.ButtonReuseProperty", "BRD_Button_Reuse"));
            actionForm.setFromReuse(true);
            
            // ButtonReuse for Parent Child Reuse
            if(setHierachyInfoToRequest(request, null, smartForm) && request.getAttribute("parentChildReuseError") == null) {
            	HierarchyInfo hInfo = (HierarchyInfo)request.getAttribute("hierarchyInfo"); 
            	if(hInfo.isEnable()) {
                	// The source document is the one named by the form's binderId and recordId.
                	// Its parent's id is copied to parentRecordId, so doInsert later saves the new
                	// record under the same parent.
                	APIDocument apiDoc = SmartdbAPI.getServerSmartdbAPI().loadDocument(actionForm.getBinderId(), actionForm.getRecordId());
                	APIDocument parent = binderService.getParent(apiDoc);
                	if(parent != null && !(parent instanceof LinkDocument)) {
                		if(binderService.docChildCreateable(SessionValidator.getRequestSession(), binder, parent.getRecordId(), account)) {
	                    	actionForm.setRequireInsertParent(true);
	                    	actionForm.setParentRecordId(parent.getRecordId());
	                    	
	                    	// The parent's caption is chosen three ways. The default node name
	                    	// gives a record-id title. A title-based node name reads the form's
	                    	// title item. Otherwise the configured node name item key is read from
	                    	// the parent.
	                    	boolean isDefaultNodeNameItem = binderService.isDefaultNodeNameItem(smartForm, hInfo);
	                    	String parentchildTitle = null;
    						if( !(parent instanceof LinkDocument)) {
	                        	if(isDefaultNodeNameItem) {
	                        		parentchildTitle = new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.Hierarchy.recordId.title", "BRD", parent.getRecordId());
	                        	} else {
	                        		
	                        		String nodeNameItemKey = null;
								if (binderService.isDocTitleNodeNameItem(smartForm, hInfo)) {
		                        			nodeNameItemKey = String.valueOf(binderService.getTitleItem(smartForm).getId());
		                        		}
	                        		else {
		                        			nodeNameItemKey = hInfo.getNodeNameItem();
		                        		}
								parentchildTitle = parent.getItemDataDisplayString(nodeNameItemKey);	
	                        	}
	                        }
	                    	request.setAttribute("parent", new HierarchyDataRecord(parent.getBinderId(), parent.getRecordId(), parentchildTitle));
                		}
                	}
            	}
            }
        }
        
        // add process button
        ButtonBar bar = new ButtonBar(actionForm.isFromReuse() ? ButtonBar.InterfaceKey.DOC_REUSE : ButtonBar.InterfaceKey.DOC_INSERT);
        // Reuse screens get the DOC_REUSE button set and ordinary new screens DOC_INSERT.
        // Extensions adjust the bar against a read-only view of formData.
        customizeButtonsForDocumentAction(actionForm.isFromReuse() ? ButtonBar.InterfaceKey.DOC_REUSE : ButtonBar.InterfaceKey.DOC_INSERT, 
                request, response, account, binder.getId(), (DataRecord)request.getAttribute(REQ_FORM_DATA), bar);
        request.setAttribute("buttonBar", bar);
        
        // in case of doInsert, keep the insert operation going after an error
        if ("doInsert".equals(actionForm.getFunc())) {
            request.setAttribute("func", "doInsert_insert");
        }
        
        String fileFolderInlineOption = Application.getHibikiApplication()
                .getSystemDefault().getString(CONF_FILEFOLDER_INLINE_OPTION);
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }
        
     // ButtonReuse for Parent Child Reuse
        if (!"buttonReuse".equals(actionForm.getFunc()) 
                && !"parentDataReuse".equals(actionForm.getFunc())) {
            // Skipped for buttonReuse and parentDataReuse. parentDataReuse makes the same three
            // calls itself after copying inherited items, so its control data reflect the copied
            // values. The order matters: displayControlMap is stored first and read back by
            // getItemValueControlData, and setDyanMessageToSession then seeds the session baseline
            // that itemControl compares against.
            setItemControlBlockListMapToRequest(request, null, cabinet, session, dataRecord, account);
            getItemValueControlData(request, null, cabinet, session, dataRecord, account, (Map<String, List<Integer>>)request.getAttribute(REQ_DISPLAYCONTROL_MAP));
            setDyanMessageToSession(dataRecord, binder, actionForm, session, request);
        }
		
		return mapping.findForward("insert");
	}

	/**
	 * Asks every DenyFirstDocumentAuthorityChecker extension whether the account may not create
	 * documents in this binder. It stops at the first denial and throws access denied. With no
	 * extensions registered, creation is allowed.
	 */
	private void checkDocumentCreatable(Account account, Binder binder) {
		boolean extDocumentCreatableDenied = false;
		List<DenyFirstDocumentAuthorityChecker> extList = ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null);
		for (DenyFirstDocumentAuthorityChecker ext : extList) {
		    extDocumentCreatableDenied = ext.isCreatableDenied(binder.getId(), account);
            if (extDocumentCreatableDenied) break;
		}
		if (extDocumentCreatableDenied) {
		    throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
    }
	
	/**
	 * Fires postLoad for each item id in the record, in the record's order, through a
	 * SetToSessionHandler bound to the form's transaction id. It does nothing when the transaction
	 * id is empty or either argument is null. A new handler is built for each item, and all of
	 * them share the same transaction id.
	 */
	private void updateSessionData(DocumentForm actionForm, SmartForm smartForm, DataRecord dataRecord) throws Exception {
        if (StringUtils.isNotEmpty(actionForm.getTransactionId()) && smartForm != null && dataRecord != null) {
            Iterator<Integer> iter = dataRecord.getItemIdList().iterator();
            while(iter.hasNext()) {
                Integer itemId = iter.next();
                FormItem item = smartForm.findItem(itemId);
                FormItemData data = dataRecord.getData(itemId);
                SetToSessionHandler eventHandler2 = new SetToSessionHandler(actionForm.getTransactionId());
                if (eventHandler2 != null) {
                    eventHandler2.fireEvent("postLoad", item, data);
                }
            }
        }
    }
		
	/**
	 * Appends to the request's genericValidationErrors list, creating and storing the list on
	 * first use. Errors from validation, hooks and failed saves therefore collect in one list that
	 * the page shows.
	 */
	public static void addGenericValidationError(HttpServletRequest request, ActionErrorException actionErrorException) {
	    List<ActionErrorException> genericValidationErrors = (List<ActionErrorException>) request.getAttribute(REQ_GENERIC_VALIDATION_ERRORS);
	    if(genericValidationErrors == null) {
	        genericValidationErrors = new ArrayList<ActionErrorException>();
	        request.setAttribute(REQ_GENERIC_VALIDATION_ERRORS, genericValidationErrors);
	    }
	    genericValidationErrors.add(actionErrorException);
	}
	
	/**
	 * Parses the current request's parameters into a new record through the form. recordId 0 means
	 * a new document, and isFirstTime asks for default values. calcEditableDyna is passed straight
	 * through: the save and AJAX paths pass false, while the display paths pass true through the
	 * five-argument overload. Integer.MAX_VALUE is passed as the level.
	 */
	private DataRecordImpl parseHttpParameters(Account account, Binder binder, HttpServletRequest request, long recordId, boolean isFirstTime, boolean calcEditableDyna) 
                throws BinderException 
    {
	            SmartCabinet cabinet = binder.getSmartCabinet();
	            SmartForm smartForm = cabinet.getForm();
	    
	            HttpFormParameters param = HttpFormParameters.create(request);
	            return (DataRecordImpl) smartForm.parseHttpFormParameters(account, param, cabinet, recordId, Integer.MAX_VALUE, isFirstTime, calcEditableDyna);
	        }
	

	/**
	 * Overload for display paths. It always passes true for calcEditableDyna.
	 */
	protected DataRecordImpl parseHttpParameters(Account account, Binder binder, HttpServletRequest request, long recordId, boolean isFirstTime)
		throws BinderException
	{
	    return parseHttpParameters(account, binder, request, recordId, isFirstTime, true);
	}
	
    /**
     * Applies a POST on the view screen to comment-area items only. The request parameters are
     * wrapped together with the action messages, so items can report problems into them. A missing
     * form throws IllegalArgumentException.
     */
    private void viewingUpdate(Account account, Binder binder, HttpServletRequest request, long recordId, ActionMessages messages) 
            throws BinderException 
    {
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        if(smartForm == null) throw new IllegalArgumentException("smartForm must be non null value.");
        
        HttpFormParameters param = HttpFormParameters.create(request, messages); 
        smartForm_viewingUpdate(smartForm, account, param, cabinet, recordId, Integer.MAX_VALUE);
    }
    
    /**
     * Passes the request to each CommentAreaItem on the form, all sharing one database session. An
     * ActionErrorException from any item ends the loop and reaches the caller. Any other exception
     * is logged and the next item runs. The session is closed in finally, and the time taken is
     * logged only at trace level.
     */
    private void smartForm_viewingUpdate(SmartForm smartForm, Account viewer, HttpFormParameters param, SmartCabinet cabinet, 
            long recordId, int level) 
    {
        long beginTime = 0;
        if (log.isTraceEnabled()) beginTime = System.currentTimeMillis();
        
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            Collection<CommentAreaItem> commentAreaItems = BeanFilter.isInstanceOf(CommentAreaItem.class).map(smartForm.getItemMap().values());
            CommentAreaItem commentAreaItem = null;
            for(Iterator it = commentAreaItems.iterator();it.hasNext();) {
                commentAreaItem = (CommentAreaItem)it.next(); 
                if(commentAreaItem != null) {
                    try {
                        commentAreaItem.viewingUpdate(db, param, cabinet, recordId);
                    } catch(Exception ex) {
                        if(ex instanceof ActionErrorException) {
                            throw (ActionErrorException)ex;
                        } else {
                            log.error("#viewingUpdate() throws " + ex.getMessage(), ex);
                        }
                    }
                }
            }
        } finally {
            if(db != null) db.close();
            
            if (log.isTraceEnabled()) log.trace("#viewingUpdate() took " + (System.currentTimeMillis()-beginTime) + "[ms]");
        }
    }

    /**
     * Entry for a form submission that creates a document. It starts with an empty message list.
     */
    public ActionForward doInsert(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        return this.doInsert(mapping, form, request, response, new ActionMessages());
    }
    
    /**
     * Get action button controller in edit display mode
     * @param buttonItemId
     * @param cabinet
     * @param binder
     * @param dataRecord
     * @return the controller, or null if no action button item is found
     */
    private ActionButton getActionButton(int buttonItemId, SmartCabinet cabinet, Binder binder, DataRecord dataRecord) {
        
        // Returns the form's action button item as a controller in edit mode. It returns null when
        // the id is 0 or less, or when the id does not name an ActionButtonItem; the second case
        // is logged as an error.
        if(buttonItemId > 0) {
            SmartForm smartForm = cabinet.getForm();
            FormItem item = smartForm.findItem(buttonItemId);
            if(!(item instanceof ActionButtonItem)) {
                log.error("Could not find the requested ActionButton with item id "+ buttonItemId);
                return null;
            } else {
                ActionButtonItem abi = (ActionButtonItem)item;
                ActionButton ab = abi.createController(binder, dataRecord, ButtonForm.DisplayMode.edit);
                return ab;
            }
        }
        return null;
    }

	
	
	
	


	/**
	 * 決められたフォームで実際にActionButtonそのものを実装しているオブジェクトにリダイレクトする。
	 * 
	 * @param buttonItemId Action button item ID.
	 * @param cabinet SmartCabinet of current binder.
	 * @param binder Binder.
	 * @param dataRecord DataRecord Instance.
	 * @param request HTTP request instance.
	 * @param response HTTP response instance.
	 * @param session Database session for transaction.
	 * @return Service result.
	 * @throws HibikiPluginException Throw exception if any error occurs.
	 */
	private String doActionButton( int buttonItemId, SmartCabinet cabinet, Binder binder, DataRecord dataRecord, HttpServletRequest request, HttpServletResponse response, DatabaseSession session ) throws HibikiPluginException
	{
		// Runs inside the caller's insert or update transaction, after the record has been
		// written, so the button's service sees the stored record and the same database session. A
		// missing button returns null. A button that is not meant to run with a document update is
		// logged and skipped, and also returns null.
		ActionButton ab = this.getActionButton(buttonItemId, cabinet, binder, dataRecord);
		if (ab!=null)
		{
			ab.setBinder(binder);
			ab.setDataRecord(dataRecord);
			if (!ab.runDocumentUpdateBeforeButtonAction())
			{
				DocumentAction.log.error("The ActionButton of class "+ab.getClass()+" is not supposed to run together with DocumentAction's update!");
				return null;
			}
			ab.setDatabaseSession(session);
			return ab.service(request, response); 
		}
		return null;
	}
	
	private boolean forwardToActionButton( DocumentForm actionForm, SmartCabinet cabinet, Binder binder, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException, BinderException 
	{
		// A button that runs without a document update takes over by forwarding the whole request
		// to /BRDActionButton.do. The form and the button are stored under their class names, and
		// the parsed submission becomes the button's record. Returns true when it forwarded, and
		// callers must then return null without writing the response again.
		ActionButton ab = this.getActionButton(actionForm.getActionButton(), cabinet, binder, null);
		if (ab!=null && !ab.runDocumentUpdateBeforeButtonAction() )
		{
			request.setAttribute(DocumentForm.class.toString(), actionForm);
			request.setAttribute(ActionButton.class.toString(), ab);
			ab.setDataRecord(this.parseHttpParameters(SessionValidator.getAccount(request), binder, request, actionForm.getRecordId(), false));
			RequestDispatcher rd = this.getServlet().getServletContext().getRequestDispatcher("/BRDActionButton.do");
			rd.forward(request, response);
			return true;
		}
		return false;
	}
	
	
		
	/**
	 * Creates a document from the submitted form.
	 */
	public ActionForward doInsert( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages ) throws Exception
	{
		// Saves a new document from a POST. In order it loads the form's record into the request,
		// maybe forwards to an action button, parses the submission, applies item control, runs
		// the before hooks, checks authority, then inserts inside one transaction. On success it
		// fills the receipt screen and forwards to doInsert. Any refusal or failure along the way
		// falls through to insert, which redisplays the submitted values with errors. A GET goes
		// straight to that redisplay.
		DAProf prof = DAProf.startLastProfChild(SessionValidator.getRequestContext(), String.format("DocumentAction#doInsert"));
			
		DAProf child=null;
		
		final Account account = SessionValidator.getAccount(request);
		final Session session = SessionValidator.getRequestSession();
		
		request.setAttribute( "resetWindowTitle", true );		// タイトルバーも更新するため。
		final DocumentForm actionForm = (DocumentForm)form;
		// Audit operation and objective are set first, so even a rejected request is logged with
		// them. Target and result are added only after the commit.
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docInsert", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		// Loads the form's record with no event handler, which also caches binder, cabinet, form
		// and database in the request. The binder used below is read back from that attribute.
		this.setDataToRequest(actionForm, request, response, null, false);

		final Binder binder = (Binder)request.getAttribute("binder");
		final SmartCabinet cabinet = binder.getSmartCabinet();
		
		// ActionButtonの場合はbeforeDoInsertのHookPointを呼ぶ必要はない。
		if(this.forwardToActionButton(actionForm, cabinet, binder, request, response))
		{
			return null;
		}
		
		//LinkageUtils
		LinkageUtils.setLinkageListToRequst(request, binder);
		if( "POST".equals( request.getMethod() .toUpperCase() ) ) {
			LogItemValuesUtil.logItemValues(request, binder, 0L, account, "doInsert_1");
			
			request.setAttribute("func", actionForm.getFunc());

			DataRecordImpl dataRecord = null;
			try{
				// The doInsert flag marks this parse as a save, and calcEditableDyna is false
				// here. Both flags are cleared even if parsing throws.
				ReferenceUtil.setDocumentDoInsert();
				ReferenceUtil.setNeedForceRecalItems();
				dataRecord = this.parseHttpParameters( account, binder, request, 0L, false, false );
			}
			finally{
				ReferenceUtil.clearDocumentDoInsert();
				ReferenceUtil.clearNeedForceRecalItems();
			}
			
			// Item control is evaluated on the parsed values. The map is logged along with the
			// hidden blocks and stored for the upload block, before itemControlForDocumentUpload
			// clears items and recalculates.
			Map<String, List<?>> itemControlDataMap = this.getItemControlData(request, dataRecord, binder);
			LogItemValuesUtil.logHiddenBlocks(dataRecord, binder, account, "doInsert", itemControlDataMap);
			request.setAttribute("itemControlMap", itemControlDataMap);// 書類アップロードブロック用
			
			itemControlForDocumentUpload(cabinet, itemControlDataMap, dataRecord, binder);
			
			// BRD custom service
			Boolean beforeHookOK = Boolean.TRUE;
			BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
			if(hookPoints != null)
			{
				beforeHookOK = hookPoints.brdDocumentAction_beforeDoInsert(request, response, actionForm, actionMessages, binder, dataRecord);
				// A null answer from the hook counts as approval. Only an explicit false stops the
				// save.
				if(beforeHookOK==null)
					beforeHookOK = Boolean.TRUE;
			}
			
			// 書類記録を許可しないバインダーの文書作成は禁止。サーバ側チェック。
			BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
			if( !bac.isDocumentCreatable() ) throw new ActionErrorException( "Error.message.accessDenied", "BRD" );
			this.checkDocumentCreatable(account, binder);
			
			// checkBinderLock returns false when the binder is locked. That blocks the save, but
			// the screen is still redisplayed through insert.
			boolean binderLockErr = !BinderService.singleton.checkBinderLock(request,binder,SessionValidator.getRequestAccount());
			
			if( dataRecord != null )
			{	
				request.setAttribute("formData", dataRecord);
				
				// 書類出力定義ボタンの取得
				List<DocExportDefinitionGetter> getters = ExtensionPoints.getExtensionPoints().getInstances(DocExportDefinitionGetter.class, null);
				// Only the first registered DocExportDefinitionGetter is asked, so at least one
				// must be registered. Its buttons appear on the add-receipt page when there are
				// any.
				List<DocExportDefinitionButton> btnList = getters.get(0).getAllAvailableDocExportDefinitionButtons(binder);
				
				if(btnList != null && btnList.size() > 0)
				{
					request.setAttribute("docExportDefinitionButtons", btnList);
					request.setAttribute("currentPage", "add_receipt");
				}
								
				actionForm.setScrollPosition( 0 );

				DocumentActionHookPointsWrapper hp = null;
				// The wrapper's beforeInsert runs only when the JAR hook, validation and binder
				// lock have all passed, and a false answer blocks the save. Otherwise hp stays
				// null. The save block below has the same guard, so afterInsert is reached only
				// after hp has been set.
				if(beforeHookOK && dataRecord.isValid() && !binderLockErr)
				{
					hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
					boolean resultOK = hp.beforeInsert(dataRecord, "genericValidationErrors");
					if(!resultOK)
					{
						beforeHookOK = false;
					}
				}
					
				//check hibiki hook result
				if(beforeHookOK && dataRecord.isValid() && !binderLockErr)
				{
					// 親子データ関連の更新
					if( binderService.isHierarchyFeatureOn() && actionForm.isRequireInsertParent() && actionForm.getParentRecordId() > 0L )
					{
						HierarchyInfo hInfo = binderService.loadHierarchyInfo(cabinet.getForm());
						DataRecord parentRecord = cabinet.getDatabase().get(actionForm.getParentRecordId(), account, null);
						// When the parent no longer accepts children, a reuse flow drops the
						// parent link and flags parentChildReuseError so insert does not link it
						// again. The screen is then redisplayed through insert.
						if(!binderService.docChildCreateable(session, binder, hInfo, parentRecord, account)) {
							// 親書類の条件が、更新画面表示後に変化しているかもしれないので、再チェック
							actionMessages.add("hierarchyRestrictInfo", new HibikiActionMessage("Document.addChild.restrict.info", "BRD" ));
							if(actionForm.isFromReuse()) {
								actionForm.setRequireInsertParent(false);
								actionForm.setParentRecordId(0L);
								request.setAttribute("parentChildReuseError", true);
							}
							return insert(mapping, actionForm, request, response, actionMessages);
						}
						
						// Items chosen for inheritance that the add screen could not show are
						// copied from the parent into the new record before it is saved.
						// parentDataReuse builds that selectedInheritItems list.
						if(StringUtils.isNotBlank(actionForm.getSelectedInheritItems())) {
							copyForceItemDataToRecordBeforeInsert(actionForm, binder, dataRecord, parentRecord, hInfo, account);
						}
					}
					
	
					DatabaseSession db = null;
					try{
						db =  Application.getHibikiApplication().getDatabaseSession();
						// The insert, the action button, the transaction hook and the parent link
						// share this transaction. A failure in any of them rolls back the new
						// record too.
						db.beginTransaction();
						
						LogItemValuesUtil.logItemValues(dataRecord, binder, account, "doInsert_2");
						
						
						// The steps after this call read dataRecord.getRecordId() for the parent
						// link, the audit target and the receipt screen.
						cabinet.getDatabase().insert( db, dataRecord, account );
						
						// カスタムサービス.
						this.doActionButton( actionForm.getActionButton(), cabinet, binder, dataRecord, request, response, db );
						if( hookPoints!=null)
						{
							hookPoints.brdDocumentAction_transactionForInsert(request, response, actionForm, actionMessages, db, binder, dataRecord);
						}
						// hierachy系　親子関係の設定
						if( BinderService.singleton.isHierarchyFeatureOn() && actionForm.isRequireInsertParent() && actionForm.getParentRecordId() > 0L )
						{
							// The parent link is saved with this binder's id on both sides, for
							// the parent and for the child.
							BinderService.singleton.saveParentDoc( db, binder.getId(), actionForm.getParentRecordId(), binder.getId(), dataRecord.getRecordId() ); 
						}
						db.commit();

						AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(dataRecord.getRecordId()), "BRD");
						AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
						
						// BRD custom extension
						if(hookPoints != null)
						{
							// Hooks here run after the commit and see the saved record. The JAR
							// hook runs before the wrapper's afterInsert.
							hookPoints.brdDocumentAction_afterDoInsert(request, response, actionForm, actionMessages, binder, dataRecord);
						}
						hp.afterInsert(dataRecord, "genericValidationErrors");
						
						ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_RECEIPT);
						customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_RECEIPT, request, response, account, binder.getId(), dataRecord, bar);
						request.setAttribute("buttonBar", bar);
						
						request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
						
						// Automatic insert notifications are sent at once. A failure is logged and
						// does not undo the insert.
						try{
							List<BinderNotify> autoNotifyList = notifyService.getAllAvailableNotify(db, binder, account, session, "insert", Boolean.valueOf(true), null, dataRecord);
							for (BinderNotify n : autoNotifyList)
							{
								BinderEventNotify.sendEvent(n.getId(), binder, dataRecord, account, false);
							}
						}
						catch (Exception e)
						{
							DocumentAction.log.error(null, e);
						}
						 
						
						// Only whether manual notifications exist matters here. The page receives
						// the fixed fragment &notifyType=insert, not the notification ids.
						List<BinderNotify> manualNotifyList = notifyService.getAllAvailableNotify(db, binder, account, session, "insert", Boolean.valueOf(false), null, dataRecord);
						List<String> manualNotifyIdList = (List<String>)CollectionUtils.collect(manualNotifyList, new Transformer()
						{

							@Override
							public Object transform(Object input)
							{
								return ((BinderNotify)input).getId();
							}
						});
						if (!manualNotifyIdList.isEmpty()){
							String notifyParams = "&notifyType=insert" ;
							request.setAttribute("notifyIds", notifyParams);
						}
						request.setAttribute("notifyType", "insert" );
						
						// Temporary upload files kept under the transaction id are removed once
						// the document is saved.
						HttpFormParameters param = HttpFormParameters.create(request);
						String transactionId = SetToSessionHandler.getParamTransactionId(param);
						if( !StringUtils.isEmpty(transactionId) ) {
							SetToSessionHandler.clearTemporaryFiles(transactionId);
						}
						SmartForm smartForm = (SmartForm)request.getAttribute("smartForm");
					    request.setAttribute("buttonPosition",BinderService.singleton.getButtonPosition(smartForm));
						
						this.saveMessages(request, actionMessages);
						//ボタンをロード
						this.setButton(mapping, actionForm, request, response, actionMessages, smartForm, binder, account);
						//ツールをロード
						this.setDisplayToolToRequest(request, binder);
						request.setAttribute("displayView", FormBlock.DisplayView.ADD_RECEIPT.toString());
						actionForm.setRecordId(dataRecord.getRecordId());
						
						boolean enableDownloadItemAttachFile = MetaBlockUtil.isEnableDownloadItemAttachFiles(smartForm.findMetaBlock());
						request.setAttribute("enableDownloadItemAttachFile", enableDownloadItemAttachFile);
						//項目スタイル
						//parseHttpParametersの後に、再度ItemStyleMapの取得
						setItemStyleToRequest(request, db, cabinet, session, dataRecord, account, new ArrayList<Integer>(smartForm.getItemMap().keySet()));
						
						//階層情報
						if(setHierachyInfoToRequest(request, session, cabinet.getForm())) {
							HierarchyInfo hInfo = (HierarchyInfo)request.getAttribute("hierarchyInfo");
							if(binderService.docChildCreateable(session, binder, hInfo, dataRecord, account)) {
								request.setAttribute("docChildCreateable", true);
							}
						}
						request.setAttribute("fileFolderUtil", new FileFolderUtil());
						
						setReadingStatus(request, binder, dataRecord, account);					
						setDocumentLikeList(request, binder, dataRecord, account);
						
						// Processモジュール
						String processIdString = StringUtils.trimToEmpty(request.getParameter("processId"));
						// processId is 0 when the parameter is blank. It is stored as
						// processInstanceIdForReuse for the page.
						long processId=0L;
						if(!StringUtils.isEmpty(processIdString))
						{
							processId=Long.parseLong(processIdString);
						}
						request.setAttribute("processInstanceIdForReuse", processId);
						
						setItemControlBlockListMapToRequest(request, null, cabinet, session, dataRecord, account);

						String fileFolderInlineOption = Application.getHibikiApplication().getSystemDefault().getString("hibiki.brd.filefolder-item.documentview.open-in-browser");
						if(fileFolderInlineOption != null)
						{
							request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
						}
						
						request.setAttribute("func", actionForm.getFunc());
						return mapping.findForward( "doInsert" );
					}catch( Exception ex ) {
						// Any failure in the transaction or in the receipt setup rolls back and
						// becomes a generic error. The error is the ActionErrorException that
						// extractActionErrorException finds, or else a new one with
						// error.message.exception. Control then reaches the insert redisplay.
						if(db!=null) db.rollback();
						DocumentAction.log.error( "failed to create new document because of an exception", ex );
						ActionErrorException ae = ActionErrorException.extractActionErrorException( ex );
						if( ae==null ) ae = new ActionErrorException( ex, "error.message.exception", "HBK" );
						DocumentAction.addGenericValidationError( request, ae );
					}
					finally {
						DAProf.finishProf(prof);
						if(db!=null) db.close();
					}
				}//end of check hibiki hook result
			}
		}
		// Every path that does not reach the receipt forward ends here and redisplays the
		// new-document screen.
		return this.insert(mapping, actionForm, request, response, actionMessages);
	}
	
	public ActionForward confirm( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// Forwards straight to confirm without loading any data.
		return mapping.findForward( "confirm" );
	}
	
	public ActionForward doConfirm( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// Forwards straight to doConfirm without loading any data.
		return mapping.findForward( "doConfirm" );
	}
	
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Entry for opening the edit screen. It starts with an empty message list.
		return update(mapping, form, request, response, new ActionMessages());
	}



    /**
     * 伝票の編集をします。
     * 
     * @param mapping
     *            Strutsマップ
     * @param _actionForm
     *            action form
     * @param request
     *            HttpServletRequest object
     * @param response
     *            HttpServletResponse object
     * @return ActionForward Struts Action Forwad class
     * @throws Exception
     *             すべての例外を外部に返す
     */
    public ActionForward update(ActionMapping mapping, ActionForm _actionForm,
    		HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages)
        throws Exception {

        // Builds the edit screen. A GET, setDefault, a checkout (fromCheckout) or a skip
        // (fromSkip) reloads the saved record under a new transaction id and stores its timestamp
        // for the later conflict check. Any other POST redisplays the submitted values, usually
        // after doUpdate failed. Then it checks edit rights, finds editable blocks and
        // display-only items, sets comment, hierarchy, button and item-control attributes, and
        // forwards to update.
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();
        
        // get data from form
        DocumentForm actionForm = (DocumentForm) _actionForm;
        request.setAttribute("resetWindowTitle", true);
        request.setAttribute("displayView", FormBlock.DisplayView.EDIT.toString());

        DataRecord dataRecord = null;
        String method = request.getMethod().toUpperCase();
        // Only an edit opened by GET with func update is audited as docEdit. Redisplays coming
        // from doUpdate keep the audit values doUpdate set.
        if ("GET".equals(method) && "update".equals(actionForm.getFunc())) {
            // Doc編集ボタンで開いた場合は監査ログ吐き出し
            AuditUtil.setAuditValueToRequest(
                request,
                AuditConfig.AuditField.operation,
                "docEdit",
                "BRD");
            AuditUtil.setAuditValueToRequest(
                request,
                AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()),
                "BRD");
            AuditUtil.setAuditValueToRequest(
                request,
                AuditConfig.AuditField.target,
                String.valueOf(actionForm.getRecordId()),
                "BRD");
            request.setAttribute("func", actionForm.getFunc());
        }

        // Binder情報を取得
        Binder binder = this.getBinder(actionForm, request, account);
	    
        SmartCabinet cabinet = null;

        // binderが編集作業中か判定
        BinderService.singleton.checkBinderLock(request, binder, account);

        // add linkage list as request attribute
        LinkageUtils.setLinkageListToRequst(request, binder);

        // イベントハンドラを呼び出す
        BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
        if (hookPoints != null) {
            Boolean hookResult = hookPoints.brdDocumentAction_beforeUpdate(
                    request, response, actionForm, actionMessages, binder);
            // An explicit false from beforeUpdate ends the request with null, which leaves the
            // response to the hook.
            if (hookResult != null && hookResult.booleanValue() == false) {
                return null;
            }
        }

        // 登録時にエラーが発生した場合の処理
        Boolean useGetMethod = 
                (Boolean)request.getAttribute("fromCheckout");
        // fromCheckout is set by checkout, and fromSkip must hold a string that is parsed as a
        // boolean. Either one makes a POST take the reload branch, as a GET does.
        boolean fromSkip = Boolean.parseBoolean(
            (String)request.getAttribute("fromSkip"));
        if (!actionForm.getSetDefault() && !"GET".equals(method)
                && (useGetMethod == null || !useGetMethod) && !fromSkip) {
            // エラーページとして呼び出された場合
            if ("POST".equals(method)) {

                // cabinetとdataRecord取得
                cabinet = binder.getSmartCabinet();
                request.setAttribute("smartForm", cabinet.getForm());
                
                // doUpdate leaves its parsed record in formData, so the redisplay shows what the
                // user sent, not the saved values.
                dataRecord = (DataRecord) request.getAttribute("formData");
                if (dataRecord == null) {
                    this.setDataToRequest(actionForm, request, response, null, false);
                    dataRecord = this.parseHttpParameters(
                        account, binder, request , actionForm.getRecordId(), false);
                    request.setAttribute("formData", dataRecord);
                }
                
                // DataRecordの検証処理(値は合っているか＝例外発生しないか)
                if (!dataRecord.isValid()) {
                    Exception validationException = dataRecord
                        .getValidationException();
                    if (validationException instanceof SmartFormException) {
                        SmartFormException smartFormException = (SmartFormException) validationException;
                        cabinet
                            .getManager()
                            .convertSmartFormException(
                                cabinet,
                                actionMessages,
                                smartFormException);
                        // 入力エラーアイテムの処理
                        checkItemInputError(dataRecord, smartFormException, request);

                        // The exception stored under key 9002 joins the generic errors only when
                        // it is an ActionErrorException.
                        Exception titleError = (Exception) smartFormException
                            .get(9002);
                        if (titleError instanceof ActionErrorException) {
                            addGenericValidationError(request,
                                    (ActionErrorException) titleError);
                        }
                    }
                }
                DocumentActionHookPointsWrapper hp = 
                    new DocumentActionHookPointsWrapper(
                        request, response, account, binder);
                hp.refreshData(
                    dataRecord, "genericValidationErrors");
            }
        } else {
            // 初回オープン時や、保存じゃない場合の元画面に戻る時は、全部データを復元する
            
            String transactionId = SetToSessionHandler.issueTransactionId();
            // A new transaction id for each opened edit. setDataToRequest binds it to the form and
            // to the transactionId attribute, and doUpdate later reads it back from the request
            // parameters to lock the record and to clear temporary files.
            SetToSessionHandler eventHandler = new SetToSessionHandler(transactionId);

            cabinet = binder.getSmartCabinet();
            SmartForm smartForm = (cabinet != null) ? cabinet.getForm() : null;
            this.parseHttpParameters(
                account, binder, request , actionForm.getRecordId(), true);
            try {
                // An ActionErrorException here, such as a missing document, goes to the error
                // forward instead of propagating.
                this.setDataToRequest(
                    actionForm, request, response, eventHandler, false);
            } catch (ActionErrorException e) {
                return error(mapping, _actionForm, request, response, e);
            }
            dataRecord = (DataRecord) request.getAttribute("formData");
            
            // set lock
            LockDocument lock = new LockDocument(request, eventHandler.getTransactionId());
            // Stores the record's timestamp under this transaction id. doUpdate's checkLock later
            // compares against it, and a false from that check is treated as an update conflict.
            lock.setDocTimeStamp(dataRecord);
            
            // 項目の値をログに記録
            LogItemValuesUtil.logItemValues(dataRecord, binder, account, "update");

            DocumentActionHookPointsWrapper hp = 
                new DocumentActionHookPointsWrapper(
                    request, response, account, binder);
            hp.loadData(dataRecord, "genericValidationErrors");
            // When a loadData hook exists, the session values are refreshed from the record as the
            // hook may have changed it, just as insert does for defaultData.
            if (hp.existJarHookPoint() ||
                    hp.existSimpleHookPoint("loadData"))
                updateSessionData(actionForm, (SmartForm)request.getAttribute("smartForm"), dataRecord);
        }
    
        // 更新権限を持ってるか？
        DataRecord data = (DataRecord) request.getAttribute("formData");
        
        DocumentAuthorityChecker authorityChecker = getDocumentAuthorityChecker(
                    request, binder, data, account);

        // Without edit rights the screen fails with a lock message naming the lock holder, or with
        // access denied, and both are audited. When the request came from doUpdate nothing is
        // raised here, because doUpdate has already put the error in lockedError.
        if (!authorityChecker.isEditable()) {
            ActionErrorException e;
            if (authorityChecker.isLocked()) {
                e = new ActionErrorException(
                    "Document.lock.err.locked.edit", "BRD",
                    new Object[] {Long.valueOf(data.getRecordId()),
                                  authorityChecker.getLockAccount().getName()
                    });
                AuditUtil.setAuditValueToRequest(request,
                        AuditConfig.AuditField.exception, e, "BRD");
            } else {
                e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
                AuditUtil.setAuditValueToRequest(request,
                        AuditConfig.AuditField.exception, e, "BRD");
            }

            if (request.getAttribute("fromDoUpdate") == null) {
                // doUpdate()にforwardしてきた場合はエラーにしない
                return error(mapping, _actionForm, request, response, e);
            }
        }

        SmartForm smartForm = (SmartForm) request.getAttribute("smartForm");
        request.setAttribute("document_checker", authorityChecker);

        // ファイルフォルダ項目のファイルダウンロード機能を有効にするか設定
        boolean enableDownloadItemAttachFile = 
            MetaBlockUtil.isEnableDownloadItemAttachFiles(smartForm.findMetaBlock());
        request.setAttribute("enableDownloadItemAttachFile", 
            Boolean.valueOf(enableDownloadItemAttachFile));

        // 階層情報をrequestに設定
        if (setHierachyInfoToRequest(request, null, smartForm)) {
            APIDocument apiDoc = new ServerAPIDocument(
                SmartdbAPI.getServerSmartdbAPI().getDocumentManager(),
                binder, data);
            setDocumentHierarchyInfotoRequest(
                request, null, smartForm, apiDoc);
        }

        // コメントを表示するか否か
        request.setAttribute("enableComment", new Boolean(
            BinderService.singleton.canAcceptComment(smartForm)));

        // コメント欄表示位置の設定
        request.setAttribute("commentPosition", BinderService.singleton
            .getMetaBlock(smartForm).getProperty("commentPosition"));      

        // コメントを接続する項目
        request.setAttribute("commentItem", 
            BinderService.singleton.findCommentItem(smartForm));

        // 「編集」ボタン表示位置の設定
        request.setAttribute("editButtonPosition", BinderService.singleton
            .getEditButtonPosition(smartForm));

        // 編集可能なブロックが無い場合、登録/編集ボタン群を非表示にする
        boolean hasEditableBlock = false;
        List<Integer> displayItemIds = new ArrayList<Integer>();
        List<Integer> displayImageItemIds = new ArrayList<Integer>();
        SmartCabinet sc = ((Binder) request.getAttribute("binder"))
            .getSmartCabinet();
        // Walks only SimpleLayoutBlocks. hasEditableBlock also counts invisible blocks and blocks
        // the account cannot display. Display-only item ids come from visible, displayable blocks
        // the account cannot edit, and image item ids from the editable ones.
        for(FormBlock blck : smartForm.getBlockList().getList()) {
            if (blck instanceof SimpleLayoutBlock) {
                boolean canEdit = blck.canEditIt(account, sc, data);
                hasEditableBlock = hasEditableBlock || canEdit;
                //非表示ブロックか表示権限無いは処理しない
                if (blck.isInvisibleBlock()) {
                    continue;
                }
                if (!blck.canDisplayIt(account, sc, data)) {
                    continue;
                }
                //編集不可な品目IDを記録
                if (!canEdit) {
                    for (FormItem item : blck.getFormItems()) {
                        displayItemIds.add(item.getId());
                    }
                } else {
                    //リアルタイム・フィルター用処理
                    for (FormItem item : blck.getFormItems()) {
                        if ("DesignImage".equals(item.getTypeDescriptor()) 
                            || "Image".equals(item.getTypeDescriptor())) {
                            displayImageItemIds.add(item.getId());
                        }
                    }
            }
        }
        }
        
        //リアルタイム・フィルター用処理（セッションに表示品目を保存）
        if (((SmartFormImpl)smartForm).isUseableExecuteRealtimeFilter()) {
            // Stored only when the form supports the realtime filter. The key is
            // displayImageItemIds followed by the binder id and the record id, so binder 5 and
            // record 12 give displayImageItemIds512.
            session.setAttribute("displayImageItemIds" + binder.getId() + actionForm
                .getRecordId(), displayImageItemIds);
        }

        //表示のみ可能な品目ID存在の場合、品目style制御情報をrequestに設定
        if (!displayItemIds.isEmpty()) {
            // Item styles are requested only for items in displayable blocks the account cannot
            // edit. When there are none, no style call is made.
            setItemStyleToRequest(request, null, sc, session, data, account, displayItemIds);
        }

        // 編集可能なブロックが無い場合にエラーとするか
        boolean showError = false;
        if (request.getAttribute("show-error-when-no-editable-block") != null) {
            showError = ((Boolean) request.getAttribute(
                "show-error-when-no-editable-block")).booleanValue();
        }
        if (showError && !hasEditableBlock) {
            // 編集可能なブロックが無い場合、エラーが発生します。
            ActionErrorException e = new ActionErrorException(
                "Error.message.accessDenied", "BRD");
            throw e;
        }

        // 「編集可能なブロックが無い場合に編集ボタンを表示する」の場合、常に登録/編集ボタン群を表示する
        boolean showEditButtons = false;
        // A showEditButtons request attribute takes precedence. Otherwise the system default is
        // used, which is false when missing or unreadable. When neither it nor any editable block
        // is present, the register and recalc buttons are hidden.
        if (request.getAttribute("showEditButtons") != null) {
            showEditButtons = ((Boolean) request
                    .getAttribute("showEditButtons")).booleanValue();
        } else {
            try {
                // デフォルトの場合、登録/編集ボタン群を非表示にする
                showEditButtons = Application.getHibikiApplication()
                    .getSystemDefault()
                    .getBoolean("brd.document.update.show-edit-buttons-when-no-editable-block", false);
            } catch (Exception e) {
                // do nothing.
            }
        }
        if (!showEditButtons && !hasEditableBlock) {
            actionForm.getParts().setVisible("registButton", false);
            actionForm.getParts().setVisible("recalcButton", false);
        }

        // 再計算が許可されていない場合、再計算ボタンを非表示にする
        DocumentDisplayTool displayTool = new DocumentDisplayTool(binder);
        // The recalc button is also hidden whenever the binder's display tool does not allow
        // recalculation, whatever blocks are editable.
        if (!displayTool.isDisplayRecalcButton()) {
            actionForm.getParts().setVisible("recalcButton", false);
        }

        // ファイルフォルダ項目のブラウザ表示設定を取得する
        String fileFolderInlineOption = Application
            .getHibikiApplication()
            .getSystemDefault()
            .getString(
                "hibiki.brd.filefolder-item.documentview.open-in-browser");
        if (fileFolderInlineOption != null)
            request.setAttribute("fileFolderInlineOption",
                fileFolderInlineOption);

        // 表示ツールをrequestに設定
        setDisplayToolToRequest(request, binder);

        // Success is audited only for a GET. A POST redisplay leaves the audit result unset here.
        if ("GET".equals(method)) {
            // 操作結果が正常｢success｣を設定する
            AuditUtil.setAuditValueToRequest(
                request,
                AuditConfig.AuditField.result,
                AuditBean.OperationResult.OK,
                "BRD");
        }

        this.saveMessages(request, actionMessages);
        
        ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_UPDATE);
        customizeButtonsForDocumentAction(
            ButtonBar.InterfaceKey.DOC_UPDATE, request, response, account, binder.getId(), data, bar);
        request.setAttribute("buttonBar", bar);
        // func is reset to update, so getItemValueControlData below also publishes select-control
        // data, which it skips for doUpdate.
        request.setAttribute("func", "update");
        // 品目拡張制御情報取得(ItemControl)
        this.setItemControlBlockListMapToRequest(request, null, cabinet, session, dataRecord, account);
        // 品目表示可能ブロックID情報をrequestに設定(品目拡張制御)
        this.getItemValueControlData(request, null, cabinet, session, dataRecord, account, 
            (Map<String, List<Integer>>) request.getAttribute("displayControlMap"));
        // 動的なメッセージ情報一覧をセッションにセットする
        this.setDyanMessageToSession(dataRecord, binder, actionForm, session, request);

        return mapping.findForward("update");
    }

    public ActionForward doUpdate(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        // Entry for saving edits. It starts with an empty message list.
        return doUpdate(mapping, actionForm, request, response, new ActionMessages());
    }
    
    /**
     * Subclasses may override this to change per-document authority. insert-side handlers, update,
     * doUpdate, delete, doDelete, _view, checkin, checkout, parentDataReuse and
     * getDataInheritePopup go through it. history, showInfo, checkLostAuthority and
     * copyForceItemDataToRecordBeforeInsert ask the binder's checker directly.
     */
    protected DocumentAuthorityChecker getDocumentAuthorityChecker(
            HttpServletRequest request,
            Binder binder, DataRecord dataRecord, Account viewer)
            throws BinderException {
        return binder.getAuthorityChecker(viewer)
                .getDocumentAuthorityChecker(dataRecord);
    }




    /**
     * Saves edits from a POST. It parses the submission, applies item control, runs the before
     * hook, checks edit rights against the saved record, takes the record lock and compares
     * timestamps, then updates inside one transaction and fills the receipt screen. When anything
     * blocks the save, it calls update to redisplay the submitted values and then adds conflict
     * and save errors. The lock is released in finally after a save attempt, and otherwise just
     * before the fallback.
     */
    public ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages) throws Exception {
		Account account = SessionValidator.getAccount(request);
		boolean conflictError = false;
		DocumentForm actionForm = (DocumentForm) _actionForm;

		request.setAttribute("resetWindowTitle", true);

        // Each step opens its own profiling span and closes it afterwards. The outer span carries
        // the binder and record ids, such as DocumentAction#doUpdate(5, 12).
        DAProf prof = DAProf.startLastProfChild(
                SessionValidator.getRequestContext(),
                String.format("DocumentAction#doUpdate(%d, %d)",
                        actionForm.getBinderId(), actionForm.getRecordId()));
        DAProf child = null;

        // 監査ログ: 操作, 対象バインダ, 対象ドキュメント
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "docUpdate", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
                String.valueOf(actionForm.getRecordId()), "BRD");

        // HTTPリクエストのパラメータからフォームデータの設定
        setDataToRequest(actionForm, request, response, null, false);

        Binder binder = (Binder) request.getAttribute("binder");
		LinkageUtils.setLinkageListToRequst(request, binder);
        SmartCabinet cabinet = binder.getSmartCabinet();
        Session session = SessionValidator.getRequestSession();

        // An action button that runs without a document update takes over the whole request here.
        // Both profiling spans are closed before returning.
        child = DAProf.startProfChild(prof, "forwardToActionButton");
        // リクエストパラメータで処理呼び分け
        if (forwardToActionButton(actionForm, cabinet, binder, request, response)) {
        	DAProf.finishProf(child);
        	DAProf.finishProf(prof);
            return null;
        }
        DAProf.finishProf(child);

        ActionErrorException lockedErr = null;
        Exception failedToSaveException = null;

		if ("POST".equals(request.getMethod().toUpperCase())) {
			request.setAttribute("func", actionForm.getFunc());
            // The submitted transaction id is echoed back, so a redisplayed page keeps posting the
            // same id.
            request.setAttribute("transactionId", actionForm.getTransactionId());
            LogItemValuesUtil.logItemValues(request, binder, actionForm.getRecordId(), account,
                    "doUpdate_1");

			DataRecordImpl dataRecord;
            try {
            	ReferenceUtil.setDocumentDoUpdate();
            	ReferenceUtil.setNeedForceRecalItems();
				// Parsed with the doUpdate flag and with calcEditableDyna false, against the
				// form's record id.
				dataRecord = parseHttpParameters(account, binder, request, actionForm.getRecordId(), false, false);
			} finally {
				ReferenceUtil.clearDocumentDoUpdate();
				ReferenceUtil.clearNeedForceRecalItems();
			}

            // ログオプション/AUDIT_LOGS: 保存時の項目コントロールマップをログ出力用(一時リクエスト属性)に保存
            Map<String, List<?>> itemControlDataMap = getItemControlData(request, dataRecord, binder);
            LogItemValuesUtil.logHiddenBlocks(dataRecord, binder, account,
                    "doUpdate", itemControlDataMap);
            request.setAttribute("itemControlMap", itemControlDataMap);

            // アップロードファイルへの項目コントロール
            itemControlForDocumentUpload(cabinet, itemControlDataMap, dataRecord, binder);

            // フックポイント (before)
            Boolean beforeHookOK = Boolean.TRUE;

            BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
            if (hookPoints != null) {
                beforeHookOK = hookPoints.brdDocumentAction_beforeDoUpdate(request, response, actionForm, actionMessages, binder, dataRecord);
                if (beforeHookOK == null) {
                    beforeHookOK = true;
                }
            }

            // The saved record may already be cached in the request under a context key built from
            // the cabinet id and the record id. It is reloaded from the database when it is
            // absent, or when both its record id and its database id differ from those of the
            // parsed record.
            DataRecord savedRecord = (DataRecordImpl) request.getAttribute(DataRecordImpl.getContextKey("savedRecord", cabinet == null ? 0 : cabinet.getId(), actionForm.getRecordId()));
            if (savedRecord == null ||
                    (savedRecord.getRecordId() != dataRecord.getRecordId() && savedRecord.getDbId() != dataRecord.getDbId())) {

                child = DAProf.startProfChild(prof, "load savedRecord");
                savedRecord = binder.getSmartCabinet().getDatabase().get(dataRecord.getRecordId(), account, null);
                DAProf.finishProf(child);
            }

            child = DAProf.startProfChild(prof, "getDocumentAuthorityChecker");
            // Edit rights are judged on the saved record, not the submitted one, so values changed
            // in the submission do not affect the check.
            DocumentAuthorityChecker dac = getDocumentAuthorityChecker(request, binder, savedRecord, account);
            DAProf.finishProf(child);

            child = DAProf.startProfChild(prof, "check isEditable");
            // Missing edit rights do not throw here. They set lockedErr, which blocks the save and
            // reaches update through the lockedError attribute.
            if (!dac.isEditable()) {
                // 編集不可
                if (dac.isLocked()) {
                    // 編集ロックがかかっている場合
                    lockedErr = new ActionErrorException("Document.lock.err.locked.edit", "BRD", new Object[]{dataRecord.getRecordId(), dac.getLockAccount().getName()});
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                    		lockedErr, "BRD");
                }
                else {
                    // 編集権限がない場合
                    lockedErr = new ActionErrorException("Error.message.accessDenied", "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                    		lockedErr, "BRD");
                }
            }
            DAProf.finishProf(child);

            // ファイル添付アイテム内の各添付ファイルのダウンロードを許可するかどうかをリクエストスコープに格納しておく
            SmartForm smartForm = (SmartForm) request.getAttribute("smartForm");
            boolean enableDownloadItemAttachFile = MetaBlockUtil.isEnableDownloadItemAttachFiles(smartForm.findMetaBlock());
            request.setAttribute("enableDownloadItemAttachFile", enableDownloadItemAttachFile);

            if (dataRecord != null) {

            	//---ドキュメントのロック取得
	            HttpFormParameters param = HttpFormParameters.create(request);
	            String transactionId = SetToSessionHandler.getParamTransactionId(param);
	            child = DAProf.startProfChild(prof, "lock.recordLock");
	            LockDocument lock = new LockDocument(request, transactionId);
	            // Unless docLockSkip is Boolean.TRUE, a record lock is requested with the argument
	            // 60, and failing to get it throws Document.message.recordLock. A failed timestamp
	            // check releases the lock at once and marks a conflict, which blocks the save
	            // while the redisplay still runs.
	            if (request.getAttribute("docLockSkip") != Boolean.TRUE) {
                    if (!lock.recordLock(binder.getId(), dataRecord.getRecordId(), 60L)) {
                        throw new ActionErrorException("Document.message.recordLock", "BRD");
                    }
                    if (!lock.checkLock(binder.getId(), dataRecord)) {
                    	// 排他エラー発生
                        lock.recordUnLock();
                    	conflictError = true;
                    }
	            }
                DAProf.finishProf(child);

                // 更新に使用する dataRecord にフォームのレコードIDを設定する。
                dataRecord.setRecordId(actionForm.getRecordId());
            	request.setAttribute("formData", dataRecord);

            	List<DocExportDefinitionGetter> getters = ExtensionPoints.getExtensionPoints().getInstances(DocExportDefinitionGetter.class, null);
            	List<DocExportDefinitionButton> btnList = getters.get(0).getAllAvailableDocExportDefinitionButtons(binder);
            	if (btnList != null && btnList.size() > 0) {
            		request.setAttribute("docExportDefinitionButtons", btnList);
            		request.setAttribute("currentPage", "edit_receipt");
            	}
            	actionForm.setScrollPosition(0);

                child = DAProf.startProfChild(prof, "checkBinderLock");
                boolean binderLockErr = !BinderService.singleton.checkBinderLock(request, binder, account);
                DAProf.finishProf(child);

                // フックポイント - BRD
                DocumentActionHookPointsWrapper hp = null;

                // beforeUpdate receives both the submitted and the saved record, so hooks can
                // compare them. A false answer blocks the save like any other check.
                if (beforeHookOK && dataRecord.isValid() && !conflictError && !binderLockErr && lockedErr == null) {
                	hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
                	child = DAProf.startProfChild(prof, "hp.beforeUpdate");
                	boolean resultOk = hp.beforeUpdate(dataRecord, savedRecord, "genericValidationErrors");
                	DAProf.finishProf(child);
                	if (!resultOk){
                		beforeHookOK = false;
                	}
                }

                // The guard is the same as above, and beforeHookOK can only have turned false
                // since, so hp is always set inside this block.
                if (beforeHookOK && dataRecord.isValid() && !conflictError && !binderLockErr && lockedErr == null) {
                    DatabaseSession db = null;

                	try {
                        child = DAProf.startProfChild(prof, "getDatabaseSession");
                	    db = Application.getHibikiApplication().getDatabaseSession();
                	    DAProf.finishProf(child);

                		db.beginTransaction();

                		LogItemValuesUtil.logItemValues(dataRecord, binder, account,
                		        "doUpdate_2");

                		child = DAProf.startProfChild(prof, "getDatabase().update");
                		// The update, the action button and the transaction hook share one
                		// transaction, so a failure in any of them rolls back all three.
                		cabinet.getDatabase().update(db, dataRecord, account);
                		DAProf.finishProf(child);

                		doActionButton(actionForm.getActionButton(), cabinet, binder, dataRecord, request, response, db);

                		// フックポイント (トランザクション内) - BRD
                		if (hookPoints != null) {
                			hookPoints.brdDocumentAction_transactionForUpdate(request, response, actionForm, actionMessages, db, binder, dataRecord);
                		}

                		// DIRTY_FLAG is set on every successful insert, update and delete.
                		request.setAttribute("DIRTY_FLAG", true);

                	    // 取得した Connection を使って commit
                	    db.commit();
                	    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                	    		AuditBean.OperationResult.OK, "BRD");

                	    // フックポイント ( post commit ) - BRD
                	    if (hookPoints != null) {
                	        child = DAProf.startProfChild(prof, "brdDocumentAction_afterDoUpdate");
                	        hookPoints.brdDocumentAction_afterDoUpdate(request, response, actionForm,
                	                actionMessages, binder, dataRecord);
                	        DAProf.finishProf(child);
                	    }

                	    child = DAProf.startProfChild(prof, "hp.afterUpdate");
                	    hp.afterUpdate(dataRecord, savedRecord, "genericValidationErrors");
                	    DAProf.finishProf(child);

                	    // ボタンの制御: 保存完了画面用
                	    ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_RECEIPT);
                	    child = DAProf.startProfChild(prof, "customizeButtonsForDocumentAction");
                	    customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_RECEIPT,
                	        request, response,
                	        account, binder.getId(), dataRecord, bar);
                	    DAProf.finishProf(child);
                	    request.setAttribute("buttonBar", bar);

                	    // レコード更新時のみ自動実行の通知アクションを取得/実行する
                        child = DAProf.startProfChild(prof, "BinderEventNotify.sendEvent");
                        // Automatic update notifications receive both the saved and the new
                        // record. A failure is logged and does not affect the committed update.
                        try {
                            List<BinderNotify> autoNotifyList = notifyService.getAllAvailableNotify(db, binder,
                                    account, session, "update", Boolean.TRUE, savedRecord, dataRecord);
                            for (BinderNotify notify : autoNotifyList) {
                                BinderEventNotify.sendEvent(notify.getId(), binder, dataRecord, account, false);
                            }
                        } catch (Exception e) {
                            log.error(null, e);
                        }
                        DAProf.finishProf(child);

                        // 手動実行の通知IDをリクエストに設定
                        child = DAProf.startProfChild(prof, "get manualNotifyIdList");
                        List<BinderNotify> manualNotifyList = notifyService.getAllAvailableNotify(db, binder, account,
                                session, "update", Boolean.FALSE, savedRecord, dataRecord);
                        // Builds the query suffix for manual notifications, e.g. ids "3" and "7"
                        // give "&notifyId=3&notifyId=7". An empty list gives an empty string and
                        // the attribute is not set.
                        List<String> manualNotifyIdList = (List<String>)CollectionUtils.collect(manualNotifyList, new Transformer(){
                            public Object transform(Object input) {
                                return ((BinderNotify)input).getId();
                            }
                        });
                        String notifyParams = StringUtils.join(manualNotifyIdList.iterator(), "&notifyId=");
                        if (StringUtils.isNotEmpty(notifyParams)) {
                            notifyParams = "&notifyId="+notifyParams;
                            request.setAttribute("notifyIds", notifyParams);
                        }
                        DAProf.finishProf(child);

                        request.setAttribute("buttonPosition", BinderService.singleton.getButtonPosition(smartForm));
                        saveMessages(request, actionMessages);
                        if (!StringUtils.isEmpty(transactionId)) {
                            SetToSessionHandler.clearTemporaryFiles(transactionId);
                        }
                        setDisplayToolToRequest(request, binder);
                        setButton(mapping, actionForm, request, response, actionMessages, smartForm, binder, account);
                        // Parent and child titles are read through the still-open session db.
                        if (setHierachyInfoToRequest(request, null, smartForm)) {
                            APIDocument apiDoc = new ServerAPIDocument(SmartdbAPI.getServerSmartdbAPI().getDocumentManager(), binder, dataRecord);
                            setDocumentHierarchyInfotoRequest(request, db, smartForm, apiDoc);
                        }

                        child = DAProf.startProfChild(prof, "setItemStyleToRequest");
                        // setItemStyleToRequest closes the session it is given, so db is not used
                        // by the receipt setup after this call.
                        setItemStyleToRequest(request, db, cabinet, session, dataRecord, account,
                                new ArrayList<>(smartForm.getItemMap().keySet()));
                        DAProf.finishProf(child);

                        request.setAttribute("displayView", FormBlock.DisplayView.EDIT_RECEIPT.toString());
                        if (setHierachyInfoToRequest(request, session, cabinet.getForm())) {
                            HierarchyInfo hInfo = (HierarchyInfo) request.getAttribute("hierarchyInfo");
                            if (binderService.docChildCreateable(session, binder, hInfo, dataRecord, account)) {
                                request.setAttribute("docChildCreateable", true);
                            }
                        }
                        request.setAttribute("fileFolderUtil", new FileFolderUtil());
                        String fileFolderInlineOption = Application.getHibikiApplication()
                                .getSystemDefault().getString("hibiki.brd.filefolder-item.documentview.open-in-browser");
                        if (fileFolderInlineOption != null) {
                            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
                        }
                        setReadingStatus(request, binder, dataRecord, account);
                        setDocumentLikeList(request, binder, dataRecord, account);
                        DAProf.finishProf(prof);
                        setItemControlBlockListMapToRequest(request, null, cabinet, session, dataRecord, account);
                        return mapping.findForward("doUpdate");
                	} catch (Exception e) {
                	    db.rollback();
                	    log.info("failed to update document " + binder + " " + dataRecord.getRecordId(), e);
                	    failedToSaveException = e;
                	} finally {
                		lock.recordUnLock();
                		if (db != null) {
                			db.close();
                		}
                	}
                }
                // Reached when the save was blocked. It releases the lock taken above before the
                // redisplay.
                lock.recordUnLock();
            }
        }

        // lockedError together with fromDoUpdate makes update show the edit screen with this error
        // instead of forwarding to the error page.
        if (lockedErr != null) {
            request.setAttribute("lockedError", lockedErr);
            request.setAttribute("fromDoUpdate", true);
        }

        // The list is fetched before the redisplay. Conflict and save-failure messages are
        // appended to it, and it is stored back after update has run.
        @SuppressWarnings(value = "unchecked")
        List<ActionErrorException> genericValidationErrors = (List<ActionErrorException>) request.getAttribute("genericValidationErrors");
        if (genericValidationErrors == null) {
            genericValidationErrors = new ArrayList<ActionErrorException>();
        }

        // 画面表示のため update 処理を実行する。
        ActionForward f = update(mapping, actionForm, request, response, actionMessages);

        if (conflictError) {
            request.setAttribute("genericValidationErrors", genericValidationErrors);

            // 排他エラーも add しておく。
            if (!Boolean.TRUE.equals(request.getAttribute("conflictError"))) {
                // conflictError marks the request, so the conflict message is added only once even
                // if doUpdate runs twice in the same request.
                genericValidationErrors.add(new ActionErrorException("Document.message.updateConflict", "BRD"));
            }

            // The action messages are replaced by an empty set, so a conflict shows only the
            // generic errors.
            ActionMessages msgs = new ActionMessages();
            saveMessages(request, msgs);

            request.setAttribute("conflictError", Boolean.TRUE);
        }

        if (failedToSaveException != null) {
            genericValidationErrors.add(new ActionErrorException("Document.message.updateError", "BRD"));
            if (failedToSaveException instanceof ActionErrorException) {
            	genericValidationErrors.add((ActionErrorException)failedToSaveException);
            }

            request.setAttribute("genericValidationErrors", genericValidationErrors);
        }

        String fileFolderInlineOption = Application.getHibikiApplication()
                .getSystemDefault().getString("hibiki.brd.filefolder-item.documentview.open-in-browser");
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }
        DAProf.finishProf(prof);

		return f;
	}

	/**
	 * 上位下位情報を取得し、画面表示用にリクエストスコープに格納する。
	 * @param request
	 * @param db
	 * @param smartForm smartForm
	 * @param apiDoc
	 * @throws Exception
	 */
	private void setDocumentHierarchyInfotoRequest(HttpServletRequest request, DatabaseSession db, SmartForm smartForm, APIDocument apiDoc) throws Exception {

		// Publishes the children and the parent of apiDoc as HierarchyDataRecord captions, and
		// sets nothing when the form has no enabled hierarchy. With db null the services do their
		// own lookups; otherwise they use the given session. LinkDocument children are skipped,
		// and a LinkDocument parent is not shown.
		HierarchyInfo hInfo = binderService.loadHierarchyInfo(smartForm);
		if (null == hInfo || !hInfo.isEnable()) {
			return;
		}

		HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());
		String parentChildTitle = null;
		boolean isDefaultNodeNameItem = binderService.isDefaultNodeNameItem(smartForm, hInfo);
		List<APIDocument> children = new ArrayList<APIDocument>();
		APIDocument parent = null;
		if(db == null){
			children = binderService.getChildren(apiDoc);
			parent = binderService.getParent(apiDoc);
		} else {
			children = binderService.getChildren(apiDoc, db);
			parent = binderService.getParent(apiDoc, db);
		}

		List<HierarchyDataRecord> childrenRecords = new ArrayList<HierarchyDataRecord>();

		// Child captions follow the node-name setting: a record-id title by default, the form's
		// title item when the title is the node name, otherwise the configured node name item.
		// parentChildTitle is assigned again for each child.
		for (APIDocument child : children) {
			if (! (child instanceof LinkDocument)) {
				if(isDefaultNodeNameItem) {
					parentChildTitle = text.get("Document.Hierarchy.recordId.title", "BRD",
																						child.getRecordId());
				} else {
					String nodeNameItemKey = "";
					if(binderService.isDocTitleNodeNameItem(smartForm, hInfo)) {
						nodeNameItemKey = String.valueOf(binderService.getTitleItem(smartForm).getId());
					} else {
						nodeNameItemKey = hInfo.getNodeNameItem();
					}
					parentChildTitle = child.getItemDataDisplayString(nodeNameItemKey);
				}
				childrenRecords.add(new HierarchyDataRecord(child.getBinderId(), child.getRecordId(), parentChildTitle));
			}
		}
		request.setAttribute("children", childrenRecords);

		HierarchyDataRecord parentRecord = null;

		// The parent caption considers only two cases: the record-id title, or the configured node
		// name item.
		if (null != parent && ! (parent instanceof LinkDocument)) {
			if(isDefaultNodeNameItem) {
				parentChildTitle = text.get("Document.Hierarchy.recordId.title", "BRD",
																					parent.getRecordId());
			} else {
				parentChildTitle = parent.getItemDataDisplayString(hInfo.getNodeNameItem());
			}
			parentRecord = new HierarchyDataRecord(parent.getBinderId(), parent.getRecordId(),
																						 parentChildTitle);
			request.setAttribute("parent", parentRecord);
		}
	}





    ////////////////////////////////////////////////////////////////
    // checkLostAuthority

    /**
     * 保存された状態と比較して, 画面処理中の実行時計算が必要な権限の喪失を検出する.
     *
     * 結果ビットの定義
     *   1st bit (i = 0): viewableChange, 詳細画面を閲覧できるかどうかの変化
     *     0: 閲覧可能 -> 閲覧可能
     *     1: 閲覧可能 -> 閲覧不能
     *   2nd bit (i = 1): editableChange, 編集できなくなるかどうかの変化
     *     0: 編集可能, または/から 編集不能
     *     1: 編集可能 -> 編集不能
     */
    public ActionForward checkLostAuthority(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Answers an AJAX check with plain text: 0: when nothing is lost, or 1: followed by the
        // message for the lost bits. Losing both view and edit sets result 3 and reads
        // Document.confirm.lostAuthority.3. A missing record or any exception answers 0:. The
        // saved record is compared with a proxy that lays the request's unsaved values over it.
        Account account = SessionValidator.getAccount(request);

        DocumentForm actionForm = (DocumentForm) _actionForm;
        long binderId = actionForm.getBinderId();
        long recordId = actionForm.getRecordId();

        Binder binder = BinderService.singleton.findById(binderId);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabase database = cabinet.getDatabase();

        StringBuilder sb = new StringBuilder();

        HibikiMessageTool text = new HibikiMessageTool();

        DataRecord savedRecord = null;
        try {
            savedRecord = ((SmartDatabaseImpl) database).getLazyLoadingRecord(recordId, account, false);

            if (savedRecord != null) {

                DataRecord unsavedRecord = new DataRecordHttpRequestBackedProxy(
                        request,
                        cabinet,
                        (DataRecordImpl) savedRecord,
                        account);

                BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
                DocumentAuthorityChecker savedChecker = bac.getDocumentAuthorityChecker(savedRecord);
                DocumentAuthorityChecker unsavedChecker = bac.getDocumentAuthorityChecker(unsavedRecord);

                int result = 0;

                // viewableChange
                if (savedChecker.isViewable() && !unsavedChecker.isViewable()) {
                    result |= 1;
                }

                // editableChange
                if (savedChecker.isEditableIfNotLocked() && !unsavedChecker.isEditableIfNotLocked()) {
                    result |= 2;
                }

                if (result == 0) {
                    sb.append("0:");
                } else {
                    sb.append("1:");
                    sb.append(text.get("Document.confirm.lostAuthority." + result, "BRD"));
                }
            } else {
                sb.append("0:");
            }
        } catch (Exception e) {
            sb.append("0:");
        }

        response.setContentType("text/plain");

        // The body is written as UTF-8 to the response stream and flushed. Returning null tells
        // Struts the response is already complete.
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");

        o.write(sb.toString());
        o.flush();

        return null;
    }

    ////////////////////////////////////////////////////////////////
    // delete

    public ActionForward delete(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Shows the delete confirmation. After the hooks it requires delete rights, audited and
        // thrown otherwise, then checks the binder lock and issues a new transaction id. It stores
        // the record timestamp for doDelete's conflict check and records the display time in the
        // session under getDeleteDocumentKey. doDelete rejects a delete that has no such ticket or
        // falls outside its window.
        ActionMessages actionMessages = new ActionMessages();
        Account account = SessionValidator.getAccount(request);

        DocumentForm actionForm = (DocumentForm) _actionForm;
        setDataToRequest(actionForm, request, response, null, false);

        Binder binder = (Binder) request.getAttribute("binder");
        DataRecord data = (DataRecord) request.getAttribute("formData");

        request.setAttribute("resetWindowTitle", true);


        LinkageUtils.setLinkageListToRequst(request, binder);

        // call hook point
        BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
        if (hookPoints != null) {
            Boolean hookResult = hookPoints.brdDocumentAction_beforeDelete(request, response, actionForm, actionMessages, binder, data);
            if (hookResult != null && !hookResult) {
                return null;
            }
        }

        // hook point wrapper
        DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
        // Hooks here can add to the generic error list. The confirmation is shown either way.
        hp.beforeConfirmDelete(data, "genericValidationErrors");

        // 削除可能の判定を行う.
        DocumentAuthorityChecker dac = getDocumentAuthorityChecker(request, binder, data, account);
        ActionErrorException e;

        if (!dac.isDeletable()) {
            if (dac.isLocked()) {
                // ロックされている場合.
                e = new ActionErrorException("Document.lock.err.locked.edit", "BRD", new Object[] { data.getRecordId(),
                        dac.getLockAccount().getName() });
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e,
                        "BRD");
            } else {
                e = new ActionErrorException("Error.message.accessDenied", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e,
                        "BRD");
            }
            throw e;
        }

        // バインダーロック対応.
        BinderService.singleton.checkBinderLock(request, binder, account);


        String transactionId = SetToSessionHandler.issueTransactionId();
        actionForm.setTransactionId(transactionId);


        // ドキュメントロックをします.
        LockDocument lock = new LockDocument(request, transactionId);
        lock.setDocTimeStamp(data);

        ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_DELETE);

        customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_DELETE, request, response, account, binder.getId(), data, bar);
        request.setAttribute("buttonBar", bar);

        SmartForm smartForm = (SmartForm) request.getAttribute("smartForm");

        request.setAttribute("buttonPosition", BinderService.singleton.getButtonPosition(smartForm));


        Session session = SessionValidator.getRequestSession();
        // 削除画面の表示時刻をセッションに記録する.
        String key = getDeleteDocumentKey(binder, data, transactionId);
        // Milliseconds since the epoch. doDelete compares this value against the current time.
        session.setAttribute(key, System.currentTimeMillis());


        setDisplayToolToRequest(request, binder);

        saveMessages(request, actionMessages);

        // Styles and block control are requested for every item on the form.
        setItemStyleToRequest(request, null, binder.getSmartCabinet(), session, data, account, new ArrayList<Integer>(smartForm.getItemMap()
                .keySet()));

        setItemControlBlockListMapToRequest(request, null, binder.getSmartCabinet(), session, data, account);

        return mapping.findForward("delete");
    }

    private String getDeleteDocumentKey(Binder binder, DataRecord data, String tid) {
        // The ticket key ties the confirmation to one transaction, binder and record: tid abc,
        // binder 5 and record 12 give deleteDocument-abc-5-12. A null tid is formatted as null.
        return String.format("deleteDocument-%s-%d-%d", tid, binder.getId(), data.getRecordId());
    }


    /**
     * 「ドキュメントと階層ともに削除」機能を実行します.
     */
    public ActionForward doDeleteNode(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Removes a document's hierarchy node after docNodeAuthorityCheck. With nDocDel false only
        // the node goes: children are removed or moved up as treeMoveTo says, in one transaction,
        // and the view moves towards the parent. With nDocDel true nothing is deleted yet; the
        // node operation is recorded on the form and the delete confirmation is shown, so doDelete
        // removes the document and the node together.
        DocumentForm actionForm = (DocumentForm) _actionForm;
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docNodeDelete", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");

        Account account = SessionValidator.getAccount(request);
        Binder binder = getBinder(actionForm, request, account);

        ActionForward returnForward = docNodeAuthorityCheck(mapping, _actionForm, request, response, binder);
        if (returnForward != null) {
            return returnForward;
        }

        String sTreeMoveTo = request.getParameter("treeMoveTo");
        int treeMoveTo = 0;
        // treeMoveTo must be all digits to be parsed. Any other value, or none at all, leaves it
        // at 0.
        if (StringUtils.isNotEmpty(sTreeMoveTo) && StringUtils.isNumeric(sTreeMoveTo)) {
            treeMoveTo = Integer.parseInt(sTreeMoveTo);
        }
        String sNodeDocDelete = request.getParameter("nDocDel");
        boolean isNodeDocDelete = false;
        if (StringUtils.isNotEmpty(sNodeDocDelete)) {
            isNodeDocDelete = Boolean.valueOf(sNodeDocDelete).booleanValue();
        }
        if (!isNodeDocDelete) {
            HibikiMessageTool tool = new HibikiMessageTool(SessionValidator.getRequestLocale());
            String msg = tool.get(
                    "Document.nodeDeleted.message", "BRD");
            String linkMsg = "";
            // The ndocDeleted part chooses the wording. When that part is off, the record id is
            // kept as nodeTargetRecordId for the page.
            if ((Boolean) actionForm.getParts().getVisible("ndocDeleted")) {
                linkMsg = tool.get("Document.nodeDeleted.targetDoc.deleted.message",
                                    "BRD");
                msg = msg + linkMsg;
            } else {
                actionForm.getParts().setValue("nodeTargetRecordId", actionForm.getRecordId());
            }
            request.setAttribute("nodeOperationMessage", msg);

            DatabaseSession db = null;
            long recordId = actionForm.getRecordId();
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                db.beginTransaction();

                SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
                APIDocument apiDoc = new LinkDocument(binder.getId(), recordId);
                ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(
                            api, db);
                // The parent is read before _doDeleteNode removes the link to it.
                APIDocument parent = hm.getParent(apiDoc);

                _doDeleteNode(binder, treeMoveTo, db, recordId);

                db.commit();

                request.setAttribute("hierarchyInfo", BinderService.singleton.loadHierarchyInfo(binder.getSmartCabinet().getForm()));
                // After the commit, a node without a parent whose document is marked deleted shows
                // the view with noDocument. A LinkDocument parent shows the parent's id with the
                // same message. A normal parent becomes the record to view, and a node without a
                // parent whose document remains is viewed as it is.
                if (parent==null) {
                    if ((Boolean) actionForm.getParts().getVisible("ndocDeleted")) {
                        actionForm.setCurrentTreePath("/" + actionForm.getRecordId());
                        ActionMessages actionMessages = new ActionMessages();
                        actionMessages.add("errorMessage", new ActionMessage("Document.message.noDocument"));
                        saveMessages(request, actionMessages);
                        request.setAttribute("documentDeleted", true);
                        return mapping.findForward("view");
                    }

                } else {
                    if (parent instanceof LinkDocument) {
                        actionForm.setCurrentTreePath("/" + parent.getRecordId());
                        ActionMessages actionMessages = new ActionMessages();
                        actionMessages.add("errorMessage", new ActionMessage("Document.message.noDocument"));
                        saveMessages(request, actionMessages);
                        actionForm.setRecordId(parent.getRecordId());
                        request.setAttribute("documentDeleted", true);
                        return mapping.findForward("view");
                    } else {
                        actionForm.setRecordId(parent.getRecordId());
                    }
                }
            } catch (Exception ex) {
                // A failure rolls back, is logged, and removes the node message, so the view does
                // not report a deletion.
                log.error("error at delete node", ex);
                request.removeAttribute("nodeOperationMessage");
                if (db != null) db.rollback();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        // nodeRecordIdValue is copied to fromdetail before it is overwritten with the current
        // record id, so the page keeps the earlier value.
        if (isNodeDocDelete) {
            actionForm.getParts().setValue("fromdetail",
                                            actionForm.getNodeOperation()
                                                .getNodeRecordIdValue());
            actionForm.getParts().setVisible("fromview", true);
            actionForm.getNodeOperation().setNodeBinderIdValue(actionForm.getBinderId());
            actionForm.getNodeOperation().setNodeRecordIdValue(actionForm.getRecordId());
            actionForm.getNodeOperation().setTreeMoveTo(treeMoveTo);
            return delete(mapping, actionForm, request, response);
        } else {
            return view(mapping, _actionForm, request, response);
        }
    }

    // 階層ノードを削除する. treeMoveTo が 1 の場合は子ノードを親ノードへ移す.
    private void _doDeleteNode(Binder binder, int treeMoveTo, DatabaseSession db, long recordId) throws Exception, BinderException {
        // The children one level down and the parent are read before anything changes. treeMoveTo
        // 0 removes the child links. 1 removes them and then attaches the same children to the
        // parent when there is one. Any other value leaves the children in place. Last, the node
        // itself is detached from its parent.
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        APIDocument apiDoc = new LinkDocument(binder.getId(), recordId);
        ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(
                    api, db);

        List<APIDocument> children = hm.getDescendantsAt(apiDoc, 1);
        APIDocument parent = hm.getParent(apiDoc);

        if (treeMoveTo==0) {
            hm.deleteChildren(apiDoc, true, false);
        } else if (treeMoveTo==1) {
            hm.deleteChildren(apiDoc, true, false);
            if (parent != null) {
                hm.saveChildren(parent, children);
            }
        }

        if (parent != null) {
            hm.deleteChild(parent, apiDoc, true, false);
        }
    }

    /**
     * Returns null when the binder has an enabled hierarchy and the account may edit hierarchy
     * relations for the record. Otherwise it returns the viewError forward with a no-permission or
     * not-enabled message, and callers must return that forward unchanged.
     */
    private ActionForward docNodeAuthorityCheck(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, Binder binder) throws BinderException, Exception {
        Account account = SessionValidator.getAccount(request);
        DocumentForm actionForm = (DocumentForm) _actionForm;

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = binder.getSmartCabinet().getForm();

        HierarchyInfo hInfo = BinderService.singleton.loadHierarchyInfo(smartForm);
        if (hInfo!=null && hInfo.isEnable()) {
            DataRecord data = cabinet.getDatabase().get(actionForm.getRecordId(), account, null);
            boolean isEditableHierarchyRelation = BinderService.singleton
                        .hasEditableHierarchyRelation(hInfo.getPermitPowerGroup(),
                                hInfo.getPermitAccountList(), account,
                                                                            binder, data);
            if (!isEditableHierarchyRelation) {
                ActionErrorException e = new ActionErrorException(
                        "Binder.Hierarchy.operationPermission.noPermission.error", "BRD");
                return viewError(mapping, _actionForm, request, response, e);
            }
                return null;
        } else {
            ActionErrorException e = new ActionErrorException("Binder.Hierarchy.notEnable.error", "BRD");
            return viewError(mapping, _actionForm, request, response, e);
        }

    }




    /**
     * 文章削除実行処理
     */
    public ActionForward doDelete(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Deletes a document confirmed on the delete screen. The checks run in this order: hooks,
        // delete rights, record lock and timestamp, the session ticket, then the binder lock and
        // the wrapper hook. The delete, an optional node removal and the transaction hook share
        // one transaction. An ActionErrorException from these steps returns to the delete screen
        // with deleteFailedException set and the confirm part hidden; other exceptions propagate.
        ActionMessages actionMessages = new ActionMessages();
        Account account = SessionValidator.getAccount(request);
        DocumentForm actionForm = (DocumentForm) _actionForm;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "docDelete", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");

        setDataToRequest(actionForm, request, response, null, false);
        Binder binder =  (Binder)request.getAttribute("binder");
        DataRecord data = (DataRecord) request.getAttribute("formData");
        LinkageUtils.setLinkageListToRequst(request, binder);

        // The target is recorded as the string null when no record was loaded.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
                String.valueOf(data == null ? null : data.getRecordId()), "BRD");


        try {
            Boolean beforeHookOK = Boolean.TRUE;
            BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
            if (hookPoints != null) {
                beforeHookOK = hookPoints.brdDocumentAction_beforeDoDelete(
                        request, response, actionForm, actionMessages, binder, data);
                if (beforeHookOK == null) beforeHookOK = Boolean.TRUE;
            }

            DocumentAuthorityChecker dac = getDocumentAuthorityChecker(request, binder, data, account);
            if (!dac.isDeletable()) {
                ActionErrorException e;
                if (dac.isLocked()) {
                    e = new ActionErrorException(
                            "Document.lock.err.locked.edit", "BRD", new Object[] {
                            data.getRecordId(), dac.getLockAccount().getName() });
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                            e, "BRD");
                }
                else {
                    e = new ActionErrorException("Error.message.accessDenied", "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                            e, "BRD");
                }
                throw e;
            }

            HttpFormParameters param = HttpFormParameters.create(request);
            String transactionId = SetToSessionHandler.getParamTransactionId(param);

            LockDocument lock = new LockDocument(request, transactionId);
            // The lock is skipped when there is no record or docLockSkip is Boolean.TRUE. A
            // timestamp mismatch releases the lock and fails with Document.message.deleteConflict.
            if (data != null && request.getAttribute("docLockSkip") != Boolean.TRUE) {
                if (!lock.recordLock(binder.getId(), data.getRecordId(), 60L)) {
                    throw new ActionErrorException("Document.message.recordLock", "BRD");
                }

                if (!lock.checkLock(binder.getId(), data)) {
                    lock.recordUnLock();
                    throw new ActionErrorException("Document.message.deleteConflict", "BRD");
                }
            }

            Session session = SessionValidator.getRequestSession();

            String key = this.getDeleteDocumentKey(binder, data, transactionId);
            String msgKey = null;
            // The ticket must exist and lie within 100,000 ms either side of now. A confirmation
            // shown at t and sent at t+90,000 ms passes, while one sent at t+110,000 ms fails as
            // overdue. A session value that is not a Long gives deleteWithInvalidTicket.
            try {
                Long stamp = (Long) session.getAttribute(key);
                if (stamp == null) {
                    msgKey = "Document.message.deleteWithoutTicket";
                } else {
                    long now = System.currentTimeMillis();
                    if (stamp > now + 100000L || stamp < now - 100000L) {
                        msgKey = "Document.message.deleteWithOverdueTicket";
                    }
                }
            } catch (Exception e) {
                msgKey = "Document.message.deleteWithInvalidTicket";
            }
            if (msgKey != null) {
                throw new ActionErrorException(msgKey, "BRD");
            }

            boolean binderLockErr = !BinderService.singleton.checkBinderLock(request, binder, account);
            SmartDatabase database = (SmartDatabase) request.getAttribute("smartDatabase");
            DocumentActionHookPointsWrapper hp = null;
            if (beforeHookOK && database != null && !binderLockErr) {
                hp = new DocumentActionHookPointsWrapper(request, response,
                        account, binder);
                beforeHookOK = hp.beforeDelete(data, "genericValidationErrors");
            }

            if (beforeHookOK && database != null && !binderLockErr) {
                Account lastUpdAccount = data.getLastUpdAccount();
                lastUpdAccount = lastUpdAccount != null ? lastUpdAccount : account;

                DatabaseSession db = null;
                try {
                    db = Application.getHibikiApplication().getDatabaseSession();
                    db.beginTransaction();

                    database.delete(db, actionForm.getRecordId(), account);

                    Long delNodeRecordId = actionForm.getNodeOperation().getNodeRecordIdValue();
                    // When the delete came from doDeleteNode, the node is removed in the same
                    // transaction after hierarchy authority is checked again. A failed check
                    // returns its forward without a commit.
                    if ( delNodeRecordId != null && delNodeRecordId > 0) {
                        ActionForward returnForward = docNodeAuthorityCheck(mapping,
                                _actionForm, request, response, binder);
                        if (returnForward != null) return returnForward;
                        _doDeleteNode(binder, actionForm.getNodeOperation().getTreeMoveTo(),
                                                db, delNodeRecordId);
                    }

                    Boolean commitOK = null;
                    if (hookPoints != null) {
                        commitOK = hookPoints.brdDocumentAction_transactionForDelete(request, response,
                                actionForm, actionMessages, db, binder, new Long(actionForm.getRecordId()));
                    }

                    // Only an explicit false from the transaction hook rolls back; null or true
                    // commits. After the commit, a document lock held on the record is released,
                    // and a failure to release it is logged.
                    if (commitOK != null && !commitOK) {
                        db.rollback();
                    } else {
                        db.commit();
                        if (dac.isLocked()) {
                            try {
                                BinderDAO.docUnLock(binder, Arrays.asList(data), account);
                            } catch (Exception e) {
                                log.error(String.format("Failed to unlock document.(recordId:%d)", data.getRecordId()), e);
                            }
                        }

                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                                AuditBean.OperationResult.OK, "BRD");
                        if (hookPoints != null) {
                            hookPoints.brdDocumentAction_afterDoDelete(request, response,
                                    actionForm, actionMessages, binder, new Long(actionForm.getRecordId()));
                        }
                        hp.afterDelete(data, "genericValidationErrors");

                        ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_DODELETE);
                        customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_DODELETE,
                                request, response, account, binder.getId(), data, bar);
                        request.setAttribute("buttonBar", bar);
                    }

                } catch (Exception e) {
                    // A failure rolls back and is rethrown. An ActionErrorException is caught by
                    // the outer handler and shown on the delete screen.
                    if (db != null) db.rollback();
                    throw e;
                } finally {
                    lock.recordUnLock();
                    if (db != null) db.close();
                }

                request.setAttribute("DIRTY_FLAG", true);

                // 削除時自動通知
                List<BinderNotify> manualNotifyList = Collections.emptyList();
                // Notifications run on a new session opened after the delete's session has been
                // closed. The deleted record is passed as the old state, with no new record.
                DatabaseSession notifyDb = null;
                try{
                    notifyDb = Application.getHibikiApplication().getDatabaseSession();
                    try{
                        // Automatic notification failures are only logged, so the delete result is
                        // unaffected. Manual notification lookup failures are logged as well.
                        List<BinderNotify> autoNotifyList = notifyService.getAllAvailableNotify(notifyDb, binder, account, session,
                                "delete", true, data, null);
                        for(BinderNotify notify: autoNotifyList){
                            BinderEventNotify.sendEvent(notify.getId(), binder, data, account, false);
                        }
                    }catch(Exception e){
                        log.error(null, e);
                    }

                    // 削除時手動通知
                    manualNotifyList = notifyService.getAllAvailableNotify(notifyDb, binder, account, session,
                            "delete", false, data, null);
                }catch(Exception e){
                    log.error(null, e);
                } finally {
                    if (notifyDb != null) notifyDb.close();
                }
                List<String> manualNotifyIdList = (List<String>)CollectionUtils.collect(manualNotifyList,
                        new Transformer() {


                    @Override
                    public Object transform(Object input) {
                        return ((BinderNotify)input).getId();
                    }
                });

                // As on insert, only the fact that manual delete notifications exist is passed on,
                // as &notifyType=delete.
                if (!manualNotifyIdList.isEmpty()) {
                    String notifyParams = "&notifyType=delete";
                    request.setAttribute("notifyIds", notifyParams);
                }

            }

            // Released again here for paths that skipped the delete. A hook refusal or a binder
            // lock redisplays the confirmation; otherwise the doDelete receipt is shown.
            lock.recordUnLock();
            if (!beforeHookOK) {
                List <ActionErrorException> genericValidationErrors =
                    (List <ActionErrorException>)request.getAttribute("genericValidationErrors");
                if (genericValidationErrors == null) genericValidationErrors = new ArrayList <ActionErrorException>();
                request.setAttribute("genericValidationErrors", genericValidationErrors);
                return delete(mapping, _actionForm, request, response);
            } else if (binderLockErr) {
                return delete(mapping, _actionForm, request, response);
            } else {
                return mapping.findForward("doDelete");
            }

        } catch (ActionErrorException e) {
            // delete issues a new transaction id and a new ticket, so the user can retry from the
            // redisplayed confirmation.
            request.setAttribute("deleteFailedException", e);
            actionForm.getParts().setVisible("confirmDelete", false);
            return delete(mapping, _actionForm, request, response);
        }
    }

    /**
     * 文章表示
     */
    public ActionForward view(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Entry for the detail screen. It starts with an empty message list.
        return view(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * Load メソッド
     */
    public ActionForward loadDoc(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Does the same work as view but forwards to load.
        return _view(mapping, _actionForm, request, response, new ActionMessages(), "load");
    }

    /**
     * Comment Load メソッド
     */
    public ActionForward updateComment(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Does the same work as view but forwards to commentArea.
        return _view(mapping, _actionForm, request, response, new ActionMessages(), "commentArea");
    }

    public ActionForward loadErrorDoc(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
    throws Exception{
        // Shows the tree error page with Document.message.noDocument without loading anything.
        ActionMessages actionMessages = new ActionMessages();
        actionMessages.add("errorMessage", new ActionMessage("Document.message.noDocument"));
        saveMessages(request, actionMessages);
        return mapping.findForward("treeError");
    }

    public ActionForward view(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages) throws Exception {
        // Detail view that keeps the caller's messages.
        return _view(mapping, _actionForm, request, response,
                actionMessages, "view");
    }

    /* Load, Comment用のメソッド */
    private ActionForward _view(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages,
            String forwardKey) throws BinderException, Exception {
        // Shared detail view for view, loadDoc and updateComment; only the forward differs. It
        // audits, rejects record ids of 0 or less, runs beforeView, applies comment posts, and
        // loads the record, counting the view and including deleted records when allowed. It
        // checks view rights, then sets buttons, comments, export buttons, hierarchy, notify, read
        // and like data and item control, and issues a new transaction id for the page.
        Account account = SessionValidator.getRequestAccount();

        Session session = SessionValidator.getRequestSession();

        DocumentForm actionForm = (DocumentForm) _actionForm;
        request.setAttribute("resetWindowTitle", true);

        request.setAttribute("displayView", FormBlock.DisplayView.DETAIL.toString());

        DAProf prof = DAProf.startLastProfChild(SessionValidator.getRequestContext()
                , String.format("DocumentAction#_view binderID = %d", actionForm.getBinderId()));
        DAProf child = null;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "docView", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
                String.valueOf(actionForm.getRecordId()), "BRD");

        Binder binder = getBinder(actionForm, request, account);

        //linkageList
        BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(account);
        LinkageUtils.setLinkageListToRequst(request, binder);
        long recordId = actionForm.getRecordId();

        // A record id of 0 or less fails before any hook runs.
        if(recordId <=0){
            throw new ActionErrorException("Document.message.noDocument", "BRD");
        }

        BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
        if (hookPoints != null) {
            Boolean hookResult = hookPoints.brdDocumentAction_beforeView(request, response,
                    actionForm, actionMessages, binder);
            if (hookResult != null && !hookResult) {
                DAProf.finishProf(prof);
                return null;
            }
        }

        // A POST on the detail screen is applied to comment-area items before the record is loaded
        // below.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            viewingUpdate(account, binder, request, actionForm.getRecordId(), actionMessages);
        }

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        request.setAttribute("smartForm", smartForm);

        // Deleted records may be shown when the form marks the document as deleted and the recycle
        // bin is on, or when the user can edit the binder's form settings and asked to see deleted
        // records. The second test uses &, so both calls always run.
        boolean canDisplayDeleted =
            (actionForm.isDeletedDocument() && MetaBlockUtil.isEnableRecycleBin(smartForm.findMetaBlock())) ?
            true : binderAuthorityChecker.isSettingFormEditable() & actionForm.isShowDeleted();

        try {
            // clockView true counts this as a view of the record. A missing record goes to
            // viewError.
            setDataToRequest(actionForm, request, response, null, true, canDisplayDeleted);
        } catch (ActionErrorException e) {
            DAProf.finishProf(prof);
            return viewError(mapping, _actionForm, request, response, e);
        }
        DataRecord data = (DataRecord) request.getAttribute("formData");
        if (data.isDeleted()) actionForm.setDeletedDocument(true);

        DocumentAuthorityChecker authorityChecker = getDocumentAuthorityChecker(request, binder, data, account);
        if (authorityChecker != null && !authorityChecker.isViewable()) {
            ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
            DAProf.finishProf(prof);
            return viewError(mapping, _actionForm, request, response, e);
        }

        // The binder lock is checked only when func is view.
        if ("view".equals(actionForm.getFunc())) {
            BinderService.singleton.checkBinderLock(request, binder, account);
        }

        actionForm.setScrollPosition(0);

        SmartForm form = (SmartForm) request.getAttribute("smartForm");

        // メタブロックのオプションより処理を行う。
        boolean enableDownloadItemAttachFile 
        = MetaBlockUtil.isEnableDownloadItemAttachFiles(smartForm.findMetaBlock()); 
        // レイアウトＪＳＰに利用する値を設定
        if(request.getParameter("doPrint") == null){
            // Attachment downloads are turned off on print pages, which are recognised by the
            // doPrint parameter.
            request.setAttribute("enableDownloadItemAttachFile", enableDownloadItemAttachFile);
        } else {
            request.setAttribute("enableDownloadItemAttachFile", false);
        }
        
        request.setAttribute("enableComment",
                new Boolean(BinderService.singleton.canAcceptComment(form)));
        // コメント位置情報取得
        String commentPosition = BinderService.singleton.getMetaBlock(smartForm).getProperty("commentPosition");
        // A form without a comment position gets "1".
        commentPosition = commentPosition != null? commentPosition: "1";
        request.setAttribute("commentPosition", commentPosition);
        
        request.setAttribute("commentItem",
                BinderService.singleton.findCommentItem(form));

        setButton(mapping, actionForm, request, response, actionMessages,
                form, binder, account);
        // 文章単独エクスポートボタン
        List<DocExportDefinitionGetter> getters =
            ExtensionPoints.getExtensionPoints().getInstances(DocExportDefinitionGetter.class, null);
        List<DocExportDefinitionButton> btnList =
            getters.get(0).getAllAvailableDocExportDefinitionButtons(binder);
        if (btnList != null && btnList.size() > 0) {
            request.setAttribute("docExportDefinitionButtons", btnList);
            request.setAttribute("currentPage", "detail");
        }

        Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
        // With the default of true, users without edit rights lose the notify button.
        if (systemDefault.getBoolean(
                "brd.doc-view.notify-button.require-update-authority", Boolean.TRUE)) {
            if (!authorityChecker.isEditable()) {
                actionForm.getParts().setVisible("notifyButton", Boolean.FALSE);
            }
        }

        String fileFolderInlineOption = systemDefault.getString("hibiki.brd.filefolder-item.documentview.open-in-browser");
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }

        if (setHierachyInfoToRequest(request, session, cabinet.getForm())) {
            HierarchyInfo hInfo =  (HierarchyInfo)request.getAttribute("hierarchyInfo");
            if (binderService.docChildCreateable(session, binder, hInfo, data, account)) {
                request.setAttribute("docChildCreateable", true);
            }
        }

        // The current node id is kept in the session as a string for the tree view.
        session.setAttribute("currentNodeId",
                String.valueOf(actionForm.getRecordId()));

        // tree_search supplies the tree path when present. Otherwise the path is the record at the
        // root, such as /12 for record 12.
        String treeSearch = request.getParameter("tree_search");
        if (treeSearch != null) {
            actionForm.setCurrentTreePath(treeSearch);
        } else {
            actionForm.setCurrentTreePath("/" + actionForm.getRecordId());
        }

        DatabaseSession db = null;

        // 手動通知対象の通知先が存在する場合のみボタンを表示する
        List<String> manualNotifyIdList = new ArrayList<String>();
        // Manual notification targets and hierarchy titles share one session. A failure in either
        // is logged and the page still renders, without the notify fragment or without the
        // hierarchy.
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            List<BinderNotify> manualNotifyList = notifyService.getAllAvailableNotifyWithoutUseBefore(
                    db, binder, account, session,
                    "update",
                    false, // 自動実行は除く
                    null,
                    data);
            manualNotifyIdList = (List<String>)CollectionUtils.collect(manualNotifyList,
                    new Transformer() {


                        @Override
                        public Object transform(Object input) {
                            return ((BinderNotify)input).getId();
                        }
                    });
            APIDocument apiDoc = new LinkDocument(binder.getId(), data.getRecordId());
            setDocumentHierarchyInfotoRequest(request, db, smartForm, apiDoc);


        } catch (Exception e) {
            DAProf.finishProf(prof);
            log.error("failed to load available notify", e);
        } finally {
            if (db != null) db.close();
        }

        if (!manualNotifyIdList.isEmpty()) {
            String notifyParams = "&notifyType=update";
            request.setAttribute("notifyIds", notifyParams);
        }
        request.setAttribute("notifyType", "update");

        // After a checkout flow, a lock this user may release, together with edit rights, unlocks
        // the document before the view is shown.
        if (actionForm.getFromCheckout() && authorityChecker.isLocked()
                && authorityChecker.isUnLockable() && authorityChecker.isEditable()) {
            BinderDAO.docUnLock(binder, Arrays.asList(data), account);
        }

        setDisplayToolToRequest(request, binder);

        saveMessages(request, actionMessages);
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                AuditBean.OperationResult.OK, "BRD");
        // Every view issues a new transaction id and exposes it as transactionId for the page.
        actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
        request.setAttribute("transactionId", actionForm.getTransactionId());

        DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request,
                response, account, binder);
        hp.beforeView(data, "genericValidationErrors");

        ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_VIEW);
        customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_VIEW,
                request, response, account, binder.getId(), data, bar);
        request.setAttribute("buttonBar", bar);

        setItemStyleToRequest(request, null, cabinet, session, data, account,
                new ArrayList<Integer>(form.getItemMap().keySet()));

        request.setAttribute("fileFolderUtil", new FileFolderUtil());

        // 既読ユーザの一覧・未読ユーザの一覧取得
        setReadingStatus(request, binder, data, account);        
        // いいねユーザの一覧取得
        setDocumentLikeList(request, binder, data, account);
        // 削除文章の場合は既読一覧は表示しない
        if (actionForm.isDeletedDocument()) {
        	// Deleted documents show no read status, even though it was computed just above.
        	request.setAttribute("readingStatus", null);
        }
        DAProf.finishProf(prof);

        setItemControlBlockListMapToRequest(request, null, cabinet, session, data, account);

        return mapping.findForward(forwardKey);
    }




    /**
     * Returns false and sets nothing when the hierarchy feature is off. Otherwise it stores the
     * hierarchy info from the block found under id 8000, or an empty HierarchyInfo when that block
     * is missing, in the request and, when given, the session. It returns true even when that
     * hierarchy is disabled, so callers still check isEnable. A node name item that cannot name
     * nodes, or 9002 while the form has no title item, adds nodeNameNotExistMessage.
     */
    private boolean setHierachyInfoToRequest(HttpServletRequest request,
            Session session, SmartForm smartForm) throws Exception {
        if (binderService.isHierarchyFeatureOn()) {
            HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock) smartForm
                    .findBlock(String.valueOf(8000));
            HierarchyInfo hInfo = block != null ? block.getHierarchyInfo()
                    : new HierarchyInfo();
            if (null != hInfo && hInfo.isEnable()) {
                String nodeNameItem = hInfo.getNodeNameItem();
                if (StringUtils.isNotEmpty(nodeNameItem)
                        && !"0".equals(nodeNameItem)) {
                    FormItem item = smartForm.findItem(nodeNameItem);
                    if (!BinderAttributeUtil.isNodeNameableItem(item)
                            || (String.valueOf(9002)
                                    .equals(nodeNameItem) && (null == binderService
                                    .getTitleItem(smartForm)))) {
                        HibikiMessageTool bundle = new HibikiMessageTool(
                                SessionValidator.getRequestLocale());
                        String message = bundle.get(
                                "Document.node.itemNotExist.message",
                                "BRD");
                        request.setAttribute("nodeNameNotExistMessage", message);
                    }
                }
            }
            request.setAttribute("hierarchyInfo", hInfo);
            if (session != null) {
                session.setAttribute("hierarchyInfo", hInfo);
            }
            return true;
        }
        return false;
    }


    /**
     * Lets each ItemStyleService extension add style data for the given item ids. A session is
     * opened only when none was given and a service exists. Either way the session is closed on
     * exit, so a session passed in by the caller ends here. Failures are logged, not thrown.
     */
    protected void setItemStyleToRequest(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, List<Integer> displayItemIds) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        try {
            for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
                if (db == null) {
                    db = Application.getHibikiApplication().getDatabaseSession();
                }
                service.setItemStyleToRequest(request, db, cabinet, session, data,
                        account, displayItemIds);
            }
        } catch (Exception e) {
            log.error("failed to set item style", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Collects block lists, such as show and hide, from every ItemControlService over all the
     * given block ids. A session passed in is closed at the end, and an empty map is returned when
     * no service exists.
     */
    protected Map<String, List<Integer>> getItemControlBlockList(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, List<Integer> blockIds) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<String, List<Integer>>();
        try {
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                // Each service's ids are merged into the map under the same key. With no services,
                // or on an exception, what was merged so far is returned.
                Map<String, List<Integer>> result = service.getItemControlBlockList(request, db, cabinet, session, data,
                        account, blockIds);
                BlockUtil.mergeItemControlBlockList(itemControlBlockIdsMap, result);
            }
            return itemControlBlockIdsMap;
        } catch (Exception e) {
            log.error("failed to set item control", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return itemControlBlockIdsMap;
    }

    /**
     * Asks each ItemControlService to publish must-input and value-check data for the given block
     * map, and select-control data unless func is doInsert, doUpdate or checkin.
     * getItemControlData reads selectControlTargetItemOptionMap under the same condition, so the
     * two must change together. Errors are logged.
     */
    protected void getItemValueControlData(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, Map<String, List<Integer>> itemControlBlockIdsMap) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        try {
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                service.setMustInputItemIdsToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap);
                service.setValueCheckControlListToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap);
                if(!("doInsert".equals(request.getAttribute("func")) || "doUpdate".equals(request.getAttribute("func")) || "checkin".equals(request.getAttribute("func")))){
                    service.setSelectControlListToRequest(request, db, cabinet, session, data,
                            account, itemControlBlockIdsMap);
                }
            }
        } catch (Exception e) {
            log.error("failed to set item control", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same as the other overload, but limited to the listed trigger item ids, as used by
     * itemControl's partial refresh.
     */
    protected Map<String, List<Integer>> getItemControlBlockList(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, List<Integer> blockIds, List<Integer> triggerItemId) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<String, List<Integer>>();
        try {
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                // As in the other overload, each service's ids are merged.
                Map<String, List<Integer>> result = service.getItemControlBlockList(request, db, cabinet, session, data,
                        account, blockIds, triggerItemId);
                BlockUtil.mergeItemControlBlockList(itemControlBlockIdsMap, result);
            }
            return itemControlBlockIdsMap;
        } catch (Exception e) {
            log.error("failed to set item control", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return itemControlBlockIdsMap;
    }

    /**
     * Trigger-limited form. It publishes all three kinds of control data, including select
     * control, whatever func is.
     */
    protected void getItemValueControlData(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, Map<String, List<Integer>> itemControlBlockIdsMap, List<Integer> triggerItemId) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        try {
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                service.setMustInputItemIdsToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap, triggerItemId);
                service.setValueCheckControlListToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap, triggerItemId);
                service.setSelectControlListToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap, triggerItemId);
            }
        } catch (Exception e) {
            log.error("failed to set item control", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns an empty list when no service is registered or when the first service throws.
     */
    protected List<Integer> getTriggerItemIds(SmartCabinet cabinet) {
        List<Integer> triggerItemList = new ArrayList<Integer>();
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        try {
            // only the first registered service is asked
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                triggerItemList = service.getTriggerItemIds(cabinet);
                return triggerItemList;
            }
        } catch (Exception e) {
            log.error("failed to get trigger item", e);
        }
        return triggerItemList;
    }

    /**
     * Lists the ids of items whose must-input flag is 1 in the given blocks, in block order and
     * then item order.
     */
    protected List<Integer> getMustInputItemIds(SmartCabinet cabinet, List<Integer> hideBlockIds) {
        List<Integer> mustInputItemIds = new ArrayList<Integer>();
        SmartForm smartForm = cabinet.getForm();
        for (Integer blockId : hideBlockIds) {
            List<FormItem> items = smartForm.getBlockList().getBlock(blockId).getFormItems();
            for (FormItem item : items) {
                if (item.getMustInputFlag() == 1) {
                    mustInputItemIds.add(Integer.valueOf(item.getId()));
                }
            }
        }
        return mustInputItemIds;
    }

    /**
     * Lets each ActionButtonCustomExtensionPoints extension adjust the bar for the screen key. One
     * read-only document wrapping data is built from the first extension's API and reused for the
     * rest. If building it fails, the error is logged and the build is tried again with the next
     * extension, which otherwise receives null.
     */
    private void customizeButtonsForDocumentAction(ButtonBar.InterfaceKey key,
            HttpServletRequest request, HttpServletResponse response,
            Account account, long binderId, DataRecord data, ButtonBar bar) {
        List<ActionButtonCustomExtensionPoints> points = BRD.getInstance().getActionButtonCustomExtensionPoints(
                request, response, account);
        APIDocument readonly = null;
        for (ActionButtonCustomExtensionPoints extensionPoints : points) {
            if (readonly == null) {
                try {
                    APIDocument doc = new ServerAPIDocument(
                            extensionPoints.getAPI().getDocumentManager(),
                            binderId, data);
                    readonly = new ReadOnlyAPIDocument(doc);
                } catch (BinderException e) {
                    log.error(e.getMessage(), e);
                }
            }
            extensionPoints.customizeButtonsForDocumentAction(key, readonly, bar);
        }
    }

    /**
     * Stores only the button position. This protected overload may be overridden to add more
     * button setup.
     */
    protected void setButton(ActionMapping mapping, DocumentForm actionForm,
            HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages, SmartForm form) throws Exception {
        request.setAttribute("buttonPosition",
                binderService.getButtonPosition(form));
    }

    /**
     * Used by the receipt and detail screens. It sets the position and, when
     * show-error-when-no-editable-block is true, hides the edit button if no SimpleLayoutBlock is
     * editable for the record in formData.
     */
    private void setButton(ActionMapping mapping, DocumentForm actionForm,
            HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages, SmartForm form, Binder binder,
            Account account) throws Exception {
        setButton(mapping, actionForm, request, response, actionMessages, form);
        DataRecord data = (DataRecord) request.getAttribute("formData");
        boolean showError = false;
        if (request.getAttribute("show-error-when-no-editable-block") != null) {
            showError = (Boolean) request.getAttribute("show-error-when-no-editable-block");
        }
        // 編集可能なレイアウトが一つもない場合は編集ボタンを非表示にする
        if (showError) {
            boolean hasEditableBlock = false;
            SmartCabinet sc = ((Binder) request.getAttribute("binder")).getSmartCabinet();
            for (FormBlock blck : form.getBlockList().getList()) {
                if (blck instanceof SimpleLayoutBlock) {
                    hasEditableBlock = hasEditableBlock
                            || blck.canEditIt(account, sc, data);
                }
            }
            if (!hasEditableBlock) {
                actionForm.getParts().setVisible("editButton", false);
            }
        }
    }

    /**
     * Stores only the position. The error forwards use this overload.
     */
    protected void setButton(ActionMapping mapping, DocumentForm actionForm,
            HttpServletRequest request, HttpServletResponse response, SmartForm form)
            throws Exception {
        request.setAttribute("buttonPosition",
                binderService.getButtonPosition(form));
    }

    /**
     * Looks up the binder's update notification.
     */
    private BinderNotify getBinderNotifyObject(Binder binder) {
        return notifyService.find(binder, "update");
    }

    public ActionForward rssView(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Shows the same screen as simpleView.
        return simpleView(mapping, _actionForm, request, response);
    }

    /**
     * Detail view without the title, the common header and the action parts. The window title is
     * set after view has loaded formData.
     */
    public ActionForward simpleView(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DocumentForm actionForm = (DocumentForm) _actionForm;
        ViewPartsBean b = actionForm.getParts();
        b.setVisible("title", Boolean.FALSE.booleanValue());
        b.setVisible("documentCommonHeader", Boolean.FALSE.booleanValue());
        b.setVisible("action", Boolean.FALSE.booleanValue());
        ActionForward forward = view(mapping, actionForm, request, response,
                new ActionMessages());
        setTitle(request);
        return forward;
    }

    private void setTitle(HttpServletRequest request) {
        SmartForm form = (SmartForm) request.getAttribute("smartForm");
        DataRecord dataRecord = (DataRecord) request.getAttribute("formData");
        if (form != null && dataRecord != null) {
            String docTitle = binderService.getDocumentTitle(form, dataRecord);
            if (docTitle != null)
                request.setAttribute("appTitle", getWindowTitle(docTitle));
        }
    }

    /**
     * Cuts the title at the first carriage return and then at the first line feed, so
     * Report\r\nDraft becomes Report. A title without line breaks is returned whole.
     */
    private String getWindowTitle(String docTitle) {
        String firstLine = docTitle;
        int idx = 0;
        idx = firstLine.indexOf("\r");
        if (idx >= 0) {
            firstLine = firstLine.substring(0, idx);
        }
        idx = firstLine.indexOf("\n");
        if (idx >= 0) {
            firstLine = firstLine.substring(0, idx);
        }
        return firstLine;
    }

    public ActionForward printView(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Print form of the detail view. It marks the form as a print page and requires the
        // display tool's canDoPrint, otherwise it shows the popup error.
        DocumentForm actionForm = (DocumentForm) _actionForm;
        actionForm.setPrintPage(true);
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);
        DocumentDisplayTool ddt = new DocumentDisplayTool(binder);
        if (!ddt.canDoPrint()) {
            ActionErrorException e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
            return printViewError(mapping, _actionForm, request, response, e);
        }
        ActionForward forward = view(mapping, _actionForm, request, response);
        setTitle(request);
        return forward;
    }

    public ActionForward printSimpleView(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Simple print form. It is allowed only when the display tool shows the printer icon.
        DocumentForm actionForm = (DocumentForm) _actionForm;
        actionForm.setPrintPage(true);
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);

        DocumentDisplayTool ddt = new DocumentDisplayTool(binder);
        if (!ddt.isDisplayPrinterIcon()) {
            ActionErrorException e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
            return printViewError(mapping, _actionForm, request, response, e);
        }

        return simpleView(mapping, _actionForm, request, response);
    }

    /**
     * 履歴画面の表示
     */
    public ActionForward history(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Shows the version list. The record is loaded lazily. When the checker denies viewing, a
        // missing record raises contextMenu.error.1 and an existing one raises access denied. The
        // list is reversed before display, so its order is the opposite of the order
        // setDataToRequest indexes by version number.
        Account account = SessionValidator.getRequestAccount();
        DocumentForm actionForm = (DocumentForm) _actionForm;
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabase database = cabinet.getDatabase();

        DataRecord data = ((SmartDatabaseImpl) database).getLazyLoadingRecord(actionForm.getRecordId(), account, false);

        DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(
                account).getDocumentAuthorityChecker(data);
        if ((authorityChecker != null) && !authorityChecker.isViewable()) {
            if (data == null) {
                // 指定のレコードが存在しない場合
                throw new ActionErrorException("contextMenu.error.1",
                        "BRD_DocumentList");
            }
            // アクセス権なしエラー
            ActionErrorException e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
            throw e;
        }

        List<DataRecordVersion> versionList = database.getVersionMap(actionForm
                .getRecordId());
        Collections.reverse(versionList);
        request.setAttribute("versionList", versionList);
        return mapping.findForward("history");
    }

    public ActionForward error(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response,
            Exception exception) throws Exception {
        // Turns an ActionErrorException into Struts errors under the error property, keeps it as
        // ActionErrorException, sets the button position and forwards to docError. Other
        // exceptions forward without a message.
        if (exception != null && exception instanceof ActionErrorException) {
            ActionErrorException ex = (ActionErrorException) exception;
            ActionErrors err = new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");
            request.setAttribute("ActionErrorException", exception);
            saveMessages(request, err);

            DocumentForm actionForm = (DocumentForm) _actionForm;
            SmartForm form = (SmartForm) request.getAttribute("smartForm");
            setButton(mapping, actionForm, request, response, form);
        }
        return mapping.findForward("docError");
    }

    public ActionForward viewError(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, Exception exception) throws Exception {
        // Handles errors the same way as error but forwards to docViewError.
        if (exception != null && exception instanceof ActionErrorException) {
            ActionErrorException ex = (ActionErrorException) exception;
            ActionErrors err = new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");
            request.setAttribute("ActionErrorException", exception);
            saveMessages(request, err);

            DocumentForm actionForm = (DocumentForm) _actionForm;
            SmartForm form = (SmartForm) request.getAttribute("smartForm");
            setButton(mapping, actionForm, request, response, form);
        }
        return mapping.findForward("docViewError");
    }

    /**
     * 詳細表示
     */
    public ActionForward showInfo(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Shows document information. Like _view it rejects ids of 0 or less, may include deleted
        // records and needs view rights. It also needs the display tool's canShowInfo, which
        // throws instead of forwarding. A URL object built from the binder id, the record id and
        // the deleted flag is passed as url.
        Account account = SessionValidator.getRequestAccount();
        DocumentForm actionForm = (DocumentForm) _actionForm;
        Binder binder = getBinder(actionForm, request, account);
        BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(account);

        long recordId = actionForm.getRecordId();
        if (recordId <= 0) {
            throw new ActionErrorException("Document.message.noDocument",
                    "BRD");
        }

        // & keeps both calls, as in _view. Here, though, the form's deleted flag alone allows
        // deleted records, without the recycle bin test.
        boolean canDisplayDeleted = actionForm.isDeletedDocument() ? true :
            (binderAuthorityChecker.isSettingFormEditable() & actionForm.isShowDeleted());

        try {
            setDataToRequest(actionForm, request, response, null, true, canDisplayDeleted);
        } catch (ActionErrorException e) {
            return viewError(mapping, _actionForm, request, response, e);
        }

        DataRecord data = (DataRecord) request.getAttribute("formData");
        DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(
                account).getDocumentAuthorityChecker(data);
        if ((authorityChecker != null) && !authorityChecker.isViewable()) {
            // アクセス権なしエラー
            ActionErrorException e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
            return viewError(mapping, _actionForm, request, response, e);
        }

        DocumentDisplayTool ddt = new DocumentDisplayTool(binder);
        if (!ddt.canShowInfo()) {
            // アクセス権なしエラー
            throw new ActionErrorException("Error.message.accessDenied",
                    "BRD");
        }

        request.setAttribute("document_checker", authorityChecker);

        URL url = new URL(binder.getId(), data.getRecordId(),
                data.isDeleted());
        request.setAttribute("url", url);

        return mapping.findForward("info");
    }


    protected void setDataToRequest(DocumentForm actionForm,
            HttpServletRequest request, HttpServletResponse response,
            DatabaseEventHandler handler,
            boolean clockView) throws Exception {
        // Loads the record without deleted records.
        this.setDataToRequest(
                actionForm, request, response, handler, clockView, false);
    }




    /**
     * HTTPリクエストにEAI（smartcab）バインダー、キャビネット、フォーム、データベース、 データレコードをを設定します。
     * リクエストにバインダーID、データレコードIDが設定されていない場合は例外が発生します。
     * 
     * @param actionForm
     * @param request
     * @param response
     * @param handler
     * @param clockView
     *            true:clockRecordView false:default
     * @throws Exception
     */
    private void setDataToRequest(DocumentForm actionForm, HttpServletRequest request, HttpServletResponse response, DatabaseEventHandler handler,
            boolean clockView, boolean containDeleted) throws Exception {
        // ログインアカウント
        Account account = SessionValidator.getAccount(request);
        // Resolves the binder, loads the record in its own database session, and publishes binder,
        // cabinet, smartForm, smartDatabase and formData. A version above 0 picks an entry from
        // the version map, counting from 1: version 3 reads the third entry. A version past the
        // end of the list loads the current record. A missing record throws
        // Document.message.noDocument before any attribute is set.
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        SmartDatabase database = cabinet.getDatabase();

        DataRecordVersion recordVersion = null;
        int version = actionForm.getVersion();
        if (version > 0) {
            List<DataRecordVersion> versionList = database.getVersionMap(actionForm.getRecordId());
            if (versionList != null && versionList.size() >= version) {
                recordVersion = versionList.get(version - 1);
            }
        }
        if (recordVersion != null) {
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.view, String.valueOf(recordVersion.getRecordVersion()),
                    "BRD");
        }

        // データレコードの取得
        DataRecord data = null;
        DatabaseSession db = null;
        long recId = actionForm.getRecordId();
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            data = database.get(db, recId, account, handler, recordVersion, containDeleted);
            if (data == null) {
            	// 該当データが存在しません。
                throw new ActionErrorException("Document.message.noDocument", "BRD");
            }
            // With clockView and a positive id, a view is recorded through DataRecordDAO in the
            // same session.
            if (clockView && recId > 0) {
                DataRecordDAO.singleton.clockRecordView(new DatabaseSessionQueryRunner(db), new Long(database.getId()),
                        new Long(data.getRecordId()));
            }
            // 該当データがtrashに格納されているかどうかをセット
            actionForm.setDeletedDocument(data.isDeleted());
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // HTTPリクエストにbinder、cabinet、form、database、データレコードを設定
        request.setAttribute("binder", binder);
        request.setAttribute("cabinet", cabinet);
        request.setAttribute("smartForm", smartForm);
        request.setAttribute("smartDatabase", database);
        request.setAttribute("formData", data);

        // 明示的に未保存のトランザクションIDを
        // 渡す SetToSessionHandlerの場合のみ処理する
        if (handler != null && handler instanceof SetToSessionHandler) {
            // Only a SetToSessionHandler carries a transaction id. It replaces the form's id, so
            // the page posts it back.
            actionForm.setTransactionId(((SetToSessionHandler) handler).getTransactionId());
            request.setAttribute("transactionId", actionForm.getTransactionId());
        }
    }

    public static String makeURL(String func, long binderId, long recordId) {
        // Builds a relative link, for example func view, binder 5 and record 12 give
        // BRDDocument.do?func=view&binderId=5&recordId=12.
        return "BRDDocument.do?func=" + func + "&binderId=" + binderId + "&recordId=" + recordId;
    }

    /**
     * データのチェックインモードに移行します。
     */
    public ActionForward checkin(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Saves and releases a checked-out document. The lock state is judged on the saved record:
        // a record that is not locked raises Document.lock.err.nolock, and a lock this user may
        // not release raises access denied. Otherwise doUpdate saves, and the lock is released
        // only when the audit result is OK and the lock may still be released. If not, the OK
        // result is removed from the audit.
        ActionForward forward = null;
        Account account = SessionValidator.getAccount(request);
        DocumentForm docForm = (DocumentForm) actionForm;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docCheckIn", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(docForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(docForm.getRecordId()), "BRD");

        // データレコードの取得
        setDataToRequest(docForm, request, response, null, false);
        Binder binder = (Binder) request.getAttribute("binder");
        DataRecord record = (DataRecord) request.getAttribute("formData");
        DataRecord savedRecord = binder.getSmartCabinet().getDatabase().get(record.getRecordId(), account, null);

        // データの排他制御チェック
        DocumentAuthorityChecker docLock = getDocumentAuthorityChecker(request, binder, savedRecord, account);
        if (docLock.isLocked()) {
            if (docLock.isUnLockable()) {
                forward = doUpdate(mapping, actionForm, request, response, new ActionMessages());
                DocumentAuthorityChecker lock = getDocumentAuthorityChecker(request, binder, savedRecord, account);
                // doUpdate sets its own docUpdate operation, so the operation is set back to
                // docCheckIn before the result is read.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docCheckIn", "BRD");
                if (String.valueOf(AuditUtil.getAuditValueFromRequest(request, AuditConfig.AuditField.result.name(), "BRD")).equals(
                        AuditBean.OperationResult.OK.name())
                        && lock.isUnLockable()) {
                    BinderDAO.docUnLock(binder, Arrays.asList(record), account);
                } else {
                    AuditUtil.removeAuditFieldFromRequest(request, AuditConfig.AuditField.result, "BRD");
                }
            } else {
                // 権限なし例外
                ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
                throw e;
            }
        } else {
            // 文書はロックされていません。
            ActionErrorException e = new ActionErrorException("Document.lock.err.nolock", "BRD", record.getRecordId());
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
            throw e;
        }

        return forward;
    }

    /**
     * データのチェックアウトモードに移行します。
     */
    public ActionForward checkout(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Locks a document for editing. It must be unlocked, editable and lockable, otherwise a
        // lock or access error is raised. After BinderDAO.docLock, fromCheckout makes update load
        // the saved record even for a POST.
        ActionForward forward = null;
        Account account = SessionValidator.getAccount(request);
        DocumentForm docForm = (DocumentForm) actionForm;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docCheckOut", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(docForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(docForm.getRecordId()), "BRD");

        // データレコードの取得
        setDataToRequest(docForm, request, response, null, false);
        Binder binder = (Binder) request.getAttribute("binder");
        DataRecord record = (DataRecord) request.getAttribute("formData");

        // データの排他制御チェック
        DocumentAuthorityChecker docLock = getDocumentAuthorityChecker(request, binder, record, account);
        if (docLock.isUnLocked()) {
            if (docLock.isEditable()) {
                if (docLock.isLockable()) {
                    BinderDAO.docLock(binder, record, account);
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                    request.setAttribute("fromCheckout", true);
                    forward = update(mapping, actionForm, request, response, new ActionMessages());
                } else {
                    // 文書をロックできません。
                    ActionErrorException e = new ActionErrorException("Document.lock.err.locked.cannotLock", "BRD", record.getRecordId());
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
                    throw e;
                }
            } else {
                // 権限なし例外
                ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
                throw e;
            }
        } else {
            // 文書はロックされています。
            ActionErrorException e = new ActionErrorException("Document.lock.err.locked.edit", "BRD", new Object[] { record.getRecordId(),
                    docLock.getLockAccount().getName() });
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
            throw e;
        }

        return forward;
    }

    protected void setDisplayToolToRequest(HttpServletRequest request, Binder binder) throws BinderException {
        // Every screen gets a new DocumentDisplayTool for the binder as displayTool.
        request.setAttribute("displayTool", new DocumentDisplayTool(binder));
    }

    /**
     * 項目入力エラーがあるかどうか判断する。
     * 
     * @param dataRecord
     * @return 項目入力エラーがある場合 true 項目入力エラーが無い場合は false
     */
    public static boolean hasItemInputError(final DataRecord dataRecord, SmartFormException smartFormException) {

        // Decides whether any error is left after removing must-input errors, the key 9002, and
        // items whose data's simple class name appears in the string SubFormData ListTypeData. An
        // error for an item with no data in the record counts, unless its stored throwable is a
        // RuntimeException, which is rethrown. With errors on items 5 and 9002 and item 5 a
        // must-input error, nothing is left and the result is false.
        Collection<Integer> itemInputErrors = smartFormException.getExceptionMap().keySet();

        // 必須エラーの項目IDを例外Mapのキーから除外する
        List<FormItem> mustInputErrorItems = ((DataRecordImpl) dataRecord).getMustInputErrors();
        if (mustInputErrorItems != null) {
            List<Long> mustInputErrorItemIds = (List<Long>) CollectionUtils.collect(mustInputErrorItems, new Transformer() {
                public Object transform(Object o) {
                    return ((FormItem) o).getId();
                }
            });
            itemInputErrors = (Collection<Integer>) CollectionUtils.select(smartFormException.getExceptionMap().keySet(), new Predicate() {
                public boolean evaluate(Object arg0) {
                    return !mustInputErrorItemIds.contains(arg0);
                }
            });
        }

        // 項目IDが9002のシステムエラーと
        // SubFormData・ListTypeDataのエラーを除去する。
        itemInputErrors = (Collection<Integer>) CollectionUtils.select(itemInputErrors, new Predicate() {
            public boolean evaluate(Object arg0) {
                // 例外Mapの中からシステムエラーを除去する。
                // これでlist空なら項目入力エラー無し
                int iid = ((Integer) arg0).intValue();
                if (iid == 9002) {
                    return false;
                }

                FormItemData data = dataRecord.getData(iid);
                if (data == null) {
                    Throwable t = (Throwable) smartFormException.getExceptionMap().get(iid);
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    return true;
                }
                if ("SubFormData ListTypeData".contains(dataRecord.getData(iid).getClass().getSimpleName())) {
                    return false;
                }
                return true;
            }
        });

        return !itemInputErrors.isEmpty();
    }

    /**
     * 項目入力エラーがあるなら画面表示用マークを設定
     * 
     * @param dataRecord
     * @param smartFormException
     */
    private void checkItemInputError(final DataRecord dataRecord, SmartFormException smartFormException, HttpServletRequest request) {
        // Raises the itemInputError flag only when hasItemInputError is true. The flag is never
        // cleared here.
        if (hasItemInputError(dataRecord, smartFormException)) {
            // 文書ヘッダ(文書タイトルの下)にエラーメッセージを挿入するフラグを設定
            request.setAttribute("itemInputError", true);
        }
    }

    /**
     * ダイアログ表示時のエラーフォワード
     * 
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @param exception
     * @return forward
     * @throws Exception
     */
    private ActionForward printViewError(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, Exception exception) throws Exception {
        // Like viewError, but marks the form as a popup and does not set the button position.
        if (exception != null && exception instanceof ActionErrorException) {
            ActionErrorException ex = (ActionErrorException) exception;
            ActionErrors err = new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");
            request.setAttribute("ActionErrorException", exception);
            this.saveMessages(request, err);
            DocumentForm actionForm = (DocumentForm) _actionForm;
            actionForm.setPopup(true);
        }
        return mapping.findForward("docViewError");
    }

    /**
     * 親文書のデータフィールド引継ぎ - 新規文書登録へ遷移して引継ぐ項目データを読込みます。
     */
    public ActionForward parentDataReuse(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Opens a new child document filled in from the parent, which must be viewable. insert
        // builds the screen. When the hierarchy allows inheritance, the selected and forced items
        // are split: items the add screen shows and the user may create are copied now, and the
        // rest go to selectedInheritItems for doInsert to copy on save. The other outer items take
        // their request values, and item control and the dyna baseline are rebuilt on the copied
        // record.
        DocumentForm actionForm = (DocumentForm) _actionForm;
        ActionMessages actionMessages = new ActionMessages();
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        Session session = SessionValidator.getRequestSession();
        // 引継ぎ元文書取得
        DataRecord originalData = cabinet.getDatabase().get(actionForm.getParentRecordId(), account, null);

        // 親文書の参照権限チェック
        DocumentAuthorityChecker authorityChecker = getDocumentAuthorityChecker(request, binder, originalData, account);
        if (null != authorityChecker && !authorityChecker.isViewable()) {
        	// 権限なし例外
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        ActionForward forward = insert(mapping, actionForm, request, response, actionMessages);

        // 階層情報の取得
        HierarchyInfo hInfo = binderService.loadHierarchyInfo(binder.getSmartCabinet().getForm());
        int[] copyItemIds = new int[0];
        if (hInfo != null && hInfo.isEnable() && hInfo.isEnableDataInheritable()) {

            // 引継ぎ項目IDs (選択IDs + 強制引継ぎ項目IDs)
            copyItemIds = ArrayUtils.addAll(actionForm.getInheritItemId(), hInfo.getForceItems());

            // 各項目-Map
            Map<Integer, FormItem> itemMap = cabinet.getForm().getItemMap();

            //　ブロックの新規追加権読解みする。
            String selectedInheritItems = null;
            // Selected [3] and forced [7] give [3, 7]. If item 7's block is hidden on the add
            // screen, selectedInheritItems becomes "7" and the array becomes [3, 0], so only item
            // 3 is copied here. Ids the form does not have stay in the array unchanged.
            for (int index = 0; index < copyItemIds.length; index++) {
                int itemId = copyItemIds[index];
                FormItem formItem = itemMap.get(itemId);
                if (null != formItem) {
                    FormBlock formBlock = ((AbstractFormItem) formItem).getBlock();
                    // ブロックの新規追加権読解み可又は権限無で 新規追加権禁止の場合
                    if (!(!formBlock.isDisplayableFor(FormBlock.DisplayView.ADD) || !formBlock.canCreateIt(account, cabinet))) {
                        continue;
                    }
                    if (null == selectedInheritItems) {
                        selectedInheritItems = String.valueOf(copyItemIds[index]);
                    } else {
                        selectedInheritItems = selectedInheritItems + "," + String.valueOf(copyItemIds[index]);
                    }
                    // 強制引継ぎ項目IDから禁止項目を抜く
                    copyItemIds[index] = 0;
                }
            }
            actionForm.setSelectedInheritItems(selectedInheritItems);

            // Copying happens only when func is parentDataReuse and insert returned its insert
            // forward, not when it switched to the view or an error.
            if ("parentDataReuse".equals(actionForm.getFunc()) && null != forward && "insert".equals(forward.getName())) {
            	actionForm.setItemId(0);
            	
                DataRecord createdData = (DataRecordImpl) request.getAttribute("formData");

                // 新しく作成された文書に項目値を作成
                DocumentService.singleton.copyItemDataInSameBinder(binder, originalData, createdData, copyItemIds, account, false);
                // 新しく作成された文書に項目値を上書き
                // トランザクションID取得
                String transcationId = actionForm.getTransactionId();
                HttpFormParameters param = HttpFormParameters.create(request, actionMessages);

                SmartDatabase database = cabinet.getDatabase();
                // For each outer item, a postLoad event updates the session values. Items not
                // copied from the parent take the submitted request value.
                for (FormItem formItem : ServerService.getOuterItemList(binder)) {
                    // 最新情報のデータ取得
                    FormItemData oriItemData = createdData.getData(formItem.getId());
                    SetToSessionHandler setToSessionHandler = new SetToSessionHandler(transcationId);
                    if (setToSessionHandler != null) {
                        setToSessionHandler.fireEvent("postLoad", formItem, oriItemData);
                    }
                    // 引継ぎ項目以外はリクエストの値を反映する
                    if (!ArrayUtils.contains(copyItemIds, formItem.getId())) {
                        formItem.parseHttpFormParameters(param, database, false);
                    }
                }
                // 項目ロジック制御情報制御
                setItemControlBlockListMapToRequest(request, null, binder.getSmartCabinet(), SessionValidator.getRequestSession(), createdData,
                        account);
                getItemValueControlData(request, null, binder.getSmartCabinet(), SessionValidator.getRequestSession(), createdData, account,
                        (Map<String, List<Integer>>) request.getAttribute("displayControlMap"));

                request.setAttribute("formData", createdData);

                setDyanMessageToSession(createdData, binder, actionForm, session, request);
            }
        }

        return forward;
    }

    /**
     * 子文書の情報表示
     * 
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward getDataInheritePopup(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Fills the popup for choosing items to inherit from a parent. A missing parent, or one
        // the user cannot view, sets noDocumentAuthority. If children are allowed and inheritance
        // has free items, the blocks holding inheritable items are listed with the parent as
        // formData; otherwise only the flags are set.
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();
        DocumentForm actionForm = (DocumentForm) _actionForm;
        Binder binder = getBinder(actionForm, request, account);

        long parentId = actionForm.getParentRecordId();
        SmartCabinet cabinet = binder.getSmartCabinet();
        DataRecord parentDataRecord = cabinet.getDatabase().get(parentId, account, null);

        // 親文書が取得できないか参照権限がない場合
        DocumentAuthorityChecker authorityChecker = getDocumentAuthorityChecker(request, binder, parentDataRecord, account);
        if (null == parentDataRecord || null != authorityChecker && !authorityChecker.isViewable()) {
            request.setAttribute("noDocumentAuthority", true);
            return mapping.findForward("dataInheritePopup");
        }

        // 階層情報の取得
        HierarchyInfo hInfo = binderService.loadHierarchyInfo(cabinet.getForm());
        if (binderService.docChildCreateable(session, binder, hInfo, parentDataRecord, account)) {

            request.setAttribute("docChildCreateable", true);

            if (hInfo.isEnableDataInheritable() && hInfo.getFreeItems().length > 0) {

                Map<FormBlock, List<FormItem>> inheritableBlockMap = DocumentService.singleton.grepInheritableBlockMap(cabinet, 
                		parentDataRecord, account, hInfo.getFreeItems());

                request.setAttribute("enableDataInheritable", true);
                if (inheritableBlockMap.size() > 0) {
                    request.setAttribute("formData", parentDataRecord);
                    request.setAttribute("inheritableBlockMap", inheritableBlockMap);
                }

            } else {
                request.setAttribute("enableDataInheritable", hInfo.isEnableDataInheritable());
            }
        } else {
            request.setAttribute("docChildCreateable", false);
        }

        return mapping.findForward("dataInheritePopup");
    }

    /**
     * insert前に引き継ぎ項目のデータを文書にコピーする。
     */
    private void copyForceItemDataToRecordBeforeInsert(DocumentForm actionForm, Binder binder, DataRecordImpl childRecord, DataRecord parentRecord, HierarchyInfo hInfo, Account account) throws Exception {

    	// Copies the parent's values for the ids in selectedInheritItems into the child record
    	// before the insert. Nothing is copied when the parent is missing, not viewable or
    	// deleted, or when inheritance is off. An id is copied only if the form has it, it is a
    	// forced or free item, it is not both creatable and shown on the add screen, its mode is
    	// 0, and the parent holds data for it. If anything was copied, dynamic items are
    	// recomputed.
    	DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(parentRecord);
        if (null == parentRecord || null != authorityChecker && !authorityChecker.isViewable()) {
            return;
        }

        SmartCabinet cabinet = binder.getSmartCabinet();
        if (hInfo != null && hInfo.isEnable() && hInfo.isEnableDataInheritable() && StringUtils.isNotBlank(actionForm.getSelectedInheritItems())) {

            if (parentRecord != null && !parentRecord.isDeleted()) {
                String[] selectedInheritItems = actionForm.getSelectedInheritItems().split(",");

                SmartForm smartForm = cabinet.getForm();

                // 各項目-Map
                Map<Integer, FormItem> itemMap = smartForm.getItemMap();
                boolean needToUpdateDynaChangeableLabelItem = false;
                for (String itemIdStr : selectedInheritItems) {
                    int itemId = 0;
                    // isNumeric accepts text that Integer.valueOf rejects, such as 99999999999 or
                    // the empty string. Such ids stay 0 and are skipped unless the form has an
                    // item 0.
                    if (StringUtils.isNumeric(itemIdStr)) {
                        try {
                            itemId = Integer.valueOf(itemIdStr);
                        } catch (NumberFormatException e) {
                            // 変換できない場合は0のまま
                        }
                    }

                    FormItem formItem = itemMap.get(itemId);
                    if (null == formItem) {
                        continue;
                    }
                    if (!ArrayUtils.contains(hInfo.getForceItems(), itemId) && !ArrayUtils.contains(hInfo.getFreeItems(), itemId)) {
                        continue;
                    }

                    // 新規追加権があり、かつ新規追加画面に表示されるブロックの項目は対象外
                    if (formItem.canCreateIt(account, cabinet)
                            && ((AbstractFormItem) formItem).getBlock().isDisplayableFor(FormBlock.DisplayView.ADD)) {
                        continue;
                    }
                    if (formItem.getMode() != 0) {
                        continue;
                    }

                    // 親文書のデータを取得
                    FormItemData formItemData = parentRecord.getData(itemId);
                    if (formItemData == null || !(formItemData instanceof AbstractFormItemData)) {
                        continue;
                    }
                    // The parent's own data object is reused. It is signed again with 0L in place
                    // of the second signature value, marked dirty, passed to postLoad and then put
                    // into the child record.
                    AbstractFormItemData d = (AbstractFormItemData) formItemData;
                    d.setSignature(d.getDatabaseId(), 0L, d.getItemId(), d.getDefId());
                    d.setDirtyFlag(true);

                    // 項目にデータをセット(引継ぎ元、参照先のスキーマが一緒のため、そのまま一致するデータセット出来る)
                    SetToSessionHandler setToSessionHandler = new SetToSessionHandler(actionForm.getTransactionId());
                    if (setToSessionHandler != null) {
                        setToSessionHandler.fireEvent("postLoad", formItem, formItemData);
                    }
                    childRecord.putData(formItemData);
                    needToUpdateDynaChangeableLabelItem = true;
                }
                if (needToUpdateDynaChangeableLabelItem) {
                    new SmartdbUtil(account).loadDocument(binder, childRecord).updateDynaItems();
                }
            }
        }

    }

    /**
     * 新しいメッセージ一覧で項目ロジック制御を行います。
     */
    public ActionForward itemControl(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Entry for the AJAX item-control refresh. It starts with an empty message list.
        return itemControl(mapping, _actionForm, request, response, new ActionMessages());
    }


    /** Log instance */


    public ActionForward itemControl(ActionMapping mapping, ActionForm _actionForm
            ,HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages) throws Exception 
    {
        // Answers the AJAX refresh with JSON shaped {Dyna: [...], ItemControl: {...}}. It parses
        // the form again and collects auto-calculated items, mode 2 items and the auto items of
        // sub-forms. It converts them and compares the result with the list last stored in the
        // session for this transaction, and only triggers whose value changed get item-control
        // data. An empty itemName means full recalculation, which first sets the update-all flag
        // on the main cabinet and the listed sub-form cabinets.
        DocumentForm actionForm = (DocumentForm) _actionForm;
        request.setAttribute("func", actionForm.getFunc());

        Account account = SessionValidator.getAccount(request);
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        Session session = SessionValidator.getRequestSession();
        
        String triggerItemName = request.getParameter("itemName");
        
        //全項目計算をするときに、すべてのsmartFormのUpdateAllFlagをtrueにする
        if(StringUtils.isEmpty(triggerItemName)){
            setUpdateAllFlagForCalculate(request);
        }

        
        JSONArray dynaCalculateItemList = new JSONArray();
        Map<DynaChangeableItem, Throwable> errors = new HashMap<DynaChangeableItem, Throwable>();
        request.setAttribute("errorsMap", errors);
        
        //項目制御のクライアントへリターンデータ
        JSONObject itemControlJsonData = new JSONObject();
        
        String dynaItemValueKey = getDyanItemValueKey(actionForm.getTransactionId());
        
        //項目制御かどうか、有効なトリガー項目かどうかのチェックを行う。
        if(vaildateItemControl(request, binder, triggerItemName))
        {
            //ajax動的呼び出しの処理
            
            //ajax情報をスレッドローカルにする
            DataRecordImpl dataRecord;
            try {
                ReferenceUtil.setAjaxDynaRefresh();
                ReferenceUtil.setNeedForceRecalItems();
                dataRecord = parseHttpParameters(account, binder, request, actionForm.getRecordId(), false, false);
            } finally {
                //ajax情報をスレッドローカルから除去する
                ReferenceUtil.clearAjaxDynaRefresh();
                ReferenceUtil.clearNeedForceRecalItems();
            }

            // Trigger names have the form i<database id>_<item id> and are compared with each
            // item's HTML form name.
            List<String> triggerItemIdList = getTriggerItemList(binder.getSmartCabinet());
            
            //動的算出された結果
            Map<FormItem, Long> resultMapForCabinetId = new HashMap<FormItem, Long>();

            //動的算出された結果
            Map<FormItem, FormItemData> resultMapForItemData = new HashMap<FormItem, FormItemData>();

            List<String> triggerItemNames = new ArrayList<String>();
            
            for (FormItem item:binder.getSmartCabinet().getForm().getItemList())
            {
                // Items in list-type layout blocks are left out of this loop.
                if("ListTypeLayoutBlock".equals(((AbstractFormItem)item).getBlock().getTypeDescriptor()))
                {
                    continue;
                }
                
                if(ReferenceUtil.isAutoCalculateItem(item)||item.getMode()==2)
                {
                    resultMapForCabinetId.put(item , cabinet.getId());
                    resultMapForItemData.put(item , dataRecord.getData(item));
                    if(!triggerItemNames.contains((item.getHtmlFormName(binder.getSmartCabinet().getId())))&&triggerItemIdList.contains(item.getHtmlFormName(binder.getSmartCabinet().getId())))
                    {
                        triggerItemNames.add(item.getHtmlFormName(binder.getSmartCabinet().getId()));
                    }
                }
                else if ("SubForm".equals(item.getTypeDescriptor())) 
                {
                    // A sub-form item's data is a Callable that yields the sub-record. Its
                    // auto-calculated and mode 2 items are mapped to the sub-form's database id,
                    // and sub-form items never join triggerItemNames.
                    DataRecord subDataRecord = (DataRecord) ((Callable<?>) dataRecord.getData(item)).call();
                    if (subDataRecord != null) 
                    {
                        long cabinetId = subDataRecord.getDbId();
                        SmartCabinet subCabinet =  smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
                        for(FormItem subItem: subCabinet.getForm().getItemList())
                        {
                            if(ReferenceUtil.isAutoCalculateItem(subItem)||subItem.getMode()==2)
                            {
                                resultMapForCabinetId.put(subItem , cabinetId);
                                resultMapForItemData.put(subItem , subDataRecord.getData(subItem));
                            }
                        }
                    }
                }
                else
                {
                    // An ordinary item joins the triggers only when it is the item the client
                    // changed and it is a configured trigger.
                    if(item.getHtmlFormName(binder.getSmartCabinet().getId()).equals(triggerItemName))
                    {
                        String itemHttpFormName = item.getHtmlFormName(binder.getSmartCabinet().getId());
                        if(!triggerItemNames.contains(itemHttpFormName)&&triggerItemIdList.contains(itemHttpFormName))
                        {
                            triggerItemNames.add(itemHttpFormName);
                        }
                    }
                }
                
            }

            // The full list, before removeFlag entries are dropped, is what goes into the session
            // below, so the next call compares against everything the server computed.
            dynaCalculateItemList = convertDynaJSONArray(resultMapForCabinetId, resultMapForItemData, errors, dataRecord);
            
            String dynaItemValueString = (String) session.getAttribute(dynaItemValueKey);
            
            // A trigger whose name and value match the previous response is dropped. With no
            // previous list, on the first call for this transaction, all triggers stay.
            triggerItemNames = removeUnchangeTrigger(dynaCalculateItemList,dynaItemValueString,triggerItemNames);
            
            session.setAttribute(dynaItemValueKey, dynaCalculateItemList.toString());
            
            // Item-control data is computed only for the remaining triggers. triggerItemList is
            // set first, so getItemControlData uses the trigger-limited services.
            if(triggerItemNames.size()>0)
            {
                request.setAttribute("triggerItemList", triggerItemNames);  
                
                Map<String, List<?>> itemControlData = getItemControlData(request, dataRecord, binder);

                itemControlJsonData = convertItemControlJSONObject(itemControlData, cabinet);
            }
            
            // Container blocks add their own results to the array after the session copy has been
            // stored.
            appendDynaCalculateItemInListTypeBlock(dynaCalculateItemList , binder , dataRecord);
            
        }
        
        JSONObject controlData = new JSONObject();
        
        removeUnneededItems(dynaCalculateItemList);
        
        controlData.put("Dyna", dynaCalculateItemList);
        controlData.put("ItemControl", itemControlJsonData);
        
        // The JSON is written straight to the response, and returning null makes Struts forward
        // nowhere.
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.write(controlData.toString());
        out.flush();
        return null;

    }
    
    /**
     * Drops entries flagged removeFlag, which convertDynaJSONArray sets for items missing from the
     * page's target set. The iterator removes them, so the array is changed in place.
     */
    private void removeUnneededItems(JSONArray dynaCalculateItemList) 
    {
        Iterator<?> iterator = dynaCalculateItemList.iterator();
        
        while(iterator.hasNext())
        {
            JSONObject jsonDynaItem = (JSONObject) iterator.next();
            if(jsonDynaItem.optBoolean("removeFlag"))
            {
                iterator.remove();
            }
        }
        
    }

    /**
     * Lets every block that is a ContainerItem add its results for the record to the array.
     */
    private void appendDynaCalculateItemInListTypeBlock(JSONArray dynaCalculateItemList , Binder binder , DataRecord dataRecord) throws Exception
    {
        for (FormBlock block: binder.getSmartCabinet().getForm().getBlockList().getList()){
            if(block instanceof ContainerItem){
                ((ContainerItem)block).setItemControlResultInfo(dynaCalculateItemList , binder , dataRecord);
            }
        }
    }
    
    /**
     * Sets the update-all flag for the main cabinet and for each sub-form named in subFormList as
     * cabinetId_recordId pairs. 7_15,8_16 flags cabinets 7 and 8 with records 15 and 16. A pair
     * without an underscore throws.
     */
    private void setUpdateAllFlagForCalculate(HttpServletRequest request) throws Exception {
        
        String mainCabinetIdStr = request.getParameter("mainCabinetId");
        String mainRecordIdStr = request.getParameter("mainRecordId");
        String subFormListStr = request.getParameter("subFormList");

        setUpdateAllFlagForCabinet(mainCabinetIdStr,mainRecordIdStr);
        
        if(StringUtils.isNotEmpty(subFormListStr))
        {
            String[] subFormList = subFormListStr.split(",");
            
            for(String subFormDbId_RecId:subFormList)
            {
                String[] ids = subFormDbId_RecId.split("_");
                setUpdateAllFlagForCabinet(ids[0],ids[1]);
            }
        }
    }

    /**
     * A missing or non-numeric record id becomes 0. A missing, non-numeric or unknown cabinet id
     * changes nothing.
     */
    private void setUpdateAllFlagForCabinet(String cabinetIdStr,String recordIdStr)
            throws Exception {
        long cabinetId = 0;
        long recordId = 0;
        
        // isNumeric accepts the empty string, which Long.parseLong rejects
        if(StringUtils.isNotEmpty(recordIdStr) && StringUtils.isNumeric(recordIdStr))
        {
            recordId = Long.parseLong(recordIdStr)  ;
        }
        
        if(StringUtils.isNotEmpty(cabinetIdStr) && StringUtils.isNumeric(cabinetIdStr))
        {
            cabinetId = Long.parseLong(cabinetIdStr)  ;
            
            SmartCabinet cabinet = smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
            
            if(cabinet != null)
            {
                SmartForm form = cabinet.getForm();
                
                form.setUpdateAllFlag(cabinet, recordId);
            }
        }
    }

    /**
     * Returns true on every path. Its effect is to set triggerItem and realTriggerItemName and to
     * mark a DataRecordSource trigger dirty. The name i12_34 gives cabinet 12 and item 34. An
     * unknown cabinet id falls back to the binder's own cabinet, and an empty name returns at
     * once.
     */
    public boolean vaildateItemControl(HttpServletRequest request , Binder binder , String triggerItemName) throws BinderException
    {
        boolean needItemControl = true;
        
        if(StringUtils.isEmpty(triggerItemName))
        {
            //全項目計算のとき
            return true;
        }
        
        long triggerItemCabinetId = Long.valueOf(triggerItemName.split("_")[0].substring(1));
        int triggerItemId = Integer.valueOf(triggerItemName.split("_")[1]);
        
        SmartCabinet triggerCabinet = binder.getSmartCabinet();
        
        FormItem triggerItem;
        if(triggerCabinet.getId()==triggerItemCabinetId)
        {
            triggerItem = triggerCabinet.getForm().findItem(triggerItemId);
        }
        else
        {
            //子フォーム項目 で項目制御が行う
            triggerCabinet = getSmartCabinet(triggerItemCabinetId);
            
            if(triggerCabinet == null)
            {
                triggerCabinet = binder.getSmartCabinet();
                
                triggerItem = triggerCabinet.getForm().findItem(triggerItemId);
            }
            else
            {
                triggerItem = triggerCabinet.getForm().findItem(triggerItemId);

            }
        }
        
        //今の触発項目
        request.setAttribute("triggerItem",triggerItem);
        
        request.setAttribute("realTriggerItemName",triggerItem.getHtmlFormName(triggerCabinet.getId()));   
        
        if(triggerItem instanceof DataRecordSource)
        {
            ((DataRecordSource)triggerItem).setDirtyFlag(triggerCabinet.getDatabase());
        }
        
        return needItemControl;
    }
    
    /**
     * Returns null instead of throwing when the cabinet cannot be loaded. The failure is logged
     * without the exception.
     */
    private SmartCabinet getSmartCabinet(long triggerItemCabinetId) {

        SmartCabinet cabinetFromRequest = null;
        try {
            cabinetFromRequest = smartCabinetManager.getCabinetFactory().loadCabinet(triggerItemCabinetId);
        } catch (Exception e) {
            log.error("failed to get cabinet of triggerItem");
        }
        return cabinetFromRequest;

    }
    
    /**
     * Builds the ItemControl JSON. Four flags say which kinds have entries on either side, hide
     * and show become block descriptors, and the item lists are copied. Every key read here must
     * be present in a non-null map, including the select lists.
     */
    public JSONObject convertItemControlJSONObject(Map<String,List<?>> itemControlData ,SmartCabinet cabinet)
    {
        JSONObject jsonItemControl = new JSONObject();
        
        if(itemControlData!=null)
        {
            if(itemControlData.get("show").size()>0||itemControlData.get("hide").size()>0)
            {
                jsonItemControl.put("layoutBlockControl", true);
            }
            else
            {
                jsonItemControl.put("layoutBlockControl", false);
            }
            
            if(itemControlData.get("mustInputItemIds").size()>0||itemControlData.get("notMustInputItemIds").size()>0)
            {
                jsonItemControl.put("mustInputControl", true);
            }
            else
            {
                jsonItemControl.put("mustInputControl", false);
            }
            
            if(itemControlData.get("valueCheckItems").size()>0||itemControlData.get("notValueCheckItems").size()>0)
            {
                jsonItemControl.put("valueCheckControl", true);
            }
            else
            {
                jsonItemControl.put("valueCheckControl", false);
            }
            
            if(itemControlData.get("selectControlTargetItems").size()>0||itemControlData.get("notSelectControlTargetItems").size()>0)
            {
                jsonItemControl.put("selectControl", true);
            }
            else
            {
                jsonItemControl.put("selectControl", false);
            }
            
            jsonItemControl.put("hide",convertLayoutBlockControl(cabinet, (List<Integer>)itemControlData.get("hide")));
            
            jsonItemControl.put("show",convertLayoutBlockControl(cabinet, (List<Integer>)itemControlData.get("show")));

            jsonItemControl.put("mustInputItemIds",itemControlData.get("mustInputItemIds"));
            
            jsonItemControl.put("notMustInputItemIds",itemControlData.get("notMustInputItemIds"));

            jsonItemControl.put("valueCheckItems",itemControlData.get("valueCheckItems"));

            jsonItemControl.put("notValueCheckItems",itemControlData.get("notValueCheckItems"));

            jsonItemControl.put("selectControlTargetItems",itemControlData.get("selectControlTargetItems"));

            jsonItemControl.put("notSelectControlTargetItems",itemControlData.get("notSelectControlTargetItems"));
        }
        
        return jsonItemControl;
    }

    /**
     * Describes each block by type and id. Blocks other than list-type layouts and sub-forms also
     * list their items' HTML form names as containerIds.
     */
    private JSONArray convertLayoutBlockControl(SmartCabinet cabinet, List<Integer> blockIds) {
        
        JSONArray hideBlockArrayList = new JSONArray();
        
        FormBlockList blockList = cabinet.getForm().getBlockList();
        for (int blockId:blockIds) 
        {
            FormBlock block = blockList.getBlock(blockId);
            JSONObject blockObj = new JSONObject();
            if (("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) || ("SubForm".equals(block.getTypeDescriptor()))) {
                
                blockObj.put("blockType", block.getTypeDescriptor());
                blockObj.put("blockId", block.getId());
                
            } else {
                blockObj.put("blockType", block.getTypeDescriptor());
                blockObj.put("blockId", block.getId());  
                
                List<String> itemIdList = new ArrayList<String>();
                for (FormItem item : block.getFormItems()) {
                    itemIdList.add(item.getHtmlFormName(cabinet.getId()));
                }
                
                blockObj.put("containerIds", itemIdList);
                
            }

            hideBlockArrayList.put(blockObj);

        }

        return hideBlockArrayList;

    }
    
    /**
     * Maps each auto-calculated item, and each auto-calculated item of a sub-form's record, to its
     * current data. Mode 2 items, which itemControl also collects, are not included.
     */
    public Map<FormItem, FormItemData> getResultMapForItemData(DataRecord dataRecord
            , Binder binder) throws BinderException, Exception 
    {
        Map<FormItem, FormItemData> resultMapForItemData = new HashMap<FormItem, FormItemData>();

        for (FormItem item : binder.getSmartCabinet().getForm().getItemList()) 
        {
            if (ReferenceUtil.isAutoCalculateItem(item)) 
            {
                resultMapForItemData.put(item , dataRecord.getData(item));
                continue;
            }
            if ("SubForm".equals(item.getTypeDescriptor())) 
            {
                DataRecord subDataRecord = (DataRecord) ((Callable<?>) dataRecord.getData(item)).call();
                if (subDataRecord != null) 
                {
                    long cabinetId = subDataRecord.getDbId();
                    SmartCabinet subCabinet =  smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
                    for(FormItem subItem: subCabinet.getForm().getItemList())
                    {
                        if(ReferenceUtil.isAutoCalculateItem(subItem))
                        {
                            resultMapForItemData.put(subItem , subDataRecord.getData(subItem));
                        }
                    }
                }
                continue;
            }
            
        }
        
        return resultMapForItemData;
    }

    /**
     * Companion to getResultMapForItemData with the same selection. It gives each item's cabinet
     * id: the binder's cabinet, or the sub-record's database id.
     */
    public Map<FormItem, Long> getResultMapForCabinetId(DataRecord dataRecord, Binder binder) throws BinderException, Exception 
    {
        Map<FormItem, Long> resultMapForCabinetId = new HashMap<FormItem, Long>();

        for (FormItem item : binder.getSmartCabinet().getForm().getItemList()) 
        {
            if (ReferenceUtil.isAutoCalculateItem(item)) 
            {
                resultMapForCabinetId.put(item , binder.getSmartCabinet().getId());
                continue;
            }
            if ("SubForm".equals(item.getTypeDescriptor())) 
            {
                DataRecord subDataRecord = (DataRecord) ((Callable<?>) dataRecord.getData(item)).call();
                if (subDataRecord != null) 
                {
                    long cabinetId = subDataRecord.getDbId();
                    SmartCabinet subCabinet =  smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
                    for(FormItem subItem: subCabinet.getForm().getItemList())
                    {
                        if(ReferenceUtil.isAutoCalculateItem(subItem))
                        {
                            resultMapForCabinetId.put(subItem , cabinetId);
                        }
                    }
                }
                continue;
            }
            
        }
        
        return resultMapForCabinetId;
    }
    
    /**
     * Turns the collected items into client entries and leaves out items with null data. Each
     * entry has a binderId, the last part of the cabinet's table name, and an itemName. Label
     * items carry a display value, while auto-calculated and mode 2 items carry their data as JSON
     * with its type and edit flag. Errors found in the map are added as localised messages.
     */
    public JSONArray convertDynaJSONArray(Map<FormItem, Long> resultMapForCabinet,
            Map<FormItem, FormItemData> resultMapForItemData
            ,Map<DynaChangeableItem, Throwable> errors 
            ,DataRecordImpl dataRecord 
            ) throws Exception 
    {
        //[{"binderId":"_3_464_3","itemName":"prefec","value":"東京都"}]
        HttpServletRequest request = SessionValidator.getRequestContext();
        JSONArray dynaCalculateItemList =  new JSONArray();
        for (FormItem dynaItem : resultMapForItemData.keySet()) 
        {
            if (resultMapForItemData.get(dynaItem)!=null) 
            {
                long cabinetId = resultMapForCabinet.get(dynaItem);
                SmartCabinet cabinet =  smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
                
                JSONObject jsonDynaItem = new JSONObject();
                
                // 画面非表示項目は対象外
                if(request != null){
                        // An item missing from the responseTargetItemIds_<cabinet id> set, when
                        // that set exists, is flagged removeFlag. removeUnneededItems later drops
                        // such entries.
                        Set<Integer> targetItemIds = (Set<Integer>)request.getAttribute("responseTargetItemIds_" + cabinetId);
                        if (targetItemIds != null && !targetItemIds.contains(dynaItem.getId())) 
                        {
                            jsonDynaItem.put("removeFlag",true);
                        }
                }
                if(dynaItem instanceof DynaChangeableLabelItem)
                {
                    
                    jsonDynaItem.put("binderId", getBinderId(cabinet));

                    jsonDynaItem.put("itemName", dynaItem.getHtmlFormName(cabinetId));
                    
                    String strValue = "" ;
                    if(!(resultMapForItemData.get(dynaItem) instanceof NullData)){
                        FormItemData data = resultMapForItemData.get(dynaItem);
                        DynaChangeableLabelItem labelItem = (DynaChangeableLabelItem)dynaItem;
                        // Data type 1 is read as NumberData: editable labels send the raw string
                        // and others send the value formatted by the item. Any other type uses the
                        // data's toString, and NullData gives an empty value.
                        switch(labelItem.getDataType()){
                            // 数値タイプ
                            case 1:
                            	if(labelItem.isAllowEdit())
                            	{
	                            	NumberData numData = (NumberData)data;
	                            	strValue = numData.getStrValue();
                            	}
                            	else
                            	{
                            		NumberData numData = (NumberData)data;
	                            	strValue = labelItem.formatNumber(numData.getValue());
                            	}
                                break;
                            default:
                                strValue = data != null ? data.toString() : "";
                        }
                    }
                    jsonDynaItem.put("value", strValue);

                    Throwable error = errors.get(dynaItem);
                    
                    if (error != null) 
                    {
                        jsonDynaItem.put("error", error.getLocalizedMessage());
                    }
                    
                }
                else if(ReferenceUtil.isAutoCalculateItem(dynaItem)||dynaItem.getMode()==2)
                {
                    jsonDynaItem.put("binderId", getBinderId(cabinet));

                    jsonDynaItem.put("itemName", dynaItem.getHtmlFormName(cabinetId));
                    
                    JSONObject json = resultMapForItemData.get(dynaItem).toJSONObject();
                    if (json != null) 
                    {
                        jsonDynaItem.put("jsonDataStr", json);
                        jsonDynaItem.put("itemtype", dynaItem.getTypeDescriptor());
                        jsonDynaItem.put("allowEdit", ((AbstractFormItem)dynaItem).isAllowEdit());
                        
                        if(request != null){
                            // forceRefresh is true whenever the parameter is present, whatever its
                            // value. triggerItemName echoes the itemName parameter.
                            jsonDynaItem.put("forceRefresh", request.getParameter("forceRefresh") != null );
                            jsonDynaItem.put("triggerItemName", request.getParameter("itemName"));
                        }
                    }
                    
                    Throwable error = errors.get(dynaItem);
                    
                    if (error != null)
                    {
                        jsonDynaItem.put("error", error.getLocalizedMessage());
                    }
                    
                }
                dynaCalculateItemList.put(jsonDynaItem);
            }
            
        }
        return dynaCalculateItemList;
    }
    
    /**
     * Compares each entry of the new list with the previous list by itemName and by the text of
     * value or jsonDataStr, skipping empty objects. When both match, that item name is removed
     * from the trigger list, so a trigger drops out only when it is itself listed with an
     * unchanged value. Previous 10 and new 10 for i12_34 removes it, while 11 keeps it. The list
     * passed in is changed and returned.
     */
    public List<String> removeUnchangeTrigger(JSONArray jsonArrayForDyna , String jsonArray,List<String> triggerItemList)
    {

        if(jsonArray==null)
        {
            return  triggerItemList;
        }
        else
        {
            JSONArray dyanItemList = JSONArray.fromObject(jsonArray);
            
            for(int  index = 0;index<jsonArrayForDyna.length();index++)
            {
                for (int i = 0;i<dyanItemList.length();i++) 
                {
                    if(((JSONObject)(jsonArrayForDyna.get(index))).isEmpty()||((JSONObject)(dyanItemList.get(i))).isEmpty())
                    {
                        continue;
                    }
                    
                    String dynaItemNameFormServer = (String) ((JSONObject)(jsonArrayForDyna.get(index))).get("itemName");
                    String dynaItemNameFormClient = (String) ((JSONObject)(dyanItemList.get(i))).get("itemName");
                    
                    String dynaItemValueFormServer = "";
                    String dynaItemValueFormClient = "";
                    
                    if(((JSONObject)(jsonArrayForDyna.get(index))).has("value"))
                    {
                        dynaItemValueFormServer = ((JSONObject)(jsonArrayForDyna.get(index))).get("value").toString();
                    }
                    else if(((JSONObject)(jsonArrayForDyna.get(index))).has("jsonDataStr"))
                    {
                        dynaItemValueFormServer = ((JSONObject)(jsonArrayForDyna.get(index))).get("jsonDataStr").toString();
                    }

                    if(((JSONObject)(dyanItemList.get(i))).has("value"))
                    {
                        dynaItemValueFormClient = ((JSONObject)(dyanItemList.get(i))).get("value").toString();
                    }
                    else if(((JSONObject)(dyanItemList.get(i))).has("jsonDataStr"))
                    {
                        dynaItemValueFormClient = ((JSONObject)(dyanItemList.get(i))).get("jsonDataStr").toString();
                    }
                    
                    if(dynaItemNameFormServer.equals(dynaItemNameFormClient)&&dynaItemValueFormServer.equals(dynaItemValueFormClient))
                    {
                        triggerItemList.remove(dynaItemNameFormServer);
                        break;
                    }
                }
            }
            
            return  triggerItemList;
        }
        
    }





	/**
	 * 画面上に表示するために、SmartCabinetを計算結果のJSONArrayに変更する
	 * @param resultMapForCabinet 計算対象とそのキャビネット
	 * @param resultMapForItemData 計算対象とその計算結果
	 * @return 計算結果をJSONArrayにまとめる
	 * @throws Exception
	 */
	public JSONArray convertDynaJSONArray(Map<FormItem,Long> resultMapForCabinet, Map<FormItem, FormItemData> resultMapForItemData) throws Exception {
		//抽象計算項目とそのキャビネット
		JSONArray dynaCalculateItemList = new JSONArray();
		// Simpler conversion used to seed the session baseline. Label items with data that is
		// neither null nor NullData carry their toString value, and auto-calculated items with
		// data carry JSON. Every other item still adds an empty object, which
		// removeUnchangeTrigger ignores.
		for(FormItem dynaItem : resultMapForItemData.keySet()) {
			JSONObject jsonDynaItem = new JSONObject();
			long cabinetId = resultMapForCabinet.get(dynaItem);
			SmartCabinet cabinet = smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
			if (dynaItem instanceof DynaChangeableLabelItem && resultMapForItemData.get(dynaItem) != null && !(resultMapForItemData.get(dynaItem) instanceof NullData)){
				jsonDynaItem.put("binderId", getBinderId(cabinet));
				jsonDynaItem.put("itemName", dynaItem.getHtmlFormName(cabinetId));
				jsonDynaItem.put("value", resultMapForItemData.get(dynaItem).toString());
			} else if (ReferenceUtil.isAutoCalculateItem(dynaItem) && resultMapForItemData.get(dynaItem) != null){
				jsonDynaItem.put("binderId", getBinderId(cabinet));
				jsonDynaItem.put("itemName", dynaItem.getHtmlFormName(cabinetId));
				JSONObject json = resultMapForItemData.get(dynaItem).toJSONObject();
				if (json != null) {
					jsonDynaItem.put("jsonDataStr", json);
					jsonDynaItem.put("itemtype", dynaItem.getTypeDescriptor());
					jsonDynaItem.put("allowEdit", ((AbstractFormItem)dynaItem).isAllowEdit());
				}
			}
			dynaCalculateItemList.put(jsonDynaItem);
		}

		return dynaCalculateItemList;
	}

	private String getBinderId(SmartCabinet cabinet) {
		// The last underscore-separated part of the table name, so a table named x_y_42 gives 42.
		// A name without underscores is returned whole.
		String[] arr = cabinet.getDatabase().getTableName().split("_");
		return arr[arr.length - 1];
	}

	/**
	 * 取得選項與動態項目設定項目值、
	 *
	 */
	public Map<String, List<?>> getItemControlData(HttpServletRequest request, DataRecordImpl dataRecord, Binder binder)
			throws BinderException{
		// Builds the item-control map used by saves and by the AJAX refresh. It runs only when the
		// binder's base directory holds a file ending in .display.icd, .mustInput.icd,
		// .valueCheck.icd or .select.icd, or when dynamicMustInputControlDatas is set; otherwise
		// the map is empty. The services leave their results in request attributes, which are read
		// back here under the keys convertItemControlJSONObject expects.
		Map<String, List<?>> itemControlData = new HashMap<>();
		Account account = SessionValidator.getAccount(request);
		Session session = SessionValidator.getRequestSession();
		boolean itemControlSwitch = false;
		String binderBase = Application.getHibikiApplication().getDataDirectory() + "/" + binder.getBaseDirectory() + "/";
		File dir = new File(binderBase);
		File[] files = dir.listFiles();
		for (File file : files){
			if(file.isFile() && (file.getName().endsWith(".display.icd") ||
					file.getName().endsWith(".mustInput.icd") ||
					file.getName().endsWith(".valueCheck.icd") ||
					file.getName().endsWith(".select.icd") )){
				itemControlSwitch = true;
				break;
			}
		}

		if( itemControlSwitch || request.getAttribute("dynamicMustInputControlDatas") != null){
			SmartCabinet cabinet = binder.getSmartCabinet();
			SmartForm smartForm = cabinet.getForm();
			List<Integer> blockIds = new ArrayList<Integer>();
			for(FormBlock block : smartForm.getBlockList().getList()){
				blockIds.add(block.getId());
			}

			Map<String, List<Integer>> triggerItemControlBlockIdsMap = new HashMap<>();
			if(request.getAttribute("triggerItemList") != null){
				// Trigger names such as i12_34 are reduced to their item id, 34. With
				// triggerItemList present, the trigger-limited services are used.
				List<Integer> triggerItemIdList = new ArrayList<Integer>();
				for(String triggerItemName : (List<String>)request.getAttribute("triggerItemList")){
					triggerItemIdList.add(Integer.valueOf(triggerItemName.split("_")[1]));
				}
				triggerItemControlBlockIdsMap = getItemControlBlockList(request, null, cabinet, session, dataRecord, account, blockIds, triggerItemIdList);
				getItemValueControlData(request, null, cabinet, session, dataRecord, account, triggerItemControlBlockIdsMap, triggerItemIdList);
			}else{
				triggerItemControlBlockIdsMap = getItemControlBlockList(request, null, cabinet, session, dataRecord, account, blockIds);
				getItemValueControlData(request, null, cabinet, session, dataRecord, account, triggerItemControlBlockIdsMap);
			}
			//表示/非表示処理対象データ
			List<Integer> showBlockIds = triggerItemControlBlockIdsMap.get("showBlockIds");
			List<Integer> hideBlockIds = triggerItemControlBlockIdsMap.get("hideBlockIds");
			List<Integer> clearFlagIsTrueBlockIds = triggerItemControlBlockIdsMap.get("clearFlagIsTrueBlockIds");
			//必須項目IDと未必須項目IDからテンプレート項目Idを削除する
			List<String> mustInputItemIds = new ArrayList<>();
			List<String> notMustInputItemIds = new ArrayList<>();
			List<String> tempMustInputItemIds = (List<String>) request.getAttribute("mustInputItemIds");
			List<String> tempNotMustInputItemIds = (List<String>) request.getAttribute("notMustInputItemIds");
			Map<String, ValueCheckControlTargetItem> valueCheckControlTargetItemMap = (Map<String, ValueCheckControlTargetItem>)request.getAttribute("valueCheckControlTargetItemMap");
			List<ValueCheckControlTargetItem> valueCheckControlTargetItems = (List) valueCheckControlTargetItemMap.get("effectiveValueCheck");
			List<ValueCheckControlTargetItem> notValueCheckControlTargetItems = (List) valueCheckControlTargetItemMap.get("invalidValueCheck");
			// Items whose must-input flag is already 1 are dropped from both lists, so only ids
			// whose requirement changes reach the client. For an id such as i12_34, the part after
			// the underscore is the item id.
			if(tempMustInputItemIds != null && tempMustInputItemIds.size() > 0){
				for(String mustInputItemId : tempMustInputItemIds){
					int itemId = Integer.valueOf(mustInputItemId.split("_")[1]);
					if(smartForm.findItem(itemId).getMustInputFlag() != 1 ){
						mustInputItemIds.add(mustInputItemId);
					}
				}
			}
			if(tempNotMustInputItemIds != null && tempNotMustInputItemIds.size() > 0){
				for(String notMustInputItemId : tempNotMustInputItemIds){
					int itemId = Integer.valueOf(notMustInputItemId.split("_")[1]);
					if( smartForm.findItem(itemId).getMustInputFlag() != 1){
						notMustInputItemIds.add(notMustInputItemId);
					}
				}
			}
			// Select-control data is read only for the funcs where getItemValueControlData
			// published it.
			if(!"doInsert".equals(request.getAttribute("func")) && !"doUpdate".equals(request.getAttribute("func")) && !"checkin".equals(request.getAttribute("func"))){
				List<Map<String, String>> invalidSelectControlDataList =
						(List<Map<String, String>>)((Map) request.getAttribute("selectControlTargetItemOptionMap")).get("invalidSelectControlDataList");
				List<Map<String, String>> effectiveSelectControlDataList =
						(List<Map<String, String>>)((Map) request.getAttribute("selectControlTargetItemOptionMap")).get("effectiveSelectControlDataList");

				itemControlData.put("selectControlTargetItems", effectiveSelectControlDataList);
				itemControlData.put("notSelectControlTargetItems", invalidSelectControlDataList);
			}

			itemControlData.put("hide", hideBlockIds);//非表示処理対象データ
			itemControlData.put("show", showBlockIds); //表示処理対象データ
			itemControlData.put("mustInputItemIds", mustInputItemIds);//必須制御項目
			itemControlData.put("notMustInputItemIds", notMustInputItemIds);//未必須制御項目
			itemControlData.put("valueCheckItems", valueCheckControlTargetItems);//値チェック制御項目
			itemControlData.put("notValueCheckItems", notValueCheckControlTargetItems);//値未チェック制御項目
			itemControlData.put("clearFlag", clearFlagIsTrueBlockIds);//クリア項目
		}
		return itemControlData;
	}

	/**
	 * Sets autoRead, its delay and readingStatus when reading marks are on for the form. A
	 * document last updated more than validDays ago gets none of these. It counts as read when a
	 * read date exists and either updates do not reset it or the read is not before the last
	 * update: read at noon and updated at one, with reset on, gives unread. Database errors are
	 * logged and the page renders without a status.
	 */
	private void setReadingStatus(HttpServletRequest request, Binder binder, DataRecord data, Account account)
			throws BinderException {
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null || !DocumentReadUtils.isReadingEnabled(cabinet.getForm())) {
			return;
		}

		DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(cabinet);

		Date validDateBefore = DateUtil.addDate(
				new Date(), -Integer.valueOf(readDefns.getValidDays()));
		if (data.getLastUpdDate().before(validDateBefore)) {
			return; // Don't mark anything
		}

		int delay = 0;
		// The definition gives the delay in seconds, so 5 becomes 5000 ms. It stays 0 when
		// auto-read is off or the setting is blank.
		if (readDefns.isAutoRead() && StringUtils.isNotBlank(readDefns.getAutoReadSeconds())) {
			delay = Integer.valueOf(readDefns.getAutoReadSeconds());
		}
		request.setAttribute("autoRead", readDefns.isAutoRead());
		request.setAttribute("autoReadDelayMills", delay * 1000); // delay in millisecs

		try {
			Date readDate = DocumentReadDAO.getReadDate(
					account.getId(), binder.getId(), data.getRecordId());
			boolean isRead = false;
			if (readDate != null) {
				if (!readDefns.isUnreadWhenDocUpdate()) {
					isRead = true;
				} else {
					if (!readDate.before(data.getLastUpdDate())) {
						isRead = true;
					}
				}
			}
			request.setAttribute("readingStatus", isRead ? "read" : "unread");
		} catch (SQLException e) {
			// Log the error but don't raise one that stops displaying data.
			log.error(String.format(
					"Failed to set read/unread status for document, binder_id=%d, record_id=%d; ignored.",
					binder.getId(), data.getRecordId()), e);
		}
	}

	/**
	 * ドキュメントのいいね！一覧をリクエストに設定する。
	 * @param request
	 * @param binder
	 * @param data
	 * @param account
	 */
	private void setDocumentLikeList (HttpServletRequest request, Binder binder, DataRecord data, Account account) throws Exception {
		// Sets documentLikeList only when the cabinet exists and likes are enabled for its form.
		SmartCabinet cabinet = binder.getSmartCabinet();
		// キャビネットが無い、ドキュメントいいね！機能が無効化の場合、処理を終わる
		if (cabinet == null || !DocumentLikeUtils.isDocumentLikeEnabled(cabinet.getForm())) {
			return;
		}
		List<DocumentLikeBean> list = DocumentLikeUtils.getEnabledDocumentLike(binder, data.getRecordId(), account.getId());
		request.setAttribute("documentLikeList", list);
	}

	/**
	 * 標記為已讀(或未讀)。
	 *
	 */
	public ActionForward markReadingStatus(ActionMapping mapping, ActionForm _actionForm,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		// AJAX handler. markAs=read stores the current time as the account's read date,
		// markAs=unread deletes it, and any other value changes nothing. The body is the integer
		// the DAO returns, or 0.
		Account account = SessionValidator.getAccount(request);
		Date now = new Date();

		DocumentForm actionForm = (DocumentForm) _actionForm;
		long binderId = actionForm.getBinderId();
		long recordId = actionForm.getRecordId();

		String status = request.getParameter("markAs");
		// Update read-date status
		int result;
		if (StringUtils.equals(status, "read")) {
			// Update DocumentReadTable
			result = DocumentReadDAO.upsertReadDate(account.getId(), binderId, recordId, now);
		} else if (StringUtils.equals(status, "unread")) {
			// Delete record from DocumentReadTable
			result = DocumentReadDAO.deleteReadDate(account.getId(), binderId, recordId);
		} else {
			result = 0; // Invalid(?) currently
		}

		// Response status (either of "0" or "1" is expected)
		response.setContentType("text/plain");
		PrintWriter o = response.getWriter();
		o.format("%d", result);
		o.flush();
		return null; // means "handled already"
	}

	protected void setItemControlBlockListMapToRequest(HttpServletRequest request,
			DatabaseSession db, SmartCabinet cabinet, Session session, DataRecord data, Account account){
		// Asks the ItemControlService extensions for show and hide block lists over every block of
		// the form, and publishes them as displayControlMap, showBlockIds and hideBlockIds. It
		// also publishes the cabinet id and all block ids joined with commas, such as 1,2,5.
		// Callers read displayControlMap back for getItemValueControlData.
		Map<String, List<Integer>> itemControlBlockListMap = new HashMap<>();
		SmartForm form = cabinet.getForm();
		List<Integer> blockIds = new ArrayList<Integer>();
		for(FormBlock block : form.getBlockList().getList()){
			blockIds.add(block.getId());
		}
		itemControlBlockListMap = getItemControlBlockList(request, db, cabinet, session, data, account, blockIds);
		request.setAttribute("displayControlMap", itemControlBlockListMap);
		request.setAttribute("showBlockIds", itemControlBlockListMap.get("showBlockIds"));
		request.setAttribute("hideBlockIds", itemControlBlockListMap.get("hideBlockIds"));
		request.setAttribute("displayControlCabinetId",cabinet.getId());
		request.setAttribute("allBlockIds", StringUtils.join(blockIds, ","));
	}

	/**
	 * フォーム上の項目からトリガー項目を取得
	 * @param cabinet SmartCabinet
	 * @return List<String> トリガー項目名（"i" + データベースID + "_" + 項目ID）
	 */
	protected List<String> getTriggerItemList(SmartCabinet cabinet){
		// Database 12 with trigger ids 3 and 4 gives i12_3 and i12_4. An empty or null answer
		// gives an empty list.
		List<String> triggerItemIdWithDBId = new ArrayList<String>();
		List<Integer> triggerIds = getTriggerItemIds(cabinet);
		if(triggerIds != null && triggerIds.size() > 0){
			for(Integer id : triggerIds){
				triggerItemIdWithDBId.add("i" + cabinet.getDatabase().getId() + "_" + id);
			}
		}
		return triggerItemIdWithDBId;
	}

	private String getDyanItemValueKey(String transactionId) {
		//セッションに格納するキーを生成
		String dynaItemValueKey = String.format("%s_dynaItemValue", transactionId);
		return dynaItemValueKey;
	}

	/**
	 * 画面上の「動的制御」メッセージを設定する
	 *
	 */
	public void setDyanMessageToSession(DataRecord dataRecord, Binder binder, DocumentForm actionForm, Session session, HttpServletRequest request) throws
			BinderException, Exception {
		// Stores the record's current dyna values as the baseline itemControl compares against,
		// but only when some ItemControlService has definitions for the cabinet. Without a
		// baseline, the first AJAX call keeps all of its triggers.
		if (hasAvailableItemControl(request, binder.getSmartCabinet())) {
			JSONArray dynaItemListJSON = convertDynaJSONArray(
					getResultMapForCabinetId(dataRecord, binder),
					getResultMapForItemData(dataRecord, binder));
			String dynaItemValueKey = getDyanItemValueKey(actionForm.getTransactionId());
			session.setAttribute(dynaItemValueKey, dynaItemListJSON.toString());
		}
	}

	private boolean hasAvailableItemControl(HttpServletRequest request, SmartCabinet cabinet) {
		// True when any ItemControlService reports layout-block, must-input, select or value-check
		// definitions for the cabinet. It is false for a null request or on an error, which is
		// logged without its stack trace.
		boolean hasAvailableItemControl = false;
		if (request == null) {
			return hasAvailableItemControl;
		}

		ExtensionPointTool tool = new ExtensionPointTool();
		tool.init(null);
		try {
			for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
				if (service.hasAvailableLayoutBlockControlDef(cabinet)
						|| service.hasAvailableMustInputControlDef(cabinet)
						|| service.hasAvailableSelectControlDef(cabinet)
						|| service.hasAvailableValueCheckControlDef(cabinet)) {
					hasAvailableItemControl = true;
					break;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		return hasAvailableItemControl;
	}

	/**
	 * Applies item control to the submitted data before saving; a null record does nothing. Each
	 * item's data checks itself against the control map and adds the ids it cleared. If any were
	 * cleared, dynamic items are recalculated, and only after that are errors from hidden inputs
	 * removed.
	 */
	protected void itemControlForDocumentUpload (SmartCabinet cabinet, Map<String, List<?>> itemControlMap, DataRecordImpl dataRecord, Binder binder) throws Exception {
		//クリアチェックを行う。チェックされた項目は、実際にクリアする。
		if (dataRecord != null) {
			List<Integer> clearItemIdList = Lists.newArrayList();

			for (Integer itemId : dataRecord.getItemIdList()){
				((AbstractFormItemData)dataRecord.getData(itemId)).itemControlUploadCheck(itemControlMap, dataRecord, cabinet, clearItemIdList);
			}
			if (clearItemIdList.size() > 0) {
				new SmartdbUtil(SessionValidator.getRequestAccount()).loadDocument(binder, dataRecord).updateDynaItems();
			}

			for (Integer itemId : dataRecord.getItemIdList()){
				((AbstractFormItemData)dataRecord.getData(itemId)).removeHiddenHTMLInputError(dataRecord, cabinet);
			}
		}
	}

	/**
	 * Restores a deleted document; the recordId parameter must be a number. When the binder is
	 * locked, it returns doRecover without recovering. Managers may recover any document, and
	 * other users only a deleted document they deleted themselves. The recovery runs in its own
	 * transaction, with the session closed by try-with-resources. A refusal is audited and thrown.
	 */
	public ActionForward doRecover(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		DocumentForm actionForm = (DocumentForm) form;
		long binderId = actionForm.getBinderId();
		long recordId = Long.valueOf(request.getParameter("recordId"));

		//set audit values
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "DocumentRecover",
				"BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId),
				"BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(recordId),
				"BRD");

		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		Account account = SessionValidator.getRequestAccount();

		boolean binderLockFree = BinderService.singleton.checkBinderLock(request, binder, account);
		if(!binderLockFree){
			return mapping.findForward("doRecover");
		}

		boolean canRecover = false;
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if (bac.canManageDocument()) {
			canRecover = true;
		} else {
			SmartDatabaseImpl db = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
			DataRecord dataRecord = db.getLazyLoadingRecord(recordId, account, true);
			if (dataRecord != null && dataRecord.isDeleted() && dataRecord.getDelAccountId() == account.getId()) {
				// only same user can recover
				canRecover = true;
			}
		}

		if(canRecover) {
			SmartDatabaseImpl db = ServerService.getDatabase(binderId);
			try (DatabaseSession session = Application.getHibikiApplication().getDatabaseSession()) {
				session.beginTransaction();
				db.recover(session, recordId, account);
				session.commit();
			}
		} else {
			ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
			throw e;
		}
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		return mapping.findForward("doRecover");
	}
}
