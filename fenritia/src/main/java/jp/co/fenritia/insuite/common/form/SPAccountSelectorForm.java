package jp.co.fenritia.insuite.common.form;

/**
 * The form of the account selector for smartphones, which also names the organisation generation.
 */
public class SPAccountSelectorForm extends AccountSelectorForm {

	private static final long serialVersionUID = 1L;

	private int generationId;

	public int getGenerationId() {
		return generationId;
	}

	public void setGenerationId(int generationId) {
		this.generationId = generationId;
	}
}
