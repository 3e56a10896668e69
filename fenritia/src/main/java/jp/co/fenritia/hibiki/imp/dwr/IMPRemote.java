/*
 * Serves DWR calls that act on one App for the logged-in user: counting clicks, adding the app to
 * or removing it from the user's own list, and setting or clearing ratings. The constructor
 * resolves the session and account from the current request. Every method first checks the
 * account's authority on the app through the AppManager's checker. When denied, it returns a false
 * result, or does nothing in the case of countClick. In the methods that return a response, any
 * exception from the DAO is caught, logged and turned into a false result.
 */
package jp.co.fenritia.hibiki.imp.dwr;

import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.app.App;
import jp.co.fenritia.hibiki.imp.app.AppAuthorityChecker;
import jp.co.fenritia.hibiki.imp.app.AppDefinition;
import jp.co.fenritia.hibiki.imp.app.AppManager;
import jp.co.fenritia.hibiki.imp.dao.AppDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import uk.ltd.getahead.dwr.WebContext;
import uk.ltd.getahead.dwr.WebContextFactory;

/**
 * IMP の DWR リモート処理を担うクラス。
 */
public class IMPRemote {
	private static final Log log = LogFactory.getLog(IMPRemote.class);
	/**
	 * Set once per instance from the request; every DAO call and authority check runs as this
	 * account.
	 */
	private Account account;
	@SuppressWarnings("unused")
	private Session session;


	/**
	 * インスタンス化を行う。
	 * @throws Exception アカウントやセッションの確認に失敗したときに送出される。
	 */
	public IMPRemote() throws Exception{
		// The session check runs before the account lookup; if either throws, construction fails
		// and no method can run.
		WebContext wContext = WebContextFactory.get();
		session = SessionValidator.verifySession(wContext.getHttpServletRequest());
		account = SessionValidator.getAccount(wContext.getHttpServletRequest());
	}

	/**
	 * App のクリックを記録する。
	 * @param appId 対象の App ID
	 */
	public void countClick(int appId) {
		try{
			// Clicks on apps the account may not view are ignored without any result.
			if (!checkViewable(appId)) {
				return;
			}
			IMP.getInstance().getAppDao().recordAccess(appId, account);
		} catch (SQLException e){
			// Only SQLException is caught here, and it is logged at info level so a failed count
			// does not reach the caller.
			log.info("failed to count click on link for app " + appId, e);
		}
	}

	/**
	 * マイアプリに追加
	 * @param appId to add
	 * @return add result
	 */
	public JSIMPResponce addMyApp(int appId){
		JSIMPResponce result = new JSIMPResponce();
		if (!checkViewable(appId)) {
			result.setResult(false);
			return result;
		}

	    // The timestamp is taken before the DAO call and passed to it.
	    Date now = new Date();
		AppDAO dao = new AppDAO();
		try{
			result.setResult(dao.addMyApp(account, appId, now));

		}catch(Exception e){
			result.setResult(false);
			log.error("failed to get apps", e);
		}

		return result;
	}


	/**
	 * マイアプリを削除
	 * @param appId to remove
	 * @return remove result
	 */
	public JSIMPResponce removeMyApp(int appId){
		JSIMPResponce result = new JSIMPResponce();
		if (!checkViewable(appId)) {
			result.setResult(false);
			return result;
		}

		Date now = new Date();
		AppDAO dao = new AppDAO();
		try{
			result.setResult(dao.removeMyApp(account, appId, now));

		}catch(Exception e){
			result.setResult(false);
			log.error("failed to get apps", e);
		}

		return result;
	}

	/**
	 * スコアを登録する。
	 * @param appId 対象の App ID
	 * @param score 登録するスコア
	 * @return 登録結果
	 */
	public JSIMPAppDetailResponse updateRating(int appId, int score){
		JSIMPAppDetailResponse result = new JSIMPAppDetailResponse();
		if (!checkViewable(appId)) {
			result.setResult(false);
			return result;
		}

		AppDAO dao = new AppDAO();
		Date date = new Date();
		try{
			// After the score is stored, the app is reloaded so the response carries the updated
			// average and star count; if loadApp returns null, those fields stay at 0.
			result.setResult(dao.updateMyAppWithScore(account, appId, score, date));
			App app = dao.loadApp(appId);
			if (app != null){
				result.setAverageRatio(app.getRatio());
				result.setStarsCount(app.getStarsCount());
			}
		}catch(Exception e){
			result.setResult(false);
			log.error("failed to update score", e);
		}
		return result;
	}

	/**
	 * 自分のスコアを削除する。
	 * @param appId 対象の App ID
	 * @return 削除結果
	 */
	public JSIMPAppDetailResponse clearRating(int appId){
		JSIMPAppDetailResponse result = new JSIMPAppDetailResponse();
		if (!checkViewable(appId)) {
			result.setResult(false);
			return result;
		}

		AppDAO dao = new AppDAO();
		Date date = new Date();
		try{
			// Reloads the app in the same way as updateRating, so the response reports the average
			// after this account's score is removed.
			result.setResult(dao.clearMyAppScore(account, appId, date));
			App app = dao.loadApp(appId);
			if (app != null){
				result.setAverageRatio(app.getRatio());
				result.setStarsCount(app.getStarsCount());
			}
		}catch(Exception e){
			result.setResult(false);
			log.error("failed to clear all score", e);
		}
		return result;
	}

	/**
	 * マイアプリに登録しているユーザのスコアをすべて削除する。
	 * @param appId 対象の App ID
	 * @return 削除結果
	 */
	public JSIMPResponce clearAllRating(int appId){
		JSIMPResponce result = new JSIMPResponce();
		// Clearing every user's score needs edit authority, not only the view authority the other
		// methods check.
		if (!checkEditable(appId)) {
			result.setResult(false);
			return result;
		}

		AppDAO dao = new AppDAO();
		Date date = new Date();
		try{
			result.setResult(dao.clearAppScore(appId, account, date));
		}catch(Exception e){
			result.setResult(false);
			log.error("failed to clear score", e);
		}
		return result;
	}

	/**
	 * レスポンスクラス。
	 */
	public static class JSIMPResponce {
		/**
		 * Defaults to false, so a response counts as a failure until setResult(true) is called.
		 */
		private boolean result;
		private String message;
		public boolean isResult() {
			return result;
		}
		public void setResult(boolean result) {
			this.result = result;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * Adds the app's average rating and star count; both stay at their defaults of 0 unless the
	 * app reload finds the app.
	 */
	public static class JSIMPAppDetailResponse  extends JSIMPResponce {
		private double averageRatio;
		private int starsCount;
		public double getAverageRatio() {
			return averageRatio;
		}
		public void setAverageRatio(double averageRatio) {
			this.averageRatio = averageRatio;
		}
		public int getStarsCount() {
			return starsCount;
		}
		public void setStarsCount(int starsCount) {
			this.starsCount = starsCount;
		}
	}

	/**
	 * 指定した App が表示可能かどうか判定する。
	 * <p>
	 * 不可能と判断した場合は、ログを出力する。
	 * </p>
	 * @param appId 判定対象の App ID
	 * @return 可能な場合は true 、不可能な場合は false
	 */
	private boolean checkViewable(int appId){
		AppManager man = IMP.getInstance().getAppManager();
		AppDefinition appDef = null;
		try {
			// A load failure is swallowed and appDef stays null; it is still passed to the checker
			// below, so createAppAuthorityChecker decides the outcome for a missing definition.
			appDef = man.loadDefinition(appId);
		} catch (Exception e) {
		}
		AppAuthorityChecker checker = man.createAppAuthorityChecker(appDef, account);
		if (!checker.isViewable()){
			log.info(String.format("No viewAuthority for IMP. appId %d, account %s",
					appId, account.toString()));
			return false;
		}
		return true;
	}

	/**
	 * 指定した App が編集可能かどうか判定する。
	 * <p>
	 * 不可能と判断した場合は、ログを出力する。
	 * </p>
	 * @param appId 判定対象の App ID
	 * @return 編集可能な場合は true 、不可能な場合は false
	 */
	private boolean checkEditable(int appId){
		AppManager man = IMP.getInstance().getAppManager();
		AppDefinition appDef = null;
		try {
			// Handles a failed load the same way as checkViewable, leaving appDef null, but checks
			// edit authority instead.
			appDef = man.loadDefinition(appId);
		} catch (Exception e) {
		}
		AppAuthorityChecker checker = man.createAppAuthorityChecker(appDef, account);
		if (!checker.isEditable()){
			log.info(String.format("No editAuthority for IMP. appId %d, account %s",
					appId, account.toString()));
			return false;
		}
		return true;
	}
}
