/*
 * Searcher used by the tree view to turn one node's value string into a filter on a form item, and
 * to set category filters. setFormItemFilter looks up the item by its handle and chooses a parent
 * setter by the item's class (date range, text, account, number range, record selector or choice),
 * parsing the string as the setter requires. setCategoryId replaces any earlier filter for a
 * category item in the shared settings map, or only clears it when the id is negative.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.view.tree;

import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.hibiki.smartdb.category.DataFilterRecordCategory;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * 汇总画面
 *
 */
public class DataRecordSearcher extends jp.co.fenritia.insuite.brd.DataRecordSearcher {
	public DataRecordSearcher(Binder target, Account viewer, Locale locale) throws BinderException {
		super(target, viewer, locale);
	}

	/**
	 * 设定项目的过滤条件
	 * 
	 * @param itemHandle
	 * @param value
	 */
	public void setFormItemFilter(String itemHandle, String value) {
		// An unknown handle is logged and leaves the filters unchanged.
		FormItem f = form.findItem(itemHandle);
		String value_s = null;
		String value_e = null;
		if (f == null) {
			log.error(itemHandle + " is not a item, cannot setFormItemFilter");
			return;
		}
		
		//筛选日期区间条件
		if (f instanceof DateItem) {

			DateItem di = (DateItem) f;
			int displayMode = di.getDisplayMode();
			switch (displayMode) {
				case 1:
				case 2:
				case 3:
					// For display modes 1 to 3 the same value is used as both the start and the
					// end of the range.
					setDateRange(itemHandle,value,value);
				break;
				
				//小时
				case 4:
					//增加分
					value = value.substring(0,2)+":00";
					// The hour value is normalized and stripped of separators. Its first ten
					// characters, followed by "--", form the start value, and the same ten
					// characters followed by "59" form the end value.
					value = DateUtil.normalizeDateString(value);
					value = value.replace("/", "");
					value = value.replace("-", "");
					value = value.replace(":", "");
					value = value.replace(" ", "");
					value = value.substring(0,10)+"--";
					value_s = DateUtil.normalizeStartDateString(value);
					value_e = value.substring(0,10)+"59";
					value_e = DateUtil.normalizeDateString(value_e);
					setDateRange(itemHandle,value_s,value_e);
				break;
				// Any other display mode sets no filter.
				default:
				break;
			}
			
		} else if (f instanceof TextItem) {
			setText(itemHandle, value);
		//账号 筛选
		} else if (f instanceof AccountListItem) {
			int account = 0;
			// The value must be an integer account id, or parseInt throws NumberFormatException;
			// the filter holds just that one account.
			account = Integer.parseInt(value);
			AccountList accountlist = new AccountList();
			accountlist.add(account);
			setAccount(itemHandle, accountlist);
			
		//账号 筛选
		} else if (f instanceof AccountChoiceItem) {
			int account = 0;
	
			account = Integer.parseInt(value);
			AccountList accountlist = new AccountList();
			accountlist.add(account);
			setAccount(itemHandle, accountlist);
			
		} else if (f instanceof NumberItem) {
			Number from;
			Number to;
			// Start and end are equal, so only that exact integer matches; a non-integer value
			// throws NumberFormatException.
			from = Integer.parseInt(value);
			to = Integer.parseInt(value);
			setNumberRange(itemHandle,from, to);
			
		} else if (f instanceof DataRecordSelectorItem) {
			// The value is read as the referenced record id.
			setDataRecordSelector(itemHandle, Long.parseLong(value));
		} else if (f instanceof ChoiceItem) {
			// The value is read as the choice id.
			setChoice(itemHandle, Integer.parseInt(value));
		} else {
			log.error("unsupported item type " + f.getTypeDescriptor());
		}
	}


	/**
	 * 设定分类条件
	 *  
	 * @param itemHandle
	 * @param id
	 */
	public void setCategoryId(String itemHandle, long id, boolean drillDown) {
		// Every failure inside is logged and not rethrown, so the caller cannot tell whether the
		// filter was set.
		try {
			FormItem f = form.findItem(itemHandle);
			if (!(f instanceof CategoryItem)) {
				log.error(itemHandle + " is not a Category item, cannot setKeyword");
				return;
			}

			// clean previous setting
			settings.remove(f);

			// to clear setting, there is no filter generated and assaigned
			if (id < 0L) {
				// A negative id only clears the earlier setting and adds no new filter.
				return;
			}

			CategoryItem ci = (CategoryItem) f;

			// The new filter carries the drill-down flag and the classification id, and is stored
			// in settings under this category item.
			DataFilterRecordCategory filter = (DataFilterRecordCategory) ci.createDataFilterRecordInstance(cabinet);
			filter.setDrillDown(drillDown);
			filter.setFormItem(ci);
			filter.setclassificationId(id);
			settings.put(ci, filter);

		} catch (Exception e) {
			log.error("failed to setKeyword", e);
		}
	}
	
}
