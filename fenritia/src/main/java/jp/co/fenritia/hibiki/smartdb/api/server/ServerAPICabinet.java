/*
 * Wraps a Binder as an API cabinet, either from a binder already in hand or by looking one up by
 * id through ServerService.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import jp.co.fenritia.hibiki.smartdb.api.APICabinet;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;

public class ServerAPICabinet extends AbastractServerAPIMatryoshka implements APICabinet {

    private Binder cabinet;

    @Override
    public Binder getAdaptee() {
        return cabinet;
    }

    public ServerAPICabinet(Binder binder) {
        cabinet = binder;
    }

    public ServerAPICabinet(ServerBinderManager manager, long cabinetId) throws Exception {
        Binder _cabinet = ServerService.getBinder(cabinetId);
        // A missing binder is reported as a BinderException naming the id, so this constructor
        // never leaves the cabinet null.
        if (_cabinet != null) {
            cabinet = _cabinet;
        } else {
            throw new BinderException("cabinet[" + cabinetId + "] not existed.");
        }
    }

}
