/*
 * Holds and runs the settings of a workflow activity that starts subprocesses: which process
 * definitions to start, how parameter values map between parent and child, optional start and end
 * event-handler XML, and whether and how the parent waits. The settings are built from a Struts
 * request by resetForStrutsForm and handleEventHandlerUpload, checked by validate, and stored
 * through putToBean and fromBean or Java serialization. At run time createSubprocesses saves one
 * child process per configured number and writes the space-separated child ids into the activity's
 * ".spawned" and ".waitFor" data. handleProcessEndEvent later reads ".waitFor" back, maps results
 * into the parent, and finishes the activity once nothing is left to wait for.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.AbortProcessException;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.process.SpecialPVars;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.smartdb.Validations;
import jp.co.fenritia.hibiki.workflow.struts.extension.StartGroupExtension;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.collections.keyvalue.DefaultMapEntry;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;

class SubprocessSettings implements Serializable{
	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(SubprocessSettings.class);

	/**
	 * Process definition numbers to start, in order; the position of each number plus one is the
	 * index N used in the "start_N", "end_N", "mapping_start_N" and "mapping_end_N" keys.
	 */
	private int[] subprocessNumbers;

	/**
	 * AND waits for every child and fails on a broken or aborted one; OR stops at the first
	 * finished child and aborts the rest; NOWAIT registers no wait at all.
	 */
	enum WaitMode{
		AND,
		OR,
		NOWAIT,
	}

	private WaitMode waitMode = WaitMode.AND;

	WaitMode getWaitMode(){
		return waitMode;
	}

	/**
	 * Keys are "mapping_start_N" or "mapping_end_N"; each list holds source-to-target pVar name
	 * pairs. Transient because writeObject and readObject store it in the flattened form from
	 * serializeMappings.
	 */
	private transient Map<String, List<Map.Entry<String, String>>> mappings;

	/**
	 * Event-handler XML keyed by "start_N" or "end_N"; created lazily, so it may be null.
	 */
	private Map<String, String> eventHandlers;

	/**
	 * Returns true whenever the request parameter exists, even if blank, but stores only non-blank
	 * XML; resetForStrutsForm uses the return value to decide whether a form row is present.
	 */
	private boolean parseEventHandler(HttpServletRequest request, String parameterName, String targetName) {
	    String e = request.getParameter("subprocess_eventhandler_" + parameterName);
	    if(StringUtils.isNotBlank(e)) {
	        if(eventHandlers == null) {
	            eventHandlers = new HashMap<String, String>();
            }
	        eventHandlers.put(targetName, e);
	    }
	    return e != null;
	}

	/**
	 * optionParam has the form "start_K" or "end_K", where K is the row number on the form. The
	 * row number is turned into a compacted index by counting the rows 1..K that sent a
	 * "subprocess_eventhandler_start_" parameter. Example: rows 1 and 3 present and row 2 deleted,
	 * optionParam "end_3" gives newIdx 2, so the XML is stored as "end_2".
	 */
	void handleEventHandlerUpload(HttpServletRequest request, String optionParam, Log log) {
        UploadUtils uploadUtils = new UploadUtils(SessionValidator.getSession(request), optionParam);
        TemporaryFile tempFile;
        try {
            // Only the first uploaded file is used; only an IOException is turned into an
            // IllegalStateException here.
            tempFile = uploadUtils.getTemporaryFiles().get(0);
        } catch (IOException e) {
            throw new IllegalStateException("failed to read the uploaded file " + optionParam, e);
        }
        String xml = WfXmlUtil.readFileToString(new File(tempFile.getAbsoluteFilename()));
        String[] name_idx = StringUtils.split(optionParam, '_');
        try {
            int idx = Integer.parseInt(name_idx[1]);
            int newIdx = 0;
            // Rows are numbered 1..99; any K outside that range falls through to the "failed to
            // match" log message.
            for(int i = 1; i < 100; i++) {
                if(request.getParameter("subprocess_eventhandler_start_" + i) != null) {
                    newIdx ++;
                }
                if(idx == i) {
                    setEventHandler(name_idx[0] + '_' + newIdx, xml);
                    return;
                }
            }
            log.info("failed to match eventhandlerUpload optionParam " + optionParam);
        }
        catch(Exception e) {
            log.info("failed to parse eventhandlerUpload optionParam " + optionParam, e);
        }
    }

	/**
	 * Pairs arrive as parallel "_from" and "_to" arrays and are used only when both exist and have
	 * equal length. Pairs with a blank side are dropped, so an all-blank row still stores an empty
	 * list, which replaces any earlier list under targetName.
	 */
	private void parseMappings(HttpServletRequest request, String parameterName, String targetName){
		String[] from = request.getParameterValues(parameterName + "_from");
		String[] to = request.getParameterValues(parameterName + "_to");
		if(from != null && from.length > 0 && to != null && to.length == from.length){
			List<Map.Entry<String, String>> r = new ArrayList<Map.Entry<String,String>>();
			for(int j = 0; j < from.length; j++){
				if(StringUtils.isNotBlank(from[j]) && StringUtils.isNotBlank(to[j])){
					r.add(new DefaultMapEntry(from[j], to[j]));
				}
			}
			if(mappings == null){
				mappings = new HashMap<String, List<Map.Entry<String,String>>>();
			}
			mappings.put(targetName, r);
		}
	}

	/**
	 * Rebuilds the settings from a submitted form. Row numbers 1..99 on the form may have gaps, so
	 * every row is stored under a compacted index newIdx. That index matches the position of the
	 * same row in subprocessNumbers after the "-1" placeholders are removed.
	 */
	void resetForStrutsForm(ActionMapping amapping, HttpServletRequest request){
		String[] subprocesses = request.getParameterValues("subprocess");
		String xmlUpload = request.getParameter("option");
		// Only during an event-handler upload is optionParam the row whose XML comes from the
		// upload rather than the form.
		if(StringUtils.equals(xmlUpload, "setSubEventhandlerXml")) {
		    xmlUpload = request.getParameter("optionParam");
		}
		else {
		    xmlUpload = null;
		}
		if(subprocesses != null){
		    // "-1" entries stand for no selection and are removed so that indices line up with the
		    // real choices; any other non-numeric value makes parseInt throw.
		    while(ArrayUtils.contains(subprocesses, "-1")) {
		        subprocesses = (String[]) ArrayUtils.removeElement(subprocesses, "-1");
		    }
			subprocessNumbers = new int[subprocesses.length];
			for(int i = 0; i < subprocesses.length; i++){
				subprocessNumbers[i] = Integer.parseInt(subprocesses[i]);
			}
			int newIdx = 1;
			for(int i = 1; i < 100; i++){
			    // Both mappings are stored under the current newIdx before it advances. A row
			    // without a start-handler parameter does not advance newIdx, so the next present
			    // row overwrites that slot.
			    parseMappings(request, "mapping_start_" + i, "mapping_start_" + newIdx);
			    parseMappings(request, "mapping_end_" + i, "mapping_end_" + newIdx);
				// The end handler of the row being uploaded is left out here, because
				// handleEventHandlerUpload supplies that XML.
				if(!("end_" + i).equals(xmlUpload)) {
                    parseEventHandler(request, "end_" + i, "end_" + newIdx);
				}
                // The uploaded start row still counts as present, so later rows keep their
                // positions.
                if(("start_" + i).equals(xmlUpload)) {
                    newIdx++;
                }
                else if(parseEventHandler(request, "start_" + i, "start_" + newIdx)){
                    newIdx++;
                }
            }
		}
	}

	/**
	 * Returns an empty list when no mappings exist at all, but null when only this name is
	 * missing; callers check for null.
	 */
	List<Map.Entry<String, String>> getMapping(String name){
		if(mappings == null){
			return new ArrayList<Map.Entry<String,String>>();
		}
		return mappings.get(name);
	}

	String getEventhandler(String name){
		if(eventHandlers == null){
			return null;
		}
		return eventHandlers.get(name);
	}

	private void setEventHandler(String name, String xml) {
		if(eventHandlers == null){
			eventHandlers = new HashMap<String, String>();
		}
		eventHandlers.put(name, xml);
	}

	/**
	 * Falls back to the drafted revision when no released one exists; if both are missing, a null
	 * element is added, so the list always has one entry per number.
	 */
	List<WfProcessDefinition> getSubprocessDefinitions(){
		List<WfProcessDefinition> r = new ArrayList<WfProcessDefinition>();
		WfProcessDefinitionManager pMan = new WfProcessDefinitionManager();
		if(subprocessNumbers != null){
			for(int startPNo: subprocessNumbers){
				WfProcessDefinition pDef = pMan.loadLatestRevision(startPNo);
				if(pDef == null){
					pDef = pMan.loadDraftedRevision(startPNo);
				}
				r.add(pDef);
			}
		}
		return r;
	}


	/**
	 * Depth is read from the data of the current process's start activity, where
	 * createSubprocesses wrote it when this process was spawned. A process started any other way
	 * has no entry and counts as depth 1. The first start activity is assumed to exist.
	 */
	private int getSubprocessStackDepth(Session session, WorkflowContext context) {
		WfStartedProcessManager pMan = new WfStartedProcessManager();
		WfStartedActivity startAct = pMan
				.getStartedActivityInfo(session,
						context.getStartedProcess().getId(),
						WfActivity_Start.class)
				.get(0);
		WorkflowContext startContext = new WorkflowContext(session, startAct);
		Integer i = (Integer) startContext.getData(SubprocessSettings.class.getName() + ".depth");
		if(i == null) {
			return 1;
		}
		return i;
	}

	/**
	 * The depth written here is what getSubprocessStackDepth returns inside the child, which
	 * chains the nesting count from parent to child.
	 */
	private void setSubprocessStackInfo(WfStartedActivity iact, int depth, Long parentActivityId) {
		iact.getData().put(SubprocessSettings.class.getName() + ".depth", depth);
		iact.getData().put(SubprocessSettings.class.getName() + ".parentActivityId", parentActivityId);
	}


	void createSubprocesses(WorkflowContext context) {
		Session session = context.getHibernateSession();
		WfStartedActivity activityIns = context.getStartedActivity();

		// No configured subprocess is a user-facing error rather than a silent no-op.
		if(subprocessNumbers == null || subprocessNumbers.length == 0){
			throw new ActionErrorException("process.error.noSubprocesses", "Wf");
		}
		int depth = getSubprocessStackDepth(session, context);
		int limit = 10;
		try {
			// The configured limit replaces the default 10 if it can be read; a failure is logged
			// and 10 is kept.
			limit = Application.getHibikiApplication().getSystemDefault().getInt("hibiki.workflow.processStackLimit", 10);
		}
		catch(Exception e) {
			context.error("failed to establish processStackLimit", e);
		}
		// Example with limit 10: a top-level process has depth 1, its children depth 2, and so on,
		// so a process at depth 10 can no longer spawn and nesting stops at ten levels.
		if(depth >= limit) {
			throw new ActionErrorException("process.error.processStackLimit", "Wf", limit);
		}
		List<WfStartedProcess> subs = new ArrayList<WfStartedProcess>();
		// Every child started in this call shares the same start-date timestamp.
		String now = DateUtil.serializeDate();

		WfProcessDefinitionManager pMan = new WfProcessDefinitionManager();

		activityIns.getActivityDefinition().getIndividualActivity().getEventHandlers();

		int i = 0;
		// i tracks the 1-based index used for the "start_N" and "mapping_start_N" lookups, so it
		// must advance once per number, in the same order as subprocessNumbers.
		for(int startPNo: subprocessNumbers){
			context.updateProcessLock();
			// Unlike getSubprocessDefinitions, a drafted revision is not used here; a number with
			// no released revision aborts the whole call with an error.
			WfProcessDefinition pDef = pMan.loadLatestRevision(startPNo);
			if(pDef == null) {
				throw new ActionErrorException("process.error.noSubprocessDefinition", "Wf", startPNo);
			}
			WfProcessDefinitionFacade facade = pMan.loadFacade(pDef);
			// The start handler runs in the parent's context before any mapped values are read, so
			// it can change parent pVars that are about to be copied.
			String xml = getEventhandler("start_" + (i + 1));
			if(StringUtils.isNotBlank(xml)) {
                WfEventHandler start = new WfEventHandler();
                start.setXml(xml);
                start.handle(context);
			}
			List<Map.Entry<String, String>> mapping = getMapping("mapping_start_" + (i + 1));
			String title = null;
			String comment = null;
			Account starter = null;
			String dateLimit = null;
			ProcessPriority priority = ProcessPriority.NORMAL;
			Account startGroup = null;
			if(mapping != null){
				for(Map.Entry<String, String> m: mapping){
					// Targets starting with "**" name special child properties such as title,
					// starter or priority; they are collected here and skipped later in the plain
					// pVar copy.
					if(m.getValue().startsWith("**")){
						SpecialPVars p = SpecialPVars.get(m.getValue());
						if(p == SpecialPVars.title){
							title = (String) context.getPVarValue(m.getKey());
						}
						else if(p == SpecialPVars.comment){
							comment = (String) context.getPVarValue(m.getKey());
						}
						else if(p == SpecialPVars.starter){
                            Object ac = context.getPVarValue(m.getKey());
                            starter = parseAccountObject(ac, context, p, m.getKey());
						}
                        else if(p == SpecialPVars.startGroup){
						    Object ac = context.getPVarValue(m.getKey());
						    startGroup = parseAccountObject(ac, context, p, m.getKey());
						}
						else if(p == SpecialPVars.dateLimit){
						    dateLimit = (String) context.getPVarValue(m.getKey());
						}
                        else if(p == SpecialPVars.priority){
                            // Priority accepts a BigDecimal or an Integer; for example BigDecimal
                            // 2.7 becomes 2 through intValue. A null, another type or an
                            // out-of-range value leaves the priority at NORMAL, with a warning for
                            // the last two cases.
                            Object val = context.getPVarValue(m.getKey());
                            if(val == null) {
                                // 値が設定されてなければとりあえずnormal
                                continue;
                            }
                            if(!(val instanceof BigDecimal) && !(val instanceof Integer)) {
                                log.warn(String.format("Invalid process priority value: %s, activityId: %d", val, activityIns.getId()));
                                continue;
                            }
                            int priorityValue = 0;
                            if(val instanceof BigDecimal) {
                                priorityValue = ((BigDecimal)val).intValue();
                            }
                            else {
                                priorityValue = (int)val;
                            }
                            if(ProcessPriority.isValidValue(priorityValue)) {
                                priority = ProcessPriority.valueOf(priorityValue);
                            }
                            else {
                                log.warn(String.format("Invalid process priority value: %d, activityId: %d", priorityValue, activityIns.getId()));
                            }
                        }
						else{
							// Any other special target cannot be set on a subprocess and aborts
							// the creation.
							throw new IllegalArgumentException("cannot set the value for " + m.getValue() + " in the subprocess");
						}
					}
				}
			}

			// Title fallback: if the child starts from a document binder and a mapping feeds its
			// document pVar, the parent's value is read as a binder record. When its binder
			// matches, the document's title item becomes the title. Errors are only logged, only
			// the first matching mapping is tried, and the parent process title is used last.
			if(StringUtils.isBlank(title)){
				WfProcessDefinitionSmartDB bi = pDef.getBinderInfo();
				if(bi.usesStartBinder() && mapping != null){
					WfIndividualSmartDB bdata = bi.getIndividualSmartDB();
					String docPName = bdata.getTargetPVarName();
					for(Map.Entry<String, String> m: mapping){
						if(docPName.equals(m.getValue())){
							try{
								BinderRecord br = new BinderRecord((String) context.getPVarValue(m.getKey()));
								if(br.getBinderId() == bdata.getBinderId()){
									SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		    						APIDocument apiDoc = api.loadDocument(br.getBinderId(), br.getRecordId());
		    						title = apiDoc.getItemData("" + bdata.getTitleItemId());
								}
							}
							catch(Exception e){
								log.warn("Failed to get process title.", e);
							}
							break;
						}
					}
				}
				if(StringUtils.isBlank(title)){
					title = activityIns.getStartedProcess().getTitle();
				}
			}
			if(starter == null){
			    // When no starter is mapped, or the mapped value could not be turned into one
			    // account, the executor of the previous task starts the child.
			    starter = new PreviousTaskExecutor().getAccount(context);
			}
            WfStartedProcess processIns = new WfStartedProcess();
			processIns.setProcessDefinition(facade.getProcessDefinition());
			processIns.setStarter(starter);
			processIns.setStartDate(now);
			processIns.setTitle(title);
			processIns.setComment(comment);
			if(!StringUtils.isEmpty(dateLimit)){
			    processIns.setDateLimit(DateUtil.parseLocalDate(dateLimit));
			}
			// Priority is set on the child only when it differs from NORMAL.
			if(priority != null && !ProcessPriority.NORMAL.equals(priority)){
			    processIns.setPriority(priority);
			}
			WfActivityDefinition<?> startActivityDef = facade.getStartActivity();
			WfStartedActivity startIns = new WfStartedActivity(processIns, now, startActivityDef, null);
			if(mapping != null){
				for(Map.Entry<String, String> m: mapping){
					if(m.getValue().startsWith("**")){
						continue;
					}
					// The key is read as a parent pVar and the value names a pVar in the child's
					// definition, so data flows from parent to child.
					startIns.setPVarValue(facade.getPVarDefinition(m.getValue()),
							context.getPVarValue(m.getKey()));
				}
			}

			WfProcessDefinitionSmartDB bI = pDef.getBinderInfo();
			if(bI.usesStartBinder()){
			}
			// The child's start activity stores depth + 1 and this activity's id, which lets a
			// grandchild check the stack limit.
			setSubprocessStackInfo(startIns, depth + 1, activityIns.getId());
			// The process is saved before its start activity, and prepareToHibernate runs before
			// that save, so the activity is written with its prepared state.
			session.save(processIns);
			startIns.prepareToHibernate();
			session.save(startIns);

			ExtensionPoints points = ExtensionPoints.getExtensionPoints();
			List<StartGroupExtension> startGroupExtensions = points.getInstances(StartGroupExtension.class, null);
			// Extensions run after both records are saved and receive the mapped startGroup, which
			// may be null.
			for (StartGroupExtension extension : startGroupExtensions) {
                extension.prepareSubprocessStart(processIns, activityIns, context, starter, startGroup, mapping);
			}
			subs.add(processIns);
			i++;
            try{
                LinkTables.linkParentToSubprocess(session, activityIns, processIns);
            }
            catch (SQLException e) {
                throw new RuntimeException(e);
            }
		}
		// Waiting is registered only after every child is saved. If any child fails earlier, the
		// call throws before the parent starts waiting for anything.
		boolean wait = getWaitMode() != WaitMode.NOWAIT;
		StringBuilder ids = new StringBuilder();
		for(WfStartedProcess processIns: subs){
		    ids.append(processIns.getId());
		    ids.append(" ");
		    if(wait){
			    activityIns.startWaiting(session, processIns, ProcessEndEvent.class);
		    }
		}
        // ".spawned.<activityId>" is always written and keeps the subprocessNumbers order, which
        // getSpawnedSubprocessIndex relies on to map a child id back to its index. Example:
        // children 11 and 12 give "11 12 ".
        context.setData(WfActivity_SubprocessRobot.class.getName() + ".spawned."
                + activityIns.getId(), ids.toString());
		// ".waitFor" is written only when waiting, so getWaitForProcesses finds nothing in NOWAIT
		// mode.
		if(wait){
            context.setData(WfActivity_SubprocessRobot.class.getName() + ".waitFor", ids.toString());
		}
	}

    /**
     * Resolves a mapped starter or start-group value to one account. An Account is used as is; a
     * one-member AccountList gives that member; a longer list gives its first member with a
     * warning. An empty list or any other value returns null after a warning, and the caller then
     * applies its own fallback.
     */
    private Account parseAccountObject(Object ac, WorkflowContext context,
            SpecialPVars pVar, String key) {
        Account result = null;
        if(ac instanceof Account) {
            result = (Account) ac;
        }
        else if(ac instanceof AccountList) {
            AccountList acl = (AccountList) ac;
            if(acl.size() == 1) {
                result = acl.getAccount(0);
            }
            if(acl.isEmpty()) {
                if(pVar == SpecialPVars.starter) {
                    context.warn("subprocess " + pVar
                            + " was mapped to empty accountlist " + key
                            + ", using previousTaskExecutor instead");
                }
                else if(pVar == SpecialPVars.startGroup) {
                    context.warn("subprocess " + pVar
                            + " was mapped to empty accountlist " + key
                            + ", starter's primary group instead instead");
                }
            }
            if(acl.size() > 1) {
                context.warn("subprocess " + pVar
                        + " was mapped to accountlist " + key
                        + " with too many members, using first member: " + acl);
                result = acl.getAccount(0);
            }
        }
        else {
            if(pVar == SpecialPVars.starter) {
                context.warn("cannot set the subprocess " + pVar + " to "
                        + key + ": " + ac + ", using previousTaskExecutor instead");
            }
            else if(pVar == SpecialPVars.startGroup) {
                context.warn("cannot set the subprocess " + pVar + " to "
                        + key + ": " + ac + ", using starter's primary group instead");
            }
        }
        return result;
    }

    /**
     * Parses the whitespace-separated ids in ".waitFor"; tokens that do not convert to a Long are
     * skipped. Missing data gives an empty list, and a non-String value throws.
     */
    static List<Long> getWaitForProcesses(WorkflowContext context){
        List<Long> waitForProcesses = new ArrayList<Long>();
        Object ids = context.getData(WfActivity_SubprocessRobot.class.getName() + ".waitFor");
        if(ids == null){
            return waitForProcesses;
        }
        if(ids instanceof String){
            for(String i: StringUtils.split((String) ids)){
                Long id = LongSet.convertToLong(i);
                if(id != null){
                    waitForProcesses.add(id);
                }
            }
        }
        else{
            throw new IllegalStateException("invalid value for .waitFor: " + ids);
        }
        return waitForProcesses;
    }

	/**
	 * Called when a waited-for child process ends. Every child in ".waitFor" that is no longer
	 * WORKING is handled and removed. The remaining ids are written back, and the activity is
	 * finished or aborted once the list is empty. Example in AND mode with waitFor "11 12 ": child
	 * 11 finishing leaves "12 ", and child 12 finishing empties the list and finishes the
	 * activity.
	 */
	void handleProcessEndEvent(WfActivity_SubprocessRobot robot, Session session,
			ProcessEndEvent event, WfStartedActivity activity, Log log){
		WorkflowContext context = new WorkflowContext(session, activity);
		List<Long> waitForProcesses = getWaitForProcesses(context);
		WfStartedProcessManager pM = new WfStartedProcessManager();
		boolean foundOne = false;
        Account finisher = null;
		waitLoop: for(int i = 0; i < waitForProcesses.size(); i++){
		    Long pid = waitForProcesses.get(i);
		    WfStartedProcess p = pM.getStartedProcessInfo(session, pid);
		    // Each event re-checks all listed children rather than only the one in the event, so
		    // children that ended meanwhile are also picked up.
		    if(p.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING){
		        context.info("sub process " + pid + " has ended (" + p.getStatus() + ") ");
		        switch(p.getStatus()){
		        case BROKEN:
                    // A broken child is ignored in NOWAIT mode and in OR mode while other children
                    // remain; in AND mode, or in OR mode with only this child left, it fails the
                    // parent activity.
                    if(getWaitMode() != WaitMode.AND
                            && !(getWaitMode() == WaitMode.OR && waitForProcesses.size() == 1)){
                        break;
                    }
		            throw new ActionErrorException(WfActivity_SubprocessRobot.class.getName()
		                    + ".BROKEN", "Wf", pid.toString(), p.getTitle());
		        case FINISHED:
		            // The 1-based spawn index selects "mapping_end_N" and "end_N". Values are read
		            // from the activity just before the child's end activity, and its finisher is
		            // kept for the OR-mode abort message.
		            int idx = getSpawnedSubprocessIndex(context, pid);
		            if(idx > -1) {
		                List<Map.Entry<String, String>> mapping = getMapping("mapping_end_" + idx);
		                WfStartedActivity subEnd =  pM.getStartedActivityInfo(session, pid, WfActivity_End.class).get(0);
		                subEnd = subEnd.getSourceStartedActivities().iterator().next();
		                WorkflowContext sub = new WorkflowContext(session, subEnd);
                        finisher = subEnd.getFinisher();
		                if(mapping != null && !mapping.isEmpty()) {
		                    for(Map.Entry<String, String> m: mapping){
		                        // End mappings copy from child pVar (key) to parent pVar (value),
		                        // the reverse of the start mappings.
		                        context.setPVarValue(m.getValue(), sub.getPVarValue(m.getKey()));
		                    }
		                }
                        String xml = getEventhandler("end_" + idx);
                        if(StringUtils.isNotBlank(xml)) {
                            WfEventHandler end = new WfEventHandler();
                            end.setXml(xml);
                            end.handle(context);
                        }
		            }
		            else {
                        context.error("failed to find finished subprocess " + pid + " in .spawned, cannot receive mapped pVars or call end handler");
		            }
	                foundOne = true;
		            if(getWaitMode() == WaitMode.OR) {
		                // The labeled break leaves the loop without removing this child; the clear
		                // below empties the list anyway.
		                break waitLoop;
		            }
		            break;
                case ABORTED:
                    // The same rule as for BROKEN applies; when it fails the parent, the abort
                    // carries over the finisher and reason of the child's aborted activity.
                    if(getWaitMode() != WaitMode.AND
                    && !(getWaitMode() == WaitMode.OR && waitForProcesses.size() == 1)){
                        break;
                    }
                    WfStartedActivity abortedActivity = pM.getStartedActivityInfo(session, pid, WfStartedActivity.StartedActivityStatus.ABORTED).get(0);
                    throw new AbortProcessException(abortedActivity.getFinisher(), DateUtil.serializeDate(), abortedActivity.getAbortReason());
		        default:
		            // Unexpected statuses are logged, and the child is still removed from the wait
		            // list.
		            log.error("unexpected status " + p.getStatus() + " for process " + pid);
		        }
		        waitForProcesses.remove(i);
		        // Stepping i back after removal keeps the next element from being skipped.
		        i--;
		    }
		}
        // terminateChildProcesses reads ".waitFor" from the context, which still holds the old
        // list at this point. It must run before the write below, or it would find no children to
        // abort. The reason text uses the finisher's locale when a finisher is known.
        if(foundOne && getWaitMode() == WaitMode.OR) {
            waitForProcesses.clear();
            String reason = new HibikiMessageTool(finisher != null ? finisher.getLocale() : Locale.getDefault())
                    .get("jp.co.fenritia.hibiki.workflow.instance.WfActivity_Subprocess.parentProcessFinished", "Wf");
            terminateChildProcesses(pM, session, context, true, finisher, reason);
        }

		StringBuilder sb = new StringBuilder();
		for(Long pid: waitForProcesses) {
        	sb.append(pid);
        	sb.append(" ");
        }
		// Written even when empty, so a later event sees no remaining children.
		context.setData(WfActivity_SubprocessRobot.class.getName() + ".waitFor", sb.toString());
		if(waitForProcesses.isEmpty()){

		    // The onEnd handler runs before the activity is closed; if the parent process is
		    // ABORTED at that point, the activity is aborted instead of finished.
		    context.executeEventHandler(robot.getEventHandler_onEnd(), "onEnd");

			String execDate = DateUtil.serializeDate();
            Account executorAccount = robot.getDefaultExecutorAccount(context);
            String endKey = context.getEndCode();
			if(context.getStartedProcess().getStatus() == WfStartedProcess.StartedProcessStatus.ABORTED) {
                HibikiMessageTool msgTool = new HibikiMessageTool();
                activity.abort(executorAccount, execDate,
                        msgTool.get("process.instance.message.abortRobotActivity"));
            }
            else {
                activity.makeFinished(executorAccount, execDate, endKey);
            }
		}
		else{
			context.info("still need to wait for " + waitForProcesses);
		}
	}

	/**
	 * Aborts every child listed in ".waitFor" that is still WORKING; a failure on one child is
	 * logged and the rest are still tried.
	 */
	static void terminateChildProcesses(WfStartedProcessManager pM, Session session,
	        WorkflowContext context, boolean 強制, Account finisher, String reason) {
        List<Long> waitFor = getWaitForProcesses(context);
        for(Long l: waitFor) {
            WfStartedProcess child = pM.getStartedProcessInfo(session, l);
            if(child.getStatus() == WfStartedProcess.StartedProcessStatus.WORKING) {
                try{
                    pM.abortProcess(child.getId(), finisher, reason );
                }
                catch(Exception e) {
                    context.error("failed to terminate child process " + child.getId(), e);
                }
            }
        }
	}

	/**
	 * Parses the form written by Arrays.toString, for example "[3, 5]" into {3, 5} after removing
	 * brackets, braces and spaces; "[]" gives an empty array, and a non-numeric entry throws.
	 */
	private static int[] fromString(String x){
		String[] s = StringUtils.split(StringUtils.replaceChars(x, "[]{} ", ""), ',');
		int[] r = new int[s.length];
		for(int i = 0; i < r.length; i++){
			r[i] = Integer.parseInt(s[i]);
		}
		return r;
	}

	/**
	 * Flattens each list into alternating key and value strings, for example [a→b, c→d] into
	 * ["a","b","c","d"]; null or empty input gives null.
	 */
	private static Map<String, List<String>> serializeMappings(Map<String, List<Map.Entry<String, String>>> mappings){
		if(mappings == null || mappings.isEmpty()){
			return null;
		}
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for(Map.Entry<String, List<Map.Entry<String, String>>> e: mappings.entrySet()){
			List<String> s = new ArrayList<String>();
			for(Map.Entry<String, String> m: e.getValue()){
				s.add(m.getKey());
				s.add(m.getValue());
			}
			result.put(e.getKey(), s);
		}
		return result;
	}

	/**
	 * Reverses serializeMappings by reading the strings in pairs, so it expects an even-length
	 * list.
	 */
	private static Map<String, List<Map.Entry<String, String>>> deserializeMappings(Map<String, List<String>> serializedForm){
		if(serializedForm == null || serializedForm.isEmpty()){
			return null;
		}
		Map<String, List<Map.Entry<String, String>>> result = new HashMap<String, List<Map.Entry<String,String>>>();
		for(Map.Entry<String, List<String>> e: serializedForm.entrySet()){
			List<Map.Entry<String, String>> l = new ArrayList<Map.Entry<String,String>>();
			List<String> s = e.getValue();
			for(int i = 0; i < s.size(); i += 2){
				l.add(new DefaultMapEntry(s.get(i), s.get(i + 1)));
			}
			result.put(e.getKey(), l);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static SubprocessSettings fromBean(Map<String, Object> bean){
		SubprocessSettings s = new SubprocessSettings();
		Map<String, Object> myMap = (Map<String, Object>) bean.get(SubprocessSettings.class.getName());
		if(myMap != null){
    		String subs = (String) myMap.get("subprocessNo");
    		s.subprocessNumbers = null;
    		if(StringUtils.isNotBlank(subs)){
    			s.subprocessNumbers = fromString(subs);
    		}
    		String wait = (String) myMap.get("waitMode");
    		if(wait != null){
    			s.waitMode = WaitMode.valueOf(wait);
    		}
    		s.mappings = deserializeMappings((Map<String, List<String>>) myMap.get("mappings"));
    		s.eventHandlers = (Map<String, String>) myMap.get("eventHandlers");
		}
		return s;
	}

	/**
	 * Writes the counterpart of fromBean: numbers as an Arrays.toString string, mappings in
	 * flattened form, waitMode by name, and eventHandlers even when null.
	 */
	void putToBean(Map<String, Object> bean){
		HashMap<String, Object> myMap = new HashMap<String, Object>();
		if(subprocessNumbers != null){
			myMap.put("subprocessNo", Arrays.toString(subprocessNumbers));
		}
		Object x = serializeMappings(mappings);
		if(x != null){
			myMap.put("mappings", x);
		}
		myMap.put("waitMode", waitMode.toString());
        myMap.put("eventHandlers", eventHandlers);
		if(!myMap.isEmpty()){
			bean.put(SubprocessSettings.class.getName(), myMap);
		}
	}

	/**
	 * Uses only the text after the last dot, for example "...WaitMode.OR" gives OR; with no dot
	 * the remainder is empty and valueOf throws IllegalArgumentException.
	 */
	void setWaitMode(String s){
		waitMode = WaitMode.valueOf(StringUtils.substringAfterLast(s, "."));
	}

    /**
     * The flattened mappings are written right after the default fields, and readObject must read
     * them back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(serializeMappings(mappings));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        mappings = deserializeMappings((Map<String, List<String>>) in.readObject());
    }

    /**
     * Returns the existing child processes recorded under this activity's ".spawned" key, skipping
     * ids that no longer load; activities that cannot have subprocesses give an empty list.
     */
    static List<WfStartedProcess> getSpawnedSubprocesses(WfStartedProcessManager manager, Session session, WfStartedActivity parentActivity) {
    	List<WfStartedProcess> result = new ArrayList<WfStartedProcess>();
        if(!ProcessTool.canHaveSubprocesses(parentActivity)) {
            return result;
        }
        Object ids = new WorkflowContext(session, parentActivity)
        .getData(WfActivity_SubprocessRobot.class.getName() + ".spawned."
                + parentActivity.getId());
        if(ids instanceof String){
        	for(String i: StringUtils.split((String) ids)){
        		Long id = LongSet.convertToLong(i);
        		if(id != null){
        			WfStartedProcess pro = manager.getStartedProcessInfo(session, id);
        			if(pro != null) {
        			    result.add(pro);
        			}
        		}
        	}
        }
        return result;
    }
	
    /**
     * Returns the 1-based position of childPid in this activity's ".spawned" list, or -1 if it is
     * absent. Unparseable tokens still advance the position. Example: "11 12 15" with child 15
     * gives 3.
     */
    private int getSpawnedSubprocessIndex(WorkflowContext parentContext, long childPid) {
        String ids = (String) parentContext
        .getData(WfActivity_SubprocessRobot.class.getName() + ".spawned."
                + parentContext.getStartedActivity().getId());
        if(StringUtils.isBlank(ids)) {
            return -1;
        }
        int idx = 1;
        for(String i: StringUtils.split(ids)){
            Long id = LongSet.convertToLong(i);
            if(id != null){
               if(childPid == id) {
                   return idx;
               }
            }
            idx++;
        }
        return -1;
    }
    
    /**
     * Collects the children of every subprocess-robot activity in the given process; the list is
     * empty when there are none.
     */
    static List<WfStartedProcess> getSpawnedSubprocesses(WfStartedProcessManager manager, Session session, WfStartedProcess parentProcess) {
        List<WfStartedProcess> result = new ArrayList<WfStartedProcess>();
        List<WfStartedActivity> robots = manager.getStartedActivityInfo(session, parentProcess.getId(), WfActivity_SubprocessRobot.class);
        if(robots.isEmpty()) {
            return result;
        }
        for(WfStartedActivity r: robots) {
            result.addAll(getSpawnedSubprocesses(manager, session, r));
        }
        return result;
    }

    /**
     * Errors from checking the XML are attached to the same "subprocess_eventhandler_<name>"
     * property that the form uses for input.
     */
    private void validateEventHandler(String name, WorkflowDefinitionContext context, Validator validator) {
        String eh = getEventhandler(name);
        if(StringUtils.isNotBlank(eh)) {
            Validator.Property property = validator.createProperty("subprocess_eventhandler_" + name);
            WfEventHandler h = new WfEventHandler();
            h.setXml(eh);
            try{
                h.check(context);
            }
            catch(ActionErrorException e){
                property.putError(e.getKey(),  e.getBundle(), e.getError().getValues());
            }
        }
    }

    /**
     * Checks one mapping list and stops at its first error. Sources come from fromFacade and
     * targets from toFacade; a null facade skips the pVar lookup, leaving the type null and the
     * type check skipped. isStart tells a start mapping, parent to child, from an end mapping,
     * child to parent.
     */
    private void validateMappings(String name,
            WorkflowDefinitionContext context, Validator validator,
            WfProcessDefinitionFacade fromFacade,
            WfProcessDefinitionFacade toFacade, boolean isStart) {
        List<Map.Entry<String, String>> lm = getMapping(name);
        if(lm == null){
            return;
        }
        Validator.Property property = validator.createProperty(name);
        Set<String> seen = new HashSet<String>();
        String _fromName;
        String _toName;
        for(Map.Entry<String, String> m: lm){
            String from = m.getKey();
            String to = m.getValue();
            WfPVarDefinition _from = null;
            WfPVarDefinition _to = null;
            String _fromType = null;
            String _toType = null;
            _fromName = from;
            _toName = to;
            if(from != null && from.startsWith("**")){
                // A "**" name is resolved without its prefix; an unresolved name is reported as a
                // missing pVar of the source definition.
                SpecialPVars p = SpecialPVars.valueOf(from.substring(2));
                if(p == null){
                    property.putError("process.error.definition.pVar.missing", "Wf",
                            StringFormatter.escapeXml(fromFacade.getTitle()), from);
                    return;
                }
                _fromType = p.getType();
                _fromName = p.getLabel(new HibikiMessageTool());
            }
            else if(fromFacade != null){
                _from = fromFacade.getPVarDefinition(from);
                if(_from == null){
                    property.putError("process.error.definition.pVar.missing", "Wf",
                            StringFormatter.escapeXml(fromFacade.getTitle()), from);
                    return;
                }
                _fromType = _from.getType();
            }
            if(to != null && to.startsWith("**")){
                SpecialPVars p = SpecialPVars.valueOf(to.substring(2));
                if(p == null){
                    property.putError("process.error.definition.pVar.missing", "Wf",
                            StringFormatter.escapeXml(toFacade.getTitle()), to);
                    return;
                }
                _toType = p.getType();
                _toName = p.getLabel(new HibikiMessageTool());
                // Special properties can be set only when a child starts, and previousTaskExecutor
                // can never be a target.
                if(!isStart) {
                    property.putError("process.error.definition.pVar.cannotOverwrite", "Wf",
                            _toName);
                    return;
                }
                if(p == SpecialPVars.previousTaskExecutor){
                    property.putError("process.error.definition.pVar.cannotOverwrite", "Wf",
                            _toName);
                    return;
                }
            }
            else if(toFacade != null){
                _to = toFacade.getPVarDefinition(to);
                if(_to == null){
                    property.putError("process.error.definition.pVar.missing", "Wf",
                            StringFormatter.escapeXml(toFacade.getTitle()), _toName);
                    return;
                }
                _toType = _to.getType();
            }
            // seen collects target names, so two sources feeding one target are rejected; it is
            // also used below to check the document pVar.
            if(seen.contains(to)) {
                property.putError("process.error.definition.pVar.mappedTwice", "Wf",
                        _toName);
                return;
            }
            seen.add(to);
            if(_toType != null && _fromType != null){
                if(!_toType.equals(_fromType)){
                    property.putError("process.error.definition.pVar.mismatch", "Wf",
                            _toName, _fromName);
                    return;
                }
                // Document pVars must point into the same binder on both sides. In end mappings, a
                // target document pVar with document info cannot be overwritten.
                if(_toType.equals("brd_doc")){
                    Validations.PVarAndDocumentInfo pvdi = Validations.getPVarAndDocumentInfo(toFacade, to);
                    if(pvdi != null && pvdi.binder != null){
                        Validations.PVarAndDocumentInfo fromP = Validations.getPVarAndDocumentInfo(fromFacade, from);
                        if(fromP == null || fromP.binder == null
                                || fromP.binder.getId() != pvdi.binder.getId()) {
                            property.putError("process.error.definition.pVar.wrongBinder", "Wf",
                                    _toName, StringFormatter.escapeXml(pvdi.binder.getName()));
                            return;
                        }
                    }
                    if(!isStart && toFacade != null){
                        Validations.PVarAndDocumentInfo toP = Validations.getPVarAndDocumentInfo(toFacade, to);
                        if(toP != null){
                            property.putError("process.error.definition.pVar.cannotOverwrite", "Wf",
                                    _toName);
                            return;
                        }
                    }
                }
            }
        }
        // A child that starts from a binder document needs its document pVar among the mapped
        // targets, or it would start without a document.
        if(isStart && toFacade != null) {
            WfProcessDefinitionSmartDB bi = toFacade.getBinderInfo();
            if(bi != null){
                Long bid = bi.getBinderId();
                if(bid != null && bid > 0){
                    WfIndividualSmartDB isb = bi.getIndividualSmartDB();
                    if(isb != null) {
                        if(!seen.contains(isb.getTargetPVarName())) {
                            property.putError("process.error.definition.startDocument.missingDocVar", "Wf");
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * Checks each configured subprocess by its 1-based index: handlers, definition, and mappings.
     * End handlers and end mappings are skipped in NOWAIT mode because they are never used there.
     */
    public void validate(WorkflowDefinitionContext context, Validator validator) {
        WfProcessDefinitionManager pMan = new WfProcessDefinitionManager();
        if (subprocessNumbers == null || subprocessNumbers.length == 0) {
            Validator.Property property = validator
                    .createProperty("subprocess");
            property.putError("process.error.noSubprocesses", "Wf");
            return;
        }
        for(int i = 0; i < subprocessNumbers.length; i++){
            int idx = i + 1;
            validateEventHandler("start_" + idx, context, validator);
            if(waitMode != WaitMode.NOWAIT) {
                validateEventHandler("end_" + idx, context, validator);
            }
            WfProcessDefinitionFacade subFacade = null;
            Validator.Property property = validator
            .createProperty("subprocess_" + idx);
            WfProcessDefinition subDef = pMan.loadLatestRevision(subprocessNumbers[i]);
            // A definition with only a drafted revision is an error, since createSubprocesses
            // accepts only released revisions; the draft's title is used in the message when it
            // can be loaded.
            if(subDef == null){
                subDef = pMan.loadDraftedRevision(subprocessNumbers[i]);
                property.putError("process.error.noSubprocessDefinition", "Wf",
                        subDef != null ? StringFormatter.escapeXml(subDef.getTitle()) : subprocessNumbers[i]);
            }
            else{
                // Only a child that is the same definition as the parent is reported as a loop;
                // the stack limit in createSubprocesses bounds deeper chains at run time.
                if(subDef.getNumber() == context.getProcessDefinitionFacade().getNumber()){
                    property.putError("process.error.subprocessDefinitionLoop", "Wf");
                }
                subFacade = pMan.loadFacade(subDef);
            }
            WfProcessDefinitionFacade myFacade = context.getProcessDefinitionFacade();
            validateMappings("mapping_start_" + idx, context, validator, myFacade, subFacade, true);
            if(waitMode != WaitMode.NOWAIT) {
                validateMappings("mapping_end_" + idx, context, validator, subFacade, myFacade, false);
            }
        }
    }
}
