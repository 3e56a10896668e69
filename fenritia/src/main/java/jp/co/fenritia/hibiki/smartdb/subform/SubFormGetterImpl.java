/*
 * Finds the sub binder for a binder's form by scanning the displayed form blocks for the first
 * sub-form block, reading its selection target as a binder id and loading that binder. Null is
 * returned when the cabinet, the form or a sub-form block is absent, or when the id cannot be
 * parsed or the binder cannot be loaded; those two failures are logged.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.linkage.impl.SubFormGetter;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubFormGetterImpl implements SubFormGetter{
	
	private static Log log = LogFactory.getLog(SubFormGetterImpl.class);

    @Override
	public Binder getSubBinder(Binder binder) {
		List<FormBlock> formBlockList = new ArrayList<>();
		//取得するバインダ帳票からサブフォームブロックを取得
		try{
			SmartCabinet cabinet = binder.getSmartCabinet();
			if(cabinet == null){
				return null;
			}
			SmartForm form = cabinet.getForm();
			if(form == null){
				return null;
			}
			formBlockList = form.getBlockList().getDisplayList();
		}catch(BinderException e){
			log.warn("failed to get cabinet.");
			return null;
		}
		for (FormBlock formBlock: formBlockList){
			if (formBlock instanceof SubFormBlock){
				//連鎖先のバインダを定義ブロック上から取得する
				String subBinderIdStr = ((SubFormBlock)formBlock).getSelectionTargets();
				Binder subBinder = null;
				try {
					subBinder = BRD.getBinderFactory().loadBinder(Long.valueOf(subBinderIdStr));
				} catch (NumberFormatException | BinderException e) {
					log.warn("failed to get binder:" + subBinderIdStr);
				}
				// Returns after the first sub-form block even when loading failed, so later blocks
				// are never tried.
				return subBinder;
			}
		}
		return null;
	}
}
