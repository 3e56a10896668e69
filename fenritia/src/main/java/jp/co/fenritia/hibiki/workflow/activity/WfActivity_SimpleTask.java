/*
 * Defines a workflow task in which each participant row finishes by clicking one of a set of
 * configured buttons. At definition time it edits, validates and serialises participants, buttons
 * and skip options. `handleButtons` and `eventHandlersForButton` are parallel lists: entry i of
 * the second is the onClick handler of button i. Every add, delete, sort and load step keeps the
 * two lists in the same order. At run time, `start` assigns principals and subscribes the activity
 * to `ButtonClickEvent`. `struts_operationButton` turns a POSTed click into such an event and
 * fires it. `handle` then checks the click, runs that button's handler, marks the row executed,
 * and either waits again or finishes the activity.
 */
package jp.co.fenritia.hibiki.workflow.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.AbortProcessException;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.activity.data.PrincipalAndProxyDefinition;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventPublisher;
import jp.co.fenritia.hibiki.workflow.instance.AskedForComment;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.lucene.IndexableWfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.SkipChecker;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSetting;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSettingDAO;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.smartdb.Validations;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.struts.ActivityDefinitionForm;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.filters.TimeKeeperFilter;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;
import org.seasar.framework.util.StringUtil;

/**
 * 単純タスク。
 */
public class WfActivity_SimpleTask extends WfIndividualActivity {

    private static final long serialVersionUID = 1L;

    /** 実行者 */
    private List<PrincipalAndProxyDefinition> participants;

    /** メッセージ */
    private String message;

    /** ボタン */
    private List<HandleButton> handleButtons = new ArrayList<HandleButton>();

    /**
     * Onclick handlers paired by index with handleButtons; handle() looks up the handler with the
     * same buttonIndex as the clicked button, so both lists must always have equal length and
     * matching order.
     */
    private List<WfEventHandler> eventHandlersForButton = new ArrayList<WfEventHandler>();

    /** コメントの有無 */
    private boolean comment = true;

    // コメント
    private boolean askedForComment = false;
    /**
     * Default comes from ProcessTool; fromBean only overwrites it when the stored bean holds a
     * non-null value, so older saved data keeps this default.
     */
    private boolean askedForCommentMail = ProcessTool.isSendAskForCommentMessageByDefault();
    /**
     * Stays null until init() or fromBean() creates it; toBean omits the key while it is null, and
     * fromBean turns a missing key into an empty list.
     */
    private List<AskedForComment> askedForCommenters;

    /**
     * Consulted by hasSkipInfo for TURNDOWN buttons, and only together with an allowSkip=true
     * parameter on the click event.
     */
    private boolean skipTurndown = false;
    /**
     * Consulted by hasSkipInfo for REGAIN buttons; when true, finishing through such a button
     * always records skip info.
     */
    private boolean skipRegain = false;
    /**
     * Kept and serialised here; no method in this class reads it apart from its getter.
     */
    private boolean skipWhenNoAccount = false;

    /** TURNDOWN用スキップボタンの表示 */
    private boolean showSkipButton_turndown = false;
    /** REGAIN用スキップボタンの表示 */
    private boolean showSkipButton_regain = false;
    /** （過去データ）互換用マーク */
    private String compatibleMarkForSkip = null;

    /**
     * Runs the base checks, the participant checks and the button checks, then validates each
     * button's onClick handler. The handler's step number is the button index plus 2, or plus 4
     * for the multi-step approval subclass.
     */
    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator) {
        super.validate(context, validator);
        validatePrincipalAndProxy(context, validator);
        validateHandleButtons(context, validator);

        int index = 0;
        for (WfEventHandler eventHandler : this.getClickEventHandlers()) {
            int step = 0;
            if (this instanceof WfActivity_DocumentApprovalMultiStep) {
                // Example: the first button (index 0) reports step 4 in the multi-step subclass
                // and step 2 otherwise.
                step = index + 2 + 2;
            } else {
                step = index + 2;
            }
            String eventName = ON_CLICK;
            // Uses the same index into handleButtons, so this relies on both parallel lists having
            // the same length.
            HandleButton handleButton = this.getHandleButtons().get(index);
            String eventHandlerName = getEventHandlerName(handleButton);
            this.validateEventHandler(context, validator, eventHandler, step, eventName, eventHandlerName);
            index ++;
        }
    }

    /**
     * プリンシパルと代理人のバリデーションを行う
     *
     * @param context ワークフロー定義コンテキスト
     * @param validator 定義ファイルのバリデータ
     */
    protected void validatePrincipalAndProxy(WorkflowDefinitionContext context, Validator validator) {
        // The participant list must be non-empty. Each entry needs at least one principal, and its
        // roles are validated under the field names participate<i> and proxy<i>. Any form-item
        // references must point at account-type items of a binder used by the process.
        Validator.BasicProperty<List<PrincipalAndProxyDefinition>> bp = validator.createBasicProperty(
                "participate", participants);
        bp.checkNotEmpty();

        int i = 0;
        for (PrincipalAndProxyDefinition decl : participants) {
            if (decl.getPrincipalCount() == 0) {
                //必須チェック
                Validator.BasicProperty<PrincipalAndProxyDefinition> bp2 = validator.createBasicProperty(
                        "participate"+i, decl);
                // Raised once per entry that has no principal at all, under that entry's own field
                // name.
                bp2.putError("error.mustInput", "Wf");
            }

            for(Role r : decl.getPrincipalRoleList()) {
                r.validate(context, validator, "participate"+i);
            }
            for(Role r : decl.getProxyRoleList()) {
                r.validate(context, validator, "proxy"+i);
            }

            //プリンシパルと代理人のユーザ権限が存在するアイテムIDを取得する
            List<String> accountItemList = new ArrayList<String>();
            // Principal and proxy item references are checked together; one bad reference marks
            // the whole entry invalid.
            accountItemList.addAll(decl.getPrincipalItemList());
            accountItemList.addAll(decl.getProxyItemList());

            //プリンシパルと代理人にアイテムIDが指定した場合
            if (accountItemList.size() > 0) {
                boolean valid = true;

                //バインダIDごとのフォームアイテム
                Map<Long, Map<Integer, FormItem>> binderItemMap = new HashMap<Long, Map<Integer, FormItem>>();

                // プロセス定義ファサードを取得する
                WfProcessDefinitionFacade facade = context.getProcessDefinitionFacade();
                //プロセス変数と書類情報の一覧を取得する
                List<Validations.PVarAndDocumentInfo> list = Validations.getPVarAndDocumentInfoList(facade);
                if (list != null && list.size() > 0) {
                    for (Validations.PVarAndDocumentInfo info : list) {
                        try {
                            // Only binders whose cabinet, form and item map are all present take
                            // part. A BinderException is printed and that binder is left out, so
                            // references to it then fail.
                            if (info.binder != null && info.binder.getSmartCabinet() != null && info.binder.getSmartCabinet().getForm() != null && info.binder.getSmartCabinet().getForm().getItemMap() != null) {
                                Map<Integer, FormItem> map = info.binder.getSmartCabinet().getForm().getItemMap();
                                binderItemMap.put(info.binder.getId(), map);
                            }
                        } catch (BinderException e) {
                            e.printStackTrace();
                        }
                    }

                    if (binderItemMap.size() > 0) {
                        for(String itemstr : accountItemList) {
                            // The text before the first ':' is split on '-' into binder id and
                            // item id; for example "12-3:x" gives binder 12 and item 3.
                            // Non-numeric parts throw NumberFormatException from valueOf.
                            String str = itemstr.split(":")[0];
                            String[] s = str.split("-");
                            long binderId = Long.valueOf(s[0]);
                            int itemId = Integer.valueOf(s[1]);
                            // The reference passes only when that binder has that item and the
                            // item is an AccountListItem or AccountChoiceItem. Anything else falls
                            // through to invalid and stops checking the rest of the entry's
                            // references.
                            if (binderItemMap.get(binderId) != null && binderItemMap.get(binderId).get(itemId) != null) {
                                if (binderItemMap.get(binderId).get(itemId) instanceof AccountListItem
                                        || binderItemMap.get(binderId).get(itemId) instanceof AccountChoiceItem) {
                                    continue;
                                }
                            }
                            valid = false;
                            break;
                        }
                    } else {
                        // Item references with no usable binder form can never be resolved, so
                        // they are invalid.
                        valid = false;
                    }
                } else {
                    valid = false;
                }
                if (!valid) {
                    Validator.BasicProperty<PrincipalAndProxyDefinition> bp2 = validator.createBasicProperty("participate" + i, decl);
                    // A single invalidOption error is reported per entry, however many of its
                    // references failed.
                    bp2.putError("jp.co.fenritia.hibiki.workflow.util.Validator.StringProperty.invalidOption", "Wf");
                }
            }
            i++;
        }

        validateHandleButtons(context, validator);

        int index = 0;
        for (WfEventHandler eventHandler : this.getClickEventHandlers()) {
            int step = 0;
            if (this instanceof WfActivity_DocumentApprovalMultiStep) {
                step = index + 2 + 2;
            } else {
                step = index + 2;
            }
            String eventName = ON_CLICK;
            HandleButton handleButton = this.getHandleButtons().get(index);
            String eventHandlerName = getEventHandlerName(handleButton);
            this.validateEventHandler(context, validator, eventHandler, step, eventName, eventHandlerName);
            index ++;
        }
    }

    /**
     * ボタンのバリデーションを行う
     *
     * @param context ワークフロー定義コンテキスト
     * @param validator 定義ファイルのバリデータ
     */
    protected void validateHandleButtons(WorkflowDefinitionContext context, Validator validator) {
        // 遷移の情報を取得する
        WfProcessDefinitionFacade processDef = (context != null) ? context.getProcessDefinitionFacade()
                                                                         : null;
        // 必須チェック
        Validator.BasicProperty<List<HandleButton>> bp = validator.createBasicProperty("handleButton", handleButtons);
        // At least one button is required. The per-button checks below also run only when the list
        // is non-empty, because bFlag is false otherwise.
        bp.checkNotEmpty();


        // 遷移の一覧を作成
        List<String> moveKeys = new ArrayList<String>();

        // Collects the keys of the arrows leaving this activity, with null keys as "", so a
        // button's destination can be checked against them; with no context the list stays empty.
        if (processDef != null) {
            for (WfTransitionArrow t : processDef.getArrowUnmodifiableCollection(this.getActivityDefinition())) {
                moveKeys.add(StringUtils.defaultString(t.getKey()));
            }
        }

        // 存在チェック
        boolean bFlag = (handleButtons.size() > 0);
        // Each button name must be present and at most 1000 characters long. Only when the name is
        // valid is its destination checked.
        for (int i = 0; i < handleButtons.size(); i++) {
            HandleButton item = handleButtons.get(i);

            // フォーム項目を作成
            Validator.StringProperty sp = validator.createStringProperty("handleButtonName" + i, item.getButtonName());

            // 必須チェック
            sp.checkNotEmpty();

            // 最大長チェック
            sp.checkLength(1000);

            // 存在チェック
            if (bFlag && !sp.isErrorOrEmpty()) {
                // A null destination becomes "", which passes only if some outgoing arrow has an
                // empty or null key.
                Validator.StringProperty sp2 = validator.createStringProperty("MoveKey" + i,
                        StringUtils.defaultString(item.getDefaultDestination()));
                sp2.wtrim();
                // Swaps in the invalid-key message for this property alone; resetMessage below
                // restores the default so later properties are unaffected.
                sp2.useMessage("jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask.handleButton.error.invalidKey", "Wf");

                // Skip buttons point at the special RETURN_TO_* destinations rather than at an
                // arrow, so they are exempt from the arrow-key check.
                if (!ProcessTool.isSkipButton(item)) {
                    sp2.checkIsOneOf(moveKeys);
                }

                sp2.resetMessage();
            }
        }
    }

    /**
     * 各個別活動ごとのメソッド実行をします。
     *
     * @param methodName 実行するメソッド名
     * @param optionParam メソッドに渡すオプション値
     * @param mapping struts-configマッピング
     * @param adForm 個別活動定義画面に対応するFormのオブジェクト
     * @param request リクエスト
     * @param response レスポンス
     * @param facade 処理定義ファサード
     * @return trueの場合、個別活動固有の処理です。falseの場合共通の処理です。
     */
    @Override
    protected boolean executeIndividualMethodForSubclass(String methodName,
            String optionParam,
            ActionMapping mapping,
            ActivityDefinitionForm adForm,
            HttpServletRequest request,
            HttpServletResponse response,
            WfProcessDefinitionFacade facade) {

        // Dispatches definition-screen actions by name and returns true when one was handled.
        // Adding any button re-sorts the list so that skip buttons stay after ordinary ones.
        if ("addHandleButton".equals(methodName)) {
            addHandleButton(facade);
            sortHandleButtons();

            return true;
        }

        if ("deleteHandleButton".equals(methodName)) {
            // optionParam carries the list index for deletions; a non-numeric value throws
            // NumberFormatException and an out-of-range one throws IndexOutOfBoundsException.
            int index = Integer.parseInt(optionParam);
            deleteHandleButton(index);

            return true;
        }

        if ("addParticipant".equals(methodName)) {
            addParticipant();
            return true;
        }

        if ("deleteParticipant".equals(methodName)) {
            int index = Integer.parseInt(optionParam);
            deleteParticipant(index);

            return true;
        }

        // Here optionParam is the skip destination, RETURN_TO_TURNDOWN_ACTIVITY or
        // RETURN_TO_REGAIN_ACTIVITY; any other value adds nothing.
        if ("addSkipButton".equals(methodName)) {
            addSkipButton(optionParam);
            sortHandleButtons();

            return true;
        }

        if ("deleteSkipButton".equals(methodName)) {
            deleteSkipButton(optionParam);

            return true;
        }


        // Unknown method names fall back to the common handling of the caller.
        return false;
    }

    /**
     * 分岐ボタンを追加します。
     */
    private void addHandleButton(WfProcessDefinitionFacade facade) {
        // 現在の活動を取得する
        if (facade != null) {
            // Adds a button for the first outgoing arrow whose key no existing button uses. For
            // example, with arrows A and B and one button for A, it adds a button for B. If every
            // arrow is used or the facade is null, a default-named button with no destination is
            // added.
            WfActivityDefinition<?> activityDef = this.getActivityDefinition();
            Set<String> keySet = new HashSet<String>();
            for (HandleButton handleButton : handleButtons) {
                keySet.add(StringUtils.defaultString(handleButton.getDefaultDestination()));
            }
            for (WfTransitionArrow arrow : facade.getArrowUnmodifiableCollection(activityDef)) {
                if (!keySet.contains(StringUtils.defaultString(arrow.getKey()))) {
                    addHandleButton(arrow.getLabel(), arrow.getKey(), null);
                    return;
                }
            }
        }
        // Reached when no unused arrow exists; the new button gets the configured default name and
        // an empty destination.
        String wfDomain = Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.defaultButtonName", "Wf");
        addHandleButton(wfDomain, null, null);
    }

    /**
     * A null or empty name falls back to the arrow default label, and null key and type code
     * become "". A fresh WfEventHandler is always appended so that the parallel handler list keeps
     * the same length.
     */
    public void addHandleButton(String buttonName, String key, String executingTypeCode) {
        HandleButton button = new HandleButton();
        String wfDomain = Workflow.MESSAGE_TOOL.get("arrow.defaultLabel", "Wf");
        button.setButtonName(StringUtils.defaultIfEmpty(buttonName, wfDomain));
        button.setDefaultDestination(StringUtils.defaultString(key));
        button.setExecutingTypeCode(StringUtils.defaultString(executingTypeCode));
        handleButtons.add(button);
        WfEventHandler eventHandler = new WfEventHandler();
        this.eventHandlersForButton.add(eventHandler);
    }

    /**
     * Removes the pair at the same index; an out-of-range index throws on the first remove before
     * the handler list is touched.
     */
    public void deleteHandleButton(int index) {
        handleButtons.remove(index);
        eventHandlersForButton.remove(index);
    }

    /**
     * Skip buttons get executing type "NONE" and one of the two RETURN_TO_* pseudo destinations as
     * their key.
     */
    public void addSkipButton(String dest) {
        if ("RETURN_TO_TURNDOWN_ACTIVITY".equals(dest)) {
            addHandleButton(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.skipButton.defaultName.turndown", "Wf"),
                    "RETURN_TO_TURNDOWN_ACTIVITY", "NONE");
        }
        if ("RETURN_TO_REGAIN_ACTIVITY".equals(dest)) {
            addHandleButton(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.skipButton.defaultName.regain", "Wf"),
                    "RETURN_TO_REGAIN_ACTIVITY", "NONE");
        }
    }

    /**
     * Scans from the end and removes only the last button whose destination equals dest, together
     * with its handler; dest must be non-null because equals is called on it.
     */
    private void deleteSkipButton(String dest) {
        List<HandleButton> handleButtons = getHandleButtons();

        for (int i = handleButtons.size() - 1; i >= 0; i--) {
            if (dest.equals(handleButtons.get(i).getDefaultDestination())) {
                handleButtons.remove(i);
                getEventHandlersForButton().remove(i);
                break;
            }

        }
    }

    /**
     * ボタンの並び替えを実施します。
     */
    public void sortHandleButtons() {
        // リレーションを組む
        for (int i = 0; i < handleButtons.size(); i++) {
            // Attaches each handler to its button so that the pairing survives reordering of
            // handleButtons.
            handleButtons.get(i).setRelatedObjs(new Object[] {eventHandlersForButton.get(i)});
        }

        // 並び替え
        Collections.sort(handleButtons, new Comparator<HandleButton>() {
            // Ordinary buttons sort before skip buttons, and Collections.sort is stable, so
            // ordinary buttons keep their relative order. When two skip buttons are compared, the
            // regain one is placed after the other.
            @Override
            public int compare(HandleButton o1, HandleButton o2) {
                boolean b1 = ProcessTool.isSkipButton(o1);
                boolean b2 = ProcessTool.isSkipButton(o2);

                if (b1 == b2) {
                    if (b1) {
                        // Example: comparing a regain skip button (o1) with a turndown one gives
                        // 1, so turndown comes first.
                        return ("RETURN_TO_REGAIN_ACTIVITY".equals(o1.getDefaultDestination())) ? 1 : -1;
                    }
                    return 0;
                }
                return b1 ? 1 : -1;
            }
        });

        // リレーションを切る
        eventHandlersForButton.clear();
        // Rebuilds the handler list from the attached objects, restoring index pairing with the
        // newly sorted buttons.
        for (int i = 0; i < handleButtons.size(); i++) {
            eventHandlersForButton.add((WfEventHandler) handleButtons.get(i).getRelatedObjs()[0]);
        }
    }

    @Override
    public List<WfEventHandler> getEventHandlers() {
        // Appends the per-button handlers after the base handlers, in button order, so positions
        // line up with getEventHandlerNames.
        List<WfEventHandler> list = super.getEventHandlers();
        list.addAll(eventHandlersForButton);
        return list;
    }

    /**
     * Returns a new list, so callers can modify it without changing eventHandlersForButton itself.
     */
    public List<WfEventHandler> getClickEventHandlers(){
        List<WfEventHandler> list = new ArrayList<WfEventHandler>();
        list.addAll(eventHandlersForButton);
        return list;
    }

    @Override
    public List<String> getEventHandlerNames() {
        // One name per button is added after the base names, in the same order as getEventHandlers
        // adds handlers.
        List<String> list = super.getEventHandlerNames();
        for (HandleButton handleButton : handleButtons) {
            String eventHandlerName = getEventHandlerName(handleButton);
            list.add(eventHandlerName);
        }
        return list;
    }

    private static String getEventHandlerName(HandleButton handleButton) {
        // The button name is passed as the message argument, so a renamed button also renames its
        // handler label.
        String messageKey = "activity.definition.eventHandler.handleButton.onClick";
        return Workflow.MESSAGE_TOOL.get(messageKey, "Wf", handleButton.getButtonName());
    }

    public boolean isComment(){
        return this.comment;
    }
    /**
     * The started activity is ignored; the definition-level flag is returned.
     */
    public boolean isComment(WfStartedActivity activityIns){
        return this.isComment();
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    /**
     * Returns the live list; callers that add or remove entries must make the same change to
     * getEventHandlersForButton, as deleteSkipButton does.
     */
    public List<HandleButton> getHandleButtons() {
        return handleButtons;
    }

    /**
     * イベントハンドラ情報のリストを取得する
     * @return  イベントハンドラ情報のリスト
     */
    public List<WfEventHandler> getEventHandlersForButton() {
        // Live list as well; its order must match getHandleButtons.
        return this.eventHandlersForButton;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The started activity is ignored; the definition-level message is returned.
     */
    public String getMessage(WfStartedActivity activityIns) {
        return this.getMessage();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void init() {
        // Resets participants and comment requesters to lists holding one empty entry each;
        // buttons are created separately by initForNewInstance.
        super.init();
        initParticipants();
        initAskedForCommenters();
    }

    @Override
    public void resetForStrutsForm(ActionMapping mapping, HttpServletRequest request) {
        // Grows the button and participant lists to the counts posted by the form, so Struts can
        // bind values to every index. The lists are never shrunk; for example, 2 buttons and a
        // posted count of 4 adds 2 default buttons.
        super.resetForStrutsForm(mapping, request);

        String counterKey = "individual_handleButtonCount";
        String countStr = request.getParameter(counterKey);
        if (countStr != null) {
            // A non-numeric count throws NumberFormatException.
            int handleButtonCount = Integer.parseInt(countStr);
            for (int i = this.handleButtons.size(); i < handleButtonCount; i ++) {
                addHandleButton(null, null, null);
            }
        }

        counterKey = "individual_ParticipantCount";
        countStr = request.getParameter(counterKey);
        if (countStr != null) {
            int participantCount = Integer.parseInt(countStr);
            // participants must already exist (from init or fromBean) before this runs.
            for (int i = this.participants.size(); i < participantCount; i ++) {
                addParticipant();
            }
        }
    }


    @Override
    protected void initForNewInstance(WfProcessDefinitionFacade facade) {
        // Creates one button per outgoing arrow. With no arrows, addHandleButton(facade) finds
        // none unused and adds a single default-named button.
        super.initForNewInstance(facade);
        initButtonByArrows(facade);
        if (handleButtons.isEmpty()){
            addHandleButton(facade);
        }
    }

    protected void initButtonByArrows(WfProcessDefinitionFacade facade) {
        WfActivityDefinition<?> activityDef = this.getActivityDefinition();
        // Uses the arrow label and key; a missing label falls back to the default label inside
        // addHandleButton.
        for (WfTransitionArrow arrow : facade.getArrowUnmodifiableCollection(activityDef)) {
            addHandleButton(arrow.getLabel(), arrow.getKey(), null);
        }
    }


    @Override
    public void fromBean(Map<String, Object> bean) {
        super.fromBean(bean);

        // Reads this class's sub-map stored by toBean. The keys comment, participants,
        // handleButtons and eventHandlersForButton must be present: unboxing or iterating null
        // throws NullPointerException. The other keys keep their field defaults when absent.
        Map<String, Object> myMap = (Map<String, Object>) bean.get(WfActivity_SimpleTask.class.getName());
        this.participants = (List<PrincipalAndProxyDefinition>) myMap.get("participants");
        comment = (Boolean) myMap.get("comment");
        if (myMap.get("askedForComment") != null) {
            this.askedForComment = (Boolean) myMap.get("askedForComment");
        }
        if (myMap.get("askedForCommentMail") != null) {
        	this.askedForCommentMail = (Boolean) myMap.get("askedForCommentMail");
        }
        message = (String) myMap.get("message");

        // Rebuilds participants from their stored maps, replacing the raw list assigned above.
        this.participants = new ArrayList<PrincipalAndProxyDefinition>();
        for (Map<String, Object> data : (List<Map<String, Object>>) myMap.get("participants")) {
            PrincipalAndProxyDefinition participants = new PrincipalAndProxyDefinition();
            participants.fromBean(data);
            this.participants.add(participants);
        }


        // Always leaves a non-null list, empty when the key is missing.
        this.askedForCommenters = new ArrayList<AskedForComment>();
        if (myMap.get("askedForCommenters") != null) {
            for (Map<String, Object> data : (List<Map<String, Object>>) myMap.get("askedForCommenters")) {
                AskedForComment askedForCommenters = new AskedForComment();
                askedForCommenters.fromBean(data);
                this.askedForCommenters.add(askedForCommenters);
            }
        }

        handleButtons = new ArrayList<HandleButton>();
        // Buttons are restored in stored order, which toBean writes in list order, so they stay
        // paired with the handlers restored below.
        for (Map<String, Object> data : (List<Map<String, Object>>) myMap.get("handleButtons")) {
            HandleButton button = new HandleButton();
            button.fromBean(data);
            handleButtons.add(button);
        }

        if (myMap.get("skipTurndown") != null) {
            skipTurndown = (Boolean) myMap.get("skipTurndown");
        }
        if (myMap.get("skipRegain") != null) {
            skipRegain = (Boolean) myMap.get("skipRegain");
        }
        if (myMap.get("skipWhenNoAccount") != null) {
            skipWhenNoAccount = (Boolean) myMap.get("skipWhenNoAccount");
        }

        // The presence of this key marks the data as written in the newer skip format;
        // compatibleMarkForSkip stays null for older data.
        if (myMap.get("showSkipButton_turndown") != null) {
            showSkipButton_turndown = (Boolean) myMap.get("showSkipButton_turndown");

            // 新しいデータであることを示す互換用マークを設定する。
            compatibleMarkForSkip = "newData";
        }
        if (myMap.get("showSkipButton_regain") != null) {
            showSkipButton_regain = (Boolean) myMap.get("showSkipButton_regain");
        }

        eventHandlersForButton = new ArrayList<WfEventHandler>();
        // Handlers are restored in the same order as saved, re-pairing each with the button at its
        // index.
        for (Map<String, Object> dataMap : (List<Map<String, Object>>) myMap.get("eventHandlersForButton")) {
            WfEventHandler eventHandler = new WfEventHandler();
            eventHandler.fromBean(dataMap);
            eventHandlersForButton.add(eventHandler);
        }

    }

    @Override
    public Map<String, Object> toBean() {
        // Stores every field under a sub-map keyed by this class name, beside the base class's
        // entries. fromBean reads the same keys back.
        Map<String, Object> bean = super.toBean();

        Map<String, Object> myMap = new HashMap<String, Object>();
        myMap.put("comment", comment);
        myMap.put("askedForComment", askedForComment);
        myMap.put("askedForCommentMail", askedForCommentMail);
        myMap.put("message", message);

        List<Object> participants = new ArrayList<Object>();
        for (PrincipalAndProxyDefinition participant : this.participants) {
            participants.add(participant.toBean());
        }
        myMap.put("participants", participants);

        List<Object> commenters = new ArrayList<Object>();
        // The askedForCommenters key is written only when the list exists; fromBean treats a
        // missing key as an empty list.
        if (askedForCommenters != null) {
            for (AskedForComment commenter : askedForCommenters) {
                commenters.add(commenter.toBean());
            }
            myMap.put("askedForCommenters", commenters);
        }

        List<Object> handleButtons = new ArrayList<Object>();
        for (HandleButton button : this.handleButtons) {
            handleButtons.add(button.toBean());
        }
        myMap.put("handleButtons", handleButtons);

        myMap.put("skipTurndown", skipTurndown);
        myMap.put("skipRegain", skipRegain);
        myMap.put("skipWhenNoAccount", skipWhenNoAccount);

        myMap.put("showSkipButton_turndown", showSkipButton_turndown);
        myMap.put("showSkipButton_regain", showSkipButton_regain);

        List<Object> eventHandlers = new ArrayList<Object>();
        for (WfEventHandler handler : this.eventHandlersForButton) {
            eventHandlers.add(handler.toBean());
        }
        myMap.put("eventHandlersForButton", eventHandlers);

        bean.put(WfActivity_SimpleTask.class.getName(), myMap);
        return bean;
    }

    @Override
    public void setIndividualData(WfIndividualActivity individual) {
        // Only delegates; this class adds no data of its own here.
        super.setIndividualData(individual);
    }

    //----------------パーティシパント-----------------------------------
    public List<PrincipalAndProxyDefinition> getParticipantList() {
        return this.participants;
    }

    /**
     * 実行者を追加します。
     */
    private void addParticipant() {
        // New entries are empty; validation later requires at least one principal in each.
        participants.add(new PrincipalAndProxyDefinition());
    }

    /**
     * 実行者を削除します。
     *
     * @param index インデックス
     */
    private void deleteParticipant(int index) {
        participants.remove(index);
    }

    /**
     * 実行者を初期化します。
     */
    private void initParticipants() {
        // Starts with exactly one empty participant entry.
        participants = new ArrayList<PrincipalAndProxyDefinition>();
        addParticipant();
    }

    /**
     * Event name used both when validating and when running button click handlers.
     */
    public static final String ON_CLICK = "onClick";

    /**
     * 活動を開始します。
     *
     * @param context ワークフローコンテキスト
     */
    @Override
    public void start(WorkflowContext context) {
        // Takes the process lock, assigns principals and proxies, then runs onStart.
        // AbortProcessException is rethrown unchanged; any other exception is wrapped in
        // RuntimeException.
        try {
            Session session = context.getHibernateSession();
            WfStartedActivity activityIns = context.getStartedActivity();

            // 処理ロックを取得
            context.updateProcessLock();

            // プリンシパル・代理人情報をセットします
            activityIns.setPrincipalAndProxy(context, getParticipantList());

            // 開始時のイベントを実行します
            context.executeEventHandler(getEventHandler_onStart(), "onStart");

            // If the onStart handler left the activity in any status other than RUNNABLE, no
            // waiting subscription is made and no started event is published.
            if( context.getStartedActivity().getStatus() != WfStartedActivity.StartedActivityStatus.RUNNABLE )
                return;

            // 待受状態にします
            startWaiting(session, activityIns);

            WorkflowEventPublisher.publishActivityStartedEvent(activityIns.getStartedProcess()
                                                              ,activityIns
                                                              ,new PreviousTaskExecutor().getAccount(context));

        } catch (AbortProcessException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 待受状態にします。
     *
     * @param session Hibernateセッション
     * @param activityIns
     */
    public void startWaiting(Session session, WfStartedActivity activityIns) {
        // Subscribes the activity to ButtonClickEvent. handle() calls this again whenever it
        // returns without finishing, so the activity keeps waiting for the next click.
        activityIns.startWaiting(session, activityIns, ButtonClickEvent.class);
    }


    /**
     * アボートされます。
     */
    @Override
    public void abort(WfStartedActivity activityIns) {
        // 待受解除
        activityIns.clearWaiting(ButtonClickEvent.getInstanceForUnsubscribing(activityIns));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(Session session, EntityEvent event, WfStartedActivity activity) {
        // Profiling wraps the whole handling. Each early return re-enters waiting so an ignored or
        // rejected click leaves the activity open.
        DAProf prof = CABHelper.getOrCreateTopProf().start();
        try {
            // ボタンクリック以外のイベントを受け取ったとき
            if( !( event instanceof ButtonClickEvent ) ){
                // Any other event type is logged and ignored.
                activity.warn("got and ignored unexpected event " + event);
                startWaiting(session, activity);
                return;
            }

            DAProf child = prof.child("イベントから情報取得").start();
            ButtonClickEvent bcEvent = (ButtonClickEvent)event;
            ExecutingStandpoint exec = bcEvent.getExecutingStandpoint();
            // When the event carries no standpoint, the user's single standpoint in this activity
            // is used. If none can be found, the click is rejected.
            if( exec == null ){
                exec = ExecutingStandpoint.getOnlyStandpoint(activity, bcEvent.getUser());
                if( exec == null ){
                    activity.error("missing executing standpoint in click event:"+ event);
                    startWaiting(session, activity);
                    return;
                }
            }
            int rowNumber = exec.getRowNumber();
            Account executor = bcEvent.getUser();
            int buttonIndex = bcEvent.buttonIndex();
            Account sourcePrincipal = null;
            // For a proxy click, the principal acted for is recorded with the execution.
            if(exec.isProxy()){
                sourcePrincipal = exec.getPrincipal();
            }
            String comment = bcEvent.getComment();
            // One timestamp is shared by the row execution, the finish record and the context
            // entry below.
            String execDate = DateUtil.serializeDate();
            child.finish();

            WorkflowContext context = new WorkflowContext();
            context.put(WfActivity_SimpleTask.class.getName() + ".execDate", execDate);
            context.setHibernateSession(session);
            context.setStartedActivity(activity);

            // 不正な入力値か、権限の無いユーザーからの入力値かをチェックする
            HandleButton clicked = null;
            try {
                // An index outside the button list means a stale or forged click, which is
                // ignored.
                clicked = getHandleButtons().get(buttonIndex);
            } catch(IndexOutOfBoundsException e){
                activity.error("got and ignored unexpected click buttonIndex:"+ buttonIndex);
                startWaiting(session, activity);
                return;
            }
            // Preset to the button's destination; the value actually used is read back from the
            // context at makeFinished, after the handlers have run.
            context.setEndCode(clicked.getDefaultDestination());
            // The executor must be a waiting principal or proxy of the row; regain buttons bypass
            // this check.
            if (!activity.includesInWaitingPrincipalAndProxy(rowNumber, executor) && !ProcessTool.isRegainButton(clicked)) {
                activity.error("got and ignored unauthorized click buttonIndex:"+ buttonIndex + " by user "+ executor );
                startWaiting(session, activity);
                return;
            }
            context.setButtonClickEvent(bcEvent);
            try {
                child = prof.child("context.executeEventHandler").start();
                // The handler is taken from the same index as the button, relying on the two lists
                // being paired.
                WfEventHandler eventHandler = eventHandlersForButton.get(buttonIndex);
                context.executeEventHandler(eventHandler, ON_CLICK);
                child.finish();
            } catch (AbortProcessException e) {
                throw e;
            } catch(IndexOutOfBoundsException e){
                activity.error("got and ignored unexpected buttonIndex -1 on click buttonIndex:"+ buttonIndex);
                startWaiting(session, activity);
                return;
            }

            String optionalString = clicked.getButtonName();
            String executingTypeCode = clicked.getExecutingTypeCode();

            child = prof.child("activity.makeExecuted").start();
            // The button name and executing type code are stored with the row's execution record.
            activity.makeExecuted(rowNumber, executor, comment, execDate, sourcePrincipal, optionalString, executingTypeCode);
            child.finish();

            WorkflowEventPublisher.publishActivityGroupFinishedEvent(activity.getStartedProcess()
                                                                    ,activity
                                                                    ,executor
                                                                    ,rowNumber
                                                                    ,clicked);

            WfStartedProcessManager manager = new WfStartedProcessManager();
            // When the activity is about to finish, comment requests are cleared for the whole
            // activity; otherwise only for the clicked row.
            if (activity.isExecutedAllRows() || this.getActivityFinishingFlag(context) || ProcessTool.isSkipButton(clicked)) {
                manager.clearAskedForCommenter(bcEvent, activity.getId().longValue());
            } else {
                manager.clearAskedForCommenter(bcEvent, activity.getId().longValue(), rowNumber);
            }

            // The activity finishes when a handler set the finishing flag, when every row is
            // executed, or when a skip button was clicked. Otherwise it waits for the remaining
            // rows and returns here.
            if( getActivityFinishingFlag( context ) || activity.isExecutedAllRows() || ProcessTool.isSkipButton(clicked)){
                try {
                    child = prof.child("終了イベント実行:context.executeEventHandler").start();
                    context.executeEventHandler( this.getEventHandler_onEnd(), "onEnd" );
                    child.finish();
                } catch (AbortProcessException e) {
                    throw e;
                }
            }else{
                child = prof.child("startWaiting").start();
                startWaiting(session, activity);
                child.finish();
                return;
            }

            // 処理のスキップチェック
            if (hasSkipInfo(bcEvent, clicked)) {
                saveSkipInfo(activity, bcEvent, clicked);
            }

            child = prof.child("activity.makeFinished").start();
            activity.makeFinished(executor,execDate, context.getEndCode(), clicked);
            child.finish();
        } finally {
            // Runs even on exceptions, so the profile is always closed and logged.
            prof.finish();
            TimeKeeperFilter.logProfileInfo(prof);
        }

    }

    /**
     * スキップ情報を持つかどうかをチェックする。
     * @param bcEvent
     * @param clicked
     * @return
     */
    protected boolean hasSkipInfo(ButtonClickEvent bcEvent, HandleButton clicked) {
        // TURNDOWN needs both an allowSkip parameter that parses as true and skipTurndown set;
        // missing params count as false. REGAIN depends only on skipRegain, and any other type
        // returns false.
        String executingType = clicked.getExecutingTypeCode();

        if ("TURNDOWN".equals(executingType)) {
            boolean allowSkip = false;
            if (bcEvent.getParams() != null) {
                allowSkip = Boolean.parseBoolean(bcEvent.getParams().get("allowSkip"));
            }
            return (allowSkip && isSkipTurndown());
        }

        if ("REGAIN".equals(executingType)) {
            return isSkipRegain();
        }

        return false;
    }

    /**
     * スキップ情報を保存する。
     * @param activity
     * @param bcEvent
     * @param clicked
     */
    protected void saveSkipInfo(WfStartedActivity activity, ButtonClickEvent bcEvent, HandleButton clicked) {
        // Builds a type-0 skip record for this process and activity. The step index is -1 unless
        // the activity is a multi-step task.
        SkipSetting skip = new SkipSetting();

        WfActivityDefinition<?> activityDef = activity.getActivityDefinition();
        long processId = activity.getStartedProcess().getId();

        skip.setProcessId(processId);
        skip.setActivityId(activity.getId());

        int stepIndex = -1;
        if (ProcessTool.isMultiStepTask(activity)) {
            stepIndex = ((WfActivity_DocumentApprovalMultiStep) activityDef.getIndividualActivity()).getStepIndex(activity);
        }
        skip.setStepIndex(stepIndex);
        skip.setDefActivityId(activityDef.getId());
        skip.setExecutor(bcEvent.getUser().getId());
        skip.setSkipableActivity(null);
        skip.setType(0);
        skip.setRegDate(new Date());
        skip.setButtonIndex(bcEvent.buttonIndex());
        skip.setButtonExecutingType(clicked.getExecutingTypeCode());

        // Hook for subclasses; the default implementation adds nothing.
        setSkipExtraInfo(activity, skip);


        try {
            // Existing type-0 entries for the process are cleared before the new one is added. A
            // failure is only logged, so the activity still finishes.
            SkipSettingDAO.clear(processId, 0);
            SkipSettingDAO.add(skip);
        } catch (Exception e) {
            activity.error("failed to set skip info.", e);
        }
    }

    /**
     * スキップ情報の個別情報追加
     * @param activity
     * @param skip
     */
    protected void setSkipExtraInfo(WfStartedActivity activity, SkipSetting skip) {
    }

    /**
     * 操作画面と処理を行う
     *
     * @param context Workflow処理コンテキスト
     * @param mapping struts-configマッピング
     * @param form StrutsForm
     * @param request 要求
     * @param response 応答
     */
    @Override
    public ActionForward struts_operationButton(WorkflowContext context, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Finished activities show the error page and GET requests show the edit page. A POST
        // checks the skip, fires a ButtonClickEvent, waits for it and then redirects or forwards.
        try {
            WfStartedActivity activityIns = context.getStartedActivity();
            if (activityIns.getStatus().equals(WfStartedActivity.StartedActivityStatus.FINISHED)) {
                request.getRequestDispatcher("/template/workflow/task/simple/error.vm").forward(request, response);
                return null;
            }

            Integer clickedStepIndex=null;
            WfIndividualActivity individualActivity = activityIns.getActivityDefinition().getIndividualActivity();
            if (individualActivity instanceof WfActivity_DocumentApprovalMultiStep) {
                WfActivity_DocumentApprovalMultiStep wfadms=(WfActivity_DocumentApprovalMultiStep)individualActivity;
                clickedStepIndex = wfadms.getStepIndex(activityIns);
            }

            if ("POST".equals(request.getMethod())) {
            	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "procDoButton", "Wf");

                // A missing or non-numeric index throws NumberFormatException, which ends up
                // wrapped in RuntimeException below.
                int buttonIndex = Integer.parseInt(request.getParameter("clickedHandleButtonIndex"));

                // 互換チェック
                ProcessTool.checkCompatibleForOldSkipSetting(activityIns);

                // スキップボタンの場合は当該処理のスキップの妥当性をチェック
                if (ProcessTool.isSkipButton(activityIns, buttonIndex)) {
                    // Only the first registered SkipChecker is consulted. If it refuses, stored
                    // skip settings for the process are cleared and the edit page is shown again
                    // with its warning.
                    ExtensionPoints points = ExtensionPoints.getExtensionPoints();

                    List<SkipChecker> skipCheckers = points.getInstances(SkipChecker.class, null);

                    if (skipCheckers.size() > 0) {
                        SkipChecker skipChecker = skipCheckers.get(0);

                        WfStartedProcess startedProcess = activityIns.getStartedProcess();
                        if (!skipChecker.canSkip(startedProcess, activityIns)) {
                            // 当処理スキップを破棄
                            SkipSettingDAO.clear(startedProcess.getId(), 0);

                            request.setAttribute("taskWarningMessage", new HibikiMessageTool().get(skipChecker.getMessageKey(), "Wf"));
                            request.getRequestDispatcher("/template/workflow/task/simple/edit.vm").forward(request, response);
                            return null;
                        }
                    }
                }

                Account executor = SessionValidator.getAccount(request);
                ExecutingStandpoint statndpoint = new ExecutingStandpoint(request.getParameter("standpoint"));
                String comment = request.getParameter("comment");

                // On MySQL, supplementary characters are replaced before the comment is stored.
                if (SqlUtil.isMySQL()) {
                    comment = SqlUtil.replaceSupplementary(comment);
                }

                Map<String, String> params = new HashMap<String, String>();
                // These request values travel with the event; allowSkip is read by hasSkipInfo
                // during handle().
                params.put("turnDownStepIndex", request.getParameter("turnDownStepIndex"));
                params.put("allowSkip", request.getParameter("allowSkip"));

                ButtonClickEvent bce = new ButtonClickEvent(activityIns, buttonIndex, executor, comment, statndpoint, params);
                WfProcessDefinition def = activityIns.getStartedProcess().getProcessDefinition();
                if (def != null) {
                	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(def.getNumber()), "Wf");
                	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.revision, String.valueOf(def.getRevision()), "Wf");
                	AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(activityIns.getStartedProcess().getId()), "Wf");
                }

                // get() blocks until the event has been handled, so the redirect shows the updated
                // activity.
                Workflow.fire(bce).get();
                // Forwarding to the next item returns before the result audit value is set.
                if (Boolean.parseBoolean(request.getParameter("autoShowNext"))) {
                    return mapping.findForward("next");
                }

                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");
                String url = "WfStartedActivity.do?func=view&closeRefresh=true&vmode=popup&processId=" + activityIns.getStartedProcess().getId() + "&range=one&activityId=" + activityIns.getId() + "&clickedHandleButtonIndex=" + buttonIndex;
                // The step index is appended only for the multi-step approval subclass.
                if (clickedStepIndex!=null) {url += ("&clickedStepIndex="+clickedStepIndex);}
                ResponseWrapper.sendAbsoluteRedirect(response, url + relayOptions(request));
                return null;
            } else {
                request.getRequestDispatcher("/template/workflow/task/simple/edit.vm").forward(request, response);
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String relayOptions(HttpServletRequest request) {
        // Always yields "&popup=" followed by the trimmed parameter; for example " true " gives
        // "&popup=true", and a missing parameter gives "&popup=".
        String popup = StringUtils.trimToEmpty(request.getParameter("popup"));
        String option = String.format("&popup=%s", popup);
        return option;
    }

    public void setActivityFinishingFlag(WorkflowContext context, boolean flag){
        // The flag lives in the context under a class-qualified key; the getter returns false
        // while it is unset.
        String key = WfActivity_SimpleTask.class.getName() + ".ACTIVITY_FINISHING_FLAG";
        context.setData(key, flag);
    }
    public boolean getActivityFinishingFlag(WorkflowContext context){
        String key = WfActivity_SimpleTask.class.getName() + ".ACTIVITY_FINISHING_FLAG";
        Boolean flag = (Boolean)context.getData(key);
        return flag == null ? false : flag;
    }

    public static void setContextToRequest(WorkflowContext context, ServletRequest request)
    {
        // Exposes the activity, its definition, the process, the process definition, the context
        // and a ProcessTool as request attributes for templates.
        WfStartedActivity activityIns = context.getStartedActivity();
        request.setAttribute( "activity", activityIns );
        request.setAttribute( "activityDef", activityIns.getActivityDefinition() );
        request.setAttribute( "process", activityIns.getStartedProcess() );
        request.setAttribute( "processDef", activityIns.getStartedProcess().getProcessDefinition() );
        request.setAttribute( "workflowContext", context );
        request.setAttribute( "processTool", new ProcessTool(SessionValidator.getRequestSession()));
    }
    
    public SortedMap<Integer,PrincipalAndProxy> getWaitingPrincipalAndProxy(WfStartedActivity activity)
    {
        // Keeps only rows not yet executed, in ascending row order; for example, rows 0, 1 and 2
        // with row 1 executed give {0, 2}.
        SortedMap<Integer,PrincipalAndProxy> result = new TreeMap<Integer,PrincipalAndProxy>();

        SortedMap<Integer,PrincipalAndProxy> ppMap = activity.getPrincipalAndProxy();
        for( Integer rowNumber : ppMap.keySet() )
        {
            if(activity.isExecutedRow(rowNumber)){
                continue;
            }
            PrincipalAndProxy pp = ppMap.get(rowNumber);
            result.put(rowNumber, pp);
        }
        return result;
    }

    public String renderPrincipalAndProxyArray(ProcessTool processTool, WfStartedActivity ins) throws Exception
    {
        // Renders every row's principals and proxies, including rows already executed.
        return processTool.renderPrincipalAndProxyArray( ins.getPrincipalAndProxy() );
    }

    public String renderPrincipalAndProxyArrayHistory(ProcessTool processTool, WfStartedExecutingRow row) throws Exception
    {
        WfStartedActivity ins = row.getStartedActivity();
        // Passes the activity start date along with the assignments for the history view.
        return processTool.renderPrincipalAndProxyArrayHistory(
            ins.getPrincipalAndProxy(), ins.getStartDate());
    }

    public String renderStandPoint(WfStartedActivity ins, ExecutingStandpoint standpoint )
    {
        // The activity argument is unused; the text comes from the standpoint alone.
        return standpoint.getText();
    }

    public String renderStandPoint(WfStartedActivity ins, ExecutingStandpoint standpoint, String dateStr) throws Exception
    {
        return standpoint.getText(dateStr);
    }
    
    public String renderStandPoint(DatabaseSession dbSession, WfStartedActivity ins, ExecutingStandpoint standpoint, String dateStr) throws Exception 
    {
        // The database session and activity are unused; this behaves like the two-argument date
        // overload.
        return standpoint.getText(dateStr);
    }

    public String renderCommentAskerStandPoint(WfStartedActivity ins, ExecutingStandpoint standpoint )
    {
        String key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.commentAsker1";
        // The row number is shown 1-based; row 0 is displayed as 1.
        return Workflow.MESSAGE_TOOL.get(key, "Wf",
                standpoint.getRowNumber() + 1);
    }

    /**
     *この活動を実行する際、コメントを求めるかどうか
     * @return コメントを求める場合は<code>true</code>
     */
    public boolean isAskedForComment() {
        return askedForComment;
    }

    public void setAskedForComment(boolean askedForComment) {
        this.askedForComment = askedForComment;
    }

    public boolean isAskedForCommentMail() {
        return askedForCommentMail;
    }

    public void setAskedForCommentMail(boolean askedForCommentMail) {
        this.askedForCommentMail = askedForCommentMail;
    }

    /**
     *この活動を実行する際、コメントを求めるかどうか
     * @return コメントを求める場合は<code>true</code>
     */
    public boolean isAskedForComment(WfStartedActivity activityIns){
        // The started activity is ignored; the definition-level flag is returned.
        return this.isAskedForComment();
    }

    public List<AskedForComment> getAskedForCommenters() {
        return askedForCommenters;
    }

    public void addAskedForCommenters() {
        // askedForCommenters must already exist from initAskedForCommenters or fromBean.
        askedForCommenters.add(new AskedForComment());
    }

    public void deleteAskedForCommenters(int index) {
        askedForCommenters.remove(index);
    }

    /**
     * コメント情報配列を初期化します。
     */
    public void initAskedForCommenters() {
        // Starts with exactly one empty commenter entry.
        askedForCommenters = new ArrayList<AskedForComment>();
        addAskedForCommenters();
    }

    public boolean isSkipTurndown() {
        return skipTurndown;
    }

    public void setSkipTurndown(boolean skipTurndown) {
        this.skipTurndown = skipTurndown;
    }

    public boolean isSkipWhenNoAccount() {
        return skipWhenNoAccount;
    }

    public void setSkipWhenNoAccount(boolean skipWhenNoAccount) {
        this.skipWhenNoAccount = skipWhenNoAccount;
    }

    public boolean isSkipRegain() {
        return skipRegain;
    }

    public void setSkipRegain(boolean skipRegain) {
        this.skipRegain = skipRegain;
    }

    public boolean isShowSkipButton_turndown() {
        return showSkipButton_turndown;
    }

    public void setShowSkipButton_turndown(boolean showSkipButton_turndown) {
        this.showSkipButton_turndown = showSkipButton_turndown;
    }

    public boolean isShowSkipButton_regain() {
        return showSkipButton_regain;
    }

    public void setShowSkipButton_regain(boolean showSkipButton_regain) {
        this.showSkipButton_regain = showSkipButton_regain;
    }

    public String getCompatibleMarkForSkip() {
        return compatibleMarkForSkip;
    }

    public void setCompatibleMarkForSkip(String compatibleMarkForSkip) {
        this.compatibleMarkForSkip = compatibleMarkForSkip;
    }

    @Override
    public ActionForward struts_askedForCommentButton(WorkflowContext context, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Only the provideComment operation is handled: it saves the answer, then forwards to the
        // next item or redirects to the document or activity view. Any other request returns null.
        WfStartedActivity activityIns = context.getStartedActivity();

        String operation = request.getParameter("operation");
        if (!StringUtil.isEmpty(operation)) {
            if ("provideComment".endsWith(operation)) {
                ExecutingStandpoint statndpoint = new ExecutingStandpoint(request.getParameter("standpoint"));
                String answerComment = request.getParameter("comment");
                saveProvideComment(context, activityIns, statndpoint, answerComment);

                //書類を含む場合は書類画面へ遷移する
                String url = "";
                // The includeDoc request attribute, when TRUE, sends the user to the document
                // receipt screen instead of the activity view.
                if (Boolean.TRUE.equals(request.getAttribute("includeDoc"))) {
                	url = "WfDocument.do?func=receipt&closeRefresh=true&processId=" + activityIns.getStartedProcess().getId() + "&activityId=" + activityIns.getId() + "&popup=true&showListButton=true&fromDetail=false&clickedHandleButtonType=answerComment";
                } else {
                	url = "WfStartedActivity.do?func=view&closeRefresh=true&vmode=popup&processId=" + activityIns.getStartedProcess().getId() + "&range=one&activityId=" + activityIns.getId() + "&clickedHandleButtonType=answerComment";
                }

                // The next-item forward is decided after the comment has already been saved.
                if (Boolean.parseBoolean(request.getParameter("autoShowNext"))) {
                    return mapping.findForward("next");
                }

                try {
                    ResponseWrapper.sendAbsoluteRedirect(response, url + relayOptions(request));
                    return null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Reached when no matching operation was posted.
        return null;
    }

    @Override
    public void saveProvideComment(WorkflowContext context, WfStartedActivity activityIns, ExecutingStandpoint statndpoint, String answerComment) {
        // Saves the answer for the standpoint's row, publishes an answered-comment event, then
        // reindexes the process through whichever full-text mode is active. An indexing failure is
        // wrapped in RuntimeException after the comment has been saved.
        new WfStartedProcessManager().saveProvideComment(context, statndpoint.getRowNumber(), answerComment);
        WorkflowEventPublisher.publishAnsweredCommentEvent(activityIns.getStartedProcess()
                                                          ,activityIns
                                                          ,SessionValidator.getRequestAccount()
                                                          ,statndpoint
                                                          ,answerComment);
        try {
            if (FullTextSearchExecutor.getInstance().isLuxorService()) {
                String indexType = "Process";
                FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.UPDATE, activityIns.getStartedProcess().getId());
                FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
            } else {
                Application.getHibikiApplication().getIndexer().addIndexSyncronize(new IndexableWfStartedProcess(activityIns.getStartedProcess()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the standpoint and comment from the request and returns the manager's result. Unlike
     * the public overload, it publishes no event and does no reindexing.
     */
    protected int saveProvideComment(WorkflowContext context, HttpServletRequest request) {
        ExecutingStandpoint statndpoint = new ExecutingStandpoint(request.getParameter("standpoint"));
        return new WfStartedProcessManager().saveProvideComment(context, statndpoint.getRowNumber(), request.getParameter("comment"));
    }
}
