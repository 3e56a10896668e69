/*
 * Serves the bulk-operation screens for a binder's documents: menu JSON for the list screen and
 * for view settings, the selection list, a pre-execution check, progress polling and the
 * confirmation screen. The flow is list, then bulkOperationChecked, which validates the request
 * and starts a BulkOprerationThread; the thread publishes TaskProgressController entries in the
 * HTTP session under a task name and the form's transaction id. bulkOperationChecking polls for
 * those entries and forwards either to a progress bar or to bulkOperationCheckResult. The progress
 * bar polls checkStatus for XML. bulkOperationCheckResult copies the OK, NG and no-update id sets
 * out of the controllers, loads the records and lets the button adjust them through
 * extensionCheckBulkOperationResult. A session flag named bulk_checking_exception_ plus the
 * transaction id is the only channel by which the thread reports a failure outside its per-step
 * handlers.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.io.BufferedOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkMenuGroup;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationPermissions;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.action.DocumentSelectorAction;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.hibiki.smartdb.operations.AddRow;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperation;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperationFactory;
import jp.co.fenritia.hibiki.smartdb.operations.FormItemValidations;
import jp.co.fenritia.hibiki.smartdb.operations.OperationProperties;
import jp.co.fenritia.hibiki.smartdb.operations.UpdateDynaItems;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkDeleteDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkDocExportDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkActionButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationExecButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationUtil;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkRecalculateDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkRecoverDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkReindexDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkFireWorkflowEvent;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.WorkflowBulkOperationButton;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPermissions;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.TableRowFormatter;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiVelocityEngine;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds on DocumentSelectorAction, which supplies list, showInfo, loadBinder, getBinder,
 * getActiveView, setCurrentTreeInfo, noViewError and saveMessages. The entry methods that read the
 * form cast it to BulkOperationForm, so the Struts mapping must supply that form type.
 */
public class BulkOperationAction extends DocumentSelectorAction {
    /** リクエスト属性 バルク操作ボタンID */
    public static final String REQ_BULK_OPERATION_BUTTON_ID = "buttonId";
    /** リクエスト属性 バルク操作確認画面Velocityテンプレート名      */
    private static final String REQ_BULK_CONFIRM_VM_NAME = "confirmVmName";
    /** リクエスト属性 一括操作の開始時刻  */
    private static final String REQ_BULK_TRANSACTION_START_TIME = "transactionStartTime";
    /**
     * 一括操作からドキュメント閲覧画面を開いている場合に
     * コンテキストにこの値が渡されます。
     *
     * @see #list(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
     */
    private static final String CTX_BULK_OPERATION = "BulkOperation";

    /** ファイル/フォルダ項目のドキュメント閲覧画面でのインライン表示オプション */
    public static final String CONF_FILEFOLDER_INLINE_OPTION =
        "hibiki.brd.filefolder-item.documentlist.open-in-browser";

    /**
     * 一括操作メニューのデータをJSONで返します(ajax呼び出しのみ)
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return null
     * @throws Exception
     */
    public ActionForward getMenuDataJSON(ActionMapping mapping,ActionForm _actionForm,HttpServletRequest request,
            HttpServletResponse response) throws Exception{
        // The authority check for the requested view runs before any view, button or group data is
        // read, so a refused check produces no JSON.
        BulkOperationForm actionForm = (BulkOperationForm) _actionForm;

        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder (actionForm.getBinderId(), account, request);

        BulkOperationUtil.checkBulkOperationAuthority(binder,actionForm.getViewId());

        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager ().getTableViewFactory ();
        TableViewImpl view = (TableViewImpl)tvf.load (cabinet, actionForm.getViewId());

        // A view can restrict the menu with comma-separated id lists for groups and buttons. A
        // null setting means no restriction. StringUtils.split drops empty tokens, so "A,,B" gives
        // [A, B], while an empty but non-null setting gives an empty list that filters out every
        // checked group and button.
        List<String> settedGroups = null;
        if (view.getBulkOperationGroups() != null) {
            settedGroups = Arrays.asList(StringUtils.split(view.getBulkOperationGroups(), ","));
        }
        List<String> settedButtons = null;
        if (view.getBulkOperationButtons() != null) {
            settedButtons = Arrays.asList(StringUtils.split(view.getBulkOperationButtons(), ","));
        }

        // These are the buttons offered for this binder and account, in the order the utility
        // returns them. Grouping below does not change the order of buttons within a group.
        List<APIBulkOperationButton> buttonList = BulkOperationUtil.getBulkOperationButtons(binder,account);

        HashMap<String,APIBulkMenuGroup> groupMap = new HashMap<String,APIBulkMenuGroup>();

        // Each button is placed in a display group keyed by its type. A dedicated group is created
        // once per type and then reused. Types without a dedicated group share one
        // SimpleDisplayButtonGroup stored under the key simple.
        for (APIBulkOperationButton button : buttonList) {
            String type = button.getType();
            APIBulkMenuGroup group = null;
            // A group already in the map is checked again against the view's group list before the
            // button is added to it.
            if (groupMap.containsKey(type)) {
                group = (APIBulkMenuGroup)groupMap.get(type);
                if(settedGroups != null && !settedGroups.contains(group.getId())){
                    continue;
                }
            } else {
                // A null result means the type has no dedicated group. A non-null group that the
                // view excludes is dropped before it is stored, so it never appears in the output.
                group = BulkOperationUtil.getButtonDisplayGroupInstance(type);
                if(group != null && settedGroups != null && !settedGroups.contains(group.getId())){
                    continue;
                }
                // type is reassigned so the shared fallback is looked up and stored under simple
                // rather than under the button's own type. Later buttons of the same unmatched
                // type therefore miss the map again, repeat this branch and find the fallback that
                // already exists. The fallback is not tested against the view's group list.
                if (group == null) {
                    type = "simple";
                    group = (APIBulkMenuGroup)groupMap.get(type);
                    if (group == null) {
                        group = new SimpleDisplayButtonGroup();
                        groupMap.put(type, group);
                    }
                } else {
                    groupMap.put(type, group);
                }
            }
            // サブメニューの一覧にあるかどうか
            if(group.getId().equals("Workflow")){

                // Buttons in the Workflow group are filtered only by the group list. Buttons in
                // every other group must also be named in the view's button list.
                if(settedGroups != null && !settedGroups.contains("Workflow")){
                    continue;
                }

            }else{

                if(settedButtons != null && !settedButtons.contains(button.getId())){
                    continue;
                }

            }

            group.addButton(button, request);
            // Export buttons also hand the view's button id list, which may be null, to the
            // group's addBulkButtonList.
            if(button instanceof BulkDocExportDocumentButton){
                group.addBulkButtonList(button, request, settedButtons);
            }
        }

        // Groups are ordered by APIBulkMenuGroup's natural ordering, so the menu order does not
        // depend on HashMap iteration.
        List<APIBulkMenuGroup> groupList = new ArrayList<APIBulkMenuGroup>(groupMap.values());
        Collections.sort(groupList);

        JSONArray groupArray = new JSONArray();

        for (APIBulkMenuGroup group : groupList) {
            groupArray.put(group.toJSONObject());
        }

        // The array is written as UTF-8 plain text directly to the response stream and flushed.
        // Returning null tells Struts that no forward is needed because the response is already
        // written.
        response.setContentType("text/plain");
        Writer o = new OutputStreamWriter(response.getOutputStream(),"UTF8");
        o.write(groupArray.toString());
        o.flush();

        return null;
    }
    /**
     * ビュー設定用の一括操作メニューのデータをJSONで返します(ajax呼び出しのみ)
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return null
     * @throws Exception
     */
    public ActionForward getMenuDataJSONForSetting(ActionMapping mapping,ActionForm _actionForm,HttpServletRequest request,
            HttpServletResponse response) throws Exception{
        // Builds the full catalogue for the view settings screen together with the view's current
        // selection. A missing view stops with an error before any button is read.
        BulkOperationForm actionForm = (BulkOperationForm) _actionForm;

        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder (actionForm.getBinderId(), account, request);

        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager ().getTableViewFactory ();
        TableViewImpl view = (TableViewImpl)tvf.load (cabinet, actionForm.getViewId());
        if (view == null) {
            throw new ActionErrorException ("smartcab.item.DocLink.error.noView", "BRD");
        }
        // These lists collect every group and button id offered. They are filled only when the
        // view has no stored setting, so that the response can present everything as selected by
        // default.
        List<String> settedGroups = new ArrayList<String>();
        List<String> settedButtons = new ArrayList<String>();

        List<APIBulkOperationButton> buttonList = BulkOperationUtil.getBulkOperationButtons(binder,account);

        // Views of deleted documents keep only the button with id Binder_recover, and all other
        // views lose it. The loop for normal views stops at its first match, so only one
        // Binder_recover entry is removed there.
        if(view.isDeletedGroup()){
            for (Iterator<APIBulkOperationButton> iterator = buttonList.iterator(); iterator.hasNext();) {
                APIBulkOperationButton button = iterator.next();
                if(!button.getId().equals("Binder_recover")){
                    iterator.remove();
                }
            }
        }else{
            for (Iterator<APIBulkOperationButton> iterator = buttonList.iterator(); iterator.hasNext();) {
                APIBulkOperationButton button = iterator.next();
                if(button.getId().equals("Binder_recover")){
                    iterator.remove();
                    break;
                }
            }
        }

        // The grouping below mirrors getMenuDataJSON. Here no button or group is filtered by the
        // view's settings; the settings only decide whether ids are recorded as the default
        // selection.
        HashMap<String,APIBulkMenuGroup> groupMap = new HashMap<String,APIBulkMenuGroup>();

        for (APIBulkOperationButton button : buttonList) {
            //対応していないボタンの場合
            if("Workflow".equals(button.getType())){
                // Workflow-type buttons are skipped here. A single WorkflowDisplayButtonGroup is
                // added after the loop instead.
                continue;
            }

            String type = button.getType();
            APIBulkMenuGroup group = null;
            // A group id is recorded as selected only when the view has no group setting. The
            // shared fallback group's id is never recorded.
            if (groupMap.containsKey(type)) {
                group = (APIBulkMenuGroup)groupMap.get(type);
                if(view.getBulkOperationGroups() == null){
                    settedGroups.add(group.getId());
                }
            } else {
                group = BulkOperationUtil.getButtonDisplayGroupInstance(type);
                if(group != null && view.getBulkOperationGroups() == null){
                    settedGroups.add(group.getId());
                }
                if (group == null) {
                    type = "simple";
                    group = (APIBulkMenuGroup)groupMap.get(type);
                    if (group == null) {
                        group = new SimpleDisplayButtonGroup();
                        groupMap.put(type, group);
                    }
                } else {
                    groupMap.put(type, group);
                }
            }

            // Every offered button id is recorded when the view has no button setting. The same
            // list is passed to addBulkButtonList for export buttons, so at that point it holds
            // the ids recorded so far, including the current button.
            if(view.getBulkOperationButtons() == null){
                settedButtons.add(button.getId());
            }

            group.addButton(button, request);
            if(button instanceof BulkDocExportDocumentButton){
                group.addBulkButtonList(button, request, settedButtons );
            }
        }

        // Deleted-document views never get the Workflow group. For other views, Class.forName
        // either loads the workflow class or throws ClassNotFoundException. The exception is
        // logged at info level and leaves the group out, so the menu still builds without the
        // workflow module.
        if(!view.isDeletedGroup()){
            try {

                //存在する場合
                if(Class.forName("jp.co.fenritia.hibiki.workflow.Workflow") != null){

                    if(view.getBulkOperationGroups() == null){
                        settedGroups.add("Workflow");
                    }

                    //ワークフロー一括ボタンを追加
                    groupMap.put("Workflow", new WorkflowDisplayButtonGroup());

                }
            } catch (ClassNotFoundException e) {
                // Any id already recorded in settedGroups stays as it is. Only the Workflow id and
                // group are missing from the output.
                log.info("Workflow module is not exist!");
            }
        }

        // After sorting, every group becomes one JSON object in the array.
        List<APIBulkMenuGroup> groupList = new ArrayList<APIBulkMenuGroup>(groupMap.values());
        Collections.sort(groupList);

        JSONArray groupArray = new JSONArray();

        for (APIBulkMenuGroup group : groupList) {
            groupArray.put(group.toJSONObject());
        }

        // The last element of the array is not a group but a settings object. It carries the
        // stored group and button strings, or, when nothing is stored, the comma-joined defaults
        // collected above. For example, two unrestricted buttons b1 and b2 give "buttons":"b1,b2".
        JSONObject json =new JSONObject();

        // 設定済みの場合はその値、未設定の場合は全てのグループ・ボタン
        json.putOpt("groups", view.getBulkOperationGroups() != null ? view.getBulkOperationGroups() : StringUtils.join(settedGroups.iterator(), ","));
        json.putOpt("buttons", view.getBulkOperationButtons() != null ? view.getBulkOperationButtons() : StringUtils.join(settedButtons.iterator(), ","));

        groupArray.put(json);

        response.setContentType("text/plain");
        Writer o = new OutputStreamWriter(response.getOutputStream(),"UTF8");
        o.write(groupArray.toString());
        o.flush();

        return null;
    }

    /**
     * メッセージのテンプレートをプレビュー用に描画します。
     * @param mapping        マッピング
     * @param _actionForm    フォーム
     * @param request        リクエスト
     * @param response       レスポンス
     * @return null
     * @throws Exception 何らかのエラーがの場合。
     */
    public ActionForward renderVelocityTemplate(ActionMapping mapping,ActionForm _actionForm,HttpServletRequest request,
            HttpServletResponse response) throws Exception {


        // Renders a mail message template for preview in two passes and writes the result as UTF-8
        // text.
        HibikiVelocityEngine velocityEngine = Application.getHibikiApplication().getVelocityEngine();

        String template = request.getParameter("template");
        response.setContentType("text/plain");
        Writer o = new OutputStreamWriter(response.getOutputStream(),"UTF8");

        // Both passes get a message tool for the request locale under text and an HTML helper
        // under html.
        Map<String,Object> contextMap = new HashMap<String,Object>();
        contextMap.put("text", new HibikiMessageTool(SessionValidator.getRequestLocale()));
        contextMap.put("html", new HtmlTool());

        // URL はテンプレート展開後の評価時に値として埋め込む
        Map<String,Object> templateContextMap = new HashMap<String,Object>(contextMap);
        // The copy is taken before url is put into contextMap, so the first merge sees only the
        // literal text ${url}. That placeholder survives the merge and is resolved by the second
        // pass with the request's url parameter.
        templateContextMap.put("url", "${url}");
        contextMap.put("url", request.getParameter("url"));

        VelocityContext templateContext = velocityEngine.getContext(templateContextMap);
        VelocityContext context = velocityEngine.getContext(contextMap);

        // The template name is the raw template request parameter, loaded from the MAIL message
        // templates.
        Template t = velocityEngine.getMessageTemplate(MessageType.MAIL,template);

        // The first pass renders into an in-memory StringWriter whose initial capacity of 1000
        // characters grows as needed. Only the second pass writes to the response.
        StringWriter sw = new StringWriter(1000);
        t.merge(templateContext, sw);
        velocityEngine.evaluate(context, o, sw.toString());

        // The response has already been written, so the method returns null and no forward
        // happens.
        o.flush();


        return null;
    }

    /**
     * 一括操作時における表示オブジェクトの絞り込み
     *
     * @param mapping マッピング
     * @param _actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return bulkOperationSelect または bulkOperationSelectDiv にフォワードします
     * @throws Exception 何らかの例外が発生した場合
     */
    public ActionForward bulkOperationFilterWithDocument(ActionMapping mapping,ActionForm _actionForm,HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        BulkOperationForm actionForm = (BulkOperationForm) _actionForm;

        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder (actionForm.getBinderId (), account, request);

        BulkOperationUtil.checkBulkOperationAuthority(binder,actionForm.getViewId());

        // The selected record ids are cleared and paging resets to page 1, so the filtered
        // selection screen starts without the previous selection or page.
        actionForm.setSelectedRecordId(null);
        actionForm.getPage().setNumber(1);
        // The complete button list for the binder and account is exposed so the selection page can
        // render it.
        request.setAttribute("bulkOperationButtonList", BulkOperationUtil.getBulkOperationButtons(binder,account));

        // div viewを変更するフラッグ
        if(Boolean.valueOf(request.getParameter("changeDiv"))){
            // changeDiv is parsed with Boolean.valueOf, so only a case-insensitive "true" selects
            // the div forward. A missing value or any other value selects bulkOperationSelect.
            return mapping.findForward("bulkOperationSelectDiv");
        }else{
            return mapping.findForward("bulkOperationSelect");
        }
    }

    /**
     *  一括操作用のリスト
     *
     * @param mapping マッピング
     * @param _actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return <code>list</code> にフォワードします。
     * @throws Exception 何らかのエラーがの場合。
     */
    @Override
    public ActionForward list(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        Account account = SessionValidator.getRequestAccount();
        BulkOperationForm actionForm = (BulkOperationForm)_actionForm;
        Binder binder = loadBinder (actionForm.getBinderId(), account, request);

        // The binder must exist and must not be the root binder, and it must have a cabinet. Each
        // failure raises an ActionErrorException with its own message key.
        if(binder == null || binder instanceof RootBinder ) {
            throw new ActionErrorException("DocumentList.message.noBinder", "BRD");
        }

        SmartCabinet cabinet = binder.getSmartCabinet ();

        if(cabinet == null){
            throw new ActionErrorException ("Document.message.noCabinetnoBinder", "BRD");
        }

        // The authority check runs only after the binder and cabinet have been confirmed, so it
        // always receives a real binder.
        BulkOperationUtil.checkBulkOperationAuthority(binder,actionForm.getViewId());

        //フィルタリングの取得
        FormItemFilterCondition condition = null;
        List<? extends APIBulkActionButton> execBtnList = new ArrayList<BulkOperationExecButton>();
        String confirmVmName = null;
        String buttonLabel= null;

        String buttonId = request.getParameter("buttonId");
        // The buttonId parameter must resolve to a button available to this account in this
        // binder; otherwise no list is shown.
        APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(binder.getId(),buttonId,account);
        if(button == null){
            throw new ActionErrorException ("bulkOperation.view.noButton.error", "BRD_Operations");
        }

        //フィルタリングの条件を取得
        if(button instanceof BulkOperationButton){
            // Only BulkOperationButton instances supply an extra filter condition, built from the
            // request's form parameters. Other button types leave condition null, so the
            // extraFilterList attribute is not set.
            condition = ((BulkOperationButton)button).getBulkOperationFilterCondition(HttpFormParameters.create(request),cabinet);
        }
        // The empty list created above is replaced by the button's own action buttons. It is
        // exposed as execBtnList only when it is non-empty.
        execBtnList = button.getBulkActionButtonList(request);
        confirmVmName = button.getConfirmVelocityTemplateName();
        buttonLabel = button.getLabel();

        if (condition != null) {
            request.setAttribute("extraFilterList", condition);
        }

        if (!execBtnList.isEmpty()) {
            request.setAttribute("execBtnList", execBtnList);
        }

        if (confirmVmName != null) {
            request.setAttribute(REQ_BULK_CONFIRM_VM_NAME, confirmVmName);
        }

        if(buttonLabel != null){
            HibikiMessageTool text = new HibikiMessageTool();
            // The button label is wrapped in the localized inFilter message, which receives the
            // label as its single argument.
            String label = text.get("bulkOperation.documentList.message.inFilter", "BRD_Operations", new Object[]{buttonLabel});
            request.setAttribute("buttonLabel", label);
        }

        //ビュー選択を有効にする
        actionForm.setSelectView(true);

        // The audit operation and objective are placed on the request before the parent list runs.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docList", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");

        // The context is set before super.list runs so that it is present while the parent builds
        // the list. The button id and the start time are added afterwards.
        request.setAttribute("context", CTX_BULK_OPERATION);
        super.list(mapping, _actionForm, request, response);

        request.setAttribute(REQ_BULK_OPERATION_BUTTON_ID, buttonId);
        // The current time in milliseconds is stored as the transaction start.
        // bulkOperationChecked later reads the transactionStartTime request parameter back as
        // epoch milliseconds to create the target record set.
        request.setAttribute(REQ_BULK_TRANSACTION_START_TIME, System.currentTimeMillis());

        // ファイル/フォルダ項目のドキュメント閲覧画面でのインライン表示オプション
        Configuration conf = Application.getHibikiApplication().getSystemDefault();
        String fileFolderInlineOption = conf.getString(CONF_FILEFOLDER_INLINE_OPTION);
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }

        //前回と違う context の場合は、前回の選択・確認情報を使用しない
        if(!StringUtils.equals(actionForm.getContext(), CTX_BULK_OPERATION)){
            // Clearing the selection and the record selector before the form context is set means
            // that a selection made under another context is never carried into this flow.
            actionForm.setSelected(null);
            actionForm.setRecordSelector(null);
            actionForm.setContext(CTX_BULK_OPERATION);
        }

        //エクストラチェックボックスの処理
        setExtraCheckedInfo(request, actionForm);

        // The ids are resolved after the possible reset, so a reset selection yields null ids and
        // the count below becomes 0.
        actionForm.resolveSelectedRecordId();

        //リクエストにチェックされた数を設定
        request.setAttribute("numberOfTargetDocuments",
                actionForm.getSelectedRecordId() == null ? 0 : actionForm.getSelectedRecordId().length);

        // ビュー情報をリクエストに設定
        setCurrentTreeInfo(request, actionForm);

        // 監査ログ用にページ内ドキュメントのIDを取得
        List<DataRecord> dataRecordList = (List<DataRecord>)actionForm.getPage().getSubCollection();
        // Only the records on the current page become audit targets. They are recorded only when
        // the detailed document-list audit is enabled and at least one id exists.
        String[] ids = AuditUtil.dataRecordListToTargets(dataRecordList);

        if (AuditUtil.isDocListDetails("BRD")) {
            if ( ids != null && ids.length > 0) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets, ids, "BRD");
            }
        }

        // The audit result is recorded as OK once the list has been built.
        AuditUtil.setAuditValueToRequest (request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");


        // 削除済みドキュメントビューの場合……ゴミ箱アイコン
        if (actionForm.isDeletedDocumentGroupView()) {
            request.setAttribute("appIcon", new HtmlTool().imageURL("ctm_navi02_ico_recyclebin"));
        }

        // The extraChecked message added above reaches this forward together with the selection
        // count and the tree information.
        return mapping.findForward("list");
    }

    /**
     * 一括操作実行前のチェック
     *
     * @param mapping  マッピング
     * @param _actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return チェック中画面または確認画面へのフォワード
     * @throws Exception 何らかの例外が発生した場合
     */
    public ActionForward bulkOperationChecked(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        BulkOperationForm actionForm = (BulkOperationForm) _actionForm;
        // The binder comes from getBinder here, while list uses loadBinder. The cabinet is taken
        // from the binder without a null check.
        Binder binder = getBinder(actionForm.getBinderId(), request);
        SmartCabinet cabinet = binder.getSmartCabinet();
        Account account = SessionValidator.getAccount(request);

        BulkOperationUtil.checkBulkOperationAuthority(binder,actionForm.getViewId());

        actionForm.setMaxSelected(-1);
        actionForm.resolveSelectedRecordId();

        // The target ids come from the form's selected string (see loadDisplayRecords). An empty
        // selection is an error; otherwise its size is stored and later travels in the progress
        // URL.
        List<Long> docIdList = loadDisplayRecords(actionForm, cabinet);

        if (docIdList.isEmpty()) {
            throw new ActionErrorException ("bulkOperation.edit.error.noDocument", "BRD_Operations");
        } else {
            actionForm.setSelectedSize(docIdList.size());
        }

        // button can be null at this point. Every later use tests for null, and on the path
        // without noCheck a null button ends in bulkOperation.view.noButton.error.
        APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(binder.getId(),actionForm.getButtonId(), account);

        // 一括操作のMessage
        ActionMessages messages = new ActionMessages();
        //チェックしない
        String paramNoCheck = request.getParameter("noCheck");
        // Only the exact string "true" sets noConfirmCheck. That skips the entire check block and
        // goes straight to the result screen with noChecked set.
        boolean noConfirmCheck = paramNoCheck != null && paramNoCheck.equals("true") ? true : false;

        //BulkOperationButton以外のボタンかどうか
        boolean isForceNotCheckItems = (button instanceof BulkOperationButton) ? false : true;

        // JSONデータ
        String json = request.getParameter("json");

        // The binder lock is tested only when edit JSON is present or the button is a delete,
        // reindex or recover button. A locked binder does not throw: the lock details are put on
        // the request and the flow forwards to confirmError.
        if (button != null && (StringUtils.isNotBlank(json) || button instanceof BulkDeleteDocumentButton || button instanceof BulkReindexDocumentButton
                || button instanceof BulkRecoverDocumentButton)) {
            // BinderLockのチェック : ロック中の場合はエラー画面を表示する
            BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder
            .getAuthorityChecker(account);
            PickupBinder binderLock = bac.getBinderLock();
            if (binderLock != null) {
                BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock, request);
                return mapping.findForward("confirmError");
            }
        }

        // ファイル/フォルダ項目のドキュメント閲覧画面でのインライン表示オプション
        Configuration conf = Application.getHibikiApplication().getSystemDefault();
        // This is the same inline display option that list exposes, so the confirmation screen
        // receives it as well.
        String fileFolderInlineOption = conf.getString(CONF_FILEFOLDER_INLINE_OPTION);
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }

        if (!noConfirmCheck){
            // For a button that is not a BulkOperationButton, including null, isForceNotCheckItems
            // is true and both ternaries reduce to true. Such a button always takes the edit path
            // and must carry JSON. For a BulkOperationButton, isCanEditItems and isMustEditItems
            // decide.
            if(button != null && (isForceNotCheckItems ? true : ((BulkOperationButton)button).isCanEditItems())){
                if (StringUtils.isBlank(json) && ( isForceNotCheckItems ? true : ((BulkOperationButton)button).isMustEditItems())) {
                    throw new ActionErrorException ("bulkOperation.edit.error.noItem", "BRD_Operations");
                }

                //一括編集のチェック
                if (StringUtils.isNotBlank(json)
                    || WorkflowBulkOperationButton.isWorkflowBulkOperation(actionForm.getButtonId())) {

                    // Both helpers below fill this one map keyed by form item id. Plain edits and
                    // AddRow list edits therefore share it, and a later entry for the same item id
                    // replaces an earlier one.
                    Map<Integer, AbstractFormItemData> dataMap = new HashMap<Integer, AbstractFormItemData>();

                    // 編集項目の取得
                    List<FormItem> items = getEditItemList(binder, account, json, messages, dataMap);
                    // リスト項目編集の取得
                    Map<String, List<Integer>> listTypeItemIds = getListTypeEditItemList(binder, account, json, messages, dataMap, actionForm);
                    // The list-type ids, the plain items, the raw JSON and the value map all go
                    // onto the form because the background thread reads them from the form, not
                    // from these locals.
                    actionForm.setListTypeItemIds(listTypeItemIds);

                    actionForm.setItems(items);
                    actionForm.setJson(json);
                    actionForm.setDataMap(dataMap);

                    // Validation problems are collected in messages rather than thrown. When any
                    // exist, no background check starts, and the flow falls through to the result
                    // screen with these messages and noChecked set.
                    request.setAttribute("hasInputError", !messages.isEmpty());

                    if (messages.isEmpty()) {
                        // トランザクション開始日時を格納
                        Date startTime = null;
                        // transactionStartTime is parsed with Long.valueOf as epoch milliseconds,
                        // so a non-numeric value throws NumberFormatException. When the parameter
                        // is missing, the current time is used.
                        if (request.getParameter(REQ_BULK_TRANSACTION_START_TIME) != null) {
                            startTime = new Date(Long.valueOf(request.getParameter(REQ_BULK_TRANSACTION_START_TIME)));
                        } else {
                            startTime = new Date();
                        }
                        // The record set holds the binder id, the start time and each selected id
                        // in selection order.
                        TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(), startTime);
                        //対象ドキュメントIDをセット
                        for (long recordId : docIdList){
                            target.addRecordId(recordId);
                        }

                        BulkEditUtil util = new BulkEditUtil();
                        //権限チェック
                        FormItemAccessControl control = null;
                        // Forced buttons use workflow permissions as their item access control.
                        // BulkOperationButtons use the control that BulkEditUtil builds from the
                        // button. Ownership passes to the background thread, which closes the
                        // control in its finally block.
                        if(isForceNotCheckItems){
                            control = new WorkflowPermissions(binder, account);
                        }else{
                            control = util.getAcessControl((BulkOperationButton)button, binder, account);
                        }

                        // API-side wrappers of the binder and the account let the button supply
                        // its own permission checker for the update sequence.
                        APIBinder apiBinder = new ServerAPIBinder(binder);
                        jp.co.fenritia.hibiki.api.common.account.Account apiAccount = SmartdbAPI.getAccount(account.getId());
                        APIBulkOperationPermissions apiChecker = button.getPermissionChecker(apiBinder, apiAccount);

                        DataRecordUpdateOperationFactory fa = new DataRecordUpdateOperationFactory();
                        // The JSON is parsed again into operation definitions and combined with
                        // the access control and the permission checker into one update sequence.
                        // A null result means the definitions were rejected, and the collected
                        // messages are thrown with invalidOperationDefinition.
                        DataRecordUpdateOperation ops = fa.createUpdateSequence(binder, account, util.listFromJSON(json), control, apiChecker, messages);
                        if (ops == null) {
                            throw HibikiActionMessage.getException(messages, "bulkOperation.edit.error.invalidOperationDefinition", "BRD_Operations");
                        }

                        UpdateDynaItems recalcDyna = new UpdateDynaItems(binder);

                        // A fresh transaction id ties together the form, the progress controllers
                        // the thread creates in the session, and the session error flag.
                        String transactionId = SetToSessionHandler.issueTransactionId();
                        actionForm.setTransactionId(transactionId);

                        Session session = SessionValidator.verifySession(request);
                        // The client address is stored in the session because the background
                        // thread has no request of its own. The thread reads RemoteAddress back
                        // for its audit record.
                        session.setAttribute("RemoteAddress", request.getRemoteAddr());

                        // The runnable captures everything the check needs, including the session
                        // and the messages object shared with this request.
                        BulkOprerationThread thread = new BulkOprerationThread(
                                binder,account,actionForm,target,json,ops,recalcDyna,
                                session,messages,control);

                        //エラー情報を削除
                        session.removeAttribute("bulk_checking_exception_" +  actionForm.getTransactionId());

                        // The error flag for this transaction id is removed before start(),
                        // because the thread may set it at any moment once it runs; the poller
                        // then only ever sees a failure from this run. The thread is named after
                        // the binder id.
                        new Thread(thread, "BulkOperation_" + binder.getId()).start();

                        // The 100 ms pause gives the thread a head start before
                        // bulkOperationChecking begins its own 250 ms polling, which waits for the
                        // controllers in any case.
                        Thread.sleep(100);

                        // The same form instance is passed on, so the poller sees the new
                        // transaction id.
                        return bulkOperationChecking(mapping, actionForm, request, response);
                    }

                }
            } else {
                if(button == null){
                    // This branch is reached when the button cannot edit items. Here a null button
                    // is an error, whereas with noCheck a null button goes on to the result
                    // screen.
                    throw new ActionErrorException ("bulkOperation.view.noButton.error", "BRD_Operations");
                }
                // Delete, reindex and recover buttons start the same background check, but without
                // edit JSON, operations, recalculation or access control.
                if(button instanceof BulkDeleteDocumentButton || button instanceof BulkReindexDocumentButton
                        || button instanceof BulkRecoverDocumentButton){
                    return checkBulkOprationSelected(mapping, request, response, actionForm,
                            binder, account, docIdList, messages);
                }else if(((BulkOperationButton)button).isCanRecalculateItems()){
                    //再計算の場合は対象項目を設定
                    if (StringUtils.isNotBlank(json)) {
                        // For recalculation the JSON is a plain array of item keys, each looked up
                        // with findItem. For example, ["a","b"] yields two entries in input order.
                        // The cast to BulkOperationButton holds because forced buttons always take
                        // the edit branch.
                        SmartForm form = cabinet.getForm();
                        List<FormItem> items = new ArrayList<FormItem>();
                        JSONArray jsonArray = JSONArray.fromString(json);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            items.add(form.findItem(jsonArray.getString(i)));
                        }
                        actionForm.setItems(items);
                    }

                    // The JSON is stored even when it is blank, which replaces any value the form
                    // held before.
                    actionForm.setJson(json);
                }
            }
        }

        // This point is reached when no background check was started: validation errors, noCheck,
        // or a button with nothing to check. noChecked makes bulkOperationCheckResult build its
        // lists from the form selection rather than from progress controllers.
        request.setAttribute("messages", messages);
        request.setAttribute("noChecked", true);

        return bulkOperationCheckResult(mapping, actionForm, request, response);
    }

    /**
     * Starts the background check for delete, reindex and recover buttons. It repeats the edit
     * path's start-time, record-set, transaction-id and session setup, then hands the thread null
     * JSON, operations, recalculation and access control, so only the operation-specific step
     * runs.
     */
    private ActionForward checkBulkOprationSelected(ActionMapping mapping, HttpServletRequest request,
            HttpServletResponse response, BulkOperationForm actionForm, Binder binder, Account account,
            List<Long> docIdList, ActionMessages messages) throws Exception, InterruptedException {

        // トランザクション開始日時を格納
        Date startTime = null;
        if (request.getParameter(REQ_BULK_TRANSACTION_START_TIME) != null) {
            startTime = new Date(Long.valueOf(request.getParameter(REQ_BULK_TRANSACTION_START_TIME)));
        } else {
            startTime = new Date();
        }
        TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(), startTime);
        //対象ドキュメントIDをセット
        for (long recordId : docIdList){
            target.addRecordId(recordId);
        }
        String transactionId = SetToSessionHandler.issueTransactionId();
        actionForm.setTransactionId(transactionId);

        Session session = SessionValidator.verifySession(request);
        session.setAttribute("RemoteAddress", request.getRemoteAddr());
        BulkOprerationThread thread = new BulkOprerationThread(binder, account, actionForm, target, null, null, null,
                session, messages, null);

        //エラー情報を削除
        session.removeAttribute("bulk_checking_exception_" +  actionForm.getTransactionId());

        // As on the edit path, the stale error flag is removed before the thread starts, and the
        // short pause precedes polling.
        new Thread(thread, "BulkOperation_" + binder.getId()).start();

        Thread.sleep(100);

        return bulkOperationChecking(mapping, actionForm, request, response);
    }

    /**
     * 選択されたドキュメントIDのリストを取得します。
     *
     * @param actionForm
     *            ActionForm
     * @param cabinet
     *            SmartCabinet
     */
    private List<Long> loadDisplayRecords(BulkOperationForm actionForm,
            SmartCabinet cabinet) throws Exception {
        // The selected string is read as a flat comma list of pairs, and only the second entry of
        // each pair is parsed as a record id. For example, "x,101,y,102" gives [101, 102], and an
        // odd trailing token is ignored. A null or empty string gives an empty list, and a
        // non-numeric id throws NumberFormatException. The cabinet parameter is not used.
        String strSelected = actionForm.getSelected();
        List<Long> idList = new ArrayList<Long>();
        if (!StringUtils.isEmpty(strSelected)) {
            String[] selected = strSelected.split(",");
            for (int i = 1; i < selected.length; i += 2) {
                idList.add(Long.parseLong(selected[i]));
            }
        }

        return idList;
    }

    /**
     * 編集項目の取得
     *
     * @param binder
     * @param account
     * @param json
     * @return
     */
    private List<FormItem> getEditItemList(Binder binder, Account account,
            String json, ActionMessages messages, Map<Integer, AbstractFormItemData> dataMap) throws Exception{
        // Blank JSON gives an empty list. Each non-AddRow operation is validated and converted in
        // order, and the first invalid one throws itemNotFound with the messages gathered so far.
        BulkEditUtil util = new BulkEditUtil();
        List<Map<String, Object>> proList = new ArrayList<Map<String, Object>>();
        List<FormItem> itemList = new ArrayList<FormItem>();
        SmartForm form = binder.getSmartCabinet().getForm();

        if (StringUtils.isNotBlank(json)) {
            proList = util.listFromJSON(json);
        }

        for (Map<String,Object> pro : proList) {
            // AddRowはリスト項目編集で処理するため対象外
            if (StringUtils.equals((String)pro.get("operationType"), AddRow.class.getSimpleName())) {
                continue;
            }

            // FormItemValidations receives the form, binder and account inside the same operation
            // map, under their class names as keys. The map parsed from the JSON is therefore
            // modified in place.
            pro.put(SmartForm.class.getName(), form);
            pro.put(Binder.class.getName(), binder);
            pro.put(Account.class.getName(), account);
            FormItemValidations f = new FormItemValidations();
            if (f.init(pro, messages)) {
                FormItem item = f.getFormItem();
                // The value for each item is converted by BulkEditUtil and stored under the item
                // id in the shared dataMap, while the item itself is collected for the form.
                dataMap.put(item.getId(), util.getItemDataFromItem(item, pro, messages));
                itemList.add(item);
            } else {
                throw HibikiActionMessage.getException(messages, "EditForm.message.itemNotFound", "BRD");
            }
        }

        return itemList;
    }

    /**
     * 編集項目の取得(リスト項目)
     *
     * @param binder
     * @param account
     * @param json
     * @return
     */
    private Map<String, List<Integer>> getListTypeEditItemList(Binder binder, Account account,
            String json, ActionMessages messages, Map<Integer, AbstractFormItemData> dataMap,BulkOperationForm actionForm) throws Exception{
        // Only AddRow operations are handled here. Each carries a nested JSON string under
        // dataList and a key under blockKey. Every row of dataList is validated like a plain edit
        // item; the FormItems for each block go onto the form, and the ids for each block are
        // returned.
        BulkEditUtil util = new BulkEditUtil();
        List<Map<String, Object>> proList = new ArrayList<Map<String, Object>>();
        //Map<blockID, List<リスト編集項目id>>
        Map<String, List<Integer>> listTypeItemIds = new HashMap<String, List<Integer>>();
        //Map<blockID, List<リスト編集項目>>
        Map<String, List<FormItem>> listTypeItems = new HashMap<String, List<FormItem>>();
        SmartForm form = binder.getSmartCabinet().getForm();

        if (StringUtils.isNotBlank(json)) {
            proList = util.listFromJSON(json);
        }

        for (Map<String,Object> pro : proList) {
            // リスト項目編集の場合は、AddRowの場合のみ処理
            if (!StringUtils.equals((String)pro.get("operationType"), AddRow.class.getSimpleName())) {
                continue;
            }
            // dataList and blockKey are read through OperationProperties, which receives messages.
            // A null dataList skips the operation. When two AddRow operations share a blockKey,
            // the later one replaces the earlier lists.
            String dataList = OperationProperties.getString(pro, "dataList", messages);
            String blockKey = OperationProperties.getString(pro, "blockKey", messages);
            if(dataList != null){
                List<FormItem> itemList = new ArrayList<FormItem>();
                List<Integer> itemIds = new ArrayList<Integer>();
                //リスト項目の内容を取得
                List<Map<String, Object>> mapList = util.listFromJSON(dataList);
                for(Map<String, Object> row: mapList){
                    row.put(SmartForm.class.getName(), form);
                    row.put(Binder.class.getName(), binder);
                    row.put(Account.class.getName(), account);
                    FormItemValidations f = new FormItemValidations();
                    if (f.init(row, messages)) {
                        FormItem item = f.getFormItem();
                        // dataMap is keyed only by item id, so a list-row item that shares an id
                        // with a plain edit overwrites that edit's data.
                        dataMap.put(item.getId(), util.getItemDataFromItem(item, row, messages));
                        itemList.add(item);
                        itemIds.add(item.getId());
                    } else {
                        throw HibikiActionMessage.getException(messages, "EditForm.message.itemNotFound", "BRD");
                    }
                }
                listTypeItemIds.put(blockKey, itemIds);
                listTypeItems.put(blockKey, itemList);
            }
        }

        // The form always receives the map, even an empty one, so list items from an earlier
        // request are replaced.
        actionForm.setListTypeItems(listTypeItems);

        return listTypeItemIds;
    }
    /**
     * 一括操作のチェック中
     *
     * @param mapping マッピング
     * @param _actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return 進捗画面または確認画面へのフォワード
     * @throws Exception 何らかの例外が発生した場合
     */
    public ActionForward bulkOperationChecking(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        BulkOperationForm actionForm = (BulkOperationForm) _actionForm;
        // Delete, reindex and recover transactions poll only their own task name through
        // bulkOperationSelectedInChecking. Every other transaction polls both the edit task and
        // the workflow task.
        if(BulkDeleteDocumentButton.isDeleteBulkOperation(actionForm.getButtonId())){
            return bulkOperationSelectedInChecking(mapping, _actionForm, request, response, "bulkOperation.delete.check");
        }else if(BulkReindexDocumentButton.isReindexBulkOperation(actionForm.getButtonId())){
            return bulkOperationSelectedInChecking(mapping, _actionForm, request, response, "bulkOperation.reindex.check");
        }else if(BulkRecoverDocumentButton.isRecoverBulkOperation(actionForm.getButtonId())){
            return bulkOperationSelectedInChecking(mapping, _actionForm, request, response, "bulkOperation.recover.check");
        }

        Session session = SessionValidator.verifySession(request);
        Binder binder = getBinder(actionForm.getBinderId(), request);

        BulkOperationUtil.checkBulkOperationAuthority(binder,actionForm.getViewId());

        String transactionId = actionForm.getTransactionId();
        //一括編集
        TaskProgressController con1 = null;
        //ワークフロー一括イベント送信
        TaskProgressController con2 = null;

        // The loop polls every 250 ms for at most 400 rounds, 400 × 250 ms = 100 000 ms, until
        // either controller appears in the session or the thread sets the exception flag.
        int counter = 0;
        Boolean exception = null;
        while(con1 == null && con2 == null
                &&  counter < 400 && (exception == null || exception == false)){
            counter++;
            Thread.sleep (250);
            con1 = TaskProgressController.getTask (session, "bulkOperation.edit.check", transactionId);
            con2 = TaskProgressController.getTask(session, "bulkOperation.fireWorkflowEvent.check", transactionId);
            exception = (Boolean)session.getAttribute("bulk_checking_exception_" + actionForm.getTransactionId());
        }

        // Either a timeout or the thread's flag is turned into
        // bulkOperation.checking.exception.error for the user.
        if (counter >= 400 || (exception != null && exception)) {
          // 100秒経っても返事がない、もしくはチェック中に例外が発生した場合
          throw new ActionErrorException ("bulkOperation.checking.exception.error", "BRD_Operations");
        }

        int step = 0;
        int numSteps = 0;
        // ステータス 1:実行中 2:完了 3:中断
        if(con1 != null && con1.getStatus() == 2){
            // Status 2 with step equal to numSteps means the last check step has finished, so the
            // result screen is shown. For example, a workflow button with edit JSON gives numSteps
            // 2; the edit controller carries step 1, so its completion alone does not finish the
            // check.
            step = Integer.valueOf(con1.getAttribute ("step").toString());
            numSteps = Integer.valueOf(con1.getAttribute ("numSteps").toString());
            if (step == numSteps) {
            return bulkOperationCheckResult(mapping, _actionForm, request, response);
            }
        }

        if(con2 != null && con2.getStatus() == 2){
            step = Integer.valueOf(con2.getAttribute ("step").toString());
            numSteps = Integer.valueOf(con2.getAttribute ("numSteps").toString());
            if (step == numSteps) {
                return bulkOperationCheckResult(mapping, _actionForm, request, response);
            }
        }

        // Status 3 means the task aborted. The result screen then deals with the abort exception.
        if(con1 != null && con1.getStatus() == 3){
            return bulkOperationCheckResult(mapping, _actionForm, request, response);
        }

        if(con2 != null && con2.getStatus() == 3){
            return bulkOperationCheckResult(mapping, _actionForm, request, response);
        }

        // If both tasks are still running, the workflow controller is shown because it is assigned
        // last. If neither is running, the progress page receives null.
        TaskProgressController con= null;
        if(con1 != null && con1.getStatus() == 1){
            con = con1;
        }

        if(con2 != null && con2.getStatus() == 1){
            con = con2;
        }
        request.setAttribute ("taskProgress", con);
        // The post-increment stores the value read above, so the page receives 0 when no finished
        // controller supplied a step.
        request.setAttribute ("step", step++);
        request.setAttribute ("numSteps", numSteps);
        // The progress page polls checkStatus at this URL for XML status updates.
        request.setAttribute ("url", "BRDBulkOperation.do?func=checkStatus");

        return mapping.findForward ("taskProgressBar");
    }

    /**
     * A single-task version of bulkOperationChecking for delete, reindex and recover. It polls
     * operationName with the same limit of 250 ms × 400, then forwards to the result screen when
     * the task has finished or aborted, and to the progress bar otherwise.
     */
    private ActionForward bulkOperationSelectedInChecking(ActionMapping mapping,ActionForm _actionForm,
            HttpServletRequest request,HttpServletResponse response, String operationName)
            throws Exception, InterruptedException {

        Session session = SessionValidator.verifySession(request);
        BulkOperationForm actionForm = (BulkOperationForm) _actionForm;
        Binder binder = getBinder(actionForm.getBinderId(), request);

        BulkOperationUtil.checkBulkOperationAuthority(binder,actionForm.getViewId());

        String transactionId = actionForm.getTransactionId();

        TaskProgressController con = null;

        int counter = 0;
        Boolean exception = null;
        while(con == null && counter < 400 && (exception == null || exception == false)){
            counter++;
            Thread.sleep (250);
            con = TaskProgressController.getTask (session, operationName, transactionId);
            exception = (Boolean)session.getAttribute("bulk_checking_exception_" + actionForm.getTransactionId());
        }

        if (counter >= 400 || (exception != null && exception)) {
          // 100秒経っても返事がない、もしくはチェック中に例外が発生した場合
          throw new ActionErrorException ("bulkOperation.checking.exception.error", "BRD_Operations");
        }

        int step = 0;
        int numSteps = 0;
        if(con != null && con.getStatus() == 2){
            step = Integer.valueOf(con.getAttribute ("step").toString());
            numSteps = Integer.valueOf(con.getAttribute ("numSteps").toString());
            if (step == numSteps) {
            return bulkOperationCheckResult(mapping, _actionForm, request, response);
            }
        }

        if(con != null && con.getStatus() == 3){
            return bulkOperationCheckResult(mapping, _actionForm, request, response);
        }

        request.setAttribute ("taskProgress", con);
        request.setAttribute ("step", step++);
        request.setAttribute ("numSteps", numSteps);
        request.setAttribute ("url", "BRDBulkOperation.do?func=checkStatus");

        return mapping.findForward ("taskProgressBar");
    }

    /***
     *
     * 一括操作のチェック結果を表示
     *
     * @param mapping マッピング
     * @param _actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return 確認画面へのフォワード
     * @throws Exception 何らかの例外が発生した場合
     */
    public ActionForward bulkOperationCheckResult(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Account account = SessionValidator.getAccount(request);
        BulkOperationForm actionForm = (BulkOperationForm) _actionForm;
        ActionMessages messages = null;

        // The view id chosen on the form drives both the authority check and the loading of OK
        // records.
        int viewId = actionForm.getViewId();
        Binder binder = getBinder(actionForm.getBinderId(), request);

        BulkOperationUtil.checkBulkOperationAuthority(binder,viewId);

        //リンケージ項目を取得
        LinkageUtils.setLinkageListToRequst(request, binder);
        //　 リスト表示
        request.setAttribute("displayView", FormBlock.DisplayView.LIST.toString());

        try{
            SmartCabinet cabinet = binder.getSmartCabinet ();
            Object noChecked = request.getAttribute("noChecked");

            // noChecked is set by bulkOperationChecked only when no background check ran. In that
            // case the OK list is simply every selected record, and messages are the validation
            // messages from that request.
            if (Boolean.valueOf(noChecked == null ? false : (Boolean) noChecked)){
                messages = (ActionMessages) request.getAttribute("messages");
                // A TreeSet sorts the selected ids in ascending order and drops duplicates before
                // the records are loaded for the view.
                request.setAttribute("OKList", BinderBulkOperationUtil.loadDataRecordList(new TreeSet<Long>(loadDisplayRecords(actionForm, cabinet)), cabinet, viewId));
                if (!messages.isEmpty()) {
                    request.setAttribute("bulkEditChecked", Boolean.TRUE);
                }
            } else {
                Session session = SessionValidator.getRequestSession();
                String transactionId = actionForm.getTransactionId();
                // 一括編集
                TaskProgressController con1 = TaskProgressController.getTask (session, "bulkOperation.edit.check", transactionId);
                // ワークフロー一括イベント送信
                TaskProgressController con2 = TaskProgressController.getTask(session, "bulkOperation.fireWorkflowEvent.check", transactionId);
                TaskProgressController con3 = TaskProgressController.getTask(session, "bulkOperation.delete.check", transactionId);
                TaskProgressController con4 = TaskProgressController.getTask(session, "bulkOperation.reindex.check", transactionId);
                TaskProgressController con5 = TaskProgressController.getTask(session, "bulkOperation.recover.check", transactionId);
                // All five task names are looked up under the same transaction id. If none is
                // present, bulkOperation.edit.error.exception is raised.
                if (con1 == null && con2 == null && con3 == null && con4 == null && con5 == null) {
                    throw new ActionErrorException ("bulkOperation.edit.error.exception", "BRD_Operations");
                }

                // con ends up as the last controller present, in the order edit, workflow, delete,
                // reindex, recover. Its attributes supply the items, dataMap and execUrl below.
                TaskProgressController con = null;
                //　成功しているID
                Collection<Long> okIdList = new TreeSet<Long>();
                //　失敗しているID
                Map<Long,Throwable> ngMap = new HashMap<Long,Throwable>();
                //更新しなかったID
                Collection<Long> noUpdateIdList = new TreeSet<Long>();

                // ワークフロー用
                Collection<Long> bulkFireOkIdList = new TreeSet<Long>();
                Map<Long, Throwable> bulkFireNgMap = new HashMap<Long, Throwable>();

                // 一括編集
                if (con1 != null) {
                    // For an aborted task the abort exception is handed to
                    // ActionErrorException.fire before any result attribute is read.
                    if(con1.getStatus() == 3){
                        ActionErrorException.fire(con1.getAbortException());
                    }
                    con = con1;

                    // messages is overwritten by each controller present, so the last one decides
                    // what is saved at the end.
                    messages = (ActionMessages) con1.getAttribute("messages");
                    okIdList = (Collection<Long>)con1.getAttribute("okList");
                    ngMap = (Map<Long, Throwable>) con1.getAttribute("ngList");
                    noUpdateIdList = (Collection<Long>)con1.getAttribute("noUpdateList");
                    actionForm.setJson((String)con1.getAttribute("json"));
                    // destroy is called with the session only after the results have been copied
                    // into locals.
                    con1.destroy(session);
                    request.setAttribute("bulkEditChecked", Boolean.TRUE);
                }

                // ワークフロー
                if (con2 != null) {
                    if(con2.getStatus() == 3){
                        ActionErrorException.fire(con2.getAbortException());
                    }
                    con = con2;
                    messages = (ActionMessages) con2.getAttribute("messages");
                    bulkFireOkIdList = (Collection<Long>)con2.getAttribute("okList");
                    bulkFireNgMap = (Map<Long, Throwable>) con2.getAttribute("ngList");
                    con2.destroy(session);
                    request.setAttribute("bulkFireChecked", Boolean.TRUE);
                }

                //削除
                if (con3 != null) {
                    if(con3.getStatus() == 3){
                        ActionErrorException.fire(con3.getAbortException());
                    }
                    con = con3;
                    messages = (ActionMessages) con3.getAttribute("messages");
                    okIdList = (Collection<Long>)con3.getAttribute("okList");
                    ngMap = (Map<Long, Throwable>) con3.getAttribute("ngList");
                    con3.destroy(session);
                    request.setAttribute("bulkDeleteChecked", Boolean.TRUE);
                }

                //インデックス再作成
                if (con4 != null) {
                    if(con4.getStatus() == 3){
                        ActionErrorException.fire(con4.getAbortException());
                    }
                    con = con4;
                    messages = (ActionMessages) con4.getAttribute("messages");
                    okIdList = (Collection<Long>)con4.getAttribute("okList");
                    ngMap = (Map<Long, Throwable>) con4.getAttribute("ngList");
                    con4.destroy(session);
                    request.setAttribute("bulkReindexChecked", Boolean.TRUE);
                }

                //復元
                if (con5 != null) {
                    if(con5.getStatus() == 3){
                        ActionErrorException.fire(con5.getAbortException());
                    }
                    con = con5;
                    messages = (ActionMessages) con5.getAttribute("messages");
                    okIdList = (Collection<Long>)con5.getAttribute("okList");
                    ngMap = (Map<Long, Throwable>) con5.getAttribute("ngList");
                    con5.destroy(session);
                    request.setAttribute("bulkReindexChecked", Boolean.TRUE);
                }

                if(con != null){
                    //一括編集とワークフロー
                    if(con1 != null || con2 != null){
                        // Only the edit and workflow tasks store item ids. They are turned back
                        // into FormItems with this cabinet's form, and the anonymous transformer
                        // can use cabinet because it is effectively final.
                        List<Integer> itemIds = (List<Integer>)con.getAttribute("itemIds");
                        List<FormItem> items = (List<FormItem>)CollectionUtils.collect(itemIds, new Transformer() {
                            public Object transform(Object arg) {
                                return cabinet.getForm().findItem((Integer)arg);
                            }
                        });
                        actionForm.setItems(items);
                        actionForm.setDataMap((Map<Integer, AbstractFormItemData>)con.getAttribute("dataMap"));
                        // リスト項目編集
                        Map<String, List<Integer>> listTypeItemIds = (Map<String, List<Integer>>)con.getAttribute("listTypeItemIds");
                        actionForm.setListTypeItemIds(listTypeItemIds);
                        // The list-type item ids are rebuilt into FormItems block by block only
                        // when the edit task stored them.
                        if(listTypeItemIds != null) {
                            Map<String, List<FormItem>> listTypeItems = new HashMap<String, List<FormItem>>();
                            for(String blockKey : listTypeItemIds.keySet()) {
                                List<FormItem> listItems = (List<FormItem>)CollectionUtils.collect(listTypeItemIds.get(blockKey), new Transformer() {
                                    public Object transform(Object arg) {
                                        return cabinet.getForm().findItem((Integer)arg);
                                    }
                                });
                                listTypeItems.put(blockKey, listItems);
                            }
                            actionForm.setListTypeItems(listTypeItems);
                        }
                    }
                    // execUrl comes from the form copy that the thread stored, so it survives
                    // across requests in the controller.
                    actionForm.setExecUrl((String)con.getAttribute("execUrl"));
                    //実行対象ID
                    Collection<Long> commitIdList = new TreeSet<Long>();
                    // When both the edit and the workflow tasks ran, only ids that passed both are
                    // committed: the edited and unchanged ids are intersected with the workflow
                    // successes. For example, edit OK {1,2}, unchanged {3} and workflow OK {2,3,4}
                    // give {2,3}. Failures from both tasks merge into one NG set, and both failure
                    // maps are kept.
                    if (con1 != null && con2 != null) {
                        List<Long> tmpList = new ArrayList<Long>();
                        tmpList.addAll(okIdList);
                        if(noUpdateIdList != null){
                            tmpList.addAll(noUpdateIdList);
                        }
                        //共通項目を取得(一括編集結果とワークフロー一括結果)
                        tmpList = (ArrayList<Long>)CollectionUtils.retainAll(tmpList, bulkFireOkIdList);
                        commitIdList.addAll(tmpList);
                        request.setAttribute("OKList", BinderBulkOperationUtil.loadDataRecordList(commitIdList, cabinet, viewId));
                        Set<Long> ngSet = new TreeSet<Long>();
                        ngSet.addAll(ngMap.keySet());
                        ngSet.addAll(bulkFireNgMap.keySet());//ワークフロー一括失敗
                        request.setAttribute("NGList", BinderBulkOperationUtil.loadDataRecordList(ngSet, cabinet, true));

                        List<Map<Long,Throwable>> ngMapList = new ArrayList<Map<Long,Throwable>>();
                        ngMapList.add(ngMap);
                        ngMapList.add(bulkFireNgMap);
                        request.setAttribute("NGMapList", ngMapList);

                    }else if(con1 != null){
                        // With the edit task alone, unchanged records are listed separately and
                        // are not part of the committed ids.
                        commitIdList.addAll(okIdList);
                        request.setAttribute("OKList", BinderBulkOperationUtil.loadDataRecordList(okIdList, cabinet, viewId));
                        request.setAttribute("NGList", BinderBulkOperationUtil.loadDataRecordList(ngMap.keySet(), cabinet, true));
                        //更新しなかったリスト
                        request.setAttribute("NoUpdateList", noUpdateIdList == null ? null : BinderBulkOperationUtil.loadDataRecordList(noUpdateIdList, cabinet, viewId));

                        List<Map<Long,Throwable>> ngMapList = new ArrayList<Map<Long,Throwable>>();
                        ngMapList.add(ngMap);
                        request.setAttribute("NGMapList", ngMapList);
                    }else if(con2 != null){
                        commitIdList.addAll(bulkFireOkIdList);
                        request.setAttribute("OKList", BinderBulkOperationUtil.loadDataRecordList(bulkFireOkIdList, cabinet, viewId));
                        request.setAttribute("NGList", BinderBulkOperationUtil.loadDataRecordList(bulkFireNgMap.keySet(), cabinet, true));

                        List<Map<Long, Throwable>> ngMapList = new ArrayList<Map<Long, Throwable>>();
                        ngMapList.add(bulkFireNgMap);
                        request.setAttribute("NGMapList", ngMapList);
                    }else if(con3 != null || con4 != null ||con5 != null) {
                        commitIdList.addAll(okIdList);
                        request.setAttribute("OKList", BinderBulkOperationUtil.loadDataRecordList(okIdList, cabinet, viewId));
                        request.setAttribute("NGList", BinderBulkOperationUtil.loadDataRecordList(ngMap.keySet(), cabinet, true));

                        List<Map<Long, Throwable>> ngMapList = new ArrayList<Map<Long, Throwable>>();
                        ngMapList.add(ngMap);
                        request.setAttribute("NGMapList", ngMapList);
                    }

                    // The form's selection is replaced by the committed ids, which drops failed
                    // records and, outside the combined case, unchanged ones.
                    actionForm.resolveSelected((Set<Long>)commitIdList);
                }
            }

            // リストを表示するためのデータを生成 --- 共通処理
            TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
            // From here on the steps are shared by both paths, and a missing view is an error.
            TableViewImpl view = (TableViewImpl)tvf.load(cabinet,actionForm.getViewId());
            if (view == null) {
                throw new ActionErrorException("smartcab.item.DocLink.error.noView", "BRD");
            }

            // 表示権限のあるカラムのみ取り出す
            Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(binder, account, false, true, null);
            // Columns the account may not see are removed in place from the list the view
            // returned, then filterInvisibleColumns can drop more.
            List<TableViewColumn> columnList = view.getColumnList();
            Iterables.removeIf(columnList, Predicates.not(visibility));

            // 表示できないカラムを除外
            columnList = filterInvisibleColumns(binder, columnList);

            request.setAttribute("userView", view);
            request.setAttribute("tableView", columnList);

            // 表示中のビュー
            TableView currentView = getActiveView(request, binder, actionForm.getViewId());
            if (currentView == null) {
                // 表示可能なビューがない場合
                return noViewError(mapping, actionForm, request, response);
            }
            request.setAttribute("currentView", currentView);

            TableRowFormatter trf = BinderService.singleton.getInstance(binder, TableRowFormatter.class);
            request.setAttribute("formatTableRow", trf);
            request.setAttribute("smartForm", cabinet.getForm());
            // The confirmation page gets the same table helpers as a normal document list: the row
            // formatter, the form and the view display tool.
            request.setAttribute("displayTool",
                        new ViewDisplayTool(binder, view)
                            );

            Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();
            // brd.editview.per-column-settings defaults to true. The tool's last argument is the
            // inverse of that setting, so it is false unless the setting is turned off.
            request.setAttribute(
                    "formatColumn",
                    new ColumnPropertiesTool(
                        view,
                        binder,
                        SessionValidator.getAccount(request),
                        defaultXML,
                        defaultXML.getBoolean("brd.editview.per-column-settings",
                                Boolean.TRUE) ? false : true));

            // 表示対象のDataRecordリスト
            List<DataRecord> recordList = new ArrayList<DataRecord>();
            // The OK, NG and no-update records are merged in that order, so hierarchy expansion
            // and item styles cover every row the page shows.
            List<DataRecord> okList = (List<DataRecord>) request.getAttribute("OKList");
            List<DataRecord> ngList = (List<DataRecord>) request.getAttribute("NGList");
            List<DataRecord> noUpdateList = (List<DataRecord>) request.getAttribute("NoUpdateList");
            if(okList != null){
                recordList.addAll(okList);
            }
            if(ngList != null){
                recordList.addAll(ngList);
            }
            if(noUpdateList != null){
                recordList.addAll(noUpdateList);
            }
            //子孫DataRecordの展開
            DatabaseSession db = null;
            try {
                // The database session serves only hierarchy expansion and item styles, and the
                // finally block closes it even when either step throws.
                db = Application.getHibikiApplication().getDatabaseSession();
                BinderService.singleton.setHierarchyDocsToDocumentList(db, recordList, binder, view);
                ExtensionPointTool tool = new ExtensionPointTool();
                tool.init(null);
                List<String> displayItemIds = new ArrayList<String>();
                for(TableViewColumn column : view.getColumnList()){
                    // フォーム項目のカラム
                    if(column.getType() == TableViewColumn.CUSTOM_DATA){
                        // Only custom-data columns contribute item ids, as strings, to the style
                        // services.
                        displayItemIds.add(String.valueOf(column.getFormItem().getId()));
                    }
                }
                for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
                    // Before each style service runs, the merged list is rebuilt from the three
                    // lists when it is empty.
                    if(recordList.isEmpty()){
                        if(okList != null){
                            recordList.addAll(okList);
                        }
                        if(ngList != null){
                            recordList.addAll(ngList);
                        }
                        if(noUpdateList != null){
                            recordList.addAll(noUpdateList);
                        }
                    }
                    service.setItemStyleToRequest(request, db, cabinet, SessionValidator.getRequestSession(), recordList, account, displayItemIds);
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }

        }catch (ActionErrorException e){
            //全て失敗
            request.setAttribute("commitSize", 0);
            //成功リスト
            List<DataRecord> okList = (List<DataRecord>)request.getAttribute("OKList");
            //失敗リスト
            List<DataRecord> ngList = (List<DataRecord>)request.getAttribute("NGList");
            // If the lists or the failure maps were never built, the exception propagates
            // unchanged. Otherwise the whole check becomes a failure, and commitSize is set to 0.
            if(okList == null || ngList == null || request.getAttribute("NGMapList") == null){
                throw e;
            }
            // Every OK record moves to NG, and so do any no-update records, so nothing remains
            // eligible for commit.
            ngList.addAll(okList);
            okList.clear();

            //更新しないリスト
            List<DataRecord> noUpdate = (List<DataRecord>)request.getAttribute("NoUpdateList");
            if(noUpdate != null){
                ngList.addAll(noUpdate);
                noUpdate.clear();
            }

            List<Map<Long,Throwable>> ngMapList = (List<Map<Long,Throwable>>)request.getAttribute("NGMapList");
            // One extra failure map, sized to the NG count, maps every NG record id to this
            // exception and is appended after the existing maps.
            Map<Long,Throwable> n = new HashMap<Long, Throwable>(ngList.size());
            for(DataRecord dr : ngList){
                n.put(dr.getRecordId(), e);
            }
            ngMapList.add(n);

        }

        // The button extension runs after both the normal and the failure path. It may move
        // records between lists and it recomputes commitSize.
        extensionCheckBulkOperationResult(actionForm,account,request);

        BulkOperationForm selectorForm = new BulkOperationForm();
        request.setAttribute("selectorForm", selectorForm);
        request.setAttribute("buttonId", actionForm.getButtonId());

        if(messages != null){
            saveMessages(request, messages);
        }

        request.setAttribute("util", new BulkEditUtil());
        request.setAttribute("carrier", request.getParameter("carrier"));
        request.setAttribute("bulkOperationButtonId", actionForm.getButtonId());

        APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(actionForm.getBinderId(),actionForm.getButtonId(), account);

        // Only a BulkOperationButton that can recalculate items sets this flag to true. A null
        // button or any other type sets it to false.
        request.setAttribute("bulkRecalculateChecked", button instanceof BulkOperationButton && ((BulkOperationButton)button).isCanRecalculateItems());

        //確認画面に確認日時と実行モードを設定
        if(button instanceof APIBulkOperationButton && !(button instanceof WorkflowBulkOperationButton)
                && !(button instanceof BulkDeleteDocumentButton) && !(button instanceof BulkReindexDocumentButton)
                && !(button instanceof BulkRecoverDocumentButton)
                && !(button instanceof BulkRecalculateDocumentButton)){

            // The confirmation time and the execution mode appear only for generic buttons:
            // workflow, delete, reindex, recover and recalculate buttons are excluded, and the
            // instanceof test also excludes a null button.
            request.setAttribute("confirmTime", new Date());
            try {
                // If the mode cannot be read, a warning is logged, isBackground and msgMaxLength
                // stay unset, and the confirmation screen is still shown.
                boolean isBackground = BulkOperationService.isBackground();
                request.setAttribute("isBackground", isBackground);
                request.setAttribute("msgMaxLength", 150);
            } catch (Exception e) {
                log.warn("Error occured while getting the bulk operation mode.", e);
            }
        }

        return mapping.findForward("confirm");
    }

    /**
     * 確認結果画面のための拡張
     *
     * @param actionForm
     * @param account
     * @param request
     * @throws Exception
     */
    private void extensionCheckBulkOperationResult(BulkOperationForm actionForm,Account account,
            HttpServletRequest request) throws Exception{

        APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(actionForm.getBinderId(),actionForm.getButtonId(), account);

        // Missing list attributes are replaced with new empty lists, so the button always receives
        // non-null inputs.
        List<DataRecord> okList = request.getAttribute("OKList") == null ? new ArrayList<DataRecord>() : (List<DataRecord>) request.getAttribute("OKList");
        List<DataRecord> ngList = request.getAttribute("NGList") == null ? new ArrayList<DataRecord>() : (List<DataRecord>) request.getAttribute("NGList");
        List<DataRecord> noUpdateList = request.getAttribute("NoUpdateList") == null ? new ArrayList<DataRecord>() : (List<DataRecord>) request.getAttribute("NoUpdateList");
        List<Map<Long,Throwable>> ngMapList = request.getAttribute("NGMapList") == null ? new ArrayList<Map<Long,Throwable>>() : (List<Map<Long,Throwable>>) request.getAttribute("NGMapList");

        //APIのために変換
        Map<Long,DataRecord> dataRecordMap = new HashMap<Long, DataRecord>();
        // Each record is wrapped as an API document and remembered by record id, so the original
        // DataRecords can be found again after the button has rearranged the API lists. A HashMap
        // lookup of an id that is not in any list returns null.
        List<APIDocument> okAPIDocList = new ArrayList<APIDocument>();
        List<APIDocument> ngAPIDocList = new ArrayList<APIDocument>();
        List<APIDocument> noUpdateAPIDocList = new ArrayList<APIDocument>();
        List<String> topMessageList = new ArrayList<String>();

        SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));

        for (DataRecord record: okList) {
            APIDocument apiDoc = new ServerAPIDocument(api.getDocumentManager(), actionForm.getBinderId(), record);
            okAPIDocList.add(apiDoc);
            dataRecordMap.put(record.getRecordId(), record);
        }

        for (DataRecord record: ngList) {
            APIDocument apiDoc = new ServerAPIDocument(api.getDocumentManager(), actionForm.getBinderId(), record);
            ngAPIDocList.add(apiDoc);
            dataRecordMap.put(record.getRecordId(), record);
        }

        for (DataRecord record: noUpdateList) {
            APIDocument apiDoc = new ServerAPIDocument(api.getDocumentManager(), actionForm.getBinderId(), record);
            noUpdateAPIDocList.add(apiDoc);
            dataRecordMap.put(record.getRecordId(), record);
        }

        //エクストラパラメータ
        String carrier = URLDecoder.decode(actionForm.getCarrier(),"UTF8");
        // carrier is decoded as UTF-8 and split on &. Only parameters starting with custom_ are
        // kept, with the text between the first and second = as the value, or an empty string when
        // there is no =. For example, custom_a=1&x=2&custom_b gives custom_a→1 and custom_b→"".
        String[] params = carrier.split("&");
        Map<String,String> customParams = new HashMap<String, String>();
        for (String param2 : params) {
            if(param2.startsWith("custom_")){
                String[] param = param2.split("=");
                customParams.put(param[0], param.length > 1 ? param[1] : "");
            }
        }

        Map<Long,String> messageMap = new HashMap<Long,String>();

        // Without a button the API lists are left as built, so the lists below are refilled in
        // their original order.
        if(button != null){
            //APIメソッドを利用
            button.checkBulkOperationResult(actionForm.getBinderId(),actionForm.getViewId(),
                    okAPIDocList,ngAPIDocList,noUpdateAPIDocList,
                    messageMap,topMessageList,customParams,request);
        }

        //APIデータから画面データに変更
        okList.clear();
        // The request's own list objects are cleared and refilled in the order the button left the
        // API lists, so the same list instances stay referenced by the request.
        for (APIDocument doc : okAPIDocList) {
            okList.add(dataRecordMap.get(doc.getRecordId()));
        }

        ngList.clear();
        for (APIDocument doc : ngAPIDocList) {
            ngList.add(dataRecordMap.get(doc.getRecordId()));
        }

        noUpdateList.clear();
        for (APIDocument doc : noUpdateAPIDocList) {
            noUpdateList.add(dataRecordMap.get(doc.getRecordId()));
        }

        // A message from the button replaces a record's failure reason. The id is removed from
        // every failure map and added to the first map as a Throwable carrying the text, and an
        // empty map list first receives a TreeMap. For example, an id 7 held in two maps ends up
        // only in the first map, with the new text.
        if(!messageMap.isEmpty()){
            if(ngMapList.isEmpty()){
                ngMapList.add(new TreeMap<Long,Throwable>());
            }

            for (Long k : messageMap.keySet()) {
                for (Map<Long,Throwable> msg : ngMapList) {
                    if(msg.containsKey(k)){
                        msg.remove(k);
                    }
                }
                ngMapList.get(0).put(k, new Throwable(messageMap.get(k)));
            }
        }

        request.setAttribute("OKList", okList);
        request.setAttribute("NGList", ngList);
        request.setAttribute("NGMapList", ngMapList);
        request.setAttribute("NoUpdateList", noUpdateList);
        // commitSize below is computed from the list after the button has adjusted it.
        request.setAttribute("customizeTopMessageList",topMessageList);

        //コミット数を更新
        request.setAttribute("commitSize", okList.size());
    }

    /**
     * Runs the pre-execution check off the request thread. It owns the access control it receives
     * and closes it at the end. It reports only through TaskProgressController entries in the
     * session and the session error flag.
     */
    private class BulkOprerationThread implements Runnable {

        Binder binder;
        Account account;
        BulkOperationForm actionForm;
        TargetDataRecordSet target;
        String json;
        DataRecordUpdateOperation ops;
        UpdateDynaItems recalcDyna;
        Session session;
        ActionMessages messages;
        FormItemAccessControl itemAccessControl;

        public BulkOprerationThread(Binder binder, Account account, BulkOperationForm actionForm,
                TargetDataRecordSet target, String json, DataRecordUpdateOperation ops,
                UpdateDynaItems recalcDyna, Session session, ActionMessages messages,
                FormItemAccessControl itemAccessControl) {
            this.binder = binder;
            this.account = account;
            this.actionForm = actionForm;
            this.target = target;
            this.json = json;
            this.ops = ops;
            this.recalcDyna = recalcDyna;
            this.session = session;
            this.messages = messages;
            this.itemAccessControl = itemAccessControl;
        }

        @Override
        public void run() {
            try {
                // The session and the account are copied into this thread's thread-local values
                // before any check runs, and they are cleared again in finally.
                SessionValidator.copyThreadLocalValues(session, account);

                int step = 0;
                int numSteps = 0;

                // numSteps counts one step for edit JSON plus one for each matching operation
                // type. For example, a workflow button with JSON gives 2 and a delete button gives
                // 1. Delete, reindex and recover are run only when the button is not a workflow
                // operation.
                if (StringUtils.isNotBlank(actionForm.getJson())) {
                    numSteps++;
                }

                if (WorkflowBulkOperationButton.isWorkflowBulkOperation(actionForm.getButtonId())) {
                    numSteps++;
                }
                if (BulkDeleteDocumentButton.isDeleteBulkOperation(actionForm.getButtonId())) {
                    numSteps++;
                }
                if (BulkReindexDocumentButton.isReindexBulkOperation(actionForm.getButtonId())) {
                    numSteps++;
                }
                if (BulkRecoverDocumentButton.isRecoverBulkOperation(actionForm.getButtonId())) {
                    numSteps++;
                }

                String transactionId = actionForm.getTransactionId();

                // Every controller created below receives this URL, which carries binder, view,
                // transaction, button, start time, sizes and carrier. Only carrier is URL-encoded;
                // the other values are appended as they are.
                StringBuilder url = new StringBuilder();
                url.append("BRDBulkOperation.do?func=bulkOperationChecking");
                url.append("&binderId=" + actionForm.getBinderId());
                url.append("&viewId=" + actionForm.getViewId());
                url.append("&transactionId=" + transactionId);
                url.append("&buttonId=" + actionForm.getButtonId());
                url.append("&confirmVmName=" + actionForm.getConfirmVmName());
                url.append("&transactionStartTime=" + actionForm.getTransactionStartTime());
                url.append("&recordListSize=" + actionForm.getRecordListSize());
                url.append("&selectedSize=" + actionForm.getSelectedSize());
                try {
                    // UTF8 is a charset every Java platform must support, so the wrapping
                    // RuntimeException is not expected to occur.
                    url.append("&carrier=" + URLEncoder.encode(actionForm.getCarrier(), "UTF8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("UTF8 unsupported?", e);
                }

                if (StringUtils.isNotBlank(actionForm.getJson())){
                    step++;
                    // The edit check controller is created with the shared URL and the session.
                    TaskProgressController controller = new TaskProgressController("bulkOperation.edit.check", "BRD_Operations", url.toString(), session);

                    AuditBean auditBean = new AuditBean();
                    try {
                        controller.setTransactionId(transactionId);
                        // step は処理の段階を表し、step == numSteps で処理の終了を判断する
                        controller.setAttribute("step",  step);
                        controller.setAttribute("numSteps", numSteps);

                        controller.setAttribute("messages", messages);
                        // Item ids are extracted with the getId getter. These attributes are cast
                        // to Serializable, so the form's list and map objects must be serializable
                        // at runtime, or a ClassCastException aborts this step.
                        controller.setAttribute("itemIds",(Serializable)BeanFilter.getter(
                            FormItem.class, "getId", int.class).map(actionForm.getItems()));
                        controller.setAttribute("listTypeItemIds",(Serializable)actionForm.getListTypeItemIds());
                        controller.setAttribute("json", actionForm.getJson());
                        controller.setAttribute("dataMap", (Serializable)actionForm.getDataMap());

                        //リダイレクト
                        controller.setAttribute("execUrl", actionForm.getExecUrl());

                        // Audit Log 共通情報
                        auditBean.setWhen(new Date(actionForm.getTransactionStartTime()));
                        // RemoteAddress was stored by the request thread just before this thread
                        // started.
                        auditBean.setWhere((String)session.getAttribute("RemoteAddress"));
                        auditBean.setWho(account);
                        auditBean.setModule("BRD");
                        auditBean.setOperation("bulkDocEdit");
                        auditBean.setObjective(String.valueOf(actionForm.getBinderId()));

                        // 詳細情報を表示するか
                        AuditConfig config =AuditUtil.getAuditConfig(auditBean);
                        // In verbose mode the raw selected string and the edit JSON are logged
                        // together as one target text; otherwise only the resolved record ids are
                        // logged.
                        boolean verbose = (config != null ? config.isBulkDocEditDetails() : false);
                        if (verbose) {
                            String target = "[" + actionForm.getSelected() + "]" + json;
                            auditBean.setTarget(target);
                        } else {
                            auditBean.setTargets(actionForm.getSelectedRecordId());
                        }
                        auditBean.setView(String.valueOf(actionForm.getViewId()));

                        // The edit check reports through the controller. Any exception marks the
                        // audit as NG and aborts the controller with it, which the poller then
                        // sees as status 3, and the audit record is written in either case.
                        BulkEditUtil.bulkEditCheck(binder, account, target, ops, recalcDyna, controller);
                        // 終了
                        auditBean.setResult(AuditBean.OperationResult.OK);
                    } catch (Exception e) {
                        auditBean.setResult(AuditBean.OperationResult.NG);
                        controller.abort(e);
                    } finally {
                        AuditUtil.logWithoutReq(auditBean);
                    }
                }

                if (WorkflowBulkOperationButton.isWorkflowBulkOperation(actionForm.getButtonId())) {
                    //ワークフロー一括イベント
                    step++;
                    // The activity definition is loaded by the id that WorkflowBulkOperationButton
                    // derives from the button id, using the workflow thread-local Hibernate
                    // session. This load sits outside the step's try, so a failure here reaches
                    // the outer handler.
                    WfActivityDefinition<?> act = (WfActivityDefinition<?>)
                        Workflow.getThreadLocalHibernateSession().get(
                                WfActivityDefinition.class,
                                WorkflowBulkOperationButton.getDefActivityId(actionForm.getButtonId()));

                    DataRecordBulkFireWorkflowEvent fire = new DataRecordBulkFireWorkflowEvent(
                        target, act, null, 0,
                            WorkflowBulkOperationButton.isMeOwner(actionForm.getButtonId()), account);

                    TaskProgressController con = new TaskProgressController("bulkOperation.fireWorkflowEvent.check", "BRD_Operations", url.toString(), session);
                    try {

                        // The workflow controller is given the same step bookkeeping and payload
                        // as the edit controller, except for the JSON and the list-type ids, and
                        // then the fire object runs its check through it.
                        con.setTransactionId(transactionId);
                        con.setAttribute("step",  step);
                        con.setAttribute("numSteps", numSteps);
                        con.setAttribute("messages", messages);
                        con.setAttribute("itemIds",(Serializable)BeanFilter.getter(
                            FormItem.class, "getId", int.class).map(actionForm.getItems()));
                        con.setAttribute("dataMap", (Serializable)actionForm.getDataMap());
                        con.setAttribute("execUrl", actionForm.getExecUrl());
                        fire.setController(con);
                        fire.check();
                    } catch (Exception e) {
                        // A failed workflow check aborts its own controller, so the poller
                        // receives status 3.
                        con.abort(e);
                    }
                } else if (BulkDeleteDocumentButton.isDeleteBulkOperation(actionForm.getButtonId())) {
                    //削除
                    step++;
                    // Delete, reindex and recover share one helper, which is selected by the
                    // operation name.
                    bulkOperationCheck(step, numSteps, transactionId, url, "bulkDocDeleteCheck");
                } else if (BulkReindexDocumentButton.isReindexBulkOperation(actionForm.getButtonId())) {
                    //インデックス再作成
                    step++;
                    bulkOperationCheck(step, numSteps, transactionId,url, "bulkDocReindexCheck");
                } else if (BulkRecoverDocumentButton.isRecoverBulkOperation(actionForm.getButtonId())) {
                    //復元
                    step++;
                    bulkOperationCheck(step, numSteps, transactionId, url, "bulkDocRecoverCheck");
                }

            } catch (Exception e) {
                // Errors outside the per-step handlers, for example while the workflow activity
                // loads, set the flag for this transaction, which ends the poller's wait with
                // bulkOperation.checking.exception.error.
                log.error("unexpected error while bulk edit checking", e);

                //エラー情報を保存
                session.setAttribute("bulk_checking_exception_" +  actionForm.getTransactionId(),true);

                return;
            } finally {
                // Whatever the outcome, the access control passed in is closed and the
                // thread-local values are cleared.
                if (itemAccessControl != null) {
                    itemAccessControl.close();
                }
                SessionValidator.clearThreadLocalValues();
            }
        }

        //一括削除、インデックス再作成、復元処理
        private void bulkOperationCheck(int step, int numSteps, String transactionId, StringBuilder url, String operation) {
            // The operation name selects the task name. bulkDocDeleteCheck and bulkDocReindexCheck
            // map to their own tasks, and any other name maps to the recover task; the same test
            // later selects which utility runs.
            TaskProgressController controller = null;
            if(StringUtils.equals(operation, "bulkDocDeleteCheck")){
                controller = new TaskProgressController(
                        "bulkOperation.delete.check", "BRD_Operations", url.toString(), session);
            } else if(StringUtils.equals(operation, "bulkDocReindexCheck")) {
                controller = new TaskProgressController(
                        "bulkOperation.reindex.check", "BRD_Operations", url.toString(), session);
            } else {
                controller = new TaskProgressController(
                        "bulkOperation.recover.check", "BRD_Operations", url.toString(), session);
            }

            AuditBean auditBean = new AuditBean();
            try {
                controller.setTransactionId(transactionId);
                controller.setAttribute("step",  step);
                controller.setAttribute("numSteps", numSteps);

                controller.setAttribute("messages", messages);

                // リダイレクト
                controller.setAttribute("execUrl", actionForm.getExecUrl());

                // Audit Log 共通情報
                auditBean.setWhen(new Date(actionForm.getTransactionStartTime()));
                auditBean.setWhere((String)session.getAttribute("RemoteAddress"));
                auditBean.setWho(account);
                auditBean.setModule("BRD");
                auditBean.setOperation(operation);
                auditBean.setObjective(String.valueOf(actionForm.getBinderId()));
                // The resolved record ids are always logged here; there is no verbose mode as on
                // the edit path.
                auditBean.setTargets(actionForm.getSelectedRecordId());
                auditBean.setView(String.valueOf(actionForm.getViewId()));
                if(StringUtils.equals(operation, "bulkDocDeleteCheck")) {
                    BulkDeleteUtil.bulkDeleteCheck(binder, account, target, controller);
                } else if(StringUtils.equals(operation, "bulkDocReindexCheck")) {
                    BulkReindexUtil.bulkReindexCheck(binder, account, target, controller);
                } else {
                    BulkRecoverUtil.bulkRecoverCheck(binder, account, target, controller);
                }

                // 終了させる (2:完了)
                if(controller.getStatus() == 2) {
                    // The utility reports through the controller. Status 2 after it returns is
                    // audited as OK; any other status is audited as NG with the controller's abort
                    // exception.
                    auditBean.setResult(AuditBean.OperationResult.OK);
                } else {
                    auditBean.setResult(AuditBean.OperationResult.NG);
                    auditBean.setException(controller.getAbortException());
                }

            } catch (Exception e) {
                auditBean.setResult(AuditBean.OperationResult.NG);
                auditBean.setException(e);
                // An exception aborts the controller and is audited as NG, and the finally block
                // still writes the audit record despite the return.
                controller.abort(e);
                return;
            } finally {
                AuditUtil.logWithoutReq(auditBean);
            }
        }
    }

    /**
     * チェック処理の進捗状況をXMLで返します。
     */
    public ActionForward checkStatus(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The task is looked up by the taskId parameter alone. When it is absent, the defaults
        // report step 1 of 1, status 2 and -1 for the counts.
        TaskProgressController con = TaskProgressController.getTask (
                SessionValidator.verifySession(request), request.getParameter ("taskId"));

        // レスポンスに使う項目を用意（nullのとき）
        int step = 1;
        int numSteps = 1;
        long remaining = -1;
        long count = -1;
        long numRecords = -1;
        int controllerStatus = 2;

        if (con != null) {
            step = Integer.valueOf(con.getAttribute ("step").toString());
            numSteps = Integer.valueOf(con.getAttribute ("numSteps").toString());
            // Remaining milliseconds are turned into whole seconds by integer division, so 2500 ms
            // becomes 2.
            remaining = con.getEstimatedRemainingMillis() / 1000;
            count = con.getCompletedSteps();
            numRecords = con.getNumberOfSteps();
            controllerStatus = con.getStatus();
        }

        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder ();

        Document dom = domBuilder.newDocument ();
        // The response is a single status element inside response, carrying controller-status,
        // count, num-records, remaining, step and num-steps as attributes.
        Element root = dom.createElement ("response");
        dom.appendChild (root);
        Element status = dom.createElement ("status");
        status.setAttribute ("controller-status", String.valueOf (controllerStatus));
        status.setAttribute ("count", String.valueOf (count));
        status.setAttribute ("num-records", String.valueOf (numRecords));
        status.setAttribute ("remaining", String.valueOf (remaining));
        status.setAttribute ("step", String.valueOf (step));
        status.setAttribute ("num-steps", String.valueOf (numSteps));
        root.appendChild (status);

        BufferedOutputStream xmlstream = new BufferedOutputStream (
                response.getOutputStream ());
        // The content type and the no-store header are set before any byte is written, so they
        // still apply. no-store keeps each poll from being answered from a cache.
        response.setContentType ("text/xml");
        response.setHeader ("Cache-Control", "no-store");

        XmlTools.marshalize(xmlstream, dom);
        // Closing the buffered stream flushes the XML, and null is returned because the response
        // is already written.
        xmlstream.close();

        return null;
    }

    /**
     * infoページにforwardします。
     *
     * @param mapping マッピング
     * @param _actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return infoページにフォワードします
     * @throws Exception 何らかの例外が発生した場合
     */
    @Override
    public ActionForward showInfo(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        BulkOperationForm actionForm = (BulkOperationForm) _actionForm;
        // The parent's showInfo runs first and its forward is ignored; this method always forwards
        // to info.
        super.showInfo(mapping, actionForm, request, response);

        Account account = SessionValidator.getRequestAccount();

        Binder binder = getBinder(actionForm.getBinderId(), request);

        BulkOperationUtil.checkBulkOperationAuthority(binder,actionForm.getViewId());

        //ボタンIDからボタンの名称を取得する
        APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(actionForm.getBinderId(),actionForm.getButtonId(), account);

        // The label and the type of the button resolved from the form's button id are exposed for
        // the info page.
        String buttonLabel = button.getLabel();
        String buttonType = button.getType();

        request.setAttribute("buttonType", buttonType);
        request.setAttribute("buttonLabel", buttonLabel);

        return mapping.findForward("info");
    }

    /**
     * エクストラチェックボックスのリクエストの設定
     *
     * @param request
     *            リクエスト
     */
    private void setExtraCheckedInfo(HttpServletRequest request , BulkOperationForm actionForm) {
        // extra checked
        Collection<DataRecord> pageData = actionForm.getPage().getSubCollection();

        // set selected
        long[] ids = actionForm.getSelectedRecordId();
        // Selected ids that are not on the current page are found by removing the page's ids from
        // a copy of the selection. For example, a selection {1,2,5} with page {1,2} leaves {5}, so
        // the message is shown.
        List<Long> idList = new ArrayList<Long>();
        if (ids != null) {
            for (long i : ids) {
                idList.add(new Long(i));
            }
        }

        if (pageData != null && !pageData.isEmpty()) {
            for (DataRecord r : pageData) {
                // Passing a Long object makes remove(Object) remove the id by value rather than by
                // index, and only its first occurrence.
                idList.remove(new Long(r.getRecordId()));
            }
        }

        if (!idList.isEmpty()) {
            // The message is added to any messages already stored under Struts' MESSAGE_KEY, so
            // earlier messages are kept, and a new set is created when none exist.
            ActionMessages messages = (ActionMessages) request.getAttribute(Globals.MESSAGE_KEY);
            if (messages == null) {
                messages = new ActionMessages();
            }

            messages.add("extraChecked", new ActionMessage("bulkOperation.message.extraChecked"));
            saveMessages(request, messages);
        }
    }
}
