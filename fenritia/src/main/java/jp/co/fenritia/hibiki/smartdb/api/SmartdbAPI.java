/*
 * Entry point that binds an APIFactory to an APIRuntimeContext, which holds the session user and
 * keyed values, and hands out managers created lazily by that factory. The factory is either
 * passed in or chosen by APIFactoryType and loaded by reflection from a fixed class name; each
 * constructor calls initContext on it once. getStandaloneSmartdbAPI caches standalone instances
 * per thread until clearThreadLocalValues removes them, while getServerSmartdbAPI builds a new
 * instance on every call. The document convenience methods resolve binder keys through the
 * BinderManager, delegate to the DocumentManager and log the session user id.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.HbkSession;
import jp.co.fenritia.hibiki.api.common.HbkXmlConfig;
import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmartdbAPI {

	/**
	 * Both names are loaded by reflection in createAPIFactory. clearThreadLocalValues also
	 * compares the factory's class name with STANDALONE_FACTORY to detect standalone mode.
	 */
	private static final String SERVER_FACTORY = "jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory";

	private static final String STANDALONE_FACTORY = "jp.co.fenritia.hibiki.smartdb.api.server.StandaloneFactory";

	/**
	 * 開発社内用管理者ユーザー
	 */
	private static final int INSUITE_SYS_ADMIN_MID = 1000000;

	/**
	 * 開発社内用管理グループ
	 */
	private static final int INSUITE_ROOT_GID = 2000000;

  /**
   * Selects which of the two factory class names createAPIFactory loads.
   */
  public enum APIFactoryType {
    Server,
    Standalone
  };

	private static final Log log = LogFactory.getLog(SmartdbAPI.class);

	/**
	 * All manager creation, context initialisation and syncing go through this factory.
	 */
	private final APIFactory factory;
	/**
	 * Not final: setContext can swap it, after which getSessionUser and the log lines read from
	 * the new context.
	 */
	private APIRuntimeContext context;

	/**
	 * Each manager field starts null, is filled by its getter on first call and is reused after
	 * that.
	 */
	private DocumentManager documentManager;
	private DocumentHierarchyManager documentHierarchyManager;
	private BinderManager binderManager;
	private ProcessManager processManager;
	private BinderPropertiesDefnManager binderPropertiesDefnManager;
	private CategoryManager categoryManager;

	/**
	 * Holds at most one standalone instance per thread; getStandaloneSmartdbAPI sets it and
	 * clearThreadLocalValues removes it.
	 */
	private static ThreadLocal<SmartdbAPI> apiThreadLocal = new ThreadLocal<SmartdbAPI>();

	/**
	 * Used only by the factory-type constructor. It never sets a user, so the session user stays
	 * null until setSessionUser is called.
	 */
	private SmartdbAPI(final APIFactory factory) {
		// A null factory is rejected before any context is built: the message is logged and a
		// NullPointerException is thrown.
		if (factory == null) {
			final String errMsg = "APIFactory cannot be null on creating SmartdbAPI instance";
			log.error(errMsg);
			throw new NullPointerException("APIFactory is null");
		}
		this.factory = factory;
    this.context = new APIRuntimeContext();
    // Any exception from initContext is wrapped in RuntimeException, since this constructor
    // declares no checked exceptions.
    try {
      this.factory.initContext(this.context);
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
	}

	/**
	 * The user is set on the context before initContext runs, so the factory receives a context
	 * that already holds the user.
	 */
	public SmartdbAPI(final APIFactory factory, final Account user) {
		if (factory == null) {
			final String errMsg = "APIFactory cannot be null on creating SmartdbAPI instance";
			log.error(errMsg);
			throw new NullPointerException("APIFactory is null");
		}
		this.factory = factory;
	    this.context = new APIRuntimeContext();
	    this.context.setUser(user);
	    try {
	      this.factory.initContext(this.context);
	    } catch (final Exception e) {
	      throw new RuntimeException(e);
	    }
	}

	private SmartdbAPI(final APIFactoryType factoryType) throws Exception {
		this(createAPIFactory(factoryType));
	}

	/**
	 * Resolves the numeric account id through the shared HbkAccountCache before the factory is
	 * created.
	 */
	public SmartdbAPI(final APIFactoryType factoryType, final int accountId) throws Exception {
		this(factoryType, SmartdbAPI.getAccount(accountId));
	}
  /**
   * Same as the id form, but the account is looked up by login id.
   */
  public SmartdbAPI(final APIFactoryType factoryType, final String loginId) throws Exception {
    this(factoryType, SmartdbAPI.getAccountByLoginId(loginId));
  }

	public SmartdbAPI(final APIFactoryType factoryType, final Account user) throws Exception {
		this(createAPIFactory(factoryType), user);
	}

	/**
	 * The method is synchronized on the class, but the cached instance is per thread. If the
	 * current thread already holds an instance, it is returned. Otherwise a new standalone
	 * instance is built, its context synced to the factory, and the instance stored for this
	 * thread. Later calls on the same thread reuse it until clearThreadLocalValues removes it.
	 */
	public synchronized static SmartdbAPI getStandaloneSmartdbAPI() throws Exception {
		if (apiThreadLocal.get() != null) {
			return apiThreadLocal.get();
		}

		final SmartdbAPI api = new SmartdbAPI(APIFactoryType.Standalone);
		// syncContext runs after the constructor's initContext, and no user has been set yet at
		// this point.
		api.factory.syncContext(api.context);

		apiThreadLocal.set(api);
		return api;
	}

	/**
	 * Builds a fresh instance on every call and stores nothing per thread, so
	 * clearThreadLocalValues has nothing to remove for it.
	 */
	public synchronized static SmartdbAPI getServerSmartdbAPI() throws Exception {
		final SmartdbAPI api = new SmartdbAPI(APIFactoryType.Server);

		return api;
	}

	@SuppressWarnings("unchecked")
	private static APIFactory createAPIFactory(final APIFactoryType factoryType) throws Exception {
		if (factoryType == null) {
			final String errMsg = "APIFactoryType cannot be null on creating SmartdbAPI instance";
			log.error(errMsg);
			throw new NullPointerException("APIFactoryType is null");
		}

		String clazzName = null;
		switch (factoryType) {
		case Server:
      clazzName = SERVER_FACTORY;
			break;
		case Standalone:
      clazzName = STANDALONE_FACTORY;
			break;
		// Cannot be reached with the two current enum constants, but it keeps the switch complete
		// if a constant is added.
		default:
			log.error(factoryType + " type is not supported, abort");
			throw new UnsupportedOperationException();
		}

		try {
			final Class<APIFactory> clazz = (Class<APIFactory>) Class.forName(clazzName);
			try {
				return clazz.newInstance();
			} catch (final Exception e) {
				log.error("Default constructor for " + factoryType + "Factory is not accessible, abort");
				throw e;
			}
		} catch (final ClassNotFoundException e) {
			log.error("Class " + clazzName + " not found, abort");
			throw e;
		}
	}

	/**
	 *
	 * @return セッションユーザ。
	 */
	public Account getSessionUser() {
		return context.getUser();
	}

	/**
	 *
	 * @param account nullの場合、セッションユーザを無効化する
	 */
	public void setSessionUser(final Account account) throws Exception {
		// The factory is synced right after the user changes, so it is updated with the new user
		// before any further call.
		context.setUser(account);
		factory.syncContext(context);
	}

  /**
   * Both lookups go through getAccount with a fixed id constant, so the result is whatever the
   * account cache holds for that id.
   */
  public static Account getRootAccount() {
    return SmartdbAPI.getAccount(SmartdbAPI.INSUITE_ROOT_GID);
  }
  public static Account getSysAdminAccount() {
    return SmartdbAPI.getAccount(SmartdbAPI.INSUITE_SYS_ADMIN_MID);
  }
  public static Account getAccount(final int accountId) {
    return HbkAccountCache.getCache().getAccount(accountId);
  }
  public static Account getAccountByLoginId(final String loginId) {
    return HbkAccountCache.getCache().getAccountByLoginId(loginId);
  }
	public Object getContext(final String key) {
		return context.get(key);
	}

	/**
	 * Replaces the context without calling initContext or syncContext on the factory.
	 */
	public void setContext(final APIRuntimeContext context) {
		this.context = context;
	}

	public APIRuntimeContext getContext() {
		return context;
	}

	/**
	 * A null key is ignored without error; a null value is stored as given.
	 */
	public void setContext(final String key, final Object value) {
		if (key != null) {
			context.put(key, value);
		}
	}

	  /**
	   * Returns a copy of the key set, so changing the list does not alter the context.
	   */
	  public List<String> getContextKeyList() {
	    return new ArrayList<String>(context.keySet());
	  }

	/**
	 * Loads through the DocumentManager and, at info level, logs the session user id with the
	 * binder and record ids. The user id is logged as 0 when no user is set.
	 */
	public APIDocument loadDocument(final long binderId, final long recordId) throws Exception {
		final APIDocument doc = getDocumentManager().loadDocument(binderId, recordId);
		if (log.isInfoEnabled()) {
			final Account sessionUser = context.getUser();

			log.info(String.format("API: %d loaded document %d %d", (sessionUser == null) ? 0 : sessionUser.getId(),
					binderId, recordId));
		}

		return doc;
	}
	/**
	 * The key is resolved to a binder id first. The Long result is unboxed when passed to the long
	 * overload, so a null id throws NullPointerException.
	 */
	public APIDocument loadDocument(final String binderKey, final long recordId) throws Exception {
    final Long binderId = getBinderManager().findBinderIdByKey(binderKey);
    return loadDocument(binderId, recordId);
	}
  /**
   * Logs the same "loaded document" message as loadDocument, so log lines do not tell the two
   * kinds of load apart.
   */
  public APIDocument loadEmptyDocument(final long binderId, final long recordId) throws Exception {
    final APIDocument doc = getDocumentManager().loadEmptyDocument(binderId, recordId);
    if (log.isInfoEnabled()) {
      final Account sessionUser = context.getUser();

      log.info(String.format("API: %d loaded document %d %d", (sessionUser == null) ? 0 : sessionUser.getId(),
          binderId, recordId));
    }

    return doc;
  }
  public APIDocument loadEmptyDocument(final String binderKey, final long recordId) throws Exception {
    final Long binderId = getBinderManager().findBinderIdByKey(binderKey);
    return loadEmptyDocument(binderId, recordId);
  }

  /**
   * Delegates straight to the DocumentManager and writes no log line.
   */
  public APIDocument copyDocument(final APIDocument doc) throws Exception {
    return getDocumentManager().copyDocument(doc);
  }

	public APIDocument newDocument(final long binderId) throws Exception {
	  return getDocumentManager().newDocument(binderId);
	}
	public APIDocument newDocument(final String binderKey) throws Exception {
	  return newDocument(getBinderManager().findBinderIdByKey(binderKey));
	}

	public APIDocument newDefaultDocument(final long binderId) throws Exception {
	  return getDocumentManager().newDefaultDocument(binderId);
	}
	public APIDocument newDefaultDocument(final String binderKey) throws Exception {
	  return newDefaultDocument(getBinderManager().findBinderIdByKey(binderKey));
	}

	/**
	 * isNew is captured before the save, and a record id of 0 counts as new; the log line
	 * afterwards reads the binder and record ids again from the document.
	 */
	public void saveDocument(final APIDocument doc) throws Exception {
		final boolean isNew = (doc.getRecordId() == 0);
		getDocumentManager().saveDocument(doc);
		if (log.isInfoEnabled()) {
			final Account sessionUser = context.getUser();

			log.info(String.format("API: %d saved %s document %d %d",
					(sessionUser == null) ? 0 : sessionUser.getId(), (isNew ? "saved new" : "updated"), doc.getBinderId(),
					doc.getRecordId()));
		}
	}

	/**
	 * The log line is written only after the delete returns, so a failed delete throws without
	 * logging.
	 */
	public void deleteDocument(final long binderId, final long recordId) throws Exception {
		getDocumentManager().deleteDocument(binderId, recordId);

		if (log.isInfoEnabled()) {
			final Account sessionUser = context.getUser();

			log.info(String.format("API: %d deleted document %d %d",
					(sessionUser == null) ? 0 : sessionUser.getId(), binderId, recordId));
		}
	}

	   public void deleteDocument(final String binderKey, final long recordId) throws Exception {
	     // The Long from findBinderIdByKey is unboxed into a local long before deleteDocument is
	     // called.
	     final long binderId = getBinderManager().findBinderIdByKey(binderKey);
	     deleteDocument(binderId, recordId);
	   }

	/**
	 * Created by the factory, with this instance passed in, on first call and reused afterwards;
	 * each manager getter below follows the same lazy pattern.
	 */
	public DocumentManager getDocumentManager() {
		if (this.documentManager == null) {
			this.documentManager = factory.createDocumentManager(this);
		}
		return this.documentManager;
	}

	public DocumentHierarchyManager getHierarchyDocumentManager() {
		if (this.documentHierarchyManager == null) {
			this.documentHierarchyManager = factory.createDocumentHierarchyManager(this);
		}
		return this.documentHierarchyManager;
	}

	public BinderManager getBinderManager() {
		if (this.binderManager == null) {
			this.binderManager = factory.createBinderManager(this);
		}
		return this.binderManager;
	}

	public ProcessManager getProcessManager() {
		if (this.processManager == null) {
			this.processManager = factory.createProcessManager(this);
		}
		return this.processManager;
	}

	public BinderPropertiesDefnManager getBinderPropertiesDefnManager() {
		if (this.binderPropertiesDefnManager == null) {
			this.binderPropertiesDefnManager = factory.createBinderPropertiesDefnManager(this);
		}
		return this.binderPropertiesDefnManager;
	}

	/**
	 * Unlike the other manager getters, the factory call for categories is not given this
	 * instance.
	 */
	public CategoryManager getCategoryManager() {
		if (this.categoryManager == null) {
			this.categoryManager = factory.createCategoryManager();
		}
		return this.categoryManager;
	}

	public HbkSession getHbkSession() {
	  return factory.getHbkSession();
	}
	/**
	 * スレッドローカル値のクリーンアップを行う。
	 * スタンドアロンモードでのみ動作し、サーバーモードでは何もしない。
	 */
	public void clearThreadLocalValues() {
      // Standalone mode is detected by comparing the factory's runtime class name with
      // STANDALONE_FACTORY. Any other factory class, including one passed to the public
      // constructor, returns here without clearing anything.
      if (!STANDALONE_FACTORY.equals(factory.getClass().getName())) {
        return;
      }

      factory.clearThreadLocalValues();
		  // After the factory clears its own thread-local state, this removes the cached instance
		  // for the current thread only.
		  apiThreadLocal.remove();
	}

	public HbkXmlConfig loadHbkXmlConfig(final String filename) throws IOException {
	  return factory.loadHbkXmlConfig(filename);
	}

	/**
	 * Both wrappers pass a fixed file name to the factory's loader.
	 */
	public HbkXmlConfig loadHibikiXml() throws IOException {
	  return this.loadHbkXmlConfig("hibiki.xml");
	}

	public HbkXmlConfig loadDefaultXml() throws IOException {
    return this.loadHbkXmlConfig("default.xml");
	}
}
