/*
 * Form for the generational user info screen, adding nothing to AccountInfoForm.
 */
package jp.co.fenritia.insuite.common.form;

/**
 * ユーザ情報画面 Formクラス
 * 
 */
public class GenerationalAccountInfoForm extends AccountInfoForm {

	private static final long serialVersionUID = 1L;
	
}
