/*
 * Pairs an option's name with its boxed value, both set only by the constructor; the value may be
 * null.
 */
package jp.co.fenritia.hibiki.smartdb.api.service.items;

import jp.co.fenritia.hibiki.smartdb.api.items.Option;

/**
 * Name and value of one selected option.
 */
public class OptionImpl implements Option {

	private String name;
	private Integer value;

	public OptionImpl(String name, Integer value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Integer getValue() {
		return value;
	}
}
