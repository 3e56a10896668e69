/*
 * Supplies the SOAP classes with a SmartdbAPI bound to a given account, and with the shared log
 * they write warnings to.
 */
package jp.co.fenritia.hibiki.smartdb.soap;

import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.hibiki.smartdb.api.APIFactory;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class GetAPI {
    /**
     * One factory instance is shared by every call.
     */
    private static APIFactory factory = new ServerFactory();
    
    static Log log = LogFactory.getLog("jp.co.fenritia.hibiki.smartdb.soap");

    /**
     * Looks up the account by its mid, builds an API for it and syncs the factory context. If
     * syncing fails, thread-local session values are cleared before the error is rethrown
     * unchecked.
     */
    static SmartdbAPI getSmartdbAPI(int sessionUserMid) {
        var sessionUser = HbkAccountCache.getCache().getAccount(sessionUserMid);
        var api = new SmartdbAPI(factory, sessionUser);
        try {
            factory.syncContext(api.getContext());
        } catch (Exception e) {
            SessionValidator.clearThreadLocalValues();
            throw new RuntimeException(e);
        }
        return api;
    }
}
