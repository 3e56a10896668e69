/*
 * Read-only view of one step of a process instance: its definition and owning process, timing,
 * finisher and end key, principals and proxies per principal group, process variables,
 * subprocesses, status, executed rows and asked comments.
 */
package jp.co.fenritia.hibiki.api.workflow;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.soap.workflow.ActivityStatus;

public interface ActivityInstance {

    long getId();

    ActivityDefinition getDefinition();

    ProcessInstance getProcessInstance();

    ProcessDefinition getProcessDefinition();

    Date getStartDate();

    Date getEndDate();

    String getEndKey();

    Account getFinisher();

    List<Account> getPrincipals(int principalGroupNumber);

    List<Account> getProxies(int principalGroupNumber);

    Object getPVarValue(String pvName);

    List<ProcessInstance> getSubprocesses();

    ActivityStatus getStatus();

    List<ExecutedRow> getExecutedRows();

    List<AskedComment> getAskedComments();

    ActivityDefinition.ActivityType getType();
}
