/*
 * Shared helpers for linkage settings. getItemsForLinkage turns a binder id or a binder into the
 * sorted list of form items that can take part in a linkage. It returns an empty list whenever the
 * binder, its cabinet or its form is missing. setLinkageListToRequst loads the linkage definitions
 * of a binder's cabinet, and of a sub-form binder found through the SubFormGetter extension point.
 * It puts them on the request both as a list and as a map keyed by cabinet and linkage id.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.RichTextItem;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 連携用共通クラス
 *
 */
public class LinkageUtils {

	static Log log = LogFactory.getLog(LinkageUtils.class);

	/**
	 * データバインダIDから連携対処データバインダ項目を取得する
	 *
	 * @param binderId データバインダID
	 * @return
	 * @throws BinderException
	 */
	public static List<FormItem> getItemsForLinkage(long binderId) throws BinderException {
        // A binder that loads as null yields an empty list rather than an exception.
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);
    	if (binder == null) {
    		log.warn("binder doesn't exist.");

    		return new ArrayList<FormItem>();
    	}
    	List<FormItem> itemsForLinkage = getItemsForLinkage(binder);
    	return itemsForLinkage;
	}

	/**
	 * 連携対処データバインダ項目を取得する
	 *
	 * @param binder データバインダ
	 * @return
	 * @throws BinderException
	 */
	public static List<FormItem> getItemsForLinkage(Binder binder) throws BinderException {
		if (binder == null) {
    		log.warn("binder doesn't exist.");

    		return new ArrayList<FormItem>();
    	}
        SmartCabinet cabinet = binder.getSmartCabinet();

    	if (cabinet == null) {
    		log.warn("cabinet doesn't exist.");

    		return new ArrayList<FormItem>();
    	}
        SmartForm smartForm = cabinet.getForm();
        if (smartForm == null) {
        	log.warn("smartForm doesn't exist.");

    		return new ArrayList<FormItem>();
        }

        // The full item map size is only an initial capacity; the items scanned come from
        // CABHelper.getOuterItemMap.
        List<FormItem> l = new ArrayList<FormItem>(smartForm.getItemMap().size());
        Map<Integer, FormItem> itemMap = CABHelper.getOuterItemMap(smartForm);
        Iterator<Integer> itemit = itemMap.keySet().iterator();
        while (itemit.hasNext()) {
          Integer itemId = itemit.next();
          FormItem formItem = itemMap.get(itemId);
          // An item qualifies if it is searchable, or if it is a data record selector, document
          // link, long text or rich text item even when not searchable.
          if (formItem != null && (formItem.isSearchable() || formItem instanceof DataRecordSelectorItem || formItem instanceof DocLinkItem || formItem instanceof LongTextItem || formItem instanceof RichTextItem )) {
        	  l.add(formItem);
          }
        }

        // itemIdでソートする
        Collections.sort(l, new Comparator<FormItem>() {
			@Override
			public int compare(FormItem l1, FormItem l2) {
				// Sorts ascending by item id, so the result does not depend on the map's iteration
				// order; for example, ids 7, 2, 5 come out as 2, 5, 7.
				return (new Integer(l1.getId())).compareTo(new Integer(l2.getId()));
			}
		});

        return l;
	}

	/**
	 * Sets two request attributes: allLinkages holds only the main binder's definitions, while
	 * linkagesMap also holds the sub-form binder's definitions.
	 */
	public static void setLinkageListToRequst(HttpServletRequest request, Binder binder) {
		List<LinkageDefinition> allLinkagesDefinition = getAllLinkageDefinition(binder);
		request.setAttribute("allLinkages", allLinkagesDefinition);

		Map<String, LinkageDefinition> linkagesMap = new HashMap<String, LinkageDefinition>();
		putLinkagesMap(binder, allLinkagesDefinition, linkagesMap);

		// 子フォームのデータバインダの連携設定もマップに追加する
		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		// Only the first registered SubFormGetter is consulted; with none registered, or when it
		// returns null, the map holds only the main binder's linkages.
		List<SubFormGetter> subFormGetters = points.getInstances(SubFormGetter.class, null);
		if (subFormGetters.size() > 0) {
			Binder subFormBinder = subFormGetters.get(0).getSubBinder(binder);
			if (subFormBinder != null) {
				List<LinkageDefinition> allSubLinkageDefinition = getAllLinkageDefinition(subFormBinder);
				putLinkagesMap(subFormBinder, allSubLinkageDefinition, linkagesMap);
			}
		}
		request.setAttribute("linkagesMap", linkagesMap);
	}

	/**
	 * 全て連携設定をマップにセットする
	 *
	 * @param binder
	 * @param allLinkagesDefinition
	 * @param linkagesMap
	 */
	private static void putLinkagesMap(Binder binder, List<LinkageDefinition> allLinkagesDefinition,
			Map<String, LinkageDefinition> linkagesMap) {
		// A null or empty list leaves the map untouched, so no cabinet lookup is made.
		if (allLinkagesDefinition != null && allLinkagesDefinition.size() > 0) {
			long cabinetId = 0;
			try {
				// If the cabinet can't be loaded, the id stays 0 and the keys are built with
				// cabinet 0.
				cabinetId = binder.getSmartCabinet().getId();
			} catch (BinderException e) {
				log.warn("failed to load cabinet.");
			}
			for (LinkageDefinition linkage : allLinkagesDefinition) {
				// For cabinet 12 and linkage 5 the key is "i12_5"; an equal key from a second call
				// replaces the earlier entry.
				String key = "i" + cabinetId + "_" + String.valueOf(linkage.getId());
				linkagesMap.put(key, linkage);
			}
		}
	}

	/**
	 * データバインダのキャビネットから連携設定を取得する
	 *
	 * @param binder
	 * @return
	 */
	private static List<LinkageDefinition> getAllLinkageDefinition(Binder binder) {
		List<LinkageDefinition> allDataLinkages = new ArrayList<LinkageDefinition>();
		try {
			// A BinderException while getting the cabinet leaves the empty list, so callers see no
			// linkages instead of an error.
			allDataLinkages = LinkageDefinitionDAO.getAllLinkages(binder.getSmartCabinet());
		} catch (BinderException e) {
			log.warn("failed to load binder.");
		}
		return allDataLinkages;
	}

}
