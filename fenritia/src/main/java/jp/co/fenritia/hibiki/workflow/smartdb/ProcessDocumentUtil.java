/*
 * Decides whether a document record, identified by a binder id and a record id, may be deleted
 * while workflow processes are linked to it. Both public overloads run the same checks in the same
 * order. They reject a null account, then look under each linked process that is not WORKING for a
 * WORKING descendant subprocess with a WAITING activity whose "brd_doc" pVar points at the same
 * record. They then require the account to be found among the binder's administrators and document
 * managers, and compare a link status stored by LinkTables with WORKING. Lookups use the
 * thread-local Hibernate session, and any exception is logged and turned into false.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.Collection;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity.StartedActivityStatus;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess.StartedProcessStatus;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public class ProcessDocumentUtil {

	private static final Log log = LogFactory.getLog(ProcessDocumentUtil.class);

	/**
	 * リンクされたプロセスの中で、指定した文書に対する作業依頼をまだ文書に受け入れていないものがあれば、削除出来ない。
	 * @param binder　削除しようとする文書が存在する文書
	 * @param recordId　削除しようとする文書のレコードID
	 * @return 削除出来る場合はtrue、出来ない場合はfalse
	 */
	public static boolean isDocumentDeletable(Account account, Binder binder, long recordId){
		try{
			if(account == null) {
				return false;
			}

			// A null or empty id list skips the subprocess search and goes straight to the status
			// check below.
			List<Long> pids = LinkTables.getLinkedProcessIds(binder.getId(), recordId);
			if(pids != null && pids.size() > 0){
				Session session = Workflow.getThreadLocalHibernateSession();
				WfStartedProcessManager man = new WfStartedProcessManager();

				for(Long pid: pids){
					WfStartedProcess process = man.getStartedProcessInfo(session, pid);
					// A process id that no longer resolves is logged and skipped, so it never
					// blocks deletion by itself.
					if(process == null){
						log.warn("could not find process #" + pid);
						continue;
					}

					WfStartedProcess subProcess = null;
					// Only a process that is not itself WORKING is searched for subprocesses; the
					// first match found anywhere makes the document undeletable.
					if(process.getStatus() != StartedProcessStatus.WORKING){
						subProcess = getWorkingSubProcessWithSameDoc(process, binder, recordId, session);
						if(subProcess != null)
							return false;
					}
				}
			}

			// An empty or null status means no process is linked, so deletion is allowed without
			// the administrator check.
			String status = LinkTables.getNewestLinkedProcessStatus(binder.getId(), recordId);
			if(StringUtils.isNotEmpty(status)){
				//　文書の管理者でなければ削除できない
				AccountList al = new AccountList();
				al.addAll(binder.getAdminList());
				al.addAll(binder.getDocumentManagerList());
				if(!al.indirectlyContainsAccount(account))
					return false;
				//　最後に参照されたプロセスが作業中の依頼による参照の場合に文書を削除してはいけない
				if(!StartedProcessStatus.WORKING.name().equals(status))
					return true;
				else
					return false;
			}else
				return true;
		}catch(Exception e){
			// Failures deny deletion rather than allow it.
			log.error("failed to check delete permissions", e);
			return false;
		}
	}

	/**
	 * プロセスがまだ文書に受け入れていない、指定した文書に対する作業依頼を持つサブプロセスを再帰で検索する。
	 */
	private static WfStartedProcess getWorkingSubProcessWithSameDoc(WfStartedProcess parentProcess, Binder binder, long recordId, Session session){
		// Searches depth-first and returns the first hit. For example, a finished parent with a
		// finished child whose WORKING grandchild has a WAITING activity naming this record
		// returns that grandchild.
		WfStartedProcessManager man = new WfStartedProcessManager();

		List<WfStartedProcess> subProcessList = null;
			subProcessList = man.getSubprocesses(session, parentProcess);
		if(subProcessList != null){
			for(WfStartedProcess wsp: subProcessList){
				// Non-WORKING subprocesses are descended into; WORKING ones are examined for
				// waiting activities instead of being recursed.
				if(wsp.getStatus() != StartedProcessStatus.WORKING){
					WfStartedProcess prc = getWorkingSubProcessWithSameDoc(wsp, binder, recordId, session);
					if(prc != null)
						return prc;
				} else {
					List<WfStartedActivity> waitings = man.getStartedActivityInfo(session, wsp.getId(), StartedActivityStatus.WAITING);
					for(WfStartedActivity wsa: waitings){
						BinderRecord r = findBinderRecordViaActivity(wsa, binder, recordId);
						if(r != null)
							return wsp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the parsed record when any "brd_doc" pVar of the activity's process definition holds
	 * a value naming this binder and record; blank values are skipped, and null means no match.
	 */
	private static BinderRecord findBinderRecordViaActivity(WfStartedActivity act, Binder binder, long recordId){
		//アクティビティにセットされたpVarに指定している文書の番号を確認する
		WfProcessDefinition definition = act.getStartedProcess().getProcessDefinition();
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		Collection<WfPVarDefinition> pvars = man.loadFacade(definition).getPVarUnmodifiableCollection();
		for(WfPVarDefinition pvar: pvars){
			if("brd_doc".equals(pvar.getType())){
				String s = (String)act.getPVarValue(pvar);
				if(StringUtils.isNotBlank(s)){
					BinderRecord r = new BinderRecord(s);
					// Both the binder id and the record id must match; the same record id in
					// another binder does not count.
					if(r.getBinderId() == binder.getId() && r.getRecordId() == recordId)
						return r;
				}
			}
		}
		return null;
	}

	/**
	 * プロセス画面での処理により、指定したプロセスとリンクしている、文書に対する作業依頼経路が削除出来るか否かを判定する。
	 * @param account　削除処理を実行するユーザのアカウント
	 * @param binder　削除しようとする文書が存在する文書定義
	 * @param recordId　削除しようとする文書のレコードID
	 * @param processId　削除しようとする経路中のプロセスID
	 * @return 削除出来る場合はtrue、出来ない場合はfalse
	 */
	public static boolean isDocumentDeletable(Account account, Binder binder, long recordId, long processId){
		try{
			if(account == null) {
				return false;
			}

			Session session = Workflow.getThreadLocalHibernateSession();
			WfStartedProcessManager man = new WfStartedProcessManager();
			WfStartedProcess process = man.getStartedProcessInfo(session, processId);
			// Unlike the first overload, a missing process is only logged, and evaluation
			// continues with the administrator check.
			if(process == null)
				log.warn("could not find process #" + processId);
			else{
				WfStartedProcess subProcess = null;
				if(process.getStatus() != StartedProcessStatus.WORKING){
					subProcess = getWorkingSubProcessWithSameDoc(process, binder, recordId, session);
					if(subProcess != null)
						return false;
				}
			}

			//　文書の管理者でなければ削除できない
			AccountList al = new AccountList();
			al.addAll(binder.getAdminList());
			al.addAll(binder.getDocumentManagerList());
			// Here the administrator check applies even when no link status exists.
			if(!al.indirectlyContainsAccount(account))
				return false;

			String status = LinkTables.getDocumentLinkedProcessStatus(binder.getId(), recordId, processId);
			// A null status is not equal to "WORKING", so it yields true.
			return !StartedProcessStatus.WORKING.name().equals(status);
		}catch(Exception e){
			log.error("failed to check delete permissions", e);
			return false;
		}
	}

}
