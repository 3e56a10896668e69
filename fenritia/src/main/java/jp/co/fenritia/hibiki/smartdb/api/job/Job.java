package jp.co.fenritia.hibiki.smartdb.api.job;

public interface Job {

    /**
     * ジョブの実体処理を実装する。
     * @param context
     *              JobExecutionContextインタフェースのインスタンス。
     *              ログ出力や自身の進捗情報の更新などで使う。
     * @return
     *  ジョブの実行結果。<b>true</b> 正常、<b>false</b> 異常。
     */
    public abstract boolean execute(JobExecutionContext context);
}
