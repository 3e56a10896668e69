/*
 * Defines a workflow activity that runs with no human task. start fires the onStart handler, runs
 * the overridable main hook and fires the onEnd handler. It then closes the started activity,
 * either as aborted or as finished under the context's end code. One executor string holds either
 * a numeric account ID or a role expression, and the account and role accessors split that single
 * field by whether it is numeric. fromBean and toBean persist the executor in a nested map keyed
 * by this class's name, and init resets it to the PreviousTaskExecutor role.
 */
package jp.co.fenritia.hibiki.workflow.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.action.AbortProcessException;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WfActivity_SimpleRobot extends WfIndividualActivity {
    private final static Log log = LogFactory.getLog(WfActivity_SimpleRobot.class);
    private static final long serialVersionUID = 4735349380698381590L;

    /**
     * Written by both setExecutorAccount and setExecutorRole, so setting one replaces the other. A
     * numeric value is read as an account ID; anything else is read as a role string.
     */
    private String executor;

    /**
     * A null or non-numeric executor yields the empty string, never null.
     */
    public String getExecutorAccount() {
        if (StringUtils.isNumeric(executor)) {
            return executor;
        } else {
            return "";
        }
    }

    public void setExecutorAccount(String account) {
        executor = account;
    }

    /**
     * Returns null when no executor is set, since null is not numeric. A numeric account ID yields
     * the empty string.
     */
    public String getExecutorRole() {
        if (!StringUtils.isNumeric(executor)) {
            return executor;
        } else {
            return "";
        }
    }

    public void setExecutorRole(String role) {
        executor = role;
    }

    /**
     * Only a non-blank, non-numeric executor is parsed by RoleManager.fromString; otherwise the
     * result is an empty, modifiable ArrayList.
     */
    public List<Role> getExecutorRoleList() {
        List<Role> list = new ArrayList<Role>();
        if (!StringUtils.isBlank(executor)) {
            if (!StringUtils.isNumeric(executor)) {
                list = RoleManager.fromString(executor);
            }
        }
        return list;
    }

    public AccountList getExecutorAccountList() {
        AccountList list = new AccountList();
        if (!StringUtils.isBlank(executor)) {
            if (StringUtils.isNumeric(executor)) {
                // The string passed isNumeric, but an all-digit value beyond int range, such as
                // 99999999999, still makes Integer.valueOf throw NumberFormatException.
                int accountId = Integer.valueOf(executor);
                list.add(accountId);
            }
        }
        return list;
    }

    /**
     * Resolves the executor to exactly one account. The string must parse to exactly one role, and
     * that role must expand in this context to exactly one account; any other count throws
     * IllegalStateException with the executor or the account list in the message.
     */
    public Account getDefaultExecutorAccount(WorkflowContext context) {
        List<Role> roleList = RoleManager.fromString(executor);
        if (roleList.size() != 1) {
            throw new IllegalStateException(
                    "defaultExecutor should have only one role! defaultExecutor: " + executor);
        } else {
            Role role = roleList.get(0);
            AccountList accountList = role.toAccountList(context);
            if (accountList.size() != 1) {
                throw new IllegalStateException(
                        "defaultExecutor should have only one account! accountList: "
                                + accountList.toString());
            } else {
                return accountList.getAccount(0);
            }
        }
    }

    @Override
    public void start(WorkflowContext context) {
        long start = System.currentTimeMillis();
        WfStartedActivity activityIns = context.getStartedActivity();
        try {
            context.getStartedProcess().getStatus();

            // イベントハンドラ設定
            context.executeEventHandler(getEventHandler_onStart(), "onStart");

            // メインの処理を実行
            main(context);

            // イベントハンドラ設定
            context.executeEventHandler(getEventHandler_onEnd(), "onEnd");

            // The timestamp is taken only after main and the onEnd handler have returned.
            String execDate = DateUtil.serializeDate();

            // Resolved only after main and both handlers have run. If it throws
            // IllegalStateException, the activity is neither aborted nor finished by this method.
            Account executorAccount = getDefaultExecutorAccount(context);

            String endKey = context.getEndCode();

            // Status is read after main and the handlers, so an abort made during them leads here.
            // The activity is then aborted with a localized message and is not finished with the
            // end key.
            if (context.getStartedProcess().getStatus() == WfStartedProcess.StartedProcessStatus.ABORTED) {
                HibikiMessageTool msgTool = new HibikiMessageTool();
                activityIns.abort(executorAccount, execDate, msgTool.get("process.instance.message.abortRobotActivity"));
            } else {
                activityIns.makeFinished(executorAccount, execDate, endKey);
            }
        } catch (AbortProcessException e) {
            throw e;
        } finally {
            // Elapsed milliseconds are logged only when trace logging is enabled.
            if (log.isTraceEnabled())
                log.trace("Robot took " + (System.currentTimeMillis() - start)
                        + " ms, " + context.getStartedActivity());
        }

    }

    /**
     * このメソッドを必要に応じてオーバーライドして下さい。
     */
    protected void main(WorkflowContext context) {

    }

    /**
     * このメソッドをオーバーライドする場合、WfActivity#fromBeanと必ずセットで使用して下さい。
     */
    @Override
    public void fromBean(Map<String, Object> bean) {
        super.fromBean(bean);

        // 自分のパラメータを読み込み
        Map<String, Object> myMap = (Map<String, Object>) bean.get(WfActivity_SimpleRobot.class.getName());
        // A bean without this class's nested map leaves executor unchanged, for example at the
        // value set by init. A non-String value there throws ClassCastException.
        if (myMap != null) {
            executor = (String) myMap.get("executor");
        }
    }

    /**
     * このメソッドをオーバーライドする場合、WfActivity#toBeanと必ずセットで使用して下さい。
     */
    @Override
    public Map<String, Object> toBean() {
        // The superclass bean is built first. The executor then goes into its own map under the
        // fully qualified class name, the same key fromBean reads.
        Map<String, Object> bean = super.toBean();

        // 自分のパラメータを書き込み
        Map<String, Object> myMap = new HashMap<String, Object>();
        myMap.put("executor", this.executor);
        bean.put(WfActivity_SimpleRobot.class.getName(), myMap);

        return bean;
    }

    @Override
    public void init(){
        // Superclass initialization runs before the executor default, so the default is applied
        // last.
        super.init();
        initExecuter();
    }

    private void initExecuter() {
        // The class name is non-numeric, so the accessors treat this default as a role and never
        // as an account ID.
        executor = PreviousTaskExecutor.class.getName();
    }
}
