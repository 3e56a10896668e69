package jp.co.fenritia.insuite.brd.action;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartcab.helper.FileFolderUtil;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentActionHookPointsWrapper;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionButton;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionGetter;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.button.ActionButton;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Struts dispatch action for BRD documents. Each public method handles one dispatched operation
 * and returns the forward to render.
 */
public class DocumentAction extends _BRDDispatchAction
{	
	
	private static Log log = LogFactory.getLog(DocumentAction.class);
	
	private final BinderService binderService = BinderService.singleton;
	
	private final BinderNotifyService notifyService = BinderNotifyService.getInstance();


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
		// Buttons that must not run after the update are handled by forwardToActionButton.
		// Reaching one here is logged and yields null, with no service call.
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
	
	/**
	 * Returns true only when a button exists and must not run after the document update. The
	 * request is then forwarded to /BRDActionButton.do and the caller must stop. The form and
	 * button are stored under their class names, and the record is parsed with the form's record
	 * id.
	 */
	private boolean forwardToActionButton( DocumentForm actionForm, SmartCabinet cabinet, Binder binder, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException, BinderException 
	{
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
		// Profiling for doInsert. It is finished only in the transaction's finally block.
		DAProf prof = DAProf.startLastProfChild(SessionValidator.getRequestContext(), String.format("DocumentAction#doInsert"));
			
		DAProf child=null;
		
		final Account account = SessionValidator.getAccount(request);
		final Session session = SessionValidator.getRequestSession();
		
		request.setAttribute( "resetWindowTitle", true );		// タイトルバーも更新するため。
		final DocumentForm actionForm = (DocumentForm)form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docInsert", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
		this.setDataToRequest(actionForm, request, response, null, false);

		// Set by setDataToRequest above, which must run first.
		final Binder binder = (Binder)request.getAttribute("binder");
		final SmartCabinet cabinet = binder.getSmartCabinet();
		
		// ActionButtonの場合はbeforeDoInsertのHookPointを呼ぶ必要はない。
		if(this.forwardToActionButton(actionForm, cabinet, binder, request, response))
		{
			return null;
		}
		
		//LinkageUtils
		LinkageUtils.setLinkageListToRequst(request, binder);
		// Only POST submits data. Any other method goes straight to the input form.
		if( "POST".equals( request.getMethod() .toUpperCase() ) ) {
			LogItemValuesUtil.logItemValues(request, binder, 0L, account, "doInsert_1");
			
			request.setAttribute("func", actionForm.getFunc());

			DataRecordImpl dataRecord = null;
			// The reference flags are cleared in finally, so a parse exception cannot leave them
			// set.
			try{
				ReferenceUtil.setDocumentDoInsert();
				ReferenceUtil.setNeedForceRecalItems();
				// Record id 0 marks a new record.
				dataRecord = this.parseHttpParameters( account, binder, request, 0L, false, false );
			}
			finally{
				ReferenceUtil.clearDocumentDoInsert();
				ReferenceUtil.clearNeedForceRecalItems();
			}
			
			Map<String, List<?>> itemControlDataMap = this.getItemControlData(request, dataRecord, binder);
			// Item control data is built from the parsed record, so parsing must come first.
			LogItemValuesUtil.logHiddenBlocks(dataRecord, binder, account, "doInsert", itemControlDataMap);
			request.setAttribute("itemControlMap", itemControlDataMap);// 書類アップロードブロック用
			
			itemControlForDocumentUpload(cabinet, itemControlDataMap, dataRecord, binder);
			
			// BRD custom service
			Boolean beforeHookOK = Boolean.TRUE;
			BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
			if(hookPoints != null)
			{
				// The before-insert hook runs before the permission and lock checks.
				beforeHookOK = hookPoints.brdDocumentAction_beforeDoInsert(request, response, actionForm, actionMessages, binder, dataRecord);
				// A hook that returns null counts as approval.
				if(beforeHookOK==null)
					beforeHookOK = Boolean.TRUE;
			}
			
			// 書類記録を許可しないバインダーの文書作成は禁止。サーバ側チェック。
			BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
			// The permission check runs after the before-insert hook, so the hook is called even
			// when creation is denied.
			if( !bac.isDocumentCreatable() ) throw new ActionErrorException( "Error.message.accessDenied", "BRD" );
			this.checkDocumentCreatable(account, binder);
			
			// A lock failure does not throw. It only blocks the insert, so the input form is shown
			// again.
			boolean binderLockErr = !BinderService.singleton.checkBinderLock(request,binder,SessionValidator.getRequestAccount());
			
			// A null record skips saving and falls through to the input form.
			if( dataRecord != null )
			{	
				request.setAttribute("formData", dataRecord);
				
				// 書類出力定義ボタンの取得
				List<DocExportDefinitionGetter> getters = ExtensionPoints.getExtensionPoints().getInstances(DocExportDefinitionGetter.class, null);
				// Only the first registered getter is used. At least one must be registered, or
				// get(0) throws.
				List<DocExportDefinitionButton> btnList = getters.get(0).getAllAvailableDocExportDefinitionButtons(binder);
				
				if(btnList != null && btnList.size() > 0)
				{
					request.setAttribute("docExportDefinitionButtons", btnList);
					request.setAttribute("currentPage", "add_receipt");
				}
								
				actionForm.setScrollPosition( 0 );

				DocumentActionHookPointsWrapper hp = null;
				// The wrapper is created only here, under the same guard as the insert block
				// below; since that guard only adds the hook result, hp is never null when
				// afterInsert runs.
				if(beforeHookOK && dataRecord.isValid() && !binderLockErr)
				{
					hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
					boolean resultOK = hp.beforeInsert(dataRecord, "genericValidationErrors");
					if(!resultOK)
					{
						// A failed beforeInsert suppresses the insert in the same way a failed BRD
						// hook does.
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
						// Parent conditions are checked again before any transaction opens. On
						// failure the input form is returned with a message, and nothing is
						// written.
						if(!binderService.docChildCreateable(session, binder, hInfo, parentRecord, account)) {
							// 親書類の条件が、更新画面表示後に変化しているかもしれないので、再チェック
							actionMessages.add("hierarchyRestrictInfo", new HibikiActionMessage("Document.addChild.restrict.info", "BRD" ));
							// A reused document drops its parent link, so the form shown again
							// does not retry the same parent.
							if(actionForm.isFromReuse()) {
								actionForm.setRequireInsertParent(false);
								actionForm.setParentRecordId(0L);
								request.setAttribute("parentChildReuseError", true);
							}
							// Re-displays the input form with the restriction message.
							return insert(mapping, actionForm, request, response, actionMessages);
						}
						
						if(StringUtils.isNotBlank(actionForm.getSelectedInheritItems())) {
							copyForceItemDataToRecordBeforeInsert(actionForm, binder, dataRecord, parentRecord, hInfo, account);
						}
					}
					
	
					// The insert, the action button, the transaction hook and the parent link all
					// share this session and commit together. An exception in any of them rolls
					// all of them back.
					DatabaseSession db = null;
					try{
						db =  Application.getHibikiApplication().getDatabaseSession();
						db.beginTransaction();
						
						LogItemValuesUtil.logItemValues(dataRecord, binder, account, "doInsert_2");
						
						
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
							// This runs after the insert because it uses the record id the insert
							// set on dataRecord.
							BinderService.singleton.saveParentDoc( db, binder.getId(), actionForm.getParentRecordId(), binder.getId(), dataRecord.getRecordId() ); 
						}
						// Everything after the commit only prepares the result page and
						// notifications.
						db.commit();

						AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(dataRecord.getRecordId()), "BRD");
						AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
						
						// BRD custom extension
						if(hookPoints != null)
						{
							hookPoints.brdDocumentAction_afterDoInsert(request, response, actionForm, actionMessages, binder, dataRecord);
						}
						// Runs after the BRD after-insert hook.
						hp.afterInsert(dataRecord, "genericValidationErrors");
						
						ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_RECEIPT);
						customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_RECEIPT, request, response, account, binder.getId(), dataRecord, bar);
						request.setAttribute("buttonBar", bar);
						
						request.setAttribute("DIRTY_FLAG", Boolean.TRUE);
						
						// Errors from automatic notifications are logged and swallowed, so the
						// committed document is still shown.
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
						 
						
						List<BinderNotify> manualNotifyList = notifyService.getAllAvailableNotify(db, binder, account, session, "insert", Boolean.valueOf(false), null, dataRecord);
						List<String> manualNotifyIdList = (List<String>)CollectionUtils.collect(manualNotifyList, new Transformer()
						{

							@Override
							public Object transform(Object input)
							{
								return ((BinderNotify)input).getId();
							}
						});
						// Only whether manual notifications exist matters. The attribute holds a
						// query fragment, not the ids.
						if (!manualNotifyIdList.isEmpty()){
							String notifyParams = "&notifyType=insert" ;
							request.setAttribute("notifyIds", notifyParams);
						}
						request.setAttribute("notifyType", "insert" );
						
						HttpFormParameters param = HttpFormParameters.create(request);
						String transactionId = SetToSessionHandler.getParamTransactionId(param);
						// Temporary upload files are cleared only when the request carries a
						// transaction id.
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
						// The form now carries the new record id for the result page.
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
						// A blank processId becomes 0. A non-numeric value throws
						// NumberFormatException, which the catch below turns into a generic
						// validation error.
						long processId=0L;
						if(!StringUtils.isEmpty(processIdString))
						{
							processId=Long.parseLong(processIdString);
						}
						request.setAttribute("processInstanceIdForReuse", processId);
						
						setItemControlBlockListMapToRequest(request, null, cabinet, session, dataRecord, account);

						String fileFolderInlineOption = Application.getHibikiApplication().getSystemDefault().getString("hibiki.brd.filefolder-item.documentview.open-in-browser");
						// The attribute is set only when the system default defines the option.
						if(fileFolderInlineOption != null)
						{
							request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
						}
						
						request.setAttribute("func", actionForm.getFunc());
						return mapping.findForward( "doInsert" );
					}catch( Exception ex ) {
						// Errors are reported on the form, and control falls through to re-display
						// the input form.
						db.rollback();
						DocumentAction.log.error( "failed to create new document because of an exception", ex );
						ActionErrorException ae = ActionErrorException.extractActionErrorException( ex );
						if( ae==null ) ae = new ActionErrorException( ex, "error.message.exception", "HBK" );
						DocumentAction.addGenericValidationError( request, ae );
					}
					finally {
						DAProf.finishProf(prof);
						// db stays null if getting the session throws, so close is guarded.
						if(db!=null) db.close();
					}
				}//end of check hibiki hook result
			}
		}
		// Reached on GET, on a null record, on a rejected hook, on a lock failure or on a failed
		// transaction.
		return this.insert(mapping, actionForm, request, response, actionMessages);
	}
	
	public ActionForward confirm( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		return mapping.findForward( "confirm" );
	}
	
	public ActionForward doConfirm( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		return mapping.findForward( "doConfirm" );
	}
	
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Uses a fresh, empty message list.
		return update(mapping, form, request, response, new ActionMessages());
	}
}
