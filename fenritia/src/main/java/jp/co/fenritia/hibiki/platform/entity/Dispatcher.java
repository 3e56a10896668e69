package jp.co.fenritia.hibiki.platform.entity;

/**
 * イベントのディスパッチャを表すインターフェース。
 * 
 */
public interface Dispatcher<ON, TO>
{
}
