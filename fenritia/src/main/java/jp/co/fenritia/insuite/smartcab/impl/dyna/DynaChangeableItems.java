/*
 * Provides the "items" object through which calculation scripts read form values. The caller sets
 * the cabinet, record id, current-value map, lookup map and result map of auto-calculated items.
 * Reading items[id] or items["handle"] then resolves the form item and returns a JavaScript value.
 * Auto-calculated items are read first from the result map and then from the current values. The
 * fallback for a missing value depends on the allow-NaN flag of the item being calculated, which
 * is read from the DynaChangeHandler parameter "currentCalItem".
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * 自動計算式内で使用する変数items
 */
public class DynaChangeableItems extends ScriptableObject {

	private static Log log = LogFactory.getLog(DynaChangeableItems.class);

	private static final long serialVersionUID = 4728047325923039292L;

	private static final String CLASS_NAME = "DynaChangeableItems";

	/**
	 * Must be set before any value is read, because every read path consults this map.
	 */
	private Map<FormItem, Object> currentValueMap = null;

	private Map<FormItem, Object> lookupValueMap = null;

	private Map<FormItem, Object> dynaChangeableResultMap = null;

	private SmartCabinet cabinet = null;

	private long recordId = 0;

	private boolean forceUpdate = false;

	private FormItem triggerItem = null;

	/**
	 * Filled only through putRemoteItems; an id that was never put gives null.
	 */
	private Map<Long, List<FormItem>> remoteItemsMap = Maps.newHashMap();

	/**
	 * Both list-row fields start at -1 and change only through their setters.
	 */
	private int listCalRowNo = -1;

	private long listRowDbId = -1;

	@Override
	public String getClassName() {
		return CLASS_NAME;
	}

	public Map<FormItem, Object> getCurrentValueMap() {
		return currentValueMap;
	}

	public void setCurrentValueMap(Map<FormItem, Object> currentValueMap) {
		this.currentValueMap = currentValueMap;
	}

	/**
	 * A value missing from the map is read from the database for recordId. A failure is logged as
	 * fatal and gives null, and the session is closed in every case.
	 */
	public Object getCurrentValue(FormItem item) {
		Object value = currentValueMap.get(item);
		if (value == null) {
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				value = cabinet.getDatabase().getItemData(db, recordId, item);
			} catch (Exception e) {
				log.fatal(e.getMessage(), e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return value;
	}

	public Map<FormItem, Object> getLookupValueMap() {
		return lookupValueMap;
	}

	public void setLookupValueMap(Map<FormItem, Object> lookupValueMap) {
		this.lookupValueMap = lookupValueMap;
	}

	protected void setLookupValue(FormItem item, Object value) {
		lookupValueMap.put(item, value);
	}

	/**
	 * For auto-calculated items a non-null entry in the result map wins; otherwise the lookup
	 * map's value is returned, which may be null.
	 */
	public Object getLookupValue(FormItem item) {

		Object value = null;
		if (ReferenceUtil.isAutoCalculateItem(item)) {
			value = getDynaChangeableResultMap().get(item);
		}

		if (value != null) {
			return value;
		} else {
			return lookupValueMap.get(item);
		}
	}

	public Map<FormItem, Object> getDynaChangeableResultMap() {
		return dynaChangeableResultMap;
	}

	public void setDynaChangeableResultMap(
			Map<FormItem, Object> dynaChangeableResultMap) {
		this.dynaChangeableResultMap = dynaChangeableResultMap;
	}

	/**
	 * Resolves the id through the form's item map; an unknown id gives null.
	 */
	public Object getCurrentValue(int itemId) {
		FormItem item = getItemMap().get(new Integer(itemId));
		if (item != null) {
			return getCurrentValue(item);
		} else {
			return null;
		}
	}

	private FormItem getItem(String itemHandle) {
		return cabinet.getForm().findItem(itemHandle);
	}

	public Map<Integer, FormItem> getItemMap() {
		return cabinet.getForm().getItemMap();
	}

	public SmartCabinet getCabinet() {
		return cabinet;
	}

	public void setCabinet(SmartCabinet cabinet) {
		this.cabinet = cabinet;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	/**
	 * An unknown id returns NOT_FOUND, which Rhino treats as a missing property, so the script
	 * reads undefined.
	 */
	public Object get(int index, Scriptable scorp) {
		FormItem item = cabinet.getForm().findItem(index);
		if (item == null) {
			log.error("Specified itemId=" + String.valueOf(index)
					+ " is not found.");
			return NOT_FOUND;
		} else {
			return getValue(item, scorp);
		}
	}

	public Object get(String itemHandle, Scriptable scorp) {
		FormItem item = getItem(itemHandle);
		if (item == null) {
			log.error("Specified item " + itemHandle + " is not found.");
			return NOT_FOUND;
		} else {
			return getValue(item, scorp);
		}
	}

	/**
	 * Rejects items that are not DynaChangeableTriggerItem in the same way as missing ones, with
	 * NOT_FOUND.
	 */
	public Object getValue(FormItem item, Scriptable scope) {
		if (item == null) {
			log.error("Specified item is not found.");
			return NOT_FOUND;
		} else if (!(item instanceof DynaChangeableTriggerItem)) {
			log.error("Specified item " + item.getPrettyHandle()
					+ " is not DynaChangeableTriggerItem instance.");
			return NOT_FOUND;
		} else {
			return get(item, scope);
		}
	}

	private Object get(FormItem item, Scriptable scorp) {
		assert item != null;
		Object obj = null;
		// 自動計算用の項目の場合はdynaChangeableResultMapから取得
		if (item instanceof DynaChangeableItem
				&& ReferenceUtil.isAutoCalculateItem(item)) {
			obj = getDynaChangeableResultMap().get(item);
			if (obj != null) {
				if (obj instanceof NumberData) {
					obj = ((NumberData) obj).getValue();
					if (obj == null) {
						return Undefined.instance;
					}
				} else {
					obj = obj.toString();
				}
			}
		}
		if (obj == null) {
			// それ以外は現在値を使用
			obj = currentValueMap.get(item);
		}

		// the item currently being calculated
		AbstractFormItem requester = (AbstractFormItem) DynaChangeHandler
				.getParam("currentCalItem");

		// empty number items count as 0 unless the calculation allows NaN
		if (obj == null && item instanceof NumberItem
				&& !requester.isAllowNaNValue()) {
			obj = new java.math.BigDecimal(0);
		}
		if (obj != null) {
			return Context.javaToJS(obj, scorp);
		} else {
			// A value that is still missing throws LookupException(11) when NaN is allowed and
			// otherwise reads as the empty string.
			if (requester.isAllowNaNValue()) {
				throw new LookupException(11);
			} else {
				return "";
			}
		}
	}

	@Override
	public boolean has(int index, Scriptable start) {
		// Checks numeric ids only, against the form's item map; handle names are not covered by
		// this method.
		return getItemMap().containsKey(new Integer(index));
	}

	public void setForceUpdateFlag(boolean flag) {
		this.forceUpdate = flag;
	}

	public boolean getForceUpdateFlag() {
		return forceUpdate;
	}

	public FormItem getTriggerItem() {
		return triggerItem;
	}

	public void setTriggerItem(FormItem triggerItem) {
		this.triggerItem = triggerItem;
	}

	public boolean isAllowNaNValue() {
		AbstractFormItem requester = (AbstractFormItem) DynaChangeHandler
				.getParam("currentCalItem");
		// Without a current calculating item, or when that item is not auto-calculated, NaN is
		// reported as not allowed.
		if (requester != null && ReferenceUtil.isAutoCalculateItem(requester)) {
			return requester.isAllowNaNValue();
		} else {
			return false;
		}
	}

	public List<FormItem> getRemoteItems(long id) {
		return remoteItemsMap.get(id);
	}

	public void putRemoteItems(long id, List<FormItem> remoteItems) {
		remoteItemsMap.put(id, remoteItems);
	}

	public int getListCalRowNo() {
		return listCalRowNo;
	}

	public void setListCalRowNo(int listCalRowNo) {
		this.listCalRowNo = listCalRowNo;
	}

	public long getListRowDbId() {
		return listRowDbId;
	}

	public void setListRowDbId(long listRowDbId) {
		this.listRowDbId = listRowDbId;
	}
}
