package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegInfoHead;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegation;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegationHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * Most methods take accountId as an int; save takes a long.
 */
public interface SanctionDelegationManager {
    /**
     * 開始日、終了日、代理者
     * @param generationId
     * @param accountId
     */
    SanctionDelegInfoHead getDelegInfoHead(int generationId, int accountId) throws SanctionException;

    /**
     * Map<Long, SanctionDelegation>   Key:開始日
     * @param generationId
     * @param accountId
     * @throws SanctionException
     */
    Map<Long, SanctionDelegation> getDelegationMap(int generationId, int accountId) throws SanctionException;

    /**
     * Delegation hierarchy for one level and one account within a generation.
     */
    SanctionDelegationHierarchy getDelegHierarchy(int generationId, long levelId, int accountId)
            throws SanctionException;

    /**
     * Same generation, level and account keys as getDelegHierarchy; save takes a String[]
     * maxUpdDate in this same form.
     */
    String[] getMaxUpdDate(int generationId, long levelId, int accountId) throws SanctionException;

    /**
     * 代理承認設定
     * @param generationId
     * @param accountId
     * @param delegInsList
     * @param detailsList
     * @param version
     * @param maxUpdDate
     * @throws SanctionException
     */
    int save(int generationId, long accountId, List<SanctionDelegation> delegInsList,
            List<SanctionDelegDetail> detailsList, int version, String[] maxUpdDate) throws SanctionException;

    /**
     * 代理承認する
     * @param generationId
     * @param accountId
     * @param delegationHierarchy
     * @param delegInMaps
     * @throws SanctionException
     */
    void getDelegIn(int generationId, int accountId, SanctionDelegationHierarchy delegationHierarchy,
            Map<Integer, SanctionDelegInfoHead> delegInMaps) throws SanctionException;

    /**
     * 代理承認をする対象のルートを返す(承認中、最終未承認)
     * @param queryRunner
     * @param routeIds
     * @param generationId
     * @throws SanctionException
     */
    Map<Long, SanctionRoute> getSanctionRoutesByIds(DatabaseSessionQueryRunner queryRunner, List<Long> routeIds,
            int generationId) throws SanctionException;

    /**
     * 代理承認をする対象のルートを返す(承認中、最終未承認)
     * 部門承認を含む
     * @param queryRunner
     * @param routeIds
     * @param generationId
     * @param withPrincipal
     * @throws SanctionException
     */
    Map<Long, SanctionRoute> getSanctionRoutesByIds(DatabaseSessionQueryRunner queryRunner, List<Long> routeIds,
            int generationId, boolean withPrincipal) throws SanctionException;

    /**
     * 部門階層再構築
     * @param generationId
     * @param principalId
     * @throws SanctionException
     */
    void rebuildDelegHierarchy(int generationId, int principalId) throws SanctionException;

    /**
     * 代理経路かどうか
     * @param levelId
     */
    boolean isDelegate(int levelId);
}
