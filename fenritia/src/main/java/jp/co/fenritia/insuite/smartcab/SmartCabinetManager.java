/*
 * Gives one access point to a cabinet subsystem's factories, finders, item data cache and filters.
 * It also has init and terminate calls and converts a SmartFormException into Struts
 * ActionMessages for a cabinet.
 */
package jp.co.fenritia.insuite.smartcab;

import org.apache.struts.action.ActionMessages;

public interface SmartCabinetManager
{
	public SmartFormFactory		getFormFactory();
	public SmartCabinetFactory getCabinetFactory();
	public FormItemFinder		getFormItemFinder();
	public DataRecordFinder		getDataRecordFinder();
	public TableViewFactory		getTableViewFactory();
	public DataFilterFactory	getDataFilterFactory();
	public FormItemDataCache	getFormItemDataCache();
	public void					convertSmartFormException(SmartCabinet cab,ActionMessages errors,SmartFormException ex);
	public void					init();
	public void					terminate();
}
