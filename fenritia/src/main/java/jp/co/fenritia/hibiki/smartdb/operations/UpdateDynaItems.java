/*
 * Recalculates the DynaChangeableItem items of a record after other edits by loading it as a
 * document through SmartdbUtil and calling updateDynaItems on that document. The constructor
 * checks once whether the binder's form has any such item. If it has none, the constructor keeps a
 * null binder, and update then does nothing and returns false.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

public class UpdateDynaItems implements DataRecordUpdateOperation {
	private final Binder binder;
	
	public UpdateDynaItems(Binder binder) throws BinderException {
		if (binder.getSmartCabinet().getForm().getItemList((ObjectFilterCondition) BeanFilter.isInstanceOf(DynaChangeableItem.class)).isEmpty()) {
			this.binder = null;
		} else {
			this.binder = binder;
		}	
	}
	
	// 更新
	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		if (binder == null) return false;
		// The utility is built with a null account, unlike the workflow path, which passes the
		// task executor.
		SmartdbUtil util = new SmartdbUtil(null);
		try {
			return util.loadDocument(binder, record).updateDynaItems();
		} catch (Exception e) {
			ActionErrorException.fire(e);
			return false;
		}
	
	}
	

}
