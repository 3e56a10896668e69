package jp.co.fenritia.hibiki.api.common.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * 検索条件 
 */
public class HbkCriteria {

	/**
	 * ソートタイプ
	 */
	public enum SortType {
		ASC, DESC
	}

	/**
	 * Order Class
	 */
	public class Order {

		private SortType sortType;
		private String columnName;

		public Order(String columnName,SortType sortType) {
			this.columnName = columnName;
			this.sortType = sortType;
		}

		/**
		 * カラム名の取得
		 * @return columnName カラム名
		 */
		public String getColumnName() {
			return columnName;
		}

		/**
		 * ソートタイプの取得
		 * @return sortType ソートタイプ
		 */
		public SortType getSortType() {
			return sortType;
		}
	}

	/**
	 * Order List
	 */
	private final List<Order> orderList = new ArrayList<Order>();

	/**
	 * ソート条件を追加する
	 *
	 * @param columnName
	 *            カラム名
	 * @param sortType
	 *            ASC:昇順、DESC:降順
	 */
	public void addOrder(String columnName, SortType sortType) {
		// Order is an inner class and is created through this instance. Entries keep insertion
		// order, and duplicates are allowed.
		Order order = new Order(columnName, sortType);
		orderList.add(order);
	}

	/**
	 * ソート条件をクリアする
	 */
	public void clearOrder() {
		// Empties the list in place, so a list got from getOrderList sees the change.
		orderList.clear();
	}

	/**
	 * order list
	 * @return ソート条件のリスト
	 */
	public List<Order> getOrderList() {
		// Returns the live list, not a copy, so changes by the caller alter this criteria.
		return orderList;
	}


    private List<String> columnList = new ArrayList<String>();

    public void addColumn(String columnName) {
    	columnList.add(columnName);
    }

    public void clearColumn() {
		// Replaces the list instead of clearing it.
		columnList = new ArrayList<String>();
	}
}
