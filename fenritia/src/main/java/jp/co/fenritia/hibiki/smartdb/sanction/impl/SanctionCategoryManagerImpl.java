/*
 * Category trees and saves for the sanction module, each call handed to the singleton
 * SanctionCategoryDAO. Saving and reading the latest update date each open their own database
 * session and close it in a finally block, so the session is released even when the DAO throws.
 * Overwriting categories between generations runs on a query runner the caller supplies, so the
 * caller controls that work.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.impl;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.SanctionCategoryManager;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionCategoryDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionCategory;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SanctionCategoryManagerImpl implements SanctionCategoryManager{

    private static Log log = LogFactory.getLog(SanctionCategoryManagerImpl.class);

    private SanctionCategoryDAO dao = SanctionCategoryDAO.getInstance();

    public SanctionCategoryManagerImpl() {
    }

    @Override
    public SanctionCategory getSanctionCategoryTree(int generationId) throws SanctionException {
        return dao.getSanctionCategoryTree(generationId);
    }

    @Override
    public SanctionCategory getActiveSanctionCategoryTree() throws SanctionException{
        return dao.getActiveSanctionCategoryTree();
    }

    @Override
    public int saveSanctionCategoryListFromView(int generationId, List<SanctionCategory> list, String maxUpdDateFromView) throws SanctionException{
        // A null or empty list returns 1 at once, without opening a session or calling the DAO.
        if ( list == null || list.size() == 0) {
            return 1;
        }
        // The session is handed to the DAO, which does the save, and is closed here afterwards
        // whatever the outcome.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

        try {
            return dao.saveSanctionCategoryListFromView(db, generationId, list, maxUpdDateFromView);
        } finally {
            db.close();
        }
    }

    @Override
    public String getMaxUpdDate(int generationId) throws SanctionException {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            return dao.getMaxUpdDate(db.getConnection(), generationId);
        } finally {
            db.close();
        }
    }

    @Override
    public void overWriteCategory(DatabaseSessionQueryRunner q, int fromGenID, int toGenID) throws SanctionException {
        // No session is opened or closed here; the work runs on the caller's runner q.
        dao.overWriteCategory(q, fromGenID, toGenID);
    }
}
