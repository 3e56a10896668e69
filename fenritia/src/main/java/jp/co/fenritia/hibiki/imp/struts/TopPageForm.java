/*
 * Form bean that adds no fields beyond those of HibikiActionForm.
 */
package jp.co.fenritia.hibiki.imp.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public class TopPageForm extends HibikiActionForm {

	private static final long serialVersionUID = -1L;

}
