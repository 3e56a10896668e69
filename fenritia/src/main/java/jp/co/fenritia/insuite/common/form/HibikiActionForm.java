package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.common.selector.SelectorBean;

import org.apache.struts.action.ActionForm;

/**
 * Base form of the dispatch actions: the function to run, the page's scroll position, the print
 * flags and what a selector window reported back (request parameters "selector.name", ...).
 */
public class HibikiActionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String func;
	private int scrollPosition;
	private boolean doPrint;
	private boolean printPage;
	private SelectorBean selector = new SelectorBean();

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

	public SelectorBean getSelector() {
		return selector;
	}

	public void setSelector(SelectorBean selector) {
		this.selector = selector;
	}
}
