/*
 * Works out which form items a document-list chart may use as grouping items, as value items and
 * as numeric value items, and formats item names, data keys and labels for output. The constructor
 * reads the plain, searchable and tree columns of the current view and of the other visible views
 * and keeps only items the viewer may see. It stores the three results, and later calls only read
 * them. Labels for data record selector items come from a legend map, which setLegendMap must
 * supply before getDataLabel is called for such items.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.chart;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

public class ChartUtil {

	/**
	 * Length limit passed to escapeXml2 for item names and data labels.
	 */
	public static final int LABEL_MAX_LENGTH = 25;

	private final List<FormItem> usableFormItems = new ArrayList<FormItem>();
	private final Set<FormItem> valueFormItems;
	private final Set<FormItem> numberFormItems;
	private final StringFormatter f = new StringFormatter();
	private final TableView currentView;
	/**
	 * Maps a data record selector key to its legend name; it stays null until setLegendMap is
	 * called.
	 */
	private Map<Long, String> legendMap;

	private final Function<TableViewColumn, FormItem> toItemFunction = new Function<TableViewColumn, FormItem>() {

		@Override
		public FormItem apply(TableViewColumn input) {
			return input.getFormItem();
		}
	};

	private final Predicate<TableViewImpl> hasTree = new Predicate<TableViewImpl>() {

		@Override
		public boolean apply(TableViewImpl input) {
			// A tree type of 0 means the view has no tree, so its tree columns are not read.
			return input.getTreeType() != 0;
		}
	};

	private final Predicate<FormItem> isRealtimeItem = new Predicate<FormItem>() {

		@Override
		public boolean apply(FormItem input) {
			return ReferenceUtil.isRealtimeAutoCalculateItem(input);
		}
	};

	/**
	 * Items that sum and average accept: number items, and dynamic labels whose data type is 1.
	 */
	private final Predicate<FormItem> isNumberItem = new Predicate<FormItem>() {

		@Override
		public boolean apply(FormItem input) {
			// データ型 1 は数値
			return input instanceof NumberItem
					|| (input instanceof DynaChangeableLabelItem && ((DynaChangeableLabelItem) input)
							.getDataType() == 1);
		}
	};

	/**
	 * Order matters: getChartUsableItem inserts currentView at the head of visibleViews, so the
	 * later value and number item scans see the current view too.
	 */
	public ChartUtil(List<TableView> visibleViews, TableView currentView,
			Binder binder, Account viewer) {
		this.currentView = currentView;

		// 現在のビュー及び、表示中のビューに紐づいたビューも含めてチャート
		// 表示項目名
		this.usableFormItems.addAll(getChartUsableItem(visibleViews, binder,
				viewer));
		// 共通の計算対象項目
		this.valueFormItems = getChartValueItems(visibleViews, binder, viewer);
		// Runs the value item scan a second time and keeps only the numeric items.
		this.numberFormItems = getChartNumberItems(visibleViews, binder, viewer);
	}

	/**
	 * 表示中及び表示優先度の高いビューで表示されている項目のうち、グラフ表示可能な項目のリストを取得します。
	 * 選択肢項目・アカウント項目・データ参照項目以外の項目と、リアルタイム計算項目は除きます。
	 * 閲覧者の権限で表示出来ない項目も除きます。
	 *
	 * @param views
	 *            ビューのリスト(先頭に現在のビューが追加されます)
	 * @param binder
	 *            バインダ
	 * @param viewer
	 *            閲覧者
	 * @return グラフ表示可能な項目のリスト
	 */
	private List<FormItem> getChartUsableItem(List<TableView> views,
			Binder binder, Account viewer) {
		List<FormItem> result = new ArrayList<FormItem>();

		// Changes the caller's list, and the constructor relies on that.
		views.add(0, this.currentView);

		List<Object> cols = new ArrayList<Object>();

		for (TableView view : views) {
			cols.addAll(view.getColumnList());
			cols.addAll(view.getSearchableColumnList());
			if (view instanceof TableViewImpl) {
				final TableViewImpl treeView = (TableViewImpl) view;
				// Tree columns count only when the view has a tree.
				if (treeView.getTreeType() != 0) {
					cols.addAll(treeView.getTreeColumnList());
				}
			}
		}

		List<FormItem> items = new ArrayList<FormItem>();
		// cols holds plain columns and tree sort entries; each is reduced to its form item, and
		// any other object is skipped.
		for (Object o : cols) {
			if (o instanceof TableViewColumn) {
				TableViewColumn col = (TableViewColumn) o;
				items.add(col.getFormItem());
			} else if (o instanceof TableViewImpl.TreeSort) {
				TableViewImpl.TreeSort tree = (TableViewImpl.TreeSort) o;
				items.add(tree.getColumn().getFormItem());
			}
		}

		// 重複を排除しリストを作成
		List<Integer> ids = new ArrayList<Integer>();
		for (FormItem f : items) {
			// Only choice, account and data record selector items can be grouped on, and realtime
			// auto-calculated items are always skipped.
			if (ReferenceUtil.isRealtimeAutoCalculateItem(f)
					|| !(f instanceof ChoiceItem
							|| f instanceof AccountChoiceItem
							|| f instanceof AccountListItem
							|| f instanceof DataRecordSelectorItem)) {
				continue;
			}
			// Duplicates are found by item id and the first occurrence is kept, so items from the
			// current view come first; ids is a list, so each check scans it.
			if (ids.contains(f.getId())) {
				continue;// ビューが複数あれば重複する。
			} else {
				ids.add(f.getId());
				result.add(f);
			}
		}

		// Drops any item the viewer may not see under the binder's visibility rules.
		Predicate<FormItem> visibility = BinderService.singleton
				.getVisibleFormItemPredicate(binder, viewer, true, null);
		Iterables.removeIf(result, Predicates.not(visibility));

		return result;
	}

	public List<FormItem> getChartUsableItemList() {
		return this.usableFormItems;
	}

	/**
	 * Returns one id and name map per item; the name is the current view's display name setting
	 * for the item, falling back to its localized title, XML-escaped with the label limit.
	 */
	public List<Map<String, String>> getFormItemNameList(
			Iterable<FormItem> items) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		for (FormItem item : items) {
			String name = this.currentView.getProperty(
					"i" + item.getId() + "_displayName",
					item.getLocalizedTitle());
			Map<String, String> i = new HashMap<String, String>();
			i.put("id", String.valueOf(item.getId()));
			i.put("name", f.escapeXml2(name, LABEL_MAX_LENGTH));
			result.add(i);
		}

		return result;
	}

	/**
	 * Only SelectInput keys are escaped, first for XML and then for JavaScript; other keys are
	 * returned unchanged.
	 */
	public String getDataKey(FormItem item, String itemKey) {
		if (item.getTypeDescriptor().equals("SelectInput")) {
			return StringFormatter.escapeJSString(StringFormatter
					.escapeXml2(itemKey));
		} else {
			return itemKey;
		}
	}

	/**
	 * Turns a grouping value from ChartDataDAO into a label: option keys are parsed as integers
	 * and looked up as options, SelectInput keys are shown as they are, data record selector keys
	 * go through the legend map, and any other key is read as an account id.
	 */
	public String getDataLabel(FormItem item, String key) {
		String ret;
		// Integer.valueOf throws NumberFormatException on a non-numeric key in the option
		// branches.
		if (item instanceof SelectItem) {
			ret = ((SelectItem) item)
					.getOption(Integer.valueOf(key)).getName();
		} else if (item instanceof SelectInputItem) {
			ret = key;
		} else if (item instanceof RadioItem) {
			ret = ((RadioItem) item).getOption(
					Integer.valueOf(key)).getName();
		} else if (item instanceof CheckBoxItem) {
			ret = ((CheckBoxItem) item).getOption(
					Integer.valueOf(key)).getName();
		} else if (item instanceof DataRecordSelectorItem) {
			ret = this.legendMap.get(Long.valueOf(key));
		} else {
			// Any failure, such as a non-numeric key or a missing account, falls back to the raw
			// key.
			try {
				ret = Application.getHibikiApplication()
						.getAccountManager()
						.getAccountInstance(Integer.valueOf(key)).getName();
			} catch (Exception e) {
				ret = key;// 削除されたアカウント
			}
		}
		return formatLabel(ret);
	}

	/**
	 * SelectInput is checked first, so its free-text keys are never parsed; keys of non-choice
	 * items are always valid, and a choice key is valid only when it is not null and names an
	 * existing option.
	 */
	public boolean isValidKey(FormItem item, String optionId) {
		boolean result = true;
		if (item instanceof SelectInputItem) {
			result = true;
		} else if (item instanceof ChoiceItem) {
			if (optionId == null) {
				return false;
			}
			ChoiceItem choice = (ChoiceItem) item;
			if (choice.getOption(Integer.valueOf(optionId)) == null) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * XML-escapes with the label limit, then escapes the result for JavaScript strings.
	 */
	private String formatLabel(String label) {
		return StringFormatter.escapeJSString(f.escapeXml2(label,
				LABEL_MAX_LENGTH));
	}

	public String getFormItemLabel(FormItem item) {
		return formatLabel(this.currentView.getProperty("i" + item.getId()
				+ "_displayName", item.getLocalizedTitle()));
	}

	// 凡例名とデータ参照項目のデータキーを紐づけるパラメータ
	public void setLegendMap(Map<Long, String> legendMap) {
		this.legendMap = legendMap;
	}

	// 集計関数ごとの表示項目
	// 全ての集計関数
	public Set<FormItem> getChartValueItems() {
		return this.valueFormItems;
	}

	// 平均、合計の場合に使用する表示項目
	public Set<FormItem> getChartNumberItems() {
		return this.numberFormItems;
	}

	private static final EnumSet<ItemTypes> validValueItemTypes = EnumSet.of(
			ItemTypes.AccountChoice, ItemTypes.AccountList,
			ItemTypes.BinderLink, ItemTypes.Category,
			ItemTypes.DataRecordSelector, ItemTypes.FileUpload,
			ItemTypes.CheckBox, ItemTypes.Radio, ItemTypes.Select,
			ItemTypes.Date, ItemTypes.DocLink, ItemTypes.FileFolder,
			ItemTypes.Image, ItemTypes.DynaChangeableLabel, ItemTypes.Link,
			ItemTypes.Counter, ItemTypes.LongText, ItemTypes.RichText,
			ItemTypes.SelectInput, ItemTypes.Text, ItemTypes.Number);


	/**
	 * 集計対象としてふさわしいフォーム項目のセットを取得します。
	 *
	 * @param views
	 *            ビューのリスト
	 * @return 閲覧者が閲覧権限を持つ、集計対象のフォーム項目
	 */
	private ImmutableSet<FormItem> getChartValueItems(List<TableView> views,
			Binder binder, Account viewer) {

		Predicate<FormItem> isVisible = BinderService.singleton
				.getVisibleFormItemPredicate(binder, viewer, true, null);

		Predicate<FormItem> isValidValueItemType = new Predicate<FormItem>() {

			@Override
			public boolean apply(FormItem input) {
				// A type descriptor that is not an ItemTypes constant makes valueOf throw
				// IllegalArgumentException.
				ItemTypes type = ItemTypes.valueOf(input.getTypeDescriptor());
				return validValueItemTypes.contains(type);
			}
		};

		// An item qualifies only if it is not realtime-calculated, is visible to the viewer and
		// has one of the listed types.
		Predicate<FormItem> isChartValueItem = Predicates
				.and(ImmutableList.of(Predicates.not(isRealtimeItem), // リアルタイム計算項目は除く
						isVisible, isValidValueItemType));

		// Plain and searchable columns of every view are chained lazily; each view's items go
		// before those gathered so far.
		Iterable<FormItem> iter3 = ImmutableList.of();
		for (TableView view : views) {
			Iterable<FormItem> iter1 = Iterables.transform(
					view.getColumnList(), this.toItemFunction);
			Iterable<FormItem> iter2 = Iterables.transform(
					view.getSearchableColumnList(), this.toItemFunction);
			iter3 = Iterables.concat(iter1, iter2, iter3);
		}

		// Adds the form items of tree columns, taken only from views that have a tree.
		Iterable<FormItem> iter4 = FluentIterable
				.from(views)
				.filter(TableViewImpl.class)
				.filter(this.hasTree)
				.transformAndConcat(
						new Function<TableViewImpl, List<TableViewImpl.TreeSort>>() {

							@Override
							public List<TableViewImpl.TreeSort> apply(TableViewImpl input) {
								return input.getTreeColumnList();
							}
						})
				.transform(new Function<TableViewImpl.TreeSort, FormItem>() {

					@Override
					public FormItem apply(TableViewImpl.TreeSort input) {
						return input.getColumn().getFormItem();
					}
				});
		// toSet evaluates the chained iterables, applies the filter and drops duplicates while
		// keeping first-seen order.
		return FluentIterable
				.from(Iterables.concat(iter3, iter4))
				.filter(isChartValueItem)
				.toSet();
	}

	private Set<FormItem> getChartNumberItems(List<TableView> views,
			Binder binder, Account viewer) {
		return FluentIterable.from(getChartValueItems(views, binder, viewer))
				.filter(isNumberItem).toSet();
	}

}
