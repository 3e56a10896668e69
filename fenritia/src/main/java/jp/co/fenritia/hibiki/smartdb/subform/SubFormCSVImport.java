/*
 * Works out the set of binder IDs that may act as sub-form targets for a main binder from the
 * selection mode of each sub-form block. A null result means the set cannot be fixed, and a single
 * "addon" block makes the whole result null.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.HashSet;
import java.util.Set;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.utils.LongSet;

public class SubFormCSVImport {
	
	/**
	 * Takes the union across blocks whose type descriptor is "SubForm". It stops and returns null
	 * at the first block that gives null, and it returns an empty set when there are no such
	 * blocks.
	 */
	public static Set<Long> getAllowableSubFormBinders(Binder mainBinder) throws BinderException{
		Set<Long> allowed = new HashSet<Long>();
		for(FormBlock subFormBlock : BeanFilter.getterResultEquals(FormBlock.class, "getTypeDescriptor", "SubForm")
				.grep(mainBinder.getSmartCabinet().getForm().getBlockList().getList())){
			Set<Long> subAllowed = getAllowableSubFormBinders((SubFormBlock)subFormBlock);
			if(subAllowed == null){
				return null;
			}
			allowed.addAll(subAllowed);
		}
		return allowed;
	}
	
	/**
	 * "fixed" gives the target binder ID alone, while "pulldown" gives the IDs of the target
	 * binder's children, or an empty set when there is no target. Any other mode gives an empty
	 * set.
	 */
	public static Set<Long> getAllowableSubFormBinders(SubFormBlock block) throws BinderException{
		Set<Long> allowed = new HashSet<Long>();
		if("addon".equals(block.getSelectionMode())){
			return null;
		}else if("fixed".equals(block.getSelectionMode())){
			allowed.add(block.getSelectionTargetBinderId());
			return allowed;
		}else if("pulldown".equals(block.getSelectionMode())){
			Binder root = block.getSelectionTargetBinder();
			if(root != null){
				BinderList binders = BinderService.singleton.getChildren(root);
				for(Object binderIdObj : binders.getIdList()){
					// The ID list holds plain objects, so each one is converted to a Long before
					// it is added.
					allowed.add(LongSet.convertToLong(binderIdObj));
				}
			}
		}
		return allowed;
	}

}
