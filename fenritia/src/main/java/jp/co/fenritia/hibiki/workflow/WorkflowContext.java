/*
 * Wraps one running workflow activity as a string-keyed map, and adapts it and related workflow
 * objects for a public scripting API. The Hibernate session, the started activity, the end code,
 * the button click event and the event handler name are stored under fixed keys. Process-variable
 * reads and writes, logging and data access all go through the started activity. The session and
 * the activity must be put in first, because the strict getters throw IllegalStateException when
 * they are absent. Nested wrapper classes and an anonymous adapter turn internal process,
 * activity, row and comment objects into API interfaces, which read the wrapped objects on each
 * call.
 */
package jp.co.fenritia.hibiki.workflow;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.hibiki.api.workflow.ActivityDefinition;
import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.api.workflow.AskedComment;
import jp.co.fenritia.hibiki.api.workflow.ButtonClickEvent;
import jp.co.fenritia.hibiki.api.workflow.ExecutedRow;
import jp.co.fenritia.hibiki.api.workflow.ProcessDefinition;
import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.soap.workflow.ActivityStatus;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.SpecialPVars;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.role.ProcessStarter;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.smartdb.WrappedDataRecord;
import jp.co.fenritia.hibiki.workflow.struts.extension.StartGroupExtension;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.mozilla.javascript.NativeJavaObject;

/**
 * Being a HashMap, any caller can put or read extra entries; the typed accessors below use a
 * class's fully qualified name, or this class's name with a suffix, as their key.
 */
public class WorkflowContext extends HashMap<String, Object> {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * ワークフローAPI用に、新しいWorkflowContextラップクラスを作成して返す
     * @param accounts 内部エンティティからAPIエンティティに変換するために、管理ユーザーinfoのキャッシュが必要
     * @return APIにおけるワークフローコンテキスト
     */
    public jp.co.fenritia.hibiki.api.workflow.WorkflowContext wrapForPublicAPI(final HbkAccountCache accounts) {
        // The anonymous adapter holds no state of its own besides the accounts cache; every call
        // reaches back through WorkflowContext.this, so it always reflects the context's current
        // entries.
        return new jp.co.fenritia.hibiki.api.workflow.WorkflowContext() {

            @Override
            public Object getPVarValue(String varName) {
                // The raw value is converted by runtime type: an AccountList becomes a List of API
                // accounts, an internal Account becomes one API account, and a String whose
                // definition type is "brd_doc" becomes a WrappedDataRecord; any other value is
                // returned unchanged.
                Object o = WorkflowContext.this.getPVarValue(varName);

                if (o instanceof AccountList) {
                    AccountList al = (AccountList)o;
                    List<Account> accountList = new ArrayList<>(al.size());
                    // Null ids are skipped, so the result can be shorter than al.size(), which
                    // here only sizes the list.
                    for (Integer i : al.getIdList()) {
                        if (i != null)
                            accountList.add(accounts.getAccount(i));
                    }
                    return accountList;
                } else if (o instanceof jp.co.fenritia.insuite.common.account.Account) {
                    return ac((jp.co.fenritia.insuite.common.account.Account)o);
                } else if (o instanceof String) {
                    WfPVarDefinition def = loadPVarDefinition(varName);
                    if (def != null && "brd_doc".equals(def.getType())) {
                        // BinderRecord parses the stored string into a binder id and a record id,
                        // and the wrapped record uses the same accounts cache for its own account
                        // lookups.
                        BinderRecord rec = new BinderRecord((String)o);
                        return new WrappedDataRecord(rec.getBinderId(), rec.getRecordId(), accounts);
                    }
                }
                return o;
            }

            public void setPVarValue(String varName, Object value) {
                // Scripts may pass Rhino-wrapped Java objects; unwrapping first means the type
                // checks below and the stored value see the real object.
                if (value instanceof NativeJavaObject)
                    value = ((NativeJavaObject)value).unwrap();

                // Document variables are read-only through this API: they are refused both when
                // the value is a SmartDocument and when the target definition is of type
                // "brd_doc".
                if (value instanceof SmartDocument)
                    throw new UnsupportedOperationException("cannot set doc pVar " + varName);

                WfPVarDefinition def = loadPVarDefinition(varName);
                if (def != null && "brd_doc".equals(def.getType()))
                    throw new UnsupportedOperationException("cannot set doc pVar " + varName);

                // The outer setter throws IllegalArgumentException when no definition exists for
                // the name.
                WorkflowContext.this.setPVarValue(varName, value);
            }

            private Account ac(jp.co.fenritia.insuite.common.account.Account a) {
                // Null-safe conversion: the internal account is looked up again in the cache by
                // its id.
                if (a == null)
                    return null;

                return accounts.getAccount(a.getId());
            }

            @Override
            public Account getCurrentTaskExecutor() {
                // Each executor accessor builds a fresh role object, resolves it against this
                // context, and converts the result through ac, so a null account stays null.
                return ac(new CurrentExecutor().getAccount(WorkflowContext.this));
            }

            @Override
            public Account getPreviousTaskExecutor() {
                return ac(new PreviousTaskExecutor().getAccount(WorkflowContext.this));
            }

            @Override
            public Account getProcessStarter() {
                return ac(new ProcessStarter().getAccount(WorkflowContext.this));
            }

            @Override
            public String getEndCode() {
                return WorkflowContext.this.getEndCode();
            }

            public void setEndCode(String endCode) {
                WorkflowContext.this.setEndCode(endCode);
            }

            @Override
            public void error(String message, Throwable throwable) {
                WorkflowContext.this.error(message, throwable);
            }

            @Override
            public void error(String message) {
                WorkflowContext.this.error(message);
            }

            @Override
            public void info(String message, Throwable throwable) {
                WorkflowContext.this.info(message, throwable);
            }

            @Override
            public void info(String message) {
                WorkflowContext.this.info(message);
            }

            @Override
            public void warn(String message, Throwable throwable) {
                WorkflowContext.this.warn(message, throwable);
            }

            @Override
            public void warn(String message) {
                WorkflowContext.this.warn(message);
            }

            @Override
            public long getActivityInstanceId() {
                // Needs a started activity; without one getStrictly throws IllegalStateException.
                return WorkflowContext.this.getStartedActivity().getId();
            }

            @Override
            public ActivityInstance getActivityInstance() {
                // This resolves to the adapter's own overload further down, which wraps without
                // the null check of the static overload.
                return wrapForPublicAPI(WorkflowContext.this.getStartedActivity());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Map<String, Object> getAttributes() {
                // Calls the varargs getAttribute with an empty path; the loop then never runs, so
                // the whole data map is returned through the XML encode/decode round trip, or a
                // new empty map when the data is empty.
                return (Map<String, Object>)getAttribute();
            }

            @Override
            public Object getAttribute(String key) {
                // The explicit array selects the varargs overload instead of recursing into this
                // one.
                return getAttribute(new String[] { key });
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object getAttribute(String... path) {
                // Walks nested maps by key. With data {a={b="x"}}, path ("a","b") gives "x"; path
                // ("a","b","c") gives null, because "x" is not a map; a missing key gives null;
                // empty or null data gives a new empty map rather than null.
                Map<String, Object> map = WorkflowContext.this.getStartedActivity().getData();
                if (map == null || map.isEmpty())
                    return new HashMap<String, Object>();

                Object o = map;
                for (String s : path) {
                    if (map == null)
                        return null;

                    o = map.get(s);
                    if (o == null)
                        return null;

                    // Clearing map stops the walk at any value that is not a map, so a later path
                    // element returns null instead of being looked up.
                    map = null;
                    if (o instanceof Map)
                        map = (Map<String, Object>)o;
                }

                // Strings are returned as they are; any other value is passed through WfXmlUtil
                // encodeBeans and then decodeXmlString before it is returned.
                if (o instanceof String)
                    return o;
                else
                    return WfXmlUtil.decodeXmlString(WfXmlUtil.encodeBeans(o));
            }

            @Override
            public long getProcessInstanceId() {
                return WorkflowContext.this.getStartedProcess().getId();
            }

            @Override
            public ActivityDefinition getActivityDefinition() {
                // A new wrapper is built on each call, around the activity's current definition.
                return new WrappedActivityDefinition(
                        WorkflowContext.this.getStartedActivity().getActivityDefinition());
            }

            @Override
            public ProcessDefinition getProcessDefinition() {
                return new WrappedProcessDefinition(
                        WorkflowContext.this.getStartedProcess().getProcessDefinition());
            }

            @Override
            public ProcessInstance getProcessInstance() {
                return _getProcessInstance();
            }

            ProcessInstance _getProcessInstance() {
                return new WrappedProcessInstance(WorkflowContext.this.getStartedProcess());
            }

            ActivityInstance wrapForPublicAPI(WfStartedActivity act) {
                return new WrappedActivityInstance(act);
            }

            @Override
            public ButtonClickEvent getButtonClickEvent() {
                // Each method re-reads the event from the context through _event(). The event is
                // read with plain get, so a button click event must be set before these methods
                // are called.
                return new ButtonClickEvent() {
                    public String getComment() {
                        return _event().getComment();
                    }

                    public Account getExecutor() {
                        return SmartdbAPI.getAccount(_event().getUser().getId());
                    }

                    public int getPrincipalGroupNumber() {
                        // Executing standpoint row numbers start at 0, while API group numbers
                        // start at 1, so row 0 is group 1.
                        return _event().getExecutingStandpoint().getRowNumber() + 1;
                    }

                    public Account getOwnerGroup() {
                        WfStartedActivity ins = WorkflowContext.this.getStartedActivity();
                        // Delegates to the shared owner-group lookup, so the result is non-null
                        // only for sanction-route activities that have a matching step.
                        return WorkflowContext.getOwnerGroup(ins, _event().getExecutingStandpoint().getRowNumber());
                    }

                    public Account getSourcePrincipal() {
                        ExecutingStandpoint sp = _event().getExecutingStandpoint();
                        // A source principal is reported only when the executor acted as a proxy;
                        // otherwise, or when the principal is null, the result is null.
                        if (sp.isProxy()) {
                            jp.co.fenritia.insuite.common.account.Account principal = sp.getPrincipal();
                            return principal == null ? null : SmartdbAPI.getAccount(principal.getId());
                        }
                        return null;
                    }

                    private jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent _event() {
                        return WorkflowContext.this.getButtonClickEvent();
                    }
                };
            }
        };
    }

    /**
     * Only SANCTION_ROUTE activities have owner groups. The cast of the individual activity to the
     * multi-step type relies on that type check. A row with no step gives null, and every other
     * activity type gives null as well.
     */
    private static Account getOwnerGroup(WfStartedActivity ins, int rowNumber) {
        ActivityDefinition.ActivityType type = new WrappedActivityInstance(ins).getType();
        if (ActivityDefinition.ActivityType.SANCTION_ROUTE.equals(type)) {
            WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep) ins.getActivityDefinition().
                    getIndividualActivity();
            ActivityStep step = multiStep.getStepByRowNumber(ins, rowNumber);
            return step == null ? null : SmartdbAPI.getAccount(step.getOwnGroupId(rowNumber));
        } else {
            return null;
        }
    }

    /**
     * @param def プロセス定義
     * @return APIにおけるプロセス定義
     */
    public static ProcessDefinition wrapForPublicAPI(WfProcessDefinition def) {
        // Each static overload maps null to null and otherwise wraps without copying.
        if (def == null)
            return null;

        return new WrappedProcessDefinition(def);
    }

    /**
     * @return APIにおけるプロセス
     */
    public static ProcessInstance wrapForPublicAPI(WfStartedProcess p) {
        if (p == null)
            return null;

        return new WrappedProcessInstance(p);
    }

    /**
     * @return APIにおけるアクティビティ
     */
    public static ActivityInstance wrapForPublicAPI(WfStartedActivity p) {
        if (p == null)
            return null;

        return new WrappedActivityInstance(p);
    }

    /**
     * @return APIにおけるプロセスのリスト
     */
    public static List<ProcessInstance> wrapProcessListForPublicAPI(List<WfStartedProcess> ps) {
        if (ps == null)
            return null;

        // Keeps the input order, with one entry per element produced by the null-safe overload, so
        // a null element becomes a null entry.
        List<ProcessInstance> pis = new ArrayList<ProcessInstance>(ps.size());
        for (WfStartedProcess p : ps)
            pis.add(wrapForPublicAPI(p));

        return pis;
    }

    /**
     * @param as アクティビティのリスト
     * @return APIにおけるアクティビティのリスト
     */
    static List<ActivityInstance> wrapActivityListForPublicAPI(List<WfStartedActivity> as) {
        if (as == null)
            return null;

        // Keeps the input order and wraps each element directly.
        List<ActivityInstance> pis = new ArrayList<ActivityInstance>(as.size());
        for (WfStartedActivity a : as)
            pis.add(new WrappedActivityInstance(a));

        return pis;
    }


    private static final Log log = LogFactory.getLog(WorkflowContext.class);

    /**
     * The lock handed in by setProcessLock, and the time it was last set or renewed;
     * updateProcessLock compares against that time.
     */
    private Lock processLock = null;
    private long updateProcessLockTimeMillis = 0;

    public WorkflowContext() {
    }

    public WorkflowContext(Session hibernateSession, WfStartedActivity act) {
        super();
        setHibernateSession(hibernateSession);
        setStartedActivity(act);
    }

    public void setProcessLock(Lock lock) {
        processLock = lock;
        // Stamping the time here means an updateProcessLock within 10 seconds of setting the lock
        // does nothing.
        updateProcessLockTimeMillis = System.currentTimeMillis();
    }

    /**
     * ロックを更新する。<br/>
     * 10秒以内に同じロックを更新する場合は更新しない。<br/>
     */
    public void updateProcessLock() {
        if (processLock != null) {
            long currentTime = System.currentTimeMillis();
            // The test is strict. With the lock set at t=0, a call at t=5000 or at t=10000 is
            // skipped, and a call at t=10001 renews the lock and moves the stamp to 10001.
            if (currentTime - updateProcessLockTimeMillis > 10000) {
                try {
                    processLock.update();
                    updateProcessLockTimeMillis = currentTime;
                } catch (InterruptedException e) {
                    // On interruption the stamp is not advanced, so the next call tries again to
                    // renew.
                    log.error("Failed to update lock.", e);
                }
            }
        }
    }

    /**
     * An absent key and a null value both throw. ckeckValidContext relies on this exact exception
     * type to tell a missing entry from other failures.
     */
    private Object getStrictly(String key) {
        Object object = get(key);
        if (object == null) {
            throw new IllegalStateException(key + " does not exist !");
        }
        return object;
    }

    public Session getHibernateSession() {
        // Keys are fully qualified class names, so any code that puts the session directly must
        // use the same key.
        return (Session)getStrictly(Session.class.getName());
    }

    public void setHibernateSession(Session hibernateSession) {
        put(Session.class.getName(), hibernateSession);
    }

    public WfStartedActivity getStartedActivity() {
        return (WfStartedActivity)getStrictly(WfStartedActivity.class.getName());
    }

    public void setStartedActivity(WfStartedActivity aActivityIns) {
        put(WfStartedActivity.class.getName(), aActivityIns);
    }

    public WfStartedProcess getStartedProcess() {
        // The process is derived from the activity, so this needs a started activity as well.
        return getStartedActivity().getStartedProcess();
    }

    public Object getPVarValue(WfPVarDefinition pVarDef) {
        return getStartedActivity().getPVarValue(pVarDef);
    }

    public Object getPVarValue(String pVarType, String pVarName) {
        return getPVarValue(loadPVarDefinition(pVarType, pVarName));
    }

    public Object getPVarValue(String pVarName) {
        // Names starting with "**" are built-in variables resolved by SpecialPVars. An unknown
        // name throws "no such pVar"; a known constant that is not handled below throws
        // "unsupported pVar".
        if (pVarName.startsWith("**")) {
            SpecialPVars p = SpecialPVars.get(pVarName);
            if (p == null)
                throw new IllegalArgumentException("no such pVar: " + pVarName);

            switch (p) {
            case title:
                return getStartedProcess().getTitle();
            case starter:
                // The starter is returned as a one-element AccountList, so it has the same shape
                // as account-type variables.
                AccountList starter = new AccountList();
                starter.add(getStartedProcess().getStarter());
                return starter;
            case startGroup:
                AccountList startGroup = new AccountList();

                // Collects one account from every registered StartGroupExtension and skips null
                // results, so the list is empty when no extension is registered or none applies.
                ExtensionPoints points = ExtensionPoints.getExtensionPoints();
                List<StartGroupExtension> startGroupExtensions = points.getInstances(StartGroupExtension.class, null);
                for (StartGroupExtension extension : startGroupExtensions) {
                    jp.co.fenritia.insuite.common.account.Account startg = extension.getStartGroup(this, getStartedProcess());
                    if (startg != null)
                        startGroup.add(startg);
                }
                return startGroup;
            case previousTaskExecutor:
                AccountList previousTaskExecutor = new AccountList();
                previousTaskExecutor.add((new PreviousTaskExecutor()).getAccount(this));
                return previousTaskExecutor;
            case comment:
                return getStartedProcess().getComment();
            case previousTaskExecutorComment:
                return getPreviousTaskExecutorComment();
            case dateLimit:
                return getDateLimit();
            case priority:
                // The priority's getValue() is returned, not the priority object itself.
                return getStartedProcess().getPriority().getValue();
            default:
                throw new IllegalArgumentException("unsupported pVar: " + pVarName);
            }
        }

        // An ordinary name must have a definition in the current process definition; otherwise
        // IllegalArgumentException is thrown.
        WfPVarDefinition pdef = loadPVarDefinition(pVarName);
        if (pdef == null)
            throw new IllegalArgumentException("no such pVar: " + pVarName);

        return getStartedActivity().getPVarValue(pdef);
    }

    /**
     * Follows only the first source of each activity backwards. A start-activity source yields the
     * process comment. A task source with executed rows yields the comment of its latest row. Any
     * other source, or a task with no rows, moves the walk one step back; the result is null once
     * an activity has no source.
     */
    private String getPreviousTaskExecutorComment() {
        WfStartedActivity activity = getStartedActivity();

        // 先頭の遷移元アクティビティだけを辿る
        while (activity != null) {
            Iterator iterator = activity.getSourceStartedActivities().iterator();
            if (!iterator.hasNext())
                break;

            // For example, in a chain start -> task T -> branch B -> current, the walk passes B,
            // and then returns the comment of T's latest row.
            WfStartedActivity srcActivity = (WfStartedActivity) iterator.next();
            WfActivityDefinition<?> def = srcActivity.getActivityDefinition();
            if (def.isStartActivity()) {
                // 起案の場合
                return activity.getStartedProcess().getComment();
            } else if (WfIndividualActivityUtil.isTaskType(def)) {
                Map<Integer, WfStartedExecutingRow> map = srcActivity.getExecutingRowMap();
                if (!map.isEmpty()) {
                    List<WfStartedExecutingRow> list = Lists.newArrayList(map.values());
                    // 降順にソートする
                    Collections.sort(list, new Comparator<WfStartedExecutingRow>() {
                        @Override
                        public int compare(WfStartedExecutingRow o1, WfStartedExecutingRow o2) {
                            // Comparing o2 with o1 sorts in descending order of execution date, so
                            // index 0 holds the most recent row.
                            return o2.getExecDate().compareTo(o1.getExecDate());
                        }
                    });
                    return list.get(0).getComment();
                }
            }
            activity = srcActivity;
        }
        return null;
    }

    private String getDateLimit() {
        // The process deadline is returned as a string serialized by DateUtil.
        return DateUtil.serializeLocalDate(getStartedProcess().getDateLimit());
    }

    public void setPVarValue(WfPVarDefinition pVarDef, Object value) {
        getStartedActivity().setPVarValue(pVarDef, value);
    }

    @Deprecated
    public void setPVarValue(String pVarType, String pVarName, Object value) {
        // This deprecated variant looks the variable up by type and name; the error message
        // includes both.
        WfPVarDefinition pdef = loadPVarDefinition(pVarType, pVarName);
        if (pdef == null)
            throw new IllegalArgumentException("no such pVar: " + pVarName + " (" + pVarType + ")");

        // The old value is read only when trace is enabled, which saves an extra variable read on
        // every write.
        if (log.isTraceEnabled())
            log.trace("value before changing " + pdef + " to " + value + " : " + getPVarValue(pdef));

        setPVarValue(pdef, value);
    }

    public void setPVarValue(String pVarName, Object value) {
        // Writes go through the definition, so an undefined name throws before anything is
        // changed.
        WfPVarDefinition pdef = loadPVarDefinition(pVarName);
        if (pdef == null)
            throw new IllegalArgumentException("no such pVar: " + pVarName);

        if (log.isTraceEnabled())
            log.trace("value before changing " + pdef + " to " + value + " : " + getPVarValue(pdef));

        setPVarValue(pdef, value);
    }

    /**
     * @return スクリプトで指定された、処理の分岐に使う終了コード。
     *          ボタンや分岐の種別によって使い方が変わる
     */
    public String getEndCode() {
        // Read with plain get, so the end code is null until a script sets one.
        return (String)get(WorkflowContext.class.getName() + ".END_CODE");
    }

     /**
      *  スクリプトで終了コードを指定するには setEndCode を使う。
      * @param endCode スクリプトで使う終了コード。
      */
    public void setEndCode(String endCode) {
        put(WorkflowContext.class.getName() + ".END_CODE", endCode);
    }

    /**
     * @return ボタンクリックに伴うコンテキストのイベント
     */
    public jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent getButtonClickEvent() {
        return (jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent)get(
                jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent.class.getName());
    }

    public void setButtonClickEvent(jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent event) {
        put(jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent.class.getName(), event);
    }

    /**
     * @return イベントハンドラの名前。
     */
    public String getEventHandlerName() {
        // Strict getter: this throws IllegalStateException until executeEventHandler has run once.
        return (String)getStrictly(WorkflowContext.class.getName() + ".EVENT_HANDLER_NAME");
    }

    private void setEventHandlerName(String eventHandlerName) {
        put(WorkflowContext.class.getName() + ".EVENT_HANDLER_NAME", eventHandlerName);
    }

    /**
     * 操作履歴に情報メッセージが書き出される。<br/>
     * <br/>
     * 実行に関する補足情報などに用いる。<br/>
     * エラーのような表示をしたい場合はエラーメッセージを使用すること。
     * @param message 操作履歴に書き出す情報メッセージ
     */
    public void setInfomationMessage(String message) {
        // Passes the message to the started activity, which must already be set.
        getStartedActivity().setInfomationMessage(message);
    }

    @Deprecated
    public WfPVarDefinition loadPVarDefinition(String pVarType, String pVarName) {
        // A new manager is created per call; the lookup needs both the session and the started
        // activity.
        WfProcessDefinitionManager man = new WfProcessDefinitionManager();
        return man.loadPVarDefinition(getHibernateSession(),
                getStartedProcess().getProcessDefinition(), pVarType, pVarName);
    }

    public WfPVarDefinition loadPVarDefinition(String pVarName) {
        WfProcessDefinitionManager man = new WfProcessDefinitionManager();
        return man.loadPVarDefinition(getHibernateSession(),
                getStartedProcess().getProcessDefinition(), pVarName);
    }

    public void setData(String key, Object data) {
        // The activity's data map is the same map that the adapter's getAttribute walks.
        getStartedActivity().getData().put(key, data);
    }

    public Object getData(String key) {
        return getStartedActivity().getData().get(key);
    }

    public void executeEventHandler(WfEventHandler handler, String handlerName) {
        // The timing is logged in finally, so it appears even when the handler throws.
        long start = System.currentTimeMillis();
        try {
            // The name is reset to an empty string only when the handler returns normally; if the
            // handler throws, its name stays in the context.
            setEventHandlerName(handlerName);
            handler.handle(this);
            setEventHandlerName("");
        } finally {
            if (log.isTraceEnabled())
                log.trace("EventHandler " + handlerName + " took " + (System.currentTimeMillis() - start) + " ms, " +
                        get(WfStartedActivity.class.getName()));
        }
    }

    /**
     * Checks that each listed getter can be called, and reports together all those whose entry is
     * missing.
     */
    public void ckeckValidContextForWfEventHandler() {
        List<String> methods = new ArrayList<String>();
        methods.add("getHibernateSession");
        methods.add("getStartedActivity");
        methods.add("getEndCode");
        ckeckValidContext(methods);
    }

    private void ckeckValidContext(List<String> methods) {
        StringBuffer errors = new StringBuffer();
        for (String methodName : methods) {
            Method method = null;
            try {
                // getMethod finds only public methods with no arguments; any other name ends in a
                // wrapped NoSuchMethodException.
                method = WorkflowContext.class.getMethod(methodName);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            }

            try {
                method.invoke(this);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the getter throws, so the cause is checked. An
                // IllegalStateException from getStrictly marks a missing entry; anything else is
                // rethrown at once.
                Throwable cause = e.getCause();
                if (cause instanceof IllegalStateException) {
                    errors.append(methodName + "()\n");
                } else {
                    throw new RuntimeException(e);
                }
            }
        }

        if (errors.length() > 0) {
            // The collected method names are followed by a fixed message asking for them to be set
            // beforehand, and the whole text is thrown as IllegalStateException.
            errors.append("以上のメソッドは事前にセットされていないため呼び出すことができません。必ず事前にセットしてください。\n");
            throw new IllegalStateException(errors.toString());
        }
    }

    public void error(String message, Throwable throwable) {
        // Each logging method reads the activity with plain get rather than getStrictly, so
        // logging still works without a started activity and then goes to the class log with a
        // "[no started activity!]" prefix.
        WfStartedActivity act = (WfStartedActivity)get(WfStartedActivity.class.getName());
        if (act != null) {
            act.error(message, throwable);
        } else {
            log.error("[no started activity!] " + message, throwable);
        }
    }

    public void error(String message) {
        WfStartedActivity act = (WfStartedActivity)get(WfStartedActivity.class.getName());
        if (act != null) {
            act.error(message);
        } else {
            log.error("[no started activity!] " + message);
        }
    }

    public void info(String message, Throwable throwable) {
        WfStartedActivity act = (WfStartedActivity)get(WfStartedActivity.class.getName());
        if (act != null) {
            act.info(message, throwable);
        } else {
            log.info("[no started activity!] " + message, throwable);
        }
    }

    public void info(String message) {
        WfStartedActivity act = (WfStartedActivity)get(WfStartedActivity.class.getName());
        if (act != null) {
            act.info(message);
        } else {
            log.info("[no started activity!] " + message);
        }
    }

    public void warn(String message, Throwable throwable) {
        WfStartedActivity act = (WfStartedActivity)get(WfStartedActivity.class.getName());
        if (act != null) {
            act.warn(message, throwable);
        } else {
            log.warn("[no started activity!] " + message, throwable);
        }
    }

    public void warn(String message) {
        WfStartedActivity act = (WfStartedActivity)get(WfStartedActivity.class.getName());
        if (act != null) {
            act.warn(message);
        } else {
            log.warn("[no started activity!] " + message);
        }
    }

    /**
     * Read-only adapter; getNumber and getProcessNumber both return the definition number, and
     * getAdaptee exposes the wrapped definition.
     */
    public static class WrappedProcessDefinition implements ProcessDefinition {
        private final WfProcessDefinition d;

        WrappedProcessDefinition(WfProcessDefinition d) {
            this.d = d;
        }

        public long getId() {
            return d.getId();
        }

        public long getNumber() {
            return d.getNumber();
        }

        @Override
        public int getProcessNumber() {
            return d.getNumber();
        }

        public String getTitle() {
            return d.getTitle();
        }

        @Override
        public String toString() {
            // Number 3, id 42 and title "Order" format as "[3:42] Order".
            return String.format("[%d:%d] %s",
                    getNumber(), getId(), getTitle());
        }

        public WfProcessDefinition getAdaptee() {
            return d;
        }
    }

    public static ActivityDefinition wrapForPublicAPI(WfActivityDefinition<?> activity) {
        // Unlike the other wrapForPublicAPI overloads, this one wraps null without a check.
        return new WrappedActivityDefinition(activity);
    }

    static class WrappedActivityDefinition implements ActivityDefinition {

        private final WfActivityDefinition<?> actDef;

        WrappedActivityDefinition(WfActivityDefinition<?> a) {
            actDef = a;
        }

        @Override
        public String getTitle() {
            return actDef.getTitle();
        }

        @Override
        public ActivityType getType() {
            // The API type is mapped from the definition's type code.
            return ActivityType.fromCode(actDef.getTypeCode());
        }
    }

    static class WrappedActivityInstance implements ActivityInstance {
        private final WfStartedActivity act;

        WrappedActivityInstance(WfStartedActivity a) {
            act = a;
        }

        @Override
        public ActivityDefinition getDefinition() {
            return new WrappedActivityDefinition(act.getActivityDefinition());
        }

        @Override
        public Date getEndDate() {
            // Dates are held as strings and parsed by DateUtil on each call.
            return DateUtil.parseDateString(act.getEndDate());
        }

        @Override
        public String getEndKey() {
            return act.getEndKey();
        }

        @Override
        public Account getFinisher() {
            jp.co.fenritia.insuite.common.account.Account ac = act.getFinisher();
            if (ac == null)
                return null;

            return HbkAccountCache.getCache().getAccount(ac.getId());
        }

        public Object getPVarValue(String pVarName) {
            // Builds a fresh context from the thread-bound Hibernate session, so this needs a
            // session bound to the calling thread; "**" names work here too.
            return new WorkflowContext(Workflow.getThreadLocalHibernateSession(), act).getPVarValue(pVarName);
        }

        private PrincipalAndProxy getPP(int number) {
            // Returns null when the activity has no principal-and-proxy map or no entry for this
            // number; getPrincipals and getProxies then return null rather than an empty list.
            Map<Integer, PrincipalAndProxy> pp = act.getPrincipalAndProxy();
            if (pp == null)
                return null;

            return pp.get(number);
        }

        public List<Account> getPrincipals(int number) {
            PrincipalAndProxy pp = getPP(number);
            if (pp == null)
                return null;

            try {
                return ServerService.getAPIAccountList(pp.getPrincipals());
            } catch (Exception e) {
                // Any exception from the account conversion is wrapped, with the activity and the
                // raw list added to the message.
                throw new RuntimeException("failed to get principals for " + act + " : " + pp.getPrincipals(), e);
            }
        }

        public ProcessDefinition getProcessDefinition() {
            return wrapForPublicAPI(act.getStartedProcess().getProcessDefinition());
        }

        @Override
        public ProcessInstance getProcessInstance() {
            return wrapForPublicAPI(act.getStartedProcess());
        }

        public List<Account> getProxies(int number) {
            PrincipalAndProxy pp = getPP(number);
            if (pp == null)
                return null;

            try {
                return ServerService.getAPIAccountList(pp.getProxies());
            } catch (Exception e) {
                throw new RuntimeException("failed to get proxies for " + act + " : " + pp.getProxies(), e);
            }
        }

        @Override
        public Date getStartDate() {
            return DateUtil.parseDateString(act.getStartDate());
        }

        public List<ProcessInstance> getSubprocesses() {
            WfStartedProcessManager man = new WfStartedProcessManager();
            // Subprocesses are loaded through the thread-bound session.
            return wrapProcessListForPublicAPI(man.getSubprocesses(Workflow.getThreadLocalHibernateSession(), act));
        }

        @Override
        public long getId() {
            return act.getId();
        }

        @Override
        public ActivityStatus getStatus() {
            return act.getStatus().getActivityStatus();
        }

        @Override
        public List<ExecutedRow> getExecutedRows() {
            // One wrapper per executing row, sorted oldest first; this is the opposite order to
            // the sort for the previous executor's comment.
            List<ExecutedRow> rows = Lists.newArrayList();
            for (WfStartedExecutingRow row : act.getExecutingRowMap().values())
                rows.add(new WrappedExecutedRow(act, row));

            Collections.sort(rows, new Comparator<ExecutedRow>() {
                @Override
                public int compare(ExecutedRow o1, ExecutedRow o2) {
                    return o1.getDate().compareTo(o2.getDate());
                }
            });

            return rows;
        }

        public ActivityDefinition.ActivityType getType() {
            return getDefinition().getType();
        }

        public List<AskedComment> getAskedComments() {
            List<AskedComment> list = Lists.newArrayList();
            // Covers comments from every row; WrappedExecutedRow narrows them to a single row.
            for (AskedForCommentInfo info : act.getAskedForCommentInfo())
                list.add(new WrappedAskedComment(act, info));
            return list;
        }
    }

    static class WrappedAskedComment implements AskedComment {
        private final AskedForCommentInfo comment;
        private final WfStartedActivity activity;

        public WrappedAskedComment(WfStartedActivity activity, AskedForCommentInfo comment) {
            this.activity = activity;
            this.comment = comment;
        }

        public Account getCommentator() {
            return SmartdbAPI.getAccount(comment.getCommenterId());
        }

        public String getComment() {
            return comment.getComment();
        }

        public CommentType getType() {
            // valueOf throws IllegalArgumentException when the stored type string matches no
            // CommentType constant name.
            return CommentType.valueOf(comment.getCommentType());
        }

        public Date getDate() {
            return DateUtil.parseDateString(comment.getCommentDate());
        }

        public int getPrincipalGroupNumber() {
            // Stored row numbers start at 0 and are shifted to start at 1 for the API.
            return comment.getRowNumber() + 1;
        }

        public Account getOwnerGroup() {
            return WorkflowContext.getOwnerGroup(activity, comment.getRowNumber());
        }
    }

    static class WrappedProcessInstance implements ProcessInstance {
        private final WfStartedProcess process;

        WrappedProcessInstance(WfStartedProcess p) {
            this.process = p;
        }

        @Override
        public List<ActivityInstance> getActivities() {
            WfStartedProcessManager man = new WfStartedProcessManager();
            // Activities are wrapped in the order the manager returns them.
            return wrapActivityListForPublicAPI(man.getStartedActivityList(
                    Workflow.getThreadLocalHibernateSession(), process.getId()));
        }

        public String getComment() {
            return process.getComment();
        }

        @Override
        public LocalDate getDateLimit() {
            return process.getDateLimit();
        }

        @Override
        public ProcessDefinition getDefinition() {
            return wrapForPublicAPI(process.getProcessDefinition());
        }

        @Override
        public Date getEndDate() {
            return DateUtil.parseDateString(process.getEndDate());
        }

        @Override
        public long getId() {
            return process.getId();
        }

        @Override
        public ActivityInstance getLatestActivity() {
            WfStartedProcessManager man = new WfStartedProcessManager();
            List<WfStartedActivity> all = man.getStartedActivityList(
                    Workflow.getThreadLocalHibernateSession(), process.getId());
            // The latest activity is taken as the last one in the manager's list, so this depends
            // on that list's order; an empty list gives null.
            if (all.isEmpty())
                return null;

            return new WrappedActivityInstance(all.get(all.size() - 1));
        }

        @Override
        public Date getStartDate() {
            return DateUtil.parseDateString(process.getStartDate());
        }

        @Override
        public Account getStarter() {
            jp.co.fenritia.insuite.common.account.Account ac = process.getStarter();
            if (ac == null)
                return null;

            return HbkAccountCache.getCache().getAccount(ac.getId());
        }

        @Override
        public List<ProcessInstance> getSubprocesses() {
            WfStartedProcessManager man = new WfStartedProcessManager();
            return wrapProcessListForPublicAPI(man.getSubprocesses(Workflow.getThreadLocalHibernateSession(), process));
        }

        @Override
        public String getTitle() {
            return process.getTitle();
        }

        @Override
        public ProcessStatus getStatus() {
            return process.getStatus().getProcessStatus();
        }

        public ProcessInstance getParent() throws SQLException {
            long parentId = LinkTables.getParentProcessId(process.getId());
            // Only a positive id counts as a parent; 0 or a negative id gives null. An
            // SQLException from the link lookup propagates to the caller.
            if (parentId > 0) {
                WfStartedProcessManager man = new WfStartedProcessManager();
                return wrapForPublicAPI(man.getStartedProcessInfo(Workflow.getThreadLocalHibernateSession(), parentId));
            } else
                return null;
        }

        @Override
        public ProcessPriority getPriority() {
            return process.getPriority();
        }
    }

    static class WrappedExecutedRow implements ExecutedRow {

        private final WfStartedExecutingRow row;

        private final WfStartedActivity activity;

        protected WrappedExecutedRow(WfStartedActivity activity, WfStartedExecutingRow row) {
            this.activity = activity;
            this.row = row;
        }

        @Override
        public Account getExecutor() {
            // The executor is looked up again by id through SmartdbAPI.
            return SmartdbAPI.getAccount(row.getExecutor().getId());
        }

        @Override
        public String getComment() {
            return row.getComment();
        }

        @Override
        public Date getDate() {
            return DateUtil.parseDateString(row.getExecDate());
        }

        public Account getSourcePrincipal() {
            return row.getSourcePrincipal() != null ?
                    SmartdbAPI.getAccount(row.getSourcePrincipal().getId()) : null;
        }

        public ExecuteType getType() {
            // valueOf throws IllegalArgumentException when the stored code matches no ExecuteType
            // constant name.
            return ExecuteType.valueOf(row.getExecutingTypeCode());
        }

        public String getAction() {
            String optStr = row.getOptionalString();
            // The action is the text before the first ";". For example, "approve;x" gives
            // "approve", a string without ";" is returned whole, and null gives null.
            return optStr != null ? optStr.split(";")[0] : null;
        }

        public List<AskedComment> getAskedComments() {
            List<AskedComment> list = Lists.newArrayList();
            // Only the asked comments recorded for this row's number are included.
            for (AskedForCommentInfo info : activity.getAskedForCommentInfo(row.getRowNumber().intValue()))
                list.add(new WrappedAskedComment(activity, info));
            return list;
        }

        public int getPrincipalGroupNumber() {
            return row.getRowNumber() + 1;
        }

        public Account getOwnerGroup() {
            // Passes the zero-based row number, which is the numbering the owner-group lookup
            // expects.
            return WorkflowContext.getOwnerGroup(activity, row.getRowNumber());
        }
    }
}
