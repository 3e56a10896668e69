/*
 * Aggregates grouped values into labelled chart entries and serialises them as a JavaScript object
 * literal. The calls must run in order: addAll with the aggregate results, then filter to sort the
 * entries and fold small ones into one other entry, then createJSON. chartDataList is filled only
 * by filter, so calling createJSON before filter emits an empty dataList. keyMap merges results
 * that share a data key, sum accumulates every counted value, and chartUtil supplies validity,
 * keys, labels and the legend map.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.chart;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.documentlist.view.tree.DataRecordAggregator;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * グラフで表示するデータ
 */
public class ChartData {

	/** 表示データ数がこの値を超える場合に小さい値を「その他」にまとめる */
	public static final int COMPRESS_START_DATA_COUNT = 15;

	/**
	 * Entries by data key, so repeated keys in addAll add into one entry instead of creating
	 * duplicates.
	 */
	private final Map<String, Entry> keyMap = new HashMap<String, Entry>();
	private List<Entry> chartDataList = new ArrayList<Entry>();
	private final List<Entry> otherDataList = new ArrayList<Entry>();
	/**
	 * Total of every value counted in addAll; filter divides each entry by it, and createJSON
	 * prints it.
	 */
	private BigDecimal sum = new BigDecimal(0);
	private ChartType chartType = ChartType.PIE;

	public enum ChartType {
		PIE, BAR
	};

	/** ダミーデータを識別するキー */
	public static final String DUMMAY_DATA_KEY = "OTHER_SUM";

	private boolean isCompressed = false;
	private final ChartUtil chartUtil;
	private final FormItem groupingFormItem;
	private final FormItem valueItem;
	private final String method;

	public ChartData(FormItem groupingItem,
			FormItem valueItem,
			String method,
			ChartUtil chartUtil) {
		this.groupingFormItem = groupingItem;
		this.valueItem = valueItem;
		this.method = method;
		this.chartUtil = chartUtil;
	}

	public void addAll(List<ChartDataDAO.AggregateResultBean> result) {
		// The legend map is handed to chartUtil before any key or label in the loop is computed.
		chartUtil.setLegendMap(getLegendMap(result));
		for (ChartDataDAO.AggregateResultBean bean : result) {
			String itemId = bean.getGroupingValue();
			if ((groupingFormItem instanceof AccountListItem)
					|| (groupingFormItem instanceof AccountChoiceItem)
					|| (groupingFormItem instanceof DataRecordSelectorItem)) {
				// For account and record-selector groupings the part from the last dot on is cut
				// off, e.g. "123.4" becomes "123".
				itemId = StringUtils.substringBeforeLast(itemId, ".");
			}
			Number data = bean.getFunctionValue();
			if (data == null) {
				// Rows with no function value are skipped and add nothing to sum.
				continue;
			}
			// チャートに対象外の値の場合は除外する
			if (!chartUtil.isValidKey(groupingFormItem, itemId)) {
				continue;
			}
			String dataKey = chartUtil.getDataKey(groupingFormItem, itemId);
			if (keyMap.containsKey(dataKey)) {
				Entry entry = keyMap.get(dataKey);
				entry.setData(entry.data.add(BigDecimalUtil.convertObjectToBigDecimal(data)));
			} else {
				String label = chartUtil.getDataLabel(groupingFormItem, itemId);
				// ラベルが得られないレコードは集計しない。
				if (StringUtils.isEmpty(label)) {
					// A row whose label is empty is dropped before it reaches sum; rows that merge
					// into an existing key skip this label check.
					continue;
				}
				Entry entry = new Entry();
				entry.setKey(dataKey);
				entry.setData(BigDecimalUtil.convertObjectToBigDecimal(data));
				entry.setLabel(label);

				keyMap.put(dataKey, entry);
			}
			// Only rows that reach this point count toward sum, so filter's 5% share is measured
			// against the charted total.
			sum = sum.add(BigDecimalUtil.convertObjectToBigDecimal(data));
		}

	}

	private Map<Long, String> getLegendMap(List<ChartDataDAO.AggregateResultBean> results) {
		if ((groupingFormItem instanceof DataRecordSelectorItem)
				&& !results.isEmpty()) {
			DataRecordSelectorItem item = (DataRecordSelectorItem) groupingFormItem;
			List<Long> recordIds = Lists.transform(results,
					new Function<ChartDataDAO.AggregateResultBean, Long>() {
						@Override
						public Long apply(ChartDataDAO.AggregateResultBean input) {
							// Lists.transform returns a lazy view, so this parse runs whenever the
							// list is read and throws NumberFormatException on a non-numeric
							// prefix.
							return Long.valueOf(StringUtils.substringBeforeLast(input.getGroupingValue(), "."));
						}
					});
			return DataRecordAggregator.getRecordIdLabelMap(item, recordIds, DelFlag.ACTIVE);
		}
		// Non-selector groupings and empty results get an empty immutable map.
		return ImmutableMap.of();
	}

	public FormItem getGroupingFormItem() {
		return groupingFormItem;
	}

	public String getGroupingFormItemLabel() {
		return chartUtil.getFormItemLabel(groupingFormItem);
	}

	public void setChartType(String chartType) {
		try {
			// "bar" becomes BAR through toUpperCase; an unknown name or null throws, and the catch
			// turns both into PIE.
			this.chartType = ChartType.valueOf(chartType.toUpperCase());
		} catch (Exception e) {
			this.chartType = ChartType.PIE;
		}
	}

	/*
	 * 項目数が COMPRESS_START_DATA_COUNT を超える場合、
	 * 全体の5%に満たないものは項目「その他」にまとめる。
	 */
	public void filter() {
		chartDataList.addAll(keyMap.values());
		// Sorted by value, largest first, with ties broken by key, so the scan below moves from
		// the largest share to the smallest.
		Collections.sort(chartDataList);
		if (chartDataList.size() <= COMPRESS_START_DATA_COUNT) {
			return;
		}
		int limitIndex = 0;

		BigDecimal threshold = new BigDecimal("0.05");
		for (Entry e : chartDataList) {
			// Shares are rounded to three places half up before comparing: with sum 1000, a value
			// of 49 gives 0.049 and stops the scan, while 49.5 rounds to 0.050 and stays. Because
			// the list is descending, every later entry is no larger.
			if (e.data.divide(sum, 3, BigDecimal.ROUND_HALF_UP).compareTo(threshold) < 0) {
				break;
			}
			limitIndex++;
		}

		// Every entry is at least 5%, so nothing is folded and isCompressed stays false.
		if (limitIndex == chartDataList.size()) {
			return;
		}

		isCompressed = true;

		// The folded entries are kept here and listed one by one in otherDataList of the JSON.
		otherDataList.addAll(chartDataList.subList(limitIndex, chartDataList.size()));
		BigDecimal otherSum = new BigDecimal(0);
		for (Entry e : otherDataList) {
			otherSum = otherSum.add(e.data);
		}
		Entry other = new Entry();
		// The empty label and the DUMMAY_DATA_KEY key are what distinguish the other entry in the
		// output.
		other.setKey(DUMMAY_DATA_KEY);
		other.setLabel("");
		other.setData(otherSum);
		// 「その他」にまとめた項目は個別に表示しない
		chartDataList = chartDataList.subList(0, limitIndex);
		chartDataList.add(other);
	}

	public String createJSON() {
		StringBuilder str = new StringBuilder(100);
		str.append("{dataList:[ ");
		for (Entry e : chartDataList) {
			// Each entry becomes {data:[[1,value]],label:'...',key:'...'}, with label and key
			// escaped for JavaScript string literals.
			str.append("{data:[[1," + e.data + "]]");
			str.append(",label:\'" + StringEscapeUtils.escapeJavaScript(e.label));
			str.append("\',key:\'" + StringEscapeUtils.escapeJavaScript(e.key));
			str.append("\'},");
		}
		// 末尾のカンマ（要素がない場合は空白）を取り除く
		str.deleteCharAt(str.length() - 1);
		str.append("]");
		str.append(", otherDataList:[ ");
		for (Entry e : otherDataList) {
			str.append("{data:" + e.data);
			str.append(",label:\'" + StringEscapeUtils.escapeJavaScript(e.label));
			str.append("\'},");
		}
		str.deleteCharAt(str.length() - 1);
		str.append("]");
		str.append(", sum:" + sum.toString());
		str.append(", groupingItemId:\'" + getGroupingFormItem().getId() + '\'');
		str.append(", groupingItemName:\'" + StringEscapeUtils.escapeJavaScript(getGroupingFormItemLabel()) + '\'');
		str.append(", compressed:" + String.valueOf(isCompressed));
		str.append(", type:\'"
				+ chartType.toString().toLowerCase()
				+ '\'');
		str.append(", valueItemId:\'"
				+ (valueItem != null ? valueItem.getId() : "")
				+ '\'');
		str.append(", method:\'"
				+ StringUtils.defaultString(method)
				+ '\'');
		str.append("}");
		return str.toString();
	}

	/**
	 * Orders entries by value, largest first, then by key. Keys are unique within keyMap, so
	 * entries built by addAll never compare equal.
	 */
	private static class Entry implements Comparable<Entry> {
		private BigDecimal data;
		private String key;
		private String label;

		public void setData(BigDecimal data) {
			this.data = data;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		@Override
		public int compareTo(Entry e) {
			int ret = this.data.compareTo(e.data);
			// 大きい順にするため逆順にする
			if (ret != 0) {
				return -ret;
			}
			return this.key.compareTo(e.key);
		}

	}
}
