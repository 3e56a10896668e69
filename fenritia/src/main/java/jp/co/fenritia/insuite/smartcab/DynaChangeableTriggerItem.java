package jp.co.fenritia.insuite.smartcab;

/**
 * 動的な書き換えリクエストを送りだすことができるアイテムのインターフェース 
 */
public interface DynaChangeableTriggerItem {

    /**
     * 変更通知を送るアイテムが、アイテムチェンジャーを使わない一般的な経路を通るようにする。<br>
     * 一部のアイテムは値を変換して展開する。リクエストを投げる前に、変更通知をするときに、このAPIを使うことで、
     * リクエストを一般化することができる。なお、ほとんどのアイテムはこの処理が不要で、値をそのまま返す。
     * @param value - 必須
     * @return アイテム内部で展開された値
     */
    public Object genericValueOf(Object value);

}
