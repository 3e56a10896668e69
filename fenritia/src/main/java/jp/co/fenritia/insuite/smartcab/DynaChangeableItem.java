package jp.co.fenritia.insuite.smartcab;

import java.util.Map;

/**
 * 動的な書き換えを行うアイテムのインターフェース
 */
public interface DynaChangeableItem {

    /**
     * 自分自身の動的な書き換えの結果を返す
     * 
     * @param cabinet FormItemDataのインスタンスを構築するためのFormItemServiceを呼び出すために使う
     * @param recordId ターゲットのレコードID（レコードIDが指定されているモードでないとエラーをスローする）
     * @param triggerItem 書き換わるアイテムのターゲット
     * @param preMasterItemValues 変化時の位置に対し、一つ前段のマスターアイテムに乗っている情報
     * @param triggerValues 書き換わるアイテムの変化をリクエストするアイテムに乗っている情報
     * @param formItemValues 書き換わるアイテムにすでに乗っかっている情報
     * @param byDefault デフォルトの値にするのかどうか
     * @return 動的な書き換えの結果を表したFormItemDataのインスタンス
     * @throws Throwable 実行時エラーが発生すれば
     */
    FormItemData getDynamicChangeResult(SmartCabinet cabinet, long recordId, FormItem triggerItem, Map<FormItem, Object> preMasterItemValues, Map<FormItem, Object> triggerValues, Map<FormItem, Object> formItemValues, boolean byDefault) throws Throwable;

}
