/*
 * Form for the generation screen; adds the copy generation id, 0 by default, which generationCopy
 * treats as no generation.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionForm;

public class SanctionManageForm extends SanctionForm {

	private static final long serialVersionUID = -5128939776408331086L;

    private int generationCopyId = 0;

    public int getGenerationCopyId() {
        return generationCopyId;
    }

    public void setGenerationCopyId(int generationCopyId) {
        this.generationCopyId = generationCopyId;
    }
}
