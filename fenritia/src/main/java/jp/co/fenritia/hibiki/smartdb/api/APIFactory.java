package jp.co.fenritia.hibiki.smartdb.api;

import java.io.IOException;

import jp.co.fenritia.hibiki.api.common.HbkSession;
import jp.co.fenritia.hibiki.api.common.HbkXmlConfig;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;

/**
 * Central creator for Smartdb managers. Most creators take the SmartdbAPI instance, but
 * createCategoryManager takes none. initContext sets up a new thread context, and syncContext
 * joins an existing one. State kept in thread locals stays on that thread until
 * clearThreadLocalValues is called there.
 */
public interface APIFactory {
    /**
     * Create a new document manager.
     */
    DocumentManager createDocumentManager(SmartdbAPI api);
    
    /**
     * Create a new binder manager.
     */
    BinderManager createBinderManager(SmartdbAPI api);

    /**
     * Create a new process manager.
     */
    ProcessManager createProcessManager(SmartdbAPI api);

    /**
     * Create a new document hierarchy manager.
     */
    DocumentHierarchyManager createDocumentHierarchyManager(SmartdbAPI api);

    /**
     * Get the HbkSession, not to be confused with the session for the
     * Smartdb API.
     */
    HbkSession getHbkSession();

    /**
     * Create a new category manager.
     */
    CategoryManager createCategoryManager();

    /**
     * Initialize a Smartdb API thread context.
     */
    void initContext(APIRuntimeContext ctx) throws Exception;

    /**
     * Join this Smartdb API session to an existing context.
     */
    void syncContext(APIRuntimeContext ctx) throws Exception;

    /**
     * Create a new binder properties manager.
     */
    BinderPropertiesDefnManager createBinderPropertiesDefnManager(SmartdbAPI api);

    /**
     * Disposes of all smartdb-related thread local variables.
     */
    void clearThreadLocalValues();
    
    /**
     * Load an HbkXmlConfig from the given path.
     */
    HbkXmlConfig loadHbkXmlConfig(String path) throws IOException;
}
