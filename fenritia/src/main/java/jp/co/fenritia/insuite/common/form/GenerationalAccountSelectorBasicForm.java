/*
 * Account selector basic form that also carries the generation id, which
 * GenerationalAccountSelectorBasicAction reads to pick the account manager.
 */
package jp.co.fenritia.insuite.common.form;

/**
 * アカウントセレクタForm
 * 
 */
public class GenerationalAccountSelectorBasicForm extends AccountSelectorBasicForm {
	
	private static final long serialVersionUID = -7444192888636043952L;
	
	/** 世代ID */
	protected int generationId;

	/**
	 * Defaults to 0 when the request does not set it.
	 */
	public int getGenerationId() {
		return generationId;
	}

	public void setGenerationId(int generationId) {
		this.generationId = generationId;
	}
}
