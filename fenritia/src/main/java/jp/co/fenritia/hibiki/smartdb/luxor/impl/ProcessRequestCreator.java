/*
 * Builds full-text index requests for started workflow processes. getLuxorRequests parses the
 * process id and opens a workflow Hibernate session, closing it in finally. If the process still
 * exists and has started activities, it builds one insert or update request through
 * getPrcUpdateRequest; if the process is gone, it emits a delete request. getPrcUpdateRequest
 * gathers searchable text and a last-confirmation date and account from the activities. It then
 * derives owner and allow accounts through makeOwnerUsers, makeAllowUsers,
 * getExecuteRepresentatives and getExecutorList, some of which open their own workflow sessions.
 * The batchDelete methods build delete requests either per id or as a process_id range.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient.UpdateField;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequestCreator;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.AskedForComment;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.Option;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class ProcessRequestCreator extends LuxorRequestCreator{

	@Override
	public String getIndexType() {
		return "Process";
	}

	@Override
	public List<LuxorRequest> getLuxorRequests(
		DatabaseSession session,
		IndexParameter param) throws Exception {

		List<LuxorRequest> list 
			= new ArrayList<LuxorRequest>();

		String key = param.getIndexArgs()[0];
		// Long.valueOf throws NumberFormatException on a non-numeric key; the update request
		// stores the string key itself as its id.
		long iProcId = Long.valueOf(key);

		WfStartedProcessManager manager = new WfStartedProcessManager();

		Session wSession = Workflow.getSession();
		try {
			WfStartedProcess iProcInfo = manager.getStartedProcessInfo(wSession, iProcId);

			if (iProcInfo != null){
				List<WfStartedActivity> startedActivityList = manager.getStartedActivityList(wSession, iProcId);
				// An existing process with a null or empty activity list produces no request, so
				// the returned list is empty.
				if (startedActivityList != null && startedActivityList.size() > 0){
					
					list.add(
						getPrcUpdateRequest(
							key,
							iProcInfo,
							startedActivityList,
							param.getIndexOption())
					);
				}
			}
			else{
				// A process that no longer loads is treated as removed and yields a delete
				// request, whatever the index option was.
				list.addAll(delete(iProcId));
			}
		}
		finally {
			// Closed in finally so the session is released even when loading or request building
			// throws.
			if(wSession!=null){
				wSession.close();
			}
		}

		return list;
	}

	/**
	 * Collects the accounts involved in each activity of the process's operation history, using a
	 * separate workflow session that is closed in finally; a null instance gives an empty list.
	 */
	private AccountList getExecuteRepresentatives(WfStartedProcess instance) {
		
		AccountList list = new AccountList();
		if (instance != null) {
			WfStartedProcessManager man = new WfStartedProcessManager();
			Session session = Workflow.getSession();
			try {
				List<WfStartedActivity> activities = man.getOperationHistory(session, instance.getId());
				for (WfStartedActivity activity : activities) {
					list.addAll(getExecutorList(activity));
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
		return list;
	}
	
	/**
	 * Goes through each row of the principal-and-proxy map. An executed row contributes the
	 * account that actually executed it and the principal it acted for. A row not yet executed
	 * contributes all of its assigned principals and proxies.
	 */
	private AccountList getExecutorList(WfStartedActivity activity) {
		
		AccountList list = new AccountList();
		SortedMap<Integer, PrincipalAndProxy> ppMap = activity.getPrincipalAndProxy();
		for (Map.Entry<Integer, PrincipalAndProxy> entry: ppMap.entrySet()) {
			if (activity.isExecutedRow(entry.getKey())) {
				WfStartedExecutingRow row = activity.getExecutingRowMap().get(entry.getKey());
				list.add(row.getExecutor());
				list.add(row.getSourcePrincipal());
			} else {
				list.addAll(entry.getValue().getPrincipals());
				list.addAll(entry.getValue().getProxies());
			}
		}
		
		return list;
	}
	
	/**
	 * Builds the access list in this order: instance admins, the starter, INSTANCE_EXTRA_VIEWER
	 * accounts, executors and candidates from getExecuteRepresentatives, then commenters asked for
	 * comment on rows still waiting. The definition facade is loaded here and again inside
	 * makeOwnerUsers. Two more workflow sessions are opened, one here and one in
	 * getExecuteRepresentatives.
	 */
	private AccountList makeAllowUsers(WfStartedProcess iProcInfo)
		throws Exception {
		
		AccountList allowUsers = new AccountList();
		
		allowUsers.addAll(makeOwnerUsers(iProcInfo));
		
		allowUsers.add(iProcInfo.getStarter().getId());

		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade(iProcInfo.getProcessDefinition());
		allowUsers.addAll(process.getAccountList(ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER));
		
		allowUsers.addAll(getExecuteRepresentatives(iProcInfo));
		
		WfStartedProcessManager startMan = new WfStartedProcessManager();
		Session session = Workflow.getSession();
		try {
			List<WfStartedActivity> activities = startMan.getOperationHistory(session, iProcInfo.getId());
			for (WfStartedActivity activity: activities) {
				Set<Integer> rows = activity.getWaitingPrincipalAndProxy().keySet();
				List<AskedForComment> comLst = activity.getAskedForComment();
				for (AskedForComment obj: comLst) {
					// Only comment requests tied to a row still in the waiting principal-and-proxy
					// map add their commenters; requests on other rows are skipped.
					if (rows.contains(obj.getRowNumber())) {
						allowUsers.addAll(obj.getCommenterList());
					}
				}
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		
		return allowUsers;
	}

	/**
	 * Owners are the accounts holding the INSTANCE_ADMIN role on the process definition this
	 * instance was started from.
	 */
	private AccountList makeOwnerUsers(WfStartedProcess iProcInfo)
		throws RoleException {
		AccountList ownerUsers = new AccountList();
		
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade(iProcInfo.getProcessDefinition());
		ownerUsers.addAll(process.getAccountList(ProcessDefinitionRole.INSTANCE_ADMIN));
		
		return ownerUsers;
	}

	/**
	 * The function field is left unset if type is neither UPDATE nor INSERT. The id here is the
	 * string key from getLuxorRequests, while delete stores the numeric id.
	 */
	private LuxorRequest getPrcUpdateRequest(
		String key,
		WfStartedProcess iProcInfo,
		List<WfStartedActivity> startedActivityList,
		Option type) throws Exception{
		LuxorRequest req = new LuxorRequest();

		StringBuffer content = new StringBuffer();
		String startDate = null;
		String confirmDate = null;
		int startAccount = 0;
		int confirmAccount = 0;

		if (type.equals(Option.UPDATE)){
			req.addField(UpdateField.function, "update");
		}
		else if (type.equals(Option.INSERT)){
			req.addField(UpdateField.function, "insert");
		}

		req.addField(UpdateField.component, "process");

		req.addField(UpdateField.id, key);

		req.addField(UpdateField.title, iProcInfo.getTitle());

		content.append(iProcInfo.getTitle());
		if (StringUtils.isNotBlank(iProcInfo.getComment())){
			content.append(" ");
			content.append(iProcInfo.getComment());
		}
	
		// collect comments and track the latest confirmation date and account
		for (WfStartedActivity act :startedActivityList){
			if (act != null){
				for (WfStartedExecutingRow r : act.getExecutingRowMap().values()){
					if (StringUtils.isNotBlank(r.getComment())){
						content.append(" ");
						content.append(r.getComment());
					}

					// Each executing row overwrites the date and account unconditionally, so the
					// last row in the map's iteration order wins, even over a later date seen
					// earlier.
					confirmDate = r.getExecDate();
					confirmAccount = r.getExecutor().getId();
				}

				Set<AskedForCommentInfo> askedCommentList = act.getCommentInfoSet();
				for (AskedForCommentInfo info: askedCommentList){
					if (StringUtils.isNotBlank(info.getComment())){
						content.append(" ");
						content.append(info.getComment());
					}

					// Comment dates replace the tracked value only when they sort later as
					// strings, or fill it when none is tracked. For example, a row executed by
					// account 7 followed by a later-sorting comment from account 12 leaves
					// confirmAccount at 12.
					if (confirmDate != null){
						if (confirmDate.compareTo(info.getCommentDate()) < 0){
							confirmDate = info.getCommentDate();
							confirmAccount = info.getCommenterId();
						}
					}
					else{
						confirmDate = info.getCommentDate();
						confirmAccount = info.getCommenterId();
					}
				}

				// A finished activity's end date wins if it sorts later. The account changes only
				// when a finisher is recorded; otherwise the previous account stays with the new
				// date.
				if (act.isFinished()){
					if (confirmDate != null){
						if (confirmDate.compareTo(act.getEndDate()) < 0){
							confirmDate = act.getEndDate();
							if (act.getFinisher() != null){
								confirmAccount = act.getFinisher().getId();
							}
						}
					}
					else{
						confirmDate = act.getEndDate();
						if (act.getFinisher() != null){
							confirmAccount = act.getFinisher().getId();
						}
					}
				}
				else{
					if(WfStartedActivity.StartedActivityStatus.ABORTED.equals(act.getStatus())) {
						if (StringUtils.isNotBlank(act.getAbortReason())){
							content.append(" ");
							content.append(act.getAbortReason());
						}
						
						// For an aborted activity, the end date is taken only if a date is already
						// tracked and the end date sorts later; with nothing tracked, confirmDate
						// stays null.
						if (confirmDate != null && confirmDate.compareTo(act.getEndDate()) < 0){
							confirmDate = act.getEndDate();
							if (act.getFinisher() != null){
								confirmAccount = act.getFinisher().getId();
							}
						}
					}
					else{
						// An activity that is neither finished nor aborted resets the date to its
						// start date regardless of order and leaves the account unchanged.
						confirmDate = act.getStartDate();
					}
				}
			}
		}

		req.addField(UpdateField.content, content);

		startDate = iProcInfo.getStartDate();
		startAccount = iProcInfo.getStarter().getId();
		req.addField(UpdateField.regDate, DateUtil.parseDateString(startDate));
		// confirmDate can still be null here when no activity supplied a date, and confirmAccount
		// then stays 0.
		req.addField(UpdateField.updDate, DateUtil.parseDateString(confirmDate));
		req.addField(UpdateField.regAccount, startAccount);
		req.addField(UpdateField.updAccount, confirmAccount);

		AccountList ownerList = makeOwnerUsers (iProcInfo);
		for (int id : (List<Integer>) (List) ownerList.getIdList()){
			req.addField(UpdateField.owner, id);
		}
		
		// The allow list starts with the same INSTANCE_ADMIN accounts as the owner list, so those
		// ids appear in both owner and allow fields.
		AccountList allowList = makeAllowUsers(iProcInfo);
		req.addField(UpdateField.isPublic, false);
		for (int id : (List<Integer>) (List) allowList.getIdList()){
			req.addField(UpdateField.allow, id);
		}

		// process_id is the field that batchDelete(long, long) queries by range.
		req.addField("process_id", iProcInfo.getId());

		return req;
	}
	
	/**
	 * Builds a single delete request for one process id, wrapped in a list so getLuxorRequests and
	 * batchDelete can addAll it.
	 */
	private List<LuxorRequest> delete(long iprcId){

		List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();
		
		LuxorRequest req = new LuxorRequest();
		req.addField(UpdateField.function, "delete");
		req.addField(UpdateField.component, "process");
		req.addField(UpdateField.id, iprcId);

		resultList.add(req);
		
		return resultList;
	}

	/**
	 * One delete request per id, in list order; an empty list yields an empty result.
	 */
	public List<LuxorRequest> batchDelete(List<Long> iprcIds) {

		List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();

		for (Long iprcId : iprcIds) {
			resultList.addAll(delete(iprcId));
		}

		return resultList;
	}

	/**
	 * The bounds are ordered first, so batchDelete(9, 3) produces one batch:delete request with
	 * the query "process_id:[3 TO 9] "; equal bounds give a single-id range.
	 */
	public List<LuxorRequest> batchDelete(long fromIprcId, long toIprcId) {

		List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();

		long startId = 0L;
		long endId = 0L;
		if (fromIprcId < toIprcId) {
			startId = fromIprcId;
			endId = toIprcId;
		} else {
			startId = toIprcId;
			endId = fromIprcId;
		}

		LuxorRequest req = new LuxorRequest();
		req.addField(UpdateField.function, "batch:delete");
		req.addField(UpdateField.component, "process");

		// range query over process_id
		StringBuffer q = new StringBuffer();
		q.append("process_id:[");
		q.append(startId);
		q.append(" TO ");
		q.append(endId);
		q.append("] ");

		req.addField(UpdateField.batchData, getBatchDelete(q.toString()));
		resultList.add(req);

		return resultList;
	}

}
