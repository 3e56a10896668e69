/*
 * Declares the process-side operations for sanction routes: listing a route's processes, checking
 * whether a route exists, inserting and deleting processes, and expanding route hierarchies with
 * their organizations. It also computes progress, handles IPRC records and reads or saves process
 * templates. SanctionRouteProcessAction gets it through Sanction.getInstance() and uses
 * getSanctionRouteProcessList, getSanctionRouteBranchAndDetail, createProcess and
 * getSanctionPrcTltSettings. Insert and delete take a java.sql.Connection, and the IPRC methods a
 * DatabaseSessionQueryRunner, so the caller supplies the database session those calls run on.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.condition.SanctionConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionCategory;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionOrg;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionPrcTltSettings;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteIPRC;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProcess;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * 回覧処理マネージャー<br>
 * 回覧処理向け画面表示・導出情報のロジックを提供します。
 */
public interface SanctionRouteProcessManager {
    /**
     * 回覧処理一覧を取得します。
     * 
     * @param routeId ルートID
     * @param processNumber 処理番号
     * @return 回覧処理一覧
     * @throws SanctionException 継承元エクセプションです。
     */
    List<SanctionRouteProcess> getSanctionRouteProcessList(long routeId, long processNumber) throws SanctionException;

    /**
     * 回覧ルートが存在するか調べる<br>
     * 
     * @param routeId ルートID
     * @return true:存在する、false:存在しない
     * @throws SanctionException 例外
     */
    boolean hasSanctionRoute(long routeId) throws SanctionException;

    /**
     * 回覧ルートが存在するか調べる<br>
     * 
     * @param wfProcess プロセス定義
     * @return true:存在する、false:存在しない
     * @throws SanctionException 例外
     */
    boolean hasSanctionRoute(WfProcessDefinitionFacade wfProcess) throws SanctionException;

    /**
     * 新規に処理を作成します。<br>
     * 
     * @param connection コネクション
     * @param process 回覧処理
     * @throws SanctionException 例外
     */
    void insertSanctionRouteProcess(Connection connection, SanctionRouteProcess process) throws SanctionException;
    /**
     * 処理を削除します。
     * 
     * @param conn コネクション
     * @param processId 処理ID
     * @return 削除件数
     * @throws SanctionException
     */
    int deleteSanctionRouteProcess(Connection conn, long processId) throws SanctionException;

    /**
     * Returns nothing, so its result can reach the caller only through the category or categoryMap
     * arguments. The map holds lists of SanctionRoute keyed by Long.
     */
    void getCategoryAndTopRouteList(int generationId, SanctionCategory category, Map<Long, List<SanctionRoute>> categoryMap) throws SanctionException;

    /**
     * Takes an already built routeHierarchy plus a map of existing organizations and returns
     * organizations grouped under two Long keys. Compare the next method, which starts from a top
     * route id instead.
     */
    Map<Long, Map<Long, SanctionOrg>> getProcessExpandInfoWithOwner(int generationId, SanctionRouteHierarchy routeHierarchy, Map<Long, Map<Integer, SanctionOrg>> existingRouteHierarchyMap) throws SanctionException;

    Map<Long, SanctionRouteHierarchy> getRouteExpandInfoWithoutOwner(long topRouteId, int generationId) throws SanctionException;

    /**
     * getProcessMappings passes in an empty list and map and reads them afterwards. The branches,
     * and their details per Long key, therefore come back through these two arguments rather than
     * a return value.
     */
    void getSanctionRouteBranchAndDetail(long parentId, int generationId, List<SanctionRouteBranch> routeBranch, Map<Long, List<SanctionRouteBranchDetail>> routeBranchDetail) throws SanctionException;

    /**
     * 回覧ルートの進捗情報を取得します。
     * 
     * @param routeId ルートID
     * @param processId 処理ID
     * @param processNumber 処理番号
     * @param binderId バインダーID
     * @param generationId ユーザー世代ID
     * @param templateId テンプレートID
     * @param owner アカウント
     * @param sessionUser セッションユーザー
     * @param isRegisterFormRequire 登録フォーム要否
     */
    SanctionRouteProgress getSanctionRouteProgress(long routeId, long processId, long processNumber, long binderId, int generationId,long templateId,
            Account owner, Account sessionUser, boolean isRegisterFormRequire) throws SanctionException;

    /**
     * Also void: the expansion comes back only through the routeHierarchy and orgMap arguments.
     */
    void getRouteExpandHierarchy(long rootId, int generationId, SanctionRouteHierarchy routeHierarchy, Map<Long, Map<Integer, SanctionOrg>> orgMap) throws SanctionException;

    /**
     * doCreate calls this only after ProcessAuthorityManager.canDefineProcess has passed. A
     * SanctionException thrown here becomes the errorMessage of that action's JSON response.
     */
    void createProcess(SanctionRouteProcessForm form, Account user) throws SanctionException;

    /**
     * This method and insertRouteIPRC both take the caller's DatabaseSessionQueryRunner, so the
     * caller decides which session they run in.
     */
    SanctionRouteIPRC getSanctionRouteIPRC(DatabaseSessionQueryRunner queryRunner, long procId) throws SanctionException;

    long insertRouteIPRC(DatabaseSessionQueryRunner queryRunner, SanctionRouteIPRC iprc) throws SanctionException;

    /**
     * conditionMapping uses the same Map<Long, SanctionConditionMapping> shape that
     * SanctionRouteProcessAction reads from WfActivity_SanctionRoute.getConditionMappings and
     * checks per branch route id.
     */
    long mapProcessRouteBranch(SanctionRoute sanctionRoute, BinderRecord binder,
            SanctionRouteHierarchy routeHierarchy,
            Map<Long, SanctionConditionMapping> conditionMapping,
            Map<Long, Map<Integer, SanctionOrg>> existingRouteHierarchyMap, Account owner, Account sessionUser) throws SanctionException;

    /**
     * Both getAdditionalSanctioner overloads declare plain Exception rather than
     * SanctionException, so callers must handle any checked exception.
     */
    AccountList getAdditionalSanctioner(int generationId, int sectionId, long processNo) throws Exception;

    /**
     * The list form takes several section ids at once and returns one AccountList per Integer key,
     * instead of calling the single-section form for each id.
     */
    Map<Integer, AccountList> getAdditionalSanctioner(int generationId, List<Integer> sectinIds, long processNo) throws Exception;

    /**
     * 回覧スキーマテンプレートをすべてDBから取得します
     * 
     * @return templates
     */
    List<SanctionPrcTltSettings> getSanctionPrcTltSettings() throws SanctionException;

    /**
     * 回覧スキーマテンプレートXMLをDBから取得します
     * 
     * @param templateId テンプレートID
     * @return xml
     */
    String getSanctionPrcTltSettingsXml(long templateId) throws SanctionException;

    /**
     * 回覧スキーマテンプレートをDBに保存します
     * 
     * @param schemaList テンプレート一覧
     * @return 結果
     */
    int saveSanctionProcTltSettings(List<SanctionPrcTltSettings> schemaList) throws SanctionException;

}
