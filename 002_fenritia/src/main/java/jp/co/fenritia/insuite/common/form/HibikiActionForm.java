package jp.co.fenritia.insuite.common.form;

import org.apache.struts.action.ActionForm;

/**
 * Base form of the dispatch actions: the function to run, the page's scroll position and the
 * print flags.
 */
public class HibikiActionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String func;
	private int scrollPosition;
	private boolean doPrint;
	private boolean printPage;

	public String getFunc() {
		return func;
	}

	public void setFunc(String func) {
		this.func = func;
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	public boolean isDoPrint() {
		return doPrint;
	}

	public void setDoPrint(boolean doPrint) {
		this.doPrint = doPrint;
	}

	public boolean getPrintPage() {
		return printPage;
	}

	public void setPrintPage(boolean printPage) {
		this.printPage = printPage;
	}
}
