/*
 * Holds process-wide switches that choose between the DUI and CKEditor rich-text paths. init reads
 * them from the system configuration, and the data, DAO and item classes then read them through
 * the static getters. init also registers RichTextItem with the form factory and, when a
 * ckeditor-config.js conf file exists, copies it into the webapp's js/smartdb/ckeditor directory.
 */
package jp.co.fenritia.hibiki.smartdb.richtext;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormFactoryImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * リッチテキスト項目の設定（DUI/CKEditorの切り替え）を管理する。
 */
public class RichText {
	public static final String BRD_RichText = "BRD_RichText";
	private static boolean useDUI = true;
	private static boolean useCKEDITOR = false;
	private static Log log = LogFactory.getLog(RichText.class);

	public static void init(ServletContext context) {
		SmartFormFactoryImpl formFactory = (SmartFormFactoryImpl)CAB.getInstance().getSmartCabinetManager().getFormFactory();
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		try {
			useDUI = conf.getBoolean("hibiki.brd.richtext.useDUI", true);
			useCKEDITOR = conf.defaultBoolean("hibiki.brd.richtext.useCKEditor", true);
		} catch (Exception e) {
			// If either read throws, both flags fall back to DUI on and CKEditor off, even when
			// the first read had already succeeded.
			useDUI = true;
			useCKEDITOR = false;
		}
		
		formFactory.replaceItemType(new RichTextItem());
		
		// CKEditorの設定項目を上書きできるようにWebappにコピーする
		File ck = Application.getHibikiApplication().getConfFile("ckeditor-config.js");
		// Without the conf file there is nothing to copy, so init returns here after the item type
		// has already been replaced.
		if (ck == null || !ck.exists()) {
			return;
		}
		// A null context skips the copy, and a failed copy is only logged, so initialization still
		// finishes.
		File webapp = context != null ? new File(context.getRealPath("/")) : null;
		if (webapp != null) {
			try {
				FileUtil.copyFileToDir(ck, webapp.getAbsolutePath() + "/js/smartdb/ckeditor");
			} catch (IOException e) {
				log.warn("copy ckeditor-config.js to webapp is failed.", e);
			}
		}
	}

	/**
	 * DUIを使うかどうか
	 * @return
	 */
	public static boolean isDUI() {
		return useDUI;
	}
	
	/**
	 * CKEDITORを使うかどうか
	 * @return
	 */
	public static boolean isCKEDITOR() {
		return useCKEDITOR;
	}
	
	/**
	 * DUIを使うかどうかを設定する
	 * @param dui
	 */
	protected synchronized static void setDUI(boolean dui) {
		useDUI = dui;
	}
	
}
