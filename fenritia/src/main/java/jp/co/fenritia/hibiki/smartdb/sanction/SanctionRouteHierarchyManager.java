package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * 回覧ルートマネージャー<br>
 * 回覧ルート向け画面表示におけるDB操作を提供します。
 */
public interface SanctionRouteHierarchyManager {

    /**
     * 回覧ルートを取得します。
     * 
     * @param routeId ルートID
     * @param generationId ユーザ世代番号
     * @return 回覧ルート情報
     * @throws SanctionException 継承元エクセプションです。
     */
    SanctionRoute getSanctionRoute(long routeId, int generationId) throws SanctionException;

    /**
     * 指定したルートIDをトップルートとし、
     * そのトップルートに分岐として指定したルートIDのみをもつ回覧ルートをすべて取得します。
     * 
     * @param type 回覧ルート種別
     * @param status 回覧ルートステータス
     * @param oRouteId 分岐として指定するルートID
     * @param routeId 回覧ルートID
     * @param generationId ユーザ世代番号
     * @return 階層構造のリストです。
     * @throws SanctionException 継承元エクセプションです。
     */
    SanctionRouteHierarchy getSanctionRouteHierarchy(int type, int status, Long[] oRouteId,
            long routeId, int generationId) throws SanctionException;

    /**
     * 回覧ルートの階層情報を取得します。
     * 
     * @param routeId ルートID
     * @param generationId ユーザ世代番号
     * @return 階層情報の根
     * @throws SanctionException 継承元エクセプションです。
     */
    SanctionRouteHierarchy getSanctionRouteHierarchy(long routeId, int generationId)
            throws SanctionException;

    /**
     * 回覧ルートの階層情報を取得します。
     * 
     * @param routeId ルートID
     * @param generationId ユーザ世代番号
     * @param viewMode 表示モード
     * @return 階層情報の根
     * @throws SanctionException 継承元エクセプションです。
     */
    SanctionRouteHierarchy getSanctionRouteHierarchy(long routeId, int generationId, int viewMode)
            throws SanctionException;

    /**
     * 回覧ルート名を取得する
     * 
     * @param routeId ルートID
     * @param genId 世代ID
     * @return 回覧ルート名
     * @throws SanctionException 例外
     */
    String getSanctionRouteName(long routeId, int genId) throws SanctionException;

    /**
     * 回覧ルート段を取得する
     * 
     * @param routeId
     * @param generationId
     * @return
     * @throws SanctionException
     */
    List<SanctionLevel> getDistinctLevels(final long routeId, final int generationId)
            throws SanctionException;


    /**
     * 最新更新日時を取得する<br>
     * 
     * @param routeId
     * @return
     * @throws SanctionException
     */
    String[] getMaxUpdDate(int routeId) throws SanctionException;

    /**
     * 排他チェックを行う<br>
     * 
     * @param oldUpdDate
     * @param newUpdDate
     * @return 0:OK、1：他ユーザー保存、2：すでに削除されている
     */
    int isOtherUserUpd(String[] oldUpdDate, String[] newUpdDate);

    /**
     * 排他チェックを行う<br>
     * 
     * @param oldUpdDate
     * @param routeId
     * @return チェック結果
     * @throws SanctionException 例外
     */
    boolean isOtherUserUpd(String[] oldUpdDate, int routeId) throws SanctionException;

    /**
     * 回覧ルートの削除を行う<br>
     * 
     * @param routeId
     * @param generationId
     * @param updDate
     * @throws SanctionException 例外
     */
    void deleteRoute(long routeId, int generationId, String[] updDate) throws SanctionException;

    /**
     * 回覧ルート基本情報を修正(変更)する
     * 
     * @param route 回覧ルート
     * 
     * @throws SanctionException
     */
    int updateRouteStatic(SanctionRoute route, int generationId, String[] updDate) throws SanctionException;

    /**
     * 回覧ルート新規登録
     * 
     * @param route
     * @param routeBranch
     * @param newBranchDetails
     * @param genId
     * @param newUpdDate
     * @throws SanctionException
     */
    long newSanctionRoute(SanctionRoute route, SanctionRouteBranch routeBranch, List<SanctionRouteBranchDetail> newBranchDetails, int genId, String[] newUpdDate) throws SanctionException;
    
    /**
     * 回覧ルートを変更する
     * 
     * @param route
     * @param routeBranch
     * @param newBranchDetails
     * @param genId
     * @param newUpdDate
     * @throws SanctionException
     */
    void modifySanctionRoute(SanctionRoute route, SanctionRouteBranch routeBranch, List<SanctionRouteBranchDetail> newBranchDetails, int genId, String[] newUpdDate) throws SanctionException;
    
    /**
     * 回覧ルート段を保存する
     * 
     * @param levels
     * @param genId
     * @param newUpdDate
     * @return
     * @throws SanctionException
     */
    Map<String, Long> saveSanctionRouteLevel(List<SanctionRouteLevel> levels, int genId, String[] newUpdDate) throws SanctionException;

    /**
     * 指定したルートを含むトップルートの情報を取得します。
     * @param routeId ルートID
     * @param generationId ルート世代ID
     * @return 回覧ルート情報
     * @throws SanctionException 継承元エクセプションです。
     */
    SanctionRoute getTopRoute(long routeId, int generationId) throws SanctionException;

    /**
     * 回覧ルートを上書きます
     * 
     * @param runner データベースセッションクエリランナー
     * @param routeId ルートID
     * @param generationId ユーザー世代ID
     * @throws SanctionException 継承元エクセプションです。
     */
    void overWriteRoute(final DatabaseSessionQueryRunner runner, final int routeId, final int generationId) throws SanctionException;

    /**
     * 回覧ルート確認者を上書きます
     * 
     * @param runner データベースセッションクエリランナー
     * @param routeId ルートID
     * @param generationId ユーザー世代ID
     * @throws SanctionException 継承元エクセプションです。
     */
    void overWriteConfirm(final DatabaseSessionQueryRunner runner, final int routeId, final int generationId) throws SanctionException;

    /**
     * 回覧ルート分岐を上書きます
     * 
     * @param runner データベースセッションクエリランナー
     * @param routeId ルートID
     * @param generationId ユーザー世代ID
     * @throws SanctionException 継承元エクセプションです。
     */
    void overWriteRouteBranch(final DatabaseSessionQueryRunner runner, final int routeId, final int generationId) throws SanctionException;

    /**
     * 回覧ルート分岐詳細を上書きます
     * 
     * @param runner データベースセッションクエリランナー
     * @param routeId ルートID
     * @param generationId ユーザー世代ID
     * @throws SanctionException 継承元エクセプションです。
     */
    void overWriteRouteBranchDetail(final DatabaseSessionQueryRunner runner, final int routeId, final int generationId) throws SanctionException;

}
