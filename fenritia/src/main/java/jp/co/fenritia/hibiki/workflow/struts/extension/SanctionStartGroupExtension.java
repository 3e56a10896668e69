/*
 * Records and later recovers the applicant group for sanction-route subprocesses.
 * prepareSubprocessStart takes the group id from one of three sources: the given startGroup, the
 * starter's primary assigned account, or an organization or project account item in the start
 * document's binder record. It stores that id against the process instance id through the route
 * manager, and getStartGroup reads that row back and loads the account. addExtraMappingOptions
 * offers the start-group special variable for definitions with a sanction route. While Sanction is
 * disabled, each method does nothing or returns null.
 */
package jp.co.fenritia.hibiki.workflow.struts.extension;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessManager;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteIPRC;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.SpecialPVars;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SanctionStartGroupExtension implements StartGroupExtension {

	private static Log log = LogFactory.getLog(SanctionStartGroupExtension.class);
	
	
	
	/**
	 * sanctionのgroup申請の場合、デフォルトグループが設定されているか、あるいはany group指定なのかで処理を分ける.<br/>

	 * startGroupがnullの場合は、デフォルトグループ指定なら起案者の所属するデフォルトグループを設定し、<br/>
	 * そうでなければスタードキュメントの申請者項目から申請グループを設定する.<br/>
	 */
	@Override
	public void prepareSubprocessStart(
			WfStartedProcess processIns,
			WfStartedActivity activityIns,
			WorkflowContext context, Account starter,Account startGroup,
			List<Map.Entry<String, String>> mapping) {
		if (!Sanction.isEnabled()) {
			return;
		}
		SanctionRouteProcessManager manager = Sanction.getInstance()
				.getSanctionRouteProcessManager();
		// Stays false if the check throws, so a failure is logged and handled like a process
		// without a sanction route.
		boolean subUseSanctionRoute  = false;
		try {
			subUseSanctionRoute = manager.hasSanctionRoute(processIns.getProcessDefinition().getId());
		} catch (SanctionException e) {
			log.error("Failed to check hasSanctionRoute for processDefId: "
					+ processIns.getProcessDefinition().getId(), e);
		}
		if(!subUseSanctionRoute) {
			return;
		}
		// Zero means no group has been resolved, and the save at the end is skipped while it stays
		// zero.
		int startGroupId =0;
		if(startGroup!=null) {
			startGroupId = startGroup.getId();
		}else{
			try {
				WfProcessDefinitionManager man = new WfProcessDefinitionManager();
				WfProcessDefinitionFacade process = man
						.loadFacade(processIns
								.getProcessDefinition());
				List<WfActivityDefinition> activityList = process
						.getActivityUnmodifiableList();
				// 回覧アクティビティが見つからない場合は申請グループの確認を行わない
				boolean sanctionActivityFound = false;
				// Only the first sanction-route activity in the definition is consulted, because
				// the break at the end of the branch stops the scan.
				for (WfActivityDefinition act : activityList) {
					if (act.getTypeCode().equals(WfActivity_SanctionRoute.class.getName())) {
						sanctionActivityFound = true;
						WfActivity_SanctionRoute individual = (WfActivity_SanctionRoute) act
								.getIndividualActivity();
						// A flag of 0 takes the starter's primary assigned account as the group.
						// Any other value reads the group from the start document.
						if(individual.getStartDefaultGroupFlag() == 0) {
							startGroupId= starter.getPrimaryAssignedAccount();
						}else {
							//もしバインダによるコントロールが行われている場合に、トランザクションドキュメントの申請
							//グループ項目から申請ノードに値を設定するようにする.
							WfProcessDefinitionSmartDB bi =   processIns
									.getProcessDefinition().getBinderInfo();
							// Without a start binder or a mapping list, no group is read here, so
							// startGroupId stays zero and the check below throws.
							if(bi.usesStartBinder() && mapping!=null) {
								WfIndividualSmartDB bdata =  bi.getIndividualSmartDB();
								String docPName = bdata.getTargetPVarName();
								// The account item is split on '-' as binderId-itemId, so "15-3"
								// gives binder 15 and item 3. A value without '-' or with
								// non-numeric parts throws, and the outer catch logs it.
								long binderId = Long.parseLong(individual.getStartAccountItem().split("-")[0]);
								int itemId = Integer.parseInt(individual.getStartAccountItem().split("-")[1]);
								for(Map.Entry<String,String> entry : mapping) {
									// Picks the mapping entry whose value names the binder's
									// target process variable. Its key is the context variable
									// read as the BinderRecord string.
									if(docPName.equals(entry.getValue())) {
										try {
											BinderRecord br = new BinderRecord((String) context.getPVarValue(entry.getKey()));
											// The record must belong both to the process's start
											// binder and to the binder named in the activity's
											// account item before the document is loaded.
											if (br.getBinderId() ==bdata.getBinderId()
													&& binderId == br.getBinderId()) {
												SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
												APIDocument apiDoc = api.loadDocument(br.getBinderId(), br.getRecordId());
												if (apiDoc != null) {
													try {
														List<jp.co.fenritia.hibiki.api.common.account.Account> list = apiDoc.getAccountList(itemId);
												        if (list != null) {
												            for (jp.co.fenritia.hibiki.api.common.account.Account account : list) {
												                // The first organization or project account in the
												                // item wins, and other account types are skipped.
												                if (account.getType() == jp.co.fenritia.hibiki.api.common.account.Account.Type.ORGANIZATION
												                		|| account.getType() == jp.co.fenritia.hibiki.api.common.account.Account.Type.PROJECT) {
												                	startGroupId = account.getId();
												                    break;
												                }
												            }
												        }
													}catch(Exception e) {
														log.error(
																"Failed to get startGroup for sanction process:"
																	+ processIns,e);
													}
												}
											}
										}catch(Exception e) {
											log.error(
													"Failed to get startGroup for sanction process:"
														+ processIns,e);
										}
										// Only the first matching mapping entry is tried, whether
										// or not it produced a group.
										break; 
									}
								}
							}
						}
						break;
					}
				}
				// The exception is caught by the enclosing catch, so the caller sees no error, and
				// with startGroupId still zero nothing is saved. If no sanction activity exists, a
				// zero id is left silently.
				if(sanctionActivityFound && startGroupId ==0) {
					log.error("Cann't get startGroup. please check the account item from start document."
							+ " Or check the sanction activity definition in sanction process:" + processIns.getProcessDefinition());
					throw new Exception("Cann't get startGroup. please check the account item from start document."
							+ " Or check the sanction activity definition in sanction process:" + processIns.getProcessDefinition());
				}
			} catch (Exception e) {
				log.error("Failed to getPrimaryAssignedAccount for account:"
						+ starter, e);
			}
		}
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		//startGroupは残しておく.
		if (startGroupId != 0) {
			//回覧の場合は、サブプロセスに進むときに選択された申請グループ情報を保存する.
			SanctionRouteIPRC prc = new SanctionRouteIPRC();
			// The row keys the chosen group by this subprocess instance id, which is the id
			// getStartGroup passes to the lookup.
			prc.setIprcId(processIns.getId());
			prc.setStartGid(startGroupId);
			try {
				// A failed insert is logged and not rethrown.
				manager.insertRouteIPRC(q, prc);
			} catch (SanctionException e) {
				log.error("Failed to insertRouteIPRC. processInsId: "
						+ processIns.getId() + " startGid: " + startGroupId, e);
			}
		}
	}
	
	
	/**
	 * 保存された申請グループ情報からプロセスインスタンスの申請グループを取得する.
	 */
	@Override
	public Account getStartGroup(WorkflowContext workflowContext,WfStartedProcess startedProcess) {
		// Returns null in four cases: sanction is disabled, the lookup fails, the manager returns
		// no record, or the account cannot be loaded. Errors are logged, not thrown.
		if (!Sanction.isEnabled()) {
			return null;
		}
		SanctionRouteProcessManager manager = Sanction.getInstance()
				.getSanctionRouteProcessManager();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		SanctionRouteIPRC parentIprc = null;
		try {
			parentIprc = manager.getSanctionRouteIPRC(q,
					startedProcess.getId());
		} catch (SanctionException e) {
			log.error("Failed to getRouteIPRC. processInsId: "
					+ startedProcess.getId(), e);
		}
		Account startGroup = null;
		if (parentIprc != null) {
			try {
				startGroup = Application
						.getHibikiApplication()
						.getAccountManager()
						.getAccountInstance(parentIprc.getStartGid());
			} catch (Exception e) {
				log.error(
						"Failed to get Account, id: "
								+ parentIprc.getStartGid(), e);
			}
		}
		
		return startGroup;
	}


	/**
	 * sanction systemでdefを初期化しているかを確認して、初期化されている場合に拡張ユーザープロパティである申請グループの選択肢を追加する.
	 * 
	 */
	@Override
	public void addExtraMappingOptions(WfProcessDefinitionFacade pdef,
			List<Object> options, HibikiMessageTool text) {
		if (!Sanction.isEnabled()) {
			return;
		}
		SanctionRouteProcessManager manager = Sanction.getInstance()
				.getSanctionRouteProcessManager();
		boolean defHasSanctionRoute  = false;
		WfProcessDefinitionManager dmanager = new WfProcessDefinitionManager();
		try {
			defHasSanctionRoute = manager.hasSanctionRoute(pdef);
		} catch (SanctionException e) {
			log.error("Failed to check def hasSanctionRoute for processDefId: "
					+ pdef.getId(), e);
		}
		//defが回覧プロセスに設定されている場合に、申請者のグループをbpvarとして選択肢を追加する
		if(defHasSanctionRoute) {
			// Adds one option for the special start-group variable, labelled through text. A
			// failed route check leaves options unchanged.
			options.add(SpecialPVars.startGroup.getOption(text));
		}
	}

}
