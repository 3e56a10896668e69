/*
 * Delegation data for the sanction module, built on the singleton delegation, hierarchy and
 * route-hierarchy DAOs. The read methods build result objects from several DAO calls that share
 * one DatabaseSessionQueryRunner. Saves and update-date reads open a DatabaseSession and close it
 * in a finally block. getDelegIn first rebuilds the delegation hierarchy of every group the
 * account is delegated in, then reads the delegations again. It keeps those that are valid and in
 * their period, one per level, with their route details merged. isDelegate runs getDelegIn for the
 * active generation and checks whether anything is left.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionDelegationManager;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionDelegationDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegInfoHead;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegation;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegationHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

public class SanctionDelegationManagerImpl implements SanctionDelegationManager {

    private static Log log = LogFactory.getLog(SanctionDelegationManagerImpl.class);

    /**
     * Each DAO singleton is fetched once, when the instance is created, and reused by every call.
     */
    private SanctionDelegationDAO dao = SanctionDelegationDAO.getInstance();

    private SanctionHierarchyDAO shdao = SanctionHierarchyDAO.getInstance();

    private SanctionRouteHierarchyDAO srhdao = SanctionRouteHierarchyDAO.getInstance();

    public SanctionDelegationManagerImpl(){
    }

    @Override
    public SanctionDelegInfoHead getDelegInfoHead(int gid, int generationId) throws SanctionException{
        // The header holds the superiors of group gid from Sanction and its hierarchy levels from
        // the hierarchy DAO, both for the given generation.
        SanctionDelegInfoHead head = new SanctionDelegInfoHead();

        // get parent group and head
        head.setPp(Sanction.getInstance().getGroupSuperiorList(gid, generationId));

        // get sanction hierarchy levels
        head.setLevels(shdao.getLevelsByGid( new DatabaseSessionQueryRunner(), gid,  generationId));

        return head;
    }

    @Override
    public SanctionDelegationHierarchy getDelegHierarchy(int gid,
            long levelId, int generationId) throws SanctionException{
        SanctionDelegationHierarchy dh = new SanctionDelegationHierarchy();
        // One runner serves both reads; the delegation read passes levelId with fixed values -1
        // and 0 in its last two arguments.
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        // get sanction hierarchy route
        dh.setRoutes(srhdao.getSanctionRoutes(q, generationId));

        // get sanction detail
        dh.setDelegs(dao.getSanctionDelegAndDetail(q, gid, levelId, -1, 0));

        return dh;
    }

    @Override
    public Map<Long, SanctionRoute> getSanctionRoutesByIds(
            DatabaseSessionQueryRunner q, List<Long> routeIds,
            int generationId) throws SanctionException {
        return srhdao.getSanctionRoutesByIds(q, routeIds, generationId);
    }

    @Override
    public Map<Long, SanctionRoute> getSanctionRoutesByIds(
            DatabaseSessionQueryRunner q, List<Long> routeIds, int generationId, boolean withDelete) throws SanctionException{
        return srhdao.getSanctionRoutesByIds(q, routeIds, generationId, withDelete);
    }

    @Override
    public String[] getMaxUpdDate(int gid, long levelId, int generationId) throws SanctionException {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            // The arguments are the same as in the check inside save, so the dates a view reads
            // here are the ones save compares against.
            return dao.getMaxUpdDate(db.getConnection(), gid, levelId, 0);
        } finally {
            db.close();
        }
    }

    @Override
    public int save(int gid, long levelId, List<SanctionDelegation> delegs,
            List<SanctionDelegDetail> details, int generationId, String[] maxUpdDatesFromView) throws SanctionException{
        // view didn't change data, so didn't exec insert update
        if ((delegs == null || delegs.size() == 0)
                && (details == null || details.size() == 0)) {
            return 1;
        }

        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            // Optimistic check: the two stored update dates are re-read just before writing and
            // compared pairwise with those the view read earlier, so maxUpdatesFromView needs at
            // least two entries.
            String[] maxUpdDate = dao.getMaxUpdDate(db.getConnection(), gid, levelId, 0);
            if (SanctionDAO.isOtherUserUpdate(maxUpdDate[0], maxUpdDatesFromView[0]) ||
                    SanctionDAO.isOtherUserUpdate(maxUpdDate[1], maxUpdDatesFromView[1])){
                log.warn("other user change sanction deleg hierarch tables ,so can not save sanction hierarch ");
                // If either pair shows another user's change, nothing is written and 2 is
                // returned.
                return 2;
            }
            // Otherwise the DAO's result is returned and the session is closed in the finally
            // block.
            return dao.save(db, delegs, details, 0);
        } finally {
            db.close();
        }
    }

    @Override
    public void getDelegIn(int accountId, int generationId,  SanctionDelegationHierarchy dh, Map<Integer, SanctionDelegInfoHead> headers) throws SanctionException{
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        dh.setRoutes(srhdao.getSanctionRoutes(q, generationId));
        // Same DAO read as in getDelegHierarchy, but with gid and levelId given as -1 and the
        // account id set, giving every delegation of this account.
        List<SanctionDelegation> delegs = dao.getSanctionDelegAndDetail(q, -1, -1, accountId, 0);
        List<SanctionDelegation> delegResults = new ArrayList<SanctionDelegation>();
        String now = DateUtil.serializeDate();
        if ( delegs != null ) {
            for(SanctionDelegation d: delegs ) {
                // Each rebuild opens and closes its own session, and a group appearing in several
                // delegations is rebuilt each time.
                rebuildDelegHierarchy(d.getGroup().getId(), generationId);
            }

            // Read again so the filter below sees the data after the rebuilds, not the first read.
            delegs = dao.getSanctionDelegAndDetail(q, -1, -1, accountId, 0);

            if ( delegs != null ) {
                for(SanctionDelegation d: delegs ) {
                    boolean isDelegSame = false; 
                    // An empty start becomes "0" and an empty end becomes "9", so under the string
                    // comparison with the serialized current date an open bound sorts before or
                    // after the date's first digit.
                    String startDate = StringUtil.isEmpty(d.getDelegStart()) ? "0" : d.getDelegStart();
                    String endDate = StringUtil.isEmpty(d.getDelegEnd()) ? "9" : d.getDelegEnd();
                    boolean inPeriod = (now.compareTo(startDate) >= 0 && now.compareTo(endDate) <= 0) ;
                    // Only delegations with valid flag 1 whose period contains now are kept.
                    if (d.getValidFlg() == 1 && inPeriod ){
                        for(SanctionDelegation deleg : delegResults){
                            // A delegation at a level already in the results is not added again;
                            // its details with route ids not yet present are appended to the kept
                            // one. For example, routes {1,2} then {2,3} at one level end as a
                            // single delegation with routes {1,2,3}.
                            if( deleg.getLevelId() == d.getLevelId()){
                                isDelegSame = true;
                                for(SanctionDelegDetail sd1 : d.getDetails()){
                                    boolean isRouteSame =  false;
                                    for(SanctionDelegDetail sd2 : deleg.getDetails()){
                                        if(sd1.getRouteId() == sd2.getRouteId()){
                                            isRouteSame = true;
                                            break;
                                        }
                                    }
                                    if( !isRouteSame){
                                        deleg.getDetails().add(sd1);
                                    }
                                }
                            }
                        }
                        // The first delegation seen for a level is kept, and the header for its
                        // group is built only if the caller's headers map has none yet, so each
                        // group is looked up once.
                        if( !isDelegSame ) {
                            delegResults.add(d);
                            if(headers.get(d.getGroup().getId()) == null) {
                                SanctionDelegInfoHead head = getDelegInfoHead(d.getGroup().getId(), generationId);
                                headers.put(d.getGroup().getId(), head);
                            }
                        }
                    }
                }
            }
        }

        // The results go out through dh and headers, which the caller owns and this method fills
        // in place.
        dh.setDelegs(delegResults);
    }

    @Override
    public void rebuildDelegHierarchy(int gid, int generationId)
            throws SanctionException {
        DatabaseSession db = Application.getHibikiApplication()
                .getDatabaseSession();
        try {
            dao.rebuildDelegHierarchy(db, gid, generationId);
        } finally {
            db.close();
        }
    }

    @Override
    public boolean isDelegate(int accountId) {
        // The check always uses the active account generation, not one chosen by the caller.
        int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
        SanctionDelegationHierarchy hierarchy = new SanctionDelegationHierarchy();
        Map<Integer, SanctionDelegInfoHead> headers = new HashMap<Integer, SanctionDelegInfoHead>();
        try {
            getDelegIn(accountId, generationId, hierarchy, headers);
        } catch (SanctionException e) {
            // The exception is logged and not rethrown; if it came before setDelegs, the list
            // stays unset and the method returns false.
            log.error("Failed to get Delegation Info for account:"+ accountId, e);
        }
        return hierarchy.getDelegs() != null && hierarchy.getDelegs().size() != 0;
    }

    @Override
    public Map<Long, SanctionDelegation> getDelegationMap(int accountId, int generationId) throws SanctionException {
        Map<Long, SanctionDelegation> map = new HashMap<Long, SanctionDelegation>();
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        // Unlike the other reads, this one passes generationId in the last argument rather than 0.
        List<SanctionDelegation> delegs = dao.getSanctionDelegAndDetail(q, -1, -1, accountId, generationId);
        if ( delegs != null) {
            for(SanctionDelegation deleg : delegs ) {
                // Keyed by delegation id, so a later delegation with the same id replaces an
                // earlier one.
                map.put(deleg.getDelegId(), deleg);
            }
        }
        return map;
    }
}
