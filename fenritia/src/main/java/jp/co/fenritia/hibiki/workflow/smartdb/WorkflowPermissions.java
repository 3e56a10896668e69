/*
 * Decides, for one user and one database, whether a form block or item of a record may be viewed
 * or edited when the record may be linked to a workflow process. Records with no linked process
 * get plain database permissions. Records with a linked process are judged first by the document
 * tasks the user can act on. Failing that, they are judged by per-block reader and writer lists
 * parsed from a process variable, or by whether the process has finished. Block results and every
 * lookup are cached in per-instance maps that are never cleared, and close() releases the workflow
 * session and the database permission checker the instance holds.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.role.AnyUser;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.util.OrderComparator;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.impl.SmartDBPermissions;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.RichTextItem;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * 
 * ワークフローと連携が有効化されたデータベースに対する権限制御を行う。
 *
 */
public class WorkflowPermissions implements FormItemAccessControl {
	
	private final Binder binder;
	private final Session session;
    private final Account user;
    private final SmartCabinet smartCabinet;
    /**
     * Plain database permission checker; it is the fallback in every branch and is combined with
     * the document checker's editable or viewable flag.
     */
    private final SmartDBPermissions sdbp;
    // writeCache/readCache maps  (blockId + '_' + recordId) => boolean
    private final Map<String,Boolean> writeCache;
    private final Map<String,Boolean> readCache;
    /**
     * Per record id, the result of getBinderRecord; a null result is stored too, and containsKey
     * checks keep a missing record from being looked up again.
     */
    private final Map<Long, BinderRecord> binderRecordMap;
    /**
     * Per record id, the document tasks the user can act on, as returned by the static
     * getPrincipalDocumentTask.
     */
    private final Map<Long, List<WfStartedActivity>> recordTaskMap;
    /**
     * Per record id, the newest linked process id, or 0 when no process is linked.
     */
    private final Map<Long, Long> processIdMap;
    /**
     * Keyed by started activity id, not by process definition, so two activities of the same
     * process each load their own facade.
     */
    private final Map<Long, WfProcessDefinitionFacade> processDefs;

    private final Log log = LogFactory.getLog(WorkflowPermissions.class);
	/**
	 * Loads started processes and activities; every call passes the instance's session except the
	 * activity list in getBinderRecord.
	 */
	private final WfStartedProcessManager man;
        
    /**
     * The session taken from Workflow.getSession() is closed only by close(), so every instance
     * must be closed when the caller is done with it.
     */
    public WorkflowPermissions(Binder binder, Account user) throws Exception {
    	this.binder = binder;
        this.smartCabinet = binder.getSmartCabinet();
        this.user = user;
        this.sdbp = new SmartDBPermissions(binder, user);
        this.man = new WfStartedProcessManager();
        this.writeCache = new HashMap<String,Boolean>();
        this.readCache = new HashMap<String,Boolean>();
        this.binderRecordMap = new HashMap<Long,BinderRecord>();
        this.session = Workflow.getSession();        
        this.recordTaskMap = new HashMap<Long, List<WfStartedActivity>>();
        this.processIdMap = new HashMap<Long, Long>();
        this.processDefs = new HashMap<Long, WfProcessDefinitionFacade>();
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.brd.binder.FormItemAccessControl#close()
     */
    @Override
    public void close() {
        session.close();
        sdbp.close();
    }

    /**
     * Returns the newest process linked to the record, or 0 when there is none, and caches either
     * value; a lookup failure becomes a RuntimeException instead of a false permission answer.
     */
    private long getProcessId(DataRecord dataRecord) {
    	Long recordId = dataRecord.getRecordId();
        if (processIdMap.containsKey(recordId)) return processIdMap.get(recordId);
    	Long processId = null;
        try {
            processId = LinkTables.getNewestLinkedProcessId(binder.getId(), recordId);
        } catch (Exception e) {
            throw new RuntimeException("failed to check processId for dataRecord " + dataRecord, e);
        }
        // 0 is the sentinel that callers test with processId > 0 to choose the plain-permission
        // path.
        if (processId == null) processId = 0L;
        processIdMap.put(recordId, processId);
        return processId;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.brd.binder.FormItemAccessControl#canEditBlock(jp.co.fenritia.insuite.smartcab.FormBlock, jp.co.fenritia.insuite.smartcab.DataRecord)
     */
    @Override
    public boolean canEditBlock(FormBlock block, DataRecord dataRecord) {
    	Long recordId = dataRecord.getRecordId();
    	// Block 12 on record 345 gives the key "12_345", so each block of each record has its own
    	// cached answer.
    	String key = String.valueOf(block.getId()) + '_' + String.valueOf(recordId);
        if (!writeCache.containsKey(key)) {
	        long processId = getProcessId(dataRecord);
	        BinderAuthorityChecker binderAuthChecker = binder.getAuthorityChecker(user);
	        DocumentAuthorityChecker checker = null;
	
	        try {
	        	checker = binderAuthChecker.getDocumentAuthorityChecker(dataRecord);
	        } catch(BinderException e) {
	        	log.error("Load document authority is failed " + e);
	        }
	
	        // Returns false without caching it, so a later call tries to load the document checker
	        // again.
	        if(checker == null){
	            return false;
	        }
	        
	        boolean canEdit;
	        if (processId > 0) {
	            // Only document tasks with at least one executing standpoint for the user are
	            // returned; the first task that grants editing ends the loop.
	            List<WfStartedActivity> tasks = getPrincipalDocumentTask(dataRecord.getRecordId());
	            if (!tasks.isEmpty()) {
	                canEdit = false;
	                for (WfStartedActivity stk : tasks) {
	            		WfActivity_DocumentTask tk = (WfActivity_DocumentTask) stk.getActivityDefinition().getIndividualActivity();
	            		if (tk.isInternalDocument(getProcessDefinition(stk))) {
	            	        // The block is cloned because adjusting it for an internal document
	            	        // changes its permissions; without the copy, the shared block would
	            	        // carry one task's settings into later checks.
	            	        AbstractBlock tempBlock = (AbstractBlock) SerializationUtils.clone((AbstractBlock) block);
	            	        tk.adjustLayoutBlockPermissions_InternalDocument(stk, tempBlock);
	            			canEdit = tempBlock.canEditIt(user, smartCabinet, dataRecord);
	            		} else if (tk.externalDocumentIsReadOnly(stk)) {
	            				canEdit = false;
	            		} else {
	            			// Here only the database block permission is checked, without the
	            			// document checker's editable flag.
	            			canEdit = sdbp.canEditBlock(block, dataRecord);
	            		}
	            		if (canEdit) break;
	                }
	            }
	            else {
	                BinderRecord rec;
	                if (binderRecordMap.containsKey(recordId)) rec = binderRecordMap.get(recordId);
	                else {
	                    // Reads reader and writer lists from the latest relevant activity; a null
	                    // result means no such data was found.
	                    rec = getBinderRecord(recordId, session, processId);
	                    binderRecordMap.put(recordId, rec);
	                }
	
	                canEdit = false;
	                if (rec != null) {
	                    WfStartedProcess process = man.getStartedProcessInfo(session, processId);
	                    // Without per-block permissions, editing is allowed only once the process
	                    // has finished and then needs both the document flag and the block
	                    // permission.
	                    if ( !rec.hasBlockPermissions() ) {
	                        if (ProcessTool.isFinishedProcess(process)) {
	                            canEdit = checker.isEditable() && sdbp.canEditBlock(block, dataRecord);
	                        }
	                    } else if (rec.isInheritor(block.getId())) {
	                        canEdit = checker.isEditable() && sdbp.canEditBlock(block, dataRecord);
	                    } else {
	                        List<Role> writers = rec.getWriters(block.getId());
	                        if ( writers != null ) {
	                            // A writer list grants editing only if it contains AnyUser; any
	                            // other role listed here yields false.
	                            if ( writers.contains(AnyUser.singleton) ) {
	                                canEdit = checker.isEditable();
	                            }
	                        }
	                        else {
	                        	// A block with no writer list is editable only after the process
	                        	// has finished.
	                        	if (ProcessTool.isFinishedProcess(process)) {
	                        		canEdit = checker.isEditable() && sdbp.canEditBlock(block, dataRecord);
	                        	}
	                        }
	                    }
	                } 
	                else {
	                    // With no record data, editing waits until the process has finished.
	                    WfStartedProcess process = man.getStartedProcessInfo(session, processId);
	                    if (ProcessTool.isFinishedProcess(process)) {
	                        canEdit = checker.isEditable() && sdbp.canEditBlock(block, dataRecord);
	                    }
	                }
	            }
	        } else {
	            // No linked process: the record's editable flag and the block permission must both
	            // hold.
	            canEdit = checker.isEditable() && sdbp.canEditBlock(block, dataRecord);
	        }
            writeCache.put(key, canEdit);
            return canEdit;
        }
        return writeCache.get(key).booleanValue();
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.brd.binder.FormItemAccessControl#canEditItem(jp.co.fenritia.insuite.smartcab.FormItem, jp.co.fenritia.insuite.smartcab.DataRecord)
     */
    @Override
    public boolean canEditItem(FormItem item, DataRecord dataRecord) {
        // An item has no permission of its own; it shares its block's cached answer, and the item
        // must be an AbstractFormItem for the cast to succeed.
        FormBlock block = ((AbstractFormItem) item).getBlock();
        return canEditBlock(block, dataRecord);
    }

    /**
     * Scans the process variables of type "brd_doc" in the activity's process definition and
     * parses each non-blank value. It returns the first value whose binder id and record id match
     * this database and record, or null when none matches.
     */
    private BinderRecord findBinderRecordViaActivity(WfStartedActivity act, long recordId) {
    	WfProcessDefinition definition = act.getStartedProcess().getProcessDefinition();
    	WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		Collection<WfPVarDefinition> pvars = man.loadFacade(definition).getPVarUnmodifiableCollection();
		for (WfPVarDefinition pvar : pvars) {
			if ("brd_doc".equals(pvar.getType())) {
				String s = (String)act.getPVarValue(pvar);
				if (StringUtils.isNotBlank(s)) {
					BinderRecord r = new BinderRecord(s);
					if (r.getBinderId() == binder.getId() && r.getRecordId() == recordId) return r;
				}
			}
		}
		return null;
    }
    
    /**
     * Prefers the activity that the link table records as carrying document permissions; otherwise
     * it uses the newest activity of the process.
     */
    private BinderRecord getBinderRecord(long recordId, Session session, long processId) {
        try {
        	Long actId = LinkTables.getActivityIdWithDocumentPermissions(binder.getId(), recordId);
        	if (actId != null) {
        		WfStartedActivity act = man.getStartedActivityInfo(session, actId);
                return findBinderRecordViaActivity(act, recordId);
        	} else {
				// The list is loaded through the thread-local session, not the instance's session.
				List<WfStartedActivity> acts = man.getStartedActivityList(Workflow.getThreadLocalHibernateSession(), processId);
				Collections.sort(acts, new OrderComparator("TBL_WF_IACTV.IACTV_ID", -1, -1));
				WfStartedActivity act = acts.get(0); // 通常は一番上の(最新の)タスクを探す
				// With one activity, or none, the index access throws; the catch below turns that
				// into null.
				if (act.getActivityDefinition().isEndActivity()) act = acts.get(1); // 終了タスクの場合は2番目を調べる
				return findBinderRecordViaActivity(act, recordId);
        	}
        } catch (Exception e) {
        	// Any failure yields null, which callers handle like a record with no data, so the
        	// finished-process rule applies.
        	return null;
        }
    }

    /**
     * Caches per record the result of the static overload, computed once with this instance's
     * session, database and user.
     */
    private List<WfStartedActivity> getPrincipalDocumentTask(long recordId) {
    	if (recordTaskMap.containsKey(recordId)) return recordTaskMap.get(recordId);
    	List<WfStartedActivity> tasks = getPrincipalDocumentTask(recordId, session, binder, user);
    	recordTaskMap.put(recordId, tasks);
    	return tasks;
    }
    
    // 書込権限か読込権限があるかを区別しないメソッド
    public static List<WfStartedActivity> getPrincipalDocumentTask(long recordId, Session session, Binder binder, Account user) {
        List<WfStartedActivity> principalTasks = new ArrayList<WfStartedActivity>();
        List<WfStartedActivity> tasks = LinkTables.getActivitiesForRecord(session, binder.getId(), recordId);
        for (WfStartedActivity isact : tasks) {
        	WfIndividualActivity iact = isact.getActivityDefinition().getIndividualActivity();
            if (iact instanceof WfActivity_DocumentTask
            		&& !ExecutingStandpoint.getExecutingStandpointList(isact, user).isEmpty()) {
                principalTasks.add(isact);
            }
        }
        return principalTasks;
    }
    
    private WfProcessDefinitionFacade getProcessDefinition(WfStartedActivity iact) {
    	WfProcessDefinitionFacade def = processDefs.get(iact.getId());
    	if (def != null) return def;
		WfProcessDefinitionManager pman = new WfProcessDefinitionManager();
		def = pman.loadFacade(iact.getStartedProcess().getProcessDefinition());
		processDefs.put(iact.getId(), def);
		return def;
    }    

    /**
     * A task that is not a document task never grants display. An internal document is judged on
     * an adjusted copy of the block, and any other document is judged by database block permission
     * alone.
     */
    private boolean canDisplayForTask(FormBlock block, DataRecord dataRecord, WfStartedActivity task) {
		WfIndividualActivity ia = task.getActivityDefinition().getIndividualActivity();
		if (ia instanceof WfActivity_DocumentTask) {
			WfActivity_DocumentTask tk = (WfActivity_DocumentTask) ia;
			if (tk.isInternalDocument(getProcessDefinition(task))) {
    	        AbstractBlock tempBlock = (AbstractBlock) SerializationUtils.clone((AbstractBlock) block);
    	        tk.adjustLayoutBlockPermissions_InternalDocument(task, tempBlock);
    	        return tempBlock.canDisplayIt(user, smartCabinet, dataRecord);
			}
			else return sdbp.canDisplayBlock(block, dataRecord);
		} 
		else return false;
    }
    
    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.brd.binder.FormItemAccessControl#canDisplayBlock(jp.co.fenritia.insuite.smartcab.FormBlock, jp.co.fenritia.insuite.smartcab.DataRecord)
     */
    @Override
    public boolean canDisplayBlock(FormBlock block, DataRecord dataRecord) {
        Long recordId = dataRecord.getRecordId();
    	String key = String.valueOf(block.getId()) + '_' + String.valueOf(recordId);
        if (!readCache.containsKey(key)) {
	        long processId = getProcessId(dataRecord);
	        BinderAuthorityChecker binderAuthChecker = binder.getAuthorityChecker(user);
	        DocumentAuthorityChecker checker = null;
	
	        try {
	        	checker = binderAuthChecker.getDocumentAuthorityChecker(dataRecord);
	        } catch(BinderException e) {
	        	log.error("Load document authority is failed " + e);
	        }
	
	        // As in canEditBlock, the false result is not cached, so a later call retries loading
	        // the checker.
	        if(checker == null){
	            return false;
	        }
	        
	        boolean canDisplay;
	        if (processId > 0) {
	            List<WfStartedActivity> tasks = getPrincipalDocumentTask(dataRecord.getRecordId());
	            if ( !tasks.isEmpty() ) {
	                canDisplay = false;
	                // Display is allowed as soon as any of the user's document tasks allows it.
	                for (WfStartedActivity task : tasks) {
	            		canDisplay = canDisplayForTask(block, dataRecord, task);
	            		if (canDisplay) break;
	                }
	            }
	            else {
	                BinderRecord rec;
	                if ( binderRecordMap.containsKey(recordId) ) rec = binderRecordMap.get(recordId);
	                else {
	                    rec = getBinderRecord(recordId, session, processId);
	                    binderRecordMap.put(recordId, rec);
	                }
	
	                canDisplay = false;
	                if ( rec != null ) {
	                    // Unlike editing, viewing a block without per-block permissions does not
	                    // wait for the process to finish.
	                    if ( !rec.hasBlockPermissions() ) {
	                        canDisplay = checker.isViewable() && sdbp.canDisplayBlock(block, dataRecord);
	                    }
	                    else if ( rec.isInheritor(block.getId()) ) {
	                        canDisplay = checker.isViewable() && sdbp.canDisplayBlock(block, dataRecord);
	                    }
	                    else {
	                        List<Role> readers = rec.getReaders(block.getId());
	                        if ( readers != null ) {
	                            // A reader list grants viewing only if it contains AnyUser; other
	                            // roles listed give false.
	                            if ( readers.contains(AnyUser.singleton) ) {
	                                canDisplay = checker.isViewable();
	                            }
	                        }
	                        else {
	                            // With no reader list for the block, plain permissions apply
	                            // whatever the state of the process.
	                            canDisplay = checker.isViewable() && sdbp.canDisplayBlock(block, dataRecord);
	                        }
	                    }
	                }
	                else {
	                    // With no record data, viewing waits until the process has finished,
	                    // matching the edit rule.
	                    WfStartedProcess process = man.getStartedProcessInfo(session, processId);
	                    if (ProcessTool.isFinishedProcess(process)) {
	                        canDisplay = checker.isViewable() && sdbp.canDisplayBlock(block, dataRecord);
	                    }
	                }
	            }
	        }
	        else {
	            canDisplay = checker.isViewable() && sdbp.canDisplayBlock(block, dataRecord);
	        }
            readCache.put(key, canDisplay);
            return canDisplay;
        }
        return readCache.get(key).booleanValue();
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.brd.binder.FormItemAccessControl#canDisplayItem(jp.co.fenritia.insuite.smartcab.FormItem, jp.co.fenritia.insuite.smartcab.DataRecord)
     */
    @Override
    public boolean canDisplayItem(FormItem item, DataRecord dataRecord) {
        FormBlock block = ((AbstractFormItem) item).getBlock();
        boolean canDisplay = canDisplayBlock(block, dataRecord);
        // Image, design image and rich text items hidden by their block get a second chance: tasks
        // that finished in the last few minutes, in this process or its sub-processes, may still
        // show them.
        if ( !canDisplay && (item instanceof ImageItem || item instanceof DesignImageItem || item instanceof RichTextItem) ) {
            long processId = getProcessId(dataRecord);
            if (processId > 0) {
		        // The cutoff is now minus 5 × 60 × 1000 = 300000 ms, that is, five minutes. It is
		        // serialized so that it can be compared as a String with each activity's end date.
		        String cutoffDate = DateUtil.serializeDate(new Date(System.currentTimeMillis() - 5 * 60 * 1000));
            	List<WfStartedActivity> recentlyFinishedActivities = man.getStartedActivityInfo(session, processId, WfStartedActivity.StartedActivityStatus.FINISHED);
	        	for (WfStartedActivity recentlyFinished : recentlyFinishedActivities) {
	        		// This is a lexical String comparison, so it follows time order only when the
	        		// end dates use the same serialized form as the cutoff.
	        		if ( cutoffDate.compareTo(recentlyFinished.getEndDate()) < 0 ) {
	        			if (canDisplayForTask(block, dataRecord, recentlyFinished)) return true;
	        		}
	        	}
	            try {
		        	List<Long> subProcessIds = LinkTables.getSubProcessIdList(processId);
		        	for (Long subProcessId : subProcessIds) {
		            	recentlyFinishedActivities = man.getStartedActivityInfo(session, subProcessId, WfStartedActivity.StartedActivityStatus.FINISHED);
			        	for (WfStartedActivity recentlyFinished : recentlyFinishedActivities) {
			        		if ( cutoffDate.compareTo(recentlyFinished.getEndDate()) < 0 ) {
					        	if (canDisplayForTask(block, dataRecord, recentlyFinished)) return true;
			        		}
			        	}
		        	}
		        } catch (SQLException e) {
	        		// A failed sub-process lookup is only logged; the item is then shown only if a
	        		// task in the main process allowed it.
	        		log.error("error when select sub process " , e);
		        }
            }
        }
        // This relaxed result is not cached, so every call for such an item repeats the
        // recent-activity queries.
        return canDisplay;
    }
    
}
