package jp.co.fenritia.insuite.common.form;

/**
 * アカウントセレクタForm
 * 
 */
public class GenerationalAccountSelectorForm extends AccountSelectorForm {
	
	private static final long serialVersionUID = 4281775502814596085L;
	
	/** 世代ID */
	protected int generationId;

	/**
	 * Defaults to 0 when no value is bound from the request.
	 */
	public int getGenerationId() {
		return generationId;
	}

	/**
	 * GenerationalAccountSelectorAction reads this value to choose the generation's account
	 * manager.
	 */
	public void setGenerationId(int generationId) {
		this.generationId = generationId;
	}
}
