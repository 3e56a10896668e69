/*
 * Lets a printer name its Velocity template and prepare a binder's print view.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import jp.co.fenritia.insuite.brd.binder.Binder;

/**
 * 帳票出力処理で使用する
 *
 */
public interface ItemStyleViewPrinter {
	public String getVelocityTemplateName();
	
	public void preparePrintView(Binder binder) throws Exception;
}
