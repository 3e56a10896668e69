package jp.co.fenritia.hibiki.platform.entity;

import java.util.EventListener;

/**
 * イベントリスナー。
 *
 * @param <T> Entityの型
 */
public interface EntityEventListener<T> extends EventListener, HasPrimaryKey<T> {
    /**
     * イベントを受信する。
     *
     * @param event イベントオブジェクト
     */
    public void handle(EntityEvent event);
}
