package jp.co.fenritia.insuite.smartcab;

/**
 * カスタムデータで使用するHelperなどがイベントを通知。<br>
 * このイベントの通知先には例えばフィルタへのデータの準備の依頼などを行う。
 */
public interface DatabaseEventHandler {
    
    /**
     * ロード後に通知されるイベント
     */
    public static final String POST_LOAD = "postLoad";

    /**
     * イベントの実行
     * @param command - 中身
     * @param target - ターゲットのアイテム
     * @param data - ターゲットのデータ
     * @throws Exception - 内部でExceptionが発生した場合
     */
    public void fireEvent(String command, FormItem target, FormItemData data) throws Exception;
}
