/*
 * Builds the binder page's left-hand menu by adding items to the side menu's existing clusters.
 * For every cluster it loads the binder named by the "binderId" parameter. The "binder" cluster
 * gets a favorite toggle item, and the favorite state may first be changed inside a database
 * transaction. The "document" cluster gets a recycle-bin item when the cabinet's form enables one.
 * User-facing errors are stored on the request as "actionErrorException" instead of being thrown,
 * so the remaining clusters are still built.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.FavoriteService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.SideMenu;
import jp.co.fenritia.insuite.common.menu.SideMenuHook;
import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binderの左メニューを表示
 *
 */
public class BinderSideMenuHook implements SideMenuHook {

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(BinderSideMenuHook.class);


	/**
	 * お気に入りBinder 関連サービス
	 */
	private final FavoriteService favoriteService = new FavoriteService();

	/**
	 * 後処理
	 * Binderサイドメニューの表示設定
	 * お気に入りBinderの設定
	 *
	 */
	public void postProcess(
			HttpServletRequest request, SideMenu sideMenu,
			PermissionChecker.PermissionContext permissionContext, Map<String, String> parameterMap) {

		// Set before the loop, so the top template is present even when every cluster fails.
		request.setAttribute("topCustomTemplate",
				"/template/brd/SideMenu/binder-side-menu-top.vm");

		List<SideMenuItemCluster> clusterList = sideMenu.getClusterList();
		for (SideMenuItemCluster cluster: clusterList) {
			try {
				// Loaded again for each cluster inside the try, so a failure here affects only
				// that cluster and is logged by the general catch.
				Binder binder = getBinder(parameterMap);

				if("binder".equals(cluster.getId())) {
					if (binder == null) {
						log.info("Binder or Cabinet does not exist, Id:" +
								parameterMap.get("binderId"));

						throw new ActionErrorException(
								"Error.message.noCabinetnoBinder", "BRD");
					}

					// Binderに対するお気に入り設定
					Boolean favorite = null;
					// Stays null unless the "favorite" action ran; a false value later raises the
					// access-denied error once the menu item is in place.
					Boolean isVisibleBinder = null;
					DatabaseSession db = null;
					try {
						db = Application.getHibikiApplication()
								.getDatabaseSession();
						String menuAction = request.getParameter("menuAction");
						// No menuAction means a plain view, so only the current favorite state is
						// read. Any other value than "favorite" leaves favorite null, which shows
						// the "add" item.
						if (menuAction == null) {
							// 左側に表示するBinderのお気に入り状態を取得する
							favorite = favoriteService.isExist(
									db, binder.getId());
						} else if (menuAction.equals("favorite")) {
							// アクセス権のチェックと、お気に入りの変更を行う
							db.beginTransaction();

							// Accountの取得
							Account account = SessionValidator.getRequestAccount();

							// The favorite is changed only for a binder this account may see;
							// otherwise the state is just read and logged.
							if (BinderService.singleton.isVisibleBinder(binder, account)) {
								isVisibleBinder = true;
								// ユーザがアクセスできないBinderに対して、お気に入りの設定・解除を行な
								// うことを防止するために、アクセス制御を行なう
								favorite = changeFavoriteStatus(
										db, request, binder);
								// Null means the "favorite" parameter was missing or was not "on"
								// or "off", so the stored state is read instead.
								if (favorite == null) {
									favorite = favoriteService.isExist(
											db, binder.getId());
								}
								db.commit();
							} else {
								isVisibleBinder = false;
								favorite = favoriteService.isExist(
										db, binder.getId());

								log.info("Account "+ account +
									" cannot access binder "+ binder.getId());
							}
						}

					} catch (Exception e) {
						// Any failure while reading or changing the favorite is rolled back and
						// only logged, so the menu still renders with whatever favorite holds.
						if (db != null) {
							db.rollback();
						}
						log.warn(null, e);
					} finally {
						if (db != null) {
							db.close();
						}
					}

					// お気に入りメニュー項目の作成
					SideMenuItem item = cluster.createNewItem();
					item.setResourceBundle("BRD");
					item.setIconFilename("ico_hibiki_binderlist");

					request.setAttribute("favoriteBinder", favorite);

					// Null counts as not a favorite. True shows the delete title and calls
					// setFavorite('off'); false or null shows the insert title and calls
					// setFavorite('on').
					if (favorite != null && favorite) {
						item.setResourceName("Favorite.delete.title");
						item.setLinkJS("setFavorite('off')");
					} else {
						item.setResourceName("Favorite.insert.title");
						item.setLinkJS("setFavorite('on')");
					}

					cluster.getItemList().add(item);

					// The item is added before this check, so a denied user still sees the toggle
					// together with the stored error.
					if (isVisibleBinder != null && !isVisibleBinder) {
						throw new ActionErrorException(
								"Error.message.accessDenied", "BRD");
					}

				} else if ("document".equals(cluster.getId())) {
					// ドキュメントの左メニューを表示する
					if (binder.getSmartCabinet() != null &&
							binder.getSmartCabinet().getForm() != null) {
						// The recycle-bin item is added only when the cabinet, its form and a meta
						// block all exist and the meta block enables the recycle bin.
						MetaBlock metaBlock = binder.getSmartCabinet()
								.getForm().findMetaBlock();

						// ごみ箱設定があるかチェックする
						if (metaBlock != null &&
								MetaBlockUtil.isEnableRecycleBin(metaBlock)) {
							SideMenuItem recycleBinItem = cluster
									.createNewItem();

							recycleBinItem.setResourceBundle("BRD");
							recycleBinItem.setIconFilename(
									"ctm_navi02_ico_recyclebin");
							recycleBinItem.setResourceName(
									"SideMenu.RecycleBin.label");
							recycleBinItem
									.setLinkUrl(
											"BRDDocumentList.do?"
													+ "func=list&deletedDocumentGroupView=true");

							cluster.getItemList().add(recycleBinItem);
						}
					}
				}

			} catch (ActionErrorException e) {
				// Stored rather than rethrown, so the page can show the message while later
				// clusters are still built.
				request.setAttribute("actionErrorException", e);
			} catch (Exception ex) {
				log.error(null, ex);
			} finally {
				// Runs after every cluster, whatever its outcome, so both entries are gone from
				// the shared map after the first cluster.
				parameterMap.remove("favorite");
				parameterMap.remove("menuAction");
			}
		}
	}

	/**
	 * パラメータからBinderを作成する
	 * @param parameterMap パラメータ
	 * @return
	 * @throws BinderException
	 */
	private Binder getBinder(Map<String, String> parameterMap)
			throws BinderException {
		// A missing or non-numeric "binderId" is not rejected here: the ID stays 0 and is passed
		// to loadBinder as is.
		long binderId = 0L;
		String strBinderId = parameterMap.get("binderId");
		if (strBinderId != null) {
			try {
				binderId = Long.parseLong(strBinderId);
			} catch (NumberFormatException e) {
			}
		}

		return BRD.getBinderFactory().loadBinder(binderId);
	}

	/**
	 * Binderに対して、お気に入りの設定を行う
	 * @param db Databaseセッション
	 * @param request リクエスト
	 * @param binder Binder
	 * @return
	 * @throws SQLException
	 */
	private Boolean changeFavoriteStatus(
			DatabaseSession db, HttpServletRequest request, Binder binder)
					throws SQLException {
		// Returns true after adding the favorite for "on" and false after deleting it for "off".
		// It returns null for a missing, empty or other value.
		String act = request.getParameter("favorite");
		if (act != null && !act.equals("")) {
			// Set for any non-empty value, even one that is neither "on" nor "off".
			request.setAttribute("checkHibikiWork", "1");

			if ("on".equals(act)) {
				// 選択されたBinderに対して、お気に入り登録を行う
				favoriteService.insertFavoriteBinder(db, binder);

				return true;
			} else if ("off".equals(act)) {
				// 選択されたBinderに対して、お気に入り登録解除を行う
				favoriteService.deleteFavoriteBinder(db, binder);

				return false;
			}
		}

		return null;
	}
}
