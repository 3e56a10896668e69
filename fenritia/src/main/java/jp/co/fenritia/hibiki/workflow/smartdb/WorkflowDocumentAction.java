/*
 * Shows, saves and runs item control on a database document while it takes part in a workflow
 * process, and starts processes from a document. Each request first finds the started process, by
 * activity id, by process id, or by the newest process linked to the record. It then checks
 * whether the user is an assignee of the single waiting document task for this exact record.
 * Assignees get the task's block permissions and a permissive document checker tied to the
 * workflow context on the request; other users get block permissions from the record's reader and
 * writer roles. Block permission changes are made on a cloned binder stored as the "binder"
 * request attribute, before the parent DocumentAction renders or saves. After a save, the process
 * title, date limit and priority are synced from the document, and a clicked handle button fires a
 * workflow event.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;
import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.module.LazyMenuManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.itemcontrol.MustInputControlData;
import jp.co.fenritia.hibiki.smartdb.lookfeel.DocumentDisplayTool;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.hibiki.smartdb.lookfeel.WorkflowDisplayTool;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.toolbox.widgets.TopMenu;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.WfStartEvent;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.SkipChecker;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSettingDAO;
import jp.co.fenritia.hibiki.workflow.process.dao.StartedProcessDAO;
import jp.co.fenritia.hibiki.workflow.role.AnyUser;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.hibiki.workflow.struts.StartedActivityAction;
import jp.co.fenritia.hibiki.workflow.struts.StartedActivityForm;
import jp.co.fenritia.hibiki.workflow.struts.extension.StartProcessExtension;
import jp.co.fenritia.hibiki.workflow.util.OrderComparator;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.DocumentAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.menu.impl.MenuImpl;
import jp.co.fenritia.insuite.common.menu.impl.MenuItemImpl;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordHttpRequestBackedProxy;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.LabelData;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.hibernate.Session;
import org.seasar.framework.util.StringUtil;

/**
 * ワークフローの処理と連携して文書の表示・更新を行うDocumentAction。
 */
public class WorkflowDocumentAction extends DocumentAction {

    /**
     * Shared logger for lookups that fall back to plain document handling, and for failed checks.
     */
    private static final Log log = LogFactory.getLog(WorkflowDocumentAction.class);

    /**
     * Runs before every dispatched method. When a WorkflowDocumentForm arrives without a positive
     * process id, the newest process linked to this binder and record is filled in, so view,
     * update and the other methods can work from a plain document link. When no process is linked,
     * the id is left as it was sent.
     */
    @Override
    protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, String method) throws Exception {
        if (form instanceof WorkflowDocumentForm) {
            WorkflowDocumentForm f = (WorkflowDocumentForm) form;
            if (f.getProcessId() <= 0) {
                Binder binder = getBinder(f, request, SessionValidator.getAccount(request));
                // The binder comes from the parent getBinder with the session account, and its id
                // together with the form's record id keys the link lookup.
                Long pid = LinkTables.getNewestLinkedProcessId(binder.getId(), f.getRecordId());
                if (pid != null) {
                    f.setProcessId(pid);
                }
            }
        }
        return super.dispatchMethod(mapping, form, request, response, method);
    }

    /**
     * Finds the binder and record reference that the process holds for this document, which
     * carries the per-block reader and writer roles. Returns null when no reference names this
     * binder and record; callers turn that null into an access-denied error.
     */
    private BinderRecord getBinderRecord(Binder binder, long recordId, WfStartedProcess process, Session session)
            throws SQLException {
        // An activity that LinkTables registers as holding document permissions for the record is
        // tried first, using the session passed in. Only when there is none are the process's
        // started activities searched.
        Long actId = LinkTables.getActivityIdWithDocumentPermissions(binder.getId(), recordId);
        if (actId != null) {
            WfStartedProcessManager man = new WfStartedProcessManager();
            WfStartedActivity act = man.getStartedActivityInfo(session, actId);
            return findBinderRecordViaActivity(act, binder, recordId);
        } 
        // otherwise search via the activities of the process
        WfStartedProcessManager man = new WfStartedProcessManager();
        // This fallback path reads through the thread-local Hibernate session, not through the
        // session parameter.
        List<WfStartedActivity> acts = man.getStartedActivityList(Workflow.getThreadLocalHibernateSession(), process
                .getId());
        // A process with no started activities has nothing to search, so the result is null.
        if (acts == null || acts.size() == 0) {
            return null;
        }
        // The first entry after sorting on the activity id column is used; when that entry is the
        // end activity, the entry after it is read instead.
        Collections.sort(acts, new OrderComparator("TBL_WF_IACTV.IACTV_ID", -1, -1));
        WfStartedActivity act = acts.get(0);
        if (act.getActivityDefinition().isEndActivity()) {
            act = acts.get(1);
        }
        return findBinderRecordViaActivity(act, binder, recordId);
    }

    /**
     * Loads the facade of the activity's process definition and scans its pVar definitions. Each
     * pVar of type brd_doc is read from the activity as a string and parsed into a BinderRecord,
     * and the first one naming exactly this binder id and record id is returned. Blank values and
     * references to other documents are skipped, so null means the activity holds no reference to
     * this document.
     */
    private BinderRecord findBinderRecordViaActivity(WfStartedActivity act, Binder binder, long recordId) {
        WfProcessDefinition definition = act.getStartedProcess().getProcessDefinition();
        WfProcessDefinitionManager man = new WfProcessDefinitionManager();
        WfProcessDefinitionFacade bean = man.loadFacade(definition);
        Collection<WfPVarDefinition> pvars = bean.getPVarUnmodifiableCollection();
        for (WfPVarDefinition pvar : pvars) {
            if ("brd_doc".equals(pvar.getType())) {
                String s = (String) act.getPVarValue(pvar);
                if (StringUtils.isNotBlank(s)) {
                    BinderRecord r = new BinderRecord(s);
                    if (r.getBinderId() == binder.getId() && r.getRecordId() == recordId) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only when the activity's document task targets the same binder id and record id as the
     * request form, so assignee rights apply only to the document that the waiting task is about.
     * A null record, as for a non-document task, gives false.
     */
    private boolean isStartedActivityMatchesActionForm(WfStartedActivity isact, DocumentForm actionForm) {
        BinderRecord rec = findBinderRecordInStartedActivity(isact);
        boolean same;
        if (rec != null && rec.getBinderId() == actionForm.getBinderId() && rec.getRecordId() == actionForm.getRecordId()) {
            same = true;
        } else {
            same = false;
        }
        return same;
    }

    /**
     * Yields the record targeted by the activity only when its individual activity is a
     * WfActivity_DocumentTask. A missing definition, a missing individual activity or any other
     * activity type gives null.
     */
    private BinderRecord findBinderRecordInStartedActivity(WfStartedActivity act) {
        BinderRecord rec = null;
        WfActivityDefinition<?> definition = act.getActivityDefinition();
        if (definition != null) {
            WfIndividualActivity individual = definition.getIndividualActivity();
            if (individual != null && individual instanceof WfActivity_DocumentTask) {
                rec = ((WfActivity_DocumentTask) individual).getTargetRecord(act);
            }
        }
        return rec;
    }

    /**
     * Clears the clone's cabinet reference and stores the clone as the "binder" request attribute,
     * which later code in the same request reads. It returns the form of the clone's cabinet, and
     * callers change block view and edit flags on that form. Each call stores a new clone, so
     * callers must apply their changes to the form returned by their latest call.
     */
    private SmartForm getWorkingCopySmartForm(HttpServletRequest request, Binder binder)
            throws CloneNotSupportedException, BinderException {
        // 下層のコードを壊さないように、クローンしたバインダーをセットし直す
        BinderImpl nBinder = ((BinderImpl) binder).clone();
        nBinder.setSmartCabinet(null);
        request.setAttribute("binder", nBinder);
        return nBinder.getSmartCabinet().getForm(true);
    }

    /**
     * View path for a user who is not an assignee of the waiting document task, or for a process
     * without a single such task. The delete button follows the process-aware delete rule, and the
     * operation history button is offered only to users allowed to view the process. Per-block
     * roles from the process's BinderRecord are then applied to a working copy of the form. A
     * process holding no reference to this document ends in access denied.
     */
    private ActionForward view_担当以外(ActionMapping mapping, DocumentForm actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages, WfStartedProcess process, Session session)
            throws Exception {
        Account account = SessionValidator.getAccount(request);
        Binder binder = getBinder(actionForm, request, account);
        actionForm.getParts().setVisible("deleteButton", isDeletable(account, binder, actionForm.getRecordId(), process.getId()));
        if (ProcessAuthorityManager.canViewInstance(process, account)) {
            request.setAttribute("process", process);
            request.setAttribute("customActionButtonTemplate", "/template/workflow/smartdb/operation_history_button.vm");
        }
        BinderRecord record = getBinderRecord(binder, actionForm.getRecordId(), process, session);
        if (record == null) {
            ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
            throw e;
        }
        // A finished process whose record carries no block permissions is shown with the plain
        // document permissions and no block changes.
        if (ProcessTool.isFinishedProcess(process) && !record.hasBlockPermissions()) {
            return super.view(mapping, actionForm, request, response, actionMessages);
        }
        SmartForm f = getWorkingCopySmartForm(request, binder);

        // Only SimpleLayoutBlock instances are touched, and blocks marked as inheritors keep their
        // configured settings. A non-null reader list opens the block to accounts that
        // RoleManager.indirectlyContainsAccount finds in it, and hides the block from everyone
        // else by clearing its viewable groups. Writer lists do the same for editing. A null list
        // leaves the configured setting in place.
        for (FormBlock blck : f.getBlockList().getList()) {
            if (blck instanceof SimpleLayoutBlock) {
                SimpleLayoutBlock block = (SimpleLayoutBlock) blck;
                if (record.isInheritor(block.getId())) {
                    continue;
                }
                List<Role> readers = record.getReaders(block.getId());
                if (readers != null) {
                    if (RoleManager.indirectlyContainsAccount(null, readers, account)) {
                        block.setRestrictViewFlag(false);
                        block.setViewableConditionFilter(null, false, null);
                    } else {
                        block.setRestrictViewFlag(true);
                        block.setViewableGroups("");
                    }
                }
                // Writers are handled independently of readers, so a block can end up viewable but
                // not editable, or the reverse.
                List<Role> writers = record.getWriters(block.getId());
                if (writers != null) {
                    if (RoleManager.indirectlyContainsAccount(null, writers, account)) {
                        block.setRestrictEditFlag(false);
                        block.setEditableConditionFilter(null, false, null);
                    } else {
                        block.setRestrictEditFlag(true);
                        block.setEditableGroups("");
                    }
                } else {
                    if (process.getStatus() == WfStartedProcess.StartedProcessStatus.FINISHED) {
                        // 終了済みの場合もここでは書き込み制限を行わない
                    }
                }
            }
        }
        // Passes the system setting to the template so it can decide what to show when no block
        // ends up editable.
        setShowErrorFlag(request);
        return super.view(mapping, actionForm, request, response, actionMessages);
    }
    
    /**
     * Copies the title item's value into the process title after a save. The saved data is read
     * from the "formData" request attribute.
     */
    private void updateProcessTitle(WorkflowDocumentForm actionForm, HttpServletRequest request) throws Exception {
        DataRecord dataRecord = (DataRecord)request.getAttribute("formData");
        if(dataRecord == null) {
            return;
        }
        // Nothing is updated when the attribute is absent, when the process is not working, when
        // title sync is off, when the process is bound to another binder, or when the value is
        // empty.
        String title = getItemDataStringToUpdateProcessTitle(actionForm.getBinderId(), actionForm.getProcessId(), dataRecord);
        if(StringUtil.isEmpty(title)) {
            return;
        }
        // Titles longer than 80 characters are cut, so a 95-character value stores only its first
        // 80 characters.
        if(title.length() > 80) {
            title = title.substring(0, 80);
        }
        StartedProcessDAO dao = new StartedProcessDAO();
        dao.updateProcessTitle(actionForm.getProcessId(), title);
    }

    // 処理タイトルを更新する場合に、処理タイトル対象項目名を取得する
    private String getDisplayItemNameForUpdateProcessTitle(long iprcId,  DataRecord dataRecord) throws Exception {
        // Returns the item name used in the empty-title message. It gives null when title sync is
        // off, when no title item is set, or when the process is not working. The id 9002 gives
        // the localized label under DocumentList.Common.title.label, and any other id gives the
        // form item's title.
        WfProcessDefinitionSmartDB binderInfo = getProcessingBinderInfo(iprcId);
        if(binderInfo == null || !binderInfo.getIndividualSmartDB().isProcessTitleUpdate()) {
            return null;
        }
        Integer titleItemId = binderInfo.getIndividualSmartDB().getTitleItemId();
        String displayItemName = null;
        if(titleItemId == null|| titleItemId == 0) {
            // 未選択の場合は項目名なし
        } else if(titleItemId == 9002) {
            HibikiMessageTool tool = new HibikiMessageTool();
            displayItemName = tool.get("DocumentList.Common.title.label", "CAB");
        } else {
            Binder binder = binderInfo.getBinder();
            SmartCabinet cabinet = binder.getSmartCabinet();
            SmartForm form = cabinet.getForm();
            FormItem item = form.findItem(titleItemId);
            // An item without a title is shown as its id in brackets followed by its localized
            // type description, so item 12 gives "[12]" and then that type text.
            displayItemName = StringUtil.isEmpty(item.getTitle()) ?
                    String.format("[%d]%s", titleItemId, item.getLocalizedTypeDescriptor())
                    : item.getTitle();
        }
        return displayItemName;
    }
    
    /**
     * Syncs the process priority from a radio or select item after a save. Nothing happens unless
     * the process definition is bound to this binder id, a priority item is configured, and
     * priority sync is on.
     */
    private void updateProcessPriority(WfStartedProcess process, long binderId, DataRecord dataRecord)
    throws Exception {
        if(dataRecord == null) {
            return;
        }
        WfProcessDefinitionSmartDB binderInfo = process.getProcessDefinition().getBinderInfo();
        // getBinderId returns a Long that is unboxed for the != comparison with the long
        // parameter, so the null check has to come before it.
        if(binderInfo == null || binderInfo.getBinderId() == null || binderInfo.getBinderId() != binderId) {
            return;
        }
        
        WfIndividualSmartDB individual = binderInfo.getIndividualSmartDB();
        Integer priorityItemId = individual.getPriorityItemId();
        if(priorityItemId == null || priorityItemId == 0 || !individual.isSynchronizePriority()) {
            return;
        }
        
        Binder binder = BRD.getBinderDAO().findById(binderId);
        SmartForm form = binder.getSmartCabinet().getForm();
        FormItem item = form.findItem(priorityItemId.intValue());
        // Only choice items can map to a priority; any other item type is ignored.
        if(!(item instanceof RadioItem) && !(item instanceof SelectItem)) {
            return;
        }
        
        FormItemData itemData = dataRecord.getData(priorityItemId.intValue());
        if(itemData instanceof ChoiceData) {
            Map<Long, String> selectedMap = ((ChoiceData)itemData).getSelectedMap();
            ProcessPriority newPriority = ProcessPriority.NORMAL;
            // The first key of the selected map is looked up in the priority mapping, and no
            // selection or no mapping gives NORMAL. For example, option 5 mapped to 2 gives
            // ProcessPriority.valueOf(2).
            if(selectedMap.size() > 0) {
                int optionId = selectedMap.keySet().iterator().next().intValue();
                Integer priorityId = individual.getPriorityMapping().get(optionId);
                if(priorityId != null) {
                    newPriority = ProcessPriority.valueOf(priorityId.intValue());
                }
            }
            // The process is updated and flushed through the thread-local session only when the
            // priority really changes.
            ProcessPriority oldPriority = process.getPriority();
            if(!newPriority.equals(oldPriority)) {
                process.setPriority(newPriority);
                Session session = Workflow.getThreadLocalHibernateSession();
                session.update(process);
                session.flush();
            }
        }
    }

    /**
     * 変更可能な「処理期限」の項目から、 処理期限を更新する
     */
    private void updateProcessDateLimit(WfStartedProcess process, long binderId, DataRecord dataRecord)
    throws Exception {
        // Only a date-only (year-month-day) item of the bound binder is used, and only with date
        // limit sync on and a configured item id.
        if(dataRecord == null) {
            return;
        }
        WfProcessDefinitionSmartDB binderInfo = process.getProcessDefinition().getBinderInfo();
        if(binderInfo == null || binderInfo.getBinderId() == null || binderInfo.getBinderId() != binderId) {
            return;
        }
        
        WfIndividualSmartDB individual = binderInfo.getIndividualSmartDB();
        Integer dateLimitItemId = individual.getDateLimitItemId();
        if(dateLimitItemId == null || dateLimitItemId == 0 || !individual.isSynchronizeDateLimit()) {
            return;
        }
        
        Binder binder = BRD.getBinderDAO().findById(binderId);
        SmartForm form = binder.getSmartCabinet().getForm();
        FormItem item = form.findItem(dateLimitItemId.intValue());
        // 日付のみの日付項目以外は対象外
        if(!(item instanceof DateItem) || ((DateItem)item).getDisplayMode() != DateItem.MODE_YMD) {
            return; 
        }
        
        FormItemData itemData = dataRecord.getData(dateLimitItemId.intValue());
        if(itemData instanceof DateData) {
            TimeZone tz = SessionValidator.getRequestTimeZone();
            DateData dateData = (DateData)itemData;
            // The new value is serialized as yyyy-MM-dd in the request time zone and trimmed. It
            // is then compared as text with the stored limit, so an unchanged day causes no write.
            String dateLimit = DateUtil.serializeDate(dateData.getDateValue(), tz, "yyyy-MM-dd");
            dateLimit = StringUtils.trimToEmpty(dateLimit);
            String oldDateLimit = StringUtils.trimToEmpty(DateUtil.serializeLocalDate(process.getDateLimit()));
            if (oldDateLimit.equals(dateLimit)) {
                return;
            }
            
            // A non-empty date earlier than today in the request time zone is ignored, and the old
            // limit stays. Strings in yyyy-MM-dd order compare in calendar order, which is what
            // lets compareTo decide this. An empty value skips the check and is passed on to
            // parseLocalDate and stored.
            if (!StringUtils.isEmpty(dateLimit)) {
                String curDate = DateUtil.serializeDate(new Date(), tz, "yyyy-MM-dd");
                if (dateLimit.compareTo(curDate) < 0) {
                    return;
                }
            }
            
            // The update and flush go through the thread-local Hibernate session, so the new limit
            // is written to the database before the request continues.
            process.setDateLimit(DateUtil.parseLocalDate(dateLimit));
            Session session = Workflow.getThreadLocalHibernateSession();
            session.update(process);
            session.flush();

        }
    }
    

    /**
     * 処理中の処理のバインダー情報を取得する
     */
    private WfProcessDefinitionSmartDB getProcessingBinderInfo(long iprcId) throws Exception {
        // Looks the process up through the server SmartdbAPI and returns its binder settings only
        // while its status is WORKING. A missing process, any other status, or a definition
        // without binder settings gives null, so the title check and title update never act on a
        // process that is not working.
        ProcessManager pm = SmartdbAPI.getServerSmartdbAPI().getProcessManager();
        ProcessInstance processInstance = pm.getProcessInstance(iprcId);
        // 処理中以外の場合は対象外
        if(processInstance == null || ProcessStatus.WORKING != processInstance.getStatus()) {
            return null;
        }
        
        // The API returns a wrapped definition; getAdaptee reaches the WfProcessDefinition that
        // carries the binder settings.
        WfProcessDefinition prcDef = ((WorkflowContext.WrappedProcessDefinition)processInstance.getDefinition()).getAdaptee();
        WfProcessDefinitionSmartDB binderInfo = prcDef.getBinderInfo(); 
        if(binderInfo == null) {
            return null;
        }
        return binderInfo;
    }

    
    /**
     * Works out the title a save would give the process. A null or 0 item id gives null. The id
     * 9002 takes the document title that BinderService computes from the binder's form and the
     * record. Any other id takes the item data's toString.
     */
    private String getItemDataStringToUpdateProcessTitle(WfProcessDefinitionSmartDB binderInfo, DataRecord dataRecord)
    throws Exception {
        Integer titleItemId = binderInfo.getIndividualSmartDB().getTitleItemId();
        String title = null;
        if(titleItemId == null|| titleItemId == 0) {
            // 未選択の場合は更新しない
        } else if(titleItemId == 9002) {
            SmartForm form = binderInfo.getBinder().getSmartCabinet().getForm();
            title = BinderService.singleton.getDocumentTitle(form, dataRecord);

        } else {
            // データ選択の場合もそのデータを取得して返す
            FormItemData data = dataRecord.getData(titleItemId);
            // Label items and missing data give null, which callers treat either as nothing to
            // update or as an empty title.
            if(data != null && !(data instanceof LabelData)) {
                title = data.toString();
            }
        }
        return title;
    }
    
    /**
     * Applies the shared rule after checking that the process is working, has title sync on, and
     * is bound to the binder the form was submitted for; if any of these fails, the result is
     * null.
     */
    private String getItemDataStringToUpdateProcessTitle(long formBinderId, long iprcId, DataRecord dataRecord) throws Exception {
        WfProcessDefinitionSmartDB binderInfo = getProcessingBinderInfo(iprcId);
        // 処理タイトルを更新しない、もしくは更新対象外のバインダーの場合はそのまま抜ける
        if(binderInfo == null || !binderInfo.getIndividualSmartDB().isProcessTitleUpdate()
                || binderInfo.getBinderId() == null || binderInfo.getBinderId() != formBinderId) {
            return null;
        }
        return getItemDataStringToUpdateProcessTitle(binderInfo, dataRecord);
    }

    /**
     * Chooses between the assignee view and the non-assignee view. Without a process id, the plain
     * document view is shown. Otherwise the process must exist and have exactly one waiting
     * activity. That activity must be a document task on this very record, and the user must hold
     * a standpoint other than starter on it. Failing any of these leads to view_担当以外; passing all
     * of them leads to _view.
     */
    @Override
    public ActionForward view(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages) throws Exception {
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;
        Account user = SessionValidator.getAccount(request);
        long processId = actionForm.getProcessId();

        // showActDetail=true asks for the activity and process details shown in the
        // started-and-done panel. The flag itself is copied into the request either way.
        String showActDetail = StringUtils.trimToEmpty(request.getParameter("showActDetail"));
        request.setAttribute("myStartedAndMyDoneFlag", showActDetail);
        if ("true".equals(showActDetail)) {
            long activityId = actionForm.getActivityId();
            if (activityId != 0) {
            request.setAttribute("myStartedAndMyDoneActDetail", ProcessUtil.getStartedActivity(activityId));
                // An activity whose status is anything but WAITING is flagged as ended for the
                // panel.
                if (!ProcessUtil.getStartedActivity(activityId).getStatus().toString().equals("WAITING")) {
                    request.setAttribute("myStartedAndMyDoneEndAct", "true");
                }
            }
            if (processId != 0) {
                ProcessManager pm = SmartdbAPI.getServerSmartdbAPI().getProcessManager();
                ProcessInstance processInstance = pm.getProcessInstance(processId);
                request.setAttribute("myStartedAndMyDoneProInstance", processInstance);
    
                ProcessTool tool = new ProcessTool();
                // The start date format follows the ProcessTool seconds setting and is rendered in
                // the request's time zone.
                java.text.SimpleDateFormat sdf;
                if (tool.isDisplaySeconds()) {
                    sdf = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                } else {
                    sdf = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm");
                }
                sdf.setTimeZone(SessionValidator.getRequestTimeZone());
                String str = sdf.format(processInstance.getStartDate());
                request.setAttribute("myStartedAndMyDoneProInstanceStartDate", str);
                
                // The starter's id is resolved to a full Account so the panel can show it.
                int accountid = processInstance.getStarter().getId();
                Account account = jp.co.fenritia.insuite.system.Application.getHibikiApplication().getAccountManager()
                        .getAccountInstance(accountid);
                request.setAttribute("myStartedAndMyDoneProInstanceStarter", account);
            }
            request.setAttribute("myStartedAndMyDoneActId", activityId);
            request.setAttribute("myStartedAndMyDoneProId", processId);
        }
        
        // A form without a process id keeps the plain document behaviour of the parent action.
        if (processId == 0) {
            return super.view(mapping, actionForm, request, response, actionMessages);
        }
        WfStartedProcessManager man = new WfStartedProcessManager();
        Session session = Workflow.getThreadLocalHibernateSession();
        WfStartedProcess process = man.getStartedProcessInfo(session, processId);
        if (process == null) {
            log.warn("could not find process #" + processId);
            return super.view(mapping, actionForm, request, response, actionMessages);
        }
        // Zero or several waiting activities mean there is no single task the user could act on
        // here.
        List<WfStartedActivity> tasks = man.getStartedActivityInfo(session, processId,
                WfStartedActivity.StartedActivityStatus.WAITING);
        if (tasks.size() != 1) {
            log.trace("could not find a single waiting task for process #" + processId);
            return view_担当以外(mapping, actionForm, request, response, actionMessages, process, session);
        }
        WfStartedActivity isact = tasks.get(0);
        WfIndividualActivity iact = isact.getActivityDefinition().getIndividualActivity();
        if (!(iact instanceof WfActivity_DocumentTask)) {
            log.trace("single waiting task for process #" + processId + " is not a DocumentTask, but" + iact);
            return view_担当以外(mapping, actionForm, request, response, actionMessages, process, session);
        }
        
        if (!isStartedActivityMatchesActionForm(isact, actionForm)) {
            log.trace("requested document does not match the waiting task for current activity " + isact);
            return view_担当以外(mapping, actionForm, request, response, actionMessages, process, session);
        }
        // When the current user started the process and it is still working, regain attributes are
        // set, but only if ProcessUtil.canRegain allows it for this activity.
        if (process.getStarter().getId() == SessionValidator.getRequestAccount().getId() && 
        WfStartedProcess.StartedProcessStatus.WORKING.equals(process.getStatus())) {
            if(ProcessUtil.canRegain(isact)) {
                request.setAttribute("processId", process.getId());
                request.setAttribute("activityInsId", isact.getId());
                // 引き戻しボタンはテンプレートで表示する
                request.setAttribute("regainButtonName", ProcessUtil.getRegainButtonName(isact));
                request.setAttribute("processButtonsTemplate", "/template/workflow/smartdb/processButtonsTemplate.vm");
            }
        }
        // Starter standpoints are excluded here, so a starter who is not also an assignee or proxy
        // still gets the non-assignee view, with the regain attributes set above.
        if (ExecutingStandpoint.getExecutingStandpointListWithoutStarter(isact, user).isEmpty()) {
            
            log.trace("for process #" + processId + " the user " + user + " is not a principal and proxy for activity #"
                    + isact.getId());
            return view_担当以外(mapping, actionForm, request, response, actionMessages, process, session);
        }
        return _view(mapping, actionForm, request, response, actionMessages, user, isact);
    }

    /**
     * Returns the single waiting document-task activity of the process when it targets the form's
     * binder and record and the user holds an executing standpoint on it; otherwise it returns
     * null. The includeCommenter flag is passed on to the standpoint lookup.
     */
    private WfStartedActivity assert担当(HttpServletRequest request, DocumentForm actionForm, WfStartedProcess process,
            WfStartedProcessManager man, Session session, Account user, boolean includeCommenter) throws BinderException,
            CloneNotSupportedException {
        long processId = process.getId();
        List<WfStartedActivity> tasks = man.getStartedActivityInfo(session, processId,
                WfStartedActivity.StartedActivityStatus.WAITING);
        if (tasks.size() != 1) {
            return null;
        }
        WfStartedActivity isact = tasks.get(0);
        WfIndividualActivity iact = isact.getActivityDefinition().getIndividualActivity();
        if (!(iact instanceof WfActivity_DocumentTask)) {
            return null;
        }
        if (!isStartedActivityMatchesActionForm(isact, actionForm)) {
            return null;
        }
        // The checks run from cheapest to most specific, and any failure returns null before the
        // request is changed.
        if (ExecutingStandpoint.getExecutingStandpointList(isact, user, includeCommenter).isEmpty()) {
            return null;
        }
        // On success the WorkflowContext is stored on the request through WfActivity_SimpleTask,
        // so calling this method changes the request even when a caller only tests the result for
        // null.
        WfActivity_SimpleTask.setContextToRequest(new WorkflowContext(session, isact), request);
        return isact;
    }

    /**
     * Binder lookup for assignees. A binder already stored under "binder" in the request, which
     * may be a working copy, is reused.
     */
    protected Binder getBinder_担当者(DocumentForm actionForm, HttpServletRequest request, Account account)
            throws BinderException {
        Binder binder = (Binder) request.getAttribute("binder");
        if (binder != null) {
            return binder;
        }
        // Otherwise the form's binder id must be non-zero and must name an existing binder that is
        // not of cabinet type; in any other case a "no binder" error is raised.
        if (actionForm.getBinderId() == 0) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        binder = new jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO().findById(actionForm.getBinderId());
        if (binder == null || binder.getType() == Binder.TYPE_CABINET) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // The loaded binder is cached in the request so later steps of the same request reuse it.
        request.setAttribute("binder", binder);
        return binder;
    }

    @Override
    protected DocumentAuthorityChecker getDocumentAuthorityChecker(HttpServletRequest request, Binder binder,
            DataRecord dataRecord, Account viewer) throws BinderException {
        // When a "workflowContext" request attribute is present, document rights come from the
        // workflow instead of the binder. Viewing, editing and printing are allowed, while
        // deleting, bulk operations and locking are not. The document reports itself as neither
        // locked nor unlocked, and the ACL is null. Block-level limits are applied separately, on
        // the working copy of the form.
        if (request.getAttribute("workflowContext") != null) {
            return new DocumentAuthorityChecker() {
                @Override
                public List<Integer> getACL(int forAccessMode) {
                    return null;
                }

                @Override
                public boolean isBulkOperatable() {
                    return false;
                }
                

                @Override
                public boolean isDeletable() {
                    return false;
                }

                @Override
                public boolean isEditable() {
                    return true;
                }

                @Override
                public boolean isPrintable() {
                    return true;
                }

                @Override
                public boolean isViewable() {
                    return true;
                }

                @Override
                public Account getLockAccount() {
                    return null;
                }

                @Override
                public Date getLockDate() {
                    return null;
                }

                @Override
                public boolean isLockable() {
                    return false;
                }

                @Override
                public boolean isLocked() {
                    return false;
                }

                @Override
                public boolean isUnLockable() {
                    return false;
                }

                @Override
                public boolean isUnLocked() {
                    return false;
                }

                @Override
                public boolean isEditableIfNotLocked() {
                    return true;
                }
            };
        }
        // Without the attribute, the parent's binder-based checker decides.
        return super.getDocumentAuthorityChecker(request, binder, dataRecord, viewer);
    }

    /**
     * Assignee view. It sets the workflow context, applies the task's internal-document block
     * permissions to a working copy of the form, and renders through the parent view.
     */
    private ActionForward _view(ActionMapping mapping, DocumentForm actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages, Account user, WfStartedActivity isact)
            throws Exception {
        WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(), isact);
        WfActivity_SimpleTask.setContextToRequest(context, request);
        WfActivity_DocumentTask task = (WfActivity_DocumentTask) isact.getActivityDefinition().getIndividualActivity();
        Binder binder = getBinder_担当者(actionForm, request, user);
        SmartForm form = getWorkingCopySmartForm(request, binder);
        for (FormBlock block : form.getBlockList().getList()) {
            task.adjustLayoutBlockPermissions_InternalDocument(isact, block);
        }
        // Assignees never see the delete button here, and the operation history button is always
        // added.
        actionForm.getParts().setVisible("deleteButton", false);
        request.setAttribute("customActionButtonTemplate", "/template/workflow/smartdb/operation_history_button.vm");
        ActionForward f = super.view(mapping, actionForm, request, response, actionMessages);
        // The "editButtonPosition" attribute left behind by the parent view is removed once the
        // forward is known.
        request.removeAttribute("editButtonPosition");
        return f;
    }

    /**
     * Assignee edit screen. It sets the context and the task's block permissions, swaps in the
     * workflow top and bottom templates, and hides the standard action part before the parent
     * prepares the edit page.
     */
    private ActionForward _update(ActionMapping mapping, DocumentForm actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages, Account user, WfStartedActivity isact,
            WfStartedProcessManager man) throws Exception {
        WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(), isact);
        WfActivity_SimpleTask.setContextToRequest(context, request);
        Binder binder = getBinder_担当者(actionForm, request, user);
        setActivityAuthorityToForm(request, isact, context, binder, actionForm.getRecordId());
        
        request.setAttribute("topCustomTemplate", "/template/workflow/smartdb/view_top.vm");
        actionForm.getParts().setVisible("action", false);
        request.setAttribute("bottomCustomTemplate", "/template/workflow/smartdb/view_bottom.vm");
        ActionForward f = super.update(mapping, actionForm, request, response, actionMessages);
        // The display tools are built after super.update so that they pick up the button position
        // the parent stored; that attribute is then cleared.
        WorkflowDisplayTool wfDisplayTool = new WorkflowDisplayTool(binder);
        wfDisplayTool.setFormSettingButtonPosition((Binder.ButtonPosition) request.getAttribute("editButtonPosition"));
        request.setAttribute("displayTool", wfDisplayTool);
        DocumentDisplayTool docDisplayTool = new DocumentDisplayTool(binder);
        request.setAttribute("docDisplayRecalcButton", docDisplayTool.isDisplayRecalcButton());
        request.setAttribute("editButtonPosition", null);
        // The parent's "update" forward is redirected. The non-commenter check calls assert担当
        // again with includeCommenter false, and that flag is what separates a commenter from an
        // assignee here.
        if (mapping.findForward("update") == f) {
            // コメント準備中は閲覧画面へ、コメント者を除く担当であれば操作画面へ
            if ("readyComment".equals(request.getParameter("operation"))) {
                return mapping.findForward("view");
            } else {
                WfStartedActivity isactNoIncludeCommenter = assert担当(request, actionForm, context.getStartedProcess(), man,
                        Workflow.getThreadLocalHibernateSession(), user, false);
                if (isactNoIncludeCommenter != null) {
                    return mapping.findForward("operation");
                } else {
                    return mapping.findForward("view");                    
                }
            }
        }
        return f;
    }

    /**
     * Block permissions for a user who saves without assignee rights, or who may only regain.
     * Unlike the non-assignee view, no role membership is checked; only the AnyUser entry in a
     * list opens a block. Inheriting blocks are left alone.
     */
    private void adjustLayout担当以外更新者(SmartForm f, BinderRecord r, WfStartedProcess process, Account user, SmartCabinet sc, HttpServletRequest request)
            throws BinderException, CloneNotSupportedException {
        for (FormBlock blck : f.getBlockList().getList()) {
            if (blck instanceof SimpleLayoutBlock) {
                AbstractBlock block = (AbstractBlock) blck;
                if (r.isInheritor(block.getId())) {
                    continue;
                }
                List<Role> writers = r.getWriters(block.getId());
                if (writers != null) {
                    // AnyUser を含む場合のみ編集可とする
                    if(writers.contains(AnyUser.singleton)) {
                        block.setRestrictEditFlag(false);
                        block.setEditableConditionFilter(null, false, null);
                    } else {
                        block.setRestrictEditFlag(true);
                        block.setEditableGroups("");
                    }

                } else {
                    // A null writer list locks editing while the process is working. Once the
                    // process has ended, a null list keeps the configured edit setting.
                    if (process.getStatus() == WfStartedProcess.StartedProcessStatus.WORKING) {
                        block.setRestrictEditFlag(true);
                        block.setEditableGroups("");
                    }
                }
                // A null reader list leaves viewing as configured.
                List<Role> readers = r.getReaders(block.getId());
                if (readers != null) {
                    // AnyUser を含む場合のみ閲覧可とする
                    if(readers.contains(AnyUser.singleton)) {
                        block.setViewableConditionFilter(null, false, null);
                        block.setRestrictViewFlag(false);
                    } else {
                        block.setRestrictViewFlag(true);
                        block.setViewableGroups("");
                    }
                }
            }
        }
        setShowErrorFlag(request);
    }

    /**
     * システム参加設定「hibiki.workflow.smartdb.no-operation-user.show-error-when-
     * no-editable-block」のフラグを見て、ブロックに編集権が１つも存在しない権限が無い場合に保存可能扱いでエラーにするか
     * 編集権なし(更新ボタンを押せない)としてエラーを出さずに終了するかを設定するフラグを設定します
     */
    private void setShowErrorFlag(HttpServletRequest request) {
        // Any failure while reading the system default leaves the flag false, so the request
        // attribute is always set.
        boolean showError = false;
        try {
            showError = jp.co.fenritia.insuite.system.Application.getHibikiApplication()
                    .getSystemDefault().getBoolean(
                            "hibiki.workflow.smartdb.no-operation-user.show-error-when-no-editable-block", false);
        } catch (Exception e) {
        }
        request.setAttribute("show-error-when-no-editable-block", showError);
    }

    /**
     * Loads the process's record reference and raises access denied when it is missing. For a
     * finished process without block permissions nothing is changed; otherwise a new working copy
     * of the form is restricted.
     */
    private void adjustLayout担当以外更新者(HttpServletRequest request, DocumentForm actionForm, WfStartedProcess process,
            WfStartedProcessManager man, Session session, Account user) throws BinderException, CloneNotSupportedException,
            SQLException {
        Binder binder = getBinder(actionForm, request, user);
        BinderRecord r = getBinderRecord(binder, actionForm.getRecordId(), process, session);
        if (r == null) {
            log.warn("could not find the binder pVar for process #" + process.getId());
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        if (ProcessTool.isFinishedProcess(process) && !r.hasBlockPermissions()) {
            return;
        }
        SmartForm f = getWorkingCopySmartForm(request, binder);        
        // The cabinet is taken from the clone that getWorkingCopySmartForm has just stored as the
        // request's binder.
        SmartCabinet sc = ((Binder) request.getAttribute("binder")).getSmartCabinet();
        adjustLayout担当以外更新者(f, r, process, user, sc, request);
    }

    /**
     * ロスト権限チェックを行う workflowActivityIdが0の場合は処理情報が存在しない為、基底のcheckLostAuthorityを呼ぶ
     */
    @Override
    public ActionForward checkLostAuthority(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
                HttpServletResponse response) throws Exception {
        // Answers an AJAX check of whether saving the values now in the form would take away the
        // user's own view or edit rights. Without an activity id, the parent check runs instead.
        Account account = SessionValidator.getAccount(request);
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;
        long binderId = actionForm.getBinderId();
        long recordId = actionForm.getRecordId();
        Binder binder = BinderService.singleton.findById(binderId);

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabase database = cabinet.getDatabase();
        long activityId = actionForm.getActivityId();
        long processId = actionForm.getProcessId();
        if (activityId <= 0) {
            return super.checkLostAuthority(mapping, _actionForm, request, response);
        }
        WfStartedProcessManager manager = new WfStartedProcessManager();
        WfStartedActivity activityIns = manager.getStartedActivityInfo(Workflow.getThreadLocalHibernateSession(),
                activityId);
        StringBuilder sb = new StringBuilder();
        HibikiMessageTool text = new HibikiMessageTool();
        DataRecord savedRecord = null;
        try {
            // The stored record is loaded, and a proxy lays the request's values over it. Both go
            // to the binder's authority checker after the task's block permissions and workflow
            // context have been put on the request.
            savedRecord = ((SmartDatabaseImpl) database).getLazyLoadingRecord(recordId, account, false);
            if (savedRecord != null) {
                WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(), activityIns);
                WfActivity_SimpleTask.setContextToRequest(context, request);
                setActivityAuthorityToForm(request, activityIns, context, binder, recordId);
                Binder nBinder = (Binder) request.getAttribute("binder");
                DataRecord unsavedRecord = new DataRecordHttpRequestBackedProxy(request, nBinder.getSmartCabinet(),
                        (DataRecordImpl) savedRecord, account);
                BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
                DocumentAuthorityChecker savedChecker = bac.getDocumentAuthorityChecker(savedRecord);
                DocumentAuthorityChecker unsavedChecker = bac.getDocumentAuthorityChecker(unsavedRecord);
                // Bit 1 marks lost view rights and bit 2 lost edit rights, and the sum picks the
                // message key suffix; losing both gives result 3 and the key
                // Document.confirm.lostAuthority.3. The reply is "0:" when nothing is lost, or
                // "1:" followed by the message.
                int result = 0;
                if (savedChecker.isViewable() && !unsavedChecker.isViewable()) {
                    result |= 1;
                }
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
                // When no stored record comes back, the reply is "0:", meaning no warning.
                sb.append("0:");
            }
        } catch (Exception e) {
            // Failures are logged with all four ids and rethrown, so no reply text is written for
            // them.
            log.error(String.format("Failed on checkLostAuthority(), binderId=%d,recordId=%d,processId=%d,activityId=%d",
                binderId, recordId, processId, activityId), e);
            throw e;
        }
        response.setContentType("text/plain");
        // The reply is written as UTF-8 plain text, and null is returned so that Struts follows no
        // forward.
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        o.write(sb.toString());
        o.flush();
        return null;
    }

    /**
     * Opens the edit screen. It resolves the process, then shows a task picker, the restricted
     * non-assignee edit, or the assignee edit through _update. Access-denied errors are audited
     * and shown on the error page, and other errors propagate.
     */
    @Override
    public ActionForward update(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages) throws Exception {
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;

        Account user = SessionValidator.getAccount(request);
        WfStartedProcessManager man = new WfStartedProcessManager();
        Session session = Workflow.getThreadLocalHibernateSession();

        // Edit buttons are switched off by default for this flow.
        request.setAttribute("showEditButtons", false);
        try {
            Binder binder = getBinder(actionForm, request, user);
            // A record the user cannot load ends the request with a "no document" error before any
            // process lookup.
            SmartDatabaseImpl smartDatabaseImpl = (SmartDatabaseImpl)binder.getSmartCabinet().getDatabase();
            DataRecord rec = smartDatabaseImpl.getLazyLoadingRecord(actionForm.getRecordId(), user, false);
            if(rec == null) {
                throw new ActionErrorException("Document.message.noDocument", "BRD");
            }
            
            WfStartedProcess process;
            long activityId = actionForm.getActivityId();
            // An activity id fixes the process exactly, so the subprocess search below is skipped.
            if (activityId > 0) {
                WfStartedActivity isact = man.getStartedActivityInfo(session, activityId);
                if (isact == null) {
                    log.warn("could not find activity #" + activityId);
                    return super.update(mapping, actionForm, request, response, actionMessages);
                }
                process = isact.getStartedProcess();
            } else {
                long processId = actionForm.getProcessId();
                process = man.getStartedProcessInfo(session, processId);
                if (process == null) {
                    log.warn("could not find process #" + processId);
                    return super.update(mapping, actionForm, request, response, actionMessages);
                }
                // Breadth-first walk over every descendant of the process. Each subprocess is
                // queued whatever its status, but only WORKING ones are kept. For a root A with a
                // finished child B that has a working child C, B is queued but not kept, while C
                // is found and kept.
                List<WfStartedProcess> allSpawned = new ArrayList<WfStartedProcess>();
                {
                    List<WfStartedProcess> check = new ArrayList<WfStartedProcess>();
                    check.add(process);
                    WfStartedProcess c = process;
                    while (!check.isEmpty()) {
                        c = check.remove(0);
                        List<WfStartedProcess> spawned = man.getSubprocesses(session, c);
                        if (spawned.isEmpty()) {
                            continue;
                        }
                        for (WfStartedProcess s : spawned) {
                            if (s.getStatus() == WfStartedProcess.StartedProcessStatus.WORKING) {
                                allSpawned.add(s);
                            }
                            check.add(s);
                        }
                    }
                }
                // When working subprocesses exist, the root is added and each process is checked
                // for an assignment of this user to this document.
                if (!allSpawned.isEmpty()) {
                    List<WfStartedActivity> myTasks = new ArrayList<WfStartedActivity>();
                    allSpawned.add(process);
                    for (WfStartedProcess p : allSpawned) {
                        WfStartedActivity act = assert担当(request, actionForm, p, man, session, user, true);
                        if (act != null) {
                            myTasks.add(act);
                        }
                    }
                    
                    // One hit switches to that process. Several hits show the selectTask page with
                    // the record, the binder and the display tools. No hit keeps the root process.
                    if (myTasks.size() == 1) {
                        process = myTasks.get(0).getStartedProcess();
                    }
                    if (myTasks.size() > 1) {
                        request.setAttribute("assignedTasks", myTasks);
                        request.setAttribute("record", rec);
                        request.setAttribute("binder", binder);
                        WorkflowDisplayTool wfDisplayTool = new WorkflowDisplayTool(binder);
                        request.setAttribute("displayTool", wfDisplayTool);
                        DocumentDisplayTool docDisplayTool = new DocumentDisplayTool(binder);
                        request.setAttribute("docDisplayRecalcButton", docDisplayTool.isDisplayRecalcButton());

                        return mapping.findForward("selectTask");
                    }
                }
            }
            // Commenters count here, so a commenter reaches _update, which later routes them to
            // the view page.
            WfStartedActivity isact = assert担当(request, actionForm, process, man, session, user, true);
            if (isact == null) {
                adjustLayout担当以外更新者(request, actionForm, process, man, session, user);
                return super.update(mapping, actionForm, request, response, actionMessages);
            }

            // A user whose only standpoint is starter can only regain, so the edit is restricted
            // like a non-assignee's. onlyRegainProcess then keeps setActivityAuthorityToForm from
            // replacing that restricted layout.
            if ((isact.getExecutingStandpointList().size() == 1)
                    && (isact.getExecutingStandpointList().get(0).isStarter())) {
                // 担当としての更新や進行操作は無い為
                request.setAttribute("onlyRegainProcess", true);
                adjustLayout担当以外更新者(request, actionForm, process, man, session, user);
            }
            return _update(mapping, actionForm, request, response, actionMessages, user, isact, man);
        } catch (ActionErrorException e) {
            if ("Error.message.accessDenied".equals(e.getKey())) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                        e, "BRD");
                return error(mapping, _actionForm, request, response, e);
            }
            throw e;
        }
    }

    /**
     * 処理タイトルチェック結果をブラウザへ送信する。
     */
    private void sendProcessTitleCheckJSON(HttpServletResponse response, String message)
            throws UnsupportedEncodingException, IOException {
        // Writes {} when there is no message, or an object with a single "message" field, as UTF-8
        // JSON.
        JSONObject data = new JSONObject();
        if (!StringUtils.isEmpty(message)) {
            data.put("message", message);
        }
        response.setContentType("application/json");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        o.write(data.toString());
        o.flush();
    }

    /**
     * 処理タイトルチェック
     */
    public ActionForward checkProcessTitle(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // AJAX check made before a save. It builds a record from the submitted parameters and
        // predicts the title that the save would set.
        DataRecord dataRecord = null;

        Account account = SessionValidator.getAccount(request);
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;
        Binder binder = BinderService.singleton.findById(actionForm.getBinderId());
        // The record is parsed from the request rather than loaded, so the check sees the values
        // that have not been saved yet.
        dataRecord = super.parseHttpParameters(account, binder, request, actionForm.getRecordId(), false);
        dataRecord.setRecordId(actionForm.getRecordId());

        String message = null;
        WfProcessDefinitionSmartDB binderInfo = getProcessingBinderInfo(actionForm.getProcessId());
        // The title part is skipped for a process that is not working, has title sync off, or is
        // bound to another binder. The date limit check still runs afterwards.
        if (binderInfo == null || !binderInfo.getIndividualSmartDB().isProcessTitleUpdate()
                || binderInfo.getBinderId() == null || binderInfo.getBinderId() != binder.getId()) {
            // 処理タイトルの更新対象外
        } else {
            // 処理タイトルの文字列を取得
            String processTitle = getItemDataStringToUpdateProcessTitle(binderInfo, dataRecord);
            HibikiMessageTool messageTool = new HibikiMessageTool();
            // 文字数チェック: 文字数過長の場合はエラーとする
            if (processTitle != null && processTitle.length() > 80) {
                // A title over 80 characters gives a "too long" message that quotes its first 80
                // characters, escaped for JavaScript.
                message = messageTool
                        .get("smartdb.process.confirm.executing.processTitleTooLong",
                                "Wf", jp.co.fenritia.insuite.system.utils.StringFormatter.escapeJSString(processTitle
                                        .substring(0, 80)));
            } else {
                // 空文字確認
                if (StringUtils.isEmpty(processTitle)) {
                    // An empty title gives a message that names the title item, so the user knows
                    // which field to fill.
                    String itemName = getDisplayItemNameForUpdateProcessTitle(actionForm.getProcessId(), dataRecord);
                    message = messageTool
                            .get("smartdb.process.error.processTitleEmpty",
                                    "Wf", jp.co.fenritia.insuite.system.utils.StringFormatter.escapeJSString(itemName));
                }
            }
        }
        // 処理期限のチェック
        message = checkDateLimit(dataRecord, actionForm, binder, message, binderInfo);
        sendProcessTitleCheckJSON(response, message);
        return null;
    }

    /**
     * 処理期限のチェックを行う。
     */
    private String checkDateLimit(DataRecord dataRecord, WorkflowDocumentForm actionForm, Binder binder,
            String message, WfProcessDefinitionSmartDB binderInfo) throws BinderException {
        // Adds a message when the submitted date limit would move to a day before today. It
        // applies only with date limit sync on for this binder, a configured date-only item, and a
        // non-empty value.
        if(binderInfo == null || !binderInfo.getIndividualSmartDB().isSynchronizeDateLimit()
                || binderInfo.getBinderId() == null || binderInfo.getBinderId() != binder.getId()) {
            return message;
        }

        WfIndividualSmartDB individual = binderInfo.getIndividualSmartDB();
        Integer dateLimitItemId = individual.getDateLimitItemId();
        if(dateLimitItemId == null || dateLimitItemId == 0) {
            return message;
        }
        SmartForm form = binder.getSmartCabinet().getForm();
        FormItem item = form.findItem(dateLimitItemId.intValue());
        if(!(item instanceof DateItem) || ((DateItem)item).getDisplayMode() != DateItem.MODE_YMD) {
            return message;
        }
        DateData dateData = (DateData)dataRecord.getData(item.getId());
        // 値が無い場合はチェックしない
        if(dateData == null) {
            return message;
        }
        TimeZone tz = SessionValidator.getRequestTimeZone();
        String dateLimit = DateUtil.serializeDate(dateData.getDateValue(), tz, "yyyy-MM-dd");
        if(StringUtils.isEmpty(dateLimit))
        {
            return message;
        }
        
        WfStartedProcess process = getStartedProcess(actionForm);
        
        // A value equal to the stored limit passes even when it lies in the past, so an old limit
        // that is left untouched never blocks a save.
        String oldDateLimit = DateUtil.serializeLocalDate(process.getDateLimit());
        if(dateLimit.equals(oldDateLimit)) {
            return message;
        }
        String curDate = DateUtil.serializeDate(new Date(), tz, "yyyy-MM-dd");
        if(dateLimit.compareTo(curDate) >= 0) {
            return message;
        }
        // Messages are joined with a newline, so an earlier title message "A" becomes "A", a
        // newline, and then the date message.
        if(message != null) {
            message += "\n";
        } else {
            message = "";
        }
        String limitLabel = new HibikiMessageTool().get("process.prop.binder.dateLimit", "Wf");
        // The item handle is escaped for JavaScript before it is placed in the message.
        String itemName = StringFormatter.escapeJSString(item.getPrettyHandle());
        message += new HibikiMessageTool().get("smartdb.process.error.dateLimitInvalid.oldDate2", "Wf", 
                limitLabel, itemName);
        return message;
    }

    /**
     * Prefers the process of the given activity. It falls back to the form's process id when the
     * activity id is zero or the activity is not found, and it may return null.
     */
    private WfStartedProcess getStartedProcess(WorkflowDocumentForm actionForm) {
        long processId = actionForm.getProcessId();
        WfStartedProcessManager man = new WfStartedProcessManager();
        Session session = Workflow.getThreadLocalHibernateSession();
        WfStartedProcess process = null;
        long activityId = actionForm.getActivityId();
        if (activityId != 0) {
            WfStartedActivity act = man.getStartedActivityInfo(session, activityId);
            if (act != null) {
                process = act.getStartedProcess();
            }
        }
        if (process == null) {
            process = man.getStartedProcessInfo(session, processId);
        }
        return process;
    }

    /**
     * Saves the document and, when a handle button was clicked, runs the workflow step.
     * Non-assignees, and a starter saving from the regain page, do a plain restricted save.
     * Assignees get the task's block permissions; an editable form is saved first, and a failed
     * save returns before any button fires. The button event is then fired, the thread-local
     * session is closed, and the receipt or next task is shown.
     */
    @Override
    public ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages) throws Exception {
        Account user = SessionValidator.getAccount(request);

        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;
        // Profiling is a child of the DAProf already stored on the request under StrutsDAProf, and
        // each stage below is timed as its own child.
        DAProf prof = ((DAProf) request.getAttribute("StrutsDAProf")).child(
                "WorkflowDocumentAction doUpdate(processId: " + actionForm.getProcessId() + ", activityId:"
                        + actionForm.getActivityId() + ")", false).start();
        long processId = actionForm.getProcessId();
        WfStartedProcessManager man = new WfStartedProcessManager();
        Session session = Workflow.getThreadLocalHibernateSession();

        WfStartedProcess process = null;
        long activityId = actionForm.getActivityId();
        if (activityId != 0) {
            WfStartedActivity act = man.getStartedActivityInfo(session, activityId);
            if (act != null) {
                process = act.getStartedProcess();
            }
        }
        if (process == null) {
            process = man.getStartedProcessInfo(session, processId);
        }
        if (process == null) {
            log.warn("could not find process #" + processId);
            return super.update(mapping, actionForm, request, response, actionMessages);
        }
        // For a process that is no longer working, the delete button follows the process-aware
        // delete rule, using the binder already on the request when there is one.
        if (process.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING) {
            Binder binder = (Binder) request.getAttribute("binder");
            if (binder != null) {
                actionForm.getParts().setVisible("deleteButton", isDeletable(user, binder, actionForm.getRecordId(), process.getId()));
            }
        }
        DAProf child = prof.child("assert担当").start();
        // includeCommenter is false here, so a commenter-only user saves as a non-assignee.
        WfStartedActivity activityIns = assert担当(request, actionForm, process, man, session, user, false);
        child.finish();
        if (activityIns == null || isSaveByStarterFromRegainPage(activityIns, request)) {
            adjustLayout担当以外更新者(request, actionForm, process, man, session, user);
            ActionForward f = super.doUpdate(mapping, actionForm, request, response, actionMessages);
            DataRecord dataRecord = (DataRecord)request.getAttribute("formData");
            // Only a successful save, meaning a forward named doUpdate, syncs the title, date
            // limit and priority from the saved data.
            if ("doUpdate".equals(f.getName())) {
                updateProcessTitle(actionForm, request);
                updateProcessDateLimit(process, actionForm.getBinderId(), dataRecord);
                updateProcessPriority(process, actionForm.getBinderId(), dataRecord);
            }
            return f;
        } 
        
        // For a multi-step approval, the step index is read before the button fires, from the
        // activity's state at click time, and is later handed to the receipt page.
        Integer clickedStepIndex = null;
        WfIndividualActivity individualActivity = activityIns.getActivityDefinition().getIndividualActivity();
        if(individualActivity instanceof WfActivity_DocumentApprovalMultiStep) {
            WfActivity_DocumentApprovalMultiStep step = (WfActivity_DocumentApprovalMultiStep) individualActivity;
            clickedStepIndex = step.getStepIndex(activityIns);
        }
        
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "procDoButton",
                "Wf");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(process.getProcessDefinition()
                .getNumber()), "Wf");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.revision, String.valueOf(process.getProcessDefinition()
                .getRevision()), "Wf");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(process.getId()), "Wf");
        
        WfActivity_DocumentTask task = (WfActivity_DocumentTask) activityIns.getActivityDefinition()
                .getIndividualActivity();
        Account executor = SessionValidator.getAccount(request);
        // The standpoint id sent by the page must be one that the executor holds on this activity.
        // Otherwise the available standpoints are logged and the request is denied.
        ExecutingStandpoint standpoint = ExecutingStandpoint.getExecutingStandpoint(activityIns, executor, request
                .getParameter("standpoint"));
        if (standpoint == null) {
            log.warn("invalid executing standpoint id " + request.getParameter("standpoint") + ", available are :"
                    + ExecutingStandpoint.getExecutingStandpointList(activityIns, executor));
            throw new ActionErrorException("Error.message.accessDenied", "BRD");

        }
        child = prof.child("getBinder_担当者").start();
        Binder binder = getBinder_担当者(actionForm, request, user);
        child.finish();
        child = prof.child("getWorkingCopySmartForm").start();
        SmartForm form = getWorkingCopySmartForm(request, binder);
        child.finish();
        // readOnly starts true. It becomes false only for an internal document, or when the
        // external-document adjustment reports an editable form.
        boolean readOnly = true;
        WfProcessDefinitionManager pdman = new WfProcessDefinitionManager();
        WfProcessDefinitionFacade facade = pdman.loadFacade(process.getProcessDefinition());
        child.finish();
        if ((activityIns.getExecutingStandpointList().size() == 1)
                && (activityIns.getExecutingStandpointList().get(0).isStarter())) {
            // 担当としての更新や進行操作は無い為
            readOnly = true;
            request.setAttribute("onlyRegainProcess", true);
        } else {
            child = prof.child("task.isInternalDocument(facade)").start();
            // Whether the task's document is internal is decided from the process definition
            // facade.
            boolean isInternalDoc = task.isInternalDocument(facade);
            child.finish();
            if (isInternalDoc) {
                child = prof.child("adjustLayoutBlockPermissions_InternalDocument").start();
                for (FormBlock block : form.getBlockList().getList()) {
                    task.adjustLayoutBlockPermissions_InternalDocument(activityIns, block);
                }
                child.finish();
                readOnly = false;
            } else {
                child = prof.child("adjustLayoutBlockPermissions_ExternalDocument").start();
                WorkflowContext context = new WorkflowContext(session, activityIns);
                // For an external document, the task's pVar must name this binder and this record.
                // If it does not, a warning is logged and the form stays read-only.
                String s = (String) context.getPVarValue(task.getTargetPVarName());
                BinderRecord r = null;
                if (StringUtils.isNotBlank(s)) {
                    r = new BinderRecord(s);
                    if (r.getBinderId() != binder.getId() || r.getRecordId() != actionForm.getRecordId()) {
                        r = null;
                    }
                }
                
                if (r != null) {
                    readOnly = task.adjustLayoutBlockPermissions_ExternalDocument(activityIns, form);
                } else {
                    log.warn("could not find the record#" + actionForm.getRecordId() + " in pVar " + task.getTargetPVarName()
                            + " for process #" + process.getId() + " and binder " + binder.getId());
                }
                child.finish();
            }
        }
        ActionForward f = null;
        // An editable form is saved before the button fires, and the must-input checks for the
        // clicked button are added to the request first.
        if (!readOnly) {
            setDynamicMustInputControlDatas(request, activityIns, task, binder);

            child = prof.child(
                    "BRDDocument.doUpdate(binderId:" + actionForm.getBinderId() + ",recordId:"
                            + actionForm.getRecordId() + ")").start();
            // 保存処理実行
            f = super.doUpdate(mapping, actionForm, request, response, actionMessages);
            // 保存できた場合は処理名・処理期限・優先度を更新する
            if ("doUpdate".equals(f.getName())) {
                updateProcessTitle(actionForm, request);
                DataRecord dataRecord = (DataRecord)request.getAttribute("formData");
                updateProcessDateLimit(process, actionForm.getBinderId(), dataRecord);
                updateProcessPriority(process, actionForm.getBinderId(), dataRecord);
            }
            // フォームバインダ更新時は削除ボタンを無条件で表示しない
            actionForm.getParts().setVisible("deleteButton", false);
            child.finish();
            // Any forward other than doUpdate means the save did not complete, so the button is
            // not fired. The parent's "update" forward is mapped to the operation page.
            if (mapping.findForward("doUpdate") != f) {
                if (mapping.findForward("update") == f) {
                    return mapping.findForward("operation");
                }
                return f;
            }
        }

        String clicked = request.getParameter("clickedHandleButtonIndex");
        if (StringUtils.isNotBlank(clicked)) {
            // The clicked index is parsed as an int.
            int buttonIndex = Integer.parseInt(clicked);
            

            // Older skip settings are brought up to date before ProcessTool decides whether the
            // clicked button is a skip.
            ProcessTool.checkCompatibleForOldSkipSetting(activityIns);
            if (ProcessTool.isSkipButton(activityIns, buttonIndex)) {
                ExtensionPoints points = ExtensionPoints.getExtensionPoints();
                List<SkipChecker> skipCheckers = points.getInstances(SkipChecker.class, null);
                if (skipCheckers.size() > 0) {
                    SkipChecker skipChecker = skipCheckers.get(0);
                    // 複数のSkipCheckerが存在する場合は、1つ目しか使用しない
                    if (!skipChecker.canSkip(activityIns.getStartedProcess(), activityIns)) {
                        SkipSettingDAO.clear(processId, 0);
                        request.setAttribute("taskWarningMessage",
                                new HibikiMessageTool().get(skipChecker.getMessageKey(), "Wf"));
                        request.setAttribute("fromSkip", "true");

                        return update(mapping, actionForm, request, response, actionMessages);
                    }
                }
            }

            String comment = request.getParameter("comment");
            // On MySQL, supplementary characters in the comment are replaced by SqlUtil before the
            // comment goes into the event.
            if (SqlUtil.isMySQL()) {
                comment = SqlUtil.replaceSupplementary(comment);
            }
            Map<String, String> params = new HashMap<String, String>();
            // turnDownStepIndex and allowSkip travel with the event as extra parameters, exactly
            // as they were sent.
            params.put("turnDownStepIndex", request.getParameter("turnDownStepIndex"));
            params.put("allowSkip", request.getParameter("allowSkip"));
            ButtonClickEvent bce = new ButtonClickEvent(activityIns, buttonIndex, executor, comment, standpoint, params);
            child = prof.child("Workflow.fire(bce)").start();
            // The result of fire is read with get() before the audit result is recorded as OK.
            Workflow.fire(bce).get();
            child.finish();
            child = prof.child("AuditUtil.setAuditValueToRequest").start();
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
                    "Wf");
            child.finish();
            request.setAttribute("closeRefresh", true);
            child = prof.child("Workflow.closeThreadLocalHibernateSession").start();
            // The thread-local session is closed after the event. The form then receives the
            // activity's process and activity ids, which the receipt page reads.
            Workflow.closeThreadLocalHibernateSession();
            actionForm.setProcessId(activityIns.getStartedProcess().getId());
            actionForm.setActivityId(activityIns.getId());
            child.finish();
            request.removeAttribute("buttonPosition");
            request.removeAttribute("hierarchyInfo");
            
            if (clickedStepIndex != null) {
                request.setAttribute("clickedStepIndex", clickedStepIndex);
            }
            prof.finish();
            // autoShowNext=true goes to the "next" forward instead of the receipt.
            if (Boolean.parseBoolean(request.getParameter("autoShowNext"))) {
                return mapping.findForward("next");
            }
            return receipt(mapping, actionForm, request, response);
        } else {
            // Without a clicked button, a read-only assignee goes back to the operation page;
            // otherwise the forward of the completed save is returned.
            if (f == null && readOnly) {
                return mapping.findForward("operation");
            }
            return f;
        }
    }

    /**
     * クリックされたボタンに対応する必須入力チェック設定から、MustInputControlDataをリクエストにセットします
     */
    private void setDynamicMustInputControlDatas(HttpServletRequest request, WfStartedActivity activityIns,
            WfActivity_DocumentTask task, Binder binder) throws Exception {
        // Builds must-input rules for the clicked button only. Nothing is stored when no button
        // was clicked, when no check settings exist, or when none match the button's name.
        List<MustInputCheckSetting> mustInputCheckSettings = task.getMustInputCheckSettings();
        String clickedIndex = request.getParameter("clickedHandleButtonIndex");
        if (StringUtils.isNotBlank(clickedIndex) && !mustInputCheckSettings.isEmpty()) {
            int buttonIndex = Integer.parseInt(clickedIndex);
            // クリックされたボタンを特定
            List<HandleButton> buttons = task.getHandleButtons();
            // A multi-step approval takes its buttons from the current step, so the same index can
            // mean a different button on each step.
            if (task instanceof WfActivity_DocumentApprovalMultiStep) {
                WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep) task;
                ActivityStep step = multiStep.getCurrentStep(activityIns);
                buttons = step.getHandleButtons();
            }
            String buttonName = buttons.get(buttonIndex).getButtonName();

            List<MustInputControlData> dynamicMustInputControlDatas = Lists.newArrayList();
            // クリックされたボタンの設定のみ必須コントロールに設定する
            for (MustInputCheckSetting setting : mustInputCheckSettings) {
                if (!buttonName.equals(setting.getButtonName())) {
                    continue;
                }
                MustInputControlData data = new MustInputControlData();
                Map<Integer, DataFilter> filterMap = SmartdbUtil.getFiltersMapWithoutDelTypeRecord(binder
                        .getSmartCabinet());
                // Filter ids missing from the cabinet's filter map are dropped, so a setting that
                // lists filters 3 and 7 when only 3 exists yields [3].
                int[] filterIds = setting.getFilterCondition().getFilterIdList().stream().filter(filterMap::containsKey)
                        .mapToInt(filterId -> filterId).toArray();
                data.setFilterIds(filterIds);
                data.setFilterCondition(setting.getFilterCondition().getFilterOperator());
                List<Integer> itemIds = setting.getItemIds();
                // The item ids are copied into a primitive array for MustInputControlData.
                int[] itemIdArr = new int[itemIds.size()];
                for (int i = 0; i < itemIds.size(); i++) {
                    itemIdArr[i] = itemIds.get(i);
                }
                data.setTargetItemIds(itemIdArr);
                dynamicMustInputControlDatas.add(data);
            }
            if (!dynamicMustInputControlDatas.isEmpty()) {
                request.setAttribute("dynamicMustInputControlDatas", dynamicMustInputControlDatas);
            }
        }

    }

    /**
     * True when the user's only standpoint is starter and no handle button index was sent, which
     * is a plain save from the regain page.
     */
    private boolean isSaveByStarterFromRegainPage(WfStartedActivity activityIns, HttpServletRequest request) {
        List<ExecutingStandpoint> list = activityIns.getExecutingStandpointList();
        if (list.size() == 1 && list.get(0).isStarter()) {
            String clicked = request.getParameter("clickedHandleButtonIndex");
            return StringUtil.isEmpty(clicked);
        }
        return false;
    }

    /**
     * 処理中の文書に対するアイテムコントロールを行う
     */
    @Override
    public ActionForward itemControl(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, ActionMessages actionMessages) throws Exception {
        // Runs item control for a document that is in a process. It requires an activity id;
        // without one, or for an unknown activity, the parent handles the request. Assignee
        // resolution and access-denied handling work as in update.
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;

        Account user = SessionValidator.getAccount(request);
        WfStartedProcessManager man = new WfStartedProcessManager();
        Session session = Workflow.getThreadLocalHibernateSession();

        WfStartedProcess process = null;
        try {
            Binder binder = getBinder(actionForm, request, user);
            SmartDatabaseImpl smartDatabaseImpl = (SmartDatabaseImpl)binder.getSmartCabinet().getDatabase();
            DataRecord rec = smartDatabaseImpl.getLazyLoadingRecord(actionForm.getRecordId(), user, false);
            if(rec == null) {
                throw new ActionErrorException("Document.message.noDocument", "BRD");
            }

            long activityId = actionForm.getActivityId();
            if (activityId <= 0) {
                log.warn(String.format("could not find activityId for binderId=%d recordId=%d",
                    actionForm.getBinderId(), actionForm.getRecordId()));
                return super.itemControl(mapping, actionForm, request, response, actionMessages);
            }
            WfStartedActivity isact = man.getStartedActivityInfo(session, activityId);
            if (isact == null) {
                log.warn("could not find activity #" + activityId);
                return super.itemControl(mapping, actionForm, request, response, actionMessages);
            }
            
            process = isact.getStartedProcess();
            WfStartedActivity isact1 = assert担当(request, actionForm, process, man, session, user, true);

            // A non-assignee's item control runs against the restricted layout.
            if (isact1 == null) {
                adjustLayout担当以外更新者(request, actionForm, process, man, session, user);
                return super.itemControl(mapping, actionForm, request, response, actionMessages);
            }

            // A starter-only user is restricted as in update, and onlyRegainProcess stops
            // _itemControl from replacing that layout.
            if ((isact1.getExecutingStandpointList().size() == 1)
                    && (isact1.getExecutingStandpointList().get(0).isStarter())) {
                // 担当としての更新や進行操作は無い為
                request.setAttribute("onlyRegainProcess", true);
                adjustLayout担当以外更新者(request, actionForm, process, man, session, user);
            }

            return _itemControl(mapping, actionForm, request, response, user, isact1, man, actionMessages);
        } catch (ActionErrorException e) {
            if ("Error.message.accessDenied".equals(e.getKey())) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
                return error(mapping, _actionForm, request, response, e);
            }
            throw e;
        }
    }
    
    /**
     * Sets the workflow context and the task's block permissions before the parent item control
     * runs, so it sees the same permissions as the assignee edit page.
     */
    private ActionForward _itemControl(ActionMapping mapping, DocumentForm actionForm, HttpServletRequest request,
            HttpServletResponse response, Account user, WfStartedActivity isact, WfStartedProcessManager man,
            ActionMessages actionMessages) throws Exception {
        WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(), isact);
        WfActivity_SimpleTask.setContextToRequest(context, request);
        Binder binder = getBinder_担当者(actionForm, request, user);     
        setActivityAuthorityToForm(request, isact, context, binder, actionForm.getRecordId());
        
        return super.itemControl(mapping, actionForm, request, response, actionMessages);
    }

    /**
     * Applies the task's block permissions to a new working copy of the form. It does nothing when
     * onlyRegainProcess is set, which keeps the restricted layout already on the request.
     */
    private void setActivityAuthorityToForm(HttpServletRequest request, WfStartedActivity isact,
            WorkflowContext context, Binder binder, long recordId) throws CloneNotSupportedException, BinderException {
        if (request.getAttribute("onlyRegainProcess") == null) {
            {
                WfActivity_DocumentTask task = (WfActivity_DocumentTask) isact.getActivityDefinition().getIndividualActivity();
                WfProcessDefinitionManager pdman = new WfProcessDefinitionManager();
                WfProcessDefinitionFacade facade = pdman.loadFacade(context.getStartedProcess().getProcessDefinition());
                SmartForm form = getWorkingCopySmartForm(request, binder);
                // Internal documents are adjusted block by block. External ones are adjusted only
                // when the task's pVar names this binder and record; otherwise a warning is logged
                // and the working copy keeps the binder's settings.
                if (task.isInternalDocument(facade)) {
                    // internal document
                    for (FormBlock block : form.getBlockList().getList()) {
                        task.adjustLayoutBlockPermissions_InternalDocument(isact, block);
                    }
                } else {
                    // external document
                    WfStartedProcess process = context.getStartedProcess();
                    String s = (String) context.getPVarValue(task.getTargetPVarName());
                    BinderRecord r = null;
                    if (StringUtils.isNotBlank(s)) {
                        r = new BinderRecord(s);
                        if (r.getBinderId() != binder.getId() || r.getRecordId() != recordId) {
                            r = null;
                        }
                    }
                    if (r != null) {
                        task.adjustLayoutBlockPermissions_ExternalDocument(isact, form);
                    } else {
                        log.warn("could not find the record#" + recordId + " in pVar " + task.getTargetPVarName()
                                + " for process #" + process.getId() + " and binder " + binder.getId());
                    }
                }
            }
        }
    }

    /**
     * Builds a query suffix that carries popup, showListButton and fromDetail, each trimmed and
     * empty when absent; sending only popup=1 gives "&popup=1&showListButton=&fromDetail=".
     */
    private String relayOptions(HttpServletRequest request) {
        String popup = StringUtils.trimToEmpty(request.getParameter("popup"));
        String showListButton = StringUtils.trimToEmpty(request.getParameter("showListButton"));
        String fromDetail = StringUtils.trimToEmpty(request.getParameter("fromDetail"));
        String option = String.format("&popup=%s&showListButton=%s&fromDetail=%s",
                popup, showListButton, fromDetail);        
        return option;
    }

    /**
     * Builds the receipt page shown after a button has been processed. StartedActivityAction.view
     * fills the request for a single activity in popup mode. This method then reads the attributes
     * that call left behind, loads the target document, and applies receipt permissions.
     */
    public ActionForward receipt(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;

        WorkflowDisplayTool wfDisplayTool = null;

        StartedActivityForm _form = new StartedActivityForm();
        _form.setActivityId(actionForm.getActivityId());
        _form.setProcessId(actionForm.getProcessId());
        _form.setRange("one");
        _form.setVmode("popup");

        DAProf prof = ((DAProf) request.getAttribute("StrutsDAProf")).child(
                "WorkFlowDocumentAction receipt(activityId:" + actionForm.getActivityId() +  ")", true).start();
        DAProf child = prof.child("StartedActivityAction().view()").start();
        // The event handler info flag comes from a system default that is off unless it is set.
        boolean isNeedDisplayEventHandlerInfo = Application
                .getHibikiApplication()
                .getSystemDefault()
                .getBoolean("hibiki.workflow.activity-receipt.display-event-handler-info", false);
        request.setAttribute("isNeedDisplayEventHandlerInfo", isNeedDisplayEventHandlerInfo);
        (new StartedActivityAction()).view(mapping, _form, request, response);
        child.finish();

        request.setAttribute("processActionForm", _form);

        String clickedHandleButtonType = (String) request.getAttribute("clickedHandleButtonType");
        // When "clickedHandleButtonType" is set, the activity is read from the "iactv" attribute
        // and internal-document permissions are applied.
        if (clickedHandleButtonType != null) {
            WfStartedActivity ins = (WfStartedActivity) request.getAttribute("iactv");
            WfActivity_DocumentTask docT = (WfActivity_DocumentTask) ins.getActivityDefinition()
                    .getIndividualActivity();
            BinderRecord record = docT.getTargetRecord(ins);
            Binder binder = new BinderDAO().findById(record.getBinderId());
            prepareDocument(request, record, binder);
            SmartForm form = getWorkingCopySmartForm(request, binder);

            boolean enableDownloadItemAttachFile = MetaBlockUtil.isEnableDownloadItemAttachFiles(form.findMetaBlock());
            request.setAttribute("enableDownloadItemAttachFile", enableDownloadItemAttachFile);

            for (FormBlock block : form.getBlockList().getList()) {
                docT.adjustLayoutBlockPermissions_InternalDocument(ins, block);
            }
            wfDisplayTool = new WorkflowDisplayTool(binder);
            request.setAttribute("displayTool", wfDisplayTool);
            DocumentDisplayTool docDisplayTool = new DocumentDisplayTool(binder);
            request.setAttribute("docDisplayRecalcButton", docDisplayTool.isDisplayRecalcButton());

            // A button position already on the request is kept; only a missing one is taken from
            // the form.
            if (request.getAttribute("editButtonPosition") == null) {
                request.setAttribute("editButtonPosition", BinderService.singleton.getButtonPosition(form));
            }
        }
        else {
            // Otherwise the execution info list supplies the rows, and the last row of the first
            // entry gives the activity and record.
            List<StartedActivityAction.ExecutionInfo> executionInfoList = (List<StartedActivityAction.ExecutionInfo>) request
                    .getAttribute("executionInfoList");
            List<List<WfStartedExecutingRow>> executionRowList = new ArrayList<List<WfStartedExecutingRow>>();
            for (StartedActivityAction.ExecutionInfo info : executionInfoList) {
                executionRowList.add(info.getStartedExecutingRowList());
            }
            if (executionRowList != null && !executionRowList.isEmpty()) {
                List<WfStartedExecutingRow> firstRow = executionRowList.get(0);
                if (firstRow != null && !firstRow.isEmpty()) {
                    WfStartedExecutingRow row = firstRow.get(firstRow.size() - 1);
                    child = prof.child("firstRow.docT").start();

                    WfActivity_DocumentTask docT = (WfActivity_DocumentTask) row.getStartedActivity()
                            .getActivityDefinition().getIndividualActivity();
                    child.finish();
                    child = prof.child("firstRow.record").start();
                    BinderRecord record = docT.getTargetRecord(row);
                    child.finish();
                    child = prof.child("firstRow.binder").start();
                    Binder binder = new BinderDAO().findById(record.getBinderId());
                    child.finish();
                    request.setAttribute("binder", binder);

                    SmartdbUtil db = new SmartdbUtil(SessionValidator.getRequestAccount());
                    child = prof.child("firstRow.ExtDocument").start();
                    SmartdbUtil.ExtDocument d = db.loadDocument(binder, record.getRecordId());
                    child.finish();
                    // The record loaded through SmartdbUtil with the request account becomes
                    // "formData" for the template.
                    request.setAttribute("formData", d.getRecord());

                    DocumentForm dForm = new DocumentForm();
                    dForm.setBinderId(record.getBinderId());
                    dForm.setRecordId(record.getRecordId());
                    dForm.getParts().setVisible("documentCommonHeader", false);
                    request.setAttribute("documentActionForm", dForm);

                    SmartCabinet cabinet = binder.getSmartCabinet();
                    request.setAttribute("cabinet", cabinet);
                    child = prof.child("getWorkingCopySmartForm", true).start();
                    // 下層のコードを壊さないように、クローンしたバインダーをセットし直す
                    SmartForm form = getWorkingCopySmartForm(request, binder);
                    child.finish();
                    
                    child = prof.child("firstRow.adjustLayoutBlockPermissions_InternalDocument", true).start();
                    // With onlyRegainProcess set, no receipt permissions are applied and the
                    // working copy keeps the binder's settings.
                    if (request.getAttribute("onlyRegainProcess") == null) {
                        for (FormBlock block : form.getBlockList().getList()) {
                            docT.adjustLayoutBlockPermissions_InternalDocumentReceipt(row, block);
                        }
                    }
                    child.finish();

                    setItemControlBlockListMapToRequest(request, null, cabinet, SessionValidator.getSession(request),
                            d.getRecord(), SessionValidator.getRequestAccount());
                    if (request.getAttribute("editButtonPosition") == null) {
                        request.setAttribute("editButtonPosition", BinderService.singleton.getButtonPosition(form));
                    }
                    wfDisplayTool = new WorkflowDisplayTool(binder);
                    request.setAttribute("displayTool", wfDisplayTool);
                    DocumentDisplayTool docDisplayTool = new DocumentDisplayTool(binder);
                    request.setAttribute("docDisplayRecalcButton", docDisplayTool.isDisplayRecalcButton());
                }
            }
        }

        prof.finish();

        // A display tool always reaches the template, even when neither branch loaded a document.
        if (wfDisplayTool == null) {
            wfDisplayTool = new WorkflowDisplayTool();
        }
        wfDisplayTool.setFormSettingButtonPosition((Binder.ButtonPosition) request.getAttribute("editButtonPosition"));
        request.setAttribute("displayTool", wfDisplayTool);

        // The recalc button flag is computed again from the form's own binder id when that binder
        // exists.
        Binder binder = new BinderDAO().findById(actionForm.getBinderId());
        if (binder != null) {
            DocumentDisplayTool docDisplayTool = new DocumentDisplayTool(binder);
            request.setAttribute("docDisplayRecalcButton", docDisplayTool.isDisplayRecalcButton());
        }
        // The button position has been consumed by the display tool, so it is removed before
        // forwarding.
        request.removeAttribute("editButtonPosition");
        return mapping.findForward("receipt");
    }

    /**
     * Puts on the request what the receipt template reads for the target document: the binder, the
     * record as "formData", a DocumentForm without its common header, the cabinet, and the item
     * control map.
     */
    private void prepareDocument(HttpServletRequest request, BinderRecord record, Binder binder)
            throws Exception {
        request.setAttribute("binder", binder);

        SmartdbUtil db = new SmartdbUtil(SessionValidator.getRequestAccount());
        SmartdbUtil.ExtDocument d = db.loadDocument(binder, record.getRecordId());
        request.setAttribute("formData", d.getRecord());

        DocumentForm dForm = new DocumentForm();
        dForm.setBinderId(record.getBinderId());
        dForm.setRecordId(record.getRecordId());
        dForm.getParts().setVisible("documentCommonHeader", false);
        request.setAttribute("documentActionForm", dForm);

        SmartCabinet cabinet = binder.getSmartCabinet();
        request.setAttribute("cabinet", cabinet);
        setItemControlBlockListMapToRequest(request, null, cabinet, SessionValidator.getSession(request), d.getRecord(), SessionValidator.getRequestAccount());
    }

    /**
     * Deletion is decided by ProcessDocumentUtil, which is also given the process id.
     */
    private boolean isDeletable(Account account, Binder binder, long recordId, long processId) {
        return ProcessDocumentUtil.isDocumentDeletable(account, binder, recordId, processId);
    }
    
    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Account account = SessionValidator.getAccount(request);
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;

        // The check runs again here, whether or not the delete button was shown.
        if(!isDeletable(SessionValidator.getAccount(request), getBinder(actionForm, request, account), actionForm.getRecordId(), actionForm.getProcessId())) {
            throw new ActionErrorException("error.smartdb.cannotDeleteDocument", "Wf");
        }
        return super.delete(mapping, _actionForm, request, response);
    }

    @Override
    public ActionForward doDelete(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Account account = SessionValidator.getAccount(request);
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;

        // Same check as in delete, repeated at the step that actually deletes.
        if(!isDeletable(SessionValidator.getAccount(request), getBinder(actionForm, request, account), actionForm.getRecordId(), actionForm.getProcessId())) {
            throw new ActionErrorException("error.smartdb.cannotDeleteDocument", "Wf");
        }
        return super.doDelete(mapping, _actionForm, request, response);
    }

    /**
     * 文書から処理を開始できるかチェックし、結果をJSONで返す
     */
    public ActionForward checkProcessStartCondition(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Answers as JSON whether the document meets the start condition of the process chosen by
        // startProcessNo.
        DocumentForm actionForm = (DocumentForm) _actionForm;
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);
        WfProcessDefinitionSmartDB binderInfo = getStartBinderInfo(binder, account, request.getParameter("startProcessNo"));
        JSONObject json = ProcessTool.checkProcessStartCondition(binder, actionForm.getRecordId(), binderInfo);
        // メッセージはXSS対策を行ってからブラウザへ返す
        if(json.has("message")) {
            // taken out first: json-lib's put adds a second value to a key that has one
            json.put("message", StringFormatter.escapeXml((String) json.remove("message")));
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.write(json.toString());
        out.flush();
        return null;
    }

    /**
     * Starts a process from the document view and shows the document again. checkErrors carries
     * both errors and, on success, the "process started" message.
     */
    public ActionForward startProcess(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        List<String> checkErrors = new ArrayList<String>();
        DocumentForm actionForm = (DocumentForm) _actionForm;
        WfProcessDefinitionSmartDB binderInfo = startProcessFromDataRecord(
                mapping, actionForm, request, response, checkErrors);
        request.setAttribute("checkErrors", checkErrors);

        // Without wait mode, the edit and delete buttons are hidden and the parent view is shown.
        // With wait mode or after a failure, this class's view runs and can find the new process
        // through the id stored on the form.
        actionForm.setFunc("view");
        if (checkErrors.isEmpty() && binderInfo != null) {
            checkErrors.add(new HibikiMessageTool().get("process.message.started", "Wf", binderInfo.getDef()
                    .getTitle()));
            boolean waitForWorkflow = "process.prop.binder.startConfirmation.wait".equals(binderInfo.getIndividualSmartDB()
                    .getStartConfirmationWaitMode());
            if (!waitForWorkflow) {
                // 待機しない場合は編集・削除ボタンを隠して表示する
                actionForm.getParts().setVisible("editButton", false);
                actionForm.getParts().setVisible("deleteButton", false);
                return super.view(mapping, _actionForm, request, response, new ActionMessages());
            }
        }
        return view(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * Validates the document and starts the process. It returns null only when startProcessNo
     * matches no definition; otherwise binderInfo is returned, and an empty checkErrors means the
     * process was started.
     */
    private WfProcessDefinitionSmartDB startProcessFromDataRecord(ActionMapping mapping,
            DocumentForm actionForm,  HttpServletRequest request, HttpServletResponse response,
            List<String> checkErrors)  throws Exception {
        ProcessTool tool = new ProcessTool();
        HibikiMessageTool msgTool = new HibikiMessageTool();
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "procStart",
                "Wf");

        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);
        WfProcessDefinitionSmartDB binderInfo = getStartBinderInfo(binder, account, request.getParameter("startProcessNo"));
        if (binderInfo == null) {
            return null;
        }

        // The lock name combines the binder id and record id, so two starts for the same document
        // run one after the other.
        ReadWriteLock lock = Application
                .getHibikiApplication()
                .getLockManager()
                .getLock("StartWorkflowWithDocument " + binder.getId() + " " + actionForm.getRecordId());
        try {
            lock.lock();
            DataRecord record = new DataRecordImpl(binder.getSmartCabinet().getId(), actionForm.getRecordId());
            // The checks run in order: document locked, binder not used by the process, document
            // already in use. Only when all of them pass are the start values gathered.
            if(binder.getAuthorityChecker(account).getDocumentAuthorityChecker(record).isLocked()) {
                // 処理開始中に他の人がドキュメントを開いてロックすると起こりうる
                checkErrors.add("document has been locked,process can't sucess!");
            } else if (!tool.chkBinderUsedInProcess(binderInfo, false)) {
                checkErrors.add(msgTool.get("smartdb.process.message.noProcessUse", "Wf"));
            } else if (!tool.canStartProcessFromDocView(binder, actionForm.getRecordId(), binderInfo)) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderInfo.getDef().getNumber()), "Wf");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.revision, String.valueOf(binderInfo.getDef().getRevision()), "Wf");
                checkErrors.add(msgTool.get("smartdb.process.message.docUsed", "Wf"));
            } else {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderInfo.getDef().getNumber()), "Wf");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.revision, String.valueOf(binderInfo.getDef().getRevision()), "Wf");

                WfIndividualSmartDB individual = binderInfo.getIndividualSmartDB();
                // Index 0 holds the title, 1 the comment, 4 the date limit and 6 the priority, as
                // used below; request parameters take precedence when they are present.
                String[] dataStrings = individual.getItemDataString(actionForm.getRecordId());
                String title = StringUtils.defaultString(request.getParameter("title"), dataStrings[0]);
                String comment = StringUtils.defaultString(request.getParameter("comment"), dataStrings[1]);
                String priorityString = StringUtils.defaultString(request.getParameter("priority"), dataStrings[6]);
                // A priority value must be an integer. With neither a parameter nor a document
                // value, the priority is NORMAL.
                ProcessPriority priority = priorityString != null ? ProcessPriority.valueOf(Integer
                        .parseInt(priorityString)) : ProcessPriority.NORMAL;
                String year = request.getParameter("dateLimitYear");
                String month = request.getParameter("dateLimitMonth");
                String day = request.getParameter("dateLimitDay");
                String dateLimit = null;
                // No year, or year "0", means no date was picked; the document's date limit is
                // then used only with date limit sync on. Otherwise year, month and day are joined
                // with hyphens exactly as sent.
                if (year == null || "0".equals(year)) {
                    if (individual.isSynchronizeDateLimit()) {
                        dateLimit = dataStrings[4];
                    }
                } else {
                    dateLimit = String.format("%s-%s-%s", year, month, day);
                }
                // A blank date limit becomes null before it is parsed into the start options.
                dateLimit = StringUtils.trimToNull(dateLimit);
                validateInfoFromDoc(title, individual.isProcessTitleUpdate(), comment, checkErrors, msgTool);

                // Each StartProcessExtension may add errors before the start, and any error keeps
                // the process from starting.
                ExtensionPoints points = ExtensionPoints.getExtensionPoints();
                List<StartProcessExtension> startProcessExtensions = points.getInstances(StartProcessExtension.class, null);
                for (StartProcessExtension extension : startProcessExtensions) {
                    extension.beforeStartWithDocument(binderInfo.getDef().getId(),
                            mapping, actionForm, request, response, checkErrors);
                }

                if (checkErrors.isEmpty()) {
                    WfStartedProcessManager iman = new WfStartedProcessManager();
                    // The start event carries the binder id, the record and the target pVar name,
                    // linking the new process to this document.
                    WfStartEvent startWorkflowEvent = new StartWorkflowWithDocument(individual.getBinderId(), record,
                            individual.getTargetPVarName());
                    boolean waitForWorkflow = "process.prop.binder.startConfirmation.wait".equals(binderInfo.getIndividualSmartDB()
                            .getStartConfirmationWaitMode());
                    StartProcessOptions options = new StartProcessOptionsImpl();
                    options.setDateLimit(DateUtil.parseLocalDate(dateLimit));
                    options.setPriority(priority);
                    
                    long processId;
                    if (waitForWorkflow) {
                        processId = iman.startProcess(binderInfo.getDef().getNumber(), account, title, comment,
                                options, startWorkflowEvent, true, 0);
                    } else {
                        // now this will wait 30s for iactv!
                        int wait = 30000;
                        processId = iman.startProcess(binderInfo.getDef().getNumber(), account, title, comment,
                        options, startWorkflowEvent, false, wait);
                    }
                    ((WorkflowDocumentForm) actionForm).setProcessId(processId);
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(processId), "Wf");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");
                }   
            }
        } finally {
            // The lock is released whether or not the start succeeded.
            lock.unlock();
        }
        return binderInfo;
    }

    /**
     * A blank title is always an error. A title over 80 characters is an error only with title
     * sync off, so an 81-character title passes when sync will replace it. The 600-character
     * comment limit is checked only when no title error was added.
     */
    private void validateInfoFromDoc(String title, boolean isProcessTitleUpdate,
            String comment, List<String> checkErrors, HibikiMessageTool msgTool) {
        if (StringUtils.isBlank(title)) {
            checkErrors.add(msgTool.get("smartdb.process.error.noTitle", "Wf"));
        } else if (title.length() > 80 && !isProcessTitleUpdate) {
            // 処理名の自動更新の場合はエラーにしない
            checkErrors.add(msgTool.get("smartdb.process.error.titleStringTooLong", "Wf"));
        }
        if (checkErrors.isEmpty() && !StringUtils.isBlank(comment) && comment.length() > 600) {
            checkErrors.add(msgTool.get("smartdb.process.error.commentStringTooLong", "Wf"));
        }
    }

    /**
     * 当処理機能で処理開始ボタンを表示する帳票Noと合うかチェックして返却、合わない場合はnull
     */
    private WfProcessDefinitionSmartDB getStartBinderInfo(Binder binder, Account account, String startProcessNo) {
        // Picks the binder settings of the definition whose number equals startProcessNo, among
        // those found for this binder and the request account. A missing parameter or no match
        // gives null, and a non-numeric value makes parseInt throw NumberFormatException.
        if(startProcessNo != null) {
            int procNo = Integer.parseInt(startProcessNo);
            WfProcessDefinitionManager defMan = new WfProcessDefinitionManager();
            List<WfProcessDefinitionSmartDB> binderInfoList = defMan.findProcessDefinitionSmartDBList(
                    binder.getId(), SessionValidator.getRequestAccount());
            for(WfProcessDefinitionSmartDB info : binderInfoList) {
                if(info.getDef().getNumber() == procNo) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns true for every input, so no operation check is made in this action.
     */
    protected boolean canDoOperation(DataRecord data, Account account, SmartForm smartForm, HttpServletRequest request)
            throws Exception {
        return true;
    }

    /**
     * 当処理詳細枠内content
     */
    public ActionForward viewStartedProcessDetails(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Renders the process history panel for a document. The footer needs no data. For the
        // other panel types, the record id must be positive, and the linked processes are loaded
        // and kept only when the user may view them.
        Account account = SessionValidator.getAccount(request);
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;

        if ("footer".equals(actionForm.getExtendedType())) {
            return mapping.findForward("viewProcessListFooter");
        }
        
        Binder binder = getBinder(actionForm, request, account);
        binder.getAuthorityChecker(account);
        
        long recordId = actionForm.getRecordId();
        if (recordId <= 0) {
            throw new ActionErrorException("Document.message.noDocument", "BRD");
        }
        
        List<Long> processIds = LinkTables.getLinkedProcessIds(actionForm.getBinderId(), recordId);
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "procHistory", "Wf");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, processIds.toString(), "Wf");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.view, "processListForDocument", "Wf");
        // Collections2 returns lazy views, and copying them into an ArrayList runs the lookup and
        // the permission check once per id. A check that throws is logged, and that process is
        // left out.
        List<WfStartedProcess> processList = new ArrayList<WfStartedProcess>(Collections2.filter(
                Collections2.transform(processIds,
                ProcessUtil.getStartedProcessInfo),
                new Predicate<WfStartedProcess>() {
                    @Override
                    public boolean apply(WfStartedProcess process) {
                        try {
                            return ProcessAuthorityManager.canViewInstance(process, account);
                        } catch (Exception e) {
                            log.warn("failed to check view permissions on " + process + " for " + account, e);
                        }
                        return false;
                    }
                }));

        // When the user may view none of the linked processes, the panel is denied as a whole.
        if(processList.isEmpty()) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }

        // The order from LinkTables is reversed before selection and display.
        Collections.reverse(processList);
        // 引数指定の処理を開く、引数がない場合は一覧の先頭を開く
        WfStartedProcess selectedProcess = null; 
        // A requested process id must be among the viewable processes; otherwise access is denied.
        // Without a request, the first process in the reversed list is selected.
        if (actionForm.getProcessId() > 0) {
            for (WfStartedProcess process : processList) {
                if (actionForm.getProcessId() == process.getId()) {
                    selectedProcess = process;
                }
            }
            if (selectedProcess == null) {
                throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");                
            }
        }
        if (selectedProcess == null) {
            selectedProcess = processList.get(0);
        }
        request.setAttribute("process", selectedProcess);
        
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, 
                AuditBean.OperationResult.OK, "Wf");
        request.setAttribute("processList", processList);

        // A blank type and "details" both use the list page, and "details" only adds a header
        // suffix.
        if (StringUtils.isBlank(actionForm.getExtendedType())) {
            return mapping.findForward("viewProcessList");
        } else if ("details".equals(actionForm.getExtendedType())) {
            request.setAttribute("headerExtended", "_details");
            return mapping.findForward("viewProcessList");
        } else if ("header".equals(actionForm.getExtendedType())
                || "header_details".equals(actionForm.getExtendedType())) {
            jp.co.fenritia.insuite.common.session.Session session = SessionValidator.getSession(request);
            request.setAttribute("processTool", new ProcessTool(session));
            HibikiMessageTool text = new HibikiMessageTool(session.getLocale());
            LazyMenuManager man = Workflow.getInstance().getMenuRegistration();
            // The registered history menu is cloned and emptied, so the per-document items do not
            // change the shared menu.
            MenuImpl m = (MenuImpl) man.getMenu(Workflow.class, "WorkflowHistory").clone();
            m.clear();
            // Items are numbered downward from the list size. With three processes, the first gets
            // count 3 and sort order -3, and the last gets count 1 and sort order -1. Each item id
            // is "p" followed by the process id, which is what setSelectedItem matches.
            int i = processList.size();
            for (WfStartedProcess p : processList) {
                MenuItem mi = new MenuItemImpl() {
                };
                mi.setTitle(text.get("smartdb.process.message.startCount", "Wf", i));
                mi.setMenuId("p" + p.getId());
                mi.setLinkJS(String.format("goToProcess(%d); return false", p.getId()));
                mi.setLinkUrl("#");
                mi.setSortOrder(-i);
                m.addItem(mi);
                i--;
            }
            TopMenu menu = new TopMenu(session, m);
            menu.setSelectedItem("p" + selectedProcess.getId());
            request.setAttribute("menu", menu);
            request.setAttribute("displayTool", new WorkflowDisplayTool());
            DocumentDisplayTool docDisplayTool = new DocumentDisplayTool(binder);
            request.setAttribute("docDisplayRecalcButton", docDisplayTool.isDisplayRecalcButton());
            return mapping.findForward("viewProcessListHeader");
        } else {
            // An unknown extendedType returns null, so no forward is followed.
            return null;
        }
    }

    public ActionForward subDetailsHtml(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Returns the sub-list HTML for a workflow history item. subKey is split at underscores:
        // "history_42" lists started process 42, and any other prefix reads the second part as a
        // definition number and lists its latest revision.
        String subKey = request.getParameter("subKey");
        long binderId = Long.parseLong(request.getParameter("binderId"));
        int itemId = Integer.parseInt(request.getParameter("itemId"));
        int basePadding = Integer.parseInt(request.getParameter("basePadding"));
        Binder binder = BinderService.singleton.findById(binderId);
        WorkflowHistoryItem item = (WorkflowHistoryItem) binder.getSmartCabinet().getForm().findItem(itemId);
        String[] arr = subKey.split("_");
        boolean listResult = false;
        if ("history".equals(arr[0])) {
            long pid = Long.parseLong(arr[1]);
            WfStartedProcess process = ProcessUtil.getStartedProcessInfo(pid);
            listResult = item.list(request, process);
        } else {
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            int pNum = Integer.parseInt(arr[1]);
            WfProcessDefinition pDef = man.loadLatestRevision(pNum);
            listResult = item.list(request, pDef);
        }
        // When the item lists nothing, the bare text "false" is written instead of a page.
        if (!listResult) {
            PrintWriter out = response.getWriter();
            
            out.write("false");
            out.flush();
            return null;
        } else {
            request.setAttribute("listResult", listResult);
            request.setAttribute("subDetails", true);
            request.setAttribute("item", item);
            request.setAttribute("binderId", binderId);
            request.setAttribute("basePadding", basePadding);
            return mapping.findForward("subDetailsHtml");
        }
    }

    public ActionForward checkDocumentReadyStartProcess(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws BinderException, IOException {
        // Runs the same start-condition check as checkProcessStartCondition and returns
        // ProcessTool's JSON for the document.
        WorkflowDocumentForm actionForm = (WorkflowDocumentForm) _actionForm;
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);
        WfProcessDefinitionSmartDB binderInfo = getStartBinderInfo(binder, account, request.getParameter("startProcessNo"));
        JSONObject json = ProcessTool.checkProcessStartCondition(binder, actionForm.getRecordId(), binderInfo);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.write(json.toString());
        out.flush();
        return null;
    }

    /**
     * 文書から処理を開始し、結果をJSONで返す
     */
    public ActionForward doDocumentReadyStartProcess(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Starts the process and reports the outcome as JSON, with result true on success.
        DocumentForm actionForm = (DocumentForm) form;
        List<String> checkErrors = new ArrayList<>();

        WfProcessDefinitionSmartDB binderInfo = startProcessFromDataRecord(mapping, actionForm, request, response,
            checkErrors);

        JSONObject json = new JSONObject();
        // When no definition matches, the notMatch message is sent.
        if(binderInfo == null) {
            json.put("result", false);
            json.put("message", new HibikiMessageTool().get("process.prop.binder.startCondition.message.notMatch", "Wf"));
        } else if(!checkErrors.isEmpty()) {
            json.put("result", false);
            // When checks failed, the binder's configured start message is sent instead of the
            // specific errors, or the notMatch message when none is configured.
            String message = binderInfo.getIndividualSmartDB().getStartMessage();
            if(StringUtils.isEmpty(message)) {
                HibikiMessageTool tool = new HibikiMessageTool();
                message = tool.get("process.prop.binder.startCondition.message.notMatch", "Wf");
            }
            json.put("message", message);
        } else {
            json.put("result", true);
        }

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.write(json.toString());
        out.flush();
        return null;
    }
}
