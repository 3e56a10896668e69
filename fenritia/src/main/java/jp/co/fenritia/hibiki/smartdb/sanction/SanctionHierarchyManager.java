package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * 組織階層 Manager
 *
 */
public interface SanctionHierarchyManager {
    /**
     * 有効な組織階層を返す.
     *
     * @throws SanctionException
     */
    SanctionHierarchy getActiveSanctionHierarchy() throws SanctionException;

    /**
     * 組織階層を返す.
     *
     * @param generationId 世代ID
     * @throws SanctionException
     */
    SanctionHierarchy getSanctionHierarchy(int generationId) throws SanctionException;

    /**
     * 組織階層を返す.
     *
     * @param generationId
     * @param smartdbGenerationId
     * @throws SanctionException
     */
    SanctionHierarchy getInsuiteMasterHierarchy(int generationId, int smartdbGenerationId) throws SanctionException;

    /**
     * 組織階層が他で利用されているかを返す.
     *
     * @param levelId
     * @param generationId
     * @param accountIdsToDel
     * @return true:承認経路を利用している、false:承認経路を利用していない
     * @throws SanctionException
     */
    boolean isLevelUsedByOthers(long levelId, int generationId, List<String> accountIdsToDel)
            throws SanctionException;

    /**
     * 指定した組織階層及び指定したスペシャルグループが承認経路に利用されているかを返す
     *
     * @param code
     * @param levelId
     * @param generationId
     * @param accountIdsToDel
     * @return true:利用している、false:利用していない
     * @throws SanctionException
     */
    boolean isSpecGroupUsedByConfirm(String code, long levelId, int generationId, List<String> accountIdsToDel)
            throws SanctionException;

    /**
     * 組織階層を登録する.
     *
     * @param generationId
     * @param accountId
     * @param hierarchy
     * @param maxUpdDate 整合チェック用
     */
    int save(int generationId, int accountId, SanctionHierarchy hierarchy, String[] maxUpdDate) throws SanctionException;

    /**
     * セッションから調整データを現行に上書きする.
     *
     * @param queryRunner
     * @param smartdbGenerationId
     * @param insuiteMasterGenerationId
     * @throws SanctionException
     */
    void overWriteOrg(DatabaseSessionQueryRunner queryRunner, int smartdbGenerationId, int insuiteMasterGenerationId)
            throws SanctionException;

    /**
     * セッションからレベルを上書き.
     *
     * @param queryRunner
     * @param generationId
     * @param smartdbGenerationId
     * @throws SanctionException
     */
    void overWriteLevel(DatabaseSessionQueryRunner queryRunner, int generationId, int smartdbGenerationId)
            throws SanctionException;

    /**
     * 整合チェック用の最大登録日を返します.
     *
     * @param smartdbGenerationId
     * @throws SanctionException
     */
    String[] getMaxUpdDate(int smartdbGenerationId) throws SanctionException;

    /**
     * 整合チェック用の最大登録日と、登録ユーザーを返します.
     *
     * @param generationId
     * @throws SanctionException
     */
    String[] getMaxUpdDateAndAccountId(int generationId) throws SanctionException;

    /**
     * 整合性情報の最大Dateからアカウント情報を除いた表示用日時文字列を返す
     *
     * @param maxUpdDate
     * @param account
     * @throws SanctionException
     */
    String getMaxUpdDateString(String[] maxUpdDate, Account account) throws SanctionException;

    /**
     * 世代に対応する承認レベルを返す
     *
     * @param smartdbGenerationId
     * @throws SanctionException
     */
    List<SanctionLevel> getSanctionLevelList(int smartdbGenerationId) throws SanctionException;

    /**
     * 世代に対応する承認レベルを返す
     *
     * @param queryRunner
     * @param smartdbGenerationId
     * @throws SanctionException
     */
    List<SanctionLevel> getSanctionLevelList(DatabaseSessionQueryRunner queryRunner, int smartdbGenerationId)
            throws SanctionException;
}
