/*
 * Struts form for the Excel export request, adding nothing to DocumentListForm.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.excel.struts;

import jp.co.fenritia.insuite.brd.form.DocumentListForm;

public class ExcelExportForm extends DocumentListForm {


}
