package jp.co.fenritia.hibiki.imp.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * Download of an application image: fname is "imp/&lt;appId&gt;/&lt;file&gt;".
 */
public class ImageForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	private String fname;

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}
}
