package jp.co.fenritia.hibiki.smartdb.api.job;

import jp.co.fenritia.hibiki.api.common.account.Account;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;

public interface JobExecutionContext {

    /**
     *  ジョブの実行状況を更新する。
     * @param current
     *          更新後の現在ステップ
     * @param total
     *          ステップ総数。
     */
    public abstract void setProgress(int current, int total);

    /**
     * サーバーからジョブをストップする指示があったどうかを判断する。
     *
     * @return
     *          <b>true</b> ジョブストップの指示があった。
     */
    public abstract boolean getStopFlag();

    /**
     * 本ジョブ用ログインスタンス。
     * @return
     *          本ジョブ用ログインスタンス。
     */
    public abstract Log getLog();

    /**
     * 実行するユーザー情報。
     * @return
     *          実行するユーザー情報。
     */
    public abstract Account getExecutor();

    /**
     * ジョブ登録時に指定された実行パラメータの取り出し。
     * @param name
     *          実行パラメータの名前。
     * @return
     *          実行パラメータの値。
     */
    public abstract String getParameter(String name);

    /**
     * ジョブ実行の結果を設定する。
     * @param result
     *          ジョブ実行の結果。
     */
    public abstract void setResultData(JSONObject result);

    /**
     * ジョブ実行履歴の結果データの取得。
     * @return
     *          ジョブ実行の結果。
     */
    public abstract JSONObject getResultData();

    /**
     * ジョブ実行の異常の詳細をジョブ実行履歴として設定する。
     * @param e  エクセプション実例。
     */
    public abstract void setResultException(Exception e);

    /**
     * 操作ログに記録する際の操作対象名を設定する。
     * @param target
     *          操作対象名(操作ログ用)。
     */
    public abstract void setAuditLogTarget(String target);
}
