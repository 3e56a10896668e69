/*
 * Holds one selectable option as a mutable, serializable bean with no logic beyond its accessors
 * and ordering. The six-argument constructor fills every field; the empty one leaves ids and order
 * at 0, strings null and flags false until the setters run.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.Serializable;

/**
 * One option of a choice item (check box, radio, select): id, name, default flag, description,
 * display order and disabled flag. Choices sort by their order.
 */
public class Choice implements Comparable<Choice>, Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private boolean defaultFlag;
	private String description;
	private int order;
	private boolean disabled;

	public Choice() {
	}

	public Choice(int id, String name, boolean defaultFlag, String description, int order, boolean disabled) {
		this.id = id;
		this.name = name;
		this.defaultFlag = defaultFlag;
		this.description = description;
		this.order = order;
		this.disabled = disabled;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * Only order takes part, so choices with orders 3 and 1 sort as the order-1 choice first.
	 * Equal orders compare as 0 even when id or name differ. Integer.compare cannot overflow the
	 * way subtraction could with values near Integer.MIN_VALUE.
	 */
	public int compareTo(Choice other) {
		return Integer.compare(order, other.order);
	}
}
