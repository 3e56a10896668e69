package jp.co.fenritia.hibiki.api.workflow;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.TypeException;

/**
 * Facade for workflow queries, process starts, button events, proxy settings and definition
 * design. Most methods declare Exception. deleteProxySetting, the save methods,
 * changePrecessDefinition and getDocumentReadyStartableProcessDefinition declare narrower checked
 * exceptions, and several design methods declare none, so catch blocks differ per method. Every
 * page parameter is a boxed Integer: null compiles, so implementations must not unbox it
 * unchecked.
 */
public interface ProcessManager {

    ///////////////////
    // Get processes //
    ///////////////////

    /**
     * Get a ProcessDefinition by processNumber.
     *
     * @param processNumber
     * @return
     * @throws Exception
     */
    ProcessDefinition getProcessDefinition(int processNumber) throws Exception;

    /**
     * Get a ProcessInstance by Id.
     *
     * @param processInstanceId
     * @return
     * @throws Exception
     */
    ProcessInstance getProcessInstance(long processInstanceId) throws Exception;

    /**
     * Get an ActivityInstance by Id.
     *
     * @param activityInstanceId
     * @return
     * @throws Exception
     */
    ActivityInstance getActivityInstance(long activityInstanceId) throws Exception;

    /**
     * Get a list of processes that are also user startable.
     *
     * @return
     * @throws Exception
     */
    List<ProcessDefinition> getStartableProcessDefinitions() throws Exception;

    /**
     * Get a list of processes startable from the given SmartBinder by the login account.
     *
     * @param binder
     * @return
     * @throws Exception
     */
    List<ProcessDefinition> getStartableProcessDefinitionsForBinder(SmartBinder binder) throws Exception;

    /**
     * Start a process.
     *
     * @param processNumber
     * @param startGroup
     * @param starter
     * @return
     * @throws Exception
     */
    ProcessInstance startProcess(int processNumber, String startGroup, String starter) throws Exception;

    /**
     * Start a process connected to a specific SmartDocument in a SmartBinder.
     *
     * @param binder SmartBinder
     * @param recordId Record id of SmartDocument
     * @param processNumber ProcessNumber
     * @param startGroup start group
     * @param starter starter
     * @return the new ProcessInstance
     * @throws Exception something went wrong
     */
    ProcessInstance startProcessForDocument(SmartBinder binder, long recordId, int processNumber, String startGroup, String starter) throws Exception;

    /**
     * Start a process in a more advanced way. This function uses {@code StartProcessOptions} to
     * customize the process starting procedure.
     *
     * @param processNumber
     * @param startGroup
     * @param starter
     * @param options
     * @return
     * @throws Exception
     */
    ProcessInstance startProcess(int processNumber, String startGroup, String starter, StartProcessOptions options) throws Exception;

    /**
     * Stop a process.
     *
     * @param process
     * @param message
     * @throws Exception
     */
    void abortProcess(ProcessInstance process, String message) throws Exception;

    ////////////////////
    // Fire functions //
    ////////////////////

    /**
     * Fire a button click event in a process as the indicated principal.
     *
     * @param activity
     * @param button
     * @param comment
     * @param groupNumber
     * @throws Exception
     */
    void fireButtonClickEventAsPrincipal(ActivityInstance activity, String button, String comment, int groupNumber) throws Exception;

    /**
     * Fire a button click event in a process as the indicated proxy for the given principal.
     *
     * @param activity
     * @param button
     * @param comment
     * @param groupNumber
     * @param principal
     * @throws Exception
     */
    void fireButtonClickEventAsProxy(ActivityInstance activity, String button, String comment, int groupNumber, Account principal) throws Exception;

    //////////////////////
    // Get process data //
    //////////////////////

    /**
     * Get a list of ActivityIntances that have been found waiting
     * for the indicated login account.
     *
     * @param groupNumber
     * @param page
     * @return
     * @throws Exception
     */
    List<ActivityInstance> getWorklist(int groupNumber, Integer page) throws Exception;

    /**
     * Same as getWorklist but for proxy approval.
     *
     * @param groupNumber
     * @param page
     * @return
     * @throws Exception
     */
    List<ActivityInstance> getProxyWorklist(int groupNumber, Integer page) throws Exception;

    /**
     * Deprecated. The overload below takes the same arguments plus subProcessExcluded and
     * confirmed; move callers there by inserting those two flags after managerOnly.
     */
    @Deprecated
    List<ProcessInstance> getStartedProcessList(boolean openOnly, boolean managerOnly, int groupNumber, Integer page) throws Exception;

    /**
     * Four booleans sit side by side, so swapped flags still compile. The order is openOnly,
     * managerOnly, subProcessExcluded, confirmed. For example, (true, false, true, false, 1, null)
     * sets openOnly and subProcessExcluded, clears the others, and passes group number 1 and a
     * null page.
     */
    List<ProcessInstance> getStartedProcessList(boolean openOnly, boolean managerOnly, boolean subProcessExcluded, boolean confirmed, int groupNumber, Integer page) throws Exception;

    /**
     * Get a list of processes.
     *
     * @param openOnly
     * @param managerOnly
     * @param finishOnly
     * @param stopOnly
     * @param groupNumber
     * @param page
     * @return
     * @throws Exception
     */
    List<ProcessInstance> getProcessInstanceList(boolean openOnly, boolean managerOnly, boolean finishOnly, boolean stopOnly, int groupNumber, Integer page) throws Exception;

    /**
     * The same as getWorklist(int groupNumber, Integer page) but filtered by
     * ProcessDefinition.
     *
     * @param processDef
     * @param groupNumber
     * @param page
     * @return
     * @throws Exception
     */
    List<ActivityInstance> getWorklist(ProcessDefinition processDef, int groupNumber, Integer page) throws Exception;

    /**
     * The same as getProxyWorklist(int groupNumber, Integer page) but filtered by
     * ProcessDefinition.
     *
     * @param processDef
     * @param groupNumber
     * @param page
     * @return
     * @throws Exception
     */
    List<ActivityInstance> getProxyWorklist(ProcessDefinition processDef, int groupNumber, Integer page) throws Exception;

    /**
     * Deprecated like its unfiltered twin; the overload below adds subProcessExcluded and
     * confirmed after managerOnly.
     */
    @Deprecated
    List<ProcessInstance> getStartedProcessList(ProcessDefinition processDef, boolean openOnly, boolean managerOnly, int groupNumber, Integer page) throws Exception;

    /**
     * Same flag order as the unfiltered overload, preceded by the ProcessDefinition filter; keep
     * both in step when adding flags.
     */
    List<ProcessInstance> getStartedProcessList(ProcessDefinition processDefinition, boolean openOnly, boolean managerOnly, boolean subProcessExcluded, boolean confirmed, int groupNumber, Integer page) throws Exception;

    /**
     * The same as getProcessInstanceList(boolean, boolean, boolean, boolean, int, Integer)
     * but filtered by ProcessDefinition.
     *
     * @param processDef
     * @param openOnly
     * @param managerOnly
     * @param onlyFinished
     * @param excludeStopped
     * @param principalGroupNumber
     * @param page
     * @return
     * @throws Exception
     */
    List<ProcessInstance> getProcessInstanceList(ProcessDefinition processDef, boolean openOnly, boolean managerOnly, boolean onlyFinished, boolean excludeStopped, int principalGroupNumber, Integer page) throws Exception;

    /////////////////
    // Permissions //
    /////////////////

    /**
     * Returns true if the indicated login account has the right to observe the given ProcessInstance.
     *
     * @param processInstanceId
     * @param principalGroupNumber
     * @return
     * @throws Exception
     */
    boolean canViewInstance(long processInstanceId, int principalGroupNumber) throws Exception;

    /**
     * Same as the above but for viewing StartProcessData;
     *
     * @param processInstanceId
     * @param principalGroupNumber
     * @param confirmed
     * @return
     * @throws Exception
     */
    boolean canViewInstance(long processInstanceId, int principalGroupNumber, boolean confirmed) throws Exception;

    /**
     * Return true if the indicated process can be forcibly stopped by the given login account.
     *
     * @param processInstanceId
     * @param principalGroupNumber
     * @return
     * @throws Exception
     */
    boolean canStopProcess(long processInstanceId, int principalGroupNumber) throws Exception;

    /**
     * Return true if the indicated login account can execute button clicks for the given account.
     *
     * @param principalGroupNumber
     * @param realPrincipalGroupNumber
     * @return
     * @throws Exception
     */
    boolean isExecuteRepresentative(long principalGroupNumber, int realPrincipalGroupNumber) throws Exception;

    /////////////////////
    // Proxy Settings //
    ////////////////////

    /**
     * Retrieve a list of ProxySetting objects for the given account.
     *
     * @param principalAccount
     * @return
     * @throws Exception
     */
    List<ProxySetting> getProxySettings(Account principalAccount) throws Exception;

    /**
     * Retrieve a ProxySetting object by id.
     *
     * @param proxySettingId
     * @return
     * @throws Exception
     */
    ProxySetting getProxySetting(int proxySettingId) throws Exception;

    /**
     * Create a new ProxySetting object.
     *
     * @param account
     * @return
     */
    ProxySetting newProxySetting(Account account);

    /**
     * Save a ProxySetting object.
     *
     * @param proxySetting
     * @throws Exception
     */
    void saveProxySetting(ProxySetting proxySetting) throws Exception;

    /**
     * Delete a ProxySetting object by id.
     *
     * @param proxySettingId
     * @throws SQLException
     */
    void deleteProxySetting(int proxySettingId) throws SQLException;

    /**
     * Delete all ProxySetting objects for the indicated
     * invited principal.
     *
     * @param groupOwner
     * @throws Exception
     */
    void deleteAllProxySettings(Account groupOwner) throws Exception;

    //////////////////////////////
    // Process management tools //
    //////////////////////////////

    /**
     * Get a list of processes linked through the linkNumber parameter.
     *
     * @param processNumber
     * @param linkNumber
     * @return
     * @throws Exception
     */
    List<ProcessInstance> getLinkedProcessInstances(long processNumber, long linkNumber) throws Exception;

    /**
     * Delete finished/stopped processes for the given IDs;
     *
     * @param processIds
     * @return
     * @throws Exception
     */
    List<Long> purgeFinishedProcesses(List<Long> processIds) throws Exception;

    ////////////////////////////
    // Design functionalities //
    ////////////////////////////

    ProcessDefinition newProcessDefinition(String groupOwner, String processOwner);

    /**
     * Declares no checked exception, unlike saveProcessDefinition, which declares TypeException
     * and SQLException.
     */
    ProcessDefinition copyProcessDefinition(ProcessDefinition processDefinition);

    /**
     * Takes no options. For the overload below, a fresh ChangeProcessDefinitionOptions has latest
     * and opened both false.
     */
    void saveProcessDefinition(ProcessDefinition processDefinition) throws TypeException, SQLException;

    /**
     * Options chain. For example, new
     * ChangeProcessDefinitionOptions().setLatest(true).setOpened(false) sets only latest.
     */
    void saveProcessDefinition(ProcessDefinition processDefinition, ChangeProcessDefinitionOptions options) throws TypeException, SQLException;

    /**
     * Takes the definition object itself and declares no checked exception.
     */
    void deleteProcessDefinition(ProcessDefinition processDefinition);

    /**
     * Draft methods are keyed by the int processNumber, the value
     * ProcessDefinition.getProcessNumber returns, not by getId.
     */
    ProcessDefinition newDraftProcessDefinition(int processNumber) throws Exception;

    boolean hasDraftProcessDefinition(int processNumber) throws Exception;

    ProcessDefinition getDraftProcessDefinition(int processNumber) throws Exception;

    /**
     * Declares only TypeException, while saveProcessDefinition with the same arguments also
     * declares SQLException.
     */
    void changePrecessDefinition(ProcessDefinition processDefinition, ChangeProcessDefinitionOptions options) throws TypeException;

    /**
     * Looked up per ProcessDefinition; the returned ActivityDefinition can serve as an arrow end
     * in newArrowDefinition.
     */
    ActivityDefinition getStartActivityDefinition(ProcessDefinition processDefinition);

    ActivityDefinition getEndActivityDefinition(ProcessDefinition processDefinition);

    /**
     * type is an ActivityType. ActivityType.fromCode returns null for unrecognised codes, so check
     * its result before passing it here.
     */
    ActivityDefinition newActivityDefinition(ProcessDefinition processDefinition, String title, ActivityDefinition.ActivityType type);

    ActivityDefinition copyActivityDefinition(ActivityDefinition activityDefinition);

    /**
     * Arrows join two ActivityDefinitions. The four-argument overload also takes a title and key,
     * and the returned ArrowDefinition's setters return itself for chaining.
     */
    ArrowDefinition newArrowDefinition(ActivityDefinition fromActivity, ActivityDefinition toActivity);

    ArrowDefinition newArrowDefinition(ActivityDefinition fromActivity, ActivityDefinition toActivity, String title, String key);

    /**
     * StartProcessOptions is an interface, so instances come from here; hand them to the
     * four-argument startProcess.
     */
    StartProcessOptions newStartProcessOptions();

    boolean hasSanctionRouteByNum(int processId);

    /**
     * Takes an APIDocument from the smartdb.api package, not the SmartDocument interface, and
     * declares SQLException only.
     */
    List<ProcessDefinition> getDocumentReadyStartableProcessDefinition(APIDocument document) throws SQLException;
}
