package jp.co.fenritia.hibiki.genlink;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * This is the implementation of LinkManagerFactory.
 * It provides linkManagers for LinkAdaptor and GraphLinkAdaptor.
 * For each call of getLinkManager() only one instance of
 * DatabaseLinkManager or DatabaseGraphLinkManager is created.
 *
 */

public class LinkManagerFactoryImpl implements LinkManagerFactory {

    private DatabaseSession dbSession;
    /**
     * Fetched once per factory, so every manager this factory creates shares the same DAO.
     */
    private GenLinkDAO dao = GenLink.getDAO();

    public LinkManagerFactoryImpl(DatabaseSession dbSession) {
        this.dbSession = dbSession;
    }

    /**
     * Each call builds a new manager bound to this factory's session; no manager is cached or
     * reused.
     */
    public <A,B> LinkManager<A,B> getLinkManager(LinkAdaptor<A,B> la) {
        return new DatabaseLinkManager<A, B>(la, dbSession, dao);
    }

    public <T> GraphLinkManager<T> getLinkManager(GraphLinkAdaptor<T> la) {      
            return new DatabaseGraphLinkManager<T>(la, dbSession, dao);
    }

}
