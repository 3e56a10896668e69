/*
 * Builds the server-side implementations of the SmartDB API managers and moves request-bound user,
 * locale and time zone between the servlet session state and an API runtime context. The workflow
 * process manager and the category manager are loaded by class name through reflection, so a
 * missing or failing class surfaces as a RuntimeException only when it is requested. initContext
 * fills only values the context lacks, and syncContext pushes context values back into the request
 * state in stand-alone mode only.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import jp.co.fenritia.hibiki.api.common.HbkSession;
import jp.co.fenritia.hibiki.api.common.HbkXmlConfig;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.smartdb.api.APIFactory;
import jp.co.fenritia.hibiki.smartdb.api.APIRuntimeContext;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.BinderPropertiesDefnManager;
import jp.co.fenritia.hibiki.smartdb.api.CategoryManager;
import jp.co.fenritia.hibiki.smartdb.api.DocumentHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.AuthorityException;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

/**
 * APIFactoryServerサイド実装クラス
 *
 *
 */
public class ServerFactory implements APIFactory {

	/**
	 * {@inheritDoc}
	 */
	public DocumentManager createDocumentManager(
			 SmartdbAPI api) {
		return new ServerDocumentManager(api);
	}

	/**
	 * {@inheritDoc}
	 */
	public BinderManager createBinderManager(
			SmartdbAPI api) {
		return new ServerBinderManager(api);
	}

	/**
	 * {@inheritDoc}
	 */
	public DocumentHierarchyManager createDocumentHierarchyManager(
			SmartdbAPI api) {
		// Uses the constructor without a session, so each hierarchy operation opens and closes its
		// own database session.
		return new ServerDocumentHierarchyManager(api);
	}

	/**
	 * {@inheritDoc}
	 */
	public ProcessManager createProcessManager(SmartdbAPI api) {
		try {
			// Reflection needs a public constructor taking a SmartdbAPI; any lookup or
			// construction failure is wrapped with its cause.
			return (ProcessManager) Class.forName(
					"jp.co.fenritia.hibiki.workflow.smartdb.ServerProcessManager")
					.getConstructor(SmartdbAPI.class).newInstance(api);
		} catch (Exception e) {
			throw new RuntimeException("failed to load ServerProcessManager", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public HbkSession getHbkSession() {
		return new ServerHbkSession(SessionValidator.getRequestContext());
	}

	/**
	 * {@inheritDoc}
	 */
	public void initContext(APIRuntimeContext context) throws Exception {
		if(context == null) {
			return;
		}

		// In stand-alone mode a missing request account is not an error, and the user simply stays
		// unset.
		if(Application.getHibikiApplication().isStandAlone()) {
			if(context.getUser() == null && SessionValidator.getRequestAccount() != null) {
				context.setUser(SmartdbAPI.getAccount(SessionValidator.getRequestAccount().getId()));
			}
		}else {
			// Outside stand-alone mode, a request context present with no account means the caller
			// is not authenticated, so setup is refused.
			if(context.getUser() == null && SessionValidator.getRequestContext() != null
					&& SessionValidator.getRequestAccount() == null) {
				throw new AuthorityException("init SmartdbAPI failure because of not Authenticated");
			}

			if(context.getUser() == null && SessionValidator.getRequestAccount() != null) {
				context.setUser(SmartdbAPI.getAccount(SessionValidator.getRequestAccount().getId()));
			}
		}
		
		// Locale and time zone are copied only when the context has none and the request supplies
		// one, so values set by the caller win.
		if(context.getLocale() == null && SessionValidator.getRequestLocale() != null) {
			context.setLocale(SessionValidator.getRequestLocale());
		}
		
		if(context.getTimezone() == null && SessionValidator.getRequestTimeZone() != null) {
			context.setTimezone(SessionValidator.getRequestTimeZone());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void syncContext(APIRuntimeContext context) throws Exception {
		if(context == null) {
			return;
		}

		// Only stand-alone mode writes context values back into the request state.
		if(!Application.getHibikiApplication().isStandAlone()) {
			return;
		}
		
		if(context.getUser() != null) {
			SessionValidator.setRequestAccount(ServerService.getInsuiteAccount(context.getUser()));
		}
		
		if(context.getLocale() != null) {
			SessionValidator.setApiLocale(context.getLocale());
		}
		
		if(context.getTimezone() != null) {
			SessionValidator.setApiTimeZone(context.getTimezone());
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	public BinderPropertiesDefnManager createBinderPropertiesDefnManager(
			SmartdbAPI api) {
		return new ServerBinderPropertiesDefnManager(api);
	}

	/**
	 * {@inheritDoc}
	 */
	public CategoryManager createCategoryManager() {
		try {
			// Needs a public no-argument constructor; any failure is wrapped in a
			// RuntimeException.
			return (CategoryManager) Class.forName(
					"jp.co.fenritia.hibiki.smartdb.category.ServerCategoryManager")
					.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("failed to load ServerCategoryManager", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearThreadLocalValues() {
		
	}

	public HbkXmlConfig loadHbkXmlConfig(String fileName) throws IOException {
		// Absolute paths are used as given; relative names are resolved through the application's
		// configuration file lookup.
		File file = Paths.get(fileName).isAbsolute() ? new File(fileName)
				  : Application.getHibikiApplication().getConfFile(fileName);
		return new ServerHbkXmlConfig(file);
	}

	
}
