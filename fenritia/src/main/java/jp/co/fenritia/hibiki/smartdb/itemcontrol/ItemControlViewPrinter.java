/*
 * Declares a pair of methods for each of the four control kinds (display, must-input, value-check,
 * select). One names the Velocity template used to print that control. The other prepares the
 * print view for a given binder and may throw any exception.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import jp.co.fenritia.insuite.brd.binder.Binder;

public interface ItemControlViewPrinter {

	public String getDisplayControlVelocityTemplateName();
	
	public void displayControlPreparePrintView(Binder binder) throws Exception;

	public String getMustInputControlVelocityTemplateName();
	
	public void mustInputControlPreparePrintView(Binder binder) throws Exception;

	public String getValueCheckControlVelocityTemplateName();
	
	public void valueCheckControlPreparePrintView(Binder binder) throws Exception;

	public String getSelectControlVelocityTemplateName();
	
	public void selectControlPreparePrintView(Binder binder) throws Exception;

}
