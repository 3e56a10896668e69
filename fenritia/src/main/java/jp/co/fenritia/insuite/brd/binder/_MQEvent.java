package jp.co.fenritia.insuite.brd.binder;

import java.io.Serializable;

/**
 * メッセージキューイング用イベントインターフェース。
 *
 */
interface _MQEvent extends Serializable {

	/**
	 * メッセージメソッド。
	 * @throws Exception 例外処理
	 */
	void doMessage() throws Exception;
}
