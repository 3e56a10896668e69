/*
 * Holds the single running instance of the binder-document module and sets up its services at
 * startup. The constructor creates the binder factory and a one-thread indexing executor. init()
 * then publishes the instance, starts the DAOs, makes sure the admin authority and roles exist,
 * and registers filters, menus, form item types, setting panels, a table and a sequence. The
 * static getters reach services through getInstance(), so they work only after init() has run.
 * Binder hook points are resolved per binder and cached in a concurrent map, extension point
 * objects are built by reflection on each call, and terminate() closes the DAO and stops the
 * executor.
 */
package jp.co.fenritia.insuite.brd;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditLoggerFilter;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.helper.BackgroundJobOnOffSetting;
import jp.co.fenritia.hibiki.smartdb.helper.BinderHookPointsException;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ActionButtonCustomExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentAccessPermissionExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.NotifyActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.item.binderlink.BinderLinkItem;
import jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern.PropertiesPatternConfigManager;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceDAO;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterDAO;
import jp.co.fenritia.hibiki.smartdb.master.sync.MasterWatcher;
import jp.co.fenritia.hibiki.smartdb.mysearch.filter.MySearchParamsFilter;
import jp.co.fenritia.hibiki.smartdb.mysearch.impl.MySearchTableCreator;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderFactory;
import jp.co.fenritia.insuite.brd.binder.BinderFinder;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.event.InitQuartz;
import jp.co.fenritia.insuite.brd.binder.impl.BinderExtensionPoints;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFactoryImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroupFactoryImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.role.SystemAdministrators;
import jp.co.fenritia.insuite.common.role.impl.SystemAdministratorsImpl;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormFactoryImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.RichTextFileMappingDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.filters.AddOnFilter;
import jp.co.fenritia.insuite.system.filters.ServletFilterConfig;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>ビルダー文書モジュール クラスファクトリ</p>
 * <p>（暫定仕様 BRDはSingletonであること。）</p>
 */
public class BRD {
	/** Log */
	private static Log log = LogFactory.getLog(BRD.class);
	
	/** BRD インスタンス */
	private static BRD theInstance = null;

	public static final String BRD = "BRD";

	/**
	 * BRDインスタンスの取得
	 * @return BRD インスタンス
	 */
	public static BRD getInstance() {
		// theInstance is assigned only in init(), so before that this logs a fatal message and
		// returns null.
		if( theInstance != null ) {
			return theInstance;
		}
		
		log.fatal("BRD module not available! ");
		return null;
	}

	/**
	 * BinderFactoryの取得
	 * @return BinderFactory
	 */
	public static BinderFactory getBinderFactory() {
		// Like the other static getters, this dereferences getInstance() directly, so calling it
		// before init() throws NullPointerException instead of returning null.
		return getInstance().binderFactory;
	}

	/**
	 * BinderDAOの取得
	 * @return BinderDAO
	 */
	public static BinderDAO getBinderDAO() {
		return getInstance().binderDAO;
	}

	/**
	 * BinderFinderの取得
	 * @return BinderFinder
	 */
	public static BinderFinder getBinderFinder() {
		return getInstance().finder;
	}

	/**
	 * BRD管理者(システム管理者)の取得
	 * @return BRD管理者(システム管理者)
	 */
	public static SystemAdministrators getSystemAdministrators() {
		return getInstance().brdAdmin;
	}

	/**
	 * BinderLocalGroupFactoryの取得
	 * @return BinderLocalGroupFactory
	 */
	public static BinderLocalGroupFactory getBinderLocalGroupFactory() {
		return getInstance().binderLocalGroupFactory;
	}

	/** BinderFactory */
	private BinderFactory binderFactory = null;
	
	/** BinderDAO */
	private BinderDAO binderDAO = null;
	
	/** Binderファインダー */
	private BinderFinder finder = null;
	
	/** システム管理者 */
	private SystemAdministrators brdAdmin = null;
	/**
	 * Authority 101 and roles 79 and 801 are loaded or created in initSystemAdministrators(); only
	 * the authority and role 79 are passed on to brdAdmin, and role 801 is kept only in these
	 * fields.
	 */
	private Authority brdAdminAuthority = null;
	private Role brdAdminRole = null;
	private Role anyBrdAdminRole = null;

	/** Binder名簿ファクトリ */
	private BinderLocalGroupFactory binderLocalGroupFactory = null;
	
	/** 利用可能な文書フィールド(ArrayListなのでsynchronized指定要) */
	private static List<String> AVAILABLE_ITEMS = null; // set in next static block.
	/**
	 * Filled once in the static block; the shown code reads it only through copies made by
	 * getAvailableMasterModeItems().
	 */
	private static List<String> AVAILABLE_MASTERMODE_ITEMS = null; // set in next static block.

	/**
	 * Fixed set of item type names. It leaves out several entries of AVAILABLE_ITEMS, such as
	 * SelectInput, Image, Link, DocLink, BinderLink, Counter and DataRecordSelector.
	 */
	public static final String[] LISTTYPE_SUPPORTED_ITEMS = 
		new String[]{"Label", "DesignImage","DesignLink","Text", "Number", "LongText", "RichText", "CheckBox", "Radio", 
				"Select" , "Date", "FileFolder", "AccountList", "AccountChoice","DynaChangeableLabel"};

	/**
	 * インデクシング用ExecutorService
	 */
	private final ExecutorService indexor;
	
	/**
	 * 利用可能な項目種別のリストのコピーを取得<br>
	 * 
	 * @return 利用可能な項目、ラベルのリスト
	 */
	public synchronized List<String> getAvailableItems() {
		// The copy is taken under the same instance lock as addCustomItem. Callers get a snapshot
		// that later insertions don't change, and changes to the returned list don't reach the
		// shared list.
		List<String> copied = new ArrayList<String>(AVAILABLE_ITEMS.size());
		copied.addAll(AVAILABLE_ITEMS);
		return copied;
	}
	
	public static List<String> getAvailableMasterModeItems() {
		// Same copy approach as getAvailableItems, but without a lock, because nothing in the
		// shown code changes this list after the static block.
		List<String> copied = new ArrayList<String>(AVAILABLE_MASTERMODE_ITEMS.size());
		copied.addAll(AVAILABLE_MASTERMODE_ITEMS);
		return copied;
	}

	/**
	 * カスタムの項目種別を利用可能な項目に追加する
	 * @param typeDescriptor 項目種別
	 * @param afterThis 追加位置
	 */
	public synchronized void addCustomItem(String typeDescriptor, String afterThis) {
		// Inserts the new type right after the first entry equal to afterThis. Example: with
		// afterThis "Text" at index 3, the new type goes to index 4, before "Number". If afterThis
		// is null or not found, the type is appended at the end. Duplicates are not checked, so
		// adding the same descriptor twice gives two entries.
		for( int i=0; i<AVAILABLE_ITEMS.size(); i++) {
			if( AVAILABLE_ITEMS.get(i).equals(afterThis)) {
				AVAILABLE_ITEMS.add(i + 1, typeDescriptor);
				return;
			}
		}
		
		AVAILABLE_ITEMS.add(typeDescriptor);
	}
	
	/**
	 * コンストラクタ
	 */
	public BRD() {
		binderFactory = new BinderFactoryImpl();
		// A single-thread executor runs the index tasks from executeTableIndexerService one at a
		// time, in the order they were submitted.
		indexor = Executors.newSingleThreadExecutor();
	}

	/**
	 * BRD RootのSettingPanelsContainer
	 */
	private SettingPanelsContainer settingPanels;
	
	/**
	 * BRD RootのSettingPanelsContainerを登録
	 * @param container BRD RootのSettingPanelsContainer
	 */
	public void setSettingPanelsContainer(SettingPanelsContainer container) {
		// Must be called before init(), which loads five panel definitions into this container
		// with no null check.
		settingPanels = container;
	}

	/**
	 * 文書種別設定ファイルを配置するディレクトリを得る
	 * @return 文書種別設定ファイルを配置するディレクトリ
	 */
	public File getConfigDir() {
		// Builds a new File for the "smartdb" subdirectory of the configuration directory on each
		// call; the directory is not created here.
		return new File(Application.getHibikiApplication().getConfDirectory(), "smartdb");
	}

	/**
	 * Binder初期化処理
	 * @throws Exception エラー
	 */
	public void init() throws Exception {
		// Published first, so static getters called during the rest of init() find this instance.
		// The fields they return stay null until the steps below assign them.
		theInstance = this;

		binderDAO = new BinderDAO();
		binderDAO.init();

		MasterDAO.init();
		InterfaceDAO.init();
		RichTextFileMappingDAO.init();
		
		// Must finish before getSystemAdministrators() can return a value; a RoleException thrown
		// here aborts the rest of init().
		initSystemAdministrators();
		
		finder = new BinderFinderImpl();

		binderLocalGroupFactory = new BinderLocalGroupFactoryImpl();
		
		HibikiApplication hibiki = Application.getHibikiApplication();
		ServletContext context = hibiki.getServletContext();

		if( log.isTraceEnabled() ) {
			log.trace("BinderFactory implementaion: " + binderFactory.getClass().getName() );
		}
		
		// With no servlet context, the filters, menus, side menus and master watcher are all
		// skipped, but the form item, setting panel, table and sequence setup below still runs.
		if( context != null ) {
			ServletFilterConfig filterConfig = new ServletFilterConfig(context);

			/* 監査ログフィルターを登録する */
			File configFile = hibiki.getConfFile("audit.xml");
			// The audit filter gets the absolute path of audit.xml through the "configFile" init
			// parameter of the shared filter config.
			filterConfig.setInitParameter("configFile", configFile.getAbsolutePath());

			AuditLoggerFilter f = new AuditLoggerFilter();
			f.init(filterConfig);

			// Only an enabled audit filter is registered and handed to AuditUtil; a disabled one
			// is dropped after init.
			if( f.isEnabled() ) {
				AddOnFilter.registFilter(f);
				AuditUtil.setFilter(f);
			}
			
			// Unlike the audit filter, this filter is always registered when a servlet context
			// exists, and its table is required right after.
			final Filter filter = new MySearchParamsFilter();
			filter.init(filterConfig);
			AddOnFilter.registFilter(filter);
			MySearchTableCreator.requireMySearchTable();
			
			/* Binderメニューファイルの読み込み */
			MenuManager menus = hibiki.getMenuManager();
			menus.loadMenu("brd-binder-list.xml");
			menus.loadMenu("brd-export-definitions.xml");
			menus.loadMenu("brd-view-list.xml");

			/* サイドメニューファイルの読み込み */
			SideMenuManager sideMenus = hibiki.getSideMenuManager();
			sideMenus.loadMenu("BRD-BINDER.xml");
			sideMenus.loadMenu("BRD-CABINET.xml");

			/* 通知ポップアップ機能のON/OFFを確認して通知チェックのサイドメニューを設定追加する */
			setupBackgroundCheckNotifyOnSidemenu(sideMenus);

			// The watcher is started only when Master is enabled and a servlet context exists, and
			// it runs as a daemon registered with the application.
			if(Master.isEnabled()) {
				/* Masterを利用している時にMasterのSyncor起動. */
				MasterWatcher mw = new MasterWatcher();
				Application.getHibikiApplication().registerDaemonThread(mw);
				log.info("MasterQueueWatcher started.");
			}
		}

		/* プロパティパターンのインポートモジュール初期化 */
		PropertiesPatternConfigManager pm = new PropertiesPatternConfigManager();
		pm.init();
		 /* DataRecordSelectorItem、CommentAreaItem、DocLinkItem、BinderLinkItem を登録 */
		SmartFormFactoryImpl sff = (SmartFormFactoryImpl)CAB.getInstance().getSmartCabinetManager().getFormFactory();
		sff.registerItemType(new DataRecordSelectorItem());
		sff.registerItemType(CommentAreaItem.createInstance());
		sff.registerItemType(DocLinkItem.createInstance());
		sff.registerItemType(BinderLinkItem.createInstance());

		registerExtraCSVExportableChecker();
		
		/* スマートキャビネット・ビルダー文書用設定パネル */
		settingPanels.loadPanel("brd-doc-manage.xml");

		/* Filter 絞込条件設定 */
		settingPanels.loadPanel("brd-edit-filter.xml");
		
		/* Linkage ファイルリンク設定 */
		settingPanels.loadPanel("brd-edit-linkage.xml");

		/* View リスト出力用ビュー設定 */
		settingPanels.loadPanel("brd-edit-view.xml");

		/* BRDシステム設定 */
		settingPanels.loadPanel("brd-system-settings.xml");
			
		// Makes sure the binder extension points table exists before the jobs started next can use
		// it.
		TableUtils.requireTable(BinderExtensionPoints.getTableDefinition());
		
		/* Quartzのjobを起動 */
		InitQuartz.init(Application.getHibikiApplication());
		
		try {
			// A failure here is only logged, so init() still completes without this sequence.
			SequentialNumber.requireSequence("DOC_MOVE_TABLE_ID", 1L, 10000L, 1L, true);
		} catch (Exception e) {
			log.error("failed to create doc move sequence." , e);
		}
		
	}
	/**
	 * サイドメニューに通知チェックのテンプレートをセットする実装。<br>
	 * CSVエクスポート通知、一括処理通知を対象とする。
	 * システムデフォルトの変数で全体設定でのON/OFFしか対応していない。<br>
	 * @param sideMenus 処理対象のサイドメニューマネージャー
	 * @throws Exception サイドメニューの設定に失敗したときに投げられる例外
	 */
	private void setupBackgroundCheckNotifyOnSidemenu(SideMenuManager sideMenus) throws Exception {
		// Each of the three settings defaults to true, both through the getBoolean fallback and
		// through the value kept when reading it throws.
		boolean isEnable = true;
		try {
			isEnable = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.brd.background.enable-notify-check-on-sidemenu" , true);
		} catch (Exception e) {
			log.warn("Failed to load system default value hibiki.brd.background.enable-notify-check-on-sidemenu use default value " + isEnable , e);
		}
		
		if (isEnable) {
			Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();

			boolean isCSVExportEnablePopupNotify = true;
			try {
				isCSVExportEnablePopupNotify = systemDefault.getBoolean("hibiki.brd.background.csvExport.notification.popup" , true);
			} catch (Exception e) {
				log.warn("Failed to load system default value hibiki.brd.background.csvExport.notification.popup use default value " + isCSVExportEnablePopupNotify , e);
			}
			
			// The CSV template is added only when background CSV export is on and its popup
			// setting is true. For example, background on with popup false adds nothing, and both
			// true adds notify_csv.vm.
			boolean isNeedCSVExportNotifyCheckOnSideMenu = BackgroundJobOnOffSetting.isCsvBackgroundEnabled() && isCSVExportEnablePopupNotify;

			boolean isBulkOperationEnablePopupNotify = true;
			try {
				isBulkOperationEnablePopupNotify = systemDefault.getBoolean("hibiki.brd.background.bulkOperation.notification.popup" , true);
			} catch (Exception e) {
				log.warn("Failed to load system default value hibiki.brd.background.bulkOperation.notification.popup use default value " + isBulkOperationEnablePopupNotify , e);
			}
			boolean isNeedBulkNotifyCheckOnSideMenu = BackgroundJobOnOffSetting.isBulkOperationBackgroundEnabled() && isBulkOperationEnablePopupNotify;
	
			String sideMenuKey = "BRD_CABINET";
			// Runs after init() has loaded the side menu files; the cast requires the menu stored
			// under "BRD_CABINET" to be a SideMenuImpl.
			SideMenuImpl sidemenu = (SideMenuImpl)sideMenus.getSideMenu(sideMenuKey);
			
			if(isNeedCSVExportNotifyCheckOnSideMenu){
				sidemenu.addExtraVelocityTemplate(sideMenuKey, "/template/brd/Background/notify_csv.vm");
			}
			if(isNeedBulkNotifyCheckOnSideMenu){
				sidemenu.addExtraVelocityTemplate(sideMenuKey, "/template/brd/Background/notify_bulkoperation.vm");
			}
			// The menu object is handed back to the manager even when neither template was added.
			sideMenus.loadMenu(sidemenu);
		}
	}

	/**
	 * The checker answers with a Boolean that has three states. Example: item id 10001 gives true;
	 * id 10000 is not over the limit, so it goes on to the title check; id 5 gives true only if it
	 * is the form's title item and false otherwise. It returns null, not false, when the form or
	 * item is null.
	 */
	private void registerExtraCSVExportableChecker() {
		//IDが10000を超える項目はCSVエクスポート可能とする
		AbstractFormItem.registerExtraCSVExportableChecker(new AbstractFormItem.ExtraCSVExportableChecker() {
			public Boolean isCSVExportable(SmartForm form, AbstractFormItem item) {
				if (form!=null && item!=null) {
					int id = item.getId();
					if (id>10000) {
						return true;
					}
					//タイトル項目はCSVエクスポートできる
					FormItem titleItem = BinderService.singleton.getTitleItem(form);
					if (titleItem!=null && titleItem.getId()==item.getId()) {
						return true;
					}
					return false;
				}
				return null;
			}
		});

	}

	/**
	 * Binder終了時の処理
	 */
	public void terminate() {
		// The null check covers terminate() after an init() that failed or never ran. shutdown()
		// lets tasks already queued finish but rejects new submissions.
		if( binderDAO != null ) {
			binderDAO.terminate();
		}
		indexor.shutdown();
	}
	
	/**
	 * Keys are mixed: String system ids from registClSystemHookPoints and Long binder ids cached
	 * by getHookPoints. A String never equals a Long, so the two kinds don't collide.
	 * ConcurrentHashMap rejects null keys and values, so registering with a null systemId throws.
	 */
	private final Map<Object, BinderHookPoints> hookPointsMap = new ConcurrentHashMap<Object, BinderHookPoints>();
	private BRDHookPoints globalHooks;

	public void registClSystemHookPoints(String systemId, BinderHookPoints hooks) {
		hookPointsMap.put(systemId, hooks);
	}

	/**
	 * Built from the plugin manager on first use and then reused for every later call.
	 */
	public BRDHookPoints getGlobalHookPoints() {
		if( globalHooks == null ) {
			HibikiApplication hibiki = Application.getHibikiApplication();
			globalHooks = new BRDHookPoints( hibiki.getPluginManager() );
		}
		
		return globalHooks;
	}
	
	/**
	 * フックポイントを取得する
	 * @return フックポイント
	 */
	@SuppressWarnings("unchecked")
	public BinderHookPoints getHookPoints(Binder binder) {
		// Lookup order: no binder gives the global hooks. Next comes the cache keyed by binder id,
		// then a class named in the binder property, wrapping the system's hooks or the global
		// ones. After that come the system's registered hooks and finally the global hooks.
		// Example: binder 42 in system "X" with no property gets X's hooks, stored under 42L so
		// the next call hits the cache. Binder id 0 is never cached and is resolved on every call.
		if( binder == null) {
			return getGlobalHookPoints();
		}
		
		BinderHookPoints result = null;
		
		Long binderId = binder.getId();
		result = hookPointsMap.get(binderId);
		if( result != null ) {
			return result;
		}
		
		String systemId = binder.getClSystem();
		BinderHookPoints clSystem = systemId != null ? hookPointsMap.get(systemId) : null;
		
		String binderSpecific = binder.getProperty(BinderHookPoints.class.getName());
		if( binderSpecific != null ) {
			try {
				// load binder-specific impl
				Class<BinderHookPoints> clazz = (Class<BinderHookPoints>)Class.forName(StringUtils.strip(binderSpecific));
				Constructor<BinderHookPoints> con = clazz.getConstructor( BinderHookPoints.class );
				result = con.newInstance(clSystem != null ? clSystem : getGlobalHookPoints());
				if( binderId != 0 ) hookPointsMap.put(binderId, result);
				return result;
			} catch (Exception e) {
				String message = "failed to load binder-specific hookPoints of type " + binderSpecific + " for binder " + binder.getId();
				// Any loading or construction failure is logged and rethrown as
				// BinderHookPointsException, and nothing is cached for that binder.
				log.error(message);
				throw new BinderHookPointsException(message, e);
			}
		}
		
		if( clSystem != null ) {
			if( binderId != 0 ) hookPointsMap.put(binderId, clSystem);
			return clSystem;
		}
		
		result = getGlobalHookPoints();
		if( binderId != 0 ) hookPointsMap.put(binderId, result);
		return result;
	}
	
	public NotifyActionHookPoints getNotifyHookPoints(Binder binder, Account account) {
		NotifyActionHookPoints hp = null;
		
		// Returns null when the binder has no such property, when no constructor is found, or when
		// construction throws; only the last case is logged. A new instance is built on each call
		// and nothing is cached.
		String className = binder.getProperty(NotifyActionHookPoints.class.getName());
		if(className != null) {
			Constructor<NotifyActionHookPoints> constructor = ServerService.getNotifyHookPointsConstructor(binder , className);

			if (constructor != null){
				SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));
				
				try {
					hp = constructor.newInstance(api);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		return hp;
	}

	/**
	 * ActionButtonCustomExtensionPointsの実装クラスを生成するメソッド
	 * @param request リクエスト
	 * @param response レスポンス
	 * @param account アカウント
	 * @return ActionButtonCustomExtensionPointsの実装クラスを格納したList 
	 */
	public List<ActionButtonCustomExtensionPoints> getActionButtonCustomExtensionPoints(
			HttpServletRequest request, HttpServletResponse response, Account account) {

		List<ActionButtonCustomExtensionPoints> result = new ArrayList<ActionButtonCustomExtensionPoints>();
		
		SmartdbAPI api = null;
		// One API object, holding the request and response in its context, is shared by every
		// extension created in this call.
		api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));
		api.setContext("request", request);
		api.setContext("response", response);

		List<ExtensionProperty> extensionProperty = ExtensionPoints.getExtensionPoints().getExtensions(ActionButtonCustomExtensionPoints.class.getName());
		// Each registered class with a single-parameter SmartdbAPI constructor is instantiated in
		// the order the extensions are listed. A failure is logged for that class only, so the
		// remaining classes are still tried.
		for (ExtensionProperty extension : extensionProperty) {
			try {
				Constructor<ActionButtonCustomExtensionPoints> constructor = ServerService.getSingleParamConstructor(extension.getValue(), 
						ActionButtonCustomExtensionPoints.class, SmartdbAPI.class);
				if (constructor != null) {
					result.add(constructor.newInstance(api));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return result;
	}
	
	/**
	 * DocumentAccessPermissionExtensionPointsの実装クラスを生成するメソッド
	 * @param methodName 呼び出すメソッド名
	 * @param methodParams 呼び出すメソッドの引数の型(メソッドのオーバーロードに対応するため)
	 * @return DocumentAccessPermissionExtensionPointsの実装クラスを格納したList
	 */
	@SuppressWarnings("unchecked")
	public List<DocumentAccessPermissionExtensionPoints> getDocumentAccessPermissionExtensionPoints(
			String methodName, @SuppressWarnings("rawtypes") Class[] methodParams) {
		
		// Returns null when no extension is registered, and an empty list when some are registered
		// but none qualify. An exception other than ClassNotFoundException or
		// NoSuchMethodException ends the loop through the outer catch, and the partly filled list
		// is returned.
		List<DocumentAccessPermissionExtensionPoints> result = null;
		
		SmartdbAPI api = null;
		try {
			api = SmartdbAPI.getServerSmartdbAPI();

			List<ExtensionProperty> extensionProperty = ExtensionPoints.getExtensionPoints().getExtensions(DocumentAccessPermissionExtensionPoints.class.getName());
			if (extensionProperty.isEmpty()) {
				return null;
			} else {
				result = new ArrayList<DocumentAccessPermissionExtensionPoints>();
			}
			
			for (ExtensionProperty extension : extensionProperty) {
				try {
					Class<DocumentAccessPermissionExtensionPoints> clazz = (Class<DocumentAccessPermissionExtensionPoints>) Class.forName(extension.getValue());
					
					try {
						// getDeclaredMethod finds only methods declared on the class itself, so a
						// class that only inherits methodName throws NoSuchMethodException and is
						// skipped with an info log.
						if ((clazz.getConstructor(SmartdbAPI.class)!=null) && (clazz.getDeclaredMethod(methodName, methodParams)!=null)) {
							result.add(clazz.getConstructor(SmartdbAPI.class).newInstance(api));
						}
					} catch (NoSuchMethodException nsme) {
						log.info(extension.getValue() + " without Constructor or " + methodName + " method. ignored", null);
					}
				} catch (ClassNotFoundException cnfe) {
					log.error(extension.getValue() 
							+ "=" + DocumentAccessPermissionExtensionPoints.class.getSimpleName() + " not found, ignored.");
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
			log.error("failed to get DocumentAccessPermissionExtensionPoints", e1);
		}
			
		return result;
	}
	
	public static void executeTableIndexerService(Runnable createIndexTask) {
		// When the system default is true, the task runs on the caller's thread before this
		// returns. Otherwise it is queued on the shared executor, which needs init() to have run.
		if(Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.smartdb.create-data-table-index.sync", false)){
			// テスト等で同期でインデックス作成を待って動作を担保したい場合にシステムデフォルトの設定をtrueにする。
			createIndexTask.run();
		} else {
			getInstance().indexor.submit(createIndexTask);;
		}
	}
	

	static {
		// Runs when the class loads, before any instance exists. The order of these entries is the
		// order that getAvailableItems returns and that addCustomItem searches.
		AVAILABLE_ITEMS = new ArrayList<String>();
		AVAILABLE_ITEMS.add("Label");
		AVAILABLE_ITEMS.add("DesignImage");
		AVAILABLE_ITEMS.add("DesignLink");
		AVAILABLE_ITEMS.add("Text");
		AVAILABLE_ITEMS.add("Number");
		AVAILABLE_ITEMS.add("LongText");
		AVAILABLE_ITEMS.add("RichText");
		AVAILABLE_ITEMS.add("CheckBox");
		AVAILABLE_ITEMS.add("Radio");
		AVAILABLE_ITEMS.add("Select");
		AVAILABLE_ITEMS.add("SelectInput");
		AVAILABLE_ITEMS.add("Date");
		AVAILABLE_ITEMS.add("FileFolder");
		AVAILABLE_ITEMS.add("Image");
		AVAILABLE_ITEMS.add("AccountList");
		AVAILABLE_ITEMS.add("AccountChoice");
		AVAILABLE_ITEMS.add("Link"); //リンク
		AVAILABLE_ITEMS.add("DocLink"); //文書リンク
		AVAILABLE_ITEMS.add("BinderLink"); //文書種別リンク
		AVAILABLE_ITEMS.add("Counter");
		AVAILABLE_ITEMS.add("DataRecordSelector"); //データレコード選択 
		AVAILABLE_ITEMS.add("DynaChangeableLabel");
		
		// Sets LongTextItem limits of 160 columns and 80 rows at class load; the same values are
		// set again at the end of this block.
		LongTextItem.setMaxCols(160);
		LongTextItem.setMaxRows(80);
	
		AVAILABLE_MASTERMODE_ITEMS = new ArrayList<String>();
		AVAILABLE_MASTERMODE_ITEMS.add("Text");
		AVAILABLE_MASTERMODE_ITEMS.add("Number");
		AVAILABLE_MASTERMODE_ITEMS.add("LongText");
		AVAILABLE_MASTERMODE_ITEMS.add("CheckBox");
		AVAILABLE_MASTERMODE_ITEMS.add("Radio");
		AVAILABLE_MASTERMODE_ITEMS.add("Select");
		AVAILABLE_MASTERMODE_ITEMS.add("Date");
		AVAILABLE_MASTERMODE_ITEMS.add("AccountList");
		AVAILABLE_MASTERMODE_ITEMS.add("AccountChoice");
		
		LongTextItem.setMaxCols(160);
		LongTextItem.setMaxRows(80);
	}

	/**
	 * A RoleException while loading is only traced, leaving that field null, so a first run falls
	 * through to creating the missing objects.
	 */
	public void initSystemAdministrators() throws RoleException {
		AuthorityManager authorityManager = Application.getHibikiApplication().getAuthorityManager();
		RoleManager roleManager = Application.getHibikiApplication().getRoleManager();

		try {
			brdAdminAuthority = authorityManager.loadAuthority(101);
			brdAdminRole = roleManager.loadRole(79, null);
			anyBrdAdminRole = roleManager.loadRole(801, null);
		} catch (RoleException e) {
			if (log.isTraceEnabled()) {
				log.trace("AuthorizerImpl() caught an Exception: " + e.getMessage() + ", maybe this is the first time");
			}
		}

		// Only the missing objects are created, because installSystemAuthority checks each field
		// separately.
		if ((brdAdminAuthority == null) || (brdAdminRole == null) || (anyBrdAdminRole==null)) {
			installSystemAuthority();
			
		}

		// A new administrators object is built on every call, using authority 101 and role 79.
		brdAdmin = new SystemAdministratorsImpl();
		brdAdmin.setAuthority(brdAdminAuthority);
		brdAdmin.setRole(brdAdminRole);
	}

	/**
	 * BRD系のロール、権限をインストールします。
	 * @throws RoleException 
	 */
	private void installSystemAuthority() throws RoleException {
		// Role 79 gets authority 101 added to its authority list, while role 801 is saved with no
		// authority. Any RoleException is logged and rethrown, which also ends init().
		try {
			AuthorityManager authorityManager = Application.getHibikiApplication().getAuthorityManager();
			RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
			
			if (brdAdminAuthority == null) {
				brdAdminAuthority = authorityManager.createNewAuthority();
				brdAdminAuthority.setId(101);
				brdAdminAuthority.setName("BRD ADMINISTRATOR");
				authorityManager.saveAuthority(brdAdminAuthority, null);
			}

			if (brdAdminRole == null) {
				brdAdminRole = roleManager.createNewRole();
				brdAdminRole.setRoleId(79);
				brdAdminRole.setRoleName("BRD ADMINISTRATOR");
				brdAdminRole.getAuthorityList().add(brdAdminAuthority);
				roleManager.saveRole(brdAdminRole, null);
			}

			if (anyBrdAdminRole == null) {
				anyBrdAdminRole = roleManager.createNewRole();
				anyBrdAdminRole.setRoleId(801);
				anyBrdAdminRole.setRoleName("BRD ANY BINDER ADMINISTRATOR");
				roleManager.saveRole(anyBrdAdminRole, null);
			}

			if (log.isInfoEnabled()) {
				log.info("BRD administrator authority is successfully installed.");
			}
		} catch (RoleException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
}
