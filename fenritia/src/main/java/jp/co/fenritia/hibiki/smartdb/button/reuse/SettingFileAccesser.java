/*
 * Reads each outer item's "smartdb-button-reuse-reuseFlag" property and sorts the item ids into a
 * reusable set and a non-reusable set, plus a set holding both. loadSettingFile must run first,
 * and each call replaces all three sets. Items in the form's meta block are left out of every set,
 * and the TreeSets return ids in ascending order.
 */
package jp.co.fenritia.hibiki.smartdb.button.reuse;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;

/**
 *  設定のファイルからプロパティブロックの設定状況を読み取るクラス
 */
public class SettingFileAccesser {
	
	private SmartForm smartForm;
	private Set<Integer> unReuseItemKeys;
	private Set<Integer> reuseItemKeys;
	private Set<Integer> allItemKeys;
	public Set<Integer> getUnReuseItemKeys() {
		return unReuseItemKeys;
	}
	public Set<Integer> getReuseItemKeys() {
		return reuseItemKeys;
	}
	public Set<Integer> getAllItemKeys() {
		return allItemKeys;
	}

	
	public void loadSettingFile(Binder binder) throws Exception{
		reuseItemKeys = new TreeSet<Integer>();
		unReuseItemKeys = new TreeSet<Integer>();
		allItemKeys = new TreeSet<Integer>();
		
		// This must be set before isMetaBlockType is called in the loop.
		smartForm = binder.getSmartCabinet().getForm();
		List<FormItem> itemList = ServerService.getOuterItemList(binder);
		for (FormItem item : itemList) {
			//読み取り、データコピーの可否
			String reuseProperty = item.getProperty("smartdb-button-reuse-reuseFlag");
			// Only "true", in any letter case, gives true; a missing property gives false, so the
			// item is not reused.
			boolean reuseflug = Boolean.parseBoolean(reuseProperty);
			if (isMetaBlockType(item.getId())) {
				continue;
			}
			// An item is reused only if its flag is true and CABHelper accepts it; otherwise it
			// goes to the non-reusable set.
			if (reuseflug && CABHelper.isResueableFormItem(item)) {
				reuseItemKeys.add(item.getId());
			} else {
				unReuseItemKeys.add(item.getId());
			}
			allItemKeys.add(item.getId());
		}
	}
	/**
	 * Checks the meta block's items one by one; a form with no meta block gives false.
	 */
	private boolean isMetaBlockType(int id) {
		boolean flag=false;
		MetaBlock metablock = smartForm.findMetaBlock();
        if (metablock != null) {
            Iterator iterator = metablock.getFormItems().iterator();
            while(iterator.hasNext())
            {
                FormItem item = (FormItem)iterator.next();
                if (item.getId() == id){
                	flag=true;
                	break;
                }
            }
        }
		return flag;
	}
}
