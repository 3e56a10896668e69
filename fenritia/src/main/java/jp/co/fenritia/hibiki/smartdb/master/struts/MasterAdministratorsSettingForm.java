/*
 * Declares no fields; the master administrator settings action reads request parameters and the
 * session instead.
 */
package jp.co.fenritia.hibiki.smartdb.master.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * マスター管理者設定のアクションフォーム
 */
public class MasterAdministratorsSettingForm extends HibikiActionForm {
	private static final long serialVersionUID = 2476397181451065306L;
}
