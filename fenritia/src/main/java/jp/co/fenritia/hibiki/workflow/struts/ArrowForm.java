/*
 * Carries the arrow key and label that ArrowAction edits, along with the ids it needs.
 * transactionId selects the definition held in the session, arrowId picks the arrow within it, and
 * processId is used by the history lookup. The ids are primitive longs, so they read as 0 until
 * set.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public class ArrowForm extends HibikiActionForm
{
	private static final long	serialVersionUID	= -4586795763266967407L;

	private String key;

	private String label;

	private String transactionId;

	private long arrowId;

	private long processId;

	public String getKey()
	{
		return key;
	}

	public void setKey(final String key)
	{
		this.key = key;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(final String label)
	{
		this.label = label;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(final String transactionId) {
		this.transactionId = transactionId;
	}

	public long getArrowId() {
		return arrowId;
	}

	public void setArrowId(final long arrowId) {
		this.arrowId = arrowId;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(final long processId) {
		this.processId = processId;
	}


}
