/*
 * Runs a background bulk-edit job. It restores the request form, lets a custom bulk-operation
 * button adjust the target ids, builds an update sequence from the edit-menu JSON, and commits it
 * through DataRecordBulkUpdateCommit. The custom_ parameters in the carrier string are collected
 * once and passed both to the form and to the button hooks. Buttons other than the standard
 * bulk-update and workflow buttons get a before hook, which can move ids from the ok list to the
 * ng list. They also get an after hook, which receives the committed, failed and unchanged
 * documents. Ids the before hook rejected are then written as NG detail rows.
 */
package jp.co.fenritia.hibiki.smartdb.operations.background;

import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationPermissions;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkDetailBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.BulkOperationDAO;
import jp.co.fenritia.hibiki.smartdb.background.extension.BulkEditExecutorExtension;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperation;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperationFactory;
import jp.co.fenritia.hibiki.smartdb.operations.UpdateDynaItems;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationUtil;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkUpdateDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkUpdateCommit;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.WorkflowBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.operations.struts.BinderBulkOperationUtil;
import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkEditForm;
import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkEditUtil;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPermissions;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessages;

public class BulkEditExecutor extends BulkEditExecutorExtension  {

	/**
	 * BulkOperationDAO
	 */
	private static BulkOperationDAO bulkOperationDAO = new BulkOperationDAO();
	
	@Override
	public void execute(ActionForm form, BulkOperationBean job, ReadWriteLock lock) throws Exception {
		
		BulkEditForm actionForm = (BulkEditForm) form;
		
		// AccountManager
		AccountManager accountMgr = Application.getHibikiApplication().getAccountManager();
		// 操作者Accountを取得
		Account account = accountMgr.getAccountInstance(job.getAccountId());
		
		// 独自パラメータ文字列
		StringBuilder customParams = new StringBuilder();
		// 遷移時のパラメータを取得
        // URLデコード
        String carrier = URLDecoder.decode(actionForm.getCarrier(), "UTF8");
		// Decoding happens before the split, so a %26 in the carrier also separates parameters.
		String[] carrierParams = carrier.split("&");
		//独自パラメータを格納
		Map<String, String> customParamMap = new HashMap<String, String>();
		for (String carrierParam : carrierParams) {
			if (carrierParam.startsWith("custom_")) {
				customParams.append("&" + carrierParam);
				String[] params = carrierParam.split("=");
				// Only custom_ pairs are kept, split on "=": custom_mode=a maps custom_mode to a,
				// custom_flag with no "=" maps to "", and custom_x=a=b keeps only a.
				customParamMap.put(params[0], params.length > 1? params[1] : "");
			}
		}
		// For a carrier of custom_a=1&x=2&custom_b=3, this stores "&custom_a=1&custom_b=3".
		actionForm.setCustomParams(customParams.toString());
		
		// 対象サイズ
		actionForm.setTargetSize(actionForm.getRecordIdList().size());
		
		// 更新対象のレコードIDList リスト
		List<Long> okRecordIdList = actionForm.getRecordIdList();
		// NGとなったレコードIDリスト
		List<Long> ngRecordIdList = new ArrayList<Long>();
		// NGメッセージマップ
		Map<Long, String> ngListMessageMap = new HashMap<Long, String>();
		
		
		// 一括更新前処理
		APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(actionForm.getBinderId(), actionForm.getBulkOperationButtonId(), account);
		// The before hook gets the ok list, the still empty NG list and the message map. The
		// target size was recorded before this hook runs, and the ok list is checked again right
		// after it.
		if (button != null && !(button instanceof BulkUpdateDocumentButton) 
				&& !(button instanceof WorkflowBulkOperationButton)) {
			button.beforeBulkOperationCommit(actionForm.getBinderId(), actionForm.getViewId(),
					okRecordIdList, ngRecordIdList, ngListMessageMap, customParamMap);
		}
		
		// 更新対象の再確認
		if(okRecordIdList==null || okRecordIdList.isEmpty()){
			// If the hook left no ids, the job stops here with notFound.
			throw new ActionErrorException("bulkEdit.document.check.notFound", "BRD_Operations");
		}
		
		// 編集メニューのJSONを取得
		String json = actionForm.getJson();
		// 編集メニューが未選択の場合
		if (!StringUtils.isNotBlank(json)) {
			// エラーメッセージ設定
			throw new ActionErrorException("bulkEdit.item.check.notFound", "BRD_Operations");
		}
		
		// 文書保存棚を取得
		Binder binder = bulkOperationDAO.loadBinder(actionForm.getBinderId(), account);
		// A missing binder is reported with the same item-not-found key as a blank edit menu.
		if (binder==null) {
			throw new ActionErrorException("bulkEdit.item.check.notFound", "BRD_Operations");
		}

		// 一括操作権限チェック
		ActionMessages messages = new ActionMessages();
		// The authority check is made against the view the job was started from; messages is not
		// passed to it but collects the factory's messages later.
		BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());

		// 処理実行日時を取得
		Date startTime = job.getBeginTime();
		
		// ターゲットのDataRecordSetを生成
		TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(), startTime);
		
		// 各レコードをターゲットとして追加
		for (long recordId : okRecordIdList) {
			// The target set is keyed on the binder id and the job's begin time, and it receives
			// every id still in the ok list.
			target.addRecordId(recordId);
		}
		APIBinder apiBinder = new ServerAPIBinder(binder);
		
		// API用のAccountを取得
		jp.co.fenritia.hibiki.api.common.account.Account apiAccount = SmartdbAPI.getAccount(account.getId());
		
		// APIPermissionChecker
		APIBulkOperationPermissions apiChecker = button != null ? button.getPermissionChecker(apiBinder, apiAccount) : null;		
		
		// アイテム権限
		FormItemAccessControl itemAccessControl = new WorkflowPermissions(binder, account);
		
		// 更新操作設定
		DataRecordUpdateOperationFactory fa = new DataRecordUpdateOperationFactory();
		// The JSON becomes a list of edit entries, which the factory chains into one sequence; the
		// API permission checker is null when no button was found.
		DataRecordUpdateOperation ops = fa.createUpdateSequence(binder, account, new BulkEditUtil().listFromJSON(json), itemAccessControl, apiChecker, messages);
		
		// 数式項目の再計算
		UpdateDynaItems recalcDyna = new UpdateDynaItems(binder);
		
		// データレコードの実際の更新処理
		DataRecordBulkUpdateCommit commit = new DataRecordBulkUpdateCommit(binder, target, ops, account);
		// 数式項目の再計算を設定
		commit.setUpdateDynaItems(recalcDyna);
		// The job and lock must be set before run; run is called directly in this thread, so the
		// ok, ng and noUpdate results read below are final.
		commit.setJob(job);
		commit.setBulkOperationlock(lock);
		commit.run();

		// The after hook uses the same button test as the before hook, so only custom buttons see
		// the results.
		if (button != null && !(button instanceof BulkUpdateDocumentButton) 
				&& !(button instanceof WorkflowBulkOperationButton)) {

			// 更新したリストを渡す
			DocumentManager man = SmartdbAPI.getServerSmartdbAPI().getDocumentManager();

			SmartCabinet cabinet = binder.getSmartCabinet();

			List<APIDocument> okList = convertToList(commit.getOk(), binder, cabinet, man);
			// システム内でNGとなっていたデータを含む
			Set<Long> ngRecordIds = new HashSet<Long>(commit.getNg());
			ngRecordIds.addAll(ngRecordIdList);
			// NG ids merge the commit's failures with the ids the before hook rejected, and the
			// set drops duplicates. Stored messages for commit failures are then put into the
			// hook's map and overwrite a hook message for the same id.
			List<APIDocument> ngList = convertToList(ngRecordIds, binder, cabinet, man);
			// NGメッセージマップにシステム内でNGとなっていたデータのメッセージ追加
			ngListMessageMap.putAll(getNgListMessageMap(job.getJobId(), commit.getNg()));
			List<APIDocument> noUpdateList = convertToList(commit.getNoUpdate(), binder, cabinet, man);
			// ユーザ定義の一括更新後処理
			button.afterBulkOperationCommit(actionForm.getBinderId(), actionForm.getViewId(),
					okList, ngList, noUpdateList, ngListMessageMap, new ArrayList<>(), customParamMap, null);
			// API利用のNGデータを詳細テーブルに追加
			updateDetailResultWithAddonNgRecordIds(job.getJobId(), ngRecordIdList, ngListMessageMap);
		}
	}
	
	/**
	 * Writes one NG detail row per id rejected by the before hook, with its message or null. A
	 * null or empty list does nothing, and the single database session is closed in finally even
	 * when an update throws.
	 */
	private void updateDetailResultWithAddonNgRecordIds(long operationId, List<Long> ngRecordIdList, Map<Long, String> ngListMessageMap) throws SQLException {
		if (CollectionUtils.isNotEmpty(ngRecordIdList)) {
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				for (Long id : ngRecordIdList) {
					// A null or empty map yields a null message instead of a lookup.
					String msg = ngListMessageMap != null && !ngListMessageMap.isEmpty() ? ngListMessageMap.get(id) : null;
			    	BulkDetailBean bean = new BulkDetailBean(operationId, id.longValue(), BulkOperationService.BulkDetailStatus.NG.intValue(), msg);
					bulkOperationDAO.updateDetail(db, bean);
				}
			} finally {
				if (db != null) db.close();
			}
		}
	}

	/**
	 * 一括編集実行時エラーとなったレコードIDに対するレコード操作エラーメッセージマップ取得
	 * @param operationId 一括更新ジョブID
	 * @param ngSet エラーとなった一括更新対象レコードIDセット
	 * @return Map key->レコードID/value->レコードIDに対応するメッセージ
	 * @throws Exception
	 */
	private Map<Long, String> getNgListMessageMap(long operationId, Set<Long> ngSet) throws Exception {
		
		Map<Long, String> ngListMessageMap = new HashMap<Long, String>();
		// A null or empty set returns an empty map without querying the DAO.
		if (ngSet != null && !ngSet.isEmpty()) {
			// 一括操作で実際にエラーの発生したDataRecordIDの取得
			ngListMessageMap = bulkOperationDAO.getListNgMessageMap(operationId, ngSet);
		}
		return ngListMessageMap;
	}
	
	/**
	 * Set のレコードIDを APIDocument型 のリストに変換する
	 * @param recordIdSet レコードIDセット
	 * @param binder バインダ
	 * @param cabinet レコードの読み込み元
	 * @param man DocumentManager
	 * @return APIDocumentのリスト
	 * @throws Exception
	 */
	private List<APIDocument> convertToList(Set<Long> recordIdSet, Binder binder, SmartCabinet cabinet, DocumentManager man) throws Exception {
		List<APIDocument> result = new ArrayList<APIDocument>();
		// A null or empty set, or a null load result, gives an empty list; each loaded record is
		// wrapped as a server-side API document.
		if (recordIdSet != null && !recordIdSet.isEmpty()) {
			List<DataRecord> records = BinderBulkOperationUtil.loadDataRecordList(recordIdSet, cabinet, false);
			if (records != null) {
				for (DataRecord r : records) {
					result.add(new ServerAPIDocument(man, binder, r));
				}
			}
		}
		return result;
	}
}
