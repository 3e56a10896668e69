/*
 * Struts form for the retention-time listing; it holds one page bean per form instance, and the
 * action sets its page size and collection.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;
import jp.co.fenritia.insuite.common.form.PageBean;

public class ProcessRetentionTimeCountForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	private final PageBean page = new PageBean();
	
	public PageBean getPage() {
		return page;
	}
}
