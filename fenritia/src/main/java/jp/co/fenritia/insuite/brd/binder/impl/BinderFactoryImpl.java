/*
 * Creates, loads, logically deletes and purges binders. New binders get view-restriction defaults
 * read from the system configuration and cached in fields under the instance lock. Deletion marks
 * the binder deleted, deletes its cabinet, queues an index update, clears common item references
 * and removes its jobs, while a purge queues an index update only under Lucene.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.sql.SQLException;

import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemFactory;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemManager;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderFactory;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BinderFactoryの実装クラス。
 *
 */
public class BinderFactoryImpl implements BinderFactory {
	private static Log log = LogFactory.getLog(BinderFactoryImpl.class);

	/** デフォルト設定定義情報へのアクセサ。 */
	private final Configuration defaultConfig = Application.getHibikiApplication().getSystemDefault();

	/** バインダーのデフォルト表示制限フラグ（Boolean）（未設定の場合はnull）。 */
	private Boolean defaultRestrictViewFlag = null;
	/** デフォルト設定定義キー: バインダーのデフォルト表示制限フラグ。 */
	private static final String CONF_DEFAULT_RESTRICT_VIEW_FLAG
				= "brd.binder.default-restrict-view-flag";

	/** バインダーのデフォルト表示制限対象ユーザタイプ(未設定の場合はnull)。 */
	private String defaultRestrictViewer = null;
	/** デフォルト設定定義キー: バインダーのデフォルト表示許可ユーザ。 */
	private static final String CONF_DEFAULT_RESTRICT_VIEWER
				= "brd.binder.default-restrict-viewer";

	/** 定義値: デフォルト表示制限対象ユーザ。担当アカウントすべて。 */
	private static final String VIEWER_ASSIGNED_ACCOUNTS = "assigned";
	/** 定義値: デフォルト表示制限対象ユーザ。主担当のみ。 */
	private static final String VIEWER_PRIMARY_ASSIGNED = "primary";
	/** 定義値: デフォルト表示制限対象ユーザ。なし。 */
	private static final String VIEWER_EMPTY = "empty";

	@Override
	public Binder createNewBinder(Account viewer) throws BinderException {
		return createNewBinder(null, viewer);
	}

	@Override
	public Binder createNewBinder(String baseDirectory, Account viewer)
					throws BinderException {
		BinderImpl binder = new BinderImpl();

		binder.setId(-1);
		binder.setBaseDirectory(baseDirectory);

		// デフォルトの表示制限対象ユーザーを読み込む。
		boolean restrictViewFlag = getDefaultRestrictViewFlag();
		binder.setRestrictView(restrictViewFlag);
		// A viewer list is set only when restriction is on and a viewer is given.
		if (restrictViewFlag && viewer != null) {
			binder.setViewerList(getDefaultViewerList(viewer));
		}
		
		// デフォルトグループの権限設定
		BinderService binderService = BinderService.singleton;
		binderService.setDefaultPermitLocalGroup(binder);

		if (log.isTraceEnabled()) {
			log.trace("#createNewBinder('"
					+ ((baseDirectory != null) ? baseDirectory : "null") + "')");
		}

		return binder;
	}

	private boolean getDefaultRestrictViewFlag() {
		// 設定値は一度だけ読み込んで保持する
		synchronized (this) {
			// While reading keeps failing, the field stays null and the method returns false.
			if (defaultRestrictViewFlag == null) {
				try {
					defaultRestrictViewFlag = defaultConfig
							.getBoolean(CONF_DEFAULT_RESTRICT_VIEW_FLAG, new Boolean(false));
				} catch (Exception e) {
					log.error(null, e);
				}
			}
		}
		if (defaultRestrictViewFlag != null) {
			return defaultRestrictViewFlag;
		}
		return false;
	}


	private AccountList getDefaultViewerList(Account viewer) {

		// 設定値は一度だけ読み込んで保持する
		synchronized (this) {
			if (defaultRestrictViewer == null) {
				try {
					// "primary" is the default when the key is absent.
					defaultRestrictViewer = defaultConfig
							.getString(CONF_DEFAULT_RESTRICT_VIEWER, VIEWER_PRIMARY_ASSIGNED);
				} catch (Exception e) {
					log.error(null, e);
				}
			}
		}

		try{
			AccountList accountList = new AccountList();
			// If the setting could not be read, an empty list is returned.
			if (defaultRestrictViewer != null) {
				if (viewer == null) {
					// Falls back to the request's account; createNewBinder never reaches this with
					// null.
					viewer = SessionValidator.getRequestAccount();
				}
				// "primary" gives a one-element list, "assigned" the viewer's assigned list, and
				// "empty" or any other value an empty list; an exception gives null.
				if (VIEWER_PRIMARY_ASSIGNED.equals(defaultRestrictViewer)) {
					accountList.add(viewer.getPrimaryAssignedAccount());
				} else if (VIEWER_ASSIGNED_ACCOUNTS.equals(defaultRestrictViewer)) {
					accountList = viewer.getAssignedAccountList();
				} else if (VIEWER_EMPTY.equals(defaultRestrictViewer)) {
					accountList.clear();
				}
			}

			return accountList;
		} catch (Exception e) {
			log.error(null, e);
			return null;
		}
	}

	@Override
	public Binder loadBinder(long binderId) throws BinderException {
		BinderDAO dao = BRD.getBinderDAO();
		Binder binder = dao.findById(binderId);
		return binder;
	}

	@Override
	public void deleteBinder(DatabaseSession db,
			Binder binder,
			Account updAccount) throws BinderException {
		BinderDAO dao = BRD.getBinderDAO();
		SmartCabinet cabinet = binder.getSmartCabinet();

		// 論理削除
		dao.delete(db, updAccount, binder.getId());

		// Binderに紐づく文書データベースを削除
		if(cabinet != null){
			try {
				cabinet.getManager()
					.getCabinetFactory()
					.deleteCabinet(db, cabinet, updAccount);
		
				// Luxor検索以外の場合はインデックス更新を要求する
				try{
					// Unless the Luxor service is active, the cabinet id is queued as
					// "SmartCabinet" so the index is updated.
					if(!FullTextSearchExecutor.getInstance().isLuxorService()){
						long dbId = cabinet.getId();
						IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(db),
								"SmartCabinet", String.valueOf(dbId), System.currentTimeMillis());
					}
				} catch (SQLException e) {
					log.error(String.format("Enqueue on purged binder([%d]%s) failed", binder.getId(), binder.getName()));
					throw new BinderException(e);
				}
			} catch (SmartCabinetException e) {
				throw new BinderException(e);
			}
		}
		CommonItemFactory factory = CommonItemManager.getFactory();
		if(factory != null){
			try {
				// Failure here is only logged and does not stop job cleanup.
				factory.deleteCommonItemReference(binder.getId());
			} catch (SQLException e) {
				log.warn(String.format("Failed to clear common item references for binder : %d", binder.getId()));
			}
		}
		
		// 紐付くジョブの削除
		try {
			ExtensionPoints.getExtensionPoints().getInstances(JobManager.class, null);
			// Uses the first registered JobManager; when none is registered, get(0) throws, and
			// that is caught and logged.
			JobManager jobManager = (JobManager) ExtensionPoints.getExtensionPoints().getInstances(JobManager.class, null).get(0);
			jobManager.deleteJobs( binder, updAccount );
		} catch (Exception e) {
			log.warn(String.format("Failed to clear jobs for binder : %d", binder.getId()));
		}
	}

	@Override
	public void purgeBinder(DatabaseSession db,
			Binder binder,
			Account updAccount) throws BinderException {
		BinderDAO dao = BRD.getBinderDAO();
		SmartCabinet cabinet = binder.getSmartCabinet();

		// The DAO purge happens before the index request, and only the Lucene service gets one.
		dao.purge(db, updAccount, binder);

		// Lucene検索の場合はインデックス更新を要求する
		if(cabinet != null){
			try{
				if(FullTextSearchExecutor.getInstance().isLuceneService()){
					long dbId = cabinet.getId();
					IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(db),
							"SmartCabinet", String.valueOf(dbId), System.currentTimeMillis());
				}
			} catch (SQLException e) {
				log.error(String.format("Enqueue on purged binder([%d]%s) failed", binder.getId(), binder.getName()));
				throw new BinderException(e);
			}
		}
	}

}
