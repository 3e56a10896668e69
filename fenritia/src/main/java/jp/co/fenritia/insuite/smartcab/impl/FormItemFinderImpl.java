/*
 * Builds the search helpers for form items: criteria objects that join conditions with a logical
 * operator, finder workers and record sorters. Each worker is created by the form item itself
 * through createFormItemFinder. The two-argument createWorker then points the worker either at a
 * cabinet's own data table filtered by item id, or at a definition item's table by its def id. A
 * bare type descriptor is first turned into a blank item through the cabinet manager's form
 * factory.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormItemFinderImpl implements FormItemFinder {

	protected static Log log = LogFactory.getLog(FormItemFinderImpl.class);
	
	private final Map<String, Class> dataFinderDic = new HashMap<String, Class>();

	public FormItemFinderImpl() {
	}


	public FormItemFinderCriteria createCriteria() {
		// The no-argument form joins its conditions with "AND"; createCriteria(String) accepts any
		// other operator.
		return new FormItemFinderCriteriaImpl("AND");
	}

	@Override
	public FormItemFinderCondition createWorker(String typeDescriptor)  throws SmartCabinetException {
		try {
			// The item is built with no form and no block only to reach the finder it creates. Any
			// failure here or while creating the finder is logged, and the method returns null.
			FormItem item = CAB.getInstance().getSmartCabinetManager().getFormFactory().createFormItem((SmartForm)null, (FormBlock) null,typeDescriptor);
			return createWorker(item);
		} catch (Exception e) {
			log.error(e.getMessage(),e);			
		}
		return null;
	}
	
	public FormItemFinderCondition createWorker(FormItem item) {
		AbstractFormItem aitem = (AbstractFormItem)item;
		// Every FormItem passed in must be an AbstractFormItem, or the cast throws
		// ClassCastException.
		return aitem.createFormItemFinder();
	}
	
	@Override
	public FormItemFinderWorker createWorker(FormItem item,SmartCabinet smartCabinet) throws SmartCabinetException {
		// The item's finder must also be a FormItemFinderWorker for this cast to succeed.
		FormItemFinderWorker worker = (FormItemFinderWorker)createWorker(item);
		if(worker != null) {
			// A defId of 0 means the item has no definition item. The worker then searches the
			// cabinet's own table, narrowed by item id; otherwise setDefId points it at the
			// per-definition table.
			if(item.getDefId() == 0) {
				worker.setSmartCabinet(smartCabinet);
				worker.setItemId(item.getId());
			}else {
				worker.setDefId(item.getDefId());
			}
		}
		return worker;
	}

	@Override
	public DataRecordSorter createSorter(FormItem item, SmartCabinet smartCabinet, boolean b, DelFlag isForDelete) {
		AbstractFormItem aitem = (AbstractFormItem)item;
		// Select inputs take their sorter from ChoiceItem's select-specific factory, and all other
		// items use the generic createSorter with the same arguments.
		if(aitem instanceof SelectInputItem) {
			ChoiceItem sitem = (ChoiceItem)aitem;
			return sitem.createSelectInputItemSorter(smartCabinet, b,isForDelete);
		}else {
			return aitem.createSorter(smartCabinet,b,isForDelete);
		}
	}


	@Override
	public FormItemFinderCriteria createCriteria(String logicalOp) {
		return new FormItemFinderCriteriaImpl(logicalOp);
	}


	@Override
	public void registerDataFinder(String formItemType, Class finderImplClass) {
		// A second registration for the same type replaces the earlier class.
		dataFinderDic.put(formItemType, finderImplClass);
		
	}

}
