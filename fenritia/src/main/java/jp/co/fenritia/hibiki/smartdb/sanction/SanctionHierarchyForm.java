/*
 * Form bean for the hierarchy screen; it adds nothing to SanctionForm.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionForm;

/**
 * 組織階層
 *
 */
public class SanctionHierarchyForm extends SanctionForm {

    /**
     * デフォルトコンストラクタ
     */
    public SanctionHierarchyForm() {
        super();
    }
}
