/*
 * Extension point mapping a data binder to its child-form data binder.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import jp.co.fenritia.insuite.brd.binder.Binder;

public interface SubFormGetter {

	/**
	 * 子フォームを持っているデータバインダ
	 *
	 * @param binder
	 * @return
	 */
	Binder getSubBinder(Binder binder);

}
