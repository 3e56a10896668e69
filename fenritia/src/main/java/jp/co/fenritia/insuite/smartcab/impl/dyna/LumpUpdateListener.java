/*
 * Callbacks for a bulk update: start with the total count, before and after each record, errors
 * with a code and exception, then finish with success and failure counts or abort with a code.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

public interface LumpUpdateListener {
    public static final int ABT_OPERATION = 1;
    public static final int ABT_SHUTDOWN = 98;
    public static final int ABT_UNKNOWN = 99;
    public void onStart(int totalCount); // 開始(総処理件数)
    public void onBeforeProcess(long recId, int actKey, int actClOpt, long relId); // 個別処理前
    public void onAfterProcess(long recId, int actKey, int actClOpt, long relId); // 個別処理後
    public void onError(long recId, long relId, int errCode, Throwable exception); // 更新エラー
    public void onFinish(long successCount, int failCount); // 終了
    public void onAbort(int keyCd); // 強制中断
}
