package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionCategory;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * カテゴリ項目プロパティマネージャインターフェース
 * <pre>
 * 本マネージャは稟議申請が依頼するカテゴリーコードテーブルのメンテナンス、
 * 稟議申請にカテゴリーコードの情報を取得する為の機能を提供
 * </pre>
 */
public interface SanctionCategoryManager {
    /**
     * カテゴリコードテーブルを取得
     *
     * <pre>
     * 各カテゴリコードは親カテゴリによって作られる順番、またカテゴリの編集画面に応じて作成する
     * </pre>
     *
     * @param generationId 指定世代id
     * @return カテゴリコードテーブル
     * @throws SanctionException 発生例外
     */
    SanctionCategory getSanctionCategoryTree(int generationId) throws SanctionException;

    /**
     * カテゴリコードテーブルを取得
     *
     * <pre>
     * アクティブ世代のカテゴリコードテーブル
     * </pre>
     *
     * @return アクティブ世代カテゴリコードテーブル
     * @throws SanctionException 発生例外
     */
    SanctionCategory getActiveSanctionCategoryTree() throws SanctionException;

    /**
     * 指定世代カテゴリコードリストの保存
     *
     * <pre>
     * 指定世代ID編集後のカテゴリーコードを保存する
     *
     * パラメータ
     *  指定世代ID
     *  保存するカテゴリーコードリスト
     *
     * 戻り値
     *  0 :DB保存が成功 し、編集中の最大更新時間が更新された
     *  1 :エラーも発生しほぼ何も実行しなかった
     *  2 :形式的に保存は成功したが、編集中の最大更新時間が一致しなく、
     *     他のユーザにCopy～の操作を行ったことがある、
     *
     * このあと、最大更新時間とルート階層を再取得し、クライアント画面に表示する
     * </pre>
     * @param generationId 指定世代ID
     * @param categoryList 保存するカテゴリーコードリスト
     * @param maxUpdDate 編集の相手が最大更新時間
     * @return 保存結果を表す数値
     * @throws SanctionException 発生例外
     */
    int saveSanctionCategoryListFromView(int generationId,
                                                List<SanctionCategory> categoryList, String maxUpdDate)
        throws SanctionException;
    /**
     * 指定世代カテゴリコード編集中の最大更新時間の取得
     *
     * <pre>
     * 排他・再編集促しのため使う
     * </pre>
     * @param accountGenerationId 世代ID
     * @return DB中編集されたの最大時間
     * @throws SanctionException 発生例外
     */
    public String getMaxUpdDate(int accountGenerationId) throws SanctionException;

    /**
     * 指定世代データを上書きコピー<br>
     * <pre>
     * 指定された世代のデータを上書きコピーする
     * </pre>
     * @param runner DatabaseSessionQueryRunnerのインスタンス　
     * @param fromGenID コピー元世代ID
     * @param toGenID コーピー先世代ID
     * @throws SanctionException 発生例外
     *
     */
    public void overWriteCategory(DatabaseSessionQueryRunner runner, int fromGenID, int toGenID) throws SanctionException;

}
