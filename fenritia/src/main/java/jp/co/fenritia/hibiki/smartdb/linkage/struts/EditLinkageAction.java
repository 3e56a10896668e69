/*
 * Lets a user list, create, view, update, copy and delete data-linkage definitions for a binder's
 * smart-cabinet form. Each definition points at a target binder and a view, and holds linkage
 * records for the target binder's form items. Each public dispatch method hands off to a private
 * overload that carries an ActionMessages collection, so the save and delete handlers can return
 * to the insert, detail or list screen with their messages. On POST, the insert, detail, doInsert
 * and doUpdate handlers rebuild a LinkageDefinition from the request. The target binder's
 * selectable records are matched by posted item id, given the posted record ids, and each record
 * then parses its own fields. The handlers also run the binder-definition lock check, but only
 * doInsert, doUpdate and doDelete act on its result.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.struts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinition;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Declares only string constants, which are the request-attribute, parameter and header names
 * shared with the views. All per-request data travels through the EditLinkageForm, request
 * attributes and response headers.
 */
public class EditLinkageAction extends _BRDDispatchAction {

    /**
     * 現在編集中のデータリンク
     */
    public static final String REQ_EDITING_LINKAGE = "dataLinkage";

    /**
     * リクエスト属性名（target item IDs）
     */
    public static final String TARGET_ITEM_IDS = "targetItemIds";

    /**
     * HTML変数名（target item ID）
     */
    public static final String TARGET_ITEM_ID = "targetItemId";

    /**
     * HTML変数名（record ID）
     */
    public static final String RECORD_ID = "recordId";

    /**
     * 登録形式
     */
    public static final String LINK_TYPE = "linkType";

    /**
     * 最大のrecordID(Ajax)
     */
    public static final String MAX_RECORD_ID = "maxRecordId";

    /**
     * レコード
     */
    public static final String RECORD = "record";

    /**
     * 編集フラグ
     */
    public static final String IS_EDITED = "isEdited";

    /**
     * Public list entry that starts with an empty message collection. doDelete also lands here
     * after a delete, or after a GET, to show the refreshed list.
     */
    public ActionForward list(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return list(mapping, baseForm, request, response, new ActionMessages());
    }

    /**
     * When the binder has no form, this returns before the lock check with noForm and a localized
     * error text set, so no linkage list is loaded. Otherwise every linkage of the cabinet is
     * exposed under allLinkages. The boolean returned by the lock check is not used here.
     */
    private ActionForward list(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws Exception {
        EditLinkageForm actionForm = (EditLinkageForm) baseForm;
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();

        // Set before the form check so that the no-form page can still show which binder it is
        // about.
        request.setAttribute("binder", binder);
        request.setAttribute("masterEnabled", Master.isEnabled());

        //binderにフォームがない場合
        if (form == null) {
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
            request.setAttribute("noForm", true);
            return mapping.findForward("list");
        }

        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        // The view renders the whole list held in allLinkages; this handler does no filtering.
        List<? extends LinkageDefinition> allLinkages = LinkageDefinitionDAO.getAllLinkages(cabinet);
        request.setAttribute("allLinkages", allLinkages);

        saveMessages(request, messages);
        return mapping.findForward("list");

    }

    /**
     * Public entry for the new-definition screen. doInsert re-enters the private overload with its
     * validation messages whenever it does not save.
     */
    public ActionForward insert(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return insert(mapping, baseForm, request, response, new ActionMessages());
    }

    /**
     * On GET this starts a blank definition with a fresh transaction id and no selected target
     * items. On POST it rebuilds the definition from the posted form, so the insert screen can be
     * redrawn with the user's input, for example after a failed save from doInsert.
     */
    private ActionForward insert(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        EditLinkageForm actionForm = (EditLinkageForm) baseForm;
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        request.setAttribute("binder", binder);

        //binderロックチェック
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        //ここから下は、GET時も処理を実行する
        Binder targetBinder = actionForm.getTargetBinder();
        // Stays empty when no target binder is chosen, so every posted target item is then ignored
        // by the matching loop below.
        List<LinkageRecord> targetBindeRecords = new ArrayList<LinkageRecord>();
        if (targetBinder != null) {
            targetBindeRecords = this.getSelectableRecords(targetBinder, account);
        }

        LinkageDefinition linkage = null;

        //GET
        if ("GET".equals(request.getMethod())) {

            // The transaction id is kept on the form. doInsert and doUpdate clear the temporary
            // files filed under it once a save succeeds.
            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());

            linkage = new LinkageDefinition(cabinet);
            request.setAttribute(REQ_EDITING_LINKAGE, linkage);
            // An empty list lets the view render with no target item preselected.
            request.setAttribute(TARGET_ITEM_IDS, new ArrayList<String>());

        } else if ("POST".equals(request.getMethod())) {
            linkage = new LinkageDefinition(cabinet);

            List<String> targetItemIds = new ArrayList<String>();
            List<String> recordIds = new ArrayList<String>();

            HttpFormParameters params = HttpFormParameters.create(request);

            // targetItemId and recordId are repeated parameters read as parallel arrays: position
            // i of one belongs to position i of the other. The client must therefore post them in
            // equal number and in the same order.
            if (params.getParameterValues(TARGET_ITEM_ID) != null) {
                targetItemIds = Arrays.asList(params.getParameterValues(TARGET_ITEM_ID));
            }
            if (params.getParameterValues(RECORD_ID) != null) {
                recordIds = Arrays.asList(params.getParameterValues(RECORD_ID));
            }
            request.setAttribute(TARGET_ITEM_IDS, targetItemIds);

            // Example: targetItemId=[12, 15] with recordId=[1, 2] attaches the selectable record
            // for form item 12 with id 1 and the one for item 15 with id 2. An item id with no
            // selectable record is skipped without a message. A non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            for (int i = 0; i < targetItemIds.size(); i++) {
                String itemId = targetItemIds.get(i);
                String recordId = recordIds.get(i);
                LinkageRecord record = findLinkageRecordByItemId(targetBindeRecords, Integer.valueOf(itemId));
                if (record != null) {
                    record.setId(Integer.valueOf(recordId));
                    linkage.setLinkageRecordList(record);
                }
            }

            linkage.setId(actionForm.getLinkageId());

            // The name is trimmed with StringUtil.wtrim before being set. A SmartCabinetException
            // from setName becomes a message only when ctx is commit and the error code is 98, and
            // only if no name message exists yet. A redraw without commit therefore shows no name
            // error.
            try {
                String name = actionForm.getName();
                if (name != null) {
                    linkage.setName(StringUtil.wtrim(name));
                } else {
                    linkage.setName(null);
                }
            } catch (SmartCabinetException e) {

                // ctx is trimmed without a null check, so POSTs to this handler must carry a ctx
                // parameter.
                if ("commit".equals(actionForm.getCtx().trim())) {
                    if (e.getErrorCode() == 98) {

                        if (!messages.get("name").hasNext()) {
                            //0文字の場合
                            messages.add("name", new ActionMessage("EditLinkage.message.mustInputName"));
                        }
                    }
                }
            }
            linkage.setKey(actionForm.getKey());
            linkage.setDescription(actionForm.getDescription());
            // The target binder key is looked up through the binder DAO from the posted id. The
            // save handlers instead read it from the target Binder object.
            linkage.setTargetBinderKey(BRD.getBinderDAO().findBinderKey(actionForm.getTargetBinderId()));
            linkage.setTargetBinderId(actionForm.getTargetBinderId());
            linkage.setTargetViewId(actionForm.getTargetViewId());
            linkage.setLinkType(actionForm.getLinkType());
            // Carries the client's highest record id forward, so ids handed out by
            // addLinkageRecord keep counting up across redraws.
            linkage.setMaxLinkageRecordId(actionForm.getMaxLinkageRecordId());

            //parameters
            this.setLinkageRecordParameters(linkage, request, messages);
        }

        // The view reads the linkage, its link type and TARGET_ITEM_IDS. After a GET these are the
        // blank definition and the empty list set above.
        request.setAttribute(REQ_EDITING_LINKAGE, linkage);
        request.setAttribute(LINK_TYPE, linkage.getLinkType());

        saveMessages(request, messages);

        return mapping.findForward("insert");

    }

    /**
     * Ajax entry that returns one new linkage-record fragment for the item the client picked.
     */
    public ActionForward addLinkageRecord(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return addLinkageRecord(mapping, baseForm, request, response, new ActionMessages());
    }

    /**
     * The new record is looked up by nextKey among the target binder's selectable records and
     * numbered one past the form's maxLinkageRecordId. Example: with maxLinkageRecordId 3 the
     * record gets id 4 and the maxRecordId header is "4". With no nextKey, or no matching record,
     * the header stays "0" and the record attribute is null.
     */
    private ActionForward addLinkageRecord(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws Exception {
        Account account = SessionValidator.getRequestAccount();

        EditLinkageForm actionForm = (EditLinkageForm) baseForm;
        Binder binder = actionForm.getBinder();

        //binderロックチェック
        BinderService.singleton.checkBinderDefLock(request, binder, account);

        Binder targetBinder = actionForm.getTargetBinder();
        List<LinkageRecord> targetBindeRecords = new ArrayList<LinkageRecord>();
        if (targetBinder != null) {
            targetBindeRecords = this.getSelectableRecords(targetBinder, account);
        }

        LinkageRecord newRecord = null;

        String nextKey = actionForm.getNextKey();
        int maxLinkageRecordId = 0;

        if (nextKey != null) {
            // The match is by record key, not by form item id as in the POST loops of the other
            // handlers.
            newRecord = findDataLinkageRecord(targetBindeRecords, nextKey);
            if (newRecord != null) {
                maxLinkageRecordId = actionForm.getMaxLinkageRecordId();
                maxLinkageRecordId++;
                newRecord.setId(maxLinkageRecordId);
            }
            // The edited flag is raised whenever a key was sent, even when no record matched, and
            // is echoed to the client in the isEdited header.
            actionForm.setEdited(true);
        }

        request.setAttribute(RECORD, newRecord);
        request.setAttribute(LINK_TYPE, actionForm.getLinkType());

        // レコードにIDを付けてクライアントに渡す
        response.setHeader(MAX_RECORD_ID, String.valueOf(maxLinkageRecordId));
        response.setHeader(IS_EDITED, String.valueOf(actionForm.isEdited()));

        saveMessages(request, messages);

        return mapping.findForward("addLinkageRecord");
    }

    /**
     * Public entry for the existing-definition screen. doUpdate and delete fall back to the
     * private overload with their own messages.
     */
    public ActionForward detail(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return detail(mapping, baseForm, request, response, new ActionMessages());
    }

    /**
     * On GET this loads the stored definition by linkageId and lists its item ids. On POST it
     * rebuilds the definition from the form the same way insert does, so a redraw keeps unsaved
     * edits. It also hands the settings-panel data to the request.
     */
    private ActionForward detail(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws Exception {
        Account account = SessionValidator.getRequestAccount();

        EditLinkageForm actionForm = (EditLinkageForm) baseForm;
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        request.setAttribute("binder", binder);

        //binderロックチェック
        BinderService.singleton.checkBinderDefLock(request, binder, account);

        String ctx = actionForm.getCtx();
        LinkageDefinition linkage = null;
        List<String> targetItemIds = new ArrayList<String>();

        // Unlike insert, the method name is compared ignoring case.
        if ("GET".equalsIgnoreCase(request.getMethod())) {

            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());

            linkage = LinkageDefinitionDAO.loadDataLinkage(cabinet, actionForm.getLinkageId());

            // A ctx of "receipt" marks the screen shown after a save and adds the update receipt.
            // No ctx means a plain view, which is recorded as a successful audit entry. Any other
            // ctx value adds neither.
            if (ctx != null) {
                if ("receipt".equals(ctx)) {
                    //登録後処理
                    messages.add("receipt", new ActionMessage("EditLinkage.message.receiptForUpdate"));
                }
            } else {
                //詳細画面
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
            }

            // Item ids are collected as strings so they match the TARGET_ITEM_ID values the view
            // posts back.
            for (LinkageRecord linkageRecord : linkage.getLinkageRecordList()) {
                targetItemIds.add(String.valueOf(linkageRecord.getTargetBinderFormItem().getId()));
            }
            request.setAttribute(TARGET_ITEM_IDS, targetItemIds);

        } else if ("POST".equalsIgnoreCase(request.getMethod())) {

            // Any POST other than a commit counts as an unsaved edit and raises the edited flag.
            // ctx must be present here because it is trimmed directly.
            if (!"commit".equals(actionForm.getCtx().trim())) {
                actionForm.setEdited(true);
            }
            linkage = new LinkageDefinition(cabinet);

            List<String> recordIds = new ArrayList<String>();

            HttpFormParameters params = HttpFormParameters.create(request);

            if (params.getParameterValues(TARGET_ITEM_ID) != null) {
                targetItemIds = Arrays.asList(params.getParameterValues(TARGET_ITEM_ID));
            }
            if (params.getParameterValues(RECORD_ID) != null) {
                recordIds = Arrays.asList(params.getParameterValues(RECORD_ID));
            }
            request.setAttribute(TARGET_ITEM_IDS, targetItemIds);

            // The target binder's selectable records are built only on POST, since a GET takes its
            // records from the stored definition.
            Binder targetBinder = actionForm.getTargetBinder();
            List<LinkageRecord> targetBindeRecords = new ArrayList<LinkageRecord>();
            if (targetBinder != null) {
                targetBindeRecords = this.getSelectableRecords(targetBinder, account);
            }
            // Uses the same positional pairing of targetItemId and recordId as insert. Unknown
            // item ids are skipped.
            for (int i = 0; i < targetItemIds.size(); i++) {
                String itemId = targetItemIds.get(i);
                String recordId = recordIds.get(i);

                LinkageRecord record = findLinkageRecordByItemId(targetBindeRecords, Integer.valueOf(itemId));
                if (record != null) {
                    record.setId(Integer.valueOf(recordId));
                    linkage.setLinkageRecordList(record);
                }
            }

            linkage.setId(actionForm.getLinkageId());

            try {
                String name = actionForm.getName();
                if (name != null) {
                    linkage.setName(StringUtil.wtrim(name));
                } else {
                    linkage.setName(null);
                }
            } catch (SmartCabinetException e) {

                if ("commit".equals(actionForm.getCtx().trim())) {
                    if (e.getErrorCode() == 98) {
                        if (!messages.get("name").hasNext()) {
                            //0文字の場合
                            messages.add("name", new ActionMessage("EditLinkage.message.mustInputName"));
                        }
                    }
                }
            }
            linkage.setKey(actionForm.getKey());
            linkage.setDescription(actionForm.getDescription());
            linkage.setTargetBinderKey(BRD.getBinderDAO().findBinderKey(actionForm.getTargetBinderId()));
            linkage.setTargetBinderId(actionForm.getTargetBinderId());
            linkage.setTargetViewId(actionForm.getTargetViewId());
            linkage.setLinkType(actionForm.getLinkType());
            linkage.setMaxLinkageRecordId(actionForm.getMaxLinkageRecordId());

            //parameters
            this.setLinkageRecordParameters(linkage, request, messages);

        }
        request.setAttribute(REQ_EDITING_LINKAGE, linkage);
        request.setAttribute(LINK_TYPE, linkage.getLinkType());

        // The binderId and linkageId parameters and the definition name are passed to
        // SettingPanelsContainer for the settings panel of this screen.
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("binderId", String.valueOf(actionForm.getBinderId()));
        parameterMap.put("linkageId", String.valueOf(actionForm.getLinkageId()));
        SettingPanelsContainer.setToRequest(request, linkage.getName(), parameterMap);

        saveMessages(request, messages);

        return mapping.findForward("detail");

    }

    /**
     * Lets every record parse its own fields from the request. checkFlg is true only when ctx,
     * trimmed, is exactly "commit". Returns false if any record reports failure or throws. The
     * loop does not stop at a failure, so every record still gets to add its messages. An
     * exception is stored as a HibikiActionMessage under that record's own message key.
     */
    private boolean setLinkageRecordParameters(LinkageDefinition linkage, HttpServletRequest request, ActionMessages messages) {
        boolean result = true;

        HttpFormParameters param = HttpFormParameters.create(request);

        boolean checkFlg;
        String ctx = param.getParameter("ctx");
        if (ctx != null) {
            if ("commit".equals(ctx.trim())) {
                checkFlg = true;
            } else {
                checkFlg = false;
            }
        } else {
            checkFlg = false;
        }

        // Null entries in the record list are skipped rather than failing the whole parse.
        for (LinkageRecord record : linkage.getLinkageRecordList()) {
            if (record == null) {
                continue;
            }
            try {
                if (record.parseHttpParameters(param, messages, checkFlg) == false) {
                    if (log.isTraceEnabled()) {
                        log.trace("failed to set up linkage " + record.getId());
                    }
                    result = false;
                }
            } catch (Exception e) {
                HibikiActionMessage hm = new HibikiActionMessage(e);
                messages.add(record.getMessageKey(), hm);
                result = false;
            }
        }
        return result;
    }

    /**
     * Linear search that returns the first selectable record whose key equals key, or null. key
     * must not be null, and null candidates are skipped.
     */
    private LinkageRecord findDataLinkageRecord(List<LinkageRecord> selectableRecords, String key) {
        for (LinkageRecord candidate : selectableRecords) {
            if (candidate == null) {
                continue;
            }
            if (key.equals(candidate.getKey())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Same first-match search, but by target form item id. The candidates come from
     * getSelectableRecords, which binds a form item to each record it returns.
     */
    private LinkageRecord findLinkageRecordByItemId(List<LinkageRecord> selectableRecords, int itemId) {
        for (LinkageRecord candidate : selectableRecords) {
            if (candidate == null) {
                continue;
            }
            if (itemId == candidate.getTargetBinderFormItem().getId()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * BinderからDataLinkageに設定可能な項目を拾って、LinkageRecordオブジェクトのリストに変換する
     *
     * @param binder 参照元フォーム
     * @return 設定可能項目
     * @throws Exception
     */
    private List<LinkageRecord> getSelectableRecords(Binder binder, Account viewer) throws Exception {
        // Returns an empty list when the binder has no form, or when LinkageUtils offers no items.
        // Items whose createDataLinkageRecordInstance returns null are left out. The
        // document-title item is kept only when the form has a title item configured. The viewer
        // account is passed on to isSetedTitle.
        SmartCabinet cab = binder.getSmartCabinet();
        SmartForm smartForm = cab.getForm();

        List<LinkageRecord> selectorbleRecords = new ArrayList<LinkageRecord>();
        if (smartForm != null) {

            List<FormItem> availableItems = LinkageUtils.getItemsForLinkage(binder);

            if (availableItems != null && availableItems.size() > 0) {
                for (FormItem formItem : availableItems) {
                    AbstractFormItem item = (AbstractFormItem) formItem;
                    // The candidate is created with null and only then bound to its form item
                    // below, so a candidate that gets dropped is never bound.
                    LinkageRecord candidate = item.createDataLinkageRecordInstance(null);
                    if (candidate == null) {
                        continue;
                    }
                    // タイトル項目はタイトル設定がある場合のみ対象
                    if (formItem.getId() == Binder.DOCUMENT_TITLE_ITEM_ID) {
                        // The title item is offered only when the form defines which item supplies
                        // record titles.
                        if (isSetedTitle(smartForm, viewer)) {
                            candidate.setTargetBinderFormItem(formItem);
                            selectorbleRecords.add(candidate);
                        }
                    } else {
                        candidate.setTargetBinderFormItem(formItem);
                        selectorbleRecords.add(candidate);
                    }
                }
            }
        }
        return selectorbleRecords;
    }

    /**
     * BRD タイトル項目でレコードタイトル設定を行っているかどうかの判定
     *
     * @param form フォーム
     * @return boolean タイトル有＝true
     * @throws Exception
     */
    private boolean isSetedTitle(SmartForm form, Account viewer) throws Exception {
        String strTitleItemId = null;
        boolean bRet = false;

        // The title counts as set when the form's meta block has a titleItem property that is
        // present and not "0". A missing meta block or a missing property gives false.
        MetaBlock metaBlock = BinderService.singleton.getMetaBlock(form);
        if (metaBlock != null) {
            strTitleItemId = metaBlock.getProperty("titleItem");
            if (strTitleItemId != null && !"0".equals(strTitleItemId)) {
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Public save entry for a new definition. When nothing is saved, the private overload returns
     * to the insert screen with its messages.
     */
    public ActionForward doInsert(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return doInsert(mapping, baseForm, request, response, new ActionMessages());
    }

    /**
     * Checks are collected into err instead of stopping early, so the user sees all messages at
     * once. The lock check, the name, key uniqueness via checkKey, a view for list-type links and
     * the target binder's key all feed err. On success it saves, clears the transaction's
     * temporary files, stores the new id on the form, writes the audit values and forwards to
     * doInsert. Otherwise, including on GET, it redisplays through insert.
     */
    private ActionForward doInsert(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        boolean err = false;

        EditLinkageForm actionForm = (EditLinkageForm) baseForm;
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();

        if (binder != null) {
            request.setAttribute("binder", binder);
        }

        //binderロックチェック
        err = !BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        //書き込み時のみ処理を行う
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            // A fresh definition is built from the posted form, so the id used for the save comes
            // from saveDataLinkage, which is then copied to the form.
            LinkageDefinition linkage = new LinkageDefinition(cabinet);

            Binder targetBinder = actionForm.getTargetBinder();
            List<LinkageRecord> targetBindeRecords = new ArrayList<LinkageRecord>();
            if (targetBinder != null) {
                targetBindeRecords = this.getSelectableRecords(targetBinder, account);
            }

            List<String> targetItemIds = new ArrayList<String>();
            List<String> recordIds = new ArrayList<String>();

            HttpFormParameters param = HttpFormParameters.create(request);

            if (param.getParameterValues(TARGET_ITEM_ID) != null) {
                targetItemIds = Arrays.asList(param.getParameterValues(TARGET_ITEM_ID));
            }
            if (param.getParameterValues(RECORD_ID) != null) {
                recordIds = Arrays.asList(param.getParameterValues(RECORD_ID));
            }

            for (int i = 0; i < targetItemIds.size(); i++) {
                String itemId = targetItemIds.get(i);
                String recordId = recordIds.get(i);

                LinkageRecord record = findLinkageRecordByItemId(targetBindeRecords, Integer.valueOf(itemId));
                if (record != null) {
                    record.setId(Integer.valueOf(recordId));
                    linkage.setLinkageRecordList(record);
                }

            }

            // The name is set as posted, without the wtrim used when insert redraws the form.
            try {
                linkage.setName(actionForm.getName());
            } catch (SmartCabinetException e) {

                if ("commit".equals(actionForm.getCtx().trim())) {
                    if (e.getErrorCode() == 98) {
                        if (!messages.get("name").hasNext()) {
                            messages.add("name", new ActionMessage("EditLinkage.message.mustInputName"));
                        }
                        err = true;
                    }
                }
            }

            try {
                // checkKey either returns the key to store or throws IllegalArgumentException,
                // whose message is shown under key and blocks the save.
                linkage.setKey(LinkageDefinitionDAO.checkKey(actionForm.getLinkageId(), actionForm.getKey(), cabinet));
            } catch (IllegalArgumentException e) {
                messages.add("key", new HibikiActionMessage(e));
                err = true;
            }
            linkage.setDescription(actionForm.getDescription());
            // A link type of "list" needs a view: a targetViewId of 0 blocks the save and sets
            // linkageNoViewFlag for the page.
            if ("list".equals(actionForm.getLinkType()) && actionForm.getTargetViewId() == 0) {
                err = true;
                messages.add("targetViewId", new ActionMessage("EditLinkage.message.noView"));
                request.setAttribute("linkageNoViewFlag", true);
            } else {
                linkage.setTargetViewId(actionForm.getTargetViewId());
            }
            // The target binder key is taken from the Binder object. A target binder without a key
            // blocks the save with the binderKey message.
            if (targetBinder != null) {
                String targetBinderKey = targetBinder.getKey();
                if (targetBinderKey == null) {
                    messages.add("binderKey", new ActionMessage("EditLinkage.message.binderKey"));
                    err = true;
                } else {
                    linkage.setTargetBinderKey(targetBinder.getKey());
                }
            }
            linkage.setTargetBinderId(actionForm.getTargetBinderId());
            linkage.setTargetViewId(actionForm.getTargetViewId());
            linkage.setLinkType(actionForm.getLinkType());
            linkage.setMaxLinkageRecordId(actionForm.getMaxLinkageRecordId());

            //入力チェック
            if (this.setLinkageRecordParameters(linkage, request, new ActionMessages()) == false) {
                // Record parsing writes its messages into a separate ActionMessages that is not
                // kept, so here only the pass or fail result counts. The later insert redraw
                // parses the records again into the shared messages.
                err = true;
            }
            if (!err) {
                try {
                    // A SmartCabinetException whose cause is an IllegalArgumentException is shown
                    // as a key message; any other is logged. In both cases control falls through
                    // to the insert redraw.
                    LinkageDefinitionDAO.saveDataLinkage(linkage, account);
                    // Temporary files are cleared only when the form carries a non-empty
                    // transaction id.
                    if (!StringUtils.isEmpty(actionForm.getTransactionId())) {
                        SetToSessionHandler.clearTemporaryFiles(actionForm.getTransactionId());
                    }
                    actionForm.setLinkageId(linkage.getId());
                    // The new definition's id is recorded as the audit target, together with the
                    // OK result.
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(linkage.getId()), "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

                    // Clearing the edited flag marks the form as having no pending changes once
                    // the definition is stored.
                    actionForm.setEdited(false);

                    return mapping.findForward("doInsert");
                } catch (SmartCabinetException e) {
                    if (e.getCause() instanceof IllegalArgumentException) {
                        messages.add("key", new HibikiActionMessage(e));
                    } else {
                        log.error("Failed to save linkage object.", e);
                    }
                }
            }
        }
        return insert(mapping, actionForm, request, response, messages);
    }

    /**
     * Public save entry for an existing definition. Failures, and any non-POST request, fall back
     * to detail.
     */
    public ActionForward doUpdate(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return doUpdate(mapping, baseForm, request, response, new ActionMessages());
    }

    /**
     * Works like doInsert, but only POST is processed and the definition keeps the id from the
     * form. The lock check runs after the records are assembled. On success it adds the update
     * receipt and forwards to doUpdate. Otherwise it sets the settings-panel data, and detail
     * redraws the form from the posted values with the collected messages.
     */
    private ActionForward doUpdate(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws Exception {
        Account account = SessionValidator.getRequestAccount();

        EditLinkageForm actionForm = (EditLinkageForm) baseForm;

        //書き込み時のみ処理を行う
        if ("POST".equalsIgnoreCase(request.getMethod())) {

            // The binder attribute is set only for a non-null binder.
            Binder binder = actionForm.getBinder();
            if (binder != null) {
                request.setAttribute("binder", binder);
            }
            SmartCabinet cabinet = binder.getSmartCabinet();
            LinkageDefinition linkage = new LinkageDefinition(cabinet);

            Binder targetBinder = actionForm.getTargetBinder();
            List<LinkageRecord> targetBindeRecords = new ArrayList<LinkageRecord>();
            if (targetBinder != null) {
                targetBindeRecords = this.getSelectableRecords(targetBinder, account);
            }

            List<String> targetItemIds = new ArrayList<String>();
            List<String> recordIds = new ArrayList<String>();

            HttpFormParameters param = HttpFormParameters.create(request);

            if (param.getParameterValues(TARGET_ITEM_ID) != null) {
                targetItemIds = Arrays.asList(param.getParameterValues(TARGET_ITEM_ID));
            }
            if (param.getParameterValues(RECORD_ID) != null) {
                recordIds = Arrays.asList(param.getParameterValues(RECORD_ID));
            }

            for (int i = 0; i < targetItemIds.size(); i++) {
                String itemId = targetItemIds.get(i);
                String recordId = recordIds.get(i);

                LinkageRecord record = findLinkageRecordByItemId(targetBindeRecords, Integer.valueOf(itemId));
                if (record != null) {
                    record.setId(Integer.valueOf(recordId));
                    linkage.setLinkageRecordList(record);
                }

            }

            // Setting the form's linkage id ties the save to the definition being edited.
            linkage.setId(actionForm.getLinkageId());
            boolean err = false;

            //binderロックチェック
            err = !BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());
            try {
                linkage.setName(actionForm.getName());
            } catch (SmartCabinetException e) {

                if ("commit".equals(actionForm.getCtx().trim())) {
                    if (e.getErrorCode() == 98) {
                        if (!messages.get("name").hasNext()) {
                            //0文字の場合
                            messages.add("name", new ActionMessage("EditLinkage.message.mustInputName"));
                        }
                        err = true;
                    }
                }
            }
            try {
                // checkKey receives the current linkage id along with the key and the cabinet.
                linkage.setKey(LinkageDefinitionDAO.checkKey(actionForm.getLinkageId(), actionForm.getKey(), cabinet));
            } catch (IllegalArgumentException e) {
                messages.add("key", new HibikiActionMessage(e));
                err = true;
            }
            linkage.setDescription(actionForm.getDescription());

            // The same rule as on insert: a list-type link with no view blocks the save and flags
            // the page.
            if ("list".equals(actionForm.getLinkType()) && actionForm.getTargetViewId() == 0) {
                err = true;
                messages.add("targetViewId", new ActionMessage("EditLinkage.message.noView"));
                request.setAttribute("linkageNoViewFlag", true);
            } else {
                linkage.setTargetViewId(actionForm.getTargetViewId());
            }
            if (targetBinder != null) {
                String targetBinderKey = targetBinder.getKey();
                if (targetBinderKey == null) {
                    messages.add("binderKey", new ActionMessage("EditLinkage.message.binderKey"));
                    err = true;
                } else {
                    linkage.setTargetBinderKey(targetBinder.getKey());
                }
            }
            linkage.setTargetBinderId(actionForm.getTargetBinderId());
            linkage.setLinkType(actionForm.getLinkType());
            linkage.setMaxLinkageRecordId(actionForm.getMaxLinkageRecordId());

            //入力チェック
            if (this.setLinkageRecordParameters(linkage, request, new ActionMessages()) == false) {
                err = true;
            }

            if (!err) {
                try {
                    LinkageDefinitionDAO.saveDataLinkage(linkage, account);

                    if (!StringUtils.isEmpty(actionForm.getTransactionId())) {
                        SetToSessionHandler.clearTemporaryFiles(actionForm.getTransactionId());
                    }

                    actionForm.setLinkageId(linkage.getId());
                    // Only the OK result is written to the audit values here. doInsert also writes
                    // the target id.
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                    actionForm.setEdited(false);
                    messages.add("receipt", new ActionMessage("EditLinkage.message.receiptForUpdate"));
                    return mapping.findForward("doUpdate");

                } catch (SmartCabinetException e) {
                    if (e.getCause() instanceof IllegalArgumentException) {
                        messages.add("key", new HibikiActionMessage(e));
                    } else {
                        log.error("Failed to save linkage object.", e);
                    }
                }
            }
            // Reached only when nothing was saved. detail sets the same panel data again on its
            // POST path.
            Map<String, String> parameterMap = new HashMap<String, String>();
            parameterMap.put("binderId", String.valueOf(actionForm.getBinderId()));
            parameterMap.put("linkageId", String.valueOf(actionForm.getLinkageId()));
            SettingPanelsContainer.setToRequest(request, linkage.getName(), parameterMap);
        }
        //backdispatch
        return detail(mapping, actionForm, request, response, messages);
    }

    /**
     * Public entry for the delete confirmation screen.
     */
    public ActionForward delete(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return delete(mapping, baseForm, request, response, new ActionMessages());
    }

    /**
     * Loads the definition so the confirmation page can show it. With the empty messages from the
     * public entry, the lock check runs and the confirmation page is shown. A non-empty collection
     * would send the user to detail instead.
     */
    private ActionForward delete(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws Exception {

        EditLinkageForm actionForm = (EditLinkageForm) baseForm;

        Binder binder = actionForm.getBinder();

        LinkageDefinition linkage = LinkageDefinitionDAO.loadDataLinkage(binder.getSmartCabinet(), actionForm.getLinkageId());
        request.setAttribute(REQ_EDITING_LINKAGE, linkage);

        saveMessages(request, messages);

        if (messages.size() > 0) {
            return detail(mapping, actionForm, request, response, messages);
        } else {
            //binderロックチェック
            BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());
            return mapping.findForward("delete");
        }
    }

    /**
     * Deletes the definition only on a POST whose lock check passes, then writes the OK audit
     * result and logs the binder id. If the lock check fails, the confirmation page is shown again
     * with the loaded definition. A GET, or a finished delete, goes on to the list.
     */
    public ActionForward doDelete(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();

        EditLinkageForm actionForm = (EditLinkageForm) baseForm;
        Binder binder = actionForm.getBinder();
        if (binder != null) {
            request.setAttribute("binder", binder);
        }
        SmartCabinet cabinet = binder.getSmartCabinet();
        // Loaded before the method check so that the lock-failure path can show it again.
        LinkageDefinition linkage = LinkageDefinitionDAO.loadDataLinkage(cabinet, actionForm.getLinkageId());

        if ("POST".equalsIgnoreCase(request.getMethod())) {
            //binderロックチェック
            if (BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount())) {
                LinkageDefinitionDAO.deleteDataLinkage(linkage, account);
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

                if (log.isInfoEnabled()) {
                    log.info("Delete a linkage defition for binderId=" + String.valueOf(binder.getId()));
                }
            } else {
                //メッセージ表示準備
                ActionMessages messages = new ActionMessages();
                request.setAttribute(REQ_EDITING_LINKAGE, linkage);
                saveMessages(request, messages);
                return mapping.findForward("delete");
            }
        }

        return list(mapping, actionForm, request, response);
    }

    /**
     * Opens the insert screen prefilled with a copy of an existing definition. The copy is only
     * saved if the user then submits it through doInsert.
     */
    public ActionForward reuse(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        EditLinkageForm actionForm = (EditLinkageForm) baseForm;

        Binder binder = actionForm.getBinder();
        request.setAttribute("binder", binder);
        int linkageId = actionForm.getLinkageId();

        // A linkageId of 0 means no source was chosen, and raises noCopyLinkage before the lock
        // check.
        if (linkageId == 0) {
            throw new ActionErrorException("EditLinkage.message.noCopyLinkage", "BRD");
        }

        //binderロックチェック
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        LinkageDefinition linkage = null;
        SmartCabinet cabinet = binder.getSmartCabinet();

        if ("GET".equals(request.getMethod())) {

            // The source id is kept on the form as copyFromLinkageId, and a new transaction id is
            // issued for the copy.
            actionForm.setCopyFromLinkageId(linkageId);
            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());

            linkage = LinkageDefinitionDAO.loadDataLinkage(cabinet, linkageId);

            // A source id that no longer loads raises linkagenotFound instead of showing an empty
            // form.
            if (linkage == null) {
                throw new ActionErrorException("EditLinkage.message.linkagenotFound", "BRD");
            }

            HibikiMessageTool tool = new HibikiMessageTool();

            // The copy gets id 0, a name prefixed with the localized prefix.copy text, and a key
            // made unique by copyKey. Its link records are kept as loaded.
            linkage.setId(0);
            linkage.setName(tool.get("prefix.copy") + linkage.getName());
            linkage.setKey(copyKey(cabinet, linkage.getKey()));
            request.setAttribute(REQ_EDITING_LINKAGE, linkage);
            request.setAttribute(LINK_TYPE, linkage.getLinkType());

            List<String> targetItemIds = new ArrayList<String>();

            // Item ids of the copied records are listed so the insert view shows them as selected.
            for (LinkageRecord linkageRecord : linkage.getLinkageRecordList()) {
                targetItemIds.add(String.valueOf(linkageRecord.getTargetBinderFormItem().getId()));
            }

            request.setAttribute(TARGET_ITEM_IDS, targetItemIds);

        }

        // For non-GET requests no linkage attribute is set before this forward.
        return mapping.findForward("insert");
    }

    /**
     * コピーキーを設定するメソッド.
     * @param cabinet SmartCabinet
     * @param key キー
     * @return {キー}{接尾辞}[連番]
     * @throws SmartCabinetException SmartCabinetException
     */
    private String copyKey(SmartCabinet cabinet, String key) throws SmartCabinetException {

        // An empty or null key is returned unchanged, so copies of keyless definitions stay
        // keyless.
        if (StringUtils.isEmpty(key)) {
            return key;
        }

        // The suffix text comes from the BRD message resources in the session locale, so the
        // generated key depends on the user's language.
        Locale locale = SessionValidator.getRequestSession().getLocale();
        String suffix = new HibikiMessageTool().getMessageResources("BRD").getMessage(locale, "Binder.item.copy.suffix");

        //末尾のIDを取得
        int idx = 1;
        // Candidates have the form key, suffix, idx, starting at idx 1. idx climbs while the
        // candidate is already used by a linkage in the cabinet or is longer than 150 characters.
        String tmpKey = key;

        while (LinkageDefinitionDAO.findLinkageIdByKey(cabinet, tmpKey + suffix + idx) != null
                || (tmpKey + suffix + idx).length() > 150) { //使用済みまたは長さ超過の場合
            idx++;

            // When the next candidate would pass 150 characters, the base key is cut to leave room
            // for the suffix and number, and idx restarts at 1. Example with a 2-character suffix
            // and a 148-character key: key+suffix+1 has 151 characters, so idx becomes 2, which is
            // still 151. The key is then cut to 150-3=147 characters, and the next candidate, with
            // idx 1, has exactly 150.
            if ((tmpKey + suffix + idx).length() > 150) {
                tmpKey = StringUtils.left(tmpKey, 150 - (suffix + idx).length());
                idx = 1;
            }
        }

        // Returns the first candidate that is both unused in the cabinet and no longer than 150
        // characters.
        return tmpKey + suffix + idx;
    }

}
