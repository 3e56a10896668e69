/*
 * Predicts the route a workflow process will take and who will take part in each coming step, so a
 * caller can list those steps ahead of time. getFutureActivity picks one next activity by rule:
 * the activity's declared default arrow, the start activity's next activity, a simple task's
 * preferred button, or a robot's arrow to the latest-listed destination. getFutureActivities
 * follows that choice until it yields null or reaches an activity it has already visited.
 * getActivityBasicSteps turns one activity definition into BasicStepInfo entries with
 * Participants, filling in accounts read from account-list form items of stored documents. The two
 * getFutureBasicSteps overloads drive the walk and the step building, one for a running process
 * and one for a process not yet started.
 */
package jp.co.fenritia.hibiki.workflow.execinfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.activity.data.PrincipalAndProxyDefinition;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_End;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.hibiki.workflow.smartdb.Validations;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class ExecInferUtil {

    private ExecInferUtil() {
    }

    /**
     * Execution-type codes that count as moving the work forward; among a task's buttons, the
     * first one with any of these codes is the one whose destination is predicted.
     */
    private static final List<String> POSITIVE_EXECUTING_TYPES;
    static {
        POSITIVE_EXECUTING_TYPES = Lists.newArrayList();
        POSITIVE_EXECUTING_TYPES.add("APPLY");
        POSITIVE_EXECUTING_TYPES.add("APPROVE");
        POSITIVE_EXECUTING_TYPES.add("CONFIRM");
        POSITIVE_EXECUTING_TYPES.add("SANCTION");
    }

    /**
     * Returns the activity's own default arrow key when one is set, otherwise infers one: a simple
     * task uses the destination of its preferred button, and a robot uses the arrow to the
     * destination that comes latest in the activity list. For other activity types, or a robot
     * with no arrows, the result is null.
     */
    public static String getDefaultArrowKey(WfProcessDefinitionFacade facade, WfIndividualActivity individual) {
        String defaultArrowKey = individual.getDefaultArrowKey();
        if (defaultArrowKey == null) {
            if (individual instanceof WfActivity_SimpleTask) {
                WfActivity_SimpleTask simple = (WfActivity_SimpleTask)individual;
                // Skip buttons are dropped first so they can never be picked; the fallback below
                // reads the first remaining button, so the task must keep at least one non-skip
                // button.
                List<HandleButton> buttons = removeSkipButtons(simple.getHandleButtons());
                HandleButton targetButton = null;
                // A positive code ends the search at once; otherwise the first button coded "NONE"
                // or empty is kept as a candidate. E.g. codes [X, NONE, APPROVE] pick the APPROVE
                // button, [X, NONE] pick the NONE button, and [X, Y] match neither, so the first
                // button X is used.
                for (HandleButton button : buttons) {
                    String execType = button.getExecutingTypeCode();
                    if (POSITIVE_EXECUTING_TYPES.contains(execType)) {
                        targetButton = button;
                        break;
                    } else if (targetButton == null
                            && ("NONE".equals(execType) || StringUtils.isEmpty(execType))) {
                        targetButton = button;
                    }
                }
                if (targetButton != null) {
                    defaultArrowKey = targetButton.getDefaultDestination();
                } else {
                    defaultArrowKey = buttons.get(0).getDefaultDestination();
                }

            } else if (individual instanceof WfActivity_SimpleRobot) {
                // Arrows are looked up from the definition the robot belongs to, not from a
                // definition passed in.
                Collection<WfTransitionArrow> arrowSet = facade.getArrowUnmodifiableCollection(individual.getActivityDefinition());
                if (arrowSet.size() == 1) {
                    defaultArrowKey = arrowSet.iterator().next().getKey();
                } else if (arrowSet.size() > 1) {
                    final List<WfActivityDefinition> activityDefList = facade.getActivityUnmodifiableList();
                    List<WfTransitionArrow> arrowList = Lists.newArrayList(arrowSet);
                    // the arrow whose destination comes last in the activity list is sorted first
                    Collections.sort(arrowList, new Comparator<WfTransitionArrow>() {

                        @Override
                        public int compare(WfTransitionArrow a1, WfTransitionArrow a2) {
                            // indexOf gives -1 for a destination missing from the list, so such
                            // arrows sort after every listed one. E.g. destinations at indexes 2
                            // and 5 put the arrow to index 5 first.
                            int order1 = activityDefList.indexOf(a1.getDestination());
                            int order2 = activityDefList.indexOf(a2.getDestination());
                            // Equal indexes still return 1, never 0, so ties keep no defined
                            // order.
                            return (order1 > order2) ? -1 : 1;
                        }
                    });
                    defaultArrowKey = arrowList.get(0).getKey();
                }
            }
        }
        return defaultArrowKey;
    }

    /**
     * Same choice rules as getDefaultArrowKey, but returns the destination activity instead of an
     * arrow key. Null comes back for activity types with no rule here, or for a robot without
     * arrows, and that null is what ends the walk in getFutureActivities.
     */
    public static WfActivityDefinition<?> getFutureActivity(WfProcessDefinitionFacade facade, WfActivityDefinition<?> curActivity) {
        WfActivityDefinition<?> futureActivity = null;
        WfIndividualActivity individual = curActivity.getIndividualActivity();
        String defaultArrowKey = individual.getDefaultArrowKey();
        // A declared default arrow wins for every activity type, including start, task and robot.
        if (defaultArrowKey != null) {
            futureActivity = facade.getNextActivity(curActivity, defaultArrowKey);
        } else if (individual instanceof WfActivity_Start) {
            // The start activity is resolved with a null arrow key, leaving the choice of next
            // activity to the facade.
            futureActivity = facade.getNextActivity(curActivity, null);
        } else {
            if (individual instanceof WfActivity_SimpleTask) {
                WfActivity_SimpleTask simple = (WfActivity_SimpleTask)individual;
                List<HandleButton> buttons = removeSkipButtons(simple.getHandleButtons());
                HandleButton targetButton = null;
                for (HandleButton button : buttons) {
                    String execType = button.getExecutingTypeCode();
                    if (POSITIVE_EXECUTING_TYPES.contains(execType)) {
                        targetButton = button;
                        break;
                    } else if (targetButton == null
                            && ("NONE".equals(execType) || StringUtils.isEmpty(execType))) {
                        targetButton = button;
                    }
                }
                if (targetButton != null) {
                    defaultArrowKey = targetButton.getDefaultDestination();
                } else {
                    defaultArrowKey = buttons.get(0).getDefaultDestination();
                }
                // The chosen button's destination is an arrow key, so the facade turns it into the
                // activity at the end of that arrow.
                futureActivity = facade.getNextActivity(curActivity, defaultArrowKey);
            } else if (individual instanceof WfActivity_SimpleRobot) {
                // Unlike getDefaultArrowKey, arrows are read from the given definition, and the
                // arrow's destination is returned directly.
                Collection<WfTransitionArrow> arrowSet = facade.getArrowUnmodifiableCollection(curActivity);
                if (arrowSet.size() == 1) {
                    futureActivity = arrowSet.iterator().next().getDestination();
                } else if (arrowSet.size() > 1) {
                    final List<WfActivityDefinition> activityDefList = facade.getActivityUnmodifiableList();
                    List<WfTransitionArrow> arrowList = Lists.newArrayList(arrowSet);
                    // the arrow whose destination comes last in the activity list is sorted first
                    Collections.sort(arrowList, new Comparator<WfTransitionArrow>() {

                        @Override
                        public int compare(WfTransitionArrow a1, WfTransitionArrow a2) {
                            int order1 = activityDefList.indexOf(a1.getDestination());
                            int order2 = activityDefList.indexOf(a2.getDestination());
                            return (order1 > order2) ? -1 : 1;
                        }
                    });
                    futureActivity = arrowList.get(0).getDestination();
                }
                
            }
        }
        return futureActivity;
    }

    /**
     * Lists the activities after the given one, in route order, excluding the given one itself.
     * The visited set is seeded with the starting id so a route that loops back stops there. E.g.
     * A→B→C→B returns [B, C]: B is already recorded when reached the second time. A fresh facade
     * is loaded on every call.
     */
    public static List<WfActivityDefinition<?>> getFutureActivities(WfProcessDefinition pDef, WfActivityDefinition<?> activity) {
        List<WfActivityDefinition<?>> futureActivities = Lists.newArrayList();
        WfProcessDefinitionManager manager = new WfProcessDefinitionManager();
        WfProcessDefinitionFacade facade = manager.loadFacade(pDef);
        WfActivityDefinition<?> curActivity = activity;
        Set<Long> loopCheck = Sets.newHashSet();
        loopCheck.add(curActivity.getId());
        while((curActivity = getFutureActivity(facade, curActivity)) != null) {
            if (loopCheck.contains(curActivity.getId())) {
                break;
            }
            futureActivities.add(curActivity);
            loopCheck.add(curActivity.getId());
        }
        return futureActivities;
    }

    /**
     * Builds the steps for one activity. With a context (running process) participants are
     * resolved against live process variables and documents; with a null context (preview) only
     * the document given by binderId and recordId is read. Multi-step approvals yield their
     * generated steps; every other type yields exactly one step.
     */
    public static List<BasicStepInfo> getActivityBasicSteps(WorkflowContext context, WfActivityDefinition<?> activityDef,
            WfProcessDefinition processDef,
            Account starter, Account startGroup, long binderId, long recordId) {
        List<BasicStepInfo> steps = Lists.newArrayList();
        WfIndividualActivity individual = activityDef.getIndividualActivity();

        if (individual instanceof WfActivity_DocumentApprovalMultiStep) {
            WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)individual;
            // generateBasicSteps replaces the empty list, so the placeholder below is added to the
            // list it returns.
            steps = multiStep.generateBasicSteps(processDef, starter, startGroup, binderId, recordId);
            // With no generated steps, one sanction step titled after the activity with empty
            // participants still represents the activity, so it is never left out of the preview.
            if (steps.isEmpty()) {
                BasicStepInfo step = new BasicStepInfo(activityDef);
                step.addParticipants(new Participants());
                step.setOperationType(ActivityStep.OperationType.SANCTION);
                step.setStepName(activityDef.getTitle());
                steps.add(step);
            }
        }
         else {
                // Start and end activities get one empty Participants; a type matched by none of
                // the branches below gets a step with no participants at all.
                BasicStepInfo step = new BasicStepInfo(activityDef);
                if (individual instanceof WfActivity_SimpleTask) {
                    // items carry a document reference after ':' when the first non-empty item list has one
                    boolean hasDocFlag = false;
                    // Only the first participant definition with a non-empty principal item list
                    // is examined, and its first item decides the format for every item of every
                    // definition. indexOf(":") > 0 needs text before the colon.
                    for( PrincipalAndProxyDefinition p : ( (WfActivity_SimpleTask) individual).getParticipantList() ) {
                        List<String> listtmp = p.getPrincipalItemList();
                        if( listtmp == null || listtmp.size() <= 0 ) {
                            continue;
                        }

                        if( listtmp.get(0).indexOf(":") > 0 ) {
                            hasDocFlag = true;
                        }

                        break;
                    }

                    SmartdbUtil.ExtDocument doc = null;
                    // One SmartdbUtil instance serves every document load below.
                    SmartdbUtil util = new SmartdbUtil(null);
                    String br = null;
                    Map<String,String> brMap = new HashMap<String,String>();
                    WfProcessDefinitionManager man = null;
                    WfProcessDefinitionFacade facade = null;
                    // Process variables that hold document references are indexed only when a
                    // running context exists; in preview mode brMap stays empty.
                    if( context != null ) {
                        man = new WfProcessDefinitionManager();
                        facade = man.loadFacade(processDef);
                        // Each entry pairs a process variable with the binder its document is
                        // declared to come from; entries without a binder are skipped.
                        List<Validations.PVarAndDocumentInfo> list = Validations.getPVarAndDocumentInfoList(facade);
                        for( Validations.PVarAndDocumentInfo docInfo : list ) {
                            if( docInfo.binder == null ) {
                                continue;
                            }

                            Object objPVar = context.getPVarValue(docInfo.pVarName);
                            if( objPVar == null ) {
                                continue;
                            }

                            // value is "<binderId> <recordId>"
                            br = objPVar.toString();
                            // A variable whose stored binder id differs from the declared binder
                            // is ignored. A first token that is not a number makes Long.valueOf
                            // throw, and the exception leaves this method.
                            if( Long.valueOf( br.split(" ")[0] ).longValue() != docInfo.binder.getId() ) {
                                continue;
                            }

                            // The key matches how items name their document: by process variable
                            // name when items carry a reference, otherwise by binder id text.
                            // Without references, two variables pointing into binder 12 both map
                            // to "12", and the later one replaces the earlier.
                            if( hasDocFlag ) {
                                brMap.put(docInfo.pVarName,br);
                            } else {
                                brMap.put( br.split(" ")[0] ,br);
                            }
                        }
                    }

                    WfActivity_SimpleTask simple = (WfActivity_SimpleTask)individual;
                    List<PrincipalAndProxyDefinition> ppDefList = simple.getParticipantList();
                    // Each participant definition gives one Participants entry on the same step.
                    for (PrincipalAndProxyDefinition ppDef : ppDefList) {
                        if( context != null ) {
                            PrincipalAndProxy pp = null;
                            Participants p = new Participants();
                            // Accounts come from pp; of the definition's roles only
                            // PreviousTaskExecutor roles are carried into p, as roles, and any
                            // other role appears only through the accounts pp resolved.
                            pp = ppDef.toPrincipalAndProxyWithoutPreviousTaskExecutor(context);
                            Participants tmp = Participants.from(ppDef);
                            if( tmp.getPrincipalRoleList() != null ) {
                                for (Role r : tmp.getPrincipalRoleList() ) {
                                    if( r instanceof PreviousTaskExecutor ) p.addPrincipalRole( r );
                                }
                            }
                            if( tmp.getProxyRoleList() != null ) {
                                for (Role r : tmp.getProxyRoleList() ) {
                                    if( r instanceof PreviousTaskExecutor ) p.addProxyRole( r );
                                }
                            }

                            // Form items are read only when at least one document was found above.
                            if( brMap.size() > 0 ) {
                                for( String item : ppDef.getPrincipalItemList() ) {
                                    // An item looks like "<binderId>-<itemNo>" optionally followed
                                    // by ":" and a reference; s[0] is the binder id and s[1] the
                                    // item number.
                                    String[] s = item.split(":")[0].split("-");
                                    String docFlagStr = ( hasDocFlag ? item.split(":")[1] : null );
                                    if( hasDocFlag ) {
                                        // One character is stripped from each end of the reference
                                        // to get the variable name, e.g. "12-3:[doc]" looks up
                                        // "doc".
                                        br = brMap.get( docFlagStr.substring(1,docFlagStr.length()-1) );
                                    } else {
                                        br = brMap.get( s[0] );
                                    }

                                    // An item whose document was not indexed is skipped.
                                    if( br == null ) {
                                        continue;
                                    }

                                    Binder binder = null;
                                    // A binder that fails to load counts as absent and the item is
                                    // skipped.
                                    try {
                                        binder = BRD.getBinderFactory().loadBinder( Long.valueOf(br.split(" ")[0]) );
                                    } catch(Exception e) {
                                        binder = null;
                                    }

                                    if( binder == null ) {
                                        continue;
                                    }

                                    try {
                                        // The second token of "<binderId> <recordId>" selects the
                                        // record.
                                        doc = util.loadDocument(binder, Long.valueOf(br.split(" ")[1]).longValue());
                                    } catch (Exception e) {
                                        doc = null;
                                    }

                                    if( doc == null ) {
                                        continue;
                                    }

                                    // Only account-list items contribute; any other item type or a
                                    // missing value is skipped.
                                    FormItemData data = doc.getRecord().getData(Integer.valueOf(s[1]));
                                    if( data == null || (data instanceof AccountListData) == false ) {
                                        continue;
                                    }

                                    AccountList alist = ((AccountListData) data).getAccountDataList();
                                    // The accounts are added to pp's own principal list, which is
                                    // copied into p after both loops.
                                    pp.getPrincipals().addAll( alist );
                                }

                                // Proxy items are resolved the same way and feed pp's proxy list.
                                for( String item : ppDef.getProxyItemList() ) {
                                    String[] s = item.split(":")[0].split("-");
                                    String docFlagStr = ( hasDocFlag ? item.split(":")[1] : null );
                                    if( hasDocFlag ) {
                                        br = brMap.get( docFlagStr.substring(1,docFlagStr.length()-1) );
                                    } else {
                                        br = brMap.get( s[0] );
                                    }
                                    if( br == null ) {
                                        continue;
                                    }

                                    Binder binder = null;
                                    try {
                                        binder = BRD.getBinderFactory().loadBinder( Long.valueOf(br.split(" ")[0]) );
                                    } catch(Exception e) {
                                        binder = null;
                                    }

                                    if( binder == null ) {
                                        continue;
                                    }

                                    try {
                                        doc = util.loadDocument(binder, Long.valueOf(br.split(" ")[1]).longValue());
                                    } catch (Exception e) {
                                        doc = null;
                                    }

                                    if( doc == null ) {
                                        continue;
                                    }

                                    FormItemData data = doc.getRecord().getData(Integer.valueOf(s[1]));
                                    if( data == null || (data instanceof AccountListData) == false ) {
                                        continue;
                                    }

                                    AccountList alist = ((AccountListData) data).getAccountDataList();
                                    pp.getProxies().addAll( alist );
                                }
                            }

                            p.addPrincipalAccounts(pp.getPrincipals());
                            p.addProxyAccounts(pp.getProxies());

                            // without any principal, the proxies act as principals
                            if( p.getPrincipalAccountList().size() == 0 &&
                                    ( p.getPrincipalRoleList() == null || p.getPrincipalRoleList().size() == 0 ) ) {
                                // A PreviousTaskExecutor principal role counts as a principal, so
                                // its presence prevents this promotion.
                                p.setPrincipalAccountList( p.getProxyAccountList() );
                                p.setPrincipalRoleList( p.getProxyRoleList() );
                            }

                            step.addParticipants(p);
                        } else {
                            // Preview path: participants come straight from the definition, and
                            // accounts from the single document named by binderId and recordId are
                            // added to them.
                            Participants pp = Participants.from(ppDef);
                            // Both ids must be positive and the definition must list at least one
                            // item, otherwise no document is loaded.
                            if (binderId > 0 && recordId > 0 && ( ppDef.getPrincipalItemList().size() > 0 || ppDef.getProxyItemList().size() > 0 ) ) {
                                Binder binder = null;
                                try {
                                    binder = BRD.getBinderFactory().loadBinder(binderId);
                                } catch(Exception e) {
                                    binder = null;
                                }

                                if( binder != null ) {
                                    try {
                                        doc = util.loadDocument(binder, recordId);
                                    } catch (Exception e) {
                                        doc = null;
                                    }

                                    if( doc != null ) {
                                        for( String str : ppDef.getPrincipalItemList() ) {
                                            String[] s = str.split(":")[0].split("-");
                                            // Only items in the requested binder can be read,
                                            // since just that one document is loaded.
                                            if( binderId != Long.valueOf(s[0]).longValue() ) {
                                                continue;
                                            }

                                            FormItemData data = doc.getRecord().getData(Integer.valueOf(s[1]));
                                            if( data == null || (data instanceof AccountListData) == false ) {
                                                continue;
                                            }

                                            AccountList alist = ((AccountListData) data).getAccountDataList();
                                            pp.addPrincipalAccounts( alist );

                                            try {
                                                if( binder.getSmartCabinet() != null && binder.getSmartCabinet().getForm() != null && binder.getSmartCabinet().getForm().getItemMap() != null) {
                                                    // After its accounts are added, the item's display
                                                    // entry "<binder name>>><item name>" is removed; any
                                                    // error here is printed and ignored so the step is
                                                    // still built.
                                                    pp.getPrincipalItemNameList().remove( binder.getName() + ">>" + binder.getSmartCabinet().getForm().getItemMap().get( Integer.valueOf(s[1])). toString());
                                                }
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            step.addParticipants(pp);
                        }
                    }
                } else if (individual instanceof WfActivity_SimpleRobot) {
                    // A robot's participant is shown as the executor of the previous task.
                    Participants participants = new Participants();
                    participants.addPrincipalRole(new PreviousTaskExecutor());
                    step.addParticipants(participants);
                } else if (individual instanceof WfActivity_Start) {
                    step.addParticipants(new Participants());
                } else if (individual instanceof WfActivity_End) {
                    step.addParticipants(new Participants());
                }
                // The single step is appended for every non-multi-step type, even one matched by
                // no branch above.
                steps.add(step);
            }

        return steps;
    }

    /**
     * Lists the steps still ahead of a working process; any other process status, or no latest
     * activity, gives an empty list. A waiting latest activity is the base and only its remaining
     * multi-step steps are listed for it; a runnable latest activity is listed as a future
     * activity itself. A latest activity in any other state gives an empty list.
     */
    public static List<BasicStepInfo> getFutureBasicSteps(WfStartedProcess process, boolean includeRobot) {
        List<BasicStepInfo> steps = Lists.newArrayList();
        if (WfStartedProcess.StartedProcessStatus.WORKING.equals(process.getStatus())) {
            WfStartedActivity latestActivity = ProcessUtil.getLatestActivity(process.getId());
            if (latestActivity != null) {
                WfStartedActivity baseActivity = null;
                boolean isBaseWaitting = false;
                List<WfActivityDefinition<?>> futureActivities = Lists.newArrayList();
                if (WfStartedActivity.StartedActivityStatus.WAITING.equals(latestActivity.getStatus())) {
                    baseActivity = latestActivity;
                    isBaseWaitting = true;
                } else if (WfStartedActivity.StartedActivityStatus.RUNNABLE.equals(latestActivity.getStatus())) {
                    baseActivity = latestActivity;
                    futureActivities.add(latestActivity.getActivityDefinition());
                }
                if (baseActivity == null) {
                    return steps;
                }
                WfProcessDefinition processDef = process.getProcessDefinition();
                WfActivityDefinition<?> baseActivityDef = baseActivity.getActivityDefinition();
                // For a waiting multi-step task only the steps after the current one are added.
                // E.g. current index 1 of 4 steps gives nextStepIndex 2, so steps 2 and 3 are
                // added; at the last step nothing is added.
                if (isBaseWaitting && ProcessTool.isMultiStepTask(baseActivity)) {
                    WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)baseActivityDef.getIndividualActivity();
                    int nextStepIndex = multiStep.getStepIndex(baseActivity) + 1;
                    List<ActivityStep> stepList = multiStep.getSteps(baseActivity);
                    if (nextStepIndex < stepList.size()) {
                        for (ActivityStep as : stepList.subList(nextStepIndex, stepList.size())) {
                            steps.add(BasicStepInfo.fromActivityStep(baseActivityDef, as));
                        }
                    }
                }

                // Activities after the base come after the base's own entries, keeping route
                // order.
                futureActivities.addAll(getFutureActivities(processDef, baseActivityDef));

                Account startGroup = null;
                // The start group is needed only to generate multi-step approvals; a failed lookup
                // leaves it null.
                if (containsMultiStepActivity(futureActivities)) {
                    Integer gid = ProcessUtil.getStartGroupId(process.getId());
                    try {
                        startGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(gid);
                    } catch(Exception e) {
                    }
                }
                Session session = Workflow.getThreadLocalHibernateSession();
                // One context, built from the thread's Hibernate session and the latest activity,
                // serves every future activity.
                WorkflowContext context = new WorkflowContext(session, latestActivity);
                for (WfActivityDefinition<?> tempActivityDef : futureActivities) {
                    WfIndividualActivity individual = tempActivityDef.getIndividualActivity();
                    // Robot activities are left out unless the caller asks for them.
                    if (individual instanceof WfActivity_SimpleRobot && !includeRobot) {
                        continue;
                    }
                    long binderId = 0;
                    long recordId = 0;
                    // Only multi-step approvals supply a target record; for other types both ids
                    // stay 0, and the context is used instead.
                    if (individual instanceof WfActivity_DocumentApprovalMultiStep) {
                        WfActivity_DocumentApprovalMultiStep multi = (WfActivity_DocumentApprovalMultiStep)individual;
                        BinderRecord record = multi.getTargetRecord(context);
                        if (record != null) {
                            binderId = record.getBinderId();
                            recordId = record.getRecordId();
                        }
                    }
                    List<BasicStepInfo> tempSteps = getActivityBasicSteps(context, tempActivityDef,
                            processDef, process.getStarter(), startGroup, binderId, recordId);
                    steps.addAll(tempSteps);
                }
            }
        }
        return steps;
    }

    /**
     * Previews the steps of a process that has not started, beginning with the start activity,
     * which is included. The context is null, so getActivityBasicSteps takes its preview path, and
     * the requesting user stands as starter. The given document ids are passed to every activity;
     * a startGid of 0 or less leaves the start group null.
     */
    public static List<BasicStepInfo> getFutureBasicSteps(WfProcessDefinition processDef, int startGid, long binderId, long recordId, boolean includeRobot) {
        WfProcessDefinitionManager processDefManager = new WfProcessDefinitionManager();
        WfProcessDefinitionFacade processDefFacade = processDefManager.loadFacade(processDef);

        List<WfActivityDefinition<?>> futureActivities = Lists.newArrayList();
        futureActivities.add(processDefFacade.getStartActivity());

        // The walk begins at the start activity added just above, so the list holds it followed by
        // its successors.
        futureActivities.addAll(getFutureActivities(processDef, futureActivities.get(0)));

        Account startGroup = null;

        if(startGid > 0) {
            try {
                startGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(startGid);
            } catch(Exception e) {
            }
        }

        List<BasicStepInfo> steps = Lists.newArrayList();
        for (WfActivityDefinition<?> tempActivityDef : futureActivities) {
            WfIndividualActivity individual = tempActivityDef.getIndividualActivity();
            if (individual instanceof WfActivity_SimpleRobot && !includeRobot) {
                continue;
            }

            List<BasicStepInfo> tempSteps = getActivityBasicSteps(null, tempActivityDef,
                    processDef,
                    SessionValidator.getRequestAccount(), startGroup, binderId, recordId);
            steps.addAll(tempSteps);
        }
        return steps;
    }

    /**
     * Returns true as soon as any activity is a multi-step document approval; an empty list gives
     * false.
     */
    private static boolean containsMultiStepActivity(List<WfActivityDefinition<?>> activities) {
        for (WfActivityDefinition<?> activity : activities) {
            if (activity.getIndividualActivity() instanceof WfActivity_DocumentApprovalMultiStep) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the binder id and record id (columns 1 and 2 of the first row) stored for one
     * process. No rows or any exception give null, and the database session is closed in every
     * case.
     */
    private static Long[] getStartRecordInfo(Long processId) {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            List<Object[]> br = ProcessUtil.loadBinderRecInfo(new DatabaseSessionQueryRunner(db), Lists.newArrayList(processId));
            if (br == null || br.isEmpty()) {
                return null;
            }
            return new Long[] { LongSet.convertToLong(br.get(0)[1]), LongSet.convertToLong(br.get(0)[2]) };
        } catch(Exception e) {
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns a new list holding the non-skip buttons in their original order; the given list is
     * not changed.
     */
    private static List<HandleButton> removeSkipButtons(List<HandleButton> buttons) {
        List<HandleButton> newList = Lists.newArrayList();
        for (HandleButton button : buttons) {
            if (!ProcessTool.isSkipButton(button)) {
                newList.add(button);
            }
        }
        return newList;
    }

    /**
     * Multi-step approval steps get an icon by operation type, and null for other operation types.
     * Every other activity gets "images/<icon name>.gif" from ProcessTool, e.g. an icon name "x"
     * gives "images/x.gif".
     */
    public static String getStepIcon(BasicStepInfo step) {
        WfIndividualActivity individual = step.getActivityDef().getIndividualActivity();
        if (individual instanceof WfActivity_DocumentApprovalMultiStep) {
            switch (step.getOperationType()) {
            case APPROVE:
                return "images/smartdb/sanction/ico_approval_stamp.gif";
            case SANCTION:
                return "images/smartdb/sanction/ico_approval_finished.gif";
            case CONFIRM:
                return "images/smartdb/sanction/ico_approval_eye.gif";
            default:
                return null;
            }
        } else {
            return "images/" + new ProcessTool().activityIcon(step.getActivityDef()) + ".gif";
        }
    }
}
