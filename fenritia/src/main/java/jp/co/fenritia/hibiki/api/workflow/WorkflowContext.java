/*
 * Gives workflow code access to process variables, the end code, the starter and task executors,
 * logging, attributes, and the current process, activity and button click.
 */
package jp.co.fenritia.hibiki.api.workflow;

import java.util.Map;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface WorkflowContext {

    Object getPVarValue(String name);

    void setPVarValue(String name, Object value);

    Account getProcessStarter();

    Account getCurrentTaskExecutor();

    Account getPreviousTaskExecutor();

    String getEndCode();

    void setEndCode(String code);

    /**
     * Logging at error, info and warn levels, each with and without a Throwable.
     */
    void error(String message, Throwable t);

    void error(String message);

    void info(String message, Throwable t);

    void info(String message);

    void warn(String message, Throwable t);

    void warn(String message);

    Map<String, Object> getAttributes();

    Object getAttribute(String name);

    /**
     * Varargs lookup over several attribute names that returns a single Object.
     */
    Object getAttribute(String... names);

    ProcessDefinition getProcessDefinition();

    ActivityDefinition getActivityDefinition();

    long getActivityInstanceId();

    long getProcessInstanceId();

    ProcessInstance getProcessInstance();

    ActivityInstance getActivityInstance();

    ButtonClickEvent getButtonClickEvent();
}
