package jp.co.fenritia.hibiki.platform.entity;

import java.util.List;

/**
 * 関連情報を保持するクラスのインターフェイス。
 *
 */
public interface RelationRegistry {
    /**
     * 関係情報を追加する
     *
     * @param source ソース側
     * @param target ターゲット側
     * @param evt イベント名
     * @param unique 関係を一意にするか
     */
    void register(PrimaryKey<?> source, PrimaryKey<?> target, String evt, boolean unique);

    /**
     * ある種類のイベントの送信元sourceに対する受信側をすべて取り出す
     *
     * @param source 送信元
     * @param evt イベント種類
     * @return 送信先
     */
    List<PrimaryKey<?>> getAllRelated(PrimaryKey<?> source, String evt);

    /**
     * ある種類のイベントの送信元sourceに対する受信側をひとつだけ取り出す
     *
     * @param source 送信元
     * @param evt イベント種類
     * @return 送信先
     */
    PrimaryKey<?> getRelated(PrimaryKey<?> source, String evt);

    /**
     * ある種類のイベントの送信元sourceに対するtarget登録を解除する
     *
     * @param source 送信元
     * @param target 送信先
     * @param evt イベント種類
     * @return 成否
     */
    boolean unregister(PrimaryKey<?> source, PrimaryKey<?> target, String evt);
}
