/*
 * Implements the factory by mapping type strings to concrete item classes and by delegating
 * loading and reference bookkeeping to CommonItemDAO. The loaders catch SQLException, log it and
 * return null, so null signals failure rather than an empty result. The update and delete methods
 * let SQLException reach the caller.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.primitives.Ints;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonItemFactoryImpl implements CommonItemFactory {
	private static final Log log = LogFactory.getLog(CommonItemFactoryImpl.class);

	@Override
	public CommonDataItem createCommonDataItem(String dataType) {
		// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
		// constant, e.g. "Text" works but "text" throws. The default branch below is reached only
		// by a constant that has no case here.
		CommonDataItem.DataType typeEnum = CommonDataItem.DataType.valueOf(dataType);
		CommonDataItem commonDataItem;
		switch (typeEnum) {
			case Number:
				commonDataItem = new NumberDataItem();
				break;
			case Text:
				commonDataItem = new TextDataItem();
				break;
			case Date:
				commonDataItem = new DateDataItem();
				break;
			case Choice:
				commonDataItem = new ChoiceDataItem();
				break;
			case MultiChoice:
				commonDataItem = new MultiChoiceDataItem();
				break;
			case Account:
				commonDataItem = new AccountDataItem();
				break;
			case MultiAccount:
				commonDataItem = new MultiAccountDataItem();
				break;
			default:
				log.warn(String.format("Unsupportted dataType \"%s\" assigned, ignored.", dataType));
				return null;
		}
		// Only data items are initialised here; form items are returned as constructed.
		commonDataItem.init();
		return commonDataItem;
	}

	@Override
	public CommonFormItem createCommonFormItem(String typeDescriptor) {
		CommonFormItem item;
		// The comparisons are exact and case-sensitive; a null descriptor matches none of them, so
		// it is logged and null is returned.
		if  ("Number".equals(typeDescriptor)) {
			item = new CommonNumberFormItem();
		} else if  ("Text".equals(typeDescriptor)) {
			item = new CommonTextFormItem();
		} else if  ("SelectInput".equals(typeDescriptor)) {
			item = new CommonSelectInputFormItem();
		} else if  ("Date".equals(typeDescriptor)) {
			item = new CommonDateFormItem();
		} else if  ("Radio".equals(typeDescriptor)) {
			item = new CommonRadioFormItem();
		} else if  ("Select".equals(typeDescriptor)) {
			item = new CommonSelectFormItem();
		} else if  ("CheckBox".equals(typeDescriptor)) {
			item = new CommonCheckBoxFormItem();
		} else if  ("AccountChoice".equals(typeDescriptor)) {
			item = new CommonAccountChoiceFormItem();
		} else if  ("AccountList".equals(typeDescriptor)) {
			item = new CommonAccountListFormItem();
		} else {
			log.warn(String.format("Unsupportted typeDescriptor \"%s\" assigned, ignored.", typeDescriptor));
			return null;
		}
		return item;
	}

	@Override
	public List<CommonFormItem> getCommonFormItems(String typeDescriptor) {
		try {
			List<CommonFormItem> list = CommonItemDAO.loadCommonFormItems(typeDescriptor);
			// The list is ordered by title through CommonItemUtils before it is returned.
			CommonItemUtils.sortCommonFormItems(list, new SortBean("title", 1));
			return list;
		} catch (SQLException e) {
			log.error("Failed to loadCommonFormItems(" + typeDescriptor + "), ignored", e);
			return null;
		}
	}

	@Override
	public void updateCommonItemReference(Binder binder, SmartForm form, Account account) throws SQLException {
		// A null form is a no-op, but binder is used without a check and must not be null.
		if (form == null) {
			return;
		}
		// Keeps only AbstractFormItem controls with a positive common item id; e.g. for ids 0, 5
		// and 12, only the items with 5 and 12 are passed on.
		List<AbstractFormItem> items = FluentIterable.from(form.getItemList()).filter(AbstractFormItem.class).filter(new Predicate<AbstractFormItem>() {
			@Override
			public boolean apply(jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem input) {
				// 共通項目を使用しているコントロールのみが対象
				return input.getCommonItemId() > 0;
			}
		}).toList();
		CommonItemDAO.updateCommonItemReference(binder.getId(), items, account);
	}

	@Override
	public CommonFormItem getCommonFormItem(int id) {
		try {
			// Creates a fresh DatabaseSessionQueryRunner for each call, unlike the
			// descriptor-based load, which passes no runner.
			return CommonItemDAO.loadCommonFormItem(new DatabaseSessionQueryRunner(), id);
		} catch (SQLException e) {
			log.error("Failed to loadCommonFormItems(" + id + "), ignored", e);
			return null;
		}
	}

	@Override
	public void deleteCommonItemReference(long binderId) throws SQLException {
		CommonItemDAO.deleteCommonItemReference(new DatabaseSessionQueryRunner(), binderId);
	}

	@Override
	public List<CommonFormItem> getCommonFormItems(Set<Integer> itemId) {
		try {
			// Ints.toArray copies the ids in the set's iteration order, so the order of the ids
			// passed to the query follows the Set implementation.
			return CommonItemDAO.loadCommonFormItems(new DatabaseSessionQueryRunner(), Ints.toArray(itemId));
		} catch (SQLException e) {
			log.error("Failed to loadCommonFormItems(" + itemId + "), ignored", e);
			return null;
		}
	}
}
