package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;

import net.sf.json.JSONObject;

/**
 * This interface covers the jobs attached to a binder. Jobs pass through it in the JSON form
 * produced by getJobJsonList and accepted by saveJobs and restoreJobs.
 */
public interface JobManager {

	/**
	 * 指定したバインダに設定しているジョブをJSONオブジェクトに変換してリストで返す
	 * 
	 * @param binder
	 * @return
	 */
	List<JSONObject> getJobJsonList(Binder binder);

	/**
	 * 指定したバインダに新しいジョブ情報を保存する
	 * 
	 * @param jobJsonList
	 * @param binder
	 * @param updAccount
	 */
	void saveJobs(List<JSONObject> jobJsonList, Binder binder, Account updAccount);

	/**
	 * プリント用のデータを設定
	 * 
	 * @param request
	 * @param binder
	 */
	void preparePrint(HttpServletRequest request, Binder binder);

	/**
	 * バインダコピー時のため
	 * 
	 * @param copiedBinder
	 * @param templateBinder
	 * @param regAccount
	 */
	void copyJobs(Binder.CopiedBinder copiedBinder, Binder templateBinder, Account regAccount);

	/**
	 * 指定したバインダに設定しているジョブを削除する。
	 * 
	 * @param binder
	 * @param updAccount
	 */
	void deleteJobs(Binder binder, Account updAccount);

	/**
	 * ゴミ箱から復活時に呼び出す
	 * 
	 * @param jobJsonList
	 */
	void restoreJobs(List<JSONObject> jobJsonList);

}
