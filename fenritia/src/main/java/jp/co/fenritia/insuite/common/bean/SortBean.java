package jp.co.fenritia.insuite.common.bean;

import java.io.Serializable;

/**
 * A sort request: the key to sort by ("" for none) and the order (1 ascending, -1 descending, 0 unsorted).
 */
public class SortBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key = "";
	private int order;

	public SortBean() {
	}

	public SortBean(String key, int order) {
		this.key = key;
		this.order = order;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
