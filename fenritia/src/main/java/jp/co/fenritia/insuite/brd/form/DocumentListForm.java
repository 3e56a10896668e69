package jp.co.fenritia.insuite.brd.form;

/**
 * Form of the document list screens; ctx names the sub view the request asks for.
 */
public class DocumentListForm extends AbstractDocumentListForm {

	private static final long serialVersionUID = 1L;

	private String ctx;

	public String getCtx() {
		return ctx;
	}

	public void setCtx(String ctx) {
		this.ctx = ctx;
	}
}
