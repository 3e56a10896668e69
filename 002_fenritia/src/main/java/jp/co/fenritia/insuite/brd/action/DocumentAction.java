package jp.co.fenritia.insuite.brd.action;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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

public class DocumentAction extends _BRDDispatchAction 
{
    private static Log log = LogFactory.getLog(DocumentAction.class);
    
    /**
     * The manager is fetched once, when the class is loaded, and shared by every request.
     */
    private static SmartCabinetManager smartCabinetManager = CAB.getInstance().getSmartCabinetManager();;
    
    // リクエストに格納するオブジェクトのキー名
    public static final String REQ_BINDER            = "binder";
    public static final String REQ_CABINET           = "cabinet";
    public static final String REQ_SMART_FORM        = "smartForm";
    public static final String REQ_SMART_DATABASE    = "smartDatabase";
    
    public static final String REQ_FORM_DATA                = "formData";
    public static final String REQ_SHOW_BLOCKIDS            = "showBlockIds";
    public static final String REQ_HIDE_BLOCKIDS            = "hideBlockIds";
    public static final String REQ_ALL_BLOCKIDS             = "allBlockIds";
    public static final String REQ_DISPLAYCONTROL_MAP       = "displayControlMap";
    public static final String REQ_TRIGGER_ITEMIDS          = "triggerItemIds";
    
    public static final String REQ_ENABLE_COMMENT               = "enableComment";
    public static final String REQ_COMMENT_POSITION             = "commentPosition";
    public static final String REQ_COMMENT_ITEM                 = "commentItem";
    
    public static final String REQ_VERSION_LIST                 = "versionList";
    
    private static final String REQ_BUTTON_POSITION             = "buttonPosition";
    
    public static final String REQ_EDIT_BUTTON_POSITION         = "editButtonPosition";
    
    public static final String DOWNLOAD_ITEM_ATTACHFILE         = "enableDownloadItemAttachFile";
    private static final String REQ_NOTIFY_IDS                    = "notifyIds";
    private static final String REQ_NOTIFY_TYPE                   = "notifyType";
    
    private static final String DOC_CHILD_CREATEABLE            = "docChildCreateable";
    private static final String DOC_DATA_INHERITABLE            = "enableDataInheritable";
    
    @Deprecated
    private static final String REQ_NOTIFY                      = "notify";
    public static final String REQ_GENERIC_VALIDATION_ERRORS    = "genericValidationErrors";
    public static final String REQ_LOCKED_ERROR                 = "lockedError";
    public static final String REQ_ITEM_INPUT_ERROR             = "itemInputError";
    
    public static final String BRD_DOC_VIEW_NOTIFY_BUTTON_PERMIT_UPDATE = "brd.doc-view.notify-button.require-update-authority";
    
    public static final String SHOW_ERROR_WHEN_NO_EDITABLE_BLOCK = "show-error-when-no-editable-block";
    
    public static final String CONF_FILEFOLDER_INLINE_OPTION = "hibiki.brd.filefolder-item.documentview.open-in-browser";
    
    /**
     * 1000 * 100 ms is 100,000 ms, which is 100 seconds.
     */
    private static final long TICKET_EXPIRE_INTERVAL = 1000 * 100;
    
    /**
     * Both services are shared instances, so this action keeps no state of its own between
     * requests.
     */
    private final BinderService binderService = BinderService.singleton;
    private final BinderNotifyService notifyService = BinderNotifyService.getInstance();

	protected Binder getBinder(DocumentForm actionForm, HttpServletRequest request, Account account)
		throws BinderException
	{
		// The binder is cached on the request, so later calls in the same request (for example
		// insert falling through to view) return the same instance without another lookup.
		Binder binder = (Binder)request.getAttribute(REQ_BINDER);
		if (binder != null) return binder;
		// Binder id 0 means no binder was given, so the error is raised before any lookup.
		if (actionForm.getBinderId() == 0){
			throw new ActionErrorException( "Document.message.noBinder", 
									        "BRD");
		}
		binder = binderService.findById(actionForm.getBinderId());
		// A binder of type 2 gets the same noBinder error as one that does not exist.
		if (binder != null && binder.getType() != 2){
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
		// Each request starts with a fresh message set. Callers that already hold messages use the
		// five-argument form.
		return this.insert(mapping, form, request, response, new ActionMessages());
	}
    
    @Override
    protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
            HttpServletResponse response, String method) throws Exception 
    {
        // This runs before every dispatched method, so each page can rely on both attributes. A
        // lookup that throws or returns null falls back to the defaults: false for the one-line
        // file name and true for dynamic item width.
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
		// Without a DocumentForm there is nothing to read the binder id from, so the error page is
		// shown.
		if (actionForm == null) return mapping.findForward("error");
		
        // スマート帳票業務画面内の遷移のとき、タイトル名を更新しない属性をセット
        request.setAttribute("resetWindowTitle", true);

        request.setAttribute("displayView", FormBlock.DisplayView.ADD.toString());
		Binder binder = this.getBinder(actionForm, request, account);
		DataRecord dataRecord = null;
		
		//hookPoint 
		BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
		// A hook can veto the insert only by returning Boolean.FALSE; a null result means carry
		// on. After a veto the method returns a null forward, which Struts takes as a finished
		// response, so the hook has to produce the output itself.
		if (hookPoints != null) {
			Boolean hookResult = hookPoints.brdDocumentAction_beforeInsert(request, response, actionForm, messages, binder);
			if (hookResult != null && !hookResult) {
				return null;
			}
		}
		
		// バインダにアクセス権があるかチェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		// The binder's own authority is checked first. Extension checkers can then only deny
		// further; they never grant.
		if (!bac.isDocumentCreatable()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		//Check flow control on extension point
		checkDocumentCreatable(account, binder);
		
		// A binder with no cabinet is treated the same as a cabinet with no form.
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet != null ? cabinet.getForm() : null;
		
		// フォームが未設定の場合はエラー
		if (smartForm == null){
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
		    return mapping.findForward("error-page");
		}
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
        // Initial data is built when defaults are requested, on any GET, or when a linkageId
        // parameter is present. Any other POST redisplays the user's input. A request with any
        // other method takes neither branch and leaves dataRecord null.
        if (actionForm.getSetDefault() || "GET".equals(m) || request.getParameter("linkageId") != null) {
            //------------------------------------------------------------------
            // 初期データのセット
            //------------------------------------------------------------------
            SetToSessionHandler eventHandler = new SetToSessionHandler(SetToSessionHandler.issueTransactionId());
            
            setDataToRequest(actionForm, request, response, eventHandler, false);
            // These ReferenceUtil flags are set only around the first-time parse. The finally
            // block clears them even when parsing throws, so no later parse runs with them still
            // set.
            try {
                ReferenceUtil.setDocumentInit();
                ReferenceUtil.setNeedForceRecalItems();
                // Record id 0 and isFirstTime true mark a new document that has no stored record
                // yet.
                dataRecord = parseHttpParameters(account, binder, request, 0L, true);
            } finally {
                ReferenceUtil.clearDocumentInit();
                ReferenceUtil.clearNeedForceRecalItems();
            }
            
            // parent child
            if (actionForm.isRequireInsertParent() && actionForm.getParentRecordId() > 0) {
                // If the parent refuses a new child, the action falls back to viewing the parent.
                // The restriction message is carried into view() through the same messages object.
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
        
            DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
            //hook point defaultData
            hp.defaultData(dataRecord, REQ_GENERIC_VALIDATION_ERRORS);
            // The session copy is refreshed only when a defaultData hook exists, because only a
            // hook can have changed the record after parsing.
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
            // A record already stored on the request is reused, so this parses the HTTP parameters
            // only once per request.
            if (dataRecord == null) {
                setDataToRequest(actionForm, request, response, null, false);
                dataRecord = parseHttpParameters(account, binder, request, actionForm.getRecordId(), false);
                request.setAttribute(REQ_FORM_DATA, dataRecord);
            }
            //Validation違反の場合
            if(!dataRecord.isValid()) {
                //エラーメッセージを設定
                Exception validationException = dataRecord.getValidationException();
                // Only a SmartFormException carries per-item errors. Entry 9002 is shown only when
                // it is an ActionErrorException and is otherwise ignored.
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
            DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
            //hook point refreshData
            hp.refreshData(dataRecord, REQ_GENERIC_VALIDATION_ERRORS);
            request.setAttribute("func", actionForm.getFunc());
        }

        setDisplayToolToRequest(request, binder);
        
        request.setAttribute(REQ_EDIT_BUTTON_POSITION, BinderService.singleton.getEditButtonPosition(smartForm));
        
        // Messages are saved here, before the reuse block and the button bar are built.
        saveMessages(request, messages);
        ///////////////////////////////////////////////////
        //ButtonReuse対応
        if ("buttonReuse".equals(actionForm.getFunc())
                || actionForm.isFromReuse()) {
            HibikiMessageTool tool = new HibikiMessageTool(account.getLocale());
            request.setAttribute("appTitle", tool.get("jp.co.fenritia.hibiki.smartdb.button.reuse.ButtonReuseProperty", "BRD_Button_Reuse"));
            actionForm.setFromReuse(true);
            
            // ButtonReuse for Parent Child Reuse
            if(setHierachyInfoToRequest(request, null, smartForm) && request.getAttribute("parentChildReuseError") == null) {
            	HierarchyInfo hInfo = (HierarchyInfo)request.getAttribute("hierarchyInfo"); 
            	if(hInfo.isEnable()) {
                	APIDocument apiDoc = SmartdbAPI.getServerSmartdbAPI().loadDocument(actionForm.getBinderId(), actionForm.getRecordId());
                	APIDocument parent = binderService.getParent(apiDoc);
                	// A parent that is a LinkDocument is never set as the parent for reuse.
                	if(parent != null && !(parent instanceof LinkDocument)) {
                		if(binderService.docChildCreateable(SessionValidator.getRequestSession(), binder, parent.getRecordId(), account)) {
	                    	actionForm.setRequireInsertParent(true);
	                    	actionForm.setParentRecordId(parent.getRecordId());
	                    	
	                    	boolean isDefaultNodeNameItem = binderService.isDefaultNodeNameItem(smartForm, hInfo);
	                    	String parentchildTitle = null;
    						if( !(parent instanceof LinkDocument)) {
	                        	// With the default node name item, the parent's title comes from
	                        	// its record id rather than from an item value.
	                        	if(isDefaultNodeNameItem) {
	                        		parentchildTitle = new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.Hierarchy.recordId.title", "BRD", parent.getRecordId());
	                        	} else {
	                        		
	                        		String nodeNameItemKey = null;
								// The node name is taken from the form's title item when the
								// hierarchy uses the document title, otherwise from the item
								// configured in the hierarchy info.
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
        // Must use the same interface key as the ButtonBar above, reuse or insert, so the
        // customized buttons match the bar.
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
            setItemControlBlockListMapToRequest(request, null, cabinet, session, dataRecord, account);
            // This reads the display control map back from the request, so whatever sets that
            // attribute must run before this line.
            getItemValueControlData(request, null, cabinet, session, dataRecord, account, (Map<String, List<Integer>>)request.getAttribute(REQ_DISPLAYCONTROL_MAP));
            setDyanMessageToSession(dataRecord, binder, actionForm, session, request);
        }
		
		return mapping.findForward("insert");
	}

	/**
	 * Any one extension that denies creation is enough, and the loop stops at the first denial. If
	 * no extension is registered, creation is allowed.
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
	 * This does nothing without a non-empty transaction id. Each item gets its own handler on that
	 * same transaction id and receives a postLoad event with its current data.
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
	 * The list is created the first time it is needed and then kept on the request. Errors added
	 * by later calls in the same request are appended to it, never replacing it.
	 */
	public static void addGenericValidationError(HttpServletRequest request, ActionErrorException actionErrorException) {
	    List<ActionErrorException> genericValidationErrors = (List<ActionErrorException>) request.getAttribute(REQ_GENERIC_VALIDATION_ERRORS);
	    if(genericValidationErrors == null) {
	        genericValidationErrors = new ArrayList<ActionErrorException>();
	        request.setAttribute(REQ_GENERIC_VALIDATION_ERRORS, genericValidationErrors);
	    }
	    genericValidationErrors.add(actionErrorException);
	}
	
	private DataRecordImpl parseHttpParameters(Account account, Binder binder, HttpServletRequest request, long recordId, boolean isFirstTime, boolean calcEditableDyna) 
                throws BinderException 
    {
	            SmartCabinet cabinet = binder.getSmartCabinet();
	            SmartForm smartForm = cabinet.getForm();
	    
	            HttpFormParameters param = HttpFormParameters.create(request);
	            return (DataRecordImpl) smartForm.parseHttpFormParameters(account, param, cabinet, recordId, Integer.MAX_VALUE, isFirstTime, calcEditableDyna);
	        }
	

	/**
	 * Callers of this overload always get the editable dynamic-item calculation.
	 */
	protected DataRecordImpl parseHttpParameters(Account account, Binder binder, HttpServletRequest request, long recordId, boolean isFirstTime)
		throws BinderException
	{
	    return parseHttpParameters(account, binder, request, recordId, isFirstTime, true);
	}
	
    private void viewingUpdate(Account account, Binder binder, HttpServletRequest request, long recordId, ActionMessages messages) 
            throws BinderException 
    {
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        // This method requires a form; a binder without one is rejected here before any item is
        // updated.
        if(smartForm == null) throw new IllegalArgumentException("smartForm must be non null value.");
        
        // Passing the messages lets the parsing step report problems into the same ActionMessages
        // as the rest of the action.
        HttpFormParameters param = HttpFormParameters.create(request, messages); 
        smartForm_viewingUpdate(smartForm, account, param, cabinet, recordId, Integer.MAX_VALUE);
    }
    
    private void smartForm_viewingUpdate(SmartForm smartForm, Account viewer, HttpFormParameters param, SmartCabinet cabinet, 
            long recordId, int level) 
    {
        // The start time is read only when trace logging is on, and only then is the elapsed time
        // logged.
        long beginTime = 0;
        if (log.isTraceEnabled()) beginTime = System.currentTimeMillis();
        
        DatabaseSession db = null;
        // One database session serves every comment area item and is closed in finally even when
        // an item throws.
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
                        // An ActionErrorException stops the loop and reaches the caller, so later
                        // items are not updated. Any other exception is logged and the next item
                        // still runs.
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
        
        // A non-positive id returns null without looking up the form.
        if(buttonItemId > 0) {
            SmartForm smartForm = cabinet.getForm();
            FormItem item = smartForm.findItem(buttonItemId);
            if(!(item instanceof ActionButtonItem)) {
                log.error("Could not find the requested ActionButton with item id "+ buttonItemId);
                return null;
            } else {
                ActionButtonItem abi = (ActionButtonItem)item;
                // The controller is always created in edit display mode.
                ActionButton ab = abi.createController(binder, dataRecord, ButtonForm.DisplayMode.edit);
                return ab;
            }
        }
        return null;
    }
    
}
